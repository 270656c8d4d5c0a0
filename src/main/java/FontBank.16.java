public final class FontBank extends ScreenFlusher implements Renderable {

    private static final int minimapCenterX = 120;
    private static final int minimapCenterY = 170;
    private static final int minimapScale = 20;

    static int count;
    static int[] itemIds;
    static int[] buffer;
    static String description;
    static final int[] bonusLinks;
    static boolean isPaused;
    static PngSpriteFont font;
    static int lastMode2;
    static int cursorStep;
    static Cursor controlsPanel;
    static final int gaugeLength;
    static int lastTimeMillis;
    static final int minLevel;
    static int[][] gridValues;
    static int offsetX;
    static final int centerX;
    static boolean isDead;
    static boolean useScreenOffset;
    static int cameraX;
    static int cameraY;
    static int focalLength;
    static int baseY;
    static int maxLevel;
    static int curDir;
    static int fogColor; //color to fog with
    static int fadeStart; //depth where fogging starts
    static int cameraOffset;
    static byte scaleShift;
    static int spanCount;
    static byte[] bytesA;
    static int[] segmentEvents;
    static int currentIndex;
    static int[][][] animFrames;
    static int[] segmentTypes;
    static int[] segmentX; //quad vertex x0
    static int[] segmentZ;
    static int[] segmentY;
    static int[] segmentDepth;
    static int[] clipHeights;
    static short[] rowCounts;
    static RenderGate[][] rows;
    static short[] segmentObjects;
    static int[] segmentDistances;
    static int triggerId;
    static int triggerTimer;
    static int triggerTicks;
    static RenderGate player;
    static boolean flagAFired;
    static int checkpointCursor;
    static int[] biTable;
    static int[][][] atlasMap;
    static int[][] texturePixels;
    static int clipLeft;
    static int clipTop;
    static int clipRight;
    static int clipBottom;
    static int sceneMode;
    static boolean adaptiveFlag;

    private static int blendColor(int i, int j, int k) {
        int l = 0xff0000;
        int i1 = 0xff000000;
        // k is the weight of i out of 256. k at or below 0 yields j unchanged, and k at or above
        // 256 yields i unchanged. The result's alpha is always 0xff.
        if (k <= 0) return j;
        if (k >= 256) return i;
        // Channel masks step 0xff0000, 0xff00, 0xff, then reach 0 and stop. Each product sum is at
        // most 0xff000000, so a wrap into the sign bit only touches bits that the shift and mask
        // discard. For example, i=0xFF0000, j=0x0000FF and k=128 give 0xFF7F007F.
        for (; l > 0; l >>= 8) i1 |= (i & l) * k + (j & l) * (256 - k) >> 8 & l;

        return i1;
    }

    private static int brightenColor(int i, int j) {
        // Adds j to each of red, green and blue and clamps each to 0..255, so a negative j
        // darkens. For example, 0x80FF10 with j=32 gives 0xFFA0FF30.
        int k = ((i & 0xff0000) >> 16) + j;
        int l = ((i & 0xff00) >> 8) + j;
        int i1 = (i & 0xff) + j;
        if (k < 0) k = 0;
        else if (k > 255)
            k = 255;
        if (l < 0) l = 0;
        else if (l > 255)
            l = 255;
        if (i1 < 0) i1 = 0;
        else if (i1 > 255)
            i1 = 255;
        return i = 0xff000000 + (k << 16) + (l << 8) + i1;
    }

    static void drawScaledSprite(int spriteId, int scale, int x, int y, int flags) {
        Object obj = null;

        int[] pixels = texturePixels[spriteId];
        // Width and height are stored as unsigned bytes, so sprites are at most 255 pixels on a
        // side.
        int width = atlasMap[spriteId][0][0] & 0xff;
        int height = atlasMap[spriteId][0][1] & 0xff;
        int anchorX = atlasMap[spriteId][0][2];
        int anchorY = atlasMap[spriteId][0][3];
        int cutLeft = 0;
        int cutTop = 0;
        int cutRight = 0;
        int cutBottom = 0;
        int scaledWidth = ScreenFlusher.fromFixed(width * scale);
        int scaledHeight = ScreenFlusher.fromFixed(height * scale);

        // A zero scaled size would make the texel step below divide by zero.
        if (scaledWidth == 0) return;
        if (scaledHeight == 0) return;
        int scaledAnchorX = ScreenFlusher.fromFixed(anchorX * scale);
        int scaledAnchorY = ScreenFlusher.fromFixed(anchorY * scale);
        int startColumn;
        int stepX;
        int drawX;
        // bit 0 of flags mirrors horizontally
        if ((flags & 1) == 0) {
            if (x + scaledWidth + scaledAnchorX > ScreenFlusher.screenWidth())
                cutRight = x + scaledWidth + scaledAnchorX - ScreenFlusher.screenWidth();
            if (x + scaledAnchorX < 0) {
                cutLeft = -(x + scaledAnchorX);
                x = -scaledAnchorX;
            }
            startColumn = 0;
            stepX = 1;
            drawX = x + scaledAnchorX;
        } else {
            if (x - scaledAnchorX > ScreenFlusher.screenWidth())
                cutLeft = x - scaledAnchorX - ScreenFlusher.screenWidth();
            if (x - scaledWidth - scaledAnchorX < 0) {
                cutRight = -(x - scaledWidth - scaledAnchorX);
                x += cutRight;
            }
            startColumn = scaledWidth - 1 - cutLeft - cutRight;
            stepX = -1;
            drawX = x - (scaledAnchorX + scaledWidth - 1);
        }
        int startRow;
        int stepY;
        int drawY;
        // bit 1 of flags mirrors vertically
        if ((flags & 2) == 0) {
            if (y > ScreenFlusher.screenHeight()) cutBottom = y - ScreenFlusher.screenHeight();
            if (y < 0) {
                cutTop = -(y - scaledHeight);
                y = scaledHeight;
            }
            startRow = 0;
            stepY = 1;
            drawY = y + scaledAnchorY;
        } else {
            startRow = scaledHeight - 1;
            stepY = -1;
            drawY = y - (scaledAnchorY + scaledHeight);
        }
        int visibleWidth = scaledWidth - cutLeft - cutRight;
        int visibleHeight = scaledHeight - cutTop - cutBottom;
        // Nothing is drawn when the visible area reaches Limits.maxPixels.
        if (visibleWidth * visibleHeight >= Limits.maxPixels)
            return;
        if (visibleWidth > 0 && visibleHeight > 0) {
            // Texels per screen pixel in fixed point. For example, width 32 drawn at 64 steps half
            // a texel per column.
            int stepU = ScreenFlusher.toFixed(width) / scaledWidth;
            int startU = cutLeft * stepU;
            int stepV = ScreenFlusher.toFixed(height) / scaledHeight;
            int v = cutTop * stepV;
            int index = startColumn + startRow * visibleWidth;
            // When the sprite is flipped vertically, stepY is -1, so rows are filled from the
            // bottom of the buffer upward.
            int rowStride = stepY * visibleWidth;
            int skippedRows = 0;
            for (int row = cutTop; row < scaledHeight - cutBottom; row++) {
                int srcY = ScreenFlusher.fromFixed(v);       //y of point in original size
                int u = startU;
                int srcRow = srcY * width;
                int rowStart = index;

                if (srcY >= 0 && srcY < height) {
                    for (int column = cutLeft; column < scaledWidth - cutRight; column++) {
                        int srcX;

                        // The source column is clamped because fixed-point rounding can step one
                        // past either edge.
                        if ((srcX = ScreenFlusher.fromFixed(u)) < 0) srcX = 0;
                        if (srcX >= width) srcX = width - 1;

                        biTable[index] = pixels[srcX + srcRow];

                        index += stepX;
                        u += stepU;
                    }
                } else if (srcY >= 0) ++skippedRows;

                index = rowStart + rowStride;
                v += stepV;
            }
            int screenX = useScreenOffset ? drawX + cameraX : drawX;
            int screenY = useScreenOffset ? drawY + cameraY : drawY;

            ScreenFlusher.drawRGB(biTable, 0, visibleWidth, screenX, screenY, visibleWidth, visibleHeight - skippedRows, true);
        }
    }

    private static void drawQuadSprite(int spriteId, int left, int topLeft, int right, int topRight, int bottomRight, int bottomLeft, int flags) {
        int[] pixels = texturePixels[spriteId];
        int width = atlasMap[spriteId][0][0] & 0xff;
        int height = atlasMap[spriteId][0][1] & 0xff;
        // Equal left and right would divide by zero in the slope and texel-step calculations.
        if (right - left == 0) return;
        int hidden = 0;
        if (left < 0) hidden = -left;
        if (right >= ScreenFlusher.screenWidth()) hidden += right - ScreenFlusher.screenWidth() + 1;
        int quadWidth = right - left;
        int top = ScreenFlusher.min(topLeft, topRight) < 0 ? 0 : ScreenFlusher.min(topLeft, topRight);
        int bottom = ScreenFlusher.max(bottomRight, bottomLeft) > ScreenFlusher.screenHeight()
                ? ScreenFlusher.screenHeight() : ScreenFlusher.max(bottomRight, bottomLeft);
        int quadHeight = bottom - top;
        int area = quadHeight * (quadWidth - hidden);
        if (area < Limits.maxPixels && quadHeight > 0) {
            // The buffer is zeroed so pixels the quad does not cover stay fully transparent when
            // drawRGB blends with alpha.
            for (int i = 0; i < area; i++) biTable[i] = 0;

            int topEdge = ScreenFlusher.toFixed(topLeft);
            int bottomEdge = ScreenFlusher.toFixed(bottomLeft);
            int topSlope = ScreenFlusher.toFixed(topRight - topLeft) / quadWidth;
            int bottomSlope = ScreenFlusher.toFixed(bottomRight - bottomLeft) / quadWidth;
            int stepU = ScreenFlusher.toFixed(width) / quadWidth;
            int srcX = 0;
            int u = 0;
            // bit 0 of flags mirrors horizontally
            if ((flags & 1) != 0) {
                srcX = width - 1;
                u = ScreenFlusher.toFixed(width - 1);
                stepU = -stepU;
            }
            // When the quad starts off screen, both edges and the texture coordinate are advanced
            // by the hidden columns, so the visible part keeps its mapping.
            if (left < 0) {
                topEdge -= topSlope * left;
                bottomEdge -= bottomSlope * left;
                u -= stepU * left;
                srcX = ScreenFlusher.fromFixed(u);
                quadWidth += left;
                left = 0;
            }
            if (right >= ScreenFlusher.screenWidth()) {
                quadWidth -= right - ScreenFlusher.screenWidth() + 1;
                right = ScreenFlusher.screenWidth() - 1;
            }
            // The loop ends early once a column's edge height truncates to 0, which also keeps the
            // stepV divide away from zero.
            for (int column = left; column < right && ScreenFlusher.fromFixed(bottomEdge - topEdge) != 0; column++) {
                int stepV = ScreenFlusher.toFixed(height) / ScreenFlusher.fromFixed(bottomEdge - topEdge);
                if (srcX >= width) srcX = width - 1;
                if (srcX < 0) srcX = 0;
                int index;
                int startY;
                int v;
                if (ScreenFlusher.fromFixed(topEdge) > 0) {
                    if (top > 0) {
                        index = column - left + (ScreenFlusher.fromFixed(topEdge) - top) * quadWidth;
                    } else {
                        index = column - left + ScreenFlusher.fromFixed(topEdge) * quadWidth;
                    }
                    startY = topEdge;
                    v = 0;
                } else {
                    index = column - left;
                    startY = 0;
                    // When the top edge is above the screen, sampling starts partway down the
                    // texture, at the texels already passed.
                    v = ScreenFlusher.multiplyFixed(stepV, -topEdge);
                }
                for (int screenY = ScreenFlusher.fromFixed(startY); screenY < ScreenFlusher.fromFixed(bottomEdge); screenY++) {
                    if (ScreenFlusher.fromFixed(v) >= height) v = ScreenFlusher.toFixed(height - 1);
                    if (screenY >= ScreenFlusher.screenHeight()) break;
                    if (screenY > 0 && screenY < ScreenFlusher.screenHeight()) {
                        biTable[index] = pixels[srcX + ScreenFlusher.fromFixed(v) * width];
                        index += quadWidth;
                    }
                    v += stepV;
                }
                topEdge += topSlope;
                bottomEdge += bottomSlope;
                u += stepU;
                srcX = ScreenFlusher.fromFixed(u);
            }
            if (right - left <= 0) return;
            int screenX = useScreenOffset ? left + cameraX : left;
            int screenY = useScreenOffset ? top + cameraY : top;
            ScreenFlusher.drawRGB(biTable, 0, right - left, screenX, screenY, right - left, quadHeight, true);
        }
    }

    static boolean isTimerElapsed() {
        // Returns true at most once per 1000 ms. Each hit restarts the interval from the current
        // time.
        if (adaptiveFlag && !isDead() && ScreenFlusher.currentTimeMillis() - lastTimeMillis > 1000L) {
            lastTimeMillis = (int) ScreenFlusher.currentTimeMillis();
            return true;
        } else return false;
    }

    private static void drawMinimapMarkers() {
        if (player.level < minLevel) return;
        fillRectRelative(clipLeft + 1, clipTop + 1, clipRight - 2, clipBottom - 2);
        for (int i = 0; i < 5; i++) {
            int x0 = ScreenFlusher.cos(gridValues[i][0]) << 4;
            int y0 = ScreenFlusher.sin(gridValues[i][0]) << 4;
            // gridValues[i][1] ranges over 0..50, so each line ends at a scale of 6..11. For
            // example, 50 gives 11. Lines start at scale minimapScale (20).
            int x1 = (60 + gridValues[i][1]) / 10;
            if (gridValues[i][0] >= 624 && gridValues[i][0] <= 1416)
                ScreenFlusher.setColor(0xD0CCC8);
            else
                ScreenFlusher.setColor(0xFFFFFF);
            ScreenFlusher.drawLine(
                    minimapCenterX + ScreenFlusher.fromFixed(x0 * minimapScale),
                    minimapCenterY + ScreenFlusher.fromFixed(y0 * minimapScale),
                    minimapCenterX - offsetX + ScreenFlusher.fromFixed(x0 * x1),
                    minimapCenterY + ScreenFlusher.fromFixed(y0 * x1));
        }

        drawLineRelative(0, 0, ScreenFlusher.screenWidth(), ScreenFlusher.screenHeight());
    }

    private static void randomizeMinimapPoints() {

        for (int i = 0; i < 5; i++) {
            // Each of the 5 markers gets a random angle over a full turn and a length value for
            // drawMinimapMarkers.
            gridValues[i][0] = ScreenFlusher.random(0, ScreenFlusher.fullAngle);
            gridValues[i][1] = ScreenFlusher.random(0, 50);
        }
    }

    private static void drawScene(boolean isPerspectiveOn) {
        checkpointCursor = -1;
        offsetX = (segmentX[3] - segmentX[0]) / 10;

        // Segments are drawn from the farthest slot (4) to the nearest (0), so nearer scenery
        // paints over farther scenery.
        for (int j = 4; j >= 0; j--) {
            // With perspective on, k also takes 10 and visits slots j+10. The k == 0 test below
            // lets the second slot draw only when its segment type differs from slot j.
            for (int k = 0; k <= (isPerspectiveOn ? 10 : 0); k += 10) {
                int l = j + k;

                drawLineRelative(0, 0, ScreenFlusher.screenWidth(), clipHeights[l]);

                if ((k == 0 || segmentTypes[l] != segmentTypes[l - k]) && ScreenFlusher.abs(segmentDistances[l]) < gaugeLength) {
                    int type = segmentTypes[l];
                    int z0 = segmentZ[l];

                    // Fog weight is 0 up to fadeStart, then grows linearly to 256 at depth 9216.
                    // For example, fadeStart 4096 and z0 6656 give (2560<<8)/5120 = 128, which is
                    // a half blend toward fogColor.
                    int fog = z0 > fadeStart ? (z0 - fadeStart << 8) / (9216 - fadeStart) : 0;

                    if (sceneMode != 5 && type == 0 && z0 > 150) {
                        int mountainColor = 0xBBBDC5;
                        if (fog > 0) mountainColor = blendColor(fogColor, mountainColor, fog);

                        int l1 = scaleShift >> 1;
                        int j2 = bytesA[l] & 0b11;
                        int k2 = bytesA[l] >> 2 & 0b11;
                        int i2 = (cameraOffset << 1) / scaleShift;
                        int xr0 = segmentX[l] + (l1 - j2) * -i2;
                        int xr1 = segmentX[l] + (l1 - k2) * i2;
                        int yr0 = segmentZ[l];
                        // A zero depth is bumped to 1 so the projection divide cannot throw.
                        if (yr0 == 0) yr0 = 1;
                        int xs0 = ScreenFlusher.toFixed(focalLength) / yr0;
                        int xs1 = centerX + ScreenFlusher.fromFixed(xr0 * xs0);
                        int xs2 = centerX + ScreenFlusher.fromFixed(xr1 * xs0);
                        int ys0 = baseY - ScreenFlusher.fromFixed(segmentY[l] * xs0);
                        int zr0 = ScreenFlusher.fromFixed(segmentDepth[l] * 30) + segmentZ[l];
                        if (zr0 == 0) zr0 = 1;
                        int xe0 = ScreenFlusher.toFixed(focalLength) / zr0;
                        int xe1 = centerX + ScreenFlusher.fromFixed(xr0 * xe0);
                        int xe2 = centerX + ScreenFlusher.fromFixed(xr1 * xe0);
                        int ye0 = baseY - ScreenFlusher.fromFixed(segmentY[l] * xe0);

                        ScreenFlusher.setColor(mountainColor);
                        // The two triangles share the edge from the near-left corner to the
                        // far-right corner and together fill the quad between the near and far
                        // edges.
                        drawTriangle(xs1, ys0, xe1, ye0, xe2, ye0);
                        drawTriangle(xs1, ys0, xe2, ye0, xs2, ys0);
                    }
                    //sprite drawing
                    for (int j1 = 0; j1 < spanCount; j1++) {//objects in one segment
                        short object;
                        // Object shorts hold a kind in the top nibble, an id in the low byte, and
                        // bit 0x800 as a flip flag for static sprites.
                        if ((object = segmentObjects[type * spanCount + j1]) != 0) {
                            if ((object & 0xf000) == 0x3000 && l <= k + 9) {
                                drawSpriteAt(object & 0xff, l, 0, (object & 0x800) != 0);
                            }
                            if (sceneMode == 1 && flagAFired && (object & 0xf000) == 0x1000) {
                                int k3 = object & 0xff;
                                // animFrames entries are 6 ints per object: sprite id at +1, stage
                                // at +2, segment at +3, offset at +4, reached flag at +5.
                                int stage = animFrames[curDir][currentIndex][k3 * 6 + 2];
                                int segment = animFrames[curDir][currentIndex][k3 * 6 + 3];
                                int spriteOffset = animFrames[curDir][currentIndex][k3 * 6 + 4];
                                int reached = animFrames[curDir][currentIndex][k3 * 6 + 5];
                                int top = cameraOffset + spriteOffset;
                                if (stage == player.stage && reached == 0) {
                                    int spriteId = animFrames[curDir][currentIndex][k3 * 6 + 1];
                                    drawSpriteAt(spriteId, l, spriteOffset, false);
                                    int playerStart = player.position - player.dimensions[5 + RenderGate.sideOffset];
                                    int playerEnd = player.position + player.dimensions[5 - RenderGate.sideOffset];
                                    int bottom = top + 120;
                                    if (player.segment == segment) {
                                        checkpointCursor = k3;
                                        // The object is marked reached once the player's span
                                        // overlaps the 120-unit band that starts at top. The flag
                                        // stays 1, so it is drawn only until then.
                                        if (playerStart <= bottom && playerEnd >= top) {
                                            animFrames[curDir][currentIndex][k3 * 6 + 5] = 1;
                                        }
                                    }
                                }
                            }
                            if ((object & 0xf000) == 0xa000 && player.segment == type && player.stage <= maxLevel) {
                                // The low 12 bits become triggerId and the countdown restarts at
                                // 10000. This repeats on every frame while the player stays on
                                // that segment.
                                triggerId = object & 0xfff;
                                triggerTimer = 10000;
                                triggerTicks = 0;
                            }
                        }
                    }
                }
            }
            // Gates are drawn in a second pass for the same depth slot, after that slot's scenery
            // and sprites, so they appear over them.
            for (int k = 0; k <= (isPerspectiveOn ? 10 : 0); k += 10) {
                int l = j + k;
                drawLineRelative(0, 0, ScreenFlusher.screenWidth(), clipHeights[l]);
                // skip repeated segments, segments too far away and segments of the next track
                if ((k == 0 || segmentTypes[l] != segmentTypes[l - k]) && ScreenFlusher.abs(segmentDistances[l]) < gaugeLength && l <= k + 9) {
                    RenderGate[] gates = rows[l];
                    short gateCount = rowCounts[l];
                    for (int g = 0; g < gateCount; g++) {
                        gates[g].draw();
                    }
                }
            }
        }

        if (segmentEvents != null) {
            for (int l = 0; l < segmentEvents.length; l++) {
                int event = segmentEvents[l];
                // Event layout: bits 18..27 hold the segment, bits 12..17 the span length, bits
                // 0..11 the id, and the top nibble the kind. With the sign bit set, event >> 28 is
                // negative and lands in default.
                int l1 = event >> 18 & 0x3ff;
                if (player.segment == l1) {
                    switch (event >> 28) {

                        case 1: // sliding screen to/from left
                            int i5 = event & 0xfff;
                            initSlider(i5, 0, l1, l1 + (event >> 12 & 0x3f));
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        drawLineRelative(0, 0, ScreenFlusher.screenWidth(), ScreenFlusher.screenHeight());
    }

    final static void loadModel(int modelIndex, RenderGate vehicle) {

        try {
            ScreenFlusher.showMessage("/3");

            // Fields are read in fixed record order, so reordering any read below shifts every
            // later field.
            ScreenFlusher.seekRecord(modelIndex);

            vehicle.topSpeed = speedToKmh(ScreenFlusher.readShort());
            // maxSpeed is 10% above topSpeed using integer division. For example, 200 gives 220.
            vehicle.maxSpeed = vehicle.topSpeed + (vehicle.topSpeed / 10);

            int ngears = ScreenFlusher.readByte() & 0xFF;
            // Slot 0 is fixed at 0, so entries are indexed by gear number starting at 1.
            vehicle.gearSpeeds = new int[ngears + 1];
            vehicle.gearSpeeds[0] = 0;
            for (int i = 0; i < ngears; i++) {
                vehicle.gearSpeeds[i + 1] = speedToKmh(ScreenFlusher.readShort());
            }
            int ntimes = ScreenFlusher.readByte() & 0xFF;
            vehicle.gearTimes = new int[ntimes + 1];
            vehicle.gearTimes[0] = 0;
            for (int i = 0; i < ntimes; i++) {
                vehicle.gearTimes[i + 1] = toSeconds(ScreenFlusher.readShort());
            }
            vehicle.finalDrive = ScreenFlusher.toFixed(ScreenFlusher.readShort());

            vehicle.shiftScale = shiftToScale(ScreenFlusher.readShort(), 8);

            vehicle.handling = ScreenFlusher.scaleByte(ScreenFlusher.readByte() & 0xff);

            //dimensions
            vehicle.dimensions = new int[12];
            vehicle.dimensions[0] = ScreenFlusher.readByte() & 255;
            vehicle.dimensions[1] = ScreenFlusher.readByte() & 255;
            vehicle.dimensions[2] = ScreenFlusher.readByte() & 255;
            vehicle.dimensions[3] = ScreenFlusher.readByte() & 255;
            vehicle.dimensions[4] = ScreenFlusher.readByte() & 255;
            vehicle.dimensions[5] = ScreenFlusher.readByte() & 255;
            vehicle.dimensions[6] = ScreenFlusher.readByte() & 255;
            vehicle.dimensions[7] = ScreenFlusher.readByte() & 255;
            vehicle.dimensions[8] = ScreenFlusher.readByte() & 255;
            vehicle.dimensions[9] = ScreenFlusher.readByte() & 255;
            vehicle.dimensions[10] = ScreenFlusher.readByte() & 255;
            // Only the last dimension is stored scaled up by 10.
            vehicle.dimensions[11] = (ScreenFlusher.readByte() & 255) * 10;
            // Any exception before this point leaves the fields read so far in place, and reset
            // and closeResource are not reached.
            vehicle.reset(0, 0, 0, 0, 0);

            ScreenFlusher.closeResource();
        } catch (Exception exception) {
        }

    }

    private static String truncateText(PngSpriteFont font, String text, int maxWidth) {
        int adjustedTextWidth = 0;
        int[] widths = new int[text.length()];

        // Calculate individual character widths
        for (int i = 0; i < text.length(); i++) {
            widths[i] = font.charWidth(font.charIndex(text.charAt(i)), 0);
            adjustedTextWidth += widths[i];
        }

        int textEndIndex = text.length() - 1;
        // Drop characters from the end while the text exceeds the maximum width
        while (adjustedTextWidth > maxWidth) {
            textEndIndex--;
            adjustedTextWidth -= widths[textEndIndex];
        }

        // Truncate text and add ellipsis if needed
        if (textEndIndex != text.length() - 1) {
            return text.substring(0, textEndIndex) + ".";
        } else {
            return text;
        }
    }

}
