import javax.microedition.lcdui.Image;

public final class FontBank extends ScreenFlusher implements Renderable {
    static int gameMode;
    static int menuIndex;
    static boolean hasPending2;
    static int frameCount2;
    static int hintIndex;
    static int laneCount;
    static int loadProgress;
    static int count;
    static int[] menuItems;
    static int menuCursor;
    static Image backBuffer;
    static final int[] productTable;
    static int currentRecord;
    static int savedColumn;
    static int scrollY;
    static String text8;
    static int value49;
    static String text9;
    static int value59;
    static int[] matchState;
    static final int[] eventTable;
    static int[] values16;
    static int value77;
    static int value78;
    static int value79;
    static int value80;
    static int value81;
    static int value82;
    static int value83;
    static int value84;
    static int value85;
    static int descriptionScroll;
    static int descriptionLineCount;
    static int displayedMoney;
    static int targetMoney;
    static int[] listTable;
    static int boostTimer;
    static final int cellCount2;
    static int inputTimer;
    static int lastCharGroup;
    static int bestTime2;
    static int comboTimer;
    static int bonusPoints;
    static int extraPoints;
    static int[] slotScores;
    static int[] slotRecorded;
    static int[] hintIndexes;
    static int[] slotTableB;
    static final int[] menuRowsC;
    static boolean finishNearFlag;
    static String labelKey;
    static String detailMessage;
    static boolean filtersEnabled;
    public static StringBuffer textBuffer;
    static boolean use24HourClock;
    static boolean padHours;
    static boolean showClockSuffix;
    static int[] dateOrder;
    static boolean currencyAfterAmount;
    static boolean compactMoney;
    static boolean compactDistance;
    static boolean compactCount;
    static int pulseSpeed;
    static int pulseOffset;
    static boolean pulseReturning;
    static PngSpriteFont pulseSprite;
    static final int PULSE_HIGH;
    static final int PULSE_LOW;
    static final int PULSE_RATE;
    static int introStep;
    static int unlockedItems;
    static int achievements;
    static int unlockedLevels;
    static int unlockedExtras;
    static int unlockedBonuses;
    static String playerName;
    static int playerAppearance;
    static int playerColour;
    static int playerVariant;
    static int money;
    static int reputation;
    static int eventIndex;
    static int month;
    static int year;
    static int previousStage;
    static int stage;
    static int monthsPlayed;
    static boolean lastMatchWon;
    static int previousOpponent;
    static int[] careerStats;
    static int dialogId;
    static int[] monthEvents;
    static int storyIndex;
    static int winsAgainstOpponent8;
    static int winsAgainstOpponent1;
    static int winsAgainstOpponent0;
    static int winsAgainstOpponent7;
    static int pendingAchievements;
    static int challengeState;
    static int matchType;
    public static boolean debugEnabled;
    static final int[] opponentTable;
    static final int[] monthScheduleFirst;
    static final int[] monthScheduleSecond;
    static final int[] monthScheduleThird;
    static final int[] matchTable;
    static final int[] storyTextIds;
    static final int[] branchTable;
    static final int[] entryTable;
    static boolean paused2;
    static boolean messageShown;
    static boolean barDecay;
    static boolean barVisible;
    static boolean hasPending;
    static PngSpriteFont[] frames2;
    static int opponent;
    static int matchVariant;
    static boolean specialRules;
    static boolean blockedFlag;
    static int matchKind;
    static int opponentSpeaker;
    static int opponentSpeech;
    static int matchLength;
    static int matchDifficulty;
    static int matchOption;
    static int lastSelected;
    static boolean metric;
    static int matchFlag;
    static int challengerId;
    static boolean skipMatchSpeech;

    private static void formatMinutes(int totalMinutes) {
        formatTime(totalMinutes / 60, totalMinutes % 60);
    }

    private static void formatTime(int hours, int minutes) {
        textBuffer.delete(0, textBuffer.length());
        // The padding test uses the 24-hour value, so in 12-hour mode 15:05 prints "3" with no
        // pad, and 12 prints as 0.
        if (hours < 10 && padHours) {
            textBuffer.append(0);
        }

        if (use24HourClock) {
            textBuffer.append(hours);
        } else {
            textBuffer.append(hours % 12);
        }

        textBuffer.append(ScreenFlusher.getText(47));
        int minute;
        // Minutes are reduced modulo 60 and always take two digits. Example: formatMinutes(135)
        // gives hours 2, minutes 15.
        if ((minute = minutes % 60) < 10) {
            textBuffer.append(0);
        }

        textBuffer.append(minute);
        if (showClockSuffix) {
            // Text 46 in 24-hour mode; otherwise 45 from hour 12 on and 44 before it.
            if (use24HourClock) {
                textBuffer.append(ScreenFlusher.getText(46));
            } else if (hours >= 12) {
                textBuffer.append(ScreenFlusher.getText(45));
            } else {
                textBuffer.append(ScreenFlusher.getText(44));
            }
        }

    }

    private static void formatDate(int day, int monthNumber, int yearNumber) {
        int[] parts;
        (parts = new int[3])[0] = day;
        parts[1] = monthNumber;
        parts[2] = yearNumber;
        textBuffer.delete(0, textBuffer.length());

        // dateOrder holds indices into parts: 0 is day, 1 is month, 2 is year. Each part takes at
        // least two digits, so year 8 prints as "08".
        for (int i = 0; i < dateOrder.length; ++i) {
            int value;
            if ((value = parts[dateOrder[i]]) < 10) {
                textBuffer.append("0");
            }

            textBuffer.append(value);
            if (i != dateOrder.length - 1) {
                if (menuIndex == 39) {
                    textBuffer.append(ScreenFlusher.getText(50));
                } else {
                    textBuffer.append(ScreenFlusher.getText(29));
                }
            }
        }

    }

    private static void formatMoney(int amount, boolean withSymbol) {
        formatAmount(amount, withSymbol, false);
    }

    private static void formatAmount(int amount, boolean withSymbol, boolean secondary) {
        // The separator is the first character of text 51 or 30; those texts must not be empty.
        formatGrouped(amount, ScreenFlusher.getText(secondary ? 51 : 30).toCharArray()[0], compactMoney);
        if (withSymbol) {
            if (currencyAfterAmount) {
                textBuffer.append(ScreenFlusher.getText(secondary ? 49 : 26));
            } else {
                textBuffer.insert(0, ScreenFlusher.getText(secondary ? 49 : 26));
            }
        }

    }

    /**
     * The unit text always follows the amount, whatever currencyAfterAmount says.
     */
    private static void formatMoneyWithUnit(int amount) {
        formatGrouped(amount, ScreenFlusher.getText(30).toCharArray()[0], compactMoney);
        textBuffer.append(ScreenFlusher.getText(295));
    }

    private static void formatSecondaryMoney(int amount) {
        formatGrouped(amount, ScreenFlusher.getText(51).toCharArray()[0], compactMoney);
        if (currencyAfterAmount) {
            textBuffer.append(ScreenFlusher.getText(49));
        } else {
            textBuffer.insert(0, ScreenFlusher.getText(49));
        }

    }

    // Writes the number into the buffer with a separator between groups of three digits;
    // when compact is set, four-digit numbers stay ungrouped.
    private static void formatGrouped(int value, char separator, boolean compact) {
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(value);
        int length;
        int nextSeparator;
        // The first group is length % 3 digits long, or 3 when that is 0; compact widens a
        // one-digit lead to four. Example: 1234567 gives "1,234,567", and with compact gives
        // "1234,567"; 123456 gives "123,456".
        if ((nextSeparator = (length = textBuffer.length()) % 3) == 1 && compact || nextSeparator == 0) {
            nextSeparator += 3;
        }

        char[] digits = new char[length];
        textBuffer.getChars(0, length, digits, 0);
        textBuffer.delete(0, textBuffer.length());

        // The minus sign counts as a digit here. -123 would become "-,123" without the check
        // below, and -1234 becomes "-1,234".
        for (int i = 0; i < length; ++i) {
            if (i == nextSeparator) {
                // no separator directly after a leading minus sign
                if (value >= 0 || nextSeparator != 1 || (length - 1) % 3 != 0) {
                    textBuffer.append(separator);
                }

                nextSeparator += 3;
            }

            textBuffer.append(digits[i]);
        }

    }

    private static void formatDistance(int value, boolean withUnit, boolean convert) {
        char separator = ScreenFlusher.getText(31).toCharArray()[0];
        // Only non-metric display converts, and only when the caller asks. value * 1093 overflows
        // int above about 1,964,000.
        if (convert && !metric) {
            value = scaleUp(value);
        }

        formatGrouped(value, separator, compactDistance);
        if (withUnit) {
            if (metric) {
                textBuffer.append(new StringBuffer().append(" ").append(ScreenFlusher.getText(42)).toString());
            } else {
                textBuffer.append(new StringBuffer().append(" ").append(ScreenFlusher.getText(43)).toString());
            }
        }

    }

    private static void formatSpeed(int value, boolean withUnit, boolean convert) {
        char separator = ScreenFlusher.getText(31).toCharArray()[0];
        if (convert && !metric) {
            value = scaleDown(value);
        }

        formatGrouped(value, separator, compactDistance);
        if (withUnit) {
            textBuffer.append(ScreenFlusher.getText(metric ? 24 : 25));
        }

    }

    private static void formatRange(int value, boolean withUnit, boolean convert) {
        char separator = ScreenFlusher.getText(31).toCharArray()[0];
        if (convert && !metric) {
            value = scaleDown(value);
        }

        formatGrouped(value, separator, compactDistance);
        if (withUnit) {
            textBuffer.append(ScreenFlusher.getText(metric ? 27 : 28));
        }

    }

    private static void formatCount(int value) {
        formatGrouped(value, ScreenFlusher.getText(32).toCharArray()[0], compactCount);
    }

    private static int scaleUp(int value) {
        return value * 1093;
    }

    // Kilometres to miles.
    private static int scaleDown(int value) {
        // Example: 100 gives 62. Inputs above about 2,147,000 overflow the multiplication.
        return value * 1000 / 1609;
    }

    /**
     * pulseOffset is not reset, so a new sprite starts from wherever the last pulse stopped.
     */
    private static void startPulse(int index) {
        pulseSprite = frames2[index];
        pulseSpeed = PULSE_HIGH;
        pulseReturning = true;
    }

    // Moves the pulse offset back and forth between 2 and 12, accelerating outwards.
    private static void updatePulse() {
        if (pulseReturning) {
            pulseOffset -= pulseSpeed;
            // Clamping to the bounds keeps the offset inside 2 to 12 even when a step overshoots.
            if (pulseOffset <= ScreenFlusher.toFixed(2)) {
                pulseOffset = ScreenFlusher.toFixed(2);
                pulseSpeed = PULSE_LOW;
                pulseReturning = false;
            }
        } else {
            // Outward speed grows each tick by the fixed-point factor PULSE_ACCELERATION; inward
            // speed stays at PULSE_HIGH.
            pulseSpeed = ScreenFlusher.fromFixed(pulseSpeed * PULSE_RATE);
            pulseOffset += pulseSpeed;
            if (pulseOffset >= ScreenFlusher.toFixed(12)) {
                pulseOffset = ScreenFlusher.toFixed(12);
                pulseSpeed = PULSE_HIGH;
                pulseReturning = true;
            }
        }

    }

    private static void drawPulse(int x, int y, int frame, boolean mirrored) {
        // Mirrored pulses move left by the same amount.
        int offset = mirrored ? -ScreenFlusher.fromFixed(pulseOffset) : ScreenFlusher.fromFixed(pulseOffset);
        pulseSprite.drawFrameAt(ScreenFlusher.graphics, frame, x + offset, y, 0);
    }

    /**
     * Starts a new career at month 7 of year 8, with level 0, level 5 and item 17 unlocked.
     */
    private static void resetCareer() {
        money = 0;
        reputation = 0;
        eventIndex = 0;
        month = 7;
        monthsPlayed = 0;
        year = 8;
        introStep = 0;
        previousStage = 0;
        stage = 0;
        lastMatchWon = true;
        careerStats = new int[26];
        storyIndex = 0;
        winsAgainstOpponent8 = 0;
        winsAgainstOpponent1 = 0;
        winsAgainstOpponent0 = 0;
        winsAgainstOpponent7 = 0;
        unlockedItems = 0;
        achievements = 0;
        unlockedLevels = 0;
        unlockedExtras = 0;
        unlockedBonuses = 0;
        setCareerActive(false);

        // A failure to clear the old save is ignored so the reset still completes.
        try {
            clearSavedCareer();
        } catch (Exception e) {
        }

        unlockLevel(0);
        unlockLevel(5);
        unlockItem(17);
        pendingAchievements = 0;

        // achievements was just zeroed, so all seven bits 0 to 6 end up pending.
        for (int i = 0; i < 7; ++i) {
            if (!hasAchievement(i)) {
                pendingAchievements |= 1 << i;
            }
        }

        dialogId = -1;
        // Must follow the month reset, since the event table is sized from the current month.
        buildMonthEvents();
        updateLevelList();
    }

    private static boolean isIntroStage() {
        if (stage == 2) {
            return true;
        }

        return false;
    }

    private static void checkCareerAchievement() {
        if (stage >= 2 && remainingGoals() == 0 && !hasAchievement(6)) {
            earnAchievement(6);
            saveGame();
        }

    }

    private static void unlockEverything() {
        playerName = ScreenFlusher.getText(96);
        // -1 sets all 32 bits; unlockedBonuses is left as it was.
        unlockedItems = -1;
        achievements = -1;
        unlockedLevels = -1;
        unlockedExtras = -1;
        previousStage = 1;
        stage = 2;
        buildMonthEvents();
        updateLevelList();
        setStage(2);
    }

    private static void startCareer(String name, int appearance, int colour, int variant) {
        playerName = name;
        playerAppearance = appearance;
        playerColour = colour;
        playerVariant = variant;
        previousStage = 0;
        stage = 1;
        saveGame();
    }

    private static int getMoney() {
        return money;
    }

    private static void setMoney(int amount) {
        money = amount;
    }

    private static void advanceEvent() {
        int eventCount = eventsInMonth(month);
        if (eventIndex + 1 < eventCount) {
            ++eventIndex;
            return;
        }

        ++monthsPlayed;
        eventIndex = 0;
        // Months run 0 to 11; after 11 the year advances.
        if (month < 11) {
            ++month;
        } else {
            month = 0;
            ++year;
        }

        // The event table depends on the month, so it is rebuilt only when the month changes.
        buildMonthEvents();
    }

    private static int getEventIndex() {
        return eventIndex;
    }

    private static int getMonth() {
        return month;
    }

    private static int getYear() {
        return year;
    }

    private static void setStage(int newStage) {
        // Clears the screen before the new stage shows its dialog. Stages 3 and 4 also wipe
        // matchState.
        resetScreen();
        stage = newStage;
        switch (newStage) {
            case 0:
                return;
            case 1:
                return;
            case 2:
                showEventDialog(lastMatchWon);
                return;
            case 3:
            case 4:
                showEventDialog(lastMatchWon);
                clearValues(matchState);
                break;
            default:
                break;
        }

    }

    private static void finishMatch(boolean won) {
        int storyEvent = 0;
        resetScreen();
        setMoney(money + matchEarnings());
        // Runs while stage and matchType still describe the finished match; isIntroStage inside it
        // reads stage before the switch below can move it on.
        updateReputation(won, matchFlag, comboTimer);
        lastMatchWon = won;
        // Recorded before the stage changes so grantRewards looks up rewards by the stage the
        // match was played in.
        previousStage = stage;
        previousOpponent = opponent;
        clearValues(matchState);
        switch (stage) {
            case 0:
                stage = 1;
                break;
            case 1:
                if (won) {
                    stage = 2;
                }
                break;
            case 2:
                if (won) {
                    if (introStep >= 2) {
                        stage = 3;
                    }

                    storyEvent = 0;
                }
                break;
            case 3:
                if (won && matchType == 0) {
                    if (!debugEnabled) {
                        // Called before storyIndex moves on, so the result text comes from the row
                        // of the match just played.
                        showMatchResult(stage, opponent, won);
                        // The index of the story match just won, taken before the increment. It
                        // selects the rewardTable row and is 0 for every other stage.
                        storyEvent = storyIndex;
                        ++storyIndex;
                    }

                    // Eight story wins (rows 2 to 9 of matchTable) move the career into stage 4.
                    if (storyIndex >= 8) {
                        stage = 4;
                    }
                }

                // Cleared after every stage-3 match, so a repeat skips only one increment.
                debugEnabled = false;
                break;
            case 4:
                if (previousStage == 3) {
                    showMatchResult(stage, opponent, won);
                }

                if (won && matchType == 0) {
                    switch (lastSelected) {
                        case 0:
                            ++winsAgainstOpponent0;
                            break;
                        case 1:
                            ++winsAgainstOpponent1;
                            break;
                        case 7:
                            ++winsAgainstOpponent7;
                            break;
                        case 8:
                            ++winsAgainstOpponent8;
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }

        grantRewards(previousStage, storyEvent, won, comboTimer);
        if (stage > 2) {
            // skip forward to the next event that has something to show
            do {
                advanceEvent();
                // Leaves the day, month and year of the reached event in textBuffer; day and month
                // become one-based.
                formatDate(eventIndex + 1, month + 1, year);
            } while (!showEventDialog(won));
        } else {
            showEventDialog(won);
        }

        saveGame();
    }

    private static void prepareNextMatch() {
        prepareMatch(-1, true);
    }

    private static void prepareMatch(int opponentId, boolean allowChallenge) {
        if (stage == 3 || stage == 4) {
            if (allowChallenge && challengeState == 1) {
                matchType = 1;
                int eventOffset = eventIndex * 2;
                // The second int of the event pair is the challenger's row offset. In that row +0
                // is the id, +1 the flag and +2 the opponent, and -1 there falls back to opponent
                // 4.
                int challenger = monthEvents[eventOffset + 1];
                matchFlag = branchTable[challenger + 1];
                challengerId = branchTable[challenger + 0];
                opponent = branchTable[challenger + 2];
                if (opponent == -1) {
                    opponent = 4;
                }

                blockedFlag = false;
                specialRules = false;
                matchVariant = 0;
                return;
            }

            // State 2 is set when a challenge's requirements are not met. The match is then played
            // against opponent 4 with flag 0.
            if (allowChallenge && challengeState == 2) {
                matchType = 2;
                matchFlag = 0;
                opponent = -1;
                if (opponent == -1) {
                    opponent = 4;
                }

                blockedFlag = false;
                specialRules = false;
                matchVariant = 0;
                return;
            }
        }

        int offset = matchTableOffset(stage, opponentId);
        matchType = 0;
        // Row layout: +0 speech, +1 kind, +2 opponent, +3 length, +4 difficulty, +5 option.
        matchKind = matchTable[offset + 1];
        opponent = matchTable[offset + 2];
        matchDifficulty = matchTable[offset + 4];
        matchLength = matchTable[offset + 3];
        int speech;
        opponentSpeech = speechOf(speech = matchTable[offset + 0]);
        opponentSpeaker = speakerOf(speech);
        matchOption = matchTable[offset + 5];
        blockedFlag = matchKind == 1 || matchKind == 2 || matchKind == 3 || matchKind == 6;
        specialRules = matchKind == 4 || matchKind == 5;
        if (specialRules && matchKind == 4) {
            matchVariant = 1;
        } else {
            matchVariant = 0;
        }

        // The intro stage always plays without standard rules, whatever the table row says.
        if (isIntroStage()) {
            blockedFlag = false;
        }

        // Category-1 rows (speech 1 to 4) skip the opening speech.
        if (matchCategory(offset) != 1 && !skipMatchSpeech) {
            playSpeech(0, opponentSpeech);
        }

        // Table matches always carry flag 1, so only challenge rows can carry flag 5.
        matchFlag = 1;
    }

    private static void selectFirstUnlockedItem() {
        // itemTable rows are 17 ints with the item id at +2. If nothing is unlocked, the selection
        // is left unchanged.
        for (int i = 0; i < productTable.length; i += 17) {
            if (isItemUnlocked(productTable[i + 2])) {
                currentRecord = i;
                savedColumn = 0;
                return;
            }
        }

    }

    private static int opponentNameId(int opponentId) {
        // Rows of three ints: opponent id, name text, info text. An unknown id gives text 0.
        for (int i = 0; i < opponentTable.length; i += 3) {
            if (opponentId == opponentTable[i + 0]) {
                return opponentTable[i + 1];
            }
        }

        return 0;
    }

    private static int opponentInfoId(int opponentId) {
        for (int i = 0; i < opponentTable.length; i += 3) {
            if (opponentId == opponentTable[i + 0]) {
                return opponentTable[i + 2];
            }
        }

        return 0;
    }

    private static void clearPendingAchievement(int index) {
        pendingAchievements &= ~(1 << index);
    }

    private static boolean isAchievementPending(int index) {
        if ((pendingAchievements & 1 << index) != 0) {
            return true;
        }

        return false;
    }

    // Fills monthEvents with pairs of (event, offset into challengerTable).
    private static void buildMonthEvents() {
        // Two ints per event; the chosen schedule must hold at least eventsInMonth(month) entries.
        monthEvents = new int[eventsInMonth(month) * 2];
        int next = 0;
        int[] schedule = null;
        // The schedule repeats every three months: months 0, 3, 6 and 9 share the first table.
        switch (month % 3) {
            case 0:
                schedule = monthScheduleFirst;
                break;
            case 1:
                schedule = monthScheduleSecond;
                break;
            case 2:
                schedule = monthScheduleThird;
                break;
            default:
                break;
        }

        for (int i = 0; i < monthEvents.length; i += 2) {
            int event;
            int challengerOffset;
            if (isChallengeEvent(event = schedule[next++])) {
                // Events 0 to 5 point at a 17-int row of challengerTable; other events store
                // offset 0, which is never read for them.
                challengerOffset = event * 17;
            } else {
                challengerOffset = 0;
            }

            monthEvents[i + 0] = event;
            monthEvents[i + 1] = challengerOffset;
        }

    }

    private static boolean isChallengeEvent(int event) {
        if (event >= 0 && event <= 5) {
            return true;
        }

        return false;
    }

    /**
     * Returns an offset into matchTable, 6 ints per row. Stage 2 uses rows 0 and 1, stage 3 uses
     * rows 2 to 9, and stage 4 starts a block per opponent at row 10, 16, 22 or 28 plus the wins
     * against that opponent. Example: stage 3 with storyIndex 3 gives row 5, offset 30. Stages
     * other than 2 to 4 give -1; an unlisted stage-4 opponent gives row 0.
     */
    private static int matchTableOffset(int stageId, int opponentId) {
        int row = 0;
        switch (stageId) {
            case 2:
                row = 0 + introStep;
                break;
            case 3:
                row = 2 + storyIndex;
                break;
            case 4:
                switch (opponentId) {
                    case 0:
                        row = 16 + winsAgainstOpponent0;
                        break;
                    case 1:
                        row = 22 + winsAgainstOpponent1;
                        break;
                    case 7:
                        row = 28 + winsAgainstOpponent7;
                        break;
                    case 8:
                        row = 10 + winsAgainstOpponent8;
                        break;
                    default:
                        break;
                }
                break;
            default:
                return -1;
        }

        return row * 6;
    }

    private static void updateReputation(boolean won, int flag, int position) {
        // The checks run in order and only the first that applies counts. Flag 5 grants one point
        // only while reputation is 0. Type-2 and type-1 matches score by a finish position under
        // 3, whether won or not. Story wins add 3.
        if (flag == 5) {
            if (reputation == 0) {
                ++reputation;
            }
        } else if (isIntroStage()) {
            if (won) {
                ++reputation;
            }
        } else if (matchType == 2) {
            if (position < 3) {
                ++reputation;
            }
        } else if (matchType == 1) {
            if (position < 3) {
                reputation += 2;
            }
        } else if (matchType == 0 && won) {
            reputation += 3;
        }

        // Reputation is capped at 100; there is no lower bound, but nothing here subtracts.
        if (reputation > 100) {
            reputation = 100;
        }

    }

    private static int getReputation() {
        return reputation;
    }

    private static String joinParagraphs(String first, String second) {
        return new StringBuffer().append(first).append("\n\n").append(second).toString();
    }

    private static boolean showEventDialog(boolean won) {
        dialogId = -1;
        // The intro always shows matchTable row 0, whatever introStep is.
        if (stage == 2) {
            String[] args = {playerName, "1"};
            int textId = won ? 198 : 199;
            int speech = matchTable[0];
            int introOpponent = matchTable[2];
            int speaker = speakerOf(speech);
            int speechText = speechOf(speech);
            int nameId = opponentNameId(introOpponent);
            dialogId = openDialog(speaker, joinParagraphs(formatText(ScreenFlusher.getText(textId), args), ScreenFlusher.getText(speechText)), ScreenFlusher.getText(nameId));
            setOpponentPortrait(4);
            return true;
        }

        int eventOffset = eventIndex * 2;
        int event = monthEvents[eventOffset + 0];
        int challenger = monthEvents[eventOffset + 1];
        if (event >= 0 && event <= 5) {
            int requiredReputation = branchTable[challenger + 4];
            int id = branchTable[challenger + 0];
            int portrait;
            int nameId = opponentNameId(portrait = branchTable[challenger + 2]);
            int requirementMet = 0;

            // the challenge needs one of the listed items; an empty list needs none
            for (int i = 5; i <= 16; ++i) {
                int requiredItem;
                if ((requiredItem = branchTable[challenger + i]) < 0) {
                    requirementMet = i == 5 ? 1 : 0;
                    break;
                }

                if (isItemUnlocked(requiredItem)) {
                    requirementMet = 1;
                    break;
                }
            }

            if (reputation >= requiredReputation && requirementMet != 0) {
                // State 1 lets prepareNextMatch build a challenge from this row; state 2 builds a
                // type-2 match instead.
                challengeState = 1;
                String name = ScreenFlusher.getText(challengerNameId(id));
                String[] args = {playerName, name};
                String text = joinParagraphs(formatText(ScreenFlusher.getText(184), args), ScreenFlusher.getText(397));
                dialogId = openDialog(challengerSpeaker(), text, ScreenFlusher.getText(nameId));
                if (portrait != -1) {
                    setOpponentPortrait(portrait);
                } else {
                    setOpponentPortrait(4);
                }
            } else {
                challengeState = 2;
                String name = ScreenFlusher.getText(challengerNameId(id));
                String[] args = {playerName, name};
                String text = joinParagraphs(formatText(ScreenFlusher.getText(210), args), ScreenFlusher.getText(397));
                setOpponentPortrait(4);
                dialogId = openDialog(challengerSpeaker(), text, ScreenFlusher.getText(244));
            }

            return true;
        }

        if (event == 6) {
            // Story events show only in stage 3. Returning false makes finishMatch skip to the
            // next event.
            if (stage != 3) {
                return false;
            }

            // State 0 makes prepareNextMatch take the story row from matchTable.
            challengeState = 0;
            int offset = (2 + storyIndex) * 6;
            int speech = matchTable[offset + 0];
            int storyOpponent;
            int nameId = opponentNameId(storyOpponent = matchTable[offset + 2]);
            int speaker = speakerOf(speech);
            int speechText = speechOf(speech);
            int textId;
            String text;
            // Only text 175 takes the player name as an argument.
            if ((textId = storyTextIds[storyIndex]) == 175) {
                String[] args = {playerName};
                text = joinParagraphs(formatText(ScreenFlusher.getText(textId), args), ScreenFlusher.getText(speechText));
            } else {
                text = joinParagraphs(ScreenFlusher.getText(textId), ScreenFlusher.getText(speechText));
            }

            dialogId = openDialog(speaker, text, ScreenFlusher.getText(nameId));
            setOpponentPortrait(storyOpponent);
            return true;
        }

        return false;
    }

    private static int winTier(int stageId, int opponentId) {
        // Every two wins against an opponent move to the next result text; other stages and
        // opponents stay at tier 0.
        if (stageId == 4) {
            switch (opponentId) {
                case 0:
                    return winsAgainstOpponent0 / 2;
                case 1:
                    return winsAgainstOpponent1 / 2;
                case 7:
                    return winsAgainstOpponent7 / 2;
                case 8:
                    return winsAgainstOpponent8 / 2;
                default:
                    break;
            }
        }

        return 0;
    }

    /**
     * Groups speech ids: 1 to 4 give 1, 6 to 9 give 2, 10 to 13 give 3, anything else 0, which
     * shows no result.
     */
    private static int matchCategory(int offset) {
        int speech;
        if ((speech = matchTable[offset + 0]) >= 1 && speech <= 4) {
            return 1;
        }

        if (speech >= 6 && speech <= 9) {
            return 2;
        }

        if (speech >= 10 && speech <= 13) {
            return 3;
        }

        return 0;
    }

    private static void showMatchResult(int stageId, int opponentId, boolean won) {
        int offset;
        if ((offset = matchTableOffset(stageId, opponentId)) < 0) {
            return;
        }

        int resultOpponent = matchTable[offset + 2];
        int speech;
        int speechText = speechOf(speech = matchTable[offset + 0]);
        int speaker = speakerOf(speech);
        String name = ScreenFlusher.getText(opponentNameId(resultOpponent));
        int tier = winTier(stageId, resultOpponent);
        switch (matchCategory(offset)) {
            case 1: {
                int textId = 200;
                if (won) {
                    // A first-tier win over opponent 8 has its own text. Example: tier 2 otherwise
                    // gives text 181.
                    textId = tier == 0 && resultOpponent == 8 ? 178 : 179 + tier;
                }

                showMessage(speaker, joinParagraphs(ScreenFlusher.getText(textId), ScreenFlusher.getText(speechText)), name);
                return;
            }
            case 2:
                showMessage(speaker, joinParagraphs(ScreenFlusher.getText(won ? 189 + tier : 201), ScreenFlusher.getText(speechText)), name);
                return;
            case 3:
                showMessage(speaker, joinParagraphs(ScreenFlusher.getText(won ? 194 + tier : 200), ScreenFlusher.getText(speechText)), name);
                break;
            default:
                break;
        }
    }

    private static void grantRewards(int stageId, int storyEvent, boolean won, int position) {
        // Losses, flag-5 matches and type-2 matches never grant anything.
        if (!won) {
            return;
        }

        if (matchFlag == 5) {
            return;
        }

        if (matchType == 2) {
            return;
        }

        if (matchType == 1) {
            // Challenges pay out only for first place. The reward is the item in slot +16 of the
            // challenger's row, granted once.
            if (won && position == 0) {
                for (int i = 0; i < branchTable.length; i += 17) {
                    if (challengerId == branchTable[i + 0]) {
                        int reward;
                        if (!isItemUnlocked(reward = branchTable[i + 16])) {
                            unlockItem(reward);
                            announceReward(2, reward);
                        }

                        return;
                    }
                }

                int unlocked = 0;
                int total = 0;

                for (int i = 0; i < branchTable.length; i += 17) {
                    if (isItemUnlocked(branchTable[i + 16])) {
                        ++unlocked;
                    }

                    ++total;
                }

                if (unlocked >= total && !isItemUnlocked(22)) {
                    unlockItem(22);
                    announceReward(2, 22);
                    return;
                }

                if (winsAgainstOpponent7 > 33 && winsAgainstOpponent1 > 27 && winsAgainstOpponent8 > 15 && winsAgainstOpponent0 > 21 && !isItemUnlocked(-1)) {
                    // Item -1 shifts by 31 in Java, so this reward lives in bit 31 of
                    // unlockedItems, the sign bit.
                    unlockItem(-1);
                    announceReward(2, -1);
                }

                return;
            }

            return;
        }

        // Rows of five ints: stage, story event, kind, id, text. Every matching row is applied,
        // not just the first.
        for (int i = 0; i < entryTable.length; i += 5) {
            if (entryTable[i + 0] == stageId && entryTable[i + 1] == storyEvent) {
                int kind = entryTable[i + 2];
                int id = entryTable[i + 3];
                int textId = entryTable[i + 4];
                announceReward(kind, id);
                switch (kind) {
                    case 0: {
                        String text = ScreenFlusher.getText(textId);
                        int speechText = speechOf(5);
                        showMessage(speakerOf(5), joinParagraphs(text, ScreenFlusher.getText(speechText)), null);
                        earnAchievement(id);
                        break;
                    }
                    case 1:
                        unlockLevel(id);
                        updateLevelList();
                        break;
                    case 2:
                        unlockItem(id);
                        break;
                    case 3:
                        unlockExtra(id);
                        break;
                    default:
                        break;
                }
            }
        }

    }

    private static void unlockItem(int item) {
        // Java masks the shift count to five bits, so item ids are 0 to 31, 32 shares a bit with
        // 0, and -1 is bit 31.
        unlockedItems |= 1 << item;
    }

    private static boolean isItemUnlocked(int item) {
        if ((unlockedItems & 1 << item) != 0) {
            return true;
        }

        return false;
    }

    private static void lockItem(int item) {
        unlockedItems &= ~(1 << item);
    }

    private static void earnAchievement(int index) {
        achievements |= 1 << index;
    }

    private static boolean hasAchievement(int index) {
        if ((achievements & 1 << index) != 0) {
            return true;
        }

        return false;
    }

    private static void unlockLevel(int level) {
        unlockedLevels |= 1 << level;
    }

    private static boolean isLevelUnlocked(int level) {
        if ((unlockedLevels & 1 << level) != 0) {
            return true;
        }

        return false;
    }

}
