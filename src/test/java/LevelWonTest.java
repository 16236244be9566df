/*
 * Rigs the move tables so that finishing level 0 unlocks move 1. It then plays through the Level
 * Won screen and its one-shot track, the new-move message, the result tally, the next level's
 * story and level 1 itself. The tally must add up to the score, and record S0 must hold that score
 * with level 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelWonTest {
    @Test
    public void wonLevelShowsTheResultSavesAndMovesOnThroughTheCutscene() throws Exception {
        Phone.toMainMenu(true);
        Phone.newGame();
        // move 1 unlocks once one level is finished, and the first moveUnlockRows row lists it
        ((byte[][]) Phone.get("moveTable"))[1][9] = 1;
        byte[] unlockRows = (byte[]) Phone.get("moveUnlockRows");
        unlockRows[0] = 1;
        unlockRows[1] = 1;
        unlockRows[2] = -1;
        Phone.play("Level Won", true, () -> Phone.num("screenState") == 24);
        assertEquals(17, Phone.num("textId"));
        Phone.waitFor("the won level's track, played once", () -> Phone.num("playingTrack") == 2
                && Phone.music("currentPlayer") != null);
        assertEquals(false, Phone.music("looping"));
        // The same state 24 now shows message 18 for the move that the rigged tables unlock.
        Phone.play("the new move", true, () -> Phone.num("screenState") == 24
                && Phone.num("textId") == 18);
        assertEquals(1, Phone.num("unlockedMove"));
        Phone.play("the result tally", true, () -> Phone.num("playMode") == 1 && Phone.num("score") > 0);
        int[] tally = (int[]) Phone.get("fightCounters");
        // The first counter is 150 >> 2 = 37 and the second is 3 * 10 + 10 = 40; the fourth is the
        // sum of the first three and becomes the score.
        assertEquals(150 >> 2, tally[0]);
        assertEquals(3 * 10 + 10, tally[1]);
        assertEquals(tally[0] + tally[1] + tally[2], tally[3]);
        assertEquals(tally[3], Phone.num("score"));
        Phone.play("the cutscene's text", true, () -> Phone.num("playMode") == 2
                && Phone.num("screenState") == 23);
        assertEquals(458752, Phone.num("textId"));
        Phone.play("level 1", true, () -> Phone.num("playMode") == 0 && Phone.num("currentLevel") == 1);
        // The wait lets the game finish writing record S0; the ints after byte 8 are read at 8 +
        // 16, 8 + 24, 8 + 28 and 8 + 32, so the level to continue from sits at byte 36.
        Thread.sleep(300);
        byte[] record = Phone.savedRecord();
        assertEquals(111, Phone.intAt(record, 0));
        assertEquals(3, Phone.intAt(record, 8 + 16));
        assertEquals(tally[3], Phone.intAt(record, 8 + 24));
        assertEquals("the level to continue from", 1, Phone.intAt(record, 8 + 28));
        assertEquals(-1, Phone.intAt(record, 8 + 32));
    }
}
