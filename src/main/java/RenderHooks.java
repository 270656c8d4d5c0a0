/** Called at the end of every drawString of a sprite font; nothing needs to happen there. */
public final class RenderHooks {
    static void afterText() {
    }
}
