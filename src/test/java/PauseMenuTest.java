/*
 * Reaches the pause menu, state 25, from a round in play and tries four of its items. Resume keeps
 * round 1, the sound question returns to the menu, restart brings back round 0 with stat 2 at 90,
 * and the main-menu item ends at state 9. Each confirmation shows its own message id before the
 * left soft key accepts it.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseMenuTest {
    /** Opens the pause menu; play takes the key while the player walks or fights a round. */
    private static void pause() throws Exception {
        // If a press does not open the menu, the loop plays back into a round and presses again;
        // once six presses have failed, the next check throws.
        for (int i = 0; Phone.num("screenState") != 25; i++) {
            if (i > 5) {
                throw new AssertionError("the pause menu does not open");
            }
            Phone.play("a round in play", true, () -> Phone.num("screenState") == 0
                    && Phone.num("playMode") == 0
                    && (Phone.num("roundPhase") == 1 || Phone.num("roundPhase") == 2));
            Phone.press(Phone.RIGHT_SOFT);
            // The pause gives the game time to switch state before the loop condition checks it.
            Thread.sleep(150);
        }
        Phone.waitState(25);
    }

    @Test
    public void resumeSoundRestartLevelAndMainMenu() throws Exception {
        Phone.toMainMenu(true);
        Phone.newGame();
        Phone.play("round 1", true, () -> Phone.num("roundIndex") == 1 && Phone.num("screenState") == 0);
        pause();
        Phone.choose(0);
        Phone.waitNum("screenState", 0);
        assertEquals(1, Phone.num("roundIndex"));

        pause();
        Phone.choose(1);
        // Item 1 opens the sound question in state 18; answering No with the right soft key
        // returns to the pause menu and leaves soundAnswer at 0.
        Phone.waitState(18);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(25);
        assertEquals(0, Phone.num("soundAnswer"));

        Phone.choose(4);
        Phone.waitState(15);
        assertEquals(8, Phone.num("textId"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the level restarted from the saved state", () -> Phone.num("playMode") == 0
                && Phone.num("roundIndex") == 0 && Phone.stat(2) == 90);
        assertEquals(0, Phone.num("currentLevel"));

        pause();
        Phone.choose(2);
        Phone.waitState(15);
        assertEquals(7, Phone.num("textId"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(9);
    }
}
