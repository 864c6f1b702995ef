import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator's Headless host and plays it with key
 * presses, as shared/PROJECT.md describes.
 */
final class GameDriver {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static DinoFighterCanvas canvas;

    static synchronized DinoFighterCanvas start() throws Exception {
        if (canvas == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
            long end = System.currentTimeMillis() + 30000;
            while (canvas == null && System.currentTimeMillis() < end) {
                MIDlet midlet = MIDletBridge.getCurrentMIDlet();
                if (midlet != null && Display.getDisplay(midlet).getCurrent() instanceof DinoFighterCanvas) {
                    canvas = (DinoFighterCanvas) Display.getDisplay(midlet).getCurrent();
                }
                Thread.sleep(50);
            }
        }
        return canvas;
    }

    /** Holds the key for two ticks, then releases it. */
    static void press(int key) throws InterruptedException {
        canvas.keyPressed(key);
        Thread.sleep(250);
        canvas.keyReleased(key);
        Thread.sleep(60);
    }

    /** A key in a menu, which takes one key per four ticks. */
    static void menu(int key) throws InterruptedException {
        press(key);
        Thread.sleep(450);
    }

    static void hold(int key, long millis) throws InterruptedException {
        canvas.keyPressed(key);
        Thread.sleep(millis);
        canvas.keyReleased(key);
        Thread.sleep(60);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static boolean waitFor(long millis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (condition.holds()) {
                return true;
            }
            Thread.sleep(20);
        }
        return condition.holds();
    }

    /** Reads a private member of the canvas. */
    static Object read(String name) throws Exception {
        Field field = DinoFighterCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(canvas);
    }

    static int state() throws Exception {
        return ((Integer) read("state")).intValue();
    }

    static int number(String name) throws Exception {
        return ((Integer) read(name)).intValue();
    }

    /** The main menu, with its images loaded. */
    static boolean inMainMenu() throws Exception {
        return state() == 6 && number("menuState") == 0 && number("frame") > 0;
    }

    /** From the main menu, Start, then waits until the training level is in play. */
    static GameScreen newGame() throws Exception {
        waitFor(20000, GameDriver::inMainMenu);
        while (number("cursor") != 0) {
            menu(UP);
        }
        menu(SOFT_LEFT);
        waitFor(10000, () -> state() == 3 && canvas.stage != null && !canvas.stage.loading);
        return canvas.stage;
    }

    /** Waits until the opening card and wipe are over. */
    static GameScreen playing() throws Exception {
        GameScreen stage = newGame();
        waitFor(15000, () -> stage.introTimer == 0);
        return stage;
    }
}
