/*
 * Plays level 1 on the live canvas with timed key presses from GameDriver. Fields of the shared
 * GameScreen are set directly to reach each case quickly. Every test begins with
 * GameDriver.levelOne(). Results that depend on the game loop are awaited with waitFor or measured
 * with ticksIn rather than stepped.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 3 (sound in play), 11 to 14, 16 and 17, played in level 1. */
public class PlayTest {

    private static DinoFighterCanvas canvas;

    @BeforeClass
    public static void startGame() throws Exception {
        canvas = GameDriver.start();
    }

    @Test
    public void bombCostsEnergyHurtsFoesAndBreaksCratesOnScreen() throws Exception {
        GameScreen stage = GameDriver.levelOne();
        Enemy foe = stage.enemies[0];
        // With 15 energy, '9' starts no explosion and leaves energy unchanged. With 100, it costs
        // 15 and starts explosion 0.
        stage.player.hitPoints = 15;
        GameDriver.press('9');
        assertEquals(0, stage.explosions[0][3]);
        assertEquals(15, stage.player.hitPoints);

        stage.player.hitPoints = 100;
        GameDriver.press('9');
        assertEquals(85, stage.player.hitPoints);
        assertTrue(stage.explosions[0][3] > 0);
        // The blast takes foe 0 to 40 and breaks every crate. The foe is still at 40 once the
        // explosion ends, so the blast hurt it only once.
        assertTrue(GameDriver.waitFor(3000, () -> foe.hitPoints == 40));
        for (int[] crate : stage.platforms) {
            assertEquals(-1, crate[0]);
        }
        assertTrue(GameDriver.waitFor(3000, () -> stage.explosions[0][3] == 0));
        assertEquals(40, foe.hitPoints);
    }

    @Test
    public void withSoundOnHitsAndTheBombPlayThrough() throws Exception {
        // From the main menu, the keys go to item 1, open it, pick option 5 with LEFT and confirm,
        // which turns sound on.
        GameDriver.toMainMenu();
        GameDriver.menu(GameDriver.DOWN);
        GameDriver.menu(GameDriver.SOFT_LEFT);
        GameDriver.menu(GameDriver.LEFT);
        GameDriver.menu(GameDriver.SOFT_LEFT);
        assertEquals(Boolean.TRUE, GameDriver.read("soundOn"));
        GameScreen stage = GameDriver.levelOne();
        // Four punches and a bomb are played with sound on. Explosion 5 reaches 4, the game stays
        // in state 3, and at least two ticks pass in 500 ms, so playback leaves the loop running.
        for (int i = 0; i < 4; i++) {
            GameDriver.press('5');
        }
        GameDriver.press('9');
        assertTrue(GameDriver.waitFor(3000, () -> stage.explosions[5][3] == 4));
        Thread.sleep(500);
        assertEquals(3, GameDriver.state());
        assertTrue(GameDriver.ticksIn(stage, 500) >= 2);
    }

    @Test
    public void twoRubiesHealEightyAndOneHealsTwenty() throws Exception {
        GameScreen stage = GameDriver.levelOne();
        // Rubies in slots 2 and 3 together heal 80, from 50 to 130, and use both. Slot 3 alone
        // heals 20, giving 150, after which powerState[1] is 0.
        stage.player.hitPoints = 50;
        stage.playerSlots[2] = 1;
        stage.playerSlots[3] = 1;
        GameDriver.press('7');
        assertEquals(130, stage.player.hitPoints);
        assertEquals(0, stage.playerSlots[2]);
        assertEquals(0, stage.playerSlots[3]);
        stage.playerSlots[3] = 1;
        GameDriver.press('7');
        assertEquals(150, stage.player.hitPoints);
        assertEquals(0, stage.powerState[1]);
    }

    @Test
    public void crateHitTwiceDropsAThrowableThatFiveThrows() throws Exception {
        GameScreen stage = GameDriver.levelOne();
        GameDriver.killAll(stage);
        int[] crate = stage.platforms[1];
        int lane = crate[3];
        Enemy player = stage.player;
        // UP or DOWN is pressed toward the crate's lane, waiting for state 0 after each press,
        // until the player stands on crate[3].
        for (int i = 0; i < 10 && player.groundY != lane; i++) {
            GameDriver.press(lane < player.groundY ? GameDriver.UP : GameDriver.DOWN);
            GameDriver.waitFor(1000, () -> player.state == 0);
        }
        assertEquals(lane, player.groundY);
        // The player steps toward the crate by comparing bodyCentre with crate x plus 8, and
        // punches while the crate stands. This repeats until a throwable lands in slot 0, for at
        // most 30 rounds.
        for (int i = 0; i < 30 && stage.playerSlots[0] == 0; i++) {
            GameDriver.hold(player.bodyCentre < crate[2] + 8 ? GameDriver.RIGHT : GameDriver.LEFT, 250);
            Thread.sleep(600);
            if (crate[0] >= 0) {
                GameDriver.press('5');
                Thread.sleep(600);
            }
        }
        assertEquals(-1, crate[0]);
        assertEquals(3, stage.playerSlots[0]);
        assertEquals(5, stage.playerSlots[1]);
        // '5' is kept pressed until the count drops from 5 to 4, so the punch key throws the held
        // item.
        canvas.keyPressed('5');
        assertTrue(GameDriver.waitFor(2000, () -> stage.playerSlots[1] == 4));
        canvas.keyReleased('5');
    }

    @Test
    public void foesHurtThePlayerAndSpentEnergyCostsALife() throws Exception {
        GameScreen stage = GameDriver.levelOne();
        Enemy player = stage.player;
        // Stage 1 is set while paused, together with needsRedraw. The player then walks right in
        // bursts and punches out of grabs until a foe hurts it, within 150 rounds.
        GameDriver.whilePaused(() -> {
            stage.stageIndex = 1;
            stage.needsRedraw = true;
        });
        for (int i = 0; i < 150 && player.hitPoints == 150; i++) {
            if (player.state == player.grabState) {
                GameDriver.press('5');
            }
            if (i % 10 == 0) {
                GameDriver.hold(GameDriver.RIGHT, 300);
            }
            Thread.sleep(200);
        }
        assertTrue(player.hitPoints < 150);

        // Spent energy in play costs a life within 10 s, with deathCountdown at 50 and energy back
        // at 150.
        player.hitPoints = 0;
        assertTrue(GameDriver.waitFor(10000, () -> stage.livesLeft == 2));
        assertEquals(50, player.deathCountdown);
        assertEquals(150, player.hitPoints);
    }

    @Test
    public void pauseMenuResumesOpensHelpAndSoundAndExitsToTheMainMenu() throws Exception {
        GameScreen stage = GameDriver.levelOne();
        // The left soft key pauses into state 7, and no ticks run in 500 ms. One DOWN reaches help
        // and two more reach sound; each returns to the pause menu. Two UPs then resume play, and
        // ticks run again.
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals(7, GameDriver.state());
        assertEquals(0, GameDriver.ticksIn(stage, 500));
        GameDriver.press(GameDriver.DOWN);
        GameDriver.menu(GameDriver.SOFT_LEFT);
        assertEquals(2, GameDriver.number("menuState"));
        GameDriver.menu(GameDriver.SOFT_RIGHT);
        assertEquals(7, GameDriver.state());
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.menu(GameDriver.SOFT_LEFT);
        assertEquals(1, GameDriver.number("menuState"));
        GameDriver.menu(GameDriver.SOFT_LEFT);
        assertEquals(7, GameDriver.state());
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertEquals(3, GameDriver.state());
        assertTrue(GameDriver.ticksIn(stage, 500) >= 2);

        // hideNotify moves to state 8 and freezes the tick count, and showNotify restarts it.
        canvas.hideNotify();
        assertEquals(8, GameDriver.state());
        assertEquals(0, GameDriver.ticksIn(stage, 500));
        canvas.showNotify();
        assertTrue(GameDriver.ticksIn(stage, 500) >= 2);

        // Leaving play clears canvas.stage. The main menu's help and sound screens still open and
        // return to the menu afterwards.
        GameDriver.toMainMenu();
        assertNull(canvas.stage);
        GameDriver.menu(GameDriver.DOWN);
        GameDriver.menu(GameDriver.DOWN);
        GameDriver.menu(GameDriver.SOFT_LEFT);
        GameDriver.menu(GameDriver.SOFT_RIGHT);
        assertTrue(GameDriver.inMainMenu());
        GameDriver.menu(GameDriver.DOWN);
        GameDriver.menu(GameDriver.SOFT_LEFT);
        assertEquals(1, GameDriver.number("menuState"));
        GameDriver.menu(GameDriver.SOFT_LEFT);
        assertTrue(GameDriver.inMainMenu());
    }

    @Test
    public void noLivesLeftShowsGameOverAndTheSoftKeyReturnsToTheMenu() throws Exception {
        GameScreen stage = GameDriver.levelOne();
        // Spending the last life reaches state 4. After 300 ms, the left soft key returns to the
        // main menu.
        stage.livesLeft = 1;
        stage.player.hitPoints = 0;
        assertTrue(GameDriver.waitFor(10000, () -> GameDriver.state() == 4));
        Thread.sleep(300);
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertTrue(GameDriver.waitFor(3000, GameDriver::inMainMenu));
    }
}
