/*
 * Plays the training level through one shared canvas and checks the public fields of the
 * GameScreen that GameDriver.newGame returns. startGame creates the canvas once for the class, and
 * each test then opens a fresh game with newGame, so newGame depends on that first call. Most
 * steps send key presses and poll a condition with GameDriver.waitFor or ticksIn. Some steps write
 * enemy or power fields directly to set up a situation, and parkFoesOnTheFarLane does those writes
 * inside GameDriver.whilePaused.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 7 to 10 and 12, played in the training level. */
public class TrainingTest {

    /**
     * Set once in startGame and shared by every test; its raw keyPressed and keyReleased calls
     * keep a key down while a wait runs.
     */
    private static DinoFighterCanvas canvas;

    @BeforeClass
    public static void startGame() throws Exception {
        canvas = GameDriver.start();
    }

    @Test
    public void newGameOpensTheTrainingLevelWithCardWipeSceneAndHud() throws Exception {
        GameScreen stage = GameDriver.newGame();
        assertEquals(0, stage.levelIndex);
        assertTrue(stage.introTimer > 55);
        // The timer starts above 55, must be seen within 1 to 55, and then must reach 0, so it
        // passes through that range before it stops.
        assertTrue(GameDriver.waitFor(5000, () -> stage.introTimer <= 55 && stage.introTimer > 0));
        assertTrue(GameDriver.waitFor(10000, () -> stage.introTimer == 0));
        assertFalse(stage.needsRedraw);
        assertEquals(2, stage.enemies.length);
        assertEquals(3, stage.livesLeft);
        assertEquals(150, stage.player.hitPoints);
        // Both slots start at 2; the item test shows one '7' press sets them to 0.
        assertEquals(2, stage.playerSlots[2]);
        assertEquals(2, stage.playerSlots[3]);
        assertTrue(GameDriver.ticksIn(stage, 1000) >= 5);
    }

    @Test
    public void hintsAskForEachKeyInTurnThenSlideAway() throws Exception {
        GameScreen stage = GameDriver.newGame();
        assertTrue(GameDriver.waitFor(10000, () -> stage.hintSlideDistance == 20));
        assertEquals(0, stage.hintIndex);
        stage.paint(Image.createImage(176, 208).getGraphics());
        GameDriver.press('5');
        // A '5' sent out of turn leaves hintIndex at 0.
        assertEquals(0, stage.hintIndex);
        // There are eight keys: each of the first seven raises hintIndex by one, from 0 up to 7,
        // and the last one sets it to -1 with hintPhase 2.
        int[] keys = {GameDriver.UP, '4', GameDriver.RIGHT, '8', '5', '3', '9', '7'};
        for (int i = 0; i < keys.length - 1; i++) {
            GameDriver.press(keys[i]);
            assertEquals(i + 1, stage.hintIndex);
        }
        GameDriver.press(keys[keys.length - 1]);
        assertEquals(-1, stage.hintIndex);
        assertEquals(2, stage.hintPhase);
        assertTrue(GameDriver.waitFor(4000, () -> stage.hintSlideDistance == 0));
        assertTrue(GameDriver.ticksIn(stage, 500) >= 2);
    }

    /** Sends the foes to the bottom lane, so that a walk on the top lane grabs none of them. */
    private static void parkFoesOnTheFarLane(GameScreen stage) throws Exception {
        GameDriver.whilePaused(() -> {
            for (Enemy foe : stage.enemies) {
                // Every foe gets the last entry of lanePositions as its groundY.
                foe.groundY = stage.lanePositions[stage.lanePositions.length - 1];
            }
        });
    }

    @Test
    public void keysWalkChangeLaneAndFlyingKickWithTheCameraFollowing() throws Exception {
        GameScreen stage = GameDriver.newGame();
        Enemy player = stage.player;
        GameDriver.press(GameDriver.UP);
        // UP sets groundY to 157 and '8' sets it to 169, and four '2' presses then reach
        // lanePositions[0].
        assertTrue(GameDriver.waitFor(1000, () -> player.groundY == 157));
        GameDriver.press('8');
        assertTrue(GameDriver.waitFor(1000, () -> player.groundY == 169));
        for (int i = 0; i < 4; i++) {
            GameDriver.press('2');
        }
        assertTrue(GameDriver.waitFor(1000, () -> player.groundY == stage.lanePositions[0]));

        parkFoesOnTheFarLane(stage);
        GameDriver.hold(GameDriver.RIGHT, 2000);
        assertTrue(player.positionX > 90);
        assertEquals(83, player.screenX);
        // screenX stays at 83 and scrollX follows the player: a positionX of 120 gives a scrollX
        // of 83 - 120 = -37.
        assertTrue(GameDriver.waitFor(500, () -> stage.scrollX == 83 - player.positionX));
        Thread.sleep(500);
        int x = player.positionX;
        GameDriver.hold('4', 600);
        assertTrue(player.positionX < x);
        assertEquals(0, player.facing);

        parkFoesOnTheFarLane(stage);
        // Two RIGHT presses in a row give flyingKickState.
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(player.flyingKickState, player.state);
        Thread.sleep(1500);
        // '6' stays down through the wait below until keyReleased, so the state can become
        // rightState.
        canvas.keyPressed('6');
        assertTrue(GameDriver.waitFor(500, () -> player.state == player.rightState));
        canvas.keyReleased('6');
    }

    @Test
    public void blowsJumpKickGrabThrowAndKillScore() throws Exception {
        GameScreen stage = GameDriver.newGame();
        Enemy player = stage.player;
        GameDriver.press('5');
        assertEquals(player.attackState, player.state);
        // '5' is held down until the state becomes heavyAttackState.
        canvas.keyPressed('5');
        assertTrue(GameDriver.waitFor(4000, () -> player.state == player.heavyAttackState));
        canvas.keyReleased('5');
        Thread.sleep(1000);
        GameDriver.press('3');
        assertEquals(player.jumpKickState, player.state);
        Thread.sleep(1000);

        Enemy foe = stage.enemies[0];
        // On each pass, for at most 20 passes, the foe is reset to aiState 5, stopped, put on the
        // player's lane 16 to the right, and RIGHT is pressed, until a grab happens.
        for (int i = 0; i < 20 && player.state != player.grabState; i++) {
            foe.aiState = 5;
            foe.setState(foe.stopState);
            foe.groundY = player.groundY;
            foe.positionX = player.positionX + 16;
            GameDriver.press(GameDriver.RIGHT);
            Thread.sleep(300);
        }
        assertEquals(player.grabState, player.state);
        // A grabbed foe shows aiState 6.
        assertEquals(6, foe.aiState);
        GameDriver.press('5');
        // The '5' press during the grab throws the foe and leaves it at 60 hit points.
        assertTrue(GameDriver.waitFor(1500, () -> foe.hitPoints == 60));
        assertEquals(foe.thrownState, foe.state);

        int score = stage.score;
        Enemy other = stage.enemies[1];
        // The foe is set to 1 hit point and placed 14 to the right, and '5' is pressed, for at
        // most 10 passes until the foe dies, which should add 200 to the score.
        for (int i = 0; i < 10 && other.hitPoints > 0; i++) {
            other.aiState = 5;
            other.hitPoints = 1;
            other.groundY = player.groundY;
            other.positionX = player.positionX + 14;
            GameDriver.press('5');
            Thread.sleep(300);
        }
        assertTrue(other.hitPoints <= 0);
        assertTrue(GameDriver.waitFor(2000, () -> other.shown == 0));
        assertTrue(GameDriver.waitFor(3000, () -> stage.score == score + 200));
    }

    @Test
    public void itemBoxesTurnThePlayerIntoDinosaurFormsForATime() throws Exception {
        GameScreen stage = GameDriver.newGame();
        GameDriver.press('7');
        assertEquals(0, stage.playerSlots[2]);
        assertEquals(0, stage.playerSlots[3]);
        assertTrue(GameDriver.waitFor(4000, () -> stage.powerState[0] == 6));
        assertEquals(6, stage.player.type);

        // With the slots at 1 and 2, '7' gives form 4 instead of the 6 seen with the slots at 2
        // and 2.
        stage.playerSlots[2] = 1;
        stage.playerSlots[3] = 2;
        GameDriver.press('7');
        assertTrue(GameDriver.waitFor(4000, () -> stage.powerState[0] == 4));
        assertEquals(4, stage.player.type);
        GameDriver.hold('6', 600);
        assertEquals(1, stage.player.facing);

        // Copying powerState[3] into powerState[2] is followed by powerState[0] and the player
        // type going back to 0.
        stage.powerState[2] = stage.powerState[3];
        assertTrue(GameDriver.waitFor(4000, () -> stage.powerState[0] == 0));
        assertEquals(0, stage.player.type);
    }
}
