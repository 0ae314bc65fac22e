/*
 * Checks each main-menu job on a fresh phone: first start, language and sound switching,
 * highscores, help paging and one-page help after a restart, About, the portal link, exit and
 * cheats. Each check runs after a waited-for state, so the tick that entered that state has ended.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Jobs of the menus: start, language, sound, highscores, help, about, link, exit, cheats. */
@RunWith(Isolated.class)
public class MenuJobsTest {

    /**
     * Reads bytes 136..139 of the save record, where the language choice is kept, as a big-endian
     * int. For the bytes 0, 0, 0, 1 it gives 1.
     */
    static int langInt(byte[] record) {
        return (record[136] << 24) | ((record[137] & 0xFF) << 16) | ((record[138] & 0xFF) << 8) | (record[139] & 0xFF);
    }

    @Test
    public void startGoesThroughLanguageTitleAndSoundPromptToTheMainMenu() {
        Phone.start();
        // The first start gets a minute to reach the language list, state 20, after the splash
        // logos.
        Phone.waitState(20, 60000);
        Phone.waitLanguages();
        assertEquals("languages with a text file", 2, BitmapFont.languageCount);
        assertEquals("no language chosen yet", -1, BitmapFont.currentLangIndex);
        assertTrue("both splash logos shown", Phone.i("splashscreenLogo") >= 2);
        Phone.press(Phone.FIRE);
        Phone.waitState(4);
        assertEquals(0, BitmapFont.currentLangIndex);
        assertTrue("font loaded", BitmapFont.getLineHeight(0) > 0);
        // These text ids must match the English file as stored, which shows the first language's
        // texts are loaded.
        for (int id : new int[] {0, 1, 2, 90, 98}) {
            assertEquals("text " + id, Phone.fileText("en", id), Phone.text(id));
        }
        while (Phone.state() == 4) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitState(21);
        assertEquals(Phone.text(5), Phone.cmd1());
        assertEquals(Phone.text(6), Phone.cmd2());
        Phone.press(Phone.RSK);
        Phone.waitMenu();
        assertFalse("sound off", SoundPlayer.enabled);
        assertEquals(Phone.text(2), Phone.cmd1());
        assertNull(Phone.cmd2());
        // The eight rows include the portal link. Phone.menuRow drops row 4 when there is no link.
        assertEquals("rows with the portal link", 8, Phone.i("currMaxMenuItem"));
        Phone.press(Phone.RSK);
        assertEquals("the right soft key does nothing", 5, Phone.state());
        // From row 0, two DOWNs reach row 2. Three UPs then go to 1, then 0, then wrap to 7.
        Phone.press(Phone.DOWN, Phone.DOWN);
        assertEquals(2, Phone.i("currMenuItem"));
        Phone.press(Phone.UP, Phone.UP, Phone.UP);
        assertEquals("wraps to the last row", 7, Phone.i("currMenuItem"));
    }

    @Test
    public void languageIsChosenOnFirstStartAndSwitchedInOptions() {
        Phone.start();
        Phone.waitState(20, 60000);
        Phone.waitLanguages();
        // There is one row per language. DOWN then FIRE picks index 1, whose texts come from the
        // "pl" file.
        assertEquals(2, Phone.i("currMaxMenuItem"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitState(4);
        assertEquals(1, BitmapFont.currentLangIndex);
        assertEquals(Phone.fileText("pl", 90), Phone.text(90));
        assertEquals("choice saved", 1, langInt(Phone.record()));

        Phone.titleToMenu(false);
        Phone.menu(3, 7);
        assertEquals("sound and language rows", 2, Phone.i("currMaxMenuItem"));
        Phone.row(1);
        Phone.press(Phone.FIRE);
        Phone.waitLanguages();
        // Moving the cursor and backing out with the right soft key must leave language 1 in
        // place.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RSK);
        Phone.waitState(7);
        assertEquals("back leaves the language", 1, BitmapFont.currentLangIndex);

        Phone.row(1);
        Phone.press(Phone.FIRE);
        Phone.waitLanguages();
        // The list opens on row 0 even though language 1 is set, so FIRE picks English.
        assertEquals(0, Phone.i("currMenuItem"));
        Phone.press(Phone.FIRE);
        Phone.waitState(7);
        assertEquals(0, BitmapFont.currentLangIndex);
        assertEquals(Phone.fileText("en", 90), Phone.text(90));
        assertEquals(Phone.fileText("en", 36), Phone.cmd1());
        assertEquals("help rebuilt", Phone.fileText("en", 74).substring(0, 3),
            ((String[]) Phone.get("helpTextLine"))[0].trim().substring(0, 3));
        assertEquals("choice saved", 0, langInt(Phone.record()));
    }

    @Test
    public void soundPromptSwitchesSoundOnAndOptionsToggleIt() {
        Phone.toTitle();
        Phone.titleToMenu(true);
        assertTrue("sound on", SoundPlayer.enabled);
        Phone.menu(3, 7);
        // In options the left label is text 36. Both FIRE and the left soft key toggle sound, and
        // leaving keeps the last value.
        assertEquals(Phone.text(36), Phone.cmd1());
        Phone.press(Phone.FIRE);
        assertFalse(SoundPlayer.enabled);
        Phone.press(Phone.LSK);
        assertTrue(SoundPlayer.enabled);
        Phone.press(Phone.RSK);
        Phone.waitState(5);
        assertTrue(SoundPlayer.enabled);
    }

    @Test
    public void highscoresListTheRunThatEnded() {
        // Cheats are on. '9' reaches state 15 with a positive score, and leaving from the next
        // briefing records the run.
        Phone.toLevel(0);
        Phone.press('9');
        Phone.waitState(15);
        int score = Phone.i("levelScore");
        assertTrue(score > 0);
        Phone.press(Phone.FIRE);
        Phone.waitState(14);
        Phone.press(Phone.RSK);
        Phone.waitMenu();
        Phone.menu(2, 6);
        assertEquals(Phone.text(3), Phone.cmd2());
        assertEquals("levels completed", 1, ((byte[]) Phone.get("highscoreLevels"))[0]);
        assertEquals(score, ((int[]) Phone.get("highscorePoints"))[0]);
        assertEquals(0, ((int[]) Phone.get("highscorePoints"))[1]);
        byte[] record = Phone.record();
        assertEquals("saved level", 1, record[61]);
        // Points are stored big-endian in bytes 62..65, each masked to 0..255. A score of 300 is
        // stored as 0, 0, 1, 44.
        assertEquals("saved points", score, ((record[62] & 0xFF) << 24) | ((record[63] & 0xFF) << 16)
            | ((record[64] & 0xFF) << 8) | (record[65] & 0xFF));
        Phone.press(Phone.RSK);
        Phone.waitState(5);
    }

    @Test
    public void helpPagesTurnWithDownAndUp() throws Throwable {
        Phone.toMenu();
        Phone.menu(5, 8);
        assertEquals(Phone.text(3), Phone.cmd2());
        // Lines per page is the text area height divided by the font height plus two. A height of
        // 120 with a font of 10 gives 10.
        int page = Phone.i("textScreenH") / (Phone.i("fontHeight") + 2);
        assertTrue("more than one page", Phone.i("textScreenNbrLines") > page);
        assertTrue(Phone.lines().startsWith(Phone.text(74).substring(0, 3)));
        Phone.press(Phone.DOWN);
        // DOWN moves the first shown line by one page and UP moves it back. UP on the first page
        // stays at 0.
        assertEquals(page, Phone.i("textScreenFirstLineIndex"));
        Phone.press(Phone.UP);
        assertEquals(0, Phone.i("textScreenFirstLineIndex"));
        Phone.press(Phone.UP);
        assertEquals("no page before the first", 0, Phone.i("textScreenFirstLineIndex"));
        Phone.press(Phone.RSK);
        Phone.waitState(5);
        // The phone is ended before the overlay gets a one-page help text, which the restarted
        // phone reads ahead of the game's own file.
        Phone.shutdown();

        String[] texts = Phone.fileTexts("en");
        texts[74] = "GOAL\nOne short page.";
        Phone.writeTexts("en", texts);
        // Runs helpOnOnePage by name in a new loader, so the texts are loaded again from the
        // overlay.
        Phone.relaunch(getClass(), "helpOnOnePage");
    }

    static void helpOnOnePage() {
        Phone.toMenu();
        RuntimeException[] thrown = {null};
        Image screen = Image.createImage(128, 160);
        // Each tick paints a 128 by 160 screen and keeps any RuntimeException, so the check below
        // can fail on it.
        GMIDlet.canvas.tickRunnable = () -> {
            try {
                GMIDlet.canvas.paint(screen.getGraphics());
            } catch (RuntimeException e) {
                thrown[0] = e;
            }
        };
        Phone.menu(5, 8);
        assertEquals("fewer lines than a page", 2, Phone.i("textScreenNbrLines"));
        assertNull("drawn", thrown[0]);
        Phone.press(Phone.RSK);
        Phone.waitState(5);
    }

    @Test
    public void aboutShowsTheVersion() {
        Phone.toMenu();
        Phone.menu(6, 9);
        String lines = Phone.lines();
        assertTrue(lines, lines.contains(Phone.text(35)));
        // Newlines become spaces because the version label and the number may sit on separate
        // lines.
        assertTrue(lines, lines.replace('\n', ' ').contains(Phone.text(37) + " 0.3.81"));
        assertFalse(lines, lines.contains("DEMO"));
        Phone.press(Phone.RSK);
        Phone.waitState(5);
    }

    @Test
    public void moreGamesOpensThePortalAndEndsTheMidlet() {
        Phone.toMenu();
        assertEquals(Phone.langValue("portalURL"), BitmapFont.portalUrl);
        Phone.menu(4, 17);
        assertEquals(Phone.text(12), Phone.cmd1());
        assertEquals(Phone.text(3), Phone.cmd2());
        // The right soft key first takes the link screen, state 17, back to the menu.
        Phone.press(Phone.RSK);
        Phone.waitState(5);
        Phone.watchLinks();
        Phone.menu(4, 17);
        GMIDlet.canvas.keyPressed(Phone.LSK);
        Phone.waitFor("the MIDlet to end", 10000, Phone::destroyed);
        Phone.waitFor("the link", 10000, () -> Phone.opened.size() == 1);
        assertTrue(Phone.opened.get(0), Phone.opened.get(0).endsWith(BitmapFont.portalUrl));
    }

    @Test
    public void exitAsksFirstThenEndsTheMidlet() {
        Phone.toMenu();
        // UP from row 0 wraps to the last row, Exit. State 12 asks for confirmation, and the right
        // soft key goes back from it.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitState(12);
        assertEquals(Phone.text(5), Phone.cmd1());
        assertEquals(Phone.text(6), Phone.cmd2());
        Phone.press(Phone.RSK);
        Phone.waitState(5);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitState(12);
        GMIDlet.canvas.keyPressed(Phone.LSK);
        Phone.waitFor("the MIDlet to end", 10000, Phone::destroyed);
        assertTrue("loop stopped", Phone.b("stopRequested"));
    }

    @Test
    public void cheatSequenceOpensAllLevelsAndWorksInGame() {
        Phone.toMenu();
        // Only one level is open before the sequence. Typing the sequence again turns it off.
        assertEquals(1, Phone.i("maxActualLevel"));
        Phone.cheat();
        assertEquals(50, Phone.i("maxActualLevel"));
        Phone.cheat();
        assertEquals("typed again: off", 1, Phone.i("maxActualLevel"));
        Phone.cheat();
        Phone.menu(0, 11);
        // Holds UP until the cursor reaches index 49, the last level the cheat opens. stage() then
        // walks back down to 1.
        Phone.holdUntil(Phone.UP, "the last level", 20000, () -> Phone.i("currLevel") == 49);
        Phone.stage(1);
        Phone.play();
        // With cheats on, '1' and '3' set battery and lives, and '#' and '*' move one level
        // forward or back.
        Phone.press('1');
        assertEquals("battery", 1, Phone.i("batLifes"));
        Phone.press('3');
        assertEquals("life", 4, Phone.i("lifes"));
        Phone.press(Phone.POUND);
        Phone.play();
        assertEquals("next level", 2, Phone.i("currLevel"));
        Phone.press(Phone.STAR);
        Phone.play();
        assertEquals("previous level", 1, Phone.i("currLevel"));
        Phone.press('9');
        Phone.waitState(15);
    }
}
