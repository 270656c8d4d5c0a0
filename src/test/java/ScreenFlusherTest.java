/*
 * Tests ScreenFlusher's static helpers: packs and text banks written into the classpath root,
 * saved records, per-frame key latching, 12-bit fixed-point math, sine and cosine in fixed
 * degrees, and random ranges. Emulator.start runs once before all tests. Because the tests share
 * ScreenFlusher's static state, the key test maps each code it changes back at its end. A pack is
 * a short entry count, then one int start offset per entry plus the end offset, then the entry
 * bodies.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScreenFlusherTest {
    /**
     * A minimal subclass, so tests can call step to advance one frame and update the key latches.
     */
    static final class Engine extends ScreenFlusher {
        int frames;

        Engine() {
            super(null, null);
        }

        void render() {
            frames++;
        }
    }

    @BeforeClass
    public static void setUp() {
        Emulator.start();
    }

    // Writes a pack in the documented format to the test classpath as /name.
    static void writePack(String name, byte[][] entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The table holds entries.length + 1 offsets, so each entry's length is the next offset
        // minus its own; entries of 8 and 7 bytes give 0, 8, 15.
        out.writeShort(entries.length);
        int offset = 0;
        for (int i = 0; i < entries.length; i++) {
            out.writeInt(offset);
            offset += entries[i].length;
        }
        out.writeInt(offset);
        for (int i = 0; i < entries.length; i++)
            out.write(entries[i]);
        // The pack lands in the classpath root, so openPack can find it as "/name"; this needs
        // that root to be a directory.
        File dir = new File(ScreenFlusherTest.class.getResource("/").toURI());
        FileOutputStream file = new FileOutputStream(new File(dir, name));
        file.write(bytes.toByteArray());
        file.close();
    }

    // An entry: the tag, then the values written as shorts (s) or ints (i) or raw bytes (b).
    static byte[] entry(int tag, String layout, int[] values) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(tag);
        for (int i = 0; i < values.length; i++) {
            char c = layout.charAt(i);
            if (c == 's')
                out.writeShort(values[i]);
            else if (c == 'i')
                out.writeInt(values[i]);
            else
                out.writeByte(values[i]);
        }
        return bytes.toByteArray();
    }

    static byte[] strings(String[] texts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Tag 4 marks a string table: a short count, then each string as a short byte length and
        // its UTF-8 bytes, so "café" takes 5 bytes.
        out.writeByte(4);
        out.writeShort(texts.length);
        for (int i = 0; i < texts.length; i++) {
            byte[] b = texts[i].getBytes("UTF-8");
            out.writeShort(b.length);
            out.write(b);
        }
        return bytes.toByteArray();
    }

    @Test
    public void packReadsBackEntryByEntryAndTyped() throws Exception {
        // Tags 1 to 3 lead with a count: entry 1 is two shorts, entry 2 two ints, and entry 3 two
        // rows, of lengths 1 and 2.
        writePack("testpack", new byte[][] {
                entry(0, "bbsi", new int[] { 200, 7, 65000, -5 }),
                entry(1, "sss", new int[] { 2, -3, 300 }),
                entry(2, "sii", new int[] { 2, -70000, 9 }),
                entry(3, "ssisii", new int[] { 2, 1, 4, 2, 5, 6 }) });
        ScreenFlusher.openPack("/testpack");
        ScreenFlusher.selectEntry(0);
        // The reads skip the tag. Bytes and shorts come back unsigned (200, 65000), while the int
        // keeps its sign (-5).
        assertEquals(200, ScreenFlusher.readByte());
        assertEquals(7, ScreenFlusher.readByte());
        assertEquals(65000, ScreenFlusher.readShort());
        assertEquals(-5, ScreenFlusher.readInt());
        // loadResource also leaves out the tag: 65000 is 0xFDE8, and -5 fills four bytes with
        // 0xFF, 0xFF, 0xFF, 0xFB.
        assertArrayEquals(new byte[] { (byte) 200, 7, (byte) 0xfd, (byte) 0xe8, -1, -1, -1, -5 },
                ScreenFlusher.loadResource(0));
        assertArrayEquals(new short[] { -3, 300 }, (short[]) ScreenFlusher.readObject(1));
        assertArrayEquals(new int[] { -70000, 9 }, (int[]) ScreenFlusher.readObject(2));
        int[][] rows = (int[][]) ScreenFlusher.readObject(3);
        assertArrayEquals(new int[] { 4 }, rows[0]);
        assertArrayEquals(new int[] { 5, 6 }, rows[1]);
        ScreenFlusher.closePack();
        // A second close must not throw.
        ScreenFlusher.closePack();
    }

    @Test
    public void textIsLookedUpByIdInTheBankLoadedLast() throws Exception {
        writePack("testtext", new byte[][] { strings(new String[] { "zero", "one" }),
                strings(new String[] { "a", "b", "caf\u00e9" }) });
        ScreenFlusher.loadTextBank("/testtext", 0);
        assertEquals("one", ScreenFlusher.getText(1));
        // Loading entry 1 replaces entry 0, so ids now index "a", "b", "café".
        ScreenFlusher.loadTextBank("/testtext", 1);
        assertEquals("caf\u00e9", ScreenFlusher.getText(2));
    }

    @Test
    public void recordSavedIsLoadedBackAndMissingIsNull() {
        // A name never saved loads as null.
        assertNull(ScreenFlusher.loadRecord("test-none"));
        byte[] data = new byte[12];
        ScreenFlusher.writeInt(data, 3, -123456);
        ScreenFlusher.saveRecord("test-save", data);
        // Saving twice under one name must leave a single copy of the data, not two.
        ScreenFlusher.saveRecord("test-save", data);
        byte[] back = ScreenFlusher.loadRecord("test-save");
        assertArrayEquals(data, back);
        assertEquals(-123456, ScreenFlusher.readInt(back, 3));
    }

    @Test
    public void keysMapToGameKeysAndLatchPerFrame() {
        Engine engine = new Engine();
        // Digits map to 6 plus the digit here (NUM0 to 6, NUM9 to 15). A press that is released
        // before the step still counts as pressed for that frame.
        ScreenFlusher.pressKey(Canvas.KEY_NUM0);
        ScreenFlusher.pressKey(Canvas.KEY_NUM9);
        ScreenFlusher.releaseKey(Canvas.KEY_NUM9);
        engine.step();
        assertEquals(6, ScreenFlusher.readKey());
        assertTrue(ScreenFlusher.isKeyPressed(15) && ScreenFlusher.isKeyDown(15) && ScreenFlusher.isKeyDown(6));
        // On the next frame the released key 15 is up, and the held key 6 stays down but is no
        // longer newly pressed, so readKey gives -1.
        engine.step();
        assertEquals(-1, ScreenFlusher.readKey());
        assertTrue(!ScreenFlusher.isKeyPressed(6) && ScreenFlusher.isKeyDown(6) && !ScreenFlusher.isKeyDown(15));
        ScreenFlusher.releaseKey(Canvas.KEY_NUM0);
        int[] codes = { Canvas.KEY_STAR, Canvas.KEY_POUND, -6, -7 };
        for (int i = 0; i < codes.length; i++) {
            ScreenFlusher.pressKey(codes[i]);
            engine.step();
            // Star, pound, -6 and -7 map to 16 through 19.
            assertEquals(16 + i, ScreenFlusher.readKey());
        }
        ScreenFlusher.remapKey(false, Canvas.KEY_NUM2, 1);
        ScreenFlusher.pressKey(Canvas.KEY_NUM2);
        engine.step();
        assertEquals(1, ScreenFlusher.readKey());
        // Sets NUM2 back to 8, its digit mapping, so later steps and tests see the usual code.
        ScreenFlusher.remapKey(false, Canvas.KEY_NUM2, 8);
        // A release clears the key its press set, also when the code is mapped anew in between.
        ScreenFlusher.pressKey(Canvas.KEY_NUM5);
        ScreenFlusher.remapKey(false, Canvas.KEY_NUM5, 5);
        ScreenFlusher.releaseKey(Canvas.KEY_NUM5);
        engine.step();
        engine.step();
        assertTrue(!ScreenFlusher.isKeyDown(11) && !ScreenFlusher.isKeyDown(5));
        ScreenFlusher.remapKey(false, Canvas.KEY_NUM5, 11);
    }

    @Test
    public void fixedPointHasTwelveFractionBits() {
        // One in fixed point is 1 << 12.
        assertEquals(4096, ScreenFlusher.fixedOne);
        assertEquals(5 << 12, ScreenFlusher.toFixed(5));
        // -4097 is just below -1.0, and fromFixed floors it to -2 instead of truncating toward
        // zero.
        assertEquals(-2, ScreenFlusher.fromFixed(-4097));
        assertEquals(ScreenFlusher.toFixed(6), ScreenFlusher.fixedMul(ScreenFlusher.toFixed(3), ScreenFlusher.toFixed(2)));
        // Half of 5 is 2.5, which is 10240 in fixed point, and roundFixed rounds it up to 3.
        assertEquals(3, ScreenFlusher.roundFixed(ScreenFlusher.toFixed(5) / 2));
    }

    @Test
    public void sinAndCosTakeFixedDegrees() {
        assertEquals(0, ScreenFlusher.sin(0));
        assertEquals(4096, ScreenFlusher.sin(90 << 12));
        // sin(-30°) is -0.5, or -2048. 390° wraps to 30°.
        assertEquals(-2048, ScreenFlusher.sin(-30 << 12));
        assertEquals(2048, ScreenFlusher.sin(390 << 12));
        assertEquals(4096, ScreenFlusher.cos(0));
        assertEquals(-4096, ScreenFlusher.cos(ScreenFlusher.toFixed(180)));
        assertEquals(ScreenFlusher.cos(ScreenFlusher.toFixed(60)), ScreenFlusher.sin(ScreenFlusher.toFixed(30)));
    }

    @Test
    public void randomIsInclusiveAndRandomIntExclusive() {
        boolean sawHigh = false;
        // 200 draws make it very likely that the upper bound 1 of the inclusive range appears,
        // which sawHigh checks.
        for (int i = 0; i < 200; i++) {
            int r = ScreenFlusher.random(0, 1);
            int e = ScreenFlusher.randomInt(3, 5);
            sawHigh |= r == 1;
            assertTrue(r >= 0 && r <= 1 && e >= 3 && e < 5);
        }
        assertTrue(sawHigh);
    }
}
