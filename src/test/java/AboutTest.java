/*
 * Opens the main menu's item at cursor position 4 and checks that the dialog in state 21 passes
 * the descriptor's MIDlet-Version as its second string argument, then pages the dialog shut to
 * reach the main menu.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class AboutTest {
    @Test
    public void showsTheVersionTextWithTheDescriptorsVersion() throws Exception {
        Phone.toMainMenu(true);
        Phone.choose(4);
        Phone.waitState(21);
        assertEquals(131086, Phone.num("textId"));
        StringBuffer[] args = (StringBuffer[]) Phone.get("strings");
        assertEquals("1.0.0", args[1].toString());
        assertEquals("1.0.0", ((MIDlet) gladiator.instance).getAppProperty("MIDlet-Version"));
        Phone.pageThrough(21);
        Phone.waitState(9);
    }
}
