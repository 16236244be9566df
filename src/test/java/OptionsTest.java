/*
 * Sets the sound answer twice through the options menu, where the right soft key stores 0 and the
 * left stores 1; each value must show up in soundAnswer and at byte 5 of record S0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void soundAnswerIsKeptAndSaved() throws Exception {
        Phone.toMainMenu(true);
        int[] answers = {Phone.RIGHT_SOFT, Phone.LEFT_SOFT};
        for (int sound = 0; sound < 2; sound++) {
            Phone.choose(2);
            Phone.waitState(11);
            assertEquals("the options menu forces its second item", 1, Phone.num("cursor"));
            Phone.press(Phone.FIRE);
            Phone.waitState(17);
            Phone.press(answers[sound]);
            Phone.waitState(9);
            assertEquals(sound, Phone.num("soundAnswer"));
            // The wait lets the record write finish before it is read.
            Thread.sleep(300);
            assertEquals(sound, Phone.savedRecord()[5]);
        }
    }
}
