import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void startsLevelZeroWithItsStoryAndFightsThroughTheFirstRound() throws Exception {
        Phone.toMainMenu(false);
        Phone.newGame();
        // without the paging flags the dialog shows the story up to its end code in one page
        ((int[]) Phone.get("stateScreenFlags"))[23] &= ~0x18;
        Phone.play("the level's story", true, () -> Phone.num("screenState") == 23);
        assertEquals(262144, Phone.num("textId"));
        assertEquals(0, Phone.num("currentLevel"));
        assertEquals(2, Phone.num("roundPhase"));
        Phone.pageThrough(23);
        // A new game starts with 90 in stats 2 and 3 and with 3 lives.
        assertEquals(90, Phone.stat(2));
        assertEquals(90, Phone.stat(3));
        assertEquals(3, Phone.stat(17));
        Phone.play("an enemy of the wave", true, () -> Phone.num("activeCount") == 1);
        Phone.play("the next round", true, () -> Phone.num("roundIndex") == 1);
        assertEquals("one enemy of 10 health took one 30-point blow", 30, Phone.num("baseScore"));
        Phone.play("the camera walks into round 1", true, () -> Phone.num("roundPhase") == 2);
        // Once the camera has walked into round 1, minCameraX is 160.
        assertEquals(160, Phone.num("minCameraX"));
        // the sound question was answered No: no track was requested
        assertEquals(-1, Phone.num("playingTrack"));
        assertEquals(null, Phone.music("currentPlayer"));
    }
}
