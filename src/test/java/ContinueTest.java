/*
 * Plays until level 1 has a running round and a score, then quits through the pause menu so that
 * the game keeps a save. At the next visit the play menu offers Continue as item 0, item 1 asks
 * before starting over, and continuing brings back the saved level, score and player stats.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ContinueTest {
    @Test
    public void continueResumesTheSavedLevelAndNewGameAsksFirst() throws Exception {
        Phone.toMainMenu(false);
        Phone.newGame();
        Phone.play("a round of level 1", true, () -> Phone.num("playMode") == 0
                && Phone.num("currentLevel") == 1 && Phone.num("screenState") == 0
                && Phone.num("roundPhase") == 1);
        final int score = Phone.num("score");
        assertTrue(score > 0);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(25);
        // Pause-menu item 2 opens a confirmation in state 15, and the left soft key accepts it and
        // returns to the main menu.
        Phone.choose(2);
        Phone.waitState(15);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(9);

        Phone.choose(0);
        Phone.waitState(10);
        int[] items = (int[]) Phone.call("getMenuItems", new Class<?>[] {int.class}, 1);
        assertEquals(0, Phone.num("cursor"));
        assertEquals("with a save the first item is offered", "Continue", Phone.text(items[0]));
        // Item 1 opens a question in state 14 with message 9; the right soft key declines it,
        // keeping the save, and leads back to state 10.
        Phone.choose(1);
        Phone.waitState(14);
        assertEquals(9, Phone.num("textId"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(10);

        Phone.choose(0);
        Phone.play("the saved level", true, () -> Phone.num("playMode") == 0
                && Phone.num("screenState") == 0);
        // Level and score match what was reached before quitting, so the save written on the way
        // out carried both.
        assertEquals(1, Phone.num("currentLevel"));
        assertEquals(score, Phone.num("score"));
        assertEquals(3, Phone.stat(17));
        assertEquals(135, Phone.stat(3));
    }
}
