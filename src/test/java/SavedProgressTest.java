/*
 * Checks that the save record survives a restart and that a missing or bad record is replaced by
 * defaults. Before each test user.home points at a fresh temporary folder, so the file-backed
 * record stores start empty, and afterwards it is restored. Each test plays a first half, shuts
 * the phone down and passes its data to a static method that Phone.relaunch runs in a new launch.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The save record across restarts. The phone keeps its record stores in files here (host option
 * "--rms file" under a temporary user.home), so a second launch in a new loader finds them.
 */
@RunWith(Isolated.class)
public class SavedProgressTest {
    private String home;

    @Before
    public void useTemporaryHome() throws Exception {
        home = System.getProperty("user.home");
        System.setProperty("user.home", Files.createTempDirectory("home").toString());
    }

    @After
    public void restoreHome() {
        System.setProperty("user.home", home);
    }

    /** The record the game writes when it finds none: version 1, header 136, level 1 open. */
    static byte[] defaults(int language) {
        byte[] r = new byte[140];
        r[0] = 1;
        r[4] = (byte) 136;
        r[86] = 1;
        for (int b = 0; b < 4; b++) {
            // The last four bytes hold the language index big-endian: -1 gives four 0xFF bytes,
            // and 7 gives 0, 0, 0, 7.
            r[136 + b] = (byte) (language >> (24 - 8 * b));
        }
        return r;
    }

    @Test
    public void progressIsSavedAndLoadedAgainAfterARestart() throws Throwable {
        Phone.toTitle("--rms", "file");
        Phone.titleToMenu(false);
        int score = StoryJobsTest.winLevelOne();
        Phone.press(Phone.FIRE);
        Phone.waitState(14);
        Phone.press(Phone.RSK);
        Phone.waitMenu();
        byte[] saved = Phone.record();
        // Byte 11 must hold level 1's best score and byte 87 level 2's open flag.
        assertEquals(score, saved[11]);
        assertEquals("level 2 open", 1, saved[87]);
        Phone.shutdown();
        Phone.relaunch(getClass(), "afterRestart", saved, score);
    }

    static void afterRestart(byte[] saved, int score) {
        Phone.toTitle("--rms", "file");
        // With a saved language, the new launch skips the language list and keeps index 0.
        assertEquals("language kept: no list", 0, BitmapFont.currentLangIndex);
        assertArrayEquals(saved, Phone.record());
        assertEquals(score, ((byte[]) Phone.get("bestGameScores"))[0]);
        assertEquals(score, ((int[]) Phone.get("highscorePoints"))[0]);
        Phone.titleToMenu(false);
        Phone.menu(0, 10);
        Phone.press(Phone.FIRE);
        Phone.waitState(11);
        assertEquals(2, Phone.i("maxActualLevel"));
    }

    @Test
    public void aMissingOrBadRecordFallsBackToDefaults() throws Throwable {
        Phone.start("--rms", "file");
        Phone.waitLanguages();
        assertArrayEquals("none found: defaults", defaults(-1), Phone.record());
        // The bad record has version 2 in byte 0, a changed byte 5 and level 2 unlocked, and the
        // relaunch must drop all of it.
        byte[] bad = defaults(7);
        bad[0] = 2;
        bad[5] = 9;
        bad[87] = 1;
        RecordStore.deleteRecordStore("0");
        RecordStore store = RecordStore.openRecordStore("0", true);
        store.addRecord(bad, 0, bad.length);
        store.closeRecordStore();
        Phone.shutdown();
        Phone.relaunch(getClass(), "afterBadRecord");
    }

    static void afterBadRecord() {
        Phone.start("--rms", "file");
        // Both the language list and the title are accepted as the first screen after the bad
        // record.
        Phone.waitFor("the language list or the title", 60000, () -> Phone.state() == 20 || Phone.state() == 4);
        assertEquals(0, Phone.i("currLevel"));
        assertEquals(0, ((byte[]) Phone.get("unlockLevelsStatus"))[1]);
        byte[] record = Phone.record();
        assertNotNull(record);
        // The replacement record carries the language index the game holds at this point.
        assertArrayEquals("bad one replaced by defaults", defaults(BitmapFont.currentLangIndex), record);
    }
}
