import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A career as a player runs it, headless, sound off: the new driver form and its first race, then the hub
 * (19) and what it opens: events to a match (33, 37), the duel outcomes (45, 46), a restart, an award after
 * a stage (30), and the championship (34, 11), calendar (31), drivers (36) and shop (32), which the main
 * menu's cheat opens; last, the career erased in the options, then a quick race and a new career in the same
 * game. The methods run in name order on one game; each but the first starts in the hub.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest extends HeadlessGame {

    @BeforeClass
    public static void startGame() throws InterruptedException {
        start();
        boot(SOFT_RIGHT);
    }

    // Closes the hint a screen shows on its first visit.
    static void closeHint() throws InterruptedException {
        Thread.sleep(800);
        for (int i = 0; i < 10 && FontBank.panelMode != 0; i++)
            press(SELECT);
        Thread.sleep(500);
    }

    // Moves the hub cursor to entry index (0 events, 1 calendar, 2 shop, 3 championship, 4 drivers, 5 tracks).
    static void hubEntry(int index) throws InterruptedException {
        for (int i = 0; i < 20 && FontBank.panelMode != 0; i++)
            Thread.sleep(100);
        Thread.sleep(800);
        for (int i = 0; i < 6 && FontBank.selectedIndex > index; i++) press(LEFT);
        for (int i = 0; i < 6 && FontBank.selectedIndex < index; i++) press(RIGHT);
        assertEquals(index, FontBank.selectedIndex);
    }

    // From the hub: the first open event, confirmed, then the track select to the loading of its match.
    static void eventToMatch() throws InterruptedException {
        hubEntry(0);
        press(SELECT);
        reach(33, 0);
        Thread.sleep(1000);
        press(SELECT);
        assertEquals(2, FontBank.detailData[FontBank.detailIndex * 5]); // stamped done
        reach(37, 0);
        Thread.sleep(1000);
        press(SELECT);
        reach(12, 0);
    }

    // From the main menu to the hub.
    static void toHub() throws InterruptedException {
        reach(16, SELECT);
        Thread.sleep(500);
        for (int i = 0; i < 8 && FontBank.selectedIndex > 1; i++) press(UP);
        for (int i = 0; i < 8 && FontBank.selectedIndex < 1; i++) press(DOWN);
        press(SELECT);
        reach(19, 0);
    }

    // Moves a menu's cursor onto the item with this text id.
    static void menuItem(int id) throws InterruptedException {
        for (int i = 0; i < 6 && (FontBank.menuItems[FontBank.menuCursor] & 0xFFFFFFF) != id; i++)
            press(DOWN);
        assertEquals(id, FontBank.menuItems[FontBank.menuCursor] & 0xFFFFFFF);
    }

    // From a race: the pause menu's quit, confirmed, on the way to the main menu.
    static void quitRace() throws InterruptedException {
        Thread.sleep(1000);
        press(SOFT_LEFT);
        reach(24, 0);
        Thread.sleep(800);
        keys(DOWN, DOWN, DOWN, SELECT); // quit
        reach(10, 0);
        Thread.sleep(800);
        keys(DOWN, SELECT);
    }

    static void pauseCheatWin() throws InterruptedException {
        Thread.sleep(1000);
        press(SOFT_LEFT);
        reach(24, 0);
        Thread.sleep(800);
        keys(PAUSE_CHEAT_WIN);
        assertTrue(FontBank.playerWon);
        press(SELECT);
    }

    static int firstRaceAchievements;

    // From the main menu with no career: the new driver form, its first race, on to the hub.
    static void newProfile() throws InterruptedException {
        for (int i = 0; i < 8 && FontBank.selectedIndex > 1; i++) press(UP);
        for (int i = 0; i < 8 && FontBank.selectedIndex < 1; i++) press(DOWN);
        press(SELECT);
        reach(35, 0);
        Thread.sleep(500);
        keys(RIGHT, RIGHT); // picture
        assertEquals(2, FontBank.selectorIndex);
        keys(DOWN, Canvas.KEY_STAR, Canvas.KEY_NUM2, Canvas.KEY_STAR); // name: "A"
        assertEquals("A", FontBank.profileName);
        keys(DOWN, Canvas.KEY_STAR); // flag grid
        Thread.sleep(800);
        keys(RIGHT, Canvas.KEY_STAR);
        assertEquals(1, FontBank.profileVariant);
        keys(DOWN, Canvas.KEY_STAR, Canvas.KEY_NUM3, Canvas.KEY_NUM0, Canvas.KEY_STAR); // age 30
        assertEquals(30, FontBank.profileColour);
        press(SELECT);
        reach(8, 0);
        Thread.sleep(1500);
        keys(DOWN, SELECT); // Yes
        reach(18, 0);
        assertEquals(1, FontBank.stage);
        assertEquals("A", FontBank.playerName);
        Thread.sleep(500);
        keys(SELECT, SELECT); // skip the intro, then go on
        reach(43, SELECT); // the first race's prompt, after loading
        Thread.sleep(800);
        press(SOFT_LEFT);
        reach(41, 0);
        assertEquals(0, FontBank.money);
        assertEquals(0, FontBank.reputation);
        assertEquals(1 << 17, FontBank.unlockedItems); // the starting car alone
        assertEquals(1 << 0 | 1 << 5, FontBank.unlockedLevels);
        driveToTheFinish();
        reach(27, SELECT);
        reach(19, SELECT);
    }

    @Test
    public void a_newProfileAndItsFirstRaceOpenTheHub() throws InterruptedException {
        assertEquals(0, FontBank.stage); // a fresh record store: no career yet
        newProfile();
        firstRaceAchievements = FontBank.achievements;
        assertEquals(2, FontBank.stage);
        assertTrue(FontBank.money > 0);
        assertNotNull(FontBank.menuEntries); // the hub's lists are built again after the race
        assertFalse((FontBank.unlockedItems & 2) != 0); // the events icon owns no car
    }

    @Test
    public void b_eventStartsItsMatchAsItsTypeAndALostDuelOffersTheRetry() throws InterruptedException {
        closeHint(); // the hub's first visit
        eventToMatch();
        assertEquals(1, FontBank.stageMode); // the match type comes from the match table
        assertEquals(450, FontBank.cameraDistance); // the camera keeps its distance
        reach(44, SELECT);
        reach(41, SELECT);
        driveToTheFinish(); // racing past the checkpoints collects none: the mission is lost
        reach(45, 0);
        assertFalse(FontBank.playerWon);
        reach(46, SELECT);
        Thread.sleep(1000);
        menuItem(17); // not again: the results
        press(SELECT);
        reach(27, SELECT);
        reach(19, SELECT);
    }

    @Test
    public void c_wonDuelGoesToTheRematch() throws InterruptedException {
        eventToMatch();
        reach(41, SELECT);
        pauseCheatWin();
        reach(45, 0);
        assertTrue(FontBank.playerWon);
        reach(44, SELECT); // through the loading of the rematch
        reach(41, SELECT);
        quitRace();
        toHub();
    }

    @Test
    public void f_championshipAfterARaceTakesFourEventsAndGoesToTrackSelect() throws InterruptedException {
        hubEntry(3);
        press(SELECT);
        reach(34, 0);
        Thread.sleep(1000);
        for (int i = 0; i < 4 && FontBank.currentScreen == 34; i++) {
            press(SELECT);
            if (i < 3) { press(RIGHT); Thread.sleep(400); }
        }
        reach(11, 0);
        Thread.sleep(1500);
        keys(DOWN, SELECT); // Yes
        reach(37, 0);
        Thread.sleep(1000);
        int before = FontBank.selectorIndex;
        press(RIGHT);
        Thread.sleep(500);
        assertEquals(before + 1, FontBank.selectorIndex);
        press(SOFT_RIGHT);
        reach(34, 0);
        Thread.sleep(800);
        press(SOFT_RIGHT);
        reach(19, 0);
    }

    @Test
    public void g_calendarDriversAndShopBuyAndSell() throws InterruptedException {
        hubEntry(1);
        press(SELECT);
        reach(31, 0);
        closeHint();
        int day = FontBank.selectedIndex; // the current day, in a grid five days wide
        press(day % 5 < 4 ? RIGHT : LEFT);
        assertNotEquals(day, FontBank.selectedIndex);
        press(SOFT_RIGHT);
        reach(19, 0);
        hubEntry(4);
        press(SELECT);
        reach(36, 0);
        Thread.sleep(800);
        keys(DOWN, DOWN, SOFT_RIGHT);
        reach(19, 0);
        hubEntry(2);
        press(SELECT);
        reach(32, 0);
        Thread.sleep(1000);
        int money = FontBank.money;
        keys(RIGHT, SELECT, SELECT); // the owned view (the cheat owns every car), a car, confirm: sold
        Thread.sleep(1500);
        assertTrue(FontBank.money > money);
        money = FontBank.money;
        keys(SELECT, LEFT); // back to the store, which now holds it
        int price = FontBank.productTable[FontBank.shopProducts[0] + 15];
        press(SELECT); // details
        assertEquals(ScreenFlusher.getText(FontBank.productTable[FontBank.shopProducts[0] + 1]), FontBank.descriptionText);
        keys(SELECT, SELECT); // confirm, bought
        Thread.sleep(1500);
        assertEquals(money - price, FontBank.money);
        press(SELECT);
        press(SOFT_RIGHT);
        reach(19, 0);
    }

    @Test
    public void e_wonChallengeOfALaterStageGivesItsAward() throws InterruptedException {
        press(SOFT_RIGHT);
        reach(16, 0);
        Thread.sleep(500);
        keys(Canvas.KEY_NUM1, Canvas.KEY_NUM3, Canvas.KEY_NUM7, Canvas.KEY_NUM9, Canvas.KEY_STAR); // reputation 100
        toHub();
        hubEntry(0);
        // The hub's cheats: the stage to 4, then the current event won, so the next is a challenge.
        keys(Canvas.KEY_NUM3, Canvas.KEY_NUM1, Canvas.KEY_NUM9, Canvas.KEY_NUM7, Canvas.KEY_STAR, Canvas.KEY_NUM7);
        assertEquals(4, FontBank.stage);
        keys(Canvas.KEY_NUM3, Canvas.KEY_NUM1, Canvas.KEY_NUM9, Canvas.KEY_NUM7, Canvas.KEY_STAR, Canvas.KEY_NUM1);
        assertEquals(1, FontBank.challengeState);
        eventToMatch();
        reach(41, SELECT);
        int challenger = FontBank.challengerId;
        FontBank.unlockedItems &= ~(1 << 22); // the cheat owns every challenger's car, not yet the bonus car
        pauseCheatWin();
        reach(27, SELECT);
        reach(30, SELECT);
        assertEquals(challenger, FontBank.awardFrame); // that challenger's award
        assertTrue((FontBank.unlockedItems & 1 << 22) != 0); // and the bonus car for beating them all
        reach(19, SELECT);
    }

    @Test
    public void d_restartKeepsTheCareerAndTheHubHintSeen() throws Exception {
        press(SOFT_RIGHT);
        reach(16, 0);
        int money = FontBank.money;
        FontBank.money = 0;
        FontBank.achievements = 0;
        restart(SOFT_RIGHT);
        assertEquals(money, FontBank.money);
        toHub();
        Thread.sleep(1500);
        assertEquals(0, FontBank.panelMode);
    }

    @Test
    public void z_erasedCareerLeavesTheQuickRaceOpenAndANewCareerStartsAfresh() throws InterruptedException {
        press(SOFT_RIGHT);
        reach(16, 0);
        Thread.sleep(500);
        FontBank.unlockedCars = 0; // nothing open: the erase opens the first car and track again
        FontBank.unlockedTracks = 0;
        MenusTest.menuItem(46, 22);
        MenusTest.option(17);
        press(SELECT);
        reach(7, 0);
        MenusTest.dialogOpen();
        MenusTest.option(6);
        press(SELECT);
        reach(22, 0);
        press(SOFT_RIGHT);
        reach(16, 0);
        Thread.sleep(500);
        for (int i = 0; i < 8 && FontBank.selectedIndex > 0; i++) press(UP);
        QuickRaceTest.startQuickRace(); // its first car and track
        quitRace();
        reach(16, SELECT);
        Thread.sleep(500);
        newProfile(); // starts as a career after a fresh start does
        assertEquals(firstRaceAchievements, FontBank.achievements);
        for (int i = 0; i < 40 && FontBank.panelMode == 0; i++)
            Thread.sleep(100);
        assertNotEquals(0, FontBank.panelMode); // the hub's first-visit hint
    }
}
