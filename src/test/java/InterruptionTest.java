/*
 * Hides the canvas behind a Form, as an incoming call would, and checks that the game sets
 * finished and drops its music player. Once the canvas is shown again the game must stay still and
 * draw its resume prompt, then carry on from the same level and round after * is pressed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class InterruptionTest {
    @Test
    public void hidingPausesAndStarResumesWhereItWas() throws Exception {
        Phone.toMainMenu(true);
        Phone.newGame();
        Phone.play("a round in play", true, () -> Phone.num("screenState") == 0
                && Phone.num("roundIndex") == 1 && Phone.num("roundPhase") == 1
                && Phone.music("currentPlayer") != null);
        Display display = Display.getDisplay(gladiator.instance);
        display.setCurrent(new Form("Incoming call"));
        Phone.waitFor("the game to pause", () -> (Boolean) Phone.get("finished"));
        assertNull(Phone.music("currentPlayer"));
        final int x = Phone.num("cameraX");

        display.setCurrent(Phone.canvas);
        Phone.waitFor("the canvas shown again", () -> !(Boolean) Phone.get("paused"));
        // If play had resumed without the key, the frames drawn during this wait would move the
        // camera.
        Thread.sleep(300);
        assertEquals(x, Phone.num("cameraX"));
        Image screen = Image.createImage(128, 160);
        Phone.canvas.paint(screen.getGraphics());
        // Reads a 128 by 20 strip starting at row 75 of a 128 by 160 screen; alpha is masked off,
        // and any pixel that is not black counts as drawn text.
        int[] row = new int[128 * 20];
        screen.getRGB(row, 0, 128, 0, 75, 128, 20);
        boolean text = false;
        for (int pixel : row) {
            text |= (pixel & 0xffffff) != 0;
        }
        assertTrue("\"Press * Key...\" is drawn", text);

        Phone.press(Phone.STAR);
        // A camera that moves past x shows that play runs again after the star key.
        Phone.play("play going on", true, () -> Phone.num("cameraX") > x);
        assertEquals(0, Phone.num("currentLevel"));
        assertEquals(1, Phone.num("roundIndex"));
    }
}
