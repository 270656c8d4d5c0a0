/** Flags the sprite code tests before it works; neither is ever set, so the sprite code always works. */
public final class Guard {
    static boolean primary() {
        return false;
    }

    static boolean secondary() {
        return false;
    }
}
