import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The career jobs as a player runs them, headless: the new driver form and its confirm, the career
 * hub and the screens it opens. Each test starts from the main menu (16) and ends there or in the
 * hub, so they do not depend on their order. The hub is reached through the main menu's key code
 * (1, 3, 7, 9, *), which turns the whole career on; the real route needs a finished first race.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest extends HeadlessGame {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, BACK = -7;
    static final int SELECT = Canvas.KEY_NUM5;

    @BeforeClass
    public static void startGame() throws InterruptedException {
        start();
        reach(3, 0);
        Thread.sleep(5000);
        reach(5, -6);
        reach(13, SELECT);
        reach(16, SELECT);
    }



    static void keys(int... codes) throws InterruptedException {
        for (int k : codes) press(k);
    }

    // From the main menu: the unlock code, then the career item, then the hub's first hint closed.
    static void toHub() throws InterruptedException {
        if (FontBank.menuIndex == 19) return;
        reach(16, BACK);
        if (!FontBank.cheatEnabled) keys(Canvas.KEY_NUM1, Canvas.KEY_NUM3, Canvas.KEY_NUM7, Canvas.KEY_NUM9, Canvas.KEY_STAR);
        toMenuItem(1);
        press(SELECT);
        reach(19, 0);
        Thread.sleep(1500);
        if (FontBank.panelMode != 0) press(SELECT);
        Thread.sleep(800);
    }

    // Moves the main menu cursor to item index (1 = career).
    static void toMenuItem(int index) throws InterruptedException {
        Thread.sleep(500);
        while (FontBank.selectedIndex > index) press(UP);
        while (FontBank.selectedIndex < index) press(DOWN);
        assertEquals(index, FontBank.selectedIndex);
    }

    // Moves the hub cursor to entry index (0 events, 1 calendar, 2 shop, 3 championship, 4 drivers, 5 tracks).
    static void hubEntry(int index) throws InterruptedException {
        while (FontBank.selectedIndex > index) press(LEFT);
        while (FontBank.selectedIndex < index) press(RIGHT);
        assertEquals(index, FontBank.selectedIndex);
    }

    @Test
    public void careerNewProfileFormTakesNamePictureFlagAgeAndConfirmStartsTheChapterIntro() throws InterruptedException {
        assertEquals(0, FontBank.stage);                     // a fresh record store: no career yet
        reach(16, BACK);
        toMenuItem(1);
        press(SELECT);
        reach(35, 0);
        Thread.sleep(500);
        keys(RIGHT, RIGHT);                                  // picture
        assertEquals(2, FontBank.selectorIndex);
        keys(DOWN, Canvas.KEY_STAR, Canvas.KEY_NUM2, Canvas.KEY_STAR); // name: "A"
        assertEquals("A", FontBank.inputText);
        keys(DOWN, Canvas.KEY_STAR);                         // flag grid
        Thread.sleep(800);
        keys(RIGHT, Canvas.KEY_STAR);
        assertEquals(1, FontBank.sliderValue);
        keys(DOWN, Canvas.KEY_STAR, Canvas.KEY_NUM3, Canvas.KEY_NUM0, Canvas.KEY_STAR); // age 30
        assertEquals(30, FontBank.bonusCount3);
        press(SELECT);
        reach(8, 0);
        Thread.sleep(1500);
        keys(DOWN, SELECT);                                  // Yes
        reach(18, 0);
        assertEquals(1, FontBank.stage);
        assertEquals("A", FontBank.playerName);
        Thread.sleep(500);
        keys(SELECT, SELECT);                                // skip the intro, then go on
        reach(43, SELECT);                                   // the first race's prompt, after loading
        Thread.sleep(500);
        press(BACK);                                         // declined: back to the main menu
        reach(16, SELECT);
    }

    @Test
    public void hubOpensCalendarDriversAndEventsAndComesBack() throws InterruptedException {
        toHub();
        hubEntry(1);
        press(SELECT);
        reach(31, 0);
        Thread.sleep(800);
        press(RIGHT);
        assertEquals(1, FontBank.selectedIndex);
        press(BACK);
        reach(19, 0);
        Thread.sleep(800);
        hubEntry(4);
        press(SELECT);
        reach(36, 0);
        Thread.sleep(800);
        keys(DOWN, DOWN, BACK);
        reach(19, 0);
        Thread.sleep(800);
        hubEntry(0);
        press(SELECT);
        reach(33, 0);
        Thread.sleep(800);
        press(BACK);
        reach(19, 0);
    }

    @Test
    public void shopBuysAndSellsForMoneyAndSaves() throws InterruptedException {
        toHub();
        hubEntry(2);
        press(SELECT);
        reach(32, 0);
        Thread.sleep(1000);
        int money = FontBank.money;
        keys(RIGHT, SELECT, SELECT);                         // owned view, an owned car, confirm: sold
        Thread.sleep(1500);
        assertTrue(FontBank.money > money);
        money = FontBank.money;
        keys(SELECT, LEFT);                                  // back to the store list, which now holds it
        assertTrue(FontBank.shopProducts.length > 0);
        int price = FontBank.productTable[FontBank.shopProducts[0] + 15];
        keys(SELECT, SELECT, SELECT);                        // details, confirm, bought
        Thread.sleep(1500);
        assertEquals(money - price, FontBank.money);
        press(SELECT);
        press(BACK);
        reach(19, 0);
    }

    @Test
    public void championshipTakesFourEventsConfirmsAndTrackSelectGoesBack() throws InterruptedException {
        toHub();
        hubEntry(3);
        press(SELECT);
        reach(34, 0);
        Thread.sleep(1000);
        for (int i = 0; i < 4 && FontBank.menuIndex == 34; i++) {
            press(SELECT);
            if (i < 3) { press(RIGHT); Thread.sleep(400); }
        }
        reach(11, 0);
        Thread.sleep(1500);
        keys(DOWN, SELECT);                                  // Yes
        reach(37, 0);
        Thread.sleep(1000);
        press(BACK);
        reach(34, 0);
        Thread.sleep(800);
        press(BACK);
        reach(19, 0);
        Thread.sleep(800);
        hubEntry(5);
        press(SELECT);
        reach(37, 0);
        Thread.sleep(1000);
        int before = FontBank.selectorIndex;
        press(RIGHT);
        Thread.sleep(500);
        assertEquals(before + 1, FontBank.selectorIndex);
        press(BACK);
        reach(19, 0);
    }
}
