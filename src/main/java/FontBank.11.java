public final class FontBank extends ScreenFlusher implements Renderable {
    static int gameMode;
    static int optionState;
    static boolean active;
    static int frameCount;
    static int menuOffset;
    static int menuRow;
    static int menuColumn;
    static int[] itemIds;
    static int cursor3;
    static int menuTop;
    static int menuLeft;
    static final int[] cursorLayout;
    static final int[] layoutOffsets;
    static int[] flagTable;
    static int optionCursor;
    static boolean muted;
    public static final int[] sharedTable;
    static int[] cursorLimits;
    static int[] slotValues;
    static String titleText;
    static boolean keyHeld;
    static int screenTop;
    static int screenLeft;
    static final int itemLimit;
    static int scrollX;
    static int scrollY;
    static int slotCount;
    static int spacing;
    static int comboCount;
    static final int[] bannerItems;
    static final int[] modeTable2;
    static boolean repeatHeld;
    static int tickCount;
    static int currentTrack;
    static int startIndex;
    static int pageIndex;
    static int pageCount;
    static final int pageSize;
    static int listStart;
    static int listEnd;
    static int listCursor;
    static int animFrame;
    static int[] bonusIds;
    static int animTimer;
    static int animDelay;
    static int animStep;
    static int[] optionCounts;
    static int effectX;
    static int effectY;
    static String headerText;
    static final int[] eventTable;
    static final int[] levelIndexTable;
    static int categoryLevel;
    static int categoryCount;
    static int[] availableItems;
    static int availableCount;
    static String hintText;
    static String softKeyText;
    static final int[] unlockTable;
    static int pendingState;
    static final int[] bestTable;
    static int markedFlags;
    static String statusText;
    static PngSpriteFont frameOverlay;
    static int bonusIndex3;
    static int actionCountdown;
    static Cursor cursor;
    static boolean autoPlayEnabled;
    static int bannerY;
    static String errorMessage;
    static final int[] altMenuIds;
    static final int[] edgeLinkB;
    static int titleIndex;
    static String labelD;
    static short[] levelFont;
    static final int[] cursorFields;
    static int comboCount2;
    static String inputText;
    static int bonusCount3;
    static int bonusRound;
    static boolean isResultsMode;
    static Cursor leftSprite;
    static Cursor controlsPanel;
    static int columnCount;
    static int fadeTimer;
    static int coinCount2;
    static int fadeBarHeight;
    static final int cellCount2;
    static int unlockCount;
    static int bonusTotal;
    static int laneIndex;
    static int laneStart;
    public static StringBuffer textBuffer;
    static boolean listDirty;
    static int kills;
    static int noValue;
    static int lineSpacing;
    static int saveTurbo;
    static int levelNum;
    static int cycleNum;
    static int prevState;
    static int difficultyLevel;
    static int comboTimer2;
    static int bonusC;
    static int bonusB;
    static int bonusA;
    static int bonusCountA;
    static int branchKind;
    static int finalScore;
    static boolean scoreShown;
    static boolean stepShown;
    static boolean levelShown;
    static boolean cycleShown;
    static boolean powerShown;
    static PngSpriteFont[] sprites;
    static PngSpriteFont[] sprites2;
    static boolean needsRedraw;
    static boolean soundOn;
    static boolean playerWon;
    static int resultVariant;
    /** Key sequence that unlocks the cheat keys on the game screen. */
    static final int[] cheatKeys;
    static int keyRepeatCount;

    /**
     * Each screen handler is called with a phase: 0 on entry, 1 every frame for input, 2 to draw,
     * 3 on exit. Phase 2 paints only when needsRedraw or a full repaint is requested.
     */
    private static void updateStartScreen(int phase) throws Exception {
        if (phase == 0) {
            setupScreen(0, 166, 168);
            recordResult(playerWon, prevState);
            cursor3 = 0;
            resetCounters();
            setItemCount(4, 3, getOptionCount());
            resetOverlay();
            setStartPhase(0);
            setSoftKeys(370);
            checkUnlock();
            needsRedraw = true;
        }
        if (phase == 3) {
            resetOverlay();
            statusText = null;
        }
        if (phase == 1) {
            drawButtons(0, 7);
            tickMenu(ScreenFlusher.frameDelta, false, 7);
            scrollText(0);
            int key;
            if (!isKeyActive(key = ScreenFlusher.readKey())) {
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
                        if (moveCursor(key)) {
                            setStartPhase(1);
                        }
                    } else if (key == 18 || key == 5 || key == 11) {
                        if (isOptionEnabled()) {
                            confirmStart();
                            setStartPhase(2);
                            needsRedraw = true;
                        } else if (moveCursor(4)) {
                            setStartPhase(1);
                        }
                    } else if (key == 19) {
                        setPendingIndex(19);
                    }
                    break;
                case 1:
                    cursor3 = comboCount;
                    setStartPhase(0);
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
                            pickRandomFrom(bonusIds);
                            showEffect(8);
                            int sound;
                            if (resultVariant == 1) {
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
            sprites[2].setPalette(1);
            int offsetY = 0 + sprites2[119].measureHeight(0);
            sprites2[3].drawFrameAt(ScreenFlusher.graphics, 0, 0, offsetY, 0);
            sprites2[142].drawFrameAt(ScreenFlusher.graphics, 0, 0, offsetY, 0);
            if (frameOverlay != null) {
                frameOverlay.drawFrameAt(ScreenFlusher.graphics, 0, 86, 129, 0);
            }
            sprites2[142].drawFrameAt(ScreenFlusher.graphics, 1, 0, offsetY, 0);
            sprites[2].drawText(ScreenFlusher.graphics, statusText, 120, 107, 3);
            drawDualButtons(47, 160);
            sprites2[119].drawFrameAt(ScreenFlusher.graphics, 2, 0, 286, 0);
            sprites[2].setPalette(0);
            drawFooter();
            drawSeparators(290);
        }
    }

    /**
     * Rebuilds the first item's text only when the index changes, unless flag forces it.
     * modeTable2 holds pairs of (kind, text id) per index. The kind chooses which live count is
     * appended after the text; unlisted kinds show the text alone.
     */
    private static void setStatusLine(int index, boolean flag) {
        if (bannerY == index && !flag) {
            return;
        }
        bannerY = index;
        int base = index * 2;
        int value = modeTable2[base + 1];
        int kind = modeTable2[base + 0];
        String text = ScreenFlusher.getText(value);
        switch (kind) {
            case 0:
                text = text + " " + getPendingCount();
                break;
            case 1:
                text = text + " " + getListSize();
                break;
            case 2:
                // formatDigits writes into the shared textBuffer, which is read back on the next
                // line. Nothing may reuse textBuffer in between.
                formatDigits(getStep() + 1, getLevel() + 1, getCycle());
                text = text + " " + textBuffer.toString();
                break;
            case 4:
                text = text + " " + getBestValue();
                break;
            case 5:
                text = text + " " + countUnlocked();
                break;
            case 6:
                text = text + " " + getAvailableCount();
                break;
            default:
                break;
        }
        setFirstItemText(text);
    }

    private static void updateGameScreen(int phase) throws Exception {
        if (phase == 0) {
            drawBanner(-1, 70, bannerItems);
            int itemId = itemIds[8];
            setMessages(2, 0);
            setHighlight(itemId);
            startMenu(itemId, modeTable2, 121, 8, -1);
            updateSlotStates();
            prepareScreen();
            cursor = new Cursor(sprites2[100], 0, 0);
            cursor.setAnimation(0, -1);
            // The slot lookup decides whether the screen starts inactive with autoPlayEnabled off,
            // or with autoPlayEnabled on. It also sets slot 0 to state 2 when entries are pending.
            if (findItem(0, slotValues, noValue)) {
                setActive(false);
                autoPlayEnabled = false;
            } else {
                if (getPendingCount() > 0) {
                    setSlotState(0, 2);
                }
                autoPlayEnabled = true;
            }
            if (getSlotState(0) != 7) {
                clearSlot(0);
                selectEntry(0, 7, true);
            }
            setSpacing(lineSpacing);
            refreshList();
            setStatusLine(cursor3, true);
            needsRedraw = true;
            errorMessage = null;
        }
        if (phase == 3) {
            // Saves the game menu selection into itemIds[8], which phase 0 reads back so the
            // cursor survives leaving and re-entering this screen.
            itemIds[8] = cursor3;
            cursor = null;
            errorMessage = null;
        }
        if (phase == 1) {
            drawButtons(0, 7);
            int key = ScreenFlusher.readKey();
            int repeat = pollRepeat(ScreenFlusher.frameDelta);
            if (handleScroll(key, ScreenFlusher.frameDelta)) {
                needsRedraw = true;
                setStatusLine(cursor3, false);
                setHighlight(cursor3);
            }
            if (autoPlayEnabled) {
                scrollText(0);
            }
            musicOn(repeat);
            if (!isKeyActive(key)) {
                tickMenu(ScreenFlusher.frameDelta, false, 4);
                // While idle with autoPlayEnabled off, reaching item 369 switches everything on at
                // once: slot state, active flag, flag 1 and state 2. autoPlayEnabled then guards
                // against doing this again.
                if (isCurrentItem(369) && !autoPlayEnabled) {
                    setSlotState(0, 2);
                    setActive(true);
                    markFlag(1);
                    setState(2);
                    autoPlayEnabled = true;
                }
                needsRedraw = true;
                return;
            }
            tickMenu(ScreenFlusher.frameDelta, false, 7);
            cursor.update(ScreenFlusher.frameDelta);
            int key2 = ScreenFlusher.readKey();
            // once the whole cheat sequence was entered, the next key picks a cheat
            if (keyRepeatCount >= cheatKeys.length) {
                switch (key2) {
                    case 7:
                        playerWon = true;
                        finalScore = branchKind;
                        // The kills override on a win applies only at difficulty level 2.
                        if (difficultyLevel == 2) {
                            kills = 2;
                        }
                        advanceTurn(true);
                        formatDigits(saveTurbo + 1, levelNum + 1, cycleNum);
                        errorMessage = "Cheat: Win - Date: " + textBuffer.toString();
                        keyRepeatCount = 0;
                        needsRedraw = true;
                        return;
                    case 8:
                        playerWon = false;
                        finalScore = branchKind;
                        advanceTurn(false);
                        formatDigits(saveTurbo + 1, levelNum + 1, cycleNum);
                        errorMessage = "Cheat: Loose - Date: " + textBuffer.toString();
                        keyRepeatCount = 0;
                        needsRedraw = true;
                        return;
                    case 9:
                        comboTimer2 = 10;
                        difficultyLevel = 4;
                        drawPhase();
                        keyRepeatCount = 0;
                        needsRedraw = true;
                        return;
                    case 10:
                        bonusCountA++;
                        comboTimer2 = 10;
                        difficultyLevel = 4;
                        keyRepeatCount = 0;
                        needsRedraw = true;
                        return;
                    case 11:
                        bonusB++;
                        comboTimer2 = 10;
                        difficultyLevel = 4;
                        keyRepeatCount = 0;
                        needsRedraw = true;
                        return;
                    case 12:
                        bonusC++;
                        comboTimer2 = 10;
                        difficultyLevel = 4;
                        keyRepeatCount = 0;
                        needsRedraw = true;
                        return;
                    case 13:
                        bonusA++;
                        comboTimer2 = 10;
                        difficultyLevel = 4;
                        keyRepeatCount = 0;
                        needsRedraw = true;
                        return;
                    default:
                        if (key2 != -1) {
                            keyRepeatCount = 0;
                        }
                        break;
                }
            } else if (ScreenFlusher.isKeyPressed(cheatKeys[keyRepeatCount])) {
                keyRepeatCount++;
            } else if (ScreenFlusher.readKey() != -1) {
                keyRepeatCount = 0;
            }
            if (getPendingCount() > 0) {
                needsRedraw = true;
            }
            if (key == 18 || key == 5 || key == 11) {
                switch (getSelectedAction()) {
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
                int offsetY = 0 + sprites2[119].measureHeight(3);
                sprites2[4].drawFrameAt(ScreenFlusher.graphics, 0, 0, offsetY, 0);
                sprites2[119].drawFrameAt(ScreenFlusher.graphics, 2, 0, 286, 0);
                // cursorLayout holds 5 ints per menu index: frame, x and y for sprite 121, then
                // the cursor's x and y. Index 2 reads entries 10 to 14.
                int base = cursor3 * 5;
                sprites2[121].drawFrameAt(ScreenFlusher.graphics, cursorLayout[base + 0], cursorLayout[base + 1], cursorLayout[base + 2], 0);
                cursor.setPosition(cursorLayout[base + 3], cursorLayout[base + 4]);
                cursor.draw();
                drawScoreLines();
                drawMenu(49, ready);
                drawFooter();
                if (autoPlayEnabled) {
                    drawSeparators(290);
                }
            }
            // The cheat message is drawn on every draw phase, even when nothing else repaints,
            // until phase 0 or 3 clears it.
            if (errorMessage != null) {
                sprites[2].drawText(ScreenFlusher.graphics, errorMessage, 237, 6, 24);
            }
        }
    }

    private static void drawScoreLines() {
        PngSpriteFont font = sprites[2];
        String label = ScreenFlusher.getText(281);
        // sprites[2] is a shared font, so each palette change for a value is undone before drawing
        // its label.
        font.setPalette(2);
        font.drawText(ScreenFlusher.graphics, "" + getPower(), 237, 22, 24);
        font.setPalette(0);
        font.drawText(ScreenFlusher.graphics, label, 230 - PngSpriteFont.getTextMaxWidth(), 22, 24);
        String label2 = ScreenFlusher.getText(85);
        font.setPalette(2);
        appendNumberLine(getScore(), false);
        font.drawText(ScreenFlusher.graphics, textBuffer.toString(), 237, 34, 24);
        font.setPalette(0);
        font.drawText(ScreenFlusher.graphics, label2, 230 - PngSpriteFont.getTextMaxWidth(), 34, 24);
    }

    private static void drawBoardScreen() {
        int left = 0;
        int offsetY = 0 + sprites2[119].measureHeight(0);
        drawBackground();
        sprites2[3].drawFrameAt(ScreenFlusher.graphics, 0, 0, offsetY, 0);
        sprites2[119].drawFrameAt(ScreenFlusher.graphics, 2, 0, 286, 0);
        drawBonusLabel(36, 140);
    }

    private static void updateOptionsScreen(int phase) throws Exception {
        if (phase == 0) {
            setupScreen(0, 19, 20);
            setOptions(altMenuIds);
            // The saved option cursor is restored only when entering from modes 7 or 6. Phase 3
            // always stores it back into itemIds[1].
            if (gameMode == 7 || gameMode == 6) {
                optionCursor = itemIds[1];
            }
            setMessages(2, 0);
            needsRedraw = true;
        }
        if (phase == 3) {
            itemIds[1] = optionCursor;
            applyOptions();
        }
        if (phase == 1) {
            tickList(ScreenFlusher.frameDelta, true, 3);
            int key;
            if ((key = ScreenFlusher.readKey()) == 18 || key == 5 || key == 11) {
                // The top four bits of a flagTable entry are masked off, so only the low 28 bits
                // identify the option kind being compared.
                if ((flagTable[optionCursor] & 0xfffffff) == 15) {
                    // applyMute runs while the state is still muted, before the toggle below flips
                    // it.
                    if (isMuted()) {
                        applyMute();
                    }
                    setMuted(!isMuted());
                    needsRedraw = true;
                } else if ((flagTable[optionCursor] & 0xfffffff) == 16) {
                    soundOn = !soundOn;
                    needsRedraw = true;
                } else if ((flagTable[optionCursor] & 0xfffffff) == 18) {
                    setPendingIndex(6);
                } else if ((flagTable[optionCursor] & 0xfffffff) == 17) {
                    setPendingIndex(7);
                }
                // After any confirm, muted state re-selects entry 1 with 20, whichever option was
                // chosen.
                if (isMuted()) {
                    selectEntry(1, 20, false);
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
        labelD = ScreenFlusher.getText(valueB).toUpperCase();
        levelFont = sprites[2].wrapText(labelD, 100);
    }

    private static void updateLevelSelect2(int phase) throws Exception {
        if (phase == 0) {
            setupScreen(0, 22, 20);
            loadLevelTitle(0);
            setMessages(2, -1);
            setMenuIndex(0, edgeLinkB.length / 2);
            enableList(true);
            needsRedraw = true;
        }
        if (phase == 1) {
            tickList(ScreenFlusher.frameDelta, true, 3);
            int key;
            handleAction(key = ScreenFlusher.readKey());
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
            int offsetY = 0 + sprites2[119].measureHeight(0);
            drawBackground();
            sprites2[3].drawFrameAt(ScreenFlusher.graphics, 0, 0, offsetY, 0);
            sprites2[119].drawFrameAt(ScreenFlusher.graphics, 2, 0, 286, 0);
            short firstLine = levelFont[0];
            offsetY += 114;
            sprites[2].drawWrappedLines(ScreenFlusher.graphics, labelD, levelFont, 120, offsetY, 0, firstLine, 3);
            // The counter is shown one-based, for example "1/4" on the first of four entries.
            sprites[2].drawText(ScreenFlusher.graphics, "" + (titleIndex + 1) + "/" + (edgeLinkB.length / 2), 120, 264, 3);
            drawNavArrows(48, 164);
        }
    }

    /**
     * levelIndexTable maps the current track to an offset into eventTable, and the value two slots
     * after that offset becomes comboCount2.
     */
    private static void updateTargetIndex() {
        int entry = levelIndexTable[currentTrack];
        comboCount2 = eventTable[entry + 2];
    }

    /**
     * Defaults for the result form: comboCount2 from eventTable[2], the first cell selected and a
     * round value of 25.
     */
    private static void resetMenuState() {
        comboCount2 = eventTable[2];
        inputText = ScreenFlusher.getText(96);
        bonusCount3 = 0;
        bonusRound = 25;
    }

    private static boolean tickFadeTimer(int step) {
        // columnCount is 0 before the fade starts, 1 while it grows and 2 once the grid is shown.
        // The first call sizes the box for 3 columns and 4 rows, with 4-pixel gaps on every side:
        // 3 cells plus 4 gaps gives 3w + 16, and 4 rows plus 5 gaps gives 4h + 20.
        if (columnCount == 0) {
            coinCount2 = 3 * sprites2[106].measureWidth(bonusCount3) + 16;
            fadeBarHeight = 4 * sprites2[106].measureHeight(bonusCount3) + 20;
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
        int width = (elapsed = cellCount2 - fadeTimer) * coinCount2 / cellCount2;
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
        if (width == coinCount2) {
            int cellWidth = sprites2[106].measureWidth(0);
            int cellHeight = sprites2[106].measureHeight(0);
            int cellX = left + 4;
            y += 4;
            // 11 cells laid out in rows of three
            for (int index = 0; index < 11; index++) {
                sprites2[106].drawFrameAt(ScreenFlusher.graphics, index, cellX, y, 0);
                if (index == bonusCount3) {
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
            if (bonusCount3 % 3 > 0) {
                bonusCount3--;
                return true;
            }
        } else if (key == 4 || key == 12) {
            // Stops at the last column and at cell 10, which sits in column 1 of the short last
            // row.
            if (bonusCount3 % 3 < 2 && bonusCount3 < 10) {
                bonusCount3++;
                return true;
            }
        } else if (key == 1 || key == 8) {
            if (bonusCount3 >= 3) {
                bonusCount3 -= 3;
                return true;
            }
        } else if ((key == 2 || key == 14) && bonusCount3 < 8) {
            bonusCount3 += 3;
            return true;
        }
        return false;
    }

    private static void drawResultScreen() {
        if (needsRedraw | ScreenFlusher.fullRepaint) {
            PngSpriteFont font = sprites[2];
            // cursorFields maps the selection to the field being edited: 1 is the text line, 2 the
            // frame picker with arrows, 3 the round number and 4 the cell grid.
            int fieldKind = cursorFields[cursor3];
            int left = 0;
            int top = 0;
            drawBackground();
            sprites2[119].measureHeight(0);
            sprites2[104].drawFrameAt(ScreenFlusher.graphics, 0, 120, 186, 0);
            int labelX = categoryLevel == 0 ? 230 : 231;
            font.drawText(ScreenFlusher.graphics, ScreenFlusher.getText(126), labelX, 75, 20);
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
            sprites2[105].drawFrameAt(ScreenFlusher.graphics, comboCount2, 121, 77, 0);
            int x = 76;
            int y = 158;
            String label = ScreenFlusher.getText(88);
            font.drawText(ScreenFlusher.graphics, label, 76, 158, 20);
            // While a field is being edited its stored value is hidden and drawInputText draws the
            // edit in its place.
            if (fieldKind != 1 || !isResultsMode) {
                font.drawText(ScreenFlusher.graphics, inputText, 220, 158, 24);
            }
            y += 20;
            font.drawText(ScreenFlusher.graphics, ScreenFlusher.getText(89), 76, 178, 20);
            y += 20;
            sprites2[106].drawFrameAt(ScreenFlusher.graphics, bonusCount3, 220 - sprites2[106].measureWidth(bonusCount3), 174, 0);
            font.drawText(ScreenFlusher.graphics, ScreenFlusher.getText(90), 76, 198, 20);
            if (fieldKind != 3 || !isResultsMode) {
                font.drawText(ScreenFlusher.graphics, "" + bonusRound, 220, 198, 24);
            }
            sprites2[119].drawFrameAt(ScreenFlusher.graphics, 2, 0, 286, 0);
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
                    sprites2[105].measureWidth(0);
                    height = sprites2[105].measureHeight(0);
                    width = sprites2[105].measureWidth(0);
                    // Centres the arrow frame vertically against the picker frame drawn at y 77.
                    int arrowY = 77 + (sprites2[105].measureHeight(0) - sprites2[124].measureHeight(2) >> 1);
                    drawArrows(117, arrowY, 121 + width + 4, arrowY);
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
                    x = 220 - sprites2[106].measureWidth(bonusCount3);
                    y = 174;
                    width = sprites2[106].measureWidth(bonusCount3);
                    height = sprites2[106].measureHeight(bonusCount3);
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
            drawText2(ScreenFlusher.screenWidth(), 291);
            needsRedraw = true;
        }
    }

    /**
     * Soft key labels follow the edit state and the kind of the selected field, using the same
     * cursorFields mapping as the result screen.
     */
    private static void drawPromptMessage() {
        if (isResultsMode) {
            if (cursorFields[cursor3] == 4) {
                setSoftKeys(97);
            } else {
                setSoftKeys(93);
            }
        } else if (cursorFields[cursor3] == 2) {
            setSoftKeys(92);
        } else {
            setSoftKeys(91);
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
