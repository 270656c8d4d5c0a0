import javax.microedition.lcdui.Image;

/**
 * Road renderer state. Slots 0-9 hold the main road and slots 10-19 the branch. In each half, slot
 * first+9 is only the far edge of the ninth slice, so every per-slot array needs at least 20
 * entries.
 */
public final class FontBank extends ScreenFlusher implements Renderable {
    static boolean active;
    static int laneCount;
    static int count;
    static String bannerText;
    static final int[] keyCodes = {42, 40, 50, 46, 22, 347, 56};
    static int[] buffer;
    static boolean loaded;
    static String statusText;
    static Scenery[] sceneries;
    static String titleText;
    static String[] textLines;
    static PngSpriteFont logoSprite;
    static PngSpriteFont titleSprite;
    static final int referenceSize;
    static int frameCounter;
    static final int[] layoutTable;
    static int tickCount;
    static boolean hasBranch;
    static boolean atBranchStart;
    static int branchSlot;
    static int branchSegment;
    static int branchCurve;
    static int branchX;
    static int branchZ;
    static int branchY;
    static final int maxCurve;
    static final int centerX;
    static boolean raceStarted;
    static boolean raceOver;
    static PngSpriteFont[] backgroundLayers;
    static int focalLength;
    static int cameraY;
    static int cameraCurve;
    static int cameraPitch;
    static int cameraSegment;
    static int cameraZ;
    static int cameraX;
    static int cameraHeight;
    static int horizonY;
    static int overlayMode;
    static int fogColor;
    static int sideFogColor;
    static int fadeStart;
    static Image[][] frameImageTable;
    static int roadHalfWidth;
    static byte laneDivisions;
    static short[] frameWidths;
    static int laneWidth;
    static int segmentCount;
    static int[] curveDeltas;
    static int[] segmentPitches;
    static byte[] segmentNarrowing;
    static int[] slotSegments;
    static int[] slotXs;
    static int[] slotZs;
    static int[] slotYs;
    static int[] slotDirXs;
    static int[] slotDirZs;
    static int[] slotDirYs;
    static int[] slotScales;
    static int[] slotClipBottoms;
    static int[] slotClipLefts;
    static int[] slotClipWidths;
    static short[] slotMarks;
    static int clipY;
    static int[] rawScales;
    static int[] leftEdges;
    static int[] rightEdges;
    static int[] screenXs;
    static int[] screenYs;
    static int[] screenWidths;
    static int[] sideWidths;
    static int[][] sideColors;
    static byte[] sideMasks;
    static byte[] segmentFlags;
    static int[] slotCurves;
    static byte[] segmentImageSets;
    static int frontLayer;
    static int frontFrame;
    static int frontX;
    static int frontY;
    static int frontWidth;
    static int backLayer;
    static int backFrame;
    static int backX;
    static int backY;
    static int backWidth;
    static Car player;
    static Car[] opponents;
    static Car leadCar;
    static int viewScrollX;
    static int viewWidth;
    static int viewBottom;
    static int viewTop;
    static int viewX;
    static int gameState;

    // Fills the road surface and its side bands for the main road (slots 0-9) or the branch (slots 10-19).
    private static void drawRoad(boolean main) {
        int prevLeftNarrow = 0;
        int prevRightNarrow = 0;
        int leftSideX = 0;
        int rightSideX = 0;
        int sideStarted = 0;
        int drawLeftSide = 0;
        int drawRightSide = 0;
        clipY = viewBottom;
        int clipBottom = viewBottom;
        int clipLeft = viewX - viewScrollX;
        int clipWidth = viewWidth;
        int first;
        for (int slot = first = main ? 0 : 10; slot < first + 9; slot++) {
            boolean leftDrawn = false;
            boolean rightDrawn = false;
            // A slice needs both its near edge (slot) and far edge (slot + 1) projected, since
            // projectSegment leaves width 0 for anything behind the near plane. A branch slice is
            // skipped where it shares a segment with the main slice at the same index, so the
            // shared road is drawn only once.
            if (screenWidths[slot] != 0 && screenWidths[slot + 1] != 0 && ScreenFlusher.abs(slotCurves[slot]) < maxCurve && (main || slotSegments[slot] != slotSegments[slot - first])) {
                int segment = slotSegments[slot];
                slotClipBottoms[slot] = clipBottom;
                slotClipLefts[slot] = clipLeft;
                slotClipWidths[slot] = clipWidth;
                int nearX = screenXs[slot];
                int nearY = screenYs[slot];
                int nearWidth = screenWidths[slot];
                int farX = screenXs[slot + 1];
                int farY = screenYs[slot + 1];
                int farWidth = screenWidths[slot + 1];
                // Bits 0-1 give the lanes removed on the left and bits 2-3 the lanes removed on
                // the right. For example, with laneDivisions 4, nearWidth 100 and leftNarrow 1:
                // nearLane is 25, the road starts 25 pixels right, and its width becomes 75.
                int leftNarrow = segmentNarrowing[segment] & 3;
                int rightNarrow = segmentNarrowing[segment] >> 2 & 3;
                int roadNearX;
                int roadFarX;
                int roadNearWidth;
                int roadFarWidth;
                if (leftNarrow <= 0 && rightNarrow <= 0) {
                    roadNearX = nearX;
                    roadFarX = farX;
                    roadNearWidth = nearWidth;
                    roadFarWidth = farWidth;
                    leftEdges[slot] = -roadHalfWidth;
                    rightEdges[slot] = roadHalfWidth;
                } else if (leftNarrow + rightNarrow >= laneDivisions) {
                    roadNearX = nearX + (nearWidth >> 1);
                    roadFarX = farX + (farWidth >> 1);
                    roadNearWidth = 0;
                    roadFarWidth = 0;
                } else {
                    int nearLane = nearWidth / laneDivisions;
                    int farLane = farWidth / laneDivisions;
                    int nearCut = nearLane * leftNarrow;
                    int farCut = farLane * leftNarrow;
                    roadNearX = nearX + nearCut;
                    roadNearWidth = nearWidth - (nearCut + nearLane * rightNarrow);
                    roadFarX = farX + farCut;
                    roadFarWidth = farWidth - (farCut + farLane * rightNarrow);
                    leftEdges[slot] = -roadHalfWidth + laneWidth * leftNarrow;
                    rightEdges[slot] = roadHalfWidth - laneWidth * rightNarrow;
                }
                // A change in narrowing restarts the side bands, so their near edge is measured
                // again from the new road edge.
                if (leftNarrow != prevLeftNarrow || rightNarrow != prevRightNarrow) {
                    sideStarted = 0;
                }
                prevLeftNarrow = leftNarrow;
                prevRightNarrow = rightNarrow;
                if (nearY >= viewTop && farY <= viewBottom) {
                    int depth;
                    int fade;
                    if ((depth = slotZs[slot]) > fadeStart) {
                        // Fog grows linearly from 0 at fadeStart to 256 at depth 9216. For
                        // example, fadeStart 4096 and depth 6656 give (2560 << 8) / 5120 = 128, a
                        // half blend.
                        fade = (depth - fadeStart << 8) / (9216 - fadeStart);
                    } else {
                        fade = 0;
                    }
                    int clipRight = clipLeft + clipWidth;
                    // A slice whose near edge lies above its far edge on screen is hidden behind a
                    // crest. It only lowers clipBottom, which nearer sprites use as their lower
                    // clip.
                    if (nearY < farY) {
                        if (nearY < clipBottom) {
                            clipBottom = nearY + 1;
                        }
                        slotClipBottoms[slot] = clipBottom;
                    } else if (nearY >= farY) {
                        int startY = nearY;
                        if (nearY >= clipY) {
                            startY = clipY - 1;
                        } else if (startY >= viewBottom) {
                            startY = viewBottom - 1;
                        }
                        if (farY < viewTop) {
                            farY = viewTop;
                        }
                        if (startY >= farY && slotClipWidths[slot] > 0) {
                            int parity = (segment & 1) == 0 ? 0 : 1;
                            int rightColor = trackColor(2, segment, parity);
                            int leftColor = trackColor(1, segment, parity);
                            int fadedRight = blendColor(fogColor, rightColor, fade);
                            int fadedLeft = blendColor(fogColor, leftColor, fade);
                            if ((segmentFlags[segment] & 0xc0) == 64) {
                                int sideType = segmentFlags[segment] & 0xf;
                                int sideColor;
                                // 0xff00ff marks a side color that is not faded
                                if (((sideColor = sideColors[sideType][segment & 1]) & 0xffffff) != 16711935) {
                                    sideColor = blendColor(sideFogColor, sideColor, fade);
                                }
                                int sideWidth = sideWidths[sideType];
                                int farScale = slotScales[slot + 1];
                                // Once a side band has started, each slice reuses the previous far
                                // edge as its near edge, so the band stays continuous. Only the
                                // first slice of a run uses the near scale.
                                if (sideStarted == 0) {
                                    drawLeftSide = 0;
                                    drawRightSide = 0;
                                    byte mask = sideMasks[sideType];
                                    int nearSide = ScreenFlusher.fromFixed(sideWidth * slotScales[slot]);
                                    if ((mask & 1) != 0) {
                                        leftSideX = roadNearX - nearSide;
                                        drawLeftSide = 1;
                                    }
                                    if ((mask & 2) != 0) {
                                        rightSideX = roadNearX + roadNearWidth + nearSide;
                                        drawRightSide = 1;
                                    }
                                    sideStarted = 1;
                                }
                                int farSide = ScreenFlusher.fromFixed(sideWidth * farScale);
                                int leftClip = 0;
                                if (drawLeftSide != 0) {
                                    int nearEdgeX = leftSideX;
                                    int farEdgeX;
                                    leftSideX = farEdgeX = roadFarX - farSide - 1;
                                    int bandClip = clipLeft;
                                    if (!main) {
                                        // On the branch, the left band stops at the main road's
                                        // right edge, taken from slot - 9, so it does not cover
                                        // the main road.
                                        bandClip = ScreenFlusher.max(clipLeft, screenXs[slot - 9] + screenWidths[slot - 9]);
                                    }
                                    // The inner edge of each band reaches 8 pixels into the road
                                    // so no gap shows between them.
                                    fillLeftBand(nearEdgeX, farEdgeX, roadNearX + 8, roadFarX + 8, nearY, farY, bandClip, fadedLeft, sideColor);
                                    leftDrawn = true;
                                    // The right band is kept right of this x so it cannot spill
                                    // over the road's left side. It stays 0 when there is no left
                                    // band.
                                    leftClip = ScreenFlusher.max(roadNearX, roadFarX);
                                }
                                if (drawRightSide != 0) {
                                    int nearEdgeX = rightSideX;
                                    int farEdgeX;
                                    rightSideX = farEdgeX = roadFarX + roadFarWidth + farSide;
                                    fillRightBand(nearEdgeX, farEdgeX, roadNearX + roadNearWidth - 8, roadFarX + roadFarWidth - 8, nearY, farY, leftClip, clipRight, fadedRight, sideColor);
                                    rightDrawn = true;
                                }
                            }
                            fillRoad(leftDrawn, rightDrawn, roadNearX, roadFarX, roadNearWidth, roadFarWidth, nearY, farY, clipLeft, clipRight, fadedLeft, fadedRight);
                        }
                    }
                }
                // Flag 0x20 is checked on the next slice's segment, so a new side band starts at
                // the segment that carries it. The last slice checks its own segment.
                if (slot + 1 < first + 9) {
                    segment = slotSegments[slot + 1];
                }
                if ((segmentFlags[segment] & 0x20) != 0) {
                    sideStarted = 0;
                }
            }
        }
        // The loop never writes the end slot, so its clip is stored here for the sprites drawn
        // near the far end.
        slotClipLefts[first + 9] = clipLeft;
        slotClipWidths[first + 9] = clipWidth;
    }

    // Draws the road texture rows, one scanline at a time, from the segment's image set.
    private static void drawRoadImages(boolean main) {
        clipY = viewBottom;
        int clipBottom = viewBottom;
        int clipLeft = viewX - viewScrollX;
        int clipWidth = viewWidth;
        int first;
        for (int slot = first = main ? 0 : 10; slot < first + 9; slot++) {
            if (screenWidths[slot] != 0 && screenWidths[slot + 1] != 0 && ScreenFlusher.abs(slotCurves[slot]) < maxCurve && (main || slotSegments[slot] != slotSegments[slot - first])) {
                int segment = slotSegments[slot];
                slotClipBottoms[slot] = clipBottom;
                slotClipLefts[slot] = clipLeft;
                slotClipWidths[slot] = clipWidth;
                int nearX = screenXs[slot];
                int nearY = screenYs[slot];
                int nearWidth = screenWidths[slot];
                int farX = screenXs[slot + 1];
                int farY = screenYs[slot + 1];
                int farWidth = screenWidths[slot + 1];
                int leftNarrow = segmentNarrowing[segment] & 3;
                int rightNarrow = segmentNarrowing[segment] >> 2 & 3;
                if (nearY >= viewTop && farY <= viewBottom) {
                    if (nearY < farY) {
                        if (nearY < clipBottom) {
                            clipBottom = nearY + 1;
                        }
                        slotClipBottoms[slot] = clipBottom;
                    } else if (nearY >= farY) {
                        int y = nearY;
                        if (nearY >= clipY) {
                            y = clipY - 1;
                        } else if (y >= viewBottom) {
                            y = viewBottom - 1;
                        }
                        if (farY < viewTop) {
                            farY = viewTop;
                        }
                        if (y >= farY && slotClipWidths[slot] > 0) {
                            // 16.16 fixed-point steps per scanline
                            int xStep = (farX - nearX << 16) / (farY - nearY - 1);
                            int widthStep = (farWidth - nearWidth << 16) / (farY - nearY - 1);
                            int x = (nearX << 16) + (y - nearY) * xStep;
                            int width = (nearWidth << 16) + (y - nearY) * widthStep;
                            if (leftNarrow + rightNarrow < laneDivisions) {
                                Image[] images = frameImageTable[segmentImageSets[segment]];
                                while (y >= farY) {
                                    int rowWidth;
                                    int lineWidth = rowWidth = width >> 16;
                                    int level = rowWidth >> 1;
                                    level -= 25;
                                    int frame;
                                    // The texture frame follows the row width: half the width,
                                    // minus 25, divided by 16, clamped to the last frame and to 0.
                                    // For example, a 114-pixel row gives 57 - 25 = 32, so frame 2.
                                    if ((frame = level >> 4) >= images.length - 1) {
                                        frame = images.length - 1;
                                    } else if (frame < 0) {
                                        frame = 0;
                                    }
                                    Image image;
                                    int imageWidth;
                                    // The frame image covers half the road, so the drawn span is
                                    // twice its width, centred on the row.
                                    int drawX = (x >> 16) - ((imageWidth = (image = images[frame]).getWidth() << 1) - lineWidth >> 1);
                                    // The left part skips leftNarrow lanes' worth of columns,
                                    // using frameWidths[frame] pixels per lane, so a narrowed road
                                    // starts later in the image.
                                    int srcX = frameWidths[frame] * leftNarrow;
                                    int destX = drawX + srcX;
                                    int spanWidth = imageWidth - srcX;
                                    int overLeft;
                                    if ((overLeft = destX - slotClipLefts[slot]) < 0) {
                                        spanWidth += overLeft;
                                        srcX -= overLeft;
                                        destX = slotClipLefts[slot];
                                    }
                                    int overRight;
                                    if ((overRight = slotClipLefts[slot] + slotClipWidths[slot] - (destX + spanWidth)) < 0) {
                                        spanWidth += overRight;
                                    }
                                    if (spanWidth > 0) {
                                        // After clipping, the span is trimmed again to the image
                                        // width, because only half the span exists in the source
                                        // image.
                                        if (srcX + spanWidth > image.getWidth()) {
                                            spanWidth = image.getWidth() - srcX;
                                        }
                                        if (spanWidth > 0) {
                                            ScreenFlusher.drawRegion(image, srcX, 0, spanWidth, 1, 0, destX, y, 20);
                                        }
                                        // The second half is drawn straight after the first,
                                        // starting at image column 0. Its width is (laneDivisions
                                        // / 2 - rightNarrow) lanes, so right-side narrowing
                                        // shortens it.
                                        ScreenFlusher.drawRegion(image, 0, 0, ((laneDivisions >> 1) - rightNarrow) * frameWidths[frame], 1, 2, destX + spanWidth, y, 20);
                                    }
                                    y--;
                                    x -= xStep;
                                    width -= widthStep;
                                }
                                // clipY becomes the topmost scanline drawn. Later slices and the
                                // sprites use it as the road's upper limit.
                                clipY = y + 1;
                            } else {
                                // A road narrowed to nothing still moves clipY up to the far edge,
                                // although no rows are drawn.
                                clipY = farY;
                            }
                        }
                    }
                }
            }
        }
        slotClipLefts[first + 9] = clipLeft;
        slotClipWidths[first + 9] = clipWidth;
    }

    // Works out the topmost visible road scanline of the main road without drawing.
    private static void updateClipY() {
        clipY = viewBottom;
        int clipBottom = viewBottom;
        // This is the same scan as drawRoadImages without drawing, so clipY is known before the
        // background is clipped. It reads slotClipWidths as the last draw left them.
        for (int slot = 0; slot < 9; slot++) {
            if (screenWidths[slot] != 0 && screenWidths[slot + 1] != 0 && ScreenFlusher.abs(slotCurves[slot]) < maxCurve) {
                int segment = slotSegments[slot];
                slotClipBottoms[slot] = clipBottom;
                int nearY = screenYs[slot];
                int farY = screenYs[slot + 1];
                int leftNarrow = segmentNarrowing[segment] & 3;
                int rightNarrow = segmentNarrowing[segment] >> 2 & 3;
                if (nearY >= viewTop && farY <= viewBottom) {
                    if (nearY < farY) {
                        if (nearY < clipBottom) {
                            clipBottom = nearY + 1;
                        }
                    } else if (nearY >= farY) {
                        int y = nearY;
                        if (nearY >= clipY) {
                            y = clipY - 1;
                        } else if (y >= viewBottom) {
                            y = viewBottom - 1;
                        }
                        if (farY < viewTop) {
                            farY = viewTop;
                        }
                        if (y >= farY && slotClipWidths[slot] > 0) {
                            if (leftNarrow + rightNarrow < laneDivisions) {
                                // The empty loop leaves y at farY - 1, so clipY ends up at farY.
                                for (; y >= farY; y--) {}
                                clipY = y + 1;
                            } else {
                                clipY = farY;
                            }
                        }
                    }
                }
            }
        }
    }

    private static void renderScene(boolean skipHud) {
        // branchSlot is set only when buildRoad meets a fork on the main road, so it must be reset
        // on every frame.
        branchSlot = -1;
        // The main road is built first because it decides hasBranch and the branch start values
        // used by the second call.
        buildRoad(true, cameraSegment, cameraCurve, -cameraX, -cameraZ, -cameraY);
        if (hasBranch) {
            buildRoad(false, branchSegment, branchCurve, branchX, branchZ, branchY);
            if (branchSlot != -1) {
                int from = branchSlot + 1;
                int to = branchSlot + 1 + 10;
                // The fork's far edge becomes the branch's far edge. Slices are then projected
                // backwards towards the camera, one slice length per step.
                screenXs[to] = screenXs[from];
                screenYs[to] = screenYs[from];
                screenWidths[to] = screenWidths[from];
                int x = slotXs[from];
                int z = slotZs[from];
                int y = slotYs[from];
                int pitch = cameraPitch;
                // Walk the branch back from the fork towards the camera.
                for (int slot = 10 + branchSlot; slot >= 10; slot--) {
                    int prevX = x - roadHalfWidth;
                    int prevZ = z;
                    int prevY = y;
                    int curve;
                    int dirX = -ScreenFlusher.sin(curve = slotCurves[slot]);
                    int dirZ = ScreenFlusher.cos(pitch);
                    int dirY = ScreenFlusher.sin(pitch);
                    x -= scaleVector(dirX, 12, 10);
                    z -= scaleVector(dirZ, 12, 10);
                    y -= scaleVector(dirY, 12, 10);
                    projectSegment(slot, z, dirZ, x - roadHalfWidth, z, y, prevX, prevZ, prevY);
                    slotXs[slot] = x;
                    slotZs[slot] = z;
                    slotYs[slot] = y;
                    slotDirXs[slot] = dirX;
                    slotDirZs[slot] = dirZ;
                    slotDirYs[slot] = dirY;
                }
            }
        }
        updateClipY();
        // The background is clipped to the area above the far end of the main road. The full
        // screen is restored before the road is drawn.
        setViewClip(viewX, viewTop, viewWidth, screenYs[9] - viewTop);
        backgroundLayers[backLayer].draw(ScreenFlusher.graphics, backFrame, backX, backY, 0);
        // One extra copy fills the gap on whichever side the layer leaves uncovered, so scrolling
        // wraps around.
        if (backX > 0) {
            backgroundLayers[backLayer].draw(ScreenFlusher.graphics, backFrame, backX - backWidth, backY, 0);
        } else if (backX + backWidth < ScreenFlusher.screenWidth()) {
            backgroundLayers[backLayer].draw(ScreenFlusher.graphics, backFrame, backX + backWidth, backY, 0);
        }
        backgroundLayers[frontLayer].draw(ScreenFlusher.graphics, frontFrame, frontX, frontY, 0);
        if (frontX > 0) {
            backgroundLayers[frontLayer].draw(ScreenFlusher.graphics, frontFrame, frontX - frontWidth, frontY, 0);
        } else if (frontX + frontWidth < ScreenFlusher.screenWidth()) {
            backgroundLayers[frontLayer].draw(ScreenFlusher.graphics, frontFrame, frontX + frontWidth, frontY, 0);
        }
        setClip(0, 0, ScreenFlusher.screenWidth(), ScreenFlusher.screenHeight());
        // Flat bands for both roads come first, then the textured rows, so the textures sit on
        // top. Cars follow so they cover the road.
        drawRoad(true);
        if (hasBranch) {
            drawRoad(false);
        }
        drawRoadImages(true);
        if (hasBranch) {
            drawRoadImages(false);
        }
        if (gameState != 3) {
            drawCar(leadCar, true);
            if (hasBranch) {
                drawCar(leadCar, false);
            }
        }
        for (int i = 0; i < opponents.length; i++) {
            drawCar(opponents[i], true);
            if (hasBranch) {
                drawCar(opponents[i], false);
            }
        }
        drawOverlay(hasBranch);
        if (overlayMode == 1) {
            drawDebug();
        }
        if (!skipHud) {
            drawHud();
        }
    }

    // Projects one road slice (near point x0/z0/y0, far point x1/z1/y1) to screen coordinates.
    private static void projectSegment(int slot, int depth, int dirZ, int x0, int z0, int y0, int x1, int z1, int y1) {
        // Width and scale start at 0, so a slice that fails the depth tests is skipped by the draw
        // loops.
        screenWidths[slot] = 0;
        slotScales[slot] = 0;
        if (z1 >= 200) {
            // clip the near point to the near plane
            if (z0 < 200) {
                // The near point is moved along the slice to z = 200. For example, z0 100, z1 300,
                // x0 0 and x1 400 give x0 = 400 * 100 / 200 = 200.
                x0 = (x1 - x0) * (200 - z0) / (z1 - z0) + x0;
                y0 = (y1 - y0) * (200 - z0) / (z1 - z0) + y0;
                z0 = 200;
            }
            int scale = ScreenFlusher.toFixed(focalLength) / z0;
            int screenY = horizonY - ScreenFlusher.fromFixed(y0 * scale);
            int screenX = centerX + ScreenFlusher.fromFixed(x0 * scale);
            int width;
            // Width is clamped to 25..2800 pixels. A small road keeps its centre: width 15 shifts
            // screenX left by 5. A wide road is shifted by half the excess plus a share that
            // depends on cameraX.
            if ((width = ScreenFlusher.fromFixed((roadHalfWidth << 1) * scale)) < 25) {
                screenX += width - 25 >> 1;
                width = 25;
            } else if (width > 2800) {
                int excess = width - 2800;
                screenX += (excess >> 1) + excess * cameraX / (roadHalfWidth << 1);
                width = 2800;
            }
            screenXs[slot] = screenX;
            screenYs[slot] = screenY;
            screenWidths[slot] = width;
        }
        if (z1 >= 150) {
            int distance;
            // A distance of 0 becomes 1 to avoid dividing by zero. rawScales keeps the unclamped
            // value, while slotScales limits the distance to at least 150.
            if ((distance = depth - scaleVector(dirZ, 12, 10)) == 0) {
                distance = 1;
            }
            rawScales[slot] = ScreenFlusher.abs(ScreenFlusher.toFixed(focalLength) / distance);
            if (distance < 150) {
                distance = 150;
            }
            slotScales[slot] = ScreenFlusher.toFixed(focalLength) / distance;
        }
    }

    // Lays out nine road slices ahead of the start segment, following junctions and forks.
    private static void buildRoad(boolean main, int segmentStart, int curveStart, int startX, int startZ, int startY) {
        int lastX = 0;
        int lastZ = 0;
        int lastY = 0;
        int segment = segmentStart;
        int curve = curveStart;
        int pitch = segmentPitches[segment] - cameraPitch;
        int x = startX;
        int z = startZ;
        int y = startY;
        if (main) {
            hasBranch = false;
            // The nine segments behind the camera are searched for a junction that ends there, so
            // a road that merged behind the camera is still drawn. The search stops at the nearest
            // one.
            for (int back = 0; back < 9; back++) {
                int behind;
                if ((behind = segment - back) < 0) {
                    // A single wrap is enough because back is below 9.
                    behind += segmentCount;
                }
                int junction;
                if ((junction = junctionEndingAt(behind)) != -1) {
                    hasBranch = true;
                    atBranchStart = behind == junctionMainSegment(junction);
                    alignBranch(startX, startZ, startY, curveStart, segmentStart, junctionTarget(junction), cameraPitch, atBranchStart);
                    int branchStart = atBranchStart ? junctionBranchSegment(junction) + back : junctionMainSegment(junction) + back;
                    alignBranch(branchX, branchZ, branchY, branchCurve, junctionTarget(junction), branchStart, cameraPitch, !atBranchStart);
                    branchSegment = branchStart;
                    // When the camera is on the branch, the two roads swap places, so slots 0-9
                    // always follow the camera's road.
                    if (!atBranchStart) {
                        // the camera is on the branch: swap the two roads
                        segmentStart = segment;
                        curveStart = curve;
                        startX = x;
                        startZ = z;
                        startY = y;
                        segment = branchSegment;
                        curve = branchCurve;
                        pitch = segmentPitches[segment] - cameraPitch;
                        x = branchX;
                        z = branchZ;
                        y = branchY;
                        branchSegment = segmentStart;
                        branchCurve = curveStart;
                        branchX = startX;
                        branchZ = startZ;
                        branchY = startY;
                    }
                    break;
                }
            }
        }
        int offset = ScreenFlusher.fromFixed(player.distance * ScreenFlusher.sin(pitch));
        // The start height is offset by the player's distance along the slope. An extra slice of
        // slope is added when player.x differs from cameraSegment.
        if (player.x != cameraSegment) {
            offset += ScreenFlusher.fromFixed(ScreenFlusher.sin(segmentPitches[cameraSegment] - cameraPitch) << 10);
        }
        int height = y - (offset + cameraHeight);
        int dirZ = 0;
        int first;
        int slot;
        for (slot = first = main ? 0 : 10; slot < first + 9; slot++) {
            slotMarks[slot] = 0;
            slotCurves[slot] = curve;
            int dirX = -ScreenFlusher.sin(curve);
            dirZ = ScreenFlusher.cos(pitch);
            int dirY = ScreenFlusher.sin(pitch);
            slotSegments[slot] = segment;
            slotXs[slot] = x;
            slotZs[slot] = z;
            slotYs[slot] = height;
            slotDirXs[slot] = dirX;
            slotDirZs[slot] = dirZ;
            slotDirYs[slot] = dirY;
            int prevX = x - roadHalfWidth;
            int prevZ = z;
            int prevY = height;
            x += scaleVector(dirX, 12, 10);
            z += scaleVector(dirZ, 12, 10);
            height += scaleVector(dirY, 12, 10);
            lastX = x - roadHalfWidth;
            lastZ = z;
            lastY = height;
            projectSegment(slot, z, dirZ, prevX, prevZ, prevY, lastX, lastZ, lastY);
            int junction;
            if ((junction = junctionStartingAt(segment)) != -1) {
                if (main) {
                    hasBranch = true;
                    branchSegment = segmentStart;
                    branchCurve = curveStart;
                    branchX = startX;
                    branchZ = startZ;
                    branchY = startY;
                }
                if (main) {
                    segment = junctionMainSegment(junction);
                } else {
                    segment = junctionBranchSegment(junction);
                }
                segment--;
            } else {
                int fork;
                if ((fork = forkAt(segment)) != -1) {
                    // A fork counts as a branch only when at least one main slice follows it. This
                    // keeps branchSlot at 7 or less, so renderScene's copy into branchSlot + 11
                    // stays within slot 19.
                    if (main && slot + 1 < 9) {
                        hasBranch = true;
                        atBranchStart = segment == forkStart(fork);
                        branchSlot = slot;
                        alignBranch(startX, startZ, startY, curveStart, segmentStart, forkTarget(fork), cameraPitch, atBranchStart);
                        int branchStart = atBranchStart ? forkEnd(fork) - slot : forkStart(fork) - slot;
                        alignBranch(branchX, branchZ, branchY, branchCurve, forkTarget(fork), branchStart, cameraPitch, !atBranchStart);
                        branchSegment = branchStart;
                    }
                    segment = forkTarget(fork);
                    segment--;
                }
            }
            segment = wrapSegment(segment);
            curve += curveDeltas[segment];
            pitch = segmentPitches[segment] - cameraPitch;
        }
        screenWidths[slot] = 0;
        slotScales[slot] = 0;
        // The end edge is projected only when it is far enough away and the road still heads away
        // from the camera. Unlike projectSegment, it has no upper width limit and no scale clamp.
        if (lastZ >= 150 && dirZ > 0) {
            int scale = ScreenFlusher.toFixed(focalLength) / lastZ;
            int screenY = horizonY - ScreenFlusher.fromFixed(lastY * scale);
            int screenX = centerX + ScreenFlusher.fromFixed(lastX * scale);
            int width = ScreenFlusher.fromFixed((roadHalfWidth << 1) * scale);
            slotXs[slot] = x;
            slotZs[slot] = z;
            slotYs[slot] = height;
            if (width < 25) {
                screenX += width - 25 >> 1;
                width = 25;
            }
            screenXs[slot] = screenX;
            screenYs[slot] = screenY;
            screenWidths[slot] = width;
            slotScales[slot] = scale;
        }
    }
}
