/*
 * Drives the running game's main menu with key codes through GameDriver and reads canvas fields by
 * reflection. firstState records the state the canvas had when this class started it. Each test
 * waits for the main menu and moves the highlight with highlight() before opening a screen,
 * because the screens are reached from whatever place an earlier test left.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 1 to 5: the splash, the main menu and the screens it opens. */
public class MenuTest {

    private static int firstState;

    @BeforeClass
    public static void startGame() throws Exception {
        GameDriver.start();
        firstState = GameDriver.state();
    }

    /** Waits for the main menu and puts the highlight on item. */
    private static void highlight(int item) throws Exception {
        // Five DOWN presses are enough to reach any item, since the five items wrap: UP from item
        // 0 gives 4.
        assertTrue(GameDriver.waitFor(20000, GameDriver::inMainMenu));
        for (int i = 0; i < 5 && GameDriver.number("cursor") != item; i++) {
            GameDriver.menu(GameDriver.DOWN);
        }
    }

    @Test
    public void splashEndsInTheMainMenuWithAMovingCloud() throws Exception {
        assertEquals(0, firstState);
        assertTrue(GameDriver.waitFor(20000, GameDriver::inMainMenu));
        // scrollX must change within 400 ms, which shows the main menu keeps animating after the
        // splash.
        int before = GameDriver.number("scrollX");
        Thread.sleep(400);
        assertNotEquals(before, GameDriver.number("scrollX"));
    }

    @Test
    public void highlightMovesAndWrapsWithBothKeySets() throws Exception {
        highlight(0);
        GameDriver.menu(GameDriver.UP);
        assertEquals(4, GameDriver.number("cursor"));
        GameDriver.menu(GameDriver.DOWN);
        assertEquals(0, GameDriver.number("cursor"));
        // '8' and '2' move the highlight the same way as DOWN and UP.
        GameDriver.menu('8');
        assertEquals(1, GameDriver.number("cursor"));
        GameDriver.menu('2');
        assertEquals(0, GameDriver.number("cursor"));
    }

    @Test
    public void soundSettingTogglesAndIsKept() throws Exception {
        highlight(1);
        // Item 1 opens menuState 1 with the cursor on 6. RIGHT and '6' pick 5, LEFT and '4' pick
        // 6, and the left soft key confirms. Confirming 5 turns sound on and confirming 6 turns it
        // off.
        GameDriver.menu(GameDriver.SOFT_LEFT);
        assertEquals(1, GameDriver.number("menuState"));
        assertEquals(6, GameDriver.number("cursor"));
        GameDriver.menu(GameDriver.RIGHT);
        assertEquals(5, GameDriver.number("cursor"));
        GameDriver.menu('4');
        assertEquals(6, GameDriver.number("cursor"));
        GameDriver.menu('6');
        GameDriver.menu(GameDriver.SOFT_LEFT);
        assertEquals(Boolean.TRUE, GameDriver.read("soundOn"));
        assertTrue(GameDriver.inMainMenu());

        // Reopening the screen shows the cursor on 5, which is the choice saved last time.
        GameDriver.menu(GameDriver.DOWN);
        GameDriver.menu(GameDriver.SOFT_LEFT);
        assertEquals(5, GameDriver.number("cursor"));
        GameDriver.menu(GameDriver.LEFT);
        GameDriver.menu(GameDriver.SOFT_LEFT);
        assertEquals(Boolean.FALSE, GameDriver.read("soundOn"));
    }

    @Test
    public void helpTurnsItsFivePagesAndReturns() throws Exception {
        highlight(2);
        // In help, UP on page 0 stays at 0, DOWN and '7' turn forward, and '7' on page 4 stays
        // there. '1' turns back, and the right soft key returns to the main menu.
        GameDriver.menu(GameDriver.SOFT_LEFT);
        assertEquals(2, GameDriver.number("menuState"));
        GameDriver.menu(GameDriver.UP);
        assertEquals(0, GameDriver.number("helpPage"));
        for (int page = 1; page <= 4; page++) {
            GameDriver.menu(page % 2 == 0 ? '7' : GameDriver.DOWN);
            assertEquals(page, GameDriver.number("helpPage"));
        }
        GameDriver.menu('7');
        assertEquals(4, GameDriver.number("helpPage"));
        GameDriver.menu('1');
        assertEquals(3, GameDriver.number("helpPage"));
        GameDriver.menu(GameDriver.SOFT_RIGHT);
        assertTrue(GameDriver.inMainMenu());
    }

    @Test
    public void aboutShowsTheVersionScreenAndReturns() throws Exception {
        highlight(3);
        GameDriver.menu(GameDriver.SOFT_LEFT);
        assertEquals(3, GameDriver.number("menuState"));
        // menuState is still 3 after 300 ms, so the about screen stays open until a key closes it.
        Thread.sleep(300);
        assertEquals(3, GameDriver.number("menuState"));
        GameDriver.menu(GameDriver.SOFT_RIGHT);
        assertTrue(GameDriver.inMainMenu());
    }
}
