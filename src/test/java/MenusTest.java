import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The front-end screens as a user runs them, headless: boot to the main menu, the menu's footer hints, options with
 * reset and erase, help, credits, the main-menu cheat, and exit with the last screen and its link. One game per
 * class: the methods run in name order and the last one ends the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest extends HeadlessGame {
    @BeforeClass
    public static void startGame() {
        start();
    }



    static void mainMenu() throws InterruptedException {
        int s = FontBank.currentScreen;
        if (s == 1 || s == 3 || s == 5 || s == 12 || s == 13)
            boot(SOFT_LEFT);
        reach(16, SOFT_RIGHT);
    }

    // Moves the main menu cursor onto the item of this type and selects it.
    static void menuItem(int type, int screen) throws InterruptedException {
        for (int i = 0; i < 8 && (FontBank.itemTypes[FontBank.selectedIndex] & 0xFFFFFFF) != type; i++)
            press(DOWN);
        assertEquals(type, FontBank.itemTypes[FontBank.selectedIndex] & 0xFFFFFFF);
        press(Canvas.KEY_NUM5);
        reach(screen, 0);
    }

    // A yes/no dialog takes keys once its opening bars have closed in.
    static void dialogOpen() throws InterruptedException {
        for (int i = 0; i < 40 && (FontBank.bannerHeights == null || FontBank.bannerHeights[2] < 156); i++)
            Thread.sleep(50);
        assertEquals(156, FontBank.bannerHeights[2]);
    }

    // Moves an option or dialog cursor onto the item with this id.
    static void option(int id) throws InterruptedException {
        for (int i = 0; i < 6 && (FontBank.menuItems[FontBank.menuCursor] & 0xFFFFFFF) != id; i++)
            press(DOWN);
        assertEquals(id, FontBank.menuItems[FontBank.menuCursor] & 0xFFFFFFF);
    }

    @Test
    public void j01_bootSplashSoundChoiceLoadingTitleReachMainMenu() throws Exception {
        reach(3, 0);
        reach(5, SOFT_LEFT); // left soft at the sound prompt: music on
        assertTrue(FontBank.soundEnabled);
        reach(12, 0);
        assertNotNull(FontBank.fonts[2]); // the splash loaded the font once the prompt was answered
        reach(13, Canvas.KEY_NUM5);
        assertTrue(FontBank.soundFlag); // the choice applied
        reach(16, Canvas.KEY_NUM5);
    }

    @Test
    public void j02_mainMenuFooterHintFollowsCursor() throws Exception {
        mainMenu();
        String first = FontBank.tickerText;
        assertNotNull(first);
        int at = FontBank.tickerPosition;
        Thread.sleep(300);
        assertTrue(FontBank.tickerPosition != at); // the hint scrolls
        press(DOWN);
        assertNotNull(FontBank.tickerText);
        assertNotEquals(first, FontBank.tickerText);
        press(UP);
        assertEquals(first, FontBank.tickerText);
    }

    @Test
    public void j03_optionsToggleAndPersistAcrossRestart() throws Exception {
        mainMenu();
        boolean sound = FontBank.soundFlag, metric = FontBank.metric;
        menuItem(46, 22);
        option(15);
        press(Canvas.KEY_NUM5);
        option(16);
        press(Canvas.KEY_NUM5);
        assertEquals(!sound, FontBank.soundFlag);
        assertEquals(!metric, FontBank.metric);
        press(SOFT_RIGHT);
        reach(16, 0); // leaving saves
        // A restart: memory holds another value, then startup reads the store (sound is asked again at the prompt).
        FontBank.metric = metric;
        restart(SOFT_LEFT);
        assertEquals(!metric, FontBank.metric);
    }

    @Test
    public void j04_resetRecordsConfirmed() throws Exception {
        mainMenu();
        FontBank.unlockedCars = -1; // every quick-race car and track open
        FontBank.unlockedTracks = -1;
        menuItem(46, 22);
        option(18);
        press(Canvas.KEY_NUM5);
        reach(6, 0);
        dialogOpen();
        option(6);
        press(Canvas.KEY_NUM5);
        reach(22, 0);
        // Only the first car and track stay open.
        assertEquals(1 << FontBank.entryTable[2], FontBank.unlockedCars);
        assertEquals(1 << FontBank.entryTable[1], FontBank.unlockedTracks);
        press(SOFT_RIGHT);
        reach(16, 0);
    }

    @Test
    public void j05_eraseCareerConfirmed() throws Exception {
        mainMenu();
        FontBank.stage = 2;
        FontBank.money = 1234;
        FontBank.unlockedCars = 5;
        menuItem(46, 22);
        option(17);
        press(Canvas.KEY_NUM5);
        reach(7, 0);
        dialogOpen();
        press(SOFT_RIGHT); // back keeps everything
        reach(22, 0);
        assertEquals(2, FontBank.stage);
        option(17);
        press(Canvas.KEY_NUM5);
        reach(7, 0);
        dialogOpen();
        option(6);
        press(Canvas.KEY_NUM5);
        reach(22, 0);
        assertEquals(0, FontBank.stage);
        assertEquals(0, FontBank.money);
        int cars = FontBank.unlockedCars, tracks = FontBank.unlockedTracks;
        assertEquals(5 | 1 << FontBank.entryTable[2], cars); // the quick race keeps its unlocks
        press(SOFT_RIGHT);
        reach(16, 0);
        // After a restart the career is still gone and the quick race's unlocks are still there.
        FontBank.stage = 3;
        restart(SOFT_LEFT);
        assertEquals(0, FontBank.stage);
        assertEquals(0, FontBank.money);
        assertEquals(cars, FontBank.unlockedCars);
        assertEquals(tracks, FontBank.unlockedTracks);
    }

    @Test
    public void j06_helpPagesWrap() throws Exception {
        mainMenu();
        menuItem(22, 23);
        assertEquals(0, FontBank.helpPageIndex);
        press(RIGHT);
        assertEquals(1, FontBank.helpPageIndex);
        press(LEFT);
        press(LEFT);
        assertEquals(FontBank.helpPageTexts.length / 2 - 1, FontBank.helpPageIndex);
        press(SOFT_RIGHT);
        reach(16, 0);
    }

    @Test
    public void j07_creditsScroll() throws Exception {
        mainMenu();
        menuItem(347, 38);
        Thread.sleep(500);
        int y = FontBank.creditsY;
        assertTrue(y < 297);
        ScreenFlusher.pressKey(DOWN);
        Thread.sleep(500);
        ScreenFlusher.releaseKey(DOWN);
        assertTrue(FontBank.creditsY < y - 10); // down scrolls faster
        press(SOFT_RIGHT);
        reach(16, 0);
    }

    @Test
    public void j08_mainMenuCheatToggles() throws Exception {
        mainMenu();
        int[] keys = { Canvas.KEY_NUM1, Canvas.KEY_NUM3, Canvas.KEY_NUM7, Canvas.KEY_NUM9, Canvas.KEY_STAR };
        for (int k : keys)
            press(k);
        assertTrue(FontBank.cheatEnabled);
        assertEquals(10000000, FontBank.money);
        assertEquals(-1, FontBank.unlockedCars);
        assertEquals(100, FontBank.reputation);
        for (int k : keys)
            press(k);
        assertFalse(FontBank.cheatEnabled);
        assertEquals(16, FontBank.currentScreen);
    }

    @Test
    public void j09_exitConfirmLastScreenMoreGamesLink() throws Exception {
        mainMenu();
        menuItem(56, 9);
        dialogOpen();
        press(SOFT_RIGHT); // no
        reach(16, 0);
        menuItem(56, 9);
        dialogOpen();
        option(6);
        press(Canvas.KEY_NUM5);
        reach(49, 0);
        assertNotNull(FontBank.pendingUrl);
        press(SOFT_LEFT);
        reach(48, 0);
        Thread.sleep(300);
        assertNull(FontBank.pendingUrl); // opened (the emulator refuses it) and the game ended
    }
}
