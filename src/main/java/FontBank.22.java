public final class FontBank extends GameCanvas implements Renderable {
    static boolean active;
    static String bottomMessage;
    static int coins;
    static int[] savedSelections;
    static int timerTicks;
    static int selectedIndex;
    static int scrollTop;
    static final int[] boardLayoutA;
    static int[] menuItems;
    static int menuCursor;
    static int enterCounter;
    static int drawSparks;
    static int drawMessage;
    static int centerIndex;
    static int carCount;
    static int ammoCount;
    static int frameIndex;
    static int currentRecord;
    static int panelMode;
    static int levelIndex;
    static int pendingSlot;
    static int countdown;
    static final int BLINK_PERIOD;
    static int detailIndex;
    static String[] detailStrings;
    static int value47;
    static int targetIndex;
    static int value49;
    static int bonusIndex3;
    static int actionCountdown;
    static int value106;
    static int titleIndex;
    static int inputValue;
    static int sliderValue;
    static int bonusCount3;
    static final int cellCount2;
    static int inputTimer;
    static int bestTime2;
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
    static int cellLimit;
    static int phaseScore;
    static int columnIndex;
    static int cellCount;
    static int cellIndex;
    static int cellPhase;
    static int bonusTimer;
    static int savedScore;
    static final int[] frameCounts;
    public static StringBuffer textBuffer;
    static boolean flagAFired;
    static boolean padHours;
    static boolean showClockSuffix;
    static boolean currencyAfterAmount;
    static boolean compactMoney;
    static int unlockedItems;
    static final int[] entryTable;
    static int maskA;
    static int maskB;
    static int[] recordSlots;
    static int modeA;
    static int currentMode2;
    static int lastKey;
    static int transitionLeft;
    static int offsetX2;
    static int offsetY;
    static int stateId;
    static boolean paused2;
    static int bestLevel2;
    static int idleTicks;
    static int lastLevelKey;
    static int streak;
    static int lapLimit;
    static int lastScoreKey;
    static int streakBonus;
    static final int idleLimit;
    static final int fastThreshold;
    static int pendingIndex;
    static int messageTimer;
    static int pendingAmount;
    static int messageOffset;
    static int messageType;
    static String messageText;
    static boolean messageShown;
    static final int minBarX;
    static final int maxBarX;
    static final int largeGap;
    static final int bigGap;
    static final int barSpeedThreshold;
    static int barValue2;
    static int barTarget2;
    static int barWidth3;
    static int barHeight3;
    static int barStepX;
    static int barStepY;
    static Cursor gaugeCursor;
    static String captionText;
    static int captionStyle;
    static int captionMax;
    static int captionValue;
    static int captionCount;
    static int captionLevel;
    static PngSpriteFont[] fonts;
    static PngSpriteFont[] sprites;
    static boolean needsRedraw;
    static int maxLevel;
    static int curDir;
    static int cycleLength;
    static int[] segmentCurves;
    static int[] lapTimes;
    static int[][] drawQueue;
    static int panelColor;
    static int bladeCount;
    static int[][] bladeTable;
    static int triggerId;
    static int triggerTimer;
    static int triggerTicks;
    static Entity player;
    static Entity[] carList;
    static int opponentSpeaker;
    static int tickTime;
    static int barRatio;
    static boolean metric;
    static boolean scoringDisabled;
    static int[] thresholds;
    static int stageMode;
    static boolean adaptiveFlag;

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
        maskA = -1;
        maskB = -1;
    }

    private static void setBitA(int bit) {
        // Java uses only the low 5 bits of a shift count, so ids must be 0 to 31; 32 would alias
        // bit 0.
        maskA |= 1 << bit;
    }

    private static boolean hasBitA(int bit) {
        return (maskA & 1 << bit) != 0;
    }

    private static void setBitB(int bit) {
        maskB |= 1 << bit;
    }

    private static boolean hasBitB(int bit) {
        return (maskB & 1 << bit) != 0;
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

    private static void selectEntry(int key, int mode) {
        // The selection is cleared first, so an unknown key or a mode above 1 leaves it at (-1,
        // -1).
        setSelection(-1, -1);
        boolean found = false;
        if (mode > 1) {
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

        int valueB = entryTable[index + 1];
        int valueA = entryTable[index + 2];
        // Only mode 0 can set the B id, while modes 0 and 1 can set the A id. Ids already set are
        // passed as -1, so setSelection sees only newly set bits.
        if (mode == 0 && valueB != -1 && !hasBitB(valueB)) {
            setBitB(valueB);
        } else {
            valueB = -1;
        }

        if (valueA != -1 && !hasBitA(valueA)) {
            setBitA(valueA);
        } else {
            valueA = -1;
        }

        setSelection(valueB, valueA);
        // Saved whenever the key is found, even if nothing new was set.
        saveState();
    }

    private static void enterMode(int mode, int hudFlags) {
        modeA = mode;
        currentMode2 = hudFlags;
        setStage(0);
        // Bit 1024 is forced on, so the message box and scoring run in every mode.
        currentMode2 |= 1024;
        initGauge();
        if (stageMode != 5 || isModeComplete()) {
            setValue(0);
        }

        createArrow();
        resetScoring();
        setSprite(124);
        resetPhase();
        switch(modeA) {
            case 0:
            case 1:
            case 3:
                // In modes 0, 1 and 3, any direction other than 0, 1, 7 or 8 opens panel 0.
                // Everything else opens panel 1.
                if (curDir != 0 && curDir != 8 && curDir != 1 && curDir != 7) {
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
     * Draws each element whose bit is set in lastMode3, in this order, so later ones paint over
     * earlier ones. Right-side items add offsetX2 and left-side items subtract it, so both slide
     * in from the edges during stage 1.
     */
    private static void drawHud() {
        moveCursor(0, 0);
        // Stage 0 draws nothing.
        if (stateId != 0) {
            if ((currentMode2 & 1) != 0) {
                // With the score shown (bit 16), the right column moves down to leave it room.
                if ((currentMode2 & 16) != 0) {
                    drawRanking(145 + offsetX2, 20);
                } else {
                    drawRanking(145 + offsetX2, 4);
                }
            }

            if ((currentMode2 & 2) != 0) {
                drawBar(50 + offsetY, 26);
            }

            if ((currentMode2 & 4) != 0) {
                drawText(50, 22);
            }

            if ((currentMode2 & 8) != 0) {
                drawBarGauge(53, 6 - offsetX2);
            }

            if ((currentMode2 & 16) != 0) {
                drawScore(237 + offsetX2, 4);
            }

            if ((currentMode2 & 32) != 0) {
                drawPanel(2 - offsetX2, 8);
            }

            if ((currentMode2 & 64) != 0) {
                drawSlider(4 - offsetX2, 54, player.segment);
            }

            if ((currentMode2 & 128) != 0) {
                drawCaption(4 - offsetX2, 53);
            }

            if ((currentMode2 & 256) != 0) {
                if ((currentMode2 & 16) != 0) {
                    drawStatus(145 + offsetX2, 61);
                } else {
                    drawStatus(145 + offsetX2, 50);
                }
            }

            if ((currentMode2 & 512) != 0) {
                if ((currentMode2 & 16) != 0) {
                    drawCounter(145 + offsetX2, 61);
                } else {
                    drawCounter(145 + offsetX2, 50);
                }
            }

            if ((currentMode2 & 2048) != 0) {
                drawGauge(175, 245 + offsetX2);
            }

            if ((currentMode2 & 4096) != 0) {
                drawSparkLine(Layout.sparkX - offsetX2, Layout.sparkY);
            }

            if ((currentMode2 & 1024) != 0) {
                drawMessageBox(Layout.messageX, Layout.messageY);
            }

            if ((currentMode2 & 8192) != 0) {
                if ((currentMode2 & 16) != 0) {
                    drawStats(145 + offsetX2, 61);
                } else {
                    drawStats(145 + offsetX2, 50);
                }
            }

            if ((currentMode2 & 16384) != 0) {
                drawPhase(122);
            }

        }
    }

    /**
     * Draws frame plus offset, then returns the sum of the absolute values of bounds entries 0 and
     * 2 for that frame.
     */
    static int measureSprite(PngSpriteFont sprite, int frame, int offset, int x, int y) {
        frame += offset;
        sprite.drawFrame(ScreenFlusher.graphics, frame, x, y, 0);
        sprite.getFrameBounds(lapTimes, frame, 0, 0, 0);
        return ScreenFlusher.abs(lapTimes[0]) + ScreenFlusher.abs(lapTimes[2]);
    }

    private static boolean isState(int state) {
        return state == stateId;
    }

    private static void setStage(int stage) {
        switch(stage) {
            // Stages 0 and 1 both start fully slid out with 800 of transition time, but only stage
            // 1 counts it down.
            case 0:
            case 1:
                offsetX2 = 100;
                offsetY = 160;
                transitionLeft = 800;
                break;
            case 2:
                offsetX2 = 0;
                offsetY = 0;
                transitionLeft = 0;
        }

        stateId = stage;
    }

    private static void tickState(int elapsed) {
        // Segment changes are tracked in every state so lastKey stays current during the slide-in.
        // Only stage 2 passes the flag to the caption.
        boolean segmentChanged = false;
        if (player.segment != lastKey) {
            lastKey = player.segment;
            segmentChanged = true;
        }

        switch(stateId) {
            case 1:
                // HUD slides in while the transition runs down
                transitionLeft -= elapsed;
                // Linear slide: 400 left gives offsets of 50 and 80.
                offsetX2 = 100 * transitionLeft / 800;
                offsetY = 160 * transitionLeft / 800;
                if (transitionLeft <= 0) {
                    transitionLeft = 0;
                    // Stage 2 zeroes the offsets, and this tick skips the stage-2 updates.
                    setStage(2);
                    return;
                }
                break;
            case 2:
                if ((currentMode2 & 2) != 0) {
                    updateBar(elapsed);
                }

                if ((currentMode2 & 4) != 0) {
                    updateText(elapsed);
                }

                if ((currentMode2 & 8) != 0) {
                    // Gauge, score, panel and phase updates take frameDelta; the others take
                    // elapsed.
                    updateGauge(ScreenFlusher.frameDelta);
                }

                if ((currentMode2 & 16) != 0) {
                    animateValue(ScreenFlusher.frameDelta);
                }

                if ((currentMode2 & 32) != 0) {
                    updatePanel(ScreenFlusher.frameDelta);
                }

                if ((currentMode2 & 64) != 0) {
                    updateSlider(4 - offsetX2);
                }

                if ((currentMode2 & 128) != 0) {
                    decrementCaption(segmentChanged);
                }

                if ((currentMode2 & 1024) != 0) {
                    updateScoring();
                }

                if ((currentMode2 & 2048) != 0) {
                    updateScroll(elapsed);
                }

                if ((currentMode2 & 256) != 0) {
                    updateTimer(elapsed);
                }

                if ((currentMode2 & 16384) != 0) {
                    updatePhase2(ScreenFlusher.frameDelta);
                }
        }

    }

    private static void drawSparkLine(int x, int y) {
        if (triggerId > 0) {
            // While hold time remains, frame 0 and the text stay up, counting down by frameStep
            // per draw.
            if (triggerTimer > 0) {
                sprites[107].drawFrame(ScreenFlusher.graphics, 0, x, y, 0);
                fonts[0].setPalette(0);
                fonts[0].drawString(ScreenFlusher.graphics, getString(triggerId), x, y + 5, 17);
                triggerTimer -= tickTime;
            } else {
                int frameCount = sprites[107].getFrameCount(0);
                // After the hold, the animation plays once and sparkTextId becomes -1. sparkFrame
                // is not reset here.
                sprites[107].drawAnimFrame(ScreenFlusher.graphics, 0, triggerTicks++, x, y, 0);
                if (triggerTicks >= frameCount) {
                    triggerId = -1;
                }
            }

        }
    }

    private static void checkBonusTier(int value) {
        // Only on laps strictly between 1 and maxLevel.
        if (player.lap > 1 && player.lap < maxLevel) {
            int textId = -1;
            // Thresholds must be ascending, and a value at or above thresholds[2] shows nothing.
            if (value < thresholds[0]) {
                textId = 62;
            } else if (value < thresholds[1]) {
                textId = 63;
            } else if (value < thresholds[2]) {
                textId = 64;
            }

            if (textId > 0) {
                showText(ScreenFlusher.localized(textId), Layout.messageDuration, 1);
            }

        }
    }

    private static void resetScoring() {
        pendingIndex = -1;
        messageTimer = 0;
        pendingAmount = 0;
        messageOffset = 0;
        messageType = -1;
        messageText = null;
        bestLevel2 = -1;
        idleTicks = 0;
        streak = 0;
        lapLimit = 0;
        streakBonus = 0;
        messageShown = false;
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
                idleTicks = 0;
            } else {
                idleTicks += tickTime;
            }

            if (player.airTime <= 0) {
                streakBonus = 0;
            }

            // bestLevel2 first rises to the highest rank seen, so the branch below fires when rank
            // drops under it. For example, ranks 5 then 4 give one message and record 4; a return
            // to 5 just raises it again.
            if (bestLevel2 == -1 || player.rank > bestLevel2) {
                bestLevel2 = player.rank;
            }

            if (player.driftState == 0) {
                streak = 0;
            }

            if (messageShown) {
                // The 500 penalty is taken once each time messageShown is set.
                barPoints -= 500;
                if (adaptiveFlag) {
                    appendLabeledNumber(ScreenFlusher.abs(-500), true, true);
                    showScoreMessage(4, ScreenFlusher.localized(68) + " " + "\\2" + "-" + textBuffer.toString() + "\\0 ", Layout.penaltyDuration, -500, 2);
                } else {
                    showScoreMessage(4, ScreenFlusher.localized(69) + "\\0 ", Layout.penaltyDuration, -500, 2);
                }

                messageShown = false;
            } else if (player.rank < bestLevel2) {
                bestLevel2 = player.rank;
                showScoreMessage(0, ScreenFlusher.localized(67) + "\\0", Layout.messageDuration, 100, 1);
                flashTimer += 100;
            } else if (player.airTime > 0 && !player.crashed) {
                // One bonus per new segment while airborne. streakBonus grows by one each time, so
                // the label reads 10, 20, 30.
                if (player.segment != lastScoreKey) {
                    lastScoreKey = player.segment;
                    ++streakBonus;
                    appendUnit(streakBonus * 10, true, false);
                    showScoreMessage(1, ScreenFlusher.localized(65) + " " + "\\2" + textBuffer.toString() + "\\0", Layout.messageDuration, 100, 2);
                    extraPoints += 100;
                }
            } else if (player.driftState != 0) {
                if (player.segment != lastLevelKey) {
                    lastLevelKey = player.segment;
                    ++streak;
                    ++lapLimit;
                    int points = 100;
                    // Drifting above fastThreshold doubles the segment bonus to 200.
                    if (player.speed > fastThreshold) {
                        points = 200;
                    }

                    appendUnit(streak * 10, true, false);
                    showScoreMessage(2, ScreenFlusher.localized(66) + " " + "\\2" + textBuffer.toString() + "\\0", Layout.messageDuration, points, 2);
                    bonusPoints += points;
                }
            } else if (player.speed >= player.topSpeed && !paused2 && idleTicks >= idleLimit) {
                paused2 = true;
                showScoreMessage(3, ScreenFlusher.localized(61), Layout.messageDuration, 100, 1);
                gemPoints += 100;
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
                pendingIndex = -1;
            }

            if (messageTimer > 0) {
                messageTimer -= tickTime;
            } else {
                // The queued amount is added only while the score display bit (16) is on;
                // otherwise it is dropped.
                if ((currentMode2 & 16) != 0 && pendingAmount != 0) {
                    addTarget(pendingAmount);
                    pendingAmount = 0;
                }

                pendingIndex = -1;
                messageType = -1;
            }
        }
    }

    private static void drawMessageBox(int x, int y) {
        if (!scoringDisabled) {
            if (messageTimer > 0) {
                fonts[1].drawString(ScreenFlusher.graphics, messageText, x, y, 17);
                // Only positive amounts float above the text, so penalties show no number.
                if ((currentMode2 & 16) != 0 && pendingAmount > 0) {
                    prependNumber(pendingAmount);
                    fonts[3].drawString(ScreenFlusher.graphics, textBuffer.toString(), x, y - messageOffset - 6, 33);
                    // In the second half of the message's duration the number drifts up toward 12
                    // pixels.
                    if (messageTimer <= Layout.messageDuration / 2) {
                        messageOffset = lerpClamped(messageOffset, 12, ScreenFlusher.speedFactor / 3);
                    }
                }

            }
        }
    }

    // Lower-priority messages are ignored while a higher-priority one is showing.
    private static void showScoreMessage(int type, String text, int duration, int amount, int priority) {
        // pendingIndex is -1 when nothing is queued, so any priority is accepted then. An equal
        // priority replaces the current message.
        if (priority >= pendingIndex) {
            // The same type, before its number starts floating, adds to the queued amount (two
            // 100-point drifts show 200). Otherwise the old amount is flushed to the score first.
            if (type != messageType || messageOffset > 0) {
                if ((currentMode2 & 16) != 0 && pendingAmount != 0) {
                    addTarget(pendingAmount);
                }

                pendingAmount = 0;
            }

            messageText = text;
            messageType = type;
            messageOffset = 0;
            pendingAmount += amount;
            messageTimer = duration;
            pendingIndex = priority;
        }
    }

    private static void initGauge() {
        barWidth3 = sprites[115].getWidth(0);
        barHeight3 = sprites[115].getHeight(0);
        // barRatio is a percentage splitting speedFactor between fill and drain. For example,
        // barRatio 25 gives 75% of it to fillWeight and 25% to drainWeight.
        int fillWeight = ScreenFlusher.speedFactor * (100 - barRatio) / 100;
        int drainWeight = ScreenFlusher.speedFactor * barRatio / 100;
        int fillRate = lerpClamped(minBarX, maxBarX, fillWeight);
        int drainRate = lerpClamped(largeGap, bigGap, drainWeight);
        // Fill and drain rates are percentages of the bar width.
        barStepX = fillRate * barWidth3 / 100;
        barStepY = drainRate * barWidth3 / 100;
        gaugeCursor = new Cursor(sprites[115], 0, 0);
        gaugeCursor.setAnimation(0, -1);
        barValue2 = 0;
        barTarget2 = 0;
    }

    private static void clearGauge() {
        gaugeCursor = null;
    }

    static boolean isBarFull() {
        return barTarget2 == ScreenFlusher.toFixed(barWidth3);
    }

    private static void updateGauge(int delta) {
        // Keeps the divisions below from dividing by zero.
        if (delta <= 0) {
            delta = 1;
        }

        int fillStep = barStepX / delta;
        int drainStep = barStepY / delta;
        if (player.crashed) {
            barValue2 = 0;
            barTarget2 = 0;
        } else {
            if (!player.offTrack && player.collisionTimer == 0) {
                if (player.speed < barSpeedThreshold) {
                    // Below barSpeedThreshold the fill scales with speed, so at half the threshold
                    // it adds half a step.
                    barTarget2 += fillStep * player.speed / barSpeedThreshold;
                } else {
                    barTarget2 += fillStep;
                }

                // Clamping to exactly the full width is what lets isBarFull's equality test
                // succeed.
                if (barTarget2 > ScreenFlusher.toFixed(barWidth3)) {
                    barTarget2 = ScreenFlusher.toFixed(barWidth3);
                }
            } else {
                int factor = 1;
                if (player.offTrack) {
                    // Off track drains twice as fast as a collision does.
                    factor = 2;
                }

                barTarget2 -= drainStep * factor;
                if (barTarget2 < 0) {
                    barTarget2 = 0;
                }
            }

            barValue2 = barTarget2;
        }

        // The full-bar animation only advances while the bar stays full.
        if (isBarFull()) {
            gaugeCursor.update(delta);
        }

    }

    private static void drawBarGauge(int x, int y) {
        if (isBarFull()) {
            int frame = gaugeCursor.frame;
            int palette = sprites[115].getGlyphPixel(0, frame);
            sprites[115].setPalette(palette);
            gaugeCursor.draw(x, y);
            gaugeCursor.endDraw();
        } else {
            int clipX = ScreenFlusher.getClipX();
            int clipY = ScreenFlusher.getClipY();
            int clipWidth = ScreenFlusher.getClipWidth();
            int clipHeight = ScreenFlusher.getClipHeight();
            int filled = ScreenFlusher.fromFixed(barValue2);
            int emptyX = x + filled;
            // The empty frame is clipped to the part right of the fill, then the filled frame to
            // the left part. The caller's clip is restored after each pass.
            ScreenFlusher.setClip(emptyX, y, barWidth3, barHeight3);
            sprites[115].setPalette(0);
            sprites[115].drawFrame(ScreenFlusher.graphics, 0, x, y, 0);
            ScreenFlusher.setClip(clipX, clipY, clipWidth, clipHeight);
            ScreenFlusher.setClip(x, y, filled, barHeight3);
            sprites[115].setPalette(1);
            sprites[115].drawFrame(ScreenFlusher.graphics, 1, x, y, 0);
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
            sprites[116].drawFrame(ScreenFlusher.graphics, captionStyle, x, y, 0);
            fonts[2].drawString(ScreenFlusher.graphics, captionText, x + 53, y + 4, 17);
            // The shown value shrinks with the segments left: value 300, max 3, count 2 shows 200.
            // setCaption gives captionMax the same count, so it is nonzero whenever captionCount
            // is positive.
            int remaining = captionValue * captionCount / captionMax;
            fonts[2].drawString(ScreenFlusher.graphics, remaining + " " + ScreenFlusher.localized(metric ? 40 : 41), x + 53, y + 16, 17);
        }
    }

    private static void decrementCaption(boolean changed) {
        // Counts down once per segment change and never goes below zero.
        if (changed) {
            --captionCount;
            if (captionCount <= 0) {
                captionCount = 0;
            }

        }
    }

    private static void drawRankPanel(int x, int y, int width, int height) {
        int innerWidth = width + 1;
        int innerHeight = height + 1;
        drawLineRelative(x + 3, y + 3, innerWidth, innerHeight);
        ScreenFlusher.setColor(panelColor);
        ScreenFlusher.fillRect(x + 3, y + 3, innerWidth - 1, innerHeight - 1);
        int originX = x + 3 + 20;
        int originY = y + 3 + 20;
        drawRankRow(originX, originY, ScreenFlusher.angleAhead, player.segment, x, y, originX + innerWidth, y + innerHeight, true, true);
        // The backward trace starts one segment behind the player so the player's own segment is
        // not walked twice.
        drawRankRow(originX, originY, ScreenFlusher.angleBehind, player.segment - 1, x, y, originX + innerWidth, y + innerHeight, true, false);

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
                    ScreenFlusher.fillTriangle(markX, markY - 1, markX - 4, markY + 3, markX, markY + 3);
                    ScreenFlusher.fillTriangle(markX + 1, markY - 1, markX + 1, markY + 3, markX + 4, markY + 3);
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

        ScreenFlusher.setClip(0, 0, ScreenFlusher.getScreenWidth(), ScreenFlusher.getScreenHeight());
        sprites[109].drawFrame(ScreenFlusher.graphics, 0, x, y, 0);
    }

    // Traces the track from the start point until it leaves the given bounds,
    // queueing markers for the finish line and cars and following branches once.
    private static void drawRankRow(int startX, int startY, int startAngle, int startSegment, int minX, int minY, int maxX, int maxY, boolean followBranches, boolean forward) {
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
                            drawRankRow(x, y, angle + offset, bladeTable[branch][1], minX, minY, maxX, maxY, false, true);
                            drawRankRow(x, y, angle - offset, bladeTable[branch][1] - 1, minX, minY, maxX, maxY, false, false);
                        } else {
                            drawRankRow(x, y, angle - offset, bladeTable[branch][1], minX, minY, maxX, maxY, false, true);
                            drawRankRow(x, y, angle + offset, bladeTable[branch][1] - 1, minX, minY, maxX, maxY, false, false);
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
}
