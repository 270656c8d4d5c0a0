import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The quick race as a user runs it, headless, sound off: mode (20), track (21), loading (12), pre-race card
 * (39), countdown (40), the race (41) with its speed trap photo (14) driven to the finish, results (27),
 * unlocks (28), post-race menu (29); in a race the pause menu (24) with its options (25), help (26) and
 * quit (10), and the pause cheat, whose win unlocks what the record store keeps.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuickRaceTest extends HeadlessGame {

    @BeforeClass
    public static void startGame() throws InterruptedException {
        start();
        boot(SOFT_RIGHT);
    }

    static void press(int keyCode) throws InterruptedException {
        ScreenFlusher.pressKey(keyCode);
        Thread.sleep(150);
        ScreenFlusher.releaseKey(keyCode);
        Thread.sleep(250);
    }

    // Main menu -> quick race -> first mode -> first track, all with keypad 5 -> loading -> pre-race card
    // -> countdown -> race.
    static void startQuickRace() throws InterruptedException {
        reach(16, SELECT);
        Thread.sleep(500);
        press(SELECT);
        reach(20, 0);
        Thread.sleep(1200);
        press(SELECT);
        reach(21, 0);
        Thread.sleep(1200);
        press(SELECT);
        reach(12, 0);
        reach(39, SELECT);
        reach(41, 0);
    }

    @Test
    public void a_quickRaceIsDrivenToTheFinishAndKeptInTheRecordStore() throws Exception {
        startQuickRace();
        Thread.sleep(1500);
        assertEquals(0, FontBank.player.speed); // no key held: the car stays on the grid
        ScreenFlusher.pressKey(UP);
        Thread.sleep(3000);
        int speed = FontBank.player.speed;
        assertTrue(speed > 0);
        int z = FontBank.player.worldZ;
        ScreenFlusher.pressKey(LEFT);
        Thread.sleep(500);
        ScreenFlusher.releaseKey(LEFT);
        assertTrue(FontBank.player.worldZ < z);
        ScreenFlusher.releaseKey(UP);
        Thread.sleep(1000);
        assertTrue(FontBank.player.speed < speed); // keys up: the car slows
        // On to the finish: the speed trap takes its photo, and the rivals' pace follows the race phase.
        ScreenFlusher.pressKey(UP);
        boolean photo = false, marked = false;
        for (int i = 0; i < 1800 && !FontBank.raceOver; i++) {
            photo |= FontBank.snapshotTimer > 0;
            for (int c = 0; c < FontBank.carList.length; c++)
                marked |= FontBank.carList[c].state == 2 || FontBank.carList[c].state == 3;
            Thread.sleep(50);
        }
        ScreenFlusher.releaseKey(UP);
        assertTrue(photo);
        assertTrue(marked);
        assertTrue(FontBank.player.lap > FontBank.lapTotal);
        reach(27, SELECT);
        reach(29, SELECT);
        Thread.sleep(1000);
        press(SELECT); // race again
        reach(12, 0);
        reach(39, SELECT);
        reach(41, 0);
    }

    @Test
    public void b_pauseShowsOptionsAndHelpAndQuitsToTheMainMenu() throws InterruptedException {
        if (FontBank.currentScreen != 41)
            startQuickRace();
        Thread.sleep(1000);
        press(SOFT_LEFT);
        reach(24, 0);
        Thread.sleep(800);
        press(DOWN);
        press(SELECT);
        reach(25, 0);
        Thread.sleep(800);
        press(SOFT_RIGHT);
        reach(24, 0);
        Thread.sleep(800);
        keys(DOWN, DOWN, SELECT);
        reach(26, 0);
        Thread.sleep(800);
        press(SOFT_RIGHT);
        reach(24, 0);
        Thread.sleep(800);
        keys(DOWN, DOWN, DOWN, SELECT);
        reach(10, 0);
        Thread.sleep(800);
        keys(DOWN, SELECT);
        reach(16, SELECT);
    }

    @Test
    public void c_pauseCheatEndsTheRaceInFirstPlaceAndItsUnlocksAreKept() throws Exception {
        startQuickRace();
        Thread.sleep(1000);
        press(SOFT_LEFT);
        reach(24, 0);
        int cars = FontBank.unlockedCars, tracks = FontBank.unlockedTracks;
        Thread.sleep(800);
        keys(PAUSE_CHEAT_WIN);
        assertTrue(FontBank.raceOver);
        press(SELECT);
        reach(41, 0);
        Thread.sleep(1500); // the finish banner
        assertEquals(0, FontBank.player.rank);
        reach(27, SELECT);
        assertTrue(FontBank.playerWon);
        assertEquals(0, FontBank.playerRank);
        reach(28, SELECT); // the first place opens the next car and track
        reach(29, SELECT);
        for (int i = 0; i < 40 && (FontBank.bannerHeights == null || FontBank.bannerHeights[2] < 156); i++)
            Thread.sleep(50);
        for (int i = 0; i < 4 && (FontBank.menuItems[FontBank.menuCursor] & 0xFFFFFFF) != 270; i++)
            press(DOWN);
        press(SELECT); // main menu
        reach(16, SELECT);
        // What the race unlocked is in the record store, and a new start reads it back.
        assertTrue(FontBank.unlockedCars != cars || FontBank.unlockedTracks != tracks);
        cars = FontBank.unlockedCars;
        tracks = FontBank.unlockedTracks;
        FontBank.unlockedCars = 0;
        FontBank.unlockedTracks = 0;
        restart(SOFT_RIGHT);
        assertEquals(cars, FontBank.unlockedCars);
        assertEquals(tracks, FontBank.unlockedTracks);
    }
}
