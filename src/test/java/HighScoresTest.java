/*
 * Without a save, the play menu leads to the high-score table in state 13, which must hold the
 * five default scores and names before the right soft key goes back to state 10.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighScoresTest {
    @Test
    public void playMenuWithoutASaveOffersNewGameAndTheDefaultHighScores() throws Exception {
        Phone.toMainMenu(true);
        Phone.choose(0);
        Phone.waitState(10);
        int[] items = (int[]) Phone.call("getMenuItems", new Class<?>[] {int.class}, 1);
        assertEquals("New Game", Phone.text(items[Phone.num("cursor") + 1]));
        Phone.choose(1);
        Phone.waitState(13);
        // Each default equals 5000 / (i + 1) rounded down, so slot 2 holds 1666 and slot 4 holds
        // 1000.
        assertArrayEquals(new int[] {5000, 2500, 1666, 1250, 1000}, (int[]) Phone.get("highScores"));
        char[][] names = (char[][]) Phone.get("highScoreNames");
        assertEquals(5, names.length);
        assertEquals("ERA", new String(names[0]));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(10);
    }
}
