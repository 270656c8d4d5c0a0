/*
 * Drives Entity's physics, AI and ranking directly, with no game loop. Helpers build a car with a
 * fixed gearbox and a straight track by filling FontBank's static track fields. Each test sets the
 * static state it needs, such as player, carList or the AI values, before calling update. Engine
 * is a ScreenFlusher whose render does nothing, so step can run with the keys set through pressKey
 * without drawing. Because the state is static, each test rebuilds what it uses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class EntityTest {

    static final class Engine extends ScreenFlusher {
        Engine() {
            super(null, null);
        }

        void render() {
        }
    }

    // 200 km/h in fixed m/s, and a two-gear box reaching it in 8 s.
    static final int TOP = 227555;
    /**
     * TICK is a tenth of a second at 4096 per unit: 4096 / 10 rounded down is 409. TOP is 200 /
     * 3.6 = 55.56 m/s times 4096.
     */
    static final int TICK = 409;

    @BeforeClass
    public static void setUp() {
        Emulator.start();
    }

    @After
    public void releaseKeys() {
        // Runs after every test so a held accelerator does not carry into the next test.
        ScreenFlusher.releaseKey(Canvas.KEY_NUM2);
        new Engine().step();
    }

    static Entity car(int kind) {
        Entity car = new Entity(kind);
        car.topSpeed = TOP;
        // Ten per cent above top speed: 227555 + 22755 = 250310.
        car.maxSpeed = TOP + TOP / 10;
        car.gearSpeeds = new int[] { 0, 100000, TOP };
        // Three and five seconds in 4096ths; together they give the 8 s of the comment above.
        car.gearTimes = new int[] { 0, 3 * 4096, 5 * 4096 };
        car.dimensions = new int[] { 60, 60, 60, 60, 60, 82, 60, 60, 60, 60, 60, 250 };
        return car;
    }

    static void straightTrack(int segments) {
        FontBank.cycleLength = segments;
        FontBank.roadHalfWidth = 400;
        // A new int array is all zeros, so the track has no curves.
        FontBank.segmentCurves = new int[segments];
    }

    @Test
    public void throttleMovesTheCarAlongTheSegmentsAndCountsALap() {
        straightTrack(6);
        Entity player = car(0);
        FontBank.player = player;
        FontBank.carList = new Entity[1];
        Entity.resetStatics();
        Entity.resetOpponents();
        assertSame(player, FontBank.carList[0]);
        assertEquals(0, player.lap);
        // The car starts in the last of six segments, on lap 0.
        assertEquals(5, player.segment);

        Engine engine = new Engine();
        ScreenFlusher.pressKey(Canvas.KEY_NUM2);
        engine.step();
        assertTrue(ScreenFlusher.isKeyDown(8));
        int lapChanges = 0;
        int lastSegment = player.segment;
        boolean movedOn = false;
        for (int i = 0; i < 100 && player.lap < 2; i++) {
            player.update(TICK);
            assertTrue(player.accel);
            assertTrue(player.segment >= 0 && player.segment < 6);
            assertTrue(player.segmentProgress >= 0 && player.segmentProgress < 1024);
            movedOn |= player.segment != lastSegment;
            // The two lap fields differ on the tick the lap count changed, so this counts line
            // crossings; two of them take the car from lap 0 to lap 2.
            if (player.prevFrameLap != player.lap) {
                lapChanges++;
            }
        }
        assertTrue(movedOn);
        assertTrue(player.speed > 0 && player.speed <= TOP);
        assertTrue(player.gear >= 1);
        assertEquals(2, player.lap);
        assertEquals(2, lapChanges);
        // A segment spans 1024 progress units, so 6 * 1024 is one lap of this track.
        assertTrue(Entity.totalDistance > 6 * 1024);

        // Off the throttle the car rolls to a stop.
        ScreenFlusher.releaseKey(Canvas.KEY_NUM2);
        engine.step();
        // Up to 2000 ticks, or about 200 s, to roll to a stop.
        for (int i = 0; i < 2000 && player.speed > 0; i++) {
            player.update(TICK);
        }
        assertEquals(0, player.speed);
        assertEquals(0, player.gear);
    }

    @Test
    public void aRivalFollowsItsAiValues() {
        straightTrack(200);
        FontBank.player = car(0);
        Entity rival = new Entity();
        rival.setCarSlot(0);
        assertEquals(TOP, rival.topSpeed);
        FontBank.carList = new Entity[] { rival, FontBank.player };
        Entity.resetOpponents();
        FontBank.player.visible = false;

        // Half of 4096; the car settles at TOP / 2 = 113777, give or take TOP / 16 = 14222.
        Entity.aiSpeed = 2048;
        Entity.aiAccel = 8 * 4096;
        Entity.aiSteer = 4096;
        rival.state = 1;
        for (int i = 0; i < 100; i++) {
            rival.update(TICK);
        }
        // Half the top speed, within the braking margin.
        assertTrue(rival.speed >= TOP / 2 - TOP / 16 && rival.speed <= TOP / 2 + TOP / 16);
        int cruising = rival.speed;

        // Marked as far behind the player (state 3) it drives faster.
        rival.state = 3;
        for (int i = 0; i < 100; i++) {
            rival.update(TICK);
        }
        assertTrue(rival.speed > cruising);
        assertTrue(rival.lap >= 1);
    }

    @Test
    public void twoCarsDistanceAndOrder() {
        straightTrack(10);
        Entity a = car(1);
        Entity b = car(1);
        a.reset(2, 100, 0, 1, 0);
        b.reset(1, 900, 0, 1, 0);
        // From segment 2 at 100 to segment 1 at 900 on the same lap is 2148 - 1924 = 224.
        assertEquals(224, a.distanceTo(b));
        assertEquals(-224, b.distanceTo(a));
        b.reset(9, 1000, 0, 0, 0);
        // One lap apart on a ten-segment track, a is at 12 * 1024 + 100 = 12388 and b at 10216, so
        // the gap is 2172.
        assertEquals((10 + 2) * 1024 + 100 - (9 * 1024 + 1000), a.distanceTo(b));

        FontBank.carList = new Entity[] { b, a };
        a.rank = 0;
        b.rank = 1;
        assertSame(a, Entity.findCar(b.rankAhead()));
        assertSame(b, Entity.findCar(a.rankBehind()));
        // Rank 0 has no car ahead and the last rank has none behind, so the lookup returns null.
        assertNull(Entity.findCar(a.rankAhead()));
        assertNull(Entity.findCar(b.rankBehind()));
    }

    // The time plate shows a gap behind as its sign and the seconds and hundredths of its size.
    @Test
    public void aGapBehindShowsItsOwnSecondsAndHundredths() throws Exception {
        Method formatTime = FontBank.class.getDeclaredMethod("formatTime", int.class, boolean.class, boolean.class, boolean.class);
        formatTime.setAccessible(true);
        // The result is read from textBuffer, so the test gives it an empty buffer first.
        FontBank.textBuffer = new StringBuffer();
        formatTime.invoke(null, -(5 << 10), false, true, true); // -1.25 s, with 12 fractional bits
        assertEquals("-01.25", FontBank.textBuffer.toString());
    }
}
