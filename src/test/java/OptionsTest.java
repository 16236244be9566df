import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void soundAnswerIsKeptAndSaved() throws Exception {
        Phone.toMainMenu(true);
        Phone.choose(2);
        Phone.waitState(11);
        assertEquals(1, Phone.num("cursor"));
        Phone.press(Phone.FIRE);
        Phone.waitState(17);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(9);
        assertEquals(0, Phone.num("level"));
        Thread.sleep(300);
        assertEquals(0, Phone.savedRecord()[5]);

        Phone.choose(2);
        Phone.waitState(11);
        Phone.press(Phone.FIRE);
        Phone.waitState(17);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(9);
        assertEquals(1, Phone.num("level"));
        Thread.sleep(300);
        assertEquals(1, Phone.savedRecord()[5]);
    }
}
