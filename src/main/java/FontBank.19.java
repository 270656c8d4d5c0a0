public final class FontBank extends ScreenFlusher implements Renderable {
    static int gameMode;
    static String bannerText;
    static int[] savedSelections;
    static int timerTicks;
    static int[] menuItems;
    static long frameTime;
    static int drawSparks;
    static int drawMessage;
    static int centerIndex;
    static boolean musicOn;
    static boolean pauseFlag;
    static int detailIndex;
    static int loseCount;
    static final int defaultX;
    static int creditsY;
    static int creditsLine;
    static int introFrames;
    static int introTick;
    static int splashFrameCount;
    static int splashFrame;
    static int phaseTimer;
    static int slidePhase;
    static int frameStep;
    static int frameRate;
    static int rewardAmount;
    static final int[] eventTable;
    static int selectedCategory;
    static int catalogState;
    static int splashTimer;
    static int introStage;
    static int introTimer;
    static int lineLength;
    static int revealHeight;
    static final int[] pauseMenuItems;
    static int comboTimer;
    static boolean bonusPending;
    static boolean soundEnabled;
    static boolean promptVisible;
    static boolean hasBranch;
    static final int crashThreshold;
    static int[] bannerHeights;
    static int roundTimer;
    static int bannerTimer;
    static int[][] dataTable;
    public static StringBuffer textBuffer;
    static int reputation;
    static boolean lastMatchWon;
    static int currentMode2;
    static int savedMode2;
    static int lapLimit;
    static int listIndex;
    static PngSpriteFont[] fonts;
    static PngSpriteFont[] sprites;
    static int centerOffset;
    static int cameraCurve;
    static int cameraPitch;
    static int cameraSegment;
    static int cameraZ;
    static int carDrawZ;
    static int cameraHeight;
    static int baseY;
    static int opponent;
    static int maxLevel;
    static int curDir;
    static int cycleLength;
    static int trackHalf;
    static int[] segmentCurves;
    static int[] segmentPitches;
    static int[][] modeLevels;
    static int currentIndex;
    static int[][][] animFrames;
    static int[][] modeTable;
    static int[] lights;
    static int[] segmentLeft;
    static int[] segmentRight;
    static int[][] grid15;
    static Entity player;
    static Entity[] carList;
    static Entity playerHud;
    static boolean hasSave;
    static boolean blockedFlag;
    static int matchKind;
    static int[] goalTargets;
    static int value338;
    static int modeCounter;
    static String modeMessage;
    static int modeDoneTimer;
    static int bestScore3;
    static int lastScore;
    static int requiredCount;
    static boolean resultFlag;
    static int checkpointCursor;
    static int nitroCounter;
    static int brakeCounter;
    static int goalCount;
    static int goalValue;
    static int gameFlags;
    static int[] stageOrder;
    static String[] levelNames;
    static int[] lastPositions;
    static int[] bestPositions;
    static int barRatio;
    static int raceMode;
    static int lastRank;
    static long modeTimestamp;
    static boolean metric;
    static int horizonBase;
    static boolean raceOver;
    static boolean playerWon;
    static int bannerProgress;
    static int bannerFrames;
    static int[] raceLapTimes;
    static int moveBase;
    static int stageMode;
    static boolean adaptiveFlag;

    // Letterbox bars that close in over successive frames
    private static void drawTimerBars()
    {
        // Outer band of height serverHeights[0] is centred; the bars fill between it and the inner
        // band. With 120 and 40 each bar is 40 high.
        int barTop = (screenHeight() - bannerHeights[0]) >> 1;
        int barHeight = (bannerHeights[0] - bannerHeights[1]) >> 1;
        fillBuffer(0, barTop, screenWidth(), barHeight, 0x55000000);
        fillBuffer(0, barTop + barHeight + bannerHeights[1], screenWidth(), barHeight, 0x55000000);

        // Each stage starts only after the outer band has grown enough. Every band grows 40 per
        // call, capped at 190, 178 and 156, so the outer bars never fully close.
        if (bannerHeights[0] >= 80)
        {
            barTop = (screenHeight() - bannerHeights[1]) >> 1;
            barHeight = (bannerHeights[1] - bannerHeights[2]) >> 1;
            fillBuffer(0, barTop, screenWidth(), barHeight, 0xAA000000);
            fillBuffer(0, barTop + barHeight + bannerHeights[2], screenWidth(), barHeight, 0xAA000000);
            bannerHeights[1] += 40;
            if (bannerHeights[1] > 178) bannerHeights[1] = 178;
        }
        if (bannerHeights[0] >= 160)
        {
            setColor(0);
            fillRect(0, (screenHeight() - bannerHeights[2]) >> 1, screenWidth(), bannerHeights[2]);
            if (bannerHeights[2] < 156)
            {
                bannerHeights[2] += 40;
                if (bannerHeights[2] >= 156) bannerHeights[2] = 156;
            }
        }
        bannerHeights[0] += 40;
        if (bannerHeights[0] >= 190) bannerHeights[0] = 190;
    }


    private static void initRound() {
        raceMode = 0;
        lastRank = -1;
        modeTimestamp = -1L;
        if (adaptiveFlag) {
            barRatio = min(reputation, 100);
        } else {
            barRatio = 50;
        }
        // ratio is barRatio percent of buffer_size, so 50 gives half of it. The same ratio sets
        // speed, acceleration and steering.
        int ratio = fixedOne * barRatio / 100;
        Entity.aiSpeed = lerpClamped(Entity.aiSpeedMin, Entity.aiSpeedMax, ratio);
        Entity.aiAccel = lerpClamped(Entity.aiAccelMin, Entity.aiAccelMax, ratio);
        Entity.aiSteer = lerpClamped(Entity.aiSteerMin, Entity.aiSteerMax, ratio);
        setCarStates(1);
    }


    private static void setCarStates(int newState) {
        for(int index = 0; index < carList.length; ++index) {
            carList[index].state = newState;
        }
    }

    // Adjusts rival behaviour depending on how far the player has progressed
    private static void updateRacePhase() {
        // Distance counts whole laps from the first one on, and stays 0 before the first lap. With
        // trackHalf 300 the phase limits are 20, 100 and 260, since the multiply comes before the
        // integer divide.
        int distance = player.lap - 1 < 0 ? 0 : (player.lap - 1) * cycleLength + player.segment;
        int previousMode = raceMode;
        int phase;
        if (distance <= 20) {
            phase = 0;
        } else if (distance <= trackHalf * 5 / 15) {
            phase = 1;
        } else if (distance <= trackHalf * 13 / 15) {
            phase = 2;
        } else {
            phase = 3;
        }

        raceMode = phase;
        // A phase change clears the timestamp so the new phase starts its own interval instead of
        // reusing the old one.
        if (raceMode != previousMode) {
            modeTimestamp = -1L;
        }

        if (raceMode != 0) {
            // The last list entry is never checked. A car marked ahead (state 2) that has dropped
            // behind the player, or one marked behind (state 3) that has passed the player, goes
            // to state 4.
            for(phase = 0; phase < carList.length - 1; ++phase) {
                Entity car;
                if ((car = carList[phase]) != player) {
                    if (car.state == 2 && car.rank > player.rank) {
                        car.state = 4;
                    }

                    if (car.state == 3 && car.rank < player.rank) {
                        car.state = 4;
                    }
                }
            }
        }

        long elapsed;
        switch(raceMode) {
            case 0:
                if (modeTimestamp < 0L) {
                    modeTimestamp = currentTime;
                    lastRank = player.rank;
                    setCarStates(1);
                    return;
                }

                if ((elapsed = currentTime - modeTimestamp) > 3500L) {
                    lastRank = player.rank;
                    modeTimestamp = currentTime;
                }
                return;
            case 1:
                if (modeTimestamp < 0L) {
                    lastRank = player.rank;
                    modeTimestamp = currentTime;
                    // The first entry into phase 1 breaks out to the final setCarStates(4) rather
                    // than returning, so every car leaves state 1 here.
                    break;
                }

                if ((elapsed = currentTime - modeTimestamp) > 3500L) {
                    // If the player lost or held a place, other than while leading, a car ahead is
                    // marked, but only when the rank actually worsened or the player is last. If
                    // the player gained a place or leads, a car behind is marked instead.
                    if (player.rank >= lastRank && player.rank != 0) {
                        if (player.rank > lastRank || player.rank == carList.length - 1) {
                            markCarAhead();
                        }
                    } else {
                        markCarBehind();
                    }

                    lastRank = player.rank;
                    modeTimestamp = currentTime;
                    return;
                }
                return;
            case 2:
                if (modeTimestamp < 0L) {
                    modeTimestamp = currentTime;
                    lastRank = player.rank;
                    return;
                }

                if ((elapsed = currentTime - modeTimestamp) > 2500L) {
                    if (player.rank >= lastRank && player.rank != 0) {
                        markCarAhead();
                    } else {
                        markCarBehind();
                    }

                    lastRank = player.rank;
                    modeTimestamp = currentTime;
                    return;
                }
                return;
            case 3:
                if (modeTimestamp < 0L) {
                    modeTimestamp = currentTime;
                    lastRank = player.rank;
                    return;
                }

                // serverHeights is not refreshed in this phase, so once 1.5 s have passed this
                // runs on every call: a last-placed player marks one more car ahead each time,
                // otherwise all cars are set to state 4.
                if ((elapsed = currentTime - modeTimestamp) > 1500L) {
                    if (player.rank == carList.length - 1) {
                        markCarAhead();
                        return;
                    }
                    break;
                }
                return;
            default:
                return;
        }

        setCarStates(4);
    }

    private static void markCarBehind() {
        for(Entity car = Entity.findCar(player.prevIndex()); car != null; car = Entity.findCar(car.prevIndex())) {
            // Only one car changes per call: the nearest behind that is at least 8192 back and not
            // already state 3.
            if (car.state != 3 && car.distanceTo(player) <= -8192) {
                car.state = 3;
                return;
            }
        }

    }

    private static void markCarAhead() {
        for(Entity car = Entity.findCar(player.nextIndex()); car != null; car = Entity.findCar(car.nextIndex())) {
            // Only one car changes per call: the nearest ahead that is at least 8192 in front and
            // not already state 2.
            if (car.state != 2 && car.distanceTo(player) >= 8192) {
                car.state = 2;
                return;
            }
        }

    }

    private static void initModeState() {
        modeCounter = 0;
        value338 = 0;
        modeDoneTimer = 0;
        playerWon = false;
        String[] args;
        switch(matchKind) {
            case 0:
                args = new String[]{"" + goalTargets[value338]};
                // modeMessage must hold the unformatted template here, since it is replaced by the
                // formatted text.
                modeMessage = formatArgs(modeMessage, args);
                requiredCount = goalTargets[value338];
                setupBarFull(requiredCount);
                setLabel(getString(80) + " " + requiredCount);
                break;
            case 1:
                // Target top speed is 85% of the current speed, e.g. 200 gives 170.
                bestScore3 = player.speed * 85 / 100;
                lastScore = 0;
                (args = new String[2])[0] = "" + toDisplaySpeed(bestScore3);
                args[1] = metric ? getString(38) : getString(39);
                modeMessage = formatArgs(modeMessage, args);
                break;
            case 2:
                (args = new String[2])[0] = "" + goalTargets[value338];
                args[1] = metric ? getString(84) : getString(86);
                modeMessage = formatArgs(modeMessage, args);
                resultFlag = false;
                setupBar(0, goalTargets[value338]);
                break;
            case 3:
                args = new String[]{"" + goalTargets[value338]};
                modeMessage = formatArgs(modeMessage, args);
                modeCounter = carList.length - 1 - player.rank;
                setupBar(0, goalTargets[value338]);
                break;
            case 4:
                nitroCounter = 0;
                brakeCounter = 0;
                goalCount = goalTargets[0];
                goalValue = modeTable[curDir][currentIndex];
                args = new String[]{"" + goalCount};
                modeMessage = formatArgs(modeMessage, args);
                setupBar(0, goalValue);
                break;
            case 5:
                nitroCounter = 0;
                brakeCounter = 0;
                goalCount = goalTargets[0];
                goalValue = modeTable[curDir][currentIndex];
                args = new String[]{"" + goalCount};
                modeMessage = formatArgs(modeMessage, args);
                // Falls into case 6, which only breaks.
                setupBar(0, goalValue);
            case 6:
                break;
            case 7:
                moveBase = toSeconds(modeLevels[curDir][0] * 10);
                formatTime(moveBase, true, true, false);
                (args = new String[1])[0] = textBuffer.toString();
                modeMessage = formatArgs(modeMessage, args);
        }

    }

    private static void updateModeLogic(int elapsedTime) throws Exception {
        // Nothing is scored before the first lap starts.
        if (player.lap < 1) {
            return;
        }

        int position = player.segment;
        boolean spinning = player.spin != 0;
        boolean leftTurn;
        switch(matchKind) {
            case 0:
                leftTurn = player.leftKey && player.accel;
                boolean rightTurn = player.rightKey && player.accel;
                if (leftTurn || rightTurn) {
                    ++modeCounter;
                    addBarValue(-1);
                    setFrameLong(3);
                    setLabel(getString(80) + " " + (requiredCount - modeCounter));
                }

                // modeDoneTimer of 1 makes the countdown below finish in this same call whenever
                // elapsedTime is at least 1.
                if (modeCounter >= requiredCount) {
                    modeDoneTimer = 1;
                }
                break;
            case 1:
                if (lastScore < player.bestLap) {
                    lastScore = player.bestLap;
                }
                break;
            case 2:
                if (value338 == -1) {
                    break;
                }

                resultFlag = player.brake != 0;
                if (resultFlag) {
                    int previousCount;
                    int brakeTarget;
                    // The count only ever rises, to lapLimit*10 while braking, and the bar gets
                    // just the increase.
                    if ((brakeTarget = previousCount = lapLimit * 10) > (previousCount = modeCounter)) {
                        modeCounter = brakeTarget;
                        addBarValue(brakeTarget - previousCount);
                    }
                }
                break;
            case 3:
                int carsBehind;
                // The bar moves by the change in cars behind, which can be negative when the
                // player loses places.
                if (modeCounter != (carsBehind = carList.length - 1 - player.rank)) {
                    addBarValue(carsBehind - modeCounter);
                    modeCounter = carsBehind;
                }
                break;
            case 4:
                if (value338 != -1 && checkpointCursor != -1) {
                    // Checkpoint entries are 6 ints wide; offset 3 holds the lane and offset 5 the
                    // kind.
                    int lane = animFrames[curDir][currentIndex][checkpointCursor * 6 + 3];
                    int kind = animFrames[curDir][currentIndex][checkpointCursor * 6 + 5];
                    if (lane == position && kind == 1) {
                        ++nitroCounter;
                        ++modeCounter;
                        addBarValue(1);
                    } else if (lane != position && kind == 0) {
                        setFrameLong(3);
                    }
                }
                break;
            case 5:
                if (value338 != -1 && checkpointCursor != -1) {
                    int lane = animFrames[curDir][currentIndex][checkpointCursor * 6 + 3];
                    int kind = animFrames[curDir][currentIndex][checkpointCursor * 6 + 5];
                    // Counted on every call that meets the condition, not once per checkpoint.
                    if (lane != position && kind == 0 && !spinning) {
                        ++brakeCounter;
                        ++modeCounter;
                        addBarValue(1);
                    } else if (lane == position && kind == 1 || spinning) {
                        setFrameLong(3);
                    }
                }
        }

        // Finishing the first lap ends the mode at once, whether or not the target was reached.
        if (player.lap > 1) {
            playerWon = isModeComplete();
            beginRound();
            if (!playerWon) {
                setFrameHold(3);
            }
        } else if (modeDoneTimer > 0) {
            modeDoneTimer -= elapsedTime;
            if (modeDoneTimer <= 0) {
                playerWon = isModeComplete();
                beginRound();
                if (!playerWon) {
                    setFrameHold(3);
                }
            }
        }

    }

    private static String buildModeMessage() {
        // Message ids 70 to 77 follow the mode, so difficulty4 must stay within 0..7 or args stays
        // null.
        int textId = 70 + matchKind;
        String[] args = null;
        String outcome = getString(playerWon ? 78 : 79);
        // Mode 3 counts cars behind, so it alone ignores the blocked message.
        if (matchKind != 3 && blockedFlag && player.rank > 0) {
            return getString(81);
        } else {
            switch(matchKind) {
                case 0:
                    (args = new String[4])[0] = outcome;
                    args[1] = "" + modeCounter;
                    args[2] = modeCounter > 1 ? getString(82) : getString(83);
                    args[3] = "" + requiredCount;
                    break;
                case 1:
                    (args = new String[3])[0] = outcome;
                    args[1] = "" + toDisplaySpeed(lastScore);
                    args[2] = metric ? getString(38) : getString(39);
                    break;
                case 2:
                    (args = new String[3])[0] = outcome;
                    args[1] = "" + modeCounter;
                    if (modeCounter > 1) {
                        args[2] = metric ? getString(84) : getString(86);
                    } else {
                        args[2] = metric ? getString(85) : getString(87);
                    }
                    break;
                case 3:
                    int carsBehind = carList.length - 1 - player.rank;
                    (args = new String[4])[0] = outcome;
                    args[1] = "" + carsBehind;
                    // Ids are in the opposite order to mode 0's pair: 89 is used for more than
                    // one.
                    args[2] = carsBehind > 1 ? getString(89) : getString(88);
                    args[3] = "" + goalTargets[0];
                    break;
                case 4:
                case 5:
                    (args = new String[4])[0] = outcome;
                    args[1] = "" + modeCounter;
                    args[2] = modeCounter > 1 ? getString(91) : getString(90);
                    args[3] = "" + goalValue;
                    break;
                case 6:
                    (args = new String[2])[0] = outcome;
                    args[1] = "" + (player.rank + 1);
                    break;
                case 7:
                    formatTime(raceLapTimes[0], true, true, false);
                    (args = new String[2])[0] = outcome;
                    args[1] = textBuffer.toString();
            }

            return formatArgs(getString(textId), args);
        }
    }

    private static boolean isModeComplete() {
        switch(matchKind) {
            case 0:
                return modeCounter < requiredCount;
            case 1:
                if (lastScore < bestScore3) {
                    // Needs both the target top speed and first place.
                    return false;
                } else if (player.rank == 0) {
                    return true;
                }
                break;
            case 2:
                if (player.rank == 0 && modeCounter >= goalTargets[0]) {
                    return true;
                }
                break;
            case 3:
                // Wins with at least goalTargets[0] cars behind; with 6 cars and a target of 3 the
                // rank must be 2 or better.
                if (player.rank <= carList.length - 1 - goalTargets[0]) {
                    return true;
                }
                break;
            case 4:
                if (nitroCounter >= goalCount) {
                    return true;
                }
                break;
            case 5:
                if (brakeCounter >= goalCount) {
                    return true;
                }
                break;
            case 6:
                if (player.rank == 0) {
                    return true;
                }
                break;
            case 7:
                if (raceLapTimes[0] <= moveBase) {
                    return true;
                }
        }

        return false;
    }

    private static void checkLapFinish() throws Exception {
        for(int index = 0; index < carList.length; ++index) {
            if (carList[index].inRace) {
                int carId = carList[index].index;
                // A car is knocked out only on the frame its lap count rises, and only if its rank
                // equals carList.length minus the lap it left. With 6 cars, last place (rank 5)
                // goes after lap 1 and rank 4 after lap 2. Both arrays are filled by updateFrame
                // in raceType 2.
                if (lastPositions[carId] > 0 && lastPositions[carId] < bestPositions[carId] && lastPositions[carId] != bestPositions[carId] && carList.length - lastPositions[carId] == carList[index].rank) {
                    // Rivals just leave the race, but the player's elimination ends the round as a
                    // loss.
                    if (carList[index] != player) {
                        carList[index].inRace = false;
                    } else {
                        playerWon = false;
                        if (player != null) {
                            comboTimer = player.rank;
                        }

                        beginRound();
                    }
                }
            }
        }

    }

    private static boolean isNearStart() {
        comboTimer = player.rank;
        // Records the rank as a side effect; true only for ranks 0 to 2.
        return player.rank < 3;
    }


    private static void beginRound() {
        // The current mode is saved before being replaced, so lastMode3 holds the mode from before
        // the round ended.
        savedMode2 = currentMode2;
        currentMode2 = 4096;
        raceOver = true;
        startList(60, 5000);
        bannerFrames = 0;
        bannerProgress = 0;
        roundTimer = 2500;
        bannerTimer = 800;
        prepareResults();
        if (playerWon) {
            startTone(0, 10, false);
        } else {
            startTone(0, 6, false);
        }

    }

    private static void drawRoundBanner() {
        // Bars grow from 0 to 28 as bannerTimer falls from 800; at 400 they are 14.
        int barHeight = 28 * (800 - bannerTimer) / 800;
        setColor(0);
        fillRect(0, 0, screenWidth(), barHeight);
        fillRect(0, screenHeight() - barHeight, screenWidth(), barHeight);
        drawList(80, 0);
        setColor(0xFFFFFF);
        int line = 0;
        int lineY = Layout.centerY;
        int lineCount;
        for(lineCount = 5; line < lineCount; lineY += 3) {
            drawLine(0, lineY, screenWidth(), lineY);
            ++line;
        }

        String label;
        if (playerWon) {
            int slide = fixedOne;
            // Race types 1 and 5 show fixed labels; the others pick the string from the finishing
            // rank.
            if (stageMode != 1 && stageMode != 5) {
                label = getString(55 + player.rank);
            } else if (stageMode == 5) {
                label = getString(54);
            } else {
                label = getString(55);
            }

            if (bannerFrames >= 10) {
                if (stageMode != 1 && stageMode != 5) {
                    sprites[107].drawGlyph(graphics, 16 - player.rank, Layout.centerX, Layout.centerY, 0);
                }
            } else {
                slide += (fixedOne >> 1) * (10 - bannerFrames);
            }

            if (slide == fixedOne && bannerProgress < screenWidth()) {
                sprites[98].drawGlyph(graphics, 0, bannerProgress, Layout.centerY, 0);
                sprites[98].drawGlyph(graphics, 1, screenWidth() - bannerProgress, Layout.centerY, 0);
            }

            // Label waits until the sliding pieces have passed the screen middle by 10.
            if (bannerProgress >= (screenWidth() >> 1) + 10) {
                fonts[1].drawString(graphics, label, Layout.centerX, Layout.centerY + 1, 17);
            }

            if (slide > fixedOne && stageMode != 1 && stageMode != 5) {
                sprites[107].drawGlyph(graphics, 16 - player.rank, Layout.centerX, Layout.centerY, 0);
            }
        } else {
            label = getString(59);
            fonts[1].drawString(graphics, label, Layout.centerX, Layout.centerY + 1, 17);
        }

    }

    private static boolean updateRoundTimers() {
        if (bannerTimer != 0) {
            bannerTimer -= ScreenFlusher.frameDelta;
            if (bannerTimer < 0) {
                bannerTimer = 0;
            }
        }

        int done;
        // Race type 1 always takes the win path, even after a loss.
        if (!playerWon && stageMode != 1) {
            roundTimer -= ScreenFlusher.frameDelta;
            // A loss also waits for listIndex to be -1 and for no unlock to show.
            if (listIndex == -1 && roundTimer <= 0 && !checkUnlock(0)) {
                done = 1;
            } else {
                done = 0;
            }
        } else {
            if (bannerFrames < 10) {
                ++bannerFrames;
            }

            // roundTimer is held while the banner slides in, 10 per frame, so the wait starts only
            // after it has crossed the screen.
            if (bannerFrames == 10 && bannerProgress < screenWidth()) {
                bannerProgress += 10;
                return false;
            }

            roundTimer -= ScreenFlusher.frameDelta;
            if (bannerProgress >= screenWidth() && roundTimer <= 0 && !checkUnlock(0)) {
                done = 1;
            } else {
                done = 0;
            }
        }

        return done != 0;
    }

    private static void loadTrackSegment() {
        if (curDir != 5) {
            maxLevel = 1;
        } else {
            // gameFlags >> 1 indexes consecutive pairs in segmentIds; the pair gives the row and
            // column of maxLevel.
            int row = stageOrder[(gameFlags >> 1) + 0];
            int column = stageOrder[(gameFlags >> 1) + 1];
            maxLevel = dataTable[row][column];
            setCaption(levelNames[(gameFlags >> 1) + 1], maxLevel * cycleLength, cycleLength, true);
        }
    }

    static boolean isAtTrackStart() {
        return gameFlags == 0;
    }

    private static boolean isAtTrackEnd() {
        // With 3 segment ids this is true from gameFlags 4.
        return gameFlags + 1 >= stageOrder.length * 2 - 1;
    }

    private static boolean isPlayerNearFinish() {
        if (curDir == 5) {
            return false;
        } else if (isAtTrackEnd()) {
            return false;
        } else if (player.lap < 1) {
            return false;
        } else {
            // True for the last 11 positions; with cycleLength 200 that is trackPos 189 and up.
            return player.segment >= cycleLength - 11;
        }
    }

    // Sums consecutive same-sign curvature values starting at the given position
    static int sumRunLength(int start) {
        int total = 0;
        int index = start;
        if (segmentCurves[start] == 0) {
            return 0;
        } else {
            // Wraps round the loop with modulo cycleLength. It needs some segment of zero or
            // opposite curvature, or the loop never ends.
            while(segmentCurves[start] * segmentCurves[index] > 0) {
                total += segmentCurves[index];
                index = (index + 1) % cycleLength;
            }

            return total;
        }
    }

    static int getTileValue(int layer, int column, int row) {
        column = layer == 2 ? segmentLeft[column] : segmentRight[column];
        // Each tile column holds 11 rows; layer 2 maps columns through its own table.
        return lights[column * 11 + row];
    }

    private static void updateFrame(int delta) {
        hasSave = false;
        if (segmentCurves[player.segment] != 0) {
            int runLength = sumRunLength(player.segment);
            if (runLength < 0) {
                runLength = -runLength;
            }
            // The curve's total bend is compared, not its length; a run of +3, +4, +5 gives 12.
            if (runLength > crashThreshold) {
                hasSave = true;
            }
        }

        // Cleared each frame, so it holds only if set again during this frame's updates.
        player.accel = false;
        if (stageMode != 3) {
            playerHud.update(delta);
        }

        if (stageMode == 2) {
            for(int index = 0; index < carList.length; ++index) {
                if (carList[index].inRace) {
                    // Lap counts before the car updates go here and counts after sorting go into
                    // bestPositions, so checkLapFinish can spot a lap rise within this frame.
                    lastPositions[carList[index].index] = carList[index].lap;
                }
            }
        }

        // The player is updated before updateRacePhase so the rival states it sets use this
        // frame's rank, and before the other cars so they act on those states.
        player.update(delta);
        updateRacePhase();
        for(int index = 0; index < carList.length; ++index) {
            if (carList[index] != player) {
                carList[index].update(delta);
            }
        }

        // Standings stay frozen once the round has ended.
        if (!raceOver) {
            // Swap neighbours in the standings when a car has overtaken the one ahead
            for(int index = carList.length - 1; index > 0; --index) {
                Entity ahead;
                Entity current = carList[index];
                // Pass runs back to front, so an overtaking car can climb several places in one
                // frame but a car drops at most one. Rank is kept equal to the list index.
                if ((ahead = carList[index - 1]).inRace && current.inRace && current.rank > ahead.rank && current.distanceTo(ahead) > 0) {
                    current.rank = index - 1;
                    ahead.rank = index;
                    Entity swap = carList[index];
                    carList[index] = carList[index - 1];
                    carList[index - 1] = swap;
                }
            }

            if (stageMode == 2) {
                for(int index = 0; index < carList.length; ++index) {
                    if (carList[index].inRace) {
                        bestPositions[carList[index].index] = carList[index].lap;
                    }
                }
            }

            sortSprites();
        }

        baseY = horizonBase;
        // Eases offset toward the player's target speed by a fraction scaled to 4096, so larger
        // frame deltas close more of the gap.
        cameraHeight += min(max(delta * 5, 0), fixedOne) * (player.targetSpeed - cameraHeight) >> 12;
        cameraSegment = player.segment;
        cameraZ = player.segmentProgress - opponent;
        int linkIndex;
        // steerAngle wraps within 0..1024, so a negative difference means the camera's segment is
        // the previous one, reached through a link if there is one.
        if (cameraZ < 0) {
            cameraZ += 1024;
            if ((linkIndex = findLinkAltA(cameraSegment)) != -1) {
                cameraSegment = readLinkA(linkIndex);
            } else {
                cameraSegment--;
            }

            // Stepping back from segment 0 wraps to the end of the loop.
            if (cameraSegment < 0) {
                cameraSegment += cycleLength;
            }

            cameraCurve = (-(segmentCurves[player.segment] * player.segmentProgress) >> 10) + centerOffset;
            carDrawZ = player.worldZ;
            carDrawZ -= fromFixed(toFixed(cameraCurve) << 10);
            carDrawZ -= fromFixed(toFixed(cameraCurve + segmentCurves[player.segment]) * player.segmentProgress);
        } else {
            cameraCurve = (segmentCurves[player.segment] * (1024 - player.segmentProgress) >> 10) + centerOffset;
            carDrawZ = player.worldZ - fromFixed(toFixed(cameraCurve) * player.segmentProgress);
        }

        // Camera height eases toward the elevation of the camera's segment rather than jumping.
        cameraPitch = lerpClamped(cameraPitch, segmentPitches[cameraSegment], delta * 3);
        updateHeading();
        checkTriggers();
        updateVibration(delta);
    }

}
