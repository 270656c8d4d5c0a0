import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontBank extends ScreenFlusher implements Renderable {
    static boolean active;
    static int frameCounter;
    static int[] barOffsets;
    static int cursorZ;
    static final int[] keyCodes = {42, 40, 50, 46, 22, 347, 56};
    static int[] buffer;
    static boolean flipped;
    static int lastMode;
    static final int[] bonusLinks;
    static final int[] mphTable;
    static String footerText2;
    static String headerText2;
    static boolean isPaused;
    static String[] labelNames;
    static PngSpriteFont lapPlayerSlot;
    static PngSpriteFont cachedModel;
    static PngSpriteFont font;
    static int lastMode2;
    static int cursorStep;
    static int itemStateA;
    static int itemStateB;
    static int itemStateC;
    static int itemStateD;
    static int blinkTimer;
    static final int[] altMenuIds;
    static int bonusCount2;
    static int crashCount2;
    static int comboCount2;
    static int bonusCount3;
    static int busyCount;
    static int columnCount;
    static int bonusRound;
    static int coinCount2;
    static int fadeBarHeight;
    static final int baseUnit;
    static int inputTimer;
    static int lastCharGroup;
    static final int[] bonusTableA;
    static final int[] bonusTableB;
    static final int[] costTable;
    static int bannerX;
    static int hudMode;
    static final int[] menuRowsC;
    private static String[] itemNames;
    private static String[] itemKeys;
    static final int bannerSpan;
    static final int bannerFade;
    static final int screenH;
    static final int screenRight;
    static final int bannerEnd;
    static int[] slotIds;
    public static StringBuffer textBuffer;
    static int[] spriteTable;
    static int[] frameIndices;
    static int[] segmentTable;
    static int[] segmentItems;
    static int[] pathIndices;
    static int stride;
    static int pathLength;
    static int trailStart;
    static int trailX;
    static int trailY;
    static int trailWidth;
    static int trailHeight;
    static PngSpriteFont bgSprite;
    static PngSpriteFont pathSprite;
    static boolean flagAFired;
    static int cameraX;
    static int cameraY;
    static int speedLimitBlend;
    static int speedLimitTimer;
    static final int[] palette;
    static final int[] accentPalette;
    static int[] particleVx;
    static int[] particleVy;
    static byte[] byteTable;
    static byte[] particleDir;
    static byte[] byteBuffer;
    static int camIdx;
    static int lastCamIdx;
    static int particleRowOffset;
    static int difficulty2;
    static int particleLevel;
    static long particleSpawnDelay;
    static long particleSpawnStamp;
    static boolean enabled;
    static boolean flagCFired;
    static boolean flagDFired;
    static int[] orderIndices;
    static boolean flagEFired;
    static boolean centerText;
    static boolean wrapWords;
    static boolean paused;
    static boolean colonSeparator;
    static int difficultyLevel;
    static boolean featureEnabled;
    static boolean secondFeatureEnabled;
    static PngSpriteFont[] sprites;
    static PngSpriteFont[] sprites2;
    static int centerOffset;
    static int camIndex;
    static int offset;
    static int stepC;
    static int stepD;
    static int baseY;
    static int maxLevel;
    static int curDir;
    static int cameraOffset;
    static int stepX;
    static int cycleLength;
    static int spanCount;
    static int[] segmentCurves;
    static int[] trackInfo;
    static int currentIndex;
    static int[][][] levelData;
    static int[][] levelRowCounts;
    static int banner_timer;
    static Image backBuffer2;
    static int trackWidth;
    static int trackHeight;
    static int[] rowTileIndices;
    static int[] rowBaseHeights;
    static int[] rowScales;
    static int[] rowOffsetsX;
    static int[] rowWidths;
    static short[] tileFlags;
    static int centerX;
    static int headingOffset;
    static int cameraHeadingX;
    static int cycleB;
    static int rankTarget;
    static int cycleC;
    static int cycleD;
    static int phaseStamp;
    static Racer player;
    static Racer[] carList;
    static int introPhase;
    static int textX;
    static int[][] texturePixels;
    static boolean soundOn;
    static int vibDuration;
    static int vibLeft;
    static int vibX;
    static int vibY;
    static int vibSign;
    static int vibTotal;
    static boolean triggersDisabled;
    static int[] lapTimes;
    static int gameMode;

    private static void updateHeading() {
        // segmentProgress is in 1024ths, so >> 10 takes that share of the segment's curve.
        int target = stepC + (segmentCurves[player.segment] * player.segmentProgress >> 10) - (centerOffset << 1);
        // Java % keeps the dividend's sign, so the angle is -359..359 before scaling.
        headingOffset = (ScreenFlusher.roundFixed(target) % 360) * cycleB;
        int offsetVal = ScreenFlusher.roundFixed(stepD);
        cameraHeadingX = centerX + (offsetVal >> 1 >> 1);
        rankTarget = ScreenFlusher.fromFixed(ScreenFlusher.fixedMul(target << 1, cycleD));
        // These loops bring rankTarget into -cycleC..0. cycleC must be positive, or they never
        // end.
        if (rankTarget > 0) {
            while (rankTarget > 0) {
                rankTarget -= cycleC;
            }
        } else if (rankTarget < -cycleC) {
            while (rankTarget < -cycleC) {
                rankTarget += cycleC;
            }
        }
    }

    private static void checkTriggers() {
        // Modes 1, 2 and 3 never fire triggers.
        if (gameMode != 3 && gameMode != 1 && gameMode != 2) {
            int[] triggers = levelData[curDir][currentIndex];
            int count = levelRowCounts[curDir][currentIndex];
            if (!triggersDisabled && triggers != null) {
                int i = 0;
                while (i < count) {
                    // Each trigger holds five values: lap, segment, speed threshold, unused, fired flag.
                    int typeId = triggers[i * 5 + 0];
                    int posX = triggers[i * 5 + 1];
                    int speed = triggers[i * 5 + 2];
                    int fired = triggers[i * 5 + 4];
                    // The stored threshold passes through speedToKmh before it is compared with
                    // player.speed.
                    if (player.lap == typeId && player.segment == posX && player.speed > speedToKmh(speed) && fired == 0) {
                        // The fired flag is written into levelData itself, so each trigger fires
                        // once until that array is rebuilt.
                        triggers[i * 5 + 4] = 1;
                        addTarget(150);
                        setPendingIndex(14);
                    }
                    i++;
                }
            }
            return;
        }
    }

    private static void sortSprites() {
        int hasInfo = trackInfo != null ? 1 : 0;
        int shift = hasInfo == 0 ? 0 : readLinkE(0) - readLinkC(0);
        int spanWidth = cycleLength - shift;
        int wrapped = hasInfo == 0 || readLinkC(0) >= readLinkD(0) ? 0 : 1;
        int leftBound = hasInfo == 0 ? 0 : readLinkA(0);
        int rightBound = hasInfo == 0 ? 0 : readLinkG(0);
        int i = 0;
        while (i < carList.length) {
            int carType = carList[i].lap;
            int x = carList[i].segment;
            int lane = carList[i].segmentProgress;
            int dir = carList[i].getDirection();
            // Cars past rightBound, and cars between the bounds moving the way wrapped selects,
            // count shift fewer segments, so every position fits the span cycleLength - shift.
            if (hasInfo != 0) {
                if (x > leftBound && x < rightBound) {
                    if (wrapped != 0 && dir > 0 || wrapped == 0 && dir < 0) {
                        x -= shift;
                    }
                } else if (x >= rightBound) {
                    x -= shift;
                }
            }
            // Sort key: lap first, then segment, then progress within the segment.
            int key = (carType * spanWidth + x) * 1024 + lane;
            // Keys stay strictly ordered only while lane is below 1024 and x below spanWidth, and
            // lap * spanWidth * 1024 must fit in an int. Example: lap 2, spanWidth 300, x 15, lane
            // 512 gives (600 + 15) * 1024 + 512 = 630272.
            slotIds[i] = key;
            i++;
        }
        int[] sorted = ScreenFlusher.sortIndices(slotIds);
        int rank = 0;
        // Walks the returned order from its end, so the index sortIndices puts last gets rank 0.
        int k = sorted.length - 1;
        while (k >= 0) {
            int carIndex = sorted[k];
            carList[carIndex].rank = rank;
            rank++;
            k--;
        }
    }

    static int toSeconds(int ms) {
        // toFixed runs before the division by 1000 so the fraction of a second survives.
        return ScreenFlusher.toFixed(ms) / 1000;
    }

    static int speedToKmh(int speed) {
        // Divides by 3.6 in fixed point; 36 gives toFixed(10).
        return (ScreenFlusher.toFixed(speed) * 10) / 36;
    }

    static int kmhToSpeed(int kmh) {
        return ScreenFlusher.fromFixed((kmh * 36) / 10);
    }

    static int lerpClamped(int from, int to, int t) {
        // t is clamped to 0..fixedOne, so the result stays between from and to. Example: from 100,
        // to 200, t = fixedOne / 2 gives 150.
        return from + ScreenFlusher.fixedMul(clampValue(t, 0, ScreenFlusher.fixedOne), to - from);
    }

    private static int clampValue(int value, int min, int max) {
        return ScreenFlusher.min(ScreenFlusher.max(value, min), max);
    }

    private static int toDisplaySpeed(int speed) {
        if (speed == 0) {
            return 0;
        }
        int s;
        // 3.6 and 2.237 are the factors from metres per second to km/h and to mph. The unit label
        // in renderTrackImage picks text 38 or 39 by the same flag. speed * 2237 must stay below
        // 2^31, about 960000.
        if (soundOn) {
            s = ScreenFlusher.fromFixed((speed * 36) / 10);
        } else {
            s = ScreenFlusher.fromFixed((speed * 2237) / 1000);
        }
        return s;
    }

    private static int shiftToScale(int value, int from) {
        return shiftBits(value, from, 12);
    }

    /**
     * Example: shiftBits(3, 8, 12) = 48. Shifting down is arithmetic, so negatives round toward
     * negative infinity.
     */
    private static int shiftBits(int value, int from, int to) {
        if (to > from) {
            return value << to - from;
        }
        if (to < from) {
            return value >> from - to;
        }
        return value;
    }

    static void startVibration(int duration, int dx, int dy, int total) {
        // A running shake is replaced only by one whose total is at least as large. A duration of
        // 0 or less leaves vibLeft non-positive, so updateVibration never divides by it.
        if (vibLeft <= 0 || vibTotal <= total) {
            vibDuration = duration;
            vibX = dx;
            vibY = dy;
            vibTotal = total;
            vibSign = 1;
            vibLeft = duration;
        }
    }

    private static void stopVibration() {
        vibLeft = 0;
        moveCursor(0, 0);
    }

    private static void updateVibration(int elapsed) {
        if (vibLeft > 0) {
            // Amplitude falls linearly with the time left. Example: duration 200, total 8, 100
            // left gives toFixed(4).
            int amp = ScreenFlusher.toFixed(vibLeft * vibTotal) / vibDuration;
            moveCursor(ScreenFlusher.fromFixed(vibX * amp) * vibSign, ScreenFlusher.fromFixed(vibY * amp) * vibSign);
            // Flipping the sign on each call makes the offset jitter around the rest position.
            vibSign = -vibSign;
            vibLeft -= elapsed;
            if (vibLeft <= 0) {
                // Ending resets the cursor offset so no shake is left in place.
                moveCursor(0, 0);
                return;
            }
        }
    }

    private static void formatTime(int time, boolean forceMinutes, boolean showFraction, boolean showSign) {
        // & binds looser than -, so this masks with fixedOne - 1. Together with >> 12 below, this
        // treats the value as having 12 fractional bits.
        int frac = time & ScreenFlusher.fixedOne - 1;
        int ticks = time >> 12;
        int secs = ScreenFlusher.absValue(ticks);
        textBuffer.delete(0, textBuffer.length());
        int minutes = secs / 60;
        if (showSign) {
            // Only a strictly positive time gets '+'; zero shows '-'.
            if (time > 0) {
                textBuffer.append('+');
            } else {
                textBuffer.append('-');
            }
        }
        // Example: 75.5 s formats as 01:15.50, and 15.5 s as 15.50 unless forceMinutes is set.
        if (minutes != 0 || forceMinutes) {
            if (minutes < 10) {
                textBuffer.append('0');
            }
            textBuffer.append(minutes);
            textBuffer.append(':');
        }
        int seconds = secs % 60;
        if (seconds < 10) {
            textBuffer.append('0');
        }
        textBuffer.append(seconds);
        if (showFraction) {
            if (colonSeparator) {
                textBuffer.append(':');
            } else {
                textBuffer.append('.');
            }
            // Truncated, so hundredths stays within 0..99.
            int hundredths = frac * 100 / ScreenFlusher.fixedOne;
            if (hundredths < 10) {
                textBuffer.append('0');
            }
            textBuffer.append(hundredths);
        }
    }

    private static int getPrevLapTime() {
        if (player.lap < 1) {
            return 0;
        }
        // Laps past maxLevel read the final slot, and getPrevPrevLapTime does the same.
        if (player.lap > maxLevel) {
            return lapTimes[maxLevel - 1];
        }
        return lapTimes[player.lap - 1];
    }

    private static int getPrevPrevLapTime() {
        if (player.lap < 2) {
            return 0;
        }
        if (player.lap > maxLevel) {
            return lapTimes[maxLevel - 1];
        }
        return lapTimes[player.lap - 2];
    }

    private static void initTrail(int capacity, int start, int x, int y, int width, int height) {
        pathIndices = new int[capacity];
        trailStart = start;
        trailX = x;
        trailY = y;
        trailWidth = width;
        trailHeight = height;
        pathLength = 0;
    }

    private static void loadLevel(int stream) {
        int i;
        ScreenFlusher.openResource("/5");
        ScreenFlusher.selectEntry(stream);
        int mapA = ScreenFlusher.readInt();
        int mapB = ScreenFlusher.readInt();
        bgSprite = sprites2[mapA];
        pathSprite = sprites2[mapB];
        int groupCount = ScreenFlusher.readInt();
        // groupCount counts ints; stride is the number of four-int items.
        stride = groupCount / 4;
        // A zero count leaves the array from an earlier load in place unless clearLevel ran first.
        if (groupCount > 0) {
            spriteTable = new int[groupCount];
            i = 0;
            // The loops step by 4 and by 3, so groupCount must be a multiple of 4 and segCount a
            // multiple of 3, or the last writes run past the array.
            while (i < groupCount) {
                spriteTable[i + 0] = ScreenFlusher.readInt();
                spriteTable[i + 1] = ScreenFlusher.readInt();
                spriteTable[i + 2] = ScreenFlusher.readInt();
                spriteTable[i + 3] = ScreenFlusher.readInt();
                i += 4;
            }
        }
        int listCount = ScreenFlusher.readInt();
        if (listCount > 0) {
            frameIndices = new int[listCount];
            i = 0;
            while (i < listCount) {
                frameIndices[i + 0] = ScreenFlusher.readInt();
                i++;
            }
        }
        int segCount = ScreenFlusher.readInt();
        if (segCount > 0) {
            // segmentTable is a stride-by-stride grid of three-int cells, read through indexOf3d.
            segmentTable = new int[segCount];
            i = 0;
            while (i < segCount) {
                segmentTable[i + 0] = ScreenFlusher.readInt();
                segmentTable[i + 1] = ScreenFlusher.readInt();
                segmentTable[i + 2] = ScreenFlusher.readInt();
                i += 3;
            }
        }
        int itemCount = ScreenFlusher.readInt();
        if (itemCount > 0) {
            segmentItems = new int[itemCount];
            i = 0;
            while (i < itemCount) {
                segmentItems[i] = ScreenFlusher.readInt();
                i++;
            }
        }
        ScreenFlusher.closeResource();
    }

    private static void clearLevel() {
        bgSprite = null;
        pathSprite = null;
        spriteTable = null;
        frameIndices = null;
        segmentTable = null;
        segmentItems = null;
        // pathIndices is dropped as well, so initTrail must run again before toggleSelection or
        // drawMenu.
        pathIndices = null;
    }

    private static int getItemX(int index) {
        return spriteTable[index * 4 + 1];
    }

    private static int getItemY(int index) {
        return spriteTable[index * 4 + 2];
    }

    private static int indexOf3d(int row, int col, int width) {
        // Example: width 5, row 2, col 3 gives 3 * 13 = 39.
        return 3 * (width * row + col);
    }

    /**
     * items holds spriteTable offsets (item * 4), while pathIndices holds item numbers, hence the
     * * 4 below.
     */
    private static void drawMenu(int[] items, int selected) {
        int x0 = trailX;
        int y0 = trailY;
        bgSprite.drawFrame(ScreenFlusher.graphics, 0, x0, y0, 0);
        int current = items[selected];
        sprites2[128].drawFrame(ScreenFlusher.graphics, spriteTable[current + 3], x0, y0, 0);
        int baseX = x0 + trailWidth;
        int baseY = y0 + trailHeight;
        int k = 0;
        while (k < items.length) {
            int id = items[k];
            pathSprite.drawFrame(ScreenFlusher.graphics, spriteTable[id + 0], baseX, baseY, 0);
            k++;
        }
        int k2 = 1;
        while (k2 < pathLength) {
            int prev = pathIndices[k2 - 1];
            int curr = pathIndices[k2];
            int idx = indexOf3d(prev, curr, stride);
            // Cell fields 1 and 2 are the start and length of a run in segmentItems, whose values
            // index frameIndices.
            int startIdx = segmentTable[idx + 1];
            int count = segmentTable[idx + 2];
            int m = startIdx;
            while (m < startIdx + count) {
                pathSprite.drawFrame(ScreenFlusher.graphics, frameIndices[segmentItems[m]], baseX, baseY, 0);
                m++;
            }
            int off = curr * 4;
            int dx = pathSprite.getFrameOffsetX(spriteTable[off + 0], 0);
            int dy = pathSprite.getFrameOffsetY(spriteTable[off + 0], 0);
            // Draw order sets the layering: links and frame 13 on each reached item, then frame 10
            // on the start, then frame 11 on the selection on top.
            pathSprite.drawFrame(ScreenFlusher.graphics, 13, baseX + dx, baseY + dy, 0);
            k2++;
        }
        if (trailStart != -1) {
            int off2 = trailStart * 4;
            int dx2 = pathSprite.getFrameOffsetX(spriteTable[off2 + 0], 0);
            int dy2 = pathSprite.getFrameOffsetY(spriteTable[off2 + 0], 0);
            pathSprite.drawFrame(ScreenFlusher.graphics, 10, baseX + dx2, baseY + dy2, 0);
        }
        int off3 = items[selected];
        int dx3 = pathSprite.getFrameOffsetX(spriteTable[off3 + 0], 0);
        int dy3 = pathSprite.getFrameOffsetY(spriteTable[off3 + 0], 0);
        pathSprite.drawFrame(ScreenFlusher.graphics, 11, baseX + dx3, baseY + dy3, 0);
    }

    private static boolean toggleSelection(int index) {
        // Callers pass a spriteTable offset; dividing by 4 gives the item number kept in the path.
        int value = index / 4;
        int j = 0;
        while (j < pathLength) {
            if (value == pathIndices[j]) {
                // Only the last entry of the path can be taken back.
                if (j == pathLength - 1) {
                    pathLength = j;
                    if (pathLength == 0) {
                        trailStart = -1;
                    }
                }
                // Returns false for any item already in the path, removed or not, so duplicates
                // never enter.
                return false;
            }
            j++;
        }
        if (pathLength >= pathIndices.length) {
            // A full path returns true without adding anything.
            return true;
        }
        if (pathLength == 0) {
            // The first item added becomes trailStart; emptying the path resets it to -1.
            trailStart = value;
        }
        pathIndices[pathLength] = value;
        pathLength++;
        return true;
    }

    private static void initBackground() {
        // backBuffer2 must already exist. The banner starts hidden.
        banner_timer = 0;
        trackWidth = backBuffer2.getWidth();
        trackHeight = backBuffer2.getHeight();
    }

    private static void renderTrackImage() {
        Graphics saved = ScreenFlusher.graphics;
        ScreenFlusher.setGraphics(backBuffer2.getGraphics());
        cameraX = -(screenH / 2 - trackWidth / 2);
        cameraY = -(screenRight - trackHeight);
        // flagAFired is true only during this off-screen render.
        flagAFired = true;
        ScreenFlusher.translate(cameraX, cameraY);
        renderFrame(true);
        // Translation is undone before the speed text, which uses backBuffer2's own coordinates.
        // Anchor 36 is BOTTOM | LEFT.
        ScreenFlusher.translate(-cameraX, -cameraY);
        flagAFired = false;
        sprites[1].drawString(backBuffer2.getGraphics(), "" + toDisplaySpeed(player.speed) + " " + ScreenFlusher.getText(soundOn ? 38 : 39), 0, backBuffer2.getHeight() - 2, 36);
        // Later drawing would go into backBuffer2 without this restore.
        ScreenFlusher.setGraphics(saved);
    }

    private static void tickCountdown(int dt) {
        if (banner_timer > 0) {
            banner_timer -= dt;
        }
    }

    private static void drawBanner() {
        if (banner_timer > 0) {
            int x = 98;
            int y = 40;
            // Slides in horizontally at the start and out upwards at the end.
            if (banner_timer < bannerFade) {
                // banner_timer counts down, so below bannerFade x moves from 98 toward bannerEnd,
                // reaching it at 0.
                x = 98 + ((bannerFade - banner_timer) * (bannerEnd - 98)) / bannerFade;
            } else if (banner_timer > bannerSpan - bannerFade) {
                // While the timer is above bannerSpan - bannerFade, y runs from -102 at bannerSpan
                // down to 40.
                y = 40 - (banner_timer - (bannerSpan - bannerFade)) * 142 / bannerFade;
            }
            ScreenFlusher.setColor(16777215);
            // The frame is 132 wide: 6-pixel sides around the 120-pixel image, a 24-pixel header
            // and a 6-pixel bottom. Anchor 20 is TOP | LEFT.
            ScreenFlusher.fillRect(x, y, 132, 24);
            ScreenFlusher.fillRect(x, y + 24, 6, 96);
            ScreenFlusher.fillRect(x + 120 + 6, y + 24, 6, 96);
            ScreenFlusher.fillRect(x, y + 24 + 96, 132, 6);
            ScreenFlusher.drawImage(backBuffer2, x + 6, y + 24, 20);
            PngSpriteFont label;
            (label = sprites2[118]).drawFrame(ScreenFlusher.graphics, 0, x + (60 - (label.getFrameWidth(0) >> 1)) + 6, y + (14 - (label.getFrameHeight(0) >> 1)), 0);
        }
    }

    private static void setPhase2(int phase) {
        switch (phase) {
            case 2: case 3: case 4:
                speedLimitTimer = 1000;
                speedLimitBlend = 160;
                break;
            case 5:
                speedLimitTimer = 700;
                speedLimitBlend = 0;
                break;
        }
        introPhase = phase;
    }

    private static void updatePhase2() throws Exception {
        int item;
        switch (introPhase) {
            case 0:
                phaseStamp = Layout.tick;
                setPhase2(1);
                // Phase 0 runs once and records the start tick. If key 2 is not held,
                // startPhase(1) runs as well.
                if (!keyHeld(2)) {
                    startPhase(1);
                    return;
                } else {
                    return;
                }
            case 1:
                if (!keyHeld(2)) {
                    return;
                } else {
                    setPhase2(2);
                    return;
                }
            case 2: case 3: case 4:
                int remaining;
                if ((remaining = speedLimitTimer - 200) > 0) {
                    // Quadratic ease to 0 over the first 800 of the 1000. Example: timer 600 gives
                    // remaining 400 and 400 * 400 * 160 / 640000 = 40. The last 200 stay at 0.
                    speedLimitBlend = (remaining * remaining * 160) / (800 * 800);
                } else {
                    speedLimitBlend = 0;
                }
                speedLimitTimer -= ScreenFlusher.frameDelta;
                if (speedLimitTimer <= 0) {
                    speedLimitTimer = 0;
                } else {
                    return;
                }
                // While checkUnlock(1) is true the phase stays at timer 0 and is retried on each
                // call.
                if (checkUnlock(1)) {
                    return;
                } else {
                    setPhase2(introPhase + 1);
                    return;
                }
            case 5:
                speedLimitTimer -= ScreenFlusher.frameDelta;
                if (speedLimitTimer <= 0) {
                    speedLimitTimer = 0;
                } else {
                    return;
                }
                if (checkUnlock(1)) {
                    return;
                } else {
                    setPhase2(introPhase + 1);
                    return;
                }
            case 6:
                setPendingIndex(41);
                if (gameMode == 1) {
                    try {
                        int info;
                        if ((item = classifyInfo(info = findInfoIndex(difficultyLevel, -1))) != 1 && textX >= 398) {
                            Object tmp = null;
                            String saved = itemNames[0];
                            // Puts the chosen key name in slot 0 and moves the old slot-0 name to
                            // where that key sat, so no name appears twice. textX - 398 must index
                            // itemKeys; any exception just ends this step.
                            itemNames[0] = itemKeys[textX - 398];
                            int k = 1;
                            while (k < itemNames.length) {
                                if (itemNames[k].equals(itemNames[0])) {
                                    itemNames[k] = saved;
                                    break;
                                }
                                k++;
                            }
                            return;
                        }
                        return;
                    } catch (Exception x) {
                        return;
                    }
                }
                return;
            default:
                return;
        }
    }

    private static void drawPhase() throws Exception {
        renderFrame(false);
        if (introPhase >= 2 && introPhase <= 5) {
            // Frames 14 to 17 belong to phases 2 to 5 and slide from x -40 to 120 as the blend
            // falls.
            sprites2[107].drawFrame(ScreenFlusher.graphics, 14 + (introPhase - 2), 120 - speedLimitBlend, 140, 0);
        }
        tickBanner(ScreenFlusher.frameDelta);
        drawHud();
    }

    private static void spawnParticle(int index) {
        if (difficulty2 == 1) {
            particleVx[index] = ScreenFlusher.random(-1000, 1000);
            particleVy[index] = ScreenFlusher.random(-300, 4000);
            particleDir[index] = 0;
            // Redrawn until nonzero so every particle drifts sideways.
            while (particleDir[index] == 0) {
                particleDir[index] = (byte) ScreenFlusher.random(-2, 2);
            }
            byteBuffer[index] = (byte) ScreenFlusher.random(1, 4);
            byteTable[index] = (byte) ScreenFlusher.random(0, palette.length - 1);
            return;
        }
        if (difficulty2 == 2) {
            particleVx[index] = ScreenFlusher.random(-800, 800);
            particleVy[index] = ScreenFlusher.random(700, 1400);
            particleDir[index] = 0;
            while (particleDir[index] == 0) {
                particleDir[index] = (byte) ScreenFlusher.random(-3, -1);
            }
            byteBuffer[index] = (byte) ScreenFlusher.random(20, 25);
            byteTable[index] = (byte) ScreenFlusher.random(0, accentPalette.length - 1);
        }
    }

    private static void spawnParticleRow(int row) {
        // Row slots start at ((row + particleRowOffset) * 10) % 225 and span 25, so neighbouring
        // rows share 15 slots. With both values at most 9 the highest slot is 180 + 24 = 204,
        // which the particle arrays must cover. Example: row 9, offset 3 gives slots 120 to 144.
        int base = ((row + particleRowOffset) * 10) % 225;
        int k = 0;
        while (k < 25) {
            // Only the first particleLevel * 25 / 4 slots of a row are live: level 4 gives 25,
            // level 5 gives 31, so all 25.
            if (k < (particleLevel * 25) / 4) {
                spawnParticle(base + k);
            }
            k++;
        }
    }

    private static void updateParticles() {
        if (difficulty2 == 0) {
            return;
        }
        long now;
        // particleSpawnDelay is in seconds, compared against a millisecond clock.
        if ((now = ScreenFlusher.currentTime()) - particleSpawnStamp >= particleSpawnDelay * 1000L) {
            particleLevel = 4;
            if (particleLevel != 0) {
                particleLevel++;
            }
            particleSpawnDelay = ScreenFlusher.random(10, 20);
            particleSpawnStamp = now;
        }
        if (particleLevel == 0) {
            return;
        }
        camIdx = camIndex;
        // A new camera index moves every row's slot window by 10 and respawns row 9.
        if (camIdx != lastCamIdx) {
            particleRowOffset++;
            particleRowOffset %= 10;
            lastCamIdx = camIdx;
            spawnParticleRow(9);
        }
        int i = 0;
        while (i < 10) {
            int scale = rowScales[i];
            int baseX = rowOffsetsX[i];
            int width = rowWidths[i];
            int base = ((i + particleRowOffset) * 10) % 225;
            int j = 0;
            while (j < 25) {
                int idx = base + j;
                // >> binds looser than +, so the whole sum is shifted right by 12, not only vx *
                // scale; the row centre baseX + width/2 is then added unscaled.
                int screenX = baseX + (width >> 1) + (baseX + cameraOffset + stepX + particleVx[idx] * scale >> 12);
                if (particleVy[idx] < 0 || screenX < 0 || screenX > ScreenFlusher.screenWidth()) {
                    if (j >= (particleLevel * 25) / 4) {
                        j++;
                        continue;
                    }
                    spawnParticle(idx);
                }
                // In mode 2, sideways drift stops once player.speed exceeds 50. Movement is
                // applied per call, not scaled by frame time.
                if (difficulty2 != 2 || player.speed <= 50) {
                    particleVx[idx] += particleDir[idx] * 5;
                }
                // Vertical speed drops by byteBuffer * 5 per call until vy goes negative and the
                // particle is respawned.
                particleVy[idx] -= byteBuffer[idx] * 5;
                j++;
            }
            i++;
        }
    }

    private static void drawParticles() {
        if (difficulty2 == 0) {
            return;
        }
        if (particleLevel == 0) {
            return;
        }
        drawLineRelative(0, 0, ScreenFlusher.screenWidth(), ScreenFlusher.screenHeight());
        int thick = 6;
        int row = 0;
        while (row < 10) {
            // Particle size shrinks by row: 5, 4, 3, 2, 1 pixels for rows 0 to 4, then stays 1.
            if (row < 5 && --thick <= 0) {
                thick = 1;
            }
            drawLineRelative(0, 0, ScreenFlusher.screenWidth(), ScreenFlusher.screenHeight());
            int tileRow = rowTileIndices[row];
            int col = 0;
            while (col < spanCount) {
                short cell;
                int flag;
                // A tile with top nibble 0x3 and bit 0x400 set stops particle drawing for the
                // whole frame, including rows not yet drawn, because this returns instead of
                // skipping the row.
                if (((cell = tileFlags[tileRow * spanCount + col]) & 0xf000) == 12288 && (flag = (cell & 0x400) != 0 ? 1 : 0) != 0) {
                    return;
                }
                col++;
            }
            int phaseA = rowBaseHeights[row];
            int scale = rowScales[row];
            int baseX = rowOffsetsX[row];
            int width = rowWidths[row];
            int base = ((row + particleRowOffset) * 10) % 225;
            int j = 0;
            while (j < 25) {
                int idx = base + j;
                // Must match the projection in updateParticles, or particles would be respawned by
                // one position test and drawn by another.
                int px = baseX + (width >> 1) + (baseX + cameraOffset + stepX + particleVx[idx] * scale >> 12);
                if (particleVy[idx] >= 0 && px >= 0 && px <= ScreenFlusher.screenWidth()) {
                    // Height uses the same scaling: (row base height + particle height + offset) *
                    // scale >> 12, measured up from baseY.
                    int py = baseY - ((phaseA + particleVy[idx] + offset) * scale >> 12);
                    if (px != baseX + (width >> 1) && py != baseY && px >= 0 && py >= 0 && px <= ScreenFlusher.screenWidth() && py <= ScreenFlusher.screenHeight()) {
                        if (difficulty2 == 1) {
                            ScreenFlusher.setColor(palette[byteTable[idx]]);
                            ScreenFlusher.fillRect(px, py, thick, thick);
                        } else if (difficulty2 == 2) {
                            ScreenFlusher.setColor(accentPalette[byteTable[idx]]);
                            ScreenFlusher.drawLine(px, py, px + -thick, py + thick + 2);
                        }
                    }
                }
                j++;
            }
            row++;
        }
    }

    private static void resetState(boolean keepSound) {
        flagDFired = false;
        enabled = true;
        flagCFired = false;
        orderIndices = new int[3];
        orderIndices[0] = 0;
        orderIndices[1] = 1;
        orderIndices[2] = 2;
        flagEFired = true;
        centerText = false;
        wrapWords = false;
        paused = false;
        colonSeparator = false;
        // soundOn changes only when keepSound is true: it is set on here and turned off again for
        // mode 0.
        if (keepSound) {
            soundOn = true;
        }
        // The defaults above are overridden per lastMode; modes 3, 6 to 9 and unknown modes keep
        // them.
        switch (lastMode) {
            case 0:
                flagDFired = true;
                enabled = false;
                orderIndices[0] = 1;
                orderIndices[1] = 0;
                orderIndices[2] = 2;
                flagEFired = false;
                colonSeparator = false;
                if (keepSound) {
                    soundOn = false;
                    return;
                }
                return;
            case 1:
                flagDFired = true;
                return;
            case 2:
                flagDFired = false;
                centerText = true;
                wrapWords = true;
                paused = true;
                colonSeparator = false;
                return;
            case 3:
                return;
            case 4:
                flagDFired = true;
                flagEFired = false;
                centerText = true;
                wrapWords = true;
                paused = true;
                colonSeparator = false;
                return;
            case 5:
                flagDFired = true;
                return;
            case 6:
            case 7:
            case 8:
            case 9:
            default:
                return;
            case 10:
                centerText = true;
                wrapWords = true;
                paused = true;
                colonSeparator = false;
                return;
            case 11:
                flagDFired = false;
                flagCFired = true;
                colonSeparator = true;
                return;
            case 12:
                flagCFired = true;
                return;
            case 13:
                flagDFired = true;
                centerText = true;
                wrapWords = true;
                paused = true;
                colonSeparator = false;
                return;
        }
    }
}
