/*
 * Picks the main menu's last item at position 5, checks its confirmation message and answers Yes
 * with the left soft key; the MIDlet must then lose its MicroEmulator context, with running set to
 * false.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitAsksAndYesEndsTheMidlet() throws Exception {
        Phone.toMainMenu(true);
        Phone.choose(5);
        Phone.waitState(14);
        assertEquals(6, Phone.num("textId"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the MIDlet is destroyed",
                () -> MIDletBridge.getMIDletContext(gladiator.instance) == null);
        assertFalse((Boolean) Phone.get("running"));
    }
}
