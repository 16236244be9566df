/*
 * Checks that the right soft key leaves the submenu behind cursor position 2 (state 11) and the
 * one behind position 0 (state 10), each time landing back on the main menu in state 9.
 */
import org.junit.Test;

public class BackTest {
    @Test
    public void rightSoftKeyLeavesASubmenu() throws Exception {
        Phone.toMainMenu(true);
        Phone.choose(2);
        Phone.waitState(11);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(9);
        Phone.choose(0);
        Phone.waitState(10);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(9);
    }
}
