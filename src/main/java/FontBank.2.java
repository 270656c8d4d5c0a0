import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * All state here is static and shared. Each final field is assigned exactly once, in the static
 * block below.
 */
public final class FontBank extends ScreenFlusher implements Renderable {
    static int gameMode;
    static int isOptionEnabled;
    static boolean hasPending2;
    static boolean active;
    static int frameCount2;
    static int hintIndex;
    static int pendingCount;
    static final int[] boardLayoutA;
    static final int[] boardLayoutB;
    static int[] buffer;
    public static final int[] colorPalette;
    public static final int[] handleKey;
    static final int[] bonusLinks;
    static final int[] mphTable;
    static final int[] colorTable;
    static int[] bonusIds;
    static final int BOTTOM_MARGIN;
    static final int[] gridTable;
    static final int[] modeTable2;
    static boolean isPaused;
    static final int defaultX;
    static final int[] getLevel;
    static final int[] weights;
    static int distance;
    static Player audioPlayer;
    static int musicId;
    static String pendingUrl;
    static Image lastImage;
    static int[] getDuration;
    static int[] getCapacity;
    static int[] bonusTable;
    static int frameBudget;
    static int frameRate;
    static final int[] eventTable;
    static final int[] levelIndexTable;
    static final int horizonY;
    static final int[] lockedCounts;
    static final int[] flagTable;
    static final int[] altMenuIds;
    static final int[] edgeLinkB;
    static final int[] cursorFrameTable;
    static final int cellCount2;
    private static final int inputDelay;
    private static final int inputRepeatFrames;
    static char[][] charGroups;
    static final int[] bonusTableA;
    static final int[] bonusTableB;
    static final int[] costTable;
    static final int PULSE_MAX;
    static final int gaugeLength;
    static final int minLevel;
    static final int[] menuRowsC;
    static boolean finishNearFlag;
    static final int[] frameCounts;
    static final int bannerSpan;
    static final int bannerFade;
    static final int crashThreshold;
    static final int rowHeight;
    static final int rowPadding;
    static final int rowSpan;
    static final int doubleMargin;
    static final int margin;
    static final int marginGap;
    static final int iconSize;
    static final int buttonWidth;
    static final int buttonHeight;
    static final int arrowSize;
    static final int dotSize;
    static final int centerX2;
    static final int boxWidth;
    static final int boxHeight;
    static final int listWidth;
    static final int listHeight;
    static final int headerHeight;
    static final int cellWidth;
    static final int cellHeight;
    static final int labelWidth;
    static final int labelHeight;
    static final int[][] themeColors;
    static final int barHeight2;
    static final int barWidth2;
    static final int tickCount;
    static final int lineWidth;
    static final int[] weightsW;
    static final int timeoutA;
    static final int timeoutB;
    static final int screenH;
    static final int screenW;
    static final int screenRight;
    static final int bannerEnd;
    static final int centerX;
    static final int[] ranges;
    static boolean isDead;
    static final int[] palette;
    static final int[] accentPalette;
    static int difficulty2;
    static final int PULSE_HIGH;
    static final int PULSE_LOW;
    static final int PULSE_RATE;
    public static boolean debugEnabled;
    static final int[] mapOrder;
    static final int[] stateTable;
    static final int[] bankA;
    static final int[] bankB;
    static final int[] bankC;
    static final int[] infoTable;
    static final int[] codeTable;
    static final int[] levelTable;
    static final int[] branchTable;
    static final int[] entryTable;
    static final int idleLimit;
    static final int fastThreshold;
    static final int minBarX;
    static final int maxBarX;
    static final int largeGap;
    static final int bigGap;
    static final int barSpeedThreshold;
    static final int barMax;
    static boolean hasSave;
    static boolean soundOn;
    static final int[] dirsA;
    static final int[] dirsB;
    static final int[] dirsC;

    // Clears the current selection and its pending flag.
    private static void resetState() {
        // After a reset both indices hold -1, so a reader must check for -1 before using either as
        // an array index. active ends up true, not false.
        gameMode = -1;
        isOptionEnabled = -1;
        hasPending2 = false;
        active = true;
        frameCount2 = 0;
        hintIndex = 0;
    }

    // Stores an index and marks it as pending.
    private static void setPendingIndex(int index) {
        // Writes the field that resetState sets to -1 and leaves gameMode alone. In this class
        // only this method sets hasPending2 to true.
        isOptionEnabled = index;
        hasPending2 = true;
    }

    static {
        int[] levelIds = {59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 69};
        boardLayoutA = new int[]{4, 37, 256, 71, 262, 1, 6, 147, 44, 149, 2, 65, 170, 104, 188, 5, 74, 69, 122, 128, 3, 122, 188, 157, 190, 6, 193, 88, 215, 166};
        // Several slots hold -1, so a value taken from here needs a check before it is used as an
        // index.
        boardLayoutB = new int[]{244, 131, 0, 254, 4, 245, 132, 2, 255, 8, 248, 134, 3, 258, 0, 249, 135, 1, 259, 1, 246, 133, 4, 256, 7, 251, -1, 0, 261, -1, 250, -1, 6, 260, -1, 247, -1, 5, 257, -1};
        colorPalette = new int[]{312, 313, 314, 315, 316, 317, 318};
        handleKey = new int[]{319, 320, 321, 322, 323, 324, 325, 326, 327, 328};
        char[][] charKeys = {{'0'}, {'_', '1'}, {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'}, {'G', 'H', 'I', '4'}, {'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'}, {'W', 'X', 'Y', 'Z', '9'}};
        int[] colors = {16711680, 12582912, 10687295, 7210536, 7210536, 16776960, 13948486, 13553358, 15197155, 4802375, 12437181, 9419151, 16711680, 25344, 2179617};
        // Values form runs of 17, so adding or removing one value shifts every later run.
        bonusLinks = new int[]{424, 450, 17, 23, -1, 24, -1, 25, 26, 511, 36, 0, 3, 4, 3, 200000, 150000, 449, 475, 24, 51, -1, 52, -1, 53, 54, 255, 9, 0, 3, 4, 3, 150000, 125000, 426, 452, 23, 19, -1, 20, -1, 21, 22, 111, 0, 2, 4, 4, 4, -1, 100000, 430, 455, 8, 39, -1, 40, -1, 41, 42, 63, 54, 2, 5, 3, 5, 50000, 40000, 427, 453, 14, 43, -1, 44, -1, 45, 46, 63, 63, 1, 4, 3, 4, 80000, 60000, 428, 454, -1, -1, -1, -1, -1, -1, -1, 29, 45, 1, 3, 5, 4, -1, 900000, 425, 451, 11, 27, 71, 28, 89, 29, 30, 29, 27, 0, 3, 4, 3, -1, 700000, 448, 474, 25, 27, 72, 28, 90, 91, 94, 6, 27, 0, 3, 5, 3, -1, 950000, 431, 456, 12, 31, -1, 32, -1, 33, 34, 1, 18, 0, 3, 5, 3, -1, 550000, 432, 457, -1, -1, -1, -1, -1, -1, -1, 15, 72, 0, 3, 5, 3, 300000, 200000, 433, 459, 0, 39, 55, 40, 73, 41, 42, 63, 54, 2, 5, 3, 5, 50000, 40000, 434, 460, 1, 39, 56, 40, 74, 41, 42, 63, 54, 2, 5, 3, 5, 25000, 15000, 435, 461, 4, 39, 58, 40, 76, 41, 42, 63, 54, 2, 5, 3, 5, 40000, 30000, 436, 462, 5, 39, 59, 40, 77, 41, 42, 63, 54, 2, 5, 3, 5, 25000, 20000, 437, 463, 6, 39, 60, 40, 78, 41, 42, 63, 54, 2, 5, 3, 5, 40000, 30000, 438, 464, 7, 39, 61, 40, 79, 41, 42, 63, 54, 2, 5, 3, 5, 50000, 40000, 429, 458, -1, -1, -1, -1, -1, -1, -1, 17, 45, 1, 3, 5, 4, -1, 500000, 439, 465, 9, 43, 62, 44, 80, 92, 46, 63, 63, 1, 4, 4, 4, 60000, 50000, 440, 466, 15, 43, 64, 44, 82, 45, 95, 51, 63, 1, 4, 3, 4, 85000, 65000, 441, 467, 16, 43, 65, 44, 83, 45, 46, 63, 63, 1, 4, 3, 4, 82000, 62000, 442, 468, 13, 31, 63, 32, 81, 33, 97, 1, 18, 0, 3, 5, 3, -1, 750000, 443, 469, 18, 23, 66, 24, 84, 25, 26, 423, 36, 1, 3, 4, 3, 200000, 150000, 445, 471, 19, 23, 67, 24, 85, 25, 96, 511, 36, 0, 3, 4, 3, 250000, 175000, 444, 470, 20, 23, 68, 24, 86, 25, 26, 511, 36, 0, 3, 4, 3, 200000, 150000, 446, 472, 21, 19, 69, 20, 87, 93, 22, 119, 0, 2, 4, 3, 5, -1, 125000, 447, 473, 22, 19, 70, 20, 88, 21, 22, 119, 0, 1, 3, 5, 4, -1, 150000};
        // Values form runs of 6, and the third value of a run can be negative.
        mphTable = new int[]{2004, 1350, -315, 4307, 40, 6, 2008, 1630, 310, 4297, 40, 7, 1984, 1506, 290, 4943, 58, 5, 1985, 1273, 263, 3185, 64, 5, 1994, 1350, 295, 3495, 47, 6, 1962, 880, 260, 2953, 62, 5, 2002, 1255, 350, 5998, 36, 6, 2007, 1155, -360, 5998, 33, 6, 1987, 1100, 324, 2936, 41, 5, 2006, 1580, 330, 5999, 37, 6, 1980, 1232, 215, 1990, 72, 5, 1980, 1254, 215, 1990, 72, 5, 1980, 1286, 240, 2927, 70, 5, 1977, 1090, 252, 2927, 68, 5, 1980, 1297, 240, 2927, 70, 5, 1985, 1263, 263, 3186, 64, 5, 1965, 980, 282, 3285, 60, 5, 1993, 1370, 280, 3404, 54, 5, 1995, 1355, -295, 3495, 46, 6, 1994, 1350, 295, 3495, 47, 6, 1989, 1040, 367, 2936, 34, 5, 2006, 1225, -315, 4307, 39, 6, 2007, 1250, 320, 4307, 38, 6, 2006, 1100, -315, 3996, 36, 6, 1994, 1455, 315, 4943, 47, 5, 1991, 1473, 314, 4943, 48, 5};
        // Nine runs of nine values, each starting with 11141120 and padded at the end with zeros.
        // Every value fits in 24 bits (at most 16777215).
        colorTable = new int[]{11141120, 0, 2171301, 6528239, 12632256, 16777215, 16776960, 0, 0, 11141120, 0, 2171301, 6528239, 12632256, 16714250, 16777215, 16776960, 0, 11141120, 0, 0, 0, 0, 0, 0, 0, 0, 11141120, 16714250, 0, 16777215, 16776960, 0, 0, 0, 0, 11141120, 0, 2171301, 6528239, 16384, 12632256, 16714250, 16777215, 16776960, 11141120, 0, 16384, 16777215, 16776960, 0, 0, 0, 0, 11141120, 0, 2171301, 6528239, 16777215, 16776960, 0, 0, 0, 11141120, 0, 2171301, 12632256, 16777215, 16776960, 0, 0, 0, 11141120, 0, 16777215, 16776960, 0, 0, 0, 0, 0};
        bonusIds = new int[]{369};
        BOTTOM_MARGIN = toSeconds(500);
        gridTable = new int[]{72, 71, 75, 74, 73, 141};
        // Values form pairs, such as 0 with 79 and 2 with 78.
        modeTable2 = new int[]{0, 79, 2, 78, 1, 82, 4, 81, 6, 80, 5, 83};
        defaultX = ScreenFlusher.unit * 2;
        getLevel = new int[]{7, 6};
        weights = new int[]{17, 18};
        distance = 10;
        audioPlayer = null;
        musicId = 0;
        pendingUrl = "http://wap.portal.example";
        lastImage = null;
        getDuration = new int[]{1200, 800, 800, 800, 1000, 400, 1000};
        getCapacity = new int[]{870, 900, 960};
        bonusTable = new int[]{480, 540, 600};
        frameBudget = 120;
        frameRate = 60;
        // Values form runs of 10. The first value of each run goes 0, then 1s, then 2s.
        eventTable = new int[]{0, 398, 0, 25, 1, 246, -1, 0, 0, 0, 1, 389, 8, 25, 0, 245, 414, 3, 30, 0, 1, 390, 9, 22, 4, 248, 413, 3, 20, 0, 1, 391, 5, 27, 3, 249, 415, 0, 40, 0, 1, 392, 7, 27, 1, 246, 416, 1, 60, 0, 1, 397, 1, 55, 0, 245, 420, 1, 70, 0, 2, 398, 3, 25, 0, 245, 417, 1, 70, 0, 2, 399, 6, 27, 4, 248, 418, 1, 70, 0, 2, 400, 4, 22, 3, 249, 419, 1, 70, 0, 2, 401, 2, 25, 1, 246, 420, 1, 70, 0, 2, 393, 10, 22, 0, 245, 417, 1, 70, 0, 2, 396, 10, 35, 4, 248, 422, 1, 70, 0, 2, 395, 10, 30, 3, 249, 423, 1, 70, 0, 2, 394, 10, 25, 1, 246, 421, 1, 70, 0};
        levelIndexTable = new int[]{0, 60, 80, 90};
        horizonY = ScreenFlusher.toFixed(53);
        lockedCounts = new int[]{1, 2, 3, 7, 9};
        flagTable = new int[]{4, 5};
        altMenuIds = new int[]{15, 16, 18, 17};
        edgeLinkB = new int[]{489, 488, 491, 490, 493, 492, 495, 494, 497, 496, 499, 498, 501, 500, 503, 502, 505, 504, 507, 506, 509, 508, 511, 510, 513, 512, 515, 514, 521, 522, 516, 517, 516, 518, 516, 519, 516, 520};
        cursorFrameTable = new int[]{2, 1, 4, 3};
        cellCount2 = toSeconds(500);
        inputDelay = toSeconds(3500);
        inputRepeatFrames = toSeconds(500);
        charGroups = new char[][]{{'.', ',', '-'}, {'a', 'b', 'c'}, {'d', 'e', 'f'}, {'g', 'h', 'i'}, {'j', 'k', 'l'}, {'m', 'n', 'o'}, {'p', 'q', 'r', 's'}, {'t', 'u', 'v'}, {'w', 'x', 'y', 'z'}};
        bonusTableA = new int[]{5000, 3000, 1000};
        // Each entry is ten times the matching bonusTableA entry, e.g. 5000 becomes 50000.
        bonusTableB = new int[]{50000, 30000, 10000};
        costTable = new int[]{500, 500, 500, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 500, 500, 750, 500, 500, 500};
        PULSE_MAX = ScreenFlusher.toFixed(10);
        gaugeLength = ScreenFlusher.scaled(120);
        minLevel = speedToKmh(210);
        menuRowsC = new int[]{0, 1, -1, 3, -1};
        finishNearFlag = false;
        // Every entry is a multiple of 9, from 9 up to 72.
        frameCounts = new int[]{18, 18, 9, 9, 18, 18, 18, 18, 18, 54, 27, 36, 45, 45, 54, 54, 54, 63, 63, 63, 63, 72, 72, 72, 27, 36};
        bannerSpan = 16384;
        // bannerSpan above is four times this value (16384 = 4 × 4096).
        bannerFade = 4096;
        crashThreshold = ScreenFlusher.scaled(40);
        rowHeight = ScreenFlusher.scaled(15);
        rowPadding = ScreenFlusher.scaled(10);
        // Reads rowHeight and rowPadding, so both must stay assigned above this line, because Java
        // rejects reading a blank final before its assignment. The same holds for marginGap and
        // the screen edges below.
        rowSpan = rowHeight - rowPadding;
        doubleMargin = ScreenFlusher.unit * 4;
        margin = ScreenFlusher.unit;
        // With doubleMargin at 4 × unit and margin at unit, this comes to 3 × unit.
        marginGap = doubleMargin - margin;
        iconSize = ScreenFlusher.scaled(10);
        buttonWidth = ScreenFlusher.scaled(18);
        buttonHeight = ScreenFlusher.scaled(25);
        arrowSize = ScreenFlusher.scaled(3);
        dotSize = ScreenFlusher.scaled(2);
        // Divides by twice ScreenFlusher.baseDivisor, so a zero divisor throws ArithmeticException
        // during class setup.
        centerX2 = ScreenFlusher.toFixed(ScreenFlusher.baseSize) / (ScreenFlusher.baseDivisor << 1);
        boxWidth = speedToKmh(120);
        boxHeight = speedToKmh(140);
        listWidth = speedToKmh(300);
        listHeight = speedToKmh(120);
        headerHeight = speedToKmh(240);
        cellWidth = speedToKmh(80);
        cellHeight = speedToKmh(110);
        labelWidth = speedToKmh(100);
        labelHeight = speedToKmh(100);
        themeColors = new int[][]{{10649185, 12226669, 23}, {3685657, 5330215, 24}, {5263440, 4210752, 22}};
        barHeight2 = ScreenFlusher.scaled(19);
        barWidth2 = ScreenFlusher.scaled(10);
        tickCount = ScreenFlusher.scaled(5);
        lineWidth = ScreenFlusher.scaled(1);
        // Values form runs of three that each start with 100. The other two in a run always add up
        // to 182 (99+83, 97+85, up to 87+95).
        weightsW = new int[]{100, 99, 83, 100, 97, 85, 100, 95, 87, 100, 93, 89, 100, 91, 91, 100, 89, 93, 100, 87, 95};
        final int[] speeds = new int[]{0, ScreenFlusher.fromFixed(450 * (ScreenFlusher.unit + (ScreenFlusher.fixedStep >> 2))), ScreenFlusher.fromFixed(450 * (ScreenFlusher.unit + (ScreenFlusher.fixedStep >> 3))), ScreenFlusher.fromFixed(450 * (ScreenFlusher.unit + (ScreenFlusher.fixedStep >> 4))), ScreenFlusher.fromFixed(450 * (ScreenFlusher.unit + (ScreenFlusher.fixedStep >> 4))), ScreenFlusher.fromFixed(450 * (ScreenFlusher.unit + (ScreenFlusher.fixedStep >> 5))), ScreenFlusher.fromFixed(450 * (ScreenFlusher.unit + (ScreenFlusher.fixedStep >> 6))), ScreenFlusher.fromFixed(450 * (ScreenFlusher.unit + (ScreenFlusher.fixedStep >> 6)))};
        timeoutA = toSeconds(1000);
        timeoutB = toSeconds(8000);
        screenH = 240;
        screenW = 320;
        // With the literals above, screenRight is 320, bannerEnd is 240 and centerX is 120, which
        // is half of screenH.
        screenRight = 0 + screenW;
        bannerEnd = 0 + screenH;
        centerX = 0 + screenH / 2;
        ranges = new int[]{toSeconds(400), toSeconds(300), toSeconds(200)};
        isDead = false;
        palette = new int[]{16777215, 13434879, 10092543};
        accentPalette = new int[]{13619151, 9408399, 12566463};
        difficulty2 = 1;
        // This is unit plus half of unit, about 1.5 × unit. The shift drops the half for an odd
        // unit, so unit 5 gives 7. PULSE_RATE below uses the same formula.
        PULSE_HIGH = ScreenFlusher.unit + (ScreenFlusher.unit >> 1);
        PULSE_LOW = ScreenFlusher.unit;
        PULSE_RATE = ScreenFlusher.unit + (ScreenFlusher.unit >> 1);
        debugEnabled = false;
        // This is gridTable with 70 in front, so the two must be kept in step.
        mapOrder = new int[]{70, 72, 71, 75, 74, 73, 141};
        // Values form runs of three, and -1 shows up in the first and last slots.
        stateTable = new int[]{8, 245, 0, 0, 248, 4, 1, 249, 3, 7, 246, 1, 4, 244, 0, -1, 251, 0, -1, 250, 10, -1, 247, 10, 5, 253, -1};
        // Ten runs of (-1, x, 6) followed by one final value, 31 entries in all. bankB and bankC
        // share this layout.
        bankA = new int[]{-1, 2, 6, -1, 4, 6, -1, 0, 6, -1, 4, 6, -1, 0, 6, -1, 3, 6, -1, 3, 6, -1, 1, 6, -1, 1, 6, -1, 5, 6, 2};
        bankB = new int[]{-1, 3, 6, -1, 0, 6, -1, 2, 6, -1, 0, 6, -1, 4, 6, -1, 5, 6, -1, 2, 6, -1, 4, 6, -1, 1, 6, -1, 3, 6, 1};
        bankC = new int[]{-1, 0, 6, -1, 5, 6, -1, 1, 6, -1, 0, 6, -1, 1, 6, -1, 3, 6, -1, 2, 6, -1, 4, 6, -1, 3, 6, -1, 4, 6, 2};
        infoTable = new int[]{5, 5, 4, -1, 19, 6, 5, 7, 4, -1, 17, -1, 1, 5, 8, 0, 18, 8, 6, 2, 8, 16, 28, 11, 2, 3, 0, 1, 27, 15, 7, 1, 0, 16, 26, -1, 3, 4, 1, 2, 24, 19, 8, 6, 1, 16, 31, -1, 4, 0, 7, 3, 22, 22, 9, 5, 7, 16, 18, 23, 1, 3, 8, 4, 27, 10, 6, 1, 8, 16, 26, -1, 1, 4, 8, 5, 24, 9, 6, 6, 8, 16, 31, -1, 1, 0, 8, 6, 22, 7, 6, 5, 8, 16, 18, 8, 2, 5, 0, 7, 18, 13, 7, 2, 0, 16, 28, 16, 2, 0, 0, 8, 22, 12, 7, 6, 0, 16, 31, -1, 2, 4, 0, 9, 24, 14, 7, 5, 0, 16, 18, 13, 3, 0, 1, 10, 22, 17, 8, 5, 1, 16, 18, 18, 3, 3, 1, 11, 27, 20, 8, 2, 1, 16, 28, 21, 3, 5, 1, 12, 18, 18, 8, 1, 1, 16, 26, -1, 4, 4, 7, 13, 24, 24, 9, 2, 7, 16, 28, 26, 4, 5, 7, 14, 18, 23, 9, 1, 7, 16, 26, -1, 4, 3, 7, 15, 27, 25, 9, 6, 7, 16, 31, -1};
        codeTable = new int[]{174, 185, 175, 186, 176, 187, 177, 188};
        levelTable = new int[]{0, 4, 0, -1, 20, 7, 16, 20, 0, 4, 1, 5, 6, 8, 9, -1, 12, 1, 2, 4, -1, 30, 14, 17, 18, 15, 20, 19, 9, -1, -1, -1, -1, 11, 2, 2, -1, 7, 50, 17, -1, 18, 19, -1, -1, -1, -1, -1, -1, -1, 23, 3, 4, -1, 0, 80, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 21, 4, 0, 1, -1, 60, -1, -1, 0, 4, 1, 5, 6, -1, -1, -1, -1, -1, 5, 3, 8, -1, 90, 11, 25, -1, -1, -1, -1, -1, -1, -1, -1, -1, 25};
        // Values form runs of five. The last slot is either a value from 372 to 375 or -1.
        branchTable = new int[]{2, 0, 0, 2, 372, 3, 0, 0, 5, 375, 3, 0, 1, 1, -1, 3, 1, 0, 4, 374, 3, 1, 1, 6, -1, 3, 1, 3, 8, -1, 3, 2, 0, 3, 373, 3, 2, 1, 2, -1, 3, 3, 1, 7, -1, 3, 3, 3, 0, -1, 3, 4, 1, 3, -1, 3, 5, 1, 8, -1, 3, 5, 3, 1, -1, 3, 6, 1, 4, -1, 3, 7, 1, 9, -1, 3, 7, 3, 7, -1, 3, 7, 2, 22, -1};
        entryTable = new int[]{-1, 8, 24, 8, 0, 23, 0, 1, 12, 1, 7, 11, 7, -1, 17};
        idleLimit = toSeconds(2000);
        fastThreshold = speedToKmh(200);
        minBarX = ScreenFlusher.toFixed(5);
        maxBarX = ScreenFlusher.toFixed(10);
        largeGap = ScreenFlusher.toFixed(24);
        bigGap = ScreenFlusher.toFixed(32);
        barSpeedThreshold = speedToKmh(260);
        barMax = ScreenFlusher.toFixed(2);
        hasSave = true;
        soundOn = true;
        // dirsA, dirsB and dirsC hold the same five values. Only the order of the first four
        // differs, and 16 is last in each.
        dirsA = new int[]{7, 9, 13, 15, 16};
        dirsB = new int[]{15, 13, 9, 7, 16};
        dirsC = new int[]{9, 7, 15, 13, 16};
    }
}
