import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Draws the characters above 255, which the sprite fonts have no glyphs for, in the device font. */
public final class WideFont {
    private final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /** Draws c with its top left at x, y in the colour already set. */
    void drawChar(Graphics g, char c, int x, int y) {
        g.setFont(font);
        g.drawChar(c, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
