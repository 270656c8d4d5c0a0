import java.util.Vector;

public final class FontBank extends ScreenFlusher implements Renderable {
    static int currentScreen;
    static int nextScreen;
    static boolean loadFlag;
    static boolean menuFlag;
    static int menuTimer;
    static int menuStep;
    static boolean holdFlag;
    static int[] savedValues;
    static int selectedIndex;
    static int cursorX;
    static int cursorY;
    static int offsetX;
    static int offsetY;
    static final int[] layoutTable;
    static int[] menuActions;
    static int menuCursor;
    public static final int[] colorTable;
    static int gameMode;
    // Item records, 17 ints each: [0] icon, [2] group, [15] cost, [16] owned value
    static final int[] itemTable;
    static int roundCount;
    static int savedRow;
    static int savedColumn;
    static int purchaseState;
    static int[] slotData;
    static int stageIndex;
    static int tickCount;
    static int frameCount;
    static int panelX;
    static int panelY;
    static int panelWidth;
    static int panelHeight;
    static int scrollPos;
    static int scrollMax;
    static int scrollStep;
    static final int[] stageTable;
    static final int[] rewardTable;
    static int[] stageScores;
    static int[] stageTimes;
    static int timerValue;
    static int storedSelection;
    static int animFrame;
    static int animDelay;
    static int blinkTimer;
    static int[] selectionData;
    static String titleText;
    static String subtitleText;
    static String messageText;
    static int messageTimer;
    static String hintText;
    static int[] itemList;
    static int[] ownedList;
    static int subState;
    static String headerText;
    static int points;
    static int displayedPoints;
    static int scrollOffset;
    static PngSpriteFont detailSprite;
    static PngSpriteFont detailOverlay;
    static int awardPalette;
    static int awardFrame;
    static int awardType;
    static int awardValue;
    static boolean unlockPrompt;
    static int returnScreen;
    static final int[] pauseMenuItems;
    static int pauseReturnScreen;
    static String footerText;
    static int levelCount;
    static String statusText;
    static final int maxLevels;
    static int difficulty;
    static boolean infoShown;
    public static StringBuffer textBuffer;
    static PngSpriteFont cursorSprite;
    static int unlockThreshold;
    static int completedCount;
    static int[] selectionSlots;
    static int progressWorld8;
    static int progressWorld1;
    static int progressWorld0;
    static int progressWorld7;
    static boolean dialogOpen;
    static boolean pauseActive;
    static PngSpriteFont[] fonts;
    static PngSpriteFont[] sprites;
    static PngSpriteFont infoSprite;
    static boolean needsRedraw;
    static int cheatStage;
    static int currentWorld;
    static int cheatLevel;
    static Entity session;
    static int unlockedWorld;
    static int resumeTrack;
    static boolean cheatUsed;
    static boolean cheatFlag;
    static int[] cheatValues;
    static int cheatBase;
    static int gameType;
    static final int[] cheatSequence;
    static int cheatProgress;

    /**
     * Sorts values ascending in place over the inclusive range low..high. Elements equal to the
     * pivot stop both scans, so the scans need no bounds checks, and equal keys are swapped past
     * each other instead of stalling.
     */
    private static void sortRange(int[] values, int low, int high) {
        int left = low;
        int right = high;
        int pivot = values[(low + high) / 2];
        while (true) {
            if (values[left] < pivot) {
                left++;
                continue;
            }
            for (; values[right] > pivot; right--) {}
            if (left <= right) {
                int swap = values[left];
                values[left] = values[right];
                values[right] = swap;
                left++;
                right--;
            }
            // Once the indices cross, low..right holds values no larger than the pivot and
            // left..high values no smaller, and each side is sorted on its own.
            if (left > right) {
                if (low < right) {
                    sortRange(values, low, right);
                }
                if (left < high) {
                    sortRange(values, left, high);
                }
                return;
            }
        }
    }

    // Collects the still locked items whose cost lies within the highest cost tier reachable with threshold
    private static void buildUnlockedList(int threshold) {
        int count;
        int[] costs = new int[count = itemTable.length / 17];
        int[] groups = new int[count];
        for (int k = 0; k < count; k++) {
            groups[k] = -1;
        }
        int found = 0;
        // Only the first record of each group with a positive cost sets that group's cost; later
        // records of the same group are skipped.
        for (int entry = 0; entry < itemTable.length; entry += 17) {
            int cost = itemTable[entry + 15];
            int group = itemTable[entry + 2];
            if (cost > 0) {
                boolean seen = false;
                for (int k = 0; k < found; k++) {
                    if (group == groups[k] || group == -1) {
                        seen = true;
                    }
                }
                if (!seen) {
                    groups[found] = group;
                    costs[found++] = cost;
                }
            }
        }
        // Only costs is sorted, so its pairing with groups is lost; afterwards costs serves just
        // to find the limit, and groups keeps its first-seen order for the output order below.
        sortRange(costs, 0, found - 1);
        // The limit becomes the largest group cost not above threshold. With group costs 5, 10 and
        // 20 and threshold 12 it is 10; with threshold 3 it stays 0, and because cost must be
        // above 0 no candidate passes.
        int limit = 0;
        for (int k = 0; k < found && costs[k] <= threshold; k++) {
            limit = costs[k];
        }
        int[] candidates = new int[count];
        int candidateCount = 0;
        for (int entry = 0; entry < itemTable.length; entry += 17) {
            int group = itemTable[entry + 2];
            int cost = itemTable[entry + 15];
            if (!isItemUnlocked(group) && limit >= cost && cost > 0) {
                candidates[candidateCount++] = entry;
            }
        }
        // The output lists groups in first-seen order and records within a group in table order;
        // groups[g] >= 0 skips the slots never filled.
        Vector vector = new Vector<>();
        for (int g = 0; g < groups.length; g++) {
            for (int k = 0; k < candidateCount; k++) {
                int entry = candidates[k];
                if (itemTable[entry + 2] == groups[g] && groups[g] >= 0) {
                    vector.addElement(new Integer(entry));
                }
            }
        }
        // itemList holds record offsets into itemTable (multiples of 17), not record numbers.
        itemList = new int[vector.size()];
        for (int k = 0; k < vector.size(); k++) {
            itemList[k] = (Integer) vector.elementAt(k);
        }
    }

    // Screen events: 0 enter, 1 update, 2 paint, 3 leave.
    // Keys: 18/5/11 select, 19 back, 1/8 up, 2/14 down, 3/10 left, 4/12 right.
    private static void updateShop(int event) throws Exception {
        if (event == 0) {
            openDialog(1, 129, 130);
            setMessages(2, 0);
            setCellState(0, true);
            setCellState(1, true);
            selectedIndex = 0;
            scrollOffset = 0;
            points = getMoney();
            displayedPoints = points;
            prepareList();
            setShopState(1);
            purchaseState = 0;
            resetInput();
            startTicker(376);
            needsRedraw = true;
        }
        // Leaving drops the lists and detail sprites; entering rebuilds the lists.
        if (event == 3) {
            itemList = null;
            ownedList = null;
            detailSprite = null;
            detailOverlay = null;
        }
        if (event == 1) {
            updateSoftKeys(0, 7);
            handleOptionInput(ScreenFlusher.frameDelta, false, 7);
            int key = ScreenFlusher.readKey();
            // Substates 5 to 8 belong to the owned view. The list is chosen before the switch, so
            // a move this frame uses the view the frame started in.
            boolean ownedView = subState == 5 || subState == 7 || subState == 6 || subState == 8;
            int[] list = ownedView ? ownedList : itemList;
            if (tickSparks()) {
                needsRedraw = true;
            }
            if (stepMoney()) {
                needsRedraw = true;
            }
            // Purchase states 1 and 3 repaint on every frame.
            if (purchaseState == 1 || purchaseState == 3) {
                needsRedraw = true;
            }
            if (updatePanel(key)) {
                playSound(0);
            }
            switch (subState) {
                case 0:
                    if (key != 18 && key != 5 && key != 11) {
                        break;
                    }
                    setShopState(1);
                    break;
                case 1:
                    if (key != 4 && key != 12) {
                        if (key != 1 && key != 8) {
                            if (key != 2 && key != 14) {
                                if (key != 18 && key != 5 && key != 11) {
                                    if (key == 19) {
                                        // Back leaves for screen 37 when the shop was opened from
                                        // the unlock prompt, and for screen 19 otherwise.
                                        if (unlockPrompt) {
                                            setPendingIndex(37);
                                            break;
                                        }
                                        setPendingIndex(19);
                                    }
                                    break;
                                }
                                // Selecting does nothing while the store list is empty.
                                if (itemList.length > 0) {
                                    setShopState(2);
                                }
                                break;
                            }
                            if (list != null && selectedIndex < list.length - 1) {
                                selectedIndex++;
                                // The store view shows 7 rows; the offset keeps the selection
                                // inside that window.
                                if (selectedIndex >= scrollOffset + 7) {
                                    scrollOffset++;
                                }
                                needsRedraw = true;
                            }
                            break;
                        }
                        if (list != null && selectedIndex > 0) {
                            selectedIndex--;
                            if (selectedIndex < scrollOffset) {
                                scrollOffset = selectedIndex;
                            }
                            needsRedraw = true;
                        }
                        break;
                    }
                    setListMode(1);
                    setShopState(5);
                    needsRedraw = true;
                    break;
                case 2:
                    if (key != 1 && key != 8 && key != 2 && key != 14) {
                        if (key != 18 && key != 5 && key != 11) {
                            if (key == 19) {
                                setShopState(1);
                            }
                            break;
                        }
                        int entry = itemList[selectedIndex];
                        // An item costing more than points goes to substate 9; otherwise it goes
                        // to the confirm state 3.
                        setShopState(itemTable[entry + 15] > points ? 9 : 3);
                        break;
                    }
                    scrollDescription(key);
                    break;
                case 3:
                    if (key != 18 && key != 5 && key != 11) {
                        if (key == 19) {
                            closePanel();
                            setShopState(1);
                        }
                        break;
                    }
                    closePanel();
                    setShopState(4);
                    break;
                case 4:
                    if (key != 18 && key != 5 && key != 11) {
                        if (key == 19) {
                            closePanel();
                            setShopState(1);
                        }
                        break;
                    }
                    closePanel();
                    setShopState(1);
                    break;
                case 5:
                    if (key != 3 && key != 10) {
                        if (key != 1 && key != 8) {
                            if (key != 2 && key != 14) {
                                if (key != 18 && key != 5 && key != 11) {
                                    if (key == 19) {
                                        if (unlockPrompt) {
                                            setPendingIndex(37);
                                            break;
                                        }
                                        setPendingIndex(19);
                                    }
                                    break;
                                }
                                // With more than one owned item selecting opens substate 7,
                                // otherwise substate 6.
                                if (ownedList.length > 1) {
                                    setShopState(7);
                                    break;
                                }
                                setShopState(6);
                                break;
                            }
                            if (list != null && selectedIndex < list.length - 1) {
                                selectedIndex++;
                                // The owned view shows only 6 rows, one fewer than the store view.
                                if (selectedIndex >= scrollOffset + 6) {
                                    scrollOffset++;
                                }
                                needsRedraw = true;
                            }
                            break;
                        }
                        if (list != null && selectedIndex > 0) {
                            selectedIndex--;
                            if (selectedIndex < scrollOffset) {
                                scrollOffset = selectedIndex;
                            }
                            needsRedraw = true;
                        }
                        break;
                    }
                    // Going back to the store resets the selection to its top row.
                    selectedIndex = 0;
                    setListMode(0);
                    setShopState(1);
                    needsRedraw = true;
                    break;
                case 6:
                    if (key != 18 && key != 5 && key != 11) {
                        if (key == 19) {
                            closePanel();
                            setShopState(5);
                        }
                        break;
                    }
                    closePanel();
                    setShopState(5);
                    break;
                case 7:
                    if (key != 18 && key != 5 && key != 11) {
                        if (key == 19) {
                            closePanel();
                            setShopState(5);
                        }
                        break;
                    }
                    closePanel();
                    setShopState(8);
                    break;
                case 8:
                    if (key != 18 && key != 5 && key != 11) {
                        if (key == 19) {
                            purchaseState = 0;
                            setShopState(5);
                        }
                        break;
                    }
                    setShopState(5);
                    break;
                case 9:
                    if (key != 18 && key != 5 && key != 11) {
                        if (key == 19) {
                            closePanel();
                            setShopState(1);
                        }
                        break;
                    }
                    closePanel();
                    setShopState(1);
                    break;
                default:
                    break;
            }
        }
        if (event == 2) {
            // The body repaints only when flagged, but the bottom bar and footer are drawn on
            // every paint.
            if (needsRedraw | ScreenFlusher.fullRepaint) {
                drawBackground();
                int top = sprites[119].getFrameBoundsHeight(0);
                sprites[3].drawGlyph(ScreenFlusher.graphics, 0, 0, top, 0);
                fonts[2].setPalette(0);
                formatMoney(points, true);
                fonts[2].drawString(ScreenFlusher.graphics, textBuffer.toString(), 237, 6, 24);
                boolean ownedView = subState == 5 || subState == 7 || subState == 6 || subState == 8;
                int[] list;
                int rowX;
                int rowY;
                if (ownedView) {
                    sprites[145].drawGlyph(ScreenFlusher.graphics, 1, 120, 170, 0);
                    fonts[2].drawString(ScreenFlusher.graphics, ScreenFlusher.getText(131), 22, 88, 20);
                    sprites[145].drawGlyph(ScreenFlusher.graphics, 2, 120, 170, 0);
                    fonts[2].drawString(ScreenFlusher.graphics, ScreenFlusher.getText(132), 52, 123, 20);
                    list = ownedList;
                    rowX = 50;
                    rowY = 152;
                    if (scrollOffset > 0) {
                        sprites[142].drawGlyph(ScreenFlusher.graphics, 3, 58, 143, 0);
                    }
                    if (scrollOffset + 6 < list.length) {
                        sprites[142].drawGlyph(ScreenFlusher.graphics, 6, 58, 272, 0);
                    }
                } else {
                    sprites[145].drawGlyph(ScreenFlusher.graphics, 0, 120, 170, 0);
                    sprites[145].drawGlyph(ScreenFlusher.graphics, 1, 120, 170, 0);
                    fonts[2].drawString(ScreenFlusher.graphics, ScreenFlusher.getText(131), 22, 88, 20);
                    list = itemList;
                    rowX = 18;
                    rowY = 117;
                    if (scrollOffset > 0) {
                        sprites[142].drawGlyph(ScreenFlusher.graphics, 3, 28, 108, 0);
                    }
                    if (scrollOffset + 7 < list.length) {
                        sprites[142].drawGlyph(ScreenFlusher.graphics, 6, 28, 260, 0);
                    }
                }
                switch (subState) {
                    case 2:
                        {
                            int entry = list[selectedIndex];
                            int icon = itemTable[entry];
                            int cost = itemTable[entry + 15];
                            fonts[2].setPalette(1);
                            drawListEntry(rowX, rowY, icon, cost, false);
                            ScreenFlusher.setColor(16777215);
                            ScreenFlusher.fillRect(18, 138, 174, 134);
                            detailSprite.drawGlyph(ScreenFlusher.graphics, 0, 100, 204, 0);
                            if (detailOverlay != null) {
                                detailOverlay.drawGlyph(ScreenFlusher.graphics, 0, 100, 204, 0);
                            }
                            // The offset over 17 gives the record number, and each record owns six
                            // text ids: offset 34 is record 2, whose description starts at id 12.
                            drawDescription(entry / 17 * 6, 32, 228);
                            fonts[2].setPalette(0);
                            break;
                        }
                    default:
                        if (list != null) {
                            fonts[2].setPalette(1);
                            int visibleRows = ownedView ? 6 : 7;
                            int end = ScreenFlusher.min(list.length, scrollOffset + visibleRows);
                            for (int row = scrollOffset; row < end; row++) {
                                int entry = list[row];
                                // Owned rows show the owned value at [16]; store rows show the
                                // cost at [15].
                                drawListEntry(rowX, rowY, itemTable[entry], itemTable[entry + (ownedView ? 16 : 15)], selectedIndex == row);
                                rowY += sprites[145].getFrameBoundsHeight(4);
                            }
                        }
                        break;
                }
                switch (subState) {
                    case 1:
                        if (getCellState(0) == 1 && getCellState(1) != 1) {
                            break;
                        }
                        drawCellSprite(1, 124, 3, 186, 158);
                        break;
                    case 5:
                        if (getCellState(0) != 1 && getCellState(1) == 1) {
                            break;
                        }
                        drawCellSprite(0, 124, 0, 48, 175);
                        break;
                    default:
                        break;
                }
                sprites[119].drawGlyph(ScreenFlusher.graphics, 2, 0, 286, 0);
                fonts[2].setPalette(0);
                drawSoftKeys();
                needsRedraw = false;
            }
            sprites[119].drawGlyph(ScreenFlusher.graphics, 2, 0, 286, 0);
            drawTickerBar(290);
        }
    }

    /**
     * Only palettes up to 2 are accepted; a larger value leaves awardPalette unchanged and returns
     * false.
     */
    private static boolean setAwardPalette(int palette) {
        if (palette <= 2) {
            awardPalette = palette;
            return true;
        }
        return false;
    }

    /**
     * Returns true when an award should be shown, with awardFrame set. Nothing is awarded before
     * three completions.
     */
    private static boolean prepareAward(int type, int value) {
        awardType = type;
        awardValue = value;
        if (completedCount < 3) {
            return false;
        }
        switch (awardType) {
            case 0:
                // A world earns the type 0 award only when its progress equals its target exactly;
                // any other world gets nothing.
                switch (currentWorld) {
                    case 0:
                        if (progressWorld0 == 21) {
                            awardFrame = 7;
                            return true;
                        }
                        break;
                    case 1:
                        if (progressWorld1 == 27) {
                            awardFrame = 8;
                            return true;
                        }
                        break;
                    case 7:
                        if (progressWorld7 == 33) {
                            awardFrame = 9;
                            return true;
                        }
                        break;
                    case 8:
                        if (progressWorld8 == 15) {
                            awardFrame = 6;
                            return true;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                // A type 1 award uses the difficulty as palette and the value itself as frame, and
                // is refused when the difficulty is above 2.
                if (!setAwardPalette(difficulty)) {
                    return false;
                }
                awardFrame = awardValue;
                return true;
            default:
                break;
        }
        return false;
    }

    private static void updateAward(int event) throws Exception {
        if (event == 0) {
            setMessages(-1, 1);
            needsRedraw = true;
        }
        if (event == 1) {
            handleOptionInput(ScreenFlusher.frameDelta, false, 7);
            int key;
            if ((key = ScreenFlusher.readKey()) == 18 || key == 5 || key == 11) {
                // Select goes on to screen 18 while another award is pending, and to screen 19
                // otherwise.
                if (isLevelCleared()) {
                    setPendingIndex(18);
                } else {
                    setPendingIndex(19);
                }
            }
        }
        if (event == 2 && (needsRedraw | ScreenFlusher.fullRepaint)) {
            ScreenFlusher.setColor(0);
            ScreenFlusher.fillRect(0, 0, ScreenFlusher.screenWidth(), ScreenFlusher.screenHeight());
            sprites[153].getFrameBoundsWidth(awardFrame);
            int frameHeight = sprites[153].getFrameBoundsHeight(awardFrame);
            // The shift applies after the subtraction, so this is height minus half the free
            // space. With height 320 and a frame 100 high, y = 320 - 110 = 210.
            int y = ScreenFlusher.screenHeight() - (ScreenFlusher.screenHeight() - frameHeight >> 1);
            sprites[153].setPalette(awardPalette);
            sprites[153].drawGlyph(ScreenFlusher.graphics, awardFrame, ScreenFlusher.screenWidth() >> 1, y, 0);
            fonts[1].drawString(ScreenFlusher.graphics, ScreenFlusher.getText(299), ScreenFlusher.screenWidth() >> 1, y, 17);
            int textY = y + fonts[1].lineHeight;
            switch (awardType) {
                case 1:
                    fonts[2].drawString(ScreenFlusher.graphics, new StringBuffer().append(ScreenFlusher.getText(300)).append(ScreenFlusher.getText(opponentInfoId(awardValue))).toString(),
                            ScreenFlusher.screenWidth() >> 1, textY, 17);
                    break;
                default:
                    break;
            }
            needsRedraw = false;
        }
    }

    private static int countUnlocked() {
        int count = 0;
        // Counts unlocked items among ids 0 to 25 only.
        for (int k = 0; k < 26; k++) {
            if (isItemUnlocked(k)) {
                count++;
            }
        }
        return count;
    }

    // Shows the locked message, offering an unlock prompt when affordable; true while the world is locked
    private static boolean checkWorldLocked() {
        if (!isItemUnlocked(getSelectedUnlockId())) {
            // The unlock prompt is offered only when canAfford(3) holds; otherwise just the locked
            // message shows.
            if (canAfford(3)) {
                startSingle(162);
                setMessages(7, 6);
                unlockPrompt = true;
            } else {
                startSingle(163);
            }
            return true;
        }
        return false;
    }

    private static void updateWorldSelect(int event) throws Exception {
        if (event == 0) {
            buildVisibleRows(savedValues[14], selectionSlots, false, false, false);
            setLoading(false);
            openDialog(5, 141, headerTextId());
            setMessages(2, 0);
            resetInput();
            startTicker(371);
            unlockPrompt = false;
            // Screen 32 is entered from the unlock prompt below, so returning from it keeps the
            // earlier back target.
            if (currentScreen != 32) {
                returnScreen = currentScreen;
            }
            showCursor(true);
            needsRedraw = true;
        }
        if (event == 3) {
            // The selection is remembered in savedValues[14] only when the focused world is
            // unlocked.
            if (isItemUnlocked(currentFlag())) {
                savedValues[14] = storedSelection;
            }
            storeSelection();
            clearRows();
        }
        if (event == 1) {
            updateSoftKeys(0, 7);
            handleOptionInput(ScreenFlusher.frameDelta, false, 7);
            int key;
            if (!updatePanel(key = ScreenFlusher.readKey())) {
                if (unlockPrompt) {
                    if ((key == 18 || key == 5 || key == 11) && unlockPrompt) {
                        // Accepting the prompt builds the locked-item list from unlockThreshold
                        // before screen 32 opens.
                        buildUnlockedList(unlockThreshold);
                        setPendingIndex(32);
                        closePanel();
                        return;
                    }
                    if (key == 19) {
                        setMessages(2, 0);
                        closePanel();
                        return;
                    }
                }
                return;
            }
            if (key != 18 && key != 5 && key != 11) {
                if (key == 19) {
                    // Back from screen 11 goes to screen 34 instead.
                    if (returnScreen == 11) {
                        returnScreen = 34;
                    }
                    setPendingIndex(returnScreen);
                    unlockPrompt = false;
                }
            } else {
                savedColumn = currentRow();
                savedRow = currentIndexValue();
                startTransition(8);
                int target;
                // From screen 11 an unlocked world goes to screen 44 when it is the unlocked
                // world, and to 39 otherwise. The other path saves and applies the setup first and
                // picks the target by gameType.
                if (currentScreen == 11) {
                    if (checkWorldLocked()) {
                        return;
                    }
                    if (unlockedWorld == currentWorld) {
                        markWorld(currentWorld, false);
                        target = 44;
                    } else {
                        target = 39;
                    }
                } else {
                    if (checkWorldLocked()) {
                        return;
                    }
                    saveState();
                    applyDifficulty();
                    pickReward(selectionData);
                    if (gameType == 1) {
                        target = 44;
                    } else {
                        target = 39;
                    }
                }
                // Both targets are reached through the loading screen 12.
                setPending(2, target);
                setPendingIndex(12);
            }
            if (!updateSlide(key, ScreenFlusher.frameDelta)) {
                return;
            }
            playSound(0);
            if (isHorizontalKey(key)) {
                cycleSelection(key == 3 || key == 10);
                setFirstMessage(headerTextId());
                needsRedraw = true;
            } else if ((key == 1 || key == 8 || key == 2 || key == 14) && isItemUnlocked(currentFlag())) {
                moveSelection(key == 1 || key == 8);
            }
        }
        if (event == 2) {
            if (needsRedraw | ScreenFlusher.fullRepaint) {
                drawBackground();
                int top = sprites[119].getFrameBoundsHeight(0);
                sprites[3].drawGlyph(ScreenFlusher.graphics, 0, 0, top, 0);
                int bannerHeight = sprites[151].getFrameBoundsHeight(0);
                sprites[151].drawGlyph(ScreenFlusher.graphics, 0, 0, top, 0);
                sprites[152].drawGlyph(ScreenFlusher.graphics, 0, 0, top + bannerHeight, 0);
                sprites[119].drawGlyph(ScreenFlusher.graphics, 2, 0, 286, 0);
                drawCarousel(true);
            }
            drawSoftKeys();
            drawTickerBar(290);
        }
    }

    private static void updatePause(int event) throws Exception {
        if (event == 0) {
            // Screens 9, 10, 25 and 26 are opened from this menu, so coming back from them keeps
            // the screen the pause started from.
            if (currentScreen != 10 && currentScreen != 9 && currentScreen != 25 && currentScreen != 26) {
                pauseReturnScreen = currentScreen;
            }
            setHeaderItems(0, pauseMenuItems);
            setMessages(21, 20);
            resetPauseMenu();
            needsRedraw = true;
        }
        // Music resumes only when leaving for a screen outside that set and outside 40, 44, 45 and
        // 46, and only if no cheat was used.
        if (event == 3 && nextScreen != 10 && nextScreen != 9 && nextScreen != 25 && nextScreen != 26 && nextScreen != 40 && nextScreen != 45 && nextScreen != 46
                && nextScreen != 44 && !cheatUsed) {
            startTone(0, resumeTrack, true);
        }
        if (event == 1) {
            int key;
            // Direction keys count as their keypad equivalents
            if ((key = ScreenFlusher.readKey()) == 1) {
                key = 8;
            } else if (key == 2) {
                key = 14;
            } else if (key == 3) {
                key = 10;
            } else if (key == 4) {
                key = 12;
            }
            // After the full cheatSequence has been entered, keys 7 to 14 pick a cheat
            if (cheatProgress < cheatSequence.length && ScreenFlusher.isKeyPressed(cheatSequence[cheatProgress])) {
                cheatProgress++;
            } else {
                // Game types 0, 1, 2 and 4 set the difficulty from the key, type 3 moves
                // cheatValues[0] one below or above cheatBase, and type 5 jumps to the stored
                // stage and level.
                if (cheatProgress >= cheatSequence.length && key >= 7 && key <= 14) {
                    if (gameType == 5) {
                        session.lap = cheatStage;
                        // The stored level is one-based while session.level is one lower.
                        session.level = cheatLevel - 1;
                    } else if (gameType != 0 && gameType != 4 && gameType != 1 && gameType != 2) {
                        if (gameType == 3) {
                            if (key == 7) {
                                cheatUsed = true;
                                cheatFlag = true;
                                cheatValues[0] = cheatBase - 1;
                            } else {
                                cheatUsed = true;
                                cheatFlag = false;
                                cheatValues[0] = cheatBase + 1;
                            }
                        }
                    } else {
                        int choice = key - 7;
                        session.lap = cheatStage;
                        cheatUsed = true;
                        // The flag is set for choice 0, and in game type 0 for choices 0 to 2. Key
                        // 9 gives choice 2, so the flag is set only when gameType is 0.
                        cheatFlag = gameType == 0 && choice < 3 || choice < 1;
                        session.difficulty = choice;
                        difficulty = choice;
                        applyCheat();
                    }
                    // Any cheat resets the progress, so the whole sequence must be entered again
                    // for the next one.
                    cheatProgress = 0;
                    needsRedraw = true;
                    return;
                }
                if (ScreenFlusher.readKey() != -1) {
                    cheatProgress = 0;
                }
            }
            if (!updateCursor()) {
                needsRedraw = true;
                return;
            }
            int action;
            if ((action = ScreenFlusher.readKey()) != 18 && action != 5 && action != 11) {
                if (action == 19) {
                    setPendingIndex(pauseReturnScreen);
                    pauseActive = false;
                }
            } else if ((menuActions[menuCursor] & 0xfffffff) == 1) {
                setPendingIndex(pauseReturnScreen);
                pauseActive = false;
            } else if ((menuActions[menuCursor] & 0xfffffff) == 2) {
                setPendingIndex(25);
            } else if ((menuActions[menuCursor] & 0xfffffff) == 3) {
                setPendingIndex(26);
            } else if ((menuActions[menuCursor] & 0xfffffff) == 7) {
                setPendingIndex(10);
            } else if ((menuActions[menuCursor] & 0xfffffff) == 9) {
                setPendingIndex(9);
            }
        }
        if (event == 2) {
            if (needsRedraw | ScreenFlusher.fullRepaint) {
                // The paused screen is redrawn underneath; the overlay itself is drawn on every
                // paint.
                switch (pauseReturnScreen) {
                    case 39:
                        drawSummary();
                        break;
                    case 40:
                        drawPhase();
                        break;
                    case 41:
                        updateScreen();
                        break;
                    case 44:
                        drawScrollScreen();
                        break;
                    case 45:
                        updateScreen();
                        break;
                    default:
                        break;
                }
            }
            drawMenuScreen();
        }
    }

    private static void updateInfoScreen(int event) throws Exception {
        if (event == 0) {
            setMessages(21, -1);
            infoShown = true;
            needsRedraw = true;
        }
        if (event == 1) {
            scrollInfo();
            int key;
            if ((key = ScreenFlusher.readKey()) == 19) {
                setPendingIndex(24);
            }
        }
        if (event == 2 && (needsRedraw | ScreenFlusher.fullRepaint)) {
            updateScreen();
            setDrawFlags(512);
            drawInfoText();
            fonts[1].setPalette(1);
            fonts[1].drawString(ScreenFlusher.graphics, ScreenFlusher.getText(3), Layout.titleX, 78, 17);
            fonts[1].setPalette(0);
            // Sets the spacing so that it adds up to 20 with the default; a default of 4 gives 16.
            // Resetting it afterwards keeps other text unchanged.
            int spacing = 20 - PngSpriteFont.getBaseLineHeight();
            fonts[2].lineSpacing = spacing;
            fonts[2].drawString(ScreenFlusher.graphics, ScreenFlusher.getText(28), Layout.bodyX, 128, 17);
            fonts[2].updateLineSpacing();
        }
    }
}
