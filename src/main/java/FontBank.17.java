import javax.microedition.lcdui.Image;

public final class FontBank extends ScreenFlusher implements Renderable {
    static boolean ready;
    static int state;
    static int count;
    static int subStep;
    static String[] itemLabels;
    static int frameCount;
    static int[] buffer;
    static int cursor;
    static int lastMode;
    static int drawCarouselFocus;
    static int[] flagTable;
    static final int[] levelTable;
    static final int[] priceTable;
    static int[] durationTable;
    static int[] capacityTable;
    static int currentMode;
    static int drawPhase;
    static int layoutFlags;
    static int focusIndex;
    static int focusLimit;
    static int barWidth;
    static int cursorStep;
    static int itemStateA;
    static int itemStateB;
    static int itemStateC;
    static int itemStateD;
    static int itemStateE;
    static int itemStateF;
    static int eventType;
    static int actionZ;
    static int bonusCount3;
    static int bonusIndex2;
    static int[] hintIndexes;
    static int[] slotTableB;
    static boolean drawBehind;
    static boolean reversed;
    static int hitIndex;
    static final int[] menuRowsC;
    static boolean finishNearFlag;
    static int[][] dataTable;
    static String playerName;
    static String textB;
    static String resourcePath;
    static PngSpriteFont[] sprites;
    static PngSpriteFont[] sprites2;
    static PngSpriteFont[] frames2;
    static PngSpriteFont currentSprite;
    static boolean needsRedraw;
    static int focalLength;
    static int scrollY;
    static int spawnCount;
    static int camX;
    static int camY;
    static int camIndex;
    static int depthLimit;
    static int carDrawZ;
    static int extraBalls;
    static int stepC;
    static int stepD;
    static int baseY;
    static int startY;
    static int curDir;
    static String mapName;
    static int startLevel;
    static int[] imageIds;
    static int[] frameIndex2;
    static Image[] frameImages;
    static int fogNear;
    static int fogColor;
    static Image[][] frameImageTable;
    static int tintColor;
    static byte scaleShift;
    static short[] frameWidths;
    static int cycleLength;
    static int[] segmentStarts;
    static int[] segmentEnds;
    static byte[] bytesA;
    static int[] segmentColors;
    static int[] segmentWidths;
    static int[] segmentHeights;
    static int currentIndex;
    static int[][][] layerA;
    static int[][][] layerB;
    static int[][] rowsL;
    static int[][][] animFrames;
    static int[][] modeTable;
    static int[][][] levelData;
    static int[][] levelRowCounts;
    static Image backBuffer2;
    static int[] carPosX;
    static int[] carPosY;
    static int[] carPosZ;
    static int[] carSpeeds;
    static int[] carLanes;
    static int[] carTargets;
    static int[] carStates;
    static int[] carTimers;
    static int[] carFrames;
    static int[] carColors;
    static int[] carTypes;
    static short[] rowCounts;
    static RenderGate[][] rows;
    static int[] carOffsetsX;
    static int[] carOffsetsY;
    static int[] carDepths;
    static int[] carScalesX;
    static int[] carScalesY;
    static int[] carScreenX;
    static int[] carScreenY;
    static short[][][] modelPolys;
    static short[][] shortRows;
    static int[] polyColors;
    static int[][] palettes;
    static byte[] bytesE;
    static int[] vertexXs;
    static int[] vertexYs;
    static int[] vertexZs;
    static int[][] rowsP;
    static byte[] bytesF;
    static short[] shortsH;
    static short[] shortsI;
    static byte[] bytesG;
    static byte[] bytesH;
    static int[] carLaps;
    static byte[] bytesI;
    static int bossSprite;
    static int roadShift;
    static int cycleA;
    static int cycleB;
    static int leftPanelIdx;
    static int spriteBOffset;
    static int roadCurve;
    static int cycleC;
    static int cycleD;
    static int[] lapTimes;
    static int[][] drawQueue;
    static int fogFar;
    static int[][] bladeTable;
    static int targetIndex;
    static int targetTimer;
    static int targetCount;
    static int roundStartTime;
    static RenderGate player;
    static RenderGate[] carList;
    static RenderGate playerHud;
    static int boostTime;
    static int lapCount;
    static int trackPosition;
    static int carSpriteId;
    static int carSpriteIdB;
    static int carSpriteIdC;
    static int carSpriteIdD;
    static int carPalette;
    static boolean crashedFlag;
    static int[] beTable;
    static int ruleIndex;
    static int hintTextId;
    static int modeMessageId;
    static int bonusDataId;
    static String hintText;
    static String modeMessage;
    static int[] bfTable;
    static boolean flagY;
    static int hitTotal;
    static boolean[] enabledA;
    static boolean[] enabledB;
    static int[] biTable;
    static int[][][] atlasMap;
    static int[][] texturePixels;
    static PngSpriteFont tileSprite;
    static int hoValue;
    static int initialBaseY;
    static boolean bonusActive;
    static int ruleMode;
    static boolean adaptiveFlag;
    static boolean active;

    // Runs one loading step; the step is selected by state.
    private static void loadStep(boolean release) throws Exception {
        active = true;
        switch (state) {
            case 0:
                PngSpriteFont.colorMap = null;
                // The color map is cleared first and then pointed back at the default, so any
                // level-specific map from an earlier load is dropped.
                PngSpriteFont.colorMap = PngSpriteFont.defaultColorMap;
                // On release, bfTable and dataTable are kept because clearTables is false.
                if (release) {
                    releaseLevel(false);
                    return;
                }
                resetLoadedLevel();
                return;
            case 1:
                // Cases 2 and 3 read from this pack, and case 4 closes it, so those three steps
                // must stay in this order.
                ScreenFlusher.openPack("/4");
                return;
            case 2:
                sprites[2] = createSprite(2, 5, 255, true, true);
                sprites[0] = createSprite(0, 1, 255, true, true);
                sprites[1] = createSprite(1, 7, 255, true, true);
                sprites[3] = createSprite(3, 1, 255, true, true);
                currentSprite = sprites[2];
                return;
            case 3:
                {
                    short[] colors = (short[]) ScreenFlusher.readObject(6);
                    sprites[2].setColorTable(colors);
                    short[] colors1 = (short[]) ScreenFlusher.readObject(4);
                    sprites[0].setColorTable(colors1);
                    short[] colors2 = (short[]) ScreenFlusher.readObject(5);
                    sprites[1].setColorTable(colors2);
                    short[] colors3 = (short[]) ScreenFlusher.readObject(7);
                    sprites[3].setColorTable(colors3);
                    return;
                }
            case 4:
                ScreenFlusher.closePack();
                return;
            case 5:
                {
                    // Each text bundle opened here is matched by closePack straight away. Only the
                    // text looked up afterwards is used.
                    ScreenFlusher.openTextBundle(resourcePath, 1);
                    ScreenFlusher.closePack();
                    int textId;
                    if ((textId = lookupPrimary(curDir)) >= 0) {
                        mapName = ScreenFlusher.getText(textId);
                    }
                    startLevel = lookupSecondary(curDir);
                    prepareTrack();
                    biTable = PngSpriteFont.defaultColorMap;
                    // These sizes set the loop limits of cases 15, 24, 25 and 26. A size change
                    // must be made in all of them.
                    enabledA = new boolean[154];
                    enabledB = new boolean[123];
                    // Mode and hint texts are read only when ruleMode is 1. An id of -1 leaves the
                    // text null and skips the bonus table.
                    if (ruleMode == 1) {
                        ScreenFlusher.openTextBundle(resourcePath, 3);
                        ScreenFlusher.closePack();
                        modeMessage = null;
                        hintText = null;
                        if (modeMessageId != -1) {
                            modeMessage = ScreenFlusher.getText(modeMessageId);
                        }
                        if (hintTextId != -1) {
                            hintText = ScreenFlusher.getText(hintTextId);
                        }
                        if (bonusDataId != -1) {
                            ScreenFlusher.openPack("/2");
                            beTable = (int[]) ScreenFlusher.readObject(bonusDataId);
                            ScreenFlusher.closePack();
                        }
                    }
                    ScreenFlusher.openTextBundle(resourcePath, 2);
                    ScreenFlusher.closePack();
                    return;
                }
            case 6:
                // Every per-car array holds 20 entries, and each car gets a row of up to 10
                // RenderGate entries.
                carPosX = new int[20];
                carPosY = new int[20];
                carPosZ = new int[20];
                carSpeeds = new int[20];
                carLaps = new int[20];
                carLanes = new int[20];
                carTargets = new int[20];
                carStates = new int[20];
                carTimers = new int[20];
                carFrames = new int[20];
                carColors = new int[20];
                carTypes = new int[20];
                rowCounts = new short[20];
                rows = new RenderGate[20][10];
                carScalesX = new int[20];
                carScalesY = new int[20];
                carScreenX = new int[20];
                carOffsetsX = new int[20];
                carOffsetsY = new int[20];
                carDepths = new int[20];
                lapTimes = new int[4];
                drawQueue = new int[25][3];
                backBuffer2 = Image.createImage(120, 96);
                return;
            case 7:
                loadCourse(curDir);
                return;
            case 8:
                {
                    fogNear = imageIds[10];
                    fogColor = imageIds[12];
                    fogFar = imageIds[14];
                    sprites2[bossSprite].selectPalette(0);
                    // The image is built only to read its width and is freed straight afterwards,
                    // so only cycleA and cycleB remain.
                    sprites2[bossSprite].buildImages(0, 0, -1, -1);
                    sprites2[bossSprite].releaseBuffers();
                    cycleA = sprites2[bossSprite].getImageWidth(0);
                    sprites2[bossSprite].freeImage(0);
                    // Integer division truncates, so a width of 1080 gives 3 and any width below
                    // 360 gives 0.
                    cycleB = cycleA / 360;
                    sprites2[leftPanelIdx].selectPalette(spriteBOffset);
                    sprites2[leftPanelIdx].buildImages(spriteBOffset, 0, -1, -1);
                    sprites2[leftPanelIdx].releaseBuffers();
                    cycleC = sprites2[leftPanelIdx].getImageWidth(0);
                    sprites2[leftPanelIdx].freeImage(0);
                    cycleD = ScreenFlusher.scaleFor(cycleC);
                    frameIndex2 = new int[1024];
                    frameImages = new Image[1];
                    frameImageTable = new Image[1][86];
                    // This pack stays open through cases 9 and 10 and is closed in case 11. Count
                    // is reset here because those cases index by it.
                    ScreenFlusher.openPack("/8");
                    count = 0;
                    return;
                }
            case 9:
                frameImages[count] = loadImage(imageIds[2 + count]);
                count++;
                if (count < 1) {
                    // Lowering state makes this case run again after the next advance. Since count
                    // goes from 0 to 1, it runs exactly once, which matches the single entry in
                    // frameImages. Change the limit and that array together.
                    state--;
                    return;
                }
                count = 0;
                return;
            case 10:
                loadFrameSet(count++);
                // As in case 9, this loads exactly one frame set. That matches frameImageTable
                // having one row of 86 entries, the count case 11 walks.
                if (count < 1) {
                    state--;
                    return;
                }
                count = 0;
                return;
            case 11:
                frameWidths = new short[86];
                for (int i = 0; i < 86; i++) {
                    if (frameImageTable != null && frameImageTable[0][i] != null) {
                        // Throws ArithmeticException when scaleShift is 0 or 1, because the
                        // divisor is scaleShift >> 1. For example, scaleShift 4 divides by 2, so a
                        // 40-pixel image gives a width of 20.
                        frameWidths[i] = (short) (frameImageTable[0][i].getWidth() / (scaleShift >> 1));
                    }
                }
                // The frame index is needed only while frame sets load, so it is dropped once the
                // widths are recorded.
                frameIndex2 = null;
                ScreenFlusher.closePack();
                return;
            case 12:
                player = new RenderGate(0);
                ScreenFlusher.openPack("/3");
                if (adaptiveFlag) {
                    player.label = playerName;
                } else {
                    player.label = textB;
                }
                // The label is passed through truncateText with sprites[2] and a limit of 56,
                // whichever name was chosen above.
                player.label = truncateText(sprites[2], player.label, 56);
                player.modelId = flagList();
                loadModel(player.modelId, player);
                carSpriteId = getLevel();
                carSpriteIdB = getPrice();
                carSpriteIdC = getDuration();
                carSpriteIdD = getCapacity();
                carPalette = drawCarouselFocus;
                playerHud = new RenderGate(2);
                // Entries 0 to 4 and 6 to 10 are set to 60 by the loop, and entries 5 and 11 are
                // set below.
                playerHud.values = new int[12];
                for (int i = 0; i < 12; i++) {
                    if (i >= 0 && i <= 4) {
                        playerHud.values[i] = 60;
                    } else if (i >= 6 && i <= 10) {
                        playerHud.values[i] = 60;
                    }
                }
                playerHud.values[5] = 82;
                playerHud.values[11] = 250;
                playerHud.visible = false;
                initSlots();
                initSlotItems();
                ScreenFlusher.collectGarbage();
                return;
            case 13:
                showSprite(101);
                showSprite(18);
                showSprite(carSpriteId);
                showSprite(carSpriteIdB);
                showSprite(carSpriteIdC);
                showSprite(carSpriteIdD);
                showSprite(103);
                return;
            case 14:
                showSprite(105);
                showSprite(106);
                showSprite(98);
                showSprite(120);
                showSprite(107);
                showSprite(108);
                showSprite(109);
                showSprite(110);
                showSprite(111);
                showSprite(112);
                showSprite(113);
                showSprite(114);
                showSprite(115);
                showSprite(116);
                showSprite(124);
                showSprite(117);
                showSprite(118);
                // This pack stays open for the object sprite loop in case 15, which closes it.
                ScreenFlusher.openPack("/7");
                sprites2[102] = createSprite(102, 1, 204, true, true);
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
                    loadObjectSprite(count, false);
                    count++;
                    state--;
                    return;
                }
                count = 0;
                ScreenFlusher.closePack();
                return;
            case 16:
                {
                    int[] palette = (int[]) sprites2[103].getPalette(0);
                    for (int i = 0; i < palette.length; i++) {
                        // Every visible pixel takes the tint color at a fixed alpha.
                        if ((palette[i] & ~0xffffff) != 0) {
                            // Since & binds tighter than |, this is 0xcc000000 | (tintColor &
                            // 0xffffff). For example, 0xff123456 with tint 0x00abcdef becomes
                            // 0xccabcdef. Entries with zero alpha stay as they are.
                            palette[i] = 0xcc000000 | tintColor & 0xffffff;
                        }
                    }
                    hideSprite(103);
                    return;
                }
            case 17:
                hideSprite(120);
                hideSprite(107);
                hideSprite(108);
                hideSprite(111);
                hideSprite(112);
                hideSprite(113);
                // Images are built for every palette of sprite 115, not just the first.
                for (int i = 0; i < sprites2[115].paletteCount; i++) {
                    sprites2[115].buildImages(i, 0, -1, -1);
                }
                sprites2[115].releaseBuffers();
                hideSprite(116);
                hideSprite(117);
                hideSprite(118);
                hideSprite(124);
                setSlotValue(105, ruleIndex);
                if (startLevel != -1) {
                    setSlotValue(106, startLevel);
                }
                hideSprite(124);
                hideSprite(98);
                sprites2[112].buildImages(0, 1, 1, -1);
                return;
            case 18:
                {
                    int index = 0;
                    // Both tables must exist before cases 19 and 25 call cacheFramePixels, so this
                    // case must run before them. Each table has 152 slots.
                    texturePixels = new int[152][];
                    atlasMap = new int[152][][];
                    tileSprite = sprites2[107];
                    return;
                }
            case 19:
                cacheFrame(22, 102, 0);
                cacheFrame(23, 102, 1);
                cacheFrame(24, 102, 2);
                return;
            case 20:
                prepareScenery();
                return;
            case 21:
                prepareHud();
                preparePlayerCar();
                sprites2[carSpriteId].selectPalette(carPalette);
                // carSpriteIdB may be -1, meaning there is no such sprite, so it is skipped both
                // here and below.
                if (carSpriteIdB != -1) {
                    sprites2[carSpriteIdB].selectPalette(carPalette);
                }
                sprites2[carSpriteId].releaseBuffers();
                if (carSpriteIdB != -1) {
                    sprites2[carSpriteIdB].releaseBuffers();
                }
                sprites2[carSpriteIdD].releaseBuffers();
                sprites2[carSpriteIdC].releaseBuffers();
                return;
            case 22:
                hideSprite(101);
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
                    loadFrameSprite(count, false);
                    count++;
                    state--;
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
                    releaseFrameSprite(i);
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
                        if (ruleMode != 5) {
                            if (ruleMode == 1) {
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
                        hoValue = menuRowsC[pick];
                    } else {
                        hoValue = menuRowsC[0];
                    }
                    MediaCache.load("/6", hoValue);
                    MediaCache.load("/6", 6);
                    MediaCache.load("/6", 10);
                    MediaCache.load("/6", 16);
                    MediaCache.load("/6", 17);
                    MediaCache.load("/6", 20);
                    return;
                }
            case 30:
                ScreenFlusher.closePack();
                return;
            case 31:
                // Object sprites were loaded in case 15, so their enable flags are no longer
                // needed.
                enabledA = null;
                flagY = false;
                ScreenFlusher.openPack("/2");
                dataTable = (int[][]) ScreenFlusher.readObject(5);
                ScreenFlusher.closePack();
                // finishNearFlag is true only while the three simulation steps below run.
                finishNearFlag = true;
                simulateCars();
                simulateCamera();
                simulatePlayer();
                // This case runs once each with count 0 to 4, then once more with count 5, so the
                // simulation runs six times. Count is 0 on entry because case 24 left it at 0 and
                // cases 25 to 30 do not touch it.
                if (count < 5) {
                    count++;
                    state--;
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
        carPosX = null;
        carPosY = null;
        carPosZ = null;
        carSpeeds = null;
        carLanes = null;
        carLaps = null;
        // clearTables decides whether bfTable and dataTable survive. With false, they stay loaded
        // for the next level.
        carTargets = null;
        carStates = null;
        carTimers = null;
        carFrames = null;
        carColors = null;
        carTypes = null;
        rowCounts = null;
        if (rows != null) {
            for (int i = 0; i < rows.length; i++) {
                rows[i] = null;
            }
            rows = null;
        }
        carScalesX = null;
        carScalesY = null;
        carScreenX = null;
        carOffsetsX = null;
        carOffsetsY = null;
        carDepths = null;
        segmentWidths = null;
        segmentHeights = null;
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
        hideOverlaySprites();
        frameIndex2 = null;
        frameImages = null;
        if (frameImageTable != null) {
            for (int i = 0; i < frameImageTable.length; i++) {
                frameImageTable[i] = null;
            }
            frameImageTable = null;
        }
        frameWidths = null;
        imageIds = null;
        carScreenY = null;
        if (modelPolys != null) {
            for (int i = 0; i < modelPolys.length; i++) {
                if (modelPolys[i] != null) {
                    for (int j = 0; j < modelPolys[i].length; j++) {
                        modelPolys[i][j] = null;
                    }
                    modelPolys[i] = null;
                }
            }
            modelPolys = null;
        }
        if (shortRows != null) {
            for (int i = 0; i < shortRows.length; i++) {
                shortRows[i] = null;
            }
            shortRows = null;
        }
        polyColors = null;
        bytesE = null;
        if (palettes != null) {
            for (int i = 0; i < palettes.length; i++) {
                palettes[i] = null;
            }
            palettes = null;
        }
        vertexXs = null;
        bytesF = null;
        shortsH = null;
        segmentStarts = null;
        segmentEnds = null;
        bytesA = null;
        segmentColors = null;
        vertexYs = null;
        vertexZs = null;
        bytesI = null;
        shortsI = null;
        if (rowsP != null) {
            for (int i = 0; i < rowsP.length; i++) {
                rowsP[i] = null;
            }
            rowsP = null;
        }
        bytesG = null;
        bytesH = null;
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
        if (atlasMap != null) {
            for (int i = 0; i < atlasMap.length; i++) {
                if (atlasMap[i] != null) {
                    for (int j = 0; j < atlasMap[i].length; j++) {
                        atlasMap[i][j] = null;
                    }
                    atlasMap[i] = null;
                }
            }
            atlasMap = null;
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
        if (rowsL != null) {
            for (int i = 0; i < rowsL.length; i++) {
                rowsL[i] = null;
            }
            rowsL = null;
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
        RenderGate.sharedVertices = null;
        RenderGate.sharedFaces = null;
        RenderGate.sharedModels = null;
        RenderGate.sharedPoints = null;
        RenderGate.sharedColors = null;
        RenderGate.sharedFrames = null;
        releaseSprite(101);
        releaseSprite(18);
        releaseSprite(carSpriteId);
        releaseSprite(carSpriteId + 1);
        releaseSprite(carSpriteId + 2);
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
        releaseSprite(bossSprite);
        releaseSprite(leftPanelIdx);
        releaseSprite(102);
        backBuffer2 = null;
        // This mirrors the loads in case 29, including the randomly chosen hoValue.
        MediaCache.unload(hoValue);
        MediaCache.unload(6);
        MediaCache.unload(10);
        MediaCache.unload(16);
        MediaCache.unload(17);
        MediaCache.unload(20);
        if (clearTables) {
            bfTable = null;
            dataTable = null;
        }
        // Only sprites[3] is dropped. Sprites 0 to 2 stay loaded.
        sprites[3] = null;
        currentIndex = 0;
        ScreenFlusher.collectGarbage();
    }

    private static void resetRound() {
        focalLength = 200;
        bonusActive = false;
        RenderGate.resetStatics();
        RenderGate.raceOver = false;
        // player and playerHud are dereferenced, so this may run only after load case 12 has
        // created them.
        player.timer = 0;
        player.visible = true;
        player.state = 1;
        roundStartTime = Clock.now;
        RenderGate.totalDistance = 0;
        RenderGate.collisionCount = 0;
        playerHud.visible = false;
        camY = 0;
        stepC = 0;
        stepD = 0;
        drawBehind = false;
        reversed = false;
        hitIndex = -1;
        lapCount = 0;
        scrollY = startY;
        extraBalls = 0;
        camX = 0;
        carDrawZ = player.z;
        baseY = initialBaseY;
        spawnCount = 0;
        trackPosition = 0;
        // trackPosition is 0 just above, so both values come out 0. The wrap still holds for
        // negative positions, where Java's % and / round toward zero. For example, -1100 gives
        // depthLimit 948 and camIndex cycleLength - 1.
        depthLimit = trackPosition % 1024;
        camIndex = trackPosition / 1024;
        if (depthLimit < 0) {
            depthLimit += 1024;
        }
        if (camIndex < 0) {
            camIndex += cycleLength;
        }
        roadCurve = 0;
        roadShift = 0;
        resetCamera();
        RenderGate.resetTrack();
        RenderGate.resetOpponents();
        resetItems();
        hitTotal = 0;
        RenderGate.passCount = 0;
        boostTime = 0;
        targetIndex = -1;
        targetTimer = 0;
        targetCount = 0;
        for (int i = 0; i < levelRowCounts[curDir][currentIndex]; i++) {
            // levelData rows are five ints long. Field 4 of each row of the current level is
            // cleared.
            levelData[curDir][currentIndex][i * 5 + 4] = 0;
        }
        crashedFlag = false;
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
            source = sprites2[spriteIndex];
            if (overlayIndex != -1) {
                overlay = sprites2[overlayIndex];
            }
        }
        int[] bounds = new int[4];
        source.getFrameBounds(bounds, frame, 0, 0, 0);
        int left = bounds[0];
        int top = bounds[1];
        int width = bounds[2] - bounds[0];
        int height = bounds[3] - bounds[1];
        if (overlay != null) {
            int[] overlayBounds = new int[4];
            overlay.getFrameBounds(overlayBounds, overlayFrame, 0, 0, 0);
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
        int[] pixels = copyPixels(new int[width * height], source, frame, left, top, width);
        if (overlay != null) {
            // The overlay is copied second, into the same buffer and area as the source.
            pixels = copyPixels(pixels, overlay, overlayFrame, left, top, width);
        }
        texturePixels[slot] = pixels;
        // Each slot records width, height, left and top, in that order. The slot must be below the
        // 152 allocated in case 18.
        atlasMap[slot] = new int[1][4];
        atlasMap[slot][0][0] = width;
        atlasMap[slot][0][1] = height;
        atlasMap[slot][0][2] = left;
        atlasMap[slot][0][3] = top;
    }
}
