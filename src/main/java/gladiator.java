/*
 * Entry point of the MIDlet: the first start creates the game canvas, shows it and runs it on its
 * own thread. Later starts resume the canvas, and pauses are passed on to it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class gladiator extends MIDlet {

    /*canvas object for displaying*/
    private GameSave canvas = null;
    /*static reference to the running MIDlet*/
    public static gladiator instance;

    public gladiator () {
        instance = this;
    }

    @Override
    protected void startApp() {
        Display.getDisplay(this);
        // startApp is called again after each pause, so the canvas is built only once.
        if (this.canvas == null) {
            this.canvas = new GameSave(this);
            Display.getDisplay(this).setCurrent(this.canvas);
            new Thread(this.canvas).start();
        } else {
            this.canvas.resume();
        }
    }

    @Override
    public void destroyApp(boolean unconditional) {
        this.notifyDestroyed();
    }

    @Override
    protected void pauseApp () {
        this.canvas.pause();
    }
}
