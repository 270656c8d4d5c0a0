import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.lcdui.Graphics;

/**
 * All state here is static and shared. Each final field is assigned exactly once, in the static
 * block below.
 */
/**
 * Road renderer state. Slots 0-9 hold the main road and slots 10-19 the branch. In each half, slot
 * first+9 is only the far edge of the ninth slice, so every per-slot array needs at least 20
 * entries.
 */
public final class FontBank extends ScreenFlusher implements Renderable {
    static int gameMode;
    static int menuIndex;
    static int nextScreen;
    static boolean hasPending2;
    static boolean active;
    static int frameCount2;
    static int hintIndex;
    static int laneCount;
    static int loadProgress;
    static int count;
    static int loadTotal;
    static int loadingStage;
    static int frameCounter;
    static boolean active2;
    static boolean loadingComplete;
    static String bannerText;
    static String bottomMessage;
    static int coins;
    static int bannerX;
    static int[] savedSelections;
    static int[] itemTypes;
    static int timerTicks;
    static int selectedIndex;
    static int scrollTop;
    static int itemCount2;
    static int columnGap;
    static String[] itemLabels;
    static int listX;
    static int listY;
    static int rowSpacing;
    static int value22;
    static final int[] TABLE_1 = {42, 40, 50, 46, 22, 347, 56};
    static final int[] boardLayoutA;
    static final int[] boardLayoutB;
    static int[] menuItems;
    static int menuCursor;
    static boolean firstRun;
    static int language;
    static boolean soundFlag;
    static int enterCounter;
    public static final int[] colorPalette;
    public static final int[] widthTable;
    static int[] cellStates;
    static long frameTime;
    static int drawSparks;
    private static Image[] frameImages2;
    static int drawMessage;
    static String description;
    static Cursor[] menuCursors;
    static Image backBuffer;
    static final int[] productTable;
    static final int[] mphTable;
    static final int[] colorTable;
    static int[] rowOffsets;
    static int[] drawRowItems;
    static Image cardImage;
    static int centerIndex;
    static int carCount;
    static int lifeCount;
    static int animTime;
    static int ammoCount;
    static int frameIndex;
    static int currentRecord;
    static int savedColumn;
    static Cursor[] cursors;
    static int[] slotValues;
    static int panelMode;
    static int[] pointList;
    static String hintText2;
    static int levelIndex;
    static int pendingSlot;
    static String lastString;
    static String savedBottom;
    static boolean musicOn;
    static int startDelay;
    static Cursor cursorAnim;
    static int delayTicks;
    static int countdown;
    static boolean pauseFlag;
    static final int BLINK_PERIOD;
    static int detailIndex;
    static String footerText2;
    static int loseCount;
    static int scrollY;
    static int descriptionLines;
    static int bonusCount;
    static int[] detailData;
    static String[] detailStrings;
    static int value47;
    static int targetIndex;
    static String text8;
    static int value49;
    static int value50;
    static String[] texts3;
    static int value51;
    static int value52;
    static final int[] gridTable;
    static final int[] modeTable2;
    static int[] values10;
    static int value53;
    static boolean isPaused;
    static PngSpriteFont arrowSprite;
    static int value54;
    static int value55;
    static Cursor cursor2;
    static int[] values11;
    static int value56;
    static boolean flag10;
    static int selectorIndex;
    static int selectorCount;
    static String text9;
    static int value59;
    static int value60;
    static int value61;
    static int value62;
    static final int defaultX;
    static int value63;
    static int value64;
    static String text10;
    static final int[] confirmItems;
    static final int[] yesNoItems;
    static boolean flag11;
    static int introFrames;
    static Player musicPlayer;
    static int introTick;
    static Cursor cursor3;
    static int value67;
    static int value68;
    static String pendingUrl;
    static Image lastImage;
    static int[] phaseDurations;
    static int[] capacityTable;
    static int[] bonusTable;
    static int value69;
    static int slidePhase;
    static int frameStep;
    static int frameRate;
    static int[] matchState;
    static String[] texts4;
    static int value73;
    static int rankFrame;
    static String loadingText;
    static short[] shorts1;
    static String text13;
    static String text14;
    static String text15;
    static String text16;
    static PngSpriteFont spriteFont2;
    static PngSpriteFont spriteFont3;
    static PngSpriteFont spriteFont4;
    static PngSpriteFont spriteFont5;
    static final int[] eventTable;
    static final int[] levelIndexTable;
    static int value75;
    static int value76;
    static int[] values16;
    static int value77;
    static PngSpriteFont spriteFont6;
    static PngSpriteFont spriteFont7;
    static String text17;
    static String text18;
    static String text19;
    static String text20;
    static short[] shorts2;
    static PngSpriteFont spriteFont8;
    static int value78;
    static int value79;
    static int value80;
    static int value81;
    static int value82;
    static int value83;
    static int value84;
    static final int horizonY;
    static int[] values17;
    static int[] values18;
    static int value85;
    static String descriptionText;
    static int descriptionScroll;
    static int descriptionLineCount;
    static int displayedMoney;
    static int targetMoney;
    static int value90;
    static int listScroll;
    static PngSpriteFont productImage;
    static PngSpriteFont productOverlay;
    static int awardPalette;
    static int awardFrame;
    static int awardType;
    static int awardValue;
    static boolean unlockPrompt;
    static int returnScreen;
    static final int[] pauseMenuItems;
    static int pauseReturnScreen;
    static final int[] flagTable;
    static int bestScore2;
    static int rankPosition;
    static int rankTarget;
    static int previousTrack;
    static int[] listTable;
    static int boostTimer;
    static int introPhase;
    static Image backgroundImage;
    static int[] menuEntries;
    static String statusText;
    static PngSpriteFont frameOverlay;
    static int bonusIndex3;
    static int actionCountdown;
    static Cursor cursor;
    static boolean autoPlayEnabled;
    static int value106;
    static String errorMessage;
    static final int[] optionItems;
    static final int[] edgeLinkB;
    static int titleIndex;
    static String text24;
    static short[] shorts3;
    static final int[] cursorFrameTable;
    static int inputValue;
    static String inputText;
    static int sliderValue;
    static int bonusCount3;
    static String helpText2;
    static int busyCount;
    static boolean isResultsMode;
    static boolean isInputMode;
    static Cursor leftSprite;
    static Cursor controlsPanel;
    static int columnCount;
    static int fadeTimer;
    static int value114;
    static int fadeBarHeight;
    static final int cellCount2;
    private static final int inputDelay;
    private static final int inputRepeatFrames;
    static int inputTimer;
    static boolean isNumericInput;
    static StringBuffer inputBuffer;
    static int lastCharGroup;
    static int bestTime2;
    static char[][] charGroups;
    static final int[] bonusTableA;
    static final int[] bonusTableB;
    static final int[] costTable;
    static final int PULSE_MAX;
    static int bonusPoints2;
    static int bannerY;
    static int value121;
    static int comboTimer;
    static int bonusPoints;
    static int extraPoints;
    static int flashTimer;
    static int gemPoints;
    static int barPoints;
    static String headerText;
    static String labelB;
    static int bonusIndex2;
    static int phaseTargetScore;
    static int cellLimit;
    static int phaseScore;
    static int[] slotScores;
    static int[] slotRecorded;
    static int columnIndex;
    static int cellCount;
    static int cellIndex;
    static Image panelImage;
    static int[] hintIndexes;
    static int[] slotTableB;
    static int cellPhase;
    static boolean bonusPending;
    static int bonusTimer;
    static int savedScore;
    static int unlockedCharacter;
    static int unlockedMap;
    static int unlockPhase;
    static int unlockTimer;
    static String unlockText;
    static PngSpriteFont unlockImage;
    static int unlockFrame;
    static PngSpriteFont unlockPortrait;
    static boolean soundEnabled;
    static boolean promptVisible;
    static boolean hasBranch;
    static boolean atBranchStart;
    static int branchSlot;
    static int branchSegment;
    static int branchCurve;
    static int branchX;
    static int branchZ;
    static int branchY;
    static final int gaugeLength;
    static int[][] checkpoints;
    static int lastTimeMillis;
    static final int minLevel;
    static int[][] bonusSlots;
    static int offsetX;
    static final int[] menuRowsC;
    static boolean finishNearFlag;
    private static String[] itemNames;
    private static String[] itemKeys;
    static final int[] frameCounts;
    static final int bannerSpan;
    static final int bannerFade;
    static final int crashThreshold;
    static final int rowHeight;
    static final int rowPadding;
    static final int rowSpan;
    static final int doubleMargin;
    static final int margin;
    static final int marginGap;
    static final int iconSize;
    static final int buttonWidth;
    static final int buttonHeight;
    static final int arrowSize;
    static final int dotSize;
    static final int centerX2;
    static final int boxWidth;
    static final int boxHeight;
    static final int listWidth;
    static final int listHeight;
    static final int headerHeight;
    static final int cellWidth;
    static final int cellHeight;
    static final int labelWidth;
    static final int labelHeight;
    static final int[][] themeColors;
    static final int barHeight2;
    static final int barWidth2;
    static final int tickCount;
    static final int lineWidth;
    static final int[] weightsW;
    static final int timeoutA;
    static final int timeoutB;
    static final int screenH;
    static final int screenW;
    static final int screenRight;
    static final int bannerEnd;
    static final int centerX;
    static final int[] ranges;
    static boolean isDead;
    static String labelKey;
    static String detailMessage;
    static short[] detailLines;
    static int[] menuOptions;
    static int optionsX;
    static int optionsY;
    static int[] bannerHeights;
    static boolean filtersEnabled;
    static int roundTimer;
    static int bannerTimer;
    static int[][] dataTable;
    static int[] slotIds;
    public static StringBuffer textBuffer;
    static int[] spriteTable;
    static int[] frameIndices;
    static int[] segmentTable;
    static int[] segmentItems;
    static int[] pathIndices;
    static int stride;
    static int pathLength;
    static int trailStart;
    static int trailX;
    static int trailY;
    static int trailWidth;
    static int trailHeight;
    static PngSpriteFont bgSprite;
    static PngSpriteFont pathSprite;
    static boolean flagAFired;
    static int cameraX;
    static int cameraY;
    static int speedLimitBlend;
    static int speedLimitTimer;
    static final int[] palette;
    static final int[] accentPalette;
    static int[] particleVx;
    static int[] particleVy;
    static byte[] particleTypes;
    static byte[] particleDir;
    static byte[] particleFrames;
    static int camIdx;
    static int lastCamIdx;
    static int particleRowOffset;
    static int difficulty2;
    static int particleLevel;
    static long particleSpawnDelay;
    static long particleSpawnStamp;
    static boolean use24HourClock;
    static boolean padHours;
    static boolean showClockSuffix;
    static int[] dateOrder;
    static boolean currencyAfterAmount;
    static boolean compactMoney;
    static boolean compactDistance;
    static boolean compactCount;
    static boolean colonSeparator;
    static int pulseSpeed;
    static int pulseOffset;
    static boolean pulseReturning;
    static PngSpriteFont pulseSprite;
    static final int PULSE_HIGH;
    static final int PULSE_LOW;
    static final int PULSE_RATE;
    static int introStep;
    static int unlockedItems;
    static int achievements;
    static int unlockedLevels;
    static int unlockedExtras;
    static int unlockedBonuses;
    static String playerName;
    static int playerAppearance;
    static int playerColour;
    static int playerVariant;
    static int money;
    static int reputation;
    static int eventIndex;
    static int month;
    static int year;
    static int previousStage;
    static int stage;
    static int monthsPlayed;
    static boolean lastMatchWon;
    static int previousOpponent;
    static int[] careerStats;
    static int dialogId;
    static int[] monthEvents;
    static int storyIndex;
    static int winsAgainstOpponent8;
    static int winsAgainstOpponent1;
    static int winsAgainstOpponent0;
    static int winsAgainstOpponent7;
    static int pendingAchievements;
    static int challengeState;
    static int matchType;
    public static boolean debugEnabled;
    static final int[] mapOrder;
    static final int[] opponentTable;
    static final int[] monthScheduleFirst;
    static final int[] monthScheduleSecond;
    static final int[] monthScheduleThird;
    static final int[] matchTable;
    static final int[] storyTextIds;
    static final int[] levelTable;
    static final int[] branchTable;
    static final int[] entryTable;
    static int maskA;
    static int maskB;
    static int[] recordSlots;
    static String infoText;
    static int modeA;
    static int currentMode2;
    static int savedMode2;
    static int lastKey;
    static int transitionLeft;
    static int offsetX2;
    static int offsetY;
    static int stateId;
    static boolean paused2;
    static int bestLevel2;
    static int idleTicks;
    static int lastLevelKey;
    static int streak;
    static int lapLimit;
    static int lastScoreKey;
    static int streakBonus;
    static final int idleLimit;
    static final int fastThreshold;
    static int pendingIndex;
    static int messageTimer;
    static int pendingAmount;
    static int messageOffset;
    static int messageType;
    static String messageText;
    static boolean messageShown;
    static final int minBarX;
    static final int maxBarX;
    static final int largeGap;
    static final int bigGap;
    static final int barSpeedThreshold;
    static int barValue2;
    static int barTarget2;
    static int barWidth3;
    static int barHeight3;
    static int barStepX;
    static int barStepY;
    static Cursor gaugeCursor;
    static String captionText;
    static int captionStyle;
    static int captionMax;
    static int captionValue;
    static int captionCount;
    static int captionLevel;
    static final int barMax;
    static int barFrame;
    static int barMode;
    static int barValue;
    static int barStep;
    static int barTarget;
    static int barLimit;
    static String barLabel;
    static boolean barDecay;
    static boolean barVisible;
    static boolean hasPending;
    static int textTimer;
    static int textFrame;
    static int textState;
    static int textDelay;
    static int textKind;
    static boolean textRepeat;
    static String textContent;
    static short[] textGlyphs;
    static int glyphCount;
    static Cursor textCursor;
    static int phaseIndex;
    static int phaseState;
    static int phaseTimer2;
    static int panelKind;
    static int panelFrame;
    static int panelState;
    static boolean panelOpen;
    static Cursor panelAnim;
    static int valueNow;
    static int valueFrom;
    static int valueTarget;
    static int valueElapsed;
    static boolean flagSet;
    static int listIndex;
    static int listWait;
    static int listCounter;
    static Cursor arrowAnim;
    static int sliderId;
    static int sliderTextY;
    static int sliderWidth;
    static int sliderHeight;
    static int sliderMin;
    static int sliderMax;
    static boolean pauseActive;
    static String resourcePath;
    static PngSpriteFont[] fonts;
    static PngSpriteFont[] sprites;
    static PngSpriteFont[] frames2;
    static Image leftImage;
    static Image rightImage;
    static PngSpriteFont currentSprite;
    static String promptText;
    static boolean needsRedraw;
    static int focalLength;
    static int value265;
    static int value266;
    static int centerOffset;
    static int cameraCurve;
    static int cameraPitch;
    static int cameraSegment;
    static int cameraZ;
    static int carDrawZ;
    static int cameraHeight;
    static int stepC;
    static int stepD;
    static int baseY;
    static int baseScrollY;
    static int opponent;
    static int maxLevel;
    static int curDir;
    static int cameraOffset;
    static String resultTitle;
    static int startLevel;
    static int[] imageIds;
    static int[] frameIndex2;
    static Image[] sourceImages;
    static int fogNear;
    static int fogColor;
    //color to fog with
    static int fadeStart;
    static Image[][] imageSets;
    //depth where fogging starts
    static int roadHalfWidth;
    static int spanDepth;
    static int tintColor;
    static byte byteValue;
    static short[] frameWidths;
    static int laneWidth;
    static int startX;
    static int cycleLength;
    static int spanCount;
    static int trackHalf;
    static int[] segmentCurves;
    static int[] segmentPitches;
    static byte[] segmentFlags;
    static int[] segmentEvents;
    static int[] colorRanges;
    static int[] linkTableA;
    static int[] linkTableB;
    static int[][] itemIds;
    static int[][] countTable;
    static int[][] itemPositions;
    static int[][] itemValues;
    static int[][] itemOffsets;
    static int[][] itemParams;
    static int[][] modeLevels;
    static int currentIndex;
    static int[][][] layerA;
    static int[][][] layerB;
    static int[][] layerBCounts;
    static int[][][] animFrames;
    static int[][] modeTable;
    static int[][][] levelData;
    static int[][] levelRowCounts;
    static int banner_timer;
    static Image backBuffer2;
    static int trackWidth;
    static int trackHeight;
    static int[] slotSegments;
    static int[] slotXs;
    //quad vertex x0
    static int[] slotZs;
    static int[] slotYs;
    static int[] slotDirXs;
    static int[] slotDirZs;
    static int[] slotDirYs;
    static int[] slotScales;
    static int[] slotClipBottoms;
    static int[] slotClipLefts;
    static int[] slotClipWidths;
    static short[] rowCounts;
    static Entity[][] rows;
    static int clipY;
    static int[] rawScales;
    static int[] leftEdges;
    static int[] rightEdges;
    static int[] screenXs;
    static int[] screenYs;
    static int[] screenWidths;
    static int polyGroupCount;
    static int[] polyCounts;
    static short[][][] shortLayers;
    static short[][] shortRows;
    static int paletteCount;
    static int[] sideWidths;
    static int[][] sideColors;
    static byte[] sideMasks;
    static int lightCount;
    static int[] lights;
    static int[] segmentLeft;
    static int[] segmentRight;
    static int[][] grid15;
    static int markerCount;
    static byte[] markerTypes;
    static short[] markerValues;
    static short[] spanTiles;
    static byte[] segmentStyles;
    static byte[] segmentHeights;
    static int[] slotCurves;
    static byte[] segmentImageSets;
    static int frontLayer;
    static int frontFrame;
    static int headingStart;
    static int frontX;
    static int frontY;
    static int frontWidth;
    static int cycleB;
    static int backLayer;
    static int spriteBOffset;
    static int leftPanelX;
    static int backX;
    static int backY;
    static int backWidth;
    static int cycleD;
    static int[] lapTimes;
    static int[][] drawQueue;
    static int panelColor;
    static int bladeCount;
    static int[][] bladeTable;
    static int matchVariant;
    static int triggerId;
    static int triggerTimer;
    static int triggerTicks;
    static int roundStartTime;
    static Entity player;
    static Entity[] carList;
    static Entity playerHud;
    static int boostTime;
    static int lapCount;
    static int trackPosition;
    static int mainSpriteId;
    static int secondSpriteId;
    static int shadowSpriteId;
    static int trailSpriteId;
    static int paletteId;
    static boolean hasSave;
    static boolean specialRules;
    static boolean blockedFlag;
    static int matchKind;
    static int[] goalTargets;
    static int opponentSpeaker;
    static int opponentSpeech;
    static int matchLength;
    static int matchDifficulty;
    static int matchOption;
    static int value338;
    static int modeCounter;
    static String hintText;
    static String text42;
    static String modeMessage;
    static int modeDoneTimer;
    static int bestScore3;
    static int lastScore;
    static int requiredCount;
    static boolean resultFlag;
    static int checkpointCursor;
    static int nitroCounter;
    static int brakeCounter;
    static int goalCount;
    static int goalValue;
    static int gameFlags;
    static int[] stageOrder;
    static String[] levelNames;
    static int lastSelected;
    static int[] lastPositions;
    static int[] bestPositions;
    static boolean roundStarted;
    static int tickTime;
    static int barRatio;
    static boolean[] enabledA;
    static boolean[] enabledB;
    static int[] pixelBuffer;
    static int[][][] spriteFrameData;
    static int[][] texturePixels;
    static PngSpriteFont tileSprite;
    static int[] values76;
    static int[] values77;
    static int[] values78;
    static int[] values79;
    static int deltaAX;
    static int deltaBX;
    static int deltaAW;
    static int deltaBW;
    static int deltaAZ;
    static int deltaBZ;
    static int clipDelta;
    static int penColor;
    static int fogFactor;
    static int screenX1;
    static int screenX2;
    static int screenX3;
    static int screenY1;
    static int screenY2;
    static int screenY3;
    static int value368;
    static int viewOffsetX;
    static int viewOffsetY;
    static int raceTickCount;
    static long modeTimestamp;
    static boolean useAltUnits;
    static boolean metric;
    static int clipX;
    static int clipTop;
    static int viewWidth;
    static int clipHeight;
    static int viewBottom;
    static int viewTop;
    static int viewX;
    static int matchFlag;
    static int challengerId;
    static int horizonBase;
    static int totalTime;
    static int vibDuration;
    static int vibLeft;
    static int vibX;
    static int vibY;
    static int vibSign;
    static int vibTotal;
    static boolean scoringDisabled;
    static boolean raceOver;
    static boolean playerWon;
    static int bannerProgress;
    static int bannerFrames;
    static int[] thresholds;
    static int[] raceLapTimes;
    static int hurryTime;
    static boolean busy;
    static int blinkTimer2;
    static int moveBase;
    static int elapsedTime;
    static int stageMode;
    static int curHue;
    static int value397;
    static boolean adaptiveFlag;
    static boolean flag59;
    static boolean skipMatchSpeech;
    static Image iconImage;
    static final int[] dirsA;
    static final int[] dirsB;
    static final int[] dirsC;
    static int cheatProgress;
    static boolean cheatEnabled;


    // Clears the current selection and its pending flag.
    private static void resetState() {
        // After a reset both indices hold -1, so a reader must check for -1 before using either as
        // an array index. active ends up true, not false.
        gameMode = -1;
        nextScreen = -1;
        hasPending2 = false;
        active = true;
        frameCount2 = 0;
        hintIndex = 0;
    }

    // Stores an index and marks it as pending.
    private static void setPendingIndex(int index) {
        // Writes the field that resetState sets to -1 and leaves gameMode alone. In this class
        // only this method sets hasPending2 to true.
        nextScreen = index;
        hasPending2 = true;
    }

    static {
        int[] levelIds = {59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69};
        boardLayoutA = new int[]{4, 37, 256, 71, 262, 1, 6, 147, 44, 149, 2, 65, 170, 104, 188, 5, 74, 69, 122, 128, 3, 122, 188, 157, 190, 6, 193, 88, 215, 166};
        // Several slots hold -1, so a value taken from here needs a check before it is used as an
        // index.
        boardLayoutB = new int[]{244, 131, 0, 254, 4, 245, 132, 2, 255, 8, 248, 134, 3, 258, 0, 249, 135, 1, 259, 1, 246, 133, 4, 256, 7, 251, -1, 0, 261, -1, 250, -1, 6, 260, -1, 247, -1, 5, 257, -1};
        colorPalette = new int[]{312, 313, 314, 315, 316, 317, 318};
        widthTable = new int[]{319, 320, 321, 322, 323, 324, 325, 326, 327, 328};
        char[][] charKeys = {{'0'}, {'_', '1'}, {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'}, {'G', 'H', 'I', '4'}, {'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'}, {'W', 'X', 'Y', 'Z', '9'}};
        int[] colors = {16711680, 12582912, 10687295, 7210536, 7210536, 16776960, 13948486, 13553358, 15197155, 4802375, 12437181, 9419151, 16711680, 25344, 2179617};
        // Values form runs of 17, so adding or removing one value shifts every later run.
        productTable = new int[]{424, 450, 17, 23, -1, 24, -1, 25, 26, 511, 36, 0, 3, 4, 3, 200000, 150000, 449, 475, 24, 51, -1, 52, -1, 53, 54, 255, 9, 0, 3, 4, 3, 150000, 125000, 426, 452, 23, 19, -1, 20, -1, 21, 22, 111, 0, 2, 4, 4, 4, -1, 100000, 430, 455, 8, 39, -1, 40, -1, 41, 42, 63, 54, 2, 5, 3, 5, 50000, 40000, 427, 453, 14, 43, -1, 44, -1, 45, 46, 63, 63, 1, 4, 3, 4, 80000, 60000, 428, 454, -1, -1, -1, -1, -1, -1, -1, 29, 45, 1, 3, 5, 4, -1, 900000, 425, 451, 11, 27, 71, 28, 89, 29, 30, 29, 27, 0, 3, 4, 3, -1, 700000, 448, 474, 25, 27, 72, 28, 90, 91, 94, 6, 27, 0, 3, 5, 3, -1, 950000, 431, 456, 12, 31, -1, 32, -1, 33, 34, 1, 18, 0, 3, 5, 3, -1, 550000, 432, 457, -1, -1, -1, -1, -1, -1, -1, 15, 72, 0, 3, 5, 3, 300000, 200000, 433, 459, 0, 39, 55, 40, 73, 41, 42, 63, 54, 2, 5, 3, 5, 50000, 40000, 434, 460, 1, 39, 56, 40, 74, 41, 42, 63, 54, 2, 5, 3, 5, 25000, 15000, 435, 461, 4, 39, 58, 40, 76, 41, 42, 63, 54, 2, 5, 3, 5, 40000, 30000, 436, 462, 5, 39, 59, 40, 77, 41, 42, 63, 54, 2, 5, 3, 5, 25000, 20000, 437, 463, 6, 39, 60, 40, 78, 41, 42, 63, 54, 2, 5, 3, 5, 40000, 30000, 438, 464, 7, 39, 61, 40, 79, 41, 42, 63, 54, 2, 5, 3, 5, 50000, 40000, 429, 458, -1, -1, -1, -1, -1, -1, -1, 17, 45, 1, 3, 5, 4, -1, 500000, 439, 465, 9, 43, 62, 44, 80, 92, 46, 63, 63, 1, 4, 4, 4, 60000, 50000, 440, 466, 15, 43, 64, 44, 82, 45, 95, 51, 63, 1, 4, 3, 4, 85000, 65000, 441, 467, 16, 43, 65, 44, 83, 45, 46, 63, 63, 1, 4, 3, 4, 82000, 62000, 442, 468, 13, 31, 63, 32, 81, 33, 97, 1, 18, 0, 3, 5, 3, -1, 750000, 443, 469, 18, 23, 66, 24, 84, 25, 26, 423, 36, 1, 3, 4, 3, 200000, 150000, 445, 471, 19, 23, 67, 24, 85, 25, 96, 511, 36, 0, 3, 4, 3, 250000, 175000, 444, 470, 20, 23, 68, 24, 86, 25, 26, 511, 36, 0, 3, 4, 3, 200000, 150000, 446, 472, 21, 19, 69, 20, 87, 93, 22, 119, 0, 2, 4, 3, 5, -1, 125000, 447, 473, 22, 19, 70, 20, 88, 21, 22, 119, 0, 1, 3, 5, 4, -1, 150000};
        // Values form runs of 6, and the third value of a run can be negative.
        mphTable = new int[]{2004, 1350, -315, 4307, 40, 6, 2008, 1630, 310, 4297, 40, 7, 1984, 1506, 290, 4943, 58, 5, 1985, 1273, 263, 3185, 64, 5, 1994, 1350, 295, 3495, 47, 6, 1962, 880, 260, 2953, 62, 5, 2002, 1255, 350, 5998, 36, 6, 2007, 1155, -360, 5998, 33, 6, 1987, 1100, 324, 2936, 41, 5, 2006, 1580, 330, 5999, 37, 6, 1980, 1232, 215, 1990, 72, 5, 1980, 1254, 215, 1990, 72, 5, 1980, 1286, 240, 2927, 70, 5, 1977, 1090, 252, 2927, 68, 5, 1980, 1297, 240, 2927, 70, 5, 1985, 1263, 263, 3186, 64, 5, 1965, 980, 282, 3285, 60, 5, 1993, 1370, 280, 3404, 54, 5, 1995, 1355, -295, 3495, 46, 6, 1994, 1350, 295, 3495, 47, 6, 1989, 1040, 367, 2936, 34, 5, 2006, 1225, -315, 4307, 39, 6, 2007, 1250, 320, 4307, 38, 6, 2006, 1100, -315, 3996, 36, 6, 1994, 1455, 315, 4943, 47, 5, 1991, 1473, 314, 4943, 48, 5};
        // Nine runs of nine values, each starting with 11141120 and padded at the end with zeros.
        // Every value fits in 24 bits (at most 16777215).
        colorTable = new int[]{11141120, 0, 2171301, 6528239, 12632256, 16777215, 16776960, 0, 0, 11141120, 0, 2171301, 6528239, 12632256, 16714250, 16777215, 16776960, 0, 11141120, 0, 0, 0, 0, 0, 0, 0, 0, 11141120, 16714250, 0, 16777215, 16776960, 0, 0, 0, 0, 11141120, 0, 2171301, 6528239, 16384, 12632256, 16714250, 16777215, 16776960, 11141120, 0, 16384, 16777215, 16776960, 0, 0, 0, 0, 11141120, 0, 2171301, 6528239, 16777215, 16776960, 0, 0, 0, 11141120, 0, 2171301, 12632256, 16777215, 16776960, 0, 0, 0, 11141120, 0, 16777215, 16776960, 0, 0, 0, 0, 0};
        pointList = new int[]{369};
        BLINK_PERIOD = toSeconds(500);
        gridTable = new int[]{72, 71, 75, 74, 73, 141};
        // Values form pairs, such as 0 with 79 and 2 with 78.
        modeTable2 = new int[]{0, 79, 2, 78, 1, 82, 4, 81, 6, 80, 5, 83};
        defaultX = ScreenFlusher.fixedOne * 2;
        confirmItems = new int[]{7, 6};
        yesNoItems = new int[]{17, 18};
        introFrames = 10;
        musicPlayer = null;
        introTick = 0;
        pendingUrl = "http://wap.portal.example";
        lastImage = null;
        phaseDurations = new int[]{1200, 800, 800, 800, 1000, 400, 1000};
        capacityTable = new int[]{870, 900, 960};
        bonusTable = new int[]{480, 540, 600};
        slidePhase = 120;
        rankFrame = 60;
        // Values form runs of 10. The first value of each run goes 0, then 1s, then 2s.
        eventTable = new int[]{0, 398, 0, 25, 1, 246, -1, 0, 0, 0, 1, 389, 8, 25, 0, 245, 414, 3, 30, 0, 1, 390, 9, 22, 4, 248, 413, 3, 20, 0, 1, 391, 5, 27, 3, 249, 415, 0, 40, 0, 1, 392, 7, 27, 1, 246, 416, 1, 60, 0, 1, 397, 1, 55, 0, 245, 420, 1, 70, 0, 2, 398, 3, 25, 0, 245, 417, 1, 70, 0, 2, 399, 6, 27, 4, 248, 418, 1, 70, 0, 2, 400, 4, 22, 3, 249, 419, 1, 70, 0, 2, 401, 2, 25, 1, 246, 420, 1, 70, 0, 2, 393, 10, 22, 0, 245, 417, 1, 70, 0, 2, 396, 10, 35, 4, 248, 422, 1, 70, 0, 2, 395, 10, 30, 3, 249, 423, 1, 70, 0, 2, 394, 10, 25, 1, 246, 421, 1, 70, 0};
        levelIndexTable = new int[]{0, 60, 80, 90};
        horizonY = ScreenFlusher.toFixed(53);
        pauseMenuItems = new int[]{1, 2, 3, 7, 9};
        flagTable = new int[]{4, 5};
        optionItems = new int[]{15, 16, 18, 17};
        edgeLinkB = new int[]{489, 488, 491, 490, 493, 492, 495, 494, 497, 496, 499, 498, 501, 500, 503, 502, 505, 504, 507, 506, 509, 508, 511, 510, 513, 512, 515, 514, 521, 522, 516, 517, 516, 518, 516, 519, 516, 520};
        cursorFrameTable = new int[]{2, 1, 4, 3};
        cellCount2 = toSeconds(500);
        inputDelay = toSeconds(3500);
        inputRepeatFrames = toSeconds(500);
        charGroups = new char[][]{{'.', ',', '-'}, {'a', 'b', 'c'}, {'d', 'e', 'f'}, {'g', 'h', 'i'}, {'j', 'k', 'l'}, {'m', 'n', 'o'}, {'p', 'q', 'r', 's'}, {'t', 'u', 'v'}, {'w', 'x', 'y', 'z'}};
        bonusTableA = new int[]{5000, 3000, 1000};
        // Each entry is ten times the matching bonusTableA entry, e.g. 5000 becomes 50000.
        bonusTableB = new int[]{50000, 30000, 10000};
        costTable = new int[]{500, 500, 500, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 500, 500, 750, 500, 500, 500};
        PULSE_MAX = ScreenFlusher.toFixed(10);
        gaugeLength = ScreenFlusher.scaled(120);
        minLevel = speedToKmh(210);
        menuRowsC = new int[]{0, 1, -1, 3, -1};
        finishNearFlag = false;
        // Every entry is a multiple of 9, from 9 up to 72.
        frameCounts = new int[]{18, 18, 9, 9, 18, 18, 18, 18, 18, 54, 27, 36, 45, 45, 54, 54, 54, 63, 63, 63, 63, 72, 72, 72, 27, 36};
        bannerSpan = 16384;
        // bannerSpan above is four times this value (16384 = 4 × 4096).
        bannerFade = 4096;
        crashThreshold = ScreenFlusher.scaled(40);
        rowHeight = ScreenFlusher.scaled(15);
        rowPadding = ScreenFlusher.scaled(10);
        // Reads rowHeight and rowPadding, so both must stay assigned above this line, because Java
        // rejects reading a blank final before its assignment. The same holds for marginGap and
        // the screen edges below.
        rowSpan = rowHeight - rowPadding;
        doubleMargin = ScreenFlusher.fixedOne * 4;
        margin = ScreenFlusher.fixedOne;
        // With doubleMargin at 4 × unit and margin at unit, this comes to 3 × unit.
        marginGap = doubleMargin - margin;
        iconSize = ScreenFlusher.scaled(10);
        buttonWidth = ScreenFlusher.scaled(18);
        buttonHeight = ScreenFlusher.scaled(25);
        arrowSize = ScreenFlusher.scaled(3);
        dotSize = ScreenFlusher.scaled(2);
        // Divides by twice ScreenFlusher.baseDivisor, so a zero divisor throws ArithmeticException
        // during class setup.
        centerX2 = ScreenFlusher.toFixed(ScreenFlusher.baseSize) / (ScreenFlusher.baseDivisor << 1);
        boxWidth = speedToKmh(120);
        boxHeight = speedToKmh(140);
        listWidth = speedToKmh(300);
        listHeight = speedToKmh(120);
        headerHeight = speedToKmh(240);
        cellWidth = speedToKmh(80);
        cellHeight = speedToKmh(110);
        labelWidth = speedToKmh(100);
        labelHeight = speedToKmh(100);
        themeColors = new int[][]{{10649185, 12226669, 23}, {3685657, 5330215, 24}, {5263440, 4210752, 22}};
        barHeight2 = ScreenFlusher.scaled(19);
        barWidth2 = ScreenFlusher.scaled(10);
        tickCount = ScreenFlusher.scaled(5);
        lineWidth = ScreenFlusher.scaled(1);
        // Values form runs of three that each start with 100. The other two in a run always add up
        // to 182 (99+83, 97+85, up to 87+95).
        weightsW = new int[]{100, 99, 83, 100, 97, 85, 100, 95, 87, 100, 93, 89, 100, 91, 91, 100, 89, 93, 100, 87, 95};
        final int[] speeds = new int[]{0, ScreenFlusher.fromFixed(450 * (ScreenFlusher.fixedOne + (ScreenFlusher.fixedStep >> 2))), ScreenFlusher.fromFixed(450 * (ScreenFlusher.fixedOne + (ScreenFlusher.fixedStep >> 3))), ScreenFlusher.fromFixed(450 * (ScreenFlusher.fixedOne + (ScreenFlusher.fixedStep >> 4))), ScreenFlusher.fromFixed(450 * (ScreenFlusher.fixedOne + (ScreenFlusher.fixedStep >> 4))), ScreenFlusher.fromFixed(450 * (ScreenFlusher.fixedOne + (ScreenFlusher.fixedStep >> 5))), ScreenFlusher.fromFixed(450 * (ScreenFlusher.fixedOne + (ScreenFlusher.fixedStep >> 6))), ScreenFlusher.fromFixed(450 * (ScreenFlusher.fixedOne + (ScreenFlusher.fixedStep >> 6)))};
        timeoutA = toSeconds(1000);
        timeoutB = toSeconds(8000);
        screenH = 240;
        screenW = 320;
        // With the literals above, screenRight is 320, bannerEnd is 240 and centerX is 120, which
        // is half of screenH.
        screenRight = 0 + screenW;
        bannerEnd = 0 + screenH;
        centerX = 0 + screenH / 2;
        ranges = new int[]{toSeconds(400), toSeconds(300), toSeconds(200)};
        isDead = false;
        palette = new int[]{16777215, 13434879, 10092543};
        accentPalette = new int[]{13619151, 9408399, 12566463};
        difficulty2 = 1;
        // This is unit plus half of unit, about 1.5 × unit. The shift drops the half for an odd
        // unit, so unit 5 gives 7. PULSE_RATE below uses the same formula.
        PULSE_HIGH = ScreenFlusher.fixedOne + (ScreenFlusher.fixedOne >> 1);
        PULSE_LOW = ScreenFlusher.fixedOne;
        PULSE_RATE = ScreenFlusher.fixedOne + (ScreenFlusher.fixedOne >> 1);
        debugEnabled = false;
        // This is gridTable with 70 in front, so the two must be kept in step.
        mapOrder = new int[]{70, 72, 71, 75, 74, 73, 141};
        // Values form runs of three, and -1 shows up in the first and last slots.
        opponentTable = new int[]{8, 245, 0, 0, 248, 4, 1, 249, 3, 7, 246, 1, 4, 244, 0, -1, 251, 0, -1, 250, 10, -1, 247, 10, 5, 253, -1};
        // Ten runs of (-1, x, 6) followed by one final value, 31 entries in all.
        // monthScheduleSecond and monthScheduleThird share this layout.
        monthScheduleFirst = new int[]{-1, 2, 6, -1, 4, 6, -1, 0, 6, -1, 4, 6, -1, 0, 6, -1, 3, 6, -1, 3, 6, -1, 1, 6, -1, 1, 6, -1, 5, 6, 2};
        monthScheduleSecond = new int[]{-1, 3, 6, -1, 0, 6, -1, 2, 6, -1, 0, 6, -1, 4, 6, -1, 5, 6, -1, 2, 6, -1, 4, 6, -1, 1, 6, -1, 3, 6, 1};
        monthScheduleThird = new int[]{-1, 0, 6, -1, 5, 6, -1, 1, 6, -1, 0, 6, -1, 1, 6, -1, 3, 6, -1, 2, 6, -1, 4, 6, -1, 3, 6, -1, 4, 6, 2};
        matchTable = new int[]{5, 5, 4, -1, 19, 6, 5, 7, 4, -1, 17, -1, 1, 5, 8, 0, 18, 8, 6, 2, 8, 16, 28, 11, 2, 3, 0, 1, 27, 15, 7, 1, 0, 16, 26, -1, 3, 4, 1, 2, 24, 19, 8, 6, 1, 16, 31, -1, 4, 0, 7, 3, 22, 22, 9, 5, 7, 16, 18, 23, 1, 3, 8, 4, 27, 10, 6, 1, 8, 16, 26, -1, 1, 4, 8, 5, 24, 9, 6, 6, 8, 16, 31, -1, 1, 0, 8, 6, 22, 7, 6, 5, 8, 16, 18, 8, 2, 5, 0, 7, 18, 13, 7, 2, 0, 16, 28, 16, 2, 0, 0, 8, 22, 12, 7, 6, 0, 16, 31, -1, 2, 4, 0, 9, 24, 14, 7, 5, 0, 16, 18, 13, 3, 0, 1, 10, 22, 17, 8, 5, 1, 16, 18, 18, 3, 3, 1, 11, 27, 20, 8, 2, 1, 16, 28, 21, 3, 5, 1, 12, 18, 18, 8, 1, 1, 16, 26, -1, 4, 4, 7, 13, 24, 24, 9, 2, 7, 16, 28, 26, 4, 5, 7, 14, 18, 23, 9, 1, 7, 16, 26, -1, 4, 3, 7, 15, 27, 25, 9, 6, 7, 16, 31, -1};
        storyTextIds = new int[]{174, 185, 175, 186, 176, 187, 177, 188};
        levelTable = new int[]{0, 4, 0, -1, 20, 7, 16, 20, 0, 4, 1, 5, 6, 8, 9, -1, 12, 1, 2, 4, -1, 30, 14, 17, 18, 15, 20, 19, 9, -1, -1, -1, -1, 11, 2, 2, -1, 7, 50, 17, -1, 18, 19, -1, -1, -1, -1, -1, -1, -1, 23, 3, 4, -1, 0, 80, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 21, 4, 0, 1, -1, 60, -1, -1, 0, 4, 1, 5, 6, -1, -1, -1, -1, -1, 5, 3, 8, -1, 90, 11, 25, -1, -1, -1, -1, -1, -1, -1, -1, -1, 25};
        // Values form runs of five. The last slot is either a value from 372 to 375 or -1.
        branchTable = new int[]{2, 0, 0, 2, 372, 3, 0, 0, 5, 375, 3, 0, 1, 1, -1, 3, 1, 0, 4, 374, 3, 1, 1, 6, -1, 3, 1, 3, 8, -1, 3, 2, 0, 3, 373, 3, 2, 1, 2, -1, 3, 3, 1, 7, -1, 3, 3, 3, 0, -1, 3, 4, 1, 3, -1, 3, 5, 1, 8, -1, 3, 5, 3, 1, -1, 3, 6, 1, 4, -1, 3, 7, 1, 9, -1, 3, 7, 3, 7, -1, 3, 7, 2, 22, -1};
        entryTable = new int[]{-1, 8, 24, 8, 0, 23, 0, 1, 12, 1, 7, 11, 7, -1, 17};
        idleLimit = toSeconds(2000);
        fastThreshold = speedToKmh(200);
        minBarX = ScreenFlusher.toFixed(5);
        maxBarX = ScreenFlusher.toFixed(10);
        largeGap = ScreenFlusher.toFixed(24);
        bigGap = ScreenFlusher.toFixed(32);
        barSpeedThreshold = speedToKmh(260);
        barMax = ScreenFlusher.toFixed(2);
        hasSave = true;
        useAltUnits = true;
        // dirsA, dirsB and dirsC hold the same five values. Only the order of the first four
        // differs, and 16 is last in each.
        dirsA = new int[]{7, 9, 13, 15, 16};
        dirsB = new int[]{15, 13, 9, 7, 16};
        dirsC = new int[]{9, 7, 15, 13, 16};
    }


    /**
     * Sends a phase to the handler of the current screen (menuIndex). update passes 0 to 3, onStop
     * passes 4 and onStart passes 5. Indexes with no case (0, 2, 4, 17, 47 and others) do nothing.
     */
    private static void runCurrentScreen(int phase) throws Exception {
        switch (menuIndex) {
            case -1:
                stateQuit(phase);
                return;
            case 1:
                runStartup(phase);
               return;
            case 3:
                runSplashScreen(phase);
                return;
            case 5:
                stateIntro(phase);
                return;
            case 6:
                resetConfirmScreen(phase);
               return;
            case 7:
                eraseConfirmScreen(phase);
                return;
            case 8:
                inputConfirmScreen(phase);
                return;
            case 9:
                quitConfirmScreen(phase);
                return;
            case 10:
                runHelpScreen(phase);
                return;
            case 11:
                runPauseMenu(phase);
                return;
            case 12:
                loadingScreen(phase);
                return;
            case 13:
                stateTitle(phase);
                return;
            case 14:
                stateFlash(phase);
               return;
            case 15:
               splashScreen(phase);
                return;
            case 16:
                runState(phase);
                return;
            case 18:
                introScreen(phase);
                return;
            case 19:
                updateGameScreen(phase);
                return;
            case 20:
                runScrollScreen(phase);
                return;
            case 21:
                runMenuScreen(phase);
                return;
            case 22:
                updateOptionsScreen(phase);
                return;
            case 23:
                updateLevelSelect2(phase);
                return;
            case 24:
                updatePause(phase);
                return;
            case 25:
                handleMenuState(phase);
                return;
            case 26:
                updateInfoScreen(phase);
                return;
            case 27:
                updateResultsState(phase);
                return;
            case 28:
                stateUnlocks(phase);
                return;
            case 29:
                pauseScreen(phase);
                return;
            case 30:
                updateAward(phase);
                return;
            case 31:
                stateSummary(phase);
                return;
            case 32:
                updateShop(phase);
                return;
            case 33:
                updateStartScreen(phase);
                return;
            case 34:
                loadResources(phase);
                return;
            case 35:
                updateMenu(phase);
                return;
            case 36:
                catalogScreen(phase);
                return;
            case 37:
                updateWorldSelect(phase);
                return;
            case 38:
                creditsScreen(phase);
                return;
            case 39:
                runSummaryScreen(phase);
                return;
            case 40:
                runTickerScreen(phase);
                return;
            case 41:
                runResumeScreen(phase);
                return;
            case 42:
                runHintScreen(phase);
                return;
            case 43:
                runTitleScreen(phase);
                return;
            case 44:
                runRetryScreen(phase);
                return;
            case 45:
                runResultScreen(phase);
                return;
            case 46:
                runContinueScreen(phase);
                return;
            case 48:
                runExitScreen(phase);
                return;
            case 49:
                runLastScreen(phase);
                break;
        }
    }

    /**
     * Runs one frame of the current screen through runCurrentScreen in a fixed order: entry work (0) only
     * on the first frame after a switch, update (1), drawing (2) with the clip reset to the whole
     * screen, then leave work (3) if a switch is pending. Switching is deferred to the end of the
     * frame, so the old screen finishes its frame before the new one starts.
     */
    private static void update() throws Exception {
        if (active) {
            enterCounter = 0;
            active = false;
            frameCount2 = 0;
            hintIndex = 0;
            runCurrentScreen(0);
        }
        // While skipFlag is set, enterCounter is forced to 2000 on every frame, after the reset to
        // 0 on entry.
        if (ScreenFlusher.skipFlag) {
            enterCounter = 2000;
        }
        runCurrentScreen(1);
        ScreenFlusher.setClip(0, 0, ScreenFlusher.screenWidth(), ScreenFlusher.screenHeight());
        runCurrentScreen(2);
        // The switch takes effect here. gameMode keeps the screen being left, nextScreen goes back
        // to -1, and active makes the next frame run phase 0 for the new screen.
        if (hasPending2) {
            runCurrentScreen(3);
            hasPending2 = false;
            active = true;
            gameMode = menuIndex;
            menuIndex = nextScreen;
            nextScreen = -1;
        }
        // Drawn after phase 2, so the banner and bottom message sit on top of whatever the screen
        // drew.
        paintMessages(ScreenFlusher.graphics);
        frameCount2++;
        // hintIndex adds up frameDelta since the screen was entered, while frameCount2 counts
        // frames. Both are reset on entry.
        hintIndex += ScreenFlusher.frameDelta;
        Cursor.update();
    }

    /**
     * Exceptions are swallowed so starting never throws. onStop does the same with phase 4.
     */
    public final void onStart() {
        super.onStart();
        try {
            stopSound();
            runCurrentScreen(5);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    public final void onStop() {
        super.onStop();
        try {
            runCurrentScreen(4);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * levelType is a set of stage flags that are timed one after another. Example: 3 gives 7 ticks
     * of stage 1 followed by 32 ticks of stage 2.
     */
    private static void startLevel(int levelType) {
        loadingComplete = false;
        active2 = true;
        loadProgress = 0;
        count = 0;
        laneCount = levelType;
        loadTotal = durationOf(laneCount);
    }

    private static void setPending(int val1, int val2) {
        loadingStage = val1;
        frameCounter = val2;
    }

    /**
     * The lowest set flag decides the length in ticks. Example: 6 gives 32, because bit 2 is
     * checked before bit 4. It returns 0 when none of the four bits is set.
     */
    private static int durationOf(int flags) {
        if ((flags & 1) != 0) {
            return 7;
        }
        if ((flags & 2) != 0) {
            return 32;
        }
        if ((flags & 4) != 0) {
            return 15;
        }
        if ((flags & 8) != 0) {
            return 32;
        }
        return 0;
    }

    /**
     * Switches to the screen stored by setPending at most once per sequence: active2 is cleared
     * here and set again only by startLevel.
     */
    private static boolean consumePending() {
        if (active2 && loadingComplete) {
            setPendingIndex(frameCounter);
            active2 = false;
            frameCounter = -1;
            return true;
        }
        return false;
    }

    /**
     * Runs one tick of the timed sequence set up by startLevel. The effect is picked from every
     * flag still set, checking 2, then 8, then 4, while time is spent on the lowest flag first.
     * Example: laneCount 5 calls loadStage on all 22 ticks, 7 while bit 1 is timed and 15 while
     * bit 4 is timed, and then sets loadingComplete.
     */
    private static void tickTimer() throws Exception {
        if ((laneCount & 2) != 0) {
            loadStep(false);
        } else if ((laneCount & 8) != 0) {
            loadStep(true);
        } else if ((laneCount & 4) != 0) {
           loadStage();
        }
        // Only bits 1, 2, 4 and 8 are ever cleared, and a value holding only other bits times 0.
        // So loadingComplete is reached only when laneCount holds nothing but those four bits.
        if (!loadingComplete) {
            loadProgress++;
            boolean timeUp = loadProgress >= loadTotal;
            if (timeUp) {
                // clear the lowest flag still set, then time the next one
                if ((laneCount & 1) != 0) {
                    laneCount &= ~1;
                } else if ((laneCount & 2) != 0) {
                    laneCount &= ~2;
                } else if ((laneCount & 4) != 0) {
                    laneCount &= ~4;
                } else if ((laneCount & 8) != 0) {
                    laneCount &= ~8;
                }
                if (laneCount == 0) {
                    loadingComplete = true;
                    return;
                }
                loadProgress = 0;
                loadTotal = durationOf(laneCount);
            }
        }
    }

    /**
     * Each palette is copied into a new array, so later alpha changes to target leave source
     * unchanged. A failure part way through is swallowed and leaves target partly copied.
     */
    private static void copyFrames(PngSpriteFont source, PngSpriteFont target) {
        int[][] palettesBackup = new int[16][];
        target.paletteCount = source.paletteCount;
        for (int i = 0; i < source.paletteCount; i++) {
            palettesBackup[i] = (int[]) source.getPalette(i);
        }
        try {
            for (int i = 0; i < source.paletteCount; i++) {
                target.palettes[i] = new int[palettesBackup[i].length];
                ScreenFlusher.copyArray(palettesBackup[i], 0, target.palettes[i], 0, palettesBackup[i].length);
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private static PngSpriteFont createSprite(int val1, int val2, int val3, boolean hasPending2, boolean active) {
        return createSpriteFrom(null, val1, val2, val3, hasPending2, active);
    }

    /**
     * img is a bit mask of palette indexes. Example: 5 selects palettes 0 and 2. The loop stops
     * once no higher bit is left. base palettes are copied in after loading, so they replace the
     * loaded ones before alpha is applied.
     */
    private static PngSpriteFont createSpriteFrom(PngSpriteFont base, int spriteIndex, int img, int transparency, boolean hasPending2, boolean active) {
        PngSpriteFont sprite;
        (sprite = new PngSpriteFont()).load(ScreenFlusher.loadResource(spriteIndex), 0);
        if (base != null) {
            copyFrames(base, sprite);
        }
        for (int i = 0; img >> i != 0; i++) {
            if ((img >> i & 1) != 0) {
                // 255 leaves the palettes as loaded. Any other value replaces the alpha byte of
                // every colour. Example: 128 makes 0xFF0000 into 0x80FF0000.
                if (transparency != 255) {
                    int nt;
                    int[] pal = sprite.palettes[i];
                    for (int p = 0; p < pal.length; p++) {
                        if (pal[p] != 16253176) {// colour 0xF800F8 keeps its alpha
                            pal[p] &= 0xffffff;
                            nt = transparency << 24;
                            pal[p] |= nt;
                        }
                    }
                }
                if (hasPending2) {
                    sprite.cacheImages(i, 0, -1, -1);
                }
            }
        }
        // With an empty mask, images are still built for palette 0 when hasPending2 is set.
        if (img == 0 && hasPending2) {
            sprite.cacheImages(0,0,-1,-1);
        }
        // Buffers are released only after images have been built.
        if (hasPending2 && active) {
            sprite.releasePixelData();
        }
        return sprite;
    }

    private static void loadResources2() {
        try {
            ScreenFlusher.openPack("/0");
            Cursor.init(22);
            Cursor.setLevel(100);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    /**
     * The first index sets bottomMessage, drawn right-aligned, and the second sets bannerText,
     * drawn left-aligned. -1 hides that text.
     */
    private static void setMessages(int topIndex, int bottomIndex) {
        bannerText = bottomIndex != -1 ? getString(bottomIndex) : null;
        bottomMessage = topIndex != -1 ? getString(topIndex) : null;
        bannerX = 0;
        coins = 1;
    }

    private static void updateMessage() {
        // monthEvents holds two entries per row, and the first one is checked.
        int slot = selectedIndex  * 2;
        int flag;
        if (isChallengeEvent(flag = monthEvents[slot + 0])) {
            if (panelMode >= 1 && panelMode < 3) {
                setMessages(-1, 1);
                return;
            }
            setMessages(2, 0);
            return;
        }
        setMessages(2, -1);
    }

    private static void checkMessage() {
        int id = menuEntries[selectorIndex] / 4;
        for (int i = 0; i < stride - 1; i++) {
            if (id == frameIndices[i]) {
                setMessages(2, -1);
                return;
            }
            setMessages(2, 0);
        }
    }

    private static void paintMessages(Graphics g) {
        // Nothing is drawn until fonts[2] exists. Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT.
        if (fonts[2] != null) {
            if (bannerText != null) {
                sprites[120].drawGlyph(g, bannerX, 3, 305, 24);
                fonts[2].drawString(g, bannerText, 20, 309, 20);
            }
            if (bottomMessage != null) {
                sprites[120].drawGlyph(g, coins, ScreenFlusher.screenWidth() - 3, 305, 24);
                fonts[2].drawString(g, bottomMessage, ScreenFlusher.screenWidth() - 20, 309, 24);
            }
        }
    }

    private static void clearMessages() {
        bannerText = null;
        bottomMessage = null;
    }

    private static void setBounds(int val1, int val2, int val3, int val4) {
        listX = val1;
        listY = val2;
        rowSpacing = val3;
        value22 = val4;
    }

    /**
     * The ids are copied, so the caller may reuse its array. itemLabels is cleared, so labels have
     * to be set after this call.
     */
    private static void setItems(int val1, int[] itemStrDesc, int val2) {
        itemCount2 = itemStrDesc.length;
        itemTypes = new int[itemStrDesc.length];
        for (int i = 0; i < itemStrDesc.length; i++) {
            itemTypes[i] = itemStrDesc[i];
        }
        setScroll(val1, val2);
        itemLabels = null;
    }

    private static void clearItems() {
        itemTypes = null;
    }

    /**
     * A negative index selects row 0. Otherwise the starting row is read from savedSelections.
     * scrollTop is set so the cursor falls on the last visible row when needed. Example: 4 visible
     * rows with cursor 6 give scrollTop 3, showing rows 3 to 6.
     */
    private static void setScroll(int index, int visible) {
        columnGap = visible;
        selectedIndex = index < 0 ? 0 : savedSelections[index];
        if (selectedIndex > itemCount2) {
            selectedIndex = 0;
        }
        scrollTop = 0;
        if (selectedIndex > columnGap  - 1) {
            scrollTop = selectedIndex - (columnGap - 1);
        }
    }

    /**
     * Only the first matching entry is replaced.
     */
    private static void replaceItem(int oldValue, int newValue) {
        for (int i = 0; i < itemCount2; i++) {
            if (itemTypes[i] == oldValue) {
                itemTypes[i] = newValue;
                return;
            }
        }
    }

    /**
     * Actions 1 and 8 move up, and 2 and 14 move down, both wrapping. Bits in draw: 1 calls
     * startTone(1, 18) on action 19, 2 calls startTone(1, 19) after a move, and 4 calls
     * startTone(1, 20) on actions 18, 5 or 11.
     */
    private static void handleMenuInput(int val1, boolean val2, int draw) {
        int action = ScreenFlusher.readKey();
        // While key 18, 5 or 11 is held, the cursor does not move.
        int busyFlag = !ScreenFlusher.isKeyDown(18) && !ScreenFlusher.isKeyDown(5) && !ScreenFlusher.isKeyDown(11) ? 0 : 1;
        if (val2) {
            updateCursors(val1);
            // At least one entry must have the top bit clear, or the skip loops never end.
            if (busyFlag == 0 && (action == 1 || action == 8)) {
                // move up, skipping entries whose top bit is set
                do {
                    selectedIndex--;
                    if (selectedIndex < scrollTop) {
                        scrollTop--;
                    }
                    if (selectedIndex < 0) {
                        selectedIndex = itemCount2 - 1;
                        scrollTop = ScreenFlusher.max(0, itemCount2 - columnGap);
                    }
                } while ((itemTypes[selectedIndex] & 0x80000000) == Integer.MIN_VALUE);
                needsRedraw = true;
                if ((draw & 2) != 0) {
                   startTone(1, 19, false);
                }
            } else if (busyFlag == 0 && (action == 2 || action == 14)) {
                do {
                    selectedIndex++;
                    if (selectedIndex > scrollTop + columnGap - 1) {
                        scrollTop++;
                    }
                    if (selectedIndex == itemCount2) {
                        selectedIndex = 0;
                        scrollTop = 0;
                    }
                } while ((itemTypes[selectedIndex] & 0x80000000) == Integer.MIN_VALUE);
                needsRedraw = true;
                if ((draw & 2) != 0) {
                    startTone(1, 19, false);
                }
            }
        }
        if (action != 18 && action != 5 && action != 11) {
            if (action == 19 && (draw & 1) != 0) {
                startTone(1, 18, false);
            }
        } else {
            if (isMuted()) {
                stopSound();
            }
            if ((draw & 4) != 0) {
                startTone(1, 20, false);
                return;
            }
        }
    }

    /**
     * With val1 true, every visible row except the selected one is drawn, and the selected row is
     * drawn last at its own y. With val1 false, only the selected row is redrawn.
     */
    private static void paintMenu(boolean val1) {
        int baseY = listY;
        if (val1) {
            int k = 0;
            int last = ScreenFlusher.min(itemCount2, columnGap) - 1;
            for (int i = 0; i <= last; i++) {
                int index;
                // The modulo keeps rows inside the list even if scrollTop plus i passes the end.
                if ((index = (scrollTop + i) % itemCount2) >= 0 && index != selectedIndex) {
                    String text = itemTypes != null //
                            ? getString(itemTypes[index] & 0xfffffff)// the top four bits are flags
                            : new StringBuffer().append(getString(timerTicks)).append(" ").append(index + 1).toString();
                    if (itemTypes != null && itemLabels != null && index < itemLabels.length) {
                        text = new StringBuffer().append(itemLabels[index]).append(text).toString();
                    }
                    drawItemBox(text, itemTypes[index], false, listX, baseY);
                }
                baseY += rowSpacing;
            }
        }
        int current;
        if ((current = selectedIndex) >= 0) {// the selected entry is drawn last
            String text = itemTypes != null//
                    ? getString(itemTypes[current] & 0xfffffff)
                    : new StringBuffer().append(getString(timerTicks)).append(" ").append(current + 1).toString();
            if (itemTypes != null && itemLabels != null && current < itemLabels.length) {
                text = new StringBuffer().append(itemLabels[current]).append(text).toString();
            }
            int y = listY + rowSpacing * (selectedIndex  - scrollTop);
            if (val1) {
                drawItemBox(text, itemTypes[current], true, listX, y);
                return;
            }
            // The clip is narrowed to the selected row's 24 px strip and restored afterwards, so
            // redrawing one row leaves the rest of the screen untouched.
            int clipX = ScreenFlusher.getClipX();
            int clipY = ScreenFlusher.getClipY();
            int clipW = ScreenFlusher.getClipWidth();
            int clipH = ScreenFlusher.getClipHeight();
            ScreenFlusher.setClip(0, y, ScreenFlusher.screenWidth(), 24);
            drawItemBox(text, itemTypes[current], true, listX, y);
            ScreenFlusher.setClip(clipX, clipY, clipW, clipH);
        }
    }

    private static int getItemY() {
        return listY + rowSpacing * (selectedIndex  - scrollTop );
    }

    /**
     * Matches the 24 px strip used when redrawing the selected row.
     */
    private static int getItemHeight() {
        return 24;
    }

    /**
     * Each bit adds one row of icons spaced 14 px apart. Bit 128 paints its white panel last, over
     * any icons it overlaps.
     */
    private static void paintStatusIcons(int val1) {
        if ((val1 & 4) != 0) {
            paintIconRow(Layout.topRowY, 4);
        }
        if ((val1 & 1) != 0) {
            paintIconRow(Layout.topRowY, 9);
        }
        if ((val1 & 2) != 0) {
            paintIconRow(Layout.topRowY, 13);
        }
        if ((val1 & 256) != 0) {
            paintIconRow(Layout.longRowY, 7);
        }
        if ((val1 & 8) != 0) {
            paintIconRow(Layout.upperRowY, 5);
        }
        if ((val1 & 16) != 0) {
            paintIconRow(Layout.middleRowY, 3);
        }
        if ((val1 & 32) != 0) {
            paintIconRow(Layout.lowerRowY, 2);
        }
        if ((val1 & 64) != 0) {
            paintIconRow(ScreenFlusher.screenHeight() - 14, 1);
        }
        if ((val1 & 512) != 0) {
            // This uses enough 14 px steps to cover the screen height, plus one for a partial
            // step.
            paintIconRow(0, ScreenFlusher.screenHeight() / 14 + 1);
        }
        if ((val1 & 128) != 0) {
            ScreenFlusher.setColor(16777215);
            fillClippedRect(0, Layout.panelY, ScreenFlusher.screenWidth(), 140);
        }
    }

    private static void paintIconRow(int drawX, int count) {
        for (int i = 0; i < count; i++) {
            ScreenFlusher.drawImage(iconImage, 0, drawX + i * 14, 20);
        }
    }

    /**
     * Screen 46 starts with the second option selected.
     */
    private static void setOptions(int[] options) {
        if (menuIndex == 46) {
            menuCursor = 1;
        } else {
            menuCursor = 0;
        }
        FontBank.menuItems = options;
    }

    /**
     * Returns the x that centres the widest option. The shift applies to the whole difference.
     * Example: width 240 and widest 100 give 70.
     */
    private static int measureOptions() {
        int widest = 0;
        for (int i = 0; i < menuItems.length; i++) {
            fonts[2].measureText(ScreenFlusher.getText(menuItems[i]));
            int width;
            if ((width = PngSpriteFont.getTextWidth()) > widest) {
                widest = width;
            }
        }
        return ScreenFlusher.screenWidth() - widest >> 1;
    }

    private static int getOptionsHeight() {
        return 20 * menuItems.length;
    }

    /**
     * Same keys as handleMenuInput, but there is no entry skipping and no feedback on select. It
     * does nothing while menuItems is null.
     */
    private static void handleOptionInput(int val1, boolean val2, int flags) {
        int action = ScreenFlusher.readKey();
        if (val2) {
            updateCursors(val1);
            if ((action == 1 || action == 8) && menuItems != null) {
                menuCursor--;
                if (menuCursor < 0) {
                    menuCursor = menuItems.length - 1;
                }
                if ((flags & 2) != 0)
                    startTone(1, 19, false);
                needsRedraw = true;
            }
            if ((action == 2 || action == 14) && menuItems != null){
                menuCursor++;
                if (menuCursor >= menuItems.length) {
                    menuCursor = 0;
                }
                if ((flags & 2) != 0) {
                    startTone(1, 19, false);
                }
                needsRedraw = true;
            }
        }
        if (action != 18 && action != 5 && action != 11) {
            if (action == 19 && (flags & 1) != 0) {
                startTone(1, 18, false);
            }
        } else if ((flags & 4) != 0) {
            startTone(1, 20, false);
            return;
        }
    }

    /**
     * Rows are 20 px apart, which matches getOptionsHeight. The selected row uses palette 2 plus a
     * marker drawn 30 px to its left.
     */
    private static void paintOptions(int baseX, int baseY) {
        int x = baseX;
        int y = baseY;
        for (int i = 0; i < menuItems.length; i++) {
            if (i == menuCursor) {
                fonts[2].setPalette(2);
                sprites[124].drawGlyph(ScreenFlusher.graphics, 5, x - 30, y - 3, 0);
            } else {
                fonts[2].setPalette(0);
            }
            // options with an on/off state get the state text appended
            int label = -1;
            // busy changes which option ids carry an on/off suffix and which texts are used for
            // it.
            if (busy) {
                if (menuItems[i] == 4) {
                    label = isMuted() ? 14 : 13;
                } else if (menuItems[i] == 5) {
                    label = useAltUnits ? 38 : 39;
                }
            } else if (menuItems[i] == 15) {
                label = isMuted() ? 13 : 14;
            } else if (menuItems[i] == 16) {
                label = useAltUnits ? 27 : 28;
            }
            if (label == -1) {
                fonts[2].drawString(ScreenFlusher.graphics, ScreenFlusher.getText(menuItems[i]), x, y, 20);
            } else {
                fonts[2].drawString(ScreenFlusher.graphics, new StringBuffer().append(ScreenFlusher.getText(menuItems[i])).append(ScreenFlusher.getText(label)).toString(), x, y, 20);
            }
            y += 20;
        }
        // Restores the default palette so text drawn later does not inherit the highlight.
        fonts[2].setPalette(0);
    }

    private static String format(String template, String value) {
        return formatArgs(template, new String[]{value});
    }

    /**
     * Replaces each "%s" followed by a digit N with args[N]. Other '%' signs are copied unchanged.
     * Example: "Lap %s0 of %s1" with {"2","3"} gives "Lap 2 of 3". Every digit used must be below
     * args.length, so format supports only %s0.
     */
    private static String formatArgs(String template, String[] args) {
        String result = "";// replaces each %sN with args[N]
        int percent;
        if ((percent = template.indexOf(37)) < 0) {
            return template;
        }
        int start = 0;
        int pos = 0;
        do {
            if ((pos = template.indexOf(37, pos)) >= 0 && pos != template.length() - 1) {
                int argIndex;
                // 48 is '0', so the argument index is the digit after "%s". Anything else moves
                // past this '%' and keeps it.
                if (template.charAt(pos + 1) != 's' || (argIndex = template.charAt(pos + 2) - 48) < 0 || argIndex > 9) {
                    pos++;
                } else {
                    String head = new StringBuffer().append(result).append(template.substring(start, pos)).toString();
                    result = new StringBuffer().append(head).append(args[argIndex]).toString();
                    start = pos + 3;
                    pos = pos + 3;
                }
            } else {
                result = new StringBuffer().append(result).append(template.substring(start)).toString();
                pos = -1;
            }
        } while (pos >= 0);
        return result;
    }

    private static String getString(int id) {
        return ScreenFlusher.getText(id);
    }

    /**
     * Writes a fixed 123-byte record. Progress fields in bytes 8 to 88 are written only when
     * stage is not 0 and are left as zero otherwise. Bytes 89 to 122 are always written.
     * Single-byte fields keep only the low 8 bits and are read back sign-extended, so values above
     * 127 come back negative.
     */
    private static void saveState() {
        byte[] data;
        (data = new byte[123])[0] = (byte)language;
        data[1] = (byte)(firstRun ? 1 : 0);
        data[2] = (byte)(isMuted() ? 1 : 0);
        data[3] = (byte)Cursor.level;
        data[4] = (byte)(hasSave ? 1 : 0);
        data[5] = (byte)(useAltUnits ? 1 : 0);
        data[6] = (byte)previousStage;
        data[7] = (byte)stage;
        if (stage != 0) {
            data[8] = (byte)introStep;
            data[9] = (byte)storyIndex;
            data[10] = (byte)winsAgainstOpponent8;
            data[11] = (byte)winsAgainstOpponent1;
            data[12] = (byte)winsAgainstOpponent0;
            data[13] = (byte)winsAgainstOpponent7;
            ScreenFlusher.writeInt(data, 14, unlockedItems);
            ScreenFlusher.writeInt(data, 18, achievements);
            ScreenFlusher.writeInt(data, 22, unlockedLevels);
            ScreenFlusher.writeInt(data, 26, unlockedExtras);
            ScreenFlusher.writeInt(data, 30, unlockedBonuses);
            // Name bytes start at 35 and must end before byte 45, where playerAppearance is stored,
            // which leaves at most 10 UTF-8 bytes.
            if (playerName != null) {
                try {
                    data[31] = (byte)playerName.getBytes("UTF-8").length;
                    ScreenFlusher.writeBytes(data, 35, playerName.getBytes("UTF-8"));
                } catch (Exception ex) {
                    Exception error = ex;
                    ex.printStackTrace();
                }
            }
            data[45] = (byte)playerAppearance;
            data[46] = (byte)playerColour;
            data[47] = (byte)playerVariant;
            ScreenFlusher.writeInt(data, 48, money);
            data[52] = (byte)reputation;
            data[53] = (byte)eventIndex;
            data[54] = (byte)month;
            ScreenFlusher.writeInt(data, 55, year);
            data[59] = (byte)monthsPlayed;
            data[60] = (byte)previousOpponent;
            data[61] = (byte)(lastMatchWon ? 1 : 0);
            data[62] = (byte)dialogId;
            for (int i = 0; i < 26; ++i) {
                data[63 + i] = (byte)careerStats[i];
            }
        }
        ScreenFlusher.writeInt(data, 89, maskA);
        ScreenFlusher.writeInt(data, 93, maskB);
        for (int i = 0; i < 26; ++i) {
            data[97 + i] = (byte)recordSlots[i];
        }
        ScreenFlusher.saveRecord("FerrariGT", data);
    }

    /**
     * Reads the layout written by saveState in the same positions. When no record exists, defaults
     * are saved first and false is returned.
     */
    private static boolean loadState() throws Exception {
        byte[] data;
        if ((data = ScreenFlusher.loadRecord("FerrariGT")) == null) {
            saveState();
            return false;
        }
        language = data[0];
        firstRun = data[1] == 1;
        setMuted(data[2] == 1);
        Cursor.setLevel(data[3]);
        hasSave = data[4] == 1;
        useAltUnits = data[5] == 1;
        previousStage = data[6];
        stage = data[7];
        if (stage != 0) {
            introStep = data[8];
            storyIndex = data[9];
            winsAgainstOpponent8 = data[10];
            winsAgainstOpponent1 = data[11];
            winsAgainstOpponent0 = data[12];
            winsAgainstOpponent7 = data[13];
            unlockedItems = ScreenFlusher.readInt(data, 14);
            achievements = ScreenFlusher.readInt(data, 18);
            unlockedLevels = ScreenFlusher.readInt(data, 22);
            unlockedExtras = ScreenFlusher.readInt(data, 26);
            unlockedBonuses = ScreenFlusher.readInt(data, 30);
            playerName = new String();
            byte length;
            byte[] nameBytes = new byte[length = data[31]];
            ScreenFlusher.readBytes(data, 35, nameBytes);
            playerName = new String(nameBytes, "UTF-8");
            playerAppearance = data[45];
            playerColour = data[46];
            playerVariant = data[47];
            money = ScreenFlusher.readInt(data, 48);
            reputation = data[52];
            eventIndex = data[53];
            month = data[54];
            year = ScreenFlusher.readInt(data, 55);
            monthsPlayed = data[59];
            lastMatchWon = data[61] == 1;
            previousOpponent = data[60];
            dialogId = data[62];
            for (int i = 0; i < 26; ++i) {
                careerStats[i] = data[63 + i];
            }
        }
        maskA = ScreenFlusher.readInt(data, 89);
        maskB = ScreenFlusher.readInt(data, 93);
        // recordSlots are restored only when maskA is positive. Otherwise they keep their values
        // in memory.
        if (maskA > 0) {
            for (int i = 0; i < 26; ++i) {
                recordSlots[i] = data[97 + i];
            }
        }
        return true;
    }

    /**
     * Clears progress and saves at once, so the record matches memory right away. resetRecords
     * does the same for the masks.
     */
    private static void resetState2() {
        achievements = 0;
        unlockedLevels = 0;
        unlockedBonuses = 0;
        previousStage = 0;
        stage = 0;
        resetState(false);
        saveState();
    }

    private static void resetRecords() {
        maskA = 0;
        maskB = 0;
        resetState(false);
        saveState();
    }

    private static void setMuted(boolean vibrate) {
        soundFlag = vibrate;
    }

    private static boolean isMuted() {
        return soundFlag;
    }

    /**
     * Returns true only when soundFlag is set and Cursor.trigger succeeds. Exceptions count
     * as false.
     */
    private static boolean checkUnlock(int index) {
        if (isMuted()) {
            try {
                return Cursor.trigger(index);
            } catch (Exception ex) {
                return false;
            }
        }
        return false;
    }


    // Runs one loading step; the step is selected by state.
    private static void loadStep(boolean release) throws Exception {
        flag59 = true;
        switch (loadProgress) {
            case 0:
                PngSpriteFont.rotateBuffer = null;
                // The color map is cleared first and then pointed back at the default, so any
                // level-specific map from an earlier load is dropped.
                PngSpriteFont.rotateBuffer = PngSpriteFont.pixelBuffer;
                // On release, bfTable and dataTable are kept because clearTables is false.
                if (release) {
                    releaseLevel(false);
                    return;
                }
                releaseResources();
                return;
            case 1:
                // Cases 2 and 3 read from this pack, and case 4 closes it, so those three steps
                // must stay in this order.
                ScreenFlusher.openPack("/4");
                return;
            case 2:
                fonts[2] = createSprite(2, 5, 255, true, true);
                fonts[0] = createSprite(0, 1, 255, true, true);
                fonts[1] = createSprite(1, 7, 255, true, true);
                fonts[3] = createSprite(3, 1, 255, true, true);
                currentSprite = fonts[2];
                return;
            case 3:
                {
                    short[] colors = (short[]) ScreenFlusher.readObject(6);
                    fonts[2].setGlyphMap(colors);
                    short[] colors1 = (short[]) ScreenFlusher.readObject(4);
                    fonts[0].setGlyphMap(colors1);
                    short[] colors2 = (short[]) ScreenFlusher.readObject(5);
                    fonts[1].setGlyphMap(colors2);
                    short[] colors3 = (short[]) ScreenFlusher.readObject(7);
                    fonts[3].setGlyphMap(colors3);
                    return;
                }
            case 4:
                ScreenFlusher.closePack();
                return;
            case 5:
                {
                    // Each text bundle opened here is matched by closePack straight away. Only the
                    // text looked up afterwards is used.
                    ScreenFlusher.loadTextBank(resourcePath, 1);
                    ScreenFlusher.closePack();
                    int textId;
                    if ((textId = lookupPrimary(curDir)) >= 0) {
                        resultTitle = ScreenFlusher.getText(textId);
                    }
                    startLevel = lookupSecondary(curDir);
                    loadLevelTables();
                    pixelBuffer = PngSpriteFont.pixelBuffer;
                    // These sizes set the loop limits of cases 15, 24, 25 and 26. A size change
                    // must be made in all of them.
                    enabledA = new boolean[154];
                    enabledB = new boolean[123];
                    // Mode and hint texts are read only when ruleMode is 1. An id of -1 leaves the
                    // text null and skips the bonus table.
                    if (stageMode == 1) {
                        ScreenFlusher.loadTextBank(resourcePath, 3);
                        ScreenFlusher.closePack();
                        modeMessage = null;
                        hintText = null;
                        if (matchLength != -1) {
                            modeMessage = ScreenFlusher.getText(matchLength);
                        }
                        if (opponentSpeech != -1) {
                            hintText = ScreenFlusher.getText(opponentSpeech);
                        }
                        if (matchDifficulty != -1) {
                            ScreenFlusher.openPack("/2");
                            goalTargets = (int[]) ScreenFlusher.readObject(matchDifficulty);
                            ScreenFlusher.closePack();
                        }
                    }
                    ScreenFlusher.loadTextBank(resourcePath, 2);
                    ScreenFlusher.closePack();
                    return;
                }
            case 6:
                // Every per-car array holds 20 entries, and each car gets a row of up to 10
                // Entity entries.
                slotSegments = new int[20];
                slotXs = new int[20];
                slotZs = new int[20];
                slotYs = new int[20];
                slotCurves = new int[20];
                slotDirXs = new int[20];
                slotDirZs = new int[20];
                slotDirYs = new int[20];
                slotScales = new int[20];
                slotClipBottoms = new int[20];
                slotClipLefts = new int[20];
                slotClipWidths = new int[20];
                rowCounts = new short[20];
                rows = new Entity[20][10];
                screenXs = new int[20];
                screenYs = new int[20];
                screenWidths = new int[20];
                rawScales = new int[20];
                leftEdges = new int[20];
                rightEdges = new int[20];
                lapTimes = new int[4];
                drawQueue = new int[25][3];
                backBuffer2 = Image.createImage(120, 96);
                return;
            case 7:
                loadModelData(curDir);
                return;
            case 8:
                {
                    fogNear = imageIds[10];
                    fogColor = imageIds[12];
                    panelColor = imageIds[14];
                    sprites[frontLayer].setPalette(0);
                    // The image is built only to read its width and is freed straight afterwards,
                    // so only cycleA and cycleB remain.
                    sprites[frontLayer].cacheImages(0, 0, -1, -1);
                    sprites[frontLayer].releasePixelData();
                    frontWidth = sprites[frontLayer].getFrameBoundsWidth(0);
                    sprites[frontLayer].getFrameBoundsHeight(0);
                    // Integer division truncates, so a width of 1080 gives 3 and any width below
                    // 360 gives 0.
                    cycleB = frontWidth / 360;
                    sprites[backLayer].setPalette(spriteBOffset);
                    sprites[backLayer].cacheImages(spriteBOffset, 0, -1, -1);
                    sprites[backLayer].releasePixelData();
                    backWidth = sprites[backLayer].getFrameBoundsWidth(0);
                    sprites[backLayer].getFrameBoundsHeight(0);
                    cycleD = ScreenFlusher.scaleFor(backWidth);
                    frameIndex2 = new int[1024];
                    sourceImages = new Image[1];
                    imageSets = new Image[1][86];
                    // This pack stays open through cases 9 and 10 and is closed in case 11. Count
                    // is reset here because those cases index by it.
                    ScreenFlusher.openPack("/8");
                    count = 0;
                    return;
                }
            case 9:
                sourceImages[count] = loadImage(imageIds[2 + count]);
                count++;
                if (count < 1) {
                    // Lowering state makes this case run again after the next advance. Since count
                    // goes from 0 to 1, it runs exactly once, which matches the single entry in
                    // frameImages. Change the limit and that array together.
                    loadProgress--;
                    return;
                }
                count = 0;
                return;
            case 10:
                buildFrameImage(count++);
                // As in case 9, this loads exactly one frame set. That matches frameImageTable
                // having one row of 86 entries, the count case 11 walks.
                if (count < 1) {
                    loadProgress--;
                    return;
                }
                count = 0;
                return;
            case 11:
                frameWidths = new short[86];
                for (int i = 0; i < 86; i++) {
                    if (imageSets != null && imageSets[0][i] != null) {
                        // Throws ArithmeticException when scaleShift is 0 or 1, because the
                        // divisor is scaleShift >> 1. For example, scaleShift 4 divides by 2, so a
                        // 40-pixel image gives a width of 20.
                        frameWidths[i] = (short) (imageSets[0][i].getWidth() / (byteValue >> 1));
                    }
                }
                // The frame index is needed only while frame sets load, so it is dropped once the
                // widths are recorded.
                frameIndex2 = null;
                ScreenFlusher.closePack();
                return;
            case 12:
                player = new Entity(0);
                ScreenFlusher.openPack("/3");
                if (adaptiveFlag) {
                    player.name = playerName;
                } else {
                    player.name = infoText;
                }
                // The label is passed through truncateText with sprites[2] and a limit of 56,
                // whichever name was chosen above.
                player.name = truncateText(fonts[2], player.name, 56);
                player.modelId = getSelectedUnlockId();
                loadModel(player.modelId, player);
                mainSpriteId = getSelectedSlotWord5();
                secondSpriteId = getSelectedSlotWord6();
                shadowSpriteId = getSelectedSlotWord7();
                trailSpriteId = getSelectedSlotWord8();
                paletteId = savedColumn;
                playerHud = new Entity(2);
                // Entries 0 to 4 and 6 to 10 are set to 60 by the loop, and entries 5 and 11 are
                // set below.
                playerHud.dimensions = new int[12];
                for (int i = 0; i < 12; i++) {
                    if (i >= 0 && i <= 4) {
                        playerHud.dimensions[i] = 60;
                    } else if (i >= 6 && i <= 10) {
                        playerHud.dimensions[i] = 60;
                    }
                }
                playerHud.dimensions[5] = 82;
                playerHud.dimensions[11] = 250;
                playerHud.visible = false;
                initSlots();
                initSlotItems();
                ScreenFlusher.collectGarbage();
                return;
            case 13:
                enableA(101);
                enableA(18);
                enableA(mainSpriteId);
                enableA(secondSpriteId);
                enableA(shadowSpriteId);
                enableA(trailSpriteId);
                enableA(103);
                return;
            case 14:
                enableA(105);
                enableA(106);
                enableA(98);
                enableA(120);
                enableA(107);
                enableA(108);
                enableA(109);
                enableA(110);
                enableA(111);
                enableA(112);
                enableA(113);
                enableA(114);
                enableA(115);
                enableA(116);
                enableA(124);
                enableA(117);
                enableA(118);
                // This pack stays open for the object sprite loop in case 15, which closes it.
                ScreenFlusher.openPack("/7");
                sprites[102] = createSprite(102, 1, 204, true, true);
                return;
            case 15:
                // Disabled entries are skipped without using up a step. Each call loads at most
                // one enabled object sprite, then repeats until count reaches 154.
                while (count < 154 && !enabledA[count]) {
                    count++;
                }
                // Count 154 means no enabled entry is left. Count is then reset for later cases,
                // and the "/7" pack opened in case 14 is closed.
                if (count < 154) {
                    loadSprite2(count, false);
                    count++;
                    loadProgress--;
                    return;
                }
                count = 0;
                ScreenFlusher.closePack();
                return;
            case 16:
                {
                    int[] palette = (int[]) sprites[103].getPalette(0);
                    for (int i = 0; i < palette.length; i++) {
                        // Every visible pixel takes the tint color at a fixed alpha.
                        if ((palette[i] & ~0xffffff) != 0) {
                            // Since & binds tighter than |, this is 0xcc000000 | (tintColor &
                            // 0xffffff). For example, 0xff123456 with tint 0x00abcdef becomes
                            // 0xccabcdef. Entries with zero alpha stay as they are.
                            palette[i] = 0xcc000000 | tintColor & 0xffffff;
                        }
                    }
                    resetSprite2(103);
                    return;
                }
            case 17:
                resetSprite2(120);
                resetSprite2(107);
                resetSprite2(108);
                resetSprite2(111);
                resetSprite2(112);
                resetSprite2(113);
                // Images are built for every palette of sprite 115, not just the first.
                for (int i = 0; i < sprites[115].paletteCount; i++) {
                    sprites[115].cacheImages(i, 0, -1, -1);
                }
                sprites[115].releasePixelData();
                resetSprite2(116);
                resetSprite2(117);
                resetSprite2(118);
                resetSprite2(124);
                setSpriteOffset(105, opponentSpeaker);
                if (startLevel != -1) {
                    setSpriteOffset(106, startLevel);
                }
                resetSprite2(124);
                resetSprite2(98);
                sprites[112].cacheImages(0, 1, 1, -1);
                return;
            case 18:
                {
                    int index = 0;
                    // Both tables must exist before cases 19 and 25 call cacheFramePixels, so this
                    // case must run before them. Each table has 152 slots.
                    texturePixels = new int[152][];
                    spriteFrameData = new int[152][][];
                    tileSprite = sprites[107];
                    return;
                }
            case 19:
                cacheFrame(22, 102, 0);
                cacheFrame(23, 102, 1);
                cacheFrame(24, 102, 2);
                return;
            case 20:
                initMenuSprites();
                return;
            case 21:
                initSpriteLayout();
                linkSprites();
                sprites[mainSpriteId].setPalette(paletteId);
                // carSpriteIdB may be -1, meaning there is no such sprite, so it is skipped both
                // here and below.
                if (secondSpriteId != -1) {
                    sprites[secondSpriteId].setPalette(paletteId);
                }
                sprites[mainSpriteId].releasePixelData();
                if (secondSpriteId != -1) {
                    sprites[secondSpriteId].releasePixelData();
                }
                sprites[trailSpriteId].releasePixelData();
                sprites[shadowSpriteId].releasePixelData();
                return;
            case 22:
                resetSprite2(101);
                return;
            case 23:
                count = 0;
                ScreenFlusher.openPack("/10");
                return;
            case 24:
                // This works the same way as case 15, over the 123 frame sprites, reading from the
                // "/10" pack opened in case 23.
                while (count < 123 && !enabledB[count]) {
                    count++;
                }
                if (count < 123) {
                    loadFrame2(count, false);
                    count++;
                    loadProgress--;
                    return;
                }
                count = 0;
                ScreenFlusher.closePack();
                return;
            case 25:
                for (int i = 0; i < 123; i++) {
                    if (enabledB[i]) {
                        // Slot 29 + i runs from 29 to 151 for the 123 frame sprites. That exactly
                        // fills the 152 slots allocated in case 18, so growing enabledB past 123
                        // needs a larger texture table.
                        cacheFramePixels(29 + i, i, 0, -1, -1, true);
                    }
                }
                break;
            case 26:
                for (int i = 0; i < 123; i++) {
                    // The pixels of enabled frame sprites were copied into texture slots in case
                    // 25, so every frame sprite can be released here.
                    releaseFrame2(i);
                }
                enabledB = null;
                ScreenFlusher.collectGarbage();
                return;
            case 27:
                return;
            case 28:
                ScreenFlusher.openPack("/6");
                return;
            case 29:
                {
                    int first = -1;
                    int last = -1;
                    if (adaptiveFlag) {
                        if (stageMode != 5) {
                            if (stageMode == 1) {
                                first = 1;
                                last = 2;
                            } else {
                                first = 3;
                                last = 4;
                            }
                        }
                    } else {
                        first = 0;
                        last = 4;
                    }
                    // If adaptiveFlag is set and ruleMode is 5, both ends stay -1 and the first
                    // entry is used directly.
                    if (first != last) {
                        // Pick a random usable entry in the range.
                        int available = 0;
                        for (int k = first; k < last + 1; k++) {
                            if (menuRowsC[k] != -1) {
                                available++;
                            }
                        }
                        // The second loop turns pick, a position among the usable entries, into an
                        // index. For example, with range 0..4 and only menuRowsC[1] equal to -1,
                        // pick 1 becomes index 2.
                        int pick = ScreenFlusher.randomInt(0, available);
                        int seen = 0;
                        for (int k = first; k < last + 1; k++) {
                            if (menuRowsC[k] != -1) {
                                seen++;
                            }
                            if (pick == seen - 1) {
                                pick = k;
                                break;
                            }
                        }
                        // If both ranges produce no match, pick is used as it stands. The same set
                        // of MediaCache ids is unloaded in releaseLevel, so the two lists must
                        // stay in step.
                        challengerId = menuRowsC[pick];
                    } else {
                        challengerId = menuRowsC[0];
                    }
                    Cursor.loadSprite("/6", challengerId);
                    Cursor.loadSprite("/6", 6);
                    Cursor.loadSprite("/6", 10);
                    Cursor.loadSprite("/6", 16);
                    Cursor.loadSprite("/6", 17);
                    Cursor.loadSprite("/6", 20);
                    return;
                }
            case 30:
                ScreenFlusher.closePack();
                return;
            case 31:
                // Object sprites were loaded in case 15, so their enable flags are no longer
                // needed.
                enabledA = null;
                roundStarted = false;
                ScreenFlusher.openPack("/2");
                dataTable = (int[][]) ScreenFlusher.readObject(5);
                ScreenFlusher.closePack();
                // finishNearFlag is true only while the three simulation steps below run.
                finishNearFlag = true;
                updateRace();
                simulateCamera();
                simulatePlayer();
                // This case runs once each with count 0 to 4, then once more with count 5, so the
                // simulation runs six times. Count is 0 on entry because case 24 left it at 0 and
                // cases 25 to 30 do not touch it.
                if (count < 5) {
                    count++;
                    loadProgress--;
                    needsRedraw = true;
                } else {
                    count = 0;
                }
                finishNearFlag = false;
                break;
            default:
                break;
        }
    }

    private static void releaseLevel(boolean clearTables) throws Exception {
        slotSegments = null;
        slotXs = null;
        slotZs = null;
        slotYs = null;
        slotDirXs = null;
        slotCurves = null;
        // clearTables decides whether bfTable and dataTable survive. With false, they stay loaded
        // for the next level.
        slotDirZs = null;
        slotDirYs = null;
        slotScales = null;
        slotClipBottoms = null;
        slotClipLefts = null;
        slotClipWidths = null;
        rowCounts = null;
        if (rows != null) {
            for (int i = 0; i < rows.length; i++) {
                rows[i] = null;
            }
            rows = null;
        }
        screenXs = null;
        screenYs = null;
        screenWidths = null;
        rawScales = null;
        leftEdges = null;
        rightEdges = null;
        linkTableA = null;
        linkTableB = null;
        lapTimes = null;
        if (drawQueue != null) {
            for (int i = 0; i < drawQueue.length; i++) {
                drawQueue[i] = null;
            }
            drawQueue = null;
        }
        if (bladeTable != null) {
            for (int i = 0; i < bladeTable.length; i++) {
                bladeTable[i] = null;
            }
            bladeTable = null;
        }
        tileSprite = null;
        currentSprite = null;
        disposeSprites();
        frameIndex2 = null;
        sourceImages = null;
        if (imageSets != null) {
            for (int i = 0; i < imageSets.length; i++) {
                imageSets[i] = null;
            }
            imageSets = null;
        }
        frameWidths = null;
        imageIds = null;
        polyCounts = null;
        if (shortLayers != null) {
            for (int i = 0; i < shortLayers.length; i++) {
                if (shortLayers[i] != null) {
                    for (int j = 0; j < shortLayers[i].length; j++) {
                        shortLayers[i][j] = null;
                    }
                    shortLayers[i] = null;
                }
            }
            shortLayers = null;
        }
        if (shortRows != null) {
            for (int i = 0; i < shortRows.length; i++) {
                shortRows[i] = null;
            }
            shortRows = null;
        }
        sideWidths = null;
        sideMasks = null;
        if (sideColors != null) {
            for (int i = 0; i < sideColors.length; i++) {
                sideColors[i] = null;
            }
            sideColors = null;
        }
        lights = null;
        markerTypes = null;
        markerValues = null;
        segmentCurves = null;
        segmentPitches = null;
        segmentFlags = null;
        segmentEvents = null;
        segmentLeft = null;
        segmentRight = null;
        segmentImageSets = null;
        spanTiles = null;
        if (grid15 != null) {
            for (int i = 0; i < grid15.length; i++) {
                grid15[i] = null;
            }
            grid15 = null;
        }
        segmentStyles = null;
        segmentHeights = null;
        player = null;
        playerHud = null;
        if (carList != null) {
            for (int i = 0; i < carList.length; i++) {
                carList[i] = null;
            }
            carList = null;
        }
        if (texturePixels != null) {
            for (int i = 0; i < texturePixels.length; i++) {
                texturePixels[i] = null;
            }
            texturePixels = null;
        }
        if (spriteFrameData != null) {
            for (int i = 0; i < spriteFrameData.length; i++) {
                if (spriteFrameData[i] != null) {
                    for (int j = 0; j < spriteFrameData[i].length; j++) {
                        spriteFrameData[i][j] = null;
                    }
                    spriteFrameData[i] = null;
                }
            }
            spriteFrameData = null;
        }
        if (layerA != null) {
            for (int i = 0; i < layerA.length; i++) {
                if (layerA[i] != null) {
                    for (int j = 0; j < layerA[i].length; j++) {
                        layerA[i][j] = null;
                    }
                    layerA[i] = null;
                }
            }
            layerA = null;
        }
        if (layerB != null) {
            for (int i = 0; i < layerB.length; i++) {
                if (layerB[i] != null) {
                    for (int j = 0; j < layerB[i].length; j++) {
                        layerB[i][j] = null;
                    }
                    layerB[i] = null;
                }
            }
            layerB = null;
        }
        if (layerBCounts != null) {
            for (int i = 0; i < layerBCounts.length; i++) {
                layerBCounts[i] = null;
            }
            layerBCounts = null;
        }
        if (animFrames != null) {
            for (int i = 0; i < animFrames.length; i++) {
                if (animFrames[i] != null) {
                    for (int j = 0; j < animFrames[i].length; j++) {
                        animFrames[i][j] = null;
                    }
                    animFrames[i] = null;
                }
            }
            animFrames = null;
        }
        if (modeTable != null) {
            for (int i = 0; i < modeTable.length; i++) {
                modeTable[i] = null;
            }
            modeTable = null;
        }
        Entity.sharedVertices = null;
        Entity.sharedFaces = null;
        Entity.sharedModels = null;
        Entity.sharedPoints = null;
        Entity.sharedColors = null;
        Entity.sharedFrames = null;
        releaseSprite2(101);
        releaseSprite2(18);
        releaseSprite2(mainSpriteId);
        releaseSprite2(mainSpriteId + 1);
        releaseSprite2(mainSpriteId + 2);
        releaseSprite2(103);
        releaseSprite2(120);
        releaseSprite2(105);
        releaseSprite2(106);
        releaseSprite2(124);
        releaseSprite2(107);
        releaseSprite2(110);
        releaseSprite2(109);
        releaseSprite2(108);
        releaseSprite2(111);
        releaseSprite2(112);
        releaseSprite2(113);
        releaseSprite2(114);
        releaseSprite2(115);
        releaseSprite2(116);
        releaseSprite2(117);
        releaseSprite2(118);
        releaseSprite2(frontLayer);
        releaseSprite2(backLayer);
        releaseSprite2(102);
        backBuffer2 = null;
        // This mirrors the loads in case 29, including the randomly chosen hoValue.
        Cursor.removeSprite(challengerId);
        Cursor.removeSprite(6);
        Cursor.removeSprite(10);
        Cursor.removeSprite(16);
        Cursor.removeSprite(17);
        Cursor.removeSprite(20);
        if (clearTables) {
            stageOrder = null;
            dataTable = null;
        }
        // Only sprites[3] is dropped. Sprites 0 to 2 stay loaded.
        fonts[3] = null;
        currentIndex = 0;
        ScreenFlusher.collectGarbage();
    }

    private static void resetRound() {
        focalLength = 200;
        raceOver = false;
        Entity.resetStatics();
        Entity.raceOver = false;
        // player and playerHud are dereferenced, so this may run only after load case 12 has
        // created them.
        player.timer = 0;
        player.visible = true;
        player.state = 1;
        roundStartTime = Clock.now;
        Entity.totalDistance = 0;
        Entity.collisionCount = 0;
        playerHud.visible = false;
        cameraPitch = 0;
        stepC = 0;
        stepD = 0;
        hasBranch = false;
        atBranchStart = false;
        branchSlot = -1;
        lapCount = 0;
        value265 = baseScrollY;
        cameraHeight = 0;
        cameraCurve = 0;
        carDrawZ = player.worldZ;
        baseY = horizonBase;
        value266 = 0;
        trackPosition = 0;
        // trackPosition is 0 just above, so both values come out 0. The wrap still holds for
        // negative positions, where Java's % and / round toward zero. For example, -1100 gives
        // depthLimit 948 and camIndex cycleLength - 1.
        cameraZ = trackPosition % 1024;
        cameraSegment = trackPosition / 1024;
        if (cameraZ < 0) {
            cameraZ += 1024;
        }
        if (cameraSegment < 0) {
            cameraSegment += cycleLength;
        }
        backX = 0;
        frontX = 0;
        stopVibration();
        Entity.resetTrack();
        Entity.resetOpponents();
        resetItems();
        tickTime = 0;
        Entity.passCount = 0;
        boostTime = 0;
        triggerId = -1;
        triggerTimer = 0;
        triggerTicks = 0;
        for (int i = 0; i < levelRowCounts[curDir][currentIndex]; i++) {
            // levelData rows are five ints long. Field 4 of each row of the current level is
            // cleared.
            levelData[curDir][currentIndex][i * 5 + 4] = 0;
        }
        blockedFlag = false;
    }

    /**
     * This caches one frame from sprites2 with no overlay.
     */
    private static void cacheFrame(int slot, int spriteIndex, int frame) {
        cacheFramePixels(slot, spriteIndex, frame, -1, -1, false);
    }

    // Renders a sprite frame (optionally merged with an overlay frame) into a pixel cache slot.
    private static void cacheFramePixels(int slot, int spriteIndex, int frame, int overlayIndex, int overlayFrame, boolean fromFrames) {
        Object scratch = null;
        PngSpriteFont overlay = null;
        PngSpriteFont source;
        if (fromFrames) {
            // An overlay is used only for sprites2 sources whose overlayIndex is not -1. The
            // frames2 path never merges one.
            source = frames2[spriteIndex];
        } else {
            source = sprites[spriteIndex];
            if (overlayIndex != -1) {
                overlay = sprites[overlayIndex];
            }
        }
        int[] bounds = new int[4];
        source.measureBounds(bounds, frame, 0, 0, 0);
        int left = bounds[0];
        int top = bounds[1];
        int width = bounds[2] - bounds[0];
        int height = bounds[3] - bounds[1];
        if (overlay != null) {
            int[] overlayBounds = new int[4];
            overlay.measureBounds(overlayBounds, overlayFrame, 0, 0, 0);
            // The cache area is the union of both frames' bounds. For example, source
            // (10,5)-(30,25) and overlay (0,10)-(20,40) give left 0, top 5, width 30 and height
            // 35.
            int minX = ScreenFlusher.min(bounds[0], overlayBounds[0]);
            int minY = ScreenFlusher.min(bounds[1], overlayBounds[1]);
            int maxX = ScreenFlusher.max(bounds[2], overlayBounds[2]);
            int maxY = ScreenFlusher.max(bounds[3], overlayBounds[3]);
            left = minX;
            top = minY;
            width = maxX - minX;
            height = maxY - minY;
        }
        // Garbage is collected before allocating the width * height pixel buffer.
        ScreenFlusher.collectGarbage();
        int[] pixels = drawSpriteInto(new int[width * height], source, frame, left, top, width);
        if (overlay != null) {
            // The overlay is copied second, into the same buffer and area as the source.
            pixels = drawSpriteInto(pixels, overlay, overlayFrame, left, top, width);
        }
        texturePixels[slot] = pixels;
        // Each slot records width, height, left and top, in that order. The slot must be below the
        // 152 allocated in case 18.
        spriteFrameData[slot] = new int[1][4];
        spriteFrameData[slot][0][0] = width;
        spriteFrameData[slot][0][1] = height;
        spriteFrameData[slot][0][2] = left;
        spriteFrameData[slot][0][3] = top;
    }


    private static int blendColor(int i, int j, int k) {
        int l = 0xff0000;
        int i1 = 0xff000000;
        // k is the weight of i out of 256. k at or below 0 yields j unchanged, and k at or above
        // 256 yields i unchanged. The result's alpha is always 0xff.
        if (k <= 0) return j;
        if (k >= 256) return i;
        // Channel masks step 0xff0000, 0xff00, 0xff, then reach 0 and stop. Each product sum is at
        // most 0xff000000, so a wrap into the sign bit only touches bits that the shift and mask
        // discard. For example, i=0xFF0000, j=0x0000FF and k=128 give 0xFF7F007F.
        for (; l > 0; l >>= 8) i1 |= (i & l) * k + (j & l) * (256 - k) >> 8 & l;

        return i1;
    }

    private static int brightenColor(int i, int j) {
        // Adds j to each of red, green and blue and clamps each to 0..255, so a negative j
        // darkens. For example, 0x80FF10 with j=32 gives 0xFFA0FF30.
        int k = ((i & 0xff0000) >> 16) + j;
        int l = ((i & 0xff00) >> 8) + j;
        int i1 = (i & 0xff) + j;
        if (k < 0) k = 0;
        else if (k > 255)
            k = 255;
        if (l < 0) l = 0;
        else if (l > 255)
            l = 255;
        if (i1 < 0) i1 = 0;
        else if (i1 > 255)
            i1 = 255;
        return i = 0xff000000 + (k << 16) + (l << 8) + i1;
    }

    static void drawScaledSprite(int spriteId, int scale, int x, int y, int flags) {
        Object obj = null;

        int[] pixels = texturePixels[spriteId];
        // Width and height are stored as unsigned bytes, so sprites are at most 255 pixels on a
        // side.
        int width = spriteFrameData[spriteId][0][0] & 0xff;
        int height = spriteFrameData[spriteId][0][1] & 0xff;
        int anchorX = spriteFrameData[spriteId][0][2];
        int anchorY = spriteFrameData[spriteId][0][3];
        int cutLeft = 0;
        int cutTop = 0;
        int cutRight = 0;
        int cutBottom = 0;
        int scaledWidth = ScreenFlusher.fromFixed(width * scale);
        int scaledHeight = ScreenFlusher.fromFixed(height * scale);

        // A zero scaled size would make the texel step below divide by zero.
        if (scaledWidth == 0) return;
        if (scaledHeight == 0) return;
        int scaledAnchorX = ScreenFlusher.fromFixed(anchorX * scale);
        int scaledAnchorY = ScreenFlusher.fromFixed(anchorY * scale);
        int startColumn;
        int stepX;
        int drawX;
        // bit 0 of flags mirrors horizontally
        if ((flags & 1) == 0) {
            if (x + scaledWidth + scaledAnchorX > ScreenFlusher.screenWidth())
                cutRight = x + scaledWidth + scaledAnchorX - ScreenFlusher.screenWidth();
            if (x + scaledAnchorX < 0) {
                cutLeft = -(x + scaledAnchorX);
                x = -scaledAnchorX;
            }
            startColumn = 0;
            stepX = 1;
            drawX = x + scaledAnchorX;
        } else {
            if (x - scaledAnchorX > ScreenFlusher.screenWidth())
                cutLeft = x - scaledAnchorX - ScreenFlusher.screenWidth();
            if (x - scaledWidth - scaledAnchorX < 0) {
                cutRight = -(x - scaledWidth - scaledAnchorX);
                x += cutRight;
            }
            startColumn = scaledWidth - 1 - cutLeft - cutRight;
            stepX = -1;
            drawX = x - (scaledAnchorX + scaledWidth - 1);
        }
        int startRow;
        int stepY;
        int drawY;
        // bit 1 of flags mirrors vertically
        if ((flags & 2) == 0) {
            if (y > ScreenFlusher.screenHeight()) cutBottom = y - ScreenFlusher.screenHeight();
            if (y < 0) {
                cutTop = -(y - scaledHeight);
                y = scaledHeight;
            }
            startRow = 0;
            stepY = 1;
            drawY = y + scaledAnchorY;
        } else {
            startRow = scaledHeight - 1;
            stepY = -1;
            drawY = y - (scaledAnchorY + scaledHeight);
        }
        int visibleWidth = scaledWidth - cutLeft - cutRight;
        int visibleHeight = scaledHeight - cutTop - cutBottom;
        // Nothing is drawn when the visible area reaches Layout.maxPixels.
        if (visibleWidth * visibleHeight >= Layout.maxPixels)
            return;
        if (visibleWidth > 0 && visibleHeight > 0) {
            // Texels per screen pixel in fixed point. For example, width 32 drawn at 64 steps half
            // a texel per column.
            int stepU = ScreenFlusher.toFixed(width) / scaledWidth;
            int startU = cutLeft * stepU;
            int stepV = ScreenFlusher.toFixed(height) / scaledHeight;
            int v = cutTop * stepV;
            int index = startColumn + startRow * visibleWidth;
            // When the sprite is flipped vertically, stepY is -1, so rows are filled from the
            // bottom of the buffer upward.
            int rowStride = stepY * visibleWidth;
            int skippedRows = 0;
            for (int row = cutTop; row < scaledHeight - cutBottom; row++) {
                int srcY = ScreenFlusher.fromFixed(v);       //y of point in original size
                int u = startU;
                int srcRow = srcY * width;
                int rowStart = index;

                if (srcY >= 0 && srcY < height) {
                    for (int column = cutLeft; column < scaledWidth - cutRight; column++) {
                        int srcX;

                        // The source column is clamped because fixed-point rounding can step one
                        // past either edge.
                        if ((srcX = ScreenFlusher.fromFixed(u)) < 0) srcX = 0;
                        if (srcX >= width) srcX = width - 1;

                        pixelBuffer[index] = pixels[srcX + srcRow];

                        index += stepX;
                        u += stepU;
                    }
                } else if (srcY >= 0) ++skippedRows;

                index = rowStart + rowStride;
                v += stepV;
            }
            int screenX = flagAFired ? drawX + cameraX : drawX;
            int screenY = flagAFired ? drawY + cameraY : drawY;

            ScreenFlusher.drawRGB(pixelBuffer, 0, visibleWidth, screenX, screenY, visibleWidth, visibleHeight - skippedRows, true);
        }
    }

    private static void drawQuadSprite(int spriteId, int left, int topLeft, int right, int topRight, int bottomRight, int bottomLeft, int flags) {
        int[] pixels = texturePixels[spriteId];
        int width = spriteFrameData[spriteId][0][0] & 0xff;
        int height = spriteFrameData[spriteId][0][1] & 0xff;
        // Equal left and right would divide by zero in the slope and texel-step calculations.
        if (right - left == 0) return;
        int hidden = 0;
        if (left < 0) hidden = -left;
        if (right >= ScreenFlusher.screenWidth()) hidden += right - ScreenFlusher.screenWidth() + 1;
        int quadWidth = right - left;
        int top = ScreenFlusher.min(topLeft, topRight) < 0 ? 0 : ScreenFlusher.min(topLeft, topRight);
        int bottom = ScreenFlusher.max(bottomRight, bottomLeft) > ScreenFlusher.screenHeight()
                ? ScreenFlusher.screenHeight() : ScreenFlusher.max(bottomRight, bottomLeft);
        int quadHeight = bottom - top;
        int area = quadHeight * (quadWidth - hidden);
        if (area < Layout.maxPixels && quadHeight > 0) {
            // The buffer is zeroed so pixels the quad does not cover stay fully transparent when
            // drawRGB blends with alpha.
            for (int i = 0; i < area; i++) pixelBuffer[i] = 0;

            int topEdge = ScreenFlusher.toFixed(topLeft);
            int bottomEdge = ScreenFlusher.toFixed(bottomLeft);
            int topSlope = ScreenFlusher.toFixed(topRight - topLeft) / quadWidth;
            int bottomSlope = ScreenFlusher.toFixed(bottomRight - bottomLeft) / quadWidth;
            int stepU = ScreenFlusher.toFixed(width) / quadWidth;
            int srcX = 0;
            int u = 0;
            // bit 0 of flags mirrors horizontally
            if ((flags & 1) != 0) {
                srcX = width - 1;
                u = ScreenFlusher.toFixed(width - 1);
                stepU = -stepU;
            }
            // When the quad starts off screen, both edges and the texture coordinate are advanced
            // by the hidden columns, so the visible part keeps its mapping.
            if (left < 0) {
                topEdge -= topSlope * left;
                bottomEdge -= bottomSlope * left;
                u -= stepU * left;
                srcX = ScreenFlusher.fromFixed(u);
                quadWidth += left;
                left = 0;
            }
            if (right >= ScreenFlusher.screenWidth()) {
                quadWidth -= right - ScreenFlusher.screenWidth() + 1;
                right = ScreenFlusher.screenWidth() - 1;
            }
            // The loop ends early once a column's edge height truncates to 0, which also keeps the
            // stepV divide away from zero.
            for (int column = left; column < right && ScreenFlusher.fromFixed(bottomEdge - topEdge) != 0; column++) {
                int stepV = ScreenFlusher.toFixed(height) / ScreenFlusher.fromFixed(bottomEdge - topEdge);
                if (srcX >= width) srcX = width - 1;
                if (srcX < 0) srcX = 0;
                int index;
                int startY;
                int v;
                if (ScreenFlusher.fromFixed(topEdge) > 0) {
                    if (top > 0) {
                        index = column - left + (ScreenFlusher.fromFixed(topEdge) - top) * quadWidth;
                    } else {
                        index = column - left + ScreenFlusher.fromFixed(topEdge) * quadWidth;
                    }
                    startY = topEdge;
                    v = 0;
                } else {
                    index = column - left;
                    startY = 0;
                    // When the top edge is above the screen, sampling starts partway down the
                    // texture, at the texels already passed.
                    v = ScreenFlusher.fixedMul(stepV, -topEdge);
                }
                for (int screenY = ScreenFlusher.fromFixed(startY); screenY < ScreenFlusher.fromFixed(bottomEdge); screenY++) {
                    if (ScreenFlusher.fromFixed(v) >= height) v = ScreenFlusher.toFixed(height - 1);
                    if (screenY >= ScreenFlusher.screenHeight()) break;
                    if (screenY > 0 && screenY < ScreenFlusher.screenHeight()) {
                        pixelBuffer[index] = pixels[srcX + ScreenFlusher.fromFixed(v) * width];
                        index += quadWidth;
                    }
                    v += stepV;
                }
                topEdge += topSlope;
                bottomEdge += bottomSlope;
                u += stepU;
                srcX = ScreenFlusher.fromFixed(u);
            }
            if (right - left <= 0) return;
            int screenX = flagAFired ? left + cameraX : left;
            int screenY = flagAFired ? top + cameraY : top;
            ScreenFlusher.drawRGB(pixelBuffer, 0, right - left, screenX, screenY, right - left, quadHeight, true);
        }
    }

    static boolean isTimerElapsed() {
        // Returns true at most once per 1000 ms. Each hit restarts the interval from the current
        // time.
        if (adaptiveFlag && !isIntroStage() && ScreenFlusher.currentTime() - lastTimeMillis > 1000L) {
            lastTimeMillis = (int) ScreenFlusher.currentTime();
            return true;
        } else return false;
    }

    private static void drawMinimapMarkers() {
        if (player.speed < minLevel) return;
        fillRectRelative(clipX + 1, clipTop + 1, viewWidth - 2, clipHeight - 2);
        for (int i = 0; i < 5; i++) {
            int x0 = ScreenFlusher.cos(bonusSlots[i][0]) << 4;
            int y0 = ScreenFlusher.sin(bonusSlots[i][0]) << 4;
            // gridValues[i][1] ranges over 0..50, so each line ends at a scale of 6..11. For
            // example, 50 gives 11. Lines start at scale 20.
            int x1 = (60 + bonusSlots[i][1]) / 10;
            if (bonusSlots[i][0] >= 624 && bonusSlots[i][0] <= 1416)
                ScreenFlusher.setColor(0xD0CCC8);
            else
                ScreenFlusher.setColor(0xFFFFFF);
            ScreenFlusher.drawLine(
                    centerX + ScreenFlusher.fromFixed(x0 * 20),
                    170 + ScreenFlusher.fromFixed(y0 * 20),
                    centerX - offsetX + ScreenFlusher.fromFixed(x0 * x1),
                    170 + ScreenFlusher.fromFixed(y0 * x1));
        }

        drawLineRelative(0, 0, ScreenFlusher.screenWidth(), ScreenFlusher.screenHeight());
    }

    private static void randomizeMinimapPoints() {

        for (int i = 0; i < 5; i++) {
            // Each of the 5 markers gets a random angle over a full turn and a length value for
            // drawMinimapMarkers.
            bonusSlots[i][0] = ScreenFlusher.random(0, ScreenFlusher.fullAngle);
            bonusSlots[i][1] = ScreenFlusher.random(0, 50);
        }
    }

    private static void drawScene(boolean isPerspectiveOn) {
        checkpointCursor = -1;
        offsetX = (slotXs[3] - slotXs[0]) / 10;

        // Segments are drawn from the farthest slot (4) to the nearest (0), so nearer scenery
        // paints over farther scenery.
        for (int j = 4; j >= 0; j--) {
            // With perspective on, k also takes 10 and visits slots j+10. The k == 0 test below
            // lets the second slot draw only when its segment type differs from slot j.
            for (int k = 0; k <= (isPerspectiveOn ? 10 : 0); k += 10) {
                int l = j + k;

                drawLineRelative(0, 0, ScreenFlusher.screenWidth(), slotClipBottoms[l]);

                if ((k == 0 || slotSegments[l] != slotSegments[l - k]) && ScreenFlusher.abs(slotCurves[l]) < gaugeLength) {
                    int type = slotSegments[l];
                    int z0 = slotZs[l];

                    // Fog weight is 0 up to fadeStart, then grows linearly to 256 at depth 9216.
                    // For example, fadeStart 4096 and z0 6656 give (2560<<8)/5120 = 128, which is
                    // a half blend toward fogColor.
                    int fog = z0 > fadeStart ? (z0 - fadeStart << 8) / (9216 - fadeStart) : 0;

                    if (stageMode != 5 && type == 0 && z0 > 150) {
                        int mountainColor = 0xBBBDC5;
                        if (fog > 0) mountainColor = blendColor(fogColor, mountainColor, fog);

                        int l1 = byteValue >> 1;
                        int j2 = segmentFlags[l] & 0b11;
                        int k2 = segmentFlags[l] >> 2 & 0b11;
                        int i2 = (roadHalfWidth << 1) / byteValue;
                        int xr0 = slotXs[l] + (l1 - j2) * -i2;
                        int xr1 = slotXs[l] + (l1 - k2) * i2;
                        int yr0 = slotZs[l];
                        // A zero depth is bumped to 1 so the projection divide cannot throw.
                        if (yr0 == 0) yr0 = 1;
                        int xs0 = ScreenFlusher.toFixed(focalLength) / yr0;
                        int xs1 = centerX + ScreenFlusher.fromFixed(xr0 * xs0);
                        int xs2 = centerX + ScreenFlusher.fromFixed(xr1 * xs0);
                        int ys0 = baseY - ScreenFlusher.fromFixed(slotYs[l] * xs0);
                        int zr0 = ScreenFlusher.fromFixed(slotDirZs[l] * 30) + slotZs[l];
                        if (zr0 == 0) zr0 = 1;
                        int xe0 = ScreenFlusher.toFixed(focalLength) / zr0;
                        int xe1 = centerX + ScreenFlusher.fromFixed(xr0 * xe0);
                        int xe2 = centerX + ScreenFlusher.fromFixed(xr1 * xe0);
                        int ye0 = baseY - ScreenFlusher.fromFixed(slotYs[l] * xe0);

                        ScreenFlusher.setColor(mountainColor);
                        // The two triangles share the edge from the near-left corner to the
                        // far-right corner and together fill the quad between the near and far
                        // edges.
                        drawTriangle(xs1, ys0, xe1, ye0, xe2, ye0);
                        drawTriangle(xs1, ys0, xe2, ye0, xs2, ys0);
                    }
                    //sprite drawing
                    for (int j1 = 0; j1 < spanCount; j1++) {//objects in one segment
                        short object;
                        // Object shorts hold a kind in the top nibble, an id in the low byte, and
                        // bit 0x800 as a flip flag for static sprites.
                        if ((object = spanTiles[type * spanCount + j1]) != 0) {
                            if ((object & 0xf000) == 0x3000 && l <= k + 9) {
                                drawModelParts(object & 0xff, l, 0, (object & 0x800) != 0);
                            }
                            if (stageMode == 1 && resultFlag && (object & 0xf000) == 0x1000) {
                                int k3 = object & 0xff;
                                // animFrames entries are 6 ints per object: sprite id at +1, stage
                                // at +2, segment at +3, offset at +4, reached flag at +5.
                                int stage = animFrames[curDir][currentIndex][k3 * 6 + 2];
                                int segment = animFrames[curDir][currentIndex][k3 * 6 + 3];
                                int spriteOffset = animFrames[curDir][currentIndex][k3 * 6 + 4];
                                int reached = animFrames[curDir][currentIndex][k3 * 6 + 5];
                                int top = roadHalfWidth + spriteOffset;
                                if (stage == player.lap && reached == 0) {
                                    int spriteId = animFrames[curDir][currentIndex][k3 * 6 + 1];
                                    drawModelParts(spriteId, l, spriteOffset, false);
                                    int playerStart = player.worldZ - player.dimensions[5 + Entity.sideOffset];
                                    int playerEnd = player.worldZ + player.dimensions[5 - Entity.sideOffset];
                                    int bottom = top + 120;
                                    if (player.segment == segment) {
                                        checkpointCursor = k3;
                                        // The object is marked reached once the player's span
                                        // overlaps the 120-unit band that starts at top. The flag
                                        // stays 1, so it is drawn only until then.
                                        if (playerStart <= bottom && playerEnd >= top) {
                                            animFrames[curDir][currentIndex][k3 * 6 + 5] = 1;
                                        }
                                    }
                                }
                            }
                            if ((object & 0xf000) == 0xa000 && player.segment == type && player.lap <= maxLevel) {
                                // The low 12 bits become triggerId and the countdown restarts at
                                // 10000. This repeats on every frame while the player stays on
                                // that segment.
                                triggerId = object & 0xfff;
                                triggerTimer = 10000;
                                triggerTicks = 0;
                            }
                        }
                    }
                }
            }
            // Gates are drawn in a second pass for the same depth slot, after that slot's scenery
            // and sprites, so they appear over them.
            for (int k = 0; k <= (isPerspectiveOn ? 10 : 0); k += 10) {
                int l = j + k;
                drawLineRelative(0, 0, ScreenFlusher.screenWidth(), slotClipBottoms[l]);
                // skip repeated segments, segments too far away and segments of the next track
                if ((k == 0 || slotSegments[l] != slotSegments[l - k]) && ScreenFlusher.abs(slotCurves[l]) < gaugeLength && l <= k + 9) {
                    Entity[] gates = rows[l];
                    short gateCount = rowCounts[l];
                    for (int g = 0; g < gateCount; g++) {
                        gates[g].draw();
                    }
                }
            }
        }

        if (segmentEvents != null) {
            for (int l = 0; l < segmentEvents.length; l++) {
                int event = segmentEvents[l];
                // Event layout: bits 18..27 hold the segment, bits 12..17 the span length, bits
                // 0..11 the id, and the top nibble the kind. With the sign bit set, event >> 28 is
                // negative and lands in default.
                int l1 = event >> 18 & 0x3ff;
                if (player.segment == l1) {
                    switch (event >> 28) {

                        case 1: // sliding screen to/from left
                            int i5 = event & 0xfff;
                            initSlider(i5, 0, l1, l1 + (event >> 12 & 0x3f));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        drawLineRelative(0, 0, ScreenFlusher.screenWidth(), ScreenFlusher.screenHeight());
    }

    final static void loadModel(int modelIndex, Entity vehicle) {

        try {
            ScreenFlusher.openPack("/3");

            // Fields are read in fixed record order, so reordering any read below shifts every
            // later field.
            ScreenFlusher.selectEntry(modelIndex);

            vehicle.topSpeed = speedToKmh(ScreenFlusher.readShort());
            // maxSpeed is 10% above topSpeed using integer division. For example, 200 gives 220.
            vehicle.maxSpeed = vehicle.topSpeed + (vehicle.topSpeed / 10);

            int ngears = ScreenFlusher.readByte() & 0xFF;
            // Slot 0 is fixed at 0, so entries are indexed by gear number starting at 1.
            vehicle.gearSpeeds = new int[ngears + 1];
            vehicle.gearSpeeds[0] = 0;
            for (int i = 0; i < ngears; i++) {
                vehicle.gearSpeeds[i + 1] = speedToKmh(ScreenFlusher.readShort());
            }
            int ntimes = ScreenFlusher.readByte() & 0xFF;
            vehicle.gearTimes = new int[ntimes + 1];
            vehicle.gearTimes[0] = 0;
            for (int i = 0; i < ntimes; i++) {
                vehicle.gearTimes[i + 1] = toSeconds(ScreenFlusher.readShort());
            }
            vehicle.finalDrive = ScreenFlusher.toFixed(ScreenFlusher.readShort());

            vehicle.shiftScale = shiftToScale(ScreenFlusher.readShort(), 8);

            vehicle.handling = ScreenFlusher.scaleByte(ScreenFlusher.readByte() & 0xff);

            //dimensions
            vehicle.dimensions = new int[12];
            vehicle.dimensions[0] = ScreenFlusher.readByte() & 255;
            vehicle.dimensions[1] = ScreenFlusher.readByte() & 255;
            vehicle.dimensions[2] = ScreenFlusher.readByte() & 255;
            vehicle.dimensions[3] = ScreenFlusher.readByte() & 255;
            vehicle.dimensions[4] = ScreenFlusher.readByte() & 255;
            vehicle.dimensions[5] = ScreenFlusher.readByte() & 255;
            vehicle.dimensions[6] = ScreenFlusher.readByte() & 255;
            vehicle.dimensions[7] = ScreenFlusher.readByte() & 255;
            vehicle.dimensions[8] = ScreenFlusher.readByte() & 255;
            vehicle.dimensions[9] = ScreenFlusher.readByte() & 255;
            vehicle.dimensions[10] = ScreenFlusher.readByte() & 255;
            // Only the last dimension is stored scaled up by 10.
            vehicle.dimensions[11] = (ScreenFlusher.readByte() & 255) * 10;
            // Any exception before this point leaves the fields read so far in place, and reset
            // and closeResource are not reached.
            vehicle.reset(0, 0, 0, 0, 0);

            ScreenFlusher.closePack();
        } catch (Exception exception) {
        }

    }

    private static String truncateText(PngSpriteFont font, String text, int maxWidth) {
        int adjustedTextWidth = 0;
        int[] widths = new int[text.length()];

        // Calculate individual character widths
        for (int i = 0; i < text.length(); i++) {
            widths[i] = font.getPartX(font.mapChar(text.charAt(i)), 0);
            adjustedTextWidth += widths[i];
        }

        int textEndIndex = text.length() - 1;
        // Drop characters from the end while the text exceeds the maximum width
        while (adjustedTextWidth > maxWidth) {
            textEndIndex--;
            adjustedTextWidth -= widths[textEndIndex];
        }

        // Truncate text and add ellipsis if needed
        if (textEndIndex != text.length() - 1) {
            return text.substring(0, textEndIndex) + ".";
        } else {
            return text;
        }
    }


    /**
     * Overlays every part of glyph idFrame onto the ARGB buffer out, which has row stride width.
     * Part offsets are shifted by -x and -y. There is no clipping, so every part must fall inside
     * out.
     */
    private static int[] drawSpriteInto(int[] out, PngSpriteFont fnt, int idFrame, int x, int y, int width)
    {
        int nFrame = fnt.getPartCount(idFrame);
        for(int iFrame = 0; iFrame < nFrame; iFrame++)
        {
            int idx = fnt.getPartFrame(idFrame, iFrame);
            int ox = (fnt.getPartX(idFrame, iFrame) - x);
            int oy = (fnt.getPartY(idFrame, iFrame) - y);
            int flags = fnt.getPartFlags(idFrame, iFrame);
            int w = fnt.getPartWidth(idFrame, iFrame);
            int h = fnt.getPartHeight(idFrame, iFrame);
            // bit 0 mirrors horizontally, bit 1 vertically
            boolean xr = (flags & 1) != 0;
            boolean yr = (flags & 2) != 0;

            if(fnt.pixelData != null)
            {
                fnt.getPixels(idx);
            }
            else
            {
                Image img = fnt.getImage(idx, fnt.currentPalette);
                if(img != null)
                    copyImageRows(img, pixelBuffer, 0, w, 0, 0, w, h);
            }

            int ii = 0;
            // For a vertical mirror, destination rows are walked bottom-up while source rows in
            // biTable are still read top-down, so ii always advances by w per row.
            int i0 = yr ? h - 1 : 0;
            int i1 = yr ? -1 : h;
            int is = yr ? -1 : 1;
            for(int ry = i0; ry != i1; ry += is)
            {
                int outIdx = (oy + ry) * width + ox;
                if (!xr)
                {
                    int rx = w;
                    while (rx-- > 0)
                    {
                        // Any pixel with nonzero alpha replaces the destination outright, with no
                        // blending.
                        if((pixelBuffer[ii] & 0xFF000000) != 0) // skip fully transparent pixels
                            out[outIdx] = pixelBuffer[ii];
                        outIdx++;
                        ii++;
                    }
                }
                else
                {
                    // For a horizontal mirror, each source row is read from its last pixel.
                    // Setting ii to so + 1 afterwards equals ii + w.
                    int so = ii + w - 1;
                    for(int rx = 0; rx < w; rx++)
                    {
                        if((pixelBuffer[so - rx] & 0xFF000000) != 0) // skip fully transparent pixels
                            out[outIdx] = pixelBuffer[so - rx];
                        outIdx++;
                    }
                    ii = so + 1;
                }
            }
        }
        return out;
    }

    private static Image loadImage(int resId)
            throws Exception
    {
        byte b[] = ScreenFlusher.readResource(resId);
        Image image = Image.createImage(b, 0, b.length);
        ScreenFlusher.flushBuffers();
        return image;
    }

    // Reads the pixels packed at width w, then spreads the rows out to a scan length of dw.
    private static void copyImageRows(Image src, int drawimg[], int dx, int dw, int sx, int sy, int w, int h)
    {
        // The source is read packed at width w from index 0; when dw is larger than w, the rows
        // are then moved out to stride dw, starting at offset dx.
        src.getRGB(drawimg, 0, w, sx, sy, w, h);
        dx = (dw - w) * h + dx;
        // When dw equals w and dx is 0, the packed layout is already final. drawSpriteInto always
        // takes this path.
        if(dx == 0)
            return;
        dw -= w;
        // Rows are moved last-first. Each row goes to an equal or higher index, so this order
        // never overwrites a row that has not been moved yet. Example: w=2, dw=3, h=2, dx=0 puts
        // row 1 at 3..4 and row 0 at 0..1.
        for(int j1 = h - 1; j1 >= 0; j1--)
        {
            dx -= dw;
            for(int k1 = 0; k1 < w; k1++)
            {
                drawimg[dx + (j1 * w + k1)] = drawimg[j1 * w + k1];
                drawimg[j1 * w + k1] = 0;
            }

        }

    }

    private static void initSlots()
    {
        int count=1;
        // Modes not listed here keep one slot.
        switch(stageMode)
        {
            case 0:
                count=8;
                break;

            case 3:
                count=1;
                break;

            case 5:
                count=1;
                break;

            case 6:
                count=1;
                break;

            case 1:
                // In mode 1, difficulty4 == 3 takes priority over blockedFlag.
                if(matchKind == 3)
                    count = 8;
                else
                if(blockedFlag)
                    count = 2;
                else
                    count = 1;
                break;

            case 4:
                count = 2;
                break;

            case 2:
                count = 4;
                break;
        }
        carList = new Entity[count];
        slotIds = new int[count];
        for(int i = 0; i < carList.length - 1; i++)
        {
            carList[i] = new Entity();
        }
    }

    private static String getString2(int i)
    {
        String s = ScreenFlusher.getText(i);
        return s;
    }

    private static void initNames(int i)
    {
        itemNames = new String[i];
        itemKeys = new String[i];
        boolean sourceNameIndex[] = new boolean[i];
        ScreenFlusher.seedRandom(ScreenFlusher.nextRandomSeed());
        for(int carIndex = 0; carIndex < itemNames.length - 1; carIndex++)
        {
            // The scan from a random start finds the next unused string, wrapping around. This
            // gives a random order without repeats while unused strings remain.
            int nameIndex = ScreenFlusher.randomInt(0, i);
            for(int nameStart = 0; nameStart < itemNames.length; nameStart++)
            {
                int j1 = (nameIndex + nameStart) % i;
                if(!sourceNameIndex[j1])
                {
                    String srcName = null;
                    srcName = getString2(398 + j1);
                    itemNames[carIndex] = srcName;
                    sourceNameIndex[j1] = true;
                    break;
                }
            }

            String destName = null;
            destName = getString2(398 + carIndex);
            // Unlike itemNames, itemKeys keeps the strings in their fixed order, by slot index.
            itemKeys[carIndex] = destName;
        }
    }

    private static void setName(int i, int j)
    {
        String srcName = null;
        if(itemNames == null)
            itemNames = new String[1];
        srcName = getString2(j);
        itemNames[i] = srcName;
    }

    private static void initSlotItems()
    {
        for(int i = 0; i < carList.length - 1; i++)
        {
            carList[i] = new Entity();
            carList[i].index = i;
            carList[i].setCarSlot(i);
            // itemNames must have at least carList.length - 1 entries. The names are matched to
            // slots by index.
            carList[i].name = itemNames[i];
        }

    }

    private static void linkSprites()
            throws Exception
    {
        sprites[mainSpriteId].setPalette(paletteId);
        if(secondSpriteId != -1)
        {
            // Frames are copied into the second sprite before either one builds its images, so
            // both are built from the same frames with the same palette.
            copyFrames(sprites[mainSpriteId], sprites[secondSpriteId]);
            sprites[secondSpriteId].setPalette(paletteId);
        }
        sprites[mainSpriteId].setPalette(paletteId);
        sprites[mainSpriteId].cacheImages(paletteId, 0, -1, -1);
        if(secondSpriteId != -1)
        {
            sprites[secondSpriteId].setPalette(paletteId);
            sprites[secondSpriteId].cacheImages(paletteId, 0, -1, -1);
        }
        sprites[trailSpriteId].setPalette(0);
        sprites[trailSpriteId].cacheImages(0, 0, -1, -1);
        sprites[shadowSpriteId].setPalette(0);
        sprites[shadowSpriteId].cacheImages(0, 0, -1, -1);
        Entity.mainSprite = sprites[mainSpriteId];
        if(secondSpriteId != -1)
            Entity.secondSprite = sprites[secondSpriteId];
        Entity.shadowSprite = sprites[shadowSpriteId];
        Entity.trailSprite = sprites[trailSpriteId];
        Entity.hudSprite = sprites[103];
        Entity.edgeSprite = sprites[101];
        // player must already be set, and player.lane must index into frameCounts.
        Entity.frameDelay = frameCounts[player.lane];
    }

    private static void initSpriteLayout()
            throws Exception
    {
        int src_lane = mainSpriteId;
        int dst_lane = secondSpriteId;
        int i2 = sprites[src_lane].paletteCount;
        // Cars take consecutive palettes starting from a random one, wrapping modulo i2. Example:
        // i2=5, i3=3 gives 3, 4, 0, 1, 2. Colours repeat only when there are more cars than
        // palettes. i2 must be above zero.
        int i3 = ScreenFlusher.randomInt(0, i2);
        for(int i4 = 0; i4 < carList.length - 1; i4++)
        {
            int i5 = (i3 + i4) % i2;
            sprites[src_lane].setPalette(i5);
            if(dst_lane != -1)
                sprites[dst_lane].setPalette(i5);
            // Each car uses two sprite slots, 2*i4 and 2*i4+1. With eight slots, i4 runs 0..6 and
            // fills slots 0..13, below the fixed slots 15 to 17.
            int j5 = i4 * 2;
            cacheFramePixels(j5, src_lane, 4, dst_lane, 4, false);
            cacheFramePixels(j5 + 1, src_lane, 1, dst_lane, 1, false);
        }

        cacheFrame(15, 103, 4);
        cacheFrame(16, 103, 1);
        cacheFrame(17, 101, 4);
    }

    private static void initMenuSprites()
            throws Exception
    {
        sprites[18].setPalette(0);
        cacheFrame(18, 18, 0);
        cacheFrame(19, 18, 1);
        cacheFrame(20, 18, 2);
        cacheFrame(21, 18, 3);
    }

    private static void loadStage()
            throws Exception
    {
        flag59 = false;
        // Each call runs only the step for the current state, so loading is spread over many
        // calls.
        switch(loadProgress)
        {
        case 0:
            PngSpriteFont.rotateBuffer = null;
            releaseLevel(true);
            return;

        case 1:
            ScreenFlusher.loadTextBank(resourcePath, 1);
            isDead = true;
            createCardImage();
            return;

        case 2:
            ScreenFlusher.openPack("/8");
            ScreenFlusher.closePack();
            // biTable shares PngSpriteFont.pixelBuffer rather than owning its own array. The
            // buffer must hold at least 14 rows of screen width.
            pixelBuffer = PngSpriteFont.pixelBuffer;
            for(int i = 0; i < 14 * ScreenFlusher.screenWidth(); i++)
                pixelBuffer[i] = 0x99000000;

            iconImage = Image.createRGBImage(pixelBuffer, ScreenFlusher.screenWidth(), 14, true);

            loadFrames();
            return;

        case 3:
            ScreenFlusher.openPack("/7");
            return;

        case 4:
            sprites[1] = createSprite(1, 3, 255, true, true);
            sprites[2] = createSprite(2, 1, 255, true, true);
            sprites[3] = createSprite(3, 1, 255, true, true);
            sprites[4] = createSprite(4, 1, 255, true, true);
            sprites[99] = createSprite(99, 1, 255, true, true);
            sprites[100] = createSprite(100, 1, 255, true, true);
            sprites[104] = createSprite(104, 1, 255, true, true);
            sprites[105] = createSprite(105, 1, 255, true, true);
            sprites[106] = createSprite(106, 1, 255, true, true);
            sprites[114] = createSprite(114, 1, 255, true, false);
            sprites[119] = createSprite(119, 1, 255, true, true);
            sprites[120] = createSprite(120, 1, 255, true, true);
            sprites[121] = createSprite(121, 1, 255, true, true);
            sprites[122] = createSprite(122, 1, 255, true, true);
            sprites[123] = createSprite(123, 1, 255, true, true);
            sprites[124] = createSprite(124, 1, 255, true, true);
            sprites[125] = createSprite(125, 1, 255, true, false);
            sprites[126] = createSprite(126, 1, 255, true, true);
            sprites[127] = createSprite(127, 1, 255, true, true);
            sprites[128] = createSprite(128, 1, 255, true, true);
            sprites[129] = createSprite(129, 1, 255, true, true);
            sprites[130] = createSprite(130, 1, 255, true, true);
            // boardLayoutB holds records of 5 ints. Field 1 is a sprite id, or -1 when there is
            // none. releaseResources walks the same records, so the two loops must stay in step.
            for(int idx = 0; idx < boardLayoutB.length; idx += 5)
            {
                int miniSpr = boardLayoutB[idx + 1];
                if(miniSpr != -1)
                    sprites[miniSpr] = createSprite(miniSpr, 1, 255, true, true);
            }

            sprites[139] = createSprite(139, 1, 255, false, false);
            sprites[140] = createSprite(140, 1, 255, true, true);
            sprites[141] = createSprite(141, 1, 255, true, true);
            sprites[142] = createSprite(142, 1, 255, true, true);
            sprites[143] = createSprite(143, 1, 255, true, true);
            sprites[144] = createSprite(144, 1, 255, false, false);
            sprites[145] = createSprite(145, 1, 255, true, true);
            sprites[151] = createSprite(151, 1, 255, true, true);
            sprites[152] = createSprite(152, 1, 255, true, true);
            sprites[153] = createSprite(153, 7, 255, true, true);
            initCursors();
            return;

        case 5:
            ScreenFlusher.closePack();
            return;

        case 6:
            initSprites();
            // releaseResources sets these same option ids back to other values, so the two lists
            // must change together.
            ScreenFlusher.setOption(false, 50, 8);
            ScreenFlusher.setOption(false, 52, 10);
            ScreenFlusher.setOption(false, 54, 12);
            ScreenFlusher.setOption(false, 56, 14);
            ScreenFlusher.setOption(false, 53, 11);
            return;

        case 7:
            loadLevel(0);
            return;

        case 8:
            ScreenFlusher.openPack("/4");
            return;

        case 9:
            fonts[0] = createSprite(0, 1, 255, true, true);
            fonts[1] = createSprite(1, 7, 255, true, true);
            fonts[2] = createSprite(2, 15, 255, true, true);
            return;

        case 10:
            {
                short glyphs[] = (short[])ScreenFlusher.readObject(4);
                fonts[0].setGlyphMap(glyphs);
                short glyphs2[] = (short[])ScreenFlusher.readObject(5);
                fonts[1].setGlyphMap(glyphs2);
                short glyphs3[] = (short[])ScreenFlusher.readObject(6);
                fonts[2].setGlyphMap(glyphs3);
                return;
            }

        case 11:
            ScreenFlusher.closePack();
            return;

        case 12:
            ScreenFlusher.openPack("/6");
            return;

        case 13:
            // Every sprite id loaded here is removed in releaseResources.
            Cursor.loadSprite("/6", 5);
            Cursor.loadSprite("/6", 7);
            Cursor.loadSprite("/6", 8);
            Cursor.loadSprite("/6", 9);
            Cursor.loadSprite("/6", 18);
            Cursor.loadSprite("/6", 19);
            Cursor.loadSprite("/6", 20);
            return;

        case 14:
            ScreenFlusher.closePack();
            break;

        default:
            break;
        }
    }

    private static void releaseResources()
            throws Exception
    {
        clearItems();
        arrowSprite = null;
        // This list of slots must match the one created in state 4 of loadStage; a slot missing
        // here stays loaded.
        sprites[1] = null;
        sprites[2] = null;
        sprites[3] = null;
        sprites[4] = null;
        sprites[99] = null;
        sprites[100] = null;
        sprites[104] = null;
        sprites[105] = null;
        sprites[106] = null;
        sprites[114] = null;
        sprites[119] = null;
        sprites[120] = null;
        sprites[121] = null;
        sprites[122] = null;
        sprites[123] = null;
        sprites[124] = null;
        sprites[125] = null;
        sprites[126] = null;
        sprites[127] = null;
        sprites[128] = null;
        sprites[129] = null;
        sprites[130] = null;
        sprites[139] = null;
        sprites[140] = null;
        sprites[141] = null;
        sprites[142] = null;
        sprites[143] = null;
        sprites[144] = null;
        sprites[145] = null;
        sprites[151] = null;
        sprites[152] = null;
        sprites[153] = null;
        backgroundImage = null;
        menuEntries = null;
        frameOverlay = null;
        for(int idx = 0; idx < boardLayoutB.length; idx += 5)
        {
            int miniSpr = boardLayoutB[idx + 1];
            if(miniSpr != -1)
                sprites[miniSpr] = null;
        }

        freeFrames();
        releaseCardImage();
        clearMessages();
        clearLevel();
        clearTextInput();
        ScreenFlusher.setOption(false, 50, 1);
        ScreenFlusher.setOption(false, 52, 3);
        ScreenFlusher.setOption(false, 54, 4);
        ScreenFlusher.setOption(false, 56, 2);
        ScreenFlusher.setOption(false, 53, 5);
        Cursor.removeSprite(5);
        Cursor.removeSprite(7);
        Cursor.removeSprite(8);
        Cursor.removeSprite(9);
        Cursor.removeSprite(18);
        Cursor.removeSprite(19);
        Cursor.removeSprite(20);
        ScreenFlusher.flushBuffers();
    }

    private static int readColor()
            throws Exception
    {
        // Java evaluates the operands left to right, so the bytes are read as red, green, blue.
        // Alpha is forced opaque. Example: bytes 0x12, 0x34, 0x56 give 0xFF123456.
        return 0xff000000 | (ScreenFlusher.readByte() & 0xff) << 16 | (ScreenFlusher.readByte() & 0xff) << 8 | ScreenFlusher.readByte() & 0xff;
    }

    // Converts a 16-bit two's complement value to a signed int.
    private static int readSignedShort()
    {
        int value = ScreenFlusher.readShort();
        int signed;
        // Only the low 16 bits count, so this gives the same result whether readShort sign-extends
        // or not. Example: 0xFFFE gives ((0x0001) + 1) * -1 = -2, and 0x8000 gives -32768.
        if((value & 0x8000) >> 15 == 1)
        {
            signed = ((~value & 0x7fff) + 1) * -1;
        }
        else
        {
            signed = value & 0x7fff;
        }
        return signed;
    }


   /**
    * Steps the index one at a time toward targetIndex and accumulates position into the next*
    * fields. When the current index appears in a link entry, the step jumps to the linked index
    * instead. The primary flag picks which of the two linked slots is used. The heading is updated
    * before it drives the x step, and the pitch drives the depth and angle steps.
    */
   private static void walkStrip(int startX, int startDepth, int startAngle, int startY, int startIndex, int targetIndex, int pitchOffset, boolean primary) {
      branchX = startX;
      branchZ = startDepth;
      branchY = startAngle;
      branchSegment = startIndex;
      branchCurve = startY;
      if(startIndex > targetIndex) {
         while(startIndex > targetIndex) {
            int linkA = findLinkAltA(startIndex);
            int linkB = findLinkBackB(startIndex);
            if(linkA != -1) {
               if(primary) {
                  startIndex = readLinkA(linkA);
               } else {
                  startIndex = readLinkB(linkA);
               }
            } else if(linkB != -1) {
               if(primary) {
                  startIndex = readLinkE(linkB);
               } else {
                  startIndex = readLinkF(linkB);
               }
            } else {
               --startIndex;
            }

            int pitch = segmentPitches[startIndex] - pitchOffset;
            branchCurve -= segmentCurves[startIndex];
            branchX += shiftBits(ScreenFlusher.sin(branchCurve), 12, 10);
            branchZ -= shiftBits(ScreenFlusher.cos(pitch), 12, 10);
            branchY -= shiftBits(ScreenFlusher.sin(pitch), 12, 10);
         }
      } else if(startIndex < targetIndex) {
         while(startIndex < targetIndex) {
            int linkA = findLinkA(startIndex);
            int linkB = findLinkB(startIndex);
            if(linkA != -1) {
               if(primary) {
                  startIndex = readLinkC(linkA);
               } else {
                  startIndex = readLinkD(linkA);
               }
            } else if(linkB != -1) {
               if(primary) {
                  startIndex = readLinkG(linkB);
               } else {
                  startIndex = readLinkH(linkB);
               }
            } else {
               ++startIndex;
            }

            int pitch = segmentPitches[startIndex] - pitchOffset;
            branchCurve += segmentCurves[startIndex];
            branchX -= shiftBits(ScreenFlusher.sin(branchCurve), 12, 10);
            branchZ += shiftBits(ScreenFlusher.cos(pitch), 12, 10);
            branchY += shiftBits(ScreenFlusher.sin(pitch), 12, 10);
         }
      }

   }

   /**
    * Wraps to 0 at cycleLength, so with cycleLength 64 index 63 goes to 0.
    */
   private static int advanceIndex(int index) {
      ++index;
      if(index >= cycleLength) {
         index = 0;
      }

      return index;
   }

   // Link tables hold entries of four indices each.
   static int findLinkA(int index) {
      if(linkTableA == null) {
         return -1;
      } else {
         for(int entry = 0; entry < linkTableA.length; entry += 4) {
            if(linkTableA[entry + 0] == index || linkTableA[entry + 1] == index) {
               return entry;
            }
         }

         return -1;
      }
   }

   /**
    * Matches on slots 2 and 3, which walkStrip uses when stepping backward.
    */
   private static int findLinkAltA(int index) {
      if(linkTableA == null) {
         return -1;
      } else {
         for(int entry = 0; entry < linkTableA.length; entry += 4) {
            if(linkTableA[entry + 2] == index || linkTableA[entry + 3] == index) {
               return entry;
            }
         }

         return -1;
      }
   }

   static int findLinkB(int index) {
      if(linkTableB == null) {
         return -1;
      } else {
         for(int entry = 0; entry < linkTableB.length; entry += 4) {
            if(linkTableB[entry + 0] == index || linkTableB[entry + 1] == index) {
               return entry;
            }
         }

         return -1;
      }
   }

   private static int findLinkBackB(int index) {
      if(linkTableB == null) {
         return -1;
      } else {
         for(int entry = 0; entry < linkTableB.length; entry += 4) {
            if(linkTableB[entry + 2] == index || linkTableB[entry + 3] == index) {
               return entry;
            }
         }

         return -1;
      }
   }

   private static int readLinkA(int entry) {
      return linkTableA[entry + 0];
   }

   private static int readLinkB(int entry) {
      return linkTableA[entry + 1];
   }

   static int readLinkC(int entry) {
      return linkTableA[entry + 2];
   }

   static int readLinkD(int entry) {
      return linkTableA[entry + 3];
   }

   static int readLinkE(int entry) {
      return linkTableB[entry + 0];
   }

   static int readLinkF(int entry) {
      return linkTableB[entry + 1];
   }

   static int readLinkG(int entry) {
      return linkTableB[entry + 2];
   }

   private static int readLinkH(int entry) {
      return linkTableB[entry + 3];
   }

   /**
    * rowIndex is set whenever the x matches a row position, even if the gate is not inserted
    * afterwards. Primary gates use rows 0-8 and others use rows 10-18. The last row of each group
    * takes only gates nearer than depthLimit.
    */
   private static void sortIntoRow(Entity gate, boolean primary) {
      gate.rowIndex = -1;
      if(gate.visible) {
         int first = primary?0:10;
         int row = -1;

         for(int candidate = first; candidate < first + 9; ++candidate) {
            if(gate.segment == slotSegments[candidate]) {
               row = candidate;
               break;
            }
         }

         if(row >= 0) {
            gate.rowIndex = row;
            if(row < first + 9 - 1 || row == first + 9 - 1 && gate.segmentProgress < cameraZ) {
               if(gate.acceptsRow(row)) {
                  short count = rowCounts[row];
                  Entity[] entries = rows[row];
                  if(count < entries.length) {
                     int insertAt;
                     // Insertion keeps each row sorted by falling depth, with the farthest first.
                     // A gate with equal depth goes after the existing ones. A full row drops the
                     // new gate without notice.
                     for(insertAt = 0; insertAt < count && entries[insertAt].segmentProgress >= gate.segmentProgress; ++insertAt) {
                        ;
                     }

                     for(int shift = count; shift > insertAt; --shift) {
                        entries[shift] = entries[shift - 1];
                     }

                     entries[insertAt] = gate;
                     ++rowCounts[row];
                  }

               }
            }
         }
      }
   }

   /**
    * Writes into the shared coordsA and flagsBuf, so calls must not overlap. Slot 9 of flagsBuf
    * takes the colour and slot 10 takes the flag bits.
    */
   private static void submitTriangle(int x1, int depth1, int y1, int x2, int depth2, int y2, int x3, int depth3, int y3, int color, int flags, boolean clipNear) {
      values76[0] = x1;
      values76[1] = depth1;
      values76[2] = y1;
      values76[3] = x2;
      values76[4] = depth2;
      values76[5] = y2;
      values76[6] = x3;
      values76[7] = depth3;
      values76[8] = y3;
      values78[9] = color;
      values78[10] = flags;
      clipTriangle(values76, clipNear);
   }

   private static void clipTriangle(int[] coords, boolean clipNear) {
      int x1 = coords[0];
      int x2 = coords[3];
      int x3 = coords[6];
      int depth1 = coords[1];
      int depth2 = coords[4];
      int depth3 = coords[7];
      int y1 = coords[2];
      int y2 = coords[5];
      int y3 = coords[8];
      if((values78[10] & 2048) != 0) {
         clipNear = false;
      }

      // Near plane at depth 150 and far limit at 9216. Triangles entirely past the far limit or
      // entirely at or before the near plane are dropped before any clipping.
      if(clipNear) {
         if(depth1 > 9216 && depth2 > 9216 && depth3 > 9216) {
            return;
         }

         if(depth1 <= 150 && depth2 <= 150 && depth3 <= 150) {
            return;
         }

         // Flags 128 and 256 pull the far cull in to 4608 and 6912.
         if(((values78[10] & 128) != 0 && depth1 > 4608 && depth2 > 4608 && depth3 > 4608) || ((values78[10] & 256) != 0 && depth1 > 6912 && depth2 > 6912 && depth3 > 6912)) {
            return;
         }

         // Under flag 4096, vertices are clamped to depth 150 instead of being split. When depth3
         // is clamped, depth2 is clamped too.
         if((values78[10] & 4096) != 0) {
            if(depth1 < 150) {
               depth1 = 150;
            }

            if(depth3 < 150) {
               depth3 = 150;
               depth2 = 150;
            }
         } else {
            if(depth1 < 150 && depth2 < 150) {
               deltaAX = x1 - x3;
               deltaBX = x2 - x3;
               deltaAW = depth1 - depth3;
               deltaBW = depth2 - depth3;
               deltaAZ = y1 - y3;
               deltaBZ = y2 - y3;
               clipDelta = 150 - depth3;
               // Edge point at the near plane, found with 12-bit fixed-point slopes: x3 + dx *
               // (150 - depth3) / dw. With x1=100, depth1=50, x3=0, depth3=250: (100<<12)/-200 =
               // -2048, times -100 gives 204800, and >>12 gives 50. depth3 must be above 150 here,
               // because otherwise all three depths would be at most 150 and the triangle would
               // already have been dropped, so deltaAW and deltaBW are never zero.
               x1 = x3 + ((deltaAX << 12) / deltaAW * clipDelta >> 12);
               x2 = x3 + ((deltaBX << 12) / deltaBW * clipDelta >> 12);
               y1 = y3 + ((deltaAZ << 12) / deltaAW * clipDelta >> 12);
               y2 = y3 + ((deltaBZ << 12) / deltaBW * clipDelta >> 12);
               depth1 = 150;
               depth2 = 150;
            } else if(depth2 < 150 && depth3 < 150) {
               deltaAX = x2 - x1;
               deltaBX = x3 - x1;
               deltaAW = depth2 - depth1;
               deltaBW = depth3 - depth1;
               deltaAZ = y2 - y1;
               deltaBZ = y3 - y1;
               clipDelta = 150 - depth1;
               x2 = x1 + ((deltaAX << 12) / deltaAW * clipDelta >> 12);
               x3 = x1 + ((deltaBX << 12) / deltaBW * clipDelta >> 12);
               y2 = y1 + ((deltaAZ << 12) / deltaAW * clipDelta >> 12);
               y3 = y1 + ((deltaBZ << 12) / deltaBW * clipDelta >> 12);
               depth2 = 150;
               depth3 = 150;
            } else if(depth1 < 150 && depth3 < 150) {
               deltaAX = x1 - x2;
               deltaBX = x3 - x2;
               deltaAW = depth1 - depth2;
               deltaBW = depth3 - depth2;
               deltaAZ = y1 - y2;
               deltaBZ = y3 - y2;
               clipDelta = 150 - depth2;
               x1 = x2 + ((deltaAX << 12) / deltaAW * clipDelta >> 12);
               x3 = x2 + ((deltaBX << 12) / deltaBW * clipDelta >> 12);
               y1 = y2 + ((deltaAZ << 12) / deltaAW * clipDelta >> 12);
               y3 = y2 + ((deltaBZ << 12) / deltaBW * clipDelta >> 12);
               depth1 = 150;
               depth3 = 150;
            } else if(depth1 < 150) {
               deltaAX = x2 - x1;
               deltaBX = x3 - x1;
               deltaAW = depth2 - depth1;
               deltaBW = depth3 - depth1;
               deltaAZ = y2 - y1;
               deltaBZ = y3 - y1;
               clipDelta = 150 - depth1;
               values77[0] = x1 + ((deltaAX << 12) / deltaAW * clipDelta >> 12);
               values77[3] = x1 + ((deltaBX << 12) / deltaBW * clipDelta >> 12);
               values77[6] = x3;
               values77[2] = y1 + ((deltaAZ << 12) / deltaAW * clipDelta >> 12);
               values77[5] = y1 + ((deltaBZ << 12) / deltaBW * clipDelta >> 12);
               values77[8] = y3;
               values77[1] = 150;
               values77[4] = 150;
               values77[7] = depth3;
               values77[9] = coords[9];
               x1 = values77[0];
               depth1 = values77[1];
               y1 = values77[2];
               // The recursive call passes clipNear false, so it never enters this branch and
               // never overwrites coordsB while it is still in use. The shared coordsB only works
               // because the recursion is this one level deep.
               clipTriangle(values77, false);
            } else if(depth2 < 150) {
               deltaAX = x1 - x2;
               deltaBX = x3 - x2;
               deltaAW = depth1 - depth2;
               deltaBW = depth3 - depth2;
               deltaAZ = y1 - y2;
               deltaBZ = y3 - y2;
               clipDelta = 150 - depth2;
               values77[0] = x2 + ((deltaAX << 12) / deltaAW * clipDelta >> 12);
               values77[3] = x2 + ((deltaBX << 12) / deltaBW * clipDelta >> 12);
               values77[6] = x3;
               values77[2] = y2 + ((deltaAZ << 12) / deltaAW * clipDelta >> 12);
               values77[5] = y2 + ((deltaBZ << 12) / deltaBW * clipDelta >> 12);
               values77[8] = y3;
               values77[1] = 150;
               values77[4] = 150;
               values77[7] = depth3;
               values77[9] = coords[9];
               x2 = values77[0];
               depth2 = values77[1];
               y2 = values77[2];
               clipTriangle(values77, false);
            } else if(depth3 < 150) {
               deltaAX = x1 - x3;
               deltaBX = x2 - x3;
               deltaAW = depth1 - depth3;
               deltaBW = depth2 - depth3;
               deltaAZ = y1 - y3;
               deltaBZ = y2 - y3;
               clipDelta = 150 - depth3;
               values77[0] = x3 + ((deltaAX << 12) / deltaAW * clipDelta >> 12);
               values77[3] = x3 + ((deltaBX << 12) / deltaBW * clipDelta >> 12);
               values77[6] = x2;
               values77[2] = y3 + ((deltaAZ << 12) / deltaAW * clipDelta >> 12);
               values77[5] = y3 + ((deltaBZ << 12) / deltaBW * clipDelta >> 12);
               values77[8] = y2;
               values77[1] = 150;
               values77[4] = 150;
               values77[7] = depth2;
               values77[9] = coords[9];
               x3 = values77[0];
               depth3 = values77[1];
               y3 = values77[2];
               clipTriangle(values77, false);
            }
         }
      }

      // Flag 4096 triangles bypass fill and line drawing and go to drawTexturedSpan. Any depth
      // still below 150 drops them, which also keeps the divisions below from seeing zero.
      if((values78[10] & 4096) != 0) {
         if(depth1 < 150) {
            return;
         }

         if(depth2 < 150) {
            return;
         }

         if(depth3 < 150) {
            return;
         }

         int spanX1 = centerX + x1 * focalLength / depth1;
         int spanY1 = baseY - y1 * focalLength / depth1;
         int spanX2 = centerX + x2 * focalLength / depth2;
         int spanY2 = baseY - y2 * focalLength / depth2;
         int spanY3 = baseY - y3 * focalLength / depth3;
         // spanY4 projects y3 at depth1, unlike spanY3, which uses depth3.
         int spanY4 = baseY - y3 * focalLength / depth1;
         int swapped = 0;
         // Orders the span so spanX1 <= spanX2. The matching pairs of y values are swapped with
         // it, and the swap is passed on as the last argument.
         if(spanX1 > spanX2) {
            swapped = 1;
            int tempX = spanX1;
            spanX1 = spanX2;
            spanX2 = tempX;
            int tempY = spanY1;
            spanY1 = spanY2;
            spanY2 = tempY;
            int tempLower = spanY3;
            spanY3 = spanY4;
            spanY4 = tempLower;
         }

         drawQuadSprite(29 + (values78[9] & 255), spanX1, spanY1, spanX2, spanY2, spanY3, spanY4, swapped != 0 ? 1 : 0);
         return;
      }

      // Fog is computed from the first vertex only, and only when its depth differs from the
      // previous triangle's. fogFactor runs from 0 to 256 between fadeStart and 9216. With
      // fadeStart=4096 and depth1=6656: (2560<<8)/5120 = 128, which is half strength.
      if(depth1 != values79[1]) {
         if(depth1 > fadeStart) {
            fogFactor = (depth1 - fadeStart << 8) / (9216 - fadeStart);
         } else {
            fogFactor = 0;
         }
      }

      // The colour is set only when it changed, when fog applies, or when flag 8 forces it. This
      // depends on lastCoords holding the previous triangle.
      if(values78[9] != values79[9] || fogFactor != 0 || (values78[10] & 8) != 0) {
         penColor = values78[9];
         if(fogFactor != 0) {
            // Flags 512 and 128 select fogNear as the blend target in place of fogColor.
            if((values78[10] & 512) == 0 && (values78[10] & 128) == 0) {
               penColor = blendColor(fogColor, penColor, fogFactor);
            } else {
               penColor = blendColor(fogNear, penColor, fogFactor);
            }
         }

         ScreenFlusher.setColor(penColor);
      }

      // Screen positions are recomputed only for vertex values that changed since the last
      // triangle. The results are otherwise reused from the static screenX/screenY fields.
      // Projection is centerX + x * focalLength / depth, so x=300 at depth 600 with focalLength
      // 256 lands 128 right of centre. Y is flipped around baseY.
      if(x1 != values79[0] || depth1 != values79[1]) {
         screenX1 = centerX + x1 * focalLength / depth1;
      }

      if(y1 != values79[2] || depth1 != values79[1]) {
         screenY1 = baseY - y1 * focalLength / depth1;
      }

      if(x2 != values79[3] || depth2 != values79[4]) {
         screenX2 = centerX + x2 * focalLength / depth2;
      }

      if(y2 != values79[5] || depth2 != values79[4]) {
         screenY2 = baseY - y2 * focalLength / depth2;
      }

      // With flag 4 the triangle is drawn as a single line from vertex 1 to vertex 2, so vertex 3
      // is not projected.
      if((values78[10] & 4) == 0) {
         if(x3 != values79[6] || depth3 != values79[7]) {
            screenX3 = centerX + x3 * focalLength / depth3;
         }

         if(y3 != values79[8] || depth3 != values79[7]) {
            screenY3 = baseY - y3 * focalLength / depth3;
         }
      }

      if((values78[10] & 4) != 0) {
         ScreenFlusher.drawLine(screenX1, screenY1, screenX2, screenY2);
      } else if((screenX1 >= 0 || screenX2 >= 0 || screenX3 >= 0) && (screenX1 <= ScreenFlusher.screenWidth() || screenX2 <= ScreenFlusher.screenWidth() || screenX3 <= ScreenFlusher.screenWidth()) && (screenY1 >= 0 || screenY2 >= 0 || screenY3 >= 0) && (screenY1 <= ScreenFlusher.screenHeight() || screenY2 <= ScreenFlusher.screenHeight() || screenY3 <= ScreenFlusher.screenHeight())) {
         drawTriangle(screenX1, screenY1, screenX2, screenY2, screenX3, screenY3);
      }

      try {
         // Stores the first ten entries as the cache for the next triangle. Any exception is
         // ignored, and the previous cache stays in place.
         ScreenFlusher.copyArray(coords, 0, values79, 0, 10);
      } catch (Exception ignored) {
         ;
      }

   }

   private static void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
      int height = ScreenFlusher.screenHeight();
      int width = ScreenFlusher.screenWidth();
      int minY = ScreenFlusher.min(y1, ScreenFlusher.min(y2, y3));
      int maxY = ScreenFlusher.max(y1, ScreenFlusher.max(y2, y3));
      int minX = ScreenFlusher.min(x1, ScreenFlusher.min(x2, x3));
      int maxX = ScreenFlusher.max(x1, ScreenFlusher.max(x2, x3));
      if(maxX < 0) {
         return;
      } else if(minX > width) {
         return;
      } else if(maxY < 0) {
         return;
      } else if(minY > height) {
         return;
      } else if((x1 != x2 || x2 != x3) && (y1 != y2 || y2 != y3)) {
         if(y1 >= 0 && y2 >= 0 && y3 >= 0 && y1 <= height && y2 <= height && y3 <= height && x1 >= 0 && x2 >= 0 && x3 >= 0 && x1 <= width && x2 <= width && x3 <= width) {
            ScreenFlusher.fillTriangleDirect(x1, y1, x2, y2, x3, y3);
         } else {
            fillTriangle(x1, y1, x2, y2, x3, y3);
         }
      }
   }

   // Scanline fill that clips each span to the screen; x values are kept in fixed point.
   private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
      int top = 0;
      int middle = 1;
      int bottom = 2;
      int swapped = 0;
      int height = ScreenFlusher.screenHeight();
      int width = ScreenFlusher.screenWidth();
      checkpoints[0][0] = x1;
      checkpoints[0][1] = y1;
      checkpoints[1][0] = x2;
      checkpoints[1][1] = y2;
      checkpoints[2][0] = x3;
      checkpoints[2][1] = y3;
      // Orders the vertex slots by y into top, middle and bottom. gridCounts is used only as 3x2
      // scratch.
      if(checkpoints[1][1] < checkpoints[0][1]) {
         top = 1;
         middle = 0;
      }

      if(checkpoints[2][1] < checkpoints[top][1]) {
         int previousTop = top;
         top = 2;
         bottom = previousTop;
      }

      if(checkpoints[bottom][1] < checkpoints[middle][1]) {
         int previousMiddle = middle;
         middle = bottom;
         bottom = previousMiddle;
      }

      int shape;
      // Shape 1 has a flat top, with its top slot the left one. Shape 2 has a flat bottom, with
      // its middle slot the left one. Shape 4 is general and changes edge at the middle row.
      if(checkpoints[top][1] == checkpoints[middle][1]) {
         shape = 1;
         if(checkpoints[middle][0] < checkpoints[top][0]) {
            int previousTop = top;
            top = middle;
            middle = previousTop;
         }
      } else if(checkpoints[middle][1] == checkpoints[bottom][1]) {
         shape = 2;
         if(checkpoints[bottom][0] < checkpoints[middle][0]) {
            int previousMiddle = middle;
            middle = bottom;
            bottom = previousMiddle;
         }
      } else {
         shape = 4;
      }

      int topX = ScreenFlusher.toFixed(checkpoints[top][0]);
      int topY = checkpoints[top][1];
      int midX = ScreenFlusher.toFixed(checkpoints[middle][0]);
      int midY = checkpoints[middle][1];
      int bottomX = ScreenFlusher.toFixed(checkpoints[bottom][0]);
      int bottomY = checkpoints[bottom][1];
      int turnY = midY;
      if((shape & 3) != 0) {
         int leftStep;
         int rightStep;
         int leftX;
         int rightX;
         int startY;
         if(shape == 1) {
            int span = bottomY - topY;
            leftStep = (bottomX - topX) / span;
            rightStep = (bottomX - midX) / span;
            // Rows above the screen are skipped by advancing both edges by the number of missing
            // rows, so drawing starts at row 0.
            if(topY < 0) {
               int skipped = 0 - topY;
               leftX = leftStep * skipped + topX;
               rightX = rightStep * skipped + midX;
               startY = 0;
            } else {
               leftX = topX;
               rightX = midX;
               startY = topY;
            }
         } else {
            int span = bottomY - topY;
            leftStep = (midX - topX) / span;
            rightStep = (bottomX - topX) / span;
            if(topY < 0) {
               int skipped = 0 - topY;
               leftX = leftStep * skipped + topX;
               rightX = rightStep * skipped + topX;
               startY = 0;
            } else {
               leftX = topX;
               rightX = topX;
               startY = topY;
            }
         }

         int endY = bottomY;
         if(bottomY > height) {
            endY = height;
         }

         for(int row = startY; row <= endY; ++row) {
            int spanStart = ScreenFlusher.fromFixed(ScreenFlusher.min(leftX, rightX));
            int spanEnd = ScreenFlusher.fromFixed(ScreenFlusher.max(leftX, rightX));
            if(spanStart < 0) {
               spanStart = 0;
            }

            if(spanEnd > width) {
               spanEnd = width;
            }

            if((spanStart <= spanEnd || spanEnd < width) && (spanEnd >= spanStart || spanEnd > 0)) {
               ScreenFlusher.drawLine(spanStart, row, spanEnd, row);
            }

            leftX += leftStep;
            rightX += rightStep;
         }
      } else if(shape == 4) {
         int endY = bottomY;
         if(bottomY > height) {
            endY = height;
         }

         int leftStep;
         int rightStep;
         int leftX;
         int rightX;
         int startY;
         if(midY < 0) {
            leftStep = (bottomX - midX) / (bottomY - midY);
            rightStep = (bottomX - topX) / (bottomY - topY);
            int skipped = 0 - topY;
            leftX = leftStep * (0 - midY) + midX;
            rightX = rightStep * skipped + topX;
            startY = 0;
         } else if(topY < 0) {
            leftStep = (midX - topX) / (midY - topY);
            rightStep = (bottomX - topX) / (bottomY - topY);
            int skipped = 0 - topY;
            leftX = leftStep * skipped + topX;
            rightX = rightStep * skipped + topX;
            startY = 0;
         } else {
            leftStep = (midX - topX) / (midY - topY);
            rightStep = (bottomX - topX) / (bottomY - topY);
            leftX = topX;
            rightX = topX;
            startY = topY;
         }

         // Keeps the smaller step on the left. When the edges trade places, the middle and bottom
         // vertices trade too, and swapped records which side must change edge at turnY.
         if(rightStep < leftStep) {
            int tempStep = leftStep;
            leftStep = rightStep;
            rightStep = tempStep;
            int tempX = leftX;
            leftX = rightX;
            rightX = tempX;
            int tempEndX = midX;
            midX = bottomX;
            bottomX = tempEndX;
            int tempEndY = midY;
            midY = bottomY;
            bottomY = tempEndY;
            swapped = 1;
         }

         for(int row = startY; row <= endY; ++row) {
            int spanStart = ScreenFlusher.fromFixed(ScreenFlusher.min(leftX, rightX));
            int spanEnd = ScreenFlusher.fromFixed(ScreenFlusher.max(leftX, rightX));
            if(spanStart < 0) {
               spanStart = 0;
            }

            if(spanEnd > width) {
               spanEnd = width;
            }

            if((spanStart <= spanEnd || spanEnd < width) && (spanEnd >= spanStart || spanEnd > 0)) {
               ScreenFlusher.drawLine(spanStart, row, spanEnd, row);
            }

            leftX += leftStep;
            rightX += rightStep;
            // At the middle vertex's row, the short edge is replaced by the edge from middle to
            // bottom. It restarts one step below the middle vertex.
            if(row == turnY) {
               if(swapped == 0) {
                  leftStep = (bottomX - midX) / (bottomY - midY);
                  leftX = midX + leftStep;
               } else {
                  rightStep = (midX - bottomX) / (midY - bottomY);
                  rightX = bottomX + rightStep;
               }
            }
         }
      }

   }

   /**
    * The graphics origin is moved by the difference from the last position, so baseRow and
    * cursorY3 must always match the real translation. The relative draw methods subtract them to
    * get back to absolute coordinates.
    */
   private static void moveCursor(int x, int y) {
      if(useAltUnits) {
         ;
      }

      ScreenFlusher.translate(x - viewOffsetX, y - viewOffsetY);
      viewOffsetX = x;
      viewOffsetY = y;
   }

   private static void drawLineRelative(int x, int y, int width, int height) {
      int relX = x - viewOffsetX;
      int relY = y - viewOffsetY;
      ScreenFlusher.setClip(relX, relY, width, height);
   }

   private static void fillRectRelative(int x, int y, int width, int height) {
      int relX = x - viewOffsetX;
      int relY = y - viewOffsetY;
      ScreenFlusher.setClip(relX, relY, width, height);
   }

   /**
    * Trims the rectangle to the current clip before the raw fill. With a clip from 0 to 100, x=-10
    * and width 30 become x=0 and width 20. Rectangles entirely outside the clip draw nothing.
    */
   private static void fillClippedRect(int x, int y, int width, int height) {
      int clipLeft = ScreenFlusher.getClipX();
      int clipRight = clipLeft + ScreenFlusher.getClipWidth();
      int clipTop = ScreenFlusher.getClipY();
      int clipBottom = clipTop + ScreenFlusher.getClipHeight();
      if(x < clipRight && x + width >= clipLeft && y < clipBottom && y + height >= clipTop) {
         if(x < clipLeft) {
            width -= clipLeft - x;
            x = clipLeft;
         }

         if(x + width >= clipRight) {
            width -= x + width - clipRight;
         }

         if(y < clipTop) {
            height -= clipTop - y;
            y = clipTop;
         }

         if(y + height >= clipBottom) {
            height -= y + height - clipBottom;
         }

         ScreenFlusher.fillRect(x, y, width, height);
      }
   }


    // Fills the road surface and its side bands for the main road (slots 0-9) or the branch (slots 10-19).
    private static void drawRoad(boolean main) {
        int prevLeftNarrow = 0;
        int prevRightNarrow = 0;
        int leftSideX = 0;
        int rightSideX = 0;
        int sideStarted = 0;
        int drawLeftSide = 0;
        int drawRightSide = 0;
        clipY = viewBottom;
        int clipBottom = viewBottom;
        int clipLeft = viewX - viewOffsetX;
        int clipWidth = viewWidth;
        int first;
        for (int slot = first = main ? 0 : 10; slot < first + 9; slot++) {
            boolean leftDrawn = false;
            boolean rightDrawn = false;
            // A slice needs both its near edge (slot) and far edge (slot + 1) projected, since
            // projectSegment leaves width 0 for anything behind the near plane. A branch slice is
            // skipped where it shares a segment with the main slice at the same index, so the
            // shared road is drawn only once.
            if (screenWidths[slot] != 0 && screenWidths[slot + 1] != 0 && ScreenFlusher.abs(slotCurves[slot]) < gaugeLength && (main || slotSegments[slot] != slotSegments[slot - first])) {
                int segment = slotSegments[slot];
                slotClipBottoms[slot] = clipBottom;
                slotClipLefts[slot] = clipLeft;
                slotClipWidths[slot] = clipWidth;
                int nearX = screenXs[slot];
                int nearY = screenYs[slot];
                int nearWidth = screenWidths[slot];
                int farX = screenXs[slot + 1];
                int farY = screenYs[slot + 1];
                int farWidth = screenWidths[slot + 1];
                // Bits 0-1 give the lanes removed on the left and bits 2-3 the lanes removed on
                // the right. For example, with laneDivisions 4, nearWidth 100 and leftNarrow 1:
                // nearLane is 25, the road starts 25 pixels right, and its width becomes 75.
                int leftNarrow = segmentFlags[segment] & 3;
                int rightNarrow = segmentFlags[segment] >> 2 & 3;
                int roadNearX;
                int roadFarX;
                int roadNearWidth;
                int roadFarWidth;
                if (leftNarrow <= 0 && rightNarrow <= 0) {
                    roadNearX = nearX;
                    roadFarX = farX;
                    roadNearWidth = nearWidth;
                    roadFarWidth = farWidth;
                    leftEdges[slot] = -roadHalfWidth;
                    rightEdges[slot] = roadHalfWidth;
                } else if (leftNarrow + rightNarrow >= byteValue) {
                    roadNearX = nearX + (nearWidth >> 1);
                    roadFarX = farX + (farWidth >> 1);
                    roadNearWidth = 0;
                    roadFarWidth = 0;
                } else {
                    int nearLane = nearWidth / byteValue;
                    int farLane = farWidth / byteValue;
                    int nearCut = nearLane * leftNarrow;
                    int farCut = farLane * leftNarrow;
                    roadNearX = nearX + nearCut;
                    roadNearWidth = nearWidth - (nearCut + nearLane * rightNarrow);
                    roadFarX = farX + farCut;
                    roadFarWidth = farWidth - (farCut + farLane * rightNarrow);
                    leftEdges[slot] = -roadHalfWidth + laneWidth * leftNarrow;
                    rightEdges[slot] = roadHalfWidth - laneWidth * rightNarrow;
                }
                // A change in narrowing restarts the side bands, so their near edge is measured
                // again from the new road edge.
                if (leftNarrow != prevLeftNarrow || rightNarrow != prevRightNarrow) {
                    sideStarted = 0;
                }
                prevLeftNarrow = leftNarrow;
                prevRightNarrow = rightNarrow;
                if (nearY >= viewTop && farY <= viewBottom) {
                    int depth;
                    int fade;
                    if ((depth = slotZs[slot]) > fadeStart) {
                        // Fog grows linearly from 0 at fadeStart to 256 at depth 9216. For
                        // example, fadeStart 4096 and depth 6656 give (2560 << 8) / 5120 = 128, a
                        // half blend.
                        fade = (depth - fadeStart << 8) / (9216 - fadeStart);
                    } else {
                        fade = 0;
                    }
                    int clipRight = clipLeft + clipWidth;
                    // A slice whose near edge lies above its far edge on screen is hidden behind a
                    // crest. It only lowers clipBottom, which nearer sprites use as their lower
                    // clip.
                    if (nearY < farY) {
                        if (nearY < clipBottom) {
                            clipBottom = nearY + 1;
                        }
                        slotClipBottoms[slot] = clipBottom;
                    } else if (nearY >= farY) {
                        int startY = nearY;
                        if (nearY >= clipY) {
                            startY = clipY - 1;
                        } else if (startY >= viewBottom) {
                            startY = viewBottom - 1;
                        }
                        if (farY < viewTop) {
                            farY = viewTop;
                        }
                        if (startY >= farY && slotClipWidths[slot] > 0) {
                            int parity = (segment & 1) == 0 ? 0 : 1;
                            int rightColor = getTileValue(2, segment, parity);
                            int leftColor = getTileValue(1, segment, parity);
                            int fadedRight = blendColor(fogNear, rightColor, fade);
                            int fadedLeft = blendColor(fogNear, leftColor, fade);
                            if ((segmentStyles[segment] & 0xc0) == 64) {
                                int sideType = segmentStyles[segment] & 0xf;
                                int sideColor;
                                // 0xff00ff marks a side color that is not faded
                                if (((sideColor = sideColors[sideType][segment & 1]) & 0xffffff) != 16711935) {
                                    sideColor = blendColor(fogColor, sideColor, fade);
                                }
                                int sideWidth = sideWidths[sideType];
                                int farScale = slotScales[slot + 1];
                                // Once a side band has started, each slice reuses the previous far
                                // edge as its near edge, so the band stays continuous. Only the
                                // first slice of a run uses the near scale.
                                if (sideStarted == 0) {
                                    drawLeftSide = 0;
                                    drawRightSide = 0;
                                    byte mask = sideMasks[sideType];
                                    int nearSide = ScreenFlusher.fromFixed(sideWidth * slotScales[slot]);
                                    if ((mask & 1) != 0) {
                                        leftSideX = roadNearX - nearSide;
                                        drawLeftSide = 1;
                                    }
                                    if ((mask & 2) != 0) {
                                        rightSideX = roadNearX + roadNearWidth + nearSide;
                                        drawRightSide = 1;
                                    }
                                    sideStarted = 1;
                                }
                                int farSide = ScreenFlusher.fromFixed(sideWidth * farScale);
                                int leftClip = 0;
                                if (drawLeftSide != 0) {
                                    int nearEdgeX = leftSideX;
                                    int farEdgeX;
                                    leftSideX = farEdgeX = roadFarX - farSide - 1;
                                    int bandClip = clipLeft;
                                    if (!main) {
                                        // On the branch, the left band stops at the main road's
                                        // right edge, taken from slot - 9, so it does not cover
                                        // the main road.
                                        bandClip = ScreenFlusher.max(clipLeft, screenXs[slot - 9] + screenWidths[slot - 9]);
                                    }
                                    // The inner edge of each band reaches 8 pixels into the road
                                    // so no gap shows between them.
                                    fillLeftEdge(nearEdgeX, farEdgeX, roadNearX + 8, roadFarX + 8, nearY, farY, bandClip, fadedLeft, sideColor);
                                    leftDrawn = true;
                                    // The right band is kept right of this x so it cannot spill
                                    // over the road's left side. It stays 0 when there is no left
                                    // band.
                                    leftClip = ScreenFlusher.max(roadNearX, roadFarX);
                                }
                                if (drawRightSide != 0) {
                                    int nearEdgeX = rightSideX;
                                    int farEdgeX;
                                    rightSideX = farEdgeX = roadFarX + roadFarWidth + farSide;
                                    fillRightEdge(nearEdgeX, farEdgeX, roadNearX + roadNearWidth - 8, roadFarX + roadFarWidth - 8, nearY, farY, leftClip, clipRight, fadedRight, sideColor);
                                    rightDrawn = true;
                                }
                            }
                            fillEdgeGaps(leftDrawn, rightDrawn, roadNearX, roadFarX, roadNearWidth, roadFarWidth, nearY, farY, clipLeft, clipRight, fadedLeft, fadedRight);
                        }
                    }
                }
                // Flag 0x20 is checked on the next slice's segment, so a new side band starts at
                // the segment that carries it. The last slice checks its own segment.
                if (slot + 1 < first + 9) {
                    segment = slotSegments[slot + 1];
                }
                if ((segmentStyles[segment] & 0x20) != 0) {
                    sideStarted = 0;
                }
            }
        }
        // The loop never writes the end slot, so its clip is stored here for the sprites drawn
        // near the far end.
        slotClipLefts[first + 9] = clipLeft;
        slotClipWidths[first + 9] = clipWidth;
    }

    // Draws the road texture rows, one scanline at a time, from the segment's image set.
    private static void drawRoadImages(boolean main) {
        clipY = viewBottom;
        int clipBottom = viewBottom;
        int clipLeft = viewX - viewOffsetX;
        int clipWidth = viewWidth;
        int first;
        for (int slot = first = main ? 0 : 10; slot < first + 9; slot++) {
            if (screenWidths[slot] != 0 && screenWidths[slot + 1] != 0 && ScreenFlusher.abs(slotCurves[slot]) < gaugeLength && (main || slotSegments[slot] != slotSegments[slot - first])) {
                int segment = slotSegments[slot];
                slotClipBottoms[slot] = clipBottom;
                slotClipLefts[slot] = clipLeft;
                slotClipWidths[slot] = clipWidth;
                int nearX = screenXs[slot];
                int nearY = screenYs[slot];
                int nearWidth = screenWidths[slot];
                int farX = screenXs[slot + 1];
                int farY = screenYs[slot + 1];
                int farWidth = screenWidths[slot + 1];
                int leftNarrow = segmentFlags[segment] & 3;
                int rightNarrow = segmentFlags[segment] >> 2 & 3;
                if (nearY >= viewTop && farY <= viewBottom) {
                    if (nearY < farY) {
                        if (nearY < clipBottom) {
                            clipBottom = nearY + 1;
                        }
                        slotClipBottoms[slot] = clipBottom;
                    } else if (nearY >= farY) {
                        int y = nearY;
                        if (nearY >= clipY) {
                            y = clipY - 1;
                        } else if (y >= viewBottom) {
                            y = viewBottom - 1;
                        }
                        if (farY < viewTop) {
                            farY = viewTop;
                        }
                        if (y >= farY && slotClipWidths[slot] > 0) {
                            // 16.16 fixed-point steps per scanline
                            int xStep = (farX - nearX << 16) / (farY - nearY - 1);
                            int widthStep = (farWidth - nearWidth << 16) / (farY - nearY - 1);
                            int x = (nearX << 16) + (y - nearY) * xStep;
                            int width = (nearWidth << 16) + (y - nearY) * widthStep;
                            if (leftNarrow + rightNarrow < byteValue) {
                                Image[] images = imageSets[segmentImageSets[segment]];
                                while (y >= farY) {
                                    int rowWidth;
                                    int lineWidth = rowWidth = width >> 16;
                                    int level = rowWidth >> 1;
                                    level -= 25;
                                    int frame;
                                    // The texture frame follows the row width: half the width,
                                    // minus 25, divided by 16, clamped to the last frame and to 0.
                                    // For example, a 114-pixel row gives 57 - 25 = 32, so frame 2.
                                    if ((frame = level >> 4) >= images.length - 1) {
                                        frame = images.length - 1;
                                    } else if (frame < 0) {
                                        frame = 0;
                                    }
                                    Image image;
                                    int imageWidth;
                                    // The frame image covers half the road, so the drawn span is
                                    // twice its width, centred on the row.
                                    int drawX = (x >> 16) - ((imageWidth = (image = images[frame]).getWidth() << 1) - lineWidth >> 1);
                                    // The left part skips leftNarrow lanes' worth of columns,
                                    // using frameWidths[frame] pixels per lane, so a narrowed road
                                    // starts later in the image.
                                    int srcX = frameWidths[frame] * leftNarrow;
                                    int destX = drawX + srcX;
                                    int spanWidth = imageWidth - srcX;
                                    int overLeft;
                                    if ((overLeft = destX - slotClipLefts[slot]) < 0) {
                                        spanWidth += overLeft;
                                        srcX -= overLeft;
                                        destX = slotClipLefts[slot];
                                    }
                                    int overRight;
                                    if ((overRight = slotClipLefts[slot] + slotClipWidths[slot] - (destX + spanWidth)) < 0) {
                                        spanWidth += overRight;
                                    }
                                    if (spanWidth > 0) {
                                        // After clipping, the span is trimmed again to the image
                                        // width, because only half the span exists in the source
                                        // image.
                                        if (srcX + spanWidth > image.getWidth()) {
                                            spanWidth = image.getWidth() - srcX;
                                        }
                                        if (spanWidth > 0) {
                                            ScreenFlusher.drawRegion(image, srcX, 0, spanWidth, 1, 0, destX, y, 20);
                                        }
                                        // The second half is drawn straight after the first,
                                        // starting at image column 0. Its width is (laneDivisions
                                        // / 2 - rightNarrow) lanes, so right-side narrowing
                                        // shortens it.
                                        ScreenFlusher.drawRegion(image, 0, 0, ((byteValue >> 1) - rightNarrow) * frameWidths[frame], 1, 2, destX + spanWidth, y, 20);
                                    }
                                    y--;
                                    x -= xStep;
                                    width -= widthStep;
                                }
                                // clipY becomes the topmost scanline drawn. Later slices and the
                                // sprites use it as the road's upper limit.
                                clipY = y + 1;
                            } else {
                                // A road narrowed to nothing still moves clipY up to the far edge,
                                // although no rows are drawn.
                                clipY = farY;
                            }
                        }
                    }
                }
            }
        }
        slotClipLefts[first + 9] = clipLeft;
        slotClipWidths[first + 9] = clipWidth;
    }

    // Works out the topmost visible road scanline of the main road without drawing.
    private static void updateClipY() {
        clipY = viewBottom;
        int clipBottom = viewBottom;
        // This is the same scan as drawRoadImages without drawing, so clipY is known before the
        // background is clipped. It reads slotClipWidths as the last draw left them.
        for (int slot = 0; slot < 9; slot++) {
            if (screenWidths[slot] != 0 && screenWidths[slot + 1] != 0 && ScreenFlusher.abs(slotCurves[slot]) < gaugeLength) {
                int segment = slotSegments[slot];
                slotClipBottoms[slot] = clipBottom;
                int nearY = screenYs[slot];
                int farY = screenYs[slot + 1];
                int leftNarrow = segmentFlags[segment] & 3;
                int rightNarrow = segmentFlags[segment] >> 2 & 3;
                if (nearY >= viewTop && farY <= viewBottom) {
                    if (nearY < farY) {
                        if (nearY < clipBottom) {
                            clipBottom = nearY + 1;
                        }
                    } else if (nearY >= farY) {
                        int y = nearY;
                        if (nearY >= clipY) {
                            y = clipY - 1;
                        } else if (y >= viewBottom) {
                            y = viewBottom - 1;
                        }
                        if (farY < viewTop) {
                            farY = viewTop;
                        }
                        if (y >= farY && slotClipWidths[slot] > 0) {
                            if (leftNarrow + rightNarrow < byteValue) {
                                // The empty loop leaves y at farY - 1, so clipY ends up at farY.
                                for (; y >= farY; y--) {}
                                clipY = y + 1;
                            } else {
                                clipY = farY;
                            }
                        }
                    }
                }
            }
        }
    }

    private static void renderScene(boolean skipHud) {
        // branchSlot is set only when buildRoad meets a fork on the main road, so it must be reset
        // on every frame.
        branchSlot = -1;
        // The main road is built first because it decides hasBranch and the branch start values
        // used by the second call.
        buildRoad(true, cameraSegment, cameraCurve, -carDrawZ, -cameraZ, -value265);
        if (hasBranch) {
            buildRoad(false, branchSegment, branchCurve, branchX, branchZ, branchY);
            if (branchSlot != -1) {
                int from = branchSlot + 1;
                int to = branchSlot + 1 + 10;
                // The fork's far edge becomes the branch's far edge. Slices are then projected
                // backwards towards the camera, one slice length per step.
                screenXs[to] = screenXs[from];
                screenYs[to] = screenYs[from];
                screenWidths[to] = screenWidths[from];
                int x = slotXs[from];
                int z = slotZs[from];
                int y = slotYs[from];
                int pitch = cameraPitch;
                // Walk the branch back from the fork towards the camera.
                for (int slot = 10 + branchSlot; slot >= 10; slot--) {
                    int prevX = x - roadHalfWidth;
                    int prevZ = z;
                    int prevY = y;
                    int curve;
                    int dirX = -ScreenFlusher.sin(curve = slotCurves[slot]);
                    int dirZ = ScreenFlusher.cos(pitch);
                    int dirY = ScreenFlusher.sin(pitch);
                    x -= shiftBits(dirX, 12, 10);
                    z -= shiftBits(dirZ, 12, 10);
                    y -= shiftBits(dirY, 12, 10);
                    projectSegment(slot, z, dirZ, x - roadHalfWidth, z, y, prevX, prevZ, prevY);
                    slotXs[slot] = x;
                    slotZs[slot] = z;
                    slotYs[slot] = y;
                    slotDirXs[slot] = dirX;
                    slotDirZs[slot] = dirZ;
                    slotDirYs[slot] = dirY;
                }
            }
        }
        updateClipY();
        // The background is clipped to the area above the far end of the main road. The full
        // screen is restored before the road is drawn.
        drawLineRelative(viewX, viewTop, viewWidth, screenYs[9] - viewTop);
        sprites[backLayer].drawGlyph(ScreenFlusher.graphics, leftPanelX, backX, backY, 0);
        // One extra copy fills the gap on whichever side the layer leaves uncovered, so scrolling
        // wraps around.
        if (backX > 0) {
            sprites[backLayer].drawGlyph(ScreenFlusher.graphics, leftPanelX, backX - backWidth, backY, 0);
        } else if (backX + backWidth < ScreenFlusher.screenWidth()) {
            sprites[backLayer].drawGlyph(ScreenFlusher.graphics, leftPanelX, backX + backWidth, backY, 0);
        }
        sprites[frontLayer].drawGlyph(ScreenFlusher.graphics, frontFrame, frontX, frontY, 0);
        if (frontX > 0) {
            sprites[frontLayer].drawGlyph(ScreenFlusher.graphics, frontFrame, frontX - frontWidth, frontY, 0);
        } else if (frontX + frontWidth < ScreenFlusher.screenWidth()) {
            sprites[frontLayer].drawGlyph(ScreenFlusher.graphics, frontFrame, frontX + frontWidth, frontY, 0);
        }
        setClip(0, 0, ScreenFlusher.screenWidth(), ScreenFlusher.screenHeight());
        // Flat bands for both roads come first, then the textured rows, so the textures sit on
        // top. Cars follow so they cover the road.
        drawRoad(true);
        if (hasBranch) {
            drawRoad(false);
        }
        drawRoadImages(true);
        if (hasBranch) {
            drawRoadImages(false);
        }
        if (stageMode != 3) {
            sortIntoRow(playerHud, true);
            if (hasBranch) {
                sortIntoRow(playerHud, false);
            }
        }
        for (int i = 0; i < carList.length; i++) {
            sortIntoRow(carList[i], true);
            if (hasBranch) {
                sortIntoRow(carList[i], false);
            }
        }
        drawScene(hasBranch);
        if (curDir == 1) {
            drawParticles();
        }
        if (!skipHud) {
            drawMinimapMarkers();
        }
    }

    // Projects one road slice (near point x0/z0/y0, far point x1/z1/y1) to screen coordinates.
    private static void projectSegment(int slot, int depth, int dirZ, int x0, int z0, int y0, int x1, int z1, int y1) {
        // Width and scale start at 0, so a slice that fails the depth tests is skipped by the draw
        // loops.
        screenWidths[slot] = 0;
        slotScales[slot] = 0;
        if (z1 >= 200) {
            // clip the near point to the near plane
            if (z0 < 200) {
                // The near point is moved along the slice to z = 200. For example, z0 100, z1 300,
                // x0 0 and x1 400 give x0 = 400 * 100 / 200 = 200.
                x0 = (x1 - x0) * (200 - z0) / (z1 - z0) + x0;
                y0 = (y1 - y0) * (200 - z0) / (z1 - z0) + y0;
                z0 = 200;
            }
            int scale = ScreenFlusher.toFixed(focalLength) / z0;
            int screenY = baseY - ScreenFlusher.fromFixed(y0 * scale);
            int screenX = centerX + ScreenFlusher.fromFixed(x0 * scale);
            int width;
            // Width is clamped to 25..2800 pixels. A small road keeps its centre: width 15 shifts
            // screenX left by 5. A wide road is shifted by half the excess plus a share that
            // depends on cameraX.
            if ((width = ScreenFlusher.fromFixed((roadHalfWidth << 1) * scale)) < 25) {
                screenX += width - 25 >> 1;
                width = 25;
            } else if (width > 2800) {
                int excess = width - 2800;
                screenX += (excess >> 1) + excess * carDrawZ / (roadHalfWidth << 1);
                width = 2800;
            }
            screenXs[slot] = screenX;
            screenYs[slot] = screenY;
            screenWidths[slot] = width;
        }
        if (z1 >= 150) {
            int distance;
            // A distance of 0 becomes 1 to avoid dividing by zero. rawScales keeps the unclamped
            // value, while slotScales limits the distance to at least 150.
            if ((distance = depth - shiftBits(dirZ, 12, 10)) == 0) {
                distance = 1;
            }
            rawScales[slot] = ScreenFlusher.abs(ScreenFlusher.toFixed(focalLength) / distance);
            if (distance < 150) {
                distance = 150;
            }
            slotScales[slot] = ScreenFlusher.toFixed(focalLength) / distance;
        }
    }

    // Lays out nine road slices ahead of the start segment, following junctions and forks.
    private static void buildRoad(boolean main, int segmentStart, int curveStart, int startX, int startZ, int startY) {
        int lastX = 0;
        int lastZ = 0;
        int lastY = 0;
        int segment = segmentStart;
        int curve = curveStart;
        int pitch = segmentPitches[segment] - cameraPitch;
        int x = startX;
        int z = startZ;
        int y = startY;
        if (main) {
            hasBranch = false;
            // The nine segments behind the camera are searched for a junction that ends there, so
            // a road that merged behind the camera is still drawn. The search stops at the nearest
            // one.
            for (int back = 0; back < 9; back++) {
                int behind;
                if ((behind = segment - back) < 0) {
                    // A single wrap is enough because back is below 9.
                    behind += cycleLength;
                }
                int junction;
                if ((junction = findLinkAltA(behind)) != -1) {
                    hasBranch = true;
                    atBranchStart = behind == readLinkC(junction);
                    walkStrip(startX, startZ, startY, curveStart, segmentStart, readLinkA(junction), cameraPitch, atBranchStart);
                    int branchStart = atBranchStart ? readLinkD(junction) + back : readLinkC(junction) + back;
                    walkStrip(branchX, branchZ, branchY, branchCurve, readLinkA(junction), branchStart, cameraPitch, !atBranchStart);
                    branchSegment = branchStart;
                    // When the camera is on the branch, the two roads swap places, so slots 0-9
                    // always follow the camera's road.
                    if (!atBranchStart) {
                        // the camera is on the branch: swap the two roads
                        segmentStart = segment;
                        curveStart = curve;
                        startX = x;
                        startZ = z;
                        startY = y;
                        segment = branchSegment;
                        curve = branchCurve;
                        pitch = segmentPitches[segment] - cameraPitch;
                        x = branchX;
                        z = branchZ;
                        y = branchY;
                        branchSegment = segmentStart;
                        branchCurve = curveStart;
                        branchX = startX;
                        branchZ = startZ;
                        branchY = startY;
                    }
                    break;
                }
            }
        }
        int offset = ScreenFlusher.fromFixed(player.segmentProgress * ScreenFlusher.sin(pitch));
        // The start height is offset by the player's distance along the slope. An extra slice of
        // slope is added when player.segment differs from cameraSegment.
        if (player.segment != cameraSegment) {
            offset += ScreenFlusher.fromFixed(ScreenFlusher.sin(segmentPitches[cameraSegment] - cameraPitch) << 10);
        }
        int height = y - (offset + cameraHeight);
        int dirZ = 0;
        int first;
        int slot;
        for (slot = first = main ? 0 : 10; slot < first + 9; slot++) {
            rowCounts[slot] = 0;
            slotCurves[slot] = curve;
            int dirX = -ScreenFlusher.sin(curve);
            dirZ = ScreenFlusher.cos(pitch);
            int dirY = ScreenFlusher.sin(pitch);
            slotSegments[slot] = segment;
            slotXs[slot] = x;
            slotZs[slot] = z;
            slotYs[slot] = height;
            slotDirXs[slot] = dirX;
            slotDirZs[slot] = dirZ;
            slotDirYs[slot] = dirY;
            int prevX = x - roadHalfWidth;
            int prevZ = z;
            int prevY = height;
            x += shiftBits(dirX, 12, 10);
            z += shiftBits(dirZ, 12, 10);
            height += shiftBits(dirY, 12, 10);
            lastX = x - roadHalfWidth;
            lastZ = z;
            lastY = height;
            projectSegment(slot, z, dirZ, prevX, prevZ, prevY, lastX, lastZ, lastY);
            int junction;
            if ((junction = findLinkA(segment)) != -1) {
                if (main) {
                    hasBranch = true;
                    branchSegment = segmentStart;
                    branchCurve = curveStart;
                    branchX = startX;
                    branchZ = startZ;
                    branchY = startY;
                }
                if (main) {
                    segment = readLinkC(junction);
                } else {
                    segment = readLinkD(junction);
                }
                segment--;
            } else {
                int fork;
                if ((fork = findLinkB(segment)) != -1) {
                    // A fork counts as a branch only when at least one main slice follows it. This
                    // keeps branchSlot at 7 or less, so renderScene's copy into branchSlot + 11
                    // stays within slot 19.
                    if (main && slot + 1 < 9) {
                        hasBranch = true;
                        atBranchStart = segment == readLinkE(fork);
                        branchSlot = slot;
                        walkStrip(startX, startZ, startY, curveStart, segmentStart, readLinkG(fork), cameraPitch, atBranchStart);
                        int branchStart = atBranchStart ? readLinkF(fork) - slot : readLinkE(fork) - slot;
                        walkStrip(branchX, branchZ, branchY, branchCurve, readLinkG(fork), branchStart, cameraPitch, !atBranchStart);
                        branchSegment = branchStart;
                    }
                    segment = readLinkG(fork);
                    segment--;
                }
            }
            segment = advanceIndex(segment);
            curve += segmentCurves[segment];
            pitch = segmentPitches[segment] - cameraPitch;
        }
        screenWidths[slot] = 0;
        slotScales[slot] = 0;
        // The end edge is projected only when it is far enough away and the road still heads away
        // from the camera. Unlike projectSegment, it has no upper width limit and no scale clamp.
        if (lastZ >= 150 && dirZ > 0) {
            int scale = ScreenFlusher.toFixed(focalLength) / lastZ;
            int screenY = baseY - ScreenFlusher.fromFixed(lastY * scale);
            int screenX = centerX + ScreenFlusher.fromFixed(lastX * scale);
            int width = ScreenFlusher.fromFixed((roadHalfWidth << 1) * scale);
            slotXs[slot] = x;
            slotZs[slot] = z;
            slotYs[slot] = height;
            if (width < 25) {
                screenX += width - 25 >> 1;
                width = 25;
            }
            screenXs[slot] = screenX;
            screenYs[slot] = screenY;
            screenWidths[slot] = width;
            slotScales[slot] = scale;
        }
    }


    private static void updateHeading() {
        // segmentProgress is in 1024ths, so >> 10 takes that share of the segment's curve.
        int target = stepC + (segmentCurves[player.segment] * player.segmentProgress >> 10) - (centerOffset << 1);
        // Java % keeps the dividend's sign, so the angle is -359..359 before scaling.
        frontX = (ScreenFlusher.roundFixed(target) % 360) * cycleB;
        int offsetVal = ScreenFlusher.roundFixed(stepD);
        frontY = headingStart + (offsetVal >> 1 >> 1);
        backX = ScreenFlusher.fromFixed(ScreenFlusher.fixedMul(target << 1, cycleD));
        // These loops bring rankTarget into -cycleC..0. cycleC must be positive, or they never
        // end.
        if (backX > 0) {
            while (backX > 0) {
                backX -= backWidth;
            }
        } else if (backX < -backWidth) {
            while (backX < -backWidth) {
                backX += backWidth;
            }
        }
    }

    private static void checkTriggers() {
        // Modes 1, 2 and 3 never fire triggers.
        if (stageMode != 3 && stageMode != 1 && stageMode != 2) {
            int[] triggers = levelData[curDir][currentIndex];
            int count = levelRowCounts[curDir][currentIndex];
            if (!scoringDisabled && triggers != null) {
                int i = 0;
                while (i < count) {
                    // Each trigger holds five values: lap, segment, speed threshold, unused, fired flag.
                    int typeId = triggers[i * 5 + 0];
                    int posX = triggers[i * 5 + 1];
                    int speed = triggers[i * 5 + 2];
                    int fired = triggers[i * 5 + 4];
                    // The stored threshold passes through speedToKmh before it is compared with
                    // player.speed.
                    if (player.lap == typeId && player.segment == posX && player.speed > speedToKmh(speed) && fired == 0) {
                        // The fired flag is written into levelData itself, so each trigger fires
                        // once until that array is rebuilt.
                        triggers[i * 5 + 4] = 1;
                        addTarget(150);
                        setPendingIndex(14);
                    }
                    i++;
                }
            }
            return;
        }
    }

    private static void sortSprites() {
        int hasInfo = linkTableA != null ? 1 : 0;
        int shift = hasInfo == 0 ? 0 : readLinkE(0) - readLinkC(0);
        int spanWidth = cycleLength - shift;
        int wrapped = hasInfo == 0 || readLinkC(0) >= readLinkD(0) ? 0 : 1;
        int leftBound = hasInfo == 0 ? 0 : readLinkA(0);
        int rightBound = hasInfo == 0 ? 0 : readLinkG(0);
        int i = 0;
        while (i < carList.length) {
            int carType = carList[i].lap;
            int x = carList[i].segment;
            int lane = carList[i].segmentProgress;
            int dir = carList[i].getDirection();
            // Cars past rightBound, and cars between the bounds moving the way wrapped selects,
            // count shift fewer segments, so every position fits the span cycleLength - shift.
            if (hasInfo != 0) {
                if (x > leftBound && x < rightBound) {
                    if (wrapped != 0 && dir > 0 || wrapped == 0 && dir < 0) {
                        x -= shift;
                    }
                } else if (x >= rightBound) {
                    x -= shift;
                }
            }
            // Sort key: lap first, then segment, then progress within the segment.
            int key = (carType * spanWidth + x) * 1024 + lane;
            // Keys stay strictly ordered only while lane is below 1024 and x below spanWidth, and
            // lap * spanWidth * 1024 must fit in an int. Example: lap 2, spanWidth 300, x 15, lane
            // 512 gives (600 + 15) * 1024 + 512 = 630272.
            slotIds[i] = key;
            i++;
        }
        int[] sorted = ScreenFlusher.sortIndices(slotIds);
        int rank = 0;
        // Walks the returned order from its end, so the index sortIndices puts last gets rank 0.
        int k = sorted.length - 1;
        while (k >= 0) {
            int carIndex = sorted[k];
            carList[carIndex].rank = rank;
            rank++;
            k--;
        }
    }

    static int toSeconds(int ms) {
        // toFixed runs before the division by 1000 so the fraction of a second survives.
        return ScreenFlusher.toFixed(ms) / 1000;
    }

    static int speedToKmh(int speed) {
        // Divides by 3.6 in fixed point; 36 gives toFixed(10).
        return (ScreenFlusher.toFixed(speed) * 10) / 36;
    }

    static int kmhToSpeed(int kmh) {
        return ScreenFlusher.fromFixed((kmh * 36) / 10);
    }

    static int lerpClamped(int from, int to, int t) {
        // t is clamped to 0..fixedOne, so the result stays between from and to. Example: from 100,
        // to 200, t = fixedOne / 2 gives 150.
        return from + ScreenFlusher.fixedMul(clampValue(t, 0, ScreenFlusher.fixedOne), to - from);
    }

    private static int clampValue(int value, int min, int max) {
        return ScreenFlusher.min(ScreenFlusher.max(value, min), max);
    }

    private static int toDisplaySpeed(int speed) {
        if (speed == 0) {
            return 0;
        }
        int s;
        // 3.6 and 2.237 are the factors from metres per second to km/h and to mph. The unit label
        // in renderTrackImage picks text 38 or 39 by the same flag. speed * 2237 must stay below
        // 2^31, about 960000.
        if (metric) {
            s = ScreenFlusher.fromFixed((speed * 36) / 10);
        } else {
            s = ScreenFlusher.fromFixed((speed * 2237) / 1000);
        }
        return s;
    }

    private static int shiftToScale(int value, int from) {
        return shiftBits(value, from, 12);
    }

    /**
     * Example: shiftBits(3, 8, 12) = 48. Shifting down is arithmetic, so negatives round toward
     * negative infinity.
     */
    private static int shiftBits(int value, int from, int to) {
        if (to > from) {
            return value << to - from;
        }
        if (to < from) {
            return value >> from - to;
        }
        return value;
    }

    static void startVibration(int duration, int dx, int dy, int total) {
        // A running shake is replaced only by one whose total is at least as large. A duration of
        // 0 or less leaves vibLeft non-positive, so updateVibration never divides by it.
        if (vibLeft <= 0 || vibTotal <= total) {
            vibDuration = duration;
            vibX = dx;
            vibY = dy;
            vibTotal = total;
            vibSign = 1;
            vibLeft = duration;
        }
    }

    private static void stopVibration() {
        vibLeft = 0;
        moveCursor(0, 0);
    }

    private static void updateVibration(int elapsed) {
        if (vibLeft > 0) {
            // Amplitude falls linearly with the time left. Example: duration 200, total 8, 100
            // left gives toFixed(4).
            int amp = ScreenFlusher.toFixed(vibLeft * vibTotal) / vibDuration;
            moveCursor(ScreenFlusher.fromFixed(vibX * amp) * vibSign, ScreenFlusher.fromFixed(vibY * amp) * vibSign);
            // Flipping the sign on each call makes the offset jitter around the rest position.
            vibSign = -vibSign;
            vibLeft -= elapsed;
            if (vibLeft <= 0) {
                // Ending resets the cursor offset so no shake is left in place.
                moveCursor(0, 0);
                return;
            }
        }
    }

    private static void formatTime(int time, boolean forceMinutes, boolean showFraction, boolean showSign) {
        // & binds looser than -, so this masks with fixedOne - 1. Together with >> 12 below, this
        // treats the value as having 12 fractional bits.
        int frac = time & ScreenFlusher.fixedOne - 1;
        int ticks = time >> 12;
        int secs = ScreenFlusher.abs(ticks);
        textBuffer.delete(0, textBuffer.length());
        int minutes = secs / 60;
        if (showSign) {
            // Only a strictly positive time gets '+'; zero shows '-'.
            if (time > 0) {
                textBuffer.append('+');
            } else {
                textBuffer.append('-');
            }
        }
        // Example: 75.5 s formats as 01:15.50, and 15.5 s as 15.50 unless forceMinutes is set.
        if (minutes != 0 || forceMinutes) {
            if (minutes < 10) {
                textBuffer.append('0');
            }
            textBuffer.append(minutes);
            textBuffer.append(':');
        }
        int seconds = secs % 60;
        if (seconds < 10) {
            textBuffer.append('0');
        }
        textBuffer.append(seconds);
        if (showFraction) {
            if (colonSeparator) {
                textBuffer.append(':');
            } else {
                textBuffer.append('.');
            }
            // Truncated, so hundredths stays within 0..99.
            int hundredths = frac * 100 / ScreenFlusher.fixedOne;
            if (hundredths < 10) {
                textBuffer.append('0');
            }
            textBuffer.append(hundredths);
        }
    }

    private static int getPrevLapTime() {
        if (player.lap < 1) {
            return 0;
        }
        // Laps past maxLevel read the final slot, and getPrevPrevLapTime does the same.
        if (player.lap > maxLevel) {
            return raceLapTimes[maxLevel - 1];
        }
        return raceLapTimes[player.lap - 1];
    }

    private static int getPrevPrevLapTime() {
        if (player.lap < 2) {
            return 0;
        }
        if (player.lap > maxLevel) {
            return raceLapTimes[maxLevel - 1];
        }
        return raceLapTimes[player.lap - 2];
    }

    private static void initTrail(int capacity, int start, int x, int y, int width, int height) {
        pathIndices = new int[capacity];
        trailStart = start;
        trailX = x;
        trailY = y;
        trailWidth = width;
        trailHeight = height;
        pathLength = 0;
    }

    private static void loadLevel(int stream) {
        int i;
        ScreenFlusher.openPack("/5");
        ScreenFlusher.selectEntry(stream);
        int mapA = ScreenFlusher.readInt();
        int mapB = ScreenFlusher.readInt();
        bgSprite = sprites[mapA];
        pathSprite = sprites[mapB];
        int groupCount = ScreenFlusher.readInt();
        // groupCount counts ints; stride is the number of four-int items.
        stride = groupCount / 4;
        // A zero count leaves the array from an earlier load in place unless clearLevel ran first.
        if (groupCount > 0) {
            spriteTable = new int[groupCount];
            i = 0;
            // The loops step by 4 and by 3, so groupCount must be a multiple of 4 and segCount a
            // multiple of 3, or the last writes run past the array.
            while (i < groupCount) {
                spriteTable[i + 0] = ScreenFlusher.readInt();
                spriteTable[i + 1] = ScreenFlusher.readInt();
                spriteTable[i + 2] = ScreenFlusher.readInt();
                spriteTable[i + 3] = ScreenFlusher.readInt();
                i += 4;
            }
        }
        int listCount = ScreenFlusher.readInt();
        if (listCount > 0) {
            frameIndices = new int[listCount];
            i = 0;
            while (i < listCount) {
                frameIndices[i + 0] = ScreenFlusher.readInt();
                i++;
            }
        }
        int segCount = ScreenFlusher.readInt();
        if (segCount > 0) {
            // segmentTable is a stride-by-stride grid of three-int cells, read through indexOf3d.
            segmentTable = new int[segCount];
            i = 0;
            while (i < segCount) {
                segmentTable[i + 0] = ScreenFlusher.readInt();
                segmentTable[i + 1] = ScreenFlusher.readInt();
                segmentTable[i + 2] = ScreenFlusher.readInt();
                i += 3;
            }
        }
        int itemCount = ScreenFlusher.readInt();
        if (itemCount > 0) {
            segmentItems = new int[itemCount];
            i = 0;
            while (i < itemCount) {
                segmentItems[i] = ScreenFlusher.readInt();
                i++;
            }
        }
        ScreenFlusher.closePack();
    }

    private static void clearLevel() {
        bgSprite = null;
        pathSprite = null;
        spriteTable = null;
        frameIndices = null;
        segmentTable = null;
        segmentItems = null;
        // pathIndices is dropped as well, so initTrail must run again before toggleSelection or
        // drawMenu.
        pathIndices = null;
    }

    private static int getItemX(int index) {
        return spriteTable[index * 4 + 1];
    }

    private static int getItemY(int index) {
        return spriteTable[index * 4 + 2];
    }

    private static int indexOf3d(int row, int col, int width) {
        // Example: width 5, row 2, col 3 gives 3 * 13 = 39.
        return 3 * (width * row + col);
    }

    /**
     * items holds spriteTable offsets (item * 4), while pathIndices holds item numbers, hence the
     * * 4 below.
     */
    private static void drawMenu(int[] items, int selected) {
        int x0 = trailX;
        int y0 = trailY;
        bgSprite.drawGlyph(ScreenFlusher.graphics, 0, x0, y0, 0);
        int current = items[selected];
        sprites[128].drawGlyph(ScreenFlusher.graphics, spriteTable[current + 3], x0, y0, 0);
        int baseX = x0 + trailWidth;
        int baseY = y0 + trailHeight;
        int k = 0;
        while (k < items.length) {
            int id = items[k];
            pathSprite.drawGlyph(ScreenFlusher.graphics, spriteTable[id + 0], baseX, baseY, 0);
            k++;
        }
        int k2 = 1;
        while (k2 < pathLength) {
            int prev = pathIndices[k2 - 1];
            int curr = pathIndices[k2];
            int idx = indexOf3d(prev, curr, stride);
            // Cell fields 1 and 2 are the start and length of a run in segmentItems, whose values
            // index frameIndices.
            int startIdx = segmentTable[idx + 1];
            int count = segmentTable[idx + 2];
            int m = startIdx;
            while (m < startIdx + count) {
                pathSprite.drawGlyph(ScreenFlusher.graphics, frameIndices[segmentItems[m]], baseX, baseY, 0);
                m++;
            }
            int off = curr * 4;
            int dx = pathSprite.getPartX(spriteTable[off + 0], 0);
            int dy = pathSprite.getPartY(spriteTable[off + 0], 0);
            // Draw order sets the layering: links and frame 13 on each reached item, then frame 10
            // on the start, then frame 11 on the selection on top.
            pathSprite.drawGlyph(ScreenFlusher.graphics, 13, baseX + dx, baseY + dy, 0);
            k2++;
        }
        if (trailStart != -1) {
            int off2 = trailStart * 4;
            int dx2 = pathSprite.getPartX(spriteTable[off2 + 0], 0);
            int dy2 = pathSprite.getPartY(spriteTable[off2 + 0], 0);
            pathSprite.drawGlyph(ScreenFlusher.graphics, 10, baseX + dx2, baseY + dy2, 0);
        }
        int off3 = items[selected];
        int dx3 = pathSprite.getPartX(spriteTable[off3 + 0], 0);
        int dy3 = pathSprite.getPartY(spriteTable[off3 + 0], 0);
        pathSprite.drawGlyph(ScreenFlusher.graphics, 11, baseX + dx3, baseY + dy3, 0);
    }

    private static boolean toggleSelection(int index) {
        // Callers pass a spriteTable offset; dividing by 4 gives the item number kept in the path.
        int value = index / 4;
        int j = 0;
        while (j < pathLength) {
            if (value == pathIndices[j]) {
                // Only the last entry of the path can be taken back.
                if (j == pathLength - 1) {
                    pathLength = j;
                    if (pathLength == 0) {
                        trailStart = -1;
                    }
                }
                // Returns false for any item already in the path, removed or not, so duplicates
                // never enter.
                return false;
            }
            j++;
        }
        if (pathLength >= pathIndices.length) {
            // A full path returns true without adding anything.
            return true;
        }
        if (pathLength == 0) {
            // The first item added becomes trailStart; emptying the path resets it to -1.
            trailStart = value;
        }
        pathIndices[pathLength] = value;
        pathLength++;
        return true;
    }

    private static void initBackground() {
        // backBuffer2 must already exist. The banner starts hidden.
        banner_timer = 0;
        trackWidth = backBuffer2.getWidth();
        trackHeight = backBuffer2.getHeight();
    }

    private static void renderTrackImage() {
        Graphics saved = ScreenFlusher.graphics;
        ScreenFlusher.setGraphics(backBuffer2.getGraphics());
        cameraX = -(screenH / 2 - trackWidth / 2);
        cameraY = -(screenRight - trackHeight);
        // flagAFired is true only during this off-screen render.
        flagAFired = true;
        ScreenFlusher.translate(cameraX, cameraY);
        renderScene(true);
        // Translation is undone before the speed text, which uses backBuffer2's own coordinates.
        // Anchor 36 is BOTTOM | LEFT.
        ScreenFlusher.translate(-cameraX, -cameraY);
        flagAFired = false;
        fonts[1].drawString(backBuffer2.getGraphics(), "" + toDisplaySpeed(player.speed) + " " + ScreenFlusher.getText(metric ? 38 : 39), 0, backBuffer2.getHeight() - 2, 36);
        // Later drawing would go into backBuffer2 without this restore.
        ScreenFlusher.setGraphics(saved);
    }

    private static void tickCountdown(int dt) {
        if (banner_timer > 0) {
            banner_timer -= dt;
        }
    }

    private static void drawBanner() {
        if (banner_timer > 0) {
            int x = 98;
            int y = 40;
            // Slides in horizontally at the start and out upwards at the end.
            if (banner_timer < bannerFade) {
                // banner_timer counts down, so below bannerFade x moves from 98 toward bannerEnd,
                // reaching it at 0.
                x = 98 + ((bannerFade - banner_timer) * (bannerEnd - 98)) / bannerFade;
            } else if (banner_timer > bannerSpan - bannerFade) {
                // While the timer is above bannerSpan - bannerFade, y runs from -102 at bannerSpan
                // down to 40.
                y = 40 - (banner_timer - (bannerSpan - bannerFade)) * 142 / bannerFade;
            }
            ScreenFlusher.setColor(16777215);
            // The frame is 132 wide: 6-pixel sides around the 120-pixel image, a 24-pixel header
            // and a 6-pixel bottom. Anchor 20 is TOP | LEFT.
            ScreenFlusher.fillRect(x, y, 132, 24);
            ScreenFlusher.fillRect(x, y + 24, 6, 96);
            ScreenFlusher.fillRect(x + 120 + 6, y + 24, 6, 96);
            ScreenFlusher.fillRect(x, y + 24 + 96, 132, 6);
            ScreenFlusher.drawImage(backBuffer2, x + 6, y + 24, 20);
            PngSpriteFont label;
            (label = sprites[118]).drawGlyph(ScreenFlusher.graphics, 0, x + (60 - (label.getFrameBoundsWidth(0) >> 1)) + 6, y + (14 - (label.getFrameBoundsHeight(0) >> 1)), 0);
        }
    }

    private static void setPhase2(int phase) {
        switch (phase) {
            case 2: case 3: case 4:
                speedLimitTimer = 1000;
                speedLimitBlend = 160;
                break;
            case 5:
                speedLimitTimer = 700;
                speedLimitBlend = 0;
                break;
        }
        boostTime = phase;
    }

    private static void updatePhase2() throws Exception {
        int item;
        switch (boostTime) {
            case 0:
                roundStartTime = Layout.tick;
                setPhase2(1);
                // Phase 0 runs once and records the start tick. If key 2 is not held,
                // setStage(1) runs as well.
                if (!isKeyDown(2)) {
                    setStage(1);
                    return;
                } else {
                    return;
                }
            case 1:
                if (!isKeyDown(2)) {
                    return;
                } else {
                    setPhase2(2);
                    return;
                }
            case 2: case 3: case 4:
                int remaining;
                if ((remaining = speedLimitTimer - 200) > 0) {
                    // Quadratic ease to 0 over the first 800 of the 1000. Example: timer 600 gives
                    // remaining 400 and 400 * 400 * 160 / 640000 = 40. The last 200 stay at 0.
                    speedLimitBlend = (remaining * remaining * 160) / (800 * 800);
                } else {
                    speedLimitBlend = 0;
                }
                speedLimitTimer -= ScreenFlusher.frameDelta;
                if (speedLimitTimer <= 0) {
                    speedLimitTimer = 0;
                } else {
                    return;
                }
                // While checkUnlock(1) is true the phase stays at timer 0 and is retried on each
                // call.
                if (checkUnlock(1)) {
                    return;
                } else {
                    setPhase2(boostTime + 1);
                    return;
                }
            case 5:
                speedLimitTimer -= ScreenFlusher.frameDelta;
                if (speedLimitTimer <= 0) {
                    speedLimitTimer = 0;
                } else {
                    return;
                }
                if (checkUnlock(1)) {
                    return;
                } else {
                    setPhase2(boostTime + 1);
                    return;
                }
            case 6:
                setPendingIndex(41);
                if (stageMode == 1) {
                    try {
                        int info;
                        if ((item = matchCategory(info = matchTableOffset(stage, -1))) != 1 && lapCount >= 398) {
                            Object tmp = null;
                            String saved = itemNames[0];
                            // Puts the chosen key name in slot 0 and moves the old slot-0 name to
                            // where that key sat, so no name appears twice. textX - 398 must index
                            // itemKeys; any exception just ends this step.
                            itemNames[0] = itemKeys[lapCount - 398];
                            int k = 1;
                            while (k < itemNames.length) {
                                if (itemNames[k].equals(itemNames[0])) {
                                    itemNames[k] = saved;
                                    break;
                                }
                                k++;
                            }
                            return;
                        }
                        return;
                    } catch (Exception x) {
                        return;
                    }
                }
                return;
            default:
                return;
        }
    }

    private static void drawPhase() throws Exception {
        renderScene(false);
        if (boostTime >= 2 && boostTime <= 5) {
            // Frames 14 to 17 belong to phases 2 to 5 and slide from x -40 to 120 as the blend
            // falls.
            sprites[107].drawGlyph(ScreenFlusher.graphics, 14 + (boostTime - 2), 120 - speedLimitBlend, 140, 0);
        }
        tickState(ScreenFlusher.frameDelta);
        drawHud();
    }

    private static void spawnParticle(int index) {
        if (difficulty2 == 1) {
            particleVx[index] = ScreenFlusher.random(-1000, 1000);
            particleVy[index] = ScreenFlusher.random(-300, 4000);
            particleDir[index] = 0;
            // Redrawn until nonzero so every particle drifts sideways.
            while (particleDir[index] == 0) {
                particleDir[index] = (byte) ScreenFlusher.random(-2, 2);
            }
            particleFrames[index] = (byte) ScreenFlusher.random(1, 4);
            particleTypes[index] = (byte) ScreenFlusher.random(0, palette.length - 1);
            return;
        }
        if (difficulty2 == 2) {
            particleVx[index] = ScreenFlusher.random(-800, 800);
            particleVy[index] = ScreenFlusher.random(700, 1400);
            particleDir[index] = 0;
            while (particleDir[index] == 0) {
                particleDir[index] = (byte) ScreenFlusher.random(-3, -1);
            }
            particleFrames[index] = (byte) ScreenFlusher.random(20, 25);
            particleTypes[index] = (byte) ScreenFlusher.random(0, accentPalette.length - 1);
        }
    }

    private static void spawnParticleRow(int row) {
        // Row slots start at ((row + particleRowOffset) * 10) % 225 and span 25, so neighbouring
        // rows share 15 slots. With both values at most 9 the highest slot is 180 + 24 = 204,
        // which the particle arrays must cover. Example: row 9, offset 3 gives slots 120 to 144.
        int base = ((row + particleRowOffset) * 10) % 225;
        int k = 0;
        while (k < 25) {
            // Only the first particleLevel * 25 / 4 slots of a row are live: level 4 gives 25,
            // level 5 gives 31, so all 25.
            if (k < (particleLevel * 25) / 4) {
                spawnParticle(base + k);
            }
            k++;
        }
    }

    private static void updateParticles() {
        if (difficulty2 == 0) {
            return;
        }
        long now;
        // particleSpawnDelay is in seconds, compared against a millisecond clock.
        if ((now = ScreenFlusher.currentTime()) - particleSpawnStamp >= particleSpawnDelay * 1000L) {
            particleLevel = 4;
            if (particleLevel != 0) {
                particleLevel++;
            }
            particleSpawnDelay = ScreenFlusher.random(10, 20);
            particleSpawnStamp = now;
        }
        if (particleLevel == 0) {
            return;
        }
        camIdx = cameraSegment;
        // A new camera index moves every row's slot window by 10 and respawns row 9.
        if (camIdx != lastCamIdx) {
            particleRowOffset++;
            particleRowOffset %= 10;
            lastCamIdx = camIdx;
            spawnParticleRow(9);
        }
        int i = 0;
        while (i < 10) {
            int scale = slotScales[i];
            int baseX = screenXs[i];
            int width = screenWidths[i];
            int base = ((i + particleRowOffset) * 10) % 225;
            int j = 0;
            while (j < 25) {
                int idx = base + j;
                // >> binds looser than +, so the whole sum is shifted right by 12, not only vx *
                // scale; the row centre baseX + width/2 is then added unscaled.
                int screenX = baseX + (width >> 1) + (baseX + roadHalfWidth + laneWidth + particleVx[idx] * scale >> 12);
                if (particleVy[idx] < 0 || screenX < 0 || screenX > ScreenFlusher.screenWidth()) {
                    if (j >= (particleLevel * 25) / 4) {
                        j++;
                        continue;
                    }
                    spawnParticle(idx);
                }
                // In mode 2, sideways drift stops once player.speed exceeds 50. Movement is
                // applied per call, not scaled by frame time.
                if (difficulty2 != 2 || player.speed <= 50) {
                    particleVx[idx] += particleDir[idx] * 5;
                }
                // Vertical speed drops by byteBuffer * 5 per call until vy goes negative and the
                // particle is respawned.
                particleVy[idx] -= particleFrames[idx] * 5;
                j++;
            }
            i++;
        }
    }

    private static void drawParticles() {
        if (difficulty2 == 0) {
            return;
        }
        if (particleLevel == 0) {
            return;
        }
        drawLineRelative(0, 0, ScreenFlusher.screenWidth(), ScreenFlusher.screenHeight());
        int thick = 6;
        int row = 0;
        while (row < 10) {
            // Particle size shrinks by row: 5, 4, 3, 2, 1 pixels for rows 0 to 4, then stays 1.
            if (row < 5 && --thick <= 0) {
                thick = 1;
            }
            drawLineRelative(0, 0, ScreenFlusher.screenWidth(), ScreenFlusher.screenHeight());
            int tileRow = slotSegments[row];
            int col = 0;
            while (col < spanCount) {
                short cell;
                int flag;
                // A tile with top nibble 0x3 and bit 0x400 set stops particle drawing for the
                // whole frame, including rows not yet drawn, because this returns instead of
                // skipping the row.
                if (((cell = spanTiles[tileRow * spanCount + col]) & 0xf000) == 12288 && (flag = (cell & 0x400) != 0 ? 1 : 0) != 0) {
                    return;
                }
                col++;
            }
            int phaseA = slotYs[row];
            int scale = slotScales[row];
            int baseX = screenXs[row];
            int width = screenWidths[row];
            int base = ((row + particleRowOffset) * 10) % 225;
            int j = 0;
            while (j < 25) {
                int idx = base + j;
                // Must match the projection in updateParticles, or particles would be respawned by
                // one position test and drawn by another.
                int px = baseX + (width >> 1) + (baseX + roadHalfWidth + laneWidth + particleVx[idx] * scale >> 12);
                if (particleVy[idx] >= 0 && px >= 0 && px <= ScreenFlusher.screenWidth()) {
                    // Height uses the same scaling: (row base height + particle height + offset) *
                    // scale >> 12, measured up from baseY.
                    int py = baseY - ((phaseA + particleVy[idx] + cameraHeight) * scale >> 12);
                    if (px != baseX + (width >> 1) && py != baseY && px >= 0 && py >= 0 && px <= ScreenFlusher.screenWidth() && py <= ScreenFlusher.screenHeight()) {
                        if (difficulty2 == 1) {
                            ScreenFlusher.setColor(palette[particleTypes[idx]]);
                            ScreenFlusher.fillRect(px, py, thick, thick);
                        } else if (difficulty2 == 2) {
                            ScreenFlusher.setColor(accentPalette[particleTypes[idx]]);
                            ScreenFlusher.drawLine(px, py, px + -thick, py + thick + 2);
                        }
                    }
                }
                j++;
            }
            row++;
        }
    }

    private static void resetState(boolean keepSound) {
        showClockSuffix = false;
        use24HourClock = true;
        padHours = false;
        dateOrder = new int[3];
        dateOrder[0] = 0;
        dateOrder[1] = 1;
        dateOrder[2] = 2;
        currencyAfterAmount = true;
        compactMoney = false;
        compactDistance = false;
        compactCount = false;
        colonSeparator = false;
        // soundOn changes only when keepSound is true: it is set on here and turned off again for
        // mode 0.
        if (keepSound) {
            metric = true;
        }
        // The defaults above are overridden per lastMode; modes 3, 6 to 9 and unknown modes keep
        // them.
        switch (language) {
            case 0:
                showClockSuffix = true;
                use24HourClock = false;
                dateOrder[0] = 1;
                dateOrder[1] = 0;
                dateOrder[2] = 2;
                currencyAfterAmount = false;
                colonSeparator = false;
                if (keepSound) {
                    metric = false;
                    return;
                }
                return;
            case 1:
                showClockSuffix = true;
                return;
            case 2:
                showClockSuffix = false;
                compactMoney = true;
                compactDistance = true;
                compactCount = true;
                colonSeparator = false;
                return;
            case 3:
                return;
            case 4:
                showClockSuffix = true;
                currencyAfterAmount = false;
                compactMoney = true;
                compactDistance = true;
                compactCount = true;
                colonSeparator = false;
                return;
            case 5:
                showClockSuffix = true;
                return;
            case 6:
            case 7:
            case 8:
            case 9:
            default:
                return;
            case 10:
                compactMoney = true;
                compactDistance = true;
                compactCount = true;
                colonSeparator = false;
                return;
            case 11:
                showClockSuffix = false;
                padHours = true;
                colonSeparator = true;
                return;
            case 12:
                padHours = true;
                return;
            case 13:
                showClockSuffix = true;
                compactMoney = true;
                compactDistance = true;
                compactCount = true;
                colonSeparator = false;
                return;
        }
    }
}
