/*
 * Unit tests that call the game's shared helpers directly and check them against input the tests
 * build themselves. The areas covered are a private highscore routine reached by reflection,
 * resource packs and text files, delta-coded animations, key-state bookkeeping, settings in the
 * record store, clipped sprite drawing, bitmap-font placement and sound loading. Builders such as
 * pack and animation write known byte layouts that are fed through activateResourcePackStream and
 * the loaders. Drawings are compared pixel by pixel through picture, which renders each drawing
 * onto its own fresh 48 x 48 image.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules the jobs rest on: highscores, reading resources, keys, settings, drawing, sounds. */
@RunWith(Isolated.class)
public class RulesTest {

    /**
     * Gives a GameCanvas with empty paint and tick bodies and a null constructor argument, so only
     * the inherited helpers run; each call makes a new instance, which the settings test needs to
     * see a second canvas load on its own.
     */
    static GameCanvas canvas() {
        return new GameCanvas(null) {
            public void paintGameView(Graphics g) {
            }

            public void tickGameLogic() {
            }
        };
    }

    static DataInputStream in(byte[] b) {
        return new DataInputStream(new ByteArrayInputStream(b));
    }

    // ---- highscores ----------------------------------------------------------------------------

    @Test
    public void highscoresStaySortedWithoutDuplicates() throws Exception {
        Phone.start();
        Phone.waitLanguages();
        // addHighscore is private, so it is fetched by reflection and invoked on GMIDlet.canvas
        // after the game has started and passed its language wait.
        Method add = KimPossibleCanvas.class.getDeclaredMethod("addHighscore", int.class, int.class);
        add.setAccessible(true);
        // Each pair is {levels, points}: (3, 40) and (50, 90) each come twice, so duplicates must
        // be dropped, and (2, 40) arrives after (3, 40) to fix the order of equal points.
        int[][] runs = {{3, 40}, {5, 70}, {2, 40}, {3, 40}, {50, 90}, {50, 90}, {7, 0}, {9, 10}, {4, 5}, {6, 50}};
        for (int[] run : runs) {
            add.invoke(GMIDlet.canvas, run[0], run[1]);
        }
        // Sorted, the entries are 90, 70, 50, 40, 40, 10, 5, 0, and only the top five are kept;
        // the later 40, from level 2, sits above the earlier one.
        assertArrayEquals("points, new equal ones above older ones", new int[] {90, 70, 50, 40, 40},
            (int[]) Phone.get("highscorePoints"));
        // A level below 50 is stored one lower, so (5, 70) gives 4 and (2, 40) gives 1, while 50
        // stays 50.
        assertArrayEquals("completed levels: one less below 50", new byte[] {50, 4, 5, 1, 2},
            (byte[]) Phone.get("highscoreLevels"));
    }

    // ---- GameCanvas ----------------------------------------------------------------------------

    /** A pack: u8, u16 count, s16 lengths, one meta byte each, s32 total, the data. */
    static byte[] pack(byte[]... resources) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        out.writeChar(resources.length);
        int total = 0;
        for (byte[] r : resources) {
            // writeShort keeps only the low 16 bits of a length; the 300-byte resource in the next
            // test checks that lengths above 255 use both bytes.
            out.writeShort(r.length);
            total += r.length;
        }
        out.write(new byte[resources.length]);
        // For the next test's pack the total is 3 + 0 + 300 = 303, and the header before the data
        // is 1 + 2 + 6 + 3 + 4 = 16 bytes.
        out.writeInt(total);
        for (byte[] r : resources) {
            out.write(r);
        }
        return bytes.toByteArray();
    }

    @Test
    public void packsAndTextFilesAreReadAsStored() throws Exception {
        Phone.device();
        GameCanvas canvas = canvas();
        byte[] big = new byte[300];
        for (int n = 0; n < big.length; n++) {
            big[n] = (byte) n;
        }
        // An empty middle resource checks that a zero length keeps its slot, and the 300 counting
        // bytes wrap past 255, so a misplaced offset changes the compared bytes.
        assertTrue(canvas.activateResourcePackStream(in(pack(new byte[] {1, 2, 3}, new byte[0], big))));
        assertArrayEquals(new byte[] {1, 2, 3}, canvas.getResourceBytes(0));
        assertEquals(0, canvas.getResourceBytes(1).length);
        assertArrayEquals(big, canvas.getResourceBytes(2));
        // The same resource read as a stream must give the bytes that getResourceBytes returned.
        byte[] read = new byte[300];
        canvas.getResourceStream(2).readFully(read);
        assertArrayEquals(big, read);
        // A null stream must be refused with false rather than an exception.
        assertFalse(canvas.activateResourcePackStream(null));

        // Plain ASCII, Polish letters, a euro sign and an empty string cover multi-byte characters
        // and a zero-length entry.
        String[] texts = {"Plain", "za\u017c\u00f3\u0142\u0107", "\u20ac 5", ""};
        Phone.writeTexts("zz", texts);
        // The static language fields are pointed at "zz", the code the texts were just written
        // under.
        BitmapFont.languageCodes = new String[] {"zz"};
        BitmapFont.currentLangIndex = 0;
        canvas.activateUtfTextsResource(0);
        for (int id = 0; id < texts.length; id++) {
            assertEquals(texts[id], canvas.getUtfText(id));
        }
    }

    /** Key lists {loop, then per key duration, x, y, flags, frame} and frames {sprite, x, y per part}. */
    static byte[] animation(int[][] lists, int[][] frames) throws IOException {
        // There are eleven value streams: 0 is the loop value, 1 the key count, 2 to 6 the five
        // key fields, 7 the parts per frame, and 8 to 10 the sprite, x and y of each part.
        List<List<Integer>> parts = new ArrayList<List<Integer>>();
        for (int p = 0; p < 11; p++) {
            parts.add(new ArrayList<Integer>());
        }
        for (int[] list : lists) {
            parts.get(0).add(list[0]);
            // Each key takes five numbers after the loop value, so a list of length 11 holds (11 -
            // 1) / 5 = 2 keys.
            parts.get(1).add((list.length - 1) / 5);
            for (int k = 1; k < list.length; k++) {
                // (k - 1) % 5 deals the key fields round robin: k = 1 sends the duration to stream
                // 2, k = 5 the frame to stream 6, and k = 6 the next key's duration back to stream
                // 2.
                parts.get(2 + (k - 1) % 5).add(list[k]);
            }
        }
        for (int[] frame : frames) {
            // Each part takes three numbers, so {0, 1, 1} is a frame of one part.
            parts.get(7).add(frame.length / 3);
            for (int k = 0; k < frame.length; k++) {
                parts.get(8 + k % 3).add(frame[k]);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The header holds the list count and the frame count, then the fixed values 4096, 4096
        // and 512.
        out.writeChar(lists.length);
        out.writeChar(frames.length);
        out.writeChar(4096);
        out.writeChar(4096);
        out.writeChar(512);
        for (int p = 0; p < 11; p++) {
            // The streams are written one after another, and each is delta-coded from 0 against
            // its own previous value.
            int previous = 0;
            for (int v : parts.get(p)) {
                // Stream 8, the sprite indices, is written raw and without the escape, so its
                // values must fit a signed byte.
                int delta = p == 8 ? v : v - previous;
                // A delta outside -127..127 is written as the marker byte -128 followed by a
                // 16-bit value, and -128 is never written as a plain delta. Example: the y stream
                // -20, 200, 0, 0, 0 becomes -20, then -128 and 220, then -128 and -200, then 0 and
                // 0.
                if (p != 8 && (delta < -127 || delta > 127)) {
                    out.writeByte(-128);
                    out.writeShort(delta);
                } else {
                    out.writeByte(delta);
                }
                previous = v;
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void animationsLoopAndInterpolateAsStored() throws Exception {
        Phone.device();
        GameCanvas c = canvas();
        // Both keys of list 0 carry the 0x40 flag bit, and the halfway values asserted below are
        // straight proportions of each key's move.
        int lin = 0x40;
        // List 0 takes 100 ms to reach (40, -20), then 200 ms to reach (40, 200), with loop value
        // 1. Lists 1 to 3 each hold one still key of 50 or 30 ms and have the loop values 2, -1
        // and 0.
        byte[] anim = animation(new int[][] {
            {1, 100, 40, -20, lin | 5, 0, 200, 40, 200, lin | 1, 1},
            {2, 50, 0, 0, 0, 0},
            {-1, 30, 0, 0, 0, 0},
            {0, 30, 0, 0, 0, 0}}, new int[][] {{0, 0, 0}, {0, 1, 1}});
        // Resource 0 is five zero bytes, which places the animation at index 1.
        c.activateResourcePackStream(in(pack(new byte[5], anim)));
        c.loadResourceAnimations(1);

        c.initializeAnimation(0, 1, 0);
        // 50 of 100 ms gives half the move to the first key, x 40 / 2 = 20 and y -20 / 2 = -10;
        // the deltas are the change since the previous update.
        assertTrue(c.updateAnimation(0, 50));
        assertEquals("halfway to the first key", 20, c.animationDeltaX);
        assertEquals(-10, c.animationDeltaY);
        // The next 50 ms finishes the first key and adds the other 20 in x.
        assertTrue(c.updateAnimation(0, 50));
        assertEquals(20, c.animationDeltaX);
        // After 100 of the second key's 200 ms, y goes from -20 to -20 + 220 / 2 = 90, a change of
        // 110, while x stays at 40.
        assertTrue(c.updateAnimation(0, 100));
        assertEquals("halfway from -20 to 200", 110, c.animationDeltaY);
        assertEquals("the passed key's frame", 1, c.animation[5]);
        // Loop value 1 plays a single pass, so running past the end returns false and leaves y at
        // the last key's 200.
        assertFalse("one pass only", c.updateAnimation(0, 1000));
        assertEquals("clamped to the last key", 200, c.animation[4]);
        // Once the animation has ended, further updates return false and report no movement.
        assertFalse(c.updateAnimation(0, 10));
        assertEquals(0, c.animationDeltaY);

        c.initializeAnimation(1, 1, 1);
        // Loop value 2 with a single 50 ms key: 60 ms falls inside the passes, and 120 ms is past
        // both, so the second update returns false.
        assertTrue(c.updateAnimation(1, 60));
        assertFalse("two passes of 50", c.updateAnimation(1, 60));
        c.initializeAnimation(2, 1, 2);
        // Loop value -1 never ends, and loop value 0 returns false on its first update.
        assertTrue("endless", c.updateAnimation(2, 10000));
        c.initializeAnimation(3, 1, 3);
        assertFalse("stopped", c.updateAnimation(3, 10));
    }

    @Test
    public void keyStatesFollowPressesAndReleases() throws Exception {
        Phone.device();
        GameCanvas c = canvas();
        // UP maps to bit 1; a press shows only after updateKeyStates, as held and, on that first
        // tick only, as typed.
        c.keyPressed(Phone.UP);
        c.updateKeyStates();
        assertTrue(c.isKeyPressed((byte) 1));
        assertEquals(1 << 1, c.getKeyTypedStates());
        c.updateKeyStates();
        assertTrue("held", c.isKeyPressed((byte) 1));
        assertEquals("typed once", 0, c.getKeyTypedStates());
        // A release is reported for one tick and cleared on the next.
        c.keyReleased(Phone.UP);
        c.updateKeyStates();
        assertFalse(c.isKeyPressed((byte) 1));
        assertEquals(1 << 1, c.getKeyReleasedStates());
        c.updateKeyStates();
        assertEquals(0, c.getKeyReleasedStates());

        // A press and release of '5' before a tick still yield both a typed and a released bit 21
        // on the next update, and nothing after the following update.
        c.keyPressed('5');
        c.keyReleased('5');
        c.updateKeyStates();
        assertEquals("a tap between ticks still counts", 1 << 21, c.getKeyTypedStates());
        assertEquals(1 << 21, c.getKeyReleasedStates());
        c.updateKeyStates();
        assertEquals(0, c.getKeyPressedStates() | c.getKeyTypedStates() | c.getKeyReleasedStates());

        // The right soft key sets two bits at once, 4 and 29.
        c.keyPressed(Phone.RSK);
        c.updateKeyStates();
        assertEquals("right soft key", 1 << 4 | 1 << 29, c.getKeyPressedStates());
        // resetKeyStates clears the held keys at once, yet the next update still reports them as
        // released.
        c.resetKeyStates();
        assertEquals(0, c.getKeyPressedStates());
        c.updateKeyStates();
        assertEquals("reported let go", 1 << 4 | 1 << 29, c.getKeyReleasedStates());
        // Key code 0 maps to no bit, so no typed state appears.
        c.keyPressed(0);
        c.updateKeyStates();
        assertEquals(0, c.getKeyTypedStates());
    }

    @Test
    public void settingsAreLoadedOnceAndStoredAsThreeFlags() throws Exception {
        Phone.device();
        GameCanvas c = canvas();
        // With no record under id -9, persistSettings(false) keeps the defaults, leaves optionOne
        // true and stores three bytes of -1.
        c.persistSettings(false);
        assertArrayEquals("defaults stored", new byte[] {-1, -1, -1}, c.loadFromPersistentStore(-9));
        assertTrue(c.optionOne);
        c.optionOne = false;
        // persistSettings(true) writes the current flags with true as 1 and false as 0, so
        // clearing optionOne gives {0, 1, 1}.
        c.persistSettings(true);
        assertArrayEquals(new byte[] {0, 1, 1}, c.loadFromPersistentStore(-9));

        // A second canvas loads the stored flags on its first call; optionTwo is read by field
        // name through Phone.read.
        GameCanvas d = canvas();
        d.persistSettings(false);
        assertFalse("loaded", d.optionOne);
        assertTrue((Boolean) Phone.read(GameCanvas.class, "optionTwo", d));
        // After the record changes, a second persistSettings(false) on d must leave its flags as
        // they were.
        c.saveToPersistentStore(-9, new byte[] {1, 0, 0});
        d.persistSettings(false);
        assertFalse("loaded only once", d.optionOne);

        // A two-byte record has the wrong size, so a fresh canvas keeps the defaults and rewrites
        // the three default bytes.
        c.saveToPersistentStore(-9, new byte[] {0, 0});
        GameCanvas e = canvas();
        e.persistSettings(false);
        assertTrue("wrong size: defaults", e.optionOne);
        assertArrayEquals(new byte[] {-1, -1, -1}, e.loadFromPersistentStore(-9));
    }

    // ---- drawing -------------------------------------------------------------------------------

    /** Pixels of a dark blue 48 x 48 picture after the drawing. */
    static int[] picture(Consumer<Graphics> drawing) {
        Image image = Image.createImage(48, 48);
        Graphics g = image.getGraphics();
        // The same background fill goes into every picture, so two pictures compare equal only if
        // their drawings set the same pixels to the same colours.
        g.setColor(0x203040);
        g.fillRect(0, 0, 48, 48);
        drawing.accept(g);
        int[] rgb = new int[48 * 48];
        // With a scan length of 48, the 48 rows lie one after another in the array.
        image.getRGB(rgb, 0, 48, 0, 0, 48, 48);
        return rgb;
    }

    @Test
    public void spriteFramesDrawTheirRegionClippedToTheImage() throws Exception {
        Phone.device();
        Image image = Image.createImage(8, 8);
        Graphics g = image.getGraphics();
        // Each pixel gets its own colour from its x and y, so a region taken from the wrong place
        // or mirrored the wrong way changes the compared pixels.
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                g.setColor(x * 30, y * 30, 99);
                g.fillRect(x, y, 1, 1);
            }
        }
        SpriteFrame frame = new SpriteFrame(image);
        // By the expected drawRegion calls, the six shorts are a draw offset (2, 1) and a source
        // region x 3, y 2, width 4, height 3. Drawn at (20, 20), the region lands at (22, 21), and
        // anchor 20 is TOP | LEFT.
        frame.setFrame(new short[] {2, 1, 3, 2, 4, 3});
        assertArrayEquals(picture(p -> p.drawRegion(image, 3, 2, 4, 3, 0, 22, 21, 20)),
            picture(p -> frame.draw(p, 20, 20, 0)));
        // Flag 2 draws with TRANS_MIRROR and takes the offset leftward from posX: 20 - 2 - 4 = 14.
        assertArrayEquals("mirrored left of posX", picture(p -> p.drawRegion(image, 3, 2, 4, 3, 2, 14, 21, 20)),
            picture(p -> frame.draw(p, 20, 20, 2)));
        // Flag 1 draws with TRANS_MIRROR_ROT180, a vertical flip, and takes the offset upward: 20
        // - 1 - 3 = 16.
        assertArrayEquals("flipped above posY", picture(p -> p.drawRegion(image, 3, 2, 4, 3, 1, 22, 16, 20)),
            picture(p -> frame.draw(p, 20, 20, 1)));

        SpriteFrame edge = new SpriteFrame(image);
        // A 4 x 4 region at (6, 5) on the 8 x 8 image keeps only 8 - 6 = 2 columns and 8 - 5 = 3
        // rows.
        edge.setFrame(new short[] {0, 0, 6, 5, 4, 4});
        assertArrayEquals("trimmed at the image edge", picture(p -> p.drawRegion(image, 6, 5, 2, 3, 0, 20, 20, 20)),
            picture(p -> edge.draw(p, 20, 20, 0)));
        SpriteFrame before = new SpriteFrame(image);
        // A 5 x 4 region at (-2, -1) keeps 3 x 3 pixels from (0, 0), and the cut columns and rows
        // move the drawing 2 right and 1 down, to (22, 21).
        before.setFrame(new short[] {0, 0, -2, -1, 5, 4});
        assertArrayEquals("a negative origin trims and moves right and down",
            picture(p -> p.drawRegion(image, 0, 0, 3, 3, 0, 22, 21, 20)), picture(p -> before.draw(p, 20, 20, 0)));
        // Mirrored, the cut columns fall on the right, so the drawing still starts where the full
        // 5-wide region would: 20 - 5 = 15.
        assertArrayEquals("and mirrored, keeps its left edge",
            picture(p -> p.drawRegion(image, 0, 0, 3, 3, 2, 15, 21, 20)), picture(p -> before.draw(p, 20, 20, 2)));
        SpriteFrame outside = new SpriteFrame(image);
        // A region starting at (9, 9) lies wholly outside the image, so the picture must match the
        // blank one.
        outside.setFrame(new short[] {0, 0, 9, 9, 3, 3});
        assertArrayEquals("nothing outside", picture(p -> { }), picture(p -> outside.draw(p, 20, 20, 0)));
    }

    @Test
    public void fontWidthsAndAnchorsPlaceTheText() throws Exception {
        Phone.device();
        BitmapFont.languageCodes = new String[] {"en"};
        BitmapFont.currentLangIndex = 0;
        BitmapFont.loadFont(new DataInputStream(RulesTest.class.getResourceAsStream("/font")));
        for (int font = 0; font < 3; font++) {
            final int f = font;
            int h = BitmapFont.getLineHeight(f);
            assertTrue(h > 0);
            String s = "Ab 7\u0142";
            int width = BitmapFont.stringWidth(f, s);
            assertEquals(BitmapFont.charsWidth(f, s.toCharArray(), s.length()), width);
            // Drawing the whole string must equal drawing it one character at a time with x moved
            // by charWidth each step, so no extra spacing appears between characters.
            assertArrayEquals("each character advances by its width", picture(p -> {
                int x = 2;
                for (char ch : s.toCharArray()) {
                    BitmapFont.drawString(p, f, String.valueOf(ch), x, 5, 20);
                    x += BitmapFont.charWidth(f, ch);
                }
            }), picture(p -> BitmapFont.drawString(p, f, s, 2, 5, 20)));
            // Anchor 40 is BOTTOM | RIGHT, so text drawn at (46, 30) must match a TOP | LEFT draw
            // at (46 - width, 30 - height).
            int[] left = picture(p -> BitmapFont.drawString(p, f, s, 46 - width, 30 - h, 20));
            assertArrayEquals("right, bottom", left, picture(p -> BitmapFont.drawString(p, f, s, 46, 30, 40)));
            // Anchor 3 is HCENTER | VCENTER; the halves use >> 1, so an odd size rounds the offset
            // down: a width of 27 gives 24 - 13 = 11.
            int[] centred = picture(p -> BitmapFont.drawString(p, f, s, 24 - (width >> 1), 24 - (h >> 1), 20));
            assertArrayEquals("centred", centred, picture(p -> BitmapFont.drawString(p, f, s, 24, 24, 3)));
            // This check keeps the comparisons from passing only because nothing was drawn.
            assertFalse("drawn", java.util.Arrays.equals(picture(p -> { }), centred));
            char[] after = ("WW" + s).toCharArray();
            // drawChars with offset 2 must skip the two leading W characters and draw just s.
            assertArrayEquals("from an offset, right, bottom", left,
                picture(p -> BitmapFont.drawChars(p, f, after, 2, s.length(), 46, 30, 40)));
        }
        byte[] font = RulesTest.class.getResourceAsStream("/font").readAllBytes();
        int width = BitmapFont.stringWidth(0, "Ab 7");
        // The test sets bit 0x4 in the third byte of the font data and expects font 0 to load and
        // measure as before.
        font[2] |= 4;
        BitmapFont.loadFont(in(font));
        assertEquals("an entry with flag 0x4 loads as well", width, BitmapFont.stringWidth(0, "Ab 7"));
    }

    // ---- sounds --------------------------------------------------------------------------------

    @Test
    public void soundEntriesFillTheirSlots() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(4);
        out.write(new byte[] {5, 60});
        out.writeShort(300);
        out.write(new byte[] {70, 0, 2, 0, 3, 0, 0});
        out.writeByte(4);
        out.writeShort(3);
        out.write(new byte[] {9, 8, 7, 1, 0, 1, 1, 0, 0});
        out.write(new byte[] {5, 72});
        out.writeShort(100);
        out.write(new byte[] {50, 0, 1, 3, 0, 0});
        out.write(new byte[] {9, 0, 1, 2, 0, 0});
        SoundPlayer.readSounds(in(bytes.toByteArray()));
        // The checks read the loaded slots by index. Slot 0 holds three short values, slot 1 the
        // sample bytes followed by one MIME index byte, and slot 3 the values of the later entry.
        // Slots 2 and 4 stay null, slot 4 because an entry of unknown type stops the reading.
        assertEquals(8, SoundPlayer.sounds.length);
        assertArrayEquals(new short[] {60, 300, 70}, (short[]) SoundPlayer.sounds[0]);
        assertArrayEquals("sample plus its MIME index", new byte[] {9, 8, 7, 1}, (byte[]) SoundPlayer.sounds[1]);
        assertNull(SoundPlayer.sounds[2]);
        assertArrayEquals("a later entry replaces", new short[] {72, 100, 50}, (short[]) SoundPlayer.sounds[3]);
        assertNull("an unknown type ends the list", SoundPlayer.sounds[4]);

        List<String> calls = new ArrayList<String>();
        // The Player proxy records every method called on it, answers getState with PREFETCHED and
        // returns null for all other calls.
        Object ended = java.lang.reflect.Proxy.newProxyInstance(RulesTest.class.getClassLoader(),
            new Class<?>[] {javax.microedition.media.Player.class}, (proxy, m, args) -> {
                calls.add(m.getName());
                return m.getName().equals("getState") ? javax.microedition.media.Player.PREFETCHED : null;
            });
        // The private static player field is set by reflection to the proxy, which stands in as
        // the player left from sound 3.
        java.lang.reflect.Field player = SoundPlayer.class.getDeclaredField("player");
        player.setAccessible(true);
        player.set(null, ended);
        SoundPlayer.currentSound = 3;
        SoundPlayer.enabled = true;
        SoundPlayer.playSound(0);
        // A player in the PREFETCHED state counts as finished, so playSound must close it before
        // playing sound 0.
        assertTrue("a player that has ended is closed before the next sound", calls.contains("close"));
    }
}
