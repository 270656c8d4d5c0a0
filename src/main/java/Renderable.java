/*
 * Constants of the game that the game class reads unqualified or as Renderable.x.
 */
public interface Renderable {
    // The screen width, used as a text wrap width.
    int SCREEN_WIDTH = 240;
    // The y of the blinking title prompt (drawn bottom-centred), above the soft-key strip.
    int promptY = 280;
    // The bar is drawn full on a segment boundary from this fixed-point value on (one segment).
    int barThreshold = 10 << 12;
}
