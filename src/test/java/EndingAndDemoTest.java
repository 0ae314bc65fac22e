/*
 * Plays the ending after the last stage and a demo build through Phone's key helpers, and checks
 * fields read by reflection. Isolated gives each method fresh static state and an overlay folder
 * that is read before the game's own resources.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The ending after level 50, and the demo build. */
@RunWith(Isolated.class)
public class EndingAndDemoTest {

    @Test
    public void endingAfterLevelFiftyRecordsTheRunAndMarksTheContinueMenu() {
        Phone.toMenu();
        Phone.cheat();
        Phone.menu(0, 11);
        Phone.stage(1);
        Phone.waitState(14);
        // The right soft key leaves the briefing of index 1. stage() then waits for stage select
        // again and moves to index 49, the fiftieth level.
        Phone.press(Phone.RSK);
        Phone.stage(49);
        Phone.play();
        Phone.press('9');
        Phone.waitState(15);
        int total = Phone.i("totalResult");
        Phone.press(Phone.FIRE);
        Phone.waitState(16);
        // The level index stays at 49 and does not go past the last stage.
        assertEquals("clamped", 49, Phone.i("currLevel"));
        Phone.waitFor("the fade", 20000, () -> Phone.text(7).equals(Phone.cmd1()));
        // Each FIRE turns one of five ending pages. Only the first three characters of each page's
        // text are compared.
        for (int dialog = 0; dialog < 5; dialog++) {
            Phone.press(Phone.FIRE);
            assertEquals(dialog + 1, Phone.i("currDialog"));
            assertTrue(Phone.lines().startsWith(Phone.text(69 + dialog).substring(0, 3)));
        }
        assertEquals(Phone.text(9), Phone.cmd2());
        Phone.waitFor("the credits to scroll", 10000, () -> Phone.i("fadeIncrement") > 4);
        Phone.press(Phone.RSK);
        Phone.waitMenu();
        // The run is recorded as 50 levels done.
        assertEquals(50, ((byte[]) Phone.get("highscoreLevels"))[0]);
        assertEquals(total, ((int[]) Phone.get("highscorePoints"))[0]);
        Phone.menu(0, 10);
        assertEquals("all levels done", 99, ((int[]) Phone.get("continueMenuItems"))[1]);
    }

    @Test
    public void demoBuildShowsTheDemoScreenAfterLevelThreeAndItsLink() throws Exception {
        File lang = new File(System.getProperty("phone.overlay"), "lang");
        try (InputStream in = Phone.class.getResourceAsStream("/lang");
                FileOutputStream out = new FileOutputStream(lang)) {
            out.write(in.readAllBytes());
            // Appends the key "demo" to the overlay's copy of /lang in writeUTF form (a length of
            // 4, then the bytes), which makes this run the demo build.
            out.write(new byte[] {0, 4, 'd', 'e', 'm', 'o'});
        }
        Phone.toLevel(1);
        Phone.press('9');
        Phone.waitState(15);
        Phone.press(Phone.FIRE);
        Phone.play();
        // Index 2 is the third level, and ending it leads to the demo screen, state 22.
        assertEquals(2, Phone.i("currLevel"));
        Phone.press('9');
        Phone.waitState(22);
        assertEquals(Phone.langValue("demoMsg__en"), BitmapFont.demoMessage);
        assertEquals(Phone.langValue("demoURL__en"), BitmapFont.demoUrl);
        assertEquals(Phone.text(12), Phone.cmd1());
        assertEquals(Phone.text(3), Phone.cmd2());
        Phone.press(Phone.RSK);
        Phone.waitState(5);
        Phone.menu(6, 9);
        assertTrue(Phone.lines(), Phone.lines().contains("DEMO - " + Phone.text(35)));
        Phone.press(Phone.RSK);
        Phone.waitState(5);
        Phone.menu(1, 22);
        Phone.watchLinks();
        // Called on the canvas directly, because press() would wait on ticks of a MIDlet that this
        // key ends.
        GMIDlet.canvas.keyPressed(Phone.LSK);
        Phone.waitFor("the MIDlet to end", 10000, Phone::destroyed);
        Phone.waitFor("the link", 10000, () -> Phone.opened.size() == 1);
        assertTrue(Phone.opened.get(0), Phone.opened.get(0).endsWith(BitmapFont.demoUrl));
    }
}
