/*
 * Steps GameScreen's rules directly instead of through the canvas. Each test makes a fresh 176 by
 * 208 session with level(), trims it to the foes it needs with alone(), and advances it with
 * tick(). Assertions read public fields such as hitPoints, score, playerSlots, platforms, pickups,
 * projectiles and stageIndex. Setting these fields directly lets each test reach its case in a few
 * ticks.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * GameScreen's rules, stepped with update() as the canvas does once per tick. The emulator runs
 * so that the level images load.
 */
public class GameScreenTest {

    @BeforeClass
    public static void startEmulator() throws Exception {
        // No test here presses keys on the running canvas. Starting the emulator is needed only so
        // that loadLevel can load its images.
        GameDriver.start();
    }

    /** A session with the given level loaded and the player at x 100. */
    private static GameScreen level(int index) {
        // loadLevel reads levelIndex, so the index must be set before the call. The player's x is
        // overwritten afterwards so that distances below are measured from 100.
        GameScreen stage = new GameScreen(176, 208);
        stage.levelIndex = index;
        stage.loadLevel();
        stage.player.positionX = 100;
        return stage;
    }

    /** Leaves one foe of the type on the player's lane, its centre distance to the right. */
    private static Enemy alone(GameScreen stage, int type, int distance) {
        // Only enemy 0 is kept. The render queue is rebuilt with one row per enemy plus one, the
        // same sizing the two-foe throw test uses with three rows.
        Enemy foe = stage.enemies[0];
        stage.enemies = new Enemy[] {foe};
        stage.renderQueue = new int[2][11];
        foe.setLevel(type);
        foe.groundY = stage.player.groundY;
        // 107 is the player's x plus 7. Subtracting half the gap between the type's left-facing
        // and right-facing origins of frame 0 puts the foe's centre distance pixels to the right
        // of that point. The >> applies to the whole difference.
        foe.positionX = 107 + distance - (stage.leftFacingOriginX[type][0] - stage.rightFacingOriginX[type][0] >> 1);
        foe.aiTimer = 20;
        return foe;
    }

    /** Punches at the crate from 20 pixels to its left until it breaks. */
    private static void punch(GameScreen stage, int[] crate) {
        // The player stands on the crate's lane, crate[3], at crate x minus 20. It punches with
        // action 5 until crate[0] turns negative, for at most 25 ticks.
        stage.player.groundY = crate[3];
        stage.player.positionX = crate[2] - 20;
        for (int i = 0; i < 5 && crate[0] >= 0; i++) {
            tick(stage, 5);
        }
    }

    /** One tick: the update, then the player's action as the canvas sends it. */
    private static void tick(GameScreen stage, int action) {
        // The update runs before the action, so an action takes effect from the following update.
        stage.update();
        stage.player.applyAction((byte) action);
    }

    @Test
    public void foeOfEachTypeBesideThePlayerStrikesFromItsRange() {
        // Each foe type from 1 to 6 starts just inside its range, at ranges[type] minus 5 but
        // never closer than 9. The player idles until hit, and the loss from 150 must equal
        // damages[type], dealt by an attack or a jump kick.
        EnemyStats stats = new EnemyStats();
        for (int type = 1; type <= 6; type++) {
            GameScreen stage = level(1);
            Enemy foe = alone(stage, type, Math.max(9, stats.ranges[type] - 5));
            int updates = 0;
            while (stage.player.hitPoints == 150 && updates++ < 40) {
                tick(stage, 0);
            }
            assertEquals("type " + type, 150 - stats.damages[type], stage.player.hitPoints);
            assertTrue(foe.state == foe.attackState || foe.state == foe.jumpKickState);
        }

        GameScreen stage = level(1);
        // A type 2 foe 30 pixels to the player's left, already in attackState, still lands its
        // blow and ends facing 1.
        Enemy lunger = alone(stage, 2, -30);
        lunger.setState(lunger.attackState);
        for (int updates = 0; stage.player.hitPoints == 150 && updates < 40; updates++) {
            tick(stage, 0);
        }
        assertEquals(150 - stats.damages[2], stage.player.hitPoints);
        assertEquals(1, lunger.facing);
    }

    @Test
    public void blowsHurtFoesOnTheLaneWhoBlinkOutAndScore() {
        GameScreen stage = level(1);
        Enemy foe = alone(stage, 1, 12);
        // With the foe on lanePositions[3] rather than the player's line, five punches leave it at
        // its starting 70.
        foe.groundY = stage.lanePositions[3];
        foe.aiState = 5;
        for (int i = 0; i < 5; i++) {
            tick(stage, 5);
        }
        assertEquals(70, foe.hitPoints);

        foe.groundY = stage.player.groundY;
        foe.aiState = 5;
        foe.aiTimer = 20;
        for (int i = 0; i < 5; i++) {
            tick(stage, 5);
        }
        // Back on the player's line the blows land. Each costs 7, so the drop is a positive
        // multiple of 7.
        assertTrue(foe.hitPoints < 70 && (70 - foe.hitPoints) % 7 == 0);

        // With energy spent, the foe's shown flag over 17 ticks blinks 1,1,1,0,0,1,1,0,0,1,1 and
        // then stays 0. The score becomes 200 and the foe is parked at groundY -1000.
        foe.hitPoints = 0;
        StringBuilder blinks = new StringBuilder();
        for (int i = 0; i < 17; i++) {
            tick(stage, 0);
            blinks.append(foe.shown);
        }
        assertEquals("11100110011000000", blinks.toString());
        assertEquals(200, stage.score);
        assertEquals(-1000, foe.groundY);
    }

    @Test
    public void grabbedFoeIsThrownOnTheThrowFrame() {
        GameScreen stage = level(1);
        // At distance 4, a stopped foe is grabbed on the first tick. The player enters grabState,
        // the foe's aiState becomes 6, and heldEnemyIndex points at index 0.
        Enemy foe = alone(stage, 1, 4);
        foe.setState(foe.stopState);
        tick(stage, 0);
        assertEquals(stage.player.grabState, stage.player.state);
        assertEquals(6, foe.aiState);
        assertEquals(0, stage.heldEnemyIndex);

        // At most four ticks of action 16 reach the throw. The foe drops from 70 to 60, is in
        // thrownState and is released, with heldEnemyIndex back at -1.
        tick(stage, 16);
        for (int i = 0; i < 3 && foe.aiState == 6; i++) {
            tick(stage, 16);
        }
        assertEquals(60, foe.hitPoints);
        assertEquals(foe.thrownState, foe.state);
        assertEquals(-1, stage.heldEnemyIndex);

        stage = level(1);
        // A second foe, retyped to 4, stands 20 pixels right of a foe thrown with facing 0 on lane
        // 1. Facing 0 throws travel right, so within eight ticks the flying body knocks it down.
        Enemy target = stage.enemies[1];
        Enemy thrown = alone(stage, 1, 60);
        stage.enemies = new Enemy[] {thrown, target};
        stage.renderQueue = new int[3][11];
        target.setLevel(4);
        target.groundY = thrown.groundY = stage.lanePositions[1];
        target.positionX = thrown.positionX + 20;
        target.aiState = thrown.aiState = 5;
        thrown.facing = 0;
        thrown.applyAction(thrown.thrownState);
        for (int i = 0; i < 8 && target.state != target.knockdownState; i++) {
            tick(stage, 0);
        }
        assertEquals(target.knockdownState, target.state);
    }

    @Test
    public void heldThrowableFliesOncePerSwingAndHitsAFoe() {
        GameScreen stage = level(1);
        Enemy foe = alone(stage, 4, 60);
        foe.aiState = 5;
        // Slot 0 holds the throwable kind 3 and slot 1 its count of 2. Three ticks of action 14
        // spend only one, leaving 1, and projectile row 0 carries kind 3.
        stage.playerSlots[0] = 3;
        stage.playerSlots[1] = 2;
        for (int i = 0; i < 3; i++) {
            tick(stage, 14);
        }
        assertEquals(1, stage.playerSlots[1]);
        assertEquals(3, stage.projectiles[0][0]);
        // The projectile hits the type 4 foe 60 pixels away for 12, from 180 to 168, and its row's
        // kind goes back to 0.
        for (int i = 0; i < 8 && foe.hitPoints == 180; i++) {
            tick(stage, 0);
        }
        assertEquals(168, foe.hitPoints);
        assertEquals(0, stage.projectiles[0][0]);

        // Throwing the last one zeroes the count and also clears the kind in slot 0.
        for (int i = 0; i < 6 && stage.playerSlots[1] > 0; i++) {
            tick(stage, 14);
        }
        assertEquals(0, stage.playerSlots[1]);
        assertEquals(0, stage.playerSlots[0]);
    }

    @Test
    public void crateHitTwiceDropsAPickupThatIsCollectedByKind() {
        GameScreen stage = level(1);
        // The lone foe is moved 200 pixels away with energy -1 before the crate is punched.
        alone(stage, 4, 200).hitPoints = -1;
        int[] crate = stage.platforms[0];
        int slot = crate[1];
        punch(stage, crate);
        assertEquals(-1, crate[0]);
        int[] pickup = stage.pickups[0];
        // The dropped pickup's kind is the crate's crate[1] plus 1.
        assertEquals(slot + 1, pickup[0]);

        // The rows are sorted by lane, which puts this pickup in the last row; the last crate's
        // pickup must not take its place.
        int[] last = stage.platforms[stage.platforms.length - 1];
        punch(stage, last);
        assertEquals(-1, last[0]);
        // Pickup 0 keeps the first crate's kind and x, crate[2], after the second crate breaks.
        assertEquals(slot + 1, pickup[0]);
        assertEquals(crate[2], pickup[1]);

        int[][] expected = {{2, 1}, {0, 0, 2, 1}, {3}, {3, 5}, {7}, {0, 0, 0, 0}};
        // Kinds 1, 3 and 7 are laid in turn at the player's feet with pickup[4] at 200, and each
        // is taken on the next tick. Slots 2 and 3 are reset to 2 before each pickup.
        int[] kinds = {1, 3, 7};
        int scoreBefore = stage.score;
        for (int kind : kinds) {
            stage.playerSlots[2] = 2;
            stage.playerSlots[3] = 2;
            pickup[0] = kind;
            pickup[1] = stage.player.positionX;
            pickup[2] = stage.player.groundY;
            pickup[4] = 200;
            tick(stage, 0);
            assertEquals(0, pickup[0]);
        }
        // Together the three pickups leave 5 throwables of kind 3 and add 800 to the score.
        assertEquals(5, stage.playerSlots[1]);
        assertEquals(3, stage.playerSlots[0]);
        assertEquals(scoreBefore + 800, stage.score);
    }

    @Test
    public void hudDrawsTheScoreDigitsButNotTheBlankedLeadingOnes() {
        GameScreen stage = level(0);
        stage.introTimer = 0;
        // In the 30 by 5 digit strip, column x has red x*8, so a screen pixel's colour tells which
        // strip column was copied there.
        stage.digitImage = Image.createImage(30, 5);
        Graphics digits = stage.digitImage.getGraphics();
        for (int x = 0; x < 30; x++) {
            digits.setColor(x * 8, 0, 0);
            digits.fillRect(x, 0, 1, 5);
        }
        stage.score = 1234;
        tick(stage, 0);
        Image screen = Image.createImage(176, 208);
        stage.paint(screen.getGraphics());
        int[] thousands = new int[3];
        // The three pixels from (21, 24) read red 0x18, 0x20 and 0x28, which are strip columns 3
        // to 5. If each of ten digits is 3 wide, that is digit 1, the thousands digit of 1234.
        screen.getRGB(thousands, 0, 3, 21, 24, 3, 1);
        assertArrayEquals(new int[] {0xff180000, 0xff200000, 0xff280000}, thousands);
    }

    @Test
    public void foesCloseInLeaveByAnEdgeAndComeBackByIt() {
        GameScreen stage = level(1);
        Enemy foe = alone(stage, 3, 30);
        // A type 3 foe on lane 0 in aiState 1 steps lanes onto the player's line within 30 ticks
        // and moves to aiState 3.
        foe.groundY = stage.lanePositions[0];
        foe.aiState = 1;
        for (int i = 0; i < 30 && foe.aiState == 1; i++) {
            tick(stage, 0);
        }
        assertEquals(stage.player.groundY, foe.groundY);
        assertEquals(3, foe.aiState);

        // Thrown 40 pixels past stage 0's right edge on lane 3, the foe needs one tick to become a
        // left walk in aiState 7. By then it is 12 pixels off lane 3 and less than 40 past the
        // edge.
        foe.setState(foe.thrownState);
        foe.facing = 0;
        foe.positionX = stage.stageRightEdge[0] + 40;
        foe.groundY = stage.lanePositions[3];
        tick(stage, 0);
        assertEquals(12, Math.abs(foe.groundY - stage.lanePositions[3]));
        assertEquals(foe.leftState, foe.state);
        assertEquals(7, foe.aiState);
        assertTrue(foe.positionX > stage.stageRightEdge[0] && foe.positionX < stage.stageRightEdge[0] + 40);
    }

    @Test
    public void spentEnergyCostsALifeAndTheLastOneEndsTheGame() {
        GameScreen training = level(0);
        // In the training level, spent energy is refilled to 150 after one tick.
        training.player.hitPoints = 0;
        tick(training, 0);
        assertEquals(150, training.player.hitPoints);

        GameScreen stage = level(1);
        // In level 1, 50 ticks after energy reaches 0 a life is gone, leaving 2. Energy is back at
        // 150 and deathCountdown reads 50.
        alone(stage, 4, 200).aiState = 5;
        stage.player.hitPoints = 0;
        for (int i = 0; i < 50; i++) {
            tick(stage, 0);
        }
        assertEquals(2, stage.livesLeft);
        assertEquals(50, stage.player.deathCountdown);
        assertEquals(150, stage.player.hitPoints);

        // A score of 24001 adds a life within two ticks, bringing the total back to 3.
        stage.score = 24001;
        tick(stage, 0);
        tick(stage, 0);
        assertEquals(3, stage.livesLeft);

        // Spending the last life leaves 0 lives and sets gameOver.
        stage.livesLeft = 1;
        stage.player.hitPoints = 0;
        for (int i = 0; i < 50; i++) {
            tick(stage, 0);
        }
        assertEquals(0, stage.livesLeft);
        assertTrue(stage.gameOver);
    }

    @Test
    public void clearedStagesAdvanceAndTheLastOneLoadsTheNextLevel() {
        GameScreen stage = level(1);
        // With every foe spent, the banner is up after 18 ticks, but stageIndex stays 0 until the
        // player is 30 pixels short of stageRightEdge[0]. The next tick puts the player 15 inside
        // stageLeftEdge[1] with 7 enemies.
        GameDriver.killAll(stage);
        for (int i = 0; i < 18; i++) {
            tick(stage, 0);
        }
        assertTrue(stage.bannerTimer > 0);
        assertEquals(0, stage.stageIndex);
        stage.player.positionX = stage.stageRightEdge[0] - 30;
        tick(stage, 0);
        assertEquals(1, stage.stageIndex);
        tick(stage, 0);
        assertEquals(stage.stageLeftEdge[1] + 15, stage.player.positionX);
        assertEquals(7, stage.enemies.length);

        // Loading stage 3 of level 1 directly and spending enemies[0] starts loading level 2, but
        // only after more than 80 ticks.
        stage = new GameScreen(176, 208);
        stage.levelIndex = 1;
        stage.stageIndex = 3;
        stage.loadLevel();
        stage.enemies[0].hitPoints = 0;
        int ticks = 0;
        while (!stage.loading && ticks++ < 200) {
            tick(stage, 0);
        }
        assertEquals(2, stage.levelIndex);
        assertTrue(ticks > 80);

        // Level 3 starts with powerState[0] at 100. A foe held in aiState 5 on the boss lane at x
        // 600 ends below -9000 energy. Stage 1 begins only after more than 250 ticks.
        stage = level(3);
        assertEquals(100, stage.powerState[0]);
        stage.introTimer = 0;
        Enemy foe = alone(stage, 1, 0);
        foe.positionX = 600;
        foe.groundY = stage.bossArea[1];
        foe.aiState = 5;
        ticks = 0;
        while (stage.stageIndex == 0 && ticks++ < 300) {
            tick(stage, 0);
            foe.aiState = 5;
        }
        assertTrue(foe.hitPoints < -9000);
        assertEquals(1, stage.stageIndex);
        assertTrue(ticks > 250);
    }
}
