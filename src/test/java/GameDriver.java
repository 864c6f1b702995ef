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
    static void press(int key) throws Exception {
        hold(key, 250);
    }

    /** A key in a menu, which takes one key per four ticks. */
    static void menu(int key) throws Exception {
        press(key);
        Thread.sleep(450);
    }

    /** Holds the key for the given time, and on until the game thread has handled it once. */
    static void hold(int key, long millis) throws Exception {
        canvas.keyPressed(key);
        Thread.sleep(millis);
        waitFor(2000, () -> number("holdCount") > 0 || !((Boolean) read("keyHeld")).booleanValue());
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

    /** Back to the main menu from wherever the game is. */
    static void toMainMenu() throws Exception {
        for (int i = 0; i < 10 && !inMainMenu(); i++) {
            int state = state();
            if (state == 3 || state == 7) {
                if (state == 3) {
                    press(SOFT_LEFT);
                }
                for (int j = 0; j < 3 && number("cursor") < 10; j++) {
                    press(DOWN);
                }
                press(SOFT_LEFT);
            } else if (state == 6) {
                menu(number("menuState") == 1 ? SOFT_LEFT : SOFT_RIGHT);
            } else if (state == 4 || state == 9) {
                press(SOFT_LEFT);
            } else if (state == 2 || state == 5) {
                press('5');
            }
            waitFor(3000, GameDriver::inMainMenu);
        }
    }

    /** A new game from the main menu: Start, then waits until the training level is in play. */
    static GameScreen newGame() throws Exception {
        toMainMenu();
        for (int i = 0; i < 5 && number("cursor") != 0; i++) {
            menu(UP);
        }
        menu(SOFT_LEFT);
        waitFor(10000, () -> state() == 3 && canvas.stage != null && !canvas.stage.loading);
        return canvas.stage;
    }

    /** Sets members of the stage while play is paused, so that no update runs meanwhile. */
    static void whilePaused(Runnable change) throws Exception {
        for (int i = 0; i < 3 && state() != 7; i++) {
            press(SOFT_LEFT);
            waitFor(1000, () -> state() == 7);
        }
        change.run();
        press(SOFT_LEFT);
        waitFor(1000, () -> state() == 3);
    }

    /** A new game moved on to level 1, as if the training level had been cleared. */
    static GameScreen levelOne() throws Exception {
        GameScreen stage = newGame();
        whilePaused(() -> {
            stage.levelIndex = 1;
            stage.loading = true;
        });
        waitFor(5000, () -> !stage.loading);
        return stage;
    }

    /** Spends every foe's energy, as a long fight would. */
    static void killAll(GameScreen stage) {
        for (int i = 0; i < stage.enemies.length; i++) {
            stage.enemies[i].hitPoints = 0;
        }
    }

    /** The number of game ticks that pass in the given time. */
    static int ticksIn(GameScreen stage, long millis) throws InterruptedException {
        int before = stage.tickCount;
        Thread.sleep(millis);
        return stage.tickCount - before;
    }
}
