import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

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
