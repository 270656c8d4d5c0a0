import javax.microedition.media.Player;

public final class FontBank extends ScreenFlusher implements Renderable {
    static int gameMode;
    static boolean active;
    static int frameCount2;
    static int hintIndex;
    static int laneCount;
    static int loadProgress;
    static int count;
    static int loadTotal;
    static final int[] TABLE_1;
    // records of 5 ints: text id, portrait sprite, frame, -, character id
    static final int[] boardLayoutB;
    static int[] values4;
    // records of 17 ints: text id, -, map id, sprite index, ...
    static final int[] productTable;
    static String hintText2;
    static boolean musicOn;
    static int startDelay;
    static int delayTicks;
    static int countdown;
    static boolean pauseFlag;
    static Player musicPlayer;
    static int introTick;
    static int value67;
    static int value68;
    static int value69;
    static int slidePhase;
    static int value71;
    static int value72;
    static String statusText;
    static int bonusIndex3;
    static int actionCountdown;
    static int value106;
    static String errorMessage;
    static String text24;
    static int inputValue;
    static int unlockedCharacter;
    static int unlockedMap;
    static int unlockPhase;
    static int unlockTimer;
    static String unlockText;
    static PngSpriteFont unlockImage;
    static int unlockFrame;
    static PngSpriteFont unlockPortrait;
    static boolean soundEnabled;
    static boolean promptVisible;
    static final int timeoutA;
    static final int centerX;
    public static StringBuffer textBuffer;
    static boolean flagAFired;
    static boolean use24HourClock;
    static boolean padHours;
    static boolean showClockSuffix;
    static String resourcePath;
    static PngSpriteFont[] fonts;
    static PngSpriteFont[] sprites;
    static String promptText;
    static boolean needsRedraw;
    static int focalLength;
    static int baseY;
    static int curDir;
    static int cameraOffset;
    static int startLevel;
    static int[] slotXs;
    static int[] slotZs;
    static int[] slotYs;
    static int[] slotScales;
    static int[] leftEdges;
    static int[] rightEdges;
    static int[] polyCounts;
    static short[][][] shortLayers;
    static int[][][] spriteFrameData;

    private static void stateSummary(final int step) throws Exception {
        if (step == 0) {
            openDialog(2, 211, nameIdFor(getMonth()));
            clearKeys();
            selectItem(getEventIndex(), getMonth());
            buildMonthEvents();
            startTicker(235);
            needsRedraw = true;
        }
        if (step == 1) {
            delayedTone(0, 7);
            clearKeys();
            handleMenuInput(ScreenFlusher.frameDelta, false, 1);
            scrollTicker(0);
            int key_code = ScreenFlusher.readKey();
            int skip = 0;
            // An invalid key still forces a redraw but skips the key handling.
            if (!updatePanel(key_code)) {
                needsRedraw = true;
                return;
            }
            if (handleNavigation(key_code)) {
                needsRedraw = true;
            } else if (key_code == 19) {
                setPendingIndex(19);
            }
            needsRedraw = true;
        }
        // Non-short-circuit or: a full repaint request redraws even when nothing changed here.
        if (step == 2 && needsRedraw | ScreenFlusher.fullRepaint) {
            drawFrameBackground();
            formatDate(getEventIndex() + 1, getMonth() + 1, getYear());
            // Text is anchored at x 237 with anchor 24; the label is placed one maximum text width
            // left of the score.
            fonts[2].drawString(ScreenFlusher.graphics, textBuffer.toString(), 237, 6, 24);
            fonts[2].setPalette(2);
            fonts[2].drawString(ScreenFlusher.graphics, new StringBuffer().append(" ").append(getReputation()).toString(), 237, 22, 24);
            fonts[2].setPalette(0);
            fonts[2].drawString(ScreenFlusher.graphics, ScreenFlusher.getText(281), 237 - PngSpriteFont.getTextWidth(), 22, 24);
            int panel_h = 0 + sprites[119].getFrameBoundsHeight(0);
            sprites[3].drawGlyph(ScreenFlusher.graphics, 0, 0, panel_h, 0);
            sprites[119].drawGlyph(ScreenFlusher.graphics, 2, 0, 286, 0);
            drawItemGrid(15, 59);
            drawTicker(ScreenFlusher.screenWidth(), 291);
            needsRedraw = false;
        }
    }

    /**
     * A value of -1 means nothing of that kind was unlocked, as hasUnlocks checks.
     */
    private static void setUnlocked(final int character_id, final int map_id) {
        unlockedCharacter = character_id;
        unlockedMap = map_id;
    }

    private static boolean hasUnlocks() {
        if (unlockedCharacter == -1 && unlockedMap == -1) {
            return false;
        }
        return true;
    }

    /**
     * The image is drawn in every phase, the portrait only in the character phases 1 and 2, and
     * the text in phases 2, 4 and 5.
     */
    private static void paintUnlocks() {
        if (needsRedraw | ScreenFlusher.fullRepaint) {
            ScreenFlusher.setColor(0);
            ScreenFlusher.fillRect(0, 0, ScreenFlusher.screenWidth(), ScreenFlusher.screenHeight());
            int line_h = unlockImage.getFrameBoundsHeight(unlockFrame);
            unlockImage.drawGlyph(ScreenFlusher.graphics, unlockFrame, 120, ScreenFlusher.screenHeight() >> 1, 0);
            if (unlockPhase == 1 || unlockPhase == 2) {
                unlockPortrait.drawGlyph(ScreenFlusher.graphics, 0, 0, ScreenFlusher.screenHeight() >> 2, 0);
            }
            if (unlockPhase == 2 || unlockPhase == 4 || unlockPhase == 5) {
                // The text starts below the centred image, one frame height under mid-screen.
                int base_y = (ScreenFlusher.screenHeight() >> 1) + line_h;
                fonts[1].drawString(ScreenFlusher.graphics, ScreenFlusher.getText(299), ScreenFlusher.screenWidth() >> 1, base_y, 17);
                base_y += fonts[1].lineHeight;
                fonts[2].drawString(ScreenFlusher.graphics, unlockText, ScreenFlusher.screenWidth() >> 1, base_y, 17);
            }
            needsRedraw = false;
        }
    }

    /**
     * Phases run 1 and 2 for a character unlock, then 3 and 4 for a map unlock, then 5 as the
     * last. A missing character jumps to phase 3 and a missing map to 5.
     */
    private static void setPhase3(int new_phase) {
        if (new_phase == 1 || new_phase == 2) {
            if (unlockedCharacter < 0) {
                new_phase = 3;
            } else if (unlockPhase != 1) {
                // No break: when several records match, the last one wins.
                for (int i = 0; i < boardLayoutB.length; i += 5) {
                    final int ch_name_str_id = boardLayoutB[i + 4];
                    final int body_idx = boardLayoutB[i + 1];
                    if (unlockedCharacter == ch_name_str_id) {
                        final int bg_idx = boardLayoutB[i + 0];
                        String str_params[] = {
                            new StringBuffer().append("\\2").append(ScreenFlusher.getText(bg_idx)).append("\\0").toString()
                        };
                        unlockText = formatArgs(ScreenFlusher.getText(265), str_params);
                        unlockText = fonts[2].wrapToString(unlockText, ScreenFlusher.screenWidth());
                        unlockImage = sprites[130];
                        unlockFrame = boardLayoutB[i + 2];
                        unlockPortrait = sprites[body_idx];
                    }
                }
            }
        }
        if (new_phase == 3 || new_phase == 4) {
            if (unlockedMap < 0) {
                new_phase = 5;
            } else if (unlockPhase != 3) {
                for (int i = 0; i < productTable.length; i += 17) {
                    final int map_id = productTable[i + 2];
                    if (unlockedMap == map_id) {
                        final int name_str_id = productTable[i + 0];
                        final int frame = productTable[i + 3];
                        String str_params[] = {
                            new StringBuffer().append("\\2").append(ScreenFlusher.getText(name_str_id)).append("\\0").toString()
                        };
                        unlockText = formatArgs(ScreenFlusher.getText(264), str_params);
                        unlockText = fonts[2].wrapToString(unlockText, ScreenFlusher.screenWidth());
                        // The map image is read from pack "/7", which is opened and closed around
                        // this single load.
                        ScreenFlusher.openPack("/7");
                        unlockImage = createSprite(frame, 1, 255, true, true);
                        ScreenFlusher.closePack();
                        unlockFrame = 0;
                    }
                }
            }
        }
        // Every phase change restarts the timer, including a skip made by key press.
        unlockTimer = 1500;
        unlockPhase = new_phase;
    }

    private static void clearUnlocks() {
        unlockText = null;
        unlockImage = null;
        unlockPortrait = null;
        releaseResources();
    }

    private static void stateUnlocks(final int step) throws Exception {
        if (step == 0) {
            setMessages(-1, 1);
            needsRedraw = true;
            setPhase3(1);
        }
        if (step == 1) {
            handleMenuInput(ScreenFlusher.frameDelta, false, 0);
            int key_code = ScreenFlusher.readKey();
            unlockTimer -= ScreenFlusher.frameDelta;
            // Phases 2 and 5 never advance on time; they wait for a key.
            if (unlockTimer <= 0 && unlockPhase != 5 && unlockPhase != 2) {
                setPhase3(unlockPhase + 1);
                needsRedraw = true;
            }
            // Phases 1 and 3 repaint every frame, while the others repaint only on a change.
            if (unlockPhase == 1 || unlockPhase == 3) {
                needsRedraw = true;
            }
            // Keys 18, 5 and 11 all act as confirm.
            if (key_code == 18 || key_code == 5 || key_code == 11) {
                switch (unlockPhase) {
                    default:
                        break;

                    case 1:
                        setPhase3(unlockPhase + 1);
                        break;

                    case 2:
                    case 3:
                        // With no map unlock the screen is left straight from the character text.
                        if (unlockedMap < 0) {
                            if (curDir >= 0) {
                                setPendingIndex(29);
                            } else {
                                // A negative levelProgress is reset to 0 before going to state 16;
                                // otherwise state 29 is entered.
                                curDir = 0;
                                setPendingIndex(16);
                            }
                        } else {
                            setPhase3(unlockPhase + 1);
                        }
                        break;

                    case 4:
                    case 5:
                        if (curDir >= 0) {
                            setPendingIndex(29);
                        } else {
                            curDir = 0;
                            setPendingIndex(16);
                        }
                        break;
                }
            }
        }
        if (step == 2) {
            paintUnlocks();
        }
    }

    private static void stateQuit(final int step) throws Exception {
        if (step == 1) {
            ScreenFlusher.exitApp();
        }
    }

    private static void stateFlash(final int step) throws Exception {
        if (step == 0) {
            startLevel = timeoutA;
        }
        if (step == 1) {
            resetGame();
            setPendingIndex(41);
        }
        if (step == 2) {
            ScreenFlusher.setColor(0x00FFFFFF);
            setClip(0, 0, ScreenFlusher.screenWidth(), ScreenFlusher.screenHeight());
            fillRect(0, 0, ScreenFlusher.screenWidth(), ScreenFlusher.screenHeight());
        }
    }

    private static void stateIntro(final int step) throws Exception {
        if (step == 0) {
            setMessages(-1, -1);
            // Sprites are loaded only if missing, so entering this state again reuses them.
            if (sprites[120] == null || sprites[124] == null) {
                ScreenFlusher.openPack("/7");
                sprites[120] = createSprite(120, 1, 255, true, true);
                sprites[124] = createSprite(124, 1, 255, true, true);
                ScreenFlusher.closePack();
            }
            ScreenFlusher.loadTextBank(resourcePath, 1);
            setMessages(-1, -1);
            needsRedraw = true;
        }
        if (step == 1) {
            // The player reference is cleared even if close throws, so it is never closed twice.
            if (musicPlayer != null) {
                try {
                    musicPlayer.close();
                    musicPlayer = null;
                } catch (Exception e) {
                    musicPlayer = null;
                }
            }
            applySound(soundEnabled);
            setPending(4, 13);
            setPendingIndex(12);
        }
        // Step 3 frees sprite 124 and keeps sprite 120.
        if (step == 3) {
            sprites[124] = null;
        }
    }

    private static void stateTitle(final int step) throws Exception {
        if (step == 0) {
            prepareScreen();
            promptText = fonts[0].wrapToString(getString(34), Renderable.SCREEN_WIDTH - 8);
            fonts[0].measureText(promptText);
            resetCountdown();
            startTone(0, 9, false);
            needsRedraw = true;
        }
        if (step == 1) {
            int key_code = ScreenFlusher.readKey();
            // The prompt is redrawn only when the blink state flips, not every frame.
            tickCountdown(toSeconds(ScreenFlusher.frameDelta));
            if (promptVisible != isRepeatPhase()) {
                promptVisible = !promptVisible;
                needsRedraw = true;
            }
            if (key_code == 5 || key_code == 11) {
                setPendingIndex(16);
            }
        }
        if (step == 2 && needsRedraw) {
            sprites[2].drawGlyph(ScreenFlusher.graphics, 0, 0, 0, 0);
            if (promptVisible) {
                fonts[0].drawString(ScreenFlusher.graphics, promptText, ScreenFlusher.screenWidth() >> 1, Renderable.GameScreens, 33);
            }
            needsRedraw = false;
        }
    }

    // Shape types: 0 sets the colour, 1 a box, 2 a triangle, 3 a line between two joints, 6 a scaled sprite.
    private static void drawModelParts(int model, int joint, int offset_x, boolean mirrored) {
        int last_color = 0;
        // Each part is one short array whose first element picks the shape type; a colour part
        // applies to every later part until the next colour part.
        for (int part = 0; part < polyCounts[model]; part++) {
            short[] shape;
            if ((shape = shortLayers[model][part])[0] == 0) {
                // Packs shape[1..3] as red, green and blue into 0xRRGGBB, e.g. 255, 128, 0 gives
                // 0xFF8000.
                last_color = shape[3] + (shape[2] << 8) + (shape[1] << 16);
            } else if (shape[0] == 2) {
                int base_x0;
                int base_x1;
                int base_x2;
                // Bit 0x4000 of the flags anchors the triangle at the view offset or the joint's
                // base x; without it the vertices are placed relative to offset_x alone.
                if ((shape[1] & 0x4000) != 0) {
                    base_x1 = base_x0 = offset_x != 0 ? cameraOffset + offset_x : mirrored ? leftEdges[joint] : rightEdges[joint];
                    base_x2 = base_x0;
                } else {
                    base_x0 = offset_x;
                    base_x1 = offset_x;
                    base_x2 = base_x0;
                }
                int x0;
                int x1;
                int x2;
                if (mirrored) {
                    // Each vertex sits on the segment from joint to joint + 1 at weight shape[k] /
                    // 1024, e.g. weight 256 with jointX 100 and 200 gives 200*256/1024 +
                    // 100*768/1024 = 125. Mirroring only negates the fixed offset, not the
                    // interpolated part.
                    x0 = base_x0 + (-shape[2] + (slotXs[joint + 1] * shape[3] / 1024 + slotXs[joint] * (1024 - shape[3]) / 1024));
                    x1 = base_x1 + (-shape[5] + (slotXs[joint + 1] * shape[6] / 1024 + slotXs[joint] * (1024 - shape[6]) / 1024));
                    x2 = base_x2 + (-shape[8] + (slotXs[joint + 1] * shape[9] / 1024 + slotXs[joint] * (1024 - shape[9]) / 1024));
                } else {
                    x0 = base_x0 + (shape[2] + (slotXs[joint + 1] * shape[3] / 1024 + slotXs[joint] * (1024 - shape[3]) / 1024));
                    x1 = base_x1 + (shape[5] + (slotXs[joint + 1] * shape[6] / 1024 + slotXs[joint] * (1024 - shape[6]) / 1024));
                    x2 = base_x2 + (shape[8] + (slotXs[joint + 1] * shape[9] / 1024 + slotXs[joint] * (1024 - shape[9]) / 1024));
                }
                // Depth is interpolated with the same weights as x and y so all three vertices
                // stay on the same bone.
                int depth0 = slotZs[joint + 1] * shape[3] / 1024 + slotZs[joint] * (1024 - shape[3]) / 1024;
                int depth1 = slotZs[joint + 1] * shape[6] / 1024 + slotZs[joint] * (1024 - shape[6]) / 1024;
                int depth2 = slotZs[joint + 1] * shape[9] / 1024 + slotZs[joint] * (1024 - shape[9]) / 1024;
                submitTriangle(x0, depth0, shape[4] + (slotYs[joint + 1] * shape[3] / 1024 + slotYs[joint] * (1024 - shape[3]) / 1024), x1, depth1,
                        shape[7] + (slotYs[joint + 1] * shape[6] / 1024 + slotYs[joint] * (1024 - shape[6]) / 1024), x2, depth2,
                        shape[10] + (slotYs[joint + 1] * shape[9] / 1024 + slotYs[joint] * (1024 - shape[9]) / 1024), last_color, shape[1], true);
            } else if (shape[0] == 1) {
                int joint_x = slotXs[joint];
                int joint_y = slotYs[joint];
                int scale = slotScales[joint];
                int right;
                int left;
                if (mirrored) {
                    // When mirrored the box grows leftwards from the joint, so right is computed
                    // first and the width is subtracted.
                    left = (right = -shape[1] + joint_x) - shape[3];
                } else {
                    right = (left = shape[1] + joint_x) + shape[3];
                }
                int bottom;
                // Model y points up, so top is the larger value and the screen rows below are
                // taken by subtracting from horizonY.
                int top = (bottom = shape[2] + joint_y) + shape[4];
                // All four corners use the joint's own scale, so a box is never tapered in depth.
                int screen_left = centerX + ScreenFlusher.fromFixed(left * scale);
                int screen_right = centerX + ScreenFlusher.fromFixed(right * scale);
                int screen_top = baseY - ScreenFlusher.fromFixed(top * scale);
                int screen_bottom = baseY - ScreenFlusher.fromFixed(bottom * scale);
                ScreenFlusher.setColor(last_color);
                fillRect(screen_left, screen_top, screen_right - screen_left, screen_bottom - screen_top);
            } else if (shape[0] == 3) {
                int base_x0;
                // Both line ends share one base x, so a line is always anchored to a single model
                // position.
                int base_x1 = base_x0 = offset_x != 0 ? cameraOffset + offset_x : mirrored ? leftEdges[joint] : rightEdges[joint];
                // The top bits of shape[3] and shape[6] pick a joint relative to this one, and the
                // low 13 bits (0x1fff) hold a height added to that joint's y.
                int joint_a = joint + (shape[3] >> 14);
                int joint_b = joint + (shape[6] >> 14);
                // Joint arrays are read up to index 9 here; lines whose end joint falls past that
                // are dropped.
                if (joint_a <= 9 && joint_b <= 9) {
                    int scale_a = slotScales[joint_a];
                    int scale_b = slotScales[joint_b];
                    int x_a = base_x0 + slotXs[joint_a];
                    int x_b = base_x1 + slotXs[joint_b];
                    int y_a = slotYs[joint_a];
                    int y_b = slotYs[joint_b];
                    // A zero scale on either end skips the line, since its end would collapse onto
                    // the centre of the screen.
                    if (scale_a != 0 && scale_b != 0) {
                        int height_a = (shape[3] & 0x1fff) + y_a;
                        int height_b = (shape[6] & 0x1fff) + y_b;
                        int end_x_a;
                        int end_x_b;
                        if (mirrored) {
                            end_x_a = x_a - shape[2];
                            end_x_b = x_b - shape[5];
                        } else {
                            end_x_a = x_a + shape[2];
                            end_x_b = x_b + shape[5];
                        }
                        int screen_x_a = centerX + ScreenFlusher.fromFixed(end_x_a * scale_a);
                        int screen_x_b = centerX + ScreenFlusher.fromFixed(end_x_b * scale_b);
                        int screen_y_a = baseY - ScreenFlusher.fromFixed(height_a * scale_a);
                        int screen_y_b = baseY - ScreenFlusher.fromFixed(height_b * scale_b);
                        ScreenFlusher.setColor(last_color);
                        ScreenFlusher.drawLine(screen_x_a, screen_y_a, screen_x_b, screen_y_b);
                    }
                }
            } else if (shape[0] == 6) {
                // Only the low 8 bits of shape[8] select the sprite, offset from sprite slot 29.
                int sprite_index = shape[8] & 0xff;
                int reserved = 0;
                int left_x;
                int right_x;
                if (mirrored) {
                    left_x = (offset_x != 0 ? cameraOffset + offset_x : leftEdges[joint]) - shape[2]
                            + (slotXs[joint + 1] * shape[3] / 1024 + slotXs[joint] * (1024 - shape[3]) / 1024);
                    right_x = (offset_x != 0 ? cameraOffset + offset_x : leftEdges[joint]) - shape[5]
                            + (slotXs[joint + 1] * shape[6] / 1024 + slotXs[joint] * (1024 - shape[6]) / 1024);
                } else {
                    left_x = (offset_x != 0 ? cameraOffset + offset_x : rightEdges[joint]) + shape[2]
                            + (slotXs[joint + 1] * shape[3] / 1024 + slotXs[joint] * (1024 - shape[3]) / 1024);
                    right_x = (offset_x != 0 ? cameraOffset + offset_x : rightEdges[joint]) + shape[5]
                            + (slotXs[joint + 1] * shape[6] / 1024 + slotXs[joint] * (1024 - shape[6]) / 1024);
                }
                // only draw sprites in front of the camera
                if (slotZs[joint] + shape[3] << 12 >= 1) {
                    int sprite_y = shape[4] + (slotYs[joint + 1] * shape[3] / 1024 + slotYs[joint] * (1024 - shape[3]) / 1024);
                    // Projection is 12-bit fixed point, e.g. focalLength 256 at depth 512 gives
                    // 256*4096/512 = 2048, which halves screen offsets.
                    int projection = (focalLength << 12) / (slotZs[joint] + shape[3]);
                    int screen_x0 = centerX + (left_x * projection >> 12);
                    int screen_x1 = centerX + (right_x * projection >> 12);
                    int screen_y = baseY - ScreenFlusher.fromFixed(sprite_y * projection);
                    // The sprite scale is the projected width over the frame width in 12-bit fixed
                    // point; when mirrored the sprite is anchored at the larger x and drawn
                    // flipped.
                    drawScaledSprite(29 + sprite_index, (ScreenFlusher.abs(screen_x1 - screen_x0) << 12) / spriteFrameData[29 + sprite_index][0][0],
                            mirrored ? ScreenFlusher.max(screen_x0, screen_x1) : ScreenFlusher.min(screen_x0, screen_x1), screen_y,
                            mirrored ? 1 : 0);
                }
            }
        }
    }

    /**
     * Fills the part of a trapezoid that lies right of clip_x: x0 and x1 are the slanted left edge
     * at bottom_y and top_y, x2 and x3 the right edge.
     */
    private static void fillLeftEdge(int x0, int x1, int x2, int x3, int bottom_y, int top_y, int clip_x, int fill_color,
            int back_color) {
        int split_y = bottom_y;
        int corner_x;
        int corner_y;
        int edge_x;
        if (x1 > x0) {
            if (x0 < clip_x) {
                // Where the slanted edge crosses clip_x, the crossing row is found by linear
                // interpolation along the edge and the bottom corner is moved onto the clip line.
                split_y = top_y + (bottom_y - top_y) * (clip_x - x1) / (x0 - x1) + 1;
                x0 = clip_x;
            }
            split_y--;
            corner_x = x0;
            corner_y = split_y;
            edge_x = x1;
        } else {
            if (x1 < clip_x) {
                x1 = clip_x;
            }
            corner_x = x1;
            corner_y = top_y;
            edge_x = x0;
        }
        int right_x;
        // Nothing is drawn when the whole shape lies left of the clip line.
        if ((right_x = ScreenFlusher.max(x2, x3)) > clip_x) {
            // 0xFF00FF marks a transparent background
            if ((back_color & 0xffffff) != 16711935) {
                ScreenFlusher.setColor(back_color);
                if (edge_x > clip_x) {
                    fillRect(clip_x, top_y, edge_x - clip_x, bottom_y - top_y);
                }
            }
            ScreenFlusher.setColor(fill_color);
            if (edge_x > clip_x) {
                // The triangle covers the slanted strip; the rectangle below it fills the part
                // under the row where the edge was clipped.
                fillTriangle(edge_x, split_y, x1, top_y, x0, corner_y);
                if (split_y != bottom_y) {
                    fillRect(corner_x, split_y, edge_x - corner_x, bottom_y - split_y);
                }
            }
            if (right_x > edge_x) {
                fillRect(edge_x, top_y, right_x - edge_x, bottom_y - top_y);
            }
        }
    }

    /**
     * Mirror of fillLeftEdge for a slanted right edge, clipped against clip_right, with the flat
     * fill also clamped to clip_left.
     */
    private static void fillRightEdge(int x0, int x1, int x2, int x3, int bottom_y, int top_y, int clip_left, int clip_right,
            int fill_color, int back_color) {
        int split_y = bottom_y;
        int corner_x;
        int edge_x;
        int corner_y;
        if (x1 < x0) {
            if (x0 > clip_right) {
                // Interpolates the row where the edge crosses clip_right, as on the left side.
                split_y = top_y + (bottom_y - top_y) * (clip_right - x1) / (x0 - x1) + 1;
                x0 = clip_right;
            }
            split_y--;
            corner_x = x0;
            edge_x = x1;
            corner_y = split_y;
        } else {
            if (x1 > clip_right) {
                x1 = clip_right;
            }
            corner_x = x1;
            edge_x = x0;
            corner_y = top_y;
        }
        int left_x;
        if ((left_x = ScreenFlusher.min(x2, x3)) < clip_right) {
            // 0xFF00FF marks a transparent background
            if ((back_color & 0xffffff) != 16711935) {
                ScreenFlusher.setColor(back_color);
                if (edge_x < clip_right) {
                    fillRect(edge_x, top_y, clip_right - edge_x, bottom_y - top_y);
                }
            }
            ScreenFlusher.setColor(fill_color);
            if (edge_x < clip_right) {
                fillTriangle(edge_x, split_y, x1, top_y, x0, corner_y);
                if (split_y != bottom_y) {
                    fillRect(x1, split_y, corner_x - edge_x, bottom_y - split_y);
                }
            }
            if (left_x < edge_x) {
                if (left_x < clip_left) {
                    left_x = clip_left;
                }
                fillRect(left_x, top_y, edge_x - left_x, bottom_y - top_y);
            }
        }
    }

    private static void fillEdgeGaps(boolean skip_left, boolean skip_right, int x0, int x1, int width0, int width1,
            int bottom_y, int top_y, int clip_left, int clip_right, int left_color, int right_color) {
        if (!skip_left) {
            int inner_x;
            // The fill runs 8 pixels past the inner edge so no gap is left against the shape
            // beside it.
            int gap_end = ScreenFlusher.min(inner_x = ScreenFlusher.max(x0, x1) + 8, clip_right);
            if (clip_left < gap_end) {
                ScreenFlusher.setColor(left_color);
                fillRect(clip_left, top_y, gap_end - clip_left, bottom_y - top_y);
            }
        }
        if (!skip_right) {
            int inner_x;
            // Same 8 pixel overlap on the right, measured from the nearer of the two right edges.
            int gap_start = ScreenFlusher.max(inner_x = ScreenFlusher.min(x0 + width0, x1 + width1) - 8, clip_left);
            if (clip_right > gap_start) {
                ScreenFlusher.setColor(right_color);
                fillRect(gap_start, top_y, clip_right - gap_start, bottom_y - top_y);
            }
        }
    }
}
