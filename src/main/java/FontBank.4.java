import javax.microedition.lcdui.Image;

public final class FontBank extends ScreenFlusher implements Renderable {
    static int gameMode;
    static boolean hasPending2;
    static int frameCount2;
    static int hintIndex;
    static int selectedIndex;
    static int scrollTop;
    static int itemCount2;
    static int columnGap;
    static int listX;
    static int listY;
    static int rowSpacing;
    static int value22;
    static int[] menuItems;
    static int menuCursor;
    static int language;
    static boolean soundFlag;
    static int enterCounter;
    public static final int[] colorPalette;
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
    static int[] rowOffsets;
    static int[] drawRowItems;
    static int centerIndex;
    static int carCount;
    static int lifeCount;
    static int animTime;
    static int ammoCount;
    static int frameIndex;
    static int currentRecord;
    static Cursor[] cursors;
    static int panelMode;
    static int[] pointList;
    static String hintText2;
    static int levelIndex;
    static int pendingSlot;
    static int startDelay;
    static int[] detailData;
    static final int[] gridTable;
    static final int[] modeTable2;
    static int[] values10;
    static boolean isPaused;
    static int selectorIndex;
    static int frameStep;
    static int frameRate;
    static String loadingText;
    static int value75;
    static int value76;
    static final int horizonY;
    static int value85;
    static int descriptionScroll;
    static int descriptionLineCount;
    static int displayedMoney;
    static int targetMoney;
    static int value90;
    static int listScroll;
    static int awardPalette;
    static int awardFrame;
    static int awardType;
    static int awardValue;
    static int returnScreen;
    static int pauseReturnScreen;
    static int bestScore2;
    static final int[] optionItems;
    static int comboTimer;
    static int bonusPoints;
    static boolean bonusPending;
    static boolean soundEnabled;
    static boolean promptVisible;
    static boolean finishNearFlag;
    static boolean isDead;
    static boolean filtersEnabled;
    static boolean flagAFired;
    static int introStep;
    static int[] monthEvents;
    static final int[] levelTable;
    static int currentMode2;
    static int savedMode2;
    static boolean paused2;
    static PngSpriteFont[] fonts;
    static PngSpriteFont[] sprites;
    static int maxLevel;
    static int curDir;
    static int cycleLength;
    static int trackHalf;
    static int[][] modeLevels;
    static int currentIndex;
    static int[][][] layerA;
    static Entity player;
    static Entity[] carList;
    static boolean blockedFlag;
    static int matchKind;
    static int gameFlags;
    static int[] stageOrder;
    static String[] levelNames;
    static int lastSelected;
    static int[] lastPositions;
    static int[] bestPositions;
    static boolean roundStarted;
    static int tickTime;
    static int raceTickCount;
    static int totalTime;
    static boolean raceOver;
    static boolean playerWon;
    static int[] raceLapTimes;
    static int hurryTime;
    static boolean busy;
    static int blinkTimer2;
    static int moveBase;
    static int elapsedTime;
    static int stageMode;
    static boolean adaptiveFlag;
    static boolean cheatEnabled;

    /**
     * Sound is only attempted when sound is enabled, and any exception from the player is
     * swallowed so a failed tone never interrupts the caller. A true stop argument passes 0 as the
     * third playSound argument, false passes 1.
     */
    private static void startTone(int key, int vol, boolean stop) {
        if (isSoundOn()) {
            try {
                Cursor.playSound(key, vol, stop ? 0 : 1, 100, 0);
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
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    private static void stopSound() {
        if (isSoundOn()) {
            Cursor.stopAll();
        }
    }

    /**
     * Returns -1 when sound is off, so callers cannot tell that apart from a real length without
     * checking isSoundOn.
     */
    private static int soundLength(int key) {
        if (isSoundOn()) {
            return Cursor.getLength(key);
        }
        return -1;
    }

    /**
     * delayTicks is counted down by each frame's duration and is never reset here. Once it reaches
     * zero or below, the tone is restarted on every call in which it is not already playing.
     */
    private static void delayedTone(int key, int volume) {
        enterCounter -= ScreenFlusher.frameMillis;
        if (enterCounter > 0) {
            return;
        } else {
            if (!isPlaying(key)) {
                startTone(key, volume, true);
            }

        }
    }

    private static void updateScreen() {
        renderFrame(false);
        if (cheatEnabled) {
            paintStatusIcons(512);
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
        if (!raceOver && (player.lap > maxLevel || stageMode == 5 && isPlayerNearFinish())) {
            if (stageMode == 0) {
                playerWon = isNearStart();
            } else if (stageMode == 5) {
                playerWon = true;
                // In mode 5 the run moves to the next stage and returns at once, so lap timing and
                // the rest of this frame are skipped.
                if (!isAtTrackEnd()) {
                    advanceStage();
                    return;
                }
            } else if (stageMode == 3) {
                // moveBase is the target time, lowered to the best finished lap further below.
                playerWon = raceLapTimes[0] <= moveBase;
            } else if (stageMode == 2) {
                playerWon = true;
            } else if (stageMode == 4) {
                playerWon = player.rank == 0;
            }

            if (player.rank != -1) {
                comboTimer = player.rank;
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
        // elapsedTime is its difference from the best so far, so a negative value means a new
        // best. For example, with moveBase 300 and a lap of 280, elapsedTime is -20 and moveBase
        // becomes 280.
        if (player.lastLap != player.lap && player.lap > 1) {
            int lap = raceLapTimes[player.lap - 2];
            checkTriggers(lap);
            hurryTime = GameClock.now;
            elapsedTime = lap - moveBase;
            if (moveBase > lap) {
                moveBase = lap;
            }
        }

        if (curDir == 1) {
            updateRoundTimers();
        }

        updateFrame(tickTime);
        updateHeading(tickTime);
        tickCountdown(tickTime);
        if (!raceOver) {
            if (stageMode == 1) {
                updateModeLogic(tickTime);
            } else if (stageMode == 2) {
                checkLapFinish();
            }
        }

        randomizeMinimapPoints();
        if (raceOver) {
            player.speed = 0;
            if (isDeadCheck()) {
                advanceStage();
            }
        }

        ++raceTickCount;
        int lastKey;
        // coinValue makes this fire once: key 18 always sets it, but an interrupt only counts
        // while it is still false. Nothing happens while finishNearFlag is set.
        if (((lastKey = ScreenFlusher.getKey()) == 18 || ScreenFlusher.interrupted && !paused2) && !finishNearFlag) {
            paused2 = true;
            setPendingIndex(24);
        }

    }

    private static void setupRound() {
        initBackground();
        maxLevel = layerA[curDir][currentIndex][8];
        totalTime = 0;
        // lapTimes is sized from the track's lap count before modes 1 and 3 lower maxLevel to 1,
        // so the array can be longer than the laps actually raced.
        raceLapTimes = new int[maxLevel];
        hurryTime = 0;
        blinkTimer2 = 0;
        busy = true;
        // Target time in the same units as lapTimes, since both go through toSeconds.
        moveBase = toSeconds(modeLevels[curDir][0] * 10);
        roundStarted = true;
        cheatEnabled = false;
        resetStats();
        resetLevel();
        renderFrame(false);
        initHeading();
        initRound();
        int header = 0;
        int score = 0;
        if (adaptiveFlag && stageMode != 0) {
            if (stageMode == 1) {
                if (isDead()) {
                    header = 1;
                    score = 6182;
                    if (introStep == 1) {
                        score = 6180;
                    }
                } else {
                    header = 2;
                    score = 22654;
                }

                // Modifiers only set or clear single bits of the chosen id, and the clear runs
                // last. For example, 6182 & -3 clears bit 1 and gives 6180.
                if (blockedFlag) {
                    score |= 1;
                }

                if (matchKind == 7) {
                    score |= 256;
                }

                if (matchKind == 1) {
                    score |= 8192;
                }

                if (matchKind == 1 || matchKind == 6) {
                    score &= -3;
                }

                initModeState();
                maxLevel = 1;
            } else if (stageMode == 5) {
                if (curDir != 5) {
                    header = 2;
                    score = 22652;
                } else {
                    header = 3;
                    score = 6328;
                }

                loadTrackSegment();
            } else if (stageMode == 3) {
                header = 0;
                score = 22824;
                maxLevel = 1;
            } else if (stageMode == 2) {
                header = 0;
                score = 23337;
                lastPositions = new int[carList.length];
                bestPositions = new int[carList.length];
            } else if (stageMode == 4) {
                header = 0;
                score = 23337;
            }
        } else {
            header = 0;
            score = 23337;
        }

        setHintIds(header, score);
        sortSprites();
        // Computed after the mode overrides, so it uses the final maxLevel. For example, with 3
        // laps and cycleLength 100 it is 300.
        trackHalf = maxLevel * cycleLength;
    }

    private static void advanceStage() {
        // Remembered before the switch so the next screen can tell which mode it came from.
        currentMode2 = savedMode2;
        switch (stageMode) {
            case 1:
                setPendingIndex(45);
                return;
            case 5:
                ++gameFlags;
                // A run of n stages takes 2n-1 steps, alternating stage and title. With 3 stages,
                // steps 0, 2 and 4 play stageOrder[0..2], steps 1 and 3 show titles, and step 5
                // ends the run.
                if (gameFlags < stageOrder.length * 2 - 1) {
                    int status = 39;
                    // odd steps show the title screen between two stages
                    if ((gameFlags & 1) != 0) {
                        curDir = 5;
                        showStageTitle(levelNames[(gameFlags >> 1) + 1], maxLevel * cycleLength, cycleLength, true);
                        applyFrameRate(frameRate);
                    } else {
                        curDir = stageOrder[gameFlags >> 1];
                        // Re-entering the stage already selected refreshes it in place and uses
                        // status 44 instead of 39.
                        if (lastSelected == curDir) {
                            updateStage(curDir, false);
                            status = 44;
                        }

                        applyFrameRate(frameStep);
                    }

                    setPending(8, status);
                } else {
                    setPending(4, 27);
                }

                setPendingIndex(12);
                return;
            default:
                setPending(4, 27);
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
        if (drawSparks != -1) {
            frameTime += (long) ScreenFlusher.frameMillis;
            if (frameTime >= 120L) {
                cellStates[drawSparks] = 2;
                drawSparks = -1;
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
        if (index != drawSparks) {
            if (drawSparks != -1) {
                cellStates[drawSparks] = 2;
            }

            drawSparks = index;
            cellStates[drawSparks] = 1;
            frameTime = 0L;
            startTone(1, 19, false);
        }

    }

    private static int getCellState(int index) {
        return cellStates[index];
    }

    private static void drawCellSprite(int index, int spriteId, int frame, int x, int y) {
        // Cell state 0, 1 or 2 is added to the frame, so each cell needs three consecutive frames
        // in the sprite.
        sprites[spriteId].drawFrame(ScreenFlusher.graphics, frame + getCellState(index), x, y, 0);
    }

    private static void setCellState(int index, boolean on) {
        cellStates[index] = on ? 2 : 0;
    }

    /**
     * Built once and reused until freeFrames. The strips are 240 pixels wide, and their colours
     * carry an alpha byte that createRGBImage keeps because processAlpha is true.
     */
    private static void loadFrames() {
        if (frameImages2 == null) {
            frameImages2 = new Image[3];
            frameImages2[0] = createSolidImage(240, 16, 553648127);
            frameImages2[1] = createSolidImage(240, 6, 553648127);
            frameImages2[2] = createSolidImage(240, 2, 436207616);
        }

    }

    private static void freeFrames() {
        frameImages2 = null;
    }

    private static void drawTopBar() {
        // The strips stack without gaps from y 100 to 126: heights 16, 2, 6 and 2. Anchor 20 is
        // TOP|LEFT.
        ScreenFlusher.drawImage(frameImages2[0], 0, 100, 20);
        ScreenFlusher.drawImage(frameImages2[2], 0, 116, 20);
        ScreenFlusher.drawImage(frameImages2[1], 0, 118, 20);
        ScreenFlusher.drawImage(frameImages2[2], 0, 124, 20);
        sprites[129].drawFrame(ScreenFlusher.graphics, 0, 34, 84, 0);
    }

    private static void buildUnlockText() {
        // itemFlags holds two ints per item: an id and a base offset into levelTable.
        int itemIndex = selectedIndex * 2;
        int itemBase = monthEvents[itemIndex + 1];
        String text = ScreenFlusher.getText(222) + " ";
        boolean first = true;

        // Up to 11 entries at base+5 to base+15 are listed, and -1 entries are skipped.
        for (int i = 0; i < 11; ++i) {
            int code;
            if ((code = levelTable[itemBase + 5 + i]) != -1) {
                if (!first) {
                    text = text + "\\0, ";
                } else {
                    first = false;
                }

                text = text + "\\2" + ScreenFlusher.getText(getTrackValue(code));
            }
        }

        // With no entries the description is cleared rather than left showing a previous item.
        if (first) {
            description = null;
            return;
        }

        description = fonts[2].wrapString(text, 135);
    }

    private static void selectItem(int n, int mode) {
        selectedIndex = n;
        drawMessage = maxItemsFor(mode);
    }

    private static int maxItemsFor(int mode) {
        switch (mode) {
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

    private static int labelIdFor(int mode) {
        switch (mode) {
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

    private static int iconFor(int mode) {
        switch (mode) {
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

    private static int nameIdFor(int mode) {
        return 223 + mode;
    }

    private static void drawItemGrid(int x, int y) {
        sprites[144].drawFrame(ScreenFlusher.graphics, 0, x, y, 0);
        sprites[2].drawFrame(ScreenFlusher.graphics, 1, 34, 59, 0);
        x += 18;
        y += 21;
        int cx = x;
        int cy = y;
        int slot = 0;

        int aux = 0;
        int i;
        // grid of 5 columns by 7 rows; slots past the item count are crossed out
        for (i = 0; i < 35; ++i) {
            if (i < drawMessage) {
                fonts[2].drawString(ScreenFlusher.graphics, "" + (i + 1), cx + 2, cy + 2, 20);
                int icon = -1;
                // slot moves by 2 per cell, in step with the itemFlags pairs.
                int itemId = monthEvents[slot + 0];
                int levelId = monthEvents[slot + 1];
                if (isValidCode(itemId)) {
                    icon = iconFor(levelTable[levelId + 0]);
                }

                if (icon != -1) {
                    sprites[143].drawFrame(ScreenFlusher.graphics, icon, cx, cy, 0);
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
        int row = y + selectedIndex / 5 * 28;
        ScreenFlusher.drawRect(i - 1, row - 1, 37, 30);
        ScreenFlusher.drawRect(i, row, 35, 28);
        drawSelection();
        if (panelMode == 2) {
            int x2 = selectedIndex * 2;
            int level = monthEvents[x2 + 0];
            int levelBase = monthEvents[x2 + 1];
            int itemId = 0;
            // Line step for the detail text, which sits at y 164, 164+step and 164+2*step.
            int iconId = PngSpriteFont.baseLineHeight() + fonts[2].lineSpacing;
            if (isValidCode(level)) {
                itemId = levelTable[levelBase + 0];
            }

            sprites[143].drawFrame(ScreenFlusher.graphics, iconFor(itemId) + 1, 26, 119, 0);
            fonts[2].drawString(ScreenFlusher.graphics, ScreenFlusher.getText(labelIdFor(itemId)), 84, 143, 20);
            fonts[2].drawString(ScreenFlusher.graphics, ScreenFlusher.getText(220), 84, 164, 20);
            String text = new String("-");
            if (isValidCode(level)) {
                text = "" + levelTable[levelBase + 4];
            }

            fonts[2].drawString(ScreenFlusher.graphics, ScreenFlusher.getText(221) + " ", 84, 164 + iconId, 20);
            fonts[2].setPalette(2);
            fonts[2].drawString(ScreenFlusher.graphics, text, 84 + PngSpriteFont.lastTextWidth(), 164 + iconId, 20);
            fonts[2].setPalette(0);
            if (description != null) {
                fonts[2].drawString(ScreenFlusher.graphics, description, 84, 164 + (iconId << 1), 20);
            }

            fonts[2].setPalette(0);
        }

    }

    /**
     * Returns true only when the selection moved. Confirming (18, 5, 11) opens the item but still
     * returns false.
     */
    private static boolean handleNavigation(int action) {
        int level;
        if (action != 18 && action != 5 && action != 11) {
            if (action != 3 && action != 10) {
                if (action != 4 && action != 12) {
                    if (action != 1 && action != 8) {
                        // Down is allowed only while a full row remains. With 28 items, 22 can
                        // move to 27, but 23 cannot move.
                        if ((action == 2 || action == 14) && selectedIndex < drawMessage - 5) {
                            startTone(1, 19, false);
                            selectedIndex += 5;
                            return true;
                        }
                    } else if (selectedIndex >= 5) {
                        startTone(1, 19, false);
                        selectedIndex -= 5;
                        return true;
                    }
                } else if (selectedIndex % 5 < 4 && selectedIndex < drawMessage - 1) {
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
            int itemId = selectedIndex * 2;
            if (isValidCode(level = monthEvents[itemId + 0])) {
                buildUnlockText();
                startTone(1, 20, false);
                setCurrent(-1);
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
            fonts[2].drawString(ScreenFlusher.graphics, "- " + ScreenFlusher.getText(getItemX(list[i])), 14, y, 20);
            y += fonts[2].lineHeight + 3;
        }

    }

    private static void initCursors() {
        menuCursors = new Cursor[3];

        for (int i = 0; i < menuCursors.length; ++i) {
            menuCursors[i] = new Cursor(sprites[140], 0, 0);
            menuCursors[i].setAnimation(0 + i, -1);
        }

        backBuffer = createSolidImage(20, 20, 1524919918);
    }

    private static void updateCursors(int delta) {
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

        int itemH;
        if (selected) {
            for (int i = 0; i < menuCursors.length; ++i) {
                menuCursors[i].setPosition(x, y);
                menuCursors[i].draw();
            }
        } else {
            // Eight 20-pixel tiles from x+1 cover the 161-pixel box.
            for (itemH = 0; itemH < 8; ++itemH) {
                ScreenFlusher.drawImage(backBuffer, x + 20 * itemH + 1, y + 1, 20);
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
        Object img = null;

        for (int i = 0; i < data.length; ++i) {
            data[i] = color;
        }

        Image img1;
        return img1 = Image.createRGBImage(data, w, h, true);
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

    private static void preloadTrack(int track) {
        // Neighbours wrap around the ends. With a single row, prev and next are that same row.
        int prev = track == 0 ? rowOffsets.length - 1 : track - 1;
        int next = track == rowOffsets.length - 1 ? 0 : track + 1;
        int[] rows;
        (rows = new int[3])[0] = track;
        rows[1] = prev;
        rows[2] = next;
        ScreenFlusher.showMessage("/7");

        // loads the sprites of the current row and both neighbours
        for (int j = 0; j < rows.length; ++j) {
            int rowPos = rows[j];
            int rowItem = rowOffsets[rowPos];
            // bonusLinks holds 17-int records. Offsets 3, 4 and 5 name sprite slots, and offset 9
            // is a bitmask of allowed frames.
            int rowCar = productTable[rowItem + 3];
            int rowFinish = productTable[rowItem + 4];
            int rowTrack = productTable[rowItem + 5];
            int count = productTable[rowItem + 9];
            // The parent sprite is created first because both child sprites are built from it.
            if (sprites[rowTrack] == null) {
                sprites[rowTrack] = createSprite(rowTrack, 1, 255, false, false);
            }

            if (sprites[rowCar] == null) {
                sprites[rowCar] = createChildSprite(sprites[rowTrack], rowCar, 1, 255, false, false);
            }

            if (rowFinish != -1) {
                if (sprites[rowFinish] == null) {
                    sprites[rowFinish] = createChildSprite(sprites[rowTrack], rowFinish, 1, 255, false, false);
                }

                // If the stored frame is not allowed by the mask, the lowest allowed frame is
                // chosen instead.
                if ((count & 1 << getRowItem(rowPos)) == 0) {
                    for (int i = 0; i < sprites[rowTrack].frameCount; ++i) {
                        if ((count & 1 << i) != 0) {
                            setRowItem(rowPos, i);
                            break;
                        }
                    }
                }
            }
        }

        ScreenFlusher.hideMessage();
    }

    /**
     * Car sprites are freed unless they belong to the current row or one of its neighbours. Finish
     * sprites are matched by record offset instead. Sprites at offset 5 are left loaded.
     */
    private static void unloadNeighbors(int track) {
        int prev = track == 0 ? rowOffsets.length - 1 : track - 1;
        int next = track == rowOffsets.length - 1 ? 0 : track + 1;
        int keep0 = productTable[rowOffsets[prev] + 3];
        int keep1 = productTable[rowOffsets[track] + 3];
        int keep2 = productTable[rowOffsets[next] + 3];

        for (int i = 0; i < rowOffsets.length; ++i) {
            int base = rowOffsets[i];
            int car = productTable[base + 3];
            int finish = productTable[base + 4];
            if (sprites[car] != null && car != keep0 && car != keep1 && car != keep2) {
                sprites[car] = null;
            }

            if (finish != -1 && base != rowOffsets[prev] && base != rowOffsets[track] && base != rowOffsets[next]) {
                sprites[finish] = null;
            }
        }

    }

    private static void setRowItem(int rowPos, int dataIndex) {
        // rowOffsets entries are multiples of 17, so this gives the record number. drawRowItems is
        // indexed by record, not by visible position.
        int row = rowOffsets[rowPos] / 17;
        drawRowItems[row] = dataIndex;
    }

    private static int getRowItem(int rowPos) {
        int row = rowOffsets[rowPos] / 17;
        return drawRowItems[row];
    }

    private static void buildVisibleRows(int pendingSlot, int[] rowItems, boolean usePlayable, boolean useHighlight, boolean centered) {
        int count = 0;
        // Sized for the worst case in which every record passes the filter.
        int tmp[] = new int[productTable.length / 17];

        for (int i = 0; i < productTable.length; i += 17) {
            int row = productTable[i + 2];
            int sprite = productTable[i + 3];
            // A row needs a sprite. With usePlayable it also needs hasFlag, plus isEnabled when
            // centered. With useHighlight it needs isFlagged.
            if (sprite != -1 && (!usePlayable || (!centered || isEnabled(row)) && hasFlag(row)) && (!useHighlight || isFlagged(row))) {
                tmp[count++] = i;
            }
        }

        rowOffsets = new int[count];
        // The caller's array is stored itself, so later setRowItem calls write into it.
        drawRowItems = rowItems;

        int j;
        for (j = 0; j < count; ++j) {
            rowOffsets[j] = tmp[j];
        }

        setMenuIndex(pendingSlot, count);
        // rowOffsets must be filled before this, because preloading reads it.
        preloadTrack(pendingSlot);
        setState(0);
        if (centered) {
            layoutRowsCentered();
        } else {
            layoutRows();
        }

        finishBuild();

    }

    private static void selectNearest(boolean allowWrap) {
        int res = -1;
        int rowOffset = rowOffsets[selectorIndex];
        int enabled = productTable[rowOffset + 2];
        if (adaptiveFlag) {
            if (hasFlag(enabled)) {
                res = selectorIndex;
            }
        } else if (isEnabled(enabled)) {
            res = selectorIndex;
        }

        // Without allowWrap, the first usable row from currentTrack onward wins. With it, every
        // row is scanned and the last match in that circular order is kept. If nothing matches,
        // row 0 is used.
        if (res == -1 || allowWrap) {
            for (int i = 0; i < rowOffsets.length; ++i) {
                int row = (i + selectorIndex) % rowOffsets.length;
                int offset = rowOffsets[row];
                int value = productTable[offset + 2];
                if (adaptiveFlag) {
                    if (hasFlag(value)) {
                        res = row;
                        if (!allowWrap) {
                            break;
                        }
                    }
                } else if (isEnabled(value)) {
                    res = row;
                    if (!allowWrap) {
                        break;
                    }
                }
            }
        }

        if (res == -1) {
            res = 0;
        }

        selectorIndex = res;
        centerIndex = res;
        preloadTrack(centerIndex);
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
        releaseSprites();
        cursors = null;
    }

    /**
     * Returns 0 when no record carries the key.
     */
    private static int getTrackValue(int key) {
        for (int i = 0; i < productTable.length; i += 17) {
            if (productTable[i + 2] == key) {
                return productTable[i + 0];
            }
        }

        return 0;
    }

    private static int currentId() {
        int rowOffset = rowOffsets[selectorIndex];
        return productTable[rowOffset + 0];
    }

    private static int currentAux() {
        int rowOffset = rowOffsets[selectorIndex];
        return productTable[rowOffset + 1];
    }

    private static int currentFlag() {
        int rowOffset = rowOffsets[selectorIndex];
        return productTable[rowOffset + 2];
    }

    private static int currentIndexValue() {
        return rowOffsets[selectorIndex];
    }

    private static int currentRow() {
        return getRowItem(selectorIndex);
    }

    private static void setModeFlag(boolean on) {
        if (on) {
            setState(2);
        } else {
            setState(3);
        }

    }
}
