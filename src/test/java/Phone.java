import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts GMIDlet in MicroEmulator's headless host and plays it through the canvas's key methods.
 * Game state is only read (by reflection), never written. Used inside a loader of Isolated.
 */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;
    public static final int STAR = 42, POUND = 35;

    private Phone() {
    }

    public static void start(String... extra) {
        String[] base = {"--appclassloader", "system", "--resizableDevice", "128", "160"};
        String[] args = new String[base.length + extra.length + 1];
        System.arraycopy(base, 0, args, 0, base.length);
        System.arraycopy(extra, 0, args, base.length, extra.length);
        args[args.length - 1] = "GMIDlet";
        Headless.main(args);
        waitFor("the canvas", 20000, () -> GMIDlet.canvas != null);
    }

    /** Sets up MicroEmulator's device (images, fonts, a memory record store) without a MIDlet. */
    public static void device() throws Exception {
        Headless host = new Headless();
        Common emulator = (Common) read(Headless.class, "emulator", host);
        List<String> args = new ArrayList<String>(Arrays.asList("--rms", "memory", "--resizableDevice", "128", "160"));
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
            J2SEDevice.class);
    }

    /** Ends the MIDlet the way the host does, so its loop thread stops. */
    public static void shutdown() throws Exception {
        if (GMIDlet.canvas != null && !destroyed()) {
            MIDletBridge.getMIDletAccess(GMIDlet.canvas.midlet).destroyApp(true);
        }
    }

    public static boolean destroyed() {
        return (Boolean) read(MIDlet.class, "destroyed", GMIDlet.canvas.midlet);
    }

    // ---- reading state -------------------------------------------------------------------------

    public static Object read(Class<?> c, String name, Object target) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (Exception e) {
            throw new AssertionError("no field " + c.getName() + "." + name, e);
        }
    }

    /** A field of the canvas: of KimPossibleCanvas or GameCanvas, static or of the instance. */
    public static Object get(String name) {
        for (Class<?> c = KimPossibleCanvas.class; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(Modifier.isStatic(f.getModifiers()) ? null : GMIDlet.canvas);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    public static int i(String name) {
        return ((Number) get(name)).intValue();
    }

    public static boolean b(String name) {
        return (Boolean) get(name);
    }

    public static int state() {
        return i("currAppState");
    }

    public static String text(int id) {
        return GMIDlet.canvas.getUtfText(id);
    }

    /** The left and right softkey labels. */
    public static String cmd1() {
        return (String) get("cmd1String");
    }

    public static String cmd2() {
        return (String) get("cmd2String");
    }

    /** The game's save record, RMS store "0", or null. */
    public static byte[] record() {
        return GMIDlet.canvas.loadFromPersistentStore(0);
    }

    // ---- waiting -------------------------------------------------------------------------------

    public static void waitFor(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                String at = GMIDlet.canvas == null ? "" : " (state " + state() + ", painted " + b("paintingCompleted") + ")";
                fail("timed out waiting for " + what + at);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void waitState(int s) {
        waitState(s, 20000);
    }

    /** Waits for the state and for the tick that entered it to end. */
    public static void waitState(int s, long millis) {
        waitFor("state " + s, millis, () -> state() == s);
        tick();
    }

    /** Returns once the game loop has finished the tick that was running. */
    public static void tick() {
        long t = (Long) get("lastTickTime");
        waitFor("a tick", 10000, () -> (Long) get("lastTickTime") != t);
    }

    // ---- keys ----------------------------------------------------------------------------------

    public static void hold(int code) {
        GMIDlet.canvas.keyPressed(code);
        waitFor("key " + code + " to be read", 10000, () -> i("pendingPressedKeyBits") == 0);
    }

    public static void release(int code) {
        GMIDlet.canvas.keyReleased(code);
        waitFor("key " + code + " to be let go", 10000, () -> i("pendingReleasedKeyBits") == 0);
        tick();
    }

    /** One key press: typed in one tick, released in the next; any state change it made is applied. */
    public static void press(int code) {
        hold(code);
        release(code);
    }

    public static void press(int... codes) {
        for (int c : codes) {
            press(c);
        }
    }

    /** Holds a key until the condition holds. */
    public static void holdUntil(int code, String what, long millis, BooleanSupplier condition) {
        hold(code);
        try {
            waitFor(what, millis, condition);
        } finally {
            release(code);
        }
    }

    // ---- ways through the game -----------------------------------------------------------------

    /** Starts the phone and goes through the first-run language list (first language) to the title. */
    public static void toTitle(String... hostArgs) {
        start(hostArgs);
        waitFor("the language list or the title", 60000, () -> state() == 20 || state() == 4);
        if (state() == 20) {
            waitLanguages();
            press(FIRE);
            waitState(4);
        }
    }

    /** The language list once it is drawn and takes keys. */
    public static void waitLanguages() {
        waitState(20);
        waitFor("the language list", 10000, () -> cmd1() != null);
    }

    /** From the title through the sound question to a main menu that takes keys. */
    public static void titleToMenu(boolean sound) {
        waitState(4);
        while (state() == 4) {
            press(FIRE);
        }
        waitState(21);
        press(sound ? LSK : RSK);
        waitMenu();
    }

    public static void waitMenu() {
        waitState(5);
        waitFor("the main-menu intro", 20000, () -> !b("mainMenuFirstTime"));
    }

    public static void toMenu() {
        toTitle();
        titleToMenu(false);
    }

    /** Moves the cursor of the current menu to the row. */
    public static void row(int row) {
        while (i("currMenuItem") != row) {
            press(DOWN);
        }
    }

    /** Main-menu row of an action number 0..7 (Play .. Exit); without a portal link row 4 is gone. */
    public static int menuRow(int action) {
        return BitmapFont.portalUrl == null && action > 4 ? action - 1 : action;
    }

    public static void menu(int action, int expectedState) {
        row(menuRow(action));
        press(FIRE);
        waitState(expectedState);
    }

    /** Types the main-menu cheat sequence (1, UP, LEFT, 3, UP, DOWN) as a new group of six keys. */
    public static void cheat() {
        assertEquals(5, state());
        waitFor("a fresh cheat group", 10000, () -> i("cheatsCounter") == 0);
        boolean before = b("cheatsEnabled");
        press('1', UP, LEFT, '3', UP, DOWN);
        assertTrue("cheat toggled", b("cheatsEnabled") != before);
    }

    /** Stage select: holds UP or DOWN until the level index is reached, then starts it. */
    public static void stage(int level) {
        waitState(11);
        while (i("currLevel") != level) {
            int key = i("currLevel") < level ? UP : DOWN;
            hold(key);
            waitFor("level " + level, 20000, () -> key == UP ? i("currLevel") >= level : i("currLevel") <= level);
            release(key);
        }
        press(FIRE);
    }

    /** Goes through the briefing pages, if any, into a level whose intro has ended. */
    public static void play() {
        waitFor("the briefing or the level", 20000, () -> state() == 14 || state() == 2);
        while (state() == 14) {
            press(FIRE);
        }
        waitState(2);
        waitFor("the level intro", 20000, () -> i("gameStatus") == 1);
    }

    /** Main menu, cheats on, stage select, the level (index) started and its intro over. */
    public static void toLevel(int level) {
        toMenu();
        cheat();
        menu(0, 11);
        stage(level);
        play();
    }

    // ---- the board -----------------------------------------------------------------------------

    public static int cell(int row, int col) {
        return ((byte[]) get("currMap"))[row * i("numColumns") + col] & 0xF;
    }

    /** Moves Kim one cell with a direction key and waits until the move and tile change end. */
    public static void step(int key) {
        press(key);
        waitFor("the move to end", 10000, () -> i("waitEndAnim") == 0 && i("kimStatus") != 3);
    }

    // ---- the minigame -------------------------------------------------------------------------

    /** Jumps only when the egg would fall off or land lower, until every life is lost. */
    public static void loseEgg() {
        waitFor("the minigame to run", 20000, () -> i("eggGameStatus") == 3);
        long end = System.currentTimeMillis() + 120000;
        while (i("eggGameStatus") == 3) {
            assertTrue("the egg still has lives", System.currentTimeMillis() < end);
            jumpIf(false);
        }
        waitFor("the end menu", 10000, () -> i("eggGameStatus") == 4);
    }

    /**
     * Cheats on: jumps when the egg would land on a higher platform, keeping lives up with '9',
     * until one such landing is made.
     */
    public static void climbEgg() {
        waitFor("the minigame to run", 20000, () -> i("eggGameStatus") == 3);
        int level = i("eggCurrentLevel");
        long end = System.currentTimeMillis() + 120000;
        while (i("eggGameStatus") == 3 && i("eggCurrentLevel") == level) {
            assertTrue("a climb within two minutes", System.currentTimeMillis() < end);
            if (i("eggLife") < 3) {
                press('9');
            }
            jumpIf(true);
        }
    }

    /** One tick of waiting, or a jump (FIRE) when the egg can roll and would end up as wanted. */
    private static void jumpIf(boolean higher) {
        int target = i("eggStatus") == 5 ? landing() : -2;
        int[] py = (int[]) get("eggPlaformY");
        int cur = py[i("eggCurrPlaform")];
        if (target == -2 || (higher ? target < 0 || py[target] >= cur : target >= 0 && py[target] <= cur)) {
            tick();
            return;
        }
        press(FIRE);
        waitFor("the jump to end", 10000, () -> i("eggStatus") != 6 || i("eggGameStatus") != 3);
    }

    /**
     * Where a jump made now would end: a platform index, or -1 off the bottom. It follows the
     * egg's unfold animation of RP3 (up 75 px in 350 ms, then down 0.1925 px/ms) against platforms
     * that step one pixel every third 20 ms tick.
     */
    private static int landing() {
        int[] px = ((int[]) get("eggPlaformX")).clone(), py = ((int[]) get("eggPlaformY")).clone();
        int[] inc = ((int[]) get("eggPlaformIncX")).clone();
        int egg = ((int[]) get("refIds"))[9];
        int eggX = ((int[]) get("entityX0"))[egg];
        int width = 2 * (eggX - px[i("eggCurrPlaform")] - 1);
        int y0 = ((int[]) get("entityY0"))[egg] + ((int[]) get("entityY"))[egg];
        double y = y0;
        for (int t = 0; t < 8000; t += 20) {
            if (t % 60 == 40) {
                for (int j = 0; j < px.length; j++) {
                    py[j]++;
                    px[j] += inc[j];
                    if (px[j] <= 0 || px[j] + width > GameCanvas.canvasW) {
                        px[j] = px[j] <= 0 ? 0 : GameCanvas.canvasW - width - 1;
                        inc[j] = -inc[j];
                    }
                }
            }
            double prev = y;
            y = t <= 350 ? y0 - 75.0 * t / 350 : y0 - 75 + 0.1925 * (t - 350);
            for (int j = 0; y > prev && j < px.length; j++) {
                if (prev <= py[j] && y > py[j] && eggX >= px[j] && eggX <= px[j] + width) {
                    return j;
                }
            }
            if (y > GameCanvas.canvasH + 21) {
                return -1;
            }
        }
        return -1;
    }

    // ---- data files and other launches ---------------------------------------------------------

    /** The texts of /text__<code>.txt as stored: s16 size, s16 count, then s16 length and UTF-8 bytes. */
    public static String[] fileTexts(String code) {
        try (DataInputStream in = new DataInputStream(Phone.class.getResourceAsStream("/text__" + code + ".txt"))) {
            in.readShort();
            String[] texts = new String[in.readShort()];
            for (int n = 0; n < texts.length; n++) {
                byte[] b = new byte[in.readShort()];
                in.readFully(b);
                texts[n] = new String(b, StandardCharsets.UTF_8);
            }
            return texts;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    public static String fileText(String code, int id) {
        String[] texts = fileTexts(code);
        if (id < 0 || id >= texts.length) {
            throw new AssertionError("no text " + id);
        }
        return texts[id];
    }

    /** Writes the texts, stored as fileTexts reads them, to /text__<code>.txt in the overlay folder. */
    public static void writeTexts(String code, String[] texts) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        out.writeShort(texts.length);
        for (String t : texts) {
            byte[] b = t.getBytes(StandardCharsets.UTF_8);
            out.writeShort(b.length);
            out.write(b);
        }
        try (DataOutputStream file = new DataOutputStream(
                new FileOutputStream(new File(System.getProperty("phone.overlay"), "text__" + code + ".txt")))) {
            file.writeShort(body.size());
            file.write(body.toByteArray());
        }
    }

    /** The value after a key in /lang (the language list, then keys with or without values). */
    public static String langValue(String key) {
        try (DataInputStream in = new DataInputStream(Phone.class.getResourceAsStream("/lang"))) {
            for (int n = in.readShort(); n > 0; n--) {
                in.readUTF();
            }
            while (true) {
                if (in.readUTF().equals(key)) {
                    return in.readUTF();
                }
            }
        } catch (IOException e) {
            return null;
        }
    }

    /** The lines of the current text screen, one per line. */
    public static String lines() {
        StringBuilder b = new StringBuilder();
        String[] lines = (String[]) get("textLine");
        for (int n = 0; n < Math.min(i("textScreenNbrLines"), lines.length); n++) {
            b.append(lines[n]).append('\n');
        }
        return b.toString();
    }

    /** URLs the MIDlet asked the host to open. */
    public static final List<String> opened = new ArrayList<String>();

    public static void watchLinks() {
        Message.addListener((level, title, text, error) -> opened.add(text));
    }

    /**
     * Runs a static method of a test class in a phone of its own (a new loader, as a new VM), for
     * a restart; returns what it returns.
     */
    public static Object relaunch(Class<?> test, String method, Object... args) throws Throwable {
        ClassLoader loader = Isolated.loader(new File(System.getProperty("phone.overlay")));
        Thread t = Thread.currentThread();
        ClassLoader saved = t.getContextClassLoader();
        t.setContextClassLoader(loader);
        try {
            for (Method m : loader.loadClass(test.getName()).getDeclaredMethods()) {
                if (m.getName().equals(method)) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
            throw new AssertionError("no method " + method);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        } finally {
            loader.loadClass("Phone").getMethod("shutdown").invoke(null);
            t.setContextClassLoader(saved);
        }
    }

    /** Walks Kim to a cell over floor and tiles (never the start, exit or void cells). */
    public static void walkTo(int row, int col) {
        for (int key : plan(row * i("numColumns") + col, false)) {
            step(key);
        }
    }

    /**
     * The shortest key sequence from Kim's cell that wins the level: no type-0/1 tile left and a
     * move onto the exit. With lockedNextToExit it ends instead next to the exit while the exit is
     * still locked.
     */
    public static int[] solve(boolean lockedNextToExit) {
        return plan(-1, lockedNextToExit);
    }

    private static final int[] KEYS = {UP, DOWN, LEFT, RIGHT};
    private static final int[] DR = {-1, 1, 0, 0};
    private static final int[] DC = {0, 0, -1, 1};

    /** Breadth-first search over Kim's cell and, when solving, the values of the cycling tiles. */
    private static int[] plan(int target, boolean lockedNextToExit) {
        byte[] map = (byte[]) get("currMap");
        int rows = i("numRows"), cols = i("numColumns");
        long[] unit = new long[map.length];
        long cells = 1, vals = 0;
        for (int p = 0; p < map.length; p++) {
            int t = map[p] & 0xF;
            if (t <= 2 && target < 0) {
                unit[p] = cells;
                vals += t * cells;
                cells *= 3;
            }
        }
        long allTwo = cells - 1;
        long start = (i("kimRow") * cols + i("kimCol")) * cells + vals;
        Map<Long, long[]> from = new HashMap<Long, long[]>();
        from.put(start, null);
        ArrayDeque<Long> queue = new ArrayDeque<Long>();
        queue.add(start);
        while (!queue.isEmpty()) {
            long s = queue.poll();
            int pos = (int) (s / cells);
            long v = s % cells;
            for (int d = 0; d < 4; d++) {
                int r = pos / cols + DR[d], c = pos % cols + DC[d];
                if (r < 0 || r >= rows || c < 0 || c >= cols) {
                    continue;
                }
                int np = r * cols + c, t = map[np] & 0xF;
                if (t == 4 && target < 0 && (lockedNextToExit ? v != allTwo : v == allTwo)) {
                    List<Integer> keys = path(from, s);
                    if (!lockedNextToExit) {
                        keys.add(KEYS[d]);
                    }
                    return keys.stream().mapToInt(Integer::intValue).toArray();
                }
                if (t == 3 || t == 4 || t == 6) {
                    continue;
                }
                long nv = v;
                if (unit[np] > 0) {
                    long digit = v / unit[np] % 3;
                    nv += ((digit + 1) % 3 - digit) * unit[np];
                }
                long ns = np * cells + nv;
                if (!from.containsKey(ns)) {
                    from.put(ns, new long[] {s, KEYS[d]});
                    if (np == target) {
                        return path(from, ns).stream().mapToInt(Integer::intValue).toArray();
                    }
                    queue.add(ns);
                }
            }
        }
        throw new AssertionError("no way found on the board");
    }

    private static List<Integer> path(Map<Long, long[]> from, long s) {
        List<Integer> keys = new ArrayList<Integer>();
        for (long[] step = from.get(s); step != null; step = from.get(step[0])) {
            keys.add(0, (int) step[1]);
        }
        return keys;
    }
}
