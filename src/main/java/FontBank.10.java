import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontBank extends ScreenFlusher implements Renderable {
    static int gameMode;
    static int menuIndex;
    static boolean active;
    static int frameCount2;
    static int hintIndex;
    static int[] savedSelections;
    static int[] itemTypes;
    static int selectedIndex;
    static int scrollTop;
    static int itemCount2;
    static int listX;
    static int listY;
    static int rowSpacing;
    static int value22;
    /**
     * Used as the seven item types given to setMenuItems. They are the same values the masked
     * itemTypes are compared with below.
     */
    static final int[] TABLE_1 = {42, 40, 50, 46, 22, 347, 56};
    static final int[] boardLayoutB;
    static int[] menuItems;
    static int menuCursor;
    static int language;
    static boolean soundFlag;
    static int[] values4;
    static int value26;
    static int value27;
    static int carCount;
    static int lifeCount;
    static int[] pointList;
    static int levelIndex;
    static int pendingSlot;
    static int[] detailData;
    static int value47;
    static final int[] gridTable;
    static final int[] modeTable2;
    static int[] values10;
    static int value53;
    static boolean isPaused;
    static int value54;
    static int value55;
    static int[] values11;
    static int value56;
    static int selectorIndex;
    static int selectorCount;
    static int value59;
    static int value60;
    static final int defaultX;
    static int value63;
    static int value64;
    static int introFrames;
    static int introTick;
    static int value67;
    static int value68;
    static int[] bonusTable;
    static int value69;
    static int[] values15;
    static String loadingText;
    static int value75;
    static String text17;
    static String text18;
    static String text19;
    static int value78;
    static int value79;
    static int value80;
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
    static String errorMessage;
    static final int[] optionItems;
    static int titleIndex;
    static int inputValue;
    static int[] slotScores;
    public static StringBuffer textBuffer;
    static int[] spriteTable;
    static int[] pathIndices;
    static int pathLength;
    static boolean flagAFired;
    static boolean use24HourClock;
    static boolean padHours;
    static boolean showClockSuffix;
    static PngSpriteFont spriteFont16;
    static String playerName;
    static int reputation;
    static int stage;
    static int winsAgainstOpponent8;
    static int winsAgainstOpponent1;
    static int winsAgainstOpponent0;
    static int winsAgainstOpponent7;
    static int matchType;
    public static boolean debugEnabled;
    static int[] recordSlots;
    static String infoText;
    static boolean paused2;
    static PngSpriteFont[] fonts;
    static PngSpriteFont[] sprites;
    static Image leftImage;
    static Image rightImage;
    static boolean needsRedraw;
    static int curDir;
    static int[][] itemIds;
    static int[][] countTable;
    static int[][] itemPositions;
    static int[][] itemValues;
    static int[][] itemOffsets;
    static int[][] itemParams;
    static int[][] modeLevels;
    static int gameFlags;
    static int[] stageOrder;
    static String[] levelNames;
    static int lastSelected;
    static int[][] texturePixels;
    static boolean metric;
    static int stageMode;
    static boolean adaptiveFlag;
    static final int[] dirsA;
    static final int[] dirsB;
    static int cheatProgress;
    static boolean cheatEnabled;

    /**
     * Phase 0 sets up, 1 handles input, 2 paints and 3 releases. Option types 4 and 5 toggle sound
     * and optionFlag.
     */
    private static void handleMenuState(int arg0) throws Exception {
        if (arg0 == 0) {
            setHeaderItems(2, flagTable);
            setMessages(21, 20);
            needsRedraw = true;
        }

        if (arg0 == 3)
            releaseScreen();

        if (arg0 == 1) {
            boolean keyPressed = updateCursor();
            if (!keyPressed) {
                needsRedraw = true;
                return;
            }

            int key = ScreenFlusher.readKey();
            if (key == 18 || key == 5 || key == 11) {
                // The mask keeps the low 28 bits, so flag bits set above them do not change the
                // type.
                if ((menuItems[menuCursor] & 268435455) == 4) {
                    // isMuted is read before the toggle, so clearBuffers runs only on the change
                    // from muted to unmuted.
                    if (isMuted()) {
                        clearBuffers();
                    }

                    setMuted(!isMuted());
                    if (isMuted())
                        startTone(1, 20, false);

                } else if ((menuItems[menuCursor] & 268435455) == 5) {
                    metric = !metric;
                }
            } else if (key == 19)
                setPendingIndex(24);
        }

        if (arg0 == 2) {
            boolean forceRedraw = needsRedraw | ScreenFlusher.fullRepaint;
            if (forceRedraw)
                flushFrame();

            refreshScreen();
        }
    }

    /**
     * Phase 0 ends the slide, phase 1 starts the incoming image one screen width to the left, and
     * phase 2 starts it one screen width to the right. The other phases leave bestScore2 and
     * rankPosition as they are but still store arg0 in rankTarget.
     */
    private static void setPhase(int arg0) {
        switch (arg0) {
        case 0:
            bestScore2 = 0;
            resetScroll(true);
            break;
        case 1:
            bestScore2 = -ScreenFlusher.screenWidth();
            rankPosition = 325;
            break;
        case 2:
            bestScore2 = ScreenFlusher.screenWidth();
            rankPosition = 325;
            break;
        }
        rankTarget = arg0;
    }

    /**
     * Returns true only when no slide is running. The frame that finishes a slide still returns
     * false, so moves are accepted from the next frame on. arg0 is the elapsed frame time taken
     * off the 325 budget. rankPosition can go below zero, and the <= 0 tests absorb that.
     */
    private static boolean updateSlide(int arg0) {
        if (rankTarget == 0)
            return true;

        rankPosition -= arg0;
        switch (rankTarget) {
        case 1:
            // The offset grows from -W to 0 as rankPosition falls from 325. With W = 240 and
            // rankPosition = 162: -240 + 240 * 163 / 325 = -120.
            bestScore2 = -ScreenFlusher.screenWidth() + ScreenFlusher.screenWidth() * (325 - rankPosition) / 325;
            if (rankPosition <= 0) {
                bestScore2 = ScreenFlusher.screenWidth();
                setPhase(0);
            }
            break;
        case 2:
            // The offset shrinks from W to 0. With W = 240 and rankPosition = 162: 240 * 162 / 325
            // = 119.
            bestScore2 = (ScreenFlusher.screenWidth() * rankPosition) / 325;
            if (rankPosition <= 0) {
                bestScore2 = 0;
                setPhase(0);
            }
            break;
        }

        return false;
    }

    /**
     * arg0 must be a valid listTable index. If no entry has fired, the result is 0.
     */
    private static int findLinkAltB(int arg0) {
        int offset = listTable[arg0];
        int flags = boardLayoutB[offset + 4];
        if (hasBitB(flags))
            return arg0;

        // falls back to the last entry whose flag has fired
        int lastValid = 0;
        int result = 0;
        for (int i = 0; i < listTable.length; i++) {
            int off = listTable[i];
            int f = boardLayoutB[off + 4];
            if (hasBitB(f))
                result = lastValid;
            lastValid++;
        }

        return result;
    }

    private static void initAvailableItems() {
        // Each listTable2 row is 5 ints: +0 text id, +1 image sprite index, +2 title frame, +3
        // footer id, +4 flag. The length must be a multiple of 5, or reading +4 on the last
        // partial row throws. The temp array has room for every row.
        int[] temp = new int[boardLayoutB.length / 5];
        int count = 0;
        for (int i = 0; i < boardLayoutB.length; i += 5) {
            int cat = boardLayoutB[i + 1];
            int flg = boardLayoutB[i + 4];
            // Rows whose image is -1, or whose flag is 4 or -1, are dropped. listTable keeps row
            // start offsets (multiples of 5), not row numbers.
            if (cat != -1 && flg != 4 && flg != -1)
                temp[count++] = i;
        }

        listTable = new int[count];
        for (int i = 0; i < count; i++)
            listTable[i] = temp[i];
    }

    private static void runScrollScreen(int arg0) throws Exception {
        if (arg0 == 0) {
            int pos = savedSelections[4];
            // Must run before findLinkAltB, which reads the listTable built here. The lookups
            // below need at least one row kept.
            initAvailableItems();
            int startIndex = findLinkAltB(pos);

            openSelector(startIndex, listTable.length);
            resetScroll(true);
            setPhase(0);
            setMessages(2, 0);

            int offset = listTable[selectorIndex];
            openDialog(3, 42, boardLayoutB[offset + 0]);
            setItemTextId(boardLayoutB[offset + 0]);
            initOptions();
            startTicker(boardLayoutB[offset + 3]);

            leftImage = createSolidImage(ScreenFlusher.screenWidth(), 6, 0x34000000);
            rightImage = createSolidImage(ScreenFlusher.screenWidth(), 30, 0x34FFFFFF);
            needsRedraw = true;
        }
        if (arg0 == 3) {
            // The stored track is kept only for a fired row, so re-entry starts on a selectable
            // row or falls back through findLinkAltB.
            int offset = listTable[selectorIndex];
            int flg = boardLayoutB[offset + 4];
            if (hasBitB(flg))
                savedSelections[4] = selectorIndex;

            // listTable and both images exist only between phases 0 and 3. Phases 1 and 2 need a
            // fresh phase 0 after this.
            leftImage = rightImage = null;
            listTable = null;
        }
        if (arg0 == 1) {
            int key = ScreenFlusher.readKey();
            scrollTicker(0);

            if (!handleKey(key)) {
                handleMenuInput(ScreenFlusher.frameDelta, false, 4);
                needsRedraw = true;
            } else {
                handleMenuInput(ScreenFlusher.frameDelta, false, 5);
                if (key == 18 || key == 5 || key == 11) {
                    int offset = listTable[selectorIndex];
                    // curDir takes the row flag even when the selection is refused. runMenuScreen
                    // later passes it to applyChoice.
                    curDir = boardLayoutB[offset + 4];
                    if (!hasBitB(curDir)) {
                        showAlert(165);
                        return;
                    }
                    setPendingIndex(21);
                } else if (key == 19) {
                    setPendingIndex(16);
                }

                // still sliding
                if (!updateSlide(ScreenFlusher.frameDelta))
                    return;

                // The track before the move is needed both for the slide direction and as
                // previousTrack, which draws the outgoing image under the sliding one.
                int temp = selectorIndex;
                if (handleSelectorKey(key)) {
                    needsRedraw = true;

                    int offset = listTable[selectorIndex];
                    {
                        // update info
                        {
                            String s = ScreenFlusher.getText(boardLayoutB[offset + 0]);
                            showMessage(s);
                            startTicker(boardLayoutB[offset + 3]);
                        }

                        // slide direction depends on the old and new position
                        {
                            previousTrack = temp;
                            // With n entries, phase 1 (new image enters from the left) is chosen
                            // for a backward step and for the wrap from the first entry to the
                            // last. Phase 2 is chosen for a forward step and for the wrap from the
                            // last entry to the first. With five entries, 0→4 gives phase 1 and
                            // 4→0 gives phase 2. With two entries, 0→1 gives phase 2 and 1→0 gives
                            // phase 1.
                            if ((temp == 0 && selectorIndex != 1 || temp >= selectorIndex)
                                    && (selectorIndex != 0 || temp == 1 || temp <= selectorIndex))
                                setPhase(1);
                            else
                                setPhase(2);
                        }
                    }
                }
            }
        }

        if (arg0 == 2) {
            boolean forceRedraw = needsRedraw | ScreenFlusher.fullRepaint;
            if (forceRedraw) {
                int offset = listTable[selectorIndex];
                // The row flag also serves as the row index into scoreTable, countTable and the
                // other per-flag tables.
                int pos = boardLayoutB[offset + 4];

                redrawAll();

                int top = 0;
                top += sprites[119].getFrameBoundsHeight(0);
                sprites[3].drawGlyph(ScreenFlusher.graphics, 0, 0, top, 0);

                ScreenFlusher.setColor(0xff0000);
                ScreenFlusher.drawLine(0, 79, ScreenFlusher.screenWidth(), 79);

                int imgID = boardLayoutB[offset + 1];
                switch (rankTarget) {
                case 0:
                    sprites[imgID].drawGlyph(ScreenFlusher.graphics, 0, 0, 80, 0);
                    break;
                case 1:
                case 2:
                    // During a slide the old image stays fixed at x 0, and the new one is drawn
                    // over it at offset bestScore2.
                    int offset2 = listTable[previousTrack];

                    int imgID2 = boardLayoutB[offset2 + 1];
                    sprites[imgID2].drawGlyph(ScreenFlusher.graphics, 0, 0, 80, 0);
                    sprites[imgID].drawGlyph(ScreenFlusher.graphics, 0, 0 + bestScore2, 80, 0);
                    break;
                }

                int y = 80;
                y += sprites[imgID].getFrameBoundsHeight(0);
                ScreenFlusher.drawLine(0, y, ScreenFlusher.screenWidth(), y);
                ScreenFlusher.drawImage(leftImage, 0, y + 1, 20);

                // text info
                String s = ScreenFlusher.getText(236) + " " + ScreenFlusher.getText(itemIds[pos][0]);
                fonts[2].drawString(ScreenFlusher.graphics, s, 26, 224, 20);

                // A non-zero count selects the count and points layout. Otherwise the amount and
                // penalty layout is shown.
                if (countTable[pos][0] != 0) {
                    s = ScreenFlusher.getText(237) + " " + countTable[pos][0];
                    fonts[2].drawString(ScreenFlusher.graphics, s, 26, 238, 20);

                    formatValue(itemPositions[pos][0], true, true);
                    s = ScreenFlusher.getText(238) + " " + textBuffer.toString();
                    fonts[2].drawString(ScreenFlusher.graphics, s, 26, 252, 20);
                } else {
                    formatAmount(itemValues[pos][0]);
                    s = ScreenFlusher.getText(240) + " " + textBuffer.toString();
                    fonts[2].drawString(ScreenFlusher.graphics, s, 26, 238, 20);

                    // The sign picks text 241 or 242, and the number is always shown as a
                    // magnitude: -3 shows "3" with text 242, and 0 also takes the 242 branch.
                    int point = itemOffsets[pos][0];
                    if (point > 0) {
                        s = formatArgs(ScreenFlusher.getText(241), new String[]{point + ""});
                        fonts[2].drawString(ScreenFlusher.graphics, s, 26, 252, 20);
                    } else {
                        s = formatArgs(ScreenFlusher.getText(242), new String[]{-point + ""});
                        fonts[2].drawString(ScreenFlusher.graphics, s, 26, 252, 20);
                    }
                }

                if (pos == -1 || pos == 4) {
                    fonts[2].drawString(ScreenFlusher.graphics, ScreenFlusher.getText(239), 152, 224, 20);
                    fonts[2].drawString(ScreenFlusher.graphics, ScreenFlusher.getText(itemParams[pos][0]), 152, 238, 20);

                    int time = modeLevels[pos][0] * 10;
                    formatTime(toTime(time), true, true, false);
                    fonts[2].drawString(ScreenFlusher.graphics, textBuffer + "", 152, 252, 20);
                }

                ScreenFlusher.drawImage(rightImage, 0, 159, 20);

                // top title
                int id = boardLayoutB[offset + 2];
                sprites[130].drawGlyph(ScreenFlusher.graphics, id, 120, 171, 0);

                // Bottom Bar (Image)
                sprites[119].drawGlyph(ScreenFlusher.graphics, 2, 0, 286, 0);

                // The marker is drawn only for rows whose flag has not fired, the same rows whose
                // selection shows alert 165.
                if (!hasBitB(pos)) {
                    sprites[99].drawGlyph(ScreenFlusher.graphics, 0, 120, 188, 0);
                }

                drawTickerBar(290);

                needsRedraw = true;
            }
            drawSelectorArrows(48, 164);
            updateDisplay();
        }
    }

    private static void runMenuScreen(int arg0) throws Exception {
        if (arg0 == 0) {
            buildVisibleRows(savedSelections[5], recordSlots, false, true, true);
            enableGrid(true);

            resetScroll(true);
            openDialog(3, 42, currentId());

            setMessages(2, 0);

            initOptions();

            startTicker(currentAux());
            needsRedraw = true;
        }
        if (arg0 == 3) {
            // The grid position is stored only when it is enabled.
            if (hasBitA(currentFlag()))
                savedSelections[5] = selectorIndex;

            releaseScreen();

            clearPanels();
        }

        if (arg0 == 1) {
            int key = ScreenFlusher.readKey();
            scrollTicker(0);

            // a completed key sequence followed by keys 7..14 applies a choice
            int key2 = ScreenFlusher.readKey();
            // keyRepeatCount advances while the next key of dirsB is held. Once it equals
            // dirsB.length, a key of 7..14 applies choice key2 - 7, from 0 to 7. Any other pressed
            // key restarts the sequence.
            if (cheatProgress < dirsB.length && ScreenFlusher.isKeyDown(dirsB[cheatProgress]))
                cheatProgress++;
            else {
                if (cheatProgress < dirsB.length || key2 < 7 || key2 > 14) {
                    if (ScreenFlusher.readKey() != -1)
                        cheatProgress = 0;
                } else {
                    applyChoice(curDir, key2 - 7);

                    cheatProgress = 0;
                    needsRedraw = true;
                    // Returning here keeps the key that completed the sequence from also being
                    // handled as a menu key.
                    return;
                }
            }

            if (!handleKey(key)) {
                handleMenuInput(ScreenFlusher.frameDelta, false, 4);
                needsRedraw = true;
            } else {
                handleMenuInput(ScreenFlusher.frameDelta, false, 5);

                if (key == 18 || key == 5 || key == 11) {
                    infoText = ScreenFlusher.getText(96);

                    lifeCount = readTotal();
                    carCount = readCount();

                    int id = currentFlag();
                    boolean isEnabled = hasBitA(id);
                    if (!isEnabled) {
                        showAlert(161);
                    } else {
                        pickReward(bonusTable);
                        queueMessage(8);
                        setPending(2, 39);

                        setPendingIndex(12);
                    }
                } else if (key == 19)
                    setPendingIndex(20);

                // Cursor moves wait until the grid slide has finished.
                if (!updateSlide(key, ScreenFlusher.frameDelta))
                    needsRedraw = true;
                else {
                    if (handleSelectorKey(key)) {
                        scrollGrid(key == 3 || key == 10);
                        startTicker(currentAux());
                        setItemTextId(currentId());
                        needsRedraw = true;
                    }

                    // Keys 1 and 8 move the selection one way, and keys 2 and 14 the other, only
                    // while the current grid value is enabled.
                    if (key == 1 || key == 8 || key == 2 || key == 14) {
                        if (hasBitA(currentFlag()))
                            moveSelection(key == 1 || key == 8);
                    }
                }
            }
        }

        if (arg0 == 2) {
            boolean forceRedraw = needsRedraw | ScreenFlusher.fullRepaint;

            if (forceRedraw) {
                int x = 0;
                int y = 0;

                redrawAll();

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
                    drawFooter();
                }

                drawTickerBar(290);
                needsRedraw = true;
            }
            updateDisplay();
        }
    }

    private static void updateCurrentCategory() {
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

    private static void drawPercentRow(int arg0, int arg1) {
        // Rows above animTick are not drawn. The row step is blockCounter: with cursorZ 100,
        // blockCounter 20, arg0 1 and animTick 0, the text top is 127.
        if (arg0 - scrollTop < 0)
            return;

        int animY = listY + rowSpacing * (arg0 - scrollTop);

        fonts[2].setPalette(2);
        fonts[2].drawString(ScreenFlusher.graphics, arg1 + "%", listX + 156, animY + 7, Graphics.TOP
                | Graphics.RIGHT);
        // sprites[2] is shared with other text, so palette 0 must be restored.
        fonts[2].setPalette(0);
    }

    private static void drawResultScreen() {
        boolean forceRedraw = needsRedraw | ScreenFlusher.fullRepaint;

        {
            int top = 0;
            top += sprites[119].getFrameBoundsHeight(0);

            if (forceRedraw) {
                redrawAll();

                // Header
                sprites[3].drawGlyph(ScreenFlusher.graphics, 0, 0, top, 0);

                // Bottom Bar
                {
                    sprites[119].drawGlyph(ScreenFlusher.graphics, 2, 0, 286, 0);

                    drawLives();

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
                    int y = lineHeightOf();

                    int width = ScreenFlusher.screenWidth();
                    int height = measureHeightOf();

                    ScreenFlusher.setClip(x, y, width, height);
                }

                // Header
                sprites[3].drawGlyph(ScreenFlusher.graphics, 0, 0, top, 0);

                // Bottom Bar (Image)
                ScreenFlusher.setClip(0, 286, ScreenFlusher.screenWidth(), 2 + fonts[2].lineHeight + 5);
                sprites[119].drawGlyph(ScreenFlusher.graphics, 2, 0, 286, 0);

                drawTickerBar(291);

                // Must come before paintMenu, which would otherwise be cut to the bottom-bar strip
                // of 2 + fontHeight + 5 rows, 19 for a 12-pixel font.
                ScreenFlusher.setClip(clipX, clipY, clipW, clipH);
            }

            // Drawn after the panels, and the counters after the menu, so each lies on top of what
            // came before.
            paintMenu(forceRedraw);

            if (boostTimer != 0)
                drawPercentRow(0, boostTimer);

            if (stage != 0)
                drawPercentRow(1, getReputation());
        }
    }

    private static void runState(int arg0) throws Exception {
        if (arg0 == 0) {
            openDialog(-1, 38, 39);
            selectedIndex = savedSelections[0];
            setItems(0, TABLE_1, 7);
            setBounds(34, 133, 21, 20);
            setMessages(-1, 0);
            needsRedraw = true;

            // The banner and sound are skipped only when slot 0 reads 9 and the mode is not 12.
            if (readSlot(0) != 9 || gameMode == 12) {
                showBanner(0);
                startTone(0, 9, false);
            }

            stageMode = 0;
            boostTimer = computeTimer();

            // 1073741874 is 0x40000032: bit 30 set over the value 50. Every type test masks with
            // 0xFFFFFFF, so this item still matches 50 in updateCurrentCategory and runState.
            replaceItem(50, 1073741874);
            updateCurrentCategory();
        }

        if (arg0 == 3)
            savedSelections[0] = selectedIndex;

        if (arg0 == 1) {
            handleMenuInput(ScreenFlusher.frameDelta, true, 6);

            int key = ScreenFlusher.readKey();
            scrollTicker(0);

            // a completed key sequence toggles the cheat
            if (ScreenFlusher.isKeyDown(dirsA[cheatProgress]))
                cheatProgress++;
            else if (ScreenFlusher.readKey() != -1)
                cheatProgress = 0;

            // keyRepeatCount is shared with the dirsB sequence. dirsA is indexed above without a
            // bound, so the count must be below dirsA.length on entry. It is reset here as soon as
            // it reaches the length.
            if (cheatProgress == dirsA.length) {
                cheatProgress = 0;

                // Turning the cheat off only flips the flag. The score, bonus and difficulty3 set
                // when it was turned on stay as they are.
                cheatEnabled = !cheatEnabled;
                if (cheatEnabled) {
                    startMenu();

                    grantBonus();

                    setScore(10 * 1000 * 1000);
                    // Any difficulty3 of 60 or more selects status text 204 in updateStatusText.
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
                        startSelectedMode();
                        break;
                    default:
                        prepareDifficulty(stage);
                        setPendingIndex(19);
                        break;
                    }
                } else if ((itemTypes[selectedIndex] & 0xFFFFFFF) == 44) {
                    setPendingIndex(17);
                } else if ((itemTypes[selectedIndex] & 0xFFFFFFF) == 50) {
                    clearBuffers();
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
                updateCurrentCategory();
        }

        if (arg0 == 2) {
            drawResultScreen();
        }
    }

    private static int getMenuSize() {
        return menuEntries.length;
    }

    private static void buildVisibleList() {
        int[] temp = new int[spriteTable.length / 4];
        int count = 0;

        // menuData rows are 4 ints, with the flag at +2 and the text id at +1. menuEntries keeps
        // row offsets, multiples of 4.
        for (int i = 0; i < spriteTable.length; i += 4) {
            int flg = spriteTable[i + 2];
            if (isLevelUnlocked(flg))
                temp[count++] = i;
        }

        menuEntries = new int[count];

        // If the copy throws, the exception is dropped and menuEntries keeps its zero-filled
        // slots, which point at row 0.
        try {
            ScreenFlusher.copyArray(temp, 0, menuEntries, 0, count);
        } catch (Exception e) {
        }
    }

    private static void initNames() {
        curDir = getItemY(pathIndices[0]);
        stageMode = 5;

        gameFlags = 0;

        // tileCount must be at least 1: tileTypes[0] and bfTable[0] are read unguarded. Both
        // callers check tileCount first.
        stageOrder = new int[pathLength];
        levelNames = new String[pathLength];

        for (int i = 0; i < pathLength; i++) {
            int sel = getItemY(pathIndices[i]);
            stageOrder[i] = sel;
            levelNames[i] = ScreenFlusher.getText(getTrackValue(sel));
        }

        int sel = stageOrder[0];
        // Only at level 4 is a first selection preset, and only while its bonus count is below 6.
        // With sel 1, bonusB 5 presets 1 and bonusB 6 gives -1. sel values other than 0, 1, 7 and
        // 8 leave the count at 0 and are always preset.
        if (stage == 4) {
            int mining = 0;
            switch (sel) {
            case 0:
                mining = winsAgainstOpponent0;
                break;
            case 1:
                mining = winsAgainstOpponent1;
                break;
            case 7:
                mining = winsAgainstOpponent7;
                break;
            case 8:
                mining = winsAgainstOpponent8;
                break;
            }

            if (mining < 6)
                lastSelected = sel;
            else
                lastSelected = -1;
        } else
            lastSelected = -1;
    }

    private static void loadResources(int arg0) throws Exception {
        if (arg0 == 0) {
            openDialog(4, 98, 99);
            setMessages(2, 0);

            introPhase = 0;

            int y = 0;
            y += sprites[119].getFrameBoundsHeight(0);
            // The saved track is restored only for modes 11 and 37. Other modes start at 0 and set
            // the viewport.
            if (gameMode == 11 || gameMode == 37)
                selectorIndex = savedSelections[12];
            else {
                selectorIndex = 0;
                setViewport(4, -1, 0, y, 120, 120);
            }
            backgroundImage = createSolidImage(ScreenFlusher.screenWidth(), 26, 0x34FFFFFF);
            openSelector(selectorIndex, menuEntries.length);
            resetScroll(true);
            initOptions();
            startTicker(menuEntries.length > 1 ? 379 : 380);
            needsRedraw = true;
        }
        if (arg0 == 3)
            savedSelections[12] = selectorIndex;
        if (arg0 == 1) {
            delayedTone(0, 7);
            handleMenuInput(ScreenFlusher.frameDelta, false, 7);
            scrollTicker(0);
            int key;
            if (!handleKey(key = ScreenFlusher.readKey()))
                needsRedraw = true;
            else {
                switch (introPhase) {
                case 0:
                    // After a move, introPhase 1 makes the next handled frame ignore its key and
                    // only return to phase 0.
                    if (handleSelectorKey(key)) {
                        introPhase = 1;
                        needsRedraw = true;
                    }

                    // Key 16 skips the selection and proceeds with whatever tiles exist, if any.
                    if (key == 16) {
                        if (pathLength > 0) {
                            debugEnabled = true;
                            initNames();
                            setPendingIndex(11);
                        }
                    } else {
                        if (key == 18 || key == 5 || key == 11) {
                            // Passes the row offset from menuEntries, not the list position. The
                            // screen changes state only once tileCount reaches 4.
                            setSelection(menuEntries[selectorIndex]);

                            if (pathLength == 4) {
                                initNames();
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
                    introPhase = 0;
                    needsRedraw = true;
                    break;
                }

                checkMessage();
            }
        }

        if (arg0 == 2)
            drawMenuPanel();
    }

    private static void drawMenuPanel() {
        if (needsRedraw | ScreenFlusher.fullRepaint) {
            redrawAll();

            // header
            {
                int x = 0;
                int y = 0;
                y += sprites[119].getFrameBoundsHeight(0);
                sprites[3].drawGlyph(ScreenFlusher.graphics, 0, x, y, 0);
            }

            drawMenu(menuEntries, selectorIndex);

            ScreenFlusher.drawImage(backgroundImage, 0, 86, 20);
            int absItem = menuEntries[selectorIndex];
            String name = ScreenFlusher.getText(spriteTable[absItem + 1]).toUpperCase();
            fonts[1].drawString(ScreenFlusher.graphics, name, 120, 93, Graphics.TOP | Graphics.HCENTER);

            if (selectorCount > 1)
                drawSelectorArrows(48, 90);

            setItems(pathIndices, pathLength);
            updateDisplay();
        }

        // The bottom bar and status are painted every frame, not only on a full redraw.
        sprites[119].drawGlyph(ScreenFlusher.graphics, 2, 0, 286, 0);
        drawTickerBar(290);
    }

    private static void setResultPhase(int arg0) {
        switch (arg0) {
        case 0:
            setMenuTitle(selectedIndex);
            int total = getOptionCount();
            // The position is shown 1-based: cursor3 2 of 5 reads "3/5".
            showMessage((total > 1 ? ScreenFlusher.getText(167) : ScreenFlusher.getText(168)) + (selectedIndex + 1) + "/"
                    + getOptionCount());
            refreshPhase();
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

        // Stored for any arg0, including values the switch does not handle.
        bonusIndex3 = arg0;
    }

    private static void updateStatusText(boolean arg0, int arg1) {
        // arg1 of 2 or less always gives text 207.
        if (arg1 > 2) {
            if (matchType == 1 || matchType == 2) {
                if (arg0) {
                    String temp[] = new String[]{playerName};

                    // Tiers: below 30 gives 202, 30 to 59 gives 203, and 60 or more gives 204.
                    // Only 203 and 204 insert playerName.
                    if (reputation < 30)
                        statusText = ScreenFlusher.getText(202);
                    else if (reputation < 60)
                        statusText = formatArgs(ScreenFlusher.getText(203), temp);
                    else
                        statusText = formatArgs(ScreenFlusher.getText(204), temp);
                } else {
                    statusText = ScreenFlusher.getText(205);
                }

                return;
            }
            if (arg0) {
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
            // itemData rows are 5 ints, with the flag at +0 and the category at +1. Category 1
            // rows at flag 2 go back to 1. A null array is left alone.
            if (cat == 1 && flg == 2)
                detailData[i + 0] = 1;
        }
    }

    private static void selectSprite(int arg0) {
        for (int i = 0; i < boardLayoutB.length; i += 5) {
            int flg = boardLayoutB[i + 4];
            if (arg0 != flg)
                continue;

            int id = boardLayoutB[i + 1];
            if (id == -1)
                continue;

            // The first matching row with an image wins. If none matches, frameOverlay is
            // unchanged.
            frameOverlay = sprites[id];

            return;
        }
    }

    private static void refreshPhase() {
        if (isOptionEnabled())
            setMessages(2, 1);
        else
            setMessages(2, 3);
    }
}
