/*
 * Plays the live game through level and stage changes. levelIndex and stageIndex are jumped while
 * paused, so later stages are reached without fighting through them.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 15 and 18: stages, levels, the story, the boss run and the credits. */
public class ProgressTest {

    @BeforeClass
    public static void startGame() throws Exception {
        GameDriver.start();
    }

    @Test
    public void clearedLevelsWipeIntoTheStoryStagesAndTheBossRun() throws Exception {
        GameScreen stage = GameDriver.newGame();
        GameDriver.killAll(stage);
        // Clearing training lets transitionTimer pass 25 while levelIndex is still 0. State 2 then
        // shows level 1 with introY[0] scrolling upward, and '5' skips into play at stage 0.
        assertTrue(GameDriver.waitFor(8000, () -> stage.transitionTimer > 25));
        assertEquals(0, stage.levelIndex);
        assertTrue(GameDriver.waitFor(10000, () -> GameDriver.state() == 2));
        assertEquals(1, stage.levelIndex);
        assertTrue(GameDriver.waitFor(1000, () -> GameDriver.read("introY") != null));
        int y = ((int[]) GameDriver.read("introY"))[0];
        Thread.sleep(500);
        assertTrue(((int[]) GameDriver.read("introY"))[0] < y);
        GameDriver.press('5');
        assertTrue(GameDriver.waitFor(3000, () -> GameDriver.state() == 3 && !stage.loading));
        assertEquals(0, stage.stageIndex);

        GameDriver.killAll(stage);
        // Clearing a stage raises the banner, but stageIndex advances only after RIGHT is held for
        // 6 s.
        assertTrue(GameDriver.waitFor(4000, () -> stage.bannerTimer > 0));
        Thread.sleep(500);
        assertEquals(0, stage.stageIndex);
        GameDriver.hold(GameDriver.RIGHT, 6000);
        assertEquals(1, stage.stageIndex);

        GameDriver.whilePaused(() -> {
            stage.levelIndex = 3;
            stage.stageIndex = 0;
            stage.loading = true;
        });
        // Level 3 sets powerState[0] to 100. Once bossArea[0] passes 20, UP lowers bossArea[1] and
        // two '8' presses raise it above its starting value.
        assertTrue(GameDriver.waitFor(3000, () -> stage.powerState[0] == 100));
        assertTrue(GameDriver.waitFor(12000, () -> stage.bossArea[0] > 20));
        int lane = stage.bossArea[1];
        GameDriver.press(GameDriver.UP);
        assertTrue(stage.bossArea[1] < lane);
        GameDriver.press('8');
        GameDriver.press('8');
        assertTrue(stage.bossArea[1] > lane);
    }

    @Test
    public void beatingTheLastBossRollsTheCreditsThenThanks() throws Exception {
        GameScreen stage = GameDriver.newGame();
        GameDriver.whilePaused(() -> {
            stage.levelIndex = 3;
            stage.stageIndex = 4;
            stage.loading = true;
        });
        // Stage 4 of level 3 loads 3 enemies. Spending enemies[0] leads within 20 s to state 5
        // with victory set and creditY[0] scrolling upward. '5' then gives state 9, and the left
        // soft key returns to the main menu.
        assertTrue(GameDriver.waitFor(3000, () -> !stage.loading && stage.enemies.length == 3));
        stage.enemies[0].hitPoints = 0;
        assertTrue(GameDriver.waitFor(20000, () -> GameDriver.state() == 5));
        assertTrue(stage.victory);
        Thread.sleep(500);
        int y = ((int[]) GameDriver.read("creditY"))[0];
        Thread.sleep(500);
        assertTrue(((int[]) GameDriver.read("creditY"))[0] < y);
        GameDriver.press('5');
        assertEquals(9, GameDriver.state());
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertTrue(GameDriver.waitFor(3000, GameDriver::inMainMenu));
    }
}
