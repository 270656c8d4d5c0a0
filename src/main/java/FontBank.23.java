public final class FontBank extends ScreenFlusher implements Renderable {

    static int gameMode;
    static int menuIndex;
    static boolean hasPending2;
    static int frameCount2;
    static int hintIndex;
    static int laneCount;
    static String bannerText;
    static int coins;
    static int[] cellStates;
    static int drawSparks;
    static int drawMessage;
    static int[] rowOffsets;
    static int centerIndex;
    static int carCount;
    static int lifeCount;
    static int animTime;
    static int detailIndex;
    static int loseCount;
    static int scrollY;
    static int descriptionLines;
    static int bonusCount;
    static int value47;
    static Cursor cursor2;
    static int value56;
    static int selectorIndex;
    static final int defaultX;
    static int value63;
    static int value64;
    static String[] texts4;
    static boolean unlockPrompt;
    static String statusText;
    static int bonusIndex3;
    static String errorMessage;
    static int titleIndex;
    static int inputValue;
    static int sliderValue;
    static int bonusCount3;
    static int busyCount;
    static int columnCount;
    static final int cellCount2;
    static int inputTimer;
    static int lastCharGroup;
    static int bestTime2;
    static final int[] bonusTableA;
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
    static int bonusIndex2;
    static int phaseTargetScore;
    public static StringBuffer textBuffer;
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
    static PngSpriteFont[] fonts;
    static PngSpriteFont[] sprites;
    static PngSpriteFont currentSprite;
    static int maxLevel;
    static int curDir;
    static int[] colorRanges;
    static int trackWidth;
    static int trackHeight;
    static Entity player;
    static Entity[] carList;
    static int bestScore3;
    static int lastScore;
    static int tickTime;
    static int hurryTime;
    static boolean busy;
    static int blinkTimer2;
    static int moveBase;
    static int elapsedTime;

    // Draws the backdrop frame and, when the player's segment lies in a range, an interpolated overlay frame.
    private static void drawBackdrop(int x, int y) {
        sprites[113].drawFrame(ScreenFlusher.graphics, captionLevel, x, y, 0);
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
                sprites[113].drawFrame(ScreenFlusher.graphics, 4, x + offsetX, y + offsetY, 0);
        }
    }

    // Resets the status bar to the given mode with a limit of 100.
    private static void initBar(int mode) {
        barFrame = 0;
        barMode = mode;
        barValue = 0;
        barTarget = 0;
        barLimit = ScreenFlusher.toFixed(100);
        barDecay = true;
        barVisible = true;
        barLabel = null;
        barFrame = 0;
        textTimer = 0;
        hasPending = false;
    }

    // Configures the bar with a start value and a limit.
    private static void setupBar(int value, int limit) {
        initBar(1);
        barValue = ScreenFlusher.toFixed(value);
        barLimit = ScreenFlusher.toFixed(limit);
        // The step is proportional to the limit, so moving across the whole bar takes the same
        // number of updates whatever the limit. The step is applied once per call, not scaled by
        // delta.
        barStep = ScreenFlusher.mulFixed(barMax, barLimit) / 100;
        barTarget = barValue;
    }

    // Configures the bar as completely filled up to the given value.
    private static void setupBarFull(int value) {
        initBar(2);
        barValue = ScreenFlusher.toFixed(value);
        barLimit = ScreenFlusher.toFixed(value);
        barStep = ScreenFlusher.mulFixed(barMax, barLimit) / 100;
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
        textFrame = frame;
        textTimer = 1000;
    }

    // Shows a status frame until it is replaced.
    private static void setFrameHold(int frame) {
        textFrame = frame;
        hasPending = true;
    }

    // Moves the bar value toward its target and counts down the status frame timer.
    private static void updateBar(int delta) {
        switch (barMode) {
            case 0:
                // Mode 0 drains by the raw delta, and only once barDecay has been cleared; initBar
                // sets barDecay, so by default the value holds still.
                if (!barDecay) {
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
        if (textTimer > 0)
            textTimer -= delta;
    }

    // Draws the bar plate, its clipped fill, the status icon and the value label.
    private static void drawBar(int x, int y) {
        if (!barVisible)
            return;
        sprites[111].drawFrame(ScreenFlusher.graphics, 6, x, y, 0);
        int clipX = ScreenFlusher.getClipX();
        int clipY = ScreenFlusher.getClipY();
        int clipWidth = ScreenFlusher.getClipWidth();
        int clipHeight = ScreenFlusher.getClipHeight();
        // The fill is 61 pixels at the limit, so half the limit gives 30. The previous clip is
        // restored afterwards so that later drawing is not cut off.
        ScreenFlusher.setClip(x + 24, y + 7, barValue * 61 / barLimit, 12);
        sprites[111].drawFrame(ScreenFlusher.graphics, 7, x, y, 0);
        ScreenFlusher.setClip(clipX, clipY, clipWidth, clipHeight);
        int third = (barLimit / 3);
        int level;
        // The level icon has three steps by thirds of the limit; the value at the limit would give
        // 3 and is capped at 2.
        if ((level = barValue / third) > 2)
            level = 2;
        // While the timed frame runs, or a held frame is pending, the status frame replaces the
        // level icon. hasPending is cleared only by initBar.
        if (textTimer <= 0 && !hasPending)
            sprites[111].drawFrame(ScreenFlusher.graphics, barFrame + level, x, y, 0);
        else
            sprites[111].drawFrame(ScreenFlusher.graphics, textFrame, x, y, 0);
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
                textContent = fonts[2].wrapText(text, 160);
                return;
            case 1:
                textContent = text;
                return;
            case 2:
            case 3:
            case 4:
                textContent = text;
                short[] breaks;
                // If breakLines returns null, the previous textGlyphs array is kept.
                if ((breaks = fonts[2].breakLines(text, 160)) != null) {
                    textGlyphs = new short[breaks.length];
                    for (int index = 0; index < breaks.length; index++)
                        textGlyphs[index] = breaks[index];
                }
                glyphCount = 0;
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
    private static void setTextRepeat(boolean openPanel) {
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
                textCursor.advance(delta);
                if (textCursor.isDone()) {
                    textCursor.setAnimation(1, 1);
                    textState = 1;
                }
                break;
            case 1:
                // A delay of -1 holds the message until setTextRepeat is called.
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
                textCursor.advance(delta);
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
                fonts[2].drawWrapped(ScreenFlusher.graphics, textContent, textGlyphs, x + 4, y + 4, glyphCount, 2, 20);
                break;
        }
    }

    // Switches the phase banner state; states 0 and 2 start a 500 ms wipe.
    private static void setPhase4(int state) {
        switch (state) {
            case 0:
            case 2:
                phaseTimer2 = 500;
                break;
        }
        phaseState = state;
    }

    // Hides the phase banner.
    private static void resetPhase() {
        setPhase4(3);
        phaseIndex = 0;
    }

    // Looks up the phase ahead of the player and advances the banner states.
    private static void updatePhase2(int delta) {
        // phaseIndex ends as the farthest offset within 15 segments ahead at which findLinkA
        // returns anything other than -1. drawPhase shows it times 10.
        for (int ahead = 0; ahead < 15; ahead++) {
            int link;
            if ((link = findLinkA(player.segment + ahead)) != -1)
                phaseIndex = ahead;
        }
        switch (phaseState) {
            case 0:
                phaseTimer2 -= delta;
                if (phaseTimer2 <= 0) {
                    setPhase4(1);
                    return;
                }
                break;
            case 1:
                if (phaseIndex <= 0) {
                    setPhase4(2);
                    return;
                }
                // handlePhaseActive runs on every update while something lies ahead.
                handlePhaseActive();
                return;
            case 2:
                phaseTimer2 -= delta;
                if (phaseTimer2 <= 0) {
                    setPhase4(3);
                    return;
                }
                break;
            case 3:
                if (phaseIndex > 0)
                    setPhase4(0);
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
    private static void drawPhase(int y) {
        switch (phaseState) {
            case 0: {
                int width;
                // Wipe width grows over the 500 ms. Example: with 125 ms left on a 240-pixel
                // screen, the width is 180.
                drawSeparators(width = ((500 - phaseTimer2) * ScreenFlusher.screenWidth()) / 500, y);
                break;
            }
            case 1:
                drawSeparators(ScreenFlusher.screenWidth(), y);
                fonts[1].drawString(ScreenFlusher.graphics, ScreenFlusher.getText(25), ScreenFlusher.screenWidth() >> 1, y + 2,
                        17);
                formatNumber(phaseIndex * 10, true, false);
                fonts[1].drawString(ScreenFlusher.graphics, textBuffer.toString(), ScreenFlusher.screenWidth() >> 1, y + 18,
                        17);
                drawPulse(42, y + 0, 2, true);
                drawPulse(190, y + 0, 5, false);
                break;
            case 2: {
                int width;
                drawSeparators(width = (phaseTimer2 * ScreenFlusher.screenWidth()) / 500, y);
                break;
            }
        }
    }

    // Draws the lap plate with the current lap out of the lap count.
    private static void drawCounter(int x, int y) {
        int lap = player.lap;
        // Lap 0, before the start, shows as 1, and laps beyond maxLevel are capped to it.
        if (lap == 0)
            lap = 1;
        else if (player.lap > maxLevel)
            lap = maxLevel;
        sprites[110].frameHeight(3);
        sprites[110].drawFrame(ScreenFlusher.graphics, 3, x, y, 0);
        currentSprite.drawString(ScreenFlusher.graphics, ScreenFlusher.getText(33), x + 34, y + 35, 24);
        currentSprite.drawString(ScreenFlusher.graphics, new StringBuffer().append("").append(lap).append(" / ").append(maxLevel)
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
            switch (curDir) {
                case 0:
                    setCaption(0);
                    break;
                case 1:
                    setCaption(1);
                    break;
                case 7:
                    setCaption(2);
                    break;
                case 8:
                    setCaption(3);
                    break;
            }
    }

    // Draws the open panel content or the closed frame, then any running transition.
    private static void drawPanel(int x, int y) {
        if (panelOpen)
            switch (panelKind) {
                case 0:
                    drawPanelFrame(x, y, 41, 41);
                    break;
                case 1:
                    drawBackdrop(x, y);
                    break;
            }
        else
            sprites[105].drawFrame(ScreenFlusher.graphics, panelFrame, x, y, 0);
        if (panelState != 2) {
            panelAnim.setPosition(x, y);
            panelAnim.draw();
        }
    }

    // Runs the panel transition, flipping the open state between its halves.
    private static void updatePanel(int delta) {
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
        panelAnim.advance(delta);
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
    private static void setValue(int value) {
        valueNow = value;
        valueTarget = valueNow;
    }

    // Moves the rolling target by a delta and restarts the roll.
    private static void addTarget(int delta) {
        valueFrom = valueNow;
        valueTarget += delta;
        if (valueTarget < 0)
            valueTarget = 0;
        valueElapsed = 0;
        flagSet = delta > 0;
    }

    // Rolls the shown value toward its target over 1200 ms.
    private static void animateValue(int delta) {
        if (valueNow == valueTarget) {
            valueNow = valueTarget;
            return;
        }
        valueElapsed += delta;
        // Linear roll over 1200 ms from valueFrom. Example: rolling from 100 to 400, 600 ms in,
        // gives 250.
        valueNow = valueFrom + (((valueTarget - valueFrom) * valueElapsed) / 1200);
        // flagSet records the direction of the last addTarget, so the clamp stops the roll at the
        // target from either side.
        if (flagSet) {
            if (valueNow > valueTarget) {
                valueNow = valueTarget;
                return;
            }
        } else if (valueNow < valueTarget)
            valueNow = valueTarget;
    }

    // Draws the rolling value.
    private static void drawScore(int x, int y) {
        prependNumber(valueNow);
        fonts[3].drawString(ScreenFlusher.graphics, textBuffer.toString(), x, y, 24);
    }

    // Shows a caption for the given time.
    private static void startList(int index, int wait) {
        listIndex = index;
        listWait = wait;
        listCounter = 0;
    }

    // Draws the caption while its time lasts, then plays out the closing animation.
    private static void drawList(int y, int style) {
        if (listIndex == -1)
            return;
        // After the wait, style 0 plays the closing animation one frame per draw call rather than
        // by time; other styles end at once.
        if (listWait <= 0) {
            if (style == 0) {
                int frames = sprites[107].frameCount(0);
                sprites[107].drawAnimFrame(ScreenFlusher.graphics, 0, listCounter++, Layout.bannerX, y, 0);
                if (listCounter < frames)
                    return;
            }
            listIndex = -1;
            return;
        }
        if (style == 0)
            sprites[107].drawFrame(ScreenFlusher.graphics, 0, Layout.bannerX, y, 0);
        else if (style == 1) {
            ScreenFlusher.setColor(0xffffff);
            ScreenFlusher.fillRect(Layout.boxX, y, Layout.boxWidth, 24);
            ScreenFlusher.setColor(0x287090);
            ScreenFlusher.fillRect(Layout.boxX + 1, y + 1, Layout.boxWidth - 2, 22);
            sprites[98].drawFrame(ScreenFlusher.graphics, 2, Layout.iconX, y + 5, 0);
        }
        fonts[1].drawString(ScreenFlusher.graphics, ScreenFlusher.getText(listIndex), Layout.captionX, y + 6, 17);
        // The caption time counts down here, in drawing, by tickTime rather than by an update
        // delta.
        listWait -= tickTime;
    }

    // Draws up to three ranking rows, highlighting the player's row.
    private static void drawRanking(int x, int y) {
        // At most three rows. Each row needs a car holding that rank, because findStage returns
        // null otherwise.
        int rows = ScreenFlusher.min(3, carList.length);
        for (int rank = 0; rank < rows; rank++) {
            Entity car;
            int rowHeight;
            // The player's row uses frame 1 and is shifted 7 pixels left. Text is centred
            // vertically in each row.
            if ((car = findStage(rank)) == player) {
                sprites[110].drawFrame(ScreenFlusher.graphics, 1, x - 7, y, 0);
                rowHeight = sprites[110].frameHeight(1);
                currentSprite.drawString(ScreenFlusher.graphics, new StringBuffer().append("").append(rank + 1).toString(),
                        x - 7 + 7, y + ((rowHeight - fonts[2].lineHeight) >> 1) + 1, 17);
            } else {
                sprites[110].drawFrame(ScreenFlusher.graphics, 0, x, y, 0);
                rowHeight = sprites[110].frameHeight(0);
                currentSprite.drawString(ScreenFlusher.graphics, new StringBuffer().append("").append(rank + 1).toString(), x + 7,
                        y + ((rowHeight - fonts[2].lineHeight) >> 1) + 1, 17);
            }
            currentSprite.drawString(ScreenFlusher.graphics, car.name, x - 7 + 20, y + ((rowHeight - fonts[2].lineHeight) >> 1) + 1, 20);
            y += rowHeight;
        }
    }

    // Finds the car holding the given rank.
    private static Entity findStage(int rank) {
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
    private static void updateScroll(int delta) {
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
        // Eases from the angle drawn last frame; lastNeedleAngle is only updated in drawGauge, so
        // this must run before the gauge is drawn.
        trackWidth = lerpClamped(trackHeight, trackWidth, delta * 5);
        if (isBarFull())
            arrowAnim.advance(ScreenFlusher.deltaTime);
    }

    // Draws the speedometer: gear, three-digit speed and needle.
    private static void drawGauge(int x, int y) {
        int speed;
        if ((speed = toDisplaySpeed(player.speed)) < 0)
            speed = 0;
        sprites[108].drawFrame(ScreenFlusher.graphics, 0, x, y, 0);
        sprites[108].drawFrame(ScreenFlusher.graphics, 1 + player.gear, x + 31, y + 17, 0);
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
            sprites[108].drawFrame(ScreenFlusher.graphics, 9 + hundreds, x + 37, y + 41, 0);
        }
        if ((tens > 0) || (hundreds > 0))
            sprites[108].drawFrame(ScreenFlusher.graphics, 9 + tens, x + 41, y + 41, 0);
        sprites[108].drawFrame(ScreenFlusher.graphics, 9 + ones, x + 45, y + 41, 0);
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
        sliderHeight = sprites[112].frameHeight(sliderId);
        sliderTextY = (sliderHeight - fonts[2].lineHeight) >> 1;
        initScroll();
        showLabel(label);
    }

    // Advances the slider label.
    private static void updateSlider(int delta) {
        scrollText(delta);
    }

    // Draws the slider with its clipped label when the value is inside its range.
    private static void drawSlider(int x, int y, int value) {
        // The slider is hidden outside sliderMin to sliderMax, and also when the range is empty.
        if (value > sliderMax || value < sliderMin || sliderMin == sliderMax)
            return;
        sprites[112].drawFrame(ScreenFlusher.graphics, sliderId, x, y, 0);
        int clipX = ScreenFlusher.getClipX();
        int clipY = ScreenFlusher.getClipY();
        int clipWidth = ScreenFlusher.getClipWidth();
        int clipHeight = ScreenFlusher.getClipHeight();
        ScreenFlusher.setClip(x, y, sliderWidth, sliderHeight);
        // The label starts at the right edge and is clipped to the 38-pixel window. Frame sliderId
        // + 1 is then drawn over it as a cover.
        drawText2(x + sliderWidth, y + sliderTextY);
        ScreenFlusher.setClip(clipX, clipY, clipWidth, clipHeight);
        sprites[112].drawFrame(ScreenFlusher.graphics, sliderId + 1, x, y, 0);
    }

    // Counts down the hurry time and toggles the blink.
    private static void updateTimer(int delta) {
        if (hurryTime <= 0)
            return;
        hurryTime -= delta;
        // The blink toggles every blinkInterval only while hurry time remains, and freezes in its
        // last state afterwards.
        if (blinkTimer2 > 0) {
            blinkTimer2 -= delta;
            return;
        }
        busy = !busy;
        blinkTimer2 = Layout.blinkInterval;
    }

    // Draws the time plate: remaining or total time, lap time and the second time line.
    private static void drawStatus(int x, int y) {
        sprites[110].drawFrame(ScreenFlusher.graphics, 2, x, y, 0);
        currentSprite.drawString(ScreenFlusher.graphics, ScreenFlusher.getText(31), x + 34, y + 3, 24);
        if (hurryTime > 0) {
            int remaining;
            // formatTime writes into the shared textBuffer, so each result must be drawn before
            // the next formatTime call.
            formatTime(remaining = remainingTime(), true, true, false);
            if (busy)
                currentSprite.drawString(ScreenFlusher.graphics, new StringBuffer().append("").append((Object) textBuffer).toString(),
                        x + 57, y + 3, 17);
            if (player.lap > 1) {
                // Palette 2 colours the elapsed time, and frame 5 replaces frame 4 once it reaches
                // toSeconds(60000). The palette is reset afterwards so later strings are not
                // tinted.
                currentSprite.setPalette(2);
                if (elapsedTime >= toSeconds(60000))
                    sprites[110].drawFrame(ScreenFlusher.graphics, 5, x, y, 0);
                else
                    sprites[110].drawFrame(ScreenFlusher.graphics, 4, x, y, 0);
                formatTime(elapsedTime, false, true, true);
                currentSprite.drawString(ScreenFlusher.graphics, new StringBuffer().append("").append((Object) textBuffer).toString(),
                        x - 4, y + 3, 24);
                currentSprite.setPalette(0);
            }
        } else {
            formatTime(totalTime(), true, true, false);
            currentSprite.drawString(ScreenFlusher.graphics, new StringBuffer().append("").append((Object) textBuffer).toString(), x + 57,
                    y + 3, 17);
        }
        formatTime(moveBase, true, true, false);
        currentSprite.drawString(ScreenFlusher.graphics, ScreenFlusher.getText(32), x + 34, y + 19, 24);
        currentSprite.drawString(ScreenFlusher.graphics, new StringBuffer().append("").append((Object) textBuffer).toString(), x + 57,
                y + 19, 17);
    }

    // Draws the plate with the last and best speed values.
    private static void drawStats(int x, int y) {
        sprites[110].drawFrame(ScreenFlusher.graphics, 2, x, y, 0);
        currentSprite.drawString(ScreenFlusher.graphics, ScreenFlusher.getText(35), x + 48, y + 3, 24);
        currentSprite.drawString(ScreenFlusher.graphics, new StringBuffer().append("").append(toDisplaySpeed(lastScore)).toString(),
                x + 50, y + 3, 20);
        currentSprite.drawString(ScreenFlusher.graphics, ScreenFlusher.getText(36), x + 48, y + 19, 24);
        currentSprite.drawString(ScreenFlusher.graphics, new StringBuffer().append("").append(toDisplaySpeed(bestScore3)).toString(),
                x + 50, y + 19, 20);
    }

    FontBank(Object first, Object second) {
        super(first, second);
        int ids[] = { 332, 333 };
        resetState();
        // This is set after resetState so that the reset does not overwrite it.
        menuIndex = 1;
    }

    // Runs one frame; on failure paints the exception text on a black screen.
    final void render() throws Exception {
        Object state = null;
        // The whole frame, update included, is skipped while RenderGate reports busy.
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
}
