/*
 * Checks that four tracks are loaded, that the main menu loops track 0 and a level loops track 1,
 * and that opening the pause menu leaves no current player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MusicTest {
    @Test
    public void theMenusAndPlayRequestTheirLoopedTracksAndPauseStopsThem() throws Exception {
        Phone.toMainMenu(true);
        assertEquals(4, ((byte[][]) Phone.music("trackData")).length);
        assertNotNull(((byte[][]) Phone.music("trackData"))[3]);
        Phone.waitNum("playingTrack", 0);
        Phone.waitFor("the menu track playing", () -> Phone.music("currentPlayer") != null);
        assertTrue((Boolean) Phone.music("looping"));
        Phone.newGame();
        Phone.play("the level's track", true, () -> Phone.num("playingTrack") == 1
                && Phone.music("currentPlayer") != null);
        assertTrue((Boolean) Phone.music("looping"));
        // Play takes the right soft key only while a round is walked or fought, so the wait for
        // roundPhase 2 has to come before the press.
        Phone.play("the fight", true, () -> Phone.num("screenState") == 0 && Phone.num("roundPhase") == 2);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(25);
        Phone.waitFor("the music to stop", () -> Phone.music("currentPlayer") == null);
    }
}
