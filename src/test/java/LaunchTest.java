/*
 * Follows start-up: seven loaded parts at progress 95, splash state 5 up to its second splash, the
 * sound question in state 2 answered No, the title image in state 7, and then the main menu with
 * soundAnswer 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class LaunchTest {
    @Test
    public void loadsShowsTheSplashesAsksForSoundAndReachesTheMainMenu() throws Exception {
        Phone.start();
        Phone.waitNum("loadedParts", 7);
        assertEquals(95, Phone.num("loadProgress"));
        Phone.waitState(5);
        Phone.waitNum("splashIndex", 1);
        Phone.waitState(2);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(7);
        assertNotNull(Phone.get("titleImage"));
        Phone.waitState(9);
        assertEquals(0, Phone.num("soundAnswer"));
    }
}
