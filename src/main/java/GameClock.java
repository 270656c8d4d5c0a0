/** How long the lap time stays up, blinking, after a lap: fixed-point seconds of race time. */
final class GameClock {
    static final int lapTimeDuration = 3 << 12;
}
