public final class FontBank extends ScreenFlusher implements Renderable {
    static int gameMode;
    static int menuIndex;
    static boolean active;
    static int frameCount2;
    static int hintIndex;
    static int laneCount;
    static int loadProgress;
    static int[] savedSelections;
    static int selectedIndex;
    static int scrollTop;
    static int itemCount2;
    static final int[] boardLayoutA;
    static final int[] boardLayoutB;
    static int[] menuItems;
    static int menuCursor;
    static boolean soundFlag;
    public static final int[] colorPalette;
    static int[] values4;
    static int[] slotValues;
    static String hintText2;
    static boolean musicOn;
    static int startDelay;
    static int delayTicks;
    static final int BLINK_PERIOD;
    static int detailIndex;
    static int loseCount;
    static int scrollY;
    static int descriptionLines;
    static int targetIndex;
    static final int[] gridTable;
    static final int[] modeTable2;
    static boolean isPaused;
    static int value56;
    static int selectorIndex;
    static int value58;
    static int value59;
    static int value60;
    static final int defaultX;
    static int value63;
    static int value64;
    static int introFrames;
    static int value68;
    static int[] bonusTable;
    static int value69;
    static int slidePhase;
    static int value71;
    static int[] values15;
    static int value73;
    static int rankFrame;
    static String loadingText;
    static final int[] eventTable;
    static final int[] levelIndexTable;
    static int value75;
    static int value76;
    static int[] values16;
    static int value77;
    static String text17;
    static String text18;
    static final int[] pauseMenuItems;
    static int pauseReturnScreen;
    static final int[] flagTable;
    static int value98;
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
    static int value110;
    static boolean isResultsMode;
    static Cursor leftSprite;
    static Cursor controlsPanel;
    static int columnCount;
    static int fadeTimer;
    static int value114;
    static int fadeBarHeight;
    static final int cellCount2;
    static int value116;
    static int value117;
    static int value118;
    static int value119;
    public static StringBuffer textBuffer;
    static boolean flagAFired;
    static int introStep;
    static int playerAppearance;
    static int money;
    static int eventIndex;
    static int month;
    static int year;
    static int previousStage;
    static int stage;
    static int storyIndex;
    static int winsAgainstOpponent8;
    static int winsAgainstOpponent1;
    static int winsAgainstOpponent0;
    static int winsAgainstOpponent7;
    static int challengeState;
    static int matchType;
    static boolean flag37;
    static boolean messageShown;
    static boolean flag39;
    static boolean flag40;
    static boolean flag41;
    static PngSpriteFont[] fonts;
    static PngSpriteFont[] sprites;
    static boolean needsRedraw;
    static boolean metric;
    static boolean playerWon;
    static int stageMode;
    /** Key sequence that unlocks the cheat keys on the game screen. */
    static final int[] dirsC;
    static int cheatProgress;

    /**
     * Each screen handler is called with a phase: 0 on entry, 1 every frame for input, 2 to draw,
     * 3 on exit. Phase 2 paints only when needsRedraw or a full repaint is requested.
     */
    private static void updateStartScreen(int phase) throws Exception {
        if (phase == 0) {
            setupScreen(0, 166, 168);
            updateStatusText(playerWon, previousStage);
            selectedIndex = 0;
            resetCounters();
            setPageCount(4, 3, getOptionCount());
            resetOverlay();
            setResultPhase(0);
            startTicker(370);
            checkUnlock();
            needsRedraw = true;
        }
        if (phase == 3) {
            resetOverlay();
            statusText = null;
        }
        if (phase == 1) {
            delayedTone(0, 7);
            handleMenuInput(ScreenFlusher.frameDelta, false, 7);
            scrollTicker(0);
            int key;
            if (!updatePanel(key = ScreenFlusher.readKey())) {
                handleKey(0);
                needsRedraw = true;
                return;
            }
            // bonusIndex3 is this screen's sub-state. 0 handles navigation and confirm, 1 copies
            // comboCount into cursor3 and returns to 0, and 2 waits out actionCountdown before
            // continuing.
            switch (bonusIndex3) {
                case 0:
                    if (handleKey(key)) {
                        needsRedraw = true;
                    }
                    if (key == 3 || key == 10 || key == 4 || key == 12) {
                        if (handlePageKey(key)) {
                            setResultPhase(1);
                        }
                    } else if (key == 18 || key == 5 || key == 11) {
                        if (isOptionEnabled()) {
                            prepareNextMatch();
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
                        if (hasFlag(6) || countUnlocked() > 1) {
                            setPendingIndex(37);
                        } else {
                            findLaneStart();
                            onTick();
                            pickReward(bonusTable);
                            showEffect(8);
                            int sound;
                            if (stageMode == 1) {
                                sound = 44;
                            } else {
                                sound = 39;
                            }
                            setPending(2, sound);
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
        boolean ready;
        if (phase == 2 && (ready = needsRedraw | ScreenFlusher.fullRepaint)) {
            drawBackground();
            // Palette 1 is for the status text only; it is reset to 0 before the footer so later
            // text on sprites[2] uses the default palette.
            fonts[2].setPalette(1);
            int offsetY = 0 + sprites[119].getFrameBoundsHeight(0);
            sprites[3].drawGlyph(ScreenFlusher.graphics, 0, 0, offsetY, 0);
            sprites[142].drawGlyph(ScreenFlusher.graphics, 0, 0, offsetY, 0);
            if (frameOverlay != null) {
                frameOverlay.drawGlyph(ScreenFlusher.graphics, 0, 86, 129, 0);
            }
            sprites[142].drawGlyph(ScreenFlusher.graphics, 1, 0, offsetY, 0);
            fonts[2].drawString(ScreenFlusher.graphics, statusText, 120, 107, 3);
            drawSelectorArrows(47, 160);
            sprites[119].drawGlyph(ScreenFlusher.graphics, 2, 0, 286, 0);
            fonts[2].setPalette(0);
            drawFooter();
            drawTickerBar(290);
        }
    }

    /**
     * Rebuilds the first item's text only when the index changes, unless flag forces it.
     * modeTable2 holds pairs of (kind, text id) per index. The kind chooses which live count is
     * appended after the text; unlisted kinds show the text alone.
     */
    private static void setStatusLine(int index, boolean flag) {
        if (value106 == index && !flag) {
            return;
        }
        value106 = index;
        int base = index * 2;
        int value = modeTable2[base + 1];
        int kind = modeTable2[base + 0];
        String text = ScreenFlusher.getText(value);
        switch (kind) {
            case 0:
                text = text + " " + getMessageTotal();
                break;
            case 1:
                text = text + " " + getShopProductCount();
                break;
            case 2:
                // formatDigits writes into the shared textBuffer, which is read back on the next
                // line. Nothing may reuse textBuffer in between.
                formatDate(getEventIndex() + 1, getMonth() + 1, getYear());
                text = text + " " + textBuffer.toString();
                break;
            case 4:
                text = text + " " + getBestValue();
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
            openDialogWithMessages(-1, 70, gridTable);
            int itemId = savedSelections[8];
            setMessages(2, 0);
            setMessageIndex(itemId);
            openIconBar(itemId, modeTable2, 121, 8, -1);
            refreshEntryStates();
            prepareScreen();
            cursor = new Cursor(sprites[100], 0, 0);
            cursor.setAnimation(0, -1);
            // The slot lookup decides whether the screen starts inactive with autoPlayEnabled off,
            // or with autoPlayEnabled on. It also sets slot 0 to state 2 when entries are pending.
            if (startMenu(0, slotValues, playerAppearance)) {
                setBarFocused(false);
                autoPlayEnabled = false;
            } else {
                if (getMessageTotal() > 0) {
                    setEntryState(0, 2);
                }
                autoPlayEnabled = true;
            }
            if (getSlotState(0) != 7) {
                clearSlot(0);
                startTone(0, 7, true);
            }
            setSpacing(money);
            refreshList();
            setStatusLine(selectedIndex, true);
            needsRedraw = true;
            errorMessage = null;
        }
        if (phase == 3) {
            // Saves the game menu selection into itemIds[8], which phase 0 reads back so the
            // cursor survives leaving and re-entering this screen.
            savedSelections[8] = selectedIndex;
            cursor = null;
            errorMessage = null;
        }
        if (phase == 1) {
            delayedTone(0, 7);
            int key = ScreenFlusher.readKey();
            int repeat = pollRepeat(ScreenFlusher.frameDelta);
            if (updateIconBar(key, ScreenFlusher.frameDelta)) {
                needsRedraw = true;
                setStatusLine(selectedIndex, false);
                setMessageIndex(selectedIndex);
            }
            if (autoPlayEnabled) {
                scrollTicker(0);
            }
            musicOn(repeat);
            if (!updatePanel(key)) {
                handleMenuInput(ScreenFlusher.frameDelta, false, 4);
                // While idle with autoPlayEnabled off, reaching item 369 switches everything on at
                // once: slot state, active flag, flag 1 and state 2. autoPlayEnabled then guards
                // against doing this again.
                if (isCurrentItem(369) && !autoPlayEnabled) {
                    setEntryState(0, 2);
                    setBarFocused(true);
                    markFlag(1);
                    setPanelState(2);
                    autoPlayEnabled = true;
                }
                needsRedraw = true;
                return;
            }
            handleMenuInput(ScreenFlusher.frameDelta, false, 7);
            cursor.update(ScreenFlusher.frameDelta);
            int key2 = ScreenFlusher.readKey();
            // once the whole cheat sequence was entered, the next key picks a cheat
            if (cheatProgress >= dirsC.length) {
                switch (key2) {
                    case 7:
                        playerWon = true;
                        matchType = challengeState;
                        // The kills override on a win applies only at difficulty level 2.
                        if (stage == 2) {
                            introStep = 2;
                        }
                        finishMatch(true);
                        formatDate(eventIndex + 1, month + 1, year);
                        errorMessage = "Cheat: Win - Date: " + textBuffer.toString();
                        cheatProgress = 0;
                        needsRedraw = true;
                        return;
                    case 8:
                        playerWon = false;
                        matchType = challengeState;
                        finishMatch(false);
                        formatDate(eventIndex + 1, month + 1, year);
                        errorMessage = "Cheat: Loose - Date: " + textBuffer.toString();
                        cheatProgress = 0;
                        needsRedraw = true;
                        return;
                    case 9:
                        storyIndex = 10;
                        stage = 4;
                        drawPhase();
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
                        if (key2 != -1) {
                            cheatProgress = 0;
                        }
                        break;
                }
            } else if (ScreenFlusher.isKeyPressed(dirsC[cheatProgress])) {
                cheatProgress++;
            } else if (ScreenFlusher.readKey() != -1) {
                cheatProgress = 0;
            }
            if (getMessageTotal() > 0) {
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
                drawHeaderFull(true);
                int offsetY = 0 + sprites[119].getFrameBoundsHeight(3);
                sprites[4].drawGlyph(ScreenFlusher.graphics, 0, 0, offsetY, 0);
                sprites[119].drawGlyph(ScreenFlusher.graphics, 2, 0, 286, 0);
                // cursorLayout holds 5 ints per menu index: frame, x and y for sprite 121, then
                // the cursor's x and y. Index 2 reads entries 10 to 14.
                int base = selectedIndex * 5;
                sprites[121].drawGlyph(ScreenFlusher.graphics, boardLayoutA[base + 0], boardLayoutA[base + 1], boardLayoutA[base + 2], 0);
                cursor.setPosition(boardLayoutA[base + 3], boardLayoutA[base + 4]);
                cursor.draw();
                drawScoreLines();
                drawIconBar(49, ready);
                drawFooter();
                if (autoPlayEnabled) {
                    drawTickerBar(290);
                }
            }
            // The cheat message is drawn on every draw phase, even when nothing else repaints,
            // until phase 0 or 3 clears it.
            if (errorMessage != null) {
                fonts[2].drawString(ScreenFlusher.graphics, errorMessage, 237, 6, 24);
            }
        }
    }

    private static void drawScoreLines() {
        PngSpriteFont font = fonts[2];
        String label = ScreenFlusher.getText(281);
        // sprites[2] is a shared font, so each palette change for a value is undone before drawing
        // its label.
        font.setPalette(2);
        font.drawString(ScreenFlusher.graphics, "" + getReputation(), 237, 22, 24);
        font.setPalette(0);
        font.drawString(ScreenFlusher.graphics, label, 230 - PngSpriteFont.getTextWidth(), 22, 24);
        String label2 = ScreenFlusher.getText(85);
        font.setPalette(2);
        formatMoney(getMoney(), false);
        font.drawString(ScreenFlusher.graphics, textBuffer.toString(), 237, 34, 24);
        font.setPalette(0);
        font.drawString(ScreenFlusher.graphics, label2, 230 - PngSpriteFont.getTextWidth(), 34, 24);
    }

    private static void drawBoardScreen() {
        int left = 0;
        int offsetY = 0 + sprites[119].getFrameBoundsHeight(0);
        drawBackground();
        sprites[3].drawGlyph(ScreenFlusher.graphics, 0, 0, offsetY, 0);
        sprites[119].drawGlyph(ScreenFlusher.graphics, 2, 0, 286, 0);
        drawBonusLabel(36, 140);
    }

    private static void updateOptionsScreen(int phase) throws Exception {
        if (phase == 0) {
            setupScreen(0, 19, 20);
            setOptions(optionItems);
            // The saved option cursor is restored only when entering from modes 7 or 6. Phase 3
            // always stores it back into itemIds[1].
            if (gameMode == 7 || gameMode == 6) {
                menuCursor = savedSelections[1];
            }
            setMessages(2, 0);
            needsRedraw = true;
        }
        if (phase == 3) {
            savedSelections[1] = menuCursor;
            applyOptions();
        }
        if (phase == 1) {
            handleOptionInput(ScreenFlusher.frameDelta, true, 3);
            int key;
            if ((key = ScreenFlusher.readKey()) == 18 || key == 5 || key == 11) {
                // The top four bits of a flagTable entry are masked off, so only the low 28 bits
                // identify the option kind being compared.
                if ((menuItems[menuCursor] & 0xfffffff) == 15) {
                    // applyMute runs while the state is still muted, before the toggle below flips
                    // it.
                    if (isMuted()) {
                        applyMute();
                    }
                    setMuted(!isMuted());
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
                if (isMuted()) {
                    startTone(1, 20, false);
                }
            } else if (key == 19) {
                setPendingIndex(16);
            }
        }
        boolean ready;
        if (phase == 2 && (ready = needsRedraw | ScreenFlusher.fullRepaint)) {
            drawBoardScreen();
            needsRedraw = false;
        }
    }

    /**
     * Reads the (title id, body id) pair for the index. The body is wrapped to width 100 into
     * levelFont, which the draw phase hands to drawWrappedLines.
     */
    private static void loadLevelTitle(int index) {
        titleIndex = index;
        int base = titleIndex * 2;
        int valueA = edgeLinkB[base + 0];
        int valueB = edgeLinkB[base + 1];
        setTitle(ScreenFlusher.getText(valueA).toUpperCase());
        text24 = ScreenFlusher.getText(valueB).toUpperCase();
        shorts3 = fonts[2].wrapText(text24, 100);
    }

    private static void updateLevelSelect2(int phase) throws Exception {
        if (phase == 0) {
            setupScreen(0, 22, 20);
            loadLevelTitle(0);
            setMessages(2, -1);
            openSelector(0, edgeLinkB.length / 2);
            enableList(true);
            needsRedraw = true;
        }
        if (phase == 1) {
            handleOptionInput(ScreenFlusher.frameDelta, true, 3);
            int key;
            updatePanel(key = ScreenFlusher.readKey());
            if (key == 3 || key == 10) {
                if (titleIndex > 0) {
                    loadLevelTitle(titleIndex - 1);
                } else {
                    loadLevelTitle(edgeLinkB.length / 2 - 1);
                }
                needsRedraw = true;
            } else if (key == 4 || key == 12) {
                // Navigation wraps both ways: previous from the first entry goes to the last, and
                // next from the last goes back to 0. edgeLinkB stores two text ids per entry, so
                // the entry count is length / 2.
                if (titleIndex + 1 < edgeLinkB.length / 2) {
                    loadLevelTitle(titleIndex + 1);
                } else {
                    loadLevelTitle(0);
                }
                needsRedraw = true;
            } else if (key == 19) {
                setPendingIndex(16);
            }
        }
        boolean ready;
        if (phase == 2 && (ready = needsRedraw | ScreenFlusher.fullRepaint)) {
            int left = 0;
            int offsetY = 0 + sprites[119].getFrameBoundsHeight(0);
            drawBackground();
            sprites[3].drawGlyph(ScreenFlusher.graphics, 0, 0, offsetY, 0);
            sprites[119].drawGlyph(ScreenFlusher.graphics, 2, 0, 286, 0);
            short firstLine = shorts3[0];
            offsetY += 114;
            fonts[2].drawWrapped(ScreenFlusher.graphics, text24, shorts3, 120, offsetY, 0, firstLine, 3);
            // The counter is shown one-based, for example "1/4" on the first of four entries.
            fonts[2].drawString(ScreenFlusher.graphics, "" + (titleIndex + 1) + "/" + (edgeLinkB.length / 2), 120, 264, 3);
            drawSelectorArrows(48, 164);
        }
    }

    /**
     * levelIndexTable maps the current track to an offset into eventTable, and the value two slots
     * after that offset becomes comboCount2.
     */
    private static void updateTargetIndex() {
        int entry = levelIndexTable[selectorIndex];
        inputValue = eventTable[entry + 2];
    }

    /**
     * Defaults for the result form: comboCount2 from eventTable[2], the first cell selected and a
     * round value of 25.
     */
    private static void resetMenuState() {
        inputValue = eventTable[2];
        inputText = ScreenFlusher.getText(96);
        sliderValue = 0;
        value110 = 25;
    }

    private static boolean tickFadeTimer(int step) {
        // columnCount is 0 before the fade starts, 1 while it grows and 2 once the grid is shown.
        // The first call sizes the box for 3 columns and 4 rows, with 4-pixel gaps on every side:
        // 3 cells plus 4 gaps gives 3w + 16, and 4 rows plus 5 gaps gives 4h + 20.
        if (columnCount == 0) {
            value114 = 3 * sprites[106].getFrameBoundsWidth(sliderValue) + 16;
            fadeBarHeight = 4 * sprites[106].getFrameBoundsHeight(sliderValue) + 20;
            fadeTimer = cellCount2;
            columnCount = 1;
        }
        fadeTimer -= step;
        // Returns true once the countdown is done, clamping to 0 so drawFadeBar never sees a
        // negative elapsed overshoot.
        if (fadeTimer <= 0) {
            fadeTimer = 0;
            return true;
        }
        return false;
    }

    private static void drawFadeBar() {
        if (columnCount == 0) {
            return;
        }
        int elapsed;
        // The bar grows linearly as fadeTimer counts down from cellCount2 to 0. Multiplying before
        // dividing keeps integer precision: with cellCount2 10, fadeTimer 4 and coinCount2 100,
        // width is 6 * 100 / 10 = 60. cellCount2 must be non-zero.
        int width = (elapsed = cellCount2 - fadeTimer) * value114 / cellCount2;
        int height = elapsed * fadeBarHeight / cellCount2;
        // Shift binds more loosely than minus, so this is (screenWidth - width) / 2, which centres
        // the bar horizontally. The next line centres it vertically the same way.
        int left = ScreenFlusher.screenWidth() - width >> 1;
        int y = ScreenFlusher.screenHeight() - height >> 1;
        ScreenFlusher.setColor(0);
        ScreenFlusher.drawRect(left - 1, y - 1, width + 1, height + 1);
        ScreenFlusher.setColor(14695477);
        ScreenFlusher.fillRect(left, y, width, height);
        // The cells are drawn only on the frame the bar reaches full width. fadeTimer is clamped
        // to 0, so width lands exactly on coinCount2. Setting columnCount to 2 records that the
        // grid has opened.
        if (width == value114) {
            int cellWidth = sprites[106].getFrameBoundsWidth(0);
            int cellHeight = sprites[106].getFrameBoundsHeight(0);
            int cellX = left + 4;
            y += 4;
            // 11 cells laid out in rows of three
            for (int index = 0; index < 11; index++) {
                sprites[106].drawGlyph(ScreenFlusher.graphics, index, cellX, y, 0);
                if (index == sliderValue) {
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
            columnCount = 2;
        }
    }

    /**
     * bonusCount3 indexes 11 cells (0 to 10) in a grid three columns wide. Each branch moves only
     * if the target stays in that grid, and the method returns true only when the cursor moved.
     */
    private static boolean moveMenuCursor(int key) {
        if (key == 3 || key == 10) {
            if (sliderValue % 3 > 0) {
                sliderValue--;
                return true;
            }
        } else if (key == 4 || key == 12) {
            // Stops at the last column and at cell 10, which sits in column 1 of the short last
            // row.
            if (sliderValue % 3 < 2 && sliderValue < 10) {
                sliderValue++;
                return true;
            }
        } else if (key == 1 || key == 8) {
            if (sliderValue >= 3) {
                sliderValue -= 3;
                return true;
            }
        } else if ((key == 2 || key == 14) && sliderValue < 8) {
            sliderValue += 3;
            return true;
        }
        return false;
    }

    private static void drawEntries() {
        if (needsRedraw | ScreenFlusher.fullRepaint) {
            PngSpriteFont font = fonts[2];
            // cursorFields maps the selection to the field being edited: 1 is the text line, 2 the
            // frame picker with arrows, 3 the round number and 4 the cell grid.
            int fieldKind = cursorFrameTable[selectedIndex];
            int left = 0;
            int top = 0;
            drawBackground();
            sprites[119].getFrameBoundsHeight(0);
            sprites[104].drawGlyph(ScreenFlusher.graphics, 0, 120, 186, 0);
            int labelX = value75 == 0 ? 230 : 231;
            font.drawString(ScreenFlusher.graphics, ScreenFlusher.getText(126), labelX, 75, 20);
            if (!isResultsMode && fieldKind != 2) {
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
                controlsPanel.setPosition(67, animY);
                leftSprite.setPosition(67, animY);
                controlsPanel.draw();
                leftSprite.draw();
            }
            sprites[105].drawGlyph(ScreenFlusher.graphics, inputValue, 121, 77, 0);
            int x = 76;
            int y = 158;
            String label = ScreenFlusher.getText(88);
            font.drawString(ScreenFlusher.graphics, label, 76, 158, 20);
            // While a field is being edited its stored value is hidden and drawInputText draws the
            // edit in its place.
            if (fieldKind != 1 || !isResultsMode) {
                font.drawString(ScreenFlusher.graphics, inputText, 220, 158, 24);
            }
            y += 20;
            font.drawString(ScreenFlusher.graphics, ScreenFlusher.getText(89), 76, 178, 20);
            y += 20;
            sprites[106].drawGlyph(ScreenFlusher.graphics, sliderValue, 220 - sprites[106].getFrameBoundsWidth(sliderValue), 174, 0);
            font.drawString(ScreenFlusher.graphics, ScreenFlusher.getText(90), 76, 198, 20);
            if (fieldKind != 3 || !isResultsMode) {
                font.drawString(ScreenFlusher.graphics, "" + value110, 220, 198, 24);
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
                    if (isResultsMode) {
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
                    if (isResultsMode) {
                        drawInputText(220, 198, 24);
                    }
                    break;
                case 4:
                    x = 220 - sprites[106].getFrameBoundsWidth(sliderValue);
                    y = 174;
                    width = sprites[106].getFrameBoundsWidth(sliderValue);
                    height = sprites[106].getFrameBoundsHeight(sliderValue);
                    drawFadeBar();
                    break;
                default:
                    break;
            }
            // The highlight box is drawn only while editing and before the cell grid has started
            // opening.
            if (columnCount == 0 && isResultsMode) {
                ScreenFlusher.setColor(255);
                ScreenFlusher.drawRect(x - 1, y - 2, width + 1, height + 3);
            }
            drawTicker(ScreenFlusher.screenWidth(), 291);
            needsRedraw = true;
        }
    }

    /**
     * Soft key labels follow the edit state and the kind of the selected field, using the same
     * cursorFields mapping as the result screen.
     */
    private static void drawPromptMessage() {
        if (isResultsMode) {
            if (cursorFrameTable[selectedIndex] == 4) {
                startTicker(97);
            } else {
                startTicker(93);
            }
        } else if (cursorFrameTable[selectedIndex] == 2) {
            startTicker(92);
        } else {
            startTicker(91);
        }
    }

    /**
     * Drops the result screen's text and sprite references so they are not kept after leaving it.
     */
    private static void clearMenuRefs() {
        inputText = null;
        leftSprite = null;
        controlsPanel = null;
    }
}
