/** The horizon line of the race view: the screen y of the vanishing point on the 240x320 screen. */
final class FrameClock {
    static final int horizonLineY = 100;
}
