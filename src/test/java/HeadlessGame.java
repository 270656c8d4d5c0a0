import static org.junit.Assert.assertEquals;

import org.microemu.app.Headless;

/** The game as MicroEmulator starts it, headless, and a player's keys: the base of the tests that play it. */
abstract class HeadlessGame {
    static void start() {
        Headless.main(new String[] { "--resizableDevice", "240", "320", "--appclassloader", "system", "GameMIDlet" });
    }

    // Waits until the game shows screen state, pressing keyCode now and then if it is not 0.
    static void reach(int state, int keyCode) throws InterruptedException {
        for (int i = 0; i < 600 && FontBank.menuIndex != state; i++) {
            if (keyCode != 0 && i % 10 == 9)
                press(keyCode);
            Thread.sleep(50);
        }
        assertEquals(state, FontBank.menuIndex);
    }

    // A press the frame loop sees in one frame, as a user's key.
    static void press(int keyCode) throws InterruptedException {
        ScreenFlusher.pressKey(keyCode);
        Thread.sleep(150);
        ScreenFlusher.releaseKey(keyCode);
        Thread.sleep(150);
    }
}
