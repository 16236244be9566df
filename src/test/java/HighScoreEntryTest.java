/*
 * Raises the score so that the first lost game beats the lowest high score, enters a name with
 * digit and arrow keys, and checks where the entry lands in the table, in record S0 and after
 * loadSettings reads that record again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

public class HighScoreEntryTest {
    @Test
    public void aScoreAboveTheLowestIsNamedInsertedSavedAndReadBack() throws Exception {
        Phone.toMainMenu(false);
        Phone.newGame();
        Field score = GameSave.class.getDeclaredField("score");
        score.setAccessible(true);
        // A score of 2000 already tops the lowest default, 1000, so the run ends in name entry,
        // state 28.
        score.setInt(Phone.canvas, 2000);
        Phone.play("the name entry", false, () -> Phone.num("screenState") == 28);
        final int total = Phone.num("score");
        Phone.press('2');
        Phone.press('2');
        Phone.press('3');
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.UP);
        assertEquals("BCB", new String((char[]) Phone.get("editedName")));
        Phone.press(Phone.FIRE);
        Phone.waitState(13);
        int[] scores = (int[]) Phone.get("highScores");
        // The total ranks third, so 1666 and 1250 each move down one slot and 1000 drops out.
        assertArrayEquals(new int[] {5000, 2500, total, 1666, 1250}, scores);
        char[][] names = (char[][]) Phone.get("highScoreNames");
        assertEquals("BCB", new String(names[2]));
        assertEquals("ARY", new String(names[1]));
        assertEquals("DUR", new String(names[3]));

        // The wait lets the game finish writing record S0.
        Thread.sleep(300);
        byte[] record = Phone.savedRecord();
        // Byte 76 + 8 holds the third int of the score block, and byte 96 + 6 holds the first
        // letter of the third name, at three bytes a name.
        assertEquals(total, Phone.intAt(record, 76 + 8));
        assertEquals('B', record[96 + 6]);
        // the record as loadSettings reads it back at the next start
        Field once = GameSave.class.getDeclaredField("settingsLoaded");
        once.setAccessible(true);
        once.setInt(Phone.canvas, 0);
        scores[2] = 0;
        names[2][0] = 'Z';
        Phone.call("loadSettings", new Class<?>[0]);
        assertEquals(total, scores[2]);
        assertEquals('B', names[2][0]);
        assertEquals(0, Phone.num("soundAnswer"));
    }
}
