import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Test helper: runs the real MIDlet in MicroEmulator's Headless host inside this JVM and reaches
 * its canvas, as a phone would, through the key handlers.
 */
final class Phone {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, STAR = 42;

    static GameSave canvas;

    interface Check {
        boolean holds() throws Exception;
    }

    static GameSave start() throws Exception {
        Thread host = new Thread(new Runnable() {
            public void run() {
                Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "gladiator",
                        "--propertiesjad", "gladiator.jad"});
            }
        });
        host.setDaemon(true);
        host.start();
        waitFor("the canvas is shown", new Check() {
            public boolean holds() {
                return gladiator.instance != null
                        && Display.getDisplay(gladiator.instance).getCurrent() instanceof GameSave;
            }
        });
        canvas = (GameSave) Display.getDisplay(gladiator.instance).getCurrent();
        return canvas;
    }

    /** Starts the game and answers the sound question, ending at the main menu (state 9). */
    static GameSave toMainMenu(boolean sound) throws Exception {
        start();
        waitState(2);
        press(sound ? LEFT_SOFT : RIGHT_SOFT);
        waitState(9);
        return canvas;
    }

    /** Waits until the screen state is s and takes keys. */
    static void waitState(int s) throws Exception {
        waitNum("animTimer2", s);
        waitNum("byteState", 1);
    }

    static void press(int keyCode) throws Exception {
        canvas.keyPressed(keyCode);
        Thread.sleep(120);
        canvas.keyReleased(keyCode);
        Thread.sleep(120);
    }

    /** Moves down the current menu to the item at the given cursor position, then selects it. */
    static void choose(int item) throws Exception {
        for (int i = 0; num("cursor") != item; i++) {
            if (i > 8) {
                throw new AssertionError("no menu item " + item);
            }
            press(DOWN);
        }
        press(FIRE);
    }

    /** Confirms the pages of the dialog in state s until the dialog closes. */
    static void pageThrough(int s) throws Exception {
        for (int i = 0; num("animTimer2") == s; i++) {
            if (i > 30) {
                throw new AssertionError("the dialog in state " + s + " does not close");
            }
            press(LEFT_SOFT);
        }
    }

    static byte[] savedRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore("S0", false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = GameSave.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(canvas, args);
    }

    static String text(int key) throws Exception {
        return new String((char[]) call("getMessageText", new Class<?>[] {int.class}, key));
    }

    static void waitFor(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            Thread.sleep(20);
        }
    }

    static Object get(String name) throws Exception {
        Field f = GameSave.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas);
    }

    static int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void waitNum(final String name, final int value) throws Exception {
        waitFor(name + " == " + value, new Check() {
            public boolean holds() throws Exception {
                return num(name) == value;
            }
        });
    }
}
