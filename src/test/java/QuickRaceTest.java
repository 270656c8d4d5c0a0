import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The quick race as a user runs it, headless: mode (20), track (21), loading (12), pre-race card (39),
 * countdown (40), the race (41) driven to the finish, results (27), unlocks (28), post-race menu (29);
 * and in a race the pause menu (24) with its options (25), help (26) and quit (10).
 * Sound is turned off at the splash: with no audio line a started clip never ends in the emulator.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuickRaceTest extends HeadlessGame {
    static final int UP = -1, DOWN = -2, LEFT = -3, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    @BeforeClass
    public static void startGame() {
        start();
    }

    static void press(int keyCode) throws InterruptedException {
        ScreenFlusher.pressKey(keyCode);
        Thread.sleep(150);
        ScreenFlusher.releaseKey(keyCode);
        Thread.sleep(250);
    }

    // Waits at most `seconds` for the screen state.
    static void waitFor(int state, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 20 && FontBank.menuIndex != state; i++) {
            Thread.sleep(50);
        }
        assertEquals(state, FontBank.menuIndex);
    }

    // Boot with the sound off, then main menu -> quick race -> first mode -> first track -> loading
    // -> pre-race card -> countdown -> race.
    static void startQuickRace() throws InterruptedException {
        if (FontBank.menuIndex != 16) {
            waitFor(3, 30);
            Thread.sleep(2500);
            press(SOFT_RIGHT);
            waitFor(12, 20);
            Thread.sleep(3000);
            press(Canvas.KEY_NUM5);
            waitFor(13, 20);
            press(Canvas.KEY_NUM5);
            waitFor(16, 20);
            Thread.sleep(500);
        }
        press(Canvas.KEY_NUM5);
        waitFor(20, 10);
        Thread.sleep(1200);
        press(Canvas.KEY_NUM5);
        waitFor(21, 10);
        Thread.sleep(1200);
        press(Canvas.KEY_NUM5);
        waitFor(12, 10);
        Thread.sleep(8000);
        press(Canvas.KEY_NUM5);
        waitFor(39, 30);
        waitFor(40, 20);
        waitFor(41, 20);
    }

    @Test
    public void a_quickRaceIsDrivenToTheFinishAndShowsResultsUnlocksAndPostRaceMenu() throws InterruptedException {
        startQuickRace();
        ScreenFlusher.pressKey(UP);
        Thread.sleep(3000);
        assertTrue(FontBank.player.speed > 0);
        int z = FontBank.player.worldZ;
        ScreenFlusher.pressKey(LEFT);
        Thread.sleep(500);
        ScreenFlusher.releaseKey(LEFT);
        assertTrue(FontBank.player.worldZ < z);
        waitFor(12, 90);
        ScreenFlusher.releaseKey(UP);
        assertTrue(FontBank.player.lap > FontBank.maxLevel);
        Thread.sleep(8000);
        press(Canvas.KEY_NUM5);
        waitFor(27, 20);
        // The tally takes select to go on; the unlock screen (28, first race) too.
        boolean unlocksShown = false;
        for (int i = 0; i < 800 && FontBank.menuIndex != 29; i++) {
            unlocksShown |= FontBank.menuIndex == 28;
            if (i % 30 == 29) {
                press(Canvas.KEY_NUM5);
            }
            Thread.sleep(50);
        }
        // 28 shows only when the race unlocked something (it did for a win in the runs seen).
        System.out.println("unlock screen shown: " + unlocksShown);
        assertEquals(29, FontBank.menuIndex);
        Thread.sleep(1000);
        press(Canvas.KEY_NUM5);
        waitFor(12, 10);
    }

    @Test
    public void b_pauseShowsOptionsAndHelpAndQuitsToTheMainMenu() throws InterruptedException {
        if (FontBank.menuIndex == 29) {
            // the post-race menu: its first item races again
            Thread.sleep(1000);
            press(Canvas.KEY_NUM5);
            waitFor(12, 10);
        }
        if (FontBank.menuIndex == 41) {
            // already racing
        } else if (FontBank.menuIndex == 12) {
            // the retry of the test above
            Thread.sleep(8000);
            press(Canvas.KEY_NUM5);
            waitFor(39, 30);
            waitFor(40, 20);
            waitFor(41, 20);
        } else {
            startQuickRace();
        }
        Thread.sleep(1000);
        press(SOFT_LEFT);
        waitFor(24, 5);
        Thread.sleep(800);
        press(DOWN);
        press(Canvas.KEY_NUM5);
        waitFor(25, 5);
        Thread.sleep(800);
        press(SOFT_RIGHT);
        waitFor(24, 5);
        Thread.sleep(800);
        press(DOWN);
        press(DOWN);
        press(Canvas.KEY_NUM5);
        waitFor(26, 5);
        Thread.sleep(800);
        press(SOFT_RIGHT);
        waitFor(24, 5);
        Thread.sleep(800);
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(Canvas.KEY_NUM5);
        waitFor(10, 5);
        Thread.sleep(800);
        press(DOWN);
        press(Canvas.KEY_NUM5);
        waitFor(12, 10);
        // the loading screen waits for select once done
        for (int i = 0; i < 30 && FontBank.menuIndex != 16; i++) {
            Thread.sleep(1000);
            press(Canvas.KEY_NUM5);
        }
        assertEquals(16, FontBank.menuIndex);
    }
}
