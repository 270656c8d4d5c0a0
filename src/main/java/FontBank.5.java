import javax.microedition.lcdui.Image;

public final class FontBank
        extends ScreenFlusher
        implements Renderable {

    static int gameMode;
    static int menuIndex;
    static boolean hasPending2;
    static int frameCount2;
    static int loadProgress;
    static int count;
    static int loadTotal;
    static String bannerText;
    static String bottomMessage;
    static int coins;
    static int bannerX;
    static int timerTicks;
    static final int[] TABLE_1;
    static int[] menuItems;
    public static final int[] colorPalette;
    public static final int[] widthTable;
    static int drawSparks;
    static final int[] productTable;
    static final int[] mphTable;
    static final int[] colorTable;
    static int[] rowOffsets;
    static int[] drawRowItems;
    static Image cardImage; // active card canvas
    static int centerIndex;
    static int carCount;
    static int lifeCount;
    static int animTime;
    static int ammoCount;
    static int frameIndex;
    static int currentRecord;
    static int savedColumn;
    static Cursor[] cursors;
    static int panelMode; // 0 hidden, 1 entering, 2 showing, 3 leaving
    static int[] pointList;
    static String hintText2; // wrapped hint text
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
    static int detailIndex; // currently selected option
    static String footerText2; // wrapped description of the selected option
    static int loseCount;
    static int scrollY;
    static int descriptionLines;
    static int bonusCount;
    static int[] detailData;
    static String[] detailStrings;
    static int[] values10;
    static int selectorIndex;
    static final int[] confirmItems;
    static final int[] yesNoItems;
    static int[] phaseDurations;
    static int[] capacityTable;
    static int[] bonusTable;
    static int[] matchState;
    static String loadingText;
    static final int[] eventTable;
    static String text17;
    static int value78;
    static int value79;
    static String descriptionText;
    public static StringBuffer textBuffer;
    static boolean flagAFired;
    static PngSpriteFont[] fonts;
    static PngSpriteFont[] sprites;
    static boolean needsRedraw;
    static boolean metric;
    static boolean adaptiveFlag;

    // Steps the palette of the current slot to the previous or next one allowed by its mask.
    private static void moveSelection(boolean backward) {
        // Bit p of slot word 9 allows palette p. When no allowed palette lies in the chosen
        // direction, palette keeps its value and the cursor is not moved.
        int slot = rowOffsets[selectorIndex];
        int spriteIndex = productTable[slot + 3];
        int paletteMask = productTable[slot + 9];
        int palette = getSlotIndex(selectorIndex);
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
        if (palette != getSlotIndex(selectorIndex)) {
            moveCursorTo(selectorIndex, palette);
        }
    }

    /**
     * lifeCount holds the phase: 0 slides the cards in over 800 ms, 1 takes input, 2 and 3 slide
     * the carousel over 300 ms. frameIndex is where ammoCount ends up after a 2 or 3 slide.
     */
    private static void setTransition(int transition) {
        switch (transition) {
            case 0:
                carCount = -120;
                animTime = 800;
                ammoCount = 114;
                centerIndex = selectorIndex;
                break;
            case 1:
                carCount = 6;
                ammoCount = 114;
                break;
            case 2:
            case 3:
                animTime = 300;
                ammoCount = 114;
                if (transition == 2) {
                    frameIndex = -52;
                } else {
                    frameIndex = 280;
                }
                break;
        }
        lifeCount = transition;
    }

    /**
     * Returns true only in phase 1, where keys are handled. The other phases just run their
     * animation and ignore the key.
     */
    private static boolean updateSlide(int key, int delta) {
        if (lifeCount == 1) {
            updateCursors(key, delta);
            return true;
        }
        animTime -= delta;
        switch (lifeCount) {
            case 0:
                // Linear slide from -120 to 6 as animTime falls from 800 to 0. For example,
                // animTime 400 gives -120 + 126 * 400 / 800 = -57. An overshooting delta is
                // clamped to 6 just below.
                carCount = -120 + 126 * (800 - animTime) / 800;
                if (animTime <= 0) {
                    carCount = 6;
                    setTransition(1);
                }
                needsRedraw = true;
                break;
            case 2:
            case 3:
                // Offset goes from 0 to -160 over 300 ms. Phase 2 flips its sign, so the carousel
                // moves the other way.
                int offset = -160 * (300 - animTime) / 300;
                if (lifeCount == 2) {
                    offset = -offset;
                }
                ammoCount = 114 + offset;
                if (animTime <= 0) {
                    // At the end of the slide, ammoCount takes the frameIndex chosen in
                    // setTransition. centerIndex catches up with currentTrack only here, so the
                    // old slot stays centred while the slide runs.
                    ammoCount = frameIndex;
                    centerIndex = selectorIndex;
                    resetSlots(selectorIndex);
                    setCursorSlot(selectorIndex);
                    setTransition(1);
                }
                needsRedraw = true;
                break;
        }
        return false;
    }

    private static void drawSlotSprites(int track, int x, int y) {
        int slot = rowOffsets[track];
        int palette = getSlotIndex(track);
        int unlockId = productTable[slot + 2];
        int spriteIndex = productTable[slot + 3];
        int overlayIndex = productTable[slot + 4];
        sprites[spriteIndex].setPalette(palette);
        sprites[spriteIndex].drawFrameAt(ScreenFlusher.graphics, 0, x, y, 0);
        // An overlay index of -1 means the slot has no overlay sprite.
        if (overlayIndex != -1) {
            sprites[overlayIndex].setPalette(palette);
            sprites[overlayIndex].drawFrameAt(ScreenFlusher.graphics, 0, x, y, 0);
        }
        // locked slots get the lock overlay
        if ((adaptiveFlag && !hasFlag(unlockId)) || (!adaptiveFlag && !isEnabled(unlockId))) {
            sprites[99].drawFrameAt(ScreenFlusher.graphics, 0, x, y, 0);
        }
    }

    private static void initSprites() {
        initBoard();
        setArrowEnabled(2, true);
        setArrowEnabled(3, true);
        cursors = new Cursor[2];
        cursors[0] = new Cursor(sprites[124], 0, 0);
        cursors[1] = new Cursor(sprites[124], 0, 0);
        cursors[0].setAnimation(0, -1);
        cursors[1].setAnimation(1, -1);
    }

    // Palette swatches of an unlocked slot, with the arrow cursors above and below the list.
    private static void drawRowItems(int track) {
        int slot = rowOffsets[track];
        int palette = getSlotIndex(track);
        int unlockId = productTable[slot + 2];
        // adaptiveFlag chooses which unlock check applies. A locked slot shows no swatches and no
        // arrows.
        if ((adaptiveFlag && !hasFlag(unlockId)) || (!adaptiveFlag && !isEnabled(unlockId))) {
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
        if (getSlotState(2) == 1) {
            sprites[124].drawFrameAt(ScreenFlusher.graphics, 6, 119, 68, 0);
        } else {
            cursors[0].setPosition(119, 68);
            cursors[0].draw();
        }
        // The bottom arrow follows the list length. Three visible swatches put it at 70 + 18 + 1 =
        // 89.
        int bottomY = 70 + listHeight + 1;
        if (getSlotState(3) == 1) {
            sprites[124].drawFrameAt(ScreenFlusher.graphics, 8, 119, bottomY, 0);
        } else {
            cursors[1].setPosition(119, bottomY);
            cursors[1].draw();
        }
    }

    private static void updateCursors(int key, int delta) {
        updateFocus();
        cursors[0].update(delta);
        cursors[1].update(delta);
        // Keys 8 and 1 act on the top arrow, and keys 14 and 2 on the bottom one.
        if (key == 8 || key == 1) {
            setCursorState(2);
        } else if (key == 14 || key == 2) {
            setCursorState(3);
        }
    }

    private static void drawCarousel(boolean showHint) {
        int slot = rowOffsets[centerIndex];
        int current = centerIndex;
        // The neighbours wrap around, so the first and last slots are adjacent in the carousel.
        int previous = centerIndex == 0 ? rowOffsets.length - 1 : centerIndex - 1;
        int next = centerIndex == rowOffsets.length - 1 ? 0 : centerIndex + 1;
        int x = ammoCount;
        drawRowItems(current);
        drawSlotSprites(current, x, 198);
        drawSlotSprites(previous, x - 166, 198);
        drawSlotSprites(next, x + 166, 198);
        sprites[122].drawFrameAt(ScreenFlusher.graphics, 0, 119, 218, 0);
        // slotTable rows are 17 ints and mphTable rows are 6. Slot offset 34 is row 2, which gives
        // stats index 12.
        int statsIndex = (slot / 17) * 6;
        if (showHint) {
            drawStatsBlock(statsIndex, 218);
        }
        // The small card enters from the left at carCount. The large card mirrors it from the
        // right edge, anchored there by align 8.
        drawCardSmall(carCount, 72, 5, productTable[slot + 11], 4, false);
        drawCard(ScreenFlusher.getScreenWidth() - carCount, 72, 5, productTable[slot + 12], productTable[slot + 13], productTable[slot + 14], 8, false);
        if (lifeCount == 1 || lifeCount == 2 || lifeCount == 3) {
            drawDualButtons(48, 168);
        }
    }

    private static void drawCarouselRefresh() {
        int slot = rowOffsets[centerIndex];
        int current = centerIndex;
        int previous = centerIndex == 0 ? rowOffsets.length - 1 : centerIndex - 1;
        int next = centerIndex == rowOffsets.length - 1 ? 0 : centerIndex + 1;
        drawRowItems(current);
        int x = ammoCount;
        drawSlotSprites(current, x, 198);
        drawSlotSprites(previous, x - 166, 198);
        drawSlotSprites(next, x + 166, 198);
        drawStatsBlock((slot / 17) * 6, 218);
        drawCardSmall(carCount, 64, 8, productTable[slot + 11], 4, true);
        drawCard(ScreenFlusher.getScreenWidth() - carCount, 64, 8, productTable[slot + 12], productTable[slot + 13], productTable[slot + 14], 8, true);
        if (lifeCount == 1 || lifeCount == 2 || lifeCount == 3) {
            drawDualButtons(48, 168);
        }
        needsRedraw = true;
    }

    /**
     * cardImage must exist before drawCard or drawCardSmall runs. Both read its size, and
     * releaseCardImage leaves it null.
     */
    private static void createCardImage() {
        cardImage = createTranslucentImage(92, 72, -1291845632);
    }

    private static void createSmallCardImage() {
        cardImage = createTranslucentImage(92, 52, 385875967);
    }

    private static void releaseCardImage() {
        cardImage = null;
    }

    // Card with three icon rows and their captions; align 8 anchors it at its right edge.
    private static void drawCard(
            int x, int y, int scale,
            int imgLine1, int imgLine2, int imgLine3,
            int align, boolean smallLine) {
        int cardW = cardImage.getWidth();
        int cardH = cardImage.getHeight();
        int imgW = sprites[123].getFrameWidth(imgLine1);
        int imgH = sprites[123].getFrameHeight(imgLine1);
        // cardX is taken before align 8 moves x, so the pointer line starts from the unshifted
        // position.
        int cardX = x - (cardW >> 1);
        int cardY = y;
        // Caption y sits just below the card bottom when smallLine is set, and just above it
        // otherwise. The anchors 17 and 33 below are Graphics TOP|HCENTER and BOTTOM|HCENTER.
        int kY = smallLine ? cardY + cardImage.getHeight() + 1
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
        sprites[123].drawFrameAt(ScreenFlusher.graphics, imgLine1, tx, ty - 6, 0);
        sprites[123].drawFrameAt(ScreenFlusher.graphics, imgLine2, tx, ty - 6 + (imgH + 1), 0);
        sprites[123].drawFrameAt(ScreenFlusher.graphics, imgLine3, tx, ty - 6 + (imgH + 1) * 2, 0);
        fonts[2].drawText(ScreenFlusher.graphics, ScreenFlusher.getText(142), tx + 5, ty + 4 - 6, 20);
        fonts[2].drawText(ScreenFlusher.graphics, ScreenFlusher.getText(143), tx + 5, ty + 4 + (imgH + 1) - 6, 20);
        fonts[2].drawText(ScreenFlusher.graphics, ScreenFlusher.getText(144), tx + 5, ty + 4 + (imgH + 1) * 2 - 6, 20);

        ty += scale;

        if (smallLine) {
            fonts[2].drawText(ScreenFlusher.graphics, ScreenFlusher.getText(159), tx + (imgW >> 1), kY, 17);
        } else {
            fonts[2].drawText(ScreenFlusher.graphics, ScreenFlusher.getText(159), tx + (imgW >> 1), kY, 33);
        }

        if (lifeCount == 1) {
            int kX = cardX;
            ty += 52;
            ScreenFlusher.setColor(0xffffff);
            if (align == 8) {
                int lineX;
                // Right-aligned cards draw the pointer line toward the left and return. Other
                // cards draw it toward the right.
                ScreenFlusher.drawLine(lineX = kX - (PngSpriteFont.getTextMaxWidth() >> 1), ty, lineX - 20, ty + 20);
                return;
            }
            int lineX;
            ScreenFlusher.drawLine(lineX = kX + (PngSpriteFont.getTextMaxWidth() >> 1), ty, lineX + 20, ty + 20);
        }
    }

    private static void drawCardSmall(
            int x, int y, int scale, int imgLine,
            int align, boolean smallLine) {
        int cardW = cardImage.getWidth();
        int cardH = cardImage.getHeight();
        int imgW = sprites[123].getFrameWidth(imgLine);
        int imgH = sprites[123].getFrameHeight(imgLine);
        // Unlike drawCard, cardX here lies half a card to the right of x.
        int cardX = x + (cardW >> 1);
        int cardY = y;
        int kY = smallLine ? cardY + cardImage.getHeight() + 1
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
        sprites[123].drawFrameAt(ScreenFlusher.graphics, imgLine, tx, ty, 0);

        ty += scale;

        if (smallLine) {
            fonts[2].drawText(ScreenFlusher.graphics, ScreenFlusher.getText(152), tx + (imgW >> 1), kY, 17);
        } else {
            fonts[2].drawText(ScreenFlusher.graphics, ScreenFlusher.getText(152), tx + (imgW >> 1), kY, 33);
        }

        if (lifeCount == 1) {
            int kCX = cardX;
            ty += 52;
            ScreenFlusher.setColor(0xffffff);
            if (align == 8) {
                int lineX;
                ScreenFlusher.drawLine(lineX = kCX - (PngSpriteFont.getTextMaxWidth() >> 1), ty, lineX - 20, ty + 20);
                return;
            }
            int lineX;
            ScreenFlusher.drawLine(lineX = kCX + (PngSpriteFont.getTextMaxWidth() >> 1), ty, lineX + 20, ty + 20);
        }
    }

    private static void drawStatsBlock(int track, int footerY) {
        // Two-column layout at fixed x = 3 and x = 125.
        drawStatsDetail(track, 3, footerY + 5, 125, footerY + 5);
    }

    // Stats of the slot row at `track` in mphTable, in a left and a right column.
    private static void drawStatsDetail(
            int track,
            int xLeft, int yLeft,
            int xRight, int yRight) {
        int x = xLeft;
        int y = yLeft;

        fonts[2].drawText(ScreenFlusher.graphics,
                new StringBuffer().append(ScreenFlusher.getText(145))
                        .append(" ").append(mphTable[track + 0]).toString(),
                x, y, 20);
        fonts[2].drawText(ScreenFlusher.graphics,
                new StringBuffer().append(ScreenFlusher.getText(146))
                        .append(" ").append(mphTable[track + 1]).append(ScreenFlusher.getText(154)).toString(),
                x, y + 14, 20);

        // A negative value is shown as its magnitude with a ">" prefix. formatNumber's result is
        // read back from the shared textBuffer, so it must be used before the next call writes
        // there.
        int h = mphTable[track + 2];
        String f;
        if (h < 0) {
            formatNumber(-h, true, true);
            f = new StringBuffer().append(ScreenFlusher.getText(147)).append(" >")
                    .append(textBuffer.toString()).toString();
        } else {
            formatNumber(h, true, true);
            f = new StringBuffer().append(ScreenFlusher.getText(147)).append(" ")
                    .append(textBuffer.toString()).toString();
        }
        fonts[2].drawText(ScreenFlusher.graphics, f, x, y + 28, 20);

        int j = xRight;
        int l = yRight;
        fonts[2].drawText(ScreenFlusher.graphics,
                new StringBuffer().append(ScreenFlusher.getText(149))
                        .append(" ").append(mphTable[track + 3]).append(ScreenFlusher.getText(156)).toString(),
                j, l, 20);
        // value in tenths, -1 when not available
        int w = mphTable[track + 4];
        textBuffer.delete(0, textBuffer.length());
        if (w == -1) textBuffer.append("-.-");
        else textBuffer.append(w / 10).append('.').append(w % 10).append(ScreenFlusher.getText(157));
        fonts[2].drawText(ScreenFlusher.graphics,
                new StringBuffer().append(ScreenFlusher.getText(metric ? 150 : 151))
                        .append(" ").append(textBuffer.toString()).toString(),
                j, l + 14, 20);
        // The sixth stat always goes at x = 3 under the left column, whatever xRight is.
        fonts[2].drawText(ScreenFlusher.graphics,
                new StringBuffer().append(ScreenFlusher.getText(153))
                        .append(" ").append(mphTable[track + 5]).append(ScreenFlusher.getText(158)).toString(),
                3, l + 28 + 15, 20);
    }

    // Three stat lines of the slot row at `track`, starting at (x, top).
    private static void drawStatsSmall(int track, int x, int top) {
        int xC = x;
        int yTop = top;

        fonts[2].drawText(ScreenFlusher.graphics,
                new StringBuffer().append(ScreenFlusher.getText(145))
                        .append(" ").append(mphTable[track + 0]).toString(),
                xC, yTop, 20);

        int hn = mphTable[track + 2];
        String ln1;
        if (hn < 0) {
            formatNumber(-hn, true, true);
            ln1 = new StringBuffer().append(ScreenFlusher.getText(147)).append(" >")
                    .append(textBuffer.toString()).toString();
        } else {
            formatNumber(hn, true, true);
            ln1 = new StringBuffer().append(ScreenFlusher.getText(147)).append(" ")
                    .append(textBuffer.toString()).toString();
        }
        fonts[2].drawText(ScreenFlusher.graphics, ln1, xC, yTop + 14, 20);

        int tw = mphTable[track + 4];
        textBuffer.delete(0, textBuffer.length());
        if (tw == -1) textBuffer.append("-.-");
        else textBuffer.append(tw / 10).append('.').append(tw % 10).append(ScreenFlusher.getText(157));

        int sId = metric ? 150 : 151;
        fonts[2].drawText(ScreenFlusher.graphics,
                new StringBuffer().append(ScreenFlusher.getText(sId)).append(" ").append(textBuffer.toString()).toString(),
                xC, yTop + 28, 20);
    }

    // Fields of the selected slot row in slotTable.
    private static int getSelectedUnlockId() { return productTable[currentRecord + 2]; }
    private static int getSelectedSlotWord5() { return productTable[currentRecord + 5]; }
    private static int getSelectedSlotWord6() { return productTable[currentRecord + 6]; }
    private static int getSelectedSlotWord7() { return productTable[currentRecord + 7]; }
    private static int getSelectedSlotWord8() { return productTable[currentRecord + 8]; }

    private static void setPanelState(int phase) {
        // musicOn mirrors adaptiveFlag from this point. When set, the icon is drawn and the text
        // wraps at 110 px instead of 192.
        musicOn = adaptiveFlag;
        switch (phase) {
            case 1:
                // Phase 1 plays the entry animation once, 2 loops, and 3 plays the exit once.
                cursorAnim.setAnimation(3, 1);
                if (pointList[levelIndex] >= 0) {
                    hintText2 = fonts[2].wrapString(
                            ScreenFlusher.getText(pointList[levelIndex]), musicOn ? 110 : 192);
                } else {
                    hintText2 = null;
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
    private static boolean startMenu(int slot, int[] items, int iconVac) {
        // menuItems is cleared first, so a refused slot leaves no items behind. pendingSlot and
        // startDelay are still overwritten.
        pointList = null;
        pendingSlot = slot;
        startDelay = iconVac;
        if (isUnlocked(slot)) {
            // The unlock is consumed here, and pendingSlot is flagged only once the last item is
            // dismissed.
            clearUnlock(slot);
            levelIndex = 0;
            pointList = items;
            if (cursorAnim == null) {
                cursorAnim = new Cursor(sprites[114], 19, 128);
            }
            setPanelState(1);
            // The banner and bottom texts are saved here and put back by updatePanel after the
            // last item.
            lastString = bannerText;
            savedBottom = bottomMessage;
            setMessages(-1, 1);
            return true;
        }
        return false;
    }

    private static void startSingle(int textId) {
        levelIndex = 0;
        startDelay = getBaseValue();
        pointList = new int[1];
        pointList[0] = textId;
        if (cursorAnim == null) {
            cursorAnim = new Cursor(sprites[114], 19, 128);
        }
        setPanelState(1);
        lastString = bannerText;
        savedBottom = bottomMessage;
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
        boolean fA = key == 18 || key == 5 || key == 11;
        switch (panelMode) {
            case 0:
                return true;
            case 1:
                if (cursorAnim.isAnimationDone() || fA) setPanelState(2);
                break;
            case 2:
                if (fA) {
                    // The last item closes the panel and restores the saved messages. Earlier
                    // items just load the next text.
                    if (levelIndex + 1 >= pointList.length) {
                        setPanelState(3);
                        markFlag(pendingSlot);
                        pointList = null;
                        bannerText = lastString;
                        bottomMessage = savedBottom;
                    } else {
                        levelIndex++;
                        hintText2 = fonts[2].wrapString(
                                ScreenFlusher.getText(pointList[levelIndex]), musicOn ? 110 : 192);
                    }
                }
                break;
            case 3:
                if (cursorAnim.isAnimationDone() || fA) setPanelState(0);
                break;
        }
        // cursorAnim is created by startMenu or startSingle and must exist whenever panelMode is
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
                if (musicOn) {
                    sprites[105].drawFrameAt(ScreenFlusher.graphics, startDelay, 32, 143, 0);
                    if (hintText2 != null) {
                        fonts[2].drawText(ScreenFlusher.graphics, hintText2, 84, 143, 20);
                    }
                } else {
                    if (hintText2 != null) {
                        fonts[2].drawText(ScreenFlusher.graphics, hintText2, 24, 143, 20);
                    }
                }
                if (hintText2 != null) {
                    sprites[125].drawFrameAt(ScreenFlusher.graphics, 8, 32, 112, 0);
                }
                break;
        }
    }

    private static boolean isCurrentItem(int id) {
        // Only counts while the panel is fully shown, since menuItems can be null in the other
        // phases.
        if (panelMode == 2) {
            if (id == pointList[levelIndex]) return true;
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
            pauseFlag = true;
        } else {
            countdown = value;
            pauseFlag = false;
        }
        delayTicks = ticks;
    }

    // Whether the blink is in its visible half.
    private static boolean isRepeatPhase() {
        if (pauseFlag) {
            if (countdown > delayTicks) return true;
            return false;
        }
        if (countdown > 0) {
            // In one-shot mode visibility follows the parity of countdown / delayTicks, so
            // delayTicks must not be 0. With ticks 5, countdown 12 is visible (12 / 5 = 2) and
            // countdown 7 is hidden.
            boolean acP = (countdown / delayTicks) % 2 == 0;
            if (acP) return true;
            return false;
        }
        return false;
    }

    // Returns true the frame a one-shot countdown runs out; an endless blink wraps around.
    private static boolean tickCountdown(int dt) {
        countdown -= dt;
        // Reaching exactly 0 does not count; only going below zero does. Once clamped to 0, every
        // further call with dt > 0 returns true again.
        if (countdown < 0) {
            if (!pauseFlag) {
                countdown = 0;
                return true;
            }
            countdown += (delayTicks << 1);
        }
        return false;
    }

    // Option rows: five ints (state 0 new / 1 seen / 2 done, selectable flag, icon, id, value)
    // and two strings (label, body) per row.
    private static int addOption(int id, String label, String body) {
        return addOptionFull(id, label, body, 1, 171, 0);
    }

    private static void addDisabledOption(int id, String label, String body) {
        addOptionFull(id, label, body, 0, 172, -1);
    }

    private static int addOptionFull(int id, String label, String body,
                                     int loadProgress, int icon, int value) {
        if (detailData == null) {
            // Room for five rows, five ints and two strings each. A sixth add without clearOptions
            // overflows the arrays.
            detailData = new int[25];
            detailStrings = new String[10];
        }
        int base = bonusCount * 5;
        detailData[base + 0] = 0;
        detailData[base + 1] = loadProgress;
        detailData[base + 3] = id;
        detailData[base + 2] = icon;
        detailData[base + 4] = value;
        int strBase = bonusCount * 2;
        detailStrings[strBase + 0] = label;
        detailStrings[strBase + 1] = body;
        bonusCount++;
        // loseCount counts rows still in state 0. selectItem decrements it the first time a row is
        // selected.
        loseCount++;
        // Returns the new row's index.
        return bonusCount - 1;
    }

    private static void initOptions() {
        detailIndex = 0;
        setArrowEnabled(0, true);
        setArrowEnabled(1, true);
    }

    private static void clearOptions() {
        detailData = null;
        detailStrings = null;
        bonusCount = 0;
        loseCount = 0;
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
        return bonusCount;
    }

    private static int getMessageTotal() {
        return loseCount;
    }

    private static void selectItem(int index) {
        // optionIndex is set even when no options exist.
        detailIndex = index;
        int strBase = detailIndex * 2;
        if (detailStrings == null) return;
        String label = detailStrings[strBase + 0];
        footerText2 = fonts[2].wrapString(label, 120);
        // difficulty becomes the number of wrapped lines. For example, three newlines give 4
        // lines.
        descriptionLines = 1;
        for (int i = 0; i < footerText2.length(); i++) {
            if (footerText2.charAt(i) == '\n') descriptionLines++;
        }
        int base = detailIndex * 5;
        // The first selection moves a row from new to seen, which counts it once in loseCount.
        if (detailData[base + 0] == 0) {
            detailData[base + 0] = 1;
            loseCount--;
        }
        scrollY = 0;
    }

    // Scrolls the wrapped option text, three lines being visible.
    private static boolean handleKey(int key) {
        updateFocus();
        if (key == 1 || key == 8) {
            if (scrollY > 0) {
                scrollY--;
                setCursorState(0);
                return true;
            }
        } else if (key == 2 || key == 14) {
            // With three lines visible, the scroll stops at difficulty - 3. Returns true only when
            // the position actually changed.
            if (scrollY < descriptionLines - 3) {
                scrollY++;
                setCursorState(1);
                return true;
            }
        }
        return false;
    }
}
