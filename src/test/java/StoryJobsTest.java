/*
 * End-to-end tests that drive the running game through Phone by pressing keys, waiting for state
 * numbers and reading private fields by name. They cover menus, stage select, saving, briefing
 * pages, tile play, tools, lasers and pausing. Each test first reaches the menu, title or a chosen
 * level and then walks forward. winLevelOne is a shared path that the save tests also use, while
 * stepCycling and towardsExit read the board through Phone.cell. As the waits pair them, state 2
 * is play, 11 stage select, 14 a briefing and 15 the results.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Jobs of the story: new game, stage select, save, briefing, playing, tools, lasers, pause. */
@RunWith(Isolated.class)
public class StoryJobsTest {

    /**
     * Reads a byte-array field of the running game by its name.
     */
    static byte[] bytes(String field) {
        return (byte[]) Phone.get(field);
    }

    /** New game from the menu, briefing pages skipped, level 1 played to its win and results. */
    static int winLevelOne() {
        // Must be called from the main menu; the result is the level's score, read once the
        // results screen, state 15, is reached.
        Phone.menu(0, 11);
        Phone.press(Phone.FIRE);
        Phone.play();
        for (int key : Phone.solve(false)) {
            Phone.step(key);
        }
        Phone.waitState(15);
        return Phone.i("levelScore");
    }

    @Test
    public void newGameOpensStageSelectAtLevelOne() {
        Phone.toMenu();
        Phone.menu(0, 11);
        assertTrue(Phone.b("storyMode"));
        assertEquals(0, Phone.i("currLevel"));
        assertEquals("one level open", 1, Phone.i("maxActualLevel"));
        // With only level 1 open, holding UP over two ticks must leave the cursor on level 1.
        Phone.hold(Phone.UP);
        Phone.tick();
        Phone.tick();
        Phone.release(Phone.UP);
        assertEquals(0, Phone.i("currLevel"));
        // RSK leaves to state 5; picking the item again and pressing FIRE opens level 1's
        // briefing.
        Phone.press(Phone.RSK);
        Phone.waitState(5);
        Phone.menu(0, 11);
        Phone.press(Phone.FIRE);
        Phone.waitState(14);
        assertEquals(0, Phone.i("currLevel"));
    }

    @Test
    public void newGameOverASaveAsksFirstAndContinueKeepsTheProgress() {
        Phone.toMenu();
        int score = winLevelOne();
        Phone.press(Phone.FIRE);
        Phone.waitState(14);
        Phone.press(Phone.RSK);
        Phone.waitMenu();

        // With a save present the cursor starts on continue, item 1.
        Phone.menu(0, 10);
        assertEquals("cursor on continue", 1, Phone.i("currMenuItem"));
        assertArrayEquals(new int[] {85, 12}, (int[]) Phone.get("continueMenuItems"));
        // Continue opens stage select with two levels open; UP is held until level 2 is chosen,
        // and RSK then leaves.
        Phone.press(Phone.FIRE);
        Phone.waitState(11);
        assertEquals(2, Phone.i("maxActualLevel"));
        Phone.holdUntil(Phone.UP, "level 2", 10000, () -> Phone.i("currLevel") == 1);
        Phone.press(Phone.RSK);
        Phone.waitState(10);

        // A new game over a save first asks for confirmation in state 13, with commands from texts
        // 5 and 6; RSK cancels and keeps level 2 open.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitState(13);
        assertEquals(Phone.text(5), Phone.cmd1());
        assertEquals(Phone.text(6), Phone.cmd2());
        Phone.press(Phone.RSK);
        Phone.waitState(10);
        assertEquals(1, bytes("unlockLevelsStatus")[1]);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitState(13);
        // LSK confirms: the run restarts at level 1 with one level open, and the record loses
        // level 2 and the best score but keeps the highscore at byte 65.
        Phone.press(Phone.LSK);
        Phone.waitState(11);
        assertEquals(0, Phone.i("currLevel"));
        assertEquals(1, Phone.i("maxActualLevel"));
        byte[] record = Phone.record();
        assertEquals("level 2 locked again", 0, record[86 + 1]);
        assertEquals(1, record[86]);
        assertEquals("best score erased", 0, record[11]);
        assertEquals("highscore kept", score, record[65]);
    }

    @Test
    public void briefingPagesGoForwardAndBack() {
        Phone.toMenu();
        Phone.menu(0, 11);
        Phone.press(Phone.FIRE);
        Phone.waitState(14);
        Phone.press(Phone.RSK);
        Phone.waitState(11);

        // FIRE on level 1 opens its briefing, whose pages are counted from 1 in currDialog.
        Phone.press(Phone.FIRE);
        Phone.waitState(14);
        Phone.waitFor("the first page", 10000, () -> Phone.i("currDialog") == 1);
        assertEquals(Phone.text(7), Phone.cmd1());
        assertEquals(Phone.text(3), Phone.cmd2());
        String first = Phone.lines();
        assertTrue(first, first.startsWith(Phone.text(46).substring(0, 4)));
        Phone.press(Phone.FIRE);
        // Going forward reaches page 2, which reads text 4; RSK goes back and shows exactly the
        // same lines as before.
        assertEquals(2, Phone.i("currDialog"));
        assertEquals(4, Phone.i("dialogIndex"));
        Phone.press(Phone.RSK);
        assertEquals("back on page 1", 1, Phone.i("currDialog"));
        assertEquals(first, Phone.lines());
        // The next four pages read texts 4, 5, 6 and 8, skipping 7, and have titles -1, 39, 39 and
        // 40.
        int[] textsRead = {4, 5, 6, 8};
        int[] titles = {-1, 39, 39, 40};
        for (int page = 0; page < 4; page++) {
            Phone.press(Phone.FIRE);
            assertEquals(page + 2, Phone.i("currDialog"));
            assertEquals(textsRead[page], Phone.i("dialogIndex"));
            assertEquals(titles[page], Phone.i("dialogTitle"));
        }
        // A FIRE past the last page starts play, state 2.
        Phone.press(Phone.FIRE);
        Phone.waitState(2);
    }

    @Test
    public void levelOneIsWonOnceNoTileOfTheFirstTwoKindsIsLeft() {
        Phone.toMenu();
        Phone.menu(0, 11);
        Phone.press(Phone.FIRE);
        Phone.play();
        // A level starts with 3 lives and at least 58 s on the timer.
        assertEquals(3, Phone.i("lifes"));
        assertTrue(Phone.i("gameTime") >= 58);

        for (int key : Phone.solve(true)) {
            stepCycling(key);
        }
        int row = Phone.i("kimRow"), col = Phone.i("kimCol");
        // After the first path the exit must stay locked: a step towards it leaves Kim in place,
        // with gameStatus still 1.
        Phone.step(towardsExit(row, col));
        assertEquals("the exit is locked", row, Phone.i("kimRow"));
        assertEquals(col, Phone.i("kimCol"));
        assertEquals(1, Phone.i("gameStatus"));

        for (int key : Phone.solve(false)) {
            stepCycling(key);
        }
        Phone.waitState(15);
        int score = Phone.i("levelScore");
        // The score is positive and at most 60, and it becomes the best score, the run total and
        // byte 11 of the record.
        assertTrue(score > 0 && score <= 60);
        assertEquals(score, bytes("bestGameScores")[0]);
        assertEquals(score, Phone.i("totalResult"));
        assertEquals("best score saved", score, Phone.record()[11]);
        Phone.press(Phone.FIRE);
        Phone.waitState(14);
        // Leaving the results moves on to level 2, now unlocked.
        assertEquals(1, Phone.i("currLevel"));
        assertEquals(1, bytes("unlockLevelsStatus")[1]);
    }

    /** The direction key from a cell to the exit next to it. */
    static int towardsExit(int row, int col) {
        // A cell value of 4 is taken as the exit. Up, down and left are tried in turn, and RIGHT
        // is returned unchecked when none of them match.
        if (row > 0 && Phone.cell(row - 1, col) == 4) {
            return Phone.UP;
        }
        if (row + 1 < Phone.i("numRows") && Phone.cell(row + 1, col) == 4) {
            return Phone.DOWN;
        }
        return col > 0 && Phone.cell(row, col - 1) == 4 ? Phone.LEFT : Phone.RIGHT;
    }

    /** A step that checks the tile Kim lands on cycles 0 to 1 to 2 to 0. */
    static void stepCycling(int key) {
        // The target is Kim's cell moved one step in the key's direction.
        int r = Phone.i("kimRow") + (key == Phone.UP ? -1 : key == Phone.DOWN ? 1 : 0);
        int c = Phone.i("kimCol") + (key == Phone.LEFT ? -1 : key == Phone.RIGHT ? 1 : 0);
        int before = Phone.cell(r, c);
        Phone.step(key);
        // The check runs only while play goes on, so the step that ends the level is not checked.
        // Example: a tile of 2 must become 0, and a tile of 3 or more must stay as it was.
        if (Phone.state() == 2 && Phone.i("gameStatus") == 1) {
            assertEquals(r, Phone.i("kimRow"));
            assertEquals(c, Phone.i("kimCol"));
            assertEquals(before <= 2 ? (before + 1) % 3 : before, Phone.cell(r, c));
        }
    }

    @Test
    public void timeUpEndsInGameOverWithRetryOrTheEndOfTheRun() {
        // From level 45 the '9' key must lead to the results; FIRE then starts level 46, index 45.
        Phone.toLevel(44);
        Phone.press('9');
        Phone.waitState(15);
        int score = Phone.i("levelScore");
        Phone.press(Phone.FIRE);
        Phone.waitState(2);
        Phone.waitFor("the intro", 10000, () -> Phone.i("gameStatus") == 1);
        assertEquals(45, Phone.i("currLevel"));
        assertEquals("40 s from level 46", 40, Phone.i("maxGameTime"));

        Phone.waitFor("time up", 60000, () -> Phone.b("gameOver"));
        assertEquals(0, Phone.i("gameTime"));
        assertEquals(Phone.text(5), Phone.cmd1());
        assertEquals(Phone.text(6), Phone.cmd2());
        // When time is up, LSK retries the same level with 3 lives and a full timer again.
        Phone.press(Phone.LSK);
        Phone.waitFor("the level again", 10000, () -> Phone.i("gameStatus") == 1 && !Phone.b("gameOver"));
        assertEquals(45, Phone.i("currLevel"));
        assertEquals(3, Phone.i("lifes"));
        assertTrue(Phone.i("gameTime") >= 38);

        Phone.waitFor("time up", 60000, () -> Phone.b("gameOver"));
        // RSK ends the run; the highscore lists 45 levels completed and the points from level 45's
        // results.
        Phone.press(Phone.RSK);
        Phone.waitMenu();
        assertEquals("levels completed", 45, ((byte[]) Phone.get("highscoreLevels"))[0]);
        assertEquals(score, ((int[]) Phone.get("highscorePoints"))[0]);
    }

    @Test
    public void timeStopToolIsTakenOnLevelTwoAndFreezesTheTimer() {
        Phone.toLevel(1);
        // The tool appears at (3, 3), just below the cell Kim walked to, so stepping down takes
        // it.
        Phone.walkTo(2, 3);
        Phone.waitFor("the tool on the board", 15000, () -> Phone.i("toolStatus") == 2);
        assertEquals("time stop", 3, Phone.i("toolId"));
        assertEquals(3, Phone.i("toolRow"));
        assertEquals(3, Phone.i("toolCol"));
        Phone.step(Phone.DOWN);
        Phone.waitFor("the timer to stop", 5000, () -> !Phone.b("updateGameTime"));
        int time = Phone.i("gameTime");
        long t0 = System.currentTimeMillis();
        // The wait ends once the tool has run over 8 s or the timer is back on; the checks then
        // require the timer still off and gameTime unchanged.
        Phone.waitFor("8 s of stop", 15000, () -> Phone.i("toolTime0") > 8000 || Phone.b("updateGameTime"));
        assertFalse(Phone.b("updateGameTime"));
        assertEquals("frozen", time, Phone.i("gameTime"));
        // More than 7 s of wall clock must have passed, so tool time cannot be running faster than
        // real time.
        assertTrue("game time keeps pace with the clock", System.currentTimeMillis() - t0 > 7000);
        Phone.waitFor("the timer again", 5000, () -> Phone.b("updateGameTime"));
    }

    @Test
    public void laserHitTakesALifeOrElseABattery() {
        Phone.toLevel(14);
        // The laser's column is its x minus the map origin, divided by the tile width: an x of
        // 100, origin 4 and tile width 16 give column 6.
        int col = (((int[]) Phone.get("laserProps"))[0] - Phone.i("mapBaseX")) / Phone.i("tileWidth");
        Phone.walkTo(7, col);
        // Bit 20 of waitEndAnim is awaited for a hit without a battery, and bit 21 for a hit with
        // one.
        Phone.waitFor("a hit without battery", 20000, () -> (Phone.i("waitEndAnim") & 1 << 20) != 0);
        int lives = Phone.i("lifes");
        Phone.waitFor("a life lost", 10000, () -> Phone.i("lifes") == lives - 1);
        // The '1' key must give one battery, which the next hit uses up instead of a life.
        Phone.press('1');
        assertEquals(1, Phone.i("batLifes"));
        Phone.waitFor("a hit with a battery", 20000, () -> (Phone.i("waitEndAnim") & 1 << 21) != 0);
        Phone.waitFor("the battery used", 10000, () -> Phone.i("batLifes") == 0);
        assertEquals("no life lost", lives - 1, Phone.i("lifes"));
    }

    @Test
    public void pauseMenuResumesAndQuitsAfterConfirmation() throws InterruptedException {
        Phone.toMenu();
        Phone.menu(0, 11);
        Phone.press(Phone.FIRE);
        Phone.play();
        // LSK pauses, with commands from texts 36 and 21, and gameTime must hold still while the
        // game is paused.
        Phone.press(Phone.LSK);
        assertTrue(Phone.b("gamePaused"));
        assertEquals(Phone.text(36), Phone.cmd1());
        assertEquals(Phone.text(21), Phone.cmd2());
        int time = Phone.i("gameTime");
        Thread.sleep(1500);
        assertEquals("no time passes", time, Phone.i("gameTime"));
        Phone.press(Phone.RSK);
        assertFalse(Phone.b("gamePaused"));

        // In the pause menu, item 1 opens a quit confirmation; RSK returns to the pause menu, and
        // LSK confirms and leaves for the main menu.
        Phone.press(Phone.LSK);
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.i("currMenuItem"));
        assertEquals(Phone.text(2), Phone.cmd1());
        Phone.press(Phone.FIRE);
        assertTrue(Phone.b("gameExitConfirmation"));
        assertEquals(Phone.text(5), Phone.cmd1());
        assertEquals(Phone.text(6), Phone.cmd2());
        Phone.press(Phone.RSK);
        assertFalse(Phone.b("gameExitConfirmation"));
        assertTrue(Phone.b("gamePaused"));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.b("gameExitConfirmation"));
        Phone.press(Phone.LSK);
        Phone.waitMenu();
    }

    @Test
    public void hostInterruptPausesTheLevelAndItResumesPaused() throws Exception {
        Phone.toTitle();
        Phone.titleToMenu(true);
        Phone.menu(0, 11);
        Phone.press(Phone.FIRE);
        Phone.play();
        // MicroEmulator's MIDletBridge gives access to the host, which shows another canvas and
        // calls pauseApp as an outside interruption would.
        MIDletAccess host = MIDletBridge.getMIDletAccess(GMIDlet.canvas.midlet);
        host.getDisplayAccess().setCurrent(new Canvas() {
            protected void paint(Graphics g) {
            }
        });
        host.pauseApp();
        Phone.waitFor("the pause", 10000, () -> Phone.b("gamePaused"));
        // After the return the game stays paused in state 2 and blocks sound until the next key.
        host.startApp();
        host.getDisplayAccess().setCurrent(GMIDlet.canvas);
        Phone.waitFor("the resume", 10000, () -> Phone.b("blockSound"));
        assertEquals(2, Phone.state());
        assertTrue("still paused", Phone.b("gamePaused"));
        Phone.press(Phone.DOWN);
        assertFalse("sound free after a key", Phone.b("blockSound"));
        Phone.press(Phone.RSK);
        assertFalse(Phone.b("gamePaused"));
        // Once RSK resumes the game, a step right must move Kim to column 1.
        Phone.step(Phone.RIGHT);
        assertEquals("plays on", 1, Phone.i("kimCol"));
    }
}
