import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the real MIDlet in MicroEmulator's Headless host inside this JVM and reaches
 * its canvas, as a phone would, through the key handlers.
 */
final class Phone {
    /**
     * Key codes as the canvas receives them. The star key arrives as its character code, 42.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, STAR = 42;
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    static GameSave canvas;

    interface Check {
        boolean holds() throws Exception;
    }

    static void start() throws Exception {
        // The system class loader loads the MIDlet from the test classpath, so the cast to
        // GameSave and the reflection use the same class.
        Thread host = new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                "gladiator", "--propertiesjad", "gladiator.jad"}));
        // A daemon thread, so the emulator does not keep the JVM alive after the tests.
        host.setDaemon(true);
        host.start();
        // Only the MIDlet's own startApp may create its Display: Display.getDisplay is not
        // synchronized, and a second Display made here would never be shown the canvas.
        waitFor("the canvas is shown", () -> gladiator.instance != null
                && MIDletBridge.getMIDletAccess(gladiator.instance).getDisplayAccess() != null
                && Display.getDisplay(gladiator.instance).getCurrent() instanceof GameSave);
        canvas = (GameSave) Display.getDisplay(gladiator.instance).getCurrent();
    }

    /** Starts the game and answers the sound question, ending at the main menu (state 9). */
    static void toMainMenu(boolean sound) throws Exception {
        start();
        waitState(2);
        press(sound ? LEFT_SOFT : RIGHT_SOFT);
        waitState(9);
    }

    /** Waits until the screen state is s and takes keys. */
    static void waitState(int s) throws Exception {
        waitNum("screenState", s);
        // statePhase 1 marks the state as taking keys. A key sent earlier may be lost.
        waitNum("statePhase", 1);
    }

    static void press(int keyCode) throws Exception {
        canvas.keyPressed(keyCode);
        // The sleeps give the game thread time to see the key held and then released.
        Thread.sleep(120);
        canvas.keyReleased(keyCode);
        Thread.sleep(120);
    }

    /** Moves down the current menu to the item at the given cursor position, then selects it. */
    static void choose(int item) throws Exception {
        // Gives up after nine presses of down.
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
        // Fails after 31 presses of the left soft key.
        for (int i = 0; num("screenState") == s; i++) {
            if (i > 30) {
                throw new AssertionError("the dialog in state " + s + " does not close");
            }
            press(LEFT_SOFT);
        }
    }

    /**
     * Plays as a player would until the check holds: walks right and attacks the enemies of each
     * round, collects the upgrades of the final round, confirms dialogs and the result screen.
     * Without attacking, the player only walks and lets the enemies strike.
     */
    static void play(String what, boolean attack, Check until) throws Exception {
        // Allows four minutes, since a goal may lie levels away. waitFor allows only 20 seconds.
        long end = System.currentTimeMillis() + 240000;
        while (!until.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out playing until " + what);
            }
            int state = num("screenState");
            int playMode = num("playMode");
            if (state != 0) {
                // States 20 to 24 are dialogs confirmed with the left soft key. All other states
                // take fire.
                press(state >= 20 && state <= 24 ? LEFT_SOFT : FIRE);
            } else if (playMode == 1) {
                press(FIRE);
            } else if (playMode == 5) {
                press(attack ? FIRE : UP);
            } else if (playMode != 0) {
                Thread.sleep(75);
            } else if (num("mapMode") == 3) {
                towardsUpgrade();
            } else if (num("activeCount") > 0 && num("roundPhase") == 2) {
                if (attack) {
                    press(FIRE);
                } else if (((int[]) get("playerStats"))[10] == 0) {
                    press(LEFT); // turned away, the player no longer blocks
                } else {
                    Thread.sleep(75);
                }
            } else {
                // Holds right longer than a short press, so the player walks on.
                canvas.keyPressed(RIGHT);
                Thread.sleep(150);
                canvas.keyReleased(RIGHT);
            }
        }
    }

    /**
     * Takes one step towards the first node of kind 6, measured from node 0. It moves sideways
     * until within 2, then up or down. For example, dx = 5 gives right, and dx = 1 with dy = -4
     * gives up. With no such node it just waits.
     */
    private static void towardsUpgrade() throws Exception {
        int[][] nodes = (int[][]) get("spriteTable");
        for (int i = 1; i < nodes.length; i++) {
            if (nodes[i][2] == 6) {
                int dx = nodes[i][0] - nodes[0][0];
                int dy = nodes[i][1] - nodes[0][1];
                int key = Math.abs(dx) > 2 ? (dx > 0 ? RIGHT : LEFT) : (dy > 0 ? DOWN : UP);
                canvas.keyPressed(key);
                Thread.sleep(75);
                canvas.keyReleased(key);
                return;
            }
        }
        Thread.sleep(75);
    }

    /** From the main menu, starts a new game (there is no save yet) and confirms its intro. */
    static void newGame() throws Exception {
        choose(0);
        waitState(10);
        choose(0);
        waitState(20);
        pageThrough(20);
    }

    static int stat(int index) throws Exception {
        return ((int[]) get("playerStats"))[index];
    }

    /** The save record "S0", read by the game's own loadRecord. */
    static byte[] savedRecord() throws Exception {
        return (byte[]) call("loadRecord", new Class<?>[] {String.class, int.class}, "S0", 0);
    }

    /** A little-endian int of the save record, read by the game's own readIntAt. */
    static int intAt(byte[] data, int offset) throws Exception {
        return (Integer) call("readIntAt", new Class<?>[] {byte[].class, int.class}, data, offset);
    }

    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        // The parameter types must match the declared method exactly, or lookup fails.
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
            // Polls every 20 ms for at most 20 seconds.
            Thread.sleep(20);
        }
    }

    static Object get(String name) throws Exception {
        Field f = GameSave.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(canvas);
    }

    /** A field of the game's MidiPlayer. */
    static Object music(String name) throws Exception {
        Object player = get("midiPlayer");
        Field f = MidiPlayer.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(player);
    }

    static int num(String name) throws Exception {
        // Accepts any numeric field as an int.
        return ((Number) get(name)).intValue();
    }

    static void waitNum(final String name, final int value) throws Exception {
        waitFor(name + " == " + value, () -> num(name) == value);
    }
}
