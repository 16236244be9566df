/*
 * Opens Help at cursor position 1, pages its text with the left soft key until nextTextPage is 0,
 * and then checks that the right soft key closes the same dialog at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest {
    @Test
    public void pagesTheControlsTextAndReturnsToTheMainMenu() throws Exception {
        Phone.toMainMenu(true);
        Phone.choose(1);
        Phone.waitState(21);
        assertEquals(131083, Phone.num("textId"));
        int pages = 1;
        // nextTextPage names the page the next left soft press shows; waiting for textPage to
        // reach it keeps the page count in step with the game.
        while (Phone.num("nextTextPage") != 0) {
            int page = Phone.num("nextTextPage");
            Phone.press(Phone.LEFT_SOFT);
            Phone.waitNum("textPage", page);
            pages++;
        }
        assertTrue("the controls text takes more than one page", pages > 1);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitState(9);

        Phone.choose(1);
        Phone.waitState(21);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitState(9);
    }
}
