/** The mark recorded when the race view is reset; nothing reads it back. */
final class FrameClock {
    static int tick;
}
