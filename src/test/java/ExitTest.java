/*
 * Starts the game and presses UP on main-menu item 0, which wraps the highlight to item 4. The
 * left soft key on that item must then end the running GameMIDlet within three seconds.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitInTheMainMenuEndsTheMidlet() throws Exception {
        GameDriver.start();
        assertTrue(GameDriver.waitFor(20000, GameDriver::inMainMenu));
        GameDriver.menu(GameDriver.UP);
        assertEquals(4, GameDriver.number("cursor"));
        GameDriver.menu(GameDriver.SOFT_LEFT);
        assertTrue(GameDriver.waitFor(3000, () -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet)));
    }
}
