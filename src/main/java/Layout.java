/*
 * Screen positions and durations of the game screens. Positions are pixels on the 240x320
 * screen, durations and the blink interval fixed-point seconds, angles fixed-point degrees.
 */
final class Layout {
    // Title and body text of the info screens, centred.
    static final int titleX = 120;
    static final int bodyX = 120;
    // The race banner.
    static final int centerX = 120;
    static final int centerY = 160;
    // The race caption list: banner, or a box with an icon, and the caption text.
    static final int bannerX = 120;
    static final int boxX = 20;
    static final int boxWidth = 200;
    static final int iconX = 26;
    static final int captionX = 120;
    // The speedometer needle sweeps clockwise from lower left to lower right.
    static final int needleStart = ScreenFlusher.toFixed(135);
    static final int needleEnd = ScreenFlusher.toFixed(405);
    static final int blinkInterval = ScreenFlusher.toFixed(1) >> 2;
    // Recorded as the start mark of the race intro; nothing reads it back.
    static final int introStart = 0;
    // Rows of 14 px icons down the left edge; the lower rows end at the bottom of the screen.
    static final int topRowY = 0;
    static final int longRowY = 320 - 7 * 14;
    static final int upperRowY = 320 - 5 * 14;
    static final int middleRowY = 320 - 3 * 14;
    static final int lowerRowY = 320 - 2 * 14;
    // The white panel, 140 px high, at the bottom.
    static final int panelY = 320 - 140;
    // Race messages.
    static final int messageDuration = ScreenFlusher.toFixed(2);
    static final int penaltyDuration = ScreenFlusher.toFixed(3);
    static final int messageX = 120;
    static final int messageY = 100;
    static final int sparkX = 120;
    static final int sparkY = 70;
    // The largest area drawn through the RGB scratch buffer (PngSpriteFont.pixelBuffer).
    static final int maxPixels = 15000;
}
