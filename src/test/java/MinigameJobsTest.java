/*
 * Plays the egg minigame from the main menu and after level nine in the story. It loses by jumping
 * only to lower platforms, and wins with cheats by climbing until the counter runs out. The tests
 * wait on eggGameStatus values between phases.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Jobs of the egg minigame: from the menu (lost and quit, won) and in the story (lost, retried, won). */
@RunWith(Isolated.class)
public class MinigameJobsTest {

    @Test
    public void menuMinigameIsLostAndQuit() {
        Phone.toMenu();
        Phone.menu(1, 3);
        assertFalse(Phone.b("storyMode"));
        // From the menu the game has no story mode, shows intro texts first, and starts with a
        // counter of 100 and 5 lives.
        assertEquals("intro texts", 1, Phone.i("eggGameStatus"));
        assertEquals(100, Phone.i("eggCurrentLevel"));
        assertEquals(5, Phone.i("eggLife"));
        Phone.press(Phone.FIRE);
        Phone.loseEgg();
        // The end menu has two rows, and row 1 returns to the main menu.
        assertEquals(2, Phone.i("currMaxMenuItem"));
        assertEquals(Phone.text(2), Phone.cmd1());
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.i("currMenuItem"));
        Phone.press(Phone.FIRE);
        Phone.waitState(5);
    }

    @Test
    public void menuMinigameIsWonWhenTheCounterRunsOut() {
        Phone.toMenu();
        Phone.cheat();
        Phone.menu(1, 3);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the minigame to run", 20000, () -> Phone.i("eggGameStatus") == 3);
        // With cheats on, two presses of '7' leave the counter at 1, so one climb ends the game.
        Phone.press('7', '7');
        assertEquals(1, Phone.i("eggCurrentLevel"));
        Phone.climbEgg();
        assertEquals(0, Phone.i("eggCurrentLevel"));
        assertTrue(Phone.i("minigameScore") >= 1);
        Phone.waitFor("the win screen", 20000, () -> Phone.i("eggGameStatus") == 6);
        Phone.press(Phone.FIRE);
        Phone.waitState(5);
    }

    @Test
    public void storyMinigameFollowsLevelNineIsRetriedAndLeadsToLevelTen() {
        Phone.toLevel(8);
        Phone.press('9');
        Phone.waitState(15);
        Phone.press(Phone.FIRE);
        // FIRE on the level result schedules the minigame and shows its text first.
        assertTrue("minigame text first", Phone.b("minigameScheduled"));
        assertEquals(40, Phone.i("dialogTitle"));
        assertEquals(Phone.text(68).substring(0, 4), ((String[]) Phone.get("wadeDialog"))[0].substring(0, 4));
        Phone.press(Phone.FIRE);
        Phone.waitState(3);
        assertTrue(Phone.b("storyMode"));
        // In the story the game starts without intro texts, at a counter of 5.
        assertEquals("no intro texts", 2, Phone.i("eggGameStatus"));
        assertEquals(5, Phone.i("eggCurrentLevel"));
        Phone.loseEgg();
        // Back on row 0, the retry restarts with 5 lives and the counter reset to 5.
        Phone.press(Phone.DOWN, Phone.UP, Phone.FIRE);
        assertEquals("retry: Ready, Go", 2, Phone.i("eggGameStatus"));
        assertEquals(5, Phone.i("eggLife"));
        assertEquals(5, Phone.i("eggCurrentLevel"));
        Phone.waitFor("the minigame to run", 20000, () -> Phone.i("eggGameStatus") == 3);
        Phone.press('7');
        Phone.climbEgg();
        Phone.waitFor("the win screen", 20000, () -> Phone.i("eggGameStatus") == 6);
        Phone.press(Phone.FIRE);
        Phone.waitState(2);
        // Winning leads into the level at index 9, level ten, which is now marked unlocked.
        assertEquals(9, Phone.i("currLevel"));
        assertEquals(1, ((byte[]) Phone.get("unlockLevelsStatus"))[9]);
    }
}
