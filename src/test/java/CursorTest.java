/*
 * Both tests drive Cursor over one sprite that PngSpriteFont loads once, after the emulator
 * starts; each test builds its own Cursor, so their timing does not mix.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Cursor steps an animation of a sprite by the durations of its steps. */
public class CursorTest {
    // A sprite with one 8x8 frame and one animation of two steps lasting 100 and 50 ms.
    static final byte[] SPRITE = {
            0, 0, 0, 0, 0, 0,
            1, 0, 0, 8, 8,
            1, 0, 0, 0, 0, 0, 0, 0,
            1, 0, 1, 0, 0, 0,
            2, 0, 0, 100, 0, 0, 0, 0, 50, 0, 0, 0,
            1, 0, 2, 0, 0, 0 };

    static PngSpriteFont sprite;

    @BeforeClass
    public static void setUp() {
        // The emulator starts before the sprite is built or loaded.
        Emulator.start();
        sprite = new PngSpriteFont();
        sprite.load(SPRITE, 0);
    }

    @Test
    public void loopingAnimationStepsByDurationAndWraps() {
        Cursor cursor = new Cursor(sprite, 0, 0);
        cursor.setAnimation(0, -1);
        cursor.update(99);
        assertEquals(0, cursor.frame);
        cursor.update(1);
        assertEquals(1, cursor.frame);
        // 50 ends step two and wraps, 100 ends step one, and 20 more lands inside step two.
        cursor.update(50 + 100 + 20);
        assertEquals(1, cursor.frame);
        assertFalse(cursor.isDone());
    }

    @Test
    public void playOnceAnimationEndsDoneOnItsLastStep() {
        Cursor cursor = new Cursor(sprite, 0, 0);
        // The steps total 150 ms, so 149 leaves it running and 1 more ends it.
        cursor.setAnimation(0, 1);
        cursor.update(149);
        assertFalse(cursor.isDone());
        cursor.update(1);
        assertTrue(cursor.isDone());
        assertEquals(1, cursor.frame);
        // A finished play-once animation holds its last frame however much time passes.
        cursor.update(500);
        assertEquals(1, cursor.frame);
        // Setting the animation again restarts it at frame 0 and clears the done state.
        cursor.setAnimation(0, 1);
        assertTrue(!cursor.isDone() && cursor.frame == 0);
    }
}
