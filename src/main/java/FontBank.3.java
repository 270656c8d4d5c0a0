import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontBank extends ScreenFlusher implements Renderable {
    static int gameMode;
    static int menuIndex;
    static int nextIndex;
    static boolean hasPending2;
    static boolean active;
    static int frameCount2;
    static int hintIndex;
    static int laneCount;
    static int state;
    static int count;
    static int mode;
    static int pendingCount;
    static int frameCounter;
    static boolean active2;
    static boolean finished;
    static String bannerText;
    static String bottomMessage;
    static int coins;
    static int bannerX;
    static int[] itemIds;
    static int[] barOffsets;
    static int timerTicks;
    static int cursor3;
    static int scrollTop;
    static int itemCount2;
    static int columnGap;
    static String[] itemLabels;
    static int listX;
    static int listY;
    static int rowHeight;
    static int listWidth;
    static final int[] boardLayoutA;

    static int[] options;
    static int cursor;
    static boolean flipped;
    static int saveVersion;
    static boolean muted;
    static int enterCounter;
    static int drawSparks;
    static int drawMessage;
    static int centerIndex;
    static int carCount;
    static int lifeCount;
    static int animTime;
    static int ammoCount;
    static int boostLevel;
    static int levelIndex;
    static int spare;
    static int startDelay;
    static int delayTicks;
    static int countdown;
    static int clearOptions;
    static int loseCount;
    static int difficulty;
    static int comboCount;
    static int comboIndex;
    static int bestTime;
    static int bestScore;
    static int bestLevel;
    static int menuCursor;
    static int damage;
    static int animTimer;
    static int currentTrack;
    static int introPhase;
    static int gapTime;
    static int bestLap;
    static final int defaultX;
    static int crashCount;
    static int distance;
    static int coinCount;
    static int animTicks;
    static int frameRate;
    static int hudLeft;
    static int hudTop;
    static int hintCount;
    static int hudHeight;
    static int actionIndex;
    static int[] menuEntries;
    static String labelA;
    static String inputText;
    static String helpText2;
    static String headerText;
    static String labelB;
    static String footerText;
    static int[] tileTypes;
    static int tileCount;
    static int kills;
    static int doneFlags;
    static int lockFlags;
    static int saveLosses;
    static int flagBits;
    static int pickFlags;
    static String playerName;
    static int noValue;
    static int playerRank;
    static int playerScore;
    static int lineSpacing;
    static int difficulty3;
    static int saveTurbo;
    static int saveExtra;
    static int cycleNum;
    static int prevState;
    static int difficultyLevel;
    static int saveLevel;
    static boolean fastMode;
    static int prevStage;
    static int[] choiceList;
    static int resultCode;
    static int[] itemFlags;
    static int comboTimer2;
    static int bonusC;
    static int bonusB;
    static int bonusA;
    static int bonusCountA;
    static int maskA;
    static int maskB;
    static int[] recordSlots;
    static PngSpriteFont[] sprites;
    static PngSpriteFont[] sprites2;
    static boolean needsRedraw;
    static boolean hasSave;
    static boolean soundOn;
    static boolean busy;
    static Image iconImage;

    /**
     * Sends a phase to the handler of the current screen (menuIndex). update passes 0 to 3, onStop
     * passes 4 and onStart passes 5. Indexes with no case (0, 2, 4, 17, 47 and others) do nothing.
     */
    private static void runState(int phase) throws Exception {
        switch (menuIndex) {
            case -1:
                handleExit(phase);
                return;
            case 1:
                runInitScreen(phase);
               return;
            case 3:
                runSplashScreen(phase);
                return;
            case 5:
                loadResources(phase);
                return;
            case 6:
                updateStatsMenu(phase);
               return;
            case 7:
                updateInventoryMenu(phase);
                return;
            case 8:
                updateSoundMenu(phase);
                return;
            case 9:
                updateShopMenu(phase);
                return;
            case 10:
                runMenuScreen(phase);
                return;
            case 11:
                runGameScreen(phase);
                return;
            case 12:
                titleScreen(phase);
                return;
            case 13:
                showHelpScreen(phase);
                return;
            case 14:
                drawPanelState(phase);
               return;
            case 15:
               splashScreen(phase);
                return;
            case 16:
                playCategorySound(phase);
                return;
            case 18:
                resultScreen(phase);
                return;
            case 19:
                updateGameScreen(phase);
                return;
            case 20:
                selectPrevCategory(phase);
                return;
            case 21:
                selectNextCategory(phase);
                return;
            case 22:
                updateOptionsScreen(phase);
                return;
            case 23:
                updateLevelSelect2(phase);
                return;
            case 24:
                updateLevelSelect(phase);
                return;
            case 25:
                initAvailableItems(phase);
                return;
            case 26:
                updateResults(phase);
                return;
            case 27:
                updateResultsState(phase);
                return;
            case 28:
                updatePhase(phase);
                return;
            case 29:
                updateOptionsMenu(phase);
                return;
            case 30:
                updateEventScreen(phase);
                return;
            case 31:
                handleMenuState(phase);
                return;
            case 32:
                updateMainMenu(phase);
                return;
            case 33:
                updateStartScreen(phase);
                return;
            case 34:
                updateMenuState(phase);
                return;
            case 35:
                updateMenu(phase);
                return;
            case 36:
                menuScreen(phase);
                return;
            case 37:
                updateOptions(phase);
                return;
            case 38:
                onStateChange(phase);
                return;
            case 39:
                runCreditsScreen(phase);
                return;
            case 40:
                runPauseScreen(phase);
                return;
            case 41:
                runLoadingScreen(phase);
                return;
            case 42:
                runSubScreen(phase);
                return;
            case 43:
                runOptionsScreen(phase);
                return;
            case 44:
                runScrollScreen(phase);
                return;
            case 45:
                runResultScreen(phase);
                return;
            case 46:
                runHelpScreen(phase);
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
     * Runs one frame of the current screen through runState in a fixed order: entry work (0) only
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
            runState(0);
        }
        // While skipFlag is set, enterCounter is forced to 2000 on every frame, after the reset to
        // 0 on entry.
        if (ScreenFlusher.skipFlag) {
            enterCounter = 2000;
        }
        runState(1);
        ScreenFlusher.setClip(0, 0, ScreenFlusher.screenWidth(), ScreenFlusher.screenHeight());
        runState(2);
        // The switch takes effect here. gameMode keeps the screen being left, nextIndex goes back
        // to -1, and active makes the next frame run phase 0 for the new screen.
        if (hasPending2) {
            runState(3);
            hasPending2 = false;
            active = true;
            gameMode = menuIndex;
            menuIndex = nextIndex;
            nextIndex = -1;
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
            triggerFeedback();
            runState(5);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    public final void onStop() {
        super.onStop();
        try {
            runState(4);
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
        finished = false;
        active2 = true;
        state = 0;
        count = 0;
        laneCount = levelType;
        mode = durationOf(laneCount);
    }

    private static void setPending(int val1, int val2) {
        pendingCount = val1;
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
        if (active2 && finished) {
            switchState(frameCounter);
            active2 = false;
            frameCounter = -1;
            return true;
        }
        return false;
    }

    /**
     * Runs one tick of the timed sequence set up by startLevel. The effect is picked from every
     * flag still set, checking 2, then 8, then 4, while time is spent on the lowest flag first.
     * Example: laneCount 5 calls runEffect on all 22 ticks, 7 while bit 1 is timed and 15 while
     * bit 4 is timed, and then sets finished.
     */
    private static void tickTimer() throws Exception {
        if ((laneCount & 2) != 0) {
            advanceState(false);
        } else if ((laneCount & 8) != 0) {
            advanceState(true);
        } else if ((laneCount & 4) != 0) {
           runEffect();
        }
        // Only bits 1, 2, 4 and 8 are ever cleared, and a value holding only other bits times 0.
        // So finished is reached only when laneCount holds nothing but those four bits.
        if (!finished) {
            state++;
            boolean timeUp = state >= mode;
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
                    finished = true;
                    return;
                }
                state = 0;
                mode = durationOf(laneCount);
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

    private static PngSpriteFont createSprite(int val1, int val2, int val3, boolean flag1, boolean flag2) {
        return createSpriteFrom(null, val1, val2, val3, flag1, flag2);
    }

    /**
     * img is a bit mask of palette indexes. Example: 5 selects palettes 0 and 2. The loop stops
     * once no higher bit is left. base palettes are copied in after loading, so they replace the
     * loaded ones before alpha is applied.
     */
    private static PngSpriteFont createSpriteFrom(PngSpriteFont base, int spriteIndex, int img, int transparency, boolean flag1, boolean flag2) {
        PngSpriteFont sprite;
        (sprite = new PngSpriteFont()).drawImage(ScreenFlusher.loadResource(spriteIndex), 0);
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
                if (flag1) {
                    sprite.buildImages(i, 0, -1, -1);
                }
            }
        }
        // With an empty mask, images are still built for palette 0 when flag1 is set.
        if (img == 0 && flag1) {
            sprite.buildImages(0,0,-1,-1);
        }
        // Buffers are released only after images have been built.
        if (flag1 && flag2) {
            sprite.releaseBuffers();
        }
        return sprite;
    }

    private static void loadResources2() {
        try {
            ScreenFlusher.loadPack("/0");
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
        // itemFlags holds two entries per row, and the first one is checked.
        int slot = cursor3  * 2;
        int flag;
        if (isValidCode(flag = itemFlags[slot + 0])) {
            if (boostLevel >= 1 && boostLevel < 3) {
                setMessages(-1, 1);
                return;
            }
            setMessages(2, 0);
            return;
        }
        setMessages(2, -1);
    }

    private static void checkMessage() {
        int id = menuEntries[currentTrack] / 4;
        for (int i = 0; i < tileCount - 1; i++) {
            if (id == tileTypes[i]) {
                setMessages(2, -1);
                return;
            }
            setMessages(2, 0);
        }
    }

    private static void paintMessages(Graphics g) {
        // Nothing is drawn until sprites[2] exists. Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT.
        if (sprites[2] != null) {
            if (bannerText != null) {
                sprites2[120].drawFrameAt(g, bannerX, 3, 305, 24);
                sprites[2].drawText(g, bannerText, 20, 309, 20);
            }
            if (bottomMessage != null) {
                sprites2[120].drawFrameAt(g, coins, ScreenFlusher.screenWidth() - 3, 305, 24);
                sprites[2].drawText(g, bottomMessage, ScreenFlusher.screenWidth() - 20, 309, 24);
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
        rowHeight = val3;
        listWidth = val4;
    }

    /**
     * The ids are copied, so the caller may reuse its array. itemLabels is cleared, so labels have
     * to be set after this call.
     */
    private static void setItems(int val1, int[] itemStrDesc, int val2) {
        itemCount2 = itemStrDesc.length;
        barOffsets = new int[itemStrDesc.length];
        for (int i = 0; i < itemStrDesc.length; i++) {
            barOffsets[i] = itemStrDesc[i];
        }
        setScroll(val1, val2);
        itemLabels = null;
    }

    private static void clearItems() {
        barOffsets = null;
    }

    /**
     * A negative index selects row 0. Otherwise the starting row is read from itemIds. scrollTop
     * is set so the cursor falls on the last visible row when needed. Example: 4 visible rows with
     * cursor 6 give scrollTop 3, showing rows 3 to 6.
     */
    private static void setScroll(int index, int visible) {
        columnGap = visible;
        cursor3 = index < 0 ? 0 : itemIds[index];
        if (cursor3 > itemCount2) {
            cursor3 = 0;
        }
        scrollTop = 0;
        if (cursor3 > columnGap  - 1) {
            scrollTop = cursor3 - (columnGap - 1);
        }
    }

    /**
     * Only the first matching entry is replaced.
     */
    private static void replaceItem(int oldValue, int newValue) {
        for (int i = 0; i < itemCount2; i++) {
            if (barOffsets[i] == oldValue) {
                barOffsets[i] = newValue;
                return;
            }
        }
    }

    /**
     * Actions 1 and 8 move up, and 2 and 14 move down, both wrapping. Bits in draw: 1 calls
     * drawMenu(1, 18) on action 19, 2 calls drawMenu(1, 19) after a move, and 4 calls drawMenu(1,
     * 20) on actions 18, 5 or 11.
     */
    private static void handleMenuInput(int val1, boolean val2, int draw) {
        int action = ScreenFlusher.getAction();
        // While key 18, 5 or 11 is held, the cursor does not move.
        int busyFlag = !ScreenFlusher.isKeyDown(18) && !ScreenFlusher.isKeyDown(5) && !ScreenFlusher.isKeyDown(11) ? 0 : 1;
        if (val2) {
            setMenuIndex(val1);
            // At least one entry must have the top bit clear, or the skip loops never end.
            if (busyFlag == 0 && (action == 1 || action == 8)) {
                // move up, skipping entries whose top bit is set
                do {
                    cursor3--;
                    if (cursor3 < scrollTop) {
                        scrollTop--;
                    }
                    if (cursor3 < 0) {
                        cursor3 = itemCount2 - 1;
                        scrollTop = ScreenFlusher.max(0, itemCount2 - columnGap);
                    }
                } while ((barOffsets[cursor3] & 0x80000000) == Integer.MIN_VALUE);
                needsRedraw = true;
                if ((draw & 2) != 0) {
                   drawMenu(1, 19, false);
                }
            } else if (busyFlag == 0 && (action == 2 || action == 14)) {
                do {
                    cursor3++;
                    if (cursor3 > scrollTop + columnGap - 1) {
                        scrollTop++;
                    }
                    if (cursor3 == itemCount2) {
                        cursor3 = 0;
                        scrollTop = 0;
                    }
                } while ((barOffsets[cursor3] & 0x80000000) == Integer.MIN_VALUE);
                needsRedraw = true;
                if ((draw & 2) != 0) {
                    drawMenu(1, 19, false);
                }
            }
        }
        if (action != 18 && action != 5 && action != 11) {
            if (action == 19 && (draw & 1) != 0) {
                drawMenu(1, 18, false);
            }
        } else {
            if (isMuted()) {
                triggerFeedback();
            }
            if ((draw & 4) != 0) {
                drawMenu(1, 20, false);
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
                if ((index = (scrollTop + i) % itemCount2) >= 0 && index != cursor3) {
                    String text = barOffsets != null //
                            ? getString(barOffsets[index] & 0xfffffff)// the top four bits are flags
                            : new StringBuffer().append(getString(timerTicks)).append(" ").append(index + 1).toString();
                    if (barOffsets != null && itemLabels != null && index < itemLabels.length) {
                        text = new StringBuffer().append(itemLabels[index]).append(text).toString();
                    }
                    setName(text, barOffsets[index], false, listX, baseY);
                }
                baseY += rowHeight;
            }
        }
        int current;
        if ((current = cursor3) >= 0) {// the selected entry is drawn last
            String text = barOffsets != null//
                    ? getString(barOffsets[current] & 0xfffffff)
                    : new StringBuffer().append(getString(timerTicks)).append(" ").append(current + 1).toString();
            if (barOffsets != null && itemLabels != null && current < itemLabels.length) {
                text = new StringBuffer().append(itemLabels[current]).append(text).toString();
            }
            int y = listY + rowHeight * (cursor3  - scrollTop);
            if (val1) {
                setName(text, barOffsets[current], true, listX, y);
                return;
            }
            // The clip is narrowed to the selected row's 24 px strip and restored afterwards, so
            // redrawing one row leaves the rest of the screen untouched.
            int clipX = ScreenFlusher.getClipX();
            int clipY = ScreenFlusher.getClipY();
            int clipW = ScreenFlusher.getClipWidth();
            int clipH = ScreenFlusher.getClipHeight();
            ScreenFlusher.setClip(0, y, ScreenFlusher.screenWidth(), 24);
            setName(text, barOffsets[current], true, listX, y);
            ScreenFlusher.setClip(clipX, clipY, clipW, clipH);
        }
    }

    private static int getItemY() {
        return listY + rowHeight * (cursor3  - scrollTop );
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
            paintIconRow(Layout2.topRowY, 4);
        }
        if ((val1 & 1) != 0) {
            paintIconRow(Layout2.topRowY, 9);
        }
        if ((val1 & 2) != 0) {
            paintIconRow(Layout2.topRowY, 13);
        }
        if ((val1 & 256) != 0) {
            paintIconRow(Layout2.longRowY, 7);
        }
        if ((val1 & 8) != 0) {
            paintIconRow(Layout2.upperRowY, 5);
        }
        if ((val1 & 16) != 0) {
            paintIconRow(Layout2.middleRowY, 3);
        }
        if ((val1 & 32) != 0) {
            paintIconRow(Layout2.lowerRowY, 2);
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
            fillClippedRect(0, Layout2.panelY, ScreenFlusher.screenWidth(), 140);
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
            cursor = 1;
        } else {
            cursor = 0;
        }
        FontBank.options = options;
    }

    /**
     * Returns the x that centres the widest option. The shift applies to the whole difference.
     * Example: width 240 and widest 100 give 70.
     */
    private static int measureOptions() {
        int widest = 0;
        for (int i = 0; i < options.length; i++) {
            sprites[2].measureText(ScreenFlusher.getText(options[i]));
            int width;
            if ((width = PngSpriteFont.getTextMaxWidth()) > widest) {
                widest = width;
            }
        }
        return ScreenFlusher.screenWidth() - widest >> 1;
    }

    private static int getOptionsHeight() {
        return 20 * options.length;
    }

    /**
     * Same keys as handleMenuInput, but there is no entry skipping and no feedback on select. It
     * does nothing while options is null.
     */
    private static void handleOptionInput(int val1, boolean val2, int flags) {
        int action = ScreenFlusher.getAction();
        if (val2) {
            setMenuIndex(val1);
            if ((action == 1 || action == 8) && options != null) {
                cursor--;
                if (cursor < 0) {
                    cursor = options.length - 1;
                }
                if ((flags & 2) != 0)
                    drawMenu(1, 19, false);
                needsRedraw = true;
            }
            if ((action == 2 || action == 14) && options != null){
                cursor++;
                if (cursor >= options.length) {
                    cursor = 0;
                }
                if ((flags & 2) != 0) {
                    drawMenu(1, 19, false);
                }
                needsRedraw = true;
            }
        }
        if (action != 18 && action != 5 && action != 11) {
            if (action == 19 && (flags & 1) != 0) {
                drawMenu(1, 18, false);
            }
        } else if ((flags & 4) != 0) {
            drawMenu(1, 20, false);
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
        for (int i = 0; i < options.length; i++) {
            if (i == cursor) {
                sprites[2].setPalette(2);
                sprites2[124].drawFrameAt(ScreenFlusher.graphics, 5, x - 30, y - 3, 0);
            } else {
                sprites[2].setPalette(0);
            }
            // options with an on/off state get the state text appended
            int label = -1;
            // busy changes which option ids carry an on/off suffix and which texts are used for
            // it.
            if (busy) {
                if (options[i] == 4) {
                    label = isMuted() ? 14 : 13;
                } else if (options[i] == 5) {
                    label = soundOn ? 38 : 39;
                }
            } else if (options[i] == 15) {
                label = isMuted() ? 13 : 14;
            } else if (options[i] == 16) {
                label = soundOn ? 27 : 28;
            }
            if (label == -1) {
                sprites[2].drawText(ScreenFlusher.graphics, ScreenFlusher.getText(options[i]), x, y, 20);
            } else {
                sprites[2].drawText(ScreenFlusher.graphics, new StringBuffer().append(ScreenFlusher.getText(options[i])).append(ScreenFlusher.getText(label)).toString(), x, y, 20);
            }
            y += 20;
        }
        // Restores the default palette so text drawn later does not inherit the highlight.
        sprites[2].setPalette(0);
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
     * difficultyLevel is not 0 and are left as zero otherwise. Bytes 89 to 122 are always written.
     * Single-byte fields keep only the low 8 bits and are read back sign-extended, so values above
     * 127 come back negative.
     */
    private static void saveState() {
        byte[] data;
        (data = new byte[123])[0] = (byte)saveVersion;
        data[1] = (byte)(flipped ? 1 : 0);
        data[2] = (byte)(isMuted() ? 1 : 0);
        data[3] = (byte)Cursor.level;
        data[4] = (byte)(hasSave ? 1 : 0);
        data[5] = (byte)(soundOn ? 1 : 0);
        data[6] = (byte)prevState;
        data[7] = (byte)difficultyLevel;
        if (difficultyLevel != 0) {
            data[8] = (byte)kills;
            data[9] = (byte)comboTimer2;
            data[10] = (byte)bonusC;
            data[11] = (byte)bonusB;
            data[12] = (byte)bonusA;
            data[13] = (byte)bonusCountA;
            ScreenFlusher.writeInt(data, 14, doneFlags);
            ScreenFlusher.writeInt(data, 18, lockFlags);
            ScreenFlusher.writeInt(data, 22, saveLosses);
            ScreenFlusher.writeInt(data, 26, flagBits);
            ScreenFlusher.writeInt(data, 30, pickFlags);
            // Name bytes start at 35 and must end before byte 45, where noValue is stored, which
            // leaves at most 10 UTF-8 bytes.
            if (playerName != null) {
                try {
                    data[31] = (byte)playerName.getBytes("UTF-8").length;
                    ScreenFlusher.writeBytes(data, 35, playerName.getBytes("UTF-8"));
                } catch (Exception ex) {
                    Exception error = ex;
                    ex.printStackTrace();
                }
            }
            data[45] = (byte)noValue;
            data[46] = (byte)playerRank;
            data[47] = (byte)playerScore;
            ScreenFlusher.writeInt(data, 48, lineSpacing);
            data[52] = (byte)difficulty3;
            data[53] = (byte)saveTurbo;
            data[54] = (byte)saveExtra;
            ScreenFlusher.writeInt(data, 55, cycleNum);
            data[59] = (byte)saveLevel;
            data[60] = (byte)prevStage;
            data[61] = (byte)(fastMode ? 1 : 0);
            data[62] = (byte)resultCode;
            for (int i = 0; i < 26; ++i) {
                data[63 + i] = (byte)choiceList[i];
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
        saveVersion = data[0];
        flipped = data[1] == 1;
        setMuted(data[2] == 1);
        Cursor.setLevel(data[3]);
        hasSave = data[4] == 1;
        soundOn = data[5] == 1;
        prevState = data[6];
        difficultyLevel = data[7];
        if (difficultyLevel != 0) {
            kills = data[8];
            comboTimer2 = data[9];
            bonusC = data[10];
            bonusB = data[11];
            bonusA = data[12];
            bonusCountA = data[13];
            doneFlags = ScreenFlusher.readInt(data, 14);
            lockFlags = ScreenFlusher.readInt(data, 18);
            saveLosses = ScreenFlusher.readInt(data, 22);
            flagBits = ScreenFlusher.readInt(data, 26);
            pickFlags = ScreenFlusher.readInt(data, 30);
            playerName = new String();
            byte length;
            byte[] nameBytes = new byte[length = data[31]];
            ScreenFlusher.readBytes(data, 35, nameBytes);
            playerName = new String(nameBytes, "UTF-8");
            noValue = data[45];
            playerRank = data[46];
            playerScore = data[47];
            lineSpacing = ScreenFlusher.readInt(data, 48);
            difficulty3 = data[52];
            saveTurbo = data[53];
            saveExtra = data[54];
            cycleNum = ScreenFlusher.readInt(data, 55);
            saveLevel = data[59];
            fastMode = data[61] == 1;
            prevStage = data[60];
            resultCode = data[62];
            for (int i = 0; i < 26; ++i) {
                choiceList[i] = data[63 + i];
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
        lockFlags = 0;
        saveLosses = 0;
        pickFlags = 0;
        prevState = 0;
        difficultyLevel = 0;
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
        muted = vibrate;
    }

    private static boolean isMuted() {
        return muted;
    }

    /**
     * Returns true only when the muted flag is set and Cursor.trigger succeeds. Exceptions count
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
}
