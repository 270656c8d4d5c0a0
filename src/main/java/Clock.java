/** The start mark recorded when a round starts; nothing reads it back. */
final class Clock {
    static int roundStart;
}
