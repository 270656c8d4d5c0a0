import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/** The game as MicroEmulator starts it, headless, and a player's keys: the base of the tests that play it. */
abstract class HeadlessGame {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int SELECT = Canvas.KEY_NUM5;
    // The pause cheat: its code (keypad 3, 1, 9, 7, *), then keypad 1 for first place.
    static final int[] PAUSE_CHEAT_WIN = { Canvas.KEY_NUM3, Canvas.KEY_NUM1, Canvas.KEY_NUM9, Canvas.KEY_NUM7,
            Canvas.KEY_STAR, Canvas.KEY_NUM1 };

    static void start() {
        Headless.main(new String[] { "--resizableDevice", "240", "320", "--appclassloader", "system", "GameMIDlet" });
    }

    // Boots to the main menu, answering the sound prompt with the soft key given (left: on, right: off).
    static void boot(int soundKey) throws InterruptedException {
        reach(3, 0);
        Thread.sleep(2500);
        press(soundKey);
        reach(12, 0);
        reach(13, SELECT);
        reach(16, SELECT);
        Thread.sleep(500);
    }

    // Waits until the game shows screen state, pressing keyCode now and then if it is not 0.
    static void reach(int state, int keyCode) throws InterruptedException {
        for (int i = 0; i < 600 && FontBank.currentScreen != state; i++) {
            if (keyCode != 0 && i % 10 == 9)
                press(keyCode);
            Thread.sleep(50);
        }
        assertEquals(state, FontBank.currentScreen);
    }

    // A press the frame loop sees in one frame, as a user's key.
    static void press(int keyCode) throws InterruptedException {
        ScreenFlusher.pressKey(keyCode);
        Thread.sleep(150);
        ScreenFlusher.releaseKey(keyCode);
        Thread.sleep(150);
    }

    static void keys(int... codes) throws InterruptedException {
        for (int k : codes)
            press(k);
    }

    // Holds the accelerator until the race is over.
    static void driveToTheFinish() throws InterruptedException {
        ScreenFlusher.pressKey(UP);
        for (int i = 0; i < 1800 && !FontBank.raceOver; i++)
            Thread.sleep(50);
        ScreenFlusher.releaseKey(UP);
        assertEquals(true, FontBank.raceOver);
    }

    // A new start of the game: its state machine goes back to the boot screen, whose startup reads the
    // record store, and on to the main menu.
    static void restart(int soundKey) throws Exception {
        Method m = FontBank.class.getDeclaredMethod("setPendingIndex", int.class);
        m.setAccessible(true);
        m.invoke(null, 1);
        Thread.sleep(1000);
        // The splash asks for the sound again.
        for (int i = 0; i < 200 && FontBank.currentScreen != 16; i++) {
            if (FontBank.currentScreen == 3 || FontBank.currentScreen == 12 || FontBank.currentScreen == 13)
                press(FontBank.currentScreen == 3 ? soundKey : SELECT);
            Thread.sleep(300);
        }
        reach(16, 0);
    }
}
