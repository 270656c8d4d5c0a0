import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sprites and fonts of the packs "/4", "/7" and "/10" (src/data/make_data.py) load through
 * PngSpriteFont, and the indexes the game reaches into them stay in range.
 */
public class DataSpriteTest {
    private static Graphics g;

    @BeforeClass
    public static void setUp() {
        Emulator.start();
        g = Image.createImage(240, 320).getGraphics();
        // drawString tells the fonts apart by FontBank's font array, which start-up makes.
        FontBank.fonts = new PngSpriteFont[8];
    }

    private static PngSpriteFont load(String pack, int id) {
        ScreenFlusher.openPack(pack);
        PngSpriteFont sprite = new PngSpriteFont();
        sprite.load(ScreenFlusher.loadResource(id), 0);
        return sprite;
    }

    @Test
    public void everySpriteHasPalettesGlyphsAndAnimationsToSpare() {
        for (int id = 0; id < 154; id++) {
            PngSpriteFont sprite = load("/7", id);
            assertEquals(16, sprite.paletteCount);
            for (int p = 0; p < 16; p++)
                sprite.cacheImages(p, 0, -1, -1);
            sprite.releasePixelData();
            assertEquals(1, sprite.getPartCount(127));
            assertEquals(1, sprite.getAnimFrameCount(15));
            assertTrue(sprite.getFrameBoundsWidth(0) > 0); // the background layers' wrap width
            sprite.setPalette(15);
            sprite.drawGlyph(g, 127, 10, 10, 0);
            sprite.drawAnimFrame(g, 0, 15, 10, 10, 0); // a step index run past the animation
            // A transparency other than 255 keeps the one colour transparent (createSprite).
            assertEquals(0xF800F8, ((int[]) sprite.getPalette(0))[0]);
        }
        for (int id = 0; id < 123; id++) {
            PngSpriteFont sprite = load("/10", id);
            sprite.cacheImages(0, 0, -1, -1);
            assertNotNull(sprite.getImage(0, 0));
        }
    }

    @Test
    public void fontsMapEveryCharacterAndMeasureText() {
        for (int f = 0; f < 4; f++) {
            PngSpriteFont font = load("/4", f);
            font.setGlyphMap((short[]) ScreenFlusher.readObject(4 + f));
            font.cacheImages(0, 0, -1, -1);
            assertEquals(10, font.lineHeight);
            assertEquals('Z', font.mapChar('Z'));
            assertEquals(255, font.mapChar(255));
            font.measureText("70 %s0 ABC");
            assertTrue(PngSpriteFont.getTextWidth() > 0);
            font.drawString(g, "289 \\2x\\0", 0, 0, 20);
            assertTrue(font.wrapText("1 2 3 4 5 6 7 8 9 10 11 12 13 14 15 16 17 18 19 20 21 22 23 24 25", 60)[0] > 1);
        }
    }
}
