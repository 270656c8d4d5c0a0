import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.lcdui.Graphics;
import java.util.Vector;
import javax.microedition.media.Manager;

/**
 * All state here is static and shared. Each final field except the main menu item list is assigned
 * once, in the static block below.
 *
 * Road renderer state. Slots 0-9 hold the main road and slots 10-19 the branch. In each half, slot
 * first+9 is only the far edge of the ninth slice, so every per-slot array needs at least 20
 * entries.
 *
 * Menu screens: detail panel, dialogs, icon bar, value selector, scrolling ticker,
 * credits and the confirmation menus.
 */
public final class FontBank extends ScreenFlusher implements Renderable {
    static int previousScreen;
    static int currentScreen;
    static int nextScreen;
    static boolean screenChangePending;
    static boolean screenEntryPending;
    static int framesOnScreen;
    static int timeOnScreen;
    static int loadStageFlags;
    static int loadProgress;
    static int loadItemIndex;
    static int loadTotal;
    static int loadingStage;
    static int loadTargetScreen;
    static boolean loadSwitchPending;
    static boolean loadingComplete;
    static String leftSoftkeyText;
    static String rightSoftkeyText;
    static int rightSoftkeyIcon;
    static int leftSoftkeyIcon;
    static int[] savedSelections;
    static int[] itemTypes;
    static int numberedItemTextId;
    static int selectedIndex;
    static int scrollTop;
    static int listItemCount;
    static int listVisibleRows;
    static String[] itemLabels;
    static int listX;
    static int listY;
    static int rowSpacing;
    static int listBound;
    /**
     * Used as the seven item types given to setItems. They are the same values the masked
     * itemTypes are compared with below.
     */
    static final int[] mainMenuItems = {42, 40, 50, 46, 22, 347, 56};
    static final int[] gameMenuLayout;
    // records of 5 ints: name text id, portrait sprite, frame, ticker text id, character id
    static final int[] characterTable;
    static int[] menuItems;
    static int menuCursor;
    static boolean firstRun;
    static int language;
    static boolean soundFlag;
    static int toneDelay;
    public static final int[] colorPalette;
    public static final int[] widthTable;
    static int[] cellStates;
    static long sparkTime;
    static int sparkIndex;
    private static Image[] topBarImages;
    static int gridItemCount;
    static String description;
    static Cursor[] menuCursors;
    static Image itemBoxTile;
    // Product records, 17 ints each: [0] name text id, [1] description text id, [2] product id, [3] sprite index, [15] buy price, [16] sale price
    static final int[] productTable;
    static final int[] productStats;
    static final int[] colorTable;
    static int[] rowOffsets;
    static int[] recordPalettes;
    static Image cardImage;
    // slot drawn in the middle of the carousel; follows selectorIndex once a slide ends
    static int centerIndex;
    static int cardSlideX;
    static int carouselPhase;
    static int animTime;
    static int carouselX;
    static int carouselEndX;
    static int currentRecord;
    static int chosenPalette;
    static Cursor[] paletteArrows;
    static int[] gameMenuHintIds;
    static int panelMode; // 0 hidden, 1 entering, 2 showing, 3 leaving
    static int[] panelTextIds;
    static String panelHintText; // wrapped hint text
    static int panelTextIndex;
    static int panelAchievement;
    static String savedLeftText;
    static String savedRightText;
    static boolean panelShowsPortrait;
    static int panelPortraitFrame;
    static Cursor cursorAnim;
    static int countdownPeriod;
    static int countdown;
    static boolean countdownLoops;
    static final int BLINK_PERIOD;
    static int detailIndex; // currently selected option
    static String selectedOptionText; // wrapped description of the selected option
    static int unseenOptionCount;
    static int scrollY;
    static int descriptionLines;
    static int optionCount;
    static int[] detailData;
    static String[] detailStrings;
    static int pageCount;
    static int targetIndex;
    static String dialogTitle;
    static int titleOffset;
    static int bodyOffset;
    static String[] dialogMessages;
    static int messageIndex;
    static int titleIcon;
    static final int[] gameMenuMessageIds;
    static final int[] gameMenuBarEntries;
    static int[] barEntries;
    static int barX;
    static boolean barFocused;
    static PngSpriteFont arrowSprite;
    static int arrowFrameBase;
    static int arrowX;
    static Cursor barCursor;
    static int[] barStates;
    static int blinkTimer;
    static boolean blinkOn;
    static int selectorIndex;
    static int selectorCount;
    static String tickerText;
    static int tickerWidth;
    static int tickerSpeed;
    static int tickerPosition;
    static int tickerGap;
    static final int defaultTickerSpeed;
    static int creditsY;
    static int creditsLine;
    static String versionText;
    static final int[] confirmItems;
    static final int[] yesNoItems;
    static boolean fontLoaded;
    static int introFrames;
    static Player musicPlayer;
    static int introTick;
    static Cursor splashCursor;
    static int splashFrameCount;
    static int splashFrame;
    static String pendingUrl;
    static Image lastImage;
    static int[] phaseDurations;
    static int[] capacityTable;
    static int[] rewardChoices;
    static int phaseTimer;
    static int slidePhase;
    static int stageReward;
    static int titleReward;
    static int[] summaryLineOffsets;
    static String[] resultLines;
    static int rewardAmount;
    static int rankFrame;
    static String loadingText;
    static short[] loadingTextLines;
    static String loadingHint;
    static String pressKeyText;
    static String loadingFooter;
    static String loadingTitle;
    static PngSpriteFont loadingFont;
    static PngSpriteFont progressBar;
    static PngSpriteFont loadingBanner;
    static PngSpriteFont loadingLogo;
    // 10 ints per item
    static final int[] eventTable;
    static final int[] eventTableOffsets;
    static int selectedCategory;
    static int catalogState;
    static int[] unlockedCatalogItems;
    static int splashTimer;
    static PngSpriteFont mainFont;
    static PngSpriteFont splashLogo;
    static String splashTopText;
    static String splashBottomText;
    static String chapterTitle;
    static String chapterText;
    static short[] chapterTextLines;
    static PngSpriteFont introImage;
    static int introStage;
    static int introTimer;
    static int lineLength;
    static int revealHeight;
    static int textOffset;
    static int textAreaHeight;
    static int textTop;
    static final int moneyStepBase;
    static int[] shopProducts;
    static int[] ownedProducts;
    static int shopState;
    static String descriptionText;
    static int descriptionScroll;
    static int descriptionLineCount;
    static int displayedMoney;
    static int targetMoney;
    static int moneyStep;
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
    static final int[] toggleItems;
    static int portraitSlideX;
    static int portraitSlideTime;
    static int portraitSlideMode;
    static int previousCharacter;
    static int[] characterRows;
    static int completionPercent;
    static int afterMovePhase;
    static Image nameBarImage;
    static int[] menuEntries;
    static String statusText;
    static PngSpriteFont frameOverlay;
    static int startScreenStep;
    static int actionCountdown;
    static Cursor cursor;
    static boolean autoPlayEnabled;
    static int statusLineIndex;
    static String cheatMessage;
    static final int[] optionItems;
    static final int[] helpPageTexts;
    static int helpPageIndex;
    static String helpPageBody;
    static short[] helpPageLines;
    static final int[] profileFieldKinds;
    static int profileAppearance;
    static String profileName;
    static int profileVariant;
    static int profileColour;
    static String nameBeforeEdit;
    static int valueBeforeEdit;
    static boolean editingField;
    static boolean isInputMode;
    static Cursor fieldMarkerTop;
    static Cursor fieldMarkerBase;
    static int variantGridState;
    static int fadeTimer;
    static int fadeBarWidth;
    static int fadeBarHeight;
    static final int fadeDuration;
    private static final int inputDelay;
    private static final int caretBlinkPeriod;
    static int inputTimer;
    static boolean isNumericInput;
    static StringBuffer inputBuffer;
    static int lastCharGroup;
    static int tapIndex;
    static char[][] charGroups;
    static final int[] bonusTableA;
    static final int[] bonusTableB;
    static final int[] resultPhaseDurations;
    static final int reputationBarRange;
    static int scorePhase;
    static int resultsSectionMask;
    static int phaseTimeLeft;
    static int playerRank;
    static int driftPoints;
    static int airPoints;
    static int overtakePoints;
    static int topSpeedPoints;
    static int penaltyPoints;
    static String headerText;
    static String resultsSubtitle;
    static int startingMoney;
    static int phaseBaseScore;
    static int phaseEndScore;
    static int phaseScore;
    static int[] slotScores;
    static int[] slotRecorded;
    static int reputationBefore;
    static int reputationShown;
    static int reputationAfter;
    static Image panelImage;
    static int[] rewardLineKinds;
    static int[] rewardLineIds;
    static int rewardLineCount;
    static boolean bonusPending;
    static int bonusTimer;
    static int savedChallengeState;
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
    static final int curveDrawLimit;
    static int[][] triangleVertices;
    static int lastTimeMillis;
    static final int speedLineMinSpeed;
    static int[][] speedLines;
    static int speedLineOffsetX;
    static final int[] raceSoundIds;
    static boolean loadSimulationActive;
    private static String[] carNames;
    private static String[] orderedCarNames;
    static final int[] frameDelayTable;
    static final int bannerSpan;
    static final int bannerFade;
    static final int steepCurveThreshold;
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
    static final int halfWidthFixed;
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
    static final int snapshotDuration;
    static final int timeoutB;
    static final int screenWidthPx;
    static final int screenHeightPx;
    static final int screenBottom;
    static final int bannerEnd;
    static final int centerX;
    static final int[] ranges;
    static boolean keepAllLevelTables;
    static String menuScreenTitle;
    static String detailMessage;
    static short[] detailLines;
    static int[] menuOptions;
    static int optionsX;
    static int optionsY;
    static int[] bannerHeights;
    static boolean bannerResetPending;
    static int roundTimer;
    static int bannerTimer;
    static int[][] lapCountTable;
    static int[] rankSortKeys;
    public static StringBuffer textBuffer;
    static int[] spriteTable;
    static int[] frameIndices;
    static int[] segmentTable;
    static int[] segmentItems;
    static int[] pathIndices;
    static int mapItemCount;
    static int pathLength;
    static int trailStart;
    static int trailX;
    static int trailY;
    static int trailWidth;
    static int trailHeight;
    static PngSpriteFont bgSprite;
    static PngSpriteFont pathSprite;
    static boolean trackImagePass;
    static int cameraX;
    static int cameraY;
    static int startCountdownOffset;
    static int startCountdownTimer;
    static final int[] particlePalette;
    static final int[] accentPalette;
    static int[] particleVx;
    static int[] particleVy;
    static byte[] particleTypes;
    static byte[] particleDir;
    static byte[] particleFrames;
    static int camIdx;
    static int lastCamIdx;
    static int particleRowOffset;
    static int particleStyle;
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
    static int unlockedCars;
    static int unlockedTracks;
    static int[] recordSlots;
    static String quickRaceName;
    static int hudMode;
    static int hudElements;
    static int savedHudElements;
    static int hudLastSegment;
    static int transitionLeft;
    static int hudSlideX;
    static int hudSlideY;
    static int hudStage;
    static boolean paused2;
    static int previousRank;
    static int topSpeedTime;
    static int lastDriftSegment;
    static int driftStreak;
    static int driftSegmentTotal;
    static int lastAirSegment;
    static int airStreak;
    static final int topSpeedDelay;
    static final int fastThreshold;
    static int messagePriority;
    static int messageTimer;
    static int pendingAmount;
    static int messageOffset;
    static int messageType;
    static String messageText;
    static boolean carHitPenaltyPending;
    static final int minFillRate;
    static final int maxFillRate;
    static final int minDrainRate;
    static final int maxDrainRate;
    static final int barSpeedThreshold;
    static int gaugeShownFill;
    static int gaugeFill;
    static int gaugeWidth;
    static int gaugeHeight;
    static int gaugeFillStep;
    static int gaugeDrainStep;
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
    static boolean barFrozen;
    static boolean barVisible;
    static boolean statusFrameHeld;
    static int statusFrameTimer;
    static int statusFrame;
    static int textState;
    static int textDelay;
    static int textKind;
    static boolean textRepeat;
    static String textContent;
    static short[] textLineBreaks;
    static int textFirstLine;
    static Cursor textCursor;
    static int phaseDistance;
    static int phaseState;
    static int phaseWipeTimer;
    static int panelKind;
    static int panelFrame;
    static int panelState;
    static boolean panelOpen;
    static Cursor panelAnim;
    static int scoreShown;
    static int scoreRollStart;
    static int scoreTarget;
    static int scoreRollElapsed;
    static boolean scoreRising;
    static int noticeTextId;
    static int noticeTimeLeft;
    static int noticeCloseFrame;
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
    static PngSpriteFont[] textureSprites;
    static Image darkStrip;
    static Image lightStrip;
    static PngSpriteFont hudFont;
    static String promptText;
    static boolean needsRedraw;
    static int focalLength;
    static int eyeHeight;
    static int opponent;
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
    static int defaultEyeHeight;
    static int cameraDistance;
    static int lapTotal;
    static int trackId;
    static int cameraOffset;
    static String resultTitle;
    static int opponentInfoFrame;
    static int[] modelParams;
    static int[] stripPixels;
    static Image[] sourceImages;
    static int fogNear;
    //color to fog with
    static int fogColor;
    //depth where fogging starts
    static int fadeStart;
    static Image[][] imageSets;
    static int roadHalfWidth;
    static int spanDepth;
    static int tintColor;
    static byte roadLaneCount;
    static short[] frameWidths;
    static int laneWidth;
    static int firstLaneX;
    static int cycleLength;
    static int spanCount;
    static int raceLength;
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
    static int trackLayoutIndex;
    static int[][][] layoutParams;
    static int[][][] layerB;
    static int[][] layerBCounts;
    static int[][][] trackCheckpoints;
    static int[][] trackCheckpointCounts;
    static int[][][] speedTriggers;
    static int[][] speedTriggerCounts;
    static int snapshotTimer;
    static Image snapshotImage;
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
    static int frontDegreeWidth;
    static int backLayer;
    static int backPalette;
    static int backFrame;
    static int backX;
    static int backY;
    static int backWidth;
    static int backScrollScale;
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
    static boolean steepSection;
    static boolean specialRules;
    static boolean blockedFlag;
    static int matchKind;
    static int[] goalTargets;
    static int opponentSpeaker;
    static int opponentSpeech;
    static int matchLength;
    static int matchDifficulty;
    static int matchOption;
    static int goalIndex;
    static int modeCounter;
    static String hintText;
    static String followUpText;
    static String modeMessage;
    static int modeDoneTimer;
    static int targetTopSpeed;
    static int topSpeedReached;
    static int requiredCount;
    static boolean playerBraking;
    static int checkpointCursor;
    static int nitroCounter;
    static int brakeCounter;
    static int goalCount;
    static int goalValue;
    static int seriesStep;
    static int[] stageOrder;
    static String[] levelNames;
    static int lastSelected;
    static int[] lastPositions;
    static int[] bestPositions;
    static boolean roundStarted;
    static int tickTime;
    static int barRatio;
    static boolean[] spriteLoadFlags;
    static boolean[] textureLoadFlags;
    static int[] pixelBuffer;
    static int[][][] spriteFrameData;
    static int[][] texturePixels;
    static PngSpriteFont tileSprite;
    static int[] triangleCoords;
    static int[] clippedCoords;
    static int[] triangleFlags;
    static int[] lastTriangleCoords;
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
    static int resumeIndex;
    static int raceMode;
    static int lastRank;
    static int raceTickCount;
    static long modeTimestamp;
    static boolean hasSave;
    static boolean metric;
    static int viewOffsetX;
    static int viewOffsetY;
    static int clipX;
    static int clipTop;
    static int viewWidth;
    static int clipHeight;
    static int viewBottom;
    static int viewTop;
    static int viewX;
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
    static int lapTimeShowTime;
    static boolean lapTimeBlinkOn;
    static int lapTimeBlinkTimer;
    static int targetLapTime;
    static int lapTimeDelta;
    static int stageMode;
    static int challengerId;
    static int dialogStep;
    static boolean adaptiveFlag;
    static boolean raceAssetsLoaded;
    static boolean skipMatchSpeech;
    static Image iconImage;
    static final int[] unlockAllKeys;
    static final int[] menuCheatKeys;
    /** Key sequence that unlocks the cheat keys on the game screen. */
    static final int[] gameCheatKeys;
    static int cheatProgress;
    static boolean cheatEnabled;


    // Clears the current selection and its pending flag.
    private static void resetScreenState() {
        // After a reset both indices hold -1, so a reader must check for -1 before using either as
        // an array index. screenEntryPending ends up true, not false.
        previousScreen = -1;
        nextScreen = -1;
        screenChangePending = false;
        screenEntryPending = true;
        framesOnScreen = 0;
        timeOnScreen = 0;
    }

    // Stores an index and marks it as pending.
    private static void setPendingIndex(int index) {
        // Writes the field that resetScreenState sets to -1 and leaves previousScreen alone. In this class
        // only this method sets screenChangePending to true.
        nextScreen = index;
        screenChangePending = true;
    }

    static {
        gameMenuLayout = new int[]{4, 37, 256, 71, 262, 1, 6, 147, 44, 149, 2, 65, 170, 104, 188, 5, 74, 69, 122, 128, 3, 122, 188, 157, 190, 6, 193, 88, 215, 166};
        // Several slots hold -1, so a value taken from here needs a check before it is used as an
        // index.
        characterTable = new int[]{244, 131, 0, 254, 4, 245, 132, 2, 255, 8, 248, 134, 3, 258, 0, 249, 135, 1, 259, 1, 246, 133, 4, 256, 7, 251, -1, 0, 261, -1, 250, -1, 6, 260, -1, 247, -1, 5, 257, -1};
        colorPalette = new int[]{312, 313, 314, 315, 316, 317, 318};
        widthTable = new int[]{319, 320, 321, 322, 323, 324, 325, 326, 327, 328};
        // Values form runs of 17, so adding or removing one value shifts every later run.
        productTable = new int[]{424, 450, 17, 23, -1, 24, -1, 25, 26, 511, 36, 0, 3, 4, 3, 200000, 150000, 449, 475, 24, 51, -1, 52, -1, 53, 54, 255, 9, 0, 3, 4, 3, 150000, 125000, 426, 452, 23, 19, -1, 20, -1, 21, 22, 111, 0, 2, 4, 4, 4, -1, 100000, 430, 455, 8, 39, -1, 40, -1, 41, 42, 63, 54, 2, 5, 3, 5, 50000, 40000, 427, 453, 14, 43, -1, 44, -1, 45, 46, 63, 63, 1, 4, 3, 4, 80000, 60000, 428, 454, -1, -1, -1, -1, -1, -1, -1, 29, 45, 1, 3, 5, 4, -1, 900000, 425, 451, 11, 27, 71, 28, 89, 29, 30, 29, 27, 0, 3, 4, 3, -1, 700000, 448, 474, 25, 27, 72, 28, 90, 91, 94, 6, 27, 0, 3, 5, 3, -1, 950000, 431, 456, 12, 31, -1, 32, -1, 33, 34, 1, 18, 0, 3, 5, 3, -1, 550000, 432, 457, -1, -1, -1, -1, -1, -1, -1, 15, 72, 0, 3, 5, 3, 300000, 200000, 433, 459, 0, 39, 55, 40, 73, 41, 42, 63, 54, 2, 5, 3, 5, 50000, 40000, 434, 460, 1, 39, 56, 40, 74, 41, 42, 63, 54, 2, 5, 3, 5, 25000, 15000, 435, 461, 4, 39, 58, 40, 76, 41, 42, 63, 54, 2, 5, 3, 5, 40000, 30000, 436, 462, 5, 39, 59, 40, 77, 41, 42, 63, 54, 2, 5, 3, 5, 25000, 20000, 437, 463, 6, 39, 60, 40, 78, 41, 42, 63, 54, 2, 5, 3, 5, 40000, 30000, 438, 464, 7, 39, 61, 40, 79, 41, 42, 63, 54, 2, 5, 3, 5, 50000, 40000, 429, 458, -1, -1, -1, -1, -1, -1, -1, 17, 45, 1, 3, 5, 4, -1, 500000, 439, 465, 9, 43, 62, 44, 80, 92, 46, 63, 63, 1, 4, 4, 4, 60000, 50000, 440, 466, 15, 43, 64, 44, 82, 45, 95, 51, 63, 1, 4, 3, 4, 85000, 65000, 441, 467, 16, 43, 65, 44, 83, 45, 46, 63, 63, 1, 4, 3, 4, 82000, 62000, 442, 468, 13, 31, 63, 32, 81, 33, 97, 1, 18, 0, 3, 5, 3, -1, 750000, 443, 469, 18, 23, 66, 24, 84, 25, 26, 423, 36, 1, 3, 4, 3, 200000, 150000, 445, 471, 19, 23, 67, 24, 85, 25, 96, 511, 36, 0, 3, 4, 3, 250000, 175000, 444, 470, 20, 23, 68, 24, 86, 25, 26, 511, 36, 0, 3, 4, 3, 200000, 150000, 446, 472, 21, 19, 69, 20, 87, 93, 22, 119, 0, 2, 4, 3, 5, -1, 125000, 447, 473, 22, 19, 70, 20, 88, 21, 22, 119, 0, 1, 3, 5, 4, -1, 150000};
        // Values form runs of 6, and the third value of a run can be negative.
        productStats = new int[]{2004, 1350, -315, 4307, 40, 6, 2008, 1630, 310, 4297, 40, 7, 1984, 1506, 290, 4943, 58, 5, 1985, 1273, 263, 3185, 64, 5, 1994, 1350, 295, 3495, 47, 6, 1962, 880, 260, 2953, 62, 5, 2002, 1255, 350, 5998, 36, 6, 2007, 1155, -360, 5998, 33, 6, 1987, 1100, 324, 2936, 41, 5, 2006, 1580, 330, 5999, 37, 6, 1980, 1232, 215, 1990, 72, 5, 1980, 1254, 215, 1990, 72, 5, 1980, 1286, 240, 2927, 70, 5, 1977, 1090, 252, 2927, 68, 5, 1980, 1297, 240, 2927, 70, 5, 1985, 1263, 263, 3186, 64, 5, 1965, 980, 282, 3285, 60, 5, 1993, 1370, 280, 3404, 54, 5, 1995, 1355, -295, 3495, 46, 6, 1994, 1350, 295, 3495, 47, 6, 1989, 1040, 367, 2936, 34, 5, 2006, 1225, -315, 4307, 39, 6, 2007, 1250, 320, 4307, 38, 6, 2006, 1100, -315, 3996, 36, 6, 1994, 1455, 315, 4943, 47, 5, 1991, 1473, 314, 4943, 48, 5};
        // Nine runs of nine values, each starting with 11141120 and padded at the end with zeros.
        // Every value fits in 24 bits (at most 16777215).
        colorTable = new int[]{11141120, 0, 2171301, 6528239, 12632256, 16777215, 16776960, 0, 0, 11141120, 0, 2171301, 6528239, 12632256, 16714250, 16777215, 16776960, 0, 11141120, 0, 0, 0, 0, 0, 0, 0, 0, 11141120, 16714250, 0, 16777215, 16776960, 0, 0, 0, 0, 11141120, 0, 2171301, 6528239, 16384, 12632256, 16714250, 16777215, 16776960, 11141120, 0, 16384, 16777215, 16776960, 0, 0, 0, 0, 11141120, 0, 2171301, 6528239, 16777215, 16776960, 0, 0, 0, 11141120, 0, 2171301, 12632256, 16777215, 16776960, 0, 0, 0, 11141120, 0, 16777215, 16776960, 0, 0, 0, 0, 0};
        gameMenuHintIds = new int[]{369};
        BLINK_PERIOD = toSeconds(500);
        gameMenuMessageIds = new int[]{72, 71, 75, 74, 73, 141};
        // Values form pairs, such as 0 with 79 and 2 with 78.
        gameMenuBarEntries = new int[]{0, 79, 2, 78, 1, 82, 4, 81, 6, 80, 5, 83};
        defaultTickerSpeed = ScreenFlusher.fixedOne * 2;
        confirmItems = new int[]{7, 6};
        yesNoItems = new int[]{17, 18};
        introFrames = 10;
        musicPlayer = null;
        introTick = 0;
        pendingUrl = "http://wap.portal.example";
        lastImage = null;
        phaseDurations = new int[]{1200, 800, 800, 800, 1000, 400, 1000};
        capacityTable = new int[]{870, 900, 960};
        rewardChoices = new int[]{480, 540, 600};
        stageReward = 120;
        titleReward = 60;
        // Values form runs of 10. The first value of each run goes 0, then 1s, then 2s.
        eventTable = new int[]{0, 398, 0, 25, 1, 246, -1, 0, 0, 0, 1, 389, 8, 25, 0, 245, 414, 3, 30, 0, 1, 390, 9, 22, 4, 248, 413, 3, 20, 0, 1, 391, 5, 27, 3, 249, 415, 0, 40, 0, 1, 392, 7, 27, 1, 246, 416, 1, 60, 0, 1, 397, 1, 55, 0, 245, 420, 1, 70, 0, 2, 398, 3, 25, 0, 245, 417, 1, 70, 0, 2, 399, 6, 27, 4, 248, 418, 1, 70, 0, 2, 400, 4, 22, 3, 249, 419, 1, 70, 0, 2, 401, 2, 25, 1, 246, 420, 1, 70, 0, 2, 393, 10, 22, 0, 245, 417, 1, 70, 0, 2, 396, 10, 35, 4, 248, 422, 1, 70, 0, 2, 395, 10, 30, 3, 249, 423, 1, 70, 0, 2, 394, 10, 25, 1, 246, 421, 1, 70, 0};
        eventTableOffsets = new int[]{0, 60, 80, 90};
        moneyStepBase = ScreenFlusher.toFixed(53);
        pauseMenuItems = new int[]{1, 2, 3, 7, 9};
        toggleItems = new int[]{4, 5};
        optionItems = new int[]{15, 16, 18, 17};
        helpPageTexts = new int[]{489, 488, 491, 490, 493, 492, 495, 494, 497, 496, 499, 498, 501, 500, 503, 502, 505, 504, 507, 506, 509, 508, 511, 510, 513, 512, 515, 514, 521, 522, 516, 517, 516, 518, 516, 519, 516, 520};
        profileFieldKinds = new int[]{2, 1, 4, 3};
        fadeDuration = toSeconds(500);
        inputDelay = toSeconds(3500);
        caretBlinkPeriod = toSeconds(500);
        charGroups = new char[][]{{'.', ',', '-'}, {'a', 'b', 'c'}, {'d', 'e', 'f'}, {'g', 'h', 'i'}, {'j', 'k', 'l'}, {'m', 'n', 'o'}, {'p', 'q', 'r', 's'}, {'t', 'u', 'v'}, {'w', 'x', 'y', 'z'}};
        bonusTableA = new int[]{5000, 3000, 1000};
        // Each entry is ten times the matching bonusTableA entry, e.g. 5000 becomes 50000.
        bonusTableB = new int[]{50000, 30000, 10000};
        resultPhaseDurations = new int[]{500, 500, 500, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 500, 500, 750, 500, 500, 500};
        reputationBarRange = ScreenFlusher.toFixed(10);
        curveDrawLimit = ScreenFlusher.scaled(120);
        speedLineMinSpeed = fromKmh(210);
        raceSoundIds = new int[]{0, 1, -1, 3, -1};
        loadSimulationActive = false;
        // Every entry is a multiple of 9, from 9 up to 72.
        frameDelayTable = new int[]{18, 18, 9, 9, 18, 18, 18, 18, 18, 54, 27, 36, 45, 45, 54, 54, 54, 63, 63, 63, 63, 72, 72, 72, 27, 36};
        bannerSpan = 16384;
        // bannerSpan above is four times this value (16384 = 4 × 4096).
        bannerFade = 4096;
        steepCurveThreshold = ScreenFlusher.scaled(40);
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
        halfWidthFixed = ScreenFlusher.toFixed(ScreenFlusher.baseSize) / (ScreenFlusher.baseDivisor << 1);
        boxWidth = fromKmh(120);
        boxHeight = fromKmh(140);
        listWidth = fromKmh(300);
        listHeight = fromKmh(120);
        headerHeight = fromKmh(240);
        cellWidth = fromKmh(80);
        cellHeight = fromKmh(110);
        labelWidth = fromKmh(100);
        labelHeight = fromKmh(100);
        themeColors = new int[][]{{10649185, 12226669, 23}, {3685657, 5330215, 24}, {5263440, 4210752, 22}};
        barHeight2 = ScreenFlusher.scaled(19);
        barWidth2 = ScreenFlusher.scaled(10);
        tickCount = ScreenFlusher.scaled(5);
        lineWidth = ScreenFlusher.scaled(1);
        // Values form runs of three that each start with 100. The other two in a run always add up
        // to 182 (99+83, 97+85, up to 87+95).
        weightsW = new int[]{100, 99, 83, 100, 97, 85, 100, 95, 87, 100, 93, 89, 100, 91, 91, 100, 89, 93, 100, 87, 95};
        snapshotDuration = toSeconds(1000);
        timeoutB = toSeconds(8000);
        screenWidthPx = SCREEN_WIDTH;
        screenHeightPx = 320;
        // With the literals above, screenBottom is 320, bannerEnd is 240 and centerX is 120, which
        // is half of screenWidthPx.
        screenBottom = 0 + screenHeightPx;
        bannerEnd = 0 + screenWidthPx;
        centerX = 0 + screenWidthPx / 2;
        ranges = new int[]{toSeconds(400), toSeconds(300), toSeconds(200)};
        keepAllLevelTables = false;
        particlePalette = new int[]{16777215, 13434879, 10092543};
        accentPalette = new int[]{13619151, 9408399, 12566463};
        particleStyle = 1;
        // This is unit plus half of unit, about 1.5 × unit. The shift drops the half for an odd
        // unit, so unit 5 gives 7. PULSE_RATE below uses the same formula.
        PULSE_HIGH = ScreenFlusher.fixedOne + (ScreenFlusher.fixedOne >> 1);
        PULSE_LOW = ScreenFlusher.fixedOne;
        PULSE_RATE = ScreenFlusher.fixedOne + (ScreenFlusher.fixedOne >> 1);
        debugEnabled = false;
        // This is gameMenuMessageIds with 70 in front, so the two must be kept in step.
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
        topSpeedDelay = toSeconds(2000);
        fastThreshold = fromKmh(200);
        minFillRate = ScreenFlusher.toFixed(5);
        maxFillRate = ScreenFlusher.toFixed(10);
        minDrainRate = ScreenFlusher.toFixed(24);
        maxDrainRate = ScreenFlusher.toFixed(32);
        barSpeedThreshold = fromKmh(260);
        barMax = ScreenFlusher.toFixed(2);
        hasSave = true;
        metric = true;
        // unlockAllKeys, menuCheatKeys and gameCheatKeys hold the same five values. Only the order of the first four
        // differs, and 16 is last in each.
        unlockAllKeys = new int[]{7, 9, 13, 15, 16};
        menuCheatKeys = new int[]{15, 13, 9, 7, 16};
        gameCheatKeys = new int[]{9, 7, 15, 13, 16};
    }


    /**
     * Sends a phase to the handler of the current screen (currentScreen). update passes 0 to 3, onStop
     * passes 4 and onStart passes 5. Indexes with no case (0, 2, 4, 17, 47 and others) do nothing.
     */
    private static void runCurrentScreen(int phase) throws Exception {
        switch (currentScreen) {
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
                leaveRaceConfirmScreen(phase);
                return;
            case 11:
                championshipConfirmScreen(phase);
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
                runMainMenu(phase);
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
                updatePagedTextScreen(phase);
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
                postRaceMenuScreen(phase);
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
                championshipPickScreen(phase);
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
        if (screenEntryPending) {
            toneDelay = 0;
            screenEntryPending = false;
            framesOnScreen = 0;
            timeOnScreen = 0;
            runCurrentScreen(0);
        }
        // While holdDelayedTone is set, toneDelay is forced to 2000 on every frame, after the reset to
        // 0 on entry.
        if (ScreenFlusher.holdDelayedTone) {
            toneDelay = 2000;
        }
        runCurrentScreen(1);
        ScreenFlusher.setClip(0, 0, ScreenFlusher.screenWidth(), ScreenFlusher.screenHeight());
        runCurrentScreen(2);
        // The switch takes effect here. previousScreen keeps the screen being left, nextScreen goes back
        // to -1, and screenEntryPending makes the next frame run phase 0 for the new screen.
        if (screenChangePending) {
            runCurrentScreen(3);
            screenChangePending = false;
            screenEntryPending = true;
            previousScreen = currentScreen;
            currentScreen = nextScreen;
            nextScreen = -1;
        }
        // Drawn after phase 2, so the banner and bottom message sit on top of whatever the screen
        // drew.
        paintMessages(ScreenFlusher.graphics);
        framesOnScreen++;
        // timeOnScreen adds up frameDelta since the screen was entered, while framesOnScreen counts
        // frames. Both are reset on entry.
        timeOnScreen += ScreenFlusher.frameDelta;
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
     * loadFlags is a set of stage flags that are timed one after another. Example: 3 gives 7 ticks
     * of stage 1 followed by 32 ticks of stage 2.
     */
    private static void startLoading(int loadFlags) {
        loadingComplete = false;
        loadSwitchPending = true;
        loadProgress = 0;
        loadItemIndex = 0;
        loadStageFlags = loadFlags;
        loadTotal = durationOf(loadStageFlags);
    }

    private static void setLoadTarget(int loadFlags, int targetScreen) {
        loadingStage = loadFlags;
        loadTargetScreen = targetScreen;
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
     * Switches to the screen stored by setLoadTarget at most once per sequence: loadSwitchPending is cleared
     * here and set again only by startLoading.
     */
    private static boolean consumePending() {
        if (loadSwitchPending && loadingComplete) {
            setPendingIndex(loadTargetScreen);
            loadSwitchPending = false;
            loadTargetScreen = -1;
            return true;
        }
        return false;
    }

    /**
     * Runs one tick of the timed sequence set up by startLoading. The effect is picked from every
     * flag still set, checking 2, then 8, then 4, while time is spent on the lowest flag first.
     * Example: loadStageFlags 5 calls loadStage on all 22 ticks, 7 while bit 1 is timed and 15 while
     * bit 4 is timed, and then sets loadingComplete.
     */
    private static void tickLoading() throws Exception {
        if ((loadStageFlags & 2) != 0) {
            loadStep(false);
        } else if ((loadStageFlags & 8) != 0) {
            loadStep(true);
        } else if ((loadStageFlags & 4) != 0) {
           loadStage();
        }
        // Only bits 1, 2, 4 and 8 are ever cleared, and a value holding only other bits times 0.
        // So loadingComplete is reached only when loadStageFlags holds nothing but those four bits.
        if (!loadingComplete) {
            loadProgress++;
            if (loadProgress >= loadTotal) {
                // clear the lowest flag still set, then time the next one
                if ((loadStageFlags & 1) != 0) {
                    loadStageFlags &= ~1;
                } else if ((loadStageFlags & 2) != 0) {
                    loadStageFlags &= ~2;
                } else if ((loadStageFlags & 4) != 0) {
                    loadStageFlags &= ~4;
                } else if ((loadStageFlags & 8) != 0) {
                    loadStageFlags &= ~8;
                }
                if (loadStageFlags == 0) {
                    loadingComplete = true;
                    return;
                }
                loadProgress = 0;
                loadTotal = durationOf(loadStageFlags);
            }
        }
    }

    /**
     * Each palette is copied into a new array, so later alpha changes to target leave source
     * unchanged. A failure part way through is swallowed and leaves target partly copied.
     */
    private static void copyPalettes(PngSpriteFont source, PngSpriteFont target) {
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

    private static PngSpriteFont createSprite(int spriteIndex, int paletteMask, int transparency, boolean buildImages, boolean releasePixels) {
        return createSpriteFrom(null, spriteIndex, paletteMask, transparency, buildImages, releasePixels);
    }

    /**
     * img is a bit mask of palette indexes. Example: 5 selects palettes 0 and 2. The loop stops
     * once no higher bit is left. base palettes are copied in after loading, so they replace the
     * loaded ones before alpha is applied.
     */
    private static PngSpriteFont createSpriteFrom(PngSpriteFont base, int spriteIndex, int paletteMask, int transparency, boolean buildImages, boolean releasePixels) {
        PngSpriteFont sprite;
        (sprite = new PngSpriteFont()).load(ScreenFlusher.loadResource(spriteIndex), 0);
        if (base != null) {
            copyPalettes(base, sprite);
        }
        for (int i = 0; paletteMask >> i != 0; i++) {
            if ((paletteMask >> i & 1) != 0) {
                // 255 leaves the palettes as loaded. Any other value replaces the alpha byte of
                // every colour. Example: 128 makes 0xFF0000 into 0x80FF0000.
                if (transparency != 255) {
                    int[] pal = sprite.palettes[i];
                    for (int p = 0; p < pal.length; p++) {
                        if (pal[p] != 16253176) {// colour 0xF800F8 keeps its alpha
                            pal[p] &= 0xffffff;
                            pal[p] |= transparency << 24;
                        }
                    }
                }
                if (buildImages) {
                    sprite.cacheImages(i, 0, -1, -1);
                }
            }
        }
        // With an empty mask, images are still built for palette 0 when buildImages is set.
        if (paletteMask == 0 && buildImages) {
            sprite.cacheImages(0,0,-1,-1);
        }
        // Buffers are released only after images have been built.
        if (buildImages && releasePixels) {
            sprite.releasePixelData();
        }
        return sprite;
    }

    private static void initSound() {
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
     * The first index sets rightSoftkeyText, drawn right-aligned, and the second sets leftSoftkeyText,
     * drawn left-aligned. -1 hides that text.
     */
    private static void setMessages(int rightLabelId, int leftLabelId) {
        leftSoftkeyText = leftLabelId != -1 ? getString(leftLabelId) : null;
        rightSoftkeyText = rightLabelId != -1 ? getString(rightLabelId) : null;
        leftSoftkeyIcon = 0;
        rightSoftkeyIcon = 1;
    }

    private static void updateMessage() {
        // monthEvents holds two entries per row, and the first one is checked.
        int slot = selectedIndex  * 2;
        if (isChallengeEvent(monthEvents[slot + 0])) {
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
        for (int i = 0; i < pathLength - 1; i++) {
            if (id == pathIndices[i]) {
                setMessages(2, -1);
                return;
            }
            setMessages(2, 0);
        }
    }

    private static void paintMessages(Graphics g) {
        // Nothing is drawn until fonts[2] exists. Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT.
        if (fonts[2] != null) {
            if (leftSoftkeyText != null) {
                sprites[120].drawGlyph(g, leftSoftkeyIcon, 3, 305, 24);
                fonts[2].drawString(g, leftSoftkeyText, 20, 309, 20);
            }
            if (rightSoftkeyText != null) {
                sprites[120].drawGlyph(g, rightSoftkeyIcon, ScreenFlusher.screenWidth() - 3, 305, 24);
                fonts[2].drawString(g, rightSoftkeyText, ScreenFlusher.screenWidth() - 20, 309, 24);
            }
        }
    }

    private static void clearMessages() {
        leftSoftkeyText = null;
        rightSoftkeyText = null;
    }

    private static void setBounds(int x, int y, int spacing, int val4) {
        listX = x;
        listY = y;
        rowSpacing = spacing;
        listBound = val4;
    }

    /**
     * The ids are copied, so the caller may reuse its array. itemLabels is cleared, so labels have
     * to be set after this call.
     */
    private static void setItems(int selectionSlot, int[] itemIds, int visibleRows) {
        listItemCount = itemIds.length;
        itemTypes = new int[itemIds.length];
        for (int i = 0; i < itemIds.length; i++) {
            itemTypes[i] = itemIds[i];
        }
        setScroll(selectionSlot, visibleRows);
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
        listVisibleRows = visible;
        selectedIndex = index < 0 ? 0 : savedSelections[index];
        if (selectedIndex > listItemCount) {
            selectedIndex = 0;
        }
        scrollTop = 0;
        if (selectedIndex > listVisibleRows  - 1) {
            scrollTop = selectedIndex - (listVisibleRows - 1);
        }
    }

    /**
     * Only the first matching entry is replaced.
     */
    private static void replaceItem(int oldValue, int newValue) {
        for (int i = 0; i < listItemCount; i++) {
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
    private static void handleMenuInput(int delta, boolean canMove, int soundFlags) {
        int action = ScreenFlusher.readKey();
        // While key 18, 5 or 11 is held, the cursor does not move.
        int busyFlag = !ScreenFlusher.isKeyDown(18) && !ScreenFlusher.isKeyDown(5) && !ScreenFlusher.isKeyDown(11) ? 0 : 1;
        if (canMove) {
            updateMenuCursors(delta);
            // At least one entry must have the top bit clear, or the skip loops never end.
            if (busyFlag == 0 && (action == 1 || action == 8)) {
                // move up, skipping entries whose top bit is set
                do {
                    selectedIndex--;
                    if (selectedIndex < scrollTop) {
                        scrollTop--;
                    }
                    if (selectedIndex < 0) {
                        selectedIndex = listItemCount - 1;
                        scrollTop = ScreenFlusher.max(0, listItemCount - listVisibleRows);
                    }
                } while ((itemTypes[selectedIndex] & 0x80000000) == Integer.MIN_VALUE);
                needsRedraw = true;
                if ((soundFlags & 2) != 0) {
                   startTone(1, 19, false);
                }
            } else if (busyFlag == 0 && (action == 2 || action == 14)) {
                do {
                    selectedIndex++;
                    if (selectedIndex > scrollTop + listVisibleRows - 1) {
                        scrollTop++;
                    }
                    if (selectedIndex == listItemCount) {
                        selectedIndex = 0;
                        scrollTop = 0;
                    }
                } while ((itemTypes[selectedIndex] & 0x80000000) == Integer.MIN_VALUE);
                needsRedraw = true;
                if ((soundFlags & 2) != 0) {
                    startTone(1, 19, false);
                }
            }
        }
        if (action != 18 && action != 5 && action != 11) {
            if (action == 19 && (soundFlags & 1) != 0) {
                startTone(1, 18, false);
            }
        } else {
            if (isSoundOn()) {
                stopSound();
            }
            if ((soundFlags & 4) != 0) {
                startTone(1, 20, false);
                return;
            }
        }
    }

    /**
     * With val1 true, every visible row except the selected one is drawn, and the selected row is
     * drawn last at its own y. With val1 false, only the selected row is redrawn.
     */
    private static void paintMenu(boolean drawAll) {
        int baseY = listY;
        if (drawAll) {
            int k = 0;
            int last = ScreenFlusher.min(listItemCount, listVisibleRows) - 1;
            for (int i = 0; i <= last; i++) {
                int index;
                // The modulo keeps rows inside the list even if scrollTop plus i passes the end.
                if ((index = (scrollTop + i) % listItemCount) >= 0 && index != selectedIndex) {
                    String text = itemTypes != null //
                            ? getString(itemTypes[index] & 0xfffffff)// the top four bits are flags
                            : new StringBuffer().append(getString(numberedItemTextId)).append(" ").append(index + 1).toString();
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
                    : new StringBuffer().append(getString(numberedItemTextId)).append(" ").append(current + 1).toString();
            if (itemTypes != null && itemLabels != null && current < itemLabels.length) {
                text = new StringBuffer().append(itemLabels[current]).append(text).toString();
            }
            int y = listY + rowSpacing * (selectedIndex  - scrollTop);
            if (drawAll) {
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

    private static int getSelectedRowY() {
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
    private static void paintShadeBands(int bands) {
        if ((bands & 4) != 0) {
            paintShadeStrips(Layout.topRowY, 4);
        }
        if ((bands & 1) != 0) {
            paintShadeStrips(Layout.topRowY, 9);
        }
        if ((bands & 2) != 0) {
            paintShadeStrips(Layout.topRowY, 13);
        }
        if ((bands & 256) != 0) {
            paintShadeStrips(Layout.longRowY, 7);
        }
        if ((bands & 8) != 0) {
            paintShadeStrips(Layout.upperRowY, 5);
        }
        if ((bands & 16) != 0) {
            paintShadeStrips(Layout.middleRowY, 3);
        }
        if ((bands & 32) != 0) {
            paintShadeStrips(Layout.lowerRowY, 2);
        }
        if ((bands & 64) != 0) {
            paintShadeStrips(ScreenFlusher.screenHeight() - 14, 1);
        }
        if ((bands & 512) != 0) {
            // This uses enough 14 px steps to cover the screen height, plus one for a partial
            // step.
            paintShadeStrips(0, ScreenFlusher.screenHeight() / 14 + 1);
        }
        if ((bands & 128) != 0) {
            ScreenFlusher.setColor(16777215);
            fillClippedRect(0, Layout.panelY, ScreenFlusher.screenWidth(), 140);
        }
    }

    private static void paintShadeStrips(int y, int count) {
        for (int i = 0; i < count; i++) {
            ScreenFlusher.drawImage(iconImage, 0, y + i * 14, 20);
        }
    }

    /**
     * Screen 46 starts with the second option selected.
     */
    private static void setOptions(int[] options) {
        if (currentScreen == 46) {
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
    private static void handleOptionInput(int delta, boolean canMove, int flags) {
        int action = ScreenFlusher.readKey();
        if (canMove) {
            updateMenuCursors(delta);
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
            // raceAssetsLoaded changes which option ids carry an on/off suffix and which texts are used for
            // it.
            if (raceAssetsLoaded) {
                if (menuItems[i] == 4) {
                    label = isSoundOn() ? 14 : 13;
                } else if (menuItems[i] == 5) {
                    label = metric ? 38 : 39;
                }
            } else if (menuItems[i] == 15) {
                label = isSoundOn() ? 13 : 14;
            } else if (menuItems[i] == 16) {
                label = metric ? 27 : 28;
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
        if (template.indexOf(37) < 0) {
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
        data[2] = (byte)(isSoundOn() ? 1 : 0);
        data[3] = (byte)Cursor.level;
        data[4] = (byte)(hasSave ? 1 : 0);
        data[5] = (byte)(metric ? 1 : 0);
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
        ScreenFlusher.writeInt(data, 89, unlockedCars);
        ScreenFlusher.writeInt(data, 93, unlockedTracks);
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
        setSoundOn(data[2] == 1);
        Cursor.setLevel(data[3]);
        hasSave = data[4] == 1;
        metric = data[5] == 1;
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
            byte[] nameBytes = new byte[data[31]];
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
        unlockedCars = ScreenFlusher.readInt(data, 89);
        unlockedTracks = ScreenFlusher.readInt(data, 93);
        // recordSlots are restored only when unlockedCars is positive. Otherwise they keep their values
        // in memory.
        if (unlockedCars > 0) {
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
    private static void eraseProgress() {
        achievements = 0;
        unlockedLevels = 0;
        unlockedBonuses = 0;
        previousStage = 0;
        stage = 0;
        applyLocaleFormats(false);
        saveState();
    }

    private static void resetRecords() {
        unlockedCars = 0;
        unlockedTracks = 0;
        applyLocaleFormats(false);
        saveState();
    }

    private static void setSoundOn(boolean on) {
        soundFlag = on;
    }

    private static boolean isSoundOn() {
        return soundFlag;
    }

    /**
     * Returns true only when soundFlag is set and Cursor.isPlaying succeeds. Exceptions count
     * as false.
     */
    private static boolean isChannelPlaying(int index) {
        if (isSoundOn()) {
            try {
                return Cursor.isPlaying(index);
            } catch (Exception ex) {
                return false;
            }
        }
        return false;
    }


    // Runs one loading step; the step is selected by state.
    private static void loadStep(boolean release) throws Exception {
        raceAssetsLoaded = true;
        switch (loadProgress) {
            case 0:
                PngSpriteFont.rotateBuffer = null;
                // The color map is cleared first and then pointed back at the default, so any
                // level-specific map from an earlier load is dropped.
                PngSpriteFont.rotateBuffer = PngSpriteFont.pixelBuffer;
                // On release, stageOrder and lapCountTable are kept because clearTables is false.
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
                hudFont = fonts[2];
                return;
            case 3:
                fonts[2].setGlyphMap((short[]) ScreenFlusher.readObject(6));
                fonts[0].setGlyphMap((short[]) ScreenFlusher.readObject(4));
                fonts[1].setGlyphMap((short[]) ScreenFlusher.readObject(5));
                fonts[3].setGlyphMap((short[]) ScreenFlusher.readObject(7));
                return;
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
                    if ((textId = opponentNameId(trackId)) >= 0) {
                        resultTitle = ScreenFlusher.getText(textId);
                    }
                    opponentInfoFrame = opponentInfoId(trackId);
                    loadLevelTables();
                    pixelBuffer = PngSpriteFont.pixelBuffer;
                    // These sizes set the loop limits of cases 15, 24, 25 and 26. A size change
                    // must be made in all of them.
                    spriteLoadFlags = new boolean[154];
                    textureLoadFlags = new boolean[123];
                    // Mode and hint texts are read only when stageMode is 1. An id of -1 leaves the
                    // text null and skips the bonus table.
                    if (stageMode == 1) {
                        ScreenFlusher.loadTextBank(resourcePath, 3);
                        ScreenFlusher.closePack();
                        modeMessage = null;
                        followUpText = null;
                        if (matchDifficulty != -1) {
                            modeMessage = ScreenFlusher.getText(matchDifficulty);
                        }
                        if (opponentSpeech != -1) {
                            followUpText = ScreenFlusher.getText(opponentSpeech);
                        }
                        if (matchOption != -1) {
                            ScreenFlusher.openPack("/2");
                            goalTargets = (int[]) ScreenFlusher.readObject(matchOption);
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
                snapshotImage = Image.createImage(120, 96);
                return;
            case 7:
                loadModelData(trackId);
                return;
            case 8:
                {
                    fogNear = modelParams[10];
                    fogColor = modelParams[12];
                    panelColor = modelParams[14];
                    sprites[frontLayer].setPalette(0);
                    // The image is built only to read its width and is freed straight afterwards,
                    // so only frontWidth and frontDegreeWidth remain.
                    sprites[frontLayer].cacheImages(0, 0, -1, -1);
                    sprites[frontLayer].releasePixelData();
                    frontWidth = sprites[frontLayer].getFrameBoundsWidth(0);
                    sprites[frontLayer].getFrameBoundsHeight(0);
                    // Integer division truncates, so a width of 1080 gives 3 and any width below
                    // 360 gives 0.
                    frontDegreeWidth = frontWidth / 360;
                    sprites[backLayer].setPalette(backPalette);
                    sprites[backLayer].cacheImages(backPalette, 0, -1, -1);
                    sprites[backLayer].releasePixelData();
                    backWidth = sprites[backLayer].getFrameBoundsWidth(0);
                    sprites[backLayer].getFrameBoundsHeight(0);
                    backScrollScale = ScreenFlusher.scaleFor(backWidth);
                    stripPixels = new int[1024];
                    sourceImages = new Image[1];
                    imageSets = new Image[1][86];
                    // This pack stays open through cases 9 and 10 and is closed in case 11. Count
                    // is reset here because those cases index by it.
                    ScreenFlusher.openPack("/8");
                    loadItemIndex = 0;
                    return;
                }
            case 9:
                sourceImages[loadItemIndex] = loadImage(modelParams[2 + loadItemIndex]);
                loadItemIndex++;
                if (loadItemIndex < 1) {
                    // Lowering state makes this case run again after the next advance. Since loadItemIndex
                    // goes from 0 to 1, it runs exactly once, which matches the single entry in
                    // frameImages. Change the limit and that array together.
                    loadProgress--;
                    return;
                }
                loadItemIndex = 0;
                return;
            case 10:
                buildFrameImage(loadItemIndex++);
                // As in case 9, this loads exactly one frame set. That matches imageSets
                // having one row of 86 entries, the count case 11 walks.
                if (loadItemIndex < 1) {
                    loadProgress--;
                    return;
                }
                loadItemIndex = 0;
                return;
            case 11:
                frameWidths = new short[86];
                for (int i = 0; i < 86; i++) {
                    if (imageSets != null && imageSets[0][i] != null) {
                        // Throws ArithmeticException when roadLaneCount is 0 or 1, because the
                        // divisor is roadLaneCount >> 1. For example, roadLaneCount 4 divides by 2, so a
                        // 40-pixel image gives a width of 20.
                        frameWidths[i] = (short) (imageSets[0][i].getWidth() / (roadLaneCount >> 1));
                    }
                }
                // The frame index is needed only while frame sets load, so it is dropped once the
                // widths are recorded.
                stripPixels = null;
                ScreenFlusher.closePack();
                return;
            case 12:
                player = new Entity(0);
                ScreenFlusher.openPack("/3");
                if (adaptiveFlag) {
                    player.name = playerName;
                } else {
                    player.name = quickRaceName;
                }
                // The label is passed through truncateText with sprites[2] and a limit of 56,
                // whichever name was chosen above.
                player.name = truncateText(fonts[2], player.name, 56);
                player.modelId = getSelectedUnlockId();
                loadModel(player.modelId, player);
                mainSpriteId = getSelectedMainSpriteId();
                secondSpriteId = getSelectedSecondSpriteId();
                shadowSpriteId = getSelectedShadowSpriteId();
                trailSpriteId = getSelectedTrailSpriteId();
                paletteId = chosenPalette;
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
                // one enabled object sprite, then repeats until loadItemIndex reaches 154.
                while (loadItemIndex < 154 && !spriteLoadFlags[loadItemIndex]) {
                    loadItemIndex++;
                }
                // Count 154 means no enabled entry is left. Count is then reset for later cases,
                // and the "/7" pack opened in case 14 is closed.
                if (loadItemIndex < 154) {
                    loadSpriteResource(loadItemIndex, false);
                    loadItemIndex++;
                    loadProgress--;
                    return;
                }
                loadItemIndex = 0;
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
                    cacheSpriteImages(103);
                    return;
                }
            case 17:
                cacheSpriteImages(120);
                cacheSpriteImages(107);
                cacheSpriteImages(108);
                cacheSpriteImages(111);
                cacheSpriteImages(112);
                cacheSpriteImages(113);
                // Images are built for every palette of sprite 115, not just the first.
                for (int i = 0; i < sprites[115].paletteCount; i++) {
                    sprites[115].cacheImages(i, 0, -1, -1);
                }
                sprites[115].releasePixelData();
                cacheSpriteImages(116);
                cacheSpriteImages(117);
                cacheSpriteImages(118);
                cacheSpriteImages(124);
                cacheSpriteGlyph(105, opponentSpeaker);
                if (opponentInfoFrame != -1) {
                    cacheSpriteGlyph(106, opponentInfoFrame);
                }
                cacheSpriteImages(124);
                cacheSpriteImages(98);
                sprites[112].cacheImages(0, 1, 1, -1);
                return;
            case 18:
                // Both tables must exist before cases 19 and 25 call cacheFramePixels, so this
                // case must run before them. Each table has 152 slots.
                texturePixels = new int[152][];
                spriteFrameData = new int[152][][];
                tileSprite = sprites[107];
                return;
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
                // secondSpriteId may be -1, meaning there is no such sprite, so it is skipped both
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
                cacheSpriteImages(101);
                return;
            case 23:
                loadItemIndex = 0;
                ScreenFlusher.openPack("/10");
                return;
            case 24:
                // This works the same way as case 15, over the 123 frame sprites, reading from the
                // "/10" pack opened in case 23.
                while (loadItemIndex < 123 && !textureLoadFlags[loadItemIndex]) {
                    loadItemIndex++;
                }
                if (loadItemIndex < 123) {
                    loadFrame2(loadItemIndex, false);
                    loadItemIndex++;
                    loadProgress--;
                    return;
                }
                loadItemIndex = 0;
                ScreenFlusher.closePack();
                return;
            case 25:
                for (int i = 0; i < 123; i++) {
                    if (textureLoadFlags[i]) {
                        // Slot 29 + i runs from 29 to 151 for the 123 frame sprites. That exactly
                        // fills the 152 slots allocated in case 18, so growing textureLoadFlags past 123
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
                textureLoadFlags = null;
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
                    // If adaptiveFlag is set and stageMode is 5, both ends stay -1 and the first
                    // entry is used directly.
                    if (first != last) {
                        // Pick a random usable entry in the range.
                        int available = 0;
                        for (int k = first; k < last + 1; k++) {
                            if (raceSoundIds[k] != -1) {
                                available++;
                            }
                        }
                        // The second loop turns pick, a position among the usable entries, into an
                        // index. For example, with range 0..4 and only raceSoundIds[1] equal to -1,
                        // pick 1 becomes index 2.
                        int pick = ScreenFlusher.randomInt(0, available);
                        int seen = 0;
                        for (int k = first; k < last + 1; k++) {
                            if (raceSoundIds[k] != -1) {
                                seen++;
                            }
                            if (pick == seen - 1) {
                                pick = k;
                                break;
                            }
                        }
                        // If both ranges produce no match, pick is used as it stands. The same set
                        // of Cursor sound ids is unloaded in releaseLevel, so the two lists must
                        // stay in step.
                        resumeIndex = raceSoundIds[pick];
                    } else {
                        resumeIndex = raceSoundIds[0];
                    }
                    Cursor.loadSound("/6", resumeIndex);
                    Cursor.loadSound("/6", 6);
                    Cursor.loadSound("/6", 10);
                    Cursor.loadSound("/6", 16);
                    Cursor.loadSound("/6", 17);
                    Cursor.loadSound("/6", 20);
                    return;
                }
            case 30:
                ScreenFlusher.closePack();
                return;
            case 31:
                // Object sprites were loaded in case 15, so their enable flags are no longer
                // needed.
                spriteLoadFlags = null;
                roundStarted = false;
                ScreenFlusher.openPack("/2");
                lapCountTable = (int[][]) ScreenFlusher.readObject(5);
                ScreenFlusher.closePack();
                // loadSimulationActive is true only while the three simulation steps below run. The
                // round is set up first (cars on the grid), so the race screens find roundStarted
                // set and do not set it up again.
                loadSimulationActive = true;
                setupRound();
                updateRace();
                updateScreen();
                // This case runs once each with loadItemIndex 0 to 4, then once more with loadItemIndex 5, so the
                // simulation runs six times. loadItemIndex is 0 on entry because case 24 left it at 0 and
                // cases 25 to 30 do not touch it.
                if (loadItemIndex < 5) {
                    loadItemIndex++;
                    loadProgress--;
                    needsRedraw = true;
                } else {
                    loadItemIndex = 0;
                }
                loadSimulationActive = false;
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
        // clearTables decides whether stageOrder and lapCountTable survive. With false, they stay loaded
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
        hudFont = null;
        disposeSprites();
        stripPixels = null;
        sourceImages = null;
        if (imageSets != null) {
            for (int i = 0; i < imageSets.length; i++) {
                imageSets[i] = null;
            }
            imageSets = null;
        }
        frameWidths = null;
        modelParams = null;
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
        if (layoutParams != null) {
            for (int i = 0; i < layoutParams.length; i++) {
                if (layoutParams[i] != null) {
                    for (int j = 0; j < layoutParams[i].length; j++) {
                        layoutParams[i][j] = null;
                    }
                    layoutParams[i] = null;
                }
            }
            layoutParams = null;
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
        if (trackCheckpoints != null) {
            for (int i = 0; i < trackCheckpoints.length; i++) {
                if (trackCheckpoints[i] != null) {
                    for (int j = 0; j < trackCheckpoints[i].length; j++) {
                        trackCheckpoints[i][j] = null;
                    }
                    trackCheckpoints[i] = null;
                }
            }
            trackCheckpoints = null;
        }
        if (trackCheckpointCounts != null) {
            for (int i = 0; i < trackCheckpointCounts.length; i++) {
                trackCheckpointCounts[i] = null;
            }
            trackCheckpointCounts = null;
        }
        Entity.sharedVertices = null;
        Entity.sharedFaces = null;
        Entity.sharedModels = null;
        Entity.sharedPoints = null;
        Entity.sharedColors = null;
        Entity.sharedFrames = null;
        releaseSprite(101);
        releaseSprite(18);
        releaseSprite(mainSpriteId);
        releaseSprite(mainSpriteId + 1);
        releaseSprite(mainSpriteId + 2);
        releaseSprite(103);
        releaseSprite(120);
        releaseSprite(105);
        releaseSprite(106);
        releaseSprite(124);
        releaseSprite(107);
        releaseSprite(110);
        releaseSprite(109);
        releaseSprite(108);
        releaseSprite(111);
        releaseSprite(112);
        releaseSprite(113);
        releaseSprite(114);
        releaseSprite(115);
        releaseSprite(116);
        releaseSprite(117);
        releaseSprite(118);
        releaseSprite(frontLayer);
        releaseSprite(backLayer);
        releaseSprite(102);
        snapshotImage = null;
        // This mirrors the loads in case 29, including the randomly chosen resumeIndex.
        Cursor.freeSound(resumeIndex);
        Cursor.freeSound(6);
        Cursor.freeSound(10);
        Cursor.freeSound(16);
        Cursor.freeSound(17);
        Cursor.freeSound(20);
        if (clearTables) {
            stageOrder = null;
            lapCountTable = null;
        }
        // Only sprites[3] is dropped. Sprites 0 to 2 stay loaded.
        fonts[3] = null;
        trackLayoutIndex = 0;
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
        roundStartTime = Clock.roundStart;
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
        eyeHeight = defaultEyeHeight;
        cameraHeight = 0;
        cameraCurve = 0;
        carDrawZ = player.worldZ;
        baseY = horizonBase;
        centerOffset = 0;
        trackPosition = 0;
        // trackPosition is 0 just above, so both values come out 0. The wrap still holds for
        // negative positions, where Java's % and / round toward zero. For example, -1100 gives
        // cameraZ 948 and cameraSegment cycleLength - 1.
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
        Entity.resetPlayerView();
        Entity.resetOpponents();
        resetItems();
        tickTime = 0;
        Entity.passCount = 0;
        boostTime = 0;
        triggerId = -1;
        triggerTimer = 0;
        triggerTicks = 0;
        for (int i = 0; i < speedTriggerCounts[trackId][trackLayoutIndex]; i++) {
            // speedTriggers rows are five ints long. Field 4 of each row of the current level is
            // cleared.
            speedTriggers[trackId][trackLayoutIndex][i * 5 + 4] = 0;
        }
        steepSection = false;
    }

    /**
     * Clears the reached flag (slot 5) of the current level's objects, which drawScene sets as
     * the player passes them, so a new round shows them all again.
     */
    private static void resetItems() {
        for (int i = 0; i < trackCheckpointCounts[trackId][trackLayoutIndex]; i++) {
            trackCheckpoints[trackId][trackLayoutIndex][i * 6 + 5] = 0;
        }
    }

    /**
     * This caches one frame from sprites2 with no overlay.
     */
    private static void cacheFrame(int slot, int spriteIndex, int frame) {
        cacheFramePixels(slot, spriteIndex, frame, -1, -1, false);
    }

    // Renders a sprite frame (optionally merged with an overlay frame) into a pixel cache slot.
    private static void cacheFramePixels(int slot, int spriteIndex, int frame, int overlayIndex, int overlayFrame, boolean fromFrames) {
        PngSpriteFont overlay = null;
        PngSpriteFont source;
        if (fromFrames) {
            // An overlay is used only for sprites2 sources whose overlayIndex is not -1. The
            // textureSprites path never merges one.
            source = textureSprites[spriteIndex];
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


    private static int blendColor(int colorA, int colorB, int mixWeight) {
        int channelMask = 0xff0000;
        int blended = 0xff000000;
        // mixWeight is the weight of colorA out of 256. At or below 0 it yields colorB unchanged, and at or above
        // 256 colorA unchanged. The result's alpha is always 0xff.
        if (mixWeight <= 0) return colorB;
        if (mixWeight >= 256) return colorA;
        // Channel masks step 0xff0000, 0xff00, 0xff, then reach 0 and stop. Each product sum is at
        // most 0xff000000, so a wrap into the sign bit only touches bits that the shift and mask
        // discard. For example, colorA=0xFF0000, colorB=0x0000FF and mixWeight=128 give 0xFF7F007F.
        for (; channelMask > 0; channelMask >>= 8) blended |= (colorA & channelMask) * mixWeight + (colorB & channelMask) * (256 - mixWeight) >> 8 & channelMask;

        return blended;
    }

    private static int brightenColor(int color, int amount) {
        // Adds amount to each of red, green and blue and clamps each to 0..255, so a negative amount
        // darkens. For example, 0x80FF10 with amount=32 gives 0xFFA0FF30.
        int redValue = ((color & 0xff0000) >> 16) + amount;
        int greenValue = ((color & 0xff00) >> 8) + amount;
        int blueValue = (color & 0xff) + amount;
        if (redValue < 0) redValue = 0;
        else if (redValue > 255)
            redValue = 255;
        if (greenValue < 0) greenValue = 0;
        else if (greenValue > 255)
            greenValue = 255;
        if (blueValue < 0) blueValue = 0;
        else if (blueValue > 255)
            blueValue = 255;
        return 0xff000000 + (redValue << 16) + (greenValue << 8) + blueValue;
    }

    static void drawScaledSprite(int spriteId, int scale, int x, int y, int flags) {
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
            if (y + scaledAnchorY < 0) {
                cutTop = -(y + scaledAnchorY);
                y = -scaledAnchorY;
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
            int screenX = trackImagePass ? drawX + cameraX : drawX;
            int screenY = trackImagePass ? drawY + cameraY : drawY;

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
            int screenX = trackImagePass ? left + cameraX : left;
            int screenY = trackImagePass ? top + cameraY : top;
            ScreenFlusher.drawRGB(pixelBuffer, 0, right - left, screenX, screenY, right - left, quadHeight, true);
        }
    }

    static boolean isTimerElapsed() {
        // Returns true at most once per 1000 ms. Each hit restarts the interval from the current
        // time.
        if (adaptiveFlag && !isIntroStage() && (int) ScreenFlusher.currentTime() - lastTimeMillis > 1000) {
            lastTimeMillis = (int) ScreenFlusher.currentTime();
            return true;
        } else return false;
    }

    private static void drawSpeedLines() {
        if (player.speed < speedLineMinSpeed) return;
        clipRelative(clipX + 1, clipTop + 1, viewWidth - 2, clipHeight - 2);
        for (int i = 0; i < 5; i++) {
            int dirX = ScreenFlusher.cos(speedLines[i][0]) << 4;
            int dirY = ScreenFlusher.sin(speedLines[i][0]) << 4;
            // speedLines[i][1] ranges over 0..50, so each line ends at a scale of 6..11. For
            // example, 50 gives 11. Lines start at scale 20.
            int endScale = (60 + speedLines[i][1]) / 10;
            if (speedLines[i][0] >= 624 && speedLines[i][0] <= 1416)
                ScreenFlusher.setColor(0xD0CCC8);
            else
                ScreenFlusher.setColor(0xFFFFFF);
            ScreenFlusher.drawLine(
                    centerX + ScreenFlusher.fromFixed(dirX * 20),
                    170 + ScreenFlusher.fromFixed(dirY * 20),
                    centerX - speedLineOffsetX + ScreenFlusher.fromFixed(dirX * endScale),
                    170 + ScreenFlusher.fromFixed(dirY * endScale));
        }

        setClipRelative(0, 0, ScreenFlusher.screenWidth(), ScreenFlusher.screenHeight());
    }

    private static void randomizeSpeedLines() {

        for (int i = 0; i < 5; i++) {
            // Each of the 5 markers gets a random angle over a full turn and a length value for
            // drawSpeedLines.
            speedLines[i][0] = ScreenFlusher.random(0, ScreenFlusher.fullAngle);
            speedLines[i][1] = ScreenFlusher.random(0, 50);
        }
    }

    private static void drawScene(boolean withBranch) {
        checkpointCursor = -1;
        speedLineOffsetX = (slotXs[3] - slotXs[0]) / 10;

        // Segments are drawn from the farthest slot (4) to the nearest (0), so nearer scenery
        // paints over farther scenery.
        for (int j = 4; j >= 0; j--) {
            // With perspective on, k also takes 10 and visits slots j+10. The k == 0 test below
            // lets the second slot draw only when its segment type differs from slot j.
            for (int k = 0; k <= (withBranch ? 10 : 0); k += 10) {
                int slotIndex = j + k;

                setClipRelative(0, 0, ScreenFlusher.screenWidth(), slotClipBottoms[slotIndex]);

                if ((k == 0 || slotSegments[slotIndex] != slotSegments[slotIndex - k]) && ScreenFlusher.abs(slotCurves[slotIndex]) < curveDrawLimit) {
                    int type = slotSegments[slotIndex];
                    int z0 = slotZs[slotIndex];

                    // Fog weight is 0 up to fadeStart, then grows linearly to 256 at depth 9216.
                    // For example, fadeStart 4096 and z0 6656 give (2560<<8)/5120 = 128, which is
                    // a half blend toward fogColor.
                    int fog = z0 > fadeStart ? (z0 - fadeStart << 8) / (9216 - fadeStart) : 0;

                    if (stageMode != 5 && type == 0 && z0 > 150) {
                        int mountainColor = 0xBBBDC5;
                        if (fog > 0) mountainColor = blendColor(fogColor, mountainColor, fog);

                        int halfLanes = roadLaneCount >> 1;
                        int leftNarrow = segmentFlags[slotIndex] & 0b11;
                        int rightNarrow = segmentFlags[slotIndex] >> 2 & 0b11;
                        int laneSpan = (roadHalfWidth << 1) / roadLaneCount;
                        int xr0 = slotXs[slotIndex] + (halfLanes - leftNarrow) * -laneSpan;
                        int xr1 = slotXs[slotIndex] + (halfLanes - rightNarrow) * laneSpan;
                        int yr0 = slotZs[slotIndex];
                        // A zero depth is bumped to 1 so the projection divide cannot throw.
                        if (yr0 == 0) yr0 = 1;
                        int xs0 = ScreenFlusher.toFixed(focalLength) / yr0;
                        int xs1 = centerX + ScreenFlusher.fromFixed(xr0 * xs0);
                        int xs2 = centerX + ScreenFlusher.fromFixed(xr1 * xs0);
                        int ys0 = baseY - ScreenFlusher.fromFixed(slotYs[slotIndex] * xs0);
                        int zr0 = ScreenFlusher.fromFixed(slotDirZs[slotIndex] * 30) + slotZs[slotIndex];
                        if (zr0 == 0) zr0 = 1;
                        int xe0 = ScreenFlusher.toFixed(focalLength) / zr0;
                        int xe1 = centerX + ScreenFlusher.fromFixed(xr0 * xe0);
                        int xe2 = centerX + ScreenFlusher.fromFixed(xr1 * xe0);
                        int ye0 = baseY - ScreenFlusher.fromFixed(slotYs[slotIndex] * xe0);

                        ScreenFlusher.setColor(mountainColor);
                        // The two triangles share the edge from the near-left corner to the
                        // far-right corner and together fill the quad between the near and far
                        // edges.
                        drawTriangle(xs1, ys0, xe1, ye0, xe2, ye0);
                        drawTriangle(xs1, ys0, xe2, ye0, xs2, ys0);
                    }
                    //sprite drawing
                    for (int spanIndex = 0; spanIndex < spanCount; spanIndex++) {//objects in one segment
                        short object;
                        // Object shorts hold a kind in the top nibble, an id in the low byte, and
                        // bit 0x800 as a flip flag for static sprites.
                        if ((object = spanTiles[type * spanCount + spanIndex]) != 0) {
                            if ((object & 0xf000) == 0x3000 && slotIndex <= k + 9) {
                                drawModelParts(object & 0xff, slotIndex, 0, (object & 0x800) != 0);
                            }
                            if (stageMode == 1 && playerBraking && (object & 0xf000) == 0x1000) {
                                int objectIndex = object & 0xff;
                                // trackCheckpoints entries are 6 ints per object: sprite id at +1, stage
                                // at +2, segment at +3, offset at +4, reached flag at +5.
                                int stage = trackCheckpoints[trackId][trackLayoutIndex][objectIndex * 6 + 2];
                                int segment = trackCheckpoints[trackId][trackLayoutIndex][objectIndex * 6 + 3];
                                int spriteOffset = trackCheckpoints[trackId][trackLayoutIndex][objectIndex * 6 + 4];
                                int reached = trackCheckpoints[trackId][trackLayoutIndex][objectIndex * 6 + 5];
                                int top = roadHalfWidth + spriteOffset;
                                if (stage == player.lap && reached == 0) {
                                    int spriteId = trackCheckpoints[trackId][trackLayoutIndex][objectIndex * 6 + 1];
                                    drawModelParts(spriteId, slotIndex, spriteOffset, false);
                                    int playerStart = player.worldZ - player.dimensions[5 + Entity.sideOffset];
                                    int playerEnd = player.worldZ + player.dimensions[5 - Entity.sideOffset];
                                    int bottom = top + 120;
                                    if (player.segment == segment) {
                                        checkpointCursor = objectIndex;
                                        // The object is marked reached once the player's span
                                        // overlaps the 120-unit band that starts at top. The flag
                                        // stays 1, so it is drawn only until then.
                                        if (playerStart <= bottom && playerEnd >= top) {
                                            trackCheckpoints[trackId][trackLayoutIndex][objectIndex * 6 + 5] = 1;
                                        }
                                    }
                                }
                            }
                            if ((object & 0xf000) == 0xa000 && player.segment == type && player.lap <= lapTotal) {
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
            for (int k = 0; k <= (withBranch ? 10 : 0); k += 10) {
                int slotIndex = j + k;
                setClipRelative(0, 0, ScreenFlusher.screenWidth(), slotClipBottoms[slotIndex]);
                // skip repeated segments, segments too far away and segments of the next track
                if ((k == 0 || slotSegments[slotIndex] != slotSegments[slotIndex - k]) && ScreenFlusher.abs(slotCurves[slotIndex]) < curveDrawLimit && slotIndex <= k + 9) {
                    Entity[] gates = rows[slotIndex];
                    short gateCount = rowCounts[slotIndex];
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
                int eventSegment = event >> 18 & 0x3ff;
                if (player.segment == eventSegment) {
                    switch (event >> 28) {

                        case 1: // sliding screen to/from left
                            int sliderId = event & 0xfff;
                            initSlider(sliderId, 0, eventSegment, eventSegment + (event >> 12 & 0x3f));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        setClipRelative(0, 0, ScreenFlusher.screenWidth(), ScreenFlusher.screenHeight());
    }

    final static void loadModel(int modelIndex, Entity vehicle) {

        try {
            ScreenFlusher.openPack("/3");

            // Fields are read in fixed record order, so reordering any read below shifts every
            // later field.
            ScreenFlusher.selectEntry(modelIndex);

            vehicle.topSpeed = fromKmh(ScreenFlusher.readShort());
            // maxSpeed is 10% above topSpeed using integer division. For example, 200 gives 220.
            vehicle.maxSpeed = vehicle.topSpeed + (vehicle.topSpeed / 10);

            int ngears = ScreenFlusher.readByte() & 0xFF;
            // Slot 0 is fixed at 0, so entries are indexed by gear number starting at 1.
            vehicle.gearSpeeds = new int[ngears + 1];
            vehicle.gearSpeeds[0] = 0;
            for (int i = 0; i < ngears; i++) {
                vehicle.gearSpeeds[i + 1] = fromKmh(ScreenFlusher.readShort());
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
            // and closePack are not reached.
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
            adjustedTextWidth -= widths[textEndIndex];
            textEndIndex--;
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
        int partCount = fnt.getPartCount(idFrame);
        for(int part = 0; part < partCount; part++)
        {
            int partFrame = fnt.getPartFrame(idFrame, part);
            int ox = (fnt.getPartX(idFrame, part) - x);
            int oy = (fnt.getPartY(idFrame, part) - y);
            int flags = fnt.getPartFlags(idFrame, part);
            int w = fnt.getPartWidth(idFrame, part);
            int h = fnt.getPartHeight(idFrame, part);
            // bit 0 mirrors horizontally, bit 1 vertically
            boolean flipX = (flags & 1) != 0;
            boolean flipY = (flags & 2) != 0;

            if(fnt.pixelData != null)
            {
                fnt.getPixels(partFrame);
            }
            else
            {
                Image img = fnt.getImage(partFrame, fnt.currentPalette);
                if(img != null)
                    copyImageRows(img, pixelBuffer, 0, w, 0, 0, w, h);
            }

            int srcIndex = 0;
            // For a vertical mirror, destination rows are walked bottom-up while source rows in
            // pixelBuffer are still read top-down, so srcIndex always advances by w per row.
            int firstRow = flipY ? h - 1 : 0;
            int endRow = flipY ? -1 : h;
            int rowStep = flipY ? -1 : 1;
            for(int ry = firstRow; ry != endRow; ry += rowStep)
            {
                int outIdx = (oy + ry) * width + ox;
                if (!flipX)
                {
                    int rx = w;
                    while (rx-- > 0)
                    {
                        // Any pixel with nonzero alpha replaces the destination outright, with no
                        // blending.
                        if((pixelBuffer[srcIndex] & 0xFF000000) != 0) // skip fully transparent pixels
                            out[outIdx] = pixelBuffer[srcIndex];
                        outIdx++;
                        srcIndex++;
                    }
                }
                else
                {
                    // For a horizontal mirror, each source row rowStep read from its last pixel.
                    // Setting srcIndex to so + 1 afterwards equals srcIndex + w.
                    int srcRowEnd = srcIndex + w - 1;
                    for(int rx = 0; rx < w; rx++)
                    {
                        if((pixelBuffer[srcRowEnd - rx] & 0xFF000000) != 0) // skip fully transparent pixels
                            out[outIdx] = pixelBuffer[srcRowEnd - rx];
                        outIdx++;
                    }
                    srcIndex = srcRowEnd + 1;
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
    private static void copyImageRows(Image src, int pixels[], int dx, int dw, int sx, int sy, int w, int h)
    {
        // The source is read packed at width w from index 0; when dw is larger than w, the rows
        // are then moved out to stride dw, starting at offset dx.
        src.getRGB(pixels, 0, w, sx, sy, w, h);
        dx = (dw - w) * h + dx;
        // When dw equals w and dx is 0, the packed layout is already final. drawSpriteInto always
        // takes this path.
        if(dx == 0)
            return;
        dw -= w;
        // Rows are moved last-first. Each row goes to an equal or higher index, so this order
        // never overwrites a row that has not been moved yet. Example: w=2, dw=3, h=2, dx=0 puts
        // row 1 at 3..4 and row 0 at 0..1.
        for(int rowIndex = h - 1; rowIndex >= 0; rowIndex--)
        {
            dx -= dw;
            for(int column = 0; column < w; column++)
            {
                pixels[dx + (rowIndex * w + column)] = pixels[rowIndex * w + column];
                pixels[rowIndex * w + column] = 0;
            }

        }

    }

    private static void initSlots()
    {
        int slotCount=1;
        // Modes not listed here keep one slot.
        switch(stageMode)
        {
            case 0:
                slotCount=8;
                break;

            case 3:
                slotCount=1;
                break;

            case 5:
                slotCount=1;
                break;

            case 6:
                slotCount=1;
                break;

            case 1:
                // In mode 1, difficulty4 == 3 takes priority over blockedFlag.
                if(matchKind == 3)
                    slotCount = 8;
                else
                if(blockedFlag)
                    slotCount = 2;
                else
                    slotCount = 1;
                break;

            case 4:
                slotCount = 2;
                break;

            case 2:
                slotCount = 4;
                break;
        }
        carList = new Entity[slotCount];
        rankSortKeys = new int[slotCount];
        for(int i = 0; i < carList.length - 1; i++)
        {
            carList[i] = new Entity();
        }
        // initSlotItems names the rivals from this list.
        pickRivalNames(slotCount);
    }

    private static String getNameText(int i)
    {
        return ScreenFlusher.getText(i);
    }

    private static void pickRivalNames(int slotCount)
    {
        carNames = new String[slotCount];
        orderedCarNames = new String[slotCount];
        boolean nameTaken[] = new boolean[slotCount];
        ScreenFlusher.seedRandom(ScreenFlusher.nextRandomSeed());
        for(int carIndex = 0; carIndex < carNames.length - 1; carIndex++)
        {
            // The scan from a random start finds the next unused string, wrapping around. This
            // gives a random order without repeats while unused strings remain.
            int randomStart = ScreenFlusher.randomInt(0, slotCount);
            for(int offset = 0; offset < carNames.length; offset++)
            {
                int candidate = (randomStart + offset) % slotCount;
                if(!nameTaken[candidate])
                {
                    carNames[carIndex] = getNameText(398 + candidate);
                    nameTaken[candidate] = true;
                    break;
                }
            }

            // Unlike carNames, orderedCarNames keeps the strings in their fixed order, by slot index.
            orderedCarNames[carIndex] = getNameText(398 + carIndex);
        }
    }

    private static void setName(int slot, int textId)
    {
        if(carNames == null)
            carNames = new String[1];
        carNames[slot] = getNameText(textId);
    }

    private static void initSlotItems()
    {
        for(int i = 0; i < carList.length - 1; i++)
        {
            carList[i] = new Entity();
            carList[i].index = i;
            carList[i].setCarSlot(i);
            // carNames must have at least carList.length - 1 entries. The names are matched to
            // slots by index.
            carList[i].name = carNames[i];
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
            copyPalettes(sprites[mainSpriteId], sprites[secondSpriteId]);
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
        // player must already be set, and player.lane must index into frameDelayTable.
        Entity.frameDelay = frameDelayTable[player.lane];
    }

    private static void initSpriteLayout()
            throws Exception
    {
        int baseSprite = mainSpriteId;
        int overlaySprite = secondSpriteId;
        int availablePalettes = sprites[baseSprite].paletteCount;
        // Cars take consecutive palettes starting from a random one, wrapping modulo availablePalettes. Example:
        // availablePalettes=5, firstPalette=3 gives 3, 4, 0, 1, 2. Colours repeat only when there are more cars than
        // palettes. availablePalettes must be above zero.
        int firstPalette = ScreenFlusher.randomInt(0, availablePalettes);
        for(int carIndex = 0; carIndex < carList.length - 1; carIndex++)
        {
            int carPalette = (firstPalette + carIndex) % availablePalettes;
            sprites[baseSprite].setPalette(carPalette);
            if(overlaySprite != -1)
                sprites[overlaySprite].setPalette(carPalette);
            // Each car uses two sprite slots, 2*carIndex and 2*carIndex+1. With eight slots, carIndex runs 0..6 and
            // fills slots 0..13, below the fixed slots 15 to 17.
            int firstSlot = carIndex * 2;
            cacheFramePixels(firstSlot, baseSprite, 4, overlaySprite, 4, false);
            cacheFramePixels(firstSlot + 1, baseSprite, 1, overlaySprite, 1, false);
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
        raceAssetsLoaded = false;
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
            keepAllLevelTables = true;
            // The menus show every track's event data, so the tables of all nine directions are kept.
            loadLevelTables();
            createCardImage();
            return;

        case 2:
            ScreenFlusher.openPack("/8");
            ScreenFlusher.closePack();
            // pixelBuffer shares PngSpriteFont.pixelBuffer rather than owning its own array. The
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
            // characterTable holds records of 5 ints. Field 1 is a sprite id, or -1 when there is
            // none. releaseResources walks the same records, so the two loops must stay in step.
            for(int idx = 0; idx < characterTable.length; idx += 5)
            {
                int portraitSprite = characterTable[idx + 1];
                if(portraitSprite != -1)
                    sprites[portraitSprite] = createSprite(portraitSprite, 1, 255, true, true);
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
            initMenuCursors();
            return;

        case 5:
            ScreenFlusher.closePack();
            return;

        case 6:
            initSwatchCursors();
            // releaseResources sets these same option ids back to other values, so the two lists
            // must change together.
            ScreenFlusher.remapKey(false, 50, 8);
            ScreenFlusher.remapKey(false, 52, 10);
            ScreenFlusher.remapKey(false, 54, 12);
            ScreenFlusher.remapKey(false, 56, 14);
            ScreenFlusher.remapKey(false, 53, 11);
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
            fonts[0].setGlyphMap((short[])ScreenFlusher.readObject(4));
            fonts[1].setGlyphMap((short[])ScreenFlusher.readObject(5));
            fonts[2].setGlyphMap((short[])ScreenFlusher.readObject(6));
            return;

        case 11:
            ScreenFlusher.closePack();
            return;

        case 12:
            ScreenFlusher.openPack("/6");
            return;

        case 13:
            // Every sprite id loaded here is removed in releaseResources.
            Cursor.loadSound("/6", 5);
            Cursor.loadSound("/6", 7);
            Cursor.loadSound("/6", 8);
            Cursor.loadSound("/6", 9);
            Cursor.loadSound("/6", 18);
            Cursor.loadSound("/6", 19);
            Cursor.loadSound("/6", 20);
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
        nameBarImage = null;
        menuEntries = null;
        frameOverlay = null;
        for(int idx = 0; idx < characterTable.length; idx += 5)
        {
            int portraitSprite = characterTable[idx + 1];
            if(portraitSprite != -1)
                sprites[portraitSprite] = null;
        }

        freeFrames();
        freeStates();
        clearMessages();
        clearLevel();
        clearTextInput();
        ScreenFlusher.remapKey(false, 50, 1);
        ScreenFlusher.remapKey(false, 52, 3);
        ScreenFlusher.remapKey(false, 54, 4);
        ScreenFlusher.remapKey(false, 56, 2);
        ScreenFlusher.remapKey(false, 53, 5);
        Cursor.freeSound(5);
        Cursor.freeSound(7);
        Cursor.freeSound(8);
        Cursor.freeSound(9);
        Cursor.freeSound(18);
        Cursor.freeSound(19);
        Cursor.freeSound(20);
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
   private static void walkStrip(int startX, int startDepth, int startHeight, int startCurve, int startIndex, int targetIndex, int pitchOffset, boolean primary) {
      branchX = startX;
      branchZ = startDepth;
      branchY = startHeight;
      branchSegment = startIndex;
      branchCurve = startCurve;
      if(startIndex > targetIndex) {
         while(startIndex > targetIndex) {
            int linkA = findLinkAByTo(startIndex);
            int linkB = findLinkBByTo(startIndex);
            if(linkA != -1) {
               if(primary) {
                  startIndex = linkAFromFirst(linkA);
               } else {
                  startIndex = linkAFromSecond(linkA);
               }
            } else if(linkB != -1) {
               if(primary) {
                  startIndex = linkBFromFirst(linkB);
               } else {
                  startIndex = linkBFromSecond(linkB);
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
            int linkA = findLinkAByFrom(startIndex);
            int linkB = findLinkBByFrom(startIndex);
            if(linkA != -1) {
               if(primary) {
                  startIndex = linkAToFirst(linkA);
               } else {
                  startIndex = linkAToSecond(linkA);
               }
            } else if(linkB != -1) {
               if(primary) {
                  startIndex = linkBToFirst(linkB);
               } else {
                  startIndex = linkBToSecond(linkB);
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
   static int findLinkAByFrom(int index) {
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
   private static int findLinkAByTo(int index) {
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

   static int findLinkBByFrom(int index) {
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

   private static int findLinkBByTo(int index) {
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

   private static int linkAFromFirst(int entry) {
      return linkTableA[entry + 0];
   }

   private static int linkAFromSecond(int entry) {
      return linkTableA[entry + 1];
   }

   static int linkAToFirst(int entry) {
      return linkTableA[entry + 2];
   }

   static int linkAToSecond(int entry) {
      return linkTableA[entry + 3];
   }

   static int linkBFromFirst(int entry) {
      return linkTableB[entry + 0];
   }

   static int linkBFromSecond(int entry) {
      return linkTableB[entry + 1];
   }

   static int linkBToFirst(int entry) {
      return linkTableB[entry + 2];
   }

   private static int linkBToSecond(int entry) {
      return linkTableB[entry + 3];
   }

   /**
    * rowIndex is set whenever the x matches a row position, even if the gate is not inserted
    * afterwards. Primary gates use rows 0-8 and others use rows 10-18. The last row of each group
    * takes only gates nearer than cameraZ.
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
    * Writes into the shared triangleCoords and triangleFlags, so calls must not overlap. Slot 9 of triangleFlags
    * takes the colour and slot 10 takes the flag bits.
    */
   private static void submitTriangle(int x1, int depth1, int y1, int x2, int depth2, int y2, int x3, int depth3, int y3, int color, int flags, boolean clipNear) {
      triangleCoords[0] = x1;
      triangleCoords[1] = depth1;
      triangleCoords[2] = y1;
      triangleCoords[3] = x2;
      triangleCoords[4] = depth2;
      triangleCoords[5] = y2;
      triangleCoords[6] = x3;
      triangleCoords[7] = depth3;
      triangleCoords[8] = y3;
      triangleFlags[9] = color;
      triangleFlags[10] = flags;
      clipTriangle(triangleCoords, clipNear);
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
      if((triangleFlags[10] & 2048) != 0) {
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
         if(((triangleFlags[10] & 128) != 0 && depth1 > 4608 && depth2 > 4608 && depth3 > 4608) || ((triangleFlags[10] & 256) != 0 && depth1 > 6912 && depth2 > 6912 && depth3 > 6912)) {
            return;
         }

         // Under flag 4096, vertices are clamped to depth 150 instead of being split. When depth3
         // is clamped, depth2 is clamped too.
         if((triangleFlags[10] & 4096) != 0) {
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
               clippedCoords[0] = x1 + ((deltaAX << 12) / deltaAW * clipDelta >> 12);
               clippedCoords[3] = x1 + ((deltaBX << 12) / deltaBW * clipDelta >> 12);
               clippedCoords[6] = x3;
               clippedCoords[2] = y1 + ((deltaAZ << 12) / deltaAW * clipDelta >> 12);
               clippedCoords[5] = y1 + ((deltaBZ << 12) / deltaBW * clipDelta >> 12);
               clippedCoords[8] = y3;
               clippedCoords[1] = 150;
               clippedCoords[4] = 150;
               clippedCoords[7] = depth3;
               clippedCoords[9] = coords[9];
               x1 = clippedCoords[0];
               depth1 = clippedCoords[1];
               y1 = clippedCoords[2];
               // The recursive call passes clipNear false, so it never enters this branch and
               // never overwrites clippedCoords while it is still in use. The shared clippedCoords only works
               // because the recursion is this one level deep.
               clipTriangle(clippedCoords, false);
            } else if(depth2 < 150) {
               deltaAX = x1 - x2;
               deltaBX = x3 - x2;
               deltaAW = depth1 - depth2;
               deltaBW = depth3 - depth2;
               deltaAZ = y1 - y2;
               deltaBZ = y3 - y2;
               clipDelta = 150 - depth2;
               clippedCoords[0] = x2 + ((deltaAX << 12) / deltaAW * clipDelta >> 12);
               clippedCoords[3] = x2 + ((deltaBX << 12) / deltaBW * clipDelta >> 12);
               clippedCoords[6] = x3;
               clippedCoords[2] = y2 + ((deltaAZ << 12) / deltaAW * clipDelta >> 12);
               clippedCoords[5] = y2 + ((deltaBZ << 12) / deltaBW * clipDelta >> 12);
               clippedCoords[8] = y3;
               clippedCoords[1] = 150;
               clippedCoords[4] = 150;
               clippedCoords[7] = depth3;
               clippedCoords[9] = coords[9];
               x2 = clippedCoords[0];
               depth2 = clippedCoords[1];
               y2 = clippedCoords[2];
               clipTriangle(clippedCoords, false);
            } else if(depth3 < 150) {
               deltaAX = x1 - x3;
               deltaBX = x2 - x3;
               deltaAW = depth1 - depth3;
               deltaBW = depth2 - depth3;
               deltaAZ = y1 - y3;
               deltaBZ = y2 - y3;
               clipDelta = 150 - depth3;
               clippedCoords[0] = x3 + ((deltaAX << 12) / deltaAW * clipDelta >> 12);
               clippedCoords[3] = x3 + ((deltaBX << 12) / deltaBW * clipDelta >> 12);
               clippedCoords[6] = x2;
               clippedCoords[2] = y3 + ((deltaAZ << 12) / deltaAW * clipDelta >> 12);
               clippedCoords[5] = y3 + ((deltaBZ << 12) / deltaBW * clipDelta >> 12);
               clippedCoords[8] = y2;
               clippedCoords[1] = 150;
               clippedCoords[4] = 150;
               clippedCoords[7] = depth2;
               clippedCoords[9] = coords[9];
               x3 = clippedCoords[0];
               depth3 = clippedCoords[1];
               y3 = clippedCoords[2];
               clipTriangle(clippedCoords, false);
            }
         }
      }

      // Flag 4096 triangles bypass fill and line drawing and go to drawQuadSprite. Any depth
      // still below 150 drops them, which also keeps the divisions below from seeing zero.
      if((triangleFlags[10] & 4096) != 0) {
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

         drawQuadSprite(29 + (triangleFlags[9] & 255), spanX1, spanY1, spanX2, spanY2, spanY3, spanY4, swapped != 0 ? 1 : 0);
         return;
      }

      // Fog is computed from the first vertex only, and only when its depth differs from the
      // previous triangle's. fogFactor runs from 0 to 256 between fadeStart and 9216. With
      // fadeStart=4096 and depth1=6656: (2560<<8)/5120 = 128, which is half strength.
      if(depth1 != lastTriangleCoords[1]) {
         if(depth1 > fadeStart) {
            fogFactor = (depth1 - fadeStart << 8) / (9216 - fadeStart);
         } else {
            fogFactor = 0;
         }
      }

      // The colour is set only when it changed, when fog applies, or when flag 8 forces it. This
      // depends on lastTriangleCoords holding the previous triangle.
      if(triangleFlags[9] != lastTriangleCoords[9] || fogFactor != 0 || (triangleFlags[10] & 8) != 0) {
         penColor = triangleFlags[9];
         if(fogFactor != 0) {
            // Flags 512 and 128 select fogNear as the blend target in place of fogColor.
            if((triangleFlags[10] & 512) == 0 && (triangleFlags[10] & 128) == 0) {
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
      if(x1 != lastTriangleCoords[0] || depth1 != lastTriangleCoords[1]) {
         screenX1 = centerX + x1 * focalLength / depth1;
      }

      if(y1 != lastTriangleCoords[2] || depth1 != lastTriangleCoords[1]) {
         screenY1 = baseY - y1 * focalLength / depth1;
      }

      if(x2 != lastTriangleCoords[3] || depth2 != lastTriangleCoords[4]) {
         screenX2 = centerX + x2 * focalLength / depth2;
      }

      if(y2 != lastTriangleCoords[5] || depth2 != lastTriangleCoords[4]) {
         screenY2 = baseY - y2 * focalLength / depth2;
      }

      // With flag 4 the triangle is drawn as a single line from vertex 1 to vertex 2, so vertex 3
      // is not projected.
      if((triangleFlags[10] & 4) == 0) {
         if(x3 != lastTriangleCoords[6] || depth3 != lastTriangleCoords[7]) {
            screenX3 = centerX + x3 * focalLength / depth3;
         }

         if(y3 != lastTriangleCoords[8] || depth3 != lastTriangleCoords[7]) {
            screenY3 = baseY - y3 * focalLength / depth3;
         }
      }

      if((triangleFlags[10] & 4) != 0) {
         ScreenFlusher.drawLine(screenX1, screenY1, screenX2, screenY2);
      } else if((screenX1 >= 0 || screenX2 >= 0 || screenX3 >= 0) && (screenX1 <= ScreenFlusher.screenWidth() || screenX2 <= ScreenFlusher.screenWidth() || screenX3 <= ScreenFlusher.screenWidth()) && (screenY1 >= 0 || screenY2 >= 0 || screenY3 >= 0) && (screenY1 <= ScreenFlusher.screenHeight() || screenY2 <= ScreenFlusher.screenHeight() || screenY3 <= ScreenFlusher.screenHeight())) {
         drawTriangle(screenX1, screenY1, screenX2, screenY2, screenX3, screenY3);
      }

      try {
         // Stores the first ten entries as the cache for the next triangle. Any exception is
         // ignored, and the previous cache stays in place.
         ScreenFlusher.copyArray(coords, 0, lastTriangleCoords, 0, 10);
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
      triangleVertices[0][0] = x1;
      triangleVertices[0][1] = y1;
      triangleVertices[1][0] = x2;
      triangleVertices[1][1] = y2;
      triangleVertices[2][0] = x3;
      triangleVertices[2][1] = y3;
      // Orders the vertex slots by y into top, middle and bottom. triangleVertices is used only as 3x2
      // scratch.
      if(triangleVertices[1][1] < triangleVertices[0][1]) {
         top = 1;
         middle = 0;
      }

      if(triangleVertices[2][1] < triangleVertices[top][1]) {
         int previousTop = top;
         top = 2;
         bottom = previousTop;
      }

      if(triangleVertices[bottom][1] < triangleVertices[middle][1]) {
         int previousMiddle = middle;
         middle = bottom;
         bottom = previousMiddle;
      }

      int shape;
      // Shape 1 has a flat top, with its top slot the left one. Shape 2 has a flat bottom, with
      // its middle slot the left one. Shape 4 is general and changes edge at the middle row.
      if(triangleVertices[top][1] == triangleVertices[middle][1]) {
         shape = 1;
         if(triangleVertices[middle][0] < triangleVertices[top][0]) {
            int previousTop = top;
            top = middle;
            middle = previousTop;
         }
      } else if(triangleVertices[middle][1] == triangleVertices[bottom][1]) {
         shape = 2;
         if(triangleVertices[bottom][0] < triangleVertices[middle][0]) {
            int previousMiddle = middle;
            middle = bottom;
            bottom = previousMiddle;
         }
      } else {
         shape = 4;
      }

      int topX = ScreenFlusher.toFixed(triangleVertices[top][0]);
      int topY = triangleVertices[top][1];
      int midX = ScreenFlusher.toFixed(triangleVertices[middle][0]);
      int midY = triangleVertices[middle][1];
      int bottomX = ScreenFlusher.toFixed(triangleVertices[bottom][0]);
      int bottomY = triangleVertices[bottom][1];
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
    * The graphics origin is moved by the difference from the last position, so viewOffsetX and
    * viewOffsetY must always match the real translation. The relative draw methods subtract them to
    * get back to absolute coordinates.
    */
   private static void translateView(int x, int y) {
      if(scoringDisabled) {
         ;
      }

      ScreenFlusher.translate(x - viewOffsetX, y - viewOffsetY);
      viewOffsetX = x;
      viewOffsetY = y;
   }

   private static void setClipRelative(int x, int y, int width, int height) {
      int relX = x - viewOffsetX;
      int relY = y - viewOffsetY;
      ScreenFlusher.setClip(relX, relY, width, height);
   }

   private static void clipRelative(int x, int y, int width, int height) {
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
            if (screenWidths[slot] != 0 && screenWidths[slot + 1] != 0 && ScreenFlusher.abs(slotCurves[slot]) < curveDrawLimit && (main || slotSegments[slot] != slotSegments[slot - first])) {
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
                // the right. For example, with roadLaneCount 4, nearWidth 100 and leftNarrow 1:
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
                } else if (leftNarrow + rightNarrow >= roadLaneCount) {
                    roadNearX = nearX + (nearWidth >> 1);
                    roadFarX = farX + (farWidth >> 1);
                    roadNearWidth = 0;
                    roadFarWidth = 0;
                } else {
                    int nearLane = nearWidth / roadLaneCount;
                    int farLane = farWidth / roadLaneCount;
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
            if (screenWidths[slot] != 0 && screenWidths[slot + 1] != 0 && ScreenFlusher.abs(slotCurves[slot]) < curveDrawLimit && (main || slotSegments[slot] != slotSegments[slot - first])) {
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
                            if (leftNarrow + rightNarrow < roadLaneCount) {
                                Image[] images = imageSets[segmentImageSets[segment]];
                                while (y >= farY) {
                                    int rowWidth = width >> 16;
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
                                    int drawX = (x >> 16) - ((imageWidth = (image = images[frame]).getWidth() << 1) - rowWidth >> 1);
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
                                        // starting at image column 0. Its width is (roadLaneCount
                                        // / 2 - rightNarrow) lanes, so right-side narrowing
                                        // shortens it.
                                        ScreenFlusher.drawRegion(image, 0, 0, ((roadLaneCount >> 1) - rightNarrow) * frameWidths[frame], 1, 2, destX + spanWidth, y, 20);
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
            if (screenWidths[slot] != 0 && screenWidths[slot + 1] != 0 && ScreenFlusher.abs(slotCurves[slot]) < curveDrawLimit) {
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
                            if (leftNarrow + rightNarrow < roadLaneCount) {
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
        buildRoad(true, cameraSegment, cameraCurve, -carDrawZ, -cameraZ, -eyeHeight);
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
                int pitch;
                // Walk the branch back from the fork towards the camera.
                for (int slot = 10 + branchSlot; slot >= 10; slot--) {
                    int prevX = x - roadHalfWidth;
                    int prevZ = z;
                    int prevY = y;
                    int curve;
                    int dirX = -ScreenFlusher.sin(curve = slotCurves[slot]);
                    int dirZ = ScreenFlusher.cos(pitch = segmentPitches[slotSegments[slot]] - cameraPitch);
                    int dirY = ScreenFlusher.sin(pitch);
                    x -= shiftBits(dirX, 12, 10);
                    z -= shiftBits(dirZ, 12, 10);
                    y -= shiftBits(dirY, 12, 10);
                    projectSegment(slot, prevZ, dirZ, x - roadHalfWidth, z, y, prevX, prevZ, prevY);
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
        setClipRelative(viewX, viewTop, viewWidth, clipY - viewTop);
        sprites[backLayer].drawGlyph(ScreenFlusher.graphics, backFrame, backX, backY, 0);
        // One extra copy fills the gap on whichever side the layer leaves uncovered, so scrolling
        // wraps around.
        if (backX > 0) {
            sprites[backLayer].drawGlyph(ScreenFlusher.graphics, backFrame, backX - backWidth, backY, 0);
        } else if (backX + backWidth < ScreenFlusher.screenWidth()) {
            sprites[backLayer].drawGlyph(ScreenFlusher.graphics, backFrame, backX + backWidth, backY, 0);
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
        if (trackId == 1) {
            drawParticles();
        }
        if (!skipHud) {
            drawSpeedLines();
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
                if ((junction = findLinkAByTo(behind)) != -1) {
                    hasBranch = true;
                    atBranchStart = behind == linkAToFirst(junction);
                    walkStrip(startX, startZ, startY, curveStart, segmentStart, linkAFromFirst(junction), cameraPitch, atBranchStart);
                    int branchStart = atBranchStart ? linkAToSecond(junction) + back : linkAToFirst(junction) + back;
                    walkStrip(branchX, branchZ, branchY, branchCurve, linkAFromFirst(junction), branchStart, cameraPitch, !atBranchStart);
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
            if ((junction = findLinkAByFrom(segment)) != -1) {
                if (main) {
                    hasBranch = true;
                    branchSegment = segmentStart;
                    branchCurve = curveStart;
                    branchX = startX;
                    branchZ = startZ;
                    branchY = startY;
                }
                if (main) {
                    segment = linkAToFirst(junction);
                } else {
                    segment = linkAToSecond(junction);
                }
                segment--;
            } else {
                int fork;
                if ((fork = findLinkBByFrom(segment)) != -1) {
                    // A fork counts as a branch only when at least one main slice follows it. This
                    // keeps branchSlot at 7 or less, so renderScene's copy into branchSlot + 11
                    // stays within slot 19.
                    if (main && slot + 1 < 9) {
                        hasBranch = true;
                        atBranchStart = segment == linkBFromFirst(fork);
                        branchSlot = slot;
                        walkStrip(startX, startZ, startY, curveStart, segmentStart, linkBToFirst(fork), cameraPitch, atBranchStart);
                        int branchStart = atBranchStart ? linkBFromSecond(fork) - slot : linkBFromFirst(fork) - slot;
                        walkStrip(branchX, branchZ, branchY, branchCurve, linkBToFirst(fork), branchStart, cameraPitch, !atBranchStart);
                        branchSegment = branchStart;
                    }
                    segment = linkBToFirst(fork);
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
        frontX = (ScreenFlusher.roundFixed(target) % 360) * frontDegreeWidth;
        frontY = headingStart + (ScreenFlusher.roundFixed(stepD) >> 1 >> 1);
        backX = ScreenFlusher.fromFixed(ScreenFlusher.fixedMul(target << 1, backScrollScale));
        // These loops bring backX into -backWidth..0. backWidth must be positive, or they never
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
            int[] triggers = speedTriggers[trackId][trackLayoutIndex];
            int triggerCount = speedTriggerCounts[trackId][trackLayoutIndex];
            if (!scoringDisabled && triggers != null) {
                int i = 0;
                while (i < triggerCount) {
                    // Each trigger holds five values: lap, segment, speed threshold, unused, fired flag.
                    int triggerLap = triggers[i * 5 + 0];
                    int triggerSegment = triggers[i * 5 + 1];
                    int speed = triggers[i * 5 + 2];
                    int fired = triggers[i * 5 + 4];
                    // The stored threshold passes through fromKmh before it is compared with
                    // player.speed.
                    if (player.lap == triggerLap && player.segment == triggerSegment && player.speed > fromKmh(speed) && fired == 0) {
                        // The fired flag is written into speedTriggers itself, so each trigger fires
                        // once until that array is rebuilt.
                        triggers[i * 5 + 4] = 1;
                        addScore(150);
                        setPendingIndex(14);
                    }
                    i++;
                }
            }
            return;
        }
    }

    private static void updateRanks() {
        int hasLinks = linkTableA != null ? 1 : 0;
        int shift = hasLinks == 0 ? 0 : linkBFromFirst(0) - linkAToFirst(0);
        int spanWidth = cycleLength - shift;
        int wrapped = hasLinks == 0 || linkAToFirst(0) >= linkAToSecond(0) ? 0 : 1;
        int leftBound = hasLinks == 0 ? 0 : linkAFromFirst(0);
        int rightBound = hasLinks == 0 ? 0 : linkBToFirst(0);
        int i = 0;
        while (i < carList.length) {
            int carLap = carList[i].lap;
            int carSegment = carList[i].segment;
            int carProgress = carList[i].segmentProgress;
            int dir = carList[i].getDirection();
            // Cars past rightBound, and cars between the bounds moving the way wrapped selects,
            // count shift fewer segments, so every position fits the span cycleLength - shift.
            if (hasLinks != 0) {
                if (carSegment > leftBound && carSegment < rightBound) {
                    if (wrapped != 0 && dir > 0 || wrapped == 0 && dir < 0) {
                        carSegment -= shift;
                    }
                } else if (carSegment >= rightBound) {
                    carSegment -= shift;
                }
            }
            // Sort key: lap first, then segment, then progress within the segment.
            int key = (carLap * spanWidth + carSegment) * 1024 + carProgress;
            // Keys stay strictly ordered only while carProgress is below 1024 and carSegment below spanWidth, and
            // lap * spanWidth * 1024 must fit in an int. Example: lap 2, spanWidth 300, carSegment 15, carProgress
            // 512 gives (600 + 15) * 1024 + 512 = 630272.
            rankSortKeys[i] = key;
            i++;
        }
        int[] sorted = ScreenFlusher.sortIndices(rankSortKeys);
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

    static int fromKmh(int speed) {
        // Divides by 3.6 in fixed point; 36 gives toFixed(10).
        return (ScreenFlusher.toFixed(speed) * 10) / 36;
    }

    static int toKmh(int kmh) {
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

    static void startVibration(int duration, int dx, int dy, int amplitude) {
        // A running shake is replaced only by one whose amplitude is at least as large. A duration of
        // 0 or less leaves vibLeft non-positive, so updateVibration never divides by it.
        if (vibLeft <= 0 || vibTotal <= amplitude) {
            vibDuration = duration;
            vibX = dx;
            vibY = dy;
            vibTotal = amplitude;
            vibSign = 1;
            vibLeft = duration;
        }
    }

    private static void stopVibration() {
        vibLeft = 0;
        translateView(0, 0);
    }

    private static void updateVibration(int elapsed) {
        if (vibLeft > 0) {
            // Amplitude falls linearly with the time left. Example: duration 200, total 8, 100
            // left gives toFixed(4).
            int amp = ScreenFlusher.toFixed(vibLeft * vibTotal) / vibDuration;
            translateView(ScreenFlusher.fromFixed(vibX * amp) * vibSign, ScreenFlusher.fromFixed(vibY * amp) * vibSign);
            // Flipping the sign on each call makes the offset jitter around the rest position.
            vibSign = -vibSign;
            vibLeft -= elapsed;
            if (vibLeft <= 0) {
                // Ending resets the cursor offset so no shake is left in place.
                translateView(0, 0);
                return;
            }
        }
    }

    private static void formatTime(int time, boolean forceMinutes, boolean showFraction, boolean showSign) {
        // & binds looser than -, so this masks with fixedOne - 1. Together with >> 12 below, this
        // treats the magnitude as having 12 fractional bits; the sign is shown apart.
        int frac = ScreenFlusher.abs(time) & ScreenFlusher.fixedOne - 1;
        int ticks = ScreenFlusher.abs(time) >> 12;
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
        // Laps past lapTotal read the final slot, and getPrevPrevLapTime does the same.
        if (player.lap > lapTotal) {
            return raceLapTimes[lapTotal - 1];
        }
        return raceLapTimes[player.lap - 1];
    }

    private static int getPrevPrevLapTime() {
        if (player.lap < 2) {
            return 0;
        }
        if (player.lap > lapTotal) {
            return raceLapTimes[lapTotal - 1];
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

    private static void loadLevel(int entry) {
        int i;
        ScreenFlusher.openPack("/5");
        ScreenFlusher.selectEntry(entry);
        int mapA = ScreenFlusher.readInt();
        int mapB = ScreenFlusher.readInt();
        bgSprite = sprites[mapA];
        pathSprite = sprites[mapB];
        int groupCount = ScreenFlusher.readInt();
        // groupCount counts ints; mapItemCount is the number of four-int items.
        mapItemCount = groupCount / 4;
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
            // segmentTable is a mapItemCount by mapItemCount grid of three-int cells, read through segmentCellOffset.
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
        // drawTrailMap.
        pathIndices = null;
    }

    private static int getTrailItemNameId(int index) {
        return spriteTable[index * 4 + 1];
    }

    private static int getTrailItemMapId(int index) {
        return spriteTable[index * 4 + 2];
    }

    private static int segmentCellOffset(int row, int col, int width) {
        // Example: width 5, row 2, col 3 gives 3 * 13 = 39.
        return 3 * (width * row + col);
    }

    /**
     * items holds spriteTable offsets (item * 4), while pathIndices holds item numbers, hence the
     * * 4 below.
     */
    private static void drawTrailMap(int[] items, int selected) {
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
        int step = 1;
        while (step < pathLength) {
            int prev = pathIndices[step - 1];
            int curr = pathIndices[step];
            int idx = segmentCellOffset(prev, curr, mapItemCount);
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
            step++;
        }
        if (trailStart != -1) {
            int startOffset = trailStart * 4;
            int startDx = pathSprite.getPartX(spriteTable[startOffset + 0], 0);
            int startDy = pathSprite.getPartY(spriteTable[startOffset + 0], 0);
            pathSprite.drawGlyph(ScreenFlusher.graphics, 10, baseX + startDx, baseY + startDy, 0);
        }
        int selectedOffset = items[selected];
        int selectedDx = pathSprite.getPartX(spriteTable[selectedOffset + 0], 0);
        int selectedDy = pathSprite.getPartY(spriteTable[selectedOffset + 0], 0);
        pathSprite.drawGlyph(ScreenFlusher.graphics, 11, baseX + selectedDx, baseY + selectedDy, 0);
    }

    private static boolean toggleSelection(int index) {
        // Callers pass a spriteTable offset; dividing by 4 gives the item number kept in the path.
        int itemNumber = index / 4;
        int j = 0;
        while (j < pathLength) {
            if (itemNumber == pathIndices[j]) {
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
            trailStart = itemNumber;
        }
        pathIndices[pathLength] = itemNumber;
        pathLength++;
        return true;
    }

    private static void initBackground() {
        // snapshotImage must already exist. The banner starts hidden.
        snapshotTimer = 0;
        trackWidth = snapshotImage.getWidth();
        trackHeight = snapshotImage.getHeight();
    }

    private static void renderTrackImage() {
        Graphics saved = ScreenFlusher.graphics;
        ScreenFlusher.setGraphics(snapshotImage.getGraphics());
        cameraX = -(screenWidthPx / 2 - trackWidth / 2);
        cameraY = -(screenBottom - trackHeight);
        // trackImagePass is true only during this off-screen render.
        trackImagePass = true;
        ScreenFlusher.translate(cameraX, cameraY);
        renderScene(true);
        // Translation is undone before the speed text, which uses snapshotImage's own coordinates.
        // Anchor 36 is BOTTOM | LEFT.
        ScreenFlusher.translate(-cameraX, -cameraY);
        trackImagePass = false;
        fonts[1].drawString(snapshotImage.getGraphics(), "" + toDisplaySpeed(player.speed) + " " + ScreenFlusher.getText(metric ? 38 : 39), 0, snapshotImage.getHeight() - 2, 36);
        // Later drawing would go into snapshotImage without this restore.
        ScreenFlusher.setGraphics(saved);
    }

    private static void tickCountdown(int dt) {
        if (snapshotTimer > 0) {
            snapshotTimer -= dt;
        }
    }

    private static void drawBanner() {
        if (snapshotTimer > 0) {
            int x = 98;
            int y = 40;
            // Slides in horizontally at the start and out upwards at the end.
            if (snapshotTimer < bannerFade) {
                // snapshotTimer counts down, so below bannerFade x moves from 98 toward bannerEnd,
                // reaching it at 0.
                x = 98 + ((bannerFade - snapshotTimer) * (bannerEnd - 98)) / bannerFade;
            } else if (snapshotTimer > bannerSpan - bannerFade) {
                // While the timer is above bannerSpan - bannerFade, y runs from -102 at bannerSpan
                // down to 40.
                y = 40 - (snapshotTimer - (bannerSpan - bannerFade)) * 142 / bannerFade;
            }
            ScreenFlusher.setColor(16777215);
            // The frame is 132 wide: 6-pixel sides around the 120-pixel image, a 24-pixel header
            // and a 6-pixel bottom. Anchor 20 is TOP | LEFT.
            ScreenFlusher.fillRect(x, y, 132, 24);
            ScreenFlusher.fillRect(x, y + 24, 6, 96);
            ScreenFlusher.fillRect(x + 120 + 6, y + 24, 6, 96);
            ScreenFlusher.fillRect(x, y + 24 + 96, 132, 6);
            ScreenFlusher.drawImage(snapshotImage, x + 6, y + 24, 20);
            PngSpriteFont label;
            (label = sprites[118]).drawGlyph(ScreenFlusher.graphics, 0, x + (60 - (label.getFrameBoundsWidth(0) >> 1)) + 6, y + (14 - (label.getFrameBoundsHeight(0) >> 1)), 0);
        }
    }

    private static void setRaceStartPhase(int phase) {
        switch (phase) {
            case 2: case 3: case 4:
                startCountdownTimer = 1000;
                startCountdownOffset = 160;
                break;
            case 5:
                startCountdownTimer = 700;
                startCountdownOffset = 0;
                break;
        }
        boostTime = phase;
    }

    private static void updateRaceStart() throws Exception {
        switch (boostTime) {
            case 0:
                roundStartTime = Layout.introStart;
                setRaceStartPhase(1);
                // Phase 0 runs once and records the start tick. If the HUD is not already in
                // stage 2, setHudStage(1) slides it in; phase 1 waits for stage 2.
                if (!isState(2)) {
                    setHudStage(1);
                    return;
                } else {
                    return;
                }
            case 1:
                if (!isState(2)) {
                    return;
                } else {
                    setRaceStartPhase(2);
                    return;
                }
            case 2: case 3: case 4:
                int remaining;
                if ((remaining = startCountdownTimer - 200) > 0) {
                    // Quadratic ease to 0 over the first 800 of the 1000. Example: timer 600 gives
                    // remaining 400 and 400 * 400 * 160 / 640000 = 40. The last 200 stay at 0.
                    startCountdownOffset = (remaining * remaining * 160) / (800 * 800);
                } else {
                    startCountdownOffset = 0;
                }
                startCountdownTimer -= ScreenFlusher.frameDelta;
                if (startCountdownTimer <= 0) {
                    startCountdownTimer = 0;
                } else {
                    return;
                }
                // While isChannelPlaying(1) is true the phase stays at timer 0 and is retried on each
                // call.
                if (isChannelPlaying(1)) {
                    return;
                } else {
                    setRaceStartPhase(boostTime + 1);
                    return;
                }
            case 5:
                startCountdownTimer -= ScreenFlusher.frameDelta;
                if (startCountdownTimer <= 0) {
                    startCountdownTimer = 0;
                } else {
                    return;
                }
                if (isChannelPlaying(1)) {
                    return;
                } else {
                    setRaceStartPhase(boostTime + 1);
                    return;
                }
            case 6:
                setPendingIndex(41);
                if (stageMode == 1) {
                    try {
                        if (matchCategory(matchTableOffset(stage, -1)) != 1 && lapCount >= 398) {
                            String saved = carNames[0];
                            // Puts the chosen key name in slot 0 and moves the old slot-0 name to
                            // where that key sat, so no name appears twice. lapCount - 398 must index
                            // orderedCarNames; any exception just ends this step.
                            carNames[0] = orderedCarNames[lapCount - 398];
                            int k = 1;
                            while (k < carNames.length) {
                                if (carNames[k].equals(carNames[0])) {
                                    carNames[k] = saved;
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

    private static void drawRaceStart() throws Exception {
        renderScene(false);
        if (boostTime >= 2 && boostTime <= 5) {
            // Frames 14 to 17 belong to phases 2 to 5 and slide from x -40 to 120 as the blend
            // falls.
            sprites[107].drawGlyph(ScreenFlusher.graphics, 14 + (boostTime - 2), 120 - startCountdownOffset, 140, 0);
        }
        tickState(ScreenFlusher.frameDelta);
        drawHud();
    }

    private static void spawnParticle(int index) {
        if (particleStyle == 1) {
            particleVx[index] = ScreenFlusher.random(-1000, 1000);
            particleVy[index] = ScreenFlusher.random(-300, 4000);
            particleDir[index] = 0;
            // Redrawn until nonzero so every particle drifts sideways.
            while (particleDir[index] == 0) {
                particleDir[index] = (byte) ScreenFlusher.random(-2, 2);
            }
            particleFrames[index] = (byte) ScreenFlusher.random(1, 4);
            particleTypes[index] = (byte) ScreenFlusher.random(0, particlePalette.length - 1);
            return;
        }
        if (particleStyle == 2) {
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
        if (particleStyle == 0) {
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
                if (particleStyle != 2 || player.speed <= 50) {
                    particleVx[idx] += particleDir[idx] * 5;
                }
                // Vertical speed drops by particleFrames * 5 per call until vy goes negative and the
                // particle is respawned.
                particleVy[idx] -= particleFrames[idx] * 5;
                j++;
            }
            i++;
        }
    }

    private static void drawParticles() {
        if (particleStyle == 0) {
            return;
        }
        if (particleLevel == 0) {
            return;
        }
        setClipRelative(0, 0, ScreenFlusher.screenWidth(), ScreenFlusher.screenHeight());
        int thick = 6;
        int row = 0;
        while (row < 10) {
            // Particle size shrinks by row: 5, 4, 3, 2, 1 pixels for rows 0 to 4, then stays 1.
            if (row < 5 && --thick <= 0) {
                thick = 1;
            }
            setClipRelative(0, 0, ScreenFlusher.screenWidth(), ScreenFlusher.screenHeight());
            int tileRow = slotSegments[row];
            int col = 0;
            while (col < spanCount) {
                short cell;
                // A tile with top nibble 0x3 and bit 0x400 set stops particle drawing for the
                // whole frame, including rows not yet drawn, because this returns instead of
                // skipping the row.
                if (((cell = spanTiles[tileRow * spanCount + col]) & 0xf000) == 12288 && (cell & 0x400) != 0) {
                    return;
                }
                col++;
            }
            int rowY = slotYs[row];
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
                    int py = baseY - ((rowY + particleVy[idx] + cameraHeight) * scale >> 12);
                    if (px != baseX + (width >> 1) && py != baseY && px >= 0 && py >= 0 && px <= ScreenFlusher.screenWidth() && py <= ScreenFlusher.screenHeight()) {
                        if (particleStyle == 1) {
                            ScreenFlusher.setColor(particlePalette[particleTypes[idx]]);
                            ScreenFlusher.fillRect(px, py, thick, thick);
                        } else if (particleStyle == 2) {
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

    private static void applyLocaleFormats(boolean includeUnits) {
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
        // metric changes only when includeUnits is true: it is set on here and turned off again for
        // language 0.
        if (includeUnits) {
            metric = true;
        }
        // The defaults above are overridden per language; languages 3, 6 to 9 and unknown values keep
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
                if (includeUnits) {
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


	/**
	 * Reads entry id of resource "/11" strictly in file order. Every read, including those whose
	 * result is discarded, moves the stream on, so adding, removing or reordering a read misaligns
	 * every field after it.
	 */
	private static void loadModelData(int id) throws Exception {
		
		ScreenFlusher.openPack("/11");
		
		ScreenFlusher.selectEntry(id);

		modelParams = new int[16];

		modelParams[7] = ScreenFlusher.readByte() & 0xff;
		modelParams[8] = readColor();
		modelParams[9] = readColor();
		// Read only to keep the stream aligned; the value is not stored.
		readColor();
		modelParams[10] = readColor();
		modelParams[11] = readColor();
		modelParams[12] = readColor();
		modelParams[13] = readColor();
		fadeStart = ScreenFlusher.readShort();
		modelParams[2] = ScreenFlusher.readByte() & 0xff;
		modelParams[3] = ScreenFlusher.readByte() & 0xff;
		modelParams[4] = ScreenFlusher.readShort();
		modelParams[5] = ScreenFlusher.readShort();
		modelParams[6] = ScreenFlusher.readShort();
		roadHalfWidth = ScreenFlusher.readShort();
		spanDepth = ScreenFlusher.readShort();
		// upper nibble of the next byte
		roadLaneCount = (byte) ((ScreenFlusher.readByte()
				& 0xf0) >> 4);
		// roadLaneCount is the upper nibble, so 0..15, and 0 throws ArithmeticException here. With
		// roadHalfWidth 120 and roadLaneCount 4, laneWidth is 60 and firstLaneX is -90, giving steps centred at
		// -90, -30, 30 and 90.
		laneWidth = (roadHalfWidth) * 2 / roadLaneCount;
		firstLaneX= -roadHalfWidth + laneWidth / 2;
		readColor();
		tintColor = readColor();
		modelParams[14] = readColor();
		modelParams[15] = readColor();

		bladeCount = ScreenFlusher.readByte() & 0xff;

		if (bladeCount != 0) {
			bladeTable = new int[bladeCount][2];

			for (int i = 0; i < bladeCount; i++) {
				bladeTable[i][0] = ScreenFlusher.readShort();
				bladeTable[i][1] = ScreenFlusher.readShort();
			}
		}
		polyGroupCount = ScreenFlusher.readShort();

		if (polyGroupCount > 0) {
			polyCounts = new int[polyGroupCount];
			shortLayers = new short[polyGroupCount][][];
			shortRows = new short[polyGroupCount][];

			for (int i = 0; i < polyGroupCount; i++) {

					int pairCount;

				// A count of j means j pairs, so 2*j shorts. A zero count leaves shortRows[i]
				// null.
				if ((pairCount = ScreenFlusher.readByte() & 0xff) > 0) {
					shortRows[i] = new short[pairCount * 2];

					for (int k = 0; k < shortRows[i].length; k++) {
						shortRows[i][k] = (short) ScreenFlusher.readShort();
					}
				}

				polyCounts[i] = ScreenFlusher.readByte() & 0xff;

				shortLayers[i] = new short[polyCounts[i]][];

				// Reset for each group. A kind-0 entry sets it, and later kind-2 entries in the
				// same group use its low byte.
				int offset = 0;

				for (int k = 0; k < polyCounts[i]; k++) {
					byte kind;
					if ((kind = (byte) (ScreenFlusher.readByte() & 0xff)) == 0) {
						shortLayers[i][k] = new short[4];
						shortLayers[i][k][0] = kind;
						shortLayers[i][k][1] = (short) (ScreenFlusher.readByte() & 0xff);
						shortLayers[i][k][2] = (short) (ScreenFlusher.readByte() & 0xff);
						shortLayers[i][k][3] = (short) (ScreenFlusher.readByte() & 0xff);

						// Packs the three bytes into a 24-bit value. Bytes 1, 2, 3 give 0x010203,
						// whose low byte is 3.
						offset = (shortLayers[i][k][1] << 16)
								+ (shortLayers[i][k][2] << 8)
								+ shortLayers[i][k][3];
					} else if (kind == 1) {
						shortLayers[i][k] = new short[5];
						shortLayers[i][k][0] = kind;
						shortLayers[i][k][1] = (short) ScreenFlusher.readShort();
						shortLayers[i][k][2] = (short) ScreenFlusher.readShort();
						shortLayers[i][k][3] = (short) ScreenFlusher.readShort();
						shortLayers[i][k][4] = (short) ScreenFlusher.readShort();
					} else if (kind == 2) {
						// The fields are read out of index order, so the file order differs from
						// the array layout. Field 1 comes last in the file and carries the 0x1000
						// flag.
						shortLayers[i][k] = new short[11];
						shortLayers[i][k][0] = kind;
						shortLayers[i][k][2] = (short) ScreenFlusher.readShort();
						shortLayers[i][k][4] = (short) ScreenFlusher.readShort();
						shortLayers[i][k][3] = (short) ScreenFlusher.readShort();
						shortLayers[i][k][5] = (short) ScreenFlusher.readShort();
						shortLayers[i][k][7] = (short) ScreenFlusher.readShort();
						shortLayers[i][k][6] = (short) ScreenFlusher.readShort();
						shortLayers[i][k][8] = (short) ScreenFlusher.readShort();
						shortLayers[i][k][10] = (short) ScreenFlusher.readShort();
						shortLayers[i][k][9] = (short) ScreenFlusher.readShort();
						shortLayers[i][k][1] = (short) ScreenFlusher.readShort();

						if ((shortLayers[i][k][1] & 4096) != 0) {
							markEnabledB(offset & 255);
						}
					} else if (kind == 3) {
						shortLayers[i][k] = new short[7];
						shortLayers[i][k][0] = kind;
						shortLayers[i][k][2] = (short) ScreenFlusher.readShort();
						shortLayers[i][k][3] = (short) ScreenFlusher.readShort();
						shortLayers[i][k][5] = (short) ScreenFlusher.readShort();
						shortLayers[i][k][6] = (short) ScreenFlusher.readShort();
					} else if (kind == 6) {
						shortLayers[i][k] = new short[10];
						shortLayers[i][k][0] = kind;
						shortLayers[i][k][8] = (short) ScreenFlusher.readShort();
						shortLayers[i][k][2] = (short) ScreenFlusher.readShort();
						shortLayers[i][k][4] = (short) ScreenFlusher.readShort();
						shortLayers[i][k][3] = (short) ScreenFlusher.readShort();
						shortLayers[i][k][5] = (short) ScreenFlusher.readShort();
						shortLayers[i][k][7] = (short) ScreenFlusher.readShort();
						shortLayers[i][k][6] = (short) ScreenFlusher.readShort();
						shortLayers[i][k][1] = (short) ScreenFlusher.readShort();
						// Kind 6 always marks the low byte of field 8, with no flag test.
						markEnabledB(shortLayers[i][k][8] & 255);
					}
				}
			}
		}
		paletteCount = ScreenFlusher.readShort();

		if (paletteCount > 0) {
			sideWidths = new int[paletteCount];
			sideMasks = new byte[paletteCount];
			sideColors = new int[paletteCount][2];

			for (int i = 0; i < paletteCount; i++) {
				sideWidths[i] = ScreenFlusher.readShort();
				sideMasks[i] = (byte) (ScreenFlusher.readByte() & 0xff);

				for (int k = 0; k < 2; k++) {
					sideColors[i][k] = readColor();
				}
			}
		}
		lightCount = ScreenFlusher.readByte() & 0xff;

		if (lightCount > 0) {
			// Eleven ints per light. Slots 2 and 3 are not read and stay 0.
			lights = new int[lightCount * 11];
            for (int i = 0; i < lightCount; i++) {
				lights[i * 11 + 0] = readColor();
				lights[i * 11 + 1] = readColor();
				lights[i * 11 + 4] = ScreenFlusher.readByte() & 0xff;
				lights[i * 11 + 5] = ScreenFlusher.readByte() & 0xff;
				lights[i * 11 + 6] = ScreenFlusher.readShort();
				lights[i * 11 + 7] = ScreenFlusher.readByte() & 0xff;
				lights[i * 11 + 8] = ScreenFlusher.readByte() & 0xff;
				lights[i * 11 + 9] = ScreenFlusher.readByte() & 0xff;
				lights[i * 11 + 10] = ScreenFlusher.readByte() & 0xff;
			}
		}
		markerCount = ScreenFlusher.readShort();

		if (markerCount > 0) {
			markerTypes = new byte[markerCount];
			markerValues = new short[markerCount];

			for (int i = 0; i < markerCount; i++) {
				markerTypes[i] = (byte) (ScreenFlusher.readByte() & 0xff);
				markerValues[i] = (short) ScreenFlusher.readShort();
			}
		}
		cycleLength = ScreenFlusher.readShort();
		spanCount = ScreenFlusher.readByte() & 0xff;
		backLayer = modelParams[0] = ScreenFlusher.readByte() & 0xff;
		backPalette = ScreenFlusher.readByte() & 0xff;
		backY = readSignedShort();
		backFrame = backPalette;
		thresholds = new int[3];

		for (int i = 0; i < thresholds.length; i++) {
			thresholds[i] = toSeconds((ScreenFlusher.readByte() & 0xff) * (1000));
		}
		segmentCurves = new int[cycleLength];
		segmentPitches = new int[cycleLength];
		segmentFlags = new byte[cycleLength];

		for (int i = 0; i < cycleLength; i++) {
			int value;
			// Sign-extends the byte, so 250 becomes -6.
			if ((value = ScreenFlusher.readByte()) > (127)) {
				value -= 256;
			}
			segmentCurves[i] = ScreenFlusher.toFixed(value);

			int packed;
			int sub;

			// bits 7..11 hold a signed 5-bit value, bits 0..6 the flags
			if ((sub = ((packed = ScreenFlusher.readShort()) >> 7) & 31) > (15)) {
				sub -= 32;
			}
			segmentPitches[i] = ScreenFlusher.toFixed(sub);
			segmentFlags[i] = (byte) (packed & 127);
		}
		int eventCount;

		if ((eventCount = ScreenFlusher.readShort()) > 0) {
			segmentEvents = new int[eventCount];

			for (int i = 0; i < segmentEvents.length; i++) {
				segmentEvents[i] = ScreenFlusher.readInt();
			}
		}
		int rangeCount;

		if ((rangeCount = ScreenFlusher.readShort()) > 0) {
			colorRanges = new int[rangeCount * 2];

			for (int i = 0; i < colorRanges.length; i += 2) {
				colorRanges[i + 0] = ScreenFlusher.readInt();
				colorRanges[i + 1] = ScreenFlusher.readInt();
			}
		}
		segmentLeft = new int[cycleLength];
		segmentRight = new int[cycleLength];

		for (int i = 0; i < cycleLength; i++) {
			segmentLeft[i] = ScreenFlusher.readByte() & 0xff;
			segmentRight[i] = ScreenFlusher.readByte() & 0xff;
		}
		segmentImageSets = new byte[cycleLength];

		for (int i = 0; i < cycleLength; i++) {
			segmentImageSets[i] = (byte) (ScreenFlusher.readByte() & 0xff);
		}
		int total;

		// Rows of spanCount tiles, one row per segment. Tile t of segment s is at s*spanCount + t.
		spanTiles = new short[total = cycleLength * spanCount];

		for (int i = 0; i < total; i++) {
			spanTiles[i] = (short) ScreenFlusher.readShort();
		}
		segmentStyles = new byte[cycleLength];

		for (int i = 0; i < cycleLength; i++) {
			segmentStyles[i] = (byte) (ScreenFlusher.readByte() & 0xff);
		}
		segmentHeights = new byte[cycleLength];

		for (int i = 0; i < cycleLength; i++) {
			segmentHeights[i] = (byte) (ScreenFlusher.readByte() & 0xff);
		}
		frontLayer = ScreenFlusher.readByte() & 0xff;
		frontFrame = ScreenFlusher.readByte() & 0xff;
		headingStart = readSignedShort();
		frontY = headingStart;

		int linkCountA;

		if ((linkCountA = readSignedShort()) > 0) {
			linkTableA = new int[linkCountA * 4];

			for (int i = 0; i < linkCountA * 4; i += 4) {
				linkTableA[i + 0] = readSignedShort();
				linkTableA[i + 1] = readSignedShort();
				linkTableA[i + 2] = readSignedShort();
				linkTableA[i + 3] = readSignedShort();
			}
		}

		int linkCountB;

		if ((linkCountB = readSignedShort()) > 0) {
			linkTableB = new int[linkCountB * 4];

			for (int i = 0; i < linkCountB * 4; i += 4) {
				linkTableB[i + 0] = readSignedShort();
				linkTableB[i + 1] = readSignedShort();
				linkTableB[i + 2] = readSignedShort();
				linkTableB[i + 3] = readSignedShort();
			}
		}
		ScreenFlusher.closePack();

		// The sprites come from a second resource, opened only after "/11" is closed.
		ScreenFlusher.openPack("/7");

		loadSpriteResource(frontLayer, false);
		loadSpriteResource(backLayer, false);

		ScreenFlusher.closePack();

		// Needs the direction tables for trackId, so loadLevelTables must have run and kept them.
		// With spanCount 8, a slot of 2 overwrites index 23, the last tile of that row, with
		// 4096+i.
		if (specialRules) {
			for (int i = 0; i < trackCheckpointCounts[trackId][trackLayoutIndex]; i++) {
				int slot = trackCheckpoints[trackId][trackLayoutIndex][i * 6 + 3];

				spanTiles[(slot + 1) * spanCount - 1] = (short) (4096
						+ i);
			}
		}
	}
	/**
	 * The pixels are copied out first so the source image can be dropped and memory freed before
	 * the strip images are built.
	 */
	private static void buildFrameImage(int which) {
		copyImageRows(sourceImages[which], stripPixels, 0, 64, 0, 0, 64, 16);

		sourceImages[which] = null;

		ScreenFlusher.collectGarbage();

		buildFrameImages(stripPixels, imageSets[which],
				25,
				1400,
				modelParams[5],
				modelParams[6],
				modelParams[4]);
	}
	/**
	 * Builds one 1-pixel-high image per width, from minWidth to maxWidth in steps of 16. For
	 * 25..1400 that is 86 images (25 to 1385), so dst needs at least 86 slots.
	 */
	private static void buildFrameImages(int[] src, Image[] dst, int minWidth, int maxWidth, int brightenEnd, int darkenStart, int stepPixels) {
		int dstPos = 0;

		for (int w = minWidth; w <= maxWidth; w += 16) {
			int brightness = 0;

			if (w >= darkenStart) {
				// The shift binds looser than the minus, so this is (w - darkenStart) << 7. The
				// image darkens linearly towards -128 at maxWidth.
				brightness = -((w - darkenStart << 7) / (maxWidth - darkenStart));
			} else if (w <= brightenEnd) {
				// Brightens linearly up to +64 at minWidth.
				brightness = (w - brightenEnd << 6) / (minWidth - brightenEnd);
			}

			// A stepPixels of 0 throws. With w 41 and stepPixels 100: 6243*15/100 = 936, and 936 %
			// 16 = 8.
			int rowOffset = (256000 / w * 15 / stepPixels) % 16;

			fillRowPixels(src, pixelBuffer, w, rowOffset, 1, brightness);

			dst[dstPos++] = Image.createRGBImage(pixelBuffer, w, 1, false);
		}
	}
	private static void fillRowPixels(int[] src, int[] dst, int width, int startRow, int count, int brightness) {
		// 8.8 fixed point: 64 source pixels (64<<8 = 16384) are stretched across width. For a
		// width of 128 the stride is 128, half a source pixel per output pixel.
		int stride = 16384 / width;

		for (int r = 0; r < count; r++) {
			int row;

			// Wraps the row into 0..15. dst must hold width*count ints.
			for (row = startRow + r; row >= 16; row -= 16) {
			}

			int pos = 64 * row << 8;

			int dstIndex = r * width;

			for (int x = 0; x < width; x++) {
				int pixel = src[pos >> 8];

				// The last pixel of a 64-wide row is not blended, so the blend never reads into
				// the next row.
				if (((pos >> 8) + 1) % 64 != 0) {
					pixel = blendColor(src[(pos >> 8) + 1],
							pixel,
							pos & 255);
				}

				dst[dstIndex + x] = brightenColor(pixel, brightness);

				pos += stride;
			}
		}
	}
	/**
	 * Nine entries of resource "/12" are read, one per direction index.
	 */
	private static void loadLevelTables() {
		layoutParams = new int[9][][];
		layerB = new int[9][][];
		layerBCounts = new int[9][];
		trackCheckpoints = new int[9][][];
		trackCheckpointCounts = new int[9][];
		speedTriggers = new int[9][][];
		speedTriggerCounts = new int[9][];
		itemIds = new int[9][];
		countTable = new int[9][];
		itemPositions = new int[9][];
		itemValues = new int[9][];
		itemOffsets = new int[9][];
		itemParams = new int[9][];
		modeLevels = new int[9][];

		ScreenFlusher.openPack("/12");

		for (int m = 0; m < 9; m++) {
			ScreenFlusher.selectEntry(m);

			int count = ScreenFlusher.readByte() & 255;

			itemIds[m] = new int[count];
			countTable[m] = new int[count];
			itemPositions[m] = new int[count];
			itemValues[m] = new int[count];
			itemOffsets[m] = new int[count];
			itemParams[m] = new int[count];
			modeLevels[m] = new int[count];

			for (int n = 0; n < count; n++) {
				itemIds[m][n] = ScreenFlusher.readShort();
				countTable[m][n] = ScreenFlusher.readByte() & 255;
				itemPositions[m][n] = ScreenFlusher.readShort();
				itemValues[m][n] = ScreenFlusher.readInt();
				// The short cast makes this field signed, unlike itemIds, itemPositions and
				// itemParams.
				itemOffsets[m][n] = (short) ScreenFlusher.readShort();
				itemParams[m][n] = ScreenFlusher.readShort();
				modeLevels[m][n] = ScreenFlusher.readInt();
			}
			int levels;

			levels = ScreenFlusher.readByte() & 255;

			layoutParams[m] = new int[levels][9];
			layerB[m] = new int[levels][];
			layerBCounts[m] = new int[levels];
			trackCheckpoints[m] = new int[levels][];
			trackCheckpointCounts[m] = new int[levels];
			speedTriggers[m] = new int[levels][];
			speedTriggerCounts[m] = new int[levels];

			for (int lv = 0; lv < levels; lv++) {
				layoutParams[m][lv][0] = ScreenFlusher.readByte() & 255;
				layoutParams[m][lv][1] = ScreenFlusher.readShort();
				layoutParams[m][lv][2] = ScreenFlusher.readShort();
				layoutParams[m][lv][3] = ScreenFlusher.readShort();
				layoutParams[m][lv][4] = ScreenFlusher.readByte() & 255;
				layoutParams[m][lv][5] = ScreenFlusher.readByte() & 255;
				layoutParams[m][lv][6] = ScreenFlusher.readByte() & 255;
				layoutParams[m][lv][7] = ScreenFlusher.readByte() & 255;
				layoutParams[m][lv][8] = ScreenFlusher.readByte() & 255;

				int bCount;

				bCount = ScreenFlusher.readByte() & 255;

				layerBCounts[m][lv] = bCount;

				layerB[m][lv] = new int[bCount * 3];

				for (int j = 0; j < bCount; j++) {
					layerB[m][lv][j * 3 + 0] = ScreenFlusher.readShort();
					layerB[m][lv][j * 3 + 1] = ScreenFlusher.readByte() & 255;
					layerB[m][lv][j * 3 + 2] = ScreenFlusher.readShort();
				}

				int aCount;

				aCount = ScreenFlusher.readByte() & 255;

				trackCheckpointCounts[m][lv] = aCount;

				trackCheckpoints[m][lv] = new int[aCount * 6];

				for (int k = 0; k < aCount; k++) {
					trackCheckpoints[m][lv][k * 6 + 0] = ScreenFlusher.readByte() & 255;
					trackCheckpoints[m][lv][k * 6 + 1] = (short) ScreenFlusher.readShort();
					trackCheckpoints[m][lv][k * 6 + 2] = ScreenFlusher.readByte() & 255;
					trackCheckpoints[m][lv][k * 6 + 3] = (short) ScreenFlusher.readShort();
					trackCheckpoints[m][lv][k * 6 + 4] = (short) ScreenFlusher.readShort();
					// Slot 5 is not read from the file and starts at 0.
					trackCheckpoints[m][lv][k * 6 + 5] = 0;
				}
				int lCount;

				// When the count is 0, speedTriggers stays null and speedTriggerCounts stays 0.
				if ((lCount = ScreenFlusher.readByte() & 255) > 0) {
					speedTriggerCounts[m][lv] = lCount;

					speedTriggers[m][lv] = new int[lCount * 5];

					for (int k = 0; k < lCount; k++) {
						speedTriggers[m][lv][k * 5 + 0] = ScreenFlusher.readByte() & 255;
						speedTriggers[m][lv][k * 5 + 1] = (short) ScreenFlusher.readShort();
						speedTriggers[m][lv][k * 5 + 2] = (short) ScreenFlusher.readShort();
						speedTriggers[m][lv][k * 5 + 3] = (short) ScreenFlusher.readShort();
						speedTriggers[m][lv][k * 5 + 4] = 0;
					}
				}
			}
		}

		ScreenFlusher.closePack();

		// only the tables of the current direction are kept
		if (!keepAllLevelTables) {
			for (int m = 0; m < 9; m++) {
				if (m != trackId) {
					layoutParams[m] = null;
					layerB[m] = null;
					layerBCounts[m] = null;
					trackCheckpoints[m] = null;
					trackCheckpointCounts[m] = null;
                    speedTriggers[m] = null;
                    speedTriggerCounts[m] = null;
					itemIds[m] = null;
					countTable[m] = null;
					itemPositions[m] = null;
					itemValues[m] = null;
					itemOffsets[m] = null;
					itemParams[m] = null;
					modeLevels[m] = null;
				}
			}
		}
		keepAllLevelTables = false;
	}
	private static void markEnabledB(int index) {
		textureLoadFlags[index] = true;
	}
	private static void loadFrame2(int which, boolean full) throws Exception {
		textureSprites[which] = createSpriteFrame(which,
				full,
				0,
				-1);
	}
	private static void releaseFrame2(int which) {
		textureSprites[which] = null;
	}
	private static void enableA(int slot) {
		// Negative slots are ignored.
		if (slot < 0) {
			return;
		}
		spriteLoadFlags[slot] = true;
	}
	private static PngSpriteFont createSpriteFrame(int which, boolean full, int firstFrame, int lastFrame) {
		PngSpriteFont sprite;

		(sprite = new PngSpriteFont())
				.load(ScreenFlusher.loadResource(which), 0);

		// Only a full load builds every image and frees the decode buffers. Otherwise the buffers
		// stay held.
		if (full) {
			for (int n = 0; n < sprite.paletteCount; n++) {
				sprite.cacheImages(n,
						firstFrame,
						lastFrame,
						-1);
			}
			sprite.releasePixelData();
		}
		return sprite;
	}
	private static void loadSpriteResource(int which, boolean full) {
		sprites[which] = createSpriteFrame(which,
				full,
				0,
				-1);
	}
	private static void cacheSpriteImages(int which) {
		sprites[which].cacheImages(0,
				0,
				-1,
				-1);
		sprites[which].releasePixelData();
	}
	private static void cacheSpriteGlyph(int which, int glyph) {
		sprites[which].cacheGlyphImages(0, glyph);
		sprites[which].releasePixelData();
	}
	private static void releaseSprite(int which) {
		sprites[which] = null;
	}
	private static void setHeaderItems(int titleKey, int[] options) {
		setHeaderText(titleKey, -1, options);
	}
	private static void setHeaderText(int titleKey, int descriptionKey, int[] options) {
		// These defaults apply when there is no description. With one, x moves down and y shrinks
		// by spacing per wrapped line.
		int areaTop = 102;
		int areaHeight = 134;

		if (titleKey != -1) {
			menuScreenTitle = fonts[1].wrapToString(getString(titleKey), 230);
		} else {
			menuScreenTitle = null;
		}

		if (descriptionKey != -1) {
			int spacing = PngSpriteFont.getBaseLineHeight() + fonts[1].lineSpacing;

			detailMessage = ScreenFlusher.getText(descriptionKey);
			detailLines = fonts[1].wrapText(detailMessage, 230);

			// detailLines[0] is the wrapped line count, and drawMenuScreen relies on it too.
			areaTop = 102 + spacing * detailLines[0];
			areaHeight = 134 - spacing * detailLines[0];
		} else {
			detailMessage = null;
		}

		menuOptions = options;

		for (int i = 0; i < menuOptions.length; i++) {
			fonts[2]
					.measureText(ScreenFlusher.getText(menuOptions[i]));
		}
		// Makes the next isBannerFinished call restart the banner heights from 0.
		bannerResetPending = true;

		selectedIndex = 0;

		setOptions(options);

		optionsX = measureOptions();
		// Centres the options in the space left below the text. With spacing 20, two lines and an
		// options height of 60: areaTop is 142, areaHeight is 94, and optionsY is 142 + 17 = 159.
		optionsY = areaTop
				+ ((areaHeight - getOptionsHeight()) >> 1);
	}
	private static boolean updateCursor() {
		handleOptionInput(ScreenFlusher.frameDelta, true,
				pauseActive ? 0 : 1);
		return isBannerFinished();
	}
	private static void drawMenuScreen() {
		paintShadeBands(512);
		drawLetterboxBars();

		if (menuScreenTitle != null) {
			fonts[1].setPalette(1);
			fonts[1].drawString(ScreenFlusher.graphics, menuScreenTitle, Layout.titleX, 78, 17);
		}
		if (detailMessage != null) {
			fonts[1].setPalette(2);
			fonts[1].drawWrapped(ScreenFlusher.graphics, detailMessage, detailLines, Layout.bodyX, 108, 0, detailLines[0], 17);
		}
		fonts[1].setPalette(1);

		paintOptions(optionsX, optionsY);
	}
	private static void fillBuffer(int x, int y, int w, int h, int rgb) {
		try {
			// pixelBuffer must hold w*h ints. Any exception, including an overrun, is swallowed
			// and nothing is drawn.
			for (int i = w * h - 1; i >= 0; i--) {
				pixelBuffer[i] = 0x00000000 | rgb;
			}
			ScreenFlusher.drawRGB(pixelBuffer, 0, w, x, y, w, h, true);
			return;
		} catch (Exception e) {
			return;
		}
	}
	private static boolean isBannerFinished() {
		// Allocated on first use.
		if (bannerHeights == null) {
			bannerHeights = new int[3];
		}
		if (bannerResetPending) {
			bannerHeights[0] = 0;
			bannerHeights[1] = 0;
			bannerHeights[2] = 0;

			bannerResetPending = false;
		}
		// Finished once the third height reaches 156.
		if (bannerHeights[2] >= 156) {
			return true;
		}
		return false;
	}


    private static void stateSummary(final int step) throws Exception {
        if (step == 0) {
            openDialog(2, 211, monthNameId(getMonth()));
            updateMessage();
            selectMonthDay(getEventIndex(), getMonth());
            buildMonthEvents();
            startTicker(235);
            needsRedraw = true;
        }
        if (step == 1) {
            delayedTone(0, 7);
            updateMessage();
            handleMenuInput(ScreenFlusher.frameDelta, false, 1);
            scrollTicker(0);
            int key_code = ScreenFlusher.readKey();
            // An invalid key still forces a redraw but skips the key handling.
            if (!updatePanel(key_code)) {
                needsRedraw = true;
                return;
            }
            if (handleNavigation(key_code)) {
                needsRedraw = true;
            } else if (key_code == 19) {
                setPendingIndex(19);
            }
            needsRedraw = true;
        }
        // Non-short-circuit or: a full repaint request redraws even when nothing changed here.
        if (step == 2 && needsRedraw | ScreenFlusher.fullRepaint) {
            drawDialog();
            formatDate(getEventIndex() + 1, getMonth() + 1, getYear());
            // Text is anchored at x 237 with anchor 24; the label is placed one maximum text width
            // left of the score.
            fonts[2].drawString(ScreenFlusher.graphics, textBuffer.toString(), 237, 6, 24);
            fonts[2].setPalette(2);
            fonts[2].drawString(ScreenFlusher.graphics, new StringBuffer().append(" ").append(getReputation()).toString(), 237, 22, 24);
            fonts[2].setPalette(0);
            fonts[2].drawString(ScreenFlusher.graphics, ScreenFlusher.getText(281), 237 - PngSpriteFont.getTextWidth(), 22, 24);
            int panel_h = 0 + sprites[119].getFrameBoundsHeight(0);
            sprites[3].drawGlyph(ScreenFlusher.graphics, 0, 0, panel_h, 0);
            sprites[119].drawGlyph(ScreenFlusher.graphics, 2, 0, 286, 0);
            drawItemGrid(15, 59);
            drawTicker(ScreenFlusher.screenWidth(), 291);
            needsRedraw = false;
        }
    }

    /**
     * A value of -1 means nothing of that kind was unlocked, as hasUnlocks checks.
     */
    private static void setUnlocked(final int character_id, final int map_id) {
        unlockedCharacter = character_id;
        unlockedMap = map_id;
    }

    private static boolean hasUnlocks() {
        if (unlockedCharacter == -1 && unlockedMap == -1) {
            return false;
        }
        return true;
    }

    /**
     * The image is drawn in every phase, the portrait only in the character phases 1 and 2, and
     * the text in phases 2, 4 and 5.
     */
    private static void paintUnlocks() {
        if (needsRedraw | ScreenFlusher.fullRepaint) {
            ScreenFlusher.setColor(0);
            ScreenFlusher.fillRect(0, 0, ScreenFlusher.screenWidth(), ScreenFlusher.screenHeight());
            int line_h = unlockImage.getFrameBoundsHeight(unlockFrame);
            unlockImage.drawGlyph(ScreenFlusher.graphics, unlockFrame, 120, ScreenFlusher.screenHeight() >> 1, 0);
            if (unlockPhase == 1 || unlockPhase == 2) {
                unlockPortrait.drawGlyph(ScreenFlusher.graphics, 0, 0, ScreenFlusher.screenHeight() >> 2, 0);
            }
            if (unlockPhase == 2 || unlockPhase == 4 || unlockPhase == 5) {
                // The text starts below the centred image, one frame height under mid-screen.
                int base_y = (ScreenFlusher.screenHeight() >> 1) + line_h;
                fonts[1].drawString(ScreenFlusher.graphics, ScreenFlusher.getText(299), ScreenFlusher.screenWidth() >> 1, base_y, 17);
                base_y += fonts[1].lineHeight;
                fonts[2].drawString(ScreenFlusher.graphics, unlockText, ScreenFlusher.screenWidth() >> 1, base_y, 17);
            }
            needsRedraw = false;
        }
    }

    /**
     * Phases run 1 and 2 for a character unlock, then 3 and 4 for a map unlock, then 5 as the
     * last. A missing character jumps to phase 3 and a missing map to 5.
     */
    private static void setUnlockPhase(int new_phase) {
        if (new_phase == 1 || new_phase == 2) {
            if (unlockedCharacter < 0) {
                new_phase = 3;
            } else if (unlockPhase != 1) {
                // No break: when several records match, the last one wins.
                for (int i = 0; i < characterTable.length; i += 5) {
                    final int char_id = characterTable[i + 4];
                    final int portrait_idx = characterTable[i + 1];
                    if (unlockedCharacter == char_id) {
                        final int char_name_str_id = characterTable[i + 0];
                        String str_params[] = {
                            new StringBuffer().append("\\2").append(ScreenFlusher.getText(char_name_str_id)).append("\\0").toString()
                        };
                        unlockText = formatArgs(ScreenFlusher.getText(265), str_params);
                        unlockText = fonts[2].wrapToString(unlockText, ScreenFlusher.screenWidth());
                        unlockImage = sprites[130];
                        unlockFrame = characterTable[i + 2];
                        unlockPortrait = sprites[portrait_idx];
                    }
                }
            }
        }
        if (new_phase == 3 || new_phase == 4) {
            if (unlockedMap < 0) {
                new_phase = 5;
            } else if (unlockPhase != 3) {
                for (int i = 0; i < productTable.length; i += 17) {
                    final int map_id = productTable[i + 2];
                    if (unlockedMap == map_id) {
                        final int name_str_id = productTable[i + 0];
                        final int frame = productTable[i + 3];
                        String str_params[] = {
                            new StringBuffer().append("\\2").append(ScreenFlusher.getText(name_str_id)).append("\\0").toString()
                        };
                        unlockText = formatArgs(ScreenFlusher.getText(264), str_params);
                        unlockText = fonts[2].wrapToString(unlockText, ScreenFlusher.screenWidth());
                        // The map image is read from pack "/7", which is opened and closed around
                        // this single load.
                        ScreenFlusher.openPack("/7");
                        unlockImage = createSprite(frame, 1, 255, true, true);
                        ScreenFlusher.closePack();
                        unlockFrame = 0;
                    }
                }
            }
        }
        // Every phase change restarts the timer, including a skip made by key press.
        unlockTimer = 1500;
        unlockPhase = new_phase;
    }

    private static void clearUnlocks() {
        unlockText = null;
        unlockImage = null;
        unlockPortrait = null;
        releaseDrawables();
    }

    private static void stateUnlocks(final int step) throws Exception {
        if (step == 0) {
            setMessages(-1, 1);
            needsRedraw = true;
            setUnlockPhase(1);
        }
        if (step == 1) {
            handleMenuInput(ScreenFlusher.frameDelta, false, 0);
            int key_code = ScreenFlusher.readKey();
            unlockTimer -= ScreenFlusher.frameDelta;
            // Phases 2 and 5 never advance on time; they wait for a key.
            if (unlockTimer <= 0 && unlockPhase != 5 && unlockPhase != 2) {
                setUnlockPhase(unlockPhase + 1);
                needsRedraw = true;
            }
            // Phases 1 and 3 repaint every frame, while the others repaint only on a change.
            if (unlockPhase == 1 || unlockPhase == 3) {
                needsRedraw = true;
            }
            // Keys 18, 5 and 11 all act as confirm.
            if (key_code == 18 || key_code == 5 || key_code == 11) {
                switch (unlockPhase) {
                    default:
                        break;

                    case 1:
                        setUnlockPhase(unlockPhase + 1);
                        break;

                    case 2:
                    case 3:
                        // With no map unlock the screen is left straight from the character text.
                        if (unlockedMap < 0) {
                            if (trackId >= 0) {
                                setPendingIndex(29);
                            } else {
                                // A negative trackId is reset to 0 before going to state 16;
                                // otherwise state 29 is entered.
                                trackId = 0;
                                setPendingIndex(16);
                            }
                        } else {
                            setUnlockPhase(unlockPhase + 1);
                        }
                        break;

                    case 4:
                    case 5:
                        if (trackId >= 0) {
                            setPendingIndex(29);
                        } else {
                            trackId = 0;
                            setPendingIndex(16);
                        }
                        break;
                }
            }
        }
        if (step == 2) {
            paintUnlocks();
        }
    }

    private static void stateQuit(final int step) throws Exception {
        if (step == 1) {
            ScreenFlusher.exitApp();
        }
    }

    private static void stateFlash(final int step) throws Exception {
        if (step == 0) {
            snapshotTimer = snapshotDuration;
        }
        if (step == 1) {
            renderTrackImage();
            setPendingIndex(41);
        }
        if (step == 2) {
            ScreenFlusher.setColor(0x00FFFFFF);
            setClip(0, 0, ScreenFlusher.screenWidth(), ScreenFlusher.screenHeight());
            fillRect(0, 0, ScreenFlusher.screenWidth(), ScreenFlusher.screenHeight());
        }
    }

    private static void stateIntro(final int step) throws Exception {
        if (step == 0) {
            setMessages(-1, -1);
            // Sprites are loaded only if missing, so entering this state again reuses them.
            if (sprites[120] == null || sprites[124] == null) {
                ScreenFlusher.openPack("/7");
                sprites[120] = createSprite(120, 1, 255, true, true);
                sprites[124] = createSprite(124, 1, 255, true, true);
                ScreenFlusher.closePack();
            }
            ScreenFlusher.loadTextBank(resourcePath, 1);
            setMessages(-1, -1);
            needsRedraw = true;
        }
        if (step == 1) {
            // The player reference is cleared even if close throws, so it is never closed twice.
            if (musicPlayer != null) {
                try {
                    musicPlayer.close();
                    musicPlayer = null;
                } catch (Exception e) {
                    musicPlayer = null;
                }
            }
            setSoundOn(soundEnabled);
            setLoadTarget(4, 13);
            setPendingIndex(12);
        }
        // Step 3 frees sprite 124 and keeps sprite 120.
        if (step == 3) {
            sprites[124] = null;
        }
    }

    private static void stateTitle(final int step) throws Exception {
        if (step == 0) {
            loadSplashResources();
            promptText = fonts[0].wrapToString(getString(34), Renderable.SCREEN_WIDTH - 8);
            fonts[0].measureText(promptText);
            resetCountdown();
            startTone(0, 9, false);
            needsRedraw = true;
        }
        if (step == 1) {
            int key_code = ScreenFlusher.readKey();
            // The prompt is redrawn only when the blink state flips, not every frame.
            updateCountdown(toSeconds(ScreenFlusher.frameDelta));
            if (promptVisible != isBlinkVisible()) {
                promptVisible = !promptVisible;
                needsRedraw = true;
            }
            if (key_code == 5 || key_code == 11) {
                setPendingIndex(16);
            }
        }
        if (step == 2 && needsRedraw) {
            sprites[2].drawGlyph(ScreenFlusher.graphics, 0, 0, 0, 0);
            if (promptVisible) {
                fonts[0].drawString(ScreenFlusher.graphics, promptText, ScreenFlusher.screenWidth() >> 1, Renderable.promptY, 33);
            }
            needsRedraw = false;
        }
    }

    // Shape types: 0 sets the colour, 1 a box, 2 a triangle, 3 a line between two joints, 6 a scaled sprite.
    private static void drawModelParts(int model, int joint, int offset_x, boolean mirrored) {
        int last_color = 0;
        // Each part is one short array whose first element picks the shape type; a colour part
        // applies to every later part until the next colour part.
        for (int part = 0; part < polyCounts[model]; part++) {
            short[] shape;
            if ((shape = shortLayers[model][part])[0] == 0) {
                // Packs shape[1..3] as red, green and blue into 0xRRGGBB, e.g. 255, 128, 0 gives
                // 0xFF8000.
                last_color = shape[3] + (shape[2] << 8) + (shape[1] << 16);
            } else if (shape[0] == 2) {
                int base_x0;
                int base_x1;
                int base_x2;
                // Bit 0x4000 of the flags anchors the triangle at the view offset or the joint's
                // base x; without it the vertices are placed relative to offset_x alone.
                if ((shape[1] & 0x4000) != 0) {
                    base_x1 = base_x0 = offset_x != 0 ? cameraOffset + offset_x : mirrored ? leftEdges[joint] : rightEdges[joint];
                    base_x2 = base_x0;
                } else {
                    base_x0 = offset_x;
                    base_x1 = offset_x;
                    base_x2 = base_x0;
                }
                int x0;
                int x1;
                int x2;
                if (mirrored) {
                    // Each vertex sits on the segment from joint to joint + 1 at weight shape[k] /
                    // 1024, e.g. weight 256 with slotXs 100 and 200 gives 200*256/1024 +
                    // 100*768/1024 = 125. Mirroring only negates the fixed offset, not the
                    // interpolated part.
                    x0 = base_x0 + (-shape[2] + (slotXs[joint + 1] * shape[3] / 1024 + slotXs[joint] * (1024 - shape[3]) / 1024));
                    x1 = base_x1 + (-shape[5] + (slotXs[joint + 1] * shape[6] / 1024 + slotXs[joint] * (1024 - shape[6]) / 1024));
                    x2 = base_x2 + (-shape[8] + (slotXs[joint + 1] * shape[9] / 1024 + slotXs[joint] * (1024 - shape[9]) / 1024));
                } else {
                    x0 = base_x0 + (shape[2] + (slotXs[joint + 1] * shape[3] / 1024 + slotXs[joint] * (1024 - shape[3]) / 1024));
                    x1 = base_x1 + (shape[5] + (slotXs[joint + 1] * shape[6] / 1024 + slotXs[joint] * (1024 - shape[6]) / 1024));
                    x2 = base_x2 + (shape[8] + (slotXs[joint + 1] * shape[9] / 1024 + slotXs[joint] * (1024 - shape[9]) / 1024));
                }
                // Depth is interpolated with the same weights as x and y so all three vertices
                // stay on the same bone.
                int depth0 = slotZs[joint + 1] * shape[3] / 1024 + slotZs[joint] * (1024 - shape[3]) / 1024;
                int depth1 = slotZs[joint + 1] * shape[6] / 1024 + slotZs[joint] * (1024 - shape[6]) / 1024;
                int depth2 = slotZs[joint + 1] * shape[9] / 1024 + slotZs[joint] * (1024 - shape[9]) / 1024;
                submitTriangle(x0, depth0, shape[4] + (slotYs[joint + 1] * shape[3] / 1024 + slotYs[joint] * (1024 - shape[3]) / 1024), x1, depth1,
                        shape[7] + (slotYs[joint + 1] * shape[6] / 1024 + slotYs[joint] * (1024 - shape[6]) / 1024), x2, depth2,
                        shape[10] + (slotYs[joint + 1] * shape[9] / 1024 + slotYs[joint] * (1024 - shape[9]) / 1024), last_color, shape[1], true);
            } else if (shape[0] == 1) {
                int joint_x = slotXs[joint];
                int joint_y = slotYs[joint];
                int scale = slotScales[joint];
                int right;
                int left;
                if (mirrored) {
                    // When mirrored the box grows leftwards from the joint, so right is computed
                    // first and the width is subtracted.
                    left = (right = -shape[1] + joint_x) - shape[3];
                } else {
                    right = (left = shape[1] + joint_x) + shape[3];
                }
                int bottom;
                // Model y points up, so top is the larger value and the screen rows below are
                // taken by subtracting from moneyStepBase.
                int top = (bottom = shape[2] + joint_y) + shape[4];
                // All four corners use the joint's own scale, so a box is never tapered in depth.
                int screen_left = centerX + ScreenFlusher.fromFixed(left * scale);
                int screen_right = centerX + ScreenFlusher.fromFixed(right * scale);
                int screen_top = baseY - ScreenFlusher.fromFixed(top * scale);
                int screen_bottom = baseY - ScreenFlusher.fromFixed(bottom * scale);
                ScreenFlusher.setColor(last_color);
                fillRect(screen_left, screen_top, screen_right - screen_left, screen_bottom - screen_top);
            } else if (shape[0] == 3) {
                int base_x0;
                // Both line ends share one base x, so a line is always anchored to a single model
                // position.
                int base_x1 = base_x0 = offset_x != 0 ? cameraOffset + offset_x : mirrored ? leftEdges[joint] : rightEdges[joint];
                // The top bits of shape[3] and shape[6] pick a joint relative to this one, and the
                // low 13 bits (0x1fff) hold a height added to that joint's y.
                int joint_a = joint + (shape[3] >> 14);
                int joint_b = joint + (shape[6] >> 14);
                // Joint arrays are read up to index 9 here; lines whose end joint falls past that
                // are dropped.
                if (joint_a <= 9 && joint_b <= 9) {
                    int scale_a = slotScales[joint_a];
                    int scale_b = slotScales[joint_b];
                    int x_a = base_x0 + slotXs[joint_a];
                    int x_b = base_x1 + slotXs[joint_b];
                    int y_a = slotYs[joint_a];
                    int y_b = slotYs[joint_b];
                    // A zero scale on either end skips the line, since its end would collapse onto
                    // the centre of the screen.
                    if (scale_a != 0 && scale_b != 0) {
                        int height_a = (shape[3] & 0x1fff) + y_a;
                        int height_b = (shape[6] & 0x1fff) + y_b;
                        int end_x_a;
                        int end_x_b;
                        if (mirrored) {
                            end_x_a = x_a - shape[2];
                            end_x_b = x_b - shape[5];
                        } else {
                            end_x_a = x_a + shape[2];
                            end_x_b = x_b + shape[5];
                        }
                        int screen_x_a = centerX + ScreenFlusher.fromFixed(end_x_a * scale_a);
                        int screen_x_b = centerX + ScreenFlusher.fromFixed(end_x_b * scale_b);
                        int screen_y_a = baseY - ScreenFlusher.fromFixed(height_a * scale_a);
                        int screen_y_b = baseY - ScreenFlusher.fromFixed(height_b * scale_b);
                        ScreenFlusher.setColor(last_color);
                        ScreenFlusher.drawLine(screen_x_a, screen_y_a, screen_x_b, screen_y_b);
                    }
                }
            } else if (shape[0] == 6) {
                // Only the low 8 bits of shape[8] select the sprite, offset from sprite slot 29.
                int sprite_index = shape[8] & 0xff;
                int left_x;
                int right_x;
                if (mirrored) {
                    left_x = (offset_x != 0 ? cameraOffset + offset_x : leftEdges[joint]) - shape[2]
                            + (slotXs[joint + 1] * shape[3] / 1024 + slotXs[joint] * (1024 - shape[3]) / 1024);
                    right_x = (offset_x != 0 ? cameraOffset + offset_x : leftEdges[joint]) - shape[5]
                            + (slotXs[joint + 1] * shape[6] / 1024 + slotXs[joint] * (1024 - shape[6]) / 1024);
                } else {
                    left_x = (offset_x != 0 ? cameraOffset + offset_x : rightEdges[joint]) + shape[2]
                            + (slotXs[joint + 1] * shape[3] / 1024 + slotXs[joint] * (1024 - shape[3]) / 1024);
                    right_x = (offset_x != 0 ? cameraOffset + offset_x : rightEdges[joint]) + shape[5]
                            + (slotXs[joint + 1] * shape[6] / 1024 + slotXs[joint] * (1024 - shape[6]) / 1024);
                }
                // only draw sprites in front of the camera
                if (slotZs[joint] + shape[3] << 12 >= 1) {
                    int sprite_y = shape[4] + (slotYs[joint + 1] * shape[3] / 1024 + slotYs[joint] * (1024 - shape[3]) / 1024);
                    // Projection is 12-bit fixed point, e.g. focalLength 256 at depth 512 gives
                    // 256*4096/512 = 2048, which halves screen offsets.
                    int projection = (focalLength << 12) / (slotZs[joint] + shape[3]);
                    int screen_x0 = centerX + (left_x * projection >> 12);
                    int screen_x1 = centerX + (right_x * projection >> 12);
                    int screen_y = baseY - ScreenFlusher.fromFixed(sprite_y * projection);
                    // The sprite scale is the projected width over the frame width in 12-bit fixed
                    // point; when mirrored the sprite is anchored at the larger x and drawn
                    // flipped.
                    drawScaledSprite(29 + sprite_index, (ScreenFlusher.abs(screen_x1 - screen_x0) << 12) / spriteFrameData[29 + sprite_index][0][0],
                            mirrored ? ScreenFlusher.max(screen_x0, screen_x1) : ScreenFlusher.min(screen_x0, screen_x1), screen_y,
                            mirrored ? 1 : 0);
                }
            }
        }
    }

    /**
     * Fills the part of a trapezoid that lies right of clip_x: x0 and x1 are the slanted left edge
     * at bottom_y and top_y, x2 and x3 the right edge.
     */
    private static void fillLeftEdge(int x0, int x1, int x2, int x3, int bottom_y, int top_y, int clip_x, int fill_color,
            int back_color) {
        int split_y = bottom_y;
        int corner_x;
        int corner_y;
        int edge_x;
        if (x1 > x0) {
            if (x0 < clip_x) {
                // Where the slanted edge crosses clip_x, the crossing row is found by linear
                // interpolation along the edge and the bottom corner is moved onto the clip line.
                split_y = top_y + (bottom_y - top_y) * (clip_x - x1) / (x0 - x1) + 1;
                x0 = clip_x;
            }
            split_y--;
            corner_x = x0;
            corner_y = split_y;
            edge_x = x1;
        } else {
            if (x1 < clip_x) {
                x1 = clip_x;
            }
            corner_x = x1;
            corner_y = top_y;
            edge_x = x0;
        }
        int right_x;
        // Nothing is drawn when the whole shape lies left of the clip line.
        if ((right_x = ScreenFlusher.max(x2, x3)) > clip_x) {
            // 0xFF00FF marks a transparent background
            if ((back_color & 0xffffff) != 16711935) {
                ScreenFlusher.setColor(back_color);
                if (edge_x > clip_x) {
                    fillRect(clip_x, top_y, edge_x - clip_x, bottom_y - top_y);
                }
            }
            ScreenFlusher.setColor(fill_color);
            if (edge_x > clip_x) {
                // The triangle covers the slanted strip; the rectangle below it fills the part
                // under the row where the edge was clipped.
                fillTriangle(edge_x, split_y, x1, top_y, x0, corner_y);
                if (split_y != bottom_y) {
                    fillRect(corner_x, split_y, edge_x - corner_x, bottom_y - split_y);
                }
            }
            if (right_x > edge_x) {
                fillRect(edge_x, top_y, right_x - edge_x, bottom_y - top_y);
            }
        }
    }

    /**
     * Mirror of fillLeftEdge for a slanted right edge, clipped against clip_right, with the flat
     * fill also clamped to clip_left.
     */
    private static void fillRightEdge(int x0, int x1, int x2, int x3, int bottom_y, int top_y, int clip_left, int clip_right,
            int fill_color, int back_color) {
        int split_y = bottom_y;
        int corner_x;
        int edge_x;
        int corner_y;
        if (x1 < x0) {
            if (x0 > clip_right) {
                // Interpolates the row where the edge crosses clip_right, as on the left side.
                split_y = top_y + (bottom_y - top_y) * (clip_right - x1) / (x0 - x1) + 1;
                x0 = clip_right;
            }
            split_y--;
            corner_x = x0;
            edge_x = x1;
            corner_y = split_y;
        } else {
            if (x1 > clip_right) {
                x1 = clip_right;
            }
            corner_x = x1;
            edge_x = x0;
            corner_y = top_y;
        }
        int left_x;
        if ((left_x = ScreenFlusher.min(x2, x3)) < clip_right) {
            // 0xFF00FF marks a transparent background
            if ((back_color & 0xffffff) != 16711935) {
                ScreenFlusher.setColor(back_color);
                if (edge_x < clip_right) {
                    fillRect(edge_x, top_y, clip_right - edge_x, bottom_y - top_y);
                }
            }
            ScreenFlusher.setColor(fill_color);
            if (edge_x < clip_right) {
                fillTriangle(edge_x, split_y, x1, top_y, x0, corner_y);
                if (split_y != bottom_y) {
                    fillRect(x1, split_y, corner_x - edge_x, bottom_y - split_y);
                }
            }
            if (left_x < edge_x) {
                if (left_x < clip_left) {
                    left_x = clip_left;
                }
                fillRect(left_x, top_y, edge_x - left_x, bottom_y - top_y);
            }
        }
    }

    private static void fillEdgeGaps(boolean skip_left, boolean skip_right, int x0, int x1, int width0, int width1,
            int bottom_y, int top_y, int clip_left, int clip_right, int left_color, int right_color) {
        if (!skip_left) {
            // The fill runs 8 pixels past the inner edge so no gap is left against the shape
            // beside it.
            int gap_end = ScreenFlusher.min(ScreenFlusher.max(x0, x1) + 8, clip_right);
            if (clip_left < gap_end) {
                ScreenFlusher.setColor(left_color);
                fillRect(clip_left, top_y, gap_end - clip_left, bottom_y - top_y);
            }
        }
        if (!skip_right) {
            // Same 8 pixel overlap on the right, measured from the nearer of the two right edges.
            int gap_start = ScreenFlusher.max(ScreenFlusher.min(x0 + width0, x1 + width1) - 8, clip_left);
            if (clip_right > gap_start) {
                ScreenFlusher.setColor(right_color);
                fillRect(gap_start, top_y, clip_right - gap_start, bottom_y - top_y);
            }
        }
    }


  private static void updateMenu(int phase)
    throws Exception
  {
    if (phase == 0)
    {
      selectedIndex = 0;
      openDialog(6, 86, 87);
      initOptions();
      updateFieldTicker();
      setMessages(2, -1);
      openSelector(0, eventTableOffsets.length);
      setSoftKeysVisible(true);
      isInputMode = true;
      variantGridState = 0;
      fieldMarkerTop = new Cursor(sprites[140], 0, 0);
      fieldMarkerTop.setAnimation(1, -1);
      fieldMarkerBase = new Cursor(sprites[140], 0, 0);
      fieldMarkerBase.setAnimation(0, -1);
      if (previousScreen != 8) {
        resetMenuState();
      }
      needsRedraw = true;
    }
    if ((phase == 3) && 
      (nextScreen == 0)) {
      clearMenuRefs();
    }
    if (phase == 1)
    {
      boolean optionConfirmed = false;
      
      handleMenuInput(frameDelta, false, 1);
      scrollTicker(0);
      if ((variantGridState == 0))
      {
        fieldMarkerTop.update(frameDelta);
        fieldMarkerBase.update(frameDelta);
      }
      int key = readKey();
      int elapsed = toSeconds(frameDelta);
      switch (profileFieldKinds[selectedIndex])
      {
      case 1: 
        if (!isInputMode)
        {
          if (pollTextInput(elapsed))
          {
            profileName = inputBuffer.toString();
            
            needsRedraw = true;
          }
          if ((key == 19) || (inputBuffer.length() == 0))
          {
            profileName = nameBeforeEdit;
            
            needsRedraw = true;
          }
          if (key == 16)
          {
            startTone(1, 20, false);
            editingField = false;
            updateFieldTicker();
            isInputMode = true;
            
            needsRedraw = true;
          }
        }
        else if (key == 16)
        {
          startTone(1, 20, false);
          editingField = true;
          isInputMode = false;
          nameBeforeEdit = profileName;
          updateFieldTicker();
          beginTextInput("", false, 10);
          
          needsRedraw = true;
        }
        break;
      case 2: 
        if (handleSelectorKey(key))
        {
          updatePickerFrame();
          
          needsRedraw = true;
        }
        break;
      case 3: 
        if (!isInputMode)
        {
          if (pollTextInput(elapsed))
          {
            // An empty buffer leaves profileColour unchanged before clamping. The value is kept
            // within 16..75.
            if (inputBuffer.length() != 0) {
              profileColour = Integer.parseInt(inputBuffer.toString());
            }
            if (profileColour < 16) {
              profileColour = 16;
            }
            if (profileColour > 75) {
              profileColour = 75;
            }
            needsRedraw = true;
          }
          // Key 19, or an emptied buffer, restores the value saved when editing began.
          if ((key == 19) || (inputBuffer.length() == 0)) {
            profileColour = valueBeforeEdit;
          }
          if (key == 16)
          {
            startTone(1, 20, false);
            editingField = false;
            updateFieldTicker();
            isInputMode = true;
          }
        }
        else if (key == 16)
        {
          startTone(1, 20, false);
          isInputMode = false;
          valueBeforeEdit = profileColour;
          beginTextInput("", true, 2);
          editingField = true;
          updateFieldTicker();
          
          needsRedraw = true;
        }
        break;
      case 4: 
        if (editingField)
        {
          if (tickFadeTimer(elapsed))
          {
            if (variantGridState != 2) {
              needsRedraw = true;
            }
            if (moveMenuCursor(key))
            {
              startTone(1, 19, false);
              
              needsRedraw = true;
            }
          }
          else
          {
            needsRedraw = true;
          }
          if (key == 19)
          {
            // Cancel restores the slider value saved when editing started.
            profileVariant = valueBeforeEdit;
            variantGridState = 0;
          }
          if (key == 16)
          {
            startTone(1, 20, false);
            editingField = false;
            updateFieldTicker();
            variantGridState = 0;
            optionConfirmed = true;
            
            needsRedraw = true;
          }
        }
        else if (key == 16)
        {
          startTone(1, 20, false);
          isInputMode = false;
          editingField = true;
          updateFieldTicker();
          valueBeforeEdit = profileVariant;
          
          needsRedraw = true;
        }
        break;
      }
      // Up and down move between fields only while nothing is being edited. Moving leaves edit
      // mode.
      if (((key == 1) || (key == 2) || (key == 8) || (key == 14)) && 
        (!editingField))
      {
        if ((key == 1) || (key == 8))
        {
          if (selectedIndex > 0)
          {
            startTone(1, 19, false);
            selectedIndex -= 1;
            if (profileFieldKinds[selectedIndex] == 2) {
              updateFieldTicker();
            }
            isInputMode = true;
            
            needsRedraw = true;
          }
        }
        else if (selectedIndex < profileFieldKinds.length - 1)
        {
          startTone(1, 19, false);
          selectedIndex += 1;
          if (profileFieldKinds[selectedIndex] == 1) {
            updateFieldTicker();
          }
          isInputMode = true;
          
          needsRedraw = true;
        }
      }
      else if (((key == 5) || (key == 11)) && 
        (!editingField) && 
        (optionConfirmed == false)) {
        setPendingIndex(8);
      } else if (key == 19)
      {
        editingField = false;
        if (!isInputMode)
        {
          isInputMode = true;
          
          needsRedraw = true;
          updateFieldTicker();
        }
        else
        {
          setPendingIndex(16);
        }
      }
    }
    if (phase == 2) {
      drawEntries();
    }
  }

  private static void beginTextInput(String text, boolean numeric, int capacity)
  {
    inputTimer = 0;
    isNumericInput = numeric;
    
    inputBuffer = new StringBuffer(capacity);
    inputBuffer.append(text);
  }

  private static void clearTextInput()
  {
    inputBuffer = null;
  }

  private static void drawInputText(int x, int y, int anchor)
  {
    if (isNumericInput)
    {
      fonts[2].drawString(graphics, inputBuffer.toString(), x, y, anchor);
      
      return;
    }
    // In text mode the pending last letter blinks. It is drawn when the window is over or on even
    // caretBlinkPeriod periods, and left off otherwise.
    if (inputBuffer.length() > 0)
    {
      String trimmed = inputBuffer.toString();
      trimmed = trimmed.substring(0, trimmed.length() - 1);
      if ((inputTimer == 0) || (inputTimer / caretBlinkPeriod % 2 == 0))
      {
        fonts[2].drawString(graphics, inputBuffer.toString(), x, y, anchor);
        
        return;
      }
      if (trimmed.length() > 0) {
        fonts[2].drawString(graphics, trimmed, x, y, anchor);
      }
    }
  }

  // Multi-tap text entry: pressing the same key again while the timer runs cycles through its letters.
  private static boolean pollTextInput(int elapsed)
  {
    inputTimer -= elapsed;
    if (inputTimer < 0) {
      inputTimer = 0;
    }
    int i;
    if (!isNumericInput)
    {
      for (i = 1; i < 9; i++) {
        if (isKeyPressed(7 + i))
        {
          // Same key inside the window: step to the next letter of the group, wrapping with the
          // modulo, and drop the previous letter so the new one replaces it. A three-letter group
          // pressed four times gives indexes 0, 1, 2, 0.
          if ((i == lastCharGroup) && (inputTimer > 0))
          {
            tapIndex = ((tapIndex + 1) % charGroups[lastCharGroup].length);
            
            inputBuffer = inputBuffer.deleteCharAt(inputBuffer.length() - 1);
          }
          else if (inputBuffer.length() < inputBuffer.capacity())
          {
            lastCharGroup = i;
            tapIndex = 0;
          }
          if (inputBuffer.length() < inputBuffer.capacity())
          {
            char c = charGroups[lastCharGroup][tapIndex];
            // The first character is upper-cased. This also applies when cycling the first letter,
            // because the delete above empties the buffer first.
            if (inputBuffer.length() == 0) {
              c = Character.toUpperCase(c);
            }
            inputBuffer.append(c);
            
            inputTimer = inputDelay;
            
            return true;
          }
          // Only the first pressed letter key is handled per poll.
          break;
        }
      }
    }
    else
    {
      // Keys 6..15 enter digits 0..9. Every pressed key in the same poll is appended.
      for (i = 0; i < 10; i++) {
        if (isKeyPressed(6 + i))
        {
          if (inputBuffer.length() < inputBuffer.capacity())
          {
            inputBuffer.append(i);
          }
          else
          {
            inputBuffer.delete(0, 1);
            inputBuffer.append(i);
          }
        }
      }
      // Up to two leading zeros are stripped, so "05" becomes "5" and a lone "0" becomes empty.
      if ((inputBuffer.length() > 0) && (inputBuffer.charAt(0) == '0'))
      {
        inputBuffer.delete(0, 1);
        if ((inputBuffer.length() > 0) && (inputBuffer.charAt(0) == '0')) {
          inputBuffer.delete(0, 1);
        }
      }
    }
    // Key 17 deletes the last character unless key 10 is also held. Zeroing the timer makes the
    // next letter key start a new character.
    if ((isKeyPressed(17)) && (!isKeyPressed(10)) && (inputBuffer.length() > 0))
    {
      inputBuffer = inputBuffer.deleteCharAt(inputBuffer.length() - 1);
      inputTimer = 0;
      
      return true;
    }
    if (inputTimer >= 0) {
      return true;
    }
    return false;
  }

  private static void buildLevelLabel(int level)
  {
    // Clears the shared textBuffer; callers copy it with toString before reusing the buffer. The
    // number is level+1, so level 0 shows as 1.
    textBuffer.delete(0, textBuffer.length());
    switch (level)
    {
    case 0: 
      textBuffer.append(getString(386));
      
      break;
    case 1: 
      textBuffer.append(getString(387));
      
      break;
    default: 
      textBuffer.append(getString(388));
    }
    textBuffer.append(level + 1);
  }

  private static void resetStats()
  {
    rewardLineKinds = null;
    rewardLineIds = null;
    rewardLineCount = 0;
    playerRank = 0;
    driftPoints = 0;
    airPoints = 0;
    overtakePoints = 0;
    topSpeedPoints = 0;
    penaltyPoints = 0;
  }

  private static void addStat(int type, int index)
  {
    // Created on first use with three slots set to type 4. Calls after the third are ignored;
    // duplicates take separate slots.
    if (rewardLineKinds == null)
    {
      rewardLineKinds = new int[3];
      rewardLineIds = new int[3];
      for (int i = 0; i < rewardLineKinds.length; i++) {
        rewardLineKinds[i] = 4;
      }
      rewardLineCount = 0;
    }
    if (rewardLineCount >= rewardLineKinds.length) {
      return;
    }
    rewardLineKinds[rewardLineCount] = type;
    rewardLineIds[rewardLineCount] = index;
    rewardLineCount += 1;
  }

  private static boolean isBonusReady()
  {
    // True when the bar reaches a multiple of 10 in whole units, it did not start on one, it
    // actually moved, and reputationAfter is at least reputationBarRange.
    if ((fromFixed(reputationShown) % 10 == 0) && 
      (fromFixed(reputationBefore) % 10 != 0) && 
      (reputationAfter != reputationBefore) && 
      (reputationAfter >= reputationBarRange)) {
      return true;
    }
    return false;
  }

  private static boolean isLevelCleared()
  {
    // Works in bands of 20 whole units. From band 5 upward it is never cleared. 38 to 41 changes
    // band, 1 to 2, and counts as cleared.
    if (fromFixed(reputationAfter) / 20 >= 5) {
      return false;
    }
    if (fromFixed(reputationAfter) / 20 != fromFixed(reputationBefore) / 20) {
      return true;
    }
    return false;
  }

  private static int getWinBonus()
  {
    if (!playerWon) {
      return 0;
    }
    int[] table = matchType == 2 ? bonusTableA : bonusTableB;
    // No bonus for a loss or for a playerRank past the table end.
    if (playerRank >= table.length) {
      return 0;
    }
    return table[playerRank];
  }

  private static int getTotalScore()
  {
    if (slotScores == null) {
      return 0;
    }
    int total = 0;
    for (int j = 0; j < slotScores.length; j++) {
      total += slotScores[j];
    }
    return total;
  }

  private static void initScoreSlots()
  {
    slotScores = new int[7];
    slotRecorded = new int[7];
    for (int i = 0; i < slotRecorded.length; i++) {
      slotRecorded[i] = 0;
    }
    // Slot 0 is filled only when bit 0x1 is set. Slot 6 stays 0.
    if ((resultsSectionMask & 0x1) != 0) {
      slotScores[0] = getWinBonus();
    } else {
      slotScores[0] = 0;
    }
    slotScores[1] = driftPoints;
    slotScores[2] = airPoints;
    slotScores[3] = overtakePoints;
    slotScores[4] = topSpeedPoints;
    slotScores[5] = penaltyPoints;
  }

  /**
   * Phases whose resultsSectionMask bit is clear are skipped: bit 0x1 gates phase 4, bit 0x80 gates phase 11,
   * and bit 0x100 gates phases 12 to 14, jumping to 15.
   */
  private static boolean beginPhase(int phase)
  {
    if ((phase == 4) && ((resultsSectionMask & 0x1) == 0)) {
      phase++;
    }
    if ((phase == 11) && ((resultsSectionMask & 0x80) == 0)) {
      phase++;
    }
    if ((phase == 12) && ((resultsSectionMask & 0x100) == 0)) {
      phase = 15;
    }
    if (phase >= resultPhaseDurations.length)
    {
      phaseTimeLeft = 0;
      
      return false;
    }
    // Phase 11 lasts in proportion to the whole-unit gap between reputationAfter and reputationBefore. Every
    // other phase takes its fixed resultPhaseDurations duration.
    if (phase == 11) {
      phaseTimeLeft = (resultPhaseDurations[phase] * fromFixed(reputationAfter - reputationBefore));
    } else {
      phaseTimeLeft = resultPhaseDurations[phase];
    }
    phaseScore = 0;
    phaseBaseScore = 0;
    phaseEndScore = 0;
    
    // Slots before phase-4 are counted as finished in both totals and marked recorded. Slot
    // phase-4 goes only into phaseEndScore, the value tickPhase animates toward. Example, phase 6 with
    // bit 0x1 set: slots 0 and 1 are finished, and phaseEndScore = s0+s1+s2. Slot 0 is skipped when
    // its bit is clear.
    int firstSlot = (resultsSectionMask & 0x1) != 0 ? 0 : 1;
    for (int j = firstSlot; j <= phase - 4; j++) {
      if (j < slotScores.length)
      {
        if (j < phase - 4)
        {
          phaseBaseScore += slotScores[j];
          phaseScore += slotScores[j];
          
          slotRecorded[j] = slotScores[j];
        }
        phaseEndScore += slotScores[j];
      }
    }
    // After phase 11 the bar snaps to its final value, so skipping ahead never leaves it
    // part-filled.
    if (phase > 11) {
      reputationShown = reputationAfter;
    }
    if (phase == 15) {
      setMessages(-1, 1);
    } else {
      setMessages(-1, 5);
    }
    scorePhase = phase;
    
    return true;
  }

  private static boolean tickPhase(int elapsed)
  {
    int duration = resultPhaseDurations[scorePhase];
    // timeSpent is the time already spent in this phase. It is taken before the decrement, so it lags by
    // one frame.
    int timeSpent = duration - phaseTimeLeft;
    phaseTimeLeft -= elapsed;
    if (phaseTimeLeft <= 0)
    {
      beginPhase(scorePhase + 1);
      
      return false;
    }
    if ((scorePhase >= 4) && (scorePhase < 10))
    {
      // Linear count-up from phaseBaseScore to phaseEndScore. With target 100, limit 160, duration 1000 and
      // timeSpent 250, phaseScore is 115.
      phaseScore = (phaseBaseScore + (phaseEndScore - phaseBaseScore) * timeSpent / duration);
      
      slotRecorded[scorePhase - 4] = (phaseScore - phaseBaseScore);
    }
    if (scorePhase == 11)
    {
      int gap = reputationAfter - reputationBefore;
      int filled = gap * (duration * fromFixed(gap) - phaseTimeLeft) / (duration * fromFixed(gap));
      reputationShown = (reputationBefore + filled);
      // The bonus message is armed once, the first time the bar lands on a multiple of 10.
      if (isBonusReady()) {
        if (!bonusPending)
        {
          bonusPending = true;
          bonusTimer = 750;
        }
      }
    }
    if (bonusTimer > 0)
    {
      bonusTimer -= elapsed;
      if (bonusTimer < 0) {
        bonusTimer = 0;
      }
    }
    // Always false, so the caller marks a redraw every frame.
    return false;
  }

  /**
   * Skip key: score phases jump to 11, or to 15 when not adaptive. Phases 10 and 11 jump to 12,
   * phases 12 to 14 jump to 15. false means the sequence is over. Entering 11 records every slot
   * at once, because the loop above covers them all.
   */
  private static boolean advanceToNextPhase()
  {
    if (scorePhase < 10)
    {
      if (adaptiveFlag) {
        beginPhase(11);
      } else
      {
        beginPhase(15);
        return true;
      }
      return true;
    }
    if (scorePhase <= 11)
    {
      beginPhase(12);
      
      return true;
    }
    if (scorePhase < 15)
    {
      beginPhase(15);
      
      return true;
    }
    return false;
  }

  private static void drawLabelValue(String label, int value, int x, int y)
  {
    PngSpriteFont font = fonts[2];
    if (label != null) {
      font.drawString(graphics, label, x + 40, y, 20);
    }
    if (adaptiveFlag) {
      formatMoney(value, true);
    } else if (value >= 0) {
      formatCount(value);
    } else {
      formatCount(-value);
    }
    // Outside adaptive mode a sign is always shown, including "+0". In adaptive mode only positive
    // values get "+".
    if (!adaptiveFlag)
    {
      if (value >= 0) {
        textBuffer.insert(0, "+");
      } else {
        textBuffer.insert(0, "-");
      }
    }
    else if (value > 0) {
      textBuffer.insert(0, "+");
    }
    // Palette 2 is only for the value, and it is reset to 0 so later text draws normally.
    font.setPalette(2);
    font.drawString(graphics, textBuffer.toString(), x + 200, y, 24);
    
    font.setPalette(0);
  }

  private static void drawBonusLabel(int x, int y)
  {
    PngSpriteFont font = fonts[2];
    
    String label = getString(85);
    
    font.setPalette(2);
    formatMoney(startingMoney + phaseScore, false);
    
    font.drawString(graphics, textBuffer.toString(), x, y, 24);
    
    font.setPalette(0);
    
    font.drawString(graphics, label, x - 7 - PngSpriteFont.getTextWidth(), y, 24);
  }

  private static void drawResultsPanel()
  {
    PngSpriteFont font = fonts[2];
    
    int y = 0;
    
    drawDialog();
    
    y += sprites[119].getFrameBoundsHeight(0);
    sprites[3].drawGlyph(graphics, 0, 0, y, 0);
    if (scorePhase >= 1)
    {
      y += 9;
      drawTiled(panelImage, 9, y, 222, 210);
      if (scorePhase >= 2) {
        fonts[1].drawString(graphics, headerText, screenWidth() >> 1, 80, 3);
      }
      if (resultsSubtitle != null) {
        fonts[2].drawString(graphics, resultsSubtitle, screenWidth() >> 1, 96, 3);
      }
      if (stageMode == 1);
      y += 50;
      // A row's space is kept even before its phase is reached, so rows appear in place without
      // moving the layout.
      if ((resultsSectionMask & 0x1) != 0)
      {
        if (scorePhase >= 4) {
          drawLabelValue(getString(280), slotRecorded[0], 0, y);
        }
        y += 14;
      }
      if ((resultsSectionMask & 0x2) != 0)
      {
        if (scorePhase >= 5) {
          drawLabelValue(getString(283), slotRecorded[1], 0, y);
        }
        y += 14;
      }
      if ((resultsSectionMask & 0x4) != 0)
      {
        if (scorePhase >= 6) {
          drawLabelValue(getString(284), slotRecorded[2], 0, y);
        }
        y += 14;
      }
      if ((resultsSectionMask & 0x8) != 0)
      {
        if (scorePhase >= 7) {
          drawLabelValue(getString(285), slotRecorded[3], 0, y);
        }
        y += 14;
      }
      if ((resultsSectionMask & 0x10) != 0)
      {
        if (scorePhase >= 8) {
          drawLabelValue(getString(286), slotRecorded[4], 0, y);
        }
        y += 14;
      }
      if ((resultsSectionMask & 0x20) != 0)
      {
        if (scorePhase >= 9) {
          drawLabelValue(getString(287), slotRecorded[5], 0, y);
        }
        y += 14;
      }
      if ((resultsSectionMask & 0x40) != 0)
      {
        y += 14;
        if (scorePhase >= 4) {
          drawLabelValue(getString(288), phaseScore, 0, y);
        }
        y += 14;
      }
      if ((resultsSectionMask & 0x80) != 0) {
        drawBonusLabel(237, 6);
      }
      PngSpriteFont barSprite;
      int k;
      if (((resultsSectionMask & 0x80) != 0) && 
        (scorePhase >= 11))
      {
        barSprite = sprites[139];
        
        // Fill width is the progress within the current 10-unit segment, scaled to 178 pixels.
        // Exactly on a boundary, the bar is drawn full rather than empty once barThreshold is
        // reached.
        if ((k = reputationShown % toFixed(10) * 178 / reputationBarRange) == 0) {
          if (reputationShown >= barThreshold) {
            k = 178;
          }
        }
        int barX = screenWidth() - barSprite.getFrameBoundsWidth(0) >> 1;
        barSprite.drawGlyph(graphics, 0, barX, y + 19, 0);
        
        setColor(16770048);
        fillRect(barX + 1, y + 19 + 2, k, 6);
        
        barSprite.drawGlyph(graphics, 1, barX, y + 19, 0);
        if (bonusPending) {
          if (bonusTimer > 0)
          {
            String message = getString(282);
            fonts[1].drawString(graphics, message, screenWidth() >> 1, y + 6, 17);
          }
        }
        String valueText = getString(281) + " \\2" + fromFixed(reputationShown);
        font.drawString(graphics, valueText, barX, y + 6, 20);
        
        font.setPalette(0);
      }
      if (((resultsSectionMask & 0x100) != 0) && 
        (rewardLineKinds != null))
      {
        y += 31;
        // One hint line is revealed per phase from 12 on. Type 4, the fill value, matches no case
        // and draws nothing.
        for (int n = 0; (n < rewardLineKinds.length) && (scorePhase >= 12 + n); n++)
        {
          String line = null;
          
          int subject = 0;
          
          subject = rewardLineIds[n];
          switch (rewardLineKinds[n])
          {
          case 0: 
            k = mapOrder[subject];
            line = formatArgs(getString(267), new String[] { getString(k) });
            break;
          case 1: 
            k = eventTable[(subject * 10 + 1)];
            line = formatArgs(getString(266), new String[] { getString(k) });
            break;
          case 2: 
            k = nameIdForUnlockId(subject);
            line = formatArgs(getString(264), new String[] { getString(k) });
            break;
          case 3: 
            k = nameIdForUnlockId(subject);
            line = formatArgs(getString(265), new String[] { getString(k) });
          }
          if (line != null)
          {
            fonts[2].setPalette(0);
            fonts[2].drawString(graphics, line, screenWidth() >> 1, y, 17);
            
            y += 14;
          }
        }
      }
    }
    sprites[119].drawGlyph(graphics, 2, 0, 286, 0);
    
    fonts[2].setPalette(0);
  }

  private static void releaseDrawables()
  {
    panelImage = null;
    rewardLineKinds = null;
    rewardLineIds = null;
    slotRecorded = null;
  }

  private static void updateResultsState(int step)
    throws Exception
  {
    int i = 0;
    if (step == 0)
    {
      // Phase 0 sums no slots, so it can run before initScoreSlots fills them.
      beginPhase(0);
      
      i = nameIdForUnlockId(trackId);
      
      headerText = null;
      resultsSubtitle = null;
      
      String title = null;
      String name = null;
      String[] args;
      if (adaptiveFlag)
      {
        if (matchType == 1)
        {
          // 511 sets all nine resultsSectionMask bits. 510 drops bit 0x1, 127 keeps bits 0x1 to 0x40, and 126
          // keeps 0x2 to 0x40.
          resultsSectionMask = 511;
          
          args = new String[] { getString(opponentNameId(challengerId)) };
          title = formatArgs(getString(291), args);
          
          name = args[0];
          headerText = getString(playerWon ? 299 : 294);
          
          buildLevelLabel(playerRank);
          args[0] = textBuffer.toString();
          if (stageMode != 3) {
            resultsSubtitle = formatArgs(getString(289), args);
          }
        }
        else if (matchType == 2)
        {
          resultsSectionMask = 511;
          
          args = new String[] { getString(i) };
          title = formatArgs(getString(290), args);
          
          name = args[0];
          headerText = getString(playerWon ? 299 : 294);
          
          buildLevelLabel(playerRank);
          args[0] = textBuffer.toString();
          
          resultsSubtitle = formatArgs(getString(289), args);
        }
        else if (stageMode == 1)
        {
          resultsSectionMask = 510;
          
          args = new String[] { getString(i) };
          title = formatArgs(getString(292), args);
          
          name = args[0];
          headerText = getString(playerWon ? 297 : 298);
        }
        else
        {
          resultsSectionMask = 126;
          
          title = getString(293);
          // levelNames must hold at least one entry.
          if (levelNames.length > 1) {
            name = levelNames[0] + "-" + levelNames[(levelNames.length - 1)];
          } else {
            name = levelNames[0];
          }
          headerText = getString(296);
        }
      }
      else
      {
        resultsSectionMask = 127;
        
        args = new String[] { getString(i) };
        title = formatArgs(getString(290), args);
        
        name = args[0];
        headerText = getString(playerWon ? 299 : 294);
        
        buildLevelLabel(playerRank);
        args[0] = textBuffer.toString();
        
        resultsSubtitle = formatArgs(getString(289), args);
      }
      if (title != null) {
        startTickerText(title);
      }
      initScoreSlots();
      
      openDialog(3, 279, 0);
      setFirstMessageText(name.toUpperCase());
      bonusPending = false;
      bonusTimer = 0;
      panelImage = createSolidImage(16, 16, 654311423);
      
      startTone(0, 5, false);
      if (adaptiveFlag)
      {
        // reputationBefore is read before finishMatch and reputationAfter after it. Their difference is what
        // phase 11 animates.
        reputationBefore = toFixed(getReputation());
        reputationShown = reputationBefore;
        savedChallengeState = challengeState;
        startingMoney = money;
        finishMatch(playerWon);
        reputationAfter = toFixed(getReputation());
      }
      else
      {
        awardFinishUnlocks(trackId, playerRank);
      }
      needsRedraw = true;
    }
    if (step == 3) {
      // Drawables are released unless nextScreen is 28 or 29.
      if ((nextScreen != 28) && (nextScreen != 29)) {
        releaseDrawables();
      }
    }
    if (step == 1)
    {
      handleMenuInput(frameDelta, false, 4);
      scrollTicker(0);
      
      int key = readKey();
      if (!tickPhase(frameDelta)) {
        needsRedraw = true;
      }
      // Confirm keys first fast-forward the phases; only when nothing is left does the screen move
      // on.
      if (((key == 18) || (key == 5) || (key == 11)) && 
        (!advanceToNextPhase())) {
        if (adaptiveFlag)
        {
          if (isLevelCleared()) {
            setPendingIndex(18);
          } else if (prepareAward(savedChallengeState, challengerId)) {
            setPendingIndex(30);
          } else {
            setPendingIndex(19);
          }
        }
        else
        {
          if (playerWon)
          {
            // A win with playerRank 0 moves trackId on. A negative trackId is reset to 0 before
            // leaving through 16.
            if (playerRank == 0) {
              trackId = findValue(trackId);
            }
          }
          if (hasUnlocks()) {
            setPendingIndex(28);
          } else if (trackId >= 0) {
            setPendingIndex(29);
          } else {
            trackId = 0;
            setPendingIndex(16);
          }
        }
      }
    }
    if (step == 2)
    {
      if (needsRedraw | fullRepaint) {
        drawResultsPanel();
      }
      if (needsRedraw | fullRepaint)
      {
        drawTickerBar(291);
      }
      else
      {
        // Partial repaint: only the strip at y 291 is redrawn under a temporary clip, then the
        // caller's clip is restored.
        i = getClipX();
        int clipY = getClipY();
        int clipWidth = getClipWidth();
        int clipHeight = getClipHeight();
        
        setClip(0, 291, screenWidth(), PngSpriteFont.getBaseLineHeight());
        
        sprites[119].drawGlyph(graphics, 2, 0, 286, 0);
        
        drawTickerBar(291);
        

        setClip(i, clipY, clipWidth, clipHeight);
      }
    }
  }


    /**
     * Each screen handler is called with a phase: 0 on entry, 1 every frame for input, 2 to draw,
     * 3 on exit. Phase 2 paints only when needsRedraw or a full repaint is requested.
     */
    private static void updateStartScreen(int phase) throws Exception {
        if (phase == 0) {
            openDialog(0, 166, 168);
            updateStatusText(playerWon, previousStage);
            selectedIndex = 0;
            initOptions();
            setPageCount(4, 3, getOptionCount());
            resetItemFlags();
            setResultPhase(0);
            startTicker(370);
            checkCareerAchievement();
            needsRedraw = true;
        }
        if (phase == 3) {
            resetItemFlags();
            statusText = null;
        }
        if (phase == 1) {
            delayedTone(0, 7);
            handleMenuInput(ScreenFlusher.frameDelta, false, 7);
            scrollTicker(0);
            int key;
            if (!updatePanel(key = ScreenFlusher.readKey())) {
                scrollOptionText(0);
                needsRedraw = true;
                return;
            }
            // startScreenStep is this screen's sub-state. 0 handles navigation and confirm, 1 copies
            // targetIndex into selectedIndex and returns to 0, and 2 waits out actionCountdown before
            // continuing.
            switch (startScreenStep) {
                case 0:
                    if (scrollOptionText(key)) {
                        needsRedraw = true;
                    }
                    if (key == 3 || key == 10 || key == 4 || key == 12) {
                        if (handlePageKey(key)) {
                            setResultPhase(1);
                        }
                    } else if (key == 18 || key == 5 || key == 11) {
                        if (isOptionEnabled()) {
                            markItemDone();
                            setResultPhase(2);
                            needsRedraw = true;
                        } else if (handlePageKey(4)) {
                            setResultPhase(1);
                        }
                    } else if (key == 19) {
                        setPendingIndex(19);
                    }
                    break;
                case 1:
                    selectedIndex = targetIndex;
                    setResultPhase(0);
                    break;
                case 2:
                    actionCountdown -= ScreenFlusher.frameDelta;
                    if (actionCountdown <= 0) {
                        // With flag 6 set, or more than one unlocked entry, the countdown hands
                        // off to pending index 37 instead of starting directly.
                        if (hasAchievement(6) || countUnlocked() > 1) {
                            setPendingIndex(37);
                        } else {
                            prepareNextMatch();
                            selectFirstUnlockedItem();
                            pickReward(rewardChoices);
                            playTrack(8);
                            int sound;
                            if (stageMode == 1) {
                                sound = 44;
                            } else {
                                sound = 39;
                            }
                            setLoadTarget(2, sound);
                            setPendingIndex(12);
                        }
                    }
                    if (key == 19) {
                        setPendingIndex(19);
                    }
                    break;
                default:
                    break;
            }
        }
        if (phase == 2 && (needsRedraw | ScreenFlusher.fullRepaint)) {
            drawDialog();
            // Palette 1 is for the status text only; it is reset to 0 before the footer so later
            // text in fonts[2] uses the default palette.
            fonts[2].setPalette(1);
            int offsetY = 0 + sprites[119].getFrameBoundsHeight(0);
            sprites[3].drawGlyph(ScreenFlusher.graphics, 0, 0, offsetY, 0);
            sprites[142].drawGlyph(ScreenFlusher.graphics, 0, 0, offsetY, 0);
            if (frameOverlay != null) {
                frameOverlay.drawGlyph(ScreenFlusher.graphics, 0, 86, 129, 0);
            }
            sprites[142].drawGlyph(ScreenFlusher.graphics, 1, 0, offsetY, 0);
            fonts[2].drawString(ScreenFlusher.graphics, statusText, 120, 107, 3);
            drawDetailPanel(47, 160);
            sprites[119].drawGlyph(ScreenFlusher.graphics, 2, 0, 286, 0);
            fonts[2].setPalette(0);
            drawPanelOverlay();
            drawTickerBar(290);
        }
    }

    /**
     * Rebuilds the first item's text only when the index changes, unless flag forces it.
     * gameMenuBarEntries holds pairs of (kind, text id) per index. The kind chooses which live count is
     * appended after the text; unlisted kinds show the text alone.
     */
    private static void setStatusLine(int index, boolean force) {
        if (statusLineIndex == index && !force) {
            return;
        }
        statusLineIndex = index;
        int base = index * 2;
        int textId = gameMenuBarEntries[base + 1];
        int kind = gameMenuBarEntries[base + 0];
        String text = ScreenFlusher.getText(textId);
        switch (kind) {
            case 0:
                text = text + " " + getUnreadCount();
                break;
            case 1:
                text = text + " " + getShopProductCount();
                break;
            case 2:
                // formatDate writes into the shared textBuffer, which is read back on the next
                // line. Nothing may reuse textBuffer in between.
                formatDate(getEventIndex() + 1, getMonth() + 1, getYear());
                text = text + " " + textBuffer.toString();
                break;
            case 4:
                text = text + " " + getMenuSize();
                break;
            case 5:
                text = text + " " + countUnlocked();
                break;
            case 6:
                text = text + " " + getUnlockedCount();
                break;
            default:
                break;
        }
        setFirstMessageText(text);
    }

    private static void updateGameScreen(int phase) throws Exception {
        if (phase == 0) {
            openDialogWithMessages(-1, 70, gameMenuMessageIds);
            int itemId = savedSelections[8];
            setMessages(2, 0);
            setMessageIndex(itemId);
            openIconBar(itemId, gameMenuBarEntries, 121, 8, -1);
            refreshEntryStates();
            buildVisibleList();
            cursor = new Cursor(sprites[100], 0, 0);
            cursor.setAnimation(0, -1);
            // The slot lookup decides whether the screen starts inactive with autoPlayEnabled off,
            // or with autoPlayEnabled on. It also sets slot 0 to state 2 when entries are pending.
            if (openHintPanel(0, gameMenuHintIds, playerAppearance)) {
                setBarFocused(false);
                autoPlayEnabled = false;
            } else {
                if (getUnreadCount() > 0) {
                    setEntryState(0, 2);
                }
                autoPlayEnabled = true;
            }
            if (getChannelSound(0) != 7) {
                clearChannelSound(0);
                startTone(0, 7, true);
            }
            buildShopList(money);
            buildUnlockedList();
            setStatusLine(selectedIndex, true);
            needsRedraw = true;
            cheatMessage = null;
        }
        if (phase == 3) {
            // Saves the game menu selection into savedSelections[8], which phase 0 reads back so the
            // cursor survives leaving and re-entering this screen.
            savedSelections[8] = selectedIndex;
            cursor = null;
            cheatMessage = null;
        }
        if (phase == 1) {
            delayedTone(0, 7);
            int key = ScreenFlusher.readKey();
            int elapsed = toSeconds(ScreenFlusher.frameDelta);
            if (updateIconBar(key, ScreenFlusher.frameDelta)) {
                needsRedraw = true;
                setStatusLine(selectedIndex, false);
                setMessageIndex(selectedIndex);
            }
            if (autoPlayEnabled) {
                scrollTicker(0);
            }
            updateCountdown(elapsed);
            if (!updatePanel(key)) {
                handleMenuInput(ScreenFlusher.frameDelta, false, 4);
                // While idle with autoPlayEnabled off, reaching item 369 switches everything on at
                // once: slot state, active flag, flag 1 and state 2. autoPlayEnabled then guards
                // against doing this again.
                if (isCurrentItem(369) && !autoPlayEnabled) {
                    setEntryState(0, 2);
                    setBarFocused(true);
                    earnAchievement(1);
                    setPanelState(2);
                    autoPlayEnabled = true;
                }
                needsRedraw = true;
                return;
            }
            handleMenuInput(ScreenFlusher.frameDelta, false, 7);
            cursor.update(ScreenFlusher.frameDelta);
            int cheatKey = ScreenFlusher.readKey();
            // once the whole cheat sequence was entered, the next key picks a cheat
            if (cheatProgress >= gameCheatKeys.length) {
                switch (cheatKey) {
                    case 7:
                        playerWon = true;
                        matchType = challengeState;
                        // The kills override on a win applies only at difficulty level 2.
                        if (stage == 2) {
                            introStep = 2;
                        }
                        finishMatch(true);
                        formatDate(eventIndex + 1, month + 1, year);
                        cheatMessage = "Cheat: Win - Date: " + textBuffer.toString();
                        cheatProgress = 0;
                        needsRedraw = true;
                        return;
                    case 8:
                        playerWon = false;
                        matchType = challengeState;
                        finishMatch(false);
                        formatDate(eventIndex + 1, month + 1, year);
                        cheatMessage = "Cheat: Loose - Date: " + textBuffer.toString();
                        cheatProgress = 0;
                        needsRedraw = true;
                        return;
                    case 9:
                        storyIndex = 10;
                        stage = 4;
                        drawRaceStart();
                        cheatProgress = 0;
                        needsRedraw = true;
                        return;
                    case 10:
                        winsAgainstOpponent7++;
                        storyIndex = 10;
                        stage = 4;
                        cheatProgress = 0;
                        needsRedraw = true;
                        return;
                    case 11:
                        winsAgainstOpponent1++;
                        storyIndex = 10;
                        stage = 4;
                        cheatProgress = 0;
                        needsRedraw = true;
                        return;
                    case 12:
                        winsAgainstOpponent8++;
                        storyIndex = 10;
                        stage = 4;
                        cheatProgress = 0;
                        needsRedraw = true;
                        return;
                    case 13:
                        winsAgainstOpponent0++;
                        storyIndex = 10;
                        stage = 4;
                        cheatProgress = 0;
                        needsRedraw = true;
                        return;
                    default:
                        if (cheatKey != -1) {
                            cheatProgress = 0;
                        }
                        break;
                }
            } else if (ScreenFlusher.isKeyPressed(gameCheatKeys[cheatProgress])) {
                cheatProgress++;
            } else if (ScreenFlusher.readKey() != -1) {
                cheatProgress = 0;
            }
            if (getUnreadCount() > 0) {
                needsRedraw = true;
            }
            if (key == 18 || key == 5 || key == 11) {
                switch (getSelectedEntry()) {
                    case 0:
                        setPendingIndex(33);
                        break;
                    case 1:
                        setPendingIndex(32);
                        break;
                    case 2:
                        setPendingIndex(31);
                        break;
                    case 4:
                        setPendingIndex(34);
                        break;
                    case 5:
                        setPendingIndex(37);
                        break;
                    case 6:
                        setPendingIndex(36);
                        break;
                    default:
                        break;
                }
            } else if (key == 19) {
                setPendingIndex(16);
            }
            needsRedraw = true;
        }
        if (phase == 2) {
            boolean ready;
            if (ready = needsRedraw | ScreenFlusher.fullRepaint) {
                drawTallDialogFrame(true);
                int offsetY = 0 + sprites[119].getFrameBoundsHeight(3);
                sprites[4].drawGlyph(ScreenFlusher.graphics, 0, 0, offsetY, 0);
                sprites[119].drawGlyph(ScreenFlusher.graphics, 2, 0, 286, 0);
                // gameMenuLayout holds 5 ints per menu index: frame, x and y for sprite 121, then
                // the cursor's x and y. Index 2 reads entries 10 to 14.
                int base = selectedIndex * 5;
                sprites[121].drawGlyph(ScreenFlusher.graphics, gameMenuLayout[base + 0], gameMenuLayout[base + 1], gameMenuLayout[base + 2], 0);
                cursor.setPosition(gameMenuLayout[base + 3], gameMenuLayout[base + 4]);
                cursor.draw();
                drawScoreLines();
                drawIconBar(49, ready);
                drawPanelOverlay();
                if (autoPlayEnabled) {
                    drawTickerBar(290);
                }
            }
            // The cheat message is drawn on every draw phase, even when nothing else repaints,
            // until phase 0 or 3 clears it.
            if (cheatMessage != null) {
                fonts[2].drawString(ScreenFlusher.graphics, cheatMessage, 237, 6, 24);
            }
        }
    }

    private static void drawScoreLines() {
        PngSpriteFont font = fonts[2];
        String label = ScreenFlusher.getText(281);
        // fonts[2] is a shared font, so each palette change for a value is undone before drawing
        // its label.
        font.setPalette(2);
        font.drawString(ScreenFlusher.graphics, "" + getReputation(), 237, 22, 24);
        font.setPalette(0);
        font.drawString(ScreenFlusher.graphics, label, 230 - PngSpriteFont.getTextWidth(), 22, 24);
        String moneyLabel = ScreenFlusher.getText(85);
        font.setPalette(2);
        formatMoney(getMoney(), false);
        font.drawString(ScreenFlusher.graphics, textBuffer.toString(), 237, 34, 24);
        font.setPalette(0);
        font.drawString(ScreenFlusher.graphics, moneyLabel, 230 - PngSpriteFont.getTextWidth(), 34, 24);
    }

    private static void drawBoardScreen() {
        int offsetY = 0 + sprites[119].getFrameBoundsHeight(0);
        drawDialog();
        sprites[3].drawGlyph(ScreenFlusher.graphics, 0, 0, offsetY, 0);
        sprites[119].drawGlyph(ScreenFlusher.graphics, 2, 0, 286, 0);
        drawBonusLabel(36, 140);
    }

    private static void updateOptionsScreen(int phase) throws Exception {
        if (phase == 0) {
            openDialog(0, 19, 20);
            setOptions(optionItems);
            // The saved option cursor is restored only when entering from modes 7 or 6. Phase 3
            // always stores it back into savedSelections[1].
            if (previousScreen == 7 || previousScreen == 6) {
                menuCursor = savedSelections[1];
            }
            setMessages(2, 0);
            needsRedraw = true;
        }
        if (phase == 3) {
            savedSelections[1] = menuCursor;
            saveState();
        }
        if (phase == 1) {
            handleOptionInput(ScreenFlusher.frameDelta, true, 3);
            int key;
            if ((key = ScreenFlusher.readKey()) == 18 || key == 5 || key == 11) {
                // The top four bits of a menuItems entry are masked off, so only the low 28 bits
                // identify the option kind being compared.
                if ((menuItems[menuCursor] & 0xfffffff) == 15) {
                    // stopSound runs while the state is still muted, before the toggle below flips
                    // it.
                    if (isSoundOn()) {
                        stopSound();
                    }
                    setSoundOn(!isSoundOn());
                    needsRedraw = true;
                } else if ((menuItems[menuCursor] & 0xfffffff) == 16) {
                    metric = !metric;
                    needsRedraw = true;
                } else if ((menuItems[menuCursor] & 0xfffffff) == 18) {
                    setPendingIndex(6);
                } else if ((menuItems[menuCursor] & 0xfffffff) == 17) {
                    setPendingIndex(7);
                }
                // After any confirm, muted state re-selects entry 1 with 20, whichever option was
                // chosen.
                if (isSoundOn()) {
                    startTone(1, 20, false);
                }
            } else if (key == 19) {
                setPendingIndex(16);
            }
        }
        if (phase == 2 && (needsRedraw | ScreenFlusher.fullRepaint)) {
            drawBoardScreen();
            needsRedraw = false;
        }
    }

    /**
     * Reads the (title id, body id) pair for the index. The body is wrapped to width 100 into
     * helpPageLines, which the draw phase hands to drawWrapped.
     */
    private static void loadTextPage(int index) {
        helpPageIndex = index;
        int base = helpPageIndex * 2;
        int titleId = helpPageTexts[base + 0];
        int bodyId = helpPageTexts[base + 1];
        setFirstMessageText(ScreenFlusher.getText(titleId).toUpperCase());
        helpPageBody = ScreenFlusher.getText(bodyId).toUpperCase();
        helpPageLines = fonts[2].wrapText(helpPageBody, 100);
    }

    private static void updatePagedTextScreen(int phase) throws Exception {
        if (phase == 0) {
            openDialog(0, 22, 20);
            loadTextPage(0);
            setMessages(2, -1);
            openSelector(0, helpPageTexts.length / 2);
            setSoftKeysVisible(true);
            needsRedraw = true;
        }
        if (phase == 1) {
            handleOptionInput(ScreenFlusher.frameDelta, true, 3);
            int key;
            updatePanel(key = ScreenFlusher.readKey());
            if (key == 3 || key == 10) {
                if (helpPageIndex > 0) {
                    loadTextPage(helpPageIndex - 1);
                } else {
                    loadTextPage(helpPageTexts.length / 2 - 1);
                }
                needsRedraw = true;
            } else if (key == 4 || key == 12) {
                // Navigation wraps both ways: previous from the first entry goes to the last, and
                // next from the last goes back to 0. helpPageTexts stores two text ids per entry, so
                // the entry count is length / 2.
                if (helpPageIndex + 1 < helpPageTexts.length / 2) {
                    loadTextPage(helpPageIndex + 1);
                } else {
                    loadTextPage(0);
                }
                needsRedraw = true;
            } else if (key == 19) {
                setPendingIndex(16);
            }
        }
        if (phase == 2 && (needsRedraw | ScreenFlusher.fullRepaint)) {
            int offsetY = 0 + sprites[119].getFrameBoundsHeight(0);
            drawDialog();
            sprites[3].drawGlyph(ScreenFlusher.graphics, 0, 0, offsetY, 0);
            sprites[119].drawGlyph(ScreenFlusher.graphics, 2, 0, 286, 0);
            short firstLine = helpPageLines[0];
            offsetY += 114;
            fonts[2].drawWrapped(ScreenFlusher.graphics, helpPageBody, helpPageLines, 120, offsetY, 0, firstLine, 3);
            // The counter is shown one-based, for example "1/4" on the first of four entries.
            fonts[2].drawString(ScreenFlusher.graphics, "" + (helpPageIndex + 1) + "/" + (helpPageTexts.length / 2), 120, 264, 3);
            drawSelectorArrows(48, 164);
        }
    }

    /**
     * eventTableOffsets maps the current track to an offset into eventTable, and the value two slots
     * after that offset becomes profileAppearance.
     */
    private static void updatePickerFrame() {
        int entry = eventTableOffsets[selectorIndex];
        profileAppearance = eventTable[entry + 2];
    }

    /**
     * Defaults for the result form: profileAppearance from eventTable[2], the first cell selected and a
     * round value of 25.
     */
    private static void resetMenuState() {
        profileAppearance = eventTable[2];
        profileName = ScreenFlusher.getText(96);
        profileVariant = 0;
        profileColour = 25;
    }

    private static boolean tickFadeTimer(int delta) {
        // variantGridState is 0 before the fade starts, 1 while it grows and 2 once the grid is shown.
        // The first call sizes the box for 3 columns and 4 rows, with 4-pixel gaps on every side:
        // 3 cells plus 4 gaps gives 3w + 16, and 4 rows plus 5 gaps gives 4h + 20.
        if (variantGridState == 0) {
            fadeBarWidth = 3 * sprites[106].getFrameBoundsWidth(profileVariant) + 16;
            fadeBarHeight = 4 * sprites[106].getFrameBoundsHeight(profileVariant) + 20;
            fadeTimer = fadeDuration;
            variantGridState = 1;
        }
        fadeTimer -= delta;
        // Returns true once the countdown is done, clamping to 0 so drawFadeBar never sees a
        // negative elapsed overshoot.
        if (fadeTimer <= 0) {
            fadeTimer = 0;
            return true;
        }
        return false;
    }

    private static void drawFadeBar() {
        if (variantGridState == 0) {
            return;
        }
        int elapsed;
        // The bar grows linearly as fadeTimer counts down from fadeDuration to 0. Multiplying before
        // dividing keeps integer precision: with fadeDuration 10, fadeTimer 4 and fadeBarWidth 100,
        // width is 6 * 100 / 10 = 60. fadeDuration must be non-zero.
        int width = (elapsed = fadeDuration - fadeTimer) * fadeBarWidth / fadeDuration;
        int height = elapsed * fadeBarHeight / fadeDuration;
        // Shift binds more loosely than minus, so this is (screenWidth - width) / 2, which centres
        // the bar horizontally. The next line centres it vertically the same way.
        int left = ScreenFlusher.screenWidth() - width >> 1;
        int y = ScreenFlusher.screenHeight() - height >> 1;
        ScreenFlusher.setColor(0);
        ScreenFlusher.drawRect(left - 1, y - 1, width + 1, height + 1);
        ScreenFlusher.setColor(14695477);
        ScreenFlusher.fillRect(left, y, width, height);
        // The cells are drawn only on the frame the bar reaches full width. fadeTimer is clamped
        // to 0, so width lands exactly on fadeBarWidth. Setting variantGridState to 2 records that the
        // grid has opened.
        if (width == fadeBarWidth) {
            int cellWidth = sprites[106].getFrameBoundsWidth(0);
            int cellHeight = sprites[106].getFrameBoundsHeight(0);
            int cellX = left + 4;
            y += 4;
            // 11 cells laid out in rows of three
            for (int index = 0; index < 11; index++) {
                sprites[106].drawGlyph(ScreenFlusher.graphics, index, cellX, y, 0);
                if (index == profileVariant) {
                    ScreenFlusher.setColor(16777215);
                    ScreenFlusher.drawRect(cellX - 1, y - 1, cellWidth + 1, cellHeight + 1);
                }
                // After every third cell the next cell wraps to the start of a new row.
                if ((index + 1) % 3 == 0) {
                    cellX = left + 4;
                    y += cellHeight + 4;
                } else {
                    cellX += cellWidth + 4;
                }
            }
            variantGridState = 2;
        }
    }

    /**
     * profileColour indexes 11 cells (0 to 10) in a grid three columns wide. Each branch moves only
     * if the target stays in that grid, and the method returns true only when the cursor moved.
     */
    private static boolean moveMenuCursor(int key) {
        if (key == 3 || key == 10) {
            if (profileVariant % 3 > 0) {
                profileVariant--;
                return true;
            }
        } else if (key == 4 || key == 12) {
            // Stops at the last column and at cell 10, which sits in column 1 of the short last
            // row.
            if (profileVariant % 3 < 2 && profileVariant < 10) {
                profileVariant++;
                return true;
            }
        } else if (key == 1 || key == 8) {
            if (profileVariant >= 3) {
                profileVariant -= 3;
                return true;
            }
        } else if ((key == 2 || key == 14) && profileVariant < 8) {
            profileVariant += 3;
            return true;
        }
        return false;
    }

    private static void drawEntries() {
        if (needsRedraw | ScreenFlusher.fullRepaint) {
            PngSpriteFont font = fonts[2];
            // profileFieldKinds maps the selection to the field being edited: 1 is the text line, 2 the
            // frame picker with arrows, 3 the round number and 4 the cell grid.
            int fieldKind = profileFieldKinds[selectedIndex];
            drawDialog();
            sprites[119].getFrameBoundsHeight(0);
            sprites[104].drawGlyph(ScreenFlusher.graphics, 0, 120, 186, 0);
            int labelX = selectedCategory == 0 ? 230 : 231;
            font.drawString(ScreenFlusher.graphics, ScreenFlusher.getText(126), labelX, 75, 20);
            if (!editingField && fieldKind != 2) {
                // The animated markers sit 8 pixels above the row of the active field: 150 for the
                // row at 158, 170 for 178 and 190 for 198.
                int animY = 150;
                switch (fieldKind) {
                    case 3:
                        animY += 40;
                        break;
                    case 4:
                        animY += 20;
                        break;
                    default:
                        break;
                }
                fieldMarkerBase.setPosition(67, animY);
                fieldMarkerTop.setPosition(67, animY);
                fieldMarkerBase.draw();
                fieldMarkerTop.draw();
            }
            sprites[105].drawGlyph(ScreenFlusher.graphics, profileAppearance, 121, 77, 0);
            int x = 76;
            int y = 158;
            String label = ScreenFlusher.getText(88);
            font.drawString(ScreenFlusher.graphics, label, 76, 158, 20);
            // While a field is being edited its stored value is hidden and drawInputText draws the
            // edit in its place.
            if (fieldKind != 1 || !editingField) {
                font.drawString(ScreenFlusher.graphics, profileName, 220, 158, 24);
            }
            y += 20;
            font.drawString(ScreenFlusher.graphics, ScreenFlusher.getText(89), 76, 178, 20);
            y += 20;
            sprites[106].drawGlyph(ScreenFlusher.graphics, profileVariant, 220 - sprites[106].getFrameBoundsWidth(profileVariant), 174, 0);
            font.drawString(ScreenFlusher.graphics, ScreenFlusher.getText(90), 76, 198, 20);
            if (fieldKind != 3 || !editingField) {
                font.drawString(ScreenFlusher.graphics, "" + profileColour, 220, 198, 24);
            }
            sprites[119].drawGlyph(ScreenFlusher.graphics, 2, 0, 286, 0);
            int width = 0;
            int height = 0;
            switch (fieldKind) {
                case 1:
                    x = 120;
                    y = 158;
                    width = 100;
                    height = font.lineHeight;
                    if (editingField) {
                        drawInputText(170, 158, 17);
                    }
                    break;
                case 2:
                    x = 121;
                    y = 77;
                    sprites[105].getFrameBoundsWidth(0);
                    height = sprites[105].getFrameBoundsHeight(0);
                    width = sprites[105].getFrameBoundsWidth(0);
                    // Centres the arrow frame vertically against the picker frame drawn at y 77.
                    int arrowY = 77 + (sprites[105].getFrameBoundsHeight(0) - sprites[124].getFrameBoundsHeight(2) >> 1);
                    drawArrowPair(117, arrowY, 121 + width + 4, arrowY);
                    break;
                case 3:
                    x = 205;
                    y = 198;
                    width = 15;
                    height = font.lineHeight;
                    if (editingField) {
                        drawInputText(220, 198, 24);
                    }
                    break;
                case 4:
                    x = 220 - sprites[106].getFrameBoundsWidth(profileVariant);
                    y = 174;
                    width = sprites[106].getFrameBoundsWidth(profileVariant);
                    height = sprites[106].getFrameBoundsHeight(profileVariant);
                    drawFadeBar();
                    break;
                default:
                    break;
            }
            // The highlight box is drawn only while editing and before the cell grid has started
            // opening.
            if (variantGridState == 0 && editingField) {
                ScreenFlusher.setColor(255);
                ScreenFlusher.drawRect(x - 1, y - 2, width + 1, height + 3);
            }
            drawTicker(ScreenFlusher.screenWidth(), 291);
            needsRedraw = true;
        }
    }

    /**
     * Soft key labels follow the edit state and the kind of the selected field, using the same
     * profileFieldKinds mapping as the result screen.
     */
    private static void updateFieldTicker() {
        if (editingField) {
            if (profileFieldKinds[selectedIndex] == 4) {
                startTicker(97);
            } else {
                startTicker(93);
            }
        } else if (profileFieldKinds[selectedIndex] == 2) {
            startTicker(92);
        } else {
            startTicker(91);
        }
    }

    /**
     * Drops the result screen's text and sprite references so they are not kept after leaving it.
     */
    private static void clearMenuRefs() {
        profileName = null;
        fieldMarkerTop = null;
        fieldMarkerBase = null;
    }


    /**
     * Phase 0 sets up, 1 handles input, 2 paints and 3 releases. Option types 4 and 5 toggle sound
     * and metric.
     */
    private static void handleMenuState(int phase) throws Exception {
        if (phase == 0) {
            setHeaderItems(2, toggleItems);
            setMessages(21, 20);
            needsRedraw = true;
        }

        if (phase == 3)
            closePanel();

        if (phase == 1) {
            if (!updateCursor()) {
                needsRedraw = true;
                return;
            }

            int key = ScreenFlusher.readKey();
            if (key == 18 || key == 5 || key == 11) {
                // The mask keeps the low 28 bits, so flag bits set above them do not change the
                // type.
                if ((menuItems[menuCursor] & 268435455) == 4) {
                    // isSoundOn is read before the toggle, so stopSound runs only on the change
                    // from muted to unmuted.
                    if (isSoundOn()) {
                        stopSound();
                    }

                    setSoundOn(!isSoundOn());
                    if (isSoundOn())
                        startTone(1, 20, false);

                } else if ((menuItems[menuCursor] & 268435455) == 5) {
                    metric = !metric;
                }
            } else if (key == 19)
                setPendingIndex(24);
        }

        if (phase == 2) {
            boolean forceRedraw = needsRedraw | ScreenFlusher.fullRepaint;
            if (forceRedraw)
                updateScreen();

            drawMenuScreen();
        }
    }

    /**
     * Phase 0 ends the slide, phase 1 starts the incoming image one screen width to the left, and
     * phase 2 starts it one screen width to the right. The other phases leave portraitSlideX and
     * portraitSlideTime as they are but still store direction in portraitSlideMode.
     */
    private static void startImageSlide(int direction) {
        switch (direction) {
        case 0:
            portraitSlideX = 0;
            setSoftKeysVisible(true);
            break;
        case 1:
            portraitSlideX = -ScreenFlusher.screenWidth();
            portraitSlideTime = 325;
            break;
        case 2:
            portraitSlideX = ScreenFlusher.screenWidth();
            portraitSlideTime = 325;
            break;
        }
        portraitSlideMode = direction;
    }

    /**
     * Returns true only when no slide is running. The frame that finishes a slide still returns
     * false, so moves are accepted from the next frame on. elapsed is the frame time taken
     * off the 325 budget. portraitSlideTime can go below zero, and the <= 0 tests absorb that.
     */
    private static boolean updateImageSlide(int elapsed) {
        if (portraitSlideMode == 0)
            return true;

        portraitSlideTime -= elapsed;
        switch (portraitSlideMode) {
        case 1:
            // The offset grows from -W to 0 as portraitSlideTime falls from 325. With W = 240 and
            // portraitSlideTime = 162: -240 + 240 * 163 / 325 = -120.
            portraitSlideX = -ScreenFlusher.screenWidth() + ScreenFlusher.screenWidth() * (325 - portraitSlideTime) / 325;
            if (portraitSlideTime <= 0) {
                portraitSlideX = ScreenFlusher.screenWidth();
                startImageSlide(0);
            }
            break;
        case 2:
            // The offset shrinks from W to 0. With W = 240 and portraitSlideTime = 162: 240 * 162 / 325
            // = 119.
            portraitSlideX = (ScreenFlusher.screenWidth() * portraitSlideTime) / 325;
            if (portraitSlideTime <= 0) {
                portraitSlideX = 0;
                startImageSlide(0);
            }
            break;
        }

        return false;
    }

    /**
     * index must be a valid characterRows index. If no entry has fired, the result is 0.
     */
    private static int findUnlockedRow(int index) {
        int offset = characterRows[index];
        int flags = characterTable[offset + 4];
        if (hasBitB(flags))
            return index;

        // falls back to the last entry whose flag has fired
        int row = 0;
        int result = 0;
        for (int i = 0; i < characterRows.length; i++) {
            int rowOffset = characterRows[i];
            int rowId = characterTable[rowOffset + 4];
            if (hasBitB(rowId))
                result = row;
            row++;
        }

        return result;
    }

    private static void initAvailableItems() {
        // Each characterTable row is 5 ints: +0 text id, +1 image sprite index, +2 title frame, +3
        // footer id, +4 flag. The length must be a multiple of 5, or reading +4 on the last
        // partial row throws. The temp array has room for every row.
        int[] kept = new int[characterTable.length / 5];
        int count = 0;
        for (int i = 0; i < characterTable.length; i += 5) {
            int imageId = characterTable[i + 1];
            int flg = characterTable[i + 4];
            // Rows whose image is -1, or whose flag is 4 or -1, are dropped. characterRows keeps row
            // start offsets (multiples of 5), not row numbers.
            if (imageId != -1 && flg != 4 && flg != -1)
                kept[count++] = i;
        }

        characterRows = new int[count];
        for (int i = 0; i < count; i++)
            characterRows[i] = kept[i];
    }

    private static void runScrollScreen(int phase) throws Exception {
        if (phase == 0) {
            int savedIndex = savedSelections[4];
            // Must run before findUnlockedRow, which reads the characterRows built here. The lookups
            // below need at least one row kept.
            initAvailableItems();
            int startIndex = findUnlockedRow(savedIndex);

            openSelector(startIndex, characterRows.length);
            setSoftKeysVisible(true);
            startImageSlide(0);
            setMessages(2, 0);

            int offset = characterRows[selectorIndex];
            openDialog(3, 42, characterTable[offset + 0]);
            setFirstMessage(characterTable[offset + 0]);
            initOptions();
            startTicker(characterTable[offset + 3]);

            darkStrip = createSolidImage(ScreenFlusher.screenWidth(), 6, 0x34000000);
            lightStrip = createSolidImage(ScreenFlusher.screenWidth(), 30, 0x34FFFFFF);
            needsRedraw = true;
        }
        if (phase == 3) {
            // The stored track is kept only for a fired row, so re-entry starts on a selectable
            // row or falls back through findUnlockedRow.
            int offset = characterRows[selectorIndex];
            int flg = characterTable[offset + 4];
            if (hasBitB(flg))
                savedSelections[4] = selectorIndex;

            // characterRows and both images exist only between phases 0 and 3. Phases 1 and 2 need a
            // fresh phase 0 after this.
            darkStrip = lightStrip = null;
            characterRows = null;
        }
        if (phase == 1) {
            int key = ScreenFlusher.readKey();
            scrollTicker(0);

            if (!updatePanel(key)) {
                handleMenuInput(ScreenFlusher.frameDelta, false, 4);
                needsRedraw = true;
            } else {
                handleMenuInput(ScreenFlusher.frameDelta, false, 5);
                if (key == 18 || key == 5 || key == 11) {
                    int offset = characterRows[selectorIndex];
                    // trackId takes the row flag even when the selection is refused. runMenuScreen
                    // later passes it to selectEntry.
                    trackId = characterTable[offset + 4];
                    if (!hasBitB(trackId)) {
                        startSingle(165);
                        return;
                    }
                    setPendingIndex(21);
                } else if (key == 19) {
                    setPendingIndex(16);
                }

                // still sliding
                if (!updateImageSlide(ScreenFlusher.frameDelta))
                    return;

                // The track before the move is needed both for the slide direction and as
                // previousCharacter, which draws the outgoing image under the sliding one.
                int previousIndex = selectorIndex;
                if (handleSelectorKey(key)) {
                    needsRedraw = true;

                    int offset = characterRows[selectorIndex];
                    {
                        // update info
                        {
                            String s = ScreenFlusher.getText(characterTable[offset + 0]);
                            setFirstMessageText(s);
                            startTicker(characterTable[offset + 3]);
                        }

                        // slide direction depends on the old and new position
                        {
                            previousCharacter = previousIndex;
                            // With n entries, phase 1 (new image enters from the left) is chosen
                            // for a backward step and for the wrap from the first entry to the
                            // last. Phase 2 is chosen for a forward step and for the wrap from the
                            // last entry to the first. With five entries, 0→4 gives phase 1 and
                            // 4→0 gives phase 2. With two entries, 0→1 gives phase 2 and 1→0 gives
                            // phase 1.
                            if ((previousIndex == 0 && selectorIndex != 1 || previousIndex >= selectorIndex)
                                    && (selectorIndex != 0 || previousIndex == 1 || previousIndex <= selectorIndex))
                                startImageSlide(1);
                            else
                                startImageSlide(2);
                        }
                    }
                }
            }
        }

        if (phase == 2) {
            boolean forceRedraw = needsRedraw | ScreenFlusher.fullRepaint;
            if (forceRedraw) {
                int offset = characterRows[selectorIndex];
                // The row flag also serves as the row index into itemIds, countTable and the
                // other per-flag tables.
                int rowId = characterTable[offset + 4];

                drawDialog();

                int top = 0;
                top += sprites[119].getFrameBoundsHeight(0);
                sprites[3].drawGlyph(ScreenFlusher.graphics, 0, 0, top, 0);

                ScreenFlusher.setColor(0xff0000);
                ScreenFlusher.drawLine(0, 79, ScreenFlusher.screenWidth(), 79);

                int imgID = characterTable[offset + 1];
                switch (portraitSlideMode) {
                case 0:
                    sprites[imgID].drawGlyph(ScreenFlusher.graphics, 0, 0, 80, 0);
                    break;
                case 1:
                case 2:
                    // During a slide the old image stays fixed at x 0, and the new one is drawn
                    // over it at offset portraitSlideX.
                    int previousOffset = characterRows[previousCharacter];

                    int previousImgID = characterTable[previousOffset + 1];
                    sprites[previousImgID].drawGlyph(ScreenFlusher.graphics, 0, 0, 80, 0);
                    sprites[imgID].drawGlyph(ScreenFlusher.graphics, 0, 0 + portraitSlideX, 80, 0);
                    break;
                }

                int y = 80;
                y += sprites[imgID].getFrameBoundsHeight(0);
                ScreenFlusher.drawLine(0, y, ScreenFlusher.screenWidth(), y);
                ScreenFlusher.drawImage(darkStrip, 0, y + 1, 20);

                // text info
                String s = ScreenFlusher.getText(236) + " " + ScreenFlusher.getText(itemIds[rowId][0]);
                fonts[2].drawString(ScreenFlusher.graphics, s, 26, 224, 20);

                // A non-zero count selects the count and points layout. Otherwise the amount and
                // penalty layout is shown.
                if (countTable[rowId][0] != 0) {
                    s = ScreenFlusher.getText(237) + " " + countTable[rowId][0];
                    fonts[2].drawString(ScreenFlusher.graphics, s, 26, 238, 20);

                    formatDistance(itemPositions[rowId][0], true, true);
                    s = ScreenFlusher.getText(238) + " " + textBuffer.toString();
                    fonts[2].drawString(ScreenFlusher.graphics, s, 26, 252, 20);
                } else {
                    formatSecondaryMoney(itemValues[rowId][0]);
                    s = ScreenFlusher.getText(240) + " " + textBuffer.toString();
                    fonts[2].drawString(ScreenFlusher.graphics, s, 26, 238, 20);

                    // The sign picks text 241 or 242, and the number is always shown as a
                    // magnitude: -3 shows "3" with text 242, and 0 also takes the 242 branch.
                    int point = itemOffsets[rowId][0];
                    if (point > 0) {
                        s = formatArgs(ScreenFlusher.getText(241), new String[]{point + ""});
                        fonts[2].drawString(ScreenFlusher.graphics, s, 26, 252, 20);
                    } else {
                        s = formatArgs(ScreenFlusher.getText(242), new String[]{-point + ""});
                        fonts[2].drawString(ScreenFlusher.graphics, s, 26, 252, 20);
                    }
                }

                if (rowId == -1 || rowId == 4) {
                    fonts[2].drawString(ScreenFlusher.graphics, ScreenFlusher.getText(239), 152, 224, 20);
                    fonts[2].drawString(ScreenFlusher.graphics, ScreenFlusher.getText(itemParams[rowId][0]), 152, 238, 20);

                    int time = modeLevels[rowId][0] * 10;
                    formatTime(toSeconds(time), true, true, false);
                    fonts[2].drawString(ScreenFlusher.graphics, textBuffer + "", 152, 252, 20);
                }

                ScreenFlusher.drawImage(lightStrip, 0, 159, 20);

                // top title
                int titleFrame = characterTable[offset + 2];
                sprites[130].drawGlyph(ScreenFlusher.graphics, titleFrame, 120, 171, 0);

                // Bottom Bar (Image)
                sprites[119].drawGlyph(ScreenFlusher.graphics, 2, 0, 286, 0);

                // The marker is drawn only for rows whose flag has not fired, the same rows whose
                // selection shows alert 165.
                if (!hasBitB(rowId)) {
                    sprites[99].drawGlyph(ScreenFlusher.graphics, 0, 120, 188, 0);
                }

                drawTickerBar(290);

                needsRedraw = true;
            }
            drawSelectorArrows(48, 164);
            drawPanelOverlay();
        }
    }

    private static void runMenuScreen(int phase) throws Exception {
        if (phase == 0) {
            buildVisibleRows(savedSelections[5], recordSlots, false, true, true);
            selectNearest(true);

            setSoftKeysVisible(true);
            openDialog(3, 42, currentNameId());

            setMessages(2, 0);

            initOptions();

            startTicker(currentInfoTextId());
            needsRedraw = true;
        }
        if (phase == 3) {
            // The grid position is stored only when it is enabled.
            if (hasBitA(currentUnlockId()))
                savedSelections[5] = selectorIndex;

            closePanel();

            clearRows();
        }

        if (phase == 1) {
            int key = ScreenFlusher.readKey();
            scrollTicker(0);

            // a completed key sequence followed by keys 7..14 applies a choice
            int cheatKey = ScreenFlusher.readKey();
            // cheatProgress advances while the next key of menuCheatKeys is held. Once it equals
            // menuCheatKeys.length, a key of 7..14 applies choice cheatKey - 7, from 0 to 7. Any other pressed
            // key restarts the sequence.
            if (cheatProgress < menuCheatKeys.length && ScreenFlusher.isKeyDown(menuCheatKeys[cheatProgress]))
                cheatProgress++;
            else {
                if (cheatProgress < menuCheatKeys.length || cheatKey < 7 || cheatKey > 14) {
                    if (ScreenFlusher.readKey() != -1)
                        cheatProgress = 0;
                } else {
                    awardFinishUnlocks(trackId, cheatKey - 7);

                    cheatProgress = 0;
                    needsRedraw = true;
                    // Returning here keeps the key that completed the sequence from also being
                    // handled as a menu key.
                    return;
                }
            }

            if (!updatePanel(key)) {
                handleMenuInput(ScreenFlusher.frameDelta, false, 4);
                needsRedraw = true;
            } else {
                handleMenuInput(ScreenFlusher.frameDelta, false, 5);

                if (key == 18 || key == 5 || key == 11) {
                    quickRaceName = ScreenFlusher.getText(96);

                    chosenPalette = selectedRowPalette();
                    currentRecord = currentRecordOffset();

                    int id = currentUnlockId();
                    boolean isEnabled = hasBitA(id);
                    if (!isEnabled) {
                        startSingle(161);
                    } else {
                        pickReward(rewardChoices);
                        playTrack(8);
                        setLoadTarget(2, 39);

                        setPendingIndex(12);
                    }
                } else if (key == 19)
                    setPendingIndex(20);

                // Cursor moves wait until the grid slide has finished.
                if (!updateSlide(key, ScreenFlusher.frameDelta))
                    needsRedraw = true;
                else {
                    if (handleSelectorKey(key)) {
                        startSlideTransition(key == 3 || key == 10);
                        startTicker(currentInfoTextId());
                        setFirstMessage(currentNameId());
                        needsRedraw = true;
                    }

                    // Keys 1 and 8 move the selection one way, and keys 2 and 14 the other, only
                    // while the current grid value is enabled.
                    if (key == 1 || key == 8 || key == 2 || key == 14) {
                        if (hasBitA(currentUnlockId()))
                            moveSelection(key == 1 || key == 8);
                    }
                }
            }
        }

        if (phase == 2) {
            boolean forceRedraw = needsRedraw | ScreenFlusher.fullRepaint;

            if (forceRedraw) {
                int x = 0;
                int y = 0;

                drawDialog();

                // header
                {
                    fonts[1].drawString(ScreenFlusher.graphics, ScreenFlusher.getText(273),
                                               120, 287, Graphics.TOP | Graphics.HCENTER);

                    int top = 0;
                    {
                        y = top;
                        y += sprites[119].getFrameBoundsHeight(0);
                        sprites[3].drawGlyph(ScreenFlusher.graphics, 0, x, y, 0);

                        // dashLine
                        {
                            y = 149;
                            ScreenFlusher.setColor(0x00000000);
                            ScreenFlusher.fillRect(0, y, ScreenFlusher.screenWidth(), 4);
                        }
                    }

                    y = 153;
                    sprites[152].drawGlyph(ScreenFlusher.graphics, 0, x, y, 0);

                    // dashLine
                    {
                        y = 205;
                        ScreenFlusher.fillRect(0, y, ScreenFlusher.screenWidth(), 4);
                    }
                }

                // Bottom Bar (Image)
                {
                    x = 0;
                    y = 286;
                    sprites[119].drawGlyph(ScreenFlusher.graphics, 2, x, y, 0);
                }

                // Bottom Bar (Text)
                {
                    drawCarouselRefresh();
                }

                drawTickerBar(290);
                needsRedraw = true;
            }
            drawPanelOverlay();
        }
    }

    private static void updateMainMenuTicker() {
        if ((itemTypes[selectedIndex] & 0xFFFFFFF) == 42)
            startTicker(43);
        else if ((itemTypes[selectedIndex] & 0xFFFFFFF) == 40)
            startTicker(41);
        else if ((itemTypes[selectedIndex] & 0xFFFFFFF) == 50)
            startTicker(51);
        else if ((itemTypes[selectedIndex] & 0xFFFFFFF) == 46)
            startTicker(49);

        // The second chain tests values disjoint from the first, so at most one footer is set.
        // Type 44 sets none.
        if ((itemTypes[selectedIndex] & 0xFFFFFFF) == 22)
            startTicker(48);
        else if ((itemTypes[selectedIndex] & 0xFFFFFFF) == 347)
            startTicker(55);
        else if ((itemTypes[selectedIndex] & 0xFFFFFFF) == 56)
            startTicker(57);
    }

    private static void drawPercentRow(int rowIndex, int percent) {
        // Rows above scrollTop are not drawn. The row step is rowSpacing: with listY 100,
        // rowSpacing 20, rowIndex 1 and scrollTop 0, the text top is 127.
        if (rowIndex - scrollTop < 0)
            return;

        int rowY = listY + rowSpacing * (rowIndex - scrollTop);

        fonts[2].setPalette(2);
        fonts[2].drawString(ScreenFlusher.graphics, percent + "%", listX + 156, rowY + 7, Graphics.TOP
                | Graphics.RIGHT);
        // sprites[2] is shared with other text, so palette 0 must be restored.
        fonts[2].setPalette(0);
    }

    private static void drawMainMenu() {
        boolean forceRedraw = needsRedraw | ScreenFlusher.fullRepaint;

        {
            int top = 0;
            top += sprites[119].getFrameBoundsHeight(0);

            if (forceRedraw) {
                drawDialog();

                // Header
                sprites[3].drawGlyph(ScreenFlusher.graphics, 0, 0, top, 0);

                // Bottom Bar
                {
                    sprites[119].drawGlyph(ScreenFlusher.graphics, 2, 0, 286, 0);

                    drawTopBar();

                    if (cheatEnabled)
                        fonts[1].drawString(ScreenFlusher.graphics, "CHEAT ENABLED", 234, 21, Graphics.TOP
                            | Graphics.RIGHT);

                    drawTickerBar(291);
                }
                needsRedraw = false;
            } else {
                // The clip is saved so that paintMenu and the counters below draw with the
                // caller's clip after the partial repaint.
                int clipX = ScreenFlusher.getClipX();
                int clipY = ScreenFlusher.getClipY();
                int clipW = ScreenFlusher.getClipWidth();
                int clipH = ScreenFlusher.getClipHeight();

                // only the header and the bottom bar are repainted
                {
                    int x = 0;
                    int y = getSelectedRowY();

                    int width = ScreenFlusher.screenWidth();
                    int height = getItemHeight();

                    ScreenFlusher.setClip(x, y, width, height);
                }

                // Header
                sprites[3].drawGlyph(ScreenFlusher.graphics, 0, 0, top, 0);

                // Bottom Bar (Image)
                ScreenFlusher.setClip(0, 286, ScreenFlusher.screenWidth(), 2 + fonts[2].lineHeight + 5);
                sprites[119].drawGlyph(ScreenFlusher.graphics, 2, 0, 286, 0);

                drawTickerBar(291);

                // Must come before paintMenu, which would otherwise be cut to the bottom-bar strip
                // of 2 + lineHeight + 5 rows, 19 for a 12-pixel font.
                ScreenFlusher.setClip(clipX, clipY, clipW, clipH);
            }

            // Drawn after the panels, and the counters after the menu, so each lies on top of what
            // came before.
            paintMenu(forceRedraw);

            if (completionPercent != 0)
                drawPercentRow(0, completionPercent);

            if (stage != 0)
                drawPercentRow(1, getReputation());
        }
    }

    private static void runMainMenu(int phase) throws Exception {
        if (phase == 0) {
            openDialog(-1, 38, 39);
            selectedIndex = savedSelections[0];
            setItems(0, mainMenuItems, 7);
            setBounds(34, 133, 21, 20);
            setMessages(-1, 0);
            needsRedraw = true;

            // The banner and sound are skipped only when slot 0 reads 9 and the mode is not 12.
            if (getChannelSound(0) != 9 || previousScreen == 12) {
                clearChannelSound(0);
                startTone(0, 9, false);
            }

            stageMode = 0;
            completionPercent = computePercent();

            // 1073741874 is 0x40000032: bit 30 set over the value 50. Every type test masks with
            // 0xFFFFFFF, so this item still matches 50 in updateMainMenuTicker and runMainMenu.
            replaceItem(50, 1073741874);
            updateMainMenuTicker();
        }

        if (phase == 3)
            savedSelections[0] = selectedIndex;

        if (phase == 1) {
            handleMenuInput(ScreenFlusher.frameDelta, true, 6);

            int key = ScreenFlusher.readKey();
            scrollTicker(0);

            // a completed key sequence toggles the cheat
            if (ScreenFlusher.isKeyDown(unlockAllKeys[cheatProgress]))
                cheatProgress++;
            else if (ScreenFlusher.readKey() != -1)
                cheatProgress = 0;

            // cheatProgress is shared with the menuCheatKeys sequence. unlockAllKeys is indexed above without a
            // bound, so the count must be below unlockAllKeys.length on entry. It is reset here as soon as
            // it reaches the length.
            if (cheatProgress == unlockAllKeys.length) {
                cheatProgress = 0;

                // Turning the cheat off only flips the flag. The score, bonus and reputation set
                // when it was turned on stay as they are.
                cheatEnabled = !cheatEnabled;
                if (cheatEnabled) {
                    unlockEverything();

                    resetBitmasks();

                    setMoney(10 * 1000 * 1000);
                    // Any reputation of 60 or more selects status text 204 in updateStatusText.
                    reputation = 100;
                }

                needsRedraw = true;
                return;
            }

            if (key == 18 || key == 5 || key == 11) {
                if ((itemTypes[selectedIndex] & 0xFFFFFFF) == 42) {
                    adaptiveFlag = false;
                    setPendingIndex(20);
                } else if ((itemTypes[selectedIndex] & 0xFFFFFFF) == 40) {
                    adaptiveFlag = true;
                    savedSelections[8] = 0;
                    // Level 0 goes to state 35 and level 1 starts the mode directly. Every other
                    // level is prepared first and then goes to state 19.
                    switch (stage) {
                    case 0:
                        setPendingIndex(35);
                        break;
                    case 1:
                        startNextStage();
                        break;
                    default:
                        setStage(stage);
                        setPendingIndex(19);
                        break;
                    }
                } else if ((itemTypes[selectedIndex] & 0xFFFFFFF) == 44) {
                    setPendingIndex(17);
                } else if ((itemTypes[selectedIndex] & 0xFFFFFFF) == 50) {
                    stopSound();
                    setPendingIndex(48);
                } else if ((itemTypes[selectedIndex] & 0xFFFFFFF) == 46)
                    setPendingIndex(22);
                else if ((itemTypes[selectedIndex] & 0xFFFFFFF) == 22)
                    setPendingIndex(23);
                else if ((itemTypes[selectedIndex] & 0xFFFFFFF) == 347)
                    setPendingIndex(38);
                else if ((itemTypes[selectedIndex] & 0xFFFFFFF) == 56)
                    setPendingIndex(9);
            }

            if (key == 1 || key == 8 || key == 2 || key == 14)
                updateMainMenuTicker();
        }

        if (phase == 2) {
            drawMainMenu();
        }
    }

    private static int getMenuSize() {
        return menuEntries.length;
    }

    private static void buildVisibleList() {
        int[] kept = new int[spriteTable.length / 4];
        int count = 0;

        // spriteTable rows are 4 ints, with the flag at +2 and the text id at +1. menuEntries keeps
        // row offsets, multiples of 4.
        for (int i = 0; i < spriteTable.length; i += 4) {
            int mapId = spriteTable[i + 2];
            if (isLevelUnlocked(mapId))
                kept[count++] = i;
        }

        menuEntries = new int[count];

        // If the copy throws, the exception is dropped and menuEntries keeps its zero-filled
        // slots, which point at row 0.
        try {
            ScreenFlusher.copyArray(kept, 0, menuEntries, 0, count);
        } catch (Exception e) {
        }
    }

    private static void initTrailStages() {
        trackId = getTrailItemMapId(pathIndices[0]);
        stageMode = 5;

        seriesStep = 0;

        // pathLength must be at least 1: pathIndices[0] and stageOrder[0] are read unguarded. Both
        // callers check pathLength first.
        stageOrder = new int[pathLength];
        levelNames = new String[pathLength];

        for (int i = 0; i < pathLength; i++) {
            int sel = getTrailItemMapId(pathIndices[i]);
            stageOrder[i] = sel;
            levelNames[i] = ScreenFlusher.getText(nameIdForUnlockId(sel));
        }

        int sel = stageOrder[0];
        // Only at level 4 is a first selection preset, and only while its bonus count is below 6.
        // With sel 1, a win count of 5 presets 1 and 6 gives -1. sel values other than 0, 1, 7 and
        // 8 leave the count at 0 and are always preset.
        if (stage == 4) {
            int winCount = 0;
            switch (sel) {
            case 0:
                winCount = winsAgainstOpponent0;
                break;
            case 1:
                winCount = winsAgainstOpponent1;
                break;
            case 7:
                winCount = winsAgainstOpponent7;
                break;
            case 8:
                winCount = winsAgainstOpponent8;
                break;
            }

            if (winCount < 6)
                lastSelected = sel;
            else
                lastSelected = -1;
        } else
            lastSelected = -1;
    }

    private static void championshipPickScreen(int phase) throws Exception {
        if (phase == 0) {
            openDialog(4, 98, 99);
            setMessages(2, 0);

            afterMovePhase = 0;

            int y = 0;
            y += sprites[119].getFrameBoundsHeight(0);
            // The saved track is restored only for modes 11 and 37. Other modes start at 0 and set
            // the viewport.
            if (previousScreen == 11 || previousScreen == 37)
                selectorIndex = savedSelections[12];
            else {
                selectorIndex = 0;
                initTrail(4, -1, 0, y, 120, 120);
            }
            nameBarImage = createSolidImage(ScreenFlusher.screenWidth(), 26, 0x34FFFFFF);
            openSelector(selectorIndex, menuEntries.length);
            setSoftKeysVisible(true);
            initOptions();
            startTicker(menuEntries.length > 1 ? 379 : 380);
            needsRedraw = true;
        }
        if (phase == 3)
            savedSelections[12] = selectorIndex;
        if (phase == 1) {
            delayedTone(0, 7);
            handleMenuInput(ScreenFlusher.frameDelta, false, 7);
            scrollTicker(0);
            int key;
            if (!updatePanel(key = ScreenFlusher.readKey()))
                needsRedraw = true;
            else {
                switch (afterMovePhase) {
                case 0:
                    // After a move, afterMovePhase 1 makes the next handled frame ignore its key and
                    // only return to phase 0.
                    if (handleSelectorKey(key)) {
                        afterMovePhase = 1;
                        needsRedraw = true;
                    }

                    // Key 16 skips the selection and proceeds with whatever tiles exist, if any.
                    if (key == 16) {
                        if (pathLength > 0) {
                            debugEnabled = true;
                            initTrailStages();
                            setPendingIndex(11);
                        }
                    } else {
                        if (key == 18 || key == 5 || key == 11) {
                            // Passes the row offset from menuEntries, not the list position. The
                            // screen changes state only once pathLength reaches 4.
                            toggleSelection(menuEntries[selectorIndex]);

                            if (pathLength == 4) {
                                initTrailStages();
                                setPendingIndex(11);
                            }

                            needsRedraw = true;
                        } else if (key == 19) {
                            setPendingIndex(19);
                            stageMode = 0;
                        }
                    }
                    break;
                case 1:
                    afterMovePhase = 0;
                    needsRedraw = true;
                    break;
                }

                checkMessage();
            }
        }

        if (phase == 2)
            drawMenuPanel();
    }

    private static void drawMenuPanel() {
        if (needsRedraw | ScreenFlusher.fullRepaint) {
            drawDialog();

            // header
            {
                int x = 0;
                int y = 0;
                y += sprites[119].getFrameBoundsHeight(0);
                sprites[3].drawGlyph(ScreenFlusher.graphics, 0, x, y, 0);
            }

            drawTrailMap(menuEntries, selectorIndex);

            ScreenFlusher.drawImage(nameBarImage, 0, 86, 20);
            int absItem = menuEntries[selectorIndex];
            String name = ScreenFlusher.getText(spriteTable[absItem + 1]).toUpperCase();
            fonts[1].drawString(ScreenFlusher.graphics, name, 120, 93, Graphics.TOP | Graphics.HCENTER);

            if (selectorCount > 1)
                drawSelectorArrows(48, 90);

            drawStatList(pathIndices, pathLength);
            drawPanelOverlay();
        }

        // The bottom bar and status are painted every frame, not only on a full redraw.
        sprites[119].drawGlyph(ScreenFlusher.graphics, 2, 0, 286, 0);
        drawTickerBar(290);
    }

    private static void setResultPhase(int state) {
        switch (state) {
        case 0:
            selectItem(selectedIndex);
            int total = getOptionCount();
            // The position is shown 1-based: splashCursor 2 of 5 reads "3/5".
            setFirstMessageText((total > 1 ? ScreenFlusher.getText(167) : ScreenFlusher.getText(168)) + (selectedIndex + 1) + "/"
                    + getOptionCount());
            refreshOptionMessages();
            needsRedraw = true;
            break;
        case 1:
            needsRedraw = true;
            break;
        case 2:
            actionCountdown = 500;
            needsRedraw = true;
            break;
        }

        // Stored for any state, including values the switch does not handle.
        startScreenStep = state;
    }

    private static void updateStatusText(boolean won, int priorStage) {
        // priorStage of 2 or less always gives text 207.
        if (priorStage > 2) {
            if (matchType == 1 || matchType == 2) {
                if (won) {
                    String nameArgs[] = new String[]{playerName};

                    // Tiers: below 30 gives 202, 30 to 59 gives 203, and 60 or more gives 204.
                    // Only 203 and 204 insert playerName.
                    if (reputation < 30)
                        statusText = ScreenFlusher.getText(202);
                    else if (reputation < 60)
                        statusText = formatArgs(ScreenFlusher.getText(203), nameArgs);
                    else
                        statusText = formatArgs(ScreenFlusher.getText(204), nameArgs);
                } else {
                    statusText = ScreenFlusher.getText(205);
                }

                return;
            }
            if (won) {
                statusText = ScreenFlusher.getText(206);
                return;
            }
        }
        statusText = ScreenFlusher.getText(207);
    }

    private static void resetItemFlags() {
        if (detailData == null)
            return;

        for (int i = 0; i < detailData.length; i += 5) {
            int cat = detailData[i + 1];
            int flg = detailData[i + 0];
            // detailData rows are 5 ints, with the flag at +0 and the category at +1. Category 1
            // rows at flag 2 go back to 1. A null array is left alone.
            if (cat == 1 && flg == 2)
                detailData[i + 0] = 1;
        }
    }

    private static void selectSprite(int portrait) {
        for (int i = 0; i < characterTable.length; i += 5) {
            int flg = characterTable[i + 4];
            if (portrait != flg)
                continue;

            int id = characterTable[i + 1];
            if (id == -1)
                continue;

            // The first matching row with an image wins. If none matches, frameOverlay is
            // unchanged.
            frameOverlay = sprites[id];

            return;
        }
    }

    private static void refreshOptionMessages() {
        if (isOptionEnabled())
            setMessages(2, 1);
        else
            setMessages(2, 3);
    }


    // Phase 0 enters, 1 updates, 2 paints and 3 leaves the loading screen.
    private static void loadingScreen(int phase) throws Exception {
        if (phase == 0) {
            setMessages(-1, -1);
            loadSplashResources();
            startLoading(loadingStage);
            resetCountdown();
            clearMessages();
            needsRedraw = true;
        }
        if (phase == 3) {
            // The stage resets to 0 and every loading asset is released on leaving.
            loadingStage = 0;
            loadingText = null;
            loadingTextLines = null;
            loadingHint = null;
            pressKeyText = null;
            loadingFooter = null;
            loadingTitle = null;
            loadingFont = null;
            progressBar = null;
            loadingBanner = null;
            loadingLogo = null;
        }
        if (phase == 1) {
            tickLoading();
            if (loadingComplete) {
                int key;
                // Only keys 5 and 11 end the loading screen. Any other value keeps the prompt
                // blinking.
                if ((key = ScreenFlusher.readKey()) != 5 && key != 11) {
                    updateCountdown(toSeconds(ScreenFlusher.frameDelta));
                    needsRedraw = true;
                } else {
                    consumePending();
                }
            }
        }
        if (phase == 2) {
            // The text block is repainted only on request. The progress bar below is repainted on
            // every frame.
            boolean redraw = needsRedraw | ScreenFlusher.fullRepaint;
            ScreenFlusher.setClip(0, 0, ScreenFlusher.screenWidth(), ScreenFlusher.screenHeight());
            if (redraw) {
                ScreenFlusher.setColor(0);
                ScreenFlusher.fillRect(0, 0, ScreenFlusher.screenWidth(), 55);
                ScreenFlusher.fillRect(0, 104, ScreenFlusher.screenWidth(), ScreenFlusher.screenHeight() - 104);
                ScreenFlusher.setClip(0, 55, ScreenFlusher.screenWidth(), 49);
                if (loadingBanner != null) {
                    // Frame 0 is placed 116 px above the screen top. The clip keeps only its rows
                    // 171 to 219, which fall in the band from y 55 to 104.
                    loadingBanner.drawGlyph(ScreenFlusher.graphics, 0, 0, -116, 0);
                } else {
                    ScreenFlusher.setColor(16711680);
                    ScreenFlusher.fillRect(0, 55, ScreenFlusher.screenWidth(), 49);
                }
                ScreenFlusher.setClip(0, 0, ScreenFlusher.screenWidth(), ScreenFlusher.screenHeight());
                loadingLogo.drawGlyph(ScreenFlusher.graphics, 1, 127, 38, 0);
                loadingFont.setPalette(0);
                int lineHeight;
                // The height uses loadingTextLines as it was last wrapped, before the wrap further
                // down, so it must already hold line breaks on the first paint. The +2 reserves
                // two extra rows. For example, 12 px lines and 5 text lines give 84 px, centred in
                // the 163 px band as y = 110 + 39 = 149.
                int textHeight = (lineHeight = PngSpriteFont.getBaseLineHeight() + loadingFont.lineSpacing)
                        * (loadingTextLines[0] + 2);
                int y = 110 + (163 - textHeight) / 2;
                if (loadingTitle != null) {
                    loadingFont.drawString(ScreenFlusher.graphics, loadingTitle, 15, y, 20);
                    y += lineHeight * 2;
                }
                loadingTextLines = loadingFont.wrapText(loadingText, 176);
                loadingFont.drawWrapped(ScreenFlusher.graphics, loadingText, loadingTextLines, 34, y, 0,
                        loadingTextLines[0], 20);
                if (loadingFooter != null) {
                    loadingFont.drawString(ScreenFlusher.graphics, loadingFooter, ScreenFlusher.screenWidth() - 34,
                            y + textHeight - lineHeight, 24);
                }
                if (loadingComplete) {
                    // The prompt shows only after loading completes, and until then the hint takes
                    // its place.
                    if (isBlinkVisible()) {
                        loadingFont.drawString(ScreenFlusher.graphics, pressKeyText, 10, 273, 20);
                    }
                } else {
                    loadingFont.drawString(ScreenFlusher.graphics, loadingHint, 10, 273, 20);
                }
                needsRedraw = false;
            }
            PngSpriteFont bar;
            int segmentWidth = (bar = progressBar).getFrameBoundsWidth(0);
            int barHeight = bar.getFrameBoundsHeight(0);
            int fill;
            // loadTotal must be nonzero or this division throws. The fill runs from 0 to 234 px.
            // For example, 50 of 200 gives 234 * 50 / 200 = 58, which puts the end cap at x = 61.
            // Progress past the total is clamped so the cap stays inside the clip.
            if ((fill = 234 * loadProgress / loadTotal) > 234) {
                fill = 234;
            }
            ScreenFlusher.setColor(6560282);
            ScreenFlusher.fillRect(0, 284, ScreenFlusher.screenWidth(), 18);
            ScreenFlusher.setClip(3, 287, ScreenFlusher.screenWidth() - 6, barHeight);
            bar.drawGlyph(ScreenFlusher.graphics, 1, 3 + fill, 287, 0);
            // fill the bar with segments from its end back to the left edge
            for (int x = 3 + fill; x >= 3; x -= segmentWidth) {
                bar.drawGlyph(ScreenFlusher.graphics, 0, x, 287, 0);
            }
            ScreenFlusher.setClip(0, 0, ScreenFlusher.screenWidth(), ScreenFlusher.screenHeight());
        }
    }

    private static void buildUnlockedList() {
        int count = 0;
        // The result holds the unlocked ids of 0 to 13 in ascending order, which the category
        // moves depend on. If none is unlocked, the array is empty and the catalog indexes it at
        // cursor 0.
        int[] found = new int[14];
        for (int item = 0; item < 14; item++) {
            if (isItemUnlocked(item)) {
                found[count++] = item;
            }
        }
        unlockedCatalogItems = new int[count];
        try {
            ScreenFlusher.copyArray(found, 0, unlockedCatalogItems, 0, count);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static int getUnlockedCount() {
        return unlockedCatalogItems.length;
    }

    private static int getItemNameId(int item) {
        return eventTable[item * 10 + 1];
    }

    private static int getItemIcon(int item) {
        int icon;
        // Returns 2 instead of the icon when it matches the player's icon.
        if ((icon = eventTable[item * 10 + 2]) == playerAppearance) {
            return 2;
        }
        return icon;
    }

    private static int getItem5Icon() {
        // 52 = 5 * 10 + 2, which is slot 2 of item 5.
        return eventTable[52];
    }

    private static void updateCategory() {
        selectedCategory = getCategory(unlockedCatalogItems[selectedIndex]);
    }

    /**
     * Item 0 and negative ids map to 0, items 1 to 5 map to 1, and items 6 and up map to 2.
     * updateCategoryHint uses the same split.
     */
    private static int getCategory(int item) {
        if (item == 0) {
            return 0;
        }
        if (item >= 6) {
            return 2;
        }
        if (item >= 1) {
            return 1;
        }
        return 0;
    }

    // Moves the cursor to the first item of the previous category.
    private static void selectPreviousCategory() {
        int category = getCategory(unlockedCatalogItems[selectedIndex]);
        int index = selectedIndex;
        while (index >= 0) {
            int otherCategory;
            if ((otherCategory = getCategory(unlockedCatalogItems[index])) == category) {
                index--;
                continue;
            }
            selectedIndex = index;
            // This relies on unlockedItems ascending, as buildUnlockedList builds it, so each
            // category forms one run. The scan goes back to the earliest index of the category
            // just met. For example, with items {0,2,3,7} and the cursor on 7, the cursor lands on
            // index 1, which is item 2. If there is no earlier category, the cursor stays put.
            for (int i = index; i >= 0; i--) {
                if (otherCategory == getCategory(unlockedCatalogItems[i])) {
                    selectedIndex = i;
                }
            }
            break;
        }
        updateCategory();
        targetIndex = selectedIndex;
    }

    private static void selectNextCategory() {
        int category = getCategory(unlockedCatalogItems[selectedIndex]);
        // Because the list is sorted, the first index with a different category is the first item
        // of the next category. If there is none, the cursor is unchanged.
        for (int index = selectedIndex; index < unlockedCatalogItems.length; index++) {
            if (getCategory(unlockedCatalogItems[index]) != category) {
                selectedIndex = index;
                break;
            }
        }
        updateCategory();
        targetIndex = selectedIndex;
    }

    private static void updateCategoryHint() {
        int item;
        if ((item = unlockedCatalogItems[selectedIndex]) >= 6) {
            setFirstMessage(113);
            return;
        }
        if (item >= 1) {
            setFirstMessage(112);
            return;
        }
        setFirstMessage(111);
    }

    private static void setCatalogState(int state) {
        switch (state) {
            case 0:
                updateCategory();
                needsRedraw = true;
                break;
            default:
                break;
        }
        catalogState = state;
    }

    private static void catalogScreen(int phase) throws Exception {
        if (phase == 0) {
            openDialog(6, 73, 111);
            setMessages(2, -1);
            selectedIndex = 0;
            setCatalogState(0);
            selectedCategory = 0;
            setPageCount(4, 3, unlockedCatalogItems.length);
            needsRedraw = true;
            closeIconBar();
            startTicker(382);
        }
        if (phase == 1) {
            delayedTone(0, 7);
            scrollTicker(0);
            int key;
            // When updatePanel returns false, the key is not passed to the catalog and only a
            // redraw is asked for.
            if (!updatePanel(key = ScreenFlusher.readKey())) {
                needsRedraw = true;
                return;
            }
            switch (catalogState) {
                case 0:
                    if (key == 3 || key == 10 || key == 4 || key == 12) {
                        if (handlePageKey(key)) {
                            setCatalogState(1);
                        }
                    } else if (key == 1 || key == 8) {
                        if (selectedCategory > 0) {
                            selectPreviousCategory();
                            updateCategoryHint();
                            needsRedraw = true;
                        }
                    } else if (key == 2 || key == 14) {
                        if (selectedCategory < 2) {
                            selectNextCategory();
                            updateCategoryHint();
                            needsRedraw = true;
                        }
                    } else if (key == 19) {
                        setPendingIndex(19);
                    }
                    break;
                case 1:
                    // State 1 lasts a single update. It restores the cursor saved by the category
                    // moves and returns to state 0.
                    selectedIndex = targetIndex;
                    updateCategoryHint();
                    setCatalogState(0);
                    break;
                default:
                    break;
            }
        }
        if (phase == 2) {
            if (needsRedraw | ScreenFlusher.fullRepaint) {
                PngSpriteFont font = fonts[2];
                int base = unlockedCatalogItems[selectedIndex] * 10;
                drawDialog();
                sprites[119].getFrameBoundsHeight(0);
                sprites[104].drawGlyph(ScreenFlusher.graphics, selectedCategory, 120, 186, 0);
                int palette0 = selectedCategory == 0 ? 230 : 231;
                font.drawString(ScreenFlusher.graphics, ScreenFlusher.getText(126), palette0, 75, 20);
                int palette1 = selectedCategory == 1 ? 230 : 231;
                font.drawString(ScreenFlusher.graphics, ScreenFlusher.getText(127), palette1, 112, 20);
                int palette2 = selectedCategory == 2 ? 230 : 231;
                font.drawString(ScreenFlusher.graphics, ScreenFlusher.getText(128), palette2, 155, 20);
                if (selectedCategory == 0) {
                    sprites[105].drawGlyph(ScreenFlusher.graphics, playerAppearance, 82, 77, 0);
                    font.drawString(ScreenFlusher.graphics, ScreenFlusher.getText(88) + " " + playerName, 76, 141, 20);
                    font.drawString(ScreenFlusher.graphics, ScreenFlusher.getText(90) + " " + playerColour, 76, 159, 20);
                    sprites[106].drawGlyph(ScreenFlusher.graphics, playerVariant, 76, 177, 0);
                } else {
                    int icon;
                    // Slot 2 is the icon. An item that shares the player's icon shows frame 10
                    // here, while getItemIcon returns 2 for the same case.
                    if ((icon = eventTable[base + 2]) == playerAppearance) {
                        icon = 10;
                    }
                    sprites[105].drawGlyph(ScreenFlusher.graphics, icon, 82, 77, 0);
                    font.drawString(ScreenFlusher.graphics,
                            ScreenFlusher.getText(88) + " " + ScreenFlusher.getText(eventTable[base + 1]), 76, 141, 20);
                    font.drawString(ScreenFlusher.graphics, ScreenFlusher.getText(90) + " " + eventTable[base + 3], 76,
                            159, 20);
                    font.drawString(ScreenFlusher.graphics,
                            ScreenFlusher.getText(106) + " " + ScreenFlusher.getText(eventTable[base + 5]), 76, 177, 20);
                    font.drawString(ScreenFlusher.graphics,
                            ScreenFlusher.getText(107) + " " + ScreenFlusher.getText(eventTable[base + 6]), 76, 195, 20);
                    font.drawString(ScreenFlusher.graphics,
                            ScreenFlusher.getText(108) + " " + eventTable[base + 7] + "/5", 76, 231, 20);
                    font.drawString(ScreenFlusher.graphics,
                            ScreenFlusher.getText(109) + " " + eventTable[base + 8] + "%", 76, 249, 20);
                    font.drawString(ScreenFlusher.graphics,
                            ScreenFlusher.getText(110) + " " + ScreenFlusher.getText(116 + eventTable[base + 9]), 76, 267,
                            20);
                }
                sprites[119].drawGlyph(ScreenFlusher.graphics, 2, 0, 286, 0);
                drawPanelOverlay();
                needsRedraw = false;
            }
            // The footer frame is redrawn on every paint, not only on a full redraw, under the
            // ticker drawn at y 290.
            sprites[119].drawGlyph(ScreenFlusher.graphics, 2, 0, 286, 0);
            drawTickerBar(290);
        }
    }

    private static void loadSplashAssets() {
        // Assets already held in sprites[1] and fonts[2] are shared instead of loaded again.
        if (splashLogo == null) {
            if (sprites[1] != null) {
                splashLogo = sprites[1];
            } else {
                ScreenFlusher.openPack("/7");
                splashLogo = createSprite(1, 1, 255, true, true);
                ScreenFlusher.closePack();
            }
        }
        if (mainFont == null) {
            if (fonts[2] != null) {
                mainFont = fonts[2];
            } else {
                ScreenFlusher.openPack("/4");
                mainFont = createSprite(2, 7, 255, true, true);
                // The glyph map must be read while archive "/4" is still open.
                short[] glyphMap = (short[]) ScreenFlusher.readObject(6);
                mainFont.setGlyphMap(glyphMap);
                ScreenFlusher.closePack();
            }
        }
        // Both texts are reloaded and upper-cased if either one is missing.
        if (splashTopText == null || splashBottomText == null) {
            ScreenFlusher.loadTextBank(resourcePath, 1);
            splashTopText = ScreenFlusher.getText(350);
            splashTopText = splashTopText.toUpperCase();
            splashBottomText = ScreenFlusher.getText(366);
            splashBottomText = splashBottomText.toUpperCase();
        }
    }

    private static void splashScreen(int phase) throws Exception {
        if (phase == 0) {
            loadSplashAssets();
            splashTimer = 3000;
            needsRedraw = true;
        }
        if (phase == 1) {
            splashTimer -= ScreenFlusher.frameDelta;
            // The splash lasts 3000 ms of frame time, then moves to state 5.
            if (splashTimer <= 0) {
                setPendingIndex(5);
            }
        }
        if (phase == 2 && (needsRedraw || ScreenFlusher.fullRepaint)) {
            ScreenFlusher.setColor(16777215);
            ScreenFlusher.fillRect(0, 0, ScreenFlusher.screenWidth(), ScreenFlusher.screenHeight());
            mainFont.setPalette(1);
            short[] topLines = mainFont.wrapText(splashTopText, 218);
            mainFont.drawWrapped(ScreenFlusher.graphics, splashTopText, topLines, ScreenFlusher.screenWidth() >> 1,
                    45, 0, -1, 17);
            splashLogo.drawGlyph(ScreenFlusher.graphics, 0,
                    (ScreenFlusher.screenWidth() >> 1) - (splashLogo.getFrameBoundsWidth(0) >> 1), 130, 0);
            short[] bottomLines = mainFont.wrapText(splashBottomText, 218);
            mainFont.drawWrapped(ScreenFlusher.graphics, splashBottomText, bottomLines,
                    ScreenFlusher.screenWidth() >> 1, 165, 0, -1, 17);
            needsRedraw = false;
        }
        if (phase == 3) {
            // Only these references are dropped. A font or logo shared from fonts[] or sprites[]
            // stays loaded there.
            mainFont = null;
            splashLogo = null;
            splashTopText = null;
            splashBottomText = null;
            ScreenFlusher.collectGarbage();
        }
    }

    private static void startNextStage() {
        trackId = 8;
        stageMode = 5;
        selectFirstUnlockedItem();
        seriesStep = 0;
        stageOrder = new int[1];
        levelNames = new String[1];
        stageOrder[0] = 8;
        levelNames[0] = ScreenFlusher.getText(getItemNameId(8));
        opponentSpeaker = playerAppearance;
        hintText = ScreenFlusher.getText(487);
        setLoadTarget(2, 43);
        setPendingIndex(12);
    }

    private static void setIntroStage(int nextStage) {
        switch (nextStage) {
            // Each stage sets the end values of the stages before it, so jumping straight to a
            // stage, such as 5 on a skip, draws everything finished. Stage 5 has timer 0 and is
            // never decremented.
            case 0:
                introTimer = 500;
                lineLength = 0;
                revealHeight = 0;
                textOffset = 73;
                break;
            case 1:
                introTimer = 700;
                break;
            case 2:
                introTimer = 700;
                break;
            case 3:
                lineLength = 180;
                introTimer = 700;
                break;
            case 4:
                introTimer = 1000;
                revealHeight = introImage.getFrameBoundsHeight(0);
                break;
            case 5:
                introTimer = 0;
                lineLength = 180;
                revealHeight = introImage.getFrameBoundsHeight(0);
                textOffset = 0;
                break;
            default:
                break;
        }
        introStage = nextStage;
    }

    private static void updateIntroAnimation() {
        switch (introStage) {
            case 2:
                // Stage 2 grows the lines from 0 to 180 px over 700 ms. For example, 350 ms left
                // gives 180 * 350 / 700 = 90. Stage 3 reveals the image height in the same way,
                // and stage 4 slides the text up from 73 px to 0 over 1000 ms.
                lineLength = 180 * (700 - introTimer) / 700;
                return;
            case 3:
                revealHeight = introImage.getFrameBoundsHeight(0) * (700 - introTimer) / 700;
                return;
            case 4:
                textOffset = 73 * introTimer / 1000;
                break;
            default:
                break;
        }
    }

    private static void introScreen(int phase) throws Exception {
        if (phase == 0) {
            int chapter;
            // Chapters past 4 reuse chapter 4's texts and image 150.
            if ((chapter = reputation / 20) >= 5) {
                chapter = 4;
            }
            chapterTitle = ScreenFlusher.getText(477 + chapter);
            chapterText = ScreenFlusher.getText(482 + chapter);
            chapterTextLines = fonts[2].wrapText(chapterText, 152);
            int textHeight;
            // Text taller than the 73 px area starts at the top of the area and is cut by the clip
            // at 645. Shorter text is centred, so 48 px starts at 175 + 12 = 187.
            if ((textHeight = (PngSpriteFont.getBaseLineHeight() + fonts[2].lineSpacing) * chapterTextLines[0]) > 73) {
                textTop = 175;
                textAreaHeight = 73;
            } else {
                textTop = 175 + ((73 - textHeight) >> 1);
                textAreaHeight = 73;
            }
            ScreenFlusher.openPack("/7");
            introImage = createSprite(146 + chapter, 1, 255, true, true);
            ScreenFlusher.closePack();
            setIntroStage(0);
            needsRedraw = true;
            startTone(0, 8, false);
            setMessages(-1, 3);
        }
        if (phase == 3) {
            chapterText = null;
            chapterTitle = null;
            introImage = null;
        }
        if (phase == 1) {
            handleMenuInput(ScreenFlusher.frameDelta, false, 0);
            int key = ScreenFlusher.readKey();
            if (introStage != 5) {
                // The timer runs out before the stage advances, and the new stage is animated in
                // the same frame. Its full timer therefore yields that stage's starting value, and
                // any overshoot below 0 is dropped.
                introTimer -= ScreenFlusher.frameDelta;
                if (introTimer <= 0) {
                    setIntroStage(introStage + 1);
                }
                updateIntroAnimation();
                needsRedraw = true;
            }
            if (key == 18 || key == 5 || key == 11) {
                // Once the intro is finished, a first session goes to mode 1 and the next stage,
                // and later sessions go to state 19. Before it is finished, the same keys only
                // skip the animation.
                if (introStage == 5) {
                    if (stage <= 1) {
                        setStage(1);
                        startNextStage();
                    } else {
                        setPendingIndex(19);
                    }
                } else {
                    // skip straight to the finished intro
                    setIntroStage(5);
                    needsRedraw = true;
                }
            }
        }
        if (phase == 2 && (needsRedraw | ScreenFlusher.fullRepaint)) {
            ScreenFlusher.setColor(0);
            ScreenFlusher.fillRect(0, 0, ScreenFlusher.screenWidth(), ScreenFlusher.screenHeight());
            int chapter = reputation / 20;
            int headerWidth = 0;
            if (introStage >= 0) {
                fonts[0].drawString(ScreenFlusher.graphics, ScreenFlusher.getText(476) + " " + (chapter + 1), 10, 9,
                        20);
                headerWidth = PngSpriteFont.getTextWidth();
            }
            if (introStage >= 1) {
                fonts[2].drawString(ScreenFlusher.graphics, chapterTitle, ScreenFlusher.screenWidth() >> 1, 33, 17);
            }
            ScreenFlusher.setColor(16777215);
            ScreenFlusher.drawLine(9, 24, 9 + headerWidth, 24);
            if (introStage >= 2) {
                ScreenFlusher.drawLine(0, 60, lineLength, 60);
                ScreenFlusher.drawLine(0, 62, lineLength, 62);
                ScreenFlusher.drawLine(Renderable.SCREEN_WIDTH - lineLength, 248, Renderable.SCREEN_WIDTH, 248);
                ScreenFlusher.drawLine(Renderable.SCREEN_WIDTH - lineLength, 250, Renderable.SCREEN_WIDTH, 250);
            }
            int clipX = ScreenFlusher.getClipX();
            int clipY = ScreenFlusher.getClipY();
            int clipWidth = ScreenFlusher.getClipWidth();
            int clipHeight = ScreenFlusher.getClipHeight();
            if (introStage >= 3) {
                int imageWidth = introImage.getFrameBoundsWidth(0);
                int imageX = (Renderable.SCREEN_WIDTH - imageWidth) >> 1;
                int imageY = (250 - introImage.getFrameBoundsHeight(0)) >> 1;
                // The clip is a band revealHeight tall, centred on y = 125, so the image opens
                // from its middle. For example, a 100 px image at reveal 40 is clipped to y 105 to
                // 144, which shows its rows 30 to 69. The previous clip is restored afterwards.
                ScreenFlusher.setClip(imageX, (250 - revealHeight) >> 1, imageWidth, revealHeight);
                introImage.drawGlyph(ScreenFlusher.graphics, 0, imageX, imageY, 0);
                ScreenFlusher.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            if (introStage >= 4) {
                ScreenFlusher.setClip(60, 175, 168, textAreaHeight);
                fonts[2].drawWrapped(ScreenFlusher.graphics, chapterText, chapterTextLines, 60, textTop + textOffset, 0,
                        chapterTextLines[0], 20);
                ScreenFlusher.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            needsRedraw = false;
        }
    }

    // Loads a text into textBuffer, cut to maxLength characters with a trailing dot.
    private static void loadTruncatedText(int textId, int maxLength) {
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(ScreenFlusher.getText(textId));
        if (textBuffer.length() > maxLength) {
            // The cut keeps maxLength - 1 characters plus the dot. For example, 14 characters with
            // a limit of 10 become 9 characters and ".". maxLength must be at least 1.
            textBuffer.delete(maxLength - 1, textBuffer.length());
            textBuffer.append(".");
        }
    }

    private static int getShopProductCount() {
        if (shopProducts == null) {
            return 0;
        }
        return shopProducts.length;
    }

    private static void setMoneyTarget(int target, int frames) {
        // A zero or negative frame count becomes 1, which moves the display in one step.
        if (frames <= 0) {
            frames = 1;
        }
        // The step has the same size for any distance, and its sign is chosen against
        // displayedMoney as it is at this call. For example, 100 over 4 frames gives 25 per frame.
        // If the quotient is 0, stepMoney never reaches the target.
        moneyStep = moneyStepBase / frames;
        if (target < displayedMoney) {
            moneyStep = -moneyStep;
        }
        targetMoney = target;
    }

    private static boolean stepMoney() {
        if (displayedMoney != targetMoney) {
            displayedMoney += moneyStep;
            // An overshoot in either direction is clamped onto the target. The call that lands
            // still returns true, and only the following one returns false.
            if (moneyStep < 0 && displayedMoney <= targetMoney || moneyStep > 0 && displayedMoney >= targetMoney) {
                displayedMoney = targetMoney;
            }
            return true;
        }
        return false;
    }

    private static void snapMoney() {
        displayedMoney = targetMoney;
    }

    private static void buyProduct(int type, int price, int frames) {
        int money;
        // The new balance is computed from displayedMoney, so that value must match the real
        // balance here. List states 1 and 5 snap it on entry for this reason. The target is set
        // after the commit so the display animates from the old balance.
        setMoney(money = displayedMoney - price);
        unlockItem(type);
        buildOwnedList();
        buildShopList(money);
        setMoneyTarget(money, frames);
        saveState();
    }

    private static void sellProduct(int type, int price, int frames) {
        int money;
        setMoney(money = displayedMoney + price);
        lockItem(type);
        buildOwnedList();
        buildShopList(money);
        setMoneyTarget(money, frames);
        saveState();
    }

    // Copies the text to descriptionText, turning each palette switch "\0" into "\1", and wraps it.
    private static void setDescription(String text) {
        try {
            PngSpriteFont.wrapBuffer = new short[256];
            // At a '0' that follows a backslash, a '1' is appended, and the backslash itself was
            // already copied one step earlier. For example, "x\0y" gives "x\1y".
            descriptionText = text.substring(0, 1);
            for (int i = 1; i < text.length(); i++) {
                if (text.charAt(i - 1) == '\\' && text.charAt(i) == '0') {
                    descriptionText = descriptionText + '1';
                } else {
                    descriptionText = descriptionText + text.charAt(i);
                }
            }
            fonts[2].wrapText(descriptionText, 128);
            // The count is read from the static lineBreaks table that wrapText fills, not from its
            // return value. That table was replaced with a fresh 256-entry array above.
            descriptionLineCount = PngSpriteFont.wrapBuffer[0];
        } catch (Exception e) {}
        // The scroll is reset even when an exception cut the text short.
        descriptionScroll = 0;
    }

    private static boolean scrollDescription(int key) {
        if (key != 1 && key != 8) {
            // Three lines are visible, so the scroll runs from 0 to lineCount - 3. Seven lines
            // allow positions 0 to 4. True is returned only when the scroll moved.
            if ((key == 2 || key == 14) && descriptionScroll < descriptionLineCount - 3) {
                descriptionScroll++;
                startSpark(5);
                return true;
            }
        } else if (descriptionScroll > 0) {
            descriptionScroll--;
            startSpark(4);
            return true;
        }
        return false;
    }

    private static void setShopState(int state) {
        // The frame count for the money animation comes from the current frame time.
        int frames = toSeconds(ScreenFlusher.frameDelta);
        int rightKey = -1;
        int leftKey = 2;
        switch (state) {
            case 1:
                selectedIndex = 0;
                listScroll = 0;
                snapMoney();
                // The right soft key is offered only when there is something to pick.
                if (shopProducts.length > 0) {
                    rightKey = 138;
                }
                break;
            case 2:
                {
                    // Entries are productTable offsets. Slot 1 is the description text, 3 the
                    // image and 4 the overlay, where -1 means none. Both images come from archive
                    // "/7" and are loaded between one open and one close.
                    int entry = shopProducts[selectedIndex];
                    setDescription(ScreenFlusher.getText(productTable[entry + 1]));
                    rightKey = 138;
                    int imageId = productTable[entry + 3];
                    int overlayId = productTable[entry + 4];
                    ScreenFlusher.openPack("/7");
                    productImage = createSprite(imageId, 1, 255, true, true);
                    if (overlayId != -1) {
                        productOverlay = createSprite(overlayId, 1, 255, true, true);
                    } else {
                        productOverlay = null;
                    }
                    ScreenFlusher.closePack();
                    break;
                }
            case 3:
                startSingle(137);
                rightKey = 6;
                leftKey = 7;
                break;
            case 4:
                {
                    int entry = shopProducts[selectedIndex];
                    // Slot 15 is the amount taken from the balance on a buy, and slot 16 at 815 is
                    // the amount added back on a sale.
                    int type = productTable[entry + 2];
                    int price = productTable[entry + 15];
                    startSingle(133);
                    buyProduct(type, price, frames);
                    // The lists are rebuilt by the buy or sale, so the cursor goes back to 0 to
                    // stay in range.
                    selectedIndex = 0;
                    listScroll = 0;
                    rightKey = 1;
                    break;
                }
            case 5:
                selectedIndex = 0;
                listScroll = 0;
                snapMoney();
                rightKey = 139;
                break;
            case 6:
                startSingle(140);
                rightKey = 1;
                break;
            case 7:
                startSingle(136);
                rightKey = 6;
                leftKey = 7;
                break;
            case 8:
                {
                    int entry = ownedProducts[selectedIndex];
                    int type = productTable[entry + 2];
                    int price = productTable[entry + 16];
                    startSingle(134);
                    sellProduct(type, price, frames);
                    selectedIndex = 0;
                    listScroll = 0;
                    rightKey = 1;
                    break;
                }
            case 9:
                startSingle(135);
                rightKey = 1;
                break;
            default:
                break;
        }
        setMessages(leftKey, rightKey);
        shopState = state;
        needsRedraw = true;
    }

    private static void drawListEntry(int x, int y, int textId, int value, boolean selected) {
        if (selected) {
            sprites[145].drawGlyph(ScreenFlusher.graphics, 4, x, y, 0);
        }
        sprites[145].drawGlyph(ScreenFlusher.graphics, 3, x, y, 0);
        loadTruncatedText(textId, 10);
        fonts[2].drawString(ScreenFlusher.graphics, textBuffer.toString(), x + 30, y + 7, 20);
        // A value of -1 draws the name alone.
        if (value != -1) {
            formatMoney(value, true);
            fonts[2].drawString(ScreenFlusher.graphics, textBuffer.toString(), x + 155, y + 7, 24);
        }
    }

    // Collects the table offset of the first product of each owned type.
    private static void buildOwnedList() {
        // The first pass counts the owned types that have a table row, one each, as the second
        // pass stores one offset per type.
        int count = 0;
        int matches = 0;
        for (int type = 0; type < 26; type++) {
            for (int entry = 0; entry < productTable.length; entry += 17) {
                if (type == productTable[entry + 2] && isItemUnlocked(type)) {
                    matches++;
                    break;
                }
            }
        }
        ownedProducts = new int[matches];
        for (int type = 0; type < 26; type++) {
            if (isItemUnlocked(type)) {
                boolean found = false;
                int entry;
                // The offset is a multiple of 17, so callers add a slot number to it, for example
                // + 2 for the type.
                for (entry = 0; entry < productTable.length; entry += 17) {
                    if (type == productTable[entry + 2]) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    ownedProducts[count++] = entry;
                }
            }
        }
    }


    private static void drawDetailPanel(int x, int y) {
        if (detailData == null) {
            return;
        }
        PngSpriteFont font = fonts[2];
        // Each detail entry takes five ints in detailData and two strings in detailStrings. Ints
        // at +0, +2 and +3 are the marker flag, the title string id and the icon frame (-1 for
        // none).
        int dataIndex = 5 * detailIndex;
        int stringIndex = 2 * detailIndex;
        int lineHeight = font.lineSpacing + PngSpriteFont.getBaseLineHeight();
        int textX = x + 8;
        int textY = y + 10;
        font.drawString(ScreenFlusher.graphics, ScreenFlusher.getText(detailData[dataIndex + 2]), textX, textY, 20);
        textY += lineHeight;
        if (detailStrings[stringIndex + 1] != null) {
            if (getSelectedFlag() == 1) {
                font.drawString(ScreenFlusher.graphics, new StringBuffer().append(ScreenFlusher.getText(169)).append(detailStrings[stringIndex + 1]).toString(), textX, textY, 20);
            } else {
                font.drawString(ScreenFlusher.graphics, detailStrings[stringIndex + 1], textX, textY, 20);
            }
        }
        textY += lineHeight;
        formatDate(getEventIndex() + 1, getMonth() + 1, getYear());
        // formatDate leaves its result in textBuffer, which is read here, so nothing may reuse the
        // buffer between the two calls.
        font.drawString(ScreenFlusher.graphics, new StringBuffer().append(ScreenFlusher.getText(170)).append(" ").append(textBuffer.toString()).toString(), textX, textY, 20);
        int clipX = ScreenFlusher.getClipX();
        int clipY = ScreenFlusher.getClipY();
        int clipWidth = ScreenFlusher.getClipWidth();
        int clipHeight = ScreenFlusher.getClipHeight();
        // The description is clipped to a 170 × 42 window and shifted up one line height per
        // scroll step. The previous clip is saved first and restored afterwards, so later drawing
        // is unaffected.
        ScreenFlusher.setClip(x + 20, y + 64, 170, 42);
        int descriptionY = y + 66 - scrollY * lineHeight;
        font.drawString(ScreenFlusher.graphics, selectedOptionText, x + 20, descriptionY, 20);
        ScreenFlusher.setClip(clipX, clipY, clipWidth, clipHeight);
        int icon;
        if ((icon = detailData[dataIndex + 3]) != -1) {
            sprites[105].drawGlyph(ScreenFlusher.graphics, icon, x + 133, y - 10, 0);
        }
        if (detailData[dataIndex + 0] == 2) {
            sprites[142].drawGlyph(ScreenFlusher.graphics, 2, x + 90, y + 5, 0);
        }
        // scroll arrows for descriptions longer than the three visible lines
        if (descriptionLines > 3) {
            int upFrame = 3;
            int downFrame = 6;
            switch (getCellState(0)) {
                case 1:
                    upFrame = 5;
                    break;
                case 2:
                    upFrame = 4;
                    break;
                default:
                    break;
            }
            switch (getCellState(1)) {
                case 1:
                    downFrame = 8;
                    break;
                case 2:
                    downFrame = 7;
                    break;
                default:
                    break;
            }
            if (scrollY != 0) {
                sprites[142].drawGlyph(ScreenFlusher.graphics, upFrame, x + 92, y + 52, 0);
            }
            // The down arrow stays until the last three lines are in view, that is while scroll +
            // 3 differs from the line count.
            if (scrollY + 3 != descriptionLines) {
                sprites[142].drawGlyph(ScreenFlusher.graphics, downFrame, x + 92, y + 115, 0);
            }
        }
    }

    private static void setPageCount(int x, int y, int count) {
        pageCount = count;
        setCellState(2, true);
        setCellState(3, true);
    }

    private static boolean handlePageKey(int key) {
        // Keys 3/10 step back and 4/12 step forward, without wrapping. Only targetIndex is set;
        // selectedIndex is left for the caller. Presses at either end return false.
        if (key != 3 && key != 10 || selectedIndex <= 0) {
            if (key != 4 && key != 12 || selectedIndex >= pageCount - 1) {
                return false;
            }
            targetIndex = selectedIndex + 1;
            startSpark(3);
            return true;
        }
        targetIndex = selectedIndex - 1;
        startSpark(2);
        return true;
    }

    private static void openDialog(int icon, int titleId, int messageId) {
        openDialogWithMessages(icon, titleId, new int[]{messageId});
    }

    private static void openDialogWithMessages(int icon, int titleId, int[] messageIds) {
        titleIcon = icon;
        dialogTitle = ScreenFlusher.getText(titleId);
        fonts[0].measureText(dialogTitle);
        int titleWidth = PngSpriteFont.getTextWidth() + 12 + 31;
        if (titleIcon != -1) {
            titleWidth += sprites[125].getFrameBoundsWidth(titleIcon) + 1 + 6;
        } else {
            titleWidth += 12;
        }
        // The title bar frame is slid left by a negative offset so it ends just past the title.
        // For example, a 60-pixel title without an icon needs 60 + 43 + 12 = 115 pixels; with a
        // 200-pixel frame the offset is -85. The offset is capped at 0, so a long title never
        // moves the frame right.
        titleOffset = titleWidth - sprites[119].getFrameBoundsWidth(1);
        if (titleOffset > 0) {
            titleOffset = 0;
        }
        // bodyOffset starts with the body frame fully pushed left and takes the largest offset any
        // message needs. For example, a 100-pixel message with a 200-pixel frame gives 100 + 60 -
        // 200 = -40.
        bodyOffset = -sprites[119].getFrameBoundsWidth(4);
        dialogMessages = new String[messageIds.length];
        for (int index = 0; index < dialogMessages.length; index++) {
            dialogMessages[index] = ScreenFlusher.getText(messageIds[index]);
            fonts[1].measureText(dialogMessages[index]);
            int offset = PngSpriteFont.getTextWidth() + 34 + 26 - sprites[119].getFrameBoundsWidth(4);
            if (offset > 0) {
                offset = 0;
            }
            if (offset > bodyOffset) {
                bodyOffset = offset;
            }
        }
        setMessageIndex(0);
    }

    private static void setMessageIndex(int index) {
        messageIndex = index;
    }

    private static void setFirstMessage(int textId) {
        dialogMessages[0] = ScreenFlusher.getText(textId);
    }

    private static void setFirstMessageText(String text) {
        dialogMessages[0] = text;
    }

    private static void drawDialog() {
        drawDialogFrame(true);
    }

    private static void drawDialogFrame(boolean drawMessage) {
        sprites[119].drawGlyph(ScreenFlusher.graphics, 0, 0, 0, 0);
        sprites[119].drawGlyph(ScreenFlusher.graphics, 1, titleOffset, 0, 0);
        int titleX = 12;
        if (titleIcon != -1) {
            // Shift binds looser than minus, so this is (21 - height) / 2, which centres the icon
            // in the 21-pixel title row; an 11-pixel icon sits at y = 5.
            int iconY = 21 - sprites[125].getFrameBoundsHeight(titleIcon) >> 1;
            sprites[125].drawGlyph(ScreenFlusher.graphics, titleIcon, 1, iconY, 0);
            titleX = sprites[125].getFrameBoundsWidth(titleIcon) + 1 + 6;
        }
        fonts[0].drawString(ScreenFlusher.graphics, dialogTitle, titleX, 5, 20);
        if (drawMessage) {
            fonts[1].drawString(ScreenFlusher.graphics, dialogMessages[messageIndex], 34, 40, 20);
        }
    }

    private static void drawTallDialogFrame(boolean drawMessage) {
        sprites[119].drawGlyph(ScreenFlusher.graphics, 3, 0, 0, 0);
        sprites[119].drawGlyph(ScreenFlusher.graphics, 1, titleOffset, 0, 0);
        sprites[119].drawGlyph(ScreenFlusher.graphics, 4, bodyOffset, 0, 0);
        sprites[119].drawGlyph(ScreenFlusher.graphics, 5, 0, 0, 0);
        int titleX = 12;
        if (titleIcon != -1) {
            int iconY = 21 - sprites[125].getFrameBoundsHeight(titleIcon) >> 1;
            sprites[125].drawGlyph(ScreenFlusher.graphics, titleIcon, 1, iconY, 0);
            titleX = sprites[125].getFrameBoundsWidth(titleIcon) + 1 + 6;
        }
        fonts[0].drawString(ScreenFlusher.graphics, dialogTitle, titleX, 5, 20);
        if (drawMessage) {
            fonts[1].drawString(ScreenFlusher.graphics, dialogMessages[messageIndex], 34, 29, 20);
        }
    }

    // entries hold pairs; the first value of each pair is the icon frame
    private static void openIconBar(int selection, int[] entries, int arrowSpriteIndex, int frameBase, int arrowPosition) {
        int count = entries.length / 2;
        barEntries = entries;
        // Centres the bar: each entry is 26 pixels wide, so six entries on a 240-pixel screen
        // start at (240 - 156) / 2 = 42.
        barX = ScreenFlusher.screenWidth() - 26 * count >> 1;
        createSolidImage(ScreenFlusher.screenWidth(), 7, 889192447);
        arrowSprite = sprites[arrowSpriteIndex];
        arrowFrameBase = frameBase;
        arrowX = arrowPosition;
        barCursor = new Cursor(sprites[141], 0, 0);
        barCursor.setAnimation(0, -1);
        barStates = new int[count];
        barFocused = true;
        selectedIndex = selection;
        setBarFocused(true);
    }

    private static void closeIconBar() {
        barCursor = null;
        barStates = null;
        barEntries = null;
        arrowSprite = null;
    }

    /**
     * Entries are found by icon frame, not by position; the first match is updated and an unknown
     * icon changes nothing.
     */
    private static void setEntryState(int icon, int state) {
        int entry = 0;
        int offset = 0;
        while (offset < barEntries.length) {
            if (barEntries[offset + 0] == icon) {
                barStates[entry] = state;
                return;
            }
            offset += 2;
            entry++;
        }
    }

    private static void refreshEntryStates() {
        // Entry n - 1 takes its state from hasAchievement(n), so the bar must have at least six
        // entries.
        for (int index = 1; index < 7; index++) {
            barStates[index - 1] = hasAchievement(index) ? 0 : 1;
        }
    }

    private static void setBarFocused(boolean focused) {
        barFocused = focused;
        setCellState(2, focused);
        setCellState(3, focused);
    }

    private static int getSelectedEntry() {
        return barEntries[selectedIndex * 2 + 0];
    }

    private static int arrowFrame(int offset) {
        return arrowFrameBase + offset;
    }

    private static void drawIconBar(int y, boolean full) {
        // A partial redraw refreshes only the cursor, and only when the bar is focused and its
        // first icon is not -1.
        if (!full) {
            if (barFocused && barEntries[0] != -1) {
                drawBarCursor(y);
            }
            return;
        }
        int entryX = barX;
        sprites[121].getFrameBoundsWidth(14);
        sprites[121].getFrameBoundsHeight(14);
        int leftFrame = arrowFrame(0);
        int rightFrame = arrowFrame(3);
        // Arrow frames are arrowFrameBase + 0..2 on the left and + 3..5 on the right. The third
        // frame of each side is used only when some entry in that direction is not disabled.
        switch (getCellState(2)) {
            case 1:
                leftFrame = arrowFrame(1);
                break;
            case 2:
                for (int index = selectedIndex - 1; index >= 0; index--) {
                    if (barStates[index] != 1) {
                        leftFrame = arrowFrame(2);
                    }
                }
                break;
            default:
                break;
        }
        switch (getCellState(3)) {
            case 1:
                rightFrame = arrowFrame(4);
                break;
            case 2:
                for (int index = selectedIndex + 1; index < barStates.length; index++) {
                    if (barStates[index] != 1) {
                        rightFrame = arrowFrame(5);
                    }
                }
                break;
            default:
                break;
        }
        // With arrowX of -1 the arrows sit right at the bar's ends; otherwise they are mirrored at
        // arrowX from each screen edge.
        if (arrowX == -1) {
            arrowSprite.drawGlyph(ScreenFlusher.graphics, leftFrame, entryX, y + 1, 0);
        } else {
            arrowSprite.drawGlyph(ScreenFlusher.graphics, leftFrame, arrowX, y + 1, 0);
        }
        PngSpriteFont icons = sprites[125];
        if (barFocused) {
            drawBarCursor(y);
        }
        int entry = 0;
        int offset = 0;
        while (offset < barEntries.length) {
            int icon = barEntries[offset + 0];
            int iconX = entryX + (26 - icons.getFrameBoundsWidth(icon) >> 1);
            int iconY = y + (18 - icons.getFrameBoundsHeight(icon) >> 1);
            // 0 = normal, 1 = disabled, 2 = normal with blinking marker
            switch (barStates[entry]) {
                case 0:
                    icons.setPalette(0);
                    icons.drawGlyph(ScreenFlusher.graphics, icon, iconX, iconY, 0);
                    break;
                case 1:
                    icons.setPalette(1);
                    icons.drawGlyph(ScreenFlusher.graphics, icon, iconX, iconY, 0);
                    break;
                case 2:
                    icons.setPalette(0);
                    icons.drawGlyph(ScreenFlusher.graphics, icon, iconX, iconY, 0);
                    if (blinkOn) {
                        icons.drawGlyph(ScreenFlusher.graphics, 8, iconX + 4, iconY + 14, 0);
                    }
                    break;
                default:
                    break;
            }
            // The palette is set back to normal after every icon, so a disabled icon never tints
            // later drawing with this sprite.
            icons.setPalette(0);
            offset += 2;
            entryX += 26;
            entry++;
        }
        if (arrowX == -1) {
            arrowSprite.drawGlyph(ScreenFlusher.graphics, rightFrame, entryX, y + 1, 0);
            return;
        }
        arrowSprite.drawGlyph(ScreenFlusher.graphics, rightFrame, ScreenFlusher.screenWidth() - arrowX, y + 1, 0);
    }

    private static void drawBarCursor(int y) {
        int cursorX = barX + 26 * selectedIndex + (26 - sprites[121].getFrameBoundsWidth(14) >> 1);
        int cursorY = y + (18 - sprites[121].getFrameBoundsHeight(14) >> 1);
        barCursor.setPosition(cursorX, cursorY + 2);
        barCursor.draw();
    }

    private static boolean updateIconBar(int key, int delta) {
        // Blinking toggles every 100 units of frame time and runs even while the bar is not
        // focused, as does the cursor animation.
        blinkTimer -= ScreenFlusher.frameDelta;
        if (blinkTimer <= 0) {
            blinkTimer = 100;
            blinkOn = !blinkOn;
        }
        barCursor.update(delta);
        if (!barFocused) {
            return false;
        }
        if (key != 3 && key != 10) {
            if (key == 4 || key == 12) {
                // Disabled entries (state 1) are skipped; with no enabled entry further on, the
                // selection stays put and no sound plays.
                for (int index = selectedIndex + 1; index < barStates.length; index++) {
                    if (barStates[index] != 1) {
                        selectedIndex = index;
                        startSpark(3);
                        return true;
                    }
                }
            }
        } else {
            for (int index = selectedIndex - 1; index >= 0; index--) {
                if (barStates[index] != 1) {
                    selectedIndex = index;
                    startSpark(2);
                    return true;
                }
            }
        }
        // Unhandled keys report a change only while an animation is running.
        return tickSparks();
    }

    private static void openSelector(int index, int count) {
        selectorIndex = index;
        selectorCount = count;
        startPulse(124);
    }

    private static void setSoftKeysVisible(boolean visible) {
        setCellState(0, visible);
        setCellState(1, visible);
    }

    private static void drawSelectorArrows(int x, int y) {
        drawArrowPair(x, y, ScreenFlusher.screenWidth() - x, y);
    }

    private static void drawArrowPair(int leftX, int leftY, int rightX, int rightY) {
        int leftFrame = 0;
        int rightFrame = 3;
        switch (getCellState(0)) {
            case 1:
                leftFrame = 1;
                break;
            case 2:
                leftFrame = 2;
                break;
            default:
                break;
        }
        switch (getCellState(1)) {
            case 1:
                rightFrame = 4;
                break;
            case 2:
                rightFrame = 5;
                break;
            default:
                break;
        }
        drawPulse(leftX, leftY, leftFrame, true);
        drawPulse(rightX, rightY, rightFrame, false);
    }

    private static boolean handleSelectorKey(int key) {
        // Keys are ignored while animating. When both arrows are in state 2 they are reset before
        // the key is handled.
        if (tickSparks()) {
            return false;
        }
        if (getCellState(1) == 2 && getCellState(0) == 2) {
            allocStates();
        }
        if (key != 3 && key != 10) {
            if (key != 4 && key != 12) {
                // Any other key asks for a redraw but reports no change.
                needsRedraw = true;
                return false;
            }
            // The selector wraps at both ends: stepping forward from the last value goes to 0, and
            // stepping back from 0 goes to count - 1.
            if (selectorIndex < selectorCount - 1) {
                selectorIndex++;
            } else {
                selectorIndex = 0;
            }
            startSpark(1);
            return true;
        }
        if (selectorIndex > 0) {
            selectorIndex--;
        } else {
            selectorIndex = selectorCount - 1;
        }
        startSpark(0);
        return true;
    }

    private static void resetTicker() {
        tickerPosition = ScreenFlusher.toFixed(10);
    }

    private static void startTicker(int textId) {
        setTicker(textId, 10, defaultTickerSpeed, 8);
    }

    private static void startTickerText(String text) {
        setTickerText(text, 10, defaultTickerSpeed, 8);
    }

    private static void setTicker(int textId, int startX, int speed, int gap) {
        // An id of zero or less leaves the ticker without text, and drawTicker then draws nothing.
        tickerText = textId > 0 ? ScreenFlusher.getText(textId) : null;
        tickerSpeed = speed;
        tickerPosition = ScreenFlusher.toFixed(startX);
        tickerGap = gap;
        fonts[2].measureText(tickerText);
        tickerWidth = PngSpriteFont.getTextWidth();
    }

    private static void setTickerText(String text, int startX, int speed, int gap) {
        tickerSpeed = speed;
        tickerPosition = ScreenFlusher.toFixed(startX);
        tickerText = text;
        tickerGap = gap;
        fonts[2].measureText(tickerText);
        tickerWidth = PngSpriteFont.getTextWidth();
    }

    private static void drawTicker(int width, int y) {
        if (tickerText == null) {
            return;
        }
        fonts[2].drawString(ScreenFlusher.graphics, tickerText, ScreenFlusher.fromFixed(tickerPosition), y, 20);
        // repeat the text until it fills the width
        for (int textX = ScreenFlusher.fromFixed(tickerPosition) + tickerWidth + tickerGap; textX < width; textX += tickerWidth + tickerGap) {
            fonts[2].drawString(ScreenFlusher.graphics, tickerText, textX, y, 20);
        }
    }

    private static void drawTickerBar(int y) {
        int lineHeight = PngSpriteFont.getBaseLineHeight();
        int width = ScreenFlusher.screenWidth();
        ScreenFlusher.setColor(16777215);
        ScreenFlusher.drawLine(0, y - 5, width, y - 5);
        ScreenFlusher.drawLine(0, y + lineHeight + 2, width, y + lineHeight + 2);
        drawTicker(width, y);
    }

    private static void scrollTicker(int minX) {
        tickerPosition -= tickerSpeed;
        // Once the text has moved wholly left of minX, the position jumps forward by one period
        // (text width plus gap). The repeated copy then takes over, so the scroll looks continuous
        // and the fixed-point value stays bounded.
        if (ScreenFlusher.fromFixed(tickerPosition) + tickerWidth < minX) {
            tickerPosition += ScreenFlusher.toFixed(tickerWidth + tickerGap);
        }
    }

    // phases: 0 = enter, 1 = update, 2 = draw, 3 = leave
    private static void creditsScreen(int phase) throws Exception {
        if (phase == 0) {
            openDialog(-1, 347, 0);
            // The credits need a larger wrap buffer than elsewhere; phase 3 puts back a 100-entry
            // buffer, so the two sizes must be changed together.
            PngSpriteFont.wrapBuffer = new short[256];
            creditsY = 297;
            creditsLine = 348;
            versionText = format(ScreenFlusher.getText(349), ScreenFlusher.midlet.getAppProperty("MIDlet-Version"));
            setMessages(2, -1);
            needsRedraw = true;
        }
        if (phase == 1) {
            handleOptionInput(ScreenFlusher.frameDelta, true, 1);
            int action = ScreenFlusher.readKey();
            // Keys 2 or 14 scroll five pixels per frame, keys 5, 18 or 11 hold the text still, and
            // otherwise it scrolls one pixel per frame.
            if (!ScreenFlusher.isKeyDown(2) && !ScreenFlusher.isKeyDown(14)) {
                if (!ScreenFlusher.isKeyDown(5) && !ScreenFlusher.isKeyDown(18) && !ScreenFlusher.isKeyDown(11)) {
                    creditsY--;
                }
            } else {
                creditsY -= 5;
            }
            if (action == 19) {
                setPendingIndex(16);
            }
            needsRedraw = true;
        }
        if (phase == 2 && needsRedraw) {
            drawDialogFrame(false);
            ScreenFlusher.setColor(0);
            ScreenFlusher.fillRect(0, 59, ScreenFlusher.screenWidth(), ScreenFlusher.screenHeight() - 59);
            int lineY = creditsY;
            int line = creditsLine;
            int firstLineHeight = 0;
            int clipX = ScreenFlusher.getClipX();
            int clipY = ScreenFlusher.getClipY();
            int clipWidth = ScreenFlusher.getClipWidth();
            int clipHeight = ScreenFlusher.getClipHeight();
            ScreenFlusher.setClip(0, 59, ScreenFlusher.screenWidth(), 238);
            // Lines are laid out from creditsY downward and drawing stops at the first line whose
            // top is below 297, the bottom of the clip (59 + 238), or after the last credit id
            // 368, so only lines that can be visible are measured and drawn.
            for (; lineY <= 297 && line <= 368; line++) {
                int extraHeight = 0;
                PngSpriteFont font;
                String text;
                if (line == 348) {
                    font = fonts[2];
                    text = ScreenFlusher.getText(line);
                } else if (line == 349) {
                    textBuffer.delete(0, textBuffer.length());
                    textBuffer.append(versionText);
                    font = fonts[2];
                    text = textBuffer.toString();
                } else {
                    text = ScreenFlusher.getText(line);
                    extraHeight = 0;
                    // Entry 364 reserves room below its text for the sprite frame drawn at entry
                    // 365, whose own text is never drawn.
                    if (line == 364) {
                        extraHeight = 0 + sprites[1].getFrameBoundsHeight(1);
                    }
                    font = fonts[2];
                    if (text.length() > 1 && text.charAt(0) == '\u00a5') {
                        text = text.substring(1);
                    }
                    font.measureText(text);
                }
                if (line == 365) {
                    sprites[1].setPalette(1);
                    sprites[1].drawGlyph(ScreenFlusher.graphics, 1, (ScreenFlusher.screenWidth() >> 1) - (sprites[1].getFrameBoundsWidth(1) >> 1), lineY - (sprites[1].getFrameBoundsHeight(1) >> 1), 0);
                }
                short[] lineBreaks = font.wrapText(text, 218);
                if (line != 365) {
                    font.setPalette(0);
                    font.drawWrapped(ScreenFlusher.graphics, text, lineBreaks, ScreenFlusher.screenWidth() >> 1, lineY, 0, -1, 17);
                }
                font.measureText(text);
                // Element 0 of the wrap result holds the number of wrapped lines, so an entry
                // advances lineY by lines × row height, for example 2 × (12 + 2) = 28.
                short lineCount = lineBreaks[0];
                int rowHeight = PngSpriteFont.getBaseLineHeight() + font.lineSpacing;
                lineY += lineCount * rowHeight + extraHeight;
                if (line == creditsLine) {
                    firstLineHeight = lineCount * rowHeight + extraHeight;
                }
            }
            ScreenFlusher.setClip(clipX, clipY, clipWidth, clipHeight);
            // once the first entry has scrolled off the top, start drawing from the next one
            if (creditsY + firstLineHeight < 59) {
                creditsY += firstLineHeight;
                creditsLine++;
                if (creditsLine > 368) {
                    creditsY = 297;
                    creditsLine = 348;
                }
            }
        }
        if (phase == 3) {
            versionText = null;
            PngSpriteFont.wrapBuffer = new short[100];
        }
    }

    private static int[] buildPostRaceItems() {
        int[] items = new int[unlockedCars > 1 ? 3 : 2];
        // The first item reads 268 when a save exists and no progress has been made, and 304
        // otherwise. Item 269 appears only with more than one profile, so the list has three items
        // or two.
        items[0] = playerWon && playerRank == 0 ? 268 : 304;
        if (unlockedCars > 1) {
            items[1] = 269;
            items[2] = 270;
        } else {
            items[1] = 270;
        }
        return items;
    }

    private static void postRaceMenuScreen(int phase) throws Exception {
        if (phase == 0) {
            setHeaderText(271, -1, buildPostRaceItems());
            setMessages(-1, 1);
        }
        if (phase == 1) {
            if (!updateCursor()) {
                needsRedraw = true;
                return;
            }
            int action;
            if ((action = ScreenFlusher.readKey()) == 18 || action == 5 || action == 11) {
                // the low bits of a menu item hold its text id
                if ((menuItems[menuCursor] & 0xfffffff) != 268 && (menuItems[menuCursor] & 0xfffffff) != 304) {
                    if ((menuItems[menuCursor] & 0xfffffff) == 269) {
                        setPendingIndex(21);
                        startGame(0);
                    } else if ((menuItems[menuCursor] & 0xfffffff) == 270) {
                        setPendingIndex(16);
                    }
                } else {
                    pickReward(rewardChoices);
                    setLoadTarget(2, 39);
                    setPendingIndex(12);
                }
            }
        }
        if (phase == 2 && (needsRedraw | ScreenFlusher.fullRepaint)) {
            if (previousScreen == 28) {
                paintUnlocks();
            } else if (previousScreen == 27) {
                drawResultsPanel();
            }
            drawMenuScreen();
        }
        if (phase == 3) {
            clearUnlocks();
        }
    }

    private static void inputConfirmScreen(int phase) throws Exception {
        if (phase == 0) {
            setHeaderText(94, 95, confirmItems);
            setMessages(2, 1);
        }
        if (phase == 1) {
            // A forced redraw also puts the cursor back on the first item.
            if (ScreenFlusher.fullRepaint) {
                menuCursor = 0;
            }
            if (!updateCursor()) {
                needsRedraw = true;
                return;
            }
            int action;
            // Actions 18, 5 and 11 pick the item under the cursor, and 19 leaves; item 6 goes on
            // and item 7 turns back.
            if ((action = ScreenFlusher.readKey()) != 18 && action != 5 && action != 11) {
                if (action == 19) {
                    setPendingIndex(35);
                }
            } else if ((menuItems[menuCursor] & 0xfffffff) == 7) {
                setPendingIndex(35);
            } else if ((menuItems[menuCursor] & 0xfffffff) == 6) {
                setPendingIndex(18);
                startCareer(profileName, profileAppearance, profileColour, profileVariant);
            }
        }
        if (phase == 2 && (needsRedraw | ScreenFlusher.fullRepaint)) {
            drawEntries();
            drawMenuScreen();
        }
    }

    private static void resetConfirmScreen(int phase) throws Exception {
        if (phase == 0) {
            setHeaderText(18, 37, confirmItems);
            setMessages(2, 1);
        }
        if (phase == 1) {
            if (ScreenFlusher.fullRepaint) {
                menuCursor = 0;
            }
            if (!updateCursor()) {
                needsRedraw = true;
                return;
            }
            int action;
            if ((action = ScreenFlusher.readKey()) != 18 && action != 5 && action != 11) {
                if (action == 19) {
                    setPendingIndex(22);
                }
            } else if ((menuItems[menuCursor] & 0xfffffff) == 7) {
                setPendingIndex(22);
            } else if ((menuItems[menuCursor] & 0xfffffff) == 6) {
                // The state changes first; the quick-race unlocks are then cleared and saved, and
                // the first car and track open again.
                setPendingIndex(22);
                resetRecords();
                saveState();
                markInitialSlots();
            }
        }
        if (phase == 2 && (needsRedraw | ScreenFlusher.fullRepaint)) {
            // draw the options menu underneath, then this menu on top
            int savedCursor = menuCursor;
            menuCursor = savedSelections[1];
            menuItems = optionItems;
            drawBoardScreen();
            menuItems = confirmItems;
            menuCursor = savedCursor;
            drawMenuScreen();
        }
    }

    private static void eraseConfirmScreen(int phase) throws Exception {
        if (phase == 0) {
            setHeaderText(17, 37, confirmItems);
            setMessages(2, 1);
        }
        if (phase == 1) {
            if (ScreenFlusher.fullRepaint) {
                menuCursor = 0;
            }
            if (!updateCursor()) {
                needsRedraw = true;
                return;
            }
            int action;
            if ((action = ScreenFlusher.readKey()) != 18 && action != 5 && action != 11) {
                if (action == 19) {
                    setPendingIndex(22);
                }
            } else if ((menuItems[menuCursor] & 0xfffffff) == 7) {
                setPendingIndex(22);
            } else if ((menuItems[menuCursor] & 0xfffffff) == 6) {
                // Progress is erased and saved before a new career starts from the cleared record;
                // the quick race keeps its unlocks and its first car and track.
                setPendingIndex(22);
                eraseProgress();
                saveState();
                resetCareer();
                markInitialSlots();
            }
        }
        if (phase == 2 && (needsRedraw | ScreenFlusher.fullRepaint)) {
            int savedCursor = menuCursor;
            menuCursor = savedSelections[1];
            menuItems = optionItems;
            drawBoardScreen();
            menuItems = confirmItems;
            menuCursor = savedCursor;
            drawMenuScreen();
        }
    }

    private static void quitConfirmScreen(int phase) throws Exception {
        if (phase == 0) {
            // In a game the alternative items are used, so both id pairs (17/7 to go back, 18/6 to
            // end) are accepted below.
            if (pauseActive) {
                setHeaderText(9, 15, yesNoItems);
                setMessages(21, 19);
            } else {
                setHeaderText(36, 37, confirmItems);
                setMessages(2, 1);
            }
        }
        if (phase == 1) {
            if (ScreenFlusher.fullRepaint) {
                menuCursor = 0;
            }
            if (!updateCursor()) {
                needsRedraw = true;
                return;
            }
            // A redraw is requested every update frame while this menu is up, not only after
            // input.
            needsRedraw = true;
            int action;
            if ((action = ScreenFlusher.readKey()) != 18 && action != 5 && action != 11) {
                if (action == 19) {
                    if (pauseActive) {
                        setPendingIndex(24);
                    } else {
                        setPendingIndex(16);
                    }
                }
            } else if ((menuItems[menuCursor] & 0xfffffff) != 17 && (menuItems[menuCursor] & 0xfffffff) != 7) {
                // Ending the game runs before the state change.
                if ((menuItems[menuCursor] & 0xfffffff) == 18 || (menuItems[menuCursor] & 0xfffffff) == 6) {
                    stopSound();
                    setPendingIndex(49);
                }
            } else if (pauseActive) {
                setPendingIndex(24);
            } else {
                setPendingIndex(16);
            }
        }
        if (phase == 2 && (needsRedraw | ScreenFlusher.fullRepaint)) {
            if (pauseActive) {
                updateScreen();
            } else {
                drawMainMenu();
            }
            drawMenuScreen();
        }
    }


    /**
     * Sorts values ascending in place over the inclusive range low..high. Elements equal to the
     * pivot stop both scans, so the scans need no bounds checks, and equal keys are swapped past
     * each other instead of stalling.
     */
    private static void sortRange(int[] values, int low, int high) {
        int left = low;
        int right = high;
        int pivot = values[(low + high) / 2];
        while (true) {
            if (values[left] < pivot) {
                left++;
                continue;
            }
            for (; values[right] > pivot; right--) {}
            if (left <= right) {
                int swap = values[left];
                values[left] = values[right];
                values[right] = swap;
                left++;
                right--;
            }
            // Once the indices cross, low..right holds values no larger than the pivot and
            // left..high values no smaller, and each side is sorted on its own.
            if (left > right) {
                if (low < right) {
                    sortRange(values, low, right);
                }
                if (left < high) {
                    sortRange(values, left, high);
                }
                return;
            }
        }
    }

    // Collects the still locked items whose cost lies within the highest cost tier reachable with threshold
    private static void buildShopList(int threshold) {
        int count;
        int[] costs = new int[count = productTable.length / 17];
        int[] groups = new int[count];
        for (int k = 0; k < count; k++) {
            groups[k] = -1;
        }
        int found = 0;
        // Only the first record of each group with a positive cost sets that group's cost; later
        // records of the same group are skipped.
        for (int entry = 0; entry < productTable.length; entry += 17) {
            int cost = productTable[entry + 15];
            int group = productTable[entry + 2];
            if (cost > 0) {
                boolean seen = false;
                for (int k = 0; k < found; k++) {
                    if (group == groups[k] || group == -1) {
                        seen = true;
                    }
                }
                if (!seen) {
                    groups[found] = group;
                    costs[found++] = cost;
                }
            }
        }
        // Only costs is sorted, so its pairing with groups is lost; afterwards costs serves just
        // to find the limit, and groups keeps its first-seen order for the output order below.
        sortRange(costs, 0, found - 1);
        // The limit becomes the largest group cost not above threshold. With group costs 5, 10 and
        // 20 and threshold 12 it is 10; with threshold 3 it stays 0, and because cost must be
        // above 0 no candidate passes.
        int limit = 0;
        for (int k = 0; k < found && costs[k] <= threshold; k++) {
            limit = costs[k];
        }
        int[] candidates = new int[count];
        int candidateCount = 0;
        for (int entry = 0; entry < productTable.length; entry += 17) {
            int group = productTable[entry + 2];
            int cost = productTable[entry + 15];
            if (!isItemUnlocked(group) && limit >= cost && cost > 0) {
                candidates[candidateCount++] = entry;
            }
        }
        // The output lists groups in first-seen order and records within a group in table order;
        // groups[g] >= 0 skips the slots never filled.
        Vector vector = new Vector<>();
        for (int g = 0; g < groups.length; g++) {
            for (int k = 0; k < candidateCount; k++) {
                int entry = candidates[k];
                if (productTable[entry + 2] == groups[g] && groups[g] >= 0) {
                    vector.addElement(new Integer(entry));
                }
            }
        }
        // shopProducts holds record offsets into productTable (multiples of 17), not record numbers.
        shopProducts = new int[vector.size()];
        for (int k = 0; k < vector.size(); k++) {
            shopProducts[k] = (Integer) vector.elementAt(k);
        }
    }

    // Screen events: 0 enter, 1 update, 2 paint, 3 leave.
    // Keys: 18/5/11 select, 19 back, 1/8 up, 2/14 down, 3/10 left, 4/12 right.
    private static void updateShop(int event) throws Exception {
        if (event == 0) {
            openDialog(1, 129, 130);
            setMessages(2, 0);
            setCellState(0, true);
            setCellState(1, true);
            selectedIndex = 0;
            listScroll = 0;
            displayedMoney = getMoney();
            targetMoney = displayedMoney;
            buildOwnedList();
            setShopState(1);
            panelMode = 0;
            initOptions();
            startTicker(376);
            needsRedraw = true;
        }
        // Leaving drops the lists and detail sprites; entering rebuilds the lists.
        if (event == 3) {
            shopProducts = null;
            ownedProducts = null;
            productImage = null;
            productOverlay = null;
        }
        if (event == 1) {
            delayedTone(0, 7);
            handleMenuInput(ScreenFlusher.frameDelta, false, 7);
            int key = ScreenFlusher.readKey();
            // Substates 5 to 8 belong to the owned view. The list is chosen before the switch, so
            // a move this frame uses the view the frame started in.
            boolean ownedView = shopState == 5 || shopState == 7 || shopState == 6 || shopState == 8;
            int[] list = ownedView ? ownedProducts : shopProducts;
            if (tickSparks()) {
                needsRedraw = true;
            }
            if (stepMoney()) {
                needsRedraw = true;
            }
            // Purchase states 1 and 3 repaint on every frame.
            if (panelMode == 1 || panelMode == 3) {
                needsRedraw = true;
            }
            if (updatePanel(key)) {
                scrollTicker(0);
            }
            switch (shopState) {
                case 0:
                    if (key != 18 && key != 5 && key != 11) {
                        break;
                    }
                    setShopState(1);
                    break;
                case 1:
                    if (key != 4 && key != 12) {
                        if (key != 1 && key != 8) {
                            if (key != 2 && key != 14) {
                                if (key != 18 && key != 5 && key != 11) {
                                    if (key == 19) {
                                        // Back leaves for screen 37 when the shop was opened from
                                        // the unlock prompt, and for screen 19 otherwise.
                                        if (unlockPrompt) {
                                            setPendingIndex(37);
                                            break;
                                        }
                                        setPendingIndex(19);
                                    }
                                    break;
                                }
                                // Selecting does nothing while the store list is empty.
                                if (shopProducts.length > 0) {
                                    setShopState(2);
                                }
                                break;
                            }
                            if (list != null && selectedIndex < list.length - 1) {
                                selectedIndex++;
                                // The store view shows 7 rows; the offset keeps the selection
                                // inside that window.
                                if (selectedIndex >= listScroll + 7) {
                                    listScroll++;
                                }
                                needsRedraw = true;
                            }
                            break;
                        }
                        if (list != null && selectedIndex > 0) {
                            selectedIndex--;
                            if (selectedIndex < listScroll) {
                                listScroll = selectedIndex;
                            }
                            needsRedraw = true;
                        }
                        break;
                    }
                    startSpark(1);
                    setShopState(5);
                    needsRedraw = true;
                    break;
                case 2:
                    if (key != 1 && key != 8 && key != 2 && key != 14) {
                        if (key != 18 && key != 5 && key != 11) {
                            if (key == 19) {
                                setShopState(1);
                            }
                            break;
                        }
                        int entry = shopProducts[selectedIndex];
                        // An item costing more than points goes to substate 9; otherwise it goes
                        // to the confirm state 3.
                        setShopState(productTable[entry + 15] > displayedMoney ? 9 : 3);
                        break;
                    }
                    scrollDescription(key);
                    break;
                case 3:
                    if (key != 18 && key != 5 && key != 11) {
                        if (key == 19) {
                            closePanel();
                            setShopState(1);
                        }
                        break;
                    }
                    closePanel();
                    setShopState(4);
                    break;
                case 4:
                    if (key != 18 && key != 5 && key != 11) {
                        if (key == 19) {
                            closePanel();
                            setShopState(1);
                        }
                        break;
                    }
                    closePanel();
                    setShopState(1);
                    break;
                case 5:
                    if (key != 3 && key != 10) {
                        if (key != 1 && key != 8) {
                            if (key != 2 && key != 14) {
                                if (key != 18 && key != 5 && key != 11) {
                                    if (key == 19) {
                                        if (unlockPrompt) {
                                            setPendingIndex(37);
                                            break;
                                        }
                                        setPendingIndex(19);
                                    }
                                    break;
                                }
                                // With more than one owned item selecting opens substate 7,
                                // otherwise substate 6.
                                if (ownedProducts.length > 1) {
                                    setShopState(7);
                                    break;
                                }
                                setShopState(6);
                                break;
                            }
                            if (list != null && selectedIndex < list.length - 1) {
                                selectedIndex++;
                                // The owned view shows only 6 rows, one fewer than the store view.
                                if (selectedIndex >= listScroll + 6) {
                                    listScroll++;
                                }
                                needsRedraw = true;
                            }
                            break;
                        }
                        if (list != null && selectedIndex > 0) {
                            selectedIndex--;
                            if (selectedIndex < listScroll) {
                                listScroll = selectedIndex;
                            }
                            needsRedraw = true;
                        }
                        break;
                    }
                    // Going back to the store resets the selection to its top row.
                    selectedIndex = 0;
                    startSpark(0);
                    setShopState(1);
                    needsRedraw = true;
                    break;
                case 6:
                    if (key != 18 && key != 5 && key != 11) {
                        if (key == 19) {
                            closePanel();
                            setShopState(5);
                        }
                        break;
                    }
                    closePanel();
                    setShopState(5);
                    break;
                case 7:
                    if (key != 18 && key != 5 && key != 11) {
                        if (key == 19) {
                            closePanel();
                            setShopState(5);
                        }
                        break;
                    }
                    closePanel();
                    setShopState(8);
                    break;
                case 8:
                    if (key != 18 && key != 5 && key != 11) {
                        if (key == 19) {
                            panelMode = 0;
                            setShopState(5);
                        }
                        break;
                    }
                    setShopState(5);
                    break;
                case 9:
                    if (key != 18 && key != 5 && key != 11) {
                        if (key == 19) {
                            closePanel();
                            setShopState(1);
                        }
                        break;
                    }
                    closePanel();
                    setShopState(1);
                    break;
                default:
                    break;
            }
        }
        if (event == 2) {
            // The body repaints only when flagged, but the bottom bar and footer are drawn on
            // every paint.
            if (needsRedraw | ScreenFlusher.fullRepaint) {
                drawDialog();
                int top = sprites[119].getFrameBoundsHeight(0);
                sprites[3].drawGlyph(ScreenFlusher.graphics, 0, 0, top, 0);
                fonts[2].setPalette(0);
                formatMoney(displayedMoney, true);
                fonts[2].drawString(ScreenFlusher.graphics, textBuffer.toString(), 237, 6, 24);
                boolean ownedView = shopState == 5 || shopState == 7 || shopState == 6 || shopState == 8;
                int[] list;
                int rowX;
                int rowY;
                if (ownedView) {
                    sprites[145].drawGlyph(ScreenFlusher.graphics, 1, 120, 170, 0);
                    fonts[2].drawString(ScreenFlusher.graphics, ScreenFlusher.getText(131), 22, 88, 20);
                    sprites[145].drawGlyph(ScreenFlusher.graphics, 2, 120, 170, 0);
                    fonts[2].drawString(ScreenFlusher.graphics, ScreenFlusher.getText(132), 52, 123, 20);
                    list = ownedProducts;
                    rowX = 50;
                    rowY = 152;
                    if (listScroll > 0) {
                        sprites[142].drawGlyph(ScreenFlusher.graphics, 3, 58, 143, 0);
                    }
                    if (listScroll + 6 < list.length) {
                        sprites[142].drawGlyph(ScreenFlusher.graphics, 6, 58, 272, 0);
                    }
                } else {
                    sprites[145].drawGlyph(ScreenFlusher.graphics, 0, 120, 170, 0);
                    sprites[145].drawGlyph(ScreenFlusher.graphics, 1, 120, 170, 0);
                    fonts[2].drawString(ScreenFlusher.graphics, ScreenFlusher.getText(131), 22, 88, 20);
                    list = shopProducts;
                    rowX = 18;
                    rowY = 117;
                    if (listScroll > 0) {
                        sprites[142].drawGlyph(ScreenFlusher.graphics, 3, 28, 108, 0);
                    }
                    if (listScroll + 7 < list.length) {
                        sprites[142].drawGlyph(ScreenFlusher.graphics, 6, 28, 260, 0);
                    }
                }
                switch (shopState) {
                    case 2:
                        {
                            int entry = list[selectedIndex];
                            int nameId = productTable[entry];
                            int cost = productTable[entry + 15];
                            fonts[2].setPalette(1);
                            drawListEntry(rowX, rowY, nameId, cost, false);
                            ScreenFlusher.setColor(16777215);
                            ScreenFlusher.fillRect(18, 138, 174, 134);
                            productImage.drawGlyph(ScreenFlusher.graphics, 0, 100, 204, 0);
                            if (productOverlay != null) {
                                productOverlay.drawGlyph(ScreenFlusher.graphics, 0, 100, 204, 0);
                            }
                            // The offset over 17 gives the record number, and each record owns six
                            // text ids: offset 34 is record 2, whose description starts at id 12.
                            drawStatsSmall(entry / 17 * 6, 32, 228);
                            fonts[2].setPalette(0);
                            break;
                        }
                    default:
                        if (list != null) {
                            fonts[2].setPalette(1);
                            int visibleRows = ownedView ? 6 : 7;
                            int end = ScreenFlusher.min(list.length, listScroll + visibleRows);
                            for (int row = listScroll; row < end; row++) {
                                int entry = list[row];
                                // Owned rows show the owned value at [16]; store rows show the
                                // cost at [15].
                                drawListEntry(rowX, rowY, productTable[entry], productTable[entry + (ownedView ? 16 : 15)], selectedIndex == row);
                                rowY += sprites[145].getFrameBoundsHeight(4);
                            }
                        }
                        break;
                }
                switch (shopState) {
                    case 1:
                        if (getCellState(0) == 1 && getCellState(1) != 1) {
                            break;
                        }
                        drawCellSprite(1, 124, 3, 186, 158);
                        break;
                    case 5:
                        if (getCellState(0) != 1 && getCellState(1) == 1) {
                            break;
                        }
                        drawCellSprite(0, 124, 0, 48, 175);
                        break;
                    default:
                        break;
                }
                sprites[119].drawGlyph(ScreenFlusher.graphics, 2, 0, 286, 0);
                fonts[2].setPalette(0);
                drawPanelOverlay();
                needsRedraw = false;
            }
            sprites[119].drawGlyph(ScreenFlusher.graphics, 2, 0, 286, 0);
            drawTickerBar(290);
        }
    }

    /**
     * Only palettes up to 2 are accepted; a larger value leaves awardPalette unchanged and returns
     * false.
     */
    private static boolean setAwardPalette(int palette) {
        if (palette <= 2) {
            awardPalette = palette;
            return true;
        }
        return false;
    }

    /**
     * Returns true when an award should be shown, with awardFrame set. Nothing is awarded before
     * three completions.
     */
    private static boolean prepareAward(int type, int value) {
        awardType = type;
        awardValue = value;
        if (stage < 3) {
            return false;
        }
        switch (awardType) {
            case 0:
                // A world earns the type 0 award only when its progress equals its target exactly;
                // any other world gets nothing.
                switch (trackId) {
                    case 0:
                        if (winsAgainstOpponent0 == 21) {
                            awardFrame = 7;
                            return true;
                        }
                        break;
                    case 1:
                        if (winsAgainstOpponent1 == 27) {
                            awardFrame = 8;
                            return true;
                        }
                        break;
                    case 7:
                        if (winsAgainstOpponent7 == 33) {
                            awardFrame = 9;
                            return true;
                        }
                        break;
                    case 8:
                        if (winsAgainstOpponent8 == 15) {
                            awardFrame = 6;
                            return true;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                // A type 1 award uses the difficulty as palette and the value itself as frame, and
                // is refused when the difficulty is above 2.
                if (!setAwardPalette(playerRank)) {
                    return false;
                }
                awardFrame = awardValue;
                return true;
            default:
                break;
        }
        return false;
    }

    private static void updateAward(int event) throws Exception {
        if (event == 0) {
            setMessages(-1, 1);
            needsRedraw = true;
        }
        if (event == 1) {
            handleMenuInput(ScreenFlusher.frameDelta, false, 7);
            int key;
            if ((key = ScreenFlusher.readKey()) == 18 || key == 5 || key == 11) {
                // Select goes on to screen 18 while another award is pending, and to screen 19
                // otherwise.
                if (isLevelCleared()) {
                    setPendingIndex(18);
                } else {
                    setPendingIndex(19);
                }
            }
        }
        if (event == 2 && (needsRedraw | ScreenFlusher.fullRepaint)) {
            ScreenFlusher.setColor(0);
            ScreenFlusher.fillRect(0, 0, ScreenFlusher.screenWidth(), ScreenFlusher.screenHeight());
            sprites[153].getFrameBoundsWidth(awardFrame);
            int frameHeight = sprites[153].getFrameBoundsHeight(awardFrame);
            // The shift applies after the subtraction, so this is height minus half the free
            // space. With height 320 and a frame 100 high, y = 320 - 110 = 210.
            int y = ScreenFlusher.screenHeight() - (ScreenFlusher.screenHeight() - frameHeight >> 1);
            sprites[153].setPalette(awardPalette);
            sprites[153].drawGlyph(ScreenFlusher.graphics, awardFrame, ScreenFlusher.screenWidth() >> 1, y, 0);
            fonts[1].drawString(ScreenFlusher.graphics, ScreenFlusher.getText(299), ScreenFlusher.screenWidth() >> 1, y, 17);
            int textY = y + fonts[1].lineHeight;
            switch (awardType) {
                case 1:
                    fonts[2].drawString(ScreenFlusher.graphics, new StringBuffer().append(ScreenFlusher.getText(300)).append(ScreenFlusher.getText(opponentInfoId(awardValue))).toString(),
                            ScreenFlusher.screenWidth() >> 1, textY, 17);
                    break;
                default:
                    break;
            }
            needsRedraw = false;
        }
    }

    private static int countUnlocked() {
        int count = 0;
        // Counts unlocked items among ids 0 to 25 only.
        for (int k = 0; k < 26; k++) {
            if (isItemUnlocked(k)) {
                count++;
            }
        }
        return count;
    }

    // Shows the locked message, offering an unlock prompt when affordable; true while the world is locked
    private static boolean checkWorldLocked() {
        if (!isItemUnlocked(getSelectedUnlockId())) {
            // The unlock prompt is offered only when hasAchievement(3) holds; otherwise just the locked
            // message shows.
            if (hasAchievement(3)) {
                startSingle(162);
                setMessages(7, 6);
                unlockPrompt = true;
            } else {
                startSingle(163);
            }
            return true;
        }
        return false;
    }

    private static void updateWorldSelect(int event) throws Exception {
        if (event == 0) {
            buildVisibleRows(savedSelections[14], careerStats, false, false, false);
            selectNearest(false);
            openDialog(5, 141, currentNameId());
            setMessages(2, 0);
            initOptions();
            startTicker(371);
            unlockPrompt = false;
            // Screen 32 is entered from the unlock prompt below, so returning from it keeps the
            // earlier back target.
            if (previousScreen != 32) {
                returnScreen = previousScreen;
            }
            setSoftKeysVisible(true);
            needsRedraw = true;
        }
        if (event == 3) {
            // The selection is remembered in savedSelections[14] only when the focused world is
            // unlocked.
            if (isItemUnlocked(currentUnlockId())) {
                savedSelections[14] = selectorIndex;
            }
            closePanel();
            clearRows();
        }
        if (event == 1) {
            delayedTone(0, 7);
            handleMenuInput(ScreenFlusher.frameDelta, false, 7);
            int key;
            if (!updatePanel(key = ScreenFlusher.readKey())) {
                if (unlockPrompt) {
                    if ((key == 18 || key == 5 || key == 11) && unlockPrompt) {
                        // Accepting the prompt builds the locked-item list from money
                        // before screen 32 opens.
                        buildShopList(money);
                        setPendingIndex(32);
                        closePanel();
                        return;
                    }
                    if (key == 19) {
                        setMessages(2, 0);
                        closePanel();
                        return;
                    }
                }
                return;
            }
            if (key != 18 && key != 5 && key != 11) {
                if (key == 19) {
                    // Back from screen 11 goes to screen 34 instead.
                    if (returnScreen == 11) {
                        returnScreen = 34;
                    }
                    setPendingIndex(returnScreen);
                    unlockPrompt = false;
                }
            } else {
                chosenPalette = selectedRowPalette();
                currentRecord = currentRecordOffset();
                playTrack(8);
                int target;
                // From screen 11 an unlocked world goes to screen 44 when it is the unlocked
                // world, and to 39 otherwise. The other path saves and applies the setup first and
                // picks the target by stageMode.
                if (previousScreen == 11) {
                    if (checkWorldLocked()) {
                        return;
                    }
                    if (lastSelected == trackId) {
                        prepareMatch(trackId, false);
                        target = 44;
                    } else {
                        target = 39;
                    }
                } else {
                    if (checkWorldLocked()) {
                        return;
                    }
                    saveState();
                    prepareNextMatch();
                    pickReward(rewardChoices);
                    if (stageMode == 1) {
                        target = 44;
                    } else {
                        target = 39;
                    }
                }
                // Both targets are reached through the loading screen 12.
                setLoadTarget(2, target);
                setPendingIndex(12);
            }
            if (!updateSlide(key, ScreenFlusher.frameDelta)) {
                return;
            }
            scrollTicker(0);
            if (handleSelectorKey(key)) {
                startSlideTransition(key == 3 || key == 10);
                setFirstMessage(currentNameId());
                needsRedraw = true;
            } else if ((key == 1 || key == 8 || key == 2 || key == 14) && isItemUnlocked(currentUnlockId())) {
                moveSelection(key == 1 || key == 8);
            }
        }
        if (event == 2) {
            if (needsRedraw | ScreenFlusher.fullRepaint) {
                drawDialog();
                int top = sprites[119].getFrameBoundsHeight(0);
                sprites[3].drawGlyph(ScreenFlusher.graphics, 0, 0, top, 0);
                int bannerHeight = sprites[151].getFrameBoundsHeight(0);
                sprites[151].drawGlyph(ScreenFlusher.graphics, 0, 0, top, 0);
                sprites[152].drawGlyph(ScreenFlusher.graphics, 0, 0, top + bannerHeight, 0);
                sprites[119].drawGlyph(ScreenFlusher.graphics, 2, 0, 286, 0);
                drawCarousel(true);
            }
            drawPanelOverlay();
            drawTickerBar(290);
        }
    }

    private static void updatePause(int event) throws Exception {
        if (event == 0) {
            // Screens 9, 10, 25 and 26 are opened from this menu, so coming back from them keeps
            // the screen the pause started from.
            if (previousScreen != 10 && previousScreen != 9 && previousScreen != 25 && previousScreen != 26) {
                pauseReturnScreen = previousScreen;
            }
            setHeaderItems(0, pauseMenuItems);
            setMessages(21, 20);
            stopSound();
            needsRedraw = true;
        }
        // Music resumes only when leaving for a screen outside that set and outside 40, 44, 45 and
        // 46, and only if no cheat was used.
        if (event == 3 && nextScreen != 10 && nextScreen != 9 && nextScreen != 25 && nextScreen != 26 && nextScreen != 40 && nextScreen != 45 && nextScreen != 46
                && nextScreen != 44 && !raceOver) {
            startTone(0, resumeIndex, true);
        }
        if (event == 1) {
            int key;
            // Direction keys count as their keypad equivalents
            if ((key = ScreenFlusher.readKey()) == 1) {
                key = 8;
            } else if (key == 2) {
                key = 14;
            } else if (key == 3) {
                key = 10;
            } else if (key == 4) {
                key = 12;
            }
            // After the full gameCheatKeys sequence has been entered, keys 7 to 14 pick a cheat
            if (cheatProgress < gameCheatKeys.length && ScreenFlusher.isKeyPressed(gameCheatKeys[cheatProgress])) {
                cheatProgress++;
            } else {
                // Game types 0, 1, 2 and 4 set the rank from the key, type 3 moves
                // raceLapTimes[0] one below or above targetLapTime, and type 5 jumps to the stored
                // stage and level.
                if (cheatProgress >= gameCheatKeys.length && key >= 7 && key <= 14) {
                    if (stageMode == 5) {
                        player.lap = lapTotal;
                        // The stored level is one-based while player.level is one lower.
                        player.level = cycleLength - 1;
                    } else if (stageMode != 0 && stageMode != 4 && stageMode != 1 && stageMode != 2) {
                        if (stageMode == 3) {
                            if (key == 7) {
                                raceOver = true;
                                playerWon = true;
                                raceLapTimes[0] = targetLapTime - 1;
                            } else {
                                raceOver = true;
                                playerWon = false;
                                raceLapTimes[0] = targetLapTime + 1;
                            }
                        }
                    } else {
                        int choice = key - 7;
                        player.lap = lapTotal;
                        raceOver = true;
                        // The flag is set for choice 0, and in game type 0 for choices 0 to 2. Key
                        // 9 gives choice 2, so the flag is set only when stageMode is 0.
                        playerWon = stageMode == 0 && choice < 3 || choice < 1;
                        // The car that held the chosen place takes the player's, so each place
                        // keeps one car.
                        Entity held = findCarByRank(choice);
                        if (held != null)
                            held.rank = player.rank;
                        player.rank = choice;
                        playerRank = choice;
                        beginRound();
                    }
                    // Any cheat resets the progress, so the whole sequence must be entered again
                    // for the next one.
                    cheatProgress = 0;
                    needsRedraw = true;
                    return;
                }
                if (ScreenFlusher.readKey() != -1) {
                    cheatProgress = 0;
                }
            }
            if (!updateCursor()) {
                needsRedraw = true;
                return;
            }
            int action;
            if ((action = ScreenFlusher.readKey()) != 18 && action != 5 && action != 11) {
                if (action == 19) {
                    setPendingIndex(pauseReturnScreen);
                    pauseActive = false;
                }
            } else if ((menuItems[menuCursor] & 0xfffffff) == 1) {
                setPendingIndex(pauseReturnScreen);
                pauseActive = false;
            } else if ((menuItems[menuCursor] & 0xfffffff) == 2) {
                setPendingIndex(25);
            } else if ((menuItems[menuCursor] & 0xfffffff) == 3) {
                setPendingIndex(26);
            } else if ((menuItems[menuCursor] & 0xfffffff) == 7) {
                setPendingIndex(10);
            } else if ((menuItems[menuCursor] & 0xfffffff) == 9) {
                setPendingIndex(9);
            }
        }
        if (event == 2) {
            if (needsRedraw | ScreenFlusher.fullRepaint) {
                // The paused screen is redrawn underneath; the overlay itself is drawn on every
                // paint.
                switch (pauseReturnScreen) {
                    case 39:
                        drawSummary();
                        break;
                    case 40:
                        drawRaceStart();
                        break;
                    case 41:
                        updateScreen();
                        break;
                    case 44:
                        drawScrollScreen();
                        break;
                    case 45:
                        updateScreen();
                        break;
                    default:
                        break;
                }
            }
            drawMenuScreen();
        }
    }

    private static void updateInfoScreen(int event) throws Exception {
        if (event == 0) {
            setMessages(21, -1);
            bannerResetPending = true;
            needsRedraw = true;
        }
        if (event == 1) {
            isBannerFinished();
            if (ScreenFlusher.readKey() == 19) {
                setPendingIndex(24);
            }
        }
        if (event == 2 && (needsRedraw | ScreenFlusher.fullRepaint)) {
            updateScreen();
            paintShadeBands(512);
            drawLetterboxBars();
            fonts[1].setPalette(1);
            fonts[1].drawString(ScreenFlusher.graphics, ScreenFlusher.getText(3), Layout.titleX, 78, 17);
            fonts[1].setPalette(0);
            // Sets the spacing so that it adds up to 20 with the default; a default of 4 gives 16.
            // Resetting it afterwards keeps other text unchanged.
            fonts[2].lineSpacing = 20 - PngSpriteFont.getBaseLineHeight();
            fonts[2].drawString(ScreenFlusher.graphics, ScreenFlusher.getText(28), Layout.bodyX, 128, 17);
            fonts[2].updateLineSpacing();
        }
    }


    // Steps the palette of the current slot to the previous or next one allowed by its mask.
    private static void moveSelection(boolean backward) {
        // Bit p of slot word 9 allows palette p. When no allowed palette lies in the chosen
        // direction, palette keeps its value and the cursor is not moved.
        int slot = rowOffsets[selectorIndex];
        int spriteIndex = productTable[slot + 3];
        int paletteMask = productTable[slot + 9];
        int palette = getRowPalette(selectorIndex);
        if (backward) {
            for (int p = palette - 1; p >= 0; p--) {
                if ((paletteMask & (1 << p)) != 0) {
                    palette = p;
                    break;
                }
            }
        } else {
            // The upward search stops at the sprite's own palette count, so higher mask bits are
            // ignored.
            for (int p = palette + 1; p < sprites[spriteIndex].paletteCount; p++) {
                if ((paletteMask & (1 << p)) != 0) {
                    palette = p;
                    break;
                }
            }
        }
        if (palette != getRowPalette(selectorIndex)) {
            setRowPalette(selectorIndex, palette);
        }
    }

    /**
     * carouselPhase holds the phase: 0 slides the cards in over 800 ms, 1 takes input, 2 and 3 slide
     * the carousel over 300 ms. carouselEndX is where carouselX ends up after a 2 or 3 slide.
     */
    private static void setTransition(int transition) {
        switch (transition) {
            case 0:
                cardSlideX = -120;
                animTime = 800;
                carouselX = 114;
                centerIndex = selectorIndex;
                break;
            case 1:
                cardSlideX = 6;
                carouselX = 114;
                break;
            case 2:
            case 3:
                animTime = 300;
                carouselX = 114;
                if (transition == 2) {
                    carouselEndX = -52;
                } else {
                    carouselEndX = 280;
                }
                break;
        }
        carouselPhase = transition;
    }

    /**
     * Returns true only in phase 1, where keys are handled. The other phases just run their
     * animation and ignore the key.
     */
    private static boolean updateSlide(int key, int delta) {
        if (carouselPhase == 1) {
            updateCursors(key, delta);
            return true;
        }
        animTime -= delta;
        switch (carouselPhase) {
            case 0:
                // Linear slide from -120 to 6 as animTime falls from 800 to 0. For example,
                // animTime 400 gives -120 + 126 * 400 / 800 = -57. An overshooting delta is
                // clamped to 6 just below.
                cardSlideX = -120 + 126 * (800 - animTime) / 800;
                if (animTime <= 0) {
                    cardSlideX = 6;
                    setTransition(1);
                }
                needsRedraw = true;
                break;
            case 2:
            case 3:
                // Offset goes from 0 to -160 over 300 ms. Phase 2 flips its sign, so the carousel
                // moves the other way.
                int offset = -160 * (300 - animTime) / 300;
                if (carouselPhase == 2) {
                    offset = -offset;
                }
                carouselX = 114 + offset;
                if (animTime <= 0) {
                    // At the end of the slide, carouselX takes the carouselEndX chosen in
                    // setTransition. centerIndex catches up with selectorIndex only here, so the
                    // old slot stays centred while the slide runs.
                    carouselX = carouselEndX;
                    centerIndex = selectorIndex;
                    unloadOtherRowSprites(selectorIndex);
                    loadRowSprites(selectorIndex);
                    setTransition(1);
                }
                needsRedraw = true;
                break;
        }
        return false;
    }

    private static void drawSlotSprites(int track, int x, int y) {
        int slot = rowOffsets[track];
        int palette = getRowPalette(track);
        int unlockId = productTable[slot + 2];
        int spriteIndex = productTable[slot + 3];
        int overlayIndex = productTable[slot + 4];
        sprites[spriteIndex].setPalette(palette);
        sprites[spriteIndex].drawGlyph(ScreenFlusher.graphics, 0, x, y, 0);
        // An overlay index of -1 means the slot has no overlay sprite.
        if (overlayIndex != -1) {
            sprites[overlayIndex].setPalette(palette);
            sprites[overlayIndex].drawGlyph(ScreenFlusher.graphics, 0, x, y, 0);
        }
        // locked slots get the lock overlay
        if ((adaptiveFlag && !hasFlag(unlockId)) || (!adaptiveFlag && !hasBitA(unlockId))) {
            sprites[99].drawGlyph(ScreenFlusher.graphics, 0, x, y, 0);
        }
    }

    private static void initSwatchCursors() {
        allocStates();
        setCellState(2, true);
        setCellState(3, true);
        paletteArrows = new Cursor[2];
        paletteArrows[0] = new Cursor(sprites[124], 0, 0);
        paletteArrows[1] = new Cursor(sprites[124], 0, 0);
        paletteArrows[0].setAnimation(0, -1);
        paletteArrows[1].setAnimation(1, -1);
    }

    // Palette swatches of an unlocked slot, with the arrow paletteArrows above and below the list.
    private static void drawRowItems(int track) {
        int slot = rowOffsets[track];
        int palette = getRowPalette(track);
        int unlockId = productTable[slot + 2];
        // adaptiveFlag chooses which unlock check applies. A locked slot shows no swatches and no
        // arrows.
        if ((adaptiveFlag && !hasFlag(unlockId)) || (!adaptiveFlag && !hasBitA(unlockId))) {
            return;
        }
        int spriteIndex = productTable[slot + 3];
        int paletteMask = productTable[slot + 9];
        int colorBase = productTable[slot + 10];
        int paletteCount = sprites[spriteIndex].paletteCount;
        int y = 70;
        int shown = 0;
        // selectedRow turns the palette number into the index of its visible row. Each masked-out
        // palette at or below it moves the row up by one. For example, mask 0b1011 with palette 3
        // skips p = 2, so the row is 2 and the highlight is drawn at y = 70 + 2 * 6 = 82.
        int selectedRow = palette;
        for (int p = 0; p < paletteCount; p++) {
            if ((paletteMask & (1 << p)) == 0) {
                if (palette >= p) {
                    selectedRow--;
                }
            } else {
                ScreenFlusher.setColor(0);
                ScreenFlusher.drawRect(113, y - 1, 13, 6);
                ScreenFlusher.setColor(colorTable[colorBase + p]);
                ScreenFlusher.fillRect(114, y, 12, 5);
                y += 6;
                shown++;
            }
        }
        int selectedY = 70 + (selectedRow * 6);
        ScreenFlusher.setColor(268435455);
        ScreenFlusher.drawRect(113, selectedY - 1, 13, 6);
        int listHeight = shown * 6;
        // Arrow 2 sits above the list and arrow 3 below it. While an arrow's state is 1, a fixed
        // frame is drawn in place of its animated cursor.
        if (getCellState(2) == 1) {
            sprites[124].drawGlyph(ScreenFlusher.graphics, 6, 119, 68, 0);
        } else {
            paletteArrows[0].setPosition(119, 68);
            paletteArrows[0].draw();
        }
        // The bottom arrow follows the list length. Three visible swatches put it at 70 + 18 + 1 =
        // 89.
        int bottomY = 70 + listHeight + 1;
        if (getCellState(3) == 1) {
            sprites[124].drawGlyph(ScreenFlusher.graphics, 8, 119, bottomY, 0);
        } else {
            paletteArrows[1].setPosition(119, bottomY);
            paletteArrows[1].draw();
        }
    }

    private static void updateCursors(int key, int delta) {
        tickSparks();
        paletteArrows[0].update(delta);
        paletteArrows[1].update(delta);
        // Keys 8 and 1 act on the top arrow, and keys 14 and 2 on the bottom one.
        if (key == 8 || key == 1) {
            startSpark(2);
        } else if (key == 14 || key == 2) {
            startSpark(3);
        }
    }

    private static void drawCarousel(boolean showHint) {
        int slot = rowOffsets[centerIndex];
        int current = centerIndex;
        // The neighbours wrap around, so the first and last slots are adjacent in the carousel.
        int previous = centerIndex == 0 ? rowOffsets.length - 1 : centerIndex - 1;
        int next = centerIndex == rowOffsets.length - 1 ? 0 : centerIndex + 1;
        int x = carouselX;
        drawRowItems(current);
        drawSlotSprites(current, x, 198);
        drawSlotSprites(previous, x - 166, 198);
        drawSlotSprites(next, x + 166, 198);
        sprites[122].drawGlyph(ScreenFlusher.graphics, 0, 119, 218, 0);
        // productTable rows are 17 ints and productStats rows are 6. Slot offset 34 is row 2, which gives
        // stats index 12.
        int statsIndex = (slot / 17) * 6;
        if (showHint) {
            drawStatsBlock(statsIndex, 218);
        }
        // The small card enters from the left at cardSlideX. The large card mirrors it from the
        // right edge, anchored there by align 8.
        drawCardSmall(cardSlideX, 72, 5, productTable[slot + 11], 4, false);
        drawCard(ScreenFlusher.screenWidth() - cardSlideX, 72, 5, productTable[slot + 12], productTable[slot + 13], productTable[slot + 14], 8, false);
        if (carouselPhase == 1 || carouselPhase == 2 || carouselPhase == 3) {
            drawSelectorArrows(48, 168);
        }
    }

    private static void drawCarouselRefresh() {
        int slot = rowOffsets[centerIndex];
        int current = centerIndex;
        int previous = centerIndex == 0 ? rowOffsets.length - 1 : centerIndex - 1;
        int next = centerIndex == rowOffsets.length - 1 ? 0 : centerIndex + 1;
        drawRowItems(current);
        int x = carouselX;
        drawSlotSprites(current, x, 198);
        drawSlotSprites(previous, x - 166, 198);
        drawSlotSprites(next, x + 166, 198);
        drawStatsBlock((slot / 17) * 6, 218);
        drawCardSmall(cardSlideX, 64, 8, productTable[slot + 11], 4, true);
        drawCard(ScreenFlusher.screenWidth() - cardSlideX, 64, 8, productTable[slot + 12], productTable[slot + 13], productTable[slot + 14], 8, true);
        if (carouselPhase == 1 || carouselPhase == 2 || carouselPhase == 3) {
            drawSelectorArrows(48, 168);
        }
        needsRedraw = true;
    }

    /**
     * cardImage must exist before drawCard or drawCardSmall runs. Both read its size, and
     * releaseCardImage leaves it null.
     */
    private static void createCardImage() {
        cardImage = createSolidImage(92, 72, -1291845632);
    }

    private static void createSmallCardImage() {
        cardImage = createSolidImage(92, 52, 385875967);
    }

    private static void releaseCardImage() {
        cardImage = null;
    }

    // Card with three icon rows and their captions; align 8 anchors it at its right edge.
    private static void drawCard(
            int x, int y, int lineOffsetY,
            int topIcon, int middleIcon, int bottomIcon,
            int align, boolean smallLine) {
        int cardW = cardImage.getWidth();
        int cardH = cardImage.getHeight();
        int imgW = sprites[123].getFrameBoundsWidth(topIcon);
        int imgH = sprites[123].getFrameBoundsHeight(topIcon);
        // cardX is taken before align 8 moves x, so the pointer line starts from the unshifted
        // position.
        int cardX = x - (cardW >> 1);
        int cardY = y;
        // Caption y sits just below the card bottom when smallLine is set, and just above it
        // otherwise. The anchors 17 and 33 below are Graphics TOP|HCENTER and BOTTOM|HCENTER.
        int captionY = smallLine ? cardY + cardImage.getHeight() + 1
                : cardY + cardImage.getHeight() - 1;
        if (align == 8) {
            x -= cardW;
        }
        ScreenFlusher.drawImage(cardImage, x, cardY, 20);

        if (smallLine) {
            // drop shadow
            ScreenFlusher.setColor(7340805);
            ScreenFlusher.fillRect(x + 4, cardY + cardH, cardW, 4);
            ScreenFlusher.fillRect(x + cardW, cardY + 4, 4, cardH);
        }

        int tx = x + ((cardW - imgW) >> 1);
        // The three icon rows, spaced imgH + 1 apart, are centred vertically and then raised by 6
        // px. Their captions sit 5 px right of the icons.
        int ty = cardY + ((cardH - imgH * 3) >> 1);
        sprites[123].drawGlyph(ScreenFlusher.graphics, topIcon, tx, ty - 6, 0);
        sprites[123].drawGlyph(ScreenFlusher.graphics, middleIcon, tx, ty - 6 + (imgH + 1), 0);
        sprites[123].drawGlyph(ScreenFlusher.graphics, bottomIcon, tx, ty - 6 + (imgH + 1) * 2, 0);
        fonts[2].drawString(ScreenFlusher.graphics, ScreenFlusher.getText(142), tx + 5, ty + 4 - 6, 20);
        fonts[2].drawString(ScreenFlusher.graphics, ScreenFlusher.getText(143), tx + 5, ty + 4 + (imgH + 1) - 6, 20);
        fonts[2].drawString(ScreenFlusher.graphics, ScreenFlusher.getText(144), tx + 5, ty + 4 + (imgH + 1) * 2 - 6, 20);

        ty += lineOffsetY;

        if (smallLine) {
            fonts[2].drawString(ScreenFlusher.graphics, ScreenFlusher.getText(159), tx + (imgW >> 1), captionY, 17);
        } else {
            fonts[2].drawString(ScreenFlusher.graphics, ScreenFlusher.getText(159), tx + (imgW >> 1), captionY, 33);
        }

        if (carouselPhase == 1) {
            ty += 52;
            ScreenFlusher.setColor(0xffffff);
            if (align == 8) {
                int lineX;
                // Right-aligned cards draw the pointer line toward the left and return. Other
                // cards draw it toward the right.
                ScreenFlusher.drawLine(lineX = cardX - (PngSpriteFont.getTextWidth() >> 1), ty, lineX - 20, ty + 20);
                return;
            }
            int lineX;
            ScreenFlusher.drawLine(lineX = cardX + (PngSpriteFont.getTextWidth() >> 1), ty, lineX + 20, ty + 20);
        }
    }

    private static void drawCardSmall(
            int x, int y, int lineOffsetY, int imgLine,
            int align, boolean smallLine) {
        int cardW = cardImage.getWidth();
        int cardH = cardImage.getHeight();
        int imgW = sprites[123].getFrameBoundsWidth(imgLine);
        int imgH = sprites[123].getFrameBoundsHeight(imgLine);
        // Unlike drawCard, cardX here lies half a card to the right of x.
        int cardX = x + (cardW >> 1);
        int cardY = y;
        int captionY = smallLine ? cardY + cardImage.getHeight() + 1
                : cardY + cardImage.getHeight() - 1;
        if (align == 8) {
            x -= cardW;
        }
        ScreenFlusher.drawImage(cardImage, x, cardY, 20);

        if (smallLine) {
            // drop shadow
            ScreenFlusher.setColor(7340805);
            ScreenFlusher.fillRect(x + 4, cardY + cardH, cardW, 4);
            ScreenFlusher.fillRect(x + cardW, cardY + 4, 4, cardH);
        }

        int tx = x + ((cardW - imgW) >> 1);
        int ty = cardY + ((cardH - imgH) >> 1);
        sprites[123].drawGlyph(ScreenFlusher.graphics, imgLine, tx, ty, 0);

        ty += lineOffsetY;

        if (smallLine) {
            fonts[2].drawString(ScreenFlusher.graphics, ScreenFlusher.getText(152), tx + (imgW >> 1), captionY, 17);
        } else {
            fonts[2].drawString(ScreenFlusher.graphics, ScreenFlusher.getText(152), tx + (imgW >> 1), captionY, 33);
        }

        if (carouselPhase == 1) {
            ty += 52;
            ScreenFlusher.setColor(0xffffff);
            if (align == 8) {
                int lineX;
                ScreenFlusher.drawLine(lineX = cardX - (PngSpriteFont.getTextWidth() >> 1), ty, lineX - 20, ty + 20);
                return;
            }
            int lineX;
            ScreenFlusher.drawLine(lineX = cardX + (PngSpriteFont.getTextWidth() >> 1), ty, lineX + 20, ty + 20);
        }
    }

    private static void drawStatsBlock(int track, int footerY) {
        // Two-column layout at fixed x = 3 and x = 125.
        drawStatsDetail(track, 3, footerY + 5, 125, footerY + 5);
    }

    // Stats of the slot row at `track` in productStats, in a left and a right column.
    private static void drawStatsDetail(
            int track,
            int xLeft, int yLeft,
            int xRight, int yRight) {
        int x = xLeft;
        int y = yLeft;

        fonts[2].drawString(ScreenFlusher.graphics,
                new StringBuffer().append(ScreenFlusher.getText(145))
                        .append(" ").append(productStats[track + 0]).toString(),
                x, y, 20);
        fonts[2].drawString(ScreenFlusher.graphics,
                new StringBuffer().append(ScreenFlusher.getText(146))
                        .append(" ").append(productStats[track + 1]).append(ScreenFlusher.getText(154)).toString(),
                x, y + 14, 20);

        // A negative value is shown as its magnitude with a ">" prefix. formatSpeed's result is
        // read back from the shared textBuffer, so it must be used before the next call writes
        // there.
        int speed = productStats[track + 2];
        String speedText;
        if (speed < 0) {
            formatSpeed(-speed, true, true);
            speedText = new StringBuffer().append(ScreenFlusher.getText(147)).append(" >")
                    .append(textBuffer.toString()).toString();
        } else {
            formatSpeed(speed, true, true);
            speedText = new StringBuffer().append(ScreenFlusher.getText(147)).append(" ")
                    .append(textBuffer.toString()).toString();
        }
        fonts[2].drawString(ScreenFlusher.graphics, speedText, x, y + 28, 20);

        int rightX = xRight;
        int rightY = yRight;
        fonts[2].drawString(ScreenFlusher.graphics,
                new StringBuffer().append(ScreenFlusher.getText(149))
                        .append(" ").append(productStats[track + 3]).append(ScreenFlusher.getText(156)).toString(),
                rightX, rightY, 20);
        // value in tenths, -1 when not available
        int valueInTenths = productStats[track + 4];
        textBuffer.delete(0, textBuffer.length());
        if (valueInTenths == -1) textBuffer.append("-.-");
        else textBuffer.append(valueInTenths / 10).append('.').append(valueInTenths % 10).append(ScreenFlusher.getText(157));
        fonts[2].drawString(ScreenFlusher.graphics,
                new StringBuffer().append(ScreenFlusher.getText(metric ? 150 : 151))
                        .append(" ").append(textBuffer.toString()).toString(),
                rightX, rightY + 14, 20);
        // The sixth stat always goes at x = 3 under the left column, whatever xRight is.
        fonts[2].drawString(ScreenFlusher.graphics,
                new StringBuffer().append(ScreenFlusher.getText(153))
                        .append(" ").append(productStats[track + 5]).append(ScreenFlusher.getText(158)).toString(),
                3, rightY + 28 + 15, 20);
    }

    // Three stat lines of the slot row at `track`, starting at (x, top).
    private static void drawStatsSmall(int track, int x, int top) {
        int xC = x;
        int yTop = top;

        fonts[2].drawString(ScreenFlusher.graphics,
                new StringBuffer().append(ScreenFlusher.getText(145))
                        .append(" ").append(productStats[track + 0]).toString(),
                xC, yTop, 20);

        int speed = productStats[track + 2];
        String speedText;
        if (speed < 0) {
            formatSpeed(-speed, true, true);
            speedText = new StringBuffer().append(ScreenFlusher.getText(147)).append(" >")
                    .append(textBuffer.toString()).toString();
        } else {
            formatSpeed(speed, true, true);
            speedText = new StringBuffer().append(ScreenFlusher.getText(147)).append(" ")
                    .append(textBuffer.toString()).toString();
        }
        fonts[2].drawString(ScreenFlusher.graphics, speedText, xC, yTop + 14, 20);

        int valueInTenths = productStats[track + 4];
        textBuffer.delete(0, textBuffer.length());
        if (valueInTenths == -1) textBuffer.append("-.-");
        else textBuffer.append(valueInTenths / 10).append('.').append(valueInTenths % 10).append(ScreenFlusher.getText(157));

        fonts[2].drawString(ScreenFlusher.graphics,
                new StringBuffer().append(ScreenFlusher.getText(metric ? 150 : 151)).append(" ").append(textBuffer.toString()).toString(),
                xC, yTop + 28, 20);
    }

    // Fields of the selected slot row in productTable.
    private static int getSelectedUnlockId() { return productTable[currentRecord + 2]; }
    private static int getSelectedMainSpriteId() { return productTable[currentRecord + 5]; }
    private static int getSelectedSecondSpriteId() { return productTable[currentRecord + 6]; }
    private static int getSelectedShadowSpriteId() { return productTable[currentRecord + 7]; }
    private static int getSelectedTrailSpriteId() { return productTable[currentRecord + 8]; }

    private static void setPanelState(int phase) {
        // panelShowsPortrait mirrors adaptiveFlag from this point. When set, the icon is drawn and the text
        // wraps at 110 px instead of 192.
        panelShowsPortrait = adaptiveFlag;
        switch (phase) {
            case 1:
                // Phase 1 plays the entry animation once, 2 loops, and 3 plays the exit once.
                cursorAnim.setAnimation(3, 1);
                if (panelTextIds[panelTextIndex] >= 0) {
                    panelHintText = fonts[2].wrapToString(
                            ScreenFlusher.getText(panelTextIds[panelTextIndex]), panelShowsPortrait ? 110 : 192);
                } else {
                    panelHintText = null;
                }
                break;
            case 2:
                cursorAnim.setAnimation(4, -1);
                break;
            case 3:
                cursorAnim.setAnimation(5, 1);
                break;
        }
        panelMode = phase;
    }

    // Opens the hint panel for `slot` if it is still unlocked; returns whether it was opened.
    private static boolean openHintPanel(int slot, int[] items, int icon) {
        // menuItems is cleared first, so a refused slot leaves no items behind. panelAchievement and
        // panelPortraitFrame are still overwritten.
        panelTextIds = null;
        panelAchievement = slot;
        panelPortraitFrame = icon;
        if (isAchievementPending(slot)) {
            // The unlock is consumed here, and panelAchievement is flagged only once the last item is
            // dismissed.
            clearPendingAchievement(slot);
            panelTextIndex = 0;
            panelTextIds = items;
            if (cursorAnim == null) {
                cursorAnim = new Cursor(sprites[114], 19, 128);
            }
            setPanelState(1);
            // The banner and bottom texts are saved here and put back by updatePanel after the
            // last item.
            savedLeftText = leftSoftkeyText;
            savedRightText = rightSoftkeyText;
            setMessages(-1, 1);
            return true;
        }
        return false;
    }

    private static void startSingle(int textId) {
        panelTextIndex = 0;
        panelPortraitFrame = getItem5Icon();
        panelTextIds = new int[1];
        panelTextIds[0] = textId;
        if (cursorAnim == null) {
            cursorAnim = new Cursor(sprites[114], 19, 128);
        }
        setPanelState(1);
        savedLeftText = leftSoftkeyText;
        savedRightText = rightSoftkeyText;
        setMessages(-1, 1);
    }

    private static void closePanel() {
        if (panelMode != 0) {
            setPanelState(3);
        }
    }

    // Advances the hint panel; keys 18, 5 and 11 move it on. Returns true once it is hidden.
    private static boolean updatePanel(int key) {
        // A key both skips an animation and moves through the items.
        boolean selectPressed = key == 18 || key == 5 || key == 11;
        switch (panelMode) {
            case 0:
                return true;
            case 1:
                if (cursorAnim.isDone() || selectPressed) setPanelState(2);
                break;
            case 2:
                if (selectPressed) {
                    // The last item closes the panel and restores the saved messages. Earlier
                    // items just load the next text.
                    if (panelTextIndex + 1 >= panelTextIds.length) {
                        setPanelState(3);
                        earnAchievement(panelAchievement);
                        panelTextIds = null;
                        leftSoftkeyText = savedLeftText;
                        rightSoftkeyText = savedRightText;
                    } else {
                        panelTextIndex++;
                        panelHintText = fonts[2].wrapToString(
                                ScreenFlusher.getText(panelTextIds[panelTextIndex]), panelShowsPortrait ? 110 : 192);
                    }
                }
                break;
            case 3:
                if (cursorAnim.isDone() || selectPressed) setPanelState(0);
                break;
        }
        // cursorAnim is created by openHintPanel or startSingle and must exist whenever panelMode is
        // not 0.
        cursorAnim.update(ScreenFlusher.frameDelta);
        return false;
    }

    private static void drawPanelOverlay() {
        switch (panelMode) {
            case 1:
            case 3:
                sprites[114].setPalette(1);
                cursorAnim.draw();
                return;
            case 2:
                sprites[114].setPalette(1);
                cursorAnim.draw();
                if (panelShowsPortrait) {
                    sprites[105].drawGlyph(ScreenFlusher.graphics, panelPortraitFrame, 32, 143, 0);
                    if (panelHintText != null) {
                        fonts[2].drawString(ScreenFlusher.graphics, panelHintText, 84, 143, 20);
                    }
                } else {
                    if (panelHintText != null) {
                        fonts[2].drawString(ScreenFlusher.graphics, panelHintText, 24, 143, 20);
                    }
                }
                if (panelHintText != null) {
                    sprites[125].drawGlyph(ScreenFlusher.graphics, 8, 32, 112, 0);
                }
                break;
        }
    }

    private static boolean isCurrentItem(int id) {
        // Only counts while the panel is fully shown, since menuItems can be null in the other
        // phases.
        if (panelMode == 2) {
            if (id == panelTextIds[panelTextIndex]) return true;
            return false;
        }
        return false;
    }

    private static void resetCountdown() {
        setCountdown(-1, BLINK_PERIOD);
    }

    // A value of -1 starts an endless blink with the given period.
    private static void setCountdown(int value, int ticks) {
        if (value == -1) {
            // In endless mode countdown runs from 2 * ticks down. It is visible while above ticks
            // and hidden below, then wraps. With ticks 10, it is visible from 20 to 11 and hidden
            // from 10 to 0.
            countdown = ticks << 1;
            countdownLoops = true;
        } else {
            countdown = value;
            countdownLoops = false;
        }
        countdownPeriod = ticks;
    }

    // Whether the blink is in its visible half.
    private static boolean isBlinkVisible() {
        if (countdownLoops) {
            if (countdown > countdownPeriod) return true;
            return false;
        }
        if (countdown > 0) {
            // In one-shot mode visibility follows the parity of countdown / countdownPeriod, so
            // countdownPeriod must not be 0. With ticks 5, countdown 12 is visible (12 / 5 = 2) and
            // countdown 7 is hidden.
            if ((countdown / countdownPeriod) % 2 == 0) return true;
            return false;
        }
        return false;
    }

    // Returns true the frame a one-shot countdown runs out; an endless blink wraps around.
    private static boolean updateCountdown(int dt) {
        countdown -= dt;
        // Reaching exactly 0 does not count; only going below zero does. Once clamped to 0, every
        // further call with dt > 0 returns true again.
        if (countdown < 0) {
            if (!countdownLoops) {
                countdown = 0;
                return true;
            }
            countdown += (countdownPeriod << 1);
        }
        return false;
    }

    // Option rows: five ints (state 0 new / 1 seen / 2 done, selectable flag, icon, id, value)
    // and two strings (label, body) per row.
    private static int addOption(int speakerIcon, String message, String speakerName) {
        return addOptionFull(speakerIcon, message, speakerName, 1, 171, 0);
    }

    private static void addDisabledOption(int speakerIcon, String message, String speakerName) {
        addOptionFull(speakerIcon, message, speakerName, 0, 172, -1);
    }

    private static int addOptionFull(int speakerIcon, String message, String speakerName,
                                     int selectable, int titleId, int value) {
        if (detailData == null) {
            // Room for five rows, five ints and two strings each. A sixth add without clearOptions
            // overflows the arrays.
            detailData = new int[25];
            detailStrings = new String[10];
        }
        int base = optionCount * 5;
        detailData[base + 0] = 0;
        detailData[base + 1] = selectable;
        detailData[base + 3] = speakerIcon;
        detailData[base + 2] = titleId;
        detailData[base + 4] = value;
        int strBase = optionCount * 2;
        detailStrings[strBase + 0] = message;
        detailStrings[strBase + 1] = speakerName;
        optionCount++;
        // unseenOptionCount counts rows still in state 0. selectItem decrements it the first time a row is
        // selected.
        unseenOptionCount++;
        // Returns the new row's index.
        return optionCount - 1;
    }

    private static void initOptions() {
        detailIndex = 0;
        setCellState(0, true);
        setCellState(1, true);
    }

    private static void clearOptions() {
        detailData = null;
        detailStrings = null;
        optionCount = 0;
        unseenOptionCount = 0;
    }

    private static void markItemDone() {
        if (detailData == null) return;
        int base = detailIndex * 5;
        detailData[base + 0] = 2;
    }

    private static boolean isOptionEnabled() {
        if (detailData == null) return false;
        int base = detailIndex * 5;
        // Selectable means flag 1 and not yet marked done.
        if (detailData[base + 1] != 1 || detailData[base + 0] == 2) return false;
        return true;
    }

    private static int getSelectedFlag() {
        if (detailData == null) return 0;
        int base = detailIndex * 5;
        return detailData[base + 1];
    }

    private static int getOptionCount() {
        return optionCount;
    }

    private static int getUnreadCount() {
        return unseenOptionCount;
    }

    private static void selectItem(int index) {
        // detailIndex is set even when no options exist.
        detailIndex = index;
        int strBase = detailIndex * 2;
        if (detailStrings == null) return;
        String message = detailStrings[strBase + 0];
        selectedOptionText = fonts[2].wrapToString(message, 120);
        // descriptionLines becomes the number of wrapped lines. For example, three newlines give 4
        // lines.
        descriptionLines = 1;
        for (int i = 0; i < selectedOptionText.length(); i++) {
            if (selectedOptionText.charAt(i) == '\n') descriptionLines++;
        }
        int base = detailIndex * 5;
        // The first selection moves a row from new to seen, which counts it once in unseenOptionCount.
        if (detailData[base + 0] == 0) {
            detailData[base + 0] = 1;
            unseenOptionCount--;
        }
        scrollY = 0;
    }

    // Scrolls the wrapped option text, three lines being visible.
    private static boolean scrollOptionText(int key) {
        tickSparks();
        if (key == 1 || key == 8) {
            if (scrollY > 0) {
                scrollY--;
                startSpark(0);
                return true;
            }
        } else if (key == 2 || key == 14) {
            // With three lines visible, the scroll stops at descriptionLines - 3. Returns true only when
            // the position actually changed.
            if (scrollY < descriptionLines - 3) {
                scrollY++;
                startSpark(1);
                return true;
            }
        }
        return false;
    }


    // Draws the backdrop frame and, when the player's segment lies in a range, an interpolated overlay frame.
    private static void drawBackdrop(int x, int y) {
        sprites[113].drawGlyph(ScreenFlusher.graphics, captionLevel, x, y, 0);
        // Before the first lap the segment counts as 0.
        int segment = player.lap > 0 ? player.segment : 0;
        int offsetX = 0, offsetY = 0;
        if (colorRanges != null) {
            for (int index = 0; index < colorRanges.length; index += 2) {
                // Each range is a pair of ints: the first holds the start segment in its high 16
                // bits and the length in its low 16. Only the first range containing the segment
                // is used.
                int start = colorRanges[index + 0] >> 16;
                int length = colorRanges[index + 0] & 0xffff;
                if (segment >= (start + length) || segment < start)
                    continue;
                int packed = colorRanges[index + 1];
                // The top byte is shifted with sign extension, so fromX can be negative; the other
                // three bytes are always 0 to 255.
                int fromX = packed >> 24;
                int fromY = (packed >> 16) & 0xff;
                int toX = (packed >> 8) & 0xff;
                int toY = packed & 0xff;
                // A zero length never reaches this division, because no segment can satisfy start
                // <= segment < start. Example: start 10, length 20, segment 15 gives 25 percent,
                // and fromX 8 to toX 40 gives (8*75 + 40*25) / 100 = 16.
                int percent = ((segment - start) * 100) / length;
                offsetX = (fromX * (100 - percent) + toX * percent) / 100;
                offsetY = (fromY * (100 - percent) + toY * percent) / 100;
                break;
            }
            // The overlay is drawn only when both offsets are nonzero, so a range that
            // interpolates to 0 on either axis draws nothing.
            if (offsetX != 0 && offsetY != 0)
                sprites[113].drawGlyph(ScreenFlusher.graphics, 4, x + offsetX, y + offsetY, 0);
        }
    }

    // Resets the status bar to the given mode with a limit of 100.
    private static void initBar(int mode) {
        barFrame = 0;
        barMode = mode;
        barValue = 0;
        barTarget = 0;
        barLimit = ScreenFlusher.toFixed(100);
        barFrozen = true;
        barVisible = true;
        barLabel = null;
        barFrame = 0;
        statusFrameTimer = 0;
        statusFrameHeld = false;
    }

    // Configures the bar with a start value and a limit.
    private static void setupBar(int value, int limit) {
        initBar(1);
        barValue = ScreenFlusher.toFixed(value);
        barLimit = ScreenFlusher.toFixed(limit);
        // The step is proportional to the limit, so moving across the whole bar takes the same
        // number of updates whatever the limit. The step is applied once per call, not scaled by
        // delta.
        barStep = ScreenFlusher.fixedMul(barMax, barLimit) / 100;
        barTarget = barValue;
    }

    // Configures the bar as completely filled up to the given value.
    private static void setupBarFull(int value) {
        initBar(2);
        barValue = ScreenFlusher.toFixed(value);
        barLimit = ScreenFlusher.toFixed(value);
        barStep = ScreenFlusher.fixedMul(barMax, barLimit) / 100;
        barTarget = barValue;
    }

    // Moves the bar target by a delta, never below zero.
    private static void addBarValue(int delta) {
        barTarget += ScreenFlusher.toFixed(delta);
        if (barTarget < 0)
            barTarget = 0;
    }

    // Replaces the numeric label drawn on the bar.
    private static void setLabel(String label) {
        barLabel = label;
    }

    // Shows a status frame for a limited time.
    private static void setFrameLong(int frame) {
        statusFrame = frame;
        statusFrameTimer = 1000;
    }

    // Shows a status frame until it is replaced.
    private static void setFrameHold(int frame) {
        statusFrame = frame;
        statusFrameHeld = true;
    }

    // Moves the bar value toward its target and counts down the status frame timer.
    private static void updateBar(int delta) {
        switch (barMode) {
            case 0:
                // Mode 0 drains by the raw delta, and only once barFrozen has been cleared; initBar
                // sets barFrozen, so by default the value holds still.
                if (!barFrozen) {
                    barValue -= delta;
                    if (barValue < 0)
                        barValue = 0;
                }
                break;
            case 1:
            case 2:
                // Modes 1 and 2 move by a fixed barStep and clamp at the target, so they never
                // overshoot it.
                if (barTarget > barValue) {
                    barValue += barStep;
                    if (barValue >= barTarget)
                        barValue = barTarget;
                } else if (barTarget < barValue) {
                    barValue -= barStep;
                    if (barValue <= barTarget)
                        barValue = barTarget;
                }
                break;
        }
        if (statusFrameTimer > 0)
            statusFrameTimer -= delta;
    }

    // Draws the bar plate, its clipped fill, the status icon and the value label.
    private static void drawBar(int x, int y) {
        if (!barVisible)
            return;
        sprites[111].drawGlyph(ScreenFlusher.graphics, 6, x, y, 0);
        int clipX = ScreenFlusher.getClipX();
        int clipY = ScreenFlusher.getClipY();
        int clipWidth = ScreenFlusher.getClipWidth();
        int clipHeight = ScreenFlusher.getClipHeight();
        // The fill is 61 pixels at the limit, so half the limit gives 30. The previous clip is
        // restored afterwards so that later drawing is not cut off.
        ScreenFlusher.setClip(x + 24, y + 7, barValue * 61 / barLimit, 12);
        sprites[111].drawGlyph(ScreenFlusher.graphics, 7, x, y, 0);
        ScreenFlusher.setClip(clipX, clipY, clipWidth, clipHeight);
        int third = (barLimit / 3);
        int level;
        // The level icon has three steps by thirds of the limit; the value at the limit would give
        // 3 and is capped at 2.
        if ((level = barValue / third) > 2)
            level = 2;
        // While the timed frame runs, or a held frame is pending, the status frame replaces the
        // level icon. statusFrameHeld is cleared only by initBar.
        if (statusFrameTimer <= 0 && !statusFrameHeld)
            sprites[111].drawGlyph(ScreenFlusher.graphics, barFrame + level, x, y, 0);
        else
            sprites[111].drawGlyph(ScreenFlusher.graphics, statusFrame, x, y, 0);
        if (barLabel != null) {
            fonts[2].drawString(ScreenFlusher.graphics, barLabel, x + 24 + 61 - 7, y + 8, 24);
            return;
        }
        int shown = barValue;
        // Mode 2 starts full (setupBarFull) and shows what has been used, limit minus value,
        // rather than what is left.
        if (barMode == 2)
            shown = barLimit - barValue;
        String text = new StringBuffer().append("").append(ScreenFlusher.fromFixed(shown)).append("/")
                .append(ScreenFlusher.fromFixed(barLimit)).toString();
        fonts[2].drawString(ScreenFlusher.graphics, text, x + 24 + 61 - 7, y + 8, 24);
    }

    // Shows a message without closing the panel afterwards.
    private static void showText(String text, int delay, int kind) {
        showText(text, delay, kind, false);
    }

    // Shows a message of the given kind for the given delay, optionally toggling the panel with it.
    private static void showText(String text, int delay, int kind, boolean repeat) {
        // This must be set before the switch below, because the restart branch reads it to decide
        // whether to close the panel.
        textRepeat = repeat;
        if (textCursor == null) {
            textCursor = new Cursor(sprites[114], 0, 0);
            textCursor.setAnimation(0, 1);
        }
        switch (textState) {
            // A new message restarts the intro only if the previous one is leaving or gone. During
            // intro or hold the content is swapped without changing the phase.
            case 2:
            case 3:
                textState = 0;
                textCursor.setAnimation(0, 1);
                if (textRepeat)
                    setPanelOpen(false);
                break;
        }
        textDelay = delay;
        textKind = kind;
        switch (kind) {
            case 0:
                textContent = fonts[2].wrapToString(text, 160);
                return;
            case 1:
                textContent = text;
                return;
            case 2:
            case 3:
            case 4:
                textContent = text;
                short[] breaks;
                // If wrapText returns null, the previous textLineBreaks array is kept.
                if ((breaks = fonts[2].wrapText(text, 160)) != null) {
                    textLineBreaks = new short[breaks.length];
                    for (int index = 0; index < breaks.length; index++)
                        textLineBreaks[index] = breaks[index];
                }
                textFirstLine = 0;
                break;
        }
    }

    // Drops the message and its frame.
    private static void clearText() {
        // With the cursor dropped, the next showText builds a new one and starts from its intro
        // animation.
        textCursor = null;
        textContent = null;
    }

    // Starts the message exit and optionally opens the panel.
    private static void startTextExit(boolean openPanel) {
        textCursor.setAnimation(2, 1);
        textState = 2;
        textDelay = 0;
        if (openPanel)
            setPanelOpen(true);
    }

    // Advances the message intro, hold and exit.
    private static void updateText(int delta) {
        if (textState == 3 || textContent == null || textCursor == null)
            return;
        switch (textState) {
            case 0:
                textCursor.update(delta);
                if (textCursor.isDone()) {
                    textCursor.setAnimation(1, 1);
                    textState = 1;
                }
                break;
            case 1:
                // A delay of -1 holds the message until startTextExit is called.
                if (textDelay == -1)
                    return;
                textDelay -= delta;
                // The exit starts once the delay drops below zero, so a delay of 0 exits on the
                // first update with a positive delta.
                if (textDelay < 0) {
                    textCursor.setAnimation(2, 1);
                    textState = 2;
                    textDelay = 0;
                    if (textRepeat)
                        setPanelOpen(true);
                }
                break;
            case 2:
                textCursor.update(delta);
                if (textCursor.isDone())
                    textState = 3;
                break;
        }
    }

    // Draws the message frame and, while it is held, its text.
    private static void drawText(int x, int y) {
        if (textState == 3 || textContent == null || textCursor == null)
            return;
        textCursor.setPosition(x, y);
        textCursor.draw();
        // The frame is drawn in every visible state, but the text only while the message is held
        // (state 1).
        if (textState != 1)
            return;
        switch (textKind) {
            case 0:
                fonts[2].drawString(ScreenFlusher.graphics, textContent, x + 4, y + 4, 20);
                break;
            case 1:
                fonts[2].drawString(ScreenFlusher.graphics, textContent, x + 95, y + 14, 3);
                break;
            case 2:
            case 3:
            case 4:
                fonts[2].drawWrapped(ScreenFlusher.graphics, textContent, textLineBreaks, x + 4, y + 4, textFirstLine, 2, 20);
                break;
        }
    }

    // Switches the phase banner state; states 0 and 2 start a 500 ms wipe.
    private static void setPhaseBannerState(int state) {
        switch (state) {
            case 0:
            case 2:
                phaseWipeTimer = 500;
                break;
        }
        phaseState = state;
    }

    // Hides the phase banner.
    private static void resetPhase() {
        setPhaseBannerState(3);
        phaseDistance = 0;
    }

    // Looks up the phase ahead of the player and advances the banner states.
    private static void updatePhaseBanner(int delta) {
        // phaseDistance ends as the farthest offset within 15 segments ahead at which findLinkAByFrom
        // returns anything other than -1, or 0 when there is none. drawPhaseBanner shows it times 10.
        phaseDistance = 0;
        for (int ahead = 0; ahead < 15; ahead++) {
            if (findLinkAByFrom(player.segment + ahead) != -1)
                phaseDistance = ahead;
        }
        switch (phaseState) {
            case 0:
                phaseWipeTimer -= delta;
                if (phaseWipeTimer <= 0) {
                    setPhaseBannerState(1);
                    return;
                }
                break;
            case 1:
                if (phaseDistance <= 0) {
                    setPhaseBannerState(2);
                    return;
                }
                // updatePulse runs on every update while something lies ahead.
                updatePulse();
                return;
            case 2:
                phaseWipeTimer -= delta;
                if (phaseWipeTimer <= 0) {
                    setPhaseBannerState(3);
                    return;
                }
                break;
            case 3:
                if (phaseDistance > 0)
                    setPhaseBannerState(0);
                break;
        }
    }

    // Draws the white banner lines up to the given width, with two short lines from the right edge.
    private static void drawSeparators(int width, int y) {
        ScreenFlusher.setColor(0xffffff);
        ScreenFlusher.drawLine(0, y + 3, width, y + 3);
        ScreenFlusher.drawLine(0, y + 7, width, y + 7);
        ScreenFlusher.drawLine(0, y + 11, width, y + 11);
        int screenWidth;
        int left;
        // The two short lines grow in from the right edge, so the wipe closes in from both sides.
        ScreenFlusher.drawLine(left = (screenWidth = ScreenFlusher.screenWidth()) - width, y + 5, screenWidth, y + 5);
        ScreenFlusher.drawLine(left, y + 9, screenWidth, y + 9);
    }

    // Draws the phase banner wipe, caption, distance and pulse indicators.
    private static void drawPhaseBanner(int y) {
        switch (phaseState) {
            case 0:
                // Wipe width grows over the 500 ms. Example: with 125 ms left on a 240-pixel
                // screen, the width is 180.
                drawSeparators(((500 - phaseWipeTimer) * ScreenFlusher.screenWidth()) / 500, y);
                break;
            case 1:
                drawSeparators(ScreenFlusher.screenWidth(), y);
                fonts[1].drawString(ScreenFlusher.graphics, ScreenFlusher.getText(25), ScreenFlusher.screenWidth() >> 1, y + 2,
                        17);
                formatSpeed(phaseDistance * 10, true, false);
                fonts[1].drawString(ScreenFlusher.graphics, textBuffer.toString(), ScreenFlusher.screenWidth() >> 1, y + 18,
                        17);
                drawPulse(42, y + 0, 2, true);
                drawPulse(190, y + 0, 5, false);
                break;
            case 2:
                drawSeparators((phaseWipeTimer * ScreenFlusher.screenWidth()) / 500, y);
                break;
        }
    }

    // Draws the lap plate with the current lap out of the lap count.
    private static void drawCounter(int x, int y) {
        int lap = player.lap;
        // Lap 0, before the start, shows as 1, and laps beyond lapTotal are capped to it.
        if (lap == 0)
            lap = 1;
        else if (player.lap > lapTotal)
            lap = lapTotal;
        sprites[110].getFrameBoundsHeight(3);
        sprites[110].drawGlyph(ScreenFlusher.graphics, 3, x, y, 0);
        hudFont.drawString(ScreenFlusher.graphics, ScreenFlusher.getText(33), x + 34, y + 35, 24);
        hudFont.drawString(ScreenFlusher.graphics, new StringBuffer().append("").append(lap).append(" / ").append(lapTotal)
                .toString(), x + 57, y + 35, 17);
    }

    // Sets up the panel with a kind and frame and picks the caption from the current direction.
    private static void openPanel(int kind, int frame, boolean open) {
        panelKind = kind;
        panelFrame = frame;
        panelOpen = open;
        // State 2 is idle; the transition animation is drawn only while panelState is not 2.
        panelState = 2;
        panelAnim = new Cursor(sprites[117], 0, 0);
        // Only kind 1 sets a caption, and only for directions 0, 1, 7 and 8; other directions
        // leave the caption unchanged.
        if (kind == 1)
            switch (trackId) {
                case 0:
                    setCaptionLevel(0);
                    break;
                case 1:
                    setCaptionLevel(1);
                    break;
                case 7:
                    setCaptionLevel(2);
                    break;
                case 8:
                    setCaptionLevel(3);
                    break;
            }
    }

    // Draws the open panel content or the closed frame, then any running transition.
    private static void drawPanel(int x, int y) {
        if (panelOpen)
            switch (panelKind) {
                case 0:
                    drawTrackMap(x, y, 41, 41);
                    break;
                case 1:
                    drawBackdrop(x, y);
                    break;
            }
        else
            sprites[105].drawGlyph(ScreenFlusher.graphics, panelFrame, x, y, 0);
        if (panelState != 2) {
            panelAnim.setPosition(x, y);
            panelAnim.draw();
        }
    }

    // Runs the panel transition, flipping the open state between its halves.
    private static void animatePanel(int delta) {
        if (panelAnim.isDone()) {
            switch (panelState) {
                case 0:
                    panelState = 1;
                    // panelOpen flips only between the two halves of the animation, so the content
                    // changes while it is hidden.
                    panelOpen = !panelOpen;
                    panelAnim.setAnimation(1, 1);
                    break;
                case 1:
                    panelState = 2;
                    break;
            }
            return;
        }
        panelAnim.update(delta);
    }

    // Starts a transition if the requested open state differs.
    private static void setPanelOpen(boolean open) {
        // This compares against panelOpen, which does not flip until halfway, so a second call
        // before then restarts the first half. panelAnim must already have been made by openPanel.
        if (open != panelOpen) {
            panelState = 0;
            panelAnim.setAnimation(2, 1);
        }
    }

    // Sets the rolling value and its target at once.
    private static void setScore(int value) {
        scoreShown = value;
        scoreTarget = scoreShown;
    }

    // Moves the rolling target by a delta and restarts the roll.
    private static void addScore(int delta) {
        scoreRollStart = scoreShown;
        scoreTarget += delta;
        if (scoreTarget < 0)
            scoreTarget = 0;
        scoreRollElapsed = 0;
        scoreRising = delta > 0;
    }

    // Rolls the shown value toward its target over 1200 ms.
    private static void animateScore(int delta) {
        if (scoreShown == scoreTarget) {
            scoreShown = scoreTarget;
            return;
        }
        scoreRollElapsed += delta;
        // Linear roll over 1200 ms from scoreRollStart. Example: rolling from 100 to 400, 600 ms in,
        // gives 250.
        scoreShown = scoreRollStart + (((scoreTarget - scoreRollStart) * scoreRollElapsed) / 1200);
        // scoreRising records the direction of the last addScore, so the clamp stops the roll at the
        // target from either side.
        if (scoreRising) {
            if (scoreShown > scoreTarget) {
                scoreShown = scoreTarget;
                return;
            }
        } else if (scoreShown < scoreTarget)
            scoreShown = scoreTarget;
    }

    // Draws the rolling value.
    private static void drawScore(int x, int y) {
        formatCount(scoreShown);
        fonts[3].drawString(ScreenFlusher.graphics, textBuffer.toString(), x, y, 24);
    }

    // Shows a caption for the given time.
    private static void startRaceCaption(int index, int wait) {
        noticeTextId = index;
        noticeTimeLeft = wait;
        noticeCloseFrame = 0;
    }

    // Draws the caption while its time lasts, then plays out the closing animation.
    private static void drawRaceCaption(int y, int style) {
        if (noticeTextId == -1)
            return;
        // After the wait, style 0 plays the closing animation one frame per draw call rather than
        // by time; other styles end at once.
        if (noticeTimeLeft <= 0) {
            if (style == 0) {
                int frames = sprites[107].getAnimFrameCount(0);
                sprites[107].drawAnimFrame(ScreenFlusher.graphics, 0, noticeCloseFrame++, Layout.bannerX, y, 0);
                if (noticeCloseFrame < frames)
                    return;
            }
            noticeTextId = -1;
            return;
        }
        if (style == 0)
            sprites[107].drawGlyph(ScreenFlusher.graphics, 0, Layout.bannerX, y, 0);
        else if (style == 1) {
            ScreenFlusher.setColor(0xffffff);
            ScreenFlusher.fillRect(Layout.boxX, y, Layout.boxWidth, 24);
            ScreenFlusher.setColor(0x287090);
            ScreenFlusher.fillRect(Layout.boxX + 1, y + 1, Layout.boxWidth - 2, 22);
            sprites[98].drawGlyph(ScreenFlusher.graphics, 2, Layout.iconX, y + 5, 0);
        }
        fonts[1].drawString(ScreenFlusher.graphics, ScreenFlusher.getText(noticeTextId), Layout.captionX, y + 6, 17);
        // The caption time counts down here, in drawing, by tickTime rather than by an update
        // delta.
        noticeTimeLeft -= tickTime;
    }

    // Draws up to three ranking rows, highlighting the player's row.
    private static void drawRanking(int x, int y) {
        // At most three rows. Each row needs a car holding that rank, because findCarByRank returns
        // null otherwise.
        int rows = ScreenFlusher.min(3, carList.length);
        for (int rank = 0; rank < rows; rank++) {
            Entity car;
            int rowHeight;
            // The player's row uses frame 1 and is shifted 7 pixels left. Text is centred
            // vertically in each row.
            if ((car = findCarByRank(rank)) == player) {
                sprites[110].drawGlyph(ScreenFlusher.graphics, 1, x - 7, y, 0);
                rowHeight = sprites[110].getFrameBoundsHeight(1);
                hudFont.drawString(ScreenFlusher.graphics, new StringBuffer().append("").append(rank + 1).toString(),
                        x - 7 + 7, y + ((rowHeight - fonts[2].lineHeight) >> 1) + 1, 17);
            } else {
                sprites[110].drawGlyph(ScreenFlusher.graphics, 0, x, y, 0);
                rowHeight = sprites[110].getFrameBoundsHeight(0);
                hudFont.drawString(ScreenFlusher.graphics, new StringBuffer().append("").append(rank + 1).toString(), x + 7,
                        y + ((rowHeight - fonts[2].lineHeight) >> 1) + 1, 17);
            }
            hudFont.drawString(ScreenFlusher.graphics, car.name, x - 7 + 20, y + ((rowHeight - fonts[2].lineHeight) >> 1) + 1, 20);
            y += rowHeight;
        }
    }

    // Finds the car holding the given rank.
    private static Entity findCarByRank(int rank) {
        for (int index = 0; index < carList.length; index++)
            if (carList[index].rank == rank)
                return carList[index];
        return null;
    }

    // Creates the looping indicator shown at full speed.
    private static void createArrow() {
        arrowAnim = new Cursor(sprites[108], 0, 0);
        arrowAnim.setAnimation(0, -1);
    }

    // Removes the full-speed indicator.
    private static void clearArrow() {
        arrowAnim = null;
    }

    // Computes the needle angle from the speed within the current gear and eases it.
    private static void updateNeedle(int delta) {
        trackWidth = Layout.needleStart;
        int gear;
        // Gear 0 is mapped to gear 1, so gearSpeeds[gear - 2] is read only when gear is at least
        // 2.
        if ((gear = player.gear) < 1)
            gear = 1;
        int low = player.gearSpeeds[gear - 1];
        int high = player.gearSpeeds[gear];
        if (gear > 1)
            low -= (low - player.gearSpeeds[gear - 2]) / 2;
        int offset;
        if ((offset = ((player.speed - low) * (Layout.needleEnd - Layout.needleStart)) / (high - low)) > (Layout.needleEnd - Layout.needleStart))
            offset = (Layout.needleEnd - Layout.needleStart);
        else if (offset < 0)
            offset = 0;
        trackWidth += offset;
        // Eases from the angle drawn last frame; trackHeight is only updated in drawGauge, so
        // this must run before the gauge is drawn.
        trackWidth = lerpClamped(trackHeight, trackWidth, delta * 5);
        if (isBarFull())
            arrowAnim.update(ScreenFlusher.frameDelta);
    }

    // Draws the speedometer: gear, three-digit speed and needle.
    private static void drawGauge(int x, int y) {
        int speed;
        if ((speed = toDisplaySpeed(player.speed)) < 0)
            speed = 0;
        sprites[108].drawGlyph(ScreenFlusher.graphics, 0, x, y, 0);
        sprites[108].drawGlyph(ScreenFlusher.graphics, 1 + player.gear, x + 31, y + 17, 0);
        // Example: 157 gives 1, 5, 7. 105 still draws its zero tens digit, and 7 draws the ones
        // digit only. The digit frames start at 9.
        int hundreds = speed / 100;
        int tens = (speed - hundreds * 100) / 10;
        int ones = speed % 10;
        if (hundreds > 0) {
            if (isBarFull()) {
                arrowAnim.setPosition(x + 34, y + 38);
                arrowAnim.draw();
            }
            sprites[108].drawGlyph(ScreenFlusher.graphics, 9 + hundreds, x + 37, y + 41, 0);
        }
        if ((tens > 0) || (hundreds > 0))
            sprites[108].drawGlyph(ScreenFlusher.graphics, 9 + tens, x + 41, y + 41, 0);
        sprites[108].drawGlyph(ScreenFlusher.graphics, 9 + ones, x + 45, y + 41, 0);
        int tipX = 30 + ScreenFlusher.fromFixed(ScreenFlusher.cos(trackWidth) * 20);
        int tipY = 29 + ScreenFlusher.fromFixed(ScreenFlusher.sin(trackWidth) * 20);
        ScreenFlusher.setColor(0x000000);
        // The two black lines are offset by 2 pixels to form a shadow. The four red lines that
        // follow cover a 2x2 pivot, which makes the needle 2 pixels thick.
        ScreenFlusher.drawLine(x + 30, y + 29 + 2, x + tipX, y + tipY);
        ScreenFlusher.drawLine(x + 30 + 2, y + 29, x + tipX, y + tipY);
        ScreenFlusher.setColor(0x921e00);
        ScreenFlusher.drawLine(x + 30, y + 29, x + tipX, y + tipY);
        ScreenFlusher.drawLine(x + 30, y + 29 + 1, x + tipX, y + tipY);
        ScreenFlusher.drawLine(x + 30 + 1, y + 29, x + tipX, y + tipY);
        ScreenFlusher.drawLine(x + 30 + 1, y + 29 + 1, x + tipX, y + tipY);
        trackHeight = trackWidth;
    }

    // Configures the slider frame and its visible range, then starts its label.
    private static void initSlider(int label, int id, int min, int max) {
        sliderMin = min;
        sliderMax = max;
        sliderId = id;
        sliderWidth = 38;
        sliderHeight = sprites[112].getFrameBoundsHeight(sliderId);
        sliderTextY = (sliderHeight - fonts[2].lineHeight) >> 1;
        resetTicker();
        startTicker(label);
    }

    // Advances the slider label.
    private static void updateSlider(int delta) {
        scrollTicker(delta);
    }

    // Draws the slider with its clipped label when the value is inside its range.
    private static void drawSlider(int x, int y, int value) {
        // The slider is hidden outside sliderMin to sliderMax, and also when the range is empty.
        if (value > sliderMax || value < sliderMin || sliderMin == sliderMax)
            return;
        sprites[112].drawGlyph(ScreenFlusher.graphics, sliderId, x, y, 0);
        int clipX = ScreenFlusher.getClipX();
        int clipY = ScreenFlusher.getClipY();
        int clipWidth = ScreenFlusher.getClipWidth();
        int clipHeight = ScreenFlusher.getClipHeight();
        ScreenFlusher.setClip(x, y, sliderWidth, sliderHeight);
        // The label starts at the right edge and is clipped to the 38-pixel window. Frame sliderId
        // + 1 is then drawn over it as a cover.
        drawTicker(x + sliderWidth, y + sliderTextY);
        ScreenFlusher.setClip(clipX, clipY, clipWidth, clipHeight);
        sprites[112].drawGlyph(ScreenFlusher.graphics, sliderId + 1, x, y, 0);
    }

    // Counts down how long the last lap time stays up and toggles its blink.
    private static void updateTimer(int delta) {
        if (lapTimeShowTime <= 0)
            return;
        lapTimeShowTime -= delta;
        // The blink toggles every blinkInterval only while the lap time is up, and freezes in its
        // last state afterwards.
        if (lapTimeBlinkTimer > 0) {
            lapTimeBlinkTimer -= delta;
            return;
        }
        lapTimeBlinkOn = !lapTimeBlinkOn;
        lapTimeBlinkTimer = Layout.blinkInterval;
    }

    // Draws the time plate: remaining or total time, lap time and the second time line.
    private static void drawStatus(int x, int y) {
        sprites[110].drawGlyph(ScreenFlusher.graphics, 2, x, y, 0);
        hudFont.drawString(ScreenFlusher.graphics, ScreenFlusher.getText(31), x + 34, y + 3, 24);
        if (lapTimeShowTime > 0) {
            // formatTime writes into the shared textBuffer, so each result must be drawn before
            // the next formatTime call.
            formatTime(getPrevPrevLapTime(), true, true, false);
            if (lapTimeBlinkOn)
                hudFont.drawString(ScreenFlusher.graphics, new StringBuffer().append("").append(textBuffer).toString(),
                        x + 57, y + 3, 17);
            if (player.lap > 1) {
                // Palette 2 colours the elapsed time, and frame 5 replaces frame 4 once it reaches
                // toSeconds(60000). The palette is reset afterwards so later strings are not
                // tinted.
                hudFont.setPalette(2);
                if (lapTimeDelta >= toSeconds(60000))
                    sprites[110].drawGlyph(ScreenFlusher.graphics, 5, x, y, 0);
                else
                    sprites[110].drawGlyph(ScreenFlusher.graphics, 4, x, y, 0);
                formatTime(lapTimeDelta, false, true, true);
                hudFont.drawString(ScreenFlusher.graphics, new StringBuffer().append("").append(textBuffer).toString(),
                        x - 4, y + 3, 24);
                hudFont.setPalette(0);
            }
        } else {
            formatTime(getPrevLapTime(), true, true, false);
            hudFont.drawString(ScreenFlusher.graphics, new StringBuffer().append("").append(textBuffer).toString(), x + 57,
                    y + 3, 17);
        }
        formatTime(targetLapTime, true, true, false);
        hudFont.drawString(ScreenFlusher.graphics, ScreenFlusher.getText(32), x + 34, y + 19, 24);
        hudFont.drawString(ScreenFlusher.graphics, new StringBuffer().append("").append(textBuffer).toString(), x + 57,
                y + 19, 17);
    }

    // Draws the plate with the last and best speed values.
    private static void drawStats(int x, int y) {
        sprites[110].drawGlyph(ScreenFlusher.graphics, 2, x, y, 0);
        hudFont.drawString(ScreenFlusher.graphics, ScreenFlusher.getText(35), x + 48, y + 3, 24);
        hudFont.drawString(ScreenFlusher.graphics, new StringBuffer().append("").append(toDisplaySpeed(topSpeedReached)).toString(),
                x + 50, y + 3, 20);
        hudFont.drawString(ScreenFlusher.graphics, ScreenFlusher.getText(36), x + 48, y + 19, 24);
        hudFont.drawString(ScreenFlusher.graphics, new StringBuffer().append("").append(toDisplaySpeed(targetTopSpeed)).toString(),
                x + 50, y + 19, 20);
    }

    FontBank(Object first, Object second) {
        super(first, second);
        int ids[] = { 332, 333 };
        resetScreenState();
        // This is set after resetScreenState so that the reset does not overwrite it.
        currentScreen = 1;
    }

    // Runs one frame; on failure paints the exception text on a black screen.
    final void render() throws Exception {
        Object state = null;
        // The whole frame, update included, is skipped while Entity.isBusy() reports busy.
        if (Entity.isBusy())
            return;
        try {
            update();
            return;
        } catch (Exception e) {
            ScreenFlusher.setColor(0x000000);
            ScreenFlusher.fillRect(0, 0, ScreenFlusher.screenWidth(), ScreenFlusher.getCanvas().getHeight());
            ScreenFlusher.setColor(0xffffff);
            ScreenFlusher.drawString(e.toString(), 0, 0, 20);
            e.printStackTrace();
            return;
        }
    }


	/**
	 * Phase 1 ignores input until the cursor is ready and forces a redraw meanwhile. Any key event
	 * resets the selection to the first item.
	 */
	private static void leaveRaceConfirmScreen(int phase) throws Exception
	{
		if (phase == 0)
		{
			setHeaderText(8, 15, yesNoItems);
			setMessages(21, 19);
		}

		if (phase == 1)
		{
			if (ScreenFlusher.fullRepaint)
				menuCursor = 0;

			if (!updateCursor())
			{
				needsRedraw = true;
				return;
			}

			int action = ScreenFlusher.readKey();
			// Actions 18, 5 and 11 confirm the highlighted item and 19 goes back. Any other action
			// is ignored.
			if (action != 18 && action != 5 && action != 11)
			{
				if (action == 19)
					setPendingIndex(24);
			}
			else if ((menuItems[menuCursor] & 0xfffffff) == 17)
				setPendingIndex(24);
			else if ((menuItems[menuCursor] & 0xfffffff) == 18)
			{
				// setLoadTarget is always called before setPendingIndex, so the pending pair is in
				// place when the switch happens.
				setLoadTarget(4, 16);
				setPendingIndex(12);
				pauseActive = false;
			}
		}

		if (phase == 2)
		{
			if (needsRedraw | ScreenFlusher.fullRepaint)
				updateScreen();

			drawMenuScreen();
		}
	}

	private static void championshipConfirmScreen(int phase) throws Exception
	{
		if (phase == 0)
		{
			setHeaderText(102, 103, confirmItems);
			setMessages(2, 1);
		}

		if (phase == 1)
		{
			if (ScreenFlusher.fullRepaint)
				menuCursor = 0;

			if (!updateCursor())
			{
				needsRedraw = true;
				return;
			}

			int action = ScreenFlusher.readKey();
			if (action != 18 && action != 5 && action != 11)
			{
				if (action == 19)
					setPendingIndex(34);
			}
			else if ((menuItems[menuCursor] & 0xfffffff) == 7)
				setPendingIndex(34);
			else if ((menuItems[menuCursor] & 0xfffffff) == 6)
			{
				// Quitting is only carried out when flag 6 is not unlocked and at most one is
				// active; otherwise this goes to screen 37.
				if (!hasAchievement(6) && countUnlocked() <= 1)
				{
					selectFirstUnlockedItem();
					playTrack(8);
					int target;
					// On the final level the level is completed before leaving (target 44). Any
					// other level goes to 39.
					if (lastSelected == trackId)
					{
						prepareMatch(trackId, false);
						target = 44;
					}
					else
						target = 39;

					setLoadTarget(2, target);
					setPendingIndex(12);
				}
				else
					setPendingIndex(37);
			}
		}

		if (phase == 2 && (needsRedraw | ScreenFlusher.fullRepaint))
		{
			drawMenuPanel();
			drawMenuScreen();
		}
	}

	private static void runSplashScreen(int phase) throws Exception
	{
		if (phase == 0)
		{
			// The splash sprite loads from archive "/7". Its frame count caps the animation index
			// when painting.
			ScreenFlusher.openPack("/7");
			sprites[0] = createSprite(0, 1, 255, true, true);
			splashFrameCount = sprites[0].getAnimFrameCount(0);
			ScreenFlusher.closePack();
			needsRedraw = true;
			fontLoaded = false;
			ScreenFlusher.loadStrings("/1", 0, 1);
			splashCursor = new Cursor(sprites[0], 0, 0);
			splashCursor.setAnimation(0, -1);
		}

		if (phase == 1)
		{
			int action = ScreenFlusher.readKey();
			if (ScreenFlusher.fullRepaint)
				soundEnabled = false;

			// Waiting for the sound choice: back turns music off, select starts it.
			if (introTick == introFrames + 1)
			{
				if (action == 19)
				{
					soundEnabled = false;
					needsRedraw = true;
					if (musicPlayer != null)
					{
						// musicPlayer is cleared even if close throws, so later code never touches a
						// half-closed player.
						try
						{
							musicPlayer.close();
							musicPlayer = null;
						}
						catch (Exception e)
						{
							musicPlayer = null;
						}
					}
					introTick++;
				}

				if (action == 18)
				{
					soundEnabled = true;
					needsRedraw = true;
					if (musicPlayer != null)
					{
						try
						{
							musicPlayer.start();
						}
						catch (Exception e)
						{
							musicPlayer = null;
						}
					}
					introTick++;
				}
			}

			// The check runs every update, so introTick reaching 40 leaves the splash whatever
			// stage it is in.
			if (introTick >= 40)
				setPendingIndex(5);

			// This runs at most once, guarded by fontLoaded, and only when no redraw is pending.
			if (!needsRedraw && !fontLoaded)
			{
				ScreenFlusher.openPack("/4");
				mainFont = createSprite(2, 7, 255, true, true);
				short[] glyphs = (short[])ScreenFlusher.readObject(6);
				mainFont.setGlyphMap(glyphs);
				ScreenFlusher.closePack();
				// This runs before fonts[2] is set, so loadSplashResources still sees the old
				// fonts[2] and may load its own copy of the font.
				loadSplashResources();
				fonts[2] = mainFont;
				fontLoaded = true;
			}
		}

		if (phase == 2)
		{
			ScreenFlusher.graphics.setColor(0);
			// The fill covers a fixed 240 by 320 area, not the reported screen size.
			ScreenFlusher.graphics.fillRect(0, 0, Renderable.SCREEN_WIDTH, 320);
			if (introTick <= introFrames)
			{
				sprites[0].drawGlyph(ScreenFlusher.graphics, 0, ScreenFlusher.screenWidth() >> 1, ScreenFlusher.screenHeight() / 3, 0);
				introTick++;
				try
				{
					// Each logo frame stalls the paint for 80 ms; this is what sets the pace of
					// the logo.
					Thread.sleep(80L);
				}
				catch (InterruptedException e)
				{
				}
			}
			else if (introTick == introFrames + 1)
			{
				sprites[0].drawGlyph(ScreenFlusher.graphics, 0, ScreenFlusher.screenWidth() >> 1, ScreenFlusher.screenHeight() / 3, 0);
				sprites[0].drawGlyph(ScreenFlusher.graphics, 1, ScreenFlusher.screenWidth() >> 1, ScreenFlusher.screenHeight() - 24, 0);
			}
			else if (introTick >= introFrames + 2)
			{
				// The frame index is held at the last frame once splashFrame passes
				// splashFrameCount.
				sprites[0].drawAnimFrame(ScreenFlusher.graphics, 0, splashFrame < splashFrameCount ? splashFrame : splashFrameCount - 1, ScreenFlusher.screenWidth() >> 1, ScreenFlusher.screenHeight() >> 1, 0);
				splashFrame++;
				introTick++;
				// The frame after the sound choice is painted: the fonts may load now.
				needsRedraw = false;
			}
		}

		if (phase == 3)
		{
			splashCursor = null;
			releaseSprite(0);
		}
	}

	private static void runExitScreen(int phase) throws Exception
	{
		if (phase == 0)
			setMessages(-1, -1);

		if (phase == 2)
			openPendingUrl();

		if (phase == 3)
			lastImage = null;
	}

	private static void openPendingUrl()
	{
		if (pendingUrl != null && pendingUrl.length() > 0)
		{
			try
			{
				String url = pendingUrl;
				// pendingUrl is cleared before opening, so repeated paints cannot reopen it. The
				// app exits whether or not opening succeeds.
				pendingUrl = null;
				ScreenFlusher.openUrl(url);
				ScreenFlusher.exitApp();
				return;
			}
			catch (Exception e)
			{
				ScreenFlusher.exitApp();
				return;
			}
		}
	}

	private static void runLastScreen(int phase) throws Exception
	{
		if (phase == 0)
			setMessages(-1, -1);

		if (phase == 1)
		{
			int action = ScreenFlusher.readKey();
			if (action == 19)
				setPendingIndex(-1);
			else if (action == 18)
				setPendingIndex(48);
		}

		if (phase == 2)
			drawLastImage();
	}

	private static void drawLastImage()
	{
		// The image is loaded lazily; a failed load leaves it null and is retried on every paint.
		if (lastImage == null)
		{
			try
			{
				lastImage = Image.createImage("/last");
			}
			catch (Exception e)
			{
			}
		}

		ScreenFlusher.graphics.setColor(0);
		// Only the top-left quarter (half width, half height) is cleared before drawing.
		ScreenFlusher.graphics.fillRect(0, 0, ScreenFlusher.screenWidth() >> 1, ScreenFlusher.screenHeight() >> 1);
		ScreenFlusher.graphics.drawImage(lastImage, 0, 0, 0);
	}

	private static void runResumeScreen(int phase) throws Exception
	{
		if (phase == 0)
		{
			if (!roundStarted)
				setupRound();

			setMessages(-1, 23);
			pauseActive = false;
			if (!isChannelPlaying(0) && !raceOver)
				startTone(0, resumeIndex, true);
		}

		if (phase == 1)
			updateRace();

		if (phase == 2)
			updateScreen();
	}

	private static void runRetryScreen(int phase) throws Exception
	{
		if (phase == 0)
		{
			if (!roundStarted)
				setupRound();

			setMessages(-1, 24);
			// Place the camera a fixed distance behind the player, wrapping to the previous segment.
			cameraSegment = player.segment;
			cameraZ = player.segmentProgress - cameraDistance;
			if (cameraZ < 0)
			{
				cameraZ += 1024;
				cameraSegment--;
				if (cameraSegment < 0)
					cameraSegment += cycleLength;
			}

			cameraCurve = 0;
			carDrawZ = player.worldZ;
			Entity.wheelTravel = 0;
			horizonBase = FrameClock.horizonLineY;
			focalLength = 200;
			eyeHeight = 204;
			cameraDistance = 450;
			pauseActive = false;
			// The text setup is skipped when previousScreen is already 24.
			if (previousScreen != 24)
			{
				savedHudElements = hudElements;
				hudElements = 36;
				setHudStage(2);
				if (hintText != null)
				{
					dialogStep = 0;
					textState = 3;
					showText(hintText, -1, 2, true);
				}
				else
				{
					dialogStep = 2;
					textState = 3;
					showText(followUpText, -1, 3, true);
				}
			}
		}

		if (phase == 1)
		{
			int action = ScreenFlusher.readKey();
			updateText(toSeconds(ScreenFlusher.frameDelta));
			switch (dialogStep)
			{
				case 0:
					if (textState == 1 && (action == 18 || action == 5 || action == 11))
					{
						// Text advances two glyph lines per press and ends once the next step
						// would reach textLineBreaks[0]. With a count of 5 it goes 0, 2, 4, then ends.
						if (textFirstLine + 2 < textLineBreaks[0])
							textFirstLine = textFirstLine + 2;
						else
						{
							dialogStep = 1;
							startTextExit(false);
						}
					}
					break;

				case 1:
					// Stage 1 waits for textState 3, the closed text, before opening the
					// follow-up.
					if (textState == 3)
					{
						textState = 3;
						showText(followUpText, -1, 3, true);
						dialogStep = 2;
					}
					break;

				case 2:
					if (textState == 1 && (action == 18 || action == 5 || action == 11))
					{
						if (textFirstLine + 2 < textLineBreaks[0])
							textFirstLine = textFirstLine + 2;
						else
						{
							dialogStep = 3;
							startTextExit(true);
						}
					}
					break;

				case 3:
					if (textState == 3)
					{
						setPendingIndex(40);
						setHudStage(0);
						hudElements = savedHudElements;
					}
					break;

				default:
					break;
			}
		}

		if (phase == 2)
			drawScrollScreen();
	}

	private static void drawScrollScreen()
	{
		updateHeading();
		updateScreen();
	}

	private static void runResultScreen(int phase) throws Exception
	{
		if (phase == 0)
		{
			setMessages(-1, 22);
			modeMessage = buildModeMessage();
			hudElements = 0;
			// The mode becomes 0x24 (36), the same value the hint and scroll screens use.
			hudElements |= 0x24;
			skipMatchSpeech = true;
			textState = 3;
			showText(modeMessage, -1, 2, true);
			dialogStep = 0;
			raceOver = false;
		}

		if (phase == 1)
		{
			int action = ScreenFlusher.readKey();
			updateText(toSeconds(ScreenFlusher.frameDelta));

			switch (dialogStep)
			{
				case 0:
					// Only 5 and 11 page the text here. Action 18 is handled below and skips
					// straight to stage 1 unless pauseActive is set.
					if (textState == 1 && (action == 5 || action == 11))
					{
						if (textFirstLine + 2 < textLineBreaks[0])
							textFirstLine = textFirstLine + 2;
						else
						{
							dialogStep = 1;
							startTextExit(false);
							setMessages(-1, -1);
						}
					}
					break;
				case 1:
					if (textState == 3)
					{
						hudElements = 0;
						if (isIntroStage())
						{
							if (playerWon)
							{
								// The first win saves and goes to 44. From the second win on, it
								// goes to 27 instead.
								introStep++;
								if (introStep < 2)
								{
									saveState();
									prepareNextMatch();
									setLoadTarget(8, 44);
									setPendingIndex(12);
									break;
								}
								setLoadTarget(4, 27);
								setPendingIndex(12);
								break;
							}
							setPendingIndex(46);
						}
						else
						{
							setLoadTarget(4, 27);
							setPendingIndex(12);
						}
					}
					break;
				default:
					break;
			}

			if (action == 18 && !pauseActive && dialogStep != 1)
			{
				dialogStep = 1;
				startTextExit(false);
				setMessages(-1, -1);
			}
		}

		if (phase == 2)
			updateScreen();
	}

	private static void runContinueScreen(int phase) throws Exception
	{
		if (phase == 0)
		{
			setHeaderText(53, 16, yesNoItems);
			setMessages(-1, 19);
			skipMatchSpeech = false;
		}

		if (phase == 1)
		{
			if (ScreenFlusher.fullRepaint)
				menuCursor = 0;

			if (!updateCursor())
			{
				needsRedraw = true;
				return;
			}

			int action = ScreenFlusher.readKey();
			if (action == 18 || action == 5 || action == 11)
			{
				if ((menuItems[menuCursor] & 0xfffffff) == 17)
				{
					setLoadTarget(4, 27);
					setPendingIndex(12);
				}
				else if ((menuItems[menuCursor] & 0xfffffff) == 18)
				{
					setLoadTarget(8, 44);
					setPendingIndex(12);
				}
			}
		}

		if (phase == 2 && (needsRedraw | ScreenFlusher.fullRepaint))
		{
			updateScreen();
			drawMenuScreen();
		}
	}

	private static void pickReward(int[] values)
	{
		// values must not be empty, and randomInt must return an index below values.length.
		rewardAmount = values[ScreenFlusher.randomInt(0, values.length)];
	}

	private static void addReward(int delta)
	{
		rewardAmount += delta;
	}

	/**
	 * Phase 0 parks every line one screen width to the right and phase 5 snaps all of them to 0.
	 * Phase 7 is final and reads no duration, so phaseDurations needs entries 0 to 6.
	 */
	private static void setSlidePhase(int phase)
	{
		if (phase == 0)
		{
			summaryLineOffsets = new int[7];
			for (int i = 0; i < summaryLineOffsets.length; i++)
				summaryLineOffsets[i] = ScreenFlusher.screenWidth();
		}
		else if (phase == 5)
		{
			for (int i = 0; i < summaryLineOffsets.length; i++)
				summaryLineOffsets[i] = 0;
		}

		if (phase < 7)
			phaseTimer = phaseDurations[phase];

		slidePhase = phase;
	}

	// Counts the phase timer down and eases the current line in (or out, in phase 6).
	private static void advanceSlide(int delta)
	{
		if (slidePhase < 7)
		{
			phaseTimer -= delta;
			if (phaseTimer <= 0)
				phaseTimer = 0;

			int remaining = phaseTimer;
			if (slidePhase == 6)
				remaining = phaseDurations[slidePhase] - remaining;

			// The offset eases quadratically: width 240, duration 10 and 5 remaining give 240 * 25
			// / 100 = 60. Phase 6 inverts the time so the offset grows instead. Every duration
			// must be non-zero, and width * remaining² must fit in an int.
			summaryLineOffsets[slidePhase] = ScreenFlusher.screenWidth() * (remaining * remaining) / (phaseDurations[slidePhase] * phaseDurations[slidePhase]);
			if (phaseTimer <= 0)
				setSlidePhase(slidePhase + 1);
		}
	}

	private static void runSummaryScreen(int phase) throws Exception
	{
		if (phase == 0)
		{
			// Only slots 1 to 3 hold text. Offsets 0, 1 to 3, 4 and 6 move the rank icon, the
			// lines, the rules and the exit.
			resultLines = new String[7];
			resultLines[1] = resultTitle;
			rankFrame = opponentInfoFrame;
			formatDate(eventIndex + 1, month + 1, year);
			resultLines[2] = textBuffer.toString();
			formatMoneyWithUnit(rewardAmount);
			resultLines[3] = textBuffer.toString();
			setSlidePhase(0);
			if (!roundStarted)
				setupRound();

			cameraSegment = player.segment;
			cameraZ = player.segmentProgress - cameraDistance;
			if (cameraZ < 0)
			{
				cameraZ += 1024;
				cameraSegment--;
				if (cameraSegment < 0)
					cameraSegment += cycleLength;
			}

			cameraCurve = 0;
			carDrawZ = player.worldZ;
			Entity.wheelTravel = 0;
			horizonBase = FrameClock.horizonLineY;
			focalLength = 200;
			eyeHeight = 204;
			cameraDistance = 450;
			setMessages(-1, 22);
			pauseActive = true;
		}

		// The lines and offsets are kept when moving to state 24 and freed for any other next
		// state.
		if (phase == 3 && nextScreen != 24)
		{
			summaryLineOffsets = null;
			resultLines = null;
		}

		if (phase == 1)
		{
			int action = ScreenFlusher.readKey();
			advanceSlide(ScreenFlusher.frameDelta);
			if (action == 18 || action == 5 || action == 11)
				setSlidePhase(7);

			if (slidePhase >= 7)
			{
				setPendingIndex(40);
				pauseActive = false;
			}
		}

		if (phase == 2)
			drawSummary();
	}

	private static void drawSummary()
	{
		renderScene(false);
		drawTiled(iconImage, 0, 0, ScreenFlusher.screenWidth(), ScreenFlusher.screenHeight());
		// Layout from top: a double rule at 17 and 19, a gap of 4, the rank icon taking 19 if
		// present, then three 12-pixel lines, another gap of 4 and a closing double rule.
		int y = 17;
		PngSpriteFont font = fonts[2];
		if (slidePhase >= 4)
		{
			ScreenFlusher.setColor(16777215);
			if (slidePhase >= 6)
			{
				int left = summaryLineOffsets[6];
				int right = left + ScreenFlusher.screenWidth() - 24;
				ScreenFlusher.drawLine(left, 17, right, 17);
				y += 2;
				ScreenFlusher.drawLine(left, 19, right, 19);
			}
			else
			{
				int right = ScreenFlusher.screenWidth() - 24 - summaryLineOffsets[4];
				ScreenFlusher.drawLine(0, 17, right, 17);
				y += 2;
				ScreenFlusher.drawLine(0, 19, right, 19);
			}
		}
		else
			y += 2;

		y += 4;
		if (rankFrame != -1)
		{
			// The rank icon slides in from the left (minus offset), while the text lines slide in
			// from the right (plus offset).
			int x = 24 - summaryLineOffsets[0];
			if (slidePhase < 6)
				sprites[106].drawGlyph(ScreenFlusher.graphics, rankFrame, x, 23, 0);

			y += 19;
		}

		int line = 1;
		while (line < 4)
		{
			if (slidePhase < 6)
			{
				int x = 24 + summaryLineOffsets[line];
				font.drawString(ScreenFlusher.graphics, resultLines[line], x, y, 20);
			}
			line++;
			y += 12;
		}

		y += 4;
		if (slidePhase >= 4)
		{
			ScreenFlusher.setColor(16777215);
			if (slidePhase >= 6)
			{
				int left = 24 - summaryLineOffsets[6];
				int right = left + ScreenFlusher.screenWidth() - 24;
				ScreenFlusher.drawLine(left, y, right, y);
				y += 2;
				ScreenFlusher.drawLine(left, y, right, y);
				return;
			}

			int left = 24 + summaryLineOffsets[4];
			ScreenFlusher.drawLine(left, y, ScreenFlusher.screenWidth(), y);
			y += 2;
			ScreenFlusher.drawLine(left, y, ScreenFlusher.screenWidth(), y);
		}
	}

	private static void runHintScreen(int phase) throws Exception
	{
		if (phase == 0)
		{
			if (!roundStarted)
				setupRound();

			setMessages(-1, 24);
			cameraSegment = player.segment;
			cameraZ = player.segmentProgress - cameraDistance;
			if (cameraZ < 0)
			{
				cameraZ += 1024;
				cameraSegment--;
				if (cameraSegment < 0)
					cameraSegment += cycleLength;
			}

			cameraCurve = 0;
			carDrawZ = player.worldZ;
			Entity.wheelTravel = 0;
			horizonBase = FrameClock.horizonLineY;
			focalLength = 200;
			eyeHeight = 204;
			cameraDistance = 450;
			pauseActive = false;
			savedHudElements = hudElements;
			hudElements = 36;
			setHudStage(2);
			textState = 3;
			showText(hintText, -1, 2, true);
			dialogStep = 0;
		}

		if (phase == 1)
		{
			int action = ScreenFlusher.readKey();
			updateText(toSeconds(ScreenFlusher.frameDelta));
			switch (dialogStep)
			{
				case 0:
					if (textState == 1 && (action == 18 || action == 5 || action == 11))
					{
						if (textFirstLine + 2 < textLineBreaks[0])
							textFirstLine = textFirstLine + 2;
						else
						{
							dialogStep = 1;
							startTextExit(false);
						}
					}
					break;

				case 1:
					if (textState == 3)
					{
						setPendingIndex(40);
						setHudStage(0);
						hudElements = savedHudElements;
					}
					break;

				default:
					break;
			}
		}

		if (phase == 2)
		{
			updateHeading();
			updateScreen();
		}
	}

	private static void runTitleScreen(int phase) throws Exception
	{
		if (phase == 0)
		{
			setMessages(17, 18);
			promptText = fonts[2].wrapToString(getString(6), Renderable.SCREEN_WIDTH - 8);
			fonts[2].measureText(promptText);
		}

		if (phase == 1)
		{
			int action = ScreenFlusher.readKey();
			if (action == 19)
			{
				setLoadTarget(4, 16);
				setPendingIndex(12);
			}
			else if (action == 18)
			{
				// Clearing roundStarted makes the next screen reload its scene.
				roundStarted = false;
				setPendingIndex(40);
			}
		}

		if (phase == 2)
			updateScreen();
	}

	private static void runTickerScreen(int phase) throws Exception
	{
		if (phase == 0)
		{
			if (!roundStarted)
				setupRound();

			setMessages(-1, 23);
			panelOpen = true;
			pauseActive = false;
		}

		if (phase == 1)
		{
			int action = ScreenFlusher.readKey();
			updateRaceStart();
			// Action 18 always passes. Other key events pass only while pauseActive is false.
			if (action == 18 || ScreenFlusher.fullRepaint && !pauseActive)
			{
				pauseActive = true;
				setPendingIndex(24);
			}
		}

		if (phase == 2)
			drawRaceStart();
	}

	private static void runStartup(int phase) throws Exception
	{
		if (phase == 0)
		{
			textBuffer = new StringBuffer();
			ScreenFlusher.loadStrings("/1", 0, 1);
			ScreenFlusher.setEncoding("UTF-8");
			initSound();
			fonts = new PngSpriteFont[8];
			sprites = new PngSpriteFont[154];
			textureSprites = new PngSpriteFont[123];
			resetScreenState();
			applyLocaleFormats(false);
			resetRecordSlots();
			// resetCareer rebuilds the list of unlocked map items, so the career map is read first.
			loadLevel(0);
			resetCareer();
			markInitialSlots();
			language = 0;
			firstRun = true;
			saveState();
			pauseActive = false;
			needsRedraw = false;
			defaultEyeHeight = 204;
			cameraDistance = 450;
			triangleVertices = new int[3][2];
			// The four rank arrays run in parallel, 11 entries each.
			triangleCoords = new int[11];
			clippedCoords = new int[11];
			triangleFlags = new int[11];
			lastTriangleCoords = new int[11];
			trackId = 0;
			raceLength = 0;
			viewOffsetX = 0;
			viewOffsetY = 0;
			clipX = 0;
			clipTop = 0;
			viewWidth = ScreenFlusher.screenWidth();
			clipHeight = ScreenFlusher.screenHeight();
			viewTop = clipTop;
			viewX = clipX;
			viewBottom = clipTop + clipHeight;
			horizonBase = FrameClock.horizonLineY;
			sparkTime = 0L;
			sparkIndex = -1;
			topBarImages = null;
			detailData = null;
			detailStrings = null;
			shopProducts = null;
			ownedProducts = null;
			speedLines = new int[5][2];
			speedLineOffsetX = 0;
			savedSelections = new int[16];
			// The five particle arrays run in parallel and must keep the same length of 250.
			particleVx = new int[250];
			particleVy = new int[250];
			particleTypes = new byte[250];
			particleDir = new byte[250];
			particleFrames = new byte[250];
			leftSoftkeyText = null;
			rightSoftkeyText = null;
		}

		if (phase == 1)
		{
			try
			{
				// Any failure is ignored. musicPlayer may then be null or not fully prepared, and the
				// splash screen checks it for null before use.
				musicPlayer = Manager.createPlayer("is".getClass().getResourceAsStream("/mm"), "audio/midi");
				musicPlayer.realize();
				musicPlayer.prefetch();
			}
			catch (Exception e)
			{
			}

			if (firstRun)
			{
				resourcePath = new StringBuffer().append("/").append(ScreenFlusher.languageCode(language)).toString();
				setPendingIndex(3);
				return;
			}

			setPendingIndex(2);
		}
	}

	// Cache the fonts used by the loading screen and pick a random tip to show on it.
	private static void loadSplashResources()
	{
		if (progressBar == null)
		{
			// Fonts already held in sprites are reused. Fresh loads from "/7" are not stored back
			// into sprites.
			if (sprites[5] != null)
			{
				loadingBanner = sprites[3];
				progressBar = sprites[5];
			}
			else
			{
				ScreenFlusher.openPack("/7");
				loadingBanner = createSprite(3, 1, 255, true, false);
				progressBar = createSprite(5, 1, 255, true, false);
				loadingLogo = createSprite(129, 1, 255, true, false);
				ScreenFlusher.closePack();
			}
		}

		if (fonts[2] != null)
		{
			loadingFont = fonts[2];
		}
		else
		{
			ScreenFlusher.openPack("/4");
			loadingFont = createSprite(2, 7, 255, true, true);
			short[] glyphs = (short[])ScreenFlusher.readObject(6);
			loadingFont.setGlyphMap(glyphs);
			ScreenFlusher.closePack();
		}

		ScreenFlusher.loadTextBank(resourcePath, 0);
		int first = 3;
		int last = 53;
		// The default range is 3 to 53. A load target of 38 or less or disabled tips give 33 to 53,
		// the intro stage 3 to 15, match type 0 gives 25 to 31, and match types 1 and 2 give one
		// fixed tip per course. Courses without a case keep the default.
		if (loadTargetScreen <= 38 || !raceAssetsLoaded)
		{
			first = 33;
			last = 53;
		}
		else if (isIntroStage())
		{
			first = 3;
			last = 15;
		}
		else if (matchType != 1 && matchType != 2)
		{
			if (matchType == 0)
			{
				first = 25;
				last = 31;
			}
		}
		else
		{
			switch (challengerId)
			{
				case 0:
					first = 17;
					last = 17;
					break;
				case 2:
					first = 21;
					last = 21;
					break;
				case 3:
					first = 19;
					last = 19;
					break;
				case 4:
					first = 23;
					last = 23;
					break;
				default:
					break;
			}
		}

		// Tips come in pairs: the even string is the title, the odd one after it the body.
		int pick = first != last ? ScreenFlusher.randomInt(first, last) : first;
		// pick is rounded down to even: 21 gives title 20 and body 21.
		int textId = pick / 2 * 2;
		// Even ids 32 to 36 fill loadingFooter instead of loadingTitle, so exactly one of the two is
		// set.
		if (textId >= 32 && textId <= 36)
		{
			loadingTitle = null;
			loadingFooter = ScreenFlusher.getText(textId);
		}
		else
		{
			loadingTitle = ScreenFlusher.getText(textId);
			loadingFooter = null;
		}

		loadingText = ScreenFlusher.getText(textId + 1);
		loadingTextLines = loadingFont.wrapText(loadingText, 176);
		loadingHint = ScreenFlusher.getText(0);
		pressKeyText = ScreenFlusher.getText(1);
	}


    private static void setFlagBit(int bit) {
        unlockedItems |= 1 << bit;
    }

    private static boolean hasFlag(int bit) {
        return (unlockedItems & 1 << bit) != 0;
    }

    // Percentage of the table's entries whose bits are already set.
    private static int computePercent() {
        int total = 0;
        int reached = 0;

        // Entries are triples of key, B id and A id, and an id of -1 means none. The first triple
        // is skipped because markInitialSlots sets it.
        for(int index = 3; index < entryTable.length; index += 3) {
            int idA = entryTable[index + 2];
            int idB = entryTable[index + 1];
            if (idA != -1) {
                if (hasBitA(idA)) {
                    ++reached;
                }

                ++total;
            }

            if (idB != -1) {
                if (hasBitB(idB)) {
                    ++reached;
                }

                ++total;
            }
        }

        // Needs at least one id after the first triple, since a total of 0 would divide by zero.
        return reached * 100 / total;
    }

    private static void resetRecordSlots() {
        recordSlots = new int[26];
    }

    private static void markInitialSlots() {
        setBitA(entryTable[2]);
        setBitB(entryTable[1]);
    }

    private static void resetBitmasks() {
        // -1 has all 32 bits set, so every id reads as set after this.
        unlockedCars = -1;
        unlockedTracks = -1;
    }

    private static void setBitA(int bit) {
        // Java uses only the low 5 bits of a shift count, so ids must be 0 to 31; 32 would alias
        // bit 0.
        unlockedCars |= 1 << bit;
    }

    private static boolean hasBitA(int bit) {
        return (unlockedCars & 1 << bit) != 0;
    }

    private static void setBitB(int bit) {
        unlockedTracks |= 1 << bit;
    }

    private static boolean hasBitB(int bit) {
        return (unlockedTracks & 1 << bit) != 0;
    }

    private static boolean containsId(int id) {
        for(int index = 0; index < entryTable.length; index += 3) {
            if (id == entryTable[index + 2]) {
                return true;
            }
        }

        return false;
    }

    private static int findValue(int key) {
        for(int index = 0; index < entryTable.length; index += 3) {
            if (key == entryTable[index + 0]) {
                return entryTable[index + 1];
            }
        }

        // Unknown keys fall back to the first entry's B id.
        return entryTable[1];
    }

    private static void awardFinishUnlocks(int key, int rank) {
        // The selection is cleared first, so an unknown key or a rank above 1 leaves it at (-1,
        // -1).
        setUnlocked(-1, -1);
        boolean found = false;
        if (rank > 1) {
            return;
        }

        int index;
        for(index = 0; index < entryTable.length; index += 3) {
            if (key == entryTable[index + 0]) {
                found = true;
                break;
            }
        }

        if (!found) {
            return;
        }

        int idB = entryTable[index + 1];
        int idA = entryTable[index + 2];
        // Only rank 0 can set the B id, while ranks 0 and 1 can set the A id. Ids already set are
        // passed as -1, so setUnlocked sees only newly set bits.
        if (rank == 0 && idB != -1 && !hasBitB(idB)) {
            setBitB(idB);
        } else {
            idB = -1;
        }

        if (idA != -1 && !hasBitA(idA)) {
            setBitA(idA);
        } else {
            idA = -1;
        }

        setUnlocked(idB, idA);
        // Saved whenever the key is found, even if nothing new was set.
        saveState();
    }

    private static void enterMode(int mode, int hudFlags) {
        hudMode = mode;
        hudElements = hudFlags;
        setHudStage(0);
        // Bit 1024 is forced on, so the message box and scoring run in every mode.
        hudElements |= 1024;
        initGauge();
        if (stageMode != 5 || isModeComplete()) {
            setScore(0);
        }

        createArrow();
        resetScoring();
        startPulse(124);
        resetPhase();
        switch(hudMode) {
            case 0:
            case 1:
            case 3:
                // In modes 0, 1 and 3, any direction other than 0, 1, 7 or 8 opens panel 0.
                // Everything else opens panel 1.
                if (trackId != 0 && trackId != 8 && trackId != 1 && trackId != 7) {
                    openPanel(0, opponentSpeaker, true);
                    return;
                }
                openPanel(1, opponentSpeaker, true);
                return;
            default:
                openPanel(1, opponentSpeaker, true);
                return;
        }
    }

    private static void disposeSprites() {
        clearGauge();
        clearText();
        clearArrow();
    }

    /**
     * Draws each element whose bit is set in hudElements, in this order, so later ones paint over
     * earlier ones. Right-side items add hudSlideX and left-side items subtract it, so both slide
     * in from the edges during stage 1.
     */
    private static void drawHud() {
        translateView(0, 0);
        // Stage 0 draws nothing.
        if (hudStage != 0) {
            if ((hudElements & 1) != 0) {
                // With the score shown (bit 16), the right column moves down to leave it room.
                if ((hudElements & 16) != 0) {
                    drawRanking(145 + hudSlideX, 20);
                } else {
                    drawRanking(145 + hudSlideX, 4);
                }
            }

            if ((hudElements & 2) != 0) {
                drawBar(50 + hudSlideY, 26);
            }

            if ((hudElements & 4) != 0) {
                drawText(50, 22);
            }

            if ((hudElements & 8) != 0) {
                drawBarGauge(53, 6 - hudSlideX);
            }

            if ((hudElements & 16) != 0) {
                drawScore(237 + hudSlideX, 4);
            }

            if ((hudElements & 32) != 0) {
                drawPanel(2 - hudSlideX, 8);
            }

            if ((hudElements & 64) != 0) {
                drawSlider(4 - hudSlideX, 54, player.segment);
            }

            if ((hudElements & 128) != 0) {
                drawCaption(4 - hudSlideX, 53);
            }

            if ((hudElements & 256) != 0) {
                if ((hudElements & 16) != 0) {
                    drawStatus(145 + hudSlideX, 61);
                } else {
                    drawStatus(145 + hudSlideX, 50);
                }
            }

            if ((hudElements & 512) != 0) {
                if ((hudElements & 16) != 0) {
                    drawCounter(145 + hudSlideX, 61);
                } else {
                    drawCounter(145 + hudSlideX, 50);
                }
            }

            if ((hudElements & 2048) != 0) {
                drawGauge(175, 245 + hudSlideX);
            }

            if ((hudElements & 4096) != 0) {
                drawTriggerMessage(Layout.sparkX - hudSlideX, Layout.sparkY);
            }

            if ((hudElements & 1024) != 0) {
                drawMessageBox(Layout.messageX, Layout.messageY);
            }

            if ((hudElements & 8192) != 0) {
                if ((hudElements & 16) != 0) {
                    drawStats(145 + hudSlideX, 61);
                } else {
                    drawStats(145 + hudSlideX, 50);
                }
            }

            if ((hudElements & 16384) != 0) {
                drawPhaseBanner(122);
            }

        }
    }

    /**
     * Draws frame plus offset, then returns the sum of the absolute values of bounds entries 0 and
     * 2 for that frame.
     */
    static int measureSprite(PngSpriteFont sprite, int frame, int offset, int x, int y) {
        frame += offset;
        sprite.drawGlyph(ScreenFlusher.graphics, frame, x, y, 0);
        sprite.measureBounds(lapTimes, frame, 0, 0, 0);
        return ScreenFlusher.abs(lapTimes[0]) + ScreenFlusher.abs(lapTimes[2]);
    }

    private static boolean isState(int state) {
        return state == hudStage;
    }

    private static void setHudStage(int stage) {
        switch(stage) {
            // Stages 0 and 1 both start fully slid out with 800 of transition time, but only stage
            // 1 counts it down.
            case 0:
            case 1:
                hudSlideX = 100;
                hudSlideY = 160;
                transitionLeft = 800;
                break;
            case 2:
                hudSlideX = 0;
                hudSlideY = 0;
                transitionLeft = 0;
        }

        hudStage = stage;
    }

    private static void tickState(int elapsed) {
        // Segment changes are tracked in every state so hudLastSegment stays current during the slide-in.
        // Only stage 2 passes the flag to the caption.
        boolean segmentChanged = false;
        if (player.segment != hudLastSegment) {
            hudLastSegment = player.segment;
            segmentChanged = true;
        }

        switch(hudStage) {
            case 1:
                // HUD slides in while the transition runs down
                transitionLeft -= elapsed;
                // Linear slide: 400 left gives offsets of 50 and 80.
                hudSlideX = 100 * transitionLeft / 800;
                hudSlideY = 160 * transitionLeft / 800;
                if (transitionLeft <= 0) {
                    transitionLeft = 0;
                    // Stage 2 zeroes the offsets, and this tick skips the stage-2 updates.
                    setHudStage(2);
                    return;
                }
                break;
            case 2:
                if ((hudElements & 2) != 0) {
                    updateBar(elapsed);
                }

                if ((hudElements & 4) != 0) {
                    updateText(elapsed);
                }

                if ((hudElements & 8) != 0) {
                    // Gauge, score, panel and phase updates take frameDelta; the others take
                    // elapsed.
                    updateGauge(ScreenFlusher.frameDelta);
                }

                if ((hudElements & 16) != 0) {
                    animateScore(ScreenFlusher.frameDelta);
                }

                if ((hudElements & 32) != 0) {
                    animatePanel(ScreenFlusher.frameDelta);
                }

                if ((hudElements & 64) != 0) {
                    updateSlider(4 - hudSlideX);
                }

                if ((hudElements & 128) != 0) {
                    decrementCaption(segmentChanged);
                }

                if ((hudElements & 1024) != 0) {
                    updateScoring();
                }

                if ((hudElements & 2048) != 0) {
                    updateNeedle(elapsed);
                }

                if ((hudElements & 256) != 0) {
                    updateTimer(elapsed);
                }

                if ((hudElements & 16384) != 0) {
                    updatePhaseBanner(ScreenFlusher.frameDelta);
                }
        }

    }

    private static void drawTriggerMessage(int x, int y) {
        if (triggerId > 0) {
            // While hold time remains, frame 0 and the text stay up, counting down by stageReward
            // per draw.
            if (triggerTimer > 0) {
                sprites[107].drawGlyph(ScreenFlusher.graphics, 0, x, y, 0);
                fonts[0].setPalette(0);
                fonts[0].drawString(ScreenFlusher.graphics, getString(triggerId), x, y + 5, 17);
                triggerTimer -= tickTime;
            } else {
                int frameCount = sprites[107].getAnimFrameCount(0);
                // After the hold, the animation plays once and triggerId becomes -1. triggerTicks
                // is not reset here.
                sprites[107].drawAnimFrame(ScreenFlusher.graphics, 0, triggerTicks++, x, y, 0);
                if (triggerTicks >= frameCount) {
                    triggerId = -1;
                }
            }

        }
    }

    private static void checkBonusTier(int lapTime) {
        // Only on laps strictly between 1 and lapTotal.
        if (player.lap > 1 && player.lap < lapTotal) {
            int textId = -1;
            // Thresholds must be ascending, and a lapTime at or above thresholds[2] shows nothing.
            if (lapTime < thresholds[0]) {
                textId = 62;
            } else if (lapTime < thresholds[1]) {
                textId = 63;
            } else if (lapTime < thresholds[2]) {
                textId = 64;
            }

            if (textId > 0) {
                showText(ScreenFlusher.getText(textId), Layout.messageDuration, 1);
            }

        }
    }

    private static void resetScoring() {
        messagePriority = -1;
        messageTimer = 0;
        pendingAmount = 0;
        messageOffset = 0;
        messageType = -1;
        messageText = null;
        previousRank = -1;
        topSpeedTime = 0;
        driftStreak = 0;
        driftSegmentTotal = 0;
        airStreak = 0;
        carHitPenaltyPending = false;
    }

    /**
     * At most one message is raised per call, in this order: penalty, rank gained, airborne
     * segment, drift segment, sustained top speed. The point counters change at once, but the
     * shown amount is queued and only reaches the score when its message expires.
     */
    private static void updateScoring() {
        boolean offTrackLanding = false;
        boolean crashLanding = false;
        if (!scoringDisabled) {
            if (player.speed < player.topSpeed) {
                // Dropping below top speed rearms the one-time top-speed bonus and restarts its
                // timer.
                paused2 = false;
                topSpeedTime = 0;
            } else {
                topSpeedTime += tickTime;
            }

            if (player.airTime <= 0) {
                airStreak = 0;
            }

            // previousRank first rises to the highest rank seen, so the branch below fires when rank
            // drops under it. For example, ranks 5 then 4 give one message and record 4; a return
            // to 5 just raises it again.
            if (previousRank == -1 || player.rank > previousRank) {
                previousRank = player.rank;
            }

            if (player.driftState == 0) {
                driftStreak = 0;
            }

            if (carHitPenaltyPending) {
                // The 500 penalty is taken once each time carHitPenaltyPending is set.
                penaltyPoints -= 500;
                if (adaptiveFlag) {
                    formatAmount(ScreenFlusher.abs(-500), true, true);
                    showScoreMessage(4, ScreenFlusher.getText(68) + " " + "\\2" + "-" + textBuffer.toString() + "\\0 ", Layout.penaltyDuration, -500, 2);
                } else {
                    showScoreMessage(4, ScreenFlusher.getText(69) + "\\0 ", Layout.penaltyDuration, -500, 2);
                }

                carHitPenaltyPending = false;
            } else if (player.rank < previousRank) {
                previousRank = player.rank;
                showScoreMessage(0, ScreenFlusher.getText(67) + "\\0", Layout.messageDuration, 100, 1);
                overtakePoints += 100;
            } else if (player.airTime > 0 && !player.crashed) {
                // One bonus per new segment while airborne. airStreak grows by one each time, so
                // the label reads 10, 20, 30.
                if (player.segment != lastAirSegment) {
                    lastAirSegment = player.segment;
                    ++airStreak;
                    formatDistance(airStreak * 10, true, false);
                    showScoreMessage(1, ScreenFlusher.getText(65) + " " + "\\2" + textBuffer.toString() + "\\0", Layout.messageDuration, 100, 2);
                    airPoints += 100;
                }
            } else if (player.driftState != 0) {
                if (player.segment != lastDriftSegment) {
                    lastDriftSegment = player.segment;
                    ++driftStreak;
                    ++driftSegmentTotal;
                    int points = 100;
                    // Drifting above fastThreshold doubles the segment bonus to 200.
                    if (player.speed > fastThreshold) {
                        points = 200;
                    }

                    formatDistance(driftStreak * 10, true, false);
                    showScoreMessage(2, ScreenFlusher.getText(66) + " " + "\\2" + textBuffer.toString() + "\\0", Layout.messageDuration, points, 2);
                    driftPoints += points;
                }
            } else if (player.speed >= player.topSpeed && !paused2 && topSpeedTime >= topSpeedDelay) {
                paused2 = true;
                showScoreMessage(3, ScreenFlusher.getText(61), Layout.messageDuration, 100, 1);
                topSpeedPoints += 100;
            }

            offTrackLanding = player.offTrack && player.landed;
            crashLanding = player.crashed && player.landed;
            // Landing off track or crashed discards the queued message and its amount, so none of
            // it reaches the score.
            if (offTrackLanding || crashLanding) {
                messageText = null;
                messageType = -1;
                pendingAmount = 0;
                messageTimer = 0;
                messagePriority = -1;
            }

            if (messageTimer > 0) {
                messageTimer -= tickTime;
            } else {
                // The queued amount is added only while the score display bit (16) is on;
                // otherwise it is dropped.
                if ((hudElements & 16) != 0 && pendingAmount != 0) {
                    addScore(pendingAmount);
                    pendingAmount = 0;
                }

                messagePriority = -1;
                messageType = -1;
            }
        }
    }

    private static void drawMessageBox(int x, int y) {
        if (!scoringDisabled) {
            if (messageTimer > 0) {
                fonts[1].drawString(ScreenFlusher.graphics, messageText, x, y, 17);
                // Only positive amounts float above the text, so penalties show no number.
                if ((hudElements & 16) != 0 && pendingAmount > 0) {
                    formatCount(pendingAmount);
                    fonts[3].drawString(ScreenFlusher.graphics, textBuffer.toString(), x, y - messageOffset - 6, 33);
                    // In the second half of the message's duration the number drifts up toward 12
                    // pixels.
                    if (messageTimer <= Layout.messageDuration / 2) {
                        messageOffset = lerpClamped(messageOffset, 12, ScreenFlusher.fixedOne / 3);
                    }
                }

            }
        }
    }

    // Lower-priority messages are ignored while a higher-priority one is showing.
    private static void showScoreMessage(int type, String text, int duration, int amount, int priority) {
        // messagePriority is -1 when nothing is queued, so any priority is accepted then. An equal
        // priority replaces the current message.
        if (priority >= messagePriority) {
            // The same type, before its number starts floating, adds to the queued amount (two
            // 100-point drifts show 200). Otherwise the old amount is flushed to the score first.
            if (type != messageType || messageOffset > 0) {
                if ((hudElements & 16) != 0 && pendingAmount != 0) {
                    addScore(pendingAmount);
                }

                pendingAmount = 0;
            }

            messageText = text;
            messageType = type;
            messageOffset = 0;
            pendingAmount += amount;
            messageTimer = duration;
            messagePriority = priority;
        }
    }

    private static void initGauge() {
        gaugeWidth = sprites[115].getFrameBoundsWidth(0);
        gaugeHeight = sprites[115].getFrameBoundsHeight(0);
        // barRatio is a percentage splitting fixedOne between fill and drain. For example,
        // barRatio 25 gives 75% of it to fillWeight and 25% to drainWeight.
        int fillWeight = ScreenFlusher.fixedOne * (100 - barRatio) / 100;
        int drainWeight = ScreenFlusher.fixedOne * barRatio / 100;
        int fillRate = lerpClamped(minFillRate, maxFillRate, fillWeight);
        int drainRate = lerpClamped(minDrainRate, maxDrainRate, drainWeight);
        // Fill and drain rates are percentages of the bar width.
        gaugeFillStep = fillRate * gaugeWidth / 100;
        gaugeDrainStep = drainRate * gaugeWidth / 100;
        gaugeCursor = new Cursor(sprites[115], 0, 0);
        gaugeCursor.setAnimation(0, -1);
        gaugeShownFill = 0;
        gaugeFill = 0;
    }

    private static void clearGauge() {
        gaugeCursor = null;
    }

    static boolean isBarFull() {
        return gaugeFill == ScreenFlusher.toFixed(gaugeWidth);
    }

    private static void updateGauge(int delta) {
        // Keeps the divisions below from dividing by zero.
        if (delta <= 0) {
            delta = 1;
        }

        int fillStep = gaugeFillStep / delta;
        int drainStep = gaugeDrainStep / delta;
        if (player.crashed) {
            gaugeShownFill = 0;
            gaugeFill = 0;
        } else {
            if (!player.offTrack && player.collisionTimer == 0) {
                if (player.speed < barSpeedThreshold) {
                    // Below barSpeedThreshold the fill scales with speed, so at half the threshold
                    // it adds half a step.
                    gaugeFill += fillStep * player.speed / barSpeedThreshold;
                } else {
                    gaugeFill += fillStep;
                }

                // Clamping to exactly the full width is what lets isBarFull's equality test
                // succeed.
                if (gaugeFill > ScreenFlusher.toFixed(gaugeWidth)) {
                    gaugeFill = ScreenFlusher.toFixed(gaugeWidth);
                }
            } else {
                int factor = 1;
                if (player.offTrack) {
                    // Off track drains twice as fast as a collision does.
                    factor = 2;
                }

                gaugeFill -= drainStep * factor;
                if (gaugeFill < 0) {
                    gaugeFill = 0;
                }
            }

            gaugeShownFill = gaugeFill;
        }

        // The full-bar animation only advances while the bar stays full.
        if (isBarFull()) {
            gaugeCursor.update(delta);
        }

    }

    private static void drawBarGauge(int x, int y) {
        if (isBarFull()) {
            int frame = gaugeCursor.frame;
            int palette = sprites[115].getAnimFrame(0, frame);
            sprites[115].setPalette(palette);
            gaugeCursor.setPosition(x, y);
            gaugeCursor.draw();
        } else {
            int clipX = ScreenFlusher.getClipX();
            int clipY = ScreenFlusher.getClipY();
            int clipWidth = ScreenFlusher.getClipWidth();
            int clipHeight = ScreenFlusher.getClipHeight();
            int filled = ScreenFlusher.fromFixed(gaugeShownFill);
            int emptyX = x + filled;
            // The empty frame is clipped to the part right of the fill, then the filled frame to
            // the left part. The caller's clip is restored after each pass.
            ScreenFlusher.setClip(emptyX, y, gaugeWidth, gaugeHeight);
            sprites[115].setPalette(0);
            sprites[115].drawGlyph(ScreenFlusher.graphics, 0, x, y, 0);
            ScreenFlusher.setClip(clipX, clipY, clipWidth, clipHeight);
            ScreenFlusher.setClip(x, y, filled, gaugeHeight);
            sprites[115].setPalette(1);
            sprites[115].drawGlyph(ScreenFlusher.graphics, 1, x, y, 0);
            ScreenFlusher.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    private static void setCaption(String text, int count, int value, boolean highlighted) {
        captionText = text;
        captionStyle = highlighted ? 1 : 0;
        captionCount = count;
        captionMax = count;
        captionValue = value;
    }

    private static void drawCaption(int x, int y) {
        if (captionCount > 0) {
            sprites[116].drawGlyph(ScreenFlusher.graphics, captionStyle, x, y, 0);
            fonts[2].drawString(ScreenFlusher.graphics, captionText, x + 53, y + 4, 17);
            // The shown value shrinks with the segments left: value 300, max 3, count 2 shows 200.
            // setCaption gives captionMax the same count, so it is nonzero whenever captionCount
            // is positive.
            int remaining = captionValue * captionCount / captionMax;
            fonts[2].drawString(ScreenFlusher.graphics, remaining + " " + ScreenFlusher.getText(metric ? 40 : 41), x + 53, y + 16, 17);
        }
    }

    private static void decrementCaption(boolean segmentChanged) {
        // Counts down once per segment change and never goes below zero.
        if (segmentChanged) {
            --captionCount;
            if (captionCount <= 0) {
                captionCount = 0;
            }

        }
    }

    private static void drawTrackMap(int x, int y, int width, int height) {
        int innerWidth = width + 1;
        int innerHeight = height + 1;
        setClipRelative(x + 3, y + 3, innerWidth, innerHeight);
        ScreenFlusher.setColor(panelColor);
        ScreenFlusher.fillRect(x + 3, y + 3, innerWidth - 1, innerHeight - 1);
        int originX = x + 3 + 20;
        int originY = y + 3 + 20;
        traceTrackMap(originX, originY, ScreenFlusher.angleAhead, player.segment, x, y, originX + innerWidth, y + innerHeight, true, true);
        // The backward trace starts one segment behind the player so the player's own segment is
        // not walked twice.
        traceTrackMap(originX, originY, ScreenFlusher.angleBehind, player.segment - 1, x, y, originX + innerWidth, y + innerHeight, true, false);

        int count;
        // Queue rows are [type, x, y], and a type of 0 ends the list, so the queue must keep a
        // spare row beyond all markers.
        for(count = 0; drawQueue[count][0] != 0; ++count) {
        }

        // the player's own marker goes last
        drawQueue[count][0] = 3;
        drawQueue[count][1] = originX;
        drawQueue[count][2] = originY;
        ++count;

        for(int entry = 0; entry < count; ++entry) {
            switch(drawQueue[entry][0]) {
                case 1: {
                    int markX = drawQueue[entry][1];
                    int markY = drawQueue[entry][2];
                    ScreenFlusher.setColor(1579184);
                    ScreenFlusher.drawLine(markX - 2, markY, markX + 2, markY);
                    ScreenFlusher.drawLine(markX - 2, markY + 1, markX + 2, markY + 1);
                    break;
                }
                case 2: {
                    int markX = drawQueue[entry][1];
                    int markY = drawQueue[entry][2];
                    ScreenFlusher.setColor(3158064);
                    ScreenFlusher.fillArc(markX - 2, markY - 2, 5, 5, 0, 360);
                    ScreenFlusher.setColor(1579032);
                    ScreenFlusher.drawArc(markX - 2, markY - 2, 5, 5, 0, 360);
                    break;
                }
                case 3: {
                    int markX = drawQueue[entry][1];
                    int markY = drawQueue[entry][2];
                    ScreenFlusher.setColor(11540504);
                    ScreenFlusher.fillTriangleDirect(markX, markY - 1, markX - 4, markY + 3, markX, markY + 3);
                    ScreenFlusher.fillTriangleDirect(markX + 1, markY - 1, markX + 1, markY + 3, markX + 4, markY + 3);
                    ScreenFlusher.drawLine(markX, markY - 1, markX, markY + 3);
                    break;
                }
                default:
                    break;
            }

            // Rows are zeroed as they are drawn, so the queue starts empty next frame.
            drawQueue[entry][0] = 0;
            drawQueue[entry][1] = 0;
            drawQueue[entry][2] = 0;
        }

        ScreenFlusher.setClip(0, 0, ScreenFlusher.screenWidth(), ScreenFlusher.screenHeight());
        sprites[109].drawGlyph(ScreenFlusher.graphics, 0, x, y, 0);
    }

    // Traces the track from the start point until it leaves the given bounds,
    // queueing markers for the finish line and cars and following branches once.
    private static void traceTrackMap(int startX, int startY, int startAngle, int startSegment, int minX, int minY, int maxX, int maxY, boolean followBranches, boolean forward) {
        int x = startX;
        int y = startY;
        int angle = startAngle;
        int step = 0;
        int queueIndex = 0;
        int pendingMarks = 0;
        boolean inside = true;

        for(; drawQueue[queueIndex][0] != 0; ++queueIndex) {
        }

        ScreenFlusher.setColor(15329769);
        while(inside) {
            boolean markedCar = false;
            int advance = 0;

            // Each drawn step covers two segments (advance 0 and 1 forward, 0 and -1 backward) and
            // turns by half of each segment's value, which is why step moves by 2 below.
            while(ScreenFlusher.abs(advance) < 2) {
                int segment = (startSegment + step + advance) % cycleLength;
                if (segment < 0) {
                    // Java's % keeps the dividend's sign, so walking backward can give a negative
                    // segment. For example, -1 with cycleLength 40 becomes 39.
                    segment += cycleLength;
                }

                if (segment == 0) {
                    // Only the marker type is stored here. Its coordinates are filled in once the
                    // step's end point is known.
                    drawQueue[queueIndex + pendingMarks][0] = 1;
                    ++pendingMarks;
                }

                for(int carIndex = 0; carIndex < carList.length; ++carIndex) {
                    if (carList[carIndex].segment == segment && carList[carIndex].kind == 1 && carList[carIndex].visible && !markedCar) {
                        // At most one car marker is queued per step, even if several kind-1 cars
                        // share the two segments.
                        markedCar = true;
                        drawQueue[queueIndex + pendingMarks][0] = 2;
                        ++pendingMarks;
                    }
                }

                if (forward) {
                    angle += segmentCurves[segment] >> 1;
                    ++advance;
                } else {
                    angle -= segmentCurves[segment] >> 1;
                    --advance;
                }

                for(int branch = 0; branch < bladeCount; ++branch) {
                    if (bladeTable[branch][0] == segment && followBranches) {
                        int offset = forward ? -ScreenFlusher.angleAhead : ScreenFlusher.angleAhead;
                        if (branch % 2 == 0) {
                            // Branches recurse with followBranches false, so only one level of
                            // branching is traced. Each branch is walked both ways from its
                            // joining segment.
                            traceTrackMap(x, y, angle + offset, bladeTable[branch][1], minX, minY, maxX, maxY, false, true);
                            traceTrackMap(x, y, angle - offset, bladeTable[branch][1] - 1, minX, minY, maxX, maxY, false, false);
                        } else {
                            traceTrackMap(x, y, angle - offset, bladeTable[branch][1], minX, minY, maxX, maxY, false, true);
                            traceTrackMap(x, y, angle + offset, bladeTable[branch][1] - 1, minX, minY, maxX, maxY, false, false);
                        }
                    }
                }
            }

            int nextX = x + ScreenFlusher.fromFixed(4 * ScreenFlusher.cos(angle));
            int nextY = y - ScreenFlusher.fromFixed(4 * ScreenFlusher.sin(angle));
            // Four offset lines thicken the track to about two pixels.
            ScreenFlusher.drawLine(x, y - 1, nextX, nextY - 1);
            ScreenFlusher.drawLine(x, y, nextX, nextY);
            ScreenFlusher.drawLine(x, y + 1, nextX, nextY + 1);
            ScreenFlusher.drawLine(x + 1, y, nextX + 1, nextY);

            for(; pendingMarks > 0; --pendingMarks) {
                drawQueue[queueIndex][1] = nextX;
                drawQueue[queueIndex][2] = nextY;
                ++queueIndex;
            }

            // The trace stops at the first point outside the bounds, but that last stretch is
            // still drawn along with its markers.
            if (nextX < minX || nextX > maxX || nextY < minY || nextY > maxY) {
                inside = false;
            }

            x = nextX;
            y = nextY;
            if (forward) {
                step += 2;
            } else {
                step -= 2;
            }
        }
    }

    private static void setCaptionLevel(int level) {
        captionLevel = level;
    }


    /**
     * Sound is only attempted when sound is enabled, and any exception from the player is
     * swallowed so a failed tone never interrupts the caller. A true loop argument passes 0 as the
     * third playSound argument, false passes 1.
     */
    private static void startTone(int channel, int soundId, boolean loop) {
        if (isSoundOn()) {
            try {
                Cursor.playSound(channel, soundId, loop ? 0 : 1, 100, 0);
                channelSounds[channel] = soundId;
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    private static void playTrack(int track) {
        if (isSoundOn()) {
            try {
                Cursor.startTrack(track);
                channelSounds[0] = track;
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    private static void stopSound() {
        if (isSoundOn()) {
            Cursor.stopAll();
            clearChannelSound(0);
            clearChannelSound(1);
        }
    }

    // The sound startTone or playTrack last started on channel 0 or 1, -1 for none. A menu reads
    // it to leave its music running when it already plays.
    static int[] channelSounds = {-1, -1};

    private static int getChannelSound(int channel) {
        return channelSounds[channel];
    }

    // Cursor has no stop for a single channel; its playSound stops what the channel plays before
    // it starts the next sound, which both callers do straight after this.
    private static void clearChannelSound(int channel) {
        channelSounds[channel] = -1;
    }

    /**
     * Returns -1 when sound is off, so callers cannot tell that apart from a real length without
     * checking isSoundOn.
     */
    private static int soundLength(int soundId) {
        if (isSoundOn()) {
            return Cursor.getLength(soundId);
        }
        return -1;
    }

    /**
     * toneDelay is counted down by each frame's duration and is never reset here. Once it reaches
     * zero or below, the tone is restarted on every call in which it is not already playing.
     */
    private static void delayedTone(int channel, int soundId) {
        toneDelay -= ScreenFlusher.frameDelta;
        if (toneDelay > 0) {
            return;
        } else {
            if (!isChannelPlaying(channel)) {
                startTone(channel, soundId, true);
            }

        }
    }

    private static void updateScreen() {
        renderScene(false);
        if (cheatEnabled) {
            paintShadeBands(512);
        }

        drawHud();
        drawBanner();
        if (raceOver) {
            drawRoundBanner();
        }

    }

    private static void updateRace() throws Exception {
        tickTime = toSeconds(100);
        // Stage mode 5 can also end on reaching the finish, before the lap count is exceeded.
        if (!raceOver && (player.lap > lapTotal || stageMode == 5 && isPlayerNearFinish())) {
            if (stageMode == 0) {
                playerWon = finishedTopThree();
            } else if (stageMode == 5) {
                playerWon = true;
                // In mode 5 the run moves to the next stage and returns at once, so lap timing and
                // the rest of this frame are skipped.
                if (!isAtTrackEnd()) {
                    advanceStage();
                    return;
                }
            } else if (stageMode == 3) {
                // targetLapTime is the target time, lowered to the best finished lap further below.
                playerWon = raceLapTimes[0] <= targetLapTime;
            } else if (stageMode == 2) {
                playerWon = true;
            } else if (stageMode == 4) {
                playerWon = player.rank == 0;
            }

            if (player.rank != -1) {
                playerRank = player.rank;
            }

            beginRound();
        }

        // Lap 0 is the approach before the first crossing and is not timed. Lap n is stored at
        // index n-1.
        if (!raceOver && player.lap > 0) {
            totalTime += tickTime;
            raceLapTimes[player.lap - 1] += tickTime;
        }

        // On the frame the lap number changes, index lap-2 holds the lap just finished.
        // lapTimeDelta is its difference from the best so far, so a negative value means a new
        // best. For example, with targetLapTime 300 and a lap of 280, lapTimeDelta is -20 and targetLapTime
        // becomes 280.
        if (player.prevFrameLap != player.lap && player.lap > 1) {
            int lapTime = raceLapTimes[player.lap - 2];
            checkBonusTier(lapTime);
            lapTimeShowTime = GameClock.lapTimeDuration;
            lapTimeDelta = lapTime - targetLapTime;
            if (targetLapTime > lapTime) {
                targetLapTime = lapTime;
            }
        }

        if (trackId == 1) {
            updateParticles();
        }

        updateFrame(tickTime);
        tickState(tickTime);
        tickCountdown(tickTime);
        if (!raceOver) {
            if (stageMode == 1) {
                updateModeLogic(tickTime);
            } else if (stageMode == 2) {
                checkLapFinish();
            }
        }

        randomizeSpeedLines();
        if (raceOver) {
            // The player's car stops taking keys (Entity.update) once the round has ended.
            Entity.raceOver = true;
            player.speed = 0;
            if (updateRoundTimers()) {
                advanceStage();
            }
        }

        ++raceTickCount;
        // paused2 makes this fire once: key 18 always sets it, but an interrupt only counts
        // while it is still false. Nothing happens while loadSimulationActive is set.
        if ((ScreenFlusher.readKey() == 18 || ScreenFlusher.fullRepaint && !paused2) && !loadSimulationActive) {
            paused2 = true;
            setPendingIndex(24);
        }

    }

    private static void setupRound() {
        initBackground();
        lapTotal = layoutParams[trackId][trackLayoutIndex][8];
        totalTime = 0;
        // raceLapTimes is sized from the track's lap count before modes 1 and 3 lower lapTotal to 1,
        // so the array can be longer than the laps actually raced.
        raceLapTimes = new int[lapTotal];
        lapTimeShowTime = 0;
        lapTimeBlinkTimer = 0;
        lapTimeBlinkOn = true;
        // Target time in the same units as raceLapTimes, since both go through toSeconds.
        targetLapTime = toSeconds(modeLevels[trackId][0] * 10);
        roundStarted = true;
        cheatEnabled = false;
        resetStats();
        resetRound();
        renderScene(false);
        updateHeading();
        initRound();
        int hudMode = 0;
        int hudFlags = 0;
        if (adaptiveFlag && stageMode != 0) {
            if (stageMode == 1) {
                if (isIntroStage()) {
                    hudMode = 1;
                    hudFlags = 6182;
                    if (introStep == 1) {
                        hudFlags = 6180;
                    }
                } else {
                    hudMode = 2;
                    hudFlags = 22654;
                }

                // Modifiers only set or clear single bits of the chosen id, and the clear runs
                // last. For example, 6182 & -3 clears bit 1 and gives 6180.
                if (blockedFlag) {
                    hudFlags |= 1;
                }

                if (matchKind == 7) {
                    hudFlags |= 256;
                }

                if (matchKind == 1) {
                    hudFlags |= 8192;
                }

                if (matchKind == 1 || matchKind == 6) {
                    hudFlags &= -3;
                }

                initModeState();
                lapTotal = 1;
            } else if (stageMode == 5) {
                if (trackId != 5) {
                    hudMode = 2;
                    hudFlags = 22652;
                } else {
                    hudMode = 3;
                    hudFlags = 6328;
                }

                loadTrackSegment();
            } else if (stageMode == 3) {
                hudMode = 0;
                hudFlags = 22824;
                lapTotal = 1;
            } else if (stageMode == 2) {
                hudMode = 0;
                hudFlags = 23337;
                lastPositions = new int[carList.length];
                bestPositions = new int[carList.length];
            } else if (stageMode == 4) {
                hudMode = 0;
                hudFlags = 23337;
            }
        } else {
            hudMode = 0;
            hudFlags = 23337;
        }

        enterMode(hudMode, hudFlags);
        updateRanks();
        // Computed after the mode overrides, so it uses the final lapTotal. For example, with 3
        // laps and cycleLength 100 it is 300.
        raceLength = lapTotal * cycleLength;
    }

    private static void advanceStage() {
        // Remembered before the switch so the next screen can tell which mode it came from.
        hudElements = savedHudElements;
        switch (stageMode) {
            case 1:
                setPendingIndex(45);
                return;
            case 5:
                ++seriesStep;
                // A run of n stages takes 2n-1 steps, alternating stage and title. With 3 stages,
                // steps 0, 2 and 4 play stageOrder[0..2], steps 1 and 3 show titles, and step 5
                // ends the run.
                if (seriesStep < stageOrder.length * 2 - 1) {
                    int status = 39;
                    // odd steps show the title screen between two stages
                    if ((seriesStep & 1) != 0) {
                        trackId = 5;
                        setCaption(levelNames[(seriesStep >> 1) + 1], lapTotal * cycleLength, cycleLength, true);
                        addReward(titleReward);
                    } else {
                        trackId = stageOrder[seriesStep >> 1];
                        // Re-entering the stage already selected refreshes it in place and uses
                        // status 44 instead of 39.
                        if (lastSelected == trackId) {
                            prepareMatch(trackId, false);
                            status = 44;
                        }

                        addReward(stageReward);
                    }

                    setLoadTarget(8, status);
                } else {
                    setLoadTarget(4, 27);
                }

                setPendingIndex(12);
                return;
            default:
                setLoadTarget(4, 27);
                setPendingIndex(12);
        }
    }

    private static void allocStates() {
        cellStates = new int[6];
    }

    private static void freeStates() {
        cellStates = null;
    }

    /**
     * A spark lasts until 120 ms of frame time has built up, then its cell settles to state 2.
     * Returns true on every frame while a spark exists, including the frame it ends.
     */
    private static boolean tickSparks() {
        if (sparkIndex != -1) {
            sparkTime += ScreenFlusher.frameDelta;
            if (sparkTime >= 120L) {
                cellStates[sparkIndex] = 2;
                sparkIndex = -1;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Only one cell sparks at a time. Starting a new one finishes the previous spark at once.
     * Restarting the same index does nothing and plays no tone.
     */
    private static void startSpark(int index) {
        if (index != sparkIndex) {
            if (sparkIndex != -1) {
                cellStates[sparkIndex] = 2;
            }

            sparkIndex = index;
            cellStates[sparkIndex] = 1;
            sparkTime = 0L;
            startTone(1, 19, false);
        }

    }

    private static int getCellState(int index) {
        return cellStates[index];
    }

    private static void drawCellSprite(int index, int spriteId, int frame, int x, int y) {
        // Cell state 0, 1 or 2 is added to the frame, so each cell needs three consecutive frames
        // in the sprite.
        sprites[spriteId].drawGlyph(ScreenFlusher.graphics, frame + getCellState(index), x, y, 0);
    }

    private static void setCellState(int index, boolean on) {
        cellStates[index] = on ? 2 : 0;
    }

    /**
     * Built once and reused until freeFrames. The strips are 240 pixels wide, and their colours
     * carry an alpha byte that createRGBImage keeps because processAlpha is true.
     */
    private static void loadFrames() {
        if (topBarImages == null) {
            topBarImages = new Image[3];
            topBarImages[0] = createSolidImage(SCREEN_WIDTH, 16, 553648127);
            topBarImages[1] = createSolidImage(SCREEN_WIDTH, 6, 553648127);
            topBarImages[2] = createSolidImage(SCREEN_WIDTH, 2, 436207616);
        }

    }

    private static void freeFrames() {
        topBarImages = null;
    }

    private static void drawTopBar() {
        // The strips stack without gaps from y 100 to 126: heights 16, 2, 6 and 2. Anchor 20 is
        // TOP|LEFT.
        ScreenFlusher.drawImage(topBarImages[0], 0, 100, 20);
        ScreenFlusher.drawImage(topBarImages[2], 0, 116, 20);
        ScreenFlusher.drawImage(topBarImages[1], 0, 118, 20);
        ScreenFlusher.drawImage(topBarImages[2], 0, 124, 20);
        sprites[129].drawGlyph(ScreenFlusher.graphics, 0, 34, 84, 0);
    }

    private static void buildUnlockText() {
        // monthEvents holds two ints per item: an id and a base offset into levelTable.
        int eventOffset = selectedIndex * 2;
        int challengerOffset = monthEvents[eventOffset + 1];
        String text = ScreenFlusher.getText(222) + " ";
        boolean first = true;

        // Up to 11 entries at base+5 to base+15 are listed, and -1 entries are skipped.
        for (int i = 0; i < 11; ++i) {
            int requiredItem;
            if ((requiredItem = levelTable[challengerOffset + 5 + i]) != -1) {
                if (!first) {
                    text = text + "\\0, ";
                } else {
                    first = false;
                }

                text = text + "\\2" + ScreenFlusher.getText(nameIdForUnlockId(requiredItem));
            }
        }

        // With no entries the description is cleared rather than left showing a previous item.
        if (first) {
            description = null;
            return;
        }

        description = fonts[2].wrapToString(text, 135);
    }

    private static void selectMonthDay(int dayIndex, int monthIndex) {
        selectedIndex = dayIndex;
        gridItemCount = eventsInMonth(monthIndex);
    }

    private static int eventsInMonth(int monthIndex) {
        switch (monthIndex) {
            case 1:
                return 28;
            case 3:
            case 5:
            case 8:
            case 10:
                return 30;
            case 2:
            case 4:
            case 6:
            case 7:
            case 9:
            default:
                return 31;
        }
    }

    private static int labelIdFor(int challengeId) {
        switch (challengeId) {
            case 0:
                return 212;
            case 1:
                return 213;
            case 2:
                return 214;
            case 3:
                return 215;
            case 4:
                return 216;
            case 5:
                return 217;
            default:
                return 0;
        }
    }

    private static int iconFor(int challengeId) {
        switch (challengeId) {
            case 0:
                return 2;
            case 1:
                return 4;
            case 2:
                return 8;
            case 3:
                return 6;
            case 4:
                return 10;
            case 5:
                return 0;
            default:
                return -1;
        }
    }

    private static int monthNameId(int monthIndex) {
        return 223 + monthIndex;
    }

    private static void drawItemGrid(int x, int y) {
        sprites[144].drawGlyph(ScreenFlusher.graphics, 0, x, y, 0);
        sprites[2].drawGlyph(ScreenFlusher.graphics, 1, 34, 59, 0);
        x += 18;
        y += 21;
        int cx = x;
        int cy = y;
        int slot = 0;

        int i;
        // grid of 5 columns by 7 rows; slots past the item count are crossed out
        for (i = 0; i < 35; ++i) {
            if (i < gridItemCount) {
                fonts[2].drawString(ScreenFlusher.graphics, "" + (i + 1), cx + 2, cy + 2, 20);
                int icon = -1;
                // slot moves by 2 per cell, in step with the monthEvents pairs.
                int cellEvent = monthEvents[slot + 0];
                int cellChallengerOffset = monthEvents[slot + 1];
                if (isChallengeEvent(cellEvent)) {
                    icon = iconFor(levelTable[cellChallengerOffset + 0]);
                }

                if (icon != -1) {
                    sprites[143].drawGlyph(ScreenFlusher.graphics, icon, cx, cy, 0);
                }
            } else {
                ScreenFlusher.setColor(16777215);
                ScreenFlusher.drawLine(cx + 37, cy, cx, cy + 28);
            }

            // After every fifth cell, cx is set one cell left of x so the += 37 below returns it
            // to the first column.
            if ((i + 1) % 5 == 0) {
                cx = x - 37;
                cy += 28;
            }

            cx += 37;
            slot += 2;
        }

        ScreenFlusher.setColor(16711680);
        // Cells are 37 by 28 pixels. For example, item 7 is column 2, row 1, at x+74, y+28.
        i = x + selectedIndex % 5 * 37;
        int cellY = y + selectedIndex / 5 * 28;
        ScreenFlusher.drawRect(i - 1, cellY - 1, 37, 30);
        ScreenFlusher.drawRect(i, cellY, 35, 28);
        drawPanelOverlay();
        if (panelMode == 2) {
            int eventOffset = selectedIndex * 2;
            int event = monthEvents[eventOffset + 0];
            int challengerOffset = monthEvents[eventOffset + 1];
            int challengeId = 0;
            // Line step for the detail text, which sits at y 164, 164+step and 164+2*step.
            int lineStep = PngSpriteFont.getBaseLineHeight() + fonts[2].lineSpacing;
            if (isChallengeEvent(event)) {
                challengeId = levelTable[challengerOffset + 0];
            }

            sprites[143].drawGlyph(ScreenFlusher.graphics, iconFor(challengeId) + 1, 26, 119, 0);
            fonts[2].drawString(ScreenFlusher.graphics, ScreenFlusher.getText(labelIdFor(challengeId)), 84, 143, 20);
            fonts[2].drawString(ScreenFlusher.graphics, ScreenFlusher.getText(220), 84, 164, 20);
            String text = new String("-");
            if (isChallengeEvent(event)) {
                text = "" + levelTable[challengerOffset + 4];
            }

            fonts[2].drawString(ScreenFlusher.graphics, ScreenFlusher.getText(221) + " ", 84, 164 + lineStep, 20);
            fonts[2].setPalette(2);
            fonts[2].drawString(ScreenFlusher.graphics, text, 84 + PngSpriteFont.getTextWidth(), 164 + lineStep, 20);
            fonts[2].setPalette(0);
            if (description != null) {
                fonts[2].drawString(ScreenFlusher.graphics, description, 84, 164 + (lineStep << 1), 20);
            }

            fonts[2].setPalette(0);
        }

    }

    /**
     * Returns true only when the selection moved. Confirming (18, 5, 11) opens the item but still
     * returns false.
     */
    private static boolean handleNavigation(int action) {
        if (action != 18 && action != 5 && action != 11) {
            if (action != 3 && action != 10) {
                if (action != 4 && action != 12) {
                    if (action != 1 && action != 8) {
                        // Down is allowed only while a full row remains. With 28 items, 22 can
                        // move to 27, but 23 cannot move.
                        if ((action == 2 || action == 14) && selectedIndex < gridItemCount - 5) {
                            startTone(1, 19, false);
                            selectedIndex += 5;
                            return true;
                        }
                    } else if (selectedIndex >= 5) {
                        startTone(1, 19, false);
                        selectedIndex -= 5;
                        return true;
                    }
                } else if (selectedIndex % 5 < 4 && selectedIndex < gridItemCount - 1) {
                    startTone(1, 19, false);
                    ++selectedIndex;
                    return true;
                }
            } else if (selectedIndex % 5 > 0) {
                startTone(1, 19, false);
                --selectedIndex;
                return true;
            }
        } else {
            int eventOffset = selectedIndex * 2;
            if (isChallengeEvent(monthEvents[eventOffset + 0])) {
                buildUnlockText();
                startTone(1, 20, false);
                startSingle(-1);
            }
        }

        return false;
    }

    private static void drawStatList(int[] list, int count) {
        int contentH = 0;
        ScreenFlusher.setColor(4341806);
        ScreenFlusher.fillRect(10, 200, 94, 73);
        ScreenFlusher.setColor(16387082);
        ScreenFlusher.drawRect(4, 194, 94, 73);
        ScreenFlusher.setColor(2498335);
        ScreenFlusher.fillRect(5, 195, 93, 72);
        fonts[2].drawString(ScreenFlusher.graphics, ScreenFlusher.getText(100), 14, 199, 20);
        contentH += fonts[2].lineHeight;
        int y = 199 + contentH;
        y += 7;

        for (int i = 0; i < count; ++i) {
            fonts[2].drawString(ScreenFlusher.graphics, "- " + ScreenFlusher.getText(getTrailItemNameId(list[i])), 14, y, 20);
            y += fonts[2].lineHeight + 3;
        }

    }

    private static void initMenuCursors() {
        menuCursors = new Cursor[3];

        for (int i = 0; i < menuCursors.length; ++i) {
            menuCursors[i] = new Cursor(sprites[140], 0, 0);
            menuCursors[i].setAnimation(0 + i, -1);
        }

        itemBoxTile = createSolidImage(20, 20, 1524919918);
    }

    private static void updateMenuCursors(int delta) {
        for (int i = 0; i < menuCursors.length; ++i) {
            menuCursors[i].update(delta);
        }

    }

    private static void drawItemBox(String text, int status, boolean selected, int x, int y) {
        fonts[2].setPalette(0);
        // Bit 30 of status switches the label to palette 2.
        if ((status & 1073741824) == 1073741824) {
            fonts[2].setPalette(2);
        }

        int tile;
        if (selected) {
            for (int i = 0; i < menuCursors.length; ++i) {
                menuCursors[i].setPosition(x, y);
                menuCursors[i].draw();
            }
        } else {
            // Eight 20-pixel tiles from x+1 cover the 161-pixel box.
            for (tile = 0; tile < 8; ++tile) {
                ScreenFlusher.drawImage(itemBoxTile, x + 20 * tile + 1, y + 1, 20);
            }

            ScreenFlusher.setColor(12190985);
            // Light top and left edges with a darker shadow offset by 2 give a raised look.
            ScreenFlusher.drawLine(x, y, x + 161 - 1, y);
            ScreenFlusher.setColor(14227996);
            ScreenFlusher.fillRect(x, y + 21 - 2, 161, 2);
            ScreenFlusher.setColor(7671571);
            ScreenFlusher.fillRect(x + 2, y + 21, 161, 2);
            ScreenFlusher.fillRect(x + 161, y + 2, 2, 21);
            ScreenFlusher.setColor(14227996);
            ScreenFlusher.drawLine(x, y, x, y + 21 - 1);
        }

        ScreenFlusher.setColor(16777215);
        fonts[2].drawString(ScreenFlusher.graphics, text, x + 7, y + 7, 20);
        fonts[2].setPalette(0);
    }

    private static Image createSolidImage(int w, int h, int color) {
        int[] data = new int[w * h];

        for (int i = 0; i < data.length; ++i) {
            data[i] = color;
        }

        return Image.createRGBImage(data, w, h, true);
    }

    /**
     * The caller's clip is saved and restored, so tiles that spill past the area are cut off
     * without affecting later drawing. The image width and height must be positive, or the loops
     * never advance.
     */
    private static void drawTiled(Image image, int x, int y, int w, int h) {
        int iw = image.getWidth();
        int ih = image.getHeight();
        int cx = ScreenFlusher.getClipX();
        int cy = ScreenFlusher.getClipY();
        int cw = ScreenFlusher.getClipWidth();
        int ch = ScreenFlusher.getClipHeight();
        ScreenFlusher.setClip(x, y, w, h);

        for (int yy = y; yy < h + y; yy += ih) {
            for (int xx = x; xx < w + x; xx += iw) {
                ScreenFlusher.drawImage(image, xx, yy, 20);
            }
        }

        ScreenFlusher.setClip(cx, cy, cw, ch);
    }

    private static void loadRowSprites(int selectedRow) {
        // Neighbours wrap around the ends. With a single row, prev and next are that same row.
        int prev = selectedRow == 0 ? rowOffsets.length - 1 : selectedRow - 1;
        int next = selectedRow == rowOffsets.length - 1 ? 0 : selectedRow + 1;
        int[] rows;
        (rows = new int[3])[0] = selectedRow;
        rows[1] = prev;
        rows[2] = next;
        ScreenFlusher.openPack("/7");

        // loads the sprites of the current row and both neighbours
        for (int j = 0; j < rows.length; ++j) {
            int rowPos = rows[j];
            int rowOffset = rowOffsets[rowPos];
            // productTable holds 17-int records. Offsets 3, 4 and 5 name sprite slots, and offset 9
            // is a bitmask of allowed frames.
            int rowCar = productTable[rowOffset + 3];
            int rowFinish = productTable[rowOffset + 4];
            int rowTrack = productTable[rowOffset + 5];
            int paletteMask = productTable[rowOffset + 9];
            // The parent sprite is created first because both child sprites are built from it.
            if (sprites[rowTrack] == null) {
                sprites[rowTrack] = createSprite(rowTrack, 1, 255, false, false);
            }

            if (sprites[rowCar] == null) {
                sprites[rowCar] = createSpriteFrom(sprites[rowTrack], rowCar, 1, 255, false, false);
            }

            if (rowFinish != -1) {
                if (sprites[rowFinish] == null) {
                    sprites[rowFinish] = createSpriteFrom(sprites[rowTrack], rowFinish, 1, 255, false, false);
                }

                // If the stored frame is not allowed by the mask, the lowest allowed frame is
                // chosen instead.
                if ((paletteMask & 1 << getRowPalette(rowPos)) == 0) {
                    for (int i = 0; i < sprites[rowTrack].paletteCount; ++i) {
                        if ((paletteMask & 1 << i) != 0) {
                            setRowPalette(rowPos, i);
                            break;
                        }
                    }
                }
            }
        }

        ScreenFlusher.closePack();
    }

    /**
     * Car sprites are freed unless they belong to the current row or one of its neighbours. Finish
     * sprites are matched by record offset instead. Sprites at offset 5 are left loaded.
     */
    private static void unloadOtherRowSprites(int selectedRow) {
        int prev = selectedRow == 0 ? rowOffsets.length - 1 : selectedRow - 1;
        int next = selectedRow == rowOffsets.length - 1 ? 0 : selectedRow + 1;
        int prevCar = productTable[rowOffsets[prev] + 3];
        int selectedCar = productTable[rowOffsets[selectedRow] + 3];
        int nextCar = productTable[rowOffsets[next] + 3];

        for (int i = 0; i < rowOffsets.length; ++i) {
            int base = rowOffsets[i];
            int car = productTable[base + 3];
            int finish = productTable[base + 4];
            if (sprites[car] != null && car != prevCar && car != selectedCar && car != nextCar) {
                sprites[car] = null;
            }

            if (finish != -1 && base != rowOffsets[prev] && base != rowOffsets[selectedRow] && base != rowOffsets[next]) {
                sprites[finish] = null;
            }
        }

    }

    private static void setRowPalette(int rowPos, int palette) {
        // rowOffsets entries are multiples of 17, so this gives the record number. recordPalettes is
        // indexed by record, not by visible position.
        int row = rowOffsets[rowPos] / 17;
        recordPalettes[row] = palette;
    }

    private static int getRowPalette(int rowPos) {
        int row = rowOffsets[rowPos] / 17;
        return recordPalettes[row];
    }

    private static void buildVisibleRows(int startRow, int[] rowPalettes, boolean usePlayable, boolean useHighlight, boolean centered) {
        int count = 0;
        // Sized for the worst case in which every record passes the filter.
        int matchedOffsets[] = new int[productTable.length / 17];

        for (int i = 0; i < productTable.length; i += 17) {
            int unlockId = productTable[i + 2];
            int sprite = productTable[i + 3];
            // A row needs a sprite. With usePlayable it also needs hasFlag, plus hasBitA when
            // centered. With useHighlight it needs containsId.
            if (sprite != -1 && (!usePlayable || (!centered || hasBitA(unlockId)) && hasFlag(unlockId)) && (!useHighlight || containsId(unlockId))) {
                matchedOffsets[count++] = i;
            }
        }

        rowOffsets = new int[count];
        // The caller's array is stored itself, so later setRowPalette calls write into it.
        recordPalettes = rowPalettes;

        int j;
        for (j = 0; j < count; ++j) {
            rowOffsets[j] = matchedOffsets[j];
        }

        openSelector(startRow, count);
        // rowOffsets must be filled before this, because preloading reads it.
        loadRowSprites(startRow);
        setTransition(0);
        if (centered) {
            createSmallCardImage();
        } else {
            createCardImage();
        }

        initSwatchCursors();

    }

    private static void selectNearest(boolean allowWrap) {
        int chosenRow = -1;
        int rowOffset = rowOffsets[selectorIndex];
        int selectedUnlockId = productTable[rowOffset + 2];
        if (adaptiveFlag) {
            if (hasFlag(selectedUnlockId)) {
                chosenRow = selectorIndex;
            }
        } else if (hasBitA(selectedUnlockId)) {
            chosenRow = selectorIndex;
        }

        // Without allowWrap, the first usable row from selectorIndex onward wins. With it, every
        // row is scanned and the last match in that circular order is kept. If nothing matches,
        // row 0 is used.
        if (chosenRow == -1 || allowWrap) {
            for (int i = 0; i < rowOffsets.length; ++i) {
                int row = (i + selectorIndex) % rowOffsets.length;
                int offset = rowOffsets[row];
                int unlockId = productTable[offset + 2];
                if (adaptiveFlag) {
                    if (hasFlag(unlockId)) {
                        chosenRow = row;
                        if (!allowWrap) {
                            break;
                        }
                    }
                } else if (hasBitA(unlockId)) {
                    chosenRow = row;
                    if (!allowWrap) {
                        break;
                    }
                }
            }
        }

        if (chosenRow == -1) {
            chosenRow = 0;
        }

        selectorIndex = chosenRow;
        centerIndex = chosenRow;
        loadRowSprites(centerIndex);
    }

    private static void clearRows() {
        for (int i = 0; i < rowOffsets.length; ++i) {
            int row = rowOffsets[i];
            int sprite = productTable[row + 3];
            int finish = productTable[row + 4];
            // Every sprite of the visible rows is dropped, and rowOffsets is nulled. Until
            // buildVisibleRows runs again, the current* accessors cannot be used.
            sprites[sprite] = null;
            if (finish != -1) {
                sprites[finish] = null;
            }
        }

        rowOffsets = null;
        releaseCardImage();
        paletteArrows = null;
    }

    /**
     * Returns 0 when no record carries the key.
     */
    private static int nameIdForUnlockId(int unlockId) {
        for (int i = 0; i < productTable.length; i += 17) {
            if (productTable[i + 2] == unlockId) {
                return productTable[i + 0];
            }
        }

        return 0;
    }

    private static int currentNameId() {
        int rowOffset = rowOffsets[selectorIndex];
        return productTable[rowOffset + 0];
    }

    private static int currentInfoTextId() {
        int rowOffset = rowOffsets[selectorIndex];
        return productTable[rowOffset + 1];
    }

    private static int currentUnlockId() {
        int rowOffset = rowOffsets[selectorIndex];
        return productTable[rowOffset + 2];
    }

    private static int currentRecordOffset() {
        return rowOffsets[selectorIndex];
    }

    private static int selectedRowPalette() {
        return getRowPalette(selectorIndex);
    }

    private static void startSlideTransition(boolean leftward) {
        if (leftward) {
            setTransition(2);
        } else {
            setTransition(3);
        }

    }


    private static void formatMinutes(int totalMinutes) {
        formatClockTime(totalMinutes / 60, totalMinutes % 60);
    }

    private static void formatClockTime(int hours, int minutes) {
        textBuffer.delete(0, textBuffer.length());
        // The padding test uses the 24-hour value, so in 12-hour mode 15:05 prints "3" with no
        // pad, and 12 prints as 0.
        if (hours < 10 && padHours) {
            textBuffer.append(0);
        }

        if (use24HourClock) {
            textBuffer.append(hours);
        } else {
            textBuffer.append(hours % 12);
        }

        textBuffer.append(ScreenFlusher.getText(47));
        int minute;
        // Minutes are reduced modulo 60 and always take two digits. Example: formatMinutes(135)
        // gives hours 2, minutes 15.
        if ((minute = minutes % 60) < 10) {
            textBuffer.append(0);
        }

        textBuffer.append(minute);
        if (showClockSuffix) {
            // Text 46 in 24-hour mode; otherwise 45 from hour 12 on and 44 before it.
            if (use24HourClock) {
                textBuffer.append(ScreenFlusher.getText(46));
            } else if (hours >= 12) {
                textBuffer.append(ScreenFlusher.getText(45));
            } else {
                textBuffer.append(ScreenFlusher.getText(44));
            }
        }

    }

    private static void formatDate(int day, int monthNumber, int yearNumber) {
        int[] parts;
        (parts = new int[3])[0] = day;
        parts[1] = monthNumber;
        parts[2] = yearNumber;
        textBuffer.delete(0, textBuffer.length());

        // dateOrder holds indices into parts: 0 is day, 1 is month, 2 is year. Each part takes at
        // least two digits, so year 8 prints as "08".
        for (int i = 0; i < dateOrder.length; ++i) {
            int value;
            if ((value = parts[dateOrder[i]]) < 10) {
                textBuffer.append("0");
            }

            textBuffer.append(value);
            if (i != dateOrder.length - 1) {
                if (currentScreen == 39) {
                    textBuffer.append(ScreenFlusher.getText(50));
                } else {
                    textBuffer.append(ScreenFlusher.getText(29));
                }
            }
        }

    }

    private static void formatMoney(int amount, boolean withSymbol) {
        formatAmount(amount, withSymbol, false);
    }

    private static void formatAmount(int amount, boolean withSymbol, boolean secondary) {
        // The separator is the first character of text 51 or 30; those texts must not be empty.
        formatGrouped(amount, ScreenFlusher.getText(secondary ? 51 : 30).toCharArray()[0], compactMoney);
        if (withSymbol) {
            if (currencyAfterAmount) {
                textBuffer.append(ScreenFlusher.getText(secondary ? 49 : 26));
            } else {
                textBuffer.insert(0, ScreenFlusher.getText(secondary ? 49 : 26));
            }
        }

    }

    /**
     * The unit text always follows the amount, whatever currencyAfterAmount says.
     */
    private static void formatMoneyWithUnit(int amount) {
        formatGrouped(amount, ScreenFlusher.getText(30).toCharArray()[0], compactMoney);
        textBuffer.append(ScreenFlusher.getText(295));
    }

    private static void formatSecondaryMoney(int amount) {
        formatGrouped(amount, ScreenFlusher.getText(51).toCharArray()[0], compactMoney);
        if (currencyAfterAmount) {
            textBuffer.append(ScreenFlusher.getText(49));
        } else {
            textBuffer.insert(0, ScreenFlusher.getText(49));
        }

    }

    // Writes the number into the buffer with a separator between groups of three digits;
    // when compact is set, four-digit numbers stay ungrouped.
    private static void formatGrouped(int value, char separator, boolean compact) {
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(value);
        int length;
        int nextSeparator;
        // The first group is length % 3 digits long, or 3 when that is 0; compact widens a
        // one-digit lead to four. Example: 1234567 gives "1,234,567", and with compact gives
        // "1234,567"; 123456 gives "123,456".
        if ((nextSeparator = (length = textBuffer.length()) % 3) == 1 && compact || nextSeparator == 0) {
            nextSeparator += 3;
        }

        char[] digits = new char[length];
        textBuffer.getChars(0, length, digits, 0);
        textBuffer.delete(0, textBuffer.length());

        // The minus sign counts as a digit here. -123 would become "-,123" without the check
        // below, and -1234 becomes "-1,234".
        for (int i = 0; i < length; ++i) {
            if (i == nextSeparator) {
                // no separator directly after a leading minus sign
                if (value >= 0 || nextSeparator != 1 || (length - 1) % 3 != 0) {
                    textBuffer.append(separator);
                }

                nextSeparator += 3;
            }

            textBuffer.append(digits[i]);
        }

    }

    private static void formatDistance(int value, boolean withUnit, boolean convert) {
        char separator = ScreenFlusher.getText(31).toCharArray()[0];
        // Only non-metric display converts, and only when the caller asks. value * 1093 overflows
        // int above about 1,964,000.
        if (convert && !metric) {
            value = scaleUp(value);
        }

        formatGrouped(value, separator, compactDistance);
        if (withUnit) {
            if (metric) {
                textBuffer.append(new StringBuffer().append(" ").append(ScreenFlusher.getText(42)).toString());
            } else {
                textBuffer.append(new StringBuffer().append(" ").append(ScreenFlusher.getText(43)).toString());
            }
        }

    }

    private static void formatSpeed(int value, boolean withUnit, boolean convert) {
        char separator = ScreenFlusher.getText(31).toCharArray()[0];
        if (convert && !metric) {
            value = scaleDown(value);
        }

        formatGrouped(value, separator, compactDistance);
        if (withUnit) {
            textBuffer.append(ScreenFlusher.getText(metric ? 24 : 25));
        }

    }

    private static void formatRange(int value, boolean withUnit, boolean convert) {
        char separator = ScreenFlusher.getText(31).toCharArray()[0];
        if (convert && !metric) {
            value = scaleDown(value);
        }

        formatGrouped(value, separator, compactDistance);
        if (withUnit) {
            textBuffer.append(ScreenFlusher.getText(metric ? 27 : 28));
        }

    }

    private static void formatCount(int value) {
        formatGrouped(value, ScreenFlusher.getText(32).toCharArray()[0], compactCount);
    }

    private static int scaleUp(int value) {
        return value * 1093;
    }

    // Kilometres to miles.
    private static int scaleDown(int value) {
        // Example: 100 gives 62. Inputs above about 2,147,000 overflow the multiplication.
        return value * 1000 / 1609;
    }

    /**
     * pulseOffset is not reset, so a new sprite starts from wherever the last pulse stopped.
     */
    private static void startPulse(int index) {
        pulseSprite = sprites[index];
        pulseSpeed = PULSE_HIGH;
        pulseReturning = true;
    }

    // Moves the pulse offset back and forth between 2 and 12, accelerating outwards.
    private static void updatePulse() {
        if (pulseReturning) {
            pulseOffset -= pulseSpeed;
            // Clamping to the bounds keeps the offset inside 2 to 12 even when a step overshoots.
            if (pulseOffset <= ScreenFlusher.toFixed(2)) {
                pulseOffset = ScreenFlusher.toFixed(2);
                pulseSpeed = PULSE_LOW;
                pulseReturning = false;
            }
        } else {
            // Outward speed grows each tick by the fixed-point factor PULSE_ACCELERATION; inward
            // speed stays at PULSE_HIGH.
            pulseSpeed = ScreenFlusher.fromFixed(pulseSpeed * PULSE_RATE);
            pulseOffset += pulseSpeed;
            if (pulseOffset >= ScreenFlusher.toFixed(12)) {
                pulseOffset = ScreenFlusher.toFixed(12);
                pulseSpeed = PULSE_HIGH;
                pulseReturning = true;
            }
        }

    }

    private static void drawPulse(int x, int y, int frame, boolean mirrored) {
        // Mirrored pulses move left by the same amount.
        int offset = mirrored ? -ScreenFlusher.fromFixed(pulseOffset) : ScreenFlusher.fromFixed(pulseOffset);
        pulseSprite.drawGlyph(ScreenFlusher.graphics, frame, x + offset, y, 0);
    }

    /**
     * Starts a new career at month 7 of year 8, with level 0, level 5 and item 17 unlocked.
     */
    private static void resetCareer() {
        money = 0;
        reputation = 0;
        eventIndex = 0;
        month = 7;
        monthsPlayed = 0;
        year = 8;
        introStep = 0;
        previousStage = 0;
        stage = 0;
        lastMatchWon = true;
        careerStats = new int[26];
        storyIndex = 0;
        winsAgainstOpponent8 = 0;
        winsAgainstOpponent1 = 0;
        winsAgainstOpponent0 = 0;
        winsAgainstOpponent7 = 0;
        unlockedItems = 0;
        achievements = 0;
        unlockedLevels = 0;
        unlockedExtras = 0;
        unlockedBonuses = 0;
        setCareerActive(false);

        // A failure to read the save is ignored so the reset still completes.
        try {
            loadState();
        } catch (Exception e) {
        }

        unlockLevel(0);
        unlockLevel(5);
        unlockItem(17);
        pendingAchievements = 0;

        // Bits 0 to 6 not earned in the record just read end up pending: all seven for a new career.
        for (int i = 0; i < 7; ++i) {
            if (!hasAchievement(i)) {
                pendingAchievements |= 1 << i;
            }
        }

        dialogId = -1;
        // Must follow the month reset, since the event table is sized from the current month.
        buildMonthEvents();
        buildVisibleList();
    }

    // adaptiveFlag is set while a career (not a quick race) is being played.
    private static void setCareerActive(boolean active) {
        adaptiveFlag = active;
    }

    private static boolean isIntroStage() {
        if (stage == 2) {
            return true;
        }

        return false;
    }

    private static void checkCareerAchievement() {
        if (stage >= 2 && getUnreadCount() == 0 && !hasAchievement(6)) {
            earnAchievement(6);
            saveState();
        }

    }

    private static void unlockEverything() {
        playerName = ScreenFlusher.getText(96);
        // -1 sets all 32 bits; unlockedBonuses is left as it was.
        unlockedItems = -1;
        achievements = -1;
        unlockedLevels = -1;
        unlockedExtras = -1;
        previousStage = 1;
        stage = 2;
        buildMonthEvents();
        buildVisibleList();
        setStage(2);
    }

    private static void startCareer(String name, int appearance, int colour, int variant) {
        playerName = name;
        playerAppearance = appearance;
        playerColour = colour;
        playerVariant = variant;
        previousStage = 0;
        stage = 1;
        saveState();
    }

    private static int getMoney() {
        return money;
    }

    private static void setMoney(int amount) {
        money = amount;
    }

    private static void advanceEvent() {
        int eventCount = eventsInMonth(month);
        if (eventIndex + 1 < eventCount) {
            ++eventIndex;
            return;
        }

        ++monthsPlayed;
        eventIndex = 0;
        // Months run 0 to 11; after 11 the year advances.
        if (month < 11) {
            ++month;
        } else {
            month = 0;
            ++year;
        }

        // The event table depends on the month, so it is rebuilt only when the month changes.
        buildMonthEvents();
    }

    private static int getEventIndex() {
        return eventIndex;
    }

    private static int getMonth() {
        return month;
    }

    private static int getYear() {
        return year;
    }

    private static void setStage(int newStage) {
        // Clears the screen before the new stage shows its dialog. Stages 3 and 4 also wipe
        // summaryLineOffsets.
        clearOptions();
        stage = newStage;
        switch (newStage) {
            case 0:
                return;
            case 1:
                return;
            case 2:
                showEventDialog(lastMatchWon);
                return;
            case 3:
            case 4:
                showEventDialog(lastMatchWon);
                pickReward(rewardChoices);
                break;
            default:
                break;
        }

    }

    private static void finishMatch(boolean won) {
        int storyEvent = 0;
        clearOptions();
        setMoney(money + getTotalScore());
        // Runs while stage and matchType still describe the finished match; isIntroStage inside it
        // reads stage before the switch below can move it on.
        updateReputation(won, stageMode, playerRank);
        lastMatchWon = won;
        // Recorded before the stage changes so grantRewards looks up rewards by the stage the
        // match was played in.
        previousStage = stage;
        previousOpponent = opponent;
        pickReward(rewardChoices);
        switch (stage) {
            case 0:
                stage = 1;
                break;
            case 1:
                if (won) {
                    stage = 2;
                }
                break;
            case 2:
                if (won) {
                    if (introStep >= 2) {
                        stage = 3;
                    }

                    storyEvent = 0;
                }
                break;
            case 3:
                if (won && matchType == 0) {
                    if (!debugEnabled) {
                        // Called before storyIndex moves on, so the result text comes from the row
                        // of the match just played.
                        showMatchResult(stage, opponent, won);
                        // The index of the story match just won, taken before the increment. It
                        // selects the branchTable rows and is 0 for every other stage.
                        storyEvent = storyIndex;
                        ++storyIndex;
                    }

                    // Eight story wins (rows 2 to 9 of matchTable) move the career into stage 4.
                    if (storyIndex >= 8) {
                        stage = 4;
                    }
                }

                // Cleared after every stage-3 match, so a repeat skips only one increment.
                debugEnabled = false;
                break;
            case 4:
                if (previousStage == 3) {
                    showMatchResult(stage, opponent, won);
                }

                if (won && matchType == 0) {
                    switch (lastSelected) {
                        case 0:
                            ++winsAgainstOpponent0;
                            break;
                        case 1:
                            ++winsAgainstOpponent1;
                            break;
                        case 7:
                            ++winsAgainstOpponent7;
                            break;
                        case 8:
                            ++winsAgainstOpponent8;
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }

        grantRewards(previousStage, storyEvent, won, playerRank);
        if (stage > 2) {
            // skip forward to the next event that has something to show
            do {
                advanceEvent();
                // Leaves the day, month and year of the reached event in textBuffer; day and month
                // become one-based.
                formatDate(eventIndex + 1, month + 1, year);
            } while (!showEventDialog(won));
        } else {
            showEventDialog(won);
        }

        saveState();
    }

    private static void prepareNextMatch() {
        prepareMatch(-1, true);
    }

    private static void prepareMatch(int opponentId, boolean allowChallenge) {
        if (stage == 3 || stage == 4) {
            if (allowChallenge && challengeState == 1) {
                matchType = 1;
                int eventOffset = eventIndex * 2;
                // The second int of the event pair is the challenger's row offset. In that row +0
                // is the id, +1 the flag and +2 the opponent, and -1 there falls back to opponent
                // 4.
                int challenger = monthEvents[eventOffset + 1];
                stageMode = levelTable[challenger + 1];
                challengerId = levelTable[challenger + 0];
                opponent = levelTable[challenger + 2];
                if (opponent == -1) {
                    opponent = 4;
                }

                blockedFlag = false;
                specialRules = false;
                matchVariant = 0;
                return;
            }

            // State 2 is set when a challenge's requirements are not met. The match is then played
            // against opponent 4 with flag 0.
            if (allowChallenge && challengeState == 2) {
                matchType = 2;
                stageMode = 0;
                opponent = -1;
                if (opponent == -1) {
                    opponent = 4;
                }

                blockedFlag = false;
                specialRules = false;
                matchVariant = 0;
                return;
            }
        }

        int offset = matchTableOffset(stage, opponentId);
        matchType = 0;
        // Row layout: +0 speech, +1 kind, +2 opponent, +3 length, +4 difficulty, +5 option.
        matchKind = matchTable[offset + 1];
        opponent = matchTable[offset + 2];
        matchDifficulty = matchTable[offset + 4];
        matchLength = matchTable[offset + 3];
        int speech;
        opponentSpeech = getItemNameId(speech = matchTable[offset + 0]);
        opponentSpeaker = getItemIcon(speech);
        matchOption = matchTable[offset + 5];
        blockedFlag = matchKind == 1 || matchKind == 2 || matchKind == 3 || matchKind == 6;
        specialRules = matchKind == 4 || matchKind == 5;
        if (specialRules && matchKind == 4) {
            matchVariant = 1;
        } else {
            matchVariant = 0;
        }

        // The intro stage always plays without standard rules, whatever the table row says.
        if (isIntroStage()) {
            blockedFlag = false;
        }

        // Category-1 rows (speech 1 to 4) skip the opening speech.
        if (matchCategory(offset) != 1 && !skipMatchSpeech) {
            setName(0, opponentSpeech);
        }

        // Table matches always carry flag 1, so only challenge rows can carry flag 5.
        stageMode = 1;
    }

    private static void selectFirstUnlockedItem() {
        // productTable rows are 17 ints with the item id at +2. If nothing is unlocked, the selection
        // is left unchanged.
        for (int i = 0; i < productTable.length; i += 17) {
            if (isItemUnlocked(productTable[i + 2])) {
                currentRecord = i;
                chosenPalette = 0;
                return;
            }
        }

    }

    private static int opponentNameId(int opponentId) {
        // Rows of three ints: opponent id, name text, info text. An unknown id gives text 0.
        for (int i = 0; i < opponentTable.length; i += 3) {
            if (opponentId == opponentTable[i + 0]) {
                return opponentTable[i + 1];
            }
        }

        return 0;
    }

    private static int opponentInfoId(int opponentId) {
        for (int i = 0; i < opponentTable.length; i += 3) {
            if (opponentId == opponentTable[i + 0]) {
                return opponentTable[i + 2];
            }
        }

        return 0;
    }

    private static void clearPendingAchievement(int index) {
        pendingAchievements &= ~(1 << index);
    }

    private static boolean isAchievementPending(int index) {
        if ((pendingAchievements & 1 << index) != 0) {
            return true;
        }

        return false;
    }

    // Fills monthEvents with pairs of (event, offset into levelTable).
    private static void buildMonthEvents() {
        // Two ints per event; the chosen schedule must hold at least eventsInMonth(month) entries.
        monthEvents = new int[eventsInMonth(month) * 2];
        int next = 0;
        int[] schedule = null;
        // The schedule repeats every three months: months 0, 3, 6 and 9 share the first table.
        switch (month % 3) {
            case 0:
                schedule = monthScheduleFirst;
                break;
            case 1:
                schedule = monthScheduleSecond;
                break;
            case 2:
                schedule = monthScheduleThird;
                break;
            default:
                break;
        }

        for (int i = 0; i < monthEvents.length; i += 2) {
            int event;
            int challengerOffset;
            if (isChallengeEvent(event = schedule[next++])) {
                // Events 0 to 5 point at a 17-int row of levelTable; other events store
                // offset 0, which is never read for them.
                challengerOffset = event * 17;
            } else {
                challengerOffset = 0;
            }

            monthEvents[i + 0] = event;
            monthEvents[i + 1] = challengerOffset;
        }

    }

    private static boolean isChallengeEvent(int event) {
        if (event >= 0 && event <= 5) {
            return true;
        }

        return false;
    }

    /**
     * Returns an offset into matchTable, 6 ints per row. Stage 2 uses rows 0 and 1, stage 3 uses
     * rows 2 to 9, and stage 4 starts a block per opponent at row 10, 16, 22 or 28 plus the wins
     * against that opponent. Example: stage 3 with storyIndex 3 gives row 5, offset 30. Stages
     * other than 2 to 4 give -1; an unlisted stage-4 opponent gives row 0.
     */
    private static int matchTableOffset(int stageId, int opponentId) {
        int row = 0;
        switch (stageId) {
            case 2:
                row = 0 + introStep;
                break;
            case 3:
                row = 2 + storyIndex;
                break;
            case 4:
                switch (opponentId) {
                    case 0:
                        row = 16 + winsAgainstOpponent0;
                        break;
                    case 1:
                        row = 22 + winsAgainstOpponent1;
                        break;
                    case 7:
                        row = 28 + winsAgainstOpponent7;
                        break;
                    case 8:
                        row = 10 + winsAgainstOpponent8;
                        break;
                    default:
                        break;
                }
                break;
            default:
                return -1;
        }

        return row * 6;
    }

    private static void updateReputation(boolean won, int mode, int position) {
        // The checks run in order and only the first that applies counts. Flag 5 grants one point
        // only while reputation is 0. Type-2 and type-1 matches score by a finish position under
        // 3, whether won or not. Story wins add 3.
        if (mode == 5) {
            if (reputation == 0) {
                ++reputation;
            }
        } else if (isIntroStage()) {
            if (won) {
                ++reputation;
            }
        } else if (matchType == 2) {
            if (position < 3) {
                ++reputation;
            }
        } else if (matchType == 1) {
            if (position < 3) {
                reputation += 2;
            }
        } else if (matchType == 0 && won) {
            reputation += 3;
        }

        // Reputation is capped at 100; there is no lower bound, but nothing here subtracts.
        if (reputation > 100) {
            reputation = 100;
        }

    }

    private static int getReputation() {
        return reputation;
    }

    private static String joinParagraphs(String first, String second) {
        return new StringBuffer().append(first).append("\n\n").append(second).toString();
    }

    private static boolean showEventDialog(boolean won) {
        dialogId = -1;
        // The intro always shows matchTable row 0, whatever introStep is.
        if (stage == 2) {
            String[] args = {playerName, "1"};
            int textId = won ? 198 : 199;
            int speech = matchTable[0];
            int introOpponent = matchTable[2];
            int speaker = getItemIcon(speech);
            int speechText = getItemNameId(speech);
            int nameId = opponentNameId(introOpponent);
            dialogId = addOption(speaker, joinParagraphs(formatArgs(ScreenFlusher.getText(textId), args), ScreenFlusher.getText(speechText)), ScreenFlusher.getText(nameId));
            selectSprite(4);
            return true;
        }

        int eventOffset = eventIndex * 2;
        int event = monthEvents[eventOffset + 0];
        int challenger = monthEvents[eventOffset + 1];
        if (event >= 0 && event <= 5) {
            int requiredReputation = levelTable[challenger + 4];
            int id = levelTable[challenger + 0];
            int portrait;
            int nameId = opponentNameId(portrait = levelTable[challenger + 2]);
            int requirementMet = 0;

            // the challenge needs one of the listed items; an empty list needs none
            for (int i = 5; i <= 16; ++i) {
                int requiredItem;
                if ((requiredItem = levelTable[challenger + i]) < 0) {
                    requirementMet = i == 5 ? 1 : 0;
                    break;
                }

                if (isItemUnlocked(requiredItem)) {
                    requirementMet = 1;
                    break;
                }
            }

            if (reputation >= requiredReputation && requirementMet != 0) {
                // State 1 lets prepareNextMatch build a challenge from this row; state 2 builds a
                // type-2 match instead.
                challengeState = 1;
                String name = ScreenFlusher.getText(labelIdFor(id));
                String[] args = {playerName, name};
                String text = joinParagraphs(formatArgs(ScreenFlusher.getText(184), args), ScreenFlusher.getText(397));
                dialogId = addOption(getItem5Icon(), text, ScreenFlusher.getText(nameId));
                if (portrait != -1) {
                    selectSprite(portrait);
                } else {
                    selectSprite(4);
                }
            } else {
                challengeState = 2;
                String name = ScreenFlusher.getText(labelIdFor(id));
                String[] args = {playerName, name};
                String text = joinParagraphs(formatArgs(ScreenFlusher.getText(210), args), ScreenFlusher.getText(397));
                selectSprite(4);
                dialogId = addOption(getItem5Icon(), text, ScreenFlusher.getText(244));
            }

            return true;
        }

        if (event == 6) {
            // Story events show only in stage 3. Returning false makes finishMatch skip to the
            // next event.
            if (stage != 3) {
                return false;
            }

            // State 0 makes prepareNextMatch take the story row from matchTable.
            challengeState = 0;
            int offset = (2 + storyIndex) * 6;
            int speech = matchTable[offset + 0];
            int storyOpponent;
            int nameId = opponentNameId(storyOpponent = matchTable[offset + 2]);
            int speaker = getItemIcon(speech);
            int speechText = getItemNameId(speech);
            int textId;
            String text;
            // Only text 175 takes the player name as an argument.
            if ((textId = storyTextIds[storyIndex]) == 175) {
                String[] args = {playerName};
                text = joinParagraphs(formatArgs(ScreenFlusher.getText(textId), args), ScreenFlusher.getText(speechText));
            } else {
                text = joinParagraphs(ScreenFlusher.getText(textId), ScreenFlusher.getText(speechText));
            }

            dialogId = addOption(speaker, text, ScreenFlusher.getText(nameId));
            selectSprite(storyOpponent);
            return true;
        }

        return false;
    }

    private static int winTier(int stageId, int opponentId) {
        // Every two wins against an opponent move to the next result text; other stages and
        // opponents stay at tier 0.
        if (stageId == 4) {
            switch (opponentId) {
                case 0:
                    return winsAgainstOpponent0 / 2;
                case 1:
                    return winsAgainstOpponent1 / 2;
                case 7:
                    return winsAgainstOpponent7 / 2;
                case 8:
                    return winsAgainstOpponent8 / 2;
                default:
                    break;
            }
        }

        return 0;
    }

    /**
     * Groups speech ids: 1 to 4 give 1, 6 to 9 give 2, 10 to 13 give 3, anything else 0, which
     * shows no result.
     */
    private static int matchCategory(int offset) {
        int speech;
        if ((speech = matchTable[offset + 0]) >= 1 && speech <= 4) {
            return 1;
        }

        if (speech >= 6 && speech <= 9) {
            return 2;
        }

        if (speech >= 10 && speech <= 13) {
            return 3;
        }

        return 0;
    }

    private static void showMatchResult(int stageId, int opponentId, boolean won) {
        int offset;
        if ((offset = matchTableOffset(stageId, opponentId)) < 0) {
            return;
        }

        int resultOpponent = matchTable[offset + 2];
        int speech;
        int speechText = getItemNameId(speech = matchTable[offset + 0]);
        int speaker = getItemIcon(speech);
        String name = ScreenFlusher.getText(opponentNameId(resultOpponent));
        int tier = winTier(stageId, resultOpponent);
        switch (matchCategory(offset)) {
            case 1: {
                int textId = 200;
                if (won) {
                    // A first-tier win over opponent 8 has its own text. Example: tier 2 otherwise
                    // gives text 181.
                    textId = tier == 0 && resultOpponent == 8 ? 178 : 179 + tier;
                }

                addDisabledOption(speaker, joinParagraphs(ScreenFlusher.getText(textId), ScreenFlusher.getText(speechText)), name);
                return;
            }
            case 2:
                addDisabledOption(speaker, joinParagraphs(ScreenFlusher.getText(won ? 189 + tier : 201), ScreenFlusher.getText(speechText)), name);
                return;
            case 3:
                addDisabledOption(speaker, joinParagraphs(ScreenFlusher.getText(won ? 194 + tier : 200), ScreenFlusher.getText(speechText)), name);
                break;
            default:
                break;
        }
    }

    private static void grantRewards(int stageId, int storyEvent, boolean won, int position) {
        // Losses, flag-5 matches and type-2 matches never grant anything.
        if (!won) {
            return;
        }

        if (stageMode == 5) {
            return;
        }

        if (matchType == 2) {
            return;
        }

        if (matchType == 1) {
            // Challenges pay out only for first place. The reward is the item in slot +16 of the
            // challenger's row, granted once.
            if (won && position == 0) {
                for (int i = 0; i < levelTable.length; i += 17) {
                    if (challengerId == levelTable[i + 0]) {
                        int reward;
                        if (!isItemUnlocked(reward = levelTable[i + 16])) {
                            unlockItem(reward);
                            addStat(2, reward);
                        }

                        break;
                    }
                }

                int unlocked = 0;
                int total = 0;

                for (int i = 0; i < levelTable.length; i += 17) {
                    if (isItemUnlocked(levelTable[i + 16])) {
                        ++unlocked;
                    }

                    ++total;
                }

                if (unlocked >= total && !isItemUnlocked(22)) {
                    unlockItem(22);
                    addStat(2, 22);
                    return;
                }

                if (winsAgainstOpponent7 > 33 && winsAgainstOpponent1 > 27 && winsAgainstOpponent8 > 15 && winsAgainstOpponent0 > 21 && !isItemUnlocked(-1)) {
                    // Item -1 shifts by 31 in Java, so this reward lives in bit 31 of
                    // unlockedItems, the sign bit.
                    unlockItem(-1);
                    addStat(2, -1);
                }

                return;
            }

            return;
        }

        // Rows of five ints: stage, story event, kind, id, text. Every matching row is applied,
        // not just the first.
        for (int i = 0; i < branchTable.length; i += 5) {
            if (branchTable[i + 0] == stageId && branchTable[i + 1] == storyEvent) {
                int kind = branchTable[i + 2];
                int id = branchTable[i + 3];
                int textId = branchTable[i + 4];
                addStat(kind, id);
                switch (kind) {
                    case 0: {
                        String text = ScreenFlusher.getText(textId);
                        int speechText = getItemNameId(5);
                        addDisabledOption(getItemIcon(5), joinParagraphs(text, ScreenFlusher.getText(speechText)), null);
                        earnAchievement(id);
                        break;
                    }
                    case 1:
                        unlockLevel(id);
                        buildVisibleList();
                        break;
                    case 2:
                        unlockItem(id);
                        break;
                    case 3:
                        unlockExtra(id);
                        break;
                    default:
                        break;
                }
            }
        }

    }

    private static void unlockItem(int item) {
        // Java masks the shift count to five bits, so item ids are 0 to 31, 32 shares a bit with
        // 0, and -1 is bit 31.
        unlockedItems |= 1 << item;
    }

    private static boolean isItemUnlocked(int item) {
        if ((unlockedItems & 1 << item) != 0) {
            return true;
        }

        return false;
    }

    private static void lockItem(int item) {
        unlockedItems &= ~(1 << item);
    }

    private static void earnAchievement(int index) {
        achievements |= 1 << index;
    }

    private static boolean hasAchievement(int index) {
        if ((achievements & 1 << index) != 0) {
            return true;
        }

        return false;
    }

    private static void unlockExtra(int extra) {
        unlockedExtras |= 1 << extra;
    }

    private static void unlockLevel(int level) {
        unlockedLevels |= 1 << level;
    }

    private static boolean isLevelUnlocked(int level) {
        if ((unlockedLevels & 1 << level) != 0) {
            return true;
        }

        return false;
    }


    // Letterbox bars that close in over successive frames
    private static void drawLetterboxBars()
    {
        // Outer band of height bannerHeights[0] is centred; the bars fill between it and the inner
        // band. With 120 and 40 each bar is 40 high.
        int barTop = (screenHeight() - bannerHeights[0]) >> 1;
        int barHeight = (bannerHeights[0] - bannerHeights[1]) >> 1;
        fillBuffer(0, barTop, screenWidth(), barHeight, 0x55000000);
        fillBuffer(0, barTop + barHeight + bannerHeights[1], screenWidth(), barHeight, 0x55000000);

        // Each stage starts only after the outer band has grown enough. Every band grows 40 per
        // call, capped at 190, 178 and 156, so the outer bars never fully close.
        if (bannerHeights[0] >= 80)
        {
            barTop = (screenHeight() - bannerHeights[1]) >> 1;
            barHeight = (bannerHeights[1] - bannerHeights[2]) >> 1;
            fillBuffer(0, barTop, screenWidth(), barHeight, 0xAA000000);
            fillBuffer(0, barTop + barHeight + bannerHeights[2], screenWidth(), barHeight, 0xAA000000);
            bannerHeights[1] += 40;
            if (bannerHeights[1] > 178) bannerHeights[1] = 178;
        }
        if (bannerHeights[0] >= 160)
        {
            setColor(0);
            fillRect(0, (screenHeight() - bannerHeights[2]) >> 1, screenWidth(), bannerHeights[2]);
            if (bannerHeights[2] < 156)
            {
                bannerHeights[2] += 40;
                if (bannerHeights[2] >= 156) bannerHeights[2] = 156;
            }
        }
        bannerHeights[0] += 40;
        if (bannerHeights[0] >= 190) bannerHeights[0] = 190;
    }


    private static void initRound() {
        raceMode = 0;
        lastRank = -1;
        modeTimestamp = -1L;
        if (adaptiveFlag) {
            barRatio = min(reputation, 100);
        } else {
            barRatio = 50;
        }
        // ratio is barRatio percent of fixedOne, so 50 gives half of it. The same ratio sets
        // speed, acceleration and steering.
        int ratio = fixedOne * barRatio / 100;
        Entity.aiSpeed = lerpClamped(Entity.aiSpeedMin, Entity.aiSpeedMax, ratio);
        Entity.aiAccel = lerpClamped(Entity.aiAccelMin, Entity.aiAccelMax, ratio);
        Entity.aiSteer = lerpClamped(Entity.aiSteerMin, Entity.aiSteerMax, ratio);
        setCarStates(1);
    }


    private static void setCarStates(int newState) {
        for(int index = 0; index < carList.length; ++index) {
            carList[index].state = newState;
        }
    }

    // Adjusts rival behaviour depending on how far the player has progressed
    private static void updateRacePhase() {
        // Distance counts whole laps from the first one on, and stays 0 before the first lap. With
        // raceLength 300 the phase limits are 20, 100 and 260, since the multiply comes before the
        // integer divide.
        int distance = player.lap - 1 < 0 ? 0 : (player.lap - 1) * cycleLength + player.segment;
        int previousMode = raceMode;
        int phase;
        if (distance <= 20) {
            phase = 0;
        } else if (distance <= raceLength * 5 / 15) {
            phase = 1;
        } else if (distance <= raceLength * 13 / 15) {
            phase = 2;
        } else {
            phase = 3;
        }

        raceMode = phase;
        // A phase change clears the timestamp so the new phase starts its own interval instead of
        // reusing the old one.
        if (raceMode != previousMode) {
            modeTimestamp = -1L;
        }

        if (raceMode != 0) {
            // The last list entry is never checked. A car marked ahead (state 2) that has dropped
            // behind the player, or one marked behind (state 3) that has passed the player, goes
            // to state 4.
            for(phase = 0; phase < carList.length - 1; ++phase) {
                Entity car;
                if ((car = carList[phase]) != player) {
                    if (car.state == 2 && car.rank > player.rank) {
                        car.state = 4;
                    }

                    if (car.state == 3 && car.rank < player.rank) {
                        car.state = 4;
                    }
                }
            }
        }

        switch(raceMode) {
            case 0:
                if (modeTimestamp < 0L) {
                    modeTimestamp = frameStartTime;
                    lastRank = player.rank;
                    setCarStates(1);
                    return;
                }

                if ((frameStartTime - modeTimestamp) > 3500L) {
                    lastRank = player.rank;
                    modeTimestamp = frameStartTime;
                }
                return;
            case 1:
                if (modeTimestamp < 0L) {
                    lastRank = player.rank;
                    modeTimestamp = frameStartTime;
                    // The first entry into phase 1 breaks out to the final setCarStates(4) rather
                    // than returning, so every car leaves state 1 here.
                    break;
                }

                if ((frameStartTime - modeTimestamp) > 3500L) {
                    // If the player lost or held a place, other than while leading, a car ahead is
                    // marked, but only when the rank actually worsened or the player is last. If
                    // the player gained a place or leads, a car behind is marked instead.
                    if (player.rank >= lastRank && player.rank != 0) {
                        if (player.rank > lastRank || player.rank == carList.length - 1) {
                            markCarAhead();
                        }
                    } else {
                        markCarBehind();
                    }

                    lastRank = player.rank;
                    modeTimestamp = frameStartTime;
                    return;
                }
                return;
            case 2:
                if (modeTimestamp < 0L) {
                    modeTimestamp = frameStartTime;
                    lastRank = player.rank;
                    return;
                }

                if ((frameStartTime - modeTimestamp) > 2500L) {
                    if (player.rank >= lastRank && player.rank != 0) {
                        markCarAhead();
                    } else {
                        markCarBehind();
                    }

                    lastRank = player.rank;
                    modeTimestamp = frameStartTime;
                    return;
                }
                return;
            case 3:
                if (modeTimestamp < 0L) {
                    modeTimestamp = frameStartTime;
                    lastRank = player.rank;
                    return;
                }

                // modeTimestamp is not refreshed in this phase, so once 1.5 s have passed this
                // runs on every call: a last-placed player marks one more car ahead each time,
                // otherwise all cars are set to state 4.
                if ((frameStartTime - modeTimestamp) > 1500L) {
                    if (player.rank == carList.length - 1) {
                        markCarAhead();
                        return;
                    }
                    break;
                }
                return;
            default:
                return;
        }

        setCarStates(4);
    }

    private static void markCarBehind() {
        for(Entity car = Entity.findCar(player.rankBehind()); car != null; car = Entity.findCar(car.rankBehind())) {
            // Only one car changes per call: the nearest behind that is at least 8192 back and not
            // already state 3.
            if (car.state != 3 && car.distanceTo(player) <= -8192) {
                car.state = 3;
                return;
            }
        }

    }

    private static void markCarAhead() {
        for(Entity car = Entity.findCar(player.rankAhead()); car != null; car = Entity.findCar(car.rankAhead())) {
            // Only one car changes per call: the nearest ahead that is at least 8192 in front and
            // not already state 2.
            if (car.state != 2 && car.distanceTo(player) >= 8192) {
                car.state = 2;
                return;
            }
        }

    }

    private static void initModeState() {
        modeCounter = 0;
        goalIndex = 0;
        modeDoneTimer = 0;
        playerWon = false;
        String[] args;
        switch(matchKind) {
            case 0:
                args = new String[]{"" + goalTargets[goalIndex]};
                // modeMessage must hold the unformatted template here, since it is replaced by the
                // formatted text.
                modeMessage = formatArgs(modeMessage, args);
                requiredCount = goalTargets[goalIndex];
                setupBarFull(requiredCount);
                setLabel(getString(80) + " " + requiredCount);
                break;
            case 1:
                // Target top speed is 85% of the current speed, e.g. 200 gives 170.
                targetTopSpeed = player.speed * 85 / 100;
                topSpeedReached = 0;
                (args = new String[2])[0] = "" + toDisplaySpeed(targetTopSpeed);
                args[1] = metric ? getString(38) : getString(39);
                modeMessage = formatArgs(modeMessage, args);
                break;
            case 2:
                (args = new String[2])[0] = "" + goalTargets[goalIndex];
                args[1] = metric ? getString(84) : getString(86);
                modeMessage = formatArgs(modeMessage, args);
                playerBraking = false;
                setupBar(0, goalTargets[goalIndex]);
                break;
            case 3:
                args = new String[]{"" + goalTargets[goalIndex]};
                modeMessage = formatArgs(modeMessage, args);
                modeCounter = carList.length - 1 - player.rank;
                setupBar(0, goalTargets[goalIndex]);
                break;
            case 4:
                nitroCounter = 0;
                brakeCounter = 0;
                goalCount = goalTargets[0];
                goalValue = trackCheckpointCounts[trackId][trackLayoutIndex];
                args = new String[]{"" + goalCount};
                modeMessage = formatArgs(modeMessage, args);
                setupBar(0, goalValue);
                break;
            case 5:
                nitroCounter = 0;
                brakeCounter = 0;
                goalCount = goalTargets[0];
                goalValue = trackCheckpointCounts[trackId][trackLayoutIndex];
                args = new String[]{"" + goalCount};
                modeMessage = formatArgs(modeMessage, args);
                // Falls into case 6, which only breaks.
                setupBar(0, goalValue);
            case 6:
                break;
            case 7:
                targetLapTime = toSeconds(modeLevels[trackId][0] * 10);
                formatTime(targetLapTime, true, true, false);
                (args = new String[1])[0] = textBuffer.toString();
                modeMessage = formatArgs(modeMessage, args);
        }

    }

    private static void updateModeLogic(int elapsedTime) throws Exception {
        // Nothing is scored before the first lap starts.
        if (player.lap < 1) {
            return;
        }

        int position = player.segment;
        boolean spinning = player.spin != 0;
        boolean leftTurn;
        switch(matchKind) {
            case 0:
                leftTurn = player.leftKey && player.accel;
                boolean rightTurn = player.rightKey && player.accel;
                if (leftTurn || rightTurn) {
                    ++modeCounter;
                    addBarValue(-1);
                    setFrameLong(3);
                    setLabel(getString(80) + " " + (requiredCount - modeCounter));
                }

                // modeDoneTimer of 1 makes the countdown below finish in this same call whenever
                // lapTimeDelta is at least 1.
                if (modeCounter >= requiredCount) {
                    modeDoneTimer = 1;
                }
                break;
            case 1:
                if (topSpeedReached < player.peakSpeed) {
                    topSpeedReached = player.peakSpeed;
                }
                break;
            case 2:
                if (goalIndex == -1) {
                    break;
                }

                playerBraking = player.brake != 0;
                if (playerBraking) {
                    int previousCount;
                    int brakeTarget;
                    // The count only ever rises, to driftSegmentTotal*10 while braking, and the bar gets
                    // just the increase.
                    if ((brakeTarget = driftSegmentTotal * 10) > (previousCount = modeCounter)) {
                        modeCounter = brakeTarget;
                        addBarValue(brakeTarget - previousCount);
                    }
                }
                break;
            case 3:
                int carsBehind;
                // The bar moves by the change in cars behind, which can be negative when the
                // player loses places.
                if (modeCounter != (carsBehind = carList.length - 1 - player.rank)) {
                    addBarValue(carsBehind - modeCounter);
                    modeCounter = carsBehind;
                }
                break;
            case 4:
                if (goalIndex != -1 && checkpointCursor != -1) {
                    // Checkpoint entries are 6 ints wide; offset 3 holds the lane and offset 5 the
                    // kind.
                    int lane = trackCheckpoints[trackId][trackLayoutIndex][checkpointCursor * 6 + 3];
                    int kind = trackCheckpoints[trackId][trackLayoutIndex][checkpointCursor * 6 + 5];
                    if (lane == position && kind == 1) {
                        ++nitroCounter;
                        ++modeCounter;
                        addBarValue(1);
                    } else if (lane != position && kind == 0) {
                        setFrameLong(3);
                    }
                }
                break;
            case 5:
                if (goalIndex != -1 && checkpointCursor != -1) {
                    int lane = trackCheckpoints[trackId][trackLayoutIndex][checkpointCursor * 6 + 3];
                    int kind = trackCheckpoints[trackId][trackLayoutIndex][checkpointCursor * 6 + 5];
                    // Counted on every call that meets the condition, not once per checkpoint.
                    if (lane != position && kind == 0 && !spinning) {
                        ++brakeCounter;
                        ++modeCounter;
                        addBarValue(1);
                    } else if (lane == position && kind == 1 || spinning) {
                        setFrameLong(3);
                    }
                }
        }

        // Finishing the first lap ends the mode at once, whether or not the target was reached.
        if (player.lap > 1) {
            playerWon = isModeComplete();
            beginRound();
            if (!playerWon) {
                setFrameHold(3);
            }
        } else if (modeDoneTimer > 0) {
            modeDoneTimer -= elapsedTime;
            if (modeDoneTimer <= 0) {
                playerWon = isModeComplete();
                beginRound();
                if (!playerWon) {
                    setFrameHold(3);
                }
            }
        }

    }

    private static String buildModeMessage() {
        // Message ids 70 to 77 follow the mode, so matchKind must stay within 0..7 or args stays
        // null.
        int textId = 70 + matchKind;
        String[] args = null;
        String outcome = getString(playerWon ? 78 : 79);
        // Mode 3 counts cars behind, so it alone ignores the blocked message.
        if (matchKind != 3 && blockedFlag && player.rank > 0) {
            return getString(81);
        } else {
            switch(matchKind) {
                case 0:
                    (args = new String[4])[0] = outcome;
                    args[1] = "" + modeCounter;
                    args[2] = modeCounter > 1 ? getString(82) : getString(83);
                    args[3] = "" + requiredCount;
                    break;
                case 1:
                    (args = new String[3])[0] = outcome;
                    args[1] = "" + toDisplaySpeed(topSpeedReached);
                    args[2] = metric ? getString(38) : getString(39);
                    break;
                case 2:
                    (args = new String[3])[0] = outcome;
                    args[1] = "" + modeCounter;
                    if (modeCounter > 1) {
                        args[2] = metric ? getString(84) : getString(86);
                    } else {
                        args[2] = metric ? getString(85) : getString(87);
                    }
                    break;
                case 3:
                    int carsBehind = carList.length - 1 - player.rank;
                    (args = new String[4])[0] = outcome;
                    args[1] = "" + carsBehind;
                    // Ids are in the opposite order to mode 0's pair: 89 is used for more than
                    // one.
                    args[2] = carsBehind > 1 ? getString(89) : getString(88);
                    args[3] = "" + goalTargets[0];
                    break;
                case 4:
                case 5:
                    (args = new String[4])[0] = outcome;
                    args[1] = "" + modeCounter;
                    args[2] = modeCounter > 1 ? getString(91) : getString(90);
                    args[3] = "" + goalValue;
                    break;
                case 6:
                    (args = new String[2])[0] = outcome;
                    args[1] = "" + (player.rank + 1);
                    break;
                case 7:
                    formatTime(raceLapTimes[0], true, true, false);
                    (args = new String[2])[0] = outcome;
                    args[1] = textBuffer.toString();
            }

            return formatArgs(getString(textId), args);
        }
    }

    private static boolean isModeComplete() {
        switch(matchKind) {
            case 0:
                return modeCounter < requiredCount;
            case 1:
                if (topSpeedReached < targetTopSpeed) {
                    // Needs both the target top speed and first place.
                    return false;
                } else if (player.rank == 0) {
                    return true;
                }
                break;
            case 2:
                if (player.rank == 0 && modeCounter >= goalTargets[0]) {
                    return true;
                }
                break;
            case 3:
                // Wins with at least goalTargets[0] cars behind; with 6 cars and a target of 3 the
                // rank must be 2 or better.
                if (player.rank <= carList.length - 1 - goalTargets[0]) {
                    return true;
                }
                break;
            case 4:
                if (nitroCounter >= goalCount) {
                    return true;
                }
                break;
            case 5:
                if (brakeCounter >= goalCount) {
                    return true;
                }
                break;
            case 6:
                if (player.rank == 0) {
                    return true;
                }
                break;
            case 7:
                if (raceLapTimes[0] <= targetLapTime) {
                    return true;
                }
        }

        return false;
    }

    private static void checkLapFinish() throws Exception {
        for(int index = 0; index < carList.length; ++index) {
            if (carList[index].inRace) {
                int carId = carList[index].index;
                // A car is knocked out only on the frame its lap count rises, and only if its rank
                // equals carList.length minus the lap it left. With 6 cars, last place (rank 5)
                // goes after lap 1 and rank 4 after lap 2. Both arrays are filled by updateFrame
                // in stageMode 2.
                if (lastPositions[carId] > 0 && lastPositions[carId] < bestPositions[carId] && lastPositions[carId] != bestPositions[carId] && carList.length - lastPositions[carId] == carList[index].rank) {
                    // Rivals just leave the race, but the player's elimination ends the round as a
                    // loss.
                    if (carList[index] != player) {
                        carList[index].inRace = false;
                    } else {
                        playerWon = false;
                        if (player != null) {
                            playerRank = player.rank;
                        }

                        beginRound();
                    }
                }
            }
        }

    }

    private static boolean finishedTopThree() {
        playerRank = player.rank;
        // Records the rank as a side effect; true only for ranks 0 to 2.
        return player.rank < 3;
    }


    private static void beginRound() {
        // The current mode is saved before being replaced, so savedHudElements holds the mode from before
        // the round ended.
        savedHudElements = hudElements;
        hudElements = 4096;
        raceOver = true;
        startRaceCaption(60, 5000);
        bannerFrames = 0;
        bannerProgress = 0;
        roundTimer = 2500;
        bannerTimer = 800;
        prepareResults();
        if (playerWon) {
            startTone(0, 10, false);
        } else {
            startTone(0, 6, false);
        }

    }

    private static void drawRoundBanner() {
        // Bars grow from 0 to 28 as bannerTimer falls from 800; at 400 they are 14.
        int barHeight = 28 * (800 - bannerTimer) / 800;
        setColor(0);
        fillRect(0, 0, screenWidth(), barHeight);
        fillRect(0, screenHeight() - barHeight, screenWidth(), barHeight);
        drawRaceCaption(80, 0);
        setColor(0xFFFFFF);
        int line = 0;
        int lineY = Layout.centerY;
        for(; line < 5; lineY += 3) {
            drawLine(0, lineY, screenWidth(), lineY);
            ++line;
        }

        String label;
        if (playerWon) {
            int slide = fixedOne;
            // Race types 1 and 5 show fixed labels; the others pick the string from the finishing
            // rank.
            if (stageMode != 1 && stageMode != 5) {
                label = getString(55 + player.rank);
            } else if (stageMode == 5) {
                label = getString(54);
            } else {
                label = getString(55);
            }

            if (bannerFrames >= 10) {
                if (stageMode != 1 && stageMode != 5) {
                    sprites[107].drawGlyph(graphics, 16 - player.rank, Layout.centerX, Layout.centerY, 0);
                }
            } else {
                slide += (fixedOne >> 1) * (10 - bannerFrames);
            }

            if (slide == fixedOne && bannerProgress < screenWidth()) {
                sprites[98].drawGlyph(graphics, 0, bannerProgress, Layout.centerY, 0);
                sprites[98].drawGlyph(graphics, 1, screenWidth() - bannerProgress, Layout.centerY, 0);
            }

            // Label waits until the sliding pieces have passed the screen middle by 10.
            if (bannerProgress >= (screenWidth() >> 1) + 10) {
                fonts[1].drawString(graphics, label, Layout.centerX, Layout.centerY + 1, 17);
            }

            if (slide > fixedOne && stageMode != 1 && stageMode != 5) {
                sprites[107].drawGlyph(graphics, 16 - player.rank, Layout.centerX, Layout.centerY, 0);
            }
        } else {
            label = getString(59);
            fonts[1].drawString(graphics, label, Layout.centerX, Layout.centerY + 1, 17);
        }

    }

    private static boolean updateRoundTimers() {
        if (bannerTimer != 0) {
            bannerTimer -= ScreenFlusher.frameDelta;
            if (bannerTimer < 0) {
                bannerTimer = 0;
            }
        }

        int done;
        // Race type 1 always takes the win path, even after a loss.
        if (!playerWon && stageMode != 1) {
            roundTimer -= ScreenFlusher.frameDelta;
            // A loss also waits for noticeTextId to be -1 and for no unlock to show.
            if (noticeTextId == -1 && roundTimer <= 0 && !isChannelPlaying(0)) {
                done = 1;
            } else {
                done = 0;
            }
        } else {
            if (bannerFrames < 10) {
                ++bannerFrames;
            }

            // roundTimer is held while the banner slides in, 10 per frame, so the wait starts only
            // after it has crossed the screen.
            if (bannerFrames == 10 && bannerProgress < screenWidth()) {
                bannerProgress += 10;
                return false;
            }

            roundTimer -= ScreenFlusher.frameDelta;
            if (bannerProgress >= screenWidth() && roundTimer <= 0 && !isChannelPlaying(0)) {
                done = 1;
            } else {
                done = 0;
            }
        }

        return done != 0;
    }

    private static void loadTrackSegment() {
        if (trackId != 5) {
            lapTotal = 1;
        } else {
            // seriesStep >> 1 indexes consecutive pairs in stageOrder; the pair gives the row and
            // column of lapTotal.
            int row = stageOrder[(seriesStep >> 1) + 0];
            int column = stageOrder[(seriesStep >> 1) + 1];
            lapTotal = lapCountTable[row][column];
            setCaption(levelNames[(seriesStep >> 1) + 1], lapTotal * cycleLength, cycleLength, true);
        }
    }

    static boolean isAtTrackStart() {
        return seriesStep == 0;
    }

    private static boolean isAtTrackEnd() {
        // With 3 segment ids this is true from seriesStep 4.
        return seriesStep + 1 >= stageOrder.length * 2 - 1;
    }

    private static boolean isPlayerNearFinish() {
        if (trackId == 5) {
            return false;
        } else if (isAtTrackEnd()) {
            return false;
        } else if (player.lap < 1) {
            return false;
        } else {
            // True for the last 11 positions; with cycleLength 200 that is segment 189 and up.
            return player.segment >= cycleLength - 11;
        }
    }

    // Sums consecutive same-sign curvature values starting at the given position
    static int sumRunLength(int start) {
        int total = 0;
        int index = start;
        if (segmentCurves[start] == 0) {
            return 0;
        } else {
            // Wraps round the loop with modulo cycleLength. It needs some segment of zero or
            // opposite curvature, or the loop never ends.
            while(segmentCurves[start] * segmentCurves[index] > 0) {
                total += segmentCurves[index];
                index = (index + 1) % cycleLength;
            }

            return total;
        }
    }

    static int getTileValue(int layer, int column, int row) {
        column = layer == 2 ? segmentLeft[column] : segmentRight[column];
        // Each tile column holds 11 rows; layer 2 maps columns through its own table.
        return lights[column * 11 + row];
    }

    private static void updateFrame(int delta) {
        steepSection = false;
        if (segmentCurves[player.segment] != 0) {
            int runLength = sumRunLength(player.segment);
            if (runLength < 0) {
                runLength = -runLength;
            }
            // The curve's total bend is compared, not its length; a run of +3, +4, +5 gives 12.
            if (runLength > steepCurveThreshold) {
                steepSection = true;
            }
        }

        // Cleared each frame, so it holds only if set again during this frame's updates.
        player.accel = false;
        if (stageMode != 3) {
            playerHud.update(delta);
        }

        if (stageMode == 2) {
            for(int index = 0; index < carList.length; ++index) {
                if (carList[index].inRace) {
                    // Lap counts before the car updates go here and counts after sorting go into
                    // bestPositions, so checkLapFinish can spot a lap rise within this frame.
                    lastPositions[carList[index].index] = carList[index].lap;
                }
            }
        }

        // The player is updated before updateRacePhase so the rival states it sets use this
        // frame's rank, and before the other cars so they act on those states.
        player.update(delta);
        updateRacePhase();
        for(int index = 0; index < carList.length; ++index) {
            if (carList[index] != player) {
                carList[index].update(delta);
            }
        }

        // Standings stay frozen once the round has ended.
        if (!raceOver) {
            // Swap neighbours in the standings when a car has overtaken the one ahead
            for(int index = carList.length - 1; index > 0; --index) {
                Entity ahead;
                Entity current = carList[index];
                // Pass runs back to front, so an overtaking car can climb several places in one
                // frame but a car drops at most one. Rank is kept equal to the list index.
                if ((ahead = carList[index - 1]).inRace && current.inRace && current.rank > ahead.rank && current.distanceTo(ahead) > 0) {
                    current.rank = index - 1;
                    ahead.rank = index;
                    Entity swap = carList[index];
                    carList[index] = carList[index - 1];
                    carList[index - 1] = swap;
                }
            }

            if (stageMode == 2) {
                for(int index = 0; index < carList.length; ++index) {
                    if (carList[index].inRace) {
                        bestPositions[carList[index].index] = carList[index].lap;
                    }
                }
            }

            updateRanks();
        }

        baseY = horizonBase;
        // Eases offset toward the player's target speed by a fraction scaled to 4096, so larger
        // frame deltas close more of the gap.
        cameraHeight += min(max(delta * 5, 0), fixedOne) * (player.targetSpeed - cameraHeight) >> 12;
        cameraSegment = player.segment;
        cameraZ = player.segmentProgress - cameraDistance;
        int linkIndex;
        // segmentProgress runs within 0..1024, so a negative difference means the camera's segment is
        // the previous one, reached through a link if there is one.
        if (cameraZ < 0) {
            cameraZ += 1024;
            if ((linkIndex = findLinkAByTo(cameraSegment)) != -1) {
                cameraSegment = linkAFromFirst(linkIndex);
            } else {
                cameraSegment--;
            }

            // Stepping back from segment 0 wraps to the end of the loop.
            if (cameraSegment < 0) {
                cameraSegment += cycleLength;
            }

            cameraCurve = (-(segmentCurves[player.segment] * player.segmentProgress) >> 10) + centerOffset;
            carDrawZ = player.worldZ;
            carDrawZ -= fromFixed(toFixed(cameraCurve) << 10);
            carDrawZ -= fromFixed(toFixed(cameraCurve + segmentCurves[player.segment]) * player.segmentProgress);
        } else {
            cameraCurve = (segmentCurves[player.segment] * (1024 - player.segmentProgress) >> 10) + centerOffset;
            carDrawZ = player.worldZ - fromFixed(toFixed(cameraCurve) * player.segmentProgress);
        }

        // Camera height eases toward the elevation of the camera's segment rather than jumping.
        cameraPitch = lerpClamped(cameraPitch, segmentPitches[cameraSegment], delta * 3);
        updateHeading();
        checkTriggers();
        updateVibration(delta);
    }

    // Called where the post-race menu goes to the car select and where the race finishes. No
    // method of the class does a job that fits these calls and their callers show nothing they
    // should change, so they do nothing.
    private static void startGame(int mode) {
    }

    private static void prepareResults() {
    }
}
