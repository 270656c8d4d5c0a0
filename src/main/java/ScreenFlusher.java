import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/*
 * The engine: the canvas and its main loop, key input, drawing on the back buffer, fixed point,
 * resource packs, text banks and the record store. All static but the constructor, render,
 * onStart and onStop; the game class extends it.
 *
 * Pack format (resources "/0" .. "/12"), all numbers big-endian:
 *   u16 count
 *   u32 offset[count + 1]     relative to the end of this table; entry i is [offset[i], offset[i+1])
 *   entry: u8 tag, then the payload
 *     tag 0  raw bytes        sprites, PNG images, sound clips, field streams read after selectEntry
 *     tag 1  short[]          u16 n, n x s16
 *     tag 2  int[]            u16 n, n x s32
 *     tag 3  int[][]          u16 rows, rows x (u16 n, n x s32)
 *     tag 4  String[]         u16 n, n x (u16 length, bytes in the text encoding, UTF-8)
 * A text pack "/" + languageCode(language) holds text bank b as entry b (tag 4); text id i is
 * element i of the bank loaded last. readByte returns 0..255, readShort 0..65535, readInt s32.
 */
public abstract class ScreenFlusher {
    private static final int WIDTH = Renderable.SCREEN_WIDTH;
    private static final int HEIGHT = 320;
    // The race advances a fixed 100 ms each frame, so frames come every 100 ms.
    private static final int FRAME_MS = 100;

    static MIDlet midlet;
    static Display display;
    static Graphics graphics;
    private static Image backBuffer;
    private static Screen canvas;

    static int frameDelta;
    static long frameStartTime;
    private static long lastFrameTime;
    static boolean fullRepaint;
    static boolean holdDelayedTone;
    private static boolean shown;

    // Key state: pending* are filled by the key events, the others are latched at frame start.
    private static final Object keyLock = new Object();
    private static int pendingKey = -1;
    private static int pendingPressed;
    private static int heldNow;
    private static int frameKey = -1;
    private static int framePressed;
    private static int frameHeld;
    private static final Hashtable keyRemap = new Hashtable();
    // The game key each held key code was pressed as, so that its release clears the same bit
    // when remapKey remaps the code in between.
    private static final Hashtable pressedAs = new Hashtable();

    static final int fixedOne = 4096;
    static final int fixedStep = 4096;
    static final int baseSize = WIDTH;
    static final int baseDivisor = 1;
    static final int fullAngle = 360 << 12;
    static final int angleAhead = 90 << 12;
    static final int angleBehind = 270 << 12;
    private static final int[] SINES = new int[361];
    private static final Random rng = new Random();

    private static byte[] pack;
    private static String packName;
    private static int position;
    private static String[] strings;
    private static String encoding = "UTF-8";

    static {
        for (int i = 0; i <= 360; i++)
            SINES[i] = (int) Math.floor(Math.sin(Math.toRadians(i)) * fixedOne + 0.5);
    }

    ScreenFlusher(Object app, Object appDisplay) {
        midlet = (MIDlet) app;
        display = (Display) appDisplay;
        canvas = new Screen();
        canvas.setFullScreenMode(true);
        backBuffer = Image.createImage(WIDTH, HEIGHT);
        graphics = backBuffer.getGraphics();
    }

    abstract void render() throws Exception;

    public void onStart() {
        fullRepaint = true;
        lastFrameTime = 0;
    }

    public void onStop() {
    }

    // Shows the canvas and starts the main loop; the start class calls it from startApp.
    public final void start() {
        display.setCurrent(canvas);
        if (canvas.thread == null) {
            canvas.thread = new Thread(canvas);
            canvas.thread.start();
        }
    }

    // Ends the main loop.
    public final void stop() {
        canvas.thread = null;
    }

    // One frame: time, latched keys, render; the loop then flushes the buffer to the screen.
    final void step() {
        long now = System.currentTimeMillis();
        frameDelta = lastFrameTime == 0 ? 0 : (int) (now - lastFrameTime);
        lastFrameTime = now;
        frameStartTime = now;
        synchronized (keyLock) {
            frameKey = pendingKey;
            framePressed = pendingPressed;
            frameHeld = heldNow | pendingPressed;
            pendingKey = -1;
            pendingPressed = 0;
        }
        try {
            render();
        } catch (Exception e) {
            e.printStackTrace();
        }
        fullRepaint = false;
    }

    private final class Screen extends Canvas implements Runnable {
        Thread thread;

        protected void paint(Graphics g) {
            g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        protected void showNotify() {
            shown = true;
            onStart();
        }

        protected void hideNotify() {
            shown = false;
            onStop();
        }

        protected void keyPressed(int keyCode) {
            pressKey(keyCode);
        }

        protected void keyReleased(int keyCode) {
            releaseKey(keyCode);
        }

        public void run() {
            while (thread == Thread.currentThread()) {
                long start = System.currentTimeMillis();
                if (shown) {
                    step();
                    repaint();
                    serviceRepaints();
                }
                long left = FRAME_MS - (System.currentTimeMillis() - start);
                try {
                    Thread.sleep(left > 0 ? left : 1);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    static Canvas getCanvas() {
        return canvas;
    }

    static int screenWidth() {
        return WIDTH;
    }

    static int screenHeight() {
        return HEIGHT;
    }

    static long currentTime() {
        return System.currentTimeMillis();
    }

    static void exitApp() {
        if (canvas != null)
            canvas.thread = null;
        midlet.notifyDestroyed();
    }

    static void openUrl(String url) throws ConnectionNotFoundException {
        midlet.platformRequest(url);
    }

    static void collectGarbage() {
        System.gc();
    }

    // Called after a decode; the engine keeps no temporary buffers, the open pack stays open.
    static void flushBuffers() {
        System.gc();
    }

    // ---- input ----

    private static int mapKey(int keyCode) {
        Object o = keyRemap.get(new Integer(keyCode));
        if (o != null)
            return ((Integer) o).intValue();
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
            return 6 + keyCode - Canvas.KEY_NUM0;
        switch (keyCode) {
        case Canvas.KEY_STAR:
            return 16;
        case Canvas.KEY_POUND:
        case -8:
            return 17;
        case -6:
        case -21:
            return 18;
        case -7:
        case -22:
            return 19;
        }
        int action = 0;
        try {
            action = canvas.getGameAction(keyCode);
        } catch (Exception e) {
        }
        switch (action) {
        case Canvas.UP:
            return 1;
        case Canvas.DOWN:
            return 2;
        case Canvas.LEFT:
            return 3;
        case Canvas.RIGHT:
            return 4;
        case Canvas.FIRE:
            return 5;
        }
        return -1;
    }

    static void pressKey(int keyCode) {
        int key = mapKey(keyCode);
        if (key < 0)
            return;
        synchronized (keyLock) {
            pressedAs.put(new Integer(keyCode), new Integer(key));
            if (pendingKey == -1)
                pendingKey = key;
            pendingPressed |= 1 << key;
            heldNow |= 1 << key;
        }
    }

    static void releaseKey(int keyCode) {
        synchronized (keyLock) {
            Object key = pressedAs.remove(new Integer(keyCode));
            if (key != null)
                heldNow &= ~(1 << ((Integer) key).intValue());
        }
    }

    // The key pressed since the previous frame, or -1; the same for the whole frame.
    static int readKey() {
        return frameKey;
    }

    static boolean isKeyDown(int key) {
        return (frameHeld & (1 << key)) != 0;
    }

    static boolean isKeyPressed(int key) {
        return (framePressed & (1 << key)) != 0;
    }

    // Maps the key code to the game key from now on. The flag is always false in the game.
    static void remapKey(boolean unused, int keyCode, int key) {
        keyRemap.put(new Integer(keyCode), new Integer(key));
    }

    // ---- graphics, all on the current graphics ----

    static void setGraphics(Graphics g) {
        graphics = g;
    }

    static void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    static void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    static void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }

    static void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    static void fillTriangleDirect(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    static void drawArc(int x, int y, int w, int h, int start, int arc) {
        graphics.drawArc(x, y, w, h, start, arc);
    }

    static void fillArc(int x, int y, int w, int h, int start, int arc) {
        graphics.fillArc(x, y, w, h, start, arc);
    }

    static void drawImage(Image image, int x, int y, int anchor) {
        graphics.drawImage(image, x, y, anchor);
    }

    static void drawRegion(Image image, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        graphics.drawRegion(image, sx, sy, w, h, transform, x, y, anchor);
    }

    // Draws only the part inside the clip, as a phone does (MicroEmulator's drawRGB throws on the rest).
    static void drawRGB(int[] argb, int offset, int scan, int x, int y, int w, int h, boolean alpha) {
        int left = Math.max(x, graphics.getClipX());
        int top = Math.max(y, graphics.getClipY());
        int right = Math.min(x + w, graphics.getClipX() + graphics.getClipWidth());
        int bottom = Math.min(y + h, graphics.getClipY() + graphics.getClipHeight());
        if (left < right && top < bottom)
            graphics.drawRGB(argb, offset + (top - y) * scan + left - x, scan, left, top, right - left, bottom - top, alpha);
    }

    static void drawString(String s, int x, int y, int anchor) {
        graphics.drawString(s, x, y, anchor);
    }

    static void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    static int getClipX() {
        return graphics.getClipX();
    }

    static int getClipY() {
        return graphics.getClipY();
    }

    static int getClipWidth() {
        return graphics.getClipWidth();
    }

    static int getClipHeight() {
        return graphics.getClipHeight();
    }

    static void translate(int dx, int dy) {
        graphics.translate(dx, dy);
    }

    // ---- fixed point (12 fractional bits), angles in fixed-point degrees ----

    static int toFixed(int n) {
        return n << 12;
    }

    static int fromFixed(int f) {
        return f >> 12;
    }

    static int fixedMul(int a, int b) {
        return (int) ((long) a * b >> 12);
    }

    static int roundFixed(int f) {
        return (f + 2048) >> 12;
    }

    static int sin(int angle) {
        int a = angle % fullAngle;
        if (a < 0)
            a += fullAngle;
        int d = a >> 12;
        return SINES[d] + ((SINES[d + 1] - SINES[d]) * (a & 4095) >> 12);
    }

    static int cos(int angle) {
        return sin(angle % fullAngle + angleAhead);
    }

    static int scaled(int n) {
        return n;
    }

    // Fixed factor that turns twice an angle in fixed degrees into pixels of a 360-degree
    // panorama w pixels wide.
    static int scaleFor(int w) {
        return toFixed(w) / 720;
    }

    // 0..255 as a fixed-point fraction (255 is 1.0).
    static int scaleByte(int b) {
        return (b << 12) / 255;
    }

    static int min(int a, int b) {
        return a < b ? a : b;
    }

    static int max(int a, int b) {
        return a > b ? a : b;
    }

    static int abs(int a) {
        return a < 0 ? -a : a;
    }

    // lo..hi, both included.
    static int random(int lo, int hi) {
        return lo + rng.nextInt(hi - lo + 1);
    }

    // lo..hi-1.
    static int randomInt(int lo, int hi) {
        return lo + rng.nextInt(hi - lo);
    }

    static void seedRandom(long seed) {
        rng.setSeed(seed);
    }

    static long nextRandomSeed() {
        return System.currentTimeMillis();
    }

    // The indices of keys in ascending key order.
    static int[] sortIndices(int[] keys) {
        int[] order = new int[keys.length];
        for (int i = 0; i < order.length; i++) {
            int j = i;
            while (j > 0 && keys[order[j - 1]] > keys[i]) {
                order[j] = order[j - 1];
                j--;
            }
            order[j] = i;
        }
        return order;
    }

    static void copyArray(int[] src, int srcPos, int[] dst, int dstPos, int length) {
        System.arraycopy(src, srcPos, dst, dstPos, length);
    }

    // ---- packs ----

    private static byte[] readFile(String path) {
        try {
            InputStream in = ScreenFlusher.class.getResourceAsStream(path);
            byte[] data = new byte[4096];
            int n = 0;
            int r;
            while ((r = in.read(data, n, data.length - n)) > 0) {
                n += r;
                if (n == data.length) {
                    byte[] bigger = new byte[n * 2];
                    System.arraycopy(data, 0, bigger, 0, n);
                    data = bigger;
                }
            }
            in.close();
            byte[] out = new byte[n];
            System.arraycopy(data, 0, out, 0, n);
            return out;
        } catch (Exception e) {
            throw new RuntimeException(path + ": " + e);
        }
    }

    private static int u16(byte[] b, int p) {
        return (b[p] & 0xff) << 8 | (b[p + 1] & 0xff);
    }

    private static int s32(byte[] b, int p) {
        return (b[p] & 0xff) << 24 | (b[p + 1] & 0xff) << 16 | (b[p + 2] & 0xff) << 8 | (b[p + 3] & 0xff);
    }

    // Start (the tag byte) of entry i of the pack b.
    private static int entryStart(byte[] b, int i) {
        return 2 + 4 * (u16(b, 0) + 1) + s32(b, 2 + 4 * i);
    }

    private static int entryEnd(byte[] b, int i) {
        return 2 + 4 * (u16(b, 0) + 1) + s32(b, 2 + 4 * (i + 1));
    }

    // The payload of entry i of the pack b (after the tag).
    private static byte[] entryBytes(byte[] b, int i) {
        int start = entryStart(b, i) + 1;
        byte[] out = new byte[entryEnd(b, i) - start];
        System.arraycopy(b, start, out, 0, out.length);
        return out;
    }

    // Opens a pack as the current one; an open pack is replaced.
    static void openPack(String path) {
        if (!path.equals(packName) || pack == null) {
            pack = readFile(path);
            packName = path;
        }
        position = 0;
    }

    static void closePack() {
        pack = null;
        packName = null;
    }

    static void selectEntry(int i) {
        position = entryStart(pack, i) + 1;
    }

    static int readByte() {
        return pack[position++] & 0xff;
    }

    static int readShort() {
        int v = u16(pack, position);
        position += 2;
        return v;
    }

    static int readInt() {
        int v = s32(pack, position);
        position += 4;
        return v;
    }

    // Entry i decoded by its tag: short[], int[], int[][] or String[].
    static Object readObject(int i) {
        selectEntry(i);
        int tag = pack[position - 1];
        if (tag == 1) {
            short[] s = new short[readShort()];
            for (int k = 0; k < s.length; k++)
                s[k] = (short) readShort();
            return s;
        }
        if (tag == 2)
            return readInts();
        if (tag == 3) {
            int[][] rows = new int[readShort()][];
            for (int k = 0; k < rows.length; k++)
                rows[k] = readInts();
            return rows;
        }
        if (tag == 4) {
            String[] s = new String[readShort()];
            for (int k = 0; k < s.length; k++) {
                int n = readShort();
                try {
                    s[k] = new String(pack, position, n, encoding);
                } catch (Exception e) {
                    s[k] = new String(pack, position, n);
                }
                position += n;
            }
            return s;
        }
        return entryBytes(pack, i);
    }

    private static int[] readInts() {
        int[] v = new int[readShort()];
        for (int k = 0; k < v.length; k++)
            v[k] = readInt();
        return v;
    }

    // Raw entry id of the pack path (null: the current pack), leaving the current pack as it is;
    // null when the pack has no such entry.
    static byte[] packEntry(String path, int id) {
        byte[] b = path == null || path.equals(packName) ? pack : readFile(path);
        if (b == null || id >= u16(b, 0))
            return null;
        return entryBytes(b, id);
    }

    // Raw entry i of the current pack (a sprite).
    static byte[] loadResource(int i) {
        return entryBytes(pack, i);
    }

    // Raw entry i of the current pack (a PNG image).
    static byte[] readResource(int i) {
        return entryBytes(pack, i);
    }

    // ---- text ----

    // Opens the text pack and makes its bank the current text; the pack stays open.
    static void loadTextBank(String path, int bank) {
        openPack(path);
        strings = (String[]) readObject(bank);
    }

    // Loads text bank `bank` of the pack; the third argument (1 in the game) is unused.
    static void loadStrings(String path, int bank, int unused) {
        loadTextBank(path, bank);
    }

    static String getText(int id) {
        return strings[id];
    }

    // The name of the text pack of a language: the only language is in pack "/1".
    static String languageCode(int language) {
        return String.valueOf(language + 1);
    }

    static void setEncoding(String name) {
        encoding = name;
    }

    // ---- record store ----

    // Stores data as record 1 of the store name, replacing what was there.
    static void saveRecord(String name, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, true);
            if (rs.getNumRecords() == 0)
                rs.addRecord(data, 0, data.length);
            else
                rs.setRecord(1, data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Record 1 of the store name, or null when there is none.
    static byte[] loadRecord(String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    static void writeInt(byte[] b, int offset, int value) {
        b[offset] = (byte) (value >> 24);
        b[offset + 1] = (byte) (value >> 16);
        b[offset + 2] = (byte) (value >> 8);
        b[offset + 3] = (byte) value;
    }

    static int readInt(byte[] b, int offset) {
        return s32(b, offset);
    }

    static void writeBytes(byte[] dst, int offset, byte[] src) {
        System.arraycopy(src, 0, dst, offset, src.length);
    }

    static void readBytes(byte[] src, int offset, byte[] dst) {
        System.arraycopy(src, offset, dst, 0, dst.length);
    }
}
