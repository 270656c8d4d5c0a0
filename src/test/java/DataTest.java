/*
 * Checks the packed game data against the byte layouts its readers expect by walking each entry
 * field by field. The helpers b, s and i wrap ScreenFlusher's sequential reads and add 1, 2 or 4
 * to the shared counter read. select zeroes that counter, and assertReadToEnd compares it with the
 * entry's length, so a walk must run between those two calls. A field skipped or read twice then
 * shows up as a length mismatch. Other tests decode images, MIDI sequences, text banks and glyph
 * maps through the same loader.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;
import javax.sound.midi.MidiSystem;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The data files in src/main/resources (written by src/data/make_data.py) load through
 * ScreenFlusher, and each stream entry reads to its end in the order FontBank reads it.
 */
public class DataTest {
    /**
     * Static and shared by every test; only the count taken between select and assertReadToEnd
     * means anything.
     */
    private static int read;

    @BeforeClass
    public static void setUp() {
        Emulator.start();
    }

    /**
     * The tally is raised before the read, by the width the read consumes: one byte here, two in
     * s, four in i.
     */
    private static int b() {
        read += 1;
        return ScreenFlusher.readByte();
    }

    private static int s() {
        read += 2;
        return ScreenFlusher.readShort();
    }

    private static int i() {
        read += 4;
        return ScreenFlusher.readInt();
    }

    /**
     * Reads always go bytes first, then shorts, then ints, so a call with several nonzero counts
     * matches the data only where the fields lie in that order; skip(1 + 7 * 3, 1, 0) reads 22
     * bytes, then one short, adding 24.
     */
    private static void skip(int bytes, int shorts, int ints) {
        for (int k = 0; k < bytes; k++)
            b();
        for (int k = 0; k < shorts; k++)
            s();
        for (int k = 0; k < ints; k++)
            i();
    }

    // Opens the pack, selects the entry and starts counting the bytes read.
    private static void select(String pack, int entry) {
        ScreenFlusher.openPack(pack);
        ScreenFlusher.selectEntry(entry);
        read = 0;
    }

    // The bytes read since select are the whole entry.
    private static void assertReadToEnd(String pack, int entry) {
        assertEquals(pack + " entry " + entry, ScreenFlusher.packEntry(pack, entry).length, read);
    }

    /**
     * Counts upward from entry 0 until packEntry returns null, so the first missing index ends the
     * count.
     */
    private static int entries(String pack) {
        int n = 0;
        while (ScreenFlusher.packEntry(pack, n) != null)
            n++;
        return n;
    }

    @Test
    public void everyPackHasTheEntriesItsReadersIndex() {
        String[] packs = { "/0", "/1", "/2", "/3", "/4", "/5", "/6", "/7", "/8", "/10", "/11", "/12" };
        // Matched to packs by position; "/7" must hold 154 entries, the bound the sprite ids below
        // are checked against.
        int[] counts = { 22, 4, 27, 26, 8, 1, 22, 154, 1, 123, 9, 9 };
        for (int p = 0; p < packs.length; p++)
            assertEquals(packs[p], counts[p], entries(packs[p]));
    }

    @Test
    public void courseEntriesReadToTheirEnd() {
        for (int c = 0; c < 9; c++) {
            select("/11", c);
            skip(1 + 7 * 3, 1, 0);
            int roadImage = b();
            b();
            assertTrue(s() != 0); // divisor of the road rows
            skip(0, 4, 0);
            // The lane count is the high four bits of this byte; a byte of 0x35 shifted right by 4
            // gives 3.
            int lanes = b() >> 4;
            assertTrue(lanes >= 2);
            skip(4 * 3, 0, 0);
            assertEquals(0, b()); // no branches or palettes, model polygons (triangles), one roadside style, no markers
            int groups = s();
            // Each group starts with a count byte whose value times two shorts are skipped, then a
            // part count; each part is a byte equal to 2 and ten shorts.
            for (int g = 0; g < groups; g++) {
                skip(0, b() * 2, 0);
                int parts = b();
                for (int p = 0; p < parts; p++) {
                    assertEquals(2, b());
                    skip(0, 10, 0);
                }
            }
            assertEquals(0, s());
            assertEquals(1, b());
            skip(2 * 3 + 6, 1, 0);
            assertEquals(0, s());
            int segments = s();
            int spans = b();
            int panel = b();
            skip(1, 1, 0);
            skip(3 + segments * 3, 0, 0);
            assertEquals(0, s());
            assertEquals(0, s());
            skip(segments * 3, segments * spans, 0);
            skip(segments * 2, 0, 0);
            int sky = b();
            skip(1, 3, 0);
            assertReadToEnd("/11", c);
            // The ids must stay below 154, the entry count of pack "/7".
            assertTrue(segments > 11 && spans >= 1 && panel < 154 && sky < 154);
            assertNotNull(road(roadImage));
        }
    }

    /**
     * openPack switches the current pack to "/8", so this runs only after the course walk and its
     * length check.
     */
    private static Image road(int entry) {
        ScreenFlusher.openPack("/8");
        byte[] png = ScreenFlusher.readResource(entry);
        Image image = Image.createImage(png, 0, png.length);
        assertTrue(image.getWidth() >= 64 && image.getHeight() >= 16);
        return image;
    }

    @Test
    public void levelTablesHaveARecordAndAnEventWithLapsPerCourse() {
        for (int m = 0; m < 9; m++) {
            select("/12", m);
            int records = b();
            assertTrue(records >= 1);
            for (int n = 0; n < records; n++) {
                assertTrue(s() < 523); // the course name's text id
                skip(1, 1, 0);
                i();
                s();
                s();
                assertTrue(i() > 0); // target time in 1/100 s
            }
            int levels = b();
            assertTrue(levels >= 1);
            for (int lv = 0; lv < levels; lv++) {
                skip(1, 3, 0);
                skip(4, 0, 0);
                assertTrue(b() >= 1); // laps
                int extra = b();
                // Each extra item is one byte and two shorts, read as all the bytes first and then
                // all the shorts.
                skip(extra, extra * 2, 0);
                int checkpoints = b();
                skip(checkpoints * 2, checkpoints * 3, 0);
                int traps = b();
                skip(traps, traps * 3, 0);
            }
            assertReadToEnd("/12", m);
        }
    }

    @Test
    public void careerMapHasItemsForEveryCourseAndAGridOfCells() {
        select("/5", 0);
        int background = i();
        int path = i();
        assertTrue(background < 154 && path < 154);
        // group must split into four equal parts; a group of 36 gives a stride of 9 and nine
        // records of four ints.
        int group = i();
        assertEquals(0, group % 4);
        int stride = group / 4;
        assertTrue(stride >= 4); // four picks start a run
        for (int k = 0; k < stride; k++) {
            assertTrue(i() < 128); // frame in the path sprite
            assertTrue(i() < 523); // name text
            int course = i();
            assertTrue(course >= 0 && course < 9);
            i();
        }
        int others = i();
        assertTrue(others >= stride - 1);
        skip(0, 0, others);
        // The grid holds three ints per cell over stride by stride cells; a stride of 9 needs 243.
        assertEquals(3 * stride * stride, i());
        skip(0, 0, 3 * stride * stride);
        // A count-prefixed list of ints closes the entry.
        skip(0, 0, i());
        assertReadToEnd("/5", 0);
        ScreenFlusher.openPack("/2");
        // The laps table in pack "/2" must be a stride by stride square, like the grid above.
        int[][] laps = (int[][]) ScreenFlusher.readObject(5);
        assertEquals(stride, laps.length);
        assertEquals(stride, laps[0].length);
        for (int g = 0; g < 5; g++)
            assertTrue(((int[]) ScreenFlusher.readObject(g)).length > 0);
    }

    @Test
    public void everyCarModelReadsToItsEnd() {
        for (int m = 0; m < 26; m++) {
            select("/3", m);
            assertTrue(s() > 0);
            int gears = b();
            assertTrue(gears >= 1);
            skip(0, gears, 0);
            int times = b();
            skip(0, times, 0);
            skip(1 + 12, 2, 0);
            assertReadToEnd("/3", m);
        }
    }

    @Test
    public void textBanksHoldEveryIdWithTheFormatMarkers() {
        ScreenFlusher.loadStrings("/1", 0, 1);
        assertEquals("0", ScreenFlusher.getText(0));
        for (int bank = 0; bank < 4; bank++) {
            // languageCode(0) gives the pack name of the first language; each of its four banks is
            // checked for the same ids.
            ScreenFlusher.loadTextBank("/" + ScreenFlusher.languageCode(0), bank);
            assertEquals("522", ScreenFlusher.getText(522));
            assertEquals("398", ScreenFlusher.getText(398));
            assertEquals("70 %s0 %s1 %s2 %s3", ScreenFlusher.getText(70));
            assertEquals("289 %s0", ScreenFlusher.getText(289));
        }
    }

    @Test
    public void glyphMapsCoverEveryCharacterCode() {
        ScreenFlusher.openPack("/4");
        for (int e = 4; e < 8; e++) {
            short[] map = (short[]) ScreenFlusher.readObject(e);
            // map[0] holds the code count, and each code c has two shorts at 1 + 2c and 2 + 2c;
            // for 'A' (65) those are indexes 131 and 132, giving 513 shorts in all.
            assertEquals(256, map[0]);
            assertEquals(1 + 2 * 256, map.length);
            assertEquals('A', map[1 + 2 * 'A']);
            assertEquals('A', map[2 + 2 * 'A']);
        }
    }

    @Test
    public void imagesAndSoundsDecode() throws Exception {
        Image last = Image.createImage(DataTest.class.getResourceAsStream("/last"));
        assertEquals(240, last.getWidth());
        assertEquals(320, last.getHeight());
        assertNotNull(MidiSystem.getSequence(DataTest.class.getResourceAsStream("/mm")));
        String[] packs = { "/0", "/6" };
        for (int p = 0; p < packs.length; p++)
            for (int id = 0; id < 22; id++)
                assertTrue(MidiSystem.getSequence(new ByteArrayInputStream(ScreenFlusher.packEntry(packs[p], id)))
                        .getTickLength() > 0);
    }
}
