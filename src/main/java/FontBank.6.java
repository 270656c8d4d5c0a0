/**
 * Menu screens: detail panel, dialogs, icon bar, value selector, scrolling ticker,
 * credits and the confirmation menus.
 */
public final class FontBank extends ScreenFlusher implements Renderable {
    static int currentScreen;
    static boolean menuActive;
    static int pendingState;
    static int queuedState;
    static int returnState;
    static int scrollState;
    static int[] savedSelections;
    static int selectedIndex;
    static int viewState;
    static int originY;
    static int depthZ;
    static int menuTop;
    static int menuBottom;
    static int[] menuItems;
    static int menuCursor;
    public static final int[] palette;
    static int[] indexTable;
    static int detailIndex;
    static String descriptionText;
    static int descriptionScroll;
    static int descriptionLines;
    static int detailCount;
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
    static final int tickerSpeedDefault;
    static int creditsY;
    static int creditsLine;
    static String versionText;
    static final int[] confirmItems;
    static final int[] altConfirmItems;
    static int[] pendingItems;
    static int[] extraItems;
    static int areaCount;
    static final int[] cursorTable;
    static int eventCount;
    static String labelText;
    static String captionText;
    static String hintText;
    static int totalScore;
    static int bestScore;
    static int lastScore;
    static String messageText;
    static int soundId;
    static int baseOffset;
    static String titleText;
    static String subtitleText;
    static final int[] optionItems;
    static String statusText;
    static int inputValue;
    static String inputPrompt;
    static int inputLimit;
    static int inputMode;
    static String helpText;
    static int lapCount;
    static final int maxLevel;
    static int progress;
    static int unlockedLevel;
    static int unlockedStage;
    static String nameText;
    static String rankText;
    static String infoText;
    public static StringBuffer textBuffer;
    static PngSpriteFont iconFont;
    static int profileCount;
    static boolean soundEnabled;
    static boolean vibrationEnabled;
    static boolean musicEnabled;
    static boolean inGame;
    static PngSpriteFont[] sprites;
    static PngSpriteFont[] sprites2;
    static boolean needsRedraw;
    static boolean hasSave;

    private static void drawDetailPanel(int x, int y) {
        if (detailData == null) {
            return;
        }
        PngSpriteFont font = sprites[2];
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
            if (getDisplayMode() == 1) {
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
        int descriptionY = y + 66 - descriptionScroll * lineHeight;
        font.drawString(ScreenFlusher.graphics, descriptionText, x + 20, descriptionY, 20);
        ScreenFlusher.setClip(clipX, clipY, clipWidth, clipHeight);
        int icon;
        if ((icon = detailData[dataIndex + 3]) != -1) {
            sprites2[105].drawGlyph(ScreenFlusher.graphics, icon, x + 133, y - 10, 0);
        }
        if (detailData[dataIndex + 0] == 2) {
            sprites2[142].drawGlyph(ScreenFlusher.graphics, 2, x + 90, y + 5, 0);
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
            if (descriptionScroll != 0) {
                sprites2[142].drawGlyph(ScreenFlusher.graphics, upFrame, x + 92, y + 52, 0);
            }
            // The down arrow stays until the last three lines are in view, that is while scroll +
            // 3 differs from the line count.
            if (descriptionScroll + 3 != descriptionLines) {
                sprites2[142].drawGlyph(ScreenFlusher.graphics, downFrame, x + 92, y + 115, 0);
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
        int[] messageIds;
        (messageIds = new int[1])[0] = messageId;
        openDialogWithMessages(icon, titleId, messageIds);
    }

    private static void openDialogWithMessages(int icon, int titleId, int[] messageIds) {
        titleIcon = icon;
        dialogTitle = ScreenFlusher.getText(titleId);
        sprites[0].measureText(dialogTitle);
        int titleWidth = PngSpriteFont.getTextWidth() + 12 + 31;
        if (titleIcon != -1) {
            titleWidth += sprites2[125].getFrameBoundsWidth(titleIcon) + 1 + 6;
        } else {
            titleWidth += 12;
        }
        // The title bar frame is slid left by a negative offset so it ends just past the title.
        // For example, a 60-pixel title without an icon needs 60 + 43 + 12 = 115 pixels; with a
        // 200-pixel frame the offset is -85. The offset is capped at 0, so a long title never
        // moves the frame right.
        titleOffset = titleWidth - sprites2[119].getFrameBoundsWidth(1);
        if (titleOffset > 0) {
            titleOffset = 0;
        }
        // bodyOffset starts with the body frame fully pushed left and takes the largest offset any
        // message needs. For example, a 100-pixel message with a 200-pixel frame gives 100 + 60 -
        // 200 = -40.
        bodyOffset = -sprites2[119].getFrameBoundsWidth(4);
        dialogMessages = new String[messageIds.length];
        for (int index = 0; index < dialogMessages.length; index++) {
            dialogMessages[index] = ScreenFlusher.getText(messageIds[index]);
            sprites[1].measureText(dialogMessages[index]);
            int offset = PngSpriteFont.getTextWidth() + 34 + 26 - sprites2[119].getFrameBoundsWidth(4);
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
        sprites2[119].drawGlyph(ScreenFlusher.graphics, 0, 0, 0, 0);
        sprites2[119].drawGlyph(ScreenFlusher.graphics, 1, titleOffset, 0, 0);
        int titleX = 12;
        if (titleIcon != -1) {
            // Shift binds looser than minus, so this is (21 - height) / 2, which centres the icon
            // in the 21-pixel title row; an 11-pixel icon sits at y = 5.
            int iconY = 21 - sprites2[125].getFrameBoundsHeight(titleIcon) >> 1;
            sprites2[125].drawGlyph(ScreenFlusher.graphics, titleIcon, 1, iconY, 0);
            titleX = sprites2[125].getFrameBoundsWidth(titleIcon) + 1 + 6;
        }
        sprites[0].drawString(ScreenFlusher.graphics, dialogTitle, titleX, 5, 20);
        if (drawMessage) {
            sprites[1].drawString(ScreenFlusher.graphics, dialogMessages[messageIndex], 34, 40, 20);
        }
    }

    private static void drawTallDialogFrame(boolean drawMessage) {
        sprites2[119].drawGlyph(ScreenFlusher.graphics, 3, 0, 0, 0);
        sprites2[119].drawGlyph(ScreenFlusher.graphics, 1, titleOffset, 0, 0);
        sprites2[119].drawGlyph(ScreenFlusher.graphics, 4, bodyOffset, 0, 0);
        sprites2[119].drawGlyph(ScreenFlusher.graphics, 5, 0, 0, 0);
        int titleX = 12;
        if (titleIcon != -1) {
            int iconY = 21 - sprites2[125].getFrameBoundsHeight(titleIcon) >> 1;
            sprites2[125].drawGlyph(ScreenFlusher.graphics, titleIcon, 1, iconY, 0);
            titleX = sprites2[125].getFrameBoundsWidth(titleIcon) + 1 + 6;
        }
        sprites[0].drawString(ScreenFlusher.graphics, dialogTitle, titleX, 5, 20);
        if (drawMessage) {
            sprites[1].drawString(ScreenFlusher.graphics, dialogMessages[messageIndex], 34, 29, 20);
        }
    }

    // entries hold pairs; the first value of each pair is the icon frame
    private static void openIconBar(int selection, int[] entries, int arrowSpriteIndex, int frameBase, int arrowPosition) {
        int count = entries.length / 2;
        barEntries = entries;
        // Centres the bar: each entry is 26 pixels wide, so six entries on a 240-pixel screen
        // start at (240 - 156) / 2 = 42.
        barX = ScreenFlusher.screenWidth() - 26 * count >> 1;
        setBackdrop(ScreenFlusher.screenWidth(), 7, 889192447);
        arrowSprite = sprites2[arrowSpriteIndex];
        arrowFrameBase = frameBase;
        arrowX = arrowPosition;
        barCursor = new Cursor(sprites2[141], 0, 0);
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
        // Entry n - 1 takes its state from isAvailable(n), so the bar must have at least six
        // entries.
        for (int index = 1; index < 7; index++) {
            barStates[index - 1] = isAvailable(index) ? 0 : 1;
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
        sprites2[121].getFrameBoundsWidth(14);
        sprites2[121].getFrameBoundsHeight(14);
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
        PngSpriteFont icons = sprites2[125];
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
        int cursorX = barX + 26 * selectedIndex + (26 - sprites2[121].getFrameBoundsWidth(14) >> 1);
        int cursorY = y + (18 - sprites2[121].getFrameBoundsHeight(14) >> 1);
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
        setSelectorIcon(124);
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
        drawArrow(leftX, leftY, leftFrame, true);
        drawArrow(rightX, rightY, rightFrame, false);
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
        setTicker(textId, 10, tickerSpeedDefault, 8);
    }

    private static void startTickerText(String text) {
        setTickerText(text, 10, tickerSpeedDefault, 8);
    }

    private static void setTicker(int textId, int startX, int speed, int gap) {
        // An id of zero or less leaves the ticker without text, and drawTicker then draws nothing.
        tickerText = textId > 0 ? ScreenFlusher.getText(textId) : null;
        tickerSpeed = speed;
        tickerPosition = ScreenFlusher.toFixed(startX);
        tickerGap = gap;
        sprites[2].measureText(tickerText);
        tickerWidth = PngSpriteFont.getTextWidth();
    }

    private static void setTickerText(String text, int startX, int speed, int gap) {
        tickerSpeed = speed;
        tickerPosition = ScreenFlusher.toFixed(startX);
        tickerText = text;
        tickerGap = gap;
        sprites[2].measureText(tickerText);
        tickerWidth = PngSpriteFont.getTextWidth();
    }

    private static void drawTicker(int width, int y) {
        if (tickerText == null) {
            return;
        }
        sprites[2].drawString(ScreenFlusher.graphics, tickerText, ScreenFlusher.fromFixed(tickerPosition), y, 20);
        // repeat the text until it fills the width
        for (int textX = ScreenFlusher.fromFixed(tickerPosition) + tickerWidth + tickerGap; textX < width; textX += tickerWidth + tickerGap) {
            sprites[2].drawString(ScreenFlusher.graphics, tickerText, textX, y, 20);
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
                    font = sprites[2];
                    text = ScreenFlusher.getText(line);
                } else if (line == 349) {
                    textBuffer.delete(0, textBuffer.length());
                    textBuffer.append(versionText);
                    font = sprites[2];
                    text = textBuffer.toString();
                } else {
                    text = ScreenFlusher.getText(line);
                    extraHeight = 0;
                    // Entry 364 reserves room below its text for the sprite frame drawn at entry
                    // 365, whose own text is never drawn.
                    if (line == 364) {
                        extraHeight = 0 + sprites2[1].getFrameBoundsHeight(1);
                    }
                    font = sprites[2];
                    if (text.length() > 1 && text.charAt(0) == '\u00a5') {
                        text = text.substring(1);
                    }
                    font.measureText(text);
                }
                if (line == 365) {
                    sprites2[1].setPalette(1);
                    sprites2[1].drawGlyph(ScreenFlusher.graphics, 1, (ScreenFlusher.screenWidth() >> 1) - (sprites2[1].getFrameBoundsWidth(1) >> 1), lineY - (sprites2[1].getFrameBoundsHeight(1) >> 1), 0);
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

    private static int[] buildPauseItems() {
        int[] items = new int[profileCount > 1 ? 3 : 2];
        // The first item reads 268 when a save exists and no progress has been made, and 304
        // otherwise. Item 269 appears only with more than one profile, so the list has three items
        // or two.
        items[0] = hasSave && progress == 0 ? 268 : 304;
        if (profileCount > 1) {
            items[1] = 269;
            items[2] = 270;
        } else {
            items[1] = 270;
        }
        return items;
    }

    private static void pauseScreen(int phase) throws Exception {
        if (phase == 0) {
            setHeaderText(271, -1, buildPauseItems());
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
                    pickReward(pendingItems);
                    setPending(2, 39);
                    setPendingIndex(12);
                }
            }
        }
        if (phase == 2 && (needsRedraw | ScreenFlusher.fullRepaint)) {
            if (currentScreen == 28) {
                paintUnlocks();
            } else if (currentScreen == 27) {
                drawResultsPanel();
            }
            drawMenuScreen();
        }
        if (phase == 3) {
            closeMenu();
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
                startCareer(inputPrompt, inputValue, inputMode, inputLimit);
            }
        }
        if (phase == 2 && (needsRedraw | ScreenFlusher.fullRepaint)) {
            drawInputBackground();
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
                // The state changes first; scores are then cleared and saved along with the
                // settings.
                setPendingIndex(22);
                resetRecordSlots();
                saveState();
                saveState();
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
                // Progress is erased and saved before the unlocks are reset and the settings
                // saved.
                setPendingIndex(22);
                resetCareer();
                saveState();
                resetUnlocks();
                saveState();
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
            if (inGame) {
                setHeaderText(9, 15, altConfirmItems);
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
                    if (inGame) {
                        setPendingIndex(24);
                    } else {
                        setPendingIndex(16);
                    }
                }
            } else if ((menuItems[menuCursor] & 0xfffffff) != 17 && (menuItems[menuCursor] & 0xfffffff) != 7) {
                // Ending the game runs before the state change.
                if ((menuItems[menuCursor] & 0xfffffff) == 18 || (menuItems[menuCursor] & 0xfffffff) == 6) {
                    endGame();
                    setPendingIndex(49);
                }
            } else if (inGame) {
                setPendingIndex(24);
            } else {
                setPendingIndex(16);
            }
        }
        if (phase == 2 && (needsRedraw | ScreenFlusher.fullRepaint)) {
            if (inGame) {
                updateScreen();
            } else {
                drawTitleBackground();
            }
            drawMenuScreen();
        }
    }
}
