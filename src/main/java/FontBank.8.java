public final class FontBank extends ScreenFlusher implements Renderable {
    static int blinkTimer;
    static int frameCounter;
    static int loadProgress;
    static int loadTotal;
    static int loadingStage;
    static boolean loadingComplete;
    static int gameState;
    static int previousState;
    static int cursor;
    static int cursorX;
    static int cursorY;
    static final int[] keyMap;
    static int[] levelScores;
    static int[] levelTimes;
    // 17 ints per product; slot 2 holds the product type
    static final int[] productTable;
    static boolean soundEnabled;
    static int menuIndex;
    static int menuCount;
    static final int maxMenuItems;
    static int menuTop;
    static int menuScroll;
    static int menuVisible;
    static int menuAnimation;
    static int dialogState;
    static int listLength;
    static int savedCursor;
    static int listTop;
    static int listRows;
    static boolean vibrationEnabled;
    static int volumeLevel;
    static int difficulty;
    static int languageIndex;
    static int controlScheme;
    static int highlightTimer;
    static int highlightFrame;
    static int arrowTimer;
    static int arrowFrame;
    static int transitionTimer;
    static String loadingText;
    static short[] loadingTextLines;
    static String loadingHint;
    static String pressKeyText;
    static String loadingFooter;
    static String loadingTitle;
    static PngSpriteFont loadingFont;
    static PngSpriteFont progressBar;
    static PngSpriteFont loadingBanner;
    static PngSpriteFont loadingLogo;
    // 10 ints per item
    static final int[] itemData;
    static int selectedCategory;
    static int catalogState;
    static int[] unlockedItems;
    static int splashTimer;
    static PngSpriteFont splashFont;
    static PngSpriteFont splashLogo;
    static String splashTopText;
    static String splashBottomText;
    static String chapterTitle;
    static String chapterText;
    static short[] chapterTextLines;
    static PngSpriteFont introImage;
    static int introStage;
    static int introTimer;
    static int lineLength;
    static int revealHeight;
    static int textOffset;
    static int textAreaHeight;
    static int textTop;
    static final int moneySteps;
    static int[] shopProducts;
    static int[] ownedProducts;
    static int shopState;
    static String descriptionText;
    static int descriptionScroll;
    static int descriptionLineCount;
    static int displayedMoney;
    static int targetMoney;
    static int moneyStep;
    static int listScroll;
    static PngSpriteFont productImage;
    static PngSpriteFont productOverlay;
    static int savedMoney;
    static int currentMode;
    static int purchaseCount;
    static int saleCount;
    static String versionText;
    static String creditsText;
    static int highScore;
    static int[] nameTextIds;
    static String statusText;
    static String errorText;
    static boolean tutorialShown;
    public static StringBuffer textBuffer;
    static boolean isPaused;
    static String playerName;
    static int playerIcon;
    static int playerScore;
    static int playerRank;
    static int levelProgress;
    static int sessionCount;
    static String textBankName;
    static PngSpriteFont[] fonts;
    static PngSpriteFont[] sprites;
    static boolean needsRedraw;
    static int nextModeId;
    static int resultIcon;
    static String resultTitle;
    static int resultIndex;
    static int[] resultIds;
    static String[] resultNames;
    static int nextModeOption;

    // Phase 0 enters, 1 updates, 2 paints and 3 leaves the loading screen.
    private static void loadingScreen(int phase) throws Exception {
        if (phase == 0) {
            setMessages(-1, -1);
            prepareScreen();
            startLevel(loadingStage);
            beginLoading();
            clearKeys();
            needsRedraw = true;
        }
        if (phase == 3) {
            // The stage resets to 0 and every loading asset is released on leaving.
            loadingStage = 0;
            loadingText = null;
            loadingTextLines = null;
            loadingHint = null;
            pressKeyText = null;
            loadingFooter = null;
            loadingTitle = null;
            loadingFont = null;
            progressBar = null;
            loadingBanner = null;
            loadingLogo = null;
        }
        if (phase == 1) {
            tickTimer();
            if (loadingComplete) {
                int key;
                // Only keys 5 and 11 end the loading screen. Any other value keeps the prompt
                // blinking.
                if ((key = ScreenFlusher.readKey()) != 5 && key != 11) {
                    updateBlink(toFrames(ScreenFlusher.frameDelta));
                    needsRedraw = true;
                } else {
                    consumePending();
                }
            }
        }
        if (phase == 2) {
            // The text block is repainted only on request. The progress bar below is repainted on
            // every frame.
            boolean redraw = needsRedraw | ScreenFlusher.fullRepaint;
            ScreenFlusher.setClip(0, 0, ScreenFlusher.screenWidth(), ScreenFlusher.screenHeight());
            if (redraw) {
                ScreenFlusher.setColor(0);
                ScreenFlusher.fillRect(0, 0, ScreenFlusher.screenWidth(), 55);
                ScreenFlusher.fillRect(0, 104, ScreenFlusher.screenWidth(), ScreenFlusher.screenHeight() - 104);
                ScreenFlusher.setClip(0, 55, ScreenFlusher.screenWidth(), 49);
                if (loadingBanner != null) {
                    // Frame 0 is placed 116 px above the screen top. The clip keeps only its rows
                    // 171 to 219, which fall in the band from y 55 to 104.
                    loadingBanner.drawGlyph(ScreenFlusher.graphics, 0, 0, -116, 0);
                } else {
                    ScreenFlusher.setColor(16711680);
                    ScreenFlusher.fillRect(0, 55, ScreenFlusher.screenWidth(), 49);
                }
                ScreenFlusher.setClip(0, 0, ScreenFlusher.screenWidth(), ScreenFlusher.screenHeight());
                loadingLogo.drawGlyph(ScreenFlusher.graphics, 1, 127, 38, 0);
                loadingFont.setPalette(0);
                int lineHeight;
                // The height uses loadingTextLines as it was last wrapped, before the wrap further
                // down, so it must already hold line breaks on the first paint. The +2 reserves
                // two extra rows. For example, 12 px lines and 5 text lines give 84 px, centred in
                // the 163 px band as y = 110 + 39 = 149.
                int textHeight = (lineHeight = PngSpriteFont.getBaseLineHeight() + loadingFont.lineSpacing)
                        * (loadingTextLines[0] + 2);
                int y = 110 + (163 - textHeight) / 2;
                if (loadingTitle != null) {
                    loadingFont.drawString(ScreenFlusher.graphics, loadingTitle, 15, y, 20);
                    y += lineHeight * 2;
                }
                loadingTextLines = loadingFont.wrapText(loadingText, 176);
                loadingFont.drawWrapped(ScreenFlusher.graphics, loadingText, loadingTextLines, 34, y, 0,
                        loadingTextLines[0], 20);
                if (loadingFooter != null) {
                    loadingFont.drawString(ScreenFlusher.graphics, loadingFooter, ScreenFlusher.screenWidth() - 34,
                            y + textHeight - lineHeight, 24);
                }
                if (loadingComplete) {
                    // The prompt shows only after loading completes, and until then the hint takes
                    // its place.
                    if (isBlinkOn()) {
                        loadingFont.drawString(ScreenFlusher.graphics, pressKeyText, 10, 273, 20);
                    }
                } else {
                    loadingFont.drawString(ScreenFlusher.graphics, loadingHint, 10, 273, 20);
                }
                needsRedraw = false;
            }
            PngSpriteFont bar;
            int segmentWidth = (bar = progressBar).getFrameBoundsWidth(0);
            int barHeight = bar.getFrameBoundsHeight(0);
            int fill;
            // loadTotal must be nonzero or this division throws. The fill runs from 0 to 234 px.
            // For example, 50 of 200 gives 234 * 50 / 200 = 58, which puts the end cap at x = 61.
            // Progress past the total is clamped so the cap stays inside the clip.
            if ((fill = 234 * loadProgress / loadTotal) > 234) {
                fill = 234;
            }
            ScreenFlusher.setColor(6560282);
            ScreenFlusher.fillRect(0, 284, ScreenFlusher.screenWidth(), 18);
            ScreenFlusher.setClip(3, 287, ScreenFlusher.screenWidth() - 6, barHeight);
            bar.drawGlyph(ScreenFlusher.graphics, 1, 3 + fill, 287, 0);
            // fill the bar with segments from its end back to the left edge
            for (int x = 3 + fill; x >= 3; x -= segmentWidth) {
                bar.drawGlyph(ScreenFlusher.graphics, 0, x, 287, 0);
            }
            ScreenFlusher.setClip(0, 0, ScreenFlusher.screenWidth(), ScreenFlusher.screenHeight());
        }
    }

    private static void buildUnlockedList() {
        int count = 0;
        // The result holds the unlocked ids of 0 to 13 in ascending order, which the category
        // moves depend on. If none is unlocked, the array is empty and the catalog indexes it at
        // cursor 0.
        int[] found = new int[14];
        for (int item = 0; item < 14; item++) {
            if (isItemUnlocked(item)) {
                found[count++] = item;
            }
        }
        unlockedItems = new int[count];
        try {
            ScreenFlusher.copyArray(found, 0, unlockedItems, 0, count);
            return;
        } catch (Exception e) {
            return;
        }
    }

    private static int getUnlockedCount() {
        return unlockedItems.length;
    }

    private static int getItemNameId(int item) {
        return itemData[item * 10 + 1];
    }

    private static int getItemIcon(int item) {
        int icon;
        // Returns 2 instead of the icon when it matches the player's icon.
        if ((icon = itemData[item * 10 + 2]) == playerIcon) {
            return 2;
        }
        return icon;
    }

    private static int getBonusValue() {
        // 52 = 5 * 10 + 2, which is slot 2 of item 5.
        return itemData[52];
    }

    private static void updateCategory() {
        selectedCategory = getCategory(unlockedItems[cursor]);
    }

    /**
     * Item 0 and negative ids map to 0, items 1 to 5 map to 1, and items 6 and up map to 2.
     * updateCategoryHint uses the same split.
     */
    private static int getCategory(int item) {
        if (item == 0) {
            return 0;
        }
        if (item >= 6) {
            return 2;
        }
        if (item >= 1) {
            return 1;
        }
        return 0;
    }

    // Moves the cursor to the first item of the previous category.
    private static void selectPreviousCategory() {
        int category = getCategory(unlockedItems[cursor]);
        int index = cursor;
        while (index >= 0) {
            int otherCategory;
            if ((otherCategory = getCategory(unlockedItems[index])) == category) {
                index--;
                continue;
            }
            cursor = index;
            // This relies on unlockedItems ascending, as buildUnlockedList builds it, so each
            // category forms one run. The scan goes back to the earliest index of the category
            // just met. For example, with items {0,2,3,7} and the cursor on 7, the cursor lands on
            // index 1, which is item 2. If there is no earlier category, the cursor stays put.
            for (int i = index; i >= 0; i--) {
                if (otherCategory == getCategory(unlockedItems[i])) {
                    cursor = i;
                }
            }
            break;
        }
        updateCategory();
        savedCursor = cursor;
    }

    private static void selectNextCategory() {
        int category = getCategory(unlockedItems[cursor]);
        // Because the list is sorted, the first index with a different category is the first item
        // of the next category. If there is none, the cursor is unchanged.
        for (int index = cursor; index < unlockedItems.length; index++) {
            if (getCategory(unlockedItems[index]) != category) {
                cursor = index;
                break;
            }
        }
        updateCategory();
        savedCursor = cursor;
    }

    private static void updateCategoryHint() {
        int item;
        if ((item = unlockedItems[cursor]) >= 6) {
            setFirstMessage(113);
            return;
        }
        if (item >= 1) {
            setFirstMessage(112);
            return;
        }
        setFirstMessage(111);
    }

    private static void setCatalogState(int state) {
        switch (state) {
            case 0:
                updateCategory();
                needsRedraw = true;
                break;
            default:
                break;
        }
        catalogState = state;
    }

    private static void catalogScreen(int phase) throws Exception {
        if (phase == 0) {
            openDialog(6, 73, 111);
            setMessages(2, -1);
            cursor = 0;
            setCatalogState(0);
            selectedCategory = 0;
            initList(4, 3, unlockedItems.length);
            needsRedraw = true;
            resetList();
            startTicker(382);
        }
        if (phase == 1) {
            updateBackground(0, 7);
            scrollTicker(0);
            int key;
            // When handleGlobalKey returns false, the key is not passed to the catalog and only a
            // redraw is asked for.
            if (!updatePanel(key = ScreenFlusher.readKey())) {
                needsRedraw = true;
                return;
            }
            switch (catalogState) {
                case 0:
                    if (key == 3 || key == 10 || key == 4 || key == 12) {
                        if (isSelectKey(key)) {
                            setCatalogState(1);
                        }
                    } else if (key == 1 || key == 8) {
                        if (selectedCategory > 0) {
                            selectPreviousCategory();
                            updateCategoryHint();
                            needsRedraw = true;
                        }
                    } else if (key == 2 || key == 14) {
                        if (selectedCategory < 2) {
                            selectNextCategory();
                            updateCategoryHint();
                            needsRedraw = true;
                        }
                    } else if (key == 19) {
                        setPendingIndex(19);
                    }
                    break;
                case 1:
                    // State 1 lasts a single update. It restores the cursor saved by the category
                    // moves and returns to state 0.
                    cursor = savedCursor;
                    updateCategoryHint();
                    setCatalogState(0);
                    break;
                default:
                    break;
            }
        }
        if (phase == 2) {
            if (needsRedraw | ScreenFlusher.fullRepaint) {
                PngSpriteFont font = fonts[2];
                int base = unlockedItems[cursor] * 10;
                drawBackground();
                sprites[119].getFrameBoundsHeight(0);
                sprites[104].drawGlyph(ScreenFlusher.graphics, selectedCategory, 120, 186, 0);
                int palette0 = selectedCategory == 0 ? 230 : 231;
                font.drawString(ScreenFlusher.graphics, ScreenFlusher.getText(126), palette0, 75, 20);
                int palette1 = selectedCategory == 1 ? 230 : 231;
                font.drawString(ScreenFlusher.graphics, ScreenFlusher.getText(127), palette1, 112, 20);
                int palette2 = selectedCategory == 2 ? 230 : 231;
                font.drawString(ScreenFlusher.graphics, ScreenFlusher.getText(128), palette2, 155, 20);
                if (selectedCategory == 0) {
                    sprites[105].drawGlyph(ScreenFlusher.graphics, playerIcon, 82, 77, 0);
                    font.drawString(ScreenFlusher.graphics, ScreenFlusher.getText(88) + " " + playerName, 76, 141, 20);
                    font.drawString(ScreenFlusher.graphics, ScreenFlusher.getText(90) + " " + playerScore, 76, 159, 20);
                    sprites[106].drawGlyph(ScreenFlusher.graphics, playerRank, 76, 177, 0);
                } else {
                    int icon;
                    // Slot 2 is the icon. An item that shares the player's icon shows frame 10
                    // here, while getItemIcon returns 2 for the same case.
                    if ((icon = itemData[base + 2]) == playerIcon) {
                        icon = 10;
                    }
                    sprites[105].drawGlyph(ScreenFlusher.graphics, icon, 82, 77, 0);
                    font.drawString(ScreenFlusher.graphics,
                            ScreenFlusher.getText(88) + " " + ScreenFlusher.getText(itemData[base + 1]), 76, 141, 20);
                    font.drawString(ScreenFlusher.graphics, ScreenFlusher.getText(90) + " " + itemData[base + 3], 76,
                            159, 20);
                    font.drawString(ScreenFlusher.graphics,
                            ScreenFlusher.getText(106) + " " + ScreenFlusher.getText(itemData[base + 5]), 76, 177, 20);
                    font.drawString(ScreenFlusher.graphics,
                            ScreenFlusher.getText(107) + " " + ScreenFlusher.getText(itemData[base + 6]), 76, 195, 20);
                    font.drawString(ScreenFlusher.graphics,
                            ScreenFlusher.getText(108) + " " + itemData[base + 7] + "/5", 76, 231, 20);
                    font.drawString(ScreenFlusher.graphics,
                            ScreenFlusher.getText(109) + " " + itemData[base + 8] + "%", 76, 249, 20);
                    font.drawString(ScreenFlusher.graphics,
                            ScreenFlusher.getText(110) + " " + ScreenFlusher.getText(116 + itemData[base + 9]), 76, 267,
                            20);
                }
                sprites[119].drawGlyph(ScreenFlusher.graphics, 2, 0, 286, 0);
                drawSoftKeys();
                needsRedraw = false;
            }
            // The footer frame is redrawn on every paint, not only on a full redraw, under the
            // ticker drawn at y 290.
            sprites[119].drawGlyph(ScreenFlusher.graphics, 2, 0, 286, 0);
            drawTickerBar(290);
        }
    }

    private static void loadSplashAssets() {
        // Assets already held in sprites[1] and fonts[2] are shared instead of loaded again.
        if (splashLogo == null) {
            if (sprites[1] != null) {
                splashLogo = sprites[1];
            } else {
                ScreenFlusher.openPack("/7");
                splashLogo = createSprite(1, 1, 255, true, true);
                ScreenFlusher.closePack();
            }
        }
        if (splashFont == null) {
            if (fonts[2] != null) {
                splashFont = fonts[2];
            } else {
                ScreenFlusher.openPack("/4");
                splashFont = createSprite(2, 7, 255, true, true);
                // The glyph map must be read while archive "/4" is still open.
                short[] glyphMap = (short[]) ScreenFlusher.readObject(6);
                splashFont.setGlyphMap(glyphMap);
                ScreenFlusher.closePack();
            }
        }
        // Both texts are reloaded and upper-cased if either one is missing.
        if (splashTopText == null || splashBottomText == null) {
            ScreenFlusher.loadTextBank(textBankName, 1);
            splashTopText = ScreenFlusher.getText(350);
            splashTopText = splashTopText.toUpperCase();
            splashBottomText = ScreenFlusher.getText(366);
            splashBottomText = splashBottomText.toUpperCase();
        }
    }

    private static void splashScreen(int phase) throws Exception {
        if (phase == 0) {
            loadSplashAssets();
            splashTimer = 3000;
            needsRedraw = true;
        }
        if (phase == 1) {
            splashTimer -= ScreenFlusher.frameDelta;
            // The splash lasts 3000 ms of frame time, then moves to state 5.
            if (splashTimer <= 0) {
                setPendingIndex(5);
            }
        }
        if (phase == 2 && (needsRedraw || ScreenFlusher.fullRepaint)) {
            ScreenFlusher.setColor(16777215);
            ScreenFlusher.fillRect(0, 0, ScreenFlusher.screenWidth(), ScreenFlusher.screenHeight());
            splashFont.setPalette(1);
            short[] topLines = splashFont.wrapText(splashTopText, 218);
            splashFont.drawWrapped(ScreenFlusher.graphics, splashTopText, topLines, ScreenFlusher.screenWidth() >> 1,
                    45, 0, -1, 17);
            splashLogo.drawGlyph(ScreenFlusher.graphics, 0,
                    (ScreenFlusher.screenWidth() >> 1) - (splashLogo.getFrameBoundsWidth(0) >> 1), 130, 0);
            short[] bottomLines = splashFont.wrapText(splashBottomText, 218);
            splashFont.drawWrapped(ScreenFlusher.graphics, splashBottomText, bottomLines,
                    ScreenFlusher.screenWidth() >> 1, 165, 0, -1, 17);
            needsRedraw = false;
        }
        if (phase == 3) {
            // Only these references are dropped. A font or logo shared from fonts[] or sprites[]
            // stays loaded there.
            splashFont = null;
            splashLogo = null;
            splashTopText = null;
            splashBottomText = null;
            ScreenFlusher.collectGarbage();
        }
    }

    private static void startNextStage() {
        nextModeId = 8;
        nextModeOption = 5;
        resetSession();
        resultIndex = 0;
        resultIds = new int[1];
        resultNames = new String[1];
        resultIds[0] = 8;
        resultNames[0] = ScreenFlusher.getText(getItemNameId(8));
        resultIcon = playerIcon;
        resultTitle = ScreenFlusher.getText(487);
        setPending(2, 43);
        setPendingIndex(12);
    }

    private static void setIntroStage(int stage) {
        switch (stage) {
            // Each stage sets the end values of the stages before it, so jumping straight to a
            // stage, such as 5 on a skip, draws everything finished. Stage 5 has timer 0 and is
            // never decremented.
            case 0:
                introTimer = 500;
                lineLength = 0;
                revealHeight = 0;
                textOffset = 73;
                break;
            case 1:
                introTimer = 700;
                break;
            case 2:
                introTimer = 700;
                break;
            case 3:
                lineLength = 180;
                introTimer = 700;
                break;
            case 4:
                introTimer = 1000;
                revealHeight = introImage.getFrameBoundsHeight(0);
                break;
            case 5:
                introTimer = 0;
                lineLength = 180;
                revealHeight = introImage.getFrameBoundsHeight(0);
                textOffset = 0;
                break;
            default:
                break;
        }
        introStage = stage;
    }

    private static void updateIntroAnimation() {
        switch (introStage) {
            case 2:
                // Stage 2 grows the lines from 0 to 180 px over 700 ms. For example, 350 ms left
                // gives 180 * 350 / 700 = 90. Stage 3 reveals the image height in the same way,
                // and stage 4 slides the text up from 73 px to 0 over 1000 ms.
                lineLength = 180 * (700 - introTimer) / 700;
                return;
            case 3:
                revealHeight = introImage.getFrameBoundsHeight(0) * (700 - introTimer) / 700;
                return;
            case 4:
                textOffset = 73 * introTimer / 1000;
                break;
            default:
                break;
        }
    }

    private static void introScreen(int phase) throws Exception {
        if (phase == 0) {
            int chapter;
            // Chapters past 4 reuse chapter 4's texts and image 150.
            if ((chapter = levelProgress / 20) >= 5) {
                chapter = 4;
            }
            chapterTitle = ScreenFlusher.getText(477 + chapter);
            chapterText = ScreenFlusher.getText(482 + chapter);
            chapterTextLines = fonts[2].wrapText(chapterText, 152);
            int textHeight;
            // Text taller than the 73 px area starts at the top of the area and is cut by the clip
            // at 645. Shorter text is centred, so 48 px starts at 175 + 12 = 187.
            if ((textHeight = (PngSpriteFont.getBaseLineHeight() + fonts[2].lineSpacing) * chapterTextLines[0]) > 73) {
                textTop = 175;
                textAreaHeight = 73;
            } else {
                textTop = 175 + ((73 - textHeight) >> 1);
                textAreaHeight = 73;
            }
            ScreenFlusher.openPack("/7");
            introImage = createSprite(146 + chapter, 1, 255, true, true);
            ScreenFlusher.closePack();
            setIntroStage(0);
            needsRedraw = true;
            startTone(0, 8, false);
            setMessages(-1, 3);
        }
        if (phase == 3) {
            chapterText = null;
            chapterTitle = null;
            introImage = null;
        }
        if (phase == 1) {
            handleOptionInput(ScreenFlusher.frameDelta, false, 0);
            int key = ScreenFlusher.readKey();
            if (introStage != 5) {
                // The timer runs out before the stage advances, and the new stage is animated in
                // the same frame. Its full timer therefore yields that stage's starting value, and
                // any overshoot below 0 is dropped.
                introTimer -= ScreenFlusher.frameDelta;
                if (introTimer <= 0) {
                    setIntroStage(introStage + 1);
                }
                updateIntroAnimation();
                needsRedraw = true;
            }
            if (key == 18 || key == 5 || key == 11) {
                // Once the intro is finished, a first session goes to mode 1 and the next stage,
                // and later sessions go to state 19. Before it is finished, the same keys only
                // skip the animation.
                if (introStage == 5) {
                    if (sessionCount <= 1) {
                        setStage(1);
                        startNextStage();
                    } else {
                        setPendingIndex(19);
                    }
                } else {
                    // skip straight to the finished intro
                    setIntroStage(5);
                    needsRedraw = true;
                }
            }
        }
        if (phase == 2 && (needsRedraw | ScreenFlusher.fullRepaint)) {
            ScreenFlusher.setColor(0);
            ScreenFlusher.fillRect(0, 0, ScreenFlusher.screenWidth(), ScreenFlusher.screenHeight());
            int chapter = levelProgress / 20;
            int headerWidth = 0;
            if (introStage >= 0) {
                fonts[0].drawString(ScreenFlusher.graphics, ScreenFlusher.getText(476) + " " + (chapter + 1), 10, 9,
                        20);
                headerWidth = PngSpriteFont.getTextWidth();
            }
            if (introStage >= 1) {
                fonts[2].drawString(ScreenFlusher.graphics, chapterTitle, ScreenFlusher.screenWidth() >> 1, 33, 17);
            }
            ScreenFlusher.setColor(16777215);
            ScreenFlusher.drawLine(9, 24, 9 + headerWidth, 24);
            if (introStage >= 2) {
                ScreenFlusher.drawLine(0, 60, lineLength, 60);
                ScreenFlusher.drawLine(0, 62, lineLength, 62);
                ScreenFlusher.drawLine(240 - lineLength, 248, 240, 248);
                ScreenFlusher.drawLine(240 - lineLength, 250, 240, 250);
            }
            int clipX = ScreenFlusher.getClipX();
            int clipY = ScreenFlusher.getClipY();
            int clipWidth = ScreenFlusher.getClipWidth();
            int clipHeight = ScreenFlusher.getClipHeight();
            if (introStage >= 3) {
                int imageWidth = introImage.getFrameBoundsWidth(0);
                int imageX = (240 - imageWidth) >> 1;
                int imageY = (250 - introImage.getFrameBoundsHeight(0)) >> 1;
                // The clip is a band revealHeight tall, centred on y = 125, so the image opens
                // from its middle. For example, a 100 px image at reveal 40 is clipped to y 105 to
                // 144, which shows its rows 30 to 69. The previous clip is restored afterwards.
                ScreenFlusher.setClip(imageX, (250 - revealHeight) >> 1, imageWidth, revealHeight);
                introImage.drawGlyph(ScreenFlusher.graphics, 0, imageX, imageY, 0);
                ScreenFlusher.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            if (introStage >= 4) {
                ScreenFlusher.setClip(60, 175, 168, textAreaHeight);
                fonts[2].drawWrapped(ScreenFlusher.graphics, chapterText, chapterTextLines, 60, textTop + textOffset, 0,
                        chapterTextLines[0], 20);
                ScreenFlusher.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            needsRedraw = false;
        }
    }

    // Loads a text into textBuffer, cut to maxLength characters with a trailing dot.
    private static void loadTruncatedText(int textId, int maxLength) {
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(ScreenFlusher.getText(textId));
        if (textBuffer.length() > maxLength) {
            // The cut keeps maxLength - 1 characters plus the dot. For example, 14 characters with
            // a limit of 10 become 9 characters and ".". maxLength must be at least 1.
            textBuffer.delete(maxLength - 1, textBuffer.length());
            textBuffer.append(".");
        }
    }

    private static int getShopProductCount() {
        if (shopProducts == null) {
            return 0;
        }
        return shopProducts.length;
    }

    private static void setMoneyTarget(int target, int frames) {
        // A zero or negative frame count becomes 1, which moves the display in one step.
        if (frames <= 0) {
            frames = 1;
        }
        // The step has the same size for any distance, and its sign is chosen against
        // displayedMoney as it is at this call. For example, 100 over 4 frames gives 25 per frame.
        // If the quotient is 0, stepMoney never reaches the target.
        moneyStep = moneySteps / frames;
        if (target < displayedMoney) {
            moneyStep = -moneyStep;
        }
        targetMoney = target;
    }

    private static boolean stepMoney() {
        if (displayedMoney != targetMoney) {
            displayedMoney += moneyStep;
            // An overshoot in either direction is clamped onto the target. The call that lands
            // still returns true, and only the following one returns false.
            if (moneyStep < 0 && displayedMoney <= targetMoney || moneyStep > 0 && displayedMoney >= targetMoney) {
                displayedMoney = targetMoney;
            }
            return true;
        }
        return false;
    }

    private static void snapMoney() {
        displayedMoney = targetMoney;
    }

    private static void buyProduct(int type, int price, int frames) {
        int money;
        // The new balance is computed from displayedMoney, so that value must match the real
        // balance here. List states 1 and 5 snap it on entry for this reason. The target is set
        // after the commit so the display animates from the old balance.
        setMoney(money = displayedMoney - price);
        unlockItem(type);
        buildOwnedList();
        commitMoney(money);
        setMoneyTarget(money, frames);
        saveState();
    }

    private static void sellProduct(int type, int price, int frames) {
        int money;
        setMoney(money = displayedMoney + price);
        lockItem(type);
        buildOwnedList();
        commitMoney(money);
        setMoneyTarget(money, frames);
        saveState();
    }

    // Appends the text to descriptionText, turning each "\0" pair into '1', and wraps it.
    private static void setDescription(String text) {
        try {
            PngSpriteFont.wrapBuffer = new short[256];
            // Index 0 of text is never copied. At a '0' that follows a backslash, a '1' is
            // appended, and the backslash itself was already copied one step earlier. For example,
            // "x\0y" appends "\1y". The result is added to whatever descriptionText already holds.
            for (int i = 1; i < text.length(); i++) {
                if (text.charAt(i - 1) == '\\' && text.charAt(i) == '0') {
                    descriptionText = descriptionText + '1';
                } else {
                    descriptionText = descriptionText + text.charAt(i);
                }
            }
            fonts[2].wrapText(descriptionText, 128);
            // The count is read from the static lineBreaks table that wrapText fills, not from its
            // return value. That table was replaced with a fresh 256-entry array above.
            descriptionLineCount = PngSpriteFont.wrapBuffer[0];
        } catch (Exception e) {}
        // The scroll is reset even when an exception cut the text short.
        descriptionScroll = 0;
    }

    private static boolean scrollDescription(int key) {
        if (key != 1 && key != 8) {
            // Three lines are visible, so the scroll runs from 0 to lineCount - 3. Seven lines
            // allow positions 0 to 4. True is returned only when the scroll moved.
            if ((key == 2 || key == 14) && descriptionScroll < descriptionLineCount - 3) {
                descriptionScroll++;
                startSpark(5);
                return true;
            }
        } else if (descriptionScroll > 0) {
            descriptionScroll--;
            startSpark(4);
            return true;
        }
        return false;
    }

    private static void setShopState(int state) {
        // The frame count for the money animation comes from the current frame time.
        int frames = toFrames(ScreenFlusher.frameDelta);
        int rightKey = -1;
        int leftKey = 2;
        switch (state) {
            case 1:
                cursor = 0;
                listScroll = 0;
                snapMoney();
                // The right soft key is offered only when there is something to pick.
                if (shopProducts.length > 0) {
                    rightKey = 138;
                }
                break;
            case 2:
                {
                    // Entries are productTable offsets. Slot 1 is the description text, 3 the
                    // image and 4 the overlay, where -1 means none. Both images come from archive
                    // "/7" and are loaded between one open and one close.
                    int entry = shopProducts[cursor];
                    setDescription(ScreenFlusher.getText(productTable[entry + 1]));
                    rightKey = 138;
                    int imageId = productTable[entry + 3];
                    int overlayId = productTable[entry + 4];
                    ScreenFlusher.openPack("/7");
                    productImage = createSprite(imageId, 1, 255, true, true);
                    if (overlayId != -1) {
                        productOverlay = createSprite(overlayId, 1, 255, true, true);
                    } else {
                        productOverlay = null;
                    }
                    ScreenFlusher.closePack();
                    break;
                }
            case 3:
                startSingle(137);
                rightKey = 6;
                leftKey = 7;
                break;
            case 4:
                {
                    int entry = shopProducts[cursor];
                    // Slot 15 is the amount taken from the balance on a buy, and slot 16 at 815 is
                    // the amount added back on a sale.
                    int type = productTable[entry + 2];
                    int price = productTable[entry + 15];
                    startSingle(133);
                    buyProduct(type, price, frames);
                    // The lists are rebuilt by the buy or sale, so the cursor goes back to 0 to
                    // stay in range.
                    cursor = 0;
                    listScroll = 0;
                    rightKey = 1;
                    break;
                }
            case 5:
                cursor = 0;
                listScroll = 0;
                snapMoney();
                rightKey = 139;
                break;
            case 6:
                startSingle(140);
                rightKey = 1;
                break;
            case 7:
                startSingle(136);
                rightKey = 6;
                leftKey = 7;
                break;
            case 8:
                {
                    int entry = ownedProducts[cursor];
                    int type = productTable[entry + 2];
                    int price = productTable[entry + 16];
                    startSingle(134);
                    sellProduct(type, price, frames);
                    cursor = 0;
                    listScroll = 0;
                    rightKey = 1;
                    break;
                }
            case 9:
                startSingle(135);
                rightKey = 1;
                break;
            default:
                break;
        }
        setMessages(leftKey, rightKey);
        shopState = state;
        needsRedraw = true;
    }

    private static void drawListEntry(int x, int y, int textId, int value, boolean selected) {
        if (selected) {
            sprites[145].drawGlyph(ScreenFlusher.graphics, 4, x, y, 0);
        }
        sprites[145].drawGlyph(ScreenFlusher.graphics, 3, x, y, 0);
        loadTruncatedText(textId, 10);
        fonts[2].drawString(ScreenFlusher.graphics, textBuffer.toString(), x + 30, y + 7, 20);
        // A value of -1 draws the name alone.
        if (value != -1) {
            formatMoney(value, true);
            fonts[2].drawString(ScreenFlusher.graphics, textBuffer.toString(), x + 155, y + 7, 24);
        }
    }

    // Collects the table offset of the first product of each owned type.
    private static void buildOwnedList() {
        // The first pass counts every table row of an owned type, but the second pass stores only
        // one offset per type. If a type has several rows, the extra slots stay 0, which is the
        // offset of the first table row.
        int count = 0;
        int matches = 0;
        for (int type = 0; type < 26; type++) {
            for (int entry = 0; entry < productTable.length; entry += 17) {
                if (type == productTable[entry + 2] && isItemUnlocked(type)) {
                    matches++;
                }
            }
        }
        ownedProducts = new int[matches];
        for (int type = 0; type < 26; type++) {
            if (isItemUnlocked(type)) {
                boolean found = false;
                int entry;
                // The offset is a multiple of 17, so callers add a slot number to it, for example
                // + 2 for the type.
                for (entry = 0; entry < productTable.length; entry += 17) {
                    if (type == productTable[entry + 2]) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    ownedProducts[count++] = entry;
                }
            }
        }
    }
}
