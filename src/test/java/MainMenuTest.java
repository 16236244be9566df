/*
 * Reads the label under the cursor five times while pressing down, expecting five items and a wrap
 * back to 0. Pressing up then goes from 0 to 5, 4 and 2, so position 3 is never landed on.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void listsFiveItemsSkippingTheThirdAndWraps() throws Exception {
        Phone.toMainMenu(true);
        int[] items = (int[]) Phone.call("getMenuItems", new Class<?>[] {int.class}, 0);
        String[] shown = new String[5];
        for (int i = 0; i < 5; i++) {
            shown[i] = Phone.text(items[Phone.num("cursor")]);
            Phone.press(Phone.DOWN);
        }
        assertArrayEquals(new String[] {"Play Game", "Help", "Options", "About", "Exit"}, shown);
        assertEquals(0, Phone.num("cursor"));
        Phone.press(Phone.UP);
        assertEquals(5, Phone.num("cursor"));
        Phone.press(Phone.UP);
        assertEquals(4, Phone.num("cursor"));
        Phone.press(Phone.UP);
        assertEquals(2, Phone.num("cursor"));
    }
}
