/*
 * Writes a save slot by hand, continues from it through the play menu and plays the arena, where
 * playMode is 5 and Phone.play answers with FIRE. The run must pass a defeated enemy, the result
 * screen in playMode 1 and then normal play on level 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ArenaTest {
    @Test
    public void theArenaLevelRunsItsOwnLoopUntilTheResult() throws Exception {
        Phone.toMainMenu(false);
        // a save slot that has reached level 2, laid out as saveState writes it
        byte[] slot = (byte[]) Phone.get("savedGame");
        for (int i = 0; i < 17; i++) {
            // Each of the 17 ints sits four bytes past the one before: ints 7 to 9 get 0, 1 and 2,
            // int 4 gets 3, ints 10 to 16 get -1 and the rest get 0, so i = 8 writes 1 at byte 32.
            GameSave.writeIntAt(i == 4 ? 3 : i >= 7 && i <= 9 ? i - 7 : i > 9 ? -1 : 0, slot, i << 2);
        }
        Phone.choose(0);
        Phone.waitState(10);
        Phone.choose(0);
        Phone.play("the arena", true, () -> Phone.num("playMode") == 5 && Phone.num("activeCount") > 0);
        assertEquals(2, Phone.num("currentLevel"));
        assertEquals(40, Phone.stat(3));
        // Leaving playMode 5 also ends this wait, so the result screen is still reached if the
        // arena ends first, and the later assertion then checks the score.
        Phone.play("a defeated arena enemy", true, () -> Phone.num("baseScore") > 0
                || Phone.num("playMode") != 5);
        Phone.play("the result screen", true, () -> Phone.num("playMode") == 1);
        assertTrue(Phone.num("baseScore") > 0);
        Phone.play("level 3", true, () -> Phone.num("playMode") == 0 && Phone.num("currentLevel") == 3);
    }
}
