public final class FontBank extends ScreenFlusher implements Renderable {
    static int gameState;
    static String statusText;
    static int[] scoreTable;
    static int activeMenu;
    static int[] keyStates;
    static long startTime;
    static Element[] elements;
    static int keyCode;
    static int randomSeed;
    static int selection;
    static boolean paused;
    static boolean vibrationEnabled;
    static int menuCursor;
    static int menuScroll;
    static final int menuRows;
    static int vibrationTime;
    static int carChoice;
    static int trackChoice;
    static int colorChoice;
    static int lapChoice;
    static int unlockedCars;
    static int unlockedTracks;
    static int money;
    static int points;
    static int totalRaces;
    static int totalWins;
    static final int[] speedSteps;
    static int hudX;
    static int hudY;
    static int hudWidth;
    static int hudHeight;
    static int barValue;
    static int barMaximum;
    static int frameHoldCount;
    static final int[] gearRatios;
    static int comboTimer;
    static boolean leftPressed;
    static boolean rightPressed;
    static boolean upPressed;
    static boolean downPressed;
    static final int crashThreshold;
    static int[] serverHeights;
    static int roundTimer;
    static int bannerTimer;
    static int[][] dataTable;
    public static StringBuffer textBuffer;
    static int difficulty3;
    static boolean demoMode;
    static int currentMode2;
    static int lastMode3;
    static int lapLimit;
    static int listIndex;
    static PngSpriteFont[] sprites;
    static PngSpriteFont[] sprites2;
    static int centerOffset;
    static int camX;
    static int camY;
    static int camIndex;
    static int depthLimit;
    static int carDrawZ;
    static int offset;
    static int horizonY;
    static int lastSteer;
    static int maxLevel;
    static int curDir;
    static int cycleLength;
    static int trackHalf;
    static int[] curvature;
    static int[] elevation;
    static int[][] modeLevels;
    static int currentIndex;
    static int[][][] modeTable;
    static int[][] goalTable;
    static int[] tileData;
    static int[] layerTwoTiles;
    static int[] defaultTiles;
    static int[][] routeTable;
    static Entity player;
    static Entity[] carList;
    static Entity playerHud;
    static boolean steepSection;
    static boolean blockedFlag;
    static int difficulty4;
    static int[] goalTargets;
    static int targetIndex;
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
    static int[] segmentIds;
    static String[] segmentNames;
    static int[] lastPositions;
    static int[] bestPositions;
    static int barRatio;
    static int raceMode;
    static int lastRank;
    static long modeTimestamp;
    static boolean soundOn;
    static int horizonBase;
    static boolean roundOver;
    static boolean playerWon;
    static int bannerProgress;
    static int bannerFrames;
    static int[] lapTimes;
    static int moveBase;
    static int raceType;
    static boolean adaptiveFlag;

    // Letterbox bars that close in over successive frames
    private static void drawTimerBars()
    {
        // Outer band of height serverHeights[0] is centred; the bars fill between it and the inner
        // band. With 120 and 40 each bar is 40 high.
        int barTop = (screenWidth() - serverHeights[0]) >> 1;
        int barHeight = (serverHeights[0] - serverHeights[1]) >> 1;
        drawRect(0, barTop, screenHeight(), barHeight, 0x55000000);
        drawRect(0, barTop + barHeight + serverHeights[1], screenHeight(), barHeight, 0x55000000);

        // Each stage starts only after the outer band has grown enough. Every band grows 40 per
        // call, capped at 190, 178 and 156, so the outer bars never fully close.
        if (serverHeights[0] >= 80)
        {
            barTop = (screenWidth() - serverHeights[1]) >> 1;
            barHeight = (serverHeights[1] - serverHeights[2]) >> 1;
            drawRect(0, barTop, screenHeight(), barHeight, 0xAA000000);
            drawRect(0, barTop + barHeight + serverHeights[2], screenHeight(), barHeight, 0xAA000000);
            serverHeights[1] += 40;
            if (serverHeights[1] > 178) serverHeights[1] = 178;
        }
        if (serverHeights[0] >= 160)
        {
            setColor(0);
            fillRect(0, (screenWidth() - serverHeights[2]) >> 1, screenHeight(), serverHeights[2]);
            if (serverHeights[2] < 156)
            {
                serverHeights[2] += 40;
                if (serverHeights[2] >= 156) serverHeights[2] = 156;
            }
        }
        serverHeights[0] += 40;
        if (serverHeights[0] >= 190) serverHeights[0] = 190;
    }


    private static void initRound() {
        raceMode = 0;
        lastRank = -1;
        modeTimestamp = -1L;
        if (adaptiveFlag) {
            barRatio = scaleValue(difficulty3, 100);
        } else {
            barRatio = 50;
        }
        // ratio is barRatio percent of buffer_size, so 50 gives half of it. The same ratio sets
        // speed, acceleration and steering.
        int ratio = buffer_size * barRatio / 100;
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
        targetIndex = 0;
        modeDoneTimer = 0;
        playerWon = false;
        String[] args;
        switch(difficulty4) {
            case 0:
                args = new String[]{"" + goalTargets[targetIndex]};
                // modeMessage must hold the unformatted template here, since it is replaced by the
                // formatted text.
                modeMessage = formatArgs(modeMessage, args);
                requiredCount = goalTargets[targetIndex];
                setupBarFull(requiredCount);
                setLabel(getString(80) + " " + requiredCount);
                break;
            case 1:
                // Target top speed is 85% of the current speed, e.g. 200 gives 170.
                bestScore3 = player.speed * 85 / 100;
                lastScore = 0;
                (args = new String[2])[0] = "" + toDisplaySpeed(bestScore3);
                args[1] = soundOn ? getString(38) : getString(39);
                modeMessage = formatArgs(modeMessage, args);
                break;
            case 2:
                (args = new String[2])[0] = "" + goalTargets[targetIndex];
                args[1] = soundOn ? getString(84) : getString(86);
                modeMessage = formatArgs(modeMessage, args);
                resultFlag = false;
                setupBar(0, goalTargets[targetIndex]);
                break;
            case 3:
                args = new String[]{"" + goalTargets[targetIndex]};
                modeMessage = formatArgs(modeMessage, args);
                modeCounter = carList.length - 1 - player.rank;
                setupBar(0, goalTargets[targetIndex]);
                break;
            case 4:
                nitroCounter = 0;
                brakeCounter = 0;
                goalCount = goalTargets[0];
                goalValue = goalTable[curDir][currentIndex];
                args = new String[]{"" + goalCount};
                modeMessage = formatArgs(modeMessage, args);
                setupBar(0, goalValue);
                break;
            case 5:
                nitroCounter = 0;
                brakeCounter = 0;
                goalCount = goalTargets[0];
                goalValue = goalTable[curDir][currentIndex];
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
        switch(difficulty4) {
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
                if (targetIndex == -1) {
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
                if (targetIndex != -1 && checkpointCursor != -1) {
                    // Checkpoint entries are 6 ints wide; offset 3 holds the lane and offset 5 the
                    // kind.
                    int lane = modeTable[curDir][currentIndex][checkpointCursor * 6 + 3];
                    int kind = modeTable[curDir][currentIndex][checkpointCursor * 6 + 5];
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
                if (targetIndex != -1 && checkpointCursor != -1) {
                    int lane = modeTable[curDir][currentIndex][checkpointCursor * 6 + 3];
                    int kind = modeTable[curDir][currentIndex][checkpointCursor * 6 + 5];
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
        int textId = 70 + difficulty4;
        String[] args = null;
        String outcome = getString(playerWon ? 78 : 79);
        // Mode 3 counts cars behind, so it alone ignores the blocked message.
        if (difficulty4 != 3 && blockedFlag && player.rank > 0) {
            return getString(81);
        } else {
            switch(difficulty4) {
                case 0:
                    (args = new String[4])[0] = outcome;
                    args[1] = "" + modeCounter;
                    args[2] = modeCounter > 1 ? getString(82) : getString(83);
                    args[3] = "" + requiredCount;
                    break;
                case 1:
                    (args = new String[3])[0] = outcome;
                    args[1] = "" + toDisplaySpeed(lastScore);
                    args[2] = soundOn ? getString(38) : getString(39);
                    break;
                case 2:
                    (args = new String[3])[0] = outcome;
                    args[1] = "" + modeCounter;
                    if (modeCounter > 1) {
                        args[2] = soundOn ? getString(84) : getString(86);
                    } else {
                        args[2] = soundOn ? getString(85) : getString(87);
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
                    formatTime(lapTimes[0], true, true, false);
                    (args = new String[2])[0] = outcome;
                    args[1] = textBuffer.toString();
            }

            return formatArgs(getString(textId), args);
        }
    }

    private static boolean isModeComplete() {
        switch(difficulty4) {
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
                if (lapTimes[0] <= moveBase) {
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
        lastMode3 = currentMode2;
        currentMode2 = 4096;
        roundOver = true;
        startTimedEffect(60, 5000);
        bannerFrames = 0;
        bannerProgress = 0;
        roundTimer = 2500;
        bannerTimer = 800;
        prepareResults();
        if (playerWon) {
            playCue(0, 10, false);
        } else {
            playCue(0, 6, false);
        }

    }

    private static void drawRoundBanner() {
        // Bars grow from 0 to 28 as bannerTimer falls from 800; at 400 they are 14.
        int barHeight = 28 * (800 - bannerTimer) / 800;
        setColor(0);
        fillRect(0, 0, screenHeight(), barHeight);
        fillRect(0, screenWidth() - barHeight, screenHeight(), barHeight);
        drawList(80, 0);
        setColor(0xFFFFFF);
        int line = 0;
        int lineY = Layout.centerY;
        int lineCount;
        for(lineCount = 5; line < lineCount; lineY += 3) {
            drawLine(0, lineY, screenHeight(), lineY);
            ++line;
        }

        String label;
        if (playerWon) {
            int slide = buffer_size;
            // Race types 1 and 5 show fixed labels; the others pick the string from the finishing
            // rank.
            if (raceType != 1 && raceType != 5) {
                label = getString(55 + player.rank);
            } else if (raceType == 5) {
                label = getString(54);
            } else {
                label = getString(55);
            }

            if (bannerFrames >= 10) {
                if (raceType != 1 && raceType != 5) {
                    sprites2[107].drawFrameAt(graphics, 16 - player.rank, Layout.centerX, Layout.centerY, 0);
                }
            } else {
                slide += (buffer_size >> 1) * (10 - bannerFrames);
            }

            if (slide == buffer_size && bannerProgress < screenHeight()) {
                sprites2[98].drawFrameAt(graphics, 0, bannerProgress, Layout.centerY, 0);
                sprites2[98].drawFrameAt(graphics, 1, screenHeight() - bannerProgress, Layout.centerY, 0);
            }

            // Label waits until the sliding pieces have passed the screen middle by 10.
            if (bannerProgress >= (screenHeight() >> 1) + 10) {
                sprites[1].drawText(graphics, label, Layout.centerX, Layout.centerY + 1, 17);
            }

            if (slide > buffer_size && raceType != 1 && raceType != 5) {
                sprites2[107].drawFrameAt(graphics, 16 - player.rank, Layout.centerX, Layout.centerY, 0);
            }
        } else {
            label = getString(59);
            sprites[1].drawText(graphics, label, Layout.centerX, Layout.centerY + 1, 17);
        }

    }

    private static boolean updateRoundTimers() {
        if (bannerTimer != 0) {
            bannerTimer -= frameDelta;
            if (bannerTimer < 0) {
                bannerTimer = 0;
            }
        }

        int done;
        // Race type 1 always takes the win path, even after a loss.
        if (!playerWon && raceType != 1) {
            roundTimer -= frameDelta;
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
            if (bannerFrames == 10 && bannerProgress < screenHeight()) {
                bannerProgress += 10;
                return false;
            }

            roundTimer -= frameDelta;
            if (bannerProgress >= screenHeight() && roundTimer <= 0 && !checkUnlock(0)) {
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
            int row = segmentIds[(gameFlags >> 1) + 0];
            int column = segmentIds[(gameFlags >> 1) + 1];
            maxLevel = dataTable[row][column];
            loadSegment(segmentNames[(gameFlags >> 1) + 1], maxLevel * cycleLength, cycleLength, true);
        }
    }

    static boolean isAtTrackStart() {
        return gameFlags == 0;
    }

    private static boolean isAtTrackEnd() {
        // With 3 segment ids this is true from gameFlags 4.
        return gameFlags + 1 >= segmentIds.length * 2 - 1;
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
        if (curvature[start] == 0) {
            return 0;
        } else {
            // Wraps round the loop with modulo cycleLength. It needs some segment of zero or
            // opposite curvature, or the loop never ends.
            while(curvature[start] * curvature[index] > 0) {
                total += curvature[index];
                index = (index + 1) % cycleLength;
            }

            return total;
        }
    }

    static int getTileValue(int layer, int column, int row) {
        column = layer == 2 ? layerTwoTiles[column] : defaultTiles[column];
        // Each tile column holds 11 rows; layer 2 maps columns through its own table.
        return tileData[column * 11 + row];
    }

    private static void updateFrame(int delta) {
        steepSection = false;
        if (curvature[player.segment] != 0) {
            int runLength = sumRunLength(player.segment);
            if (runLength < 0) {
                runLength = -runLength;
            }
            // The curve's total bend is compared, not its length; a run of +3, +4, +5 gives 12.
            if (runLength > crashThreshold) {
                steepSection = true;
            }
        }

        // Cleared each frame, so it holds only if set again during this frame's updates.
        player.accel = false;
        if (raceType != 3) {
            playerHud.update(delta);
        }

        if (raceType == 2) {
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
        if (!roundOver) {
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

            if (raceType == 2) {
                for(int index = 0; index < carList.length; ++index) {
                    if (carList[index].inRace) {
                        bestPositions[carList[index].index] = carList[index].lap;
                    }
                }
            }

            sortSprites();
        }

        horizonY = horizonBase;
        // Eases offset toward the player's target speed by a fraction scaled to 4096, so larger
        // frame deltas close more of the gap.
        offset += scaleValue(buffer_size_scaled(delta * 5, 0), buffer_size) * (player.targetSpeed - offset) >> 12;
        camIndex = player.segment;
        depthLimit = player.segmentProgress - lastSteer;
        int linkIndex;
        // steerAngle wraps within 0..1024, so a negative difference means the camera's segment is
        // the previous one, reached through a link if there is one.
        if (depthLimit < 0) {
            depthLimit += 1024;
            if ((linkIndex = fastMode_index(camIndex)) != -1) {
                camIndex = readLinkA(linkIndex);
            } else {
                camIndex--;
            }

            // Stepping back from segment 0 wraps to the end of the loop.
            if (camIndex < 0) {
                camIndex += cycleLength;
            }

            camX = (-(curvature[player.segment] * player.segmentProgress) >> 10) + centerOffset;
            carDrawZ = player.worldZ;
            carDrawZ -= fromFixed(toFixed(camX) << 10);
            carDrawZ -= fromFixed(toFixed(camX + curvature[player.segment]) * player.segmentProgress);
        } else {
            camX = (curvature[player.segment] * (1024 - player.segmentProgress) >> 10) + centerOffset;
            carDrawZ = player.worldZ - fromFixed(toFixed(camX) * player.segmentProgress);
        }

        // Camera height eases toward the elevation of the camera's segment rather than jumping.
        camY = lerpClamped(camY, elevation[camIndex], delta * 3);
        updateHeading();
        checkTriggers();
        updateVibration(delta);
    }

}
