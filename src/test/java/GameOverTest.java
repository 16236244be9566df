/*
 * Lets the enemies win: with attack false, Phone.play only walks and turns away, so every life is
 * lost and the Game Over screen, its one-shot track and the high-score table follow.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameOverTest {
    @Test
    public void losingEveryLifeShowsGameOverAndTheHighScores() throws Exception {
        Phone.toMainMenu(true);
        Phone.newGame();
        // Waits for the life count, stat 17, to drop to 2, then 1, then 0, checking each time that
        // stat 2 is back at 90.
        for (int lives = 2; lives >= 0; lives--) {
            final int left = lives;
            Phone.play("a life lost", false, () -> Phone.stat(17) == left);
            assertEquals(90, Phone.stat(2));
        }
        Phone.play("Game Over", false, () -> Phone.num("screenState") == 22);
        assertEquals(14, Phone.num("textId"));
        Phone.waitFor("the game-over track, played once", () -> Phone.num("playingTrack") == 3
                && Phone.music("currentPlayer") != null);
        assertEquals(false, Phone.music("looping"));
        Phone.play("the high scores", false, () -> Phone.num("screenState") == 13);
        // The lowest slot still holds its default, 1000.
        assertEquals(1000, ((int[]) Phone.get("highScores"))[4]);
    }
}
