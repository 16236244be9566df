import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class LaunchTest {
    @Test
    public void loadsShowsTheSplashesAsksForSoundAndReachesTheMainMenu() throws Exception {
        Phone.start();
        Phone.waitNum("clipOffset", 7);
        assertEquals(95, Phone.num("clipY2"));
        Phone.waitState(5);
        Phone.waitNum("byteValue", 1);
        Phone.waitState(2);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(7);
        assertNotNull(Phone.get("imageC"));
        Phone.waitState(9);
        assertEquals(0, Phone.num("level"));
    }
}
