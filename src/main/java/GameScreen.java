/*
 * Runs a lane-based side-scrolling fighting game on a fixed 176 by 208 screen: update advances the
 * world one step and paint draws the result. The player and the enemies are Enemy objects. Their
 * positions, lanes, body bounds, reach and timers, together with this class's int tables, form the
 * state shared by the step methods. The order in update matters: bounds feed the AI, the render
 * snapshot follows movement, reach is computed before collisions, and health and stage advance run
 * last. Stage and level changes release arrays and set needsRedraw or loading, and the next update
 * rebuilds them before anything else.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds all game state in fields shared by the step methods. The int tables renderQueue,
 * platforms, pickups, projectiles and explosions give each column a fixed meaning, and every
 * reader and writer must agree on it.
 */
public final class GameScreen {

    /**
     * screenWidth and screenHeight size every clear, clip reset and centred string, so paint draws
     * at this size rather than at displayWidth and displayHeight.
     */
    private final int screenWidth = 176;
    private final int screenHeight = 208;
    private final int borderSize = 4;
    /**
     * While true, update calls loadLevel before any other step, and paint skips the scene, showing
     * the loading text only on level 0.
     */
    public boolean loading = true;
    /**
     * Set when a stage's arrays have been released or must be rebuilt. paint skips the scene while
     * it is set, so it does not read the null arrays advanceStage leaves behind. initStage clears
     * it once everything exists again.
     */
    public boolean needsRedraw = true;
    /**
     * Set by updateHealth when livesLeft reaches 0. victory is set by advanceStage once levelIndex
     * reaches 4 with the transition finished.
     */
    public boolean gameOver = false;
    public boolean paused = false;
    public boolean victory = false;
    public boolean pendingReset = false;
    /**
     * The player uses the same Enemy type as the opponents, so the bounds, reach, sprite tables
     * and render code serve both. Outside the constructor its type changes only through setLevel
     * calls in updateHealth, initStage and updateTypeChange.
     */
    Enemy player;
    Enemy[] enemies;
    /**
     * Holds one row per enemy plus a final row for the player. fillRenderQueue rebuilds it and
     * sortRenderQueues reorders it by lane each step, and paint draws the rows in that order.
     */
    int[][] renderQueue;
    final public int actionIdle = 0;
    final public int actionWalk = 1;
    final public int actionJump = 2;
    final public int actionAttack = 3;
    final public int actionHurt = 4;
    final public int actionBlock = 5;
    final public int actionThrow = 6;
    final public int actionDie = 7;
    final public int actionSpecial = 8;
    final public int actionBomb = 9;
    final public int actionDuck = 10;
    final public int stanceUp = 0;
    final public int stanceDown = 1;
    Image groundTile;
    Image ceilingTile;
    /**
     * Sprite strips per type, seven slots each. A frame is shown by clipping to its width and
     * height and shifting the strip by the frame's spriteOffsetX and spriteOffsetY. Slots for
     * types not loaded stay null.
     */
    Image[] rightFrames;
    Image[] leftFrames;
    Image pickupImage;
    Image platformImage;
    Image ammoImage;
    Image projectileImage;
    Image bannerImage;
    Image shadowImage;
    Image hudFrame;
    Image spareImage;
    Image shieldImage;
    Image hitEffectImage;
    Image explosionImage;
    Image[] decorations;
    Image digitImage;
    Image playerIconLeft;
    Image playerIconRight;
    /**
     * Sixteen rows of x, y, stopping y and stage. Stage 0 is idle, and stages 1 to 6 select
     * explosionRects row stage - 1. x and y are screen coordinates, so paint adds no scrollX.
     * While any stage is above 0, updateInputPermissions freezes every actor.
     */
    int[][] explosions;
    /**
     * Holds the score that tick splits into seven used digits, ones first. A value of -1 marks a
     * leading zero that paint leaves blank.
     */
    int[] scoreDigits;
    int scoreDivisor = 1000000;
    boolean scoreDigitsStarted = false;
    /**
     * Five rows of kind (0 free, 3 to 5 thrown), damage, world x, lane, drawn y and direction (0
     * left, 1 right).
     */
    int[][] projectiles;
    /**
     * Lane, left end and right end of a thrown enemy's body while it is airborne, or -100 in all
     * three when there is none. It can knock down one enemy and breaks platforms it overlaps.
     */
    int[] attackZone;
    /**
     * Six lane baselines 12 pixels apart, smallest first. clampEntities derives the lane step as
     * lanePositions[1] - lanePositions[0]. Lanes with smaller values sort first and are drawn
     * behind the others.
     */
    int[] lanePositions = {145, 157, 169, 181, 193, 205};
    /**
     * Each row is the x, y, width and height of a piece in its source image. paint clips to width
     * by height and shifts the image by -x, -y so only that piece shows. A platform's shape picks
     * its platform row, and a pickup's kind minus 1 picks its pickup row.
     */
    byte[][] platformRects = {{0, 0, 17, 25}, {17, 0, 25, 25}};
    byte[][] bannerRects = {{0, 0, 11, 19}, {11, 0, 16, 19}};
    byte[][] explosionRects = {{0, 0, 30, 27}, {0, 36, 31, 22}, {0, 58, 29, 20}, {0, 27, 33, 9}, {29, 66, 6, 12}, {30, 0, 8, 25}};
    byte[][] pickupRects = {{11, 13, 7, 7}, {18, 13, 7, 7}, {0, 0, 14, 6}, {0, 12, 11, 6}, {0, 6, 14, 6}, {19, 1, 2, 4}, {19, 5, 6, 7}, {14, 2, 5, 9}, {0, 18, 13, 5}};
    byte[][] shieldRects = {{0, 0, 64, 16}, {0, 16, 64, 6}, {0, 22, 64, 6}};
    /**
     * Sprite tables are indexed [type][frame], and one frame index is used across all of them.
     * rightFacingOriginX places right-facing frames and leftFacingOriginX left-facing ones.
     */
    short[][] spriteOffsetX = {{0, 27, 51, 0, 16, 44, 0, 20, 37, 0, 0, 36}, {0, 31, 0, 25, 0}, {0, 19, 40, 1, 21, 42}, {0, 35, 52, 0, 13, 47, 67}, {0, 40, 0, 43}, {0, 0}, {0, 0, 0, 0}};
    /**
     * spriteOffsetX and spriteOffsetY locate a frame inside its strip, and spriteWidths and
     * spriteHeights give its size. The drawn y is the frame's bottom edge. updateBounds takes
     * leftFacingOriginX minus rightFacingOriginX as the body's width.
     */
    int[][] spriteOffsetY = {{0, 0, 9, 26, 27, 31, 54, 56, 55, 81, 93, 81}, {1, 0, 28, 28, 56}, {0, 5, 3, 28, 28, 32}, {0, 0, 0, 31, 59, 39, 31}, {0, 0, 26, 25}, {0, 22}, {0, 45, 89, 127}};
    byte[][] spriteWidths = {{27, 24, 16, 16, 28, 21, 21, 17, 31, 36, 33, 31}, {31, 20, 25, 24, 45}, {19, 21, 32, 20, 21, 28}, {35, 17, 17, 47, 34, 20, 24}, {40, 42, 43, 39}, {57, 57}, {55, 54, 56, 56}};
    byte[][] spriteHeights = {{26, 26, 17, 28, 27, 23, 27, 25, 26, 12, 6, 18}, {27, 28, 28, 28, 10}, {28, 23, 25, 21, 22, 17}, {31, 31, 30, 28, 9, 28, 36}, {26, 25, 23, 30}, {22, 21}, {45, 44, 38, 49}};
    byte[][] rightFacingOriginX = {{9, 9, 1, 3, 1, 5, 5, 4, 5, 2, 2, 6}, {11, 3, 8, 7, 10}, {0, 0, 10, 0, 0, 4}, {3, 7, 8, 4, 3, 3, 3, 0}, {15, 13, 17, 13}, {18, 15}, {27, 23, 20, 22}};
    byte[][] leftFacingOriginX = {{23, 19, 13, 12, 12, 16, 13, 12, 10, 34, 32, 13}, {20, 13, 18, 15, 40}, {17, 21, 31, 15, 18, 24}, {10, 18, 20, 14, 10, 10, 10, 28}, {32, 34, 35, 31}, {42, 43}, {52, 51, 51, 52}};
    /**
     * Per-type offset. updateSprites adds it to positionX to find the front of a left-facing
     * attack, and clampEntities subtracts it when a right-walking actor is stopped by a platform.
     */
    byte[] standOffset = {23, 21, 23, 13, 16, 14, 45};
    /**
     * The row is type - 1, the column is a roll of 0 to 9, and the value is the next aiState for
     * an enemy within sightRange. Worked: type 3 uses row 2, so rolls 0 to 4 give state 1 and
     * rolls 5 to 9 give state 2.
     */
    byte[][] behaviorTable = {{1, 1, 1, 1, 2, 2, 2, 2, 4, 4}, {1, 1, 1, 2, 2, 2, 4, 4, 4, 4}, {1, 1, 1, 1, 1, 2, 2, 2, 2, 2}, {1, 1, 1, 1, 2, 2, 2, 2, 4, 4}, {1, 1, 1, 1, 2, 2, 2, 2, 4, 4}, {1, 1, 1, 2, 4, 2, 2, 2, 2, 2}};
    /**
     * Score for kinds 6 to 9. collectPickups indexes it by kind minus 6 and resolveCollisions by
     * platform slot minus 5. Both name the same entry, since a platform's kind is its slot plus 1.
     */
    int[] scorePerPickup = {500, 800, 1000, 1200};
    /**
     * Index 0 is the held throwable kind (3 to 5, or 0 for none) and index 1 its shots left.
     * Indexes 2 and 3 are the last two kind 1 or 2 pickups, oldest first.
     */
    int[] playerSlots;
    public int levelIndex = 0;
    public int stageIndex = 0;
    /**
     * Drawn as one digit in the HUD. updateHealth spends one per death, and tick adds one each
     * time the score passes the next multiple of 24000.
     */
    int livesLeft = 3;
    int difficultyLevel = 1;
    int score;
    int bonusReward = 0;
    /**
     * Counted down by paint, not update. From 70 to 56 it shows the level message on black, and
     * from 55 to 1 it runs the opening wipe. The boss-run sweep waits for it to reach 0.
     */
    int introTimer = 70;
    /**
     * Counts up while advanceLevel is being called. Above 25 it locks all input and paint draws
     * the closing wipe. At 80 the next level starts loading.
     */
    int transitionTimer = 0;
    int mainFrame;
    int pendingSpawns = 0;
    /**
     * A value of -1 hides the stage-clear banner. shouldAdvance counts it up while the stage is
     * cleared but the player is not yet at the exit, and paint alternates its two pieces every 4
     * counts.
     */
    int bannerTimer = -1;
    /**
     * Counts update steps. Its parity and small moduli time the animated decorations, blinking,
     * explosion stages and blast damage.
     */
    int tickCount;
    /**
     * Added to every world x to get a screen x. initStage sets it to minus the stage's left edge,
     * clampEntities recentres it on the player, and the boss run shifts it 10 per step.
     */
    int scrollX;
    int scrollStart;
    int displayWidth;
    int displayHeight;
    /**
     * Index of the held enemy (state 8), or -1. A grab in resolveCollisions needs it to be -1 or
     * that same enemy, so one grab blocks any other.
     */
    int heldEnemyIndex = -1;
    Graphics scratchGraphics;
    /**
     * Set by updateInputPermissions while any explosion is active, and tick then forces action 0
     * on every actor.
     */
    boolean specialActive = false;
    /**
     * Enemy hits on the player are tested only while this is set. updateTypeChange clears it when
     * a timed type starts reverting and sets it again at count 1. The screen-wide blast also sets
     * it.
     */
    boolean attackAllowed = true;
    int groundTileWidth;
    int ceilingTileWidth;
    String messageLine1;
    String messageLine2;
    String messageLine3;
    int timeLimit;
    byte[] extraSpriteIds;
    byte[][] enemySpawnTypes;
    int[][] enemyStartOffsets;
    int[][] checkpointMap;
    /**
     * Number of stages in the level. When advanceStage reaches it with bonusStageMode 0, the level
     * ends.
     */
    int finalStage;
    /**
     * Per-stage world x bounds. The player is held between the left edge and 15 pixels short of
     * the right edge, and clampEntities puts back enemies that leave past either edge.
     */
    int[] stageRightEdge;
    int[] stageLeftEdge;
    /**
     * Rows of shape (the platformRects row, or -1 once broken), slot (the kind of pickup left
     * behind, minus 1), x, lane, width and hits left.
     */
    int[][] platforms;
    /**
     * Per stage, the advance condition passed to shouldAdvance. The value 1 also makes paint show
     * the long bar for enemies[0].
     */
    int[] rowSteps;
    /**
     * A nonzero value makes initStage step stageIndex back past a threshold and keeps advanceStage
     * from ending the level.
     */
    int bonusStageMode;
    /**
     * Rows of kind (0 empty), x, lane, width and steps left. Rows are reordered by lane every
     * step, so row i does not stay tied to platform i.
     */
    int[][] pickups;
    LevelData levelData;
    /**
     * Index 0 is the settled player type and index 1 the target type. Index 2 counts steps spent
     * in a timed type, index 3 is that type's step limit, and index 4 is the countdown of a type
     * change (20 to 0). The value 100 in indexes 0 and 1 marks the boss-run sweep.
     */
    int[] powerState;
    /**
     * Per-type maximum hit points. The bars divide by these values, so each entry must be nonzero.
     */
    int[] maxEnergy;
    /**
     * Per type, the frame paint draws for the incoming type during a type change.
     */
    byte[] standFrames;
    Font hudFont;
    /**
     * Ranges from 0 to 20. The hint panel is twice this tall, and its text shows only at 20.
     */
    int hintSlideDistance;
    int hintPhase;
    String[][] hintLines;
    int hintIndex;
    Image hintImage;
    /**
     * The x, lane, width and height of the boss-run sweep, created by initStage for level 3 stage
     * 0.
     */
    int[] bossArea;
    public Random random;

    /**
     * Creates the player and the fixed pools, then loads tuning. Level data and images wait for
     * the first update, since loading starts true.
     */
    public GameScreen(int width, int height) {
        this.hintLines = new String[][]{{"Press 2 to", "move up"}, {"Press 4 to", "move left"}, {"Press 6 to", "move right"}, {"Press 8 to", "move down"}, {"Press 5 to", "attack"}, {"Press 3 to", "jump and attack"}, {"Press 9 to", "bomb"}, {"Press 7 to", "use prop"}};
        this.hintIndex = -1;
        this.random = new Random();
        // Frees memory before the allocations below. The same gc-and-yield pair follows most large
        // loads and releases in this class.
        System.gc();
        Thread.yield();
        this.player = new Enemy();
        this.player.setLevel(0);
        this.displayWidth = width;
        this.displayHeight = height;
        this.stageIndex = 0;
        // 50 is the full alive count. Collisions and stage checks treat a lower value as dying.
        this.player.deathCountdown = 50;
        this.explosions = new int[16][4];
        this.playerSlots = new int[4];
        this.attackZone = new int[3];
        this.powerState = new int[5];
        this.projectiles = new int[5][6];
        this.scoreDigits = new int[10];
        this.loadTuning();
        this.gameOver = false;
        this.paused = false;
        this.victory = false;
    }

    /**
     * Draws back to front: tiles and decorations, top-lane platforms, pickups, explosions, actors
     * in lane order, projectiles, the type-change flash, the other platforms, front decorations,
     * HUD, hint panel, border bands, then the wipes. Every piece cut from a sheet sets a clip
     * first, so the clip is reset to the full screen after each one.
     */
    void paint(Graphics graphicsObject) {
        DirectUtils.getDirectGraphics(graphicsObject);
        // The frame is cleared to black only in these two states. Otherwise the scene is drawn
        // over the previous frame.
        if (this.loading || this.needsRedraw) {
            graphicsObject.setColor(0);
            graphicsObject.fillRect(0, 0, this.screenWidth, this.screenHeight);
        }

        int i;
        if (this.loading && this.levelIndex == 0) {
            graphicsObject.setColor(16777215);
            graphicsObject.drawString("Loading...", this.screenWidth / 2, this.screenHeight - 10, 1 | 32);
        } else if (!this.loading && !this.needsRedraw) {
            // Draws screenWidth / tileWidth + 1 tiles, starting at scrollX % tileWidth. For zero
            // or negative scrollX that start lies between 1 - tileWidth and 0. Worked: width 40
            // and scrollX -95 give -15, and five tiles from -15 to 145 cover the 176 columns.
            for (i = 0; i <= this.screenWidth / this.groundTileWidth; ++i) {
                graphicsObject.drawImage(this.groundTile, this.scrollX % this.groundTileWidth + this.groundTileWidth * i, 125, 4 | 16);
            }

            for (i = 0; i <= this.screenWidth / this.ceilingTileWidth; ++i) {
                graphicsObject.drawImage(this.ceilingTile, this.scrollX % this.ceilingTileWidth + this.ceilingTileWidth * i, 5, 4 | 16);
            }

            // Decorations repeat every 240 pixels. Two copies 240 apart keep one in view wherever
            // scrollX % 240 falls.
            if (this.levelIndex == 0 || this.levelIndex == 1) {
                graphicsObject.drawImage(this.decorations[0], this.scrollX % 240 + 10, 125, 4 | 32);
                graphicsObject.drawImage(this.decorations[0], this.scrollX % 240 + 240 + 10, 125, 4 | 32);
            }

            if (this.levelIndex == 2) {
                graphicsObject.drawImage(this.decorations[0], this.scrollX % 240 + 10, 125, 4 | 32);
                graphicsObject.drawImage(this.decorations[0], this.scrollX % 240 + 240 + 10, 125, 4 | 32);
                graphicsObject.drawImage(this.decorations[1], this.scrollX % 240 + 60, 5, 4 | 16);
                graphicsObject.drawImage(this.decorations[1], this.scrollX % 240 + 240 + 60, 5, 4 | 16);
                // decorations[2] holds two 36-pixel frames side by side. Clipping to 36 by 36 and
                // shifting left by 36 on odd steps alternates them.
                graphicsObject.setClip(this.scrollX % 240 + 120, 43, 36, 36);
                graphicsObject.drawImage(this.decorations[2], this.scrollX % 240 + 120 - 36 * (this.tickCount % 2), 43, 4 | 16);
                graphicsObject.setClip(this.scrollX % 240 + 240 + 120, 43, 36, 36);
                graphicsObject.drawImage(this.decorations[2], this.scrollX % 240 + 240 + 120 - 36 * (this.tickCount % 2), 43, 4 | 16);
                graphicsObject.setClip(0, 0, this.screenWidth, this.screenHeight);
            }

            if (this.levelIndex == 3) {
                graphicsObject.drawImage(this.decorations[0], this.scrollX % 240, 130, 4 | 32);
                graphicsObject.drawImage(this.decorations[0], this.scrollX % 240 + 240, 130, 4 | 32);
            }

            // Platforms on the top lane go under the actors. Platforms on other lanes are drawn
            // after the actors.
            for (i = 0; i < this.platforms.length; ++i) {
                if (this.platforms[i][3] == this.lanePositions[0] && this.platforms[i][0] != -1) {
                    // The piece's bottom sits 4 pixels below the lane line.
                    graphicsObject.setClip(this.platforms[i][2] + this.scrollX, this.platforms[i][3] + 4 - this.platformRects[this.platforms[i][0]][3], this.platformRects[this.platforms[i][0]][2], this.platformRects[this.platforms[i][0]][3]);
                    graphicsObject.drawImage(this.platformImage, this.platforms[i][2] + this.scrollX - this.platformRects[this.platforms[i][0]][0], this.platforms[i][3] + 4 - this.platformRects[this.platforms[i][0]][3] - this.platformRects[this.platforms[i][0]][1], 4 | 16);
                }
            }

            // Pickup kind k uses pickupRects[k - 1], with its bottom 2 pixels below its lane line.
            for (i = 0; i < this.pickups.length; ++i) {
                if (this.pickups[i][0] > 0) {
                    graphicsObject.setClip(this.pickups[i][1] + this.scrollX, this.pickups[i][2] + 2 - this.pickupRects[this.pickups[i][0] - 1][3], this.pickupRects[this.pickups[i][0] - 1][2], this.pickupRects[this.pickups[i][0] - 1][3]);
                    graphicsObject.drawImage(this.pickupImage, this.pickups[i][1] + this.scrollX - this.pickupRects[this.pickups[i][0] - 1][0], this.pickups[i][2] + 2 - this.pickupRects[this.pickups[i][0] - 1][3] - this.pickupRects[this.pickups[i][0] - 1][1], 4 | 16);
                }
            }

            for (i = 0; i < this.explosions.length; ++i) {
                if (this.explosions[i][3] > 0) {
                    graphicsObject.setClip(this.explosions[i][0], this.explosions[i][1] - this.explosionRects[this.explosions[i][3] - 1][3], this.explosionRects[this.explosions[i][3] - 1][2], this.explosionRects[this.explosions[i][3] - 1][3]);
                    graphicsObject.drawImage(this.explosionImage, this.explosions[i][0] - this.explosionRects[this.explosions[i][3] - 1][0], this.explosions[i][1] - this.explosionRects[this.explosions[i][3] - 1][3] - this.explosionRects[this.explosions[i][3] - 1][1], 4 | 16);
                    // At stage 5 a second piece, explosionRects row 5, is stacked 14 pixels above
                    // the first.
                    if (this.explosions[i][3] == 5) {
                        graphicsObject.setClip(this.explosions[i][0], this.explosions[i][1] - 14 - this.explosionRects[this.explosions[i][3]][3], this.explosionRects[this.explosions[i][3]][2], this.explosionRects[this.explosions[i][3]][3]);
                        graphicsObject.drawImage(this.explosionImage, this.explosions[i][0] - this.explosionRects[this.explosions[i][3]][0], this.explosions[i][1] - 14 - this.explosionRects[this.explosions[i][3]][3] - this.explosionRects[this.explosions[i][3]][1], 4 | 16);
                    }
                }
            }

            for (i = 0; i < this.renderQueue.length; ++i) {
                // Only rows whose column 8 (shown) is 1 are drawn, which is how the death
                // countdown blinks. Facing 1 uses rightFrames with rightFacingOriginX as the left
                // offset; facing 0 uses leftFrames placed from leftFacingOriginX minus the width.
                if (this.renderQueue[i][2] == 1 && this.renderQueue[i][8] == 1) {
                    // A shadow is drawn on the lane line for the type 0 row while the player's
                    // drawY is above its groundY.
                    if (this.renderQueue[i][0] == 0 && this.player.drawY < this.player.groundY) {
                        graphicsObject.drawImage(this.shadowImage, this.renderQueue[i][4] - 7 + this.scrollX, this.renderQueue[i][6], 4 | 16);
                    }

                    graphicsObject.setClip(this.renderQueue[i][3] + this.scrollX - this.rightFacingOriginX[this.renderQueue[i][0]][this.renderQueue[i][1]], this.renderQueue[i][5] - this.spriteHeights[this.renderQueue[i][0]][this.renderQueue[i][1]], this.spriteWidths[this.renderQueue[i][0]][this.renderQueue[i][1]], this.spriteHeights[this.renderQueue[i][0]][this.renderQueue[i][1]]);
                    graphicsObject.drawImage(this.rightFrames[this.renderQueue[i][0]], this.renderQueue[i][3] + this.scrollX - this.rightFacingOriginX[this.renderQueue[i][0]][this.renderQueue[i][1]] - this.spriteOffsetX[this.renderQueue[i][0]][this.renderQueue[i][1]], this.renderQueue[i][5] - this.spriteHeights[this.renderQueue[i][0]][this.renderQueue[i][1]] - this.spriteOffsetY[this.renderQueue[i][0]][this.renderQueue[i][1]], 4 | 16);
                    graphicsObject.setClip(0, 0, this.screenWidth, this.screenHeight);
                    // While the player holds a throwable and is in state 0 or 14, its icon is
                    // drawn 20 pixels above the drawn y, just inside the sprite's left end.
                    if (this.renderQueue[i][0] == 0 && this.playerSlots[0] > 0 && (this.player.state == 0 || this.player.state == 14)) {
                        graphicsObject.drawImage(this.playerIconLeft, this.renderQueue[i][3] + this.scrollX - this.rightFacingOriginX[this.renderQueue[i][0]][this.renderQueue[i][1]] + 4, this.renderQueue[i][5] - 20, 4 | 16);
                    }
                } else if (this.renderQueue[i][2] == 0 && this.renderQueue[i][8] == 1) {
                    if (this.renderQueue[i][0] == 0 && this.player.drawY < this.player.groundY) {
                        graphicsObject.drawImage(this.shadowImage, this.renderQueue[i][4] - 7 + this.scrollX, this.renderQueue[i][6], 4 | 16);
                    }

                    graphicsObject.setClip(this.renderQueue[i][3] + this.scrollX + this.leftFacingOriginX[this.renderQueue[i][0]][this.renderQueue[i][1]] - this.spriteWidths[this.renderQueue[i][0]][this.renderQueue[i][1]], this.renderQueue[i][5] - this.spriteHeights[this.renderQueue[i][0]][this.renderQueue[i][1]], this.spriteWidths[this.renderQueue[i][0]][this.renderQueue[i][1]], this.spriteHeights[this.renderQueue[i][0]][this.renderQueue[i][1]]);
                    graphicsObject.drawImage(this.leftFrames[this.renderQueue[i][0]], this.renderQueue[i][3] + this.scrollX + this.leftFacingOriginX[this.renderQueue[i][0]][this.renderQueue[i][1]] - this.spriteWidths[this.renderQueue[i][0]][this.renderQueue[i][1]] - this.spriteOffsetX[this.renderQueue[i][0]][this.renderQueue[i][1]], this.renderQueue[i][5] - this.spriteHeights[this.renderQueue[i][0]][this.renderQueue[i][1]] - this.spriteOffsetY[this.renderQueue[i][0]][this.renderQueue[i][1]], 4 | 16);
                    graphicsObject.setClip(0, 0, this.screenWidth, this.screenHeight);
                    if (this.renderQueue[i][0] == 0 && this.playerSlots[0] > 0 && (this.player.state == 0 || this.player.state == 14)) {
                        // Anchor 8 | 16 is right and top, so the icon's right edge sits 4 pixels
                        // inside the sprite's right end.
                        graphicsObject.drawImage(this.playerIconRight, this.renderQueue[i][3] + this.scrollX + this.leftFacingOriginX[this.renderQueue[i][0]][this.renderQueue[i][1]] - 4, this.renderQueue[i][5] - 20, 8 | 16);
                    }
                }

                graphicsObject.setClip(0, 0, this.screenWidth, this.screenHeight);
                // The hit flash is centred on the body centre while flashTimer is positive: kind 1
                // sits 21 pixels above the drawn y and kind 2 sits 14 pixels above it.
                if (this.renderQueue[i][10] > 0) {
                    if (this.renderQueue[i][9] == 1) {
                        graphicsObject.drawImage(this.hitEffectImage, this.renderQueue[i][4] + this.scrollX, this.renderQueue[i][5] - 21, 1 | 2);
                    } else if (this.renderQueue[i][9] == 2) {
                        graphicsObject.drawImage(this.hitEffectImage, this.renderQueue[i][4] + this.scrollX, this.renderQueue[i][5] - 14, 1 | 2);
                    }
                }

                // The boss-run sweep is drawn with the type 0 row, so it takes that row's place in
                // the lane order. Its two lower pieces alternate each step.
                if (this.renderQueue[i][0] == 0 && this.powerState[0] == 100) {
                    graphicsObject.setClip(this.bossArea[0] + this.scrollX, this.bossArea[1] - 3 - this.shieldRects[0][3], this.shieldRects[0][2], this.shieldRects[0][3]);
                    graphicsObject.drawImage(this.shieldImage, this.bossArea[0] + this.scrollX - this.shieldRects[0][0], this.bossArea[1] - 3 - this.shieldRects[0][3] - this.shieldRects[0][1], 4 | 16);
                    graphicsObject.setClip(this.bossArea[0] + this.scrollX, this.bossArea[1] - this.shieldRects[1][3], this.shieldRects[1][2], this.shieldRects[1][3]);
                    graphicsObject.drawImage(this.shieldImage, this.bossArea[0] + this.scrollX - this.shieldRects[this.tickCount % 2 + 1][0], this.bossArea[1] - this.shieldRects[this.tickCount % 2 + 1][3] - this.shieldRects[this.tickCount % 2 + 1][1], 4 | 16);
                }
            }

            graphicsObject.setClip(0, 0, this.screenWidth, this.screenHeight);

            // Kind 3 is drawn as two images 5 pixels apart vertically and kind 4 as one. Kind 5 is
            // drawn as four images 3 pixels apart, trailing behind the direction of travel.
            for (i = 0; i < 5; ++i) {
                if (this.projectiles[i][0] == 3) {
                    graphicsObject.drawImage(this.projectileImage, this.projectiles[i][2] + this.scrollX, this.projectiles[i][4], 4 | 16);
                    graphicsObject.drawImage(this.projectileImage, this.projectiles[i][2] + this.scrollX, this.projectiles[i][4] - 5, 4 | 16);
                } else if (this.projectiles[i][0] == 4) {
                    graphicsObject.drawImage(this.projectileImage, this.projectiles[i][2] + this.scrollX, this.projectiles[i][4], 4 | 16);
                } else if (this.projectiles[i][0] == 5) {
                    if (this.projectiles[i][5] == 0) {
                        graphicsObject.drawImage(this.projectileImage, this.projectiles[i][2] + this.scrollX, this.projectiles[i][4], 4 | 16);
                        graphicsObject.drawImage(this.projectileImage, this.projectiles[i][2] + this.scrollX + 3, this.projectiles[i][4], 4 | 16);
                        graphicsObject.drawImage(this.projectileImage, this.projectiles[i][2] + this.scrollX + 6, this.projectiles[i][4], 4 | 16);
                        graphicsObject.drawImage(this.projectileImage, this.projectiles[i][2] + this.scrollX - 3, this.projectiles[i][4], 4 | 16);
                    } else if (this.projectiles[i][5] == 1) {
                        graphicsObject.drawImage(this.projectileImage, this.projectiles[i][2] + this.scrollX, this.projectiles[i][4], 4 | 16);
                        graphicsObject.drawImage(this.projectileImage, this.projectiles[i][2] + this.scrollX + 3, this.projectiles[i][4], 4 | 16);
                        graphicsObject.drawImage(this.projectileImage, this.projectiles[i][2] + this.scrollX - 3, this.projectiles[i][4], 4 | 16);
                        graphicsObject.drawImage(this.projectileImage, this.projectiles[i][2] + this.scrollX - 6, this.projectiles[i][4], 4 | 16);
                    }
                }
            }

            graphicsObject.setClip(0, 0, this.screenWidth, this.screenHeight);
            // During a 20-step type change the screen flashes red on counts 19-18, 12-11, 6-5 and
            // 1. The incoming type powerState[1] is drawn at its standFrames frame.
            if (this.powerState[4] < 20 && this.powerState[4] > 17 || this.powerState[4] < 13 && this.powerState[4] > 10 || this.powerState[4] < 7 && this.powerState[4] > 4 || this.powerState[4] <= 1 && this.powerState[4] > 0) {
                // Red fills the screen and the incoming type is drawn alone at the player's
                // position, hiding the rest of the scene on those steps.
                graphicsObject.setColor(255, 0, 0);
                graphicsObject.fillRect(0, 0, this.screenWidth, this.screenHeight);
                if (this.player.facing == 1) {
                    graphicsObject.setClip(this.player.positionX + this.scrollX - this.rightFacingOriginX[this.powerState[1]][this.standFrames[this.powerState[1]]], this.player.drawY - this.spriteHeights[this.powerState[1]][this.standFrames[this.powerState[1]]], this.spriteWidths[this.powerState[1]][this.standFrames[this.powerState[1]]], this.spriteHeights[this.powerState[1]][this.standFrames[this.powerState[1]]]);
                    graphicsObject.drawImage(this.rightFrames[this.powerState[1]], this.player.positionX + this.scrollX - this.rightFacingOriginX[this.powerState[1]][this.standFrames[this.powerState[1]]] - this.spriteOffsetX[this.powerState[1]][this.standFrames[this.powerState[1]]], this.player.drawY - this.spriteHeights[this.powerState[1]][this.standFrames[this.powerState[1]]] - this.spriteOffsetY[this.powerState[1]][this.standFrames[this.powerState[1]]], 4 | 16);
                } else if (this.player.facing == 0) {
                    graphicsObject.setClip(this.player.positionX + this.scrollX + this.leftFacingOriginX[this.powerState[1]][this.standFrames[this.powerState[1]]] - this.spriteWidths[this.powerState[1]][this.standFrames[this.powerState[1]]], this.player.drawY - this.spriteHeights[this.powerState[1]][this.standFrames[this.powerState[1]]], this.spriteWidths[this.powerState[1]][this.standFrames[this.powerState[1]]], this.spriteHeights[this.powerState[1]][this.standFrames[this.powerState[1]]]);
                    graphicsObject.drawImage(this.leftFrames[this.powerState[1]], this.player.positionX + this.scrollX + this.leftFacingOriginX[this.powerState[1]][this.standFrames[this.powerState[1]]] - this.spriteWidths[this.powerState[1]][this.standFrames[this.powerState[1]]], this.player.drawY - this.spriteHeights[this.powerState[1]][this.standFrames[this.powerState[1]]], 4 | 16);
                }
            }

            graphicsObject.setClip(0, 0, this.screenWidth, this.screenHeight);

            for (i = 0; i < this.platforms.length; ++i) {
                if (this.platforms[i][3] != this.lanePositions[0] && this.platforms[i][0] != -1) {
                    graphicsObject.setClip(this.platforms[i][2] + this.scrollX, this.platforms[i][3] + 4 - this.platformRects[this.platforms[i][0]][3], this.platformRects[this.platforms[i][0]][2], this.platformRects[this.platforms[i][0]][3]);
                    graphicsObject.drawImage(this.platformImage, this.platforms[i][2] + this.scrollX - this.platformRects[this.platforms[i][0]][0], this.platforms[i][3] + 4 - this.platformRects[this.platforms[i][0]][3] - this.platformRects[this.platforms[i][0]][1], 4 | 16);
                }
            }

            graphicsObject.setClip(0, 0, this.screenWidth, this.screenHeight);
            // Front decorations sit on y 203 and are drawn over actors on the lower lanes.
            if (this.levelIndex == 0 || this.levelIndex == 1) {
                graphicsObject.drawImage(this.decorations[1], this.scrollX % 240 + 10, 203, 4 | 32);
                graphicsObject.drawImage(this.decorations[1], this.scrollX % 240 + 240 + 10, 203, 4 | 32);
            }

            if (this.levelIndex == 2) {
                graphicsObject.drawImage(this.decorations[3], this.scrollX % 240 + 85, 203, 4 | 32);
                graphicsObject.drawImage(this.decorations[3], this.scrollX % 240 + 240 + 85, 203, 4 | 32);
            }

            graphicsObject.setClip(0, 0, this.screenWidth, this.screenHeight);
            graphicsObject.drawImage(this.hudFrame, 0, 5, 4 | 16);
            graphicsObject.setClip(16, 10, 3, 5);
            // digitImage is a strip of 3-pixel digits. Clipping to a 3 by 5 box at x 16 and
            // shifting left by 3 per unit shows one digit. Worked: 2 lives put the strip at x 10,
            // so its columns 6 to 8 appear.
            graphicsObject.drawImage(this.digitImage, 16 - this.livesLeft * 3, 10, 4 | 16);
            graphicsObject.setClip(0, 0, this.screenWidth, this.screenHeight);
            // Draws a white border and a red background, then a yellow fill for the part left.
            // Worked: hitPoints 30 of maxEnergy 60 gives 37 * 30 / 60 = 18 pixels. Zero or
            // negative widths draw nothing.
            graphicsObject.setColor(16777215);
            graphicsObject.fillRect(0, 17, 39, 4);
            graphicsObject.setColor(231, 0, 0);
            graphicsObject.fillRect(1, 18, 37, 2);
            graphicsObject.setColor(247, 227, 0);
            if (this.player.hitPoints / this.maxEnergy[this.player.type] > 1) {
                graphicsObject.fillRect(1, 18, 37, 2);
            } else {
                graphicsObject.fillRect(1, 18, 37 * this.player.hitPoints / this.maxEnergy[this.player.type], 2);
            }

            for (i = 0; i < 7; ++i) {
                // Slot i holds the digit of weight 10^i, drawn at x 33 - 4i, so the ones digit is
                // rightmost. -1 marks a blanked leading zero (see tick), which is not drawn.
                if (this.scoreDigits[i] >= 0) {
                    graphicsObject.setClip(33 - 4 * i, 22, 3, 5);
                    graphicsObject.drawImage(this.digitImage, 33 - 4 * i - 3 * this.scoreDigits[i], 22, 4 | 16);
                }
            }

            graphicsObject.setClip(0, 0, this.screenWidth, this.screenHeight);

            // With condition 1, the long bar shows enemies[0] every step. With 0 or 2, a short bar
            // appears for each enemy whose hitTimer is positive, all in the same place, so the
            // last such enemy drawn is the one seen.
            for (i = 0; i < this.enemies.length; ++i) {
                if (this.rowSteps[this.stageIndex] == 1) {
                    graphicsObject.setColor(16777215);
                    graphicsObject.fillRect(1, 198, 118, 4);
                    graphicsObject.setColor(231, 0, 0);
                    graphicsObject.fillRect(2, 199, 116, 2);
                    graphicsObject.setColor(247, 227, 0);
                    graphicsObject.fillRect(2, 199, 116 * this.enemies[0].hitPoints / this.maxEnergy[this.enemies[0].type], 2);
                } else if ((this.rowSteps[this.stageIndex] == 0 || this.rowSteps[this.stageIndex] == 2) && this.enemies[i].hitTimer > 0) {
                    graphicsObject.setColor(16777215);
                    graphicsObject.fillRect(1, 198, 42, 4);
                    graphicsObject.setColor(231, 0, 0);
                    graphicsObject.fillRect(2, 199, 40, 2);
                    graphicsObject.setColor(247, 227, 0);
                    graphicsObject.fillRect(2, 199, 40 * this.enemies[i].hitPoints / this.maxEnergy[this.enemies[i].type], 2);
                }
            }

            // The two item boxes turn yellow and larger when the last pickup pair is (1, 2), (2,
            // 1) or (2, 2). They blink because only tickCount % 4 below 2 gives that look, and
            // otherwise they are blue.
            if ((this.playerSlots[2] != 1 || this.playerSlots[3] != 2) && (this.playerSlots[2] != 2 || this.playerSlots[3] != 1) && (this.playerSlots[2] != 2 || this.playerSlots[3] != 2) || this.tickCount % 4 >= 2) {
                graphicsObject.setColor(0, 113, 214);
                graphicsObject.fillRect(20, 6, 9, 9);
                graphicsObject.fillRect(30, 6, 9, 9);
            } else {
                graphicsObject.setColor(255, 255, 0);
                graphicsObject.fillRect(18, 5, 12, 12);
                graphicsObject.fillRect(28, 5, 12, 12);
            }

            // The right box holds the throwable's icon. Next to it, one ammo mark per shot runs
            // left from x 157 in 2-pixel steps, so 5 shots give marks from 157 down to 149.
            graphicsObject.setColor(0, 113, 214);
            graphicsObject.fillRect(159, 6, 16, 10);
            graphicsObject.setColor(0);
            graphicsObject.fillRect(21, 7, 7, 7);
            graphicsObject.fillRect(31, 7, 7, 7);
            graphicsObject.setColor(127, 237, 236);
            graphicsObject.fillRect(160, 7, 14, 8);
            if (this.playerSlots[2] > 0) {
                graphicsObject.setClip(21, 7, 7, 7);
                graphicsObject.drawImage(this.pickupImage, 21 - this.pickupRects[this.playerSlots[2] - 1][0], 7 - this.pickupRects[this.playerSlots[2] - 1][1], 4 | 16);
            }

            if (this.playerSlots[3] > 0) {
                graphicsObject.setClip(31, 7, 7, 7);
                graphicsObject.drawImage(this.pickupImage, 31 - this.pickupRects[this.playerSlots[3] - 1][0], 7 - this.pickupRects[this.playerSlots[3] - 1][1], 4 | 16);
            }

            if (this.playerSlots[0] > 0) {
                graphicsObject.setClip(160, 7, this.pickupRects[this.playerSlots[0] - 1][2], this.pickupRects[this.playerSlots[0] - 1][3]);
                graphicsObject.drawImage(this.pickupImage, 160 - this.pickupRects[this.playerSlots[0] - 1][0], 7 - this.pickupRects[this.playerSlots[0] - 1][1], 4 | 16);
            }

            graphicsObject.setClip(0, 0, this.screenWidth, this.screenHeight);
            if (this.playerSlots[1] > 0) {
                for (i = 0; i < this.playerSlots[1]; ++i) {
                    graphicsObject.drawImage(this.ammoImage, 157 - i * 2, 7, 4 | 16);
                }
            }

            // bannerTimer / 4 % 2 switches between the two banner pieces every 4 counts.
            if (this.bannerTimer >= 0) {
                graphicsObject.setClip(144, 24, this.bannerRects[this.bannerTimer / 4 % 2][2], this.bannerRects[this.bannerTimer / 4 % 2][3]);
                graphicsObject.drawImage(this.bannerImage, 144 - this.bannerRects[this.bannerTimer / 4 % 2][0], 24 - this.bannerRects[this.bannerTimer / 4 % 2][1], 4 | 16);
            }
        }

        // The hint image is loaded on first use. loadImage returns null on failure, so a failed
        // load is tried again on later paints.
        if (this.hintSlideDistance > 0) {
            this.hudFont = Font.getFont(0, 0, 8);
            graphicsObject.setFont(this.hudFont);
            if (this.hintImage == null) {
                try {
                    this.hintImage = this.loadImage((short) 39);
                } catch (Exception e) {
                }
            }

            graphicsObject.setColor(0);
            // The black panel rises 2 pixels per slide step from the bottom. At 20 it is 40 pixels
            // tall, and the two hint lines and the bobbing image appear.
            graphicsObject.fillRect(0, this.screenHeight - this.hintSlideDistance * 2, this.screenWidth, 50);
            if (this.hintSlideDistance >= 20) {
                graphicsObject.setColor(16777215);
                graphicsObject.drawString(this.hintLines[this.hintIndex][0], this.screenWidth / 2, this.screenHeight - 25, 1 | 64);
                graphicsObject.drawString(this.hintLines[this.hintIndex][1], this.screenWidth / 2, this.screenHeight - 9, 1 | 64);
                int bob = this.tickCount / 2 % 2;
                graphicsObject.drawImage(this.hintImage, this.screenWidth - 2, this.screenHeight - 6 - bob, 8 | 32);
            }
        }

        // The 5-pixel black bands at top and bottom are drawn after the scene and HUD.
        graphicsObject.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphicsObject.setColor(0);
        graphicsObject.fillRect(0, 0, this.screenWidth, 5);
        graphicsObject.fillRect(0, this.screenHeight - 5, this.screenWidth, 5);
        // introTimer runs down once per paint. It gives 15 paints of the level message, then the
        // opening wipe with frame 65 - introTimer, which goes from 10 to 64 against startFrame 8.
        if (this.introTimer > 55) {
            graphicsObject.setColor(0);
            graphicsObject.fillRect(0, 0, this.screenWidth, this.screenHeight);
            this.drawMessage(graphicsObject);
            --this.introTimer;
        } else if (this.introTimer <= 55 && this.introTimer > 0) {
            this.drawWipe(graphicsObject, this.screenWidth, this.screenHeight, 0, 8, 65 - this.introTimer);
            --this.introTimer;
        }

        // The closing wipe uses direction 1. It starts at count 26 and is fully closed by 77,
        // before advanceLevel switches levels at 80.
        if (this.transitionTimer > 25) {
            this.drawWipe(graphicsObject, this.screenWidth, this.screenHeight, 1, 25, this.transitionTimer);
        }

    }

    /**
     * A stage change sets needsRedraw without loading, so the second check rebuilds just the
     * stage. loadLevel already calls initStage itself.
     */
    void update() {
        if (this.loading) {
            this.loadLevel();
        }

        if (!this.loading && this.needsRedraw) {
            this.initStage();
        }

        // Each step reads what earlier ones wrote. The permission flags gate the AI, bodies feed
        // the AI, clampEntities acts on the exits the AI flags, and the snapshot follows movement.
        // Reach is computed before resolveCollisions uses it, and advanceStage judges the settled
        // result.
        this.updateInputPermissions();
        this.updateBounds();
        this.clampEntities();
        this.updateEnemies();
        this.clampEntities();
        this.updateBounds();
        this.sortRenderQueues();
        this.updateSprites();
        this.resolveCollisions();
        this.updateHealth();
        this.tick();
        this.clampEntities();
        this.advanceStage();
    }

    /**
     * Loads the level's tables, the common images on level 0 only, and the stage images. It then
     * builds the first stage and resets scroll, intro and counters before clearing loading.
     */
    void loadLevel() {
        this.loadLevelData();
        if (this.levelIndex == 0) {
            this.loadCommonImages();
        }

        if (this.levelIndex == 0) {
            // Level 0 starts with both item slots at kind 2, a pair that paint shows as blinking
            // yellow. Later levels start empty.
            this.playerSlots[2] = 2;
            this.playerSlots[3] = 2;
        } else {
            this.playerSlots[0] = 0;
            this.playerSlots[1] = 0;
            this.playerSlots[2] = 0;
            this.playerSlots[3] = 0;
        }

        // maxEnergy[0] is the type 0 maximum.
        this.player.hitPoints = this.maxEnergy[0];
        this.loadStage(this.levelIndex);
        this.initStage();
        this.scrollX = 0;
        this.scrollStart = 34;
        this.introTimer = 70;
        this.tickCount = 0;
        this.mainFrame = 0;
        this.loading = false;
        System.gc();
        Thread.yield();
    }

    /**
     * Levels 0 and 1 share one tile and decoration set, while levels 2 and 3 each have their own.
     * The cached tile widths drive paint's tiling loops.
     */
    public void loadStage(int level) {
        try {
            if (level != 0 && level != 1) {
                if (level == 2) {
                    this.groundTile = this.loadImage((short) 27);
                    this.ceilingTile = this.loadImage((short) 37);
                    this.loadImage((short) 4);
                    this.decorations = new Image[4];
                    this.decorations[0] = this.loadImage((short) 31);
                    this.decorations[1] = this.loadImage((short) 32);
                    this.decorations[2] = this.loadImage((short) 33);
                    this.decorations[3] = this.loadImage((short) 34);
                } else if (level == 3) {
                    this.groundTile = this.loadImage((short) 28);
                    this.ceilingTile = this.loadImage((short) 38);
                    // The sweep image is needed only on level 3, and advanceStage releases it
                    // after stage 0.
                    this.shieldImage = this.loadImage((short) 25);
                    this.decorations = new Image[1];
                    this.decorations[0] = this.loadImage((short) 35);
                }
            } else {
                this.loadImage((short) 8);
                this.groundTile = this.loadImage((short) 26);
                this.ceilingTile = this.loadImage((short) 36);
                this.decorations = new Image[2];
                this.decorations[0] = this.loadImage((short) 29);
                this.decorations[1] = this.loadImage((short) 30);
            }

            this.groundTileWidth = this.groundTile.getWidth();
            this.ceilingTileWidth = this.ceilingTile.getWidth();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Loaded once at level 0. advanceLevel does not release these images, so later levels reuse
     * them.
     */
    public void loadCommonImages() {
        try {
            this.playerIconLeft = this.loadImage((short) 10);
            this.playerIconRight = this.loadImage((short) 11);
            this.ammoImage = this.loadImage((short) 19);
            this.projectileImage = this.loadImage((short) 20);
            this.pickupImage = this.loadImage((short) 14);
            this.shadowImage = this.loadImage((short) 24);
            this.platformImage = this.loadImage((short) 0);
            this.bannerImage = this.loadImage((short) 23);
            this.hitEffectImage = this.loadImage((short) 21);
            this.explosionImage = this.loadImage((short) 3);
            this.hudFrame = this.loadImage((short) 22);
            this.scratchGraphics = null;
            System.gc();
            this.digitImage = this.loadImage((short) 40);
            this.scratchGraphics = null;
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * rightIds and leftIds map a sprite type from 0 to 6 to its two strip resources. initStage
     * calls this for type 0 and the stage's extra types, and updateTypeChange calls it for a
     * target type not loaded yet.
     */
    public void loadEnemyFrames(int type) {
        short[] rightIds = new short[]{15, 1, 6, 4, 12, 17, 8};
        short[] leftIds = new short[]{16, 2, 7, 5, 13, 18, 9};
        this.rightFrames[type] = this.loadImage(rightIds[type]);
        this.leftFrames[type] = this.loadImage(leftIds[type]);
        this.scratchGraphics = null;
        System.gc();
        Thread.yield();
    }

    /**
     * Each enemy runs a state machine held in its aiState field, and aiTimer is the per-state
     * timer, set to 20 on most transitions. States: 0 choose, 1 close in and match lanes, 2
     * approach to range, 3 act with 5 or 6, 4 random move, 5 idle, 6 held by the player, 7 walk in
     * the facing direction, 8 step one lane. The flags canMoveLeft, canMoveRight, canMoveUp and
     * canMoveDown gate actions 1, 2, 3 and 4 respectively.
     */
    public void updateEnemies() {

        int i;
        // lastLane keeps the last lane the player stood on exactly. While the player is between
        // lanes, enemies still aim at that lane.
        for (i = 0; i < this.lanePositions.length; ++i) {
            if (this.player.groundY == this.lanePositions[i]) {
                this.player.lastLane = this.player.groundY;
            }
        }

        // States are handled in numeric order within one pass, so a state entered earlier in the
        // pass runs at once. This covers 0 moving into 1, 2 or 4, and 3 moving into 4 with its
        // roll.
        for (i = 0; i < this.enemies.length; ++i) {

            // 双方之间距离
            if (this.enemies[i].bodyCentre - this.player.bodyCentre <= this.enemies[i].range && this.enemies[i].bodyCentre - this.player.bodyCentre >= -this.enemies[i].range && this.enemies[i].groundY == this.player.lastLane && this.enemies[i].aiState != 4 && this.enemies[i].aiState != 7 && this.enemies[i].aiState != 8 && this.enemies[i].state != 8) {
                this.enemies[i].aiState = 3;
            }

            int roll;
            if (this.enemies[i].aiState == 0) {
                if (this.enemies[i].bodyCentre - this.player.bodyCentre <= this.enemies[i].sightRange && this.enemies[i].bodyCentre - this.player.bodyCentre >= -this.enemies[i].sightRange) {
                    // Math.abs of a remainder by 10 gives 0 to 9, a column of behaviorTable.
                    roll = Math.abs(this.random.nextInt() % 10);
                    this.enemies[i].aiState = this.behaviorTable[this.enemies[i].type - 1][roll];
                } else {
                    // An enemy farther than sightRange from the player idles in state 5 until
                    // aiTimer falls from 20 to 10.
                    this.enemies[i].aiState = 5;
                }
            }

            // State 1 has no timer. It lasts until another rule changes aiState, such as the range
            // check, a hit, or a return from a stage edge.
            if (this.enemies[i].aiState == 1) {
                // Action 3 is used when the enemy's groundY is larger than the player's lane and
                // action 4 when it is smaller. State 8 uses the same pairing at the outer lanes.
                if (this.enemies[i].groundY - this.player.lastLane >= 1 && this.enemies[i].canMoveUp) {
                    this.enemies[i].applyAction((byte) 3);
                }

                if (this.enemies[i].groundY - this.player.lastLane <= -1 && this.enemies[i].canMoveDown) {
                    this.enemies[i].applyAction((byte) 4);
                } else if (this.enemies[i].groundY == this.player.lastLane) {
                    // On the same lane the enemy walks toward the player's centre. It uses action 1
                    // facing 0 when it is at or right of the player, and action 2 facing 1 when at
                    // or left. checkLeftExit and checkRightExit then catch it leaving past a stage
                    // edge.
                    if (this.enemies[i].bodyCentre >= this.player.bodyCentre && this.enemies[i].canMoveLeft) {
                        this.enemies[i].facing = 0;
                        this.enemies[i].applyAction((byte) 1);
                        this.checkLeftExit(i);
                    }

                    if (this.enemies[i].bodyCentre <= this.player.bodyCentre && this.enemies[i].canMoveRight) {
                        this.enemies[i].facing = 1;
                        this.enemies[i].applyAction((byte) 2);
                        this.checkRightExit(i);
                    }
                }
            }

            if (this.enemies[i].aiState == 2) {
                // The enemy walks until its centre is within range of the player's, and only
                // then changes lane toward the player.
                if (this.enemies[i].bodyCentre >= this.player.bodyCentre + this.enemies[i].range && this.enemies[i].canMoveLeft) {
                    this.enemies[i].facing = 0;
                    this.enemies[i].applyAction((byte) 1);
                    this.checkLeftExit(i);
                }

                if (this.enemies[i].bodyCentre <= this.player.bodyCentre - this.enemies[i].range && this.enemies[i].canMoveRight) {
                    this.enemies[i].facing = 1;
                    this.enemies[i].applyAction((byte) 2);
                    this.checkRightExit(i);
                }

                if (this.enemies[i].bodyCentre <= this.player.bodyCentre + this.enemies[i].range && this.enemies[i].bodyCentre >= this.player.bodyCentre - this.enemies[i].range && this.enemies[i].groundY != this.player.lastLane) {
                    if (this.enemies[i].groundY - this.player.lastLane >= 1 && this.enemies[i].canMoveUp) {
                        this.enemies[i].applyAction((byte) 3);
                    }

                    if (this.enemies[i].groundY - this.player.lastLane <= -1 && this.enemies[i].canMoveDown) {
                        this.enemies[i].applyAction((byte) 4);
                    }
                }
            }

            if (this.enemies[i].aiState == 3) {
                // aiTimer drops by one for each branch taken, twice when the centres are equal. The
                // state ends when aiTimer falls to 20 - startTicks.
                if (Math.abs(this.random.nextInt()) % 2 == 0) {
                    this.enemies[i].attackAction = 5;
                } else {
                    this.enemies[i].attackAction = 6;
                }

                if (this.enemies[i].bodyCentre >= this.player.bodyCentre && this.enemies[i].canAttack) {
                    this.enemies[i].facing = 0;
                    this.enemies[i].applyAction(this.enemies[i].attackAction);
                    this.enemies[i].aiTimer--;
                    this.checkLeftExit(i);
                }

                if (this.enemies[i].bodyCentre <= this.player.bodyCentre && this.enemies[i].canAttack) {
                    this.enemies[i].facing = 1;
                    this.enemies[i].applyAction(this.enemies[i].attackAction);
                    this.enemies[i].aiTimer--;
                    this.checkRightExit(i);
                }

                if (this.enemies[i].aiTimer <= 20 - this.enemies[i].startTicks) {
                    this.enemies[i].aiTimer = 20;
                    this.enemies[i].aiState = 4;
                }
            }

            if (this.enemies[i].aiState == 4) {
                if (this.enemies[i].aiTimer == 20) {
                    // The roll is 0 to 99. Under 20 gives moveAction 1 facing left, 20 to 39
                    // moveAction 2 facing right, 40 to 59 moveAction 3, 60 to 79 moveAction 4, and
                    // the rest moveAction 0. The roll happens only on the first of the 20 steps.
                    roll = Math.abs(this.random.nextInt() % 100);
                    if (roll < 20) {
                        this.enemies[i].moveAction = 1;
                        this.enemies[i].facing = 0;
                        this.checkLeftExit(i);
                    } else if (roll < 40 && roll >= 20) {
                        this.enemies[i].moveAction = 2;
                        this.enemies[i].facing = 1;
                        this.checkRightExit(i);
                    } else if (roll < 60 && roll >= 40) {
                        this.enemies[i].moveAction = 3;
                    } else if (roll < 80 && roll >= 60) {
                        this.enemies[i].moveAction = 4;
                    } else {
                        this.enemies[i].moveAction = 0;
                    }
                }

                // fall back to idling when the chosen move is not allowed
                if (this.enemies[i].moveAction == 1 && !this.enemies[i].canMoveLeft || this.enemies[i].moveAction == 2 && !this.enemies[i].canMoveRight || this.enemies[i].moveAction == 3 && !this.enemies[i].canMoveUp || this.enemies[i].moveAction == 4 && !this.enemies[i].canMoveDown) {
                    this.enemies[i].moveAction = 0;
                }

                // The move picked on the first step, or action 0 if it is not allowed, is applied
                // for 20 steps. The enemy then chooses again in state 0.
                this.enemies[i].applyAction(this.enemies[i].moveAction);
                this.enemies[i].aiTimer--;
                if (this.enemies[i].aiTimer <= 0) {
                    this.enemies[i].aiTimer = 20;
                    this.enemies[i].aiState = 0;
                }
            }

            if (this.enemies[i].aiState == 5) {
                // Holds action 0 for 10 steps, while aiTimer goes from 20 to 10.
                this.enemies[i].applyAction((byte) 0);
                this.enemies[i].aiTimer--;
                if (this.enemies[i].aiTimer <= 10) {
                    this.enemies[i].aiTimer = 20;
                    this.enemies[i].aiState = 0;
                }
            }

            // A held enemy gets action 8 every step. resolveCollisions ends the hold on the throw,
            // or when the player leaves states 13 and 16.
            if (this.enemies[i].aiState == 6) {
                this.enemies[i].applyAction((byte) 8);
            }

            // clampEntities sets state 7 when an enemy re-enters or is past a stage edge. The
            // enemy walks 20 steps in its facing direction before choosing again.
            if (this.enemies[i].aiState == 7) {
                if (this.enemies[i].facing == 0 && this.enemies[i].canMoveLeft) {
                    this.enemies[i].applyAction((byte) 1);
                    this.checkLeftExit(i);
                }

                if (this.enemies[i].facing == 1 && this.enemies[i].canMoveRight) {
                    this.enemies[i].applyAction((byte) 2);
                    this.checkRightExit(i);
                }

                this.enemies[i].aiTimer--;
                if (this.enemies[i].aiTimer <= 0) {
                    this.enemies[i].aiTimer = 20;
                    this.enemies[i].aiState = 0;
                }
            }

            if (this.enemies[i].aiState == 8) {
                // At the first lane the move is 4 and at the last lane it is 3. Between them a
                // coin flip decides. The move is chosen on the first of 20 steps and then
                // repeated.
                if (this.enemies[i].aiTimer == 20) {
                    if (this.enemies[i].groundY == this.lanePositions[0]) {
                        this.enemies[i].moveAction = 4;
                    } else if (this.enemies[i].groundY == this.lanePositions[this.lanePositions.length - 1]) {
                        this.enemies[i].moveAction = 3;
                    } else if (Math.abs(this.random.nextInt() % 2) == 0) {
                        this.enemies[i].moveAction = 3;
                    } else {
                        this.enemies[i].moveAction = 4;
                    }
                }

                this.enemies[i].applyAction(this.enemies[i].moveAction);
                this.enemies[i].aiTimer--;
                if (this.enemies[i].aiTimer <= 0) {
                    this.enemies[i].aiTimer = 20;
                    this.enemies[i].aiState = 0;
                }
            }

            // A state 15 enemy travels away from the way it faces, as the exit checks made when it
            // is knocked down also show. So the test here is for the side behind it.
            if (this.enemies[i].state == 15) {
                if (this.enemies[i].facing == 0) {
                    this.checkRightExit(i);
                } else if (this.enemies[i].facing == 1) {
                    this.checkLeftExit(i);
                }
            }
        }


    }

    /**
     * Computes each actor's attack reach. reachTip and reachBase bound it, and reachSide gives
     * its side. Outside attacking states both are parked at -1000 or -100, far from any body, so
     * no hit registers.
     */
    public void updateSprites() {
        // 更新敌方精灵
        this.attackZone[0] = -100;
        this.attackZone[1] = -100;
        this.attackZone[2] = -100;
        for (int i = 0; i < this.enemies.length; ++i) {
            // Types 1 and 3 to 6 share one reach rule, computed only in states 5 and 6. Otherwise
            // their reach is parked at -1000.
            if (this.enemies[i].type == 1 || this.enemies[i].type == 3 || this.enemies[i].type == 4 || this.enemies[i].type == 5 || this.enemies[i].type == 6) {
                this.enemies[i].hurt = false;
                if (this.enemies[i].state == 5 || this.enemies[i].state == 6) {
                    if (this.enemies[i].facing == 0) {
                        // Worked, type 1 frame 0 facing 0 at positionX 100: reachTip is 100 + 21 -
                        // 31 - 4 = 86 and reachBase is 100 + 21 - 20 = 101, so the reach covers 86
                        // to 101.
                        this.enemies[i].reachTip = this.enemies[i].positionX + this.standOffset[this.enemies[i].type] - this.spriteWidths[this.enemies[i].type][this.enemies[i].frame] - 4;
                        this.enemies[i].reachBase = this.enemies[i].positionX + this.standOffset[this.enemies[i].type] - this.leftFacingOriginX[this.enemies[i].type][this.enemies[i].frame];
                        this.enemies[i].reachSide = 0;
                    } else if (this.enemies[i].facing == 1) {
                        // Worked, the same frame facing 1: reachTip is 100 + 31 + 4 = 135 and
                        // reachBase is 100 + 20 = 120.
                        this.enemies[i].reachTip = this.enemies[i].positionX + this.spriteWidths[this.enemies[i].type][this.enemies[i].frame] + 4;
                        this.enemies[i].reachBase = this.enemies[i].positionX + this.leftFacingOriginX[this.enemies[i].type][this.enemies[i].frame];
                        this.enemies[i].reachSide = 1;
                    }
                } else {
                    this.enemies[i].reachTip = -1000;
                    this.enemies[i].reachBase = -1000;
                }
            } else if (this.enemies[i].type == 2) {
                // Type 2 reaches in states 5 and 6 when facing 0, but only in state 5 when facing
                // 1.
                if ((this.enemies[i].state == 5 || this.enemies[i].state == 6) && this.enemies[i].facing == 0) {
                    this.enemies[i].reachTip = this.enemies[i].positionX + this.leftFacingOriginX[2][this.enemies[i].frame] - this.spriteWidths[2][this.enemies[i].frame];
                    this.enemies[i].reachBase = this.enemies[i].positionX + this.leftFacingOriginX[2][this.enemies[i].frame];
                    this.enemies[i].reachSide = 0;
                } else if (this.enemies[i].state == 5 && this.enemies[i].facing == 1) {
                    this.enemies[i].reachTip = this.enemies[i].positionX + -this.rightFacingOriginX[2][this.enemies[i].frame] + this.spriteWidths[2][this.enemies[i].frame];
                    this.enemies[i].reachBase = this.enemies[i].positionX - this.rightFacingOriginX[2][this.enemies[i].frame];
                    this.enemies[i].reachSide = 1;
                } else {
                    this.enemies[i].reachTip = -100;
                    this.enemies[i].reachBase = -100;
                }
            }

            if (this.enemies[i].state == 15 && this.enemies[i].drawY < this.enemies[i].groundY) {
                this.attackZone[0] = this.enemies[i].groundY;
                this.attackZone[1] = this.enemies[i].bodyLeft;
                this.attackZone[2] = this.enemies[i].bodyRight;
            }
        }

        this.player.hurt = false;
        // The player reaches only in states 5, 6, 11 and 12. In state 11 the tip goes 4 pixels
        // further.
        if (this.player.state != 5 && this.player.state != 6 && this.player.state != 11 && this.player.state != 12) {
            this.player.reachTip = -100;
            this.player.reachBase = -100;
        } else if (this.player.facing == 0) {
            this.player.reachTip = this.player.positionX + this.leftFacingOriginX[this.player.type][this.player.frame] - this.spriteWidths[this.player.type][this.player.frame];
            if (this.player.state == 11) {
                this.player.reachTip -= 4;
            }

            this.player.reachBase = this.player.positionX + this.leftFacingOriginX[0][this.player.frame] - this.rightFacingOriginX[this.player.type][this.player.frame];
        } else if (this.player.facing == 1) {
            this.player.reachTip = this.player.positionX - this.rightFacingOriginX[this.player.type][this.player.frame] + this.spriteWidths[this.player.type][this.player.frame];
            if (this.player.state == 11) {
                this.player.reachTip += 4;
            }

            this.player.reachBase = this.player.positionX;
        }

        // A throw happens in a step where the player is in state 14 at sequenceIndex 1, holding a
        // throwable kind with shots left. It takes the first free of the 5 projectile slots. If all
        // are busy nothing is thrown and no shot is spent. Damage is 12 for kind 3, 8 for kind 4
        // and 6 for kind 5.
        if (this.playerSlots[0] > 0 && this.playerSlots[1] > 0 && this.player.state == 14 && this.player.sequenceIndex == 1) {
            for (int slot = 0; slot < 5; ++slot) {
                if (this.projectiles[slot][0] == 0) {
                    this.projectiles[slot][0] = this.playerSlots[0];
                    this.projectiles[slot][3] = this.player.groundY;
                    // The projectile is drawn 20 pixels above the lane line and starts at the body
                    // end the player faces.
                    this.projectiles[slot][4] = this.projectiles[slot][3] - 20;
                    this.projectiles[slot][5] = this.player.facing;
                    if (this.player.facing == 0) {
                        this.projectiles[slot][2] = this.player.bodyLeft;
                    } else if (this.player.facing == 1) {
                        this.projectiles[slot][2] = this.player.bodyRight;
                    }

                    if (this.projectiles[slot][0] == 3) {
                        this.projectiles[slot][1] = 12;
                    } else if (this.projectiles[slot][0] == 4) {
                        this.projectiles[slot][1] = 8;
                    } else if (this.projectiles[slot][0] == 5) {
                        this.projectiles[slot][1] = 6;
                    }

                    --this.playerSlots[1];
                    if (this.playerSlots[1] <= 0) {
                        this.playerSlots[0] = 0;
                    }
                    break;
                }
            }
        }

        // Pickups are tested against the body bounds from this step's second updateBounds.
        this.collectPickups();
    }

    /**
     * Runs per enemy in a fixed order: player hits, grabs, the held enemy's throw, thrown-enemy
     * hits, boss-run sweep, projectiles, explosion damage, then hits on the player. After that,
     * platforms are tested against the same sources. The checks deathCountdown >= 16 and
     * player.deathCountdown >= 50 leave out actors in their death countdown.
     */
    private void resolveCollisions() { // 碰撞
        // heldEnemyIndex is recomputed every step from the first enemy in state 8, so a hold lasts
        // only while that enemy keeps the state.
        this.heldEnemyIndex = -1;

        int i;
        for (i = 0; i < this.enemies.length; ++i) {
            if (this.enemies[i].state == 8) { // 格挡
                this.heldEnemyIndex = i;
                break;
            }
        }

        int slot;
        for (i = 0; i < this.enemies.length; ++i) {
            // The player's reach (reachTip) must fall on the enemy's body on the same lane, and
            // the player must face it. Facing 0 requires the player's centre to be at or right of
            // the enemy's.
            if (this.enemies[i].deathCountdown >= 16 && this.player.deathCountdown >= 50 && this.enemies[i].shown == 1 && this.enemies[i].state != 9 && this.enemies[i].state != 15 && this.player.groundY == this.enemies[i].groundY && (this.player.state == 5 || this.player.state == 11 || this.player.state == 6 || this.player.state == 12) && (this.player.facing == 0 && this.player.reachTip <= this.enemies[i].bodyRight && this.player.bodyCentre >= this.enemies[i].bodyCentre || this.player.facing == 1 && this.player.reachTip >= this.enemies[i].bodyLeft && this.player.bodyCentre <= this.enemies[i].bodyCentre)) {
                // Heavy hits knock down: state 6, 11, or 12 at the frame in the player's own
                // flyingKickFrames[4]. Types 1 to 3 get action 15; other types get action 9 and a
                // 30-pixel push. Reach is parked at -100 so the enemy cannot hit the player in
                // this step.
                if (this.player.state == 11 || this.player.state == 12 && this.player.frame == this.player.flyingKickFrames[4] || this.player.state == 6) {
                    // The struck enemy is turned to face the player.
                    if (this.player.facing == 0) {
                        this.enemies[i].facing = 1;
                    } else if (this.player.facing == 1) {
                        this.enemies[i].facing = 0;
                    }

                    if (this.enemies[i].type != 1 && this.enemies[i].type != 2 && this.enemies[i].type != 3) {
                        this.enemies[i].applyAction((byte) 9);
                        if (this.enemies[i].facing == 0) {
                            // The 30-pixel push follows the blow: a player facing right turns the
                            // enemy to facing 0 and moves it right.
                            this.enemies[i].positionX += 30;
                            this.checkRightExit(i);
                        } else if (this.enemies[i].facing == 1) {
                            this.enemies[i].positionX -= 30;
                            this.checkLeftExit(i);
                        }
                    } else {
                        this.enemies[i].applyAction((byte) 15);
                        if (this.enemies[i].facing == 0) {
                            this.checkRightExit(i);
                        } else if (this.enemies[i].facing == 1) {
                            this.checkLeftExit(i);
                        }
                    }

                    this.enemies[i].reachTip = -100;
                    this.enemies[i].reachBase = -100;
                }

                // A light hit pushes the enemy one pixel and gives it action 7.
                if (this.player.state == 5 || this.player.state == 12 && this.player.frame == this.player.flyingKickFrames[2]) {
                    if (this.player.facing == 0) {
                        this.enemies[i].facing = 1;
                        this.enemies[i].positionX--;
                        this.checkLeftExit(i);
                    } else if (this.player.facing == 1) {
                        this.enemies[i].facing = 0;
                        this.enemies[i].positionX++;
                        this.checkRightExit(i);
                    }

                    this.enemies[i].applyAction((byte) 7);
                    this.enemies[i].reachTip = -100;
                    this.enemies[i].reachBase = -100;
                }

                // flashKind picks the height of the hit flash in paint, and flashTimer is its
                // duration in steps.
                if (this.player.state == 11 || this.player.state == 12) {
                    this.enemies[i].flashKind = 2;
                    this.enemies[i].flashTimer = 2;
                } else if (this.player.state == 5 || this.player.state == 6) {
                    this.enemies[i].flashKind = 1;
                    this.enemies[i].flashTimer = 2;
                }

                // After any hit the enemy steps a lane (state 8) for 20 steps, and its bar shows
                // for 5 steps through hitTimer.
                this.enemies[i].aiState = 8;
                this.enemies[i].aiTimer = 20;
                this.enemies[i].hitPoints -= this.player.attackPower;
                this.enemies[i].hitTimer = 5;
            }

            // A grab needs both actors on the same exact lane with centres within 8 pixels, and a
            // type 1 enemy in a grabbable state. The player must be able to attack and be in a
            // plain state. There must be no type change or boss run, neither actor may be dying,
            // and no other enemy may be held. The enemy is then placed 5 pixels in front of the
            // player, facing it.
            if (this.enemies[i].groundY == this.player.groundY && (this.heldEnemyIndex == -1 || this.heldEnemyIndex == i) && this.distance(this.enemies[i].bodyCentre, this.player.bodyCentre) <= 8 && this.player.canAttack && this.powerState[0] == 0 && this.isLanePosition(this.enemies[i].groundY) && this.isLanePosition(this.player.groundY) && this.enemies[i].type == 1 && this.enemies[i].deathCountdown >= 16 && this.player.deathCountdown >= 50 && (this.enemies[i].state == 3 || this.enemies[i].state == 4 || this.enemies[i].state == 1 || this.enemies[i].state == 2 || this.enemies[i].state == 0 || this.enemies[i].state == 8) && (this.player.state == 0 || this.player.state == 13 || this.player.state == 3 || this.player.state == 4 || this.player.state == 1 || this.player.state == 2)) {
                this.player.applyAction((byte) 13);
                this.enemies[i].aiState = 6;
                if (this.player.facing == 0) {
                    this.enemies[i].facing = 1;
                    this.enemies[i].positionX = this.player.positionX - 5;
                    this.enemies[i].applyAction((byte) 8);
                    this.enemies[i].reachTip = -100;
                    this.enemies[i].reachBase = -100;
                } else if (this.player.facing == 1) {
                    this.enemies[i].facing = 0;
                    this.enemies[i].positionX = this.player.positionX + 5;
                    this.enemies[i].applyAction((byte) 8);
                    this.enemies[i].reachTip = -100;
                    this.enemies[i].reachBase = -100;
                }

                this.heldEnemyIndex = i;
            }

            if (this.enemies[i].aiState == 6 && this.powerState[0] == 0) {
                // The throw lands on the frame in the player's throwFrames[1] while in state 16. It
                // deals 10 damage, sets state 15 and releases the hold. Leaving states 13 and 16
                // any other way drops the enemy back to state 0.
                if (this.player.state == 16 && this.player.frame == this.player.throwFrames[1]) {
                    this.enemies[i].applyAction((byte) 15);
                    if (this.enemies[i].facing == 0) {
                        this.checkRightExit(i);
                    } else if (this.enemies[i].facing == 1) {
                        this.checkLeftExit(i);
                    }

                    this.enemies[i].hitPoints -= 10;
                    this.enemies[i].hitTimer = 5;
                    this.heldEnemyIndex = -1;
                    this.enemies[i].aiState = 8;
                    this.enemies[i].aiTimer = 20;
                }

                if (this.player.state != 16 && this.player.state != 13) {
                    this.enemies[i].aiState = 0;
                }
            }

            // A type change cancels any hold: the player and a held enemy go back to action and
            // state 0.
            if ((this.player.state == 13 || this.player.state == 16) && this.powerState[4] > 0) {
                this.player.applyAction((byte) 0);
                this.player.setState((byte) 0);
                if (this.enemies[i].state == 8) {
                    this.enemies[i].applyAction((byte) 0);
                    this.enemies[i].setState((byte) 0);
                }
            }

            // attackZone is the span of an airborne state 15 enemy. The first enemy it overlaps,
            // other than one in state 15 such as the thrown one itself, is knocked down and the
            // zone cleared, so the zone hits at most one target.
            if (this.enemies[i].state != 15 && this.enemies[i].groundY == this.attackZone[0] && this.enemies[i].bodyLeft <= this.attackZone[2] && this.enemies[i].bodyRight >= this.attackZone[1]) {
                this.enemies[i].applyAction((byte) 9);
                this.attackZone[0] = -100;
                this.attackZone[1] = -100;
                this.attackZone[2] = -100;
            }

            // The boss-run sweep catches any live enemy on its lane that overlaps its span. It
            // pushes the enemy 10 pixels on, knocks it down with action 15 and takes 10000 hit
            // points, so updateHealth starts its death countdown.
            if (this.powerState[0] == 100 && this.enemies[i].deathCountdown >= 16 && this.enemies[i].groundY == this.bossArea[1] && this.enemies[i].bodyLeft <= this.bossArea[0] + this.bossArea[2] && this.enemies[i].bodyRight >= this.bossArea[0]) {
                this.enemies[i].positionX += 10;
                this.enemies[i].applyAction((byte) 15);
                this.enemies[i].hitPoints -= 10000;
                this.enemies[i].flashKind = 2;
                this.enemies[i].flashTimer = 4;
            }

            for (slot = 0; slot < 5; ++slot) {
                // A projectile hits an enemy whose front lies within the 15 pixels the projectile
                // travels per tick, and is then spent. Types 1 to 3 already in state 9 are skipped.
                if (this.projectiles[slot][3] == this.enemies[i].groundY && this.projectiles[slot][0] > 0 && this.enemies[i].deathCountdown >= 16 && ((this.enemies[i].type == 1 || this.enemies[i].type == 2 || this.enemies[i].type == 3) && this.enemies[i].state != 9 || this.enemies[i].type == 4 || this.enemies[i].type == 5 || this.enemies[i].type == 6) && (this.projectiles[slot][5] == 0 && this.enemies[i].bodyRight >= this.projectiles[slot][2] && this.enemies[i].bodyRight <= this.projectiles[slot][2] + 15 || this.projectiles[slot][5] == 1 && this.enemies[i].bodyLeft <= this.projectiles[slot][2] && this.enemies[i].bodyLeft >= this.projectiles[slot][2] - 15)) {
                    // Worked: a direction 0 projectile at x 200, having moved left from 215, hits
                    // an enemy whose bodyRight is 200 to 215, the span it just crossed.
                    this.enemies[i].applyAction((byte) 9);
                    this.enemies[i].aiState = 4;
                    this.enemies[i].hitPoints -= this.projectiles[slot][1];
                    this.enemies[i].hitTimer = 5;
                    this.projectiles[slot][0] = 0;
                    this.enemies[i].flashKind = 1;
                    this.enemies[i].flashTimer = 2;
                }
            }

            // While explosion row 5 is at stage 4, on even steps, every enemy whose sprite
            // overlaps the screen takes action 9 and 30 damage, and attackAllowed is restored.
            // Worked: facing 1 with the sprite's left end at screen x -10 and width 31 counts,
            // since -10 + 31 is above 0.
            if (this.explosions[5][3] == 4 && this.tickCount % 2 == 0) {
                this.attackAllowed = true;
                if (this.enemies[i].facing == 1 && this.enemies[i].positionX - this.rightFacingOriginX[this.enemies[i].type][this.enemies[i].frame] + this.scrollX < this.screenWidth && this.enemies[i].positionX - this.rightFacingOriginX[this.enemies[i].type][this.enemies[i].frame] + this.scrollX + this.spriteWidths[this.enemies[i].type][this.enemies[i].frame] > 0 || this.enemies[i].facing == 0 && this.enemies[i].positionX + this.leftFacingOriginX[this.enemies[i].type][this.enemies[i].frame] + this.scrollX > 0 && this.enemies[i].positionX + this.leftFacingOriginX[this.enemies[i].type][this.enemies[i].frame] + this.scrollX - this.spriteWidths[this.enemies[i].type][this.enemies[i].frame] < this.screenWidth) {
                    this.enemies[i].applyAction((byte) 9);
                    this.enemies[i].hitPoints -= 30;
                }
            }

            // Tests the enemy's reach against the player's body: reachTip to reachBase, with
            // reachSide 0 reaching left and 1 right. The player must be at the full count of 50,
            // not in state 9, and attackAllowed must be set.
            if (this.player.deathCountdown == 50 && this.player.state != 9 && this.attackAllowed && this.player.groundY == this.enemies[i].groundY && (this.enemies[i].reachSide == 0 && this.enemies[i].reachTip <= this.player.bodyRight && this.enemies[i].reachBase >= this.player.bodyLeft || this.enemies[i].reachSide == 1 && this.enemies[i].reachTip >= this.player.bodyLeft && this.enemies[i].reachBase <= this.player.bodyRight)) {
                // A type 2 hit gives the player action 9 and any other type gives action 7. The
                // player's flash is kind 1 for 2 steps.
                if (this.enemies[i].type == 2) {
                    this.player.applyAction((byte) 9);
                } else {
                    this.player.applyAction((byte) 7);
                }

                this.player.hurt = true;
                this.player.hitPoints -= this.enemies[i].attackPower;
                this.player.hitTimer = 5;
                this.player.flashKind = 1;
                this.player.flashTimer = 2;
            }
        }

        for (i = 0; i < this.platforms.length; ++i) {
            // A platform takes 2 steps of contact with the player's reach to break. It then turns
            // into a pickup of kind slot + 1, written to row i of pickups once claimPickupRow has
            // freed it, which lasts 200 steps.
            if (this.platforms[i][3] == this.player.groundY && this.platforms[i][0] >= 0 && this.platforms[i][2] <= this.player.reachTip && this.platforms[i][2] + this.platforms[i][4] >= this.player.reachTip) {
                // Worked: a platform at x 80 with width 17 is struck while the player's reachTip
                // is 80 to 97, and two such steps break it.
                this.platforms[i][5]--;
                if (this.platforms[i][5] <= 0) {
                    this.platforms[i][0] = -1;
                    this.claimPickupRow(i);
                    // The kind is slot plus 1. The width comes from that kind's pickupRects row,
                    // and the pickup lasts 200 steps.
                    this.pickups[i][0] = this.platforms[i][1] + 1;
                    this.pickups[i][1] = this.platforms[i][2];
                    this.pickups[i][2] = this.platforms[i][3];
                    this.pickups[i][3] = this.pickupRects[this.pickups[i][0] - 1][2];
                    this.pickups[i][4] = 200;
                }
            }

            // A thrown enemy breaks an overlapping platform at once, and the zone is used up.
            if (this.platforms[i][3] == this.attackZone[0] && this.platforms[i][0] >= 0 && this.platforms[i][2] <= this.attackZone[2] && this.platforms[i][2] + this.platforms[i][4] >= this.attackZone[1]) {
                this.platforms[i][0] = -1;
                this.claimPickupRow(i);
                this.pickups[i][0] = this.platforms[i][1] + 1;
                this.pickups[i][1] = this.platforms[i][2];
                this.pickups[i][2] = this.platforms[i][3];
                this.pickups[i][3] = this.pickupRects[this.pickups[i][0] - 1][2];
                this.pickups[i][4] = 200;
                this.attackZone[0] = -100;
                this.attackZone[1] = -100;
                this.attackZone[2] = -100;
            }

            // The blast breaks every platform that overlaps the screen.
            if (this.platforms[i][0] >= 0 && this.explosions[5][3] == 4 && this.tickCount % 2 == 0 && this.platforms[i][2] + this.scrollX < this.screenWidth && this.platforms[i][2] + this.platforms[i][4] + this.scrollX > 0) {
                this.platforms[i][0] = -1;
                this.claimPickupRow(i);
                this.pickups[i][0] = this.platforms[i][1] + 1;
                this.pickups[i][1] = this.platforms[i][2];
                this.pickups[i][2] = this.platforms[i][3];
                this.pickups[i][3] = this.pickupRects[this.pickups[i][0] - 1][2];
                this.pickups[i][4] = 200;
            }

            // The sweep destroys platforms whose lane lies within its height above its own lane
            // and adds their score at once, leaving no pickup. Worked: slot 5 gives
            // scorePerPickup[0], 500, as kind 6 would in collectPickups.
            if (this.powerState[0] == 100 && this.platforms[i][0] >= 0 && this.platforms[i][3] <= this.bossArea[1] && this.platforms[i][3] >= this.bossArea[1] - this.bossArea[3] && this.platforms[i][2] <= this.bossArea[0] + this.bossArea[2] && this.platforms[i][2] + this.platforms[i][4] >= this.bossArea[0]) {
                this.platforms[i][0] = -1;
                this.score += this.scorePerPickup[this.platforms[i][1] - 5];
            }

            // Projectiles break platforms with the same 15-pixel window used on enemies, and are
            // spent.
            for (slot = 0; slot < 5; ++slot) {
                if (this.projectiles[slot][3] == this.platforms[i][3] && this.platforms[i][0] >= 0 && this.projectiles[slot][0] > 0 && (this.projectiles[slot][5] == 0 && this.platforms[i][2] + this.platforms[i][4] >= this.projectiles[slot][2] && this.platforms[i][2] + this.platforms[i][4] <= this.projectiles[slot][2] + 15 || this.projectiles[slot][5] == 1 && this.platforms[i][2] <= this.projectiles[slot][2] && this.platforms[i][2] >= this.projectiles[slot][2] - 15)) {
                    this.platforms[i][0] = -1;
                    this.claimPickupRow(i);
                    this.pickups[i][0] = this.platforms[i][1] + 1;
                    this.pickups[i][1] = this.platforms[i][2];
                    this.pickups[i][2] = this.platforms[i][3];
                    this.pickups[i][3] = this.pickupRects[this.pickups[i][0] - 1][2];
                    this.pickups[i][4] = 200;
                    this.projectiles[slot][0] = 0;
                }
            }
        }

    }

    /**
     * Frees row i of pickups for platform i's pickup. sortRenderQueues orders the rows by lane, so
     * row i may hold another platform's pickup still on the ground; it is swapped with a free row.
     */
    private void claimPickupRow(int i) {
        // After a swap, row i holds the free entry, so the loop condition stops the search. If row
        // i is already free, nothing moves.
        for (int row = 0; row < this.pickups.length && this.pickups[i][0] > 0; ++row) {
            if (this.pickups[row][0] == 0) {
                int[] swap = this.pickups[row];
                this.pickups[row] = this.pickups[i];
                this.pickups[i] = swap;
            }
        }
    }

    /**
     * Refills the snapshot, then sorts it and the pickups by lane with bubble sorts.
     */
    public void sortRenderQueues() {
        this.fillRenderQueue();

        int pass;
        int j;
        // bubble sort by lane so farther rows are drawn first
        for (pass = 0; pass < this.renderQueue.length; ++pass) {
            for (j = 0; j < this.renderQueue.length - pass - 1; ++j) {
                // The strict comparison keeps rows on the same lane in fill order, so the player,
                // filled last, is drawn after enemies on its lane.
                if (this.renderQueue[j][6] > this.renderQueue[j + 1][6]) {
                    int[] swap = this.renderQueue[j];
                    this.renderQueue[j] = this.renderQueue[j + 1];
                    this.renderQueue[j + 1] = swap;
                }
            }
        }

        // Pickups are sorted by lane too, so paint draws those on lower lanes over those above.
        for (pass = 0; pass < this.pickups.length; ++pass) {
            for (j = 0; j < this.pickups.length - pass - 1; ++j) {
                if (this.pickups[j][2] > this.pickups[j + 1][2]) {
                    int[] swap = this.pickups[j];
                    this.pickups[j] = this.pickups[j + 1];
                    this.pickups[j + 1] = swap;
                }
            }
        }

    }

    /**
     * condition is rowSteps[stageIndex]. 0 needs every enemy gone and the player near the right
     * edge. 1 needs enemies[0].shown at 0 and the player at the full count. 2 needs no enemy with
     * shown 1 and the player at full. 3 needs the boss-run sweep 60 pixels past the right edge.
     */
    public boolean shouldAdvance(int condition) {
        boolean advance = false;
        if (condition == 0) {
            // cleared tracks whether every enemy is gone and the player is alive, apart from the
            // exit distance. Worked: with stageRightEdge at 500, the stage advances once positionX
            // reaches 460, and until then bannerTimer counts up each cleared step.
            int cleared = 1;
            advance = true;
            for (int i = 0; i < this.enemies.length; ++i) {
                // An enemy counts as gone only once its deathCountdown is below 0, one step after
                // it reaches 0.
                if (this.enemies[i].deathCountdown >= 0) {
                    cleared = 0;
                    advance = false;
                }
            }

            if (this.player.deathCountdown < 50) {
                cleared = 0;
                advance = false;
            }

            if (cleared == 1) {
                this.bannerTimer++;
            }

            if (this.player.positionX < this.stageRightEdge[this.stageIndex] - 40) {
                advance = false;
            }

            if (advance) {
                this.bannerTimer = -1;
            }

            return advance;
        }

        if (condition == 1) {
            // The boss stage ends when enemies[0] is hidden and the player is at the full count.
            // updateHealth keeps the enemy hidden from deathCountdown 4 onward.
            if (this.enemies[0].shown == 0 && this.player.deathCountdown == 50) {
                advance = true;
            }
        } else {
            if (condition == 2) {
                advance = true;

                for (int i = 0; i < this.enemies.length; ++i) {
                    if (this.enemies[i].shown == 1) {
                        advance = false;
                    }
                }

                if (this.player.deathCountdown < 50) {
                    advance = false;
                }

                return advance;
            }

            // The boss run ends when the sweep's x reaches 60 past the stage's right edge.
            if (condition == 3 && this.bossArea[0] >= this.stageRightEdge[this.stageIndex] + 60) {
                advance = true;
            }
        }

        return advance;
    }

    /**
     * Called each step once the last stage is passed. The decrement undoes advanceStage's
     * increment, so stageIndex stays on the final stage while transitionTimer climbs.
     * shouldAdvance must keep returning true for the count to continue. At 80 the level index
     * moves on, loading is set, and the stage's arrays and images are released.
     */
    public void advanceLevel() {
        ++this.transitionTimer;
        --this.stageIndex;
        if (this.transitionTimer == 80) {
            this.transitionTimer = 0;
            ++this.levelIndex;
            this.stageIndex = 0;
            this.loading = true;
            this.needsRedraw = true;
            this.groundTile = null;
            this.scratchGraphics = null;

            // Pickups are emptied, with width set to -1, before the arrays are released.
            for (int i = 0; i < this.pickups.length; ++i) {
                this.pickups[i][0] = 0;
                this.pickups[i][3] = -1;
            }

            this.rightFrames = null;
            this.leftFrames = null;
            this.enemies = null;
            this.renderQueue = null;
            this.platforms = null;
            if (this.decorations != null) {
                this.decorations = null;
            }

            this.scratchGraphics = null;
            System.gc();
            Thread.yield();
        }

    }

    /**
     * Rebuilds the movement and attack flags from scratch every step. The closing transition or a
     * type change locks every actor, and any active explosion locks them too and sets
     * specialActive.
     */
    public void updateInputPermissions() {
        this.player.canMoveLeft = true;
        this.player.canMoveRight = true;
        this.player.canMoveUp = true;
        this.player.canMoveDown = true;
        this.player.canAttack = true;

        int i;
        for (i = 0; i < this.enemies.length; ++i) {
            this.enemies[i].canMoveLeft = true;
            this.enemies[i].canMoveRight = true;
            this.enemies[i].canMoveUp = true;
            this.enemies[i].canMoveDown = true;
            this.enemies[i].canAttack = true;
        }

        this.specialActive = false;
        if (this.transitionTimer > 25 || this.powerState[4] > 0) {
            this.player.canMoveLeft = false;
            this.player.canMoveRight = false;
            this.player.canMoveUp = false;
            this.player.canMoveDown = false;
            this.player.canAttack = false;
        }

        int j;
        for (i = 0; i < this.explosions.length; ++i) {
            if (this.explosions[i][3] > 0) {
                this.player.canMoveLeft = false;
                this.player.canMoveRight = false;
                this.player.canMoveUp = false;
                this.player.canMoveDown = false;
                this.player.canAttack = false;
                this.specialActive = true;
                break;
            }
        }

        for (i = 0; i < this.enemies.length; ++i) {
            for (j = 0; j < this.explosions.length; ++j) {
                if (this.explosions[j][3] > 0) {
                    this.enemies[i].canMoveLeft = false;
                    this.enemies[i].canMoveRight = false;
                    this.enemies[i].canMoveUp = false;
                    this.enemies[i].canMoveDown = false;
                    this.enemies[i].canAttack = false;
                    // This break leaves only the explosion scan. The transition check below still
                    // runs for this enemy.
                    break;
                }
            }

            if (this.transitionTimer > 25 || this.powerState[4] > 0) {
                this.enemies[i].canMoveLeft = false;
                this.enemies[i].canMoveRight = false;
                this.enemies[i].canMoveUp = false;
                this.enemies[i].canMoveDown = false;
                this.enemies[i].canAttack = false;
            }
        }

    }

    /**
     * Runs three times per update, after each step that moves actors. It brings back in enemies
     * flagged by the exit checks and turns back bodies past an edge. It also clamps lanes, treats
     * platforms as obstacles, holds the player inside the stage and recentres the camera.
     */
    public void clampEntities() {

        int i;
        int j;
        for (i = 0; i < this.enemies.length; ++i) {
            if (this.isLanePosition(this.enemies[i].groundY)) {
                this.enemies[i].lastLane = this.enemies[i].groundY;
            }

            if (this.enemies[i].exitedLeft) {
                // A re-entering enemy is placed one sprite width outside the left edge and moved
                // one lane inward. From the first lane it goes to the second, and from the last to
                // the one before. Otherwise it moves 12 pixels either way at random. Worked:
                // lastLane 169 becomes 157 or 181. It then walks right in state 7 for 20 steps.
                this.enemies[i].positionX = this.stageLeftEdge[this.stageIndex] - this.spriteWidths[this.enemies[i].type][this.enemies[i].frame];
                if (this.enemies[i].lastLane == this.lanePositions[0]) {
                    this.enemies[i].groundY = this.lanePositions[1];
                    this.enemies[i].lastLane = this.enemies[i].groundY;
                } else if (this.enemies[i].lastLane == this.lanePositions[this.lanePositions.length - 1]) {
                    this.enemies[i].groundY = this.lanePositions[this.lanePositions.length - 2];
                    this.enemies[i].lastLane = this.enemies[i].groundY;
                } else {
                    j = Math.abs(this.random.nextInt()) % 2 == 1 ? 1 : -1;
                    this.enemies[i].groundY = this.enemies[i].lastLane + j * (this.lanePositions[1] - this.lanePositions[0]);
                    this.enemies[i].lastLane = this.enemies[i].groundY;
                }

                this.enemies[i].facing = 1;
                this.enemies[i].aiState = 7;
                this.enemies[i].setState((byte) 2);
                this.enemies[i].exitedLeft = false;
                this.enemies[i].aiTimer = 20;
            } else if (this.enemies[i].exitedRight) {
                // The mirror case places the enemy one sprite width past the right edge, walking
                // left.
                this.enemies[i].positionX = this.stageRightEdge[this.stageIndex] + this.spriteWidths[this.enemies[i].type][this.enemies[i].frame];
                if (this.enemies[i].lastLane == this.lanePositions[0]) {
                    this.enemies[i].groundY = this.lanePositions[1];
                    this.enemies[i].lastLane = this.enemies[i].groundY;
                } else if (this.enemies[i].lastLane == this.lanePositions[this.lanePositions.length - 1]) {
                    this.enemies[i].groundY = this.lanePositions[this.lanePositions.length - 2];
                    this.enemies[i].lastLane = this.enemies[i].groundY;
                } else {
                    j = Math.abs(this.random.nextInt()) % 2 == 1 ? 1 : -1;
                    this.enemies[i].groundY = this.enemies[i].lastLane + j * (this.lanePositions[1] - this.lanePositions[0]);
                    this.enemies[i].lastLane = this.enemies[i].groundY;
                }

                this.enemies[i].facing = 0;
                this.enemies[i].aiState = 7;
                this.enemies[i].setState((byte) 1);
                this.enemies[i].exitedRight = false;
                this.enemies[i].aiTimer = 20;
            } else {
                this.enemies[i].lastLane = this.enemies[i].groundY;
            }

            // A body wholly past an edge is turned inward and walks back in state 7.
            if (this.enemies[i].bodyRight <= this.stageLeftEdge[this.stageIndex]) {
                this.enemies[i].facing = 1;
                this.enemies[i].aiState = 7;
                this.enemies[i].aiTimer = 20;
            }

            if (this.enemies[i].bodyLeft >= this.stageRightEdge[this.stageIndex]) {
                this.enemies[i].facing = 0;
                this.enemies[i].aiState = 7;
                this.enemies[i].aiTimer = 20;
            }

            // An enemy pushed above the top lane is clamped only if its deathCountdown is above 0.
            // Otherwise it goes to -1000.
            if (this.enemies[i].groundY <= this.lanePositions[0]) {
                if (this.enemies[i].deathCountdown > 0) {
                    this.enemies[i].groundY = this.lanePositions[0];
                } else {
                    this.enemies[i].groundY = -1000;
                }
            }

            if (this.enemies[i].groundY >= this.lanePositions[this.lanePositions.length - 1]) {
                this.enemies[i].groundY = this.lanePositions[this.lanePositions.length - 1];
            }

            // On a platform's lane, an actor walking right (state 2) within 5 pixels of the
            // platform's left side is set back by standOffset. One walking left (state 1) within 4
            // pixels of its right side is set back to the right of it.
            for (j = 0; j < this.platforms.length; ++j) {
                if (this.platforms[j][3] == this.enemies[i].groundY && this.platforms[j][0] >= 0) {
                    if (this.platforms[j][2] - this.enemies[i].bodyRight <= 5 && this.platforms[j][2] - this.enemies[i].bodyRight >= -5 && this.enemies[i].state == 2) {
                        this.enemies[i].positionX = this.platforms[j][2] - this.standOffset[this.enemies[i].type];
                    }

                    if (this.enemies[i].bodyLeft - (this.platforms[j][2] + this.platforms[j][4]) <= 4 && this.enemies[i].bodyLeft - (this.platforms[j][2] + this.platforms[j][4]) >= -4 && this.enemies[i].state == 1) {
                        this.enemies[i].positionX = this.platforms[j][2] + this.platforms[j][4] + this.spriteWidths[this.enemies[i].type][this.enemies[i].frame] - this.leftFacingOriginX[this.enemies[i].type][this.enemies[i].frame];
                    }
                }

                // A platform overlapping in x blocks a lane change onto its lane. In state 4, a
                // bottom-lane platform holds groundY at the second-last lane. In state 3, a
                // top-lane platform holds it at the second lane.
                if (this.enemies[i].bodyLeft <= this.platforms[j][2] + this.platforms[j][4] && this.enemies[i].bodyRight >= this.platforms[j][2] && this.platforms[j][0] >= 0) {
                    if (this.platforms[j][3] == this.lanePositions[this.lanePositions.length - 1] && this.enemies[i].groundY >= this.lanePositions[this.lanePositions.length - 2] && this.enemies[i].state == 4) {
                        this.enemies[i].groundY = this.lanePositions[this.lanePositions.length - 2];
                    }

                    if (this.platforms[j][3] == this.lanePositions[0] && this.enemies[i].groundY <= this.lanePositions[1] && this.enemies[i].state == 3) {
                        this.enemies[i].groundY = this.lanePositions[1];
                    }
                }
            }
        }

        // The player is kept between the left edge and 15 pixels short of the right edge, and
        // within the outer lanes.
        if (this.player.positionX <= this.stageLeftEdge[this.stageIndex]) {
            this.player.positionX = this.stageLeftEdge[this.stageIndex];
        }

        if (this.player.positionX >= this.stageRightEdge[this.stageIndex] - 15) {
            this.player.positionX = this.stageRightEdge[this.stageIndex] - 15;
        }

        if (this.player.groundY <= this.lanePositions[0]) {
            this.player.groundY = this.lanePositions[0];
        }

        if (this.player.groundY >= this.lanePositions[this.lanePositions.length - 1]) {
            this.player.groundY = this.lanePositions[this.lanePositions.length - 1];
        }

        for (i = 0; i < this.platforms.length; ++i) {
            if (this.platforms[i][3] == this.player.groundY && this.platforms[i][0] >= 0) {
                if (this.platforms[i][2] - this.player.bodyRight <= 5 && this.platforms[i][2] - this.player.bodyRight >= -5 && this.player.state == 2) {
                    this.player.positionX = this.platforms[i][2] - this.standOffset[this.player.type];
                }

                if (this.player.bodyLeft - (this.platforms[i][2] + this.platforms[i][4]) <= 4 && this.player.bodyLeft - (this.platforms[i][2] + this.platforms[i][4]) >= -4 && this.player.state == 1) {
                    this.player.positionX = this.platforms[i][2] + this.platforms[i][4] + this.spriteWidths[this.player.type][this.player.frame] - this.leftFacingOriginX[this.player.type][this.player.frame];
                }
            }

            if (this.player.bodyLeft <= this.platforms[i][2] + this.platforms[i][4] && this.player.bodyRight >= this.platforms[i][2] && this.platforms[i][0] >= 0) {
                if (this.platforms[i][3] == this.lanePositions[this.lanePositions.length - 1] && this.player.groundY >= this.lanePositions[this.lanePositions.length - 2] && this.player.state == 4) {
                    this.player.groundY = this.lanePositions[this.lanePositions.length - 2];
                }

                if (this.platforms[i][3] == this.lanePositions[0] && this.player.groundY <= this.lanePositions[1] && this.player.state == 3) {
                    this.player.groundY = this.lanePositions[1];
                }
            }
        }

        // keep the camera on the player while not at either stage edge
        if (this.player.positionX - this.stageLeftEdge[this.stageIndex] > 82 && this.stageRightEdge[this.stageIndex] - this.player.positionX >= 86) {
            // Worked: positionX 300 gives scrollX -217, so the player draws at screen x 83. Within
            // 82 pixels of the left edge or 86 of the right, the camera holds still and the player
            // moves on screen.
            this.player.screenX = 83;
            this.scrollX = this.player.screenX - this.player.positionX;
        }

    }

    /**
     * Once hitPoints is 0 or less, deathCountdown drops by one per step,
     * and shown toggles so paint blinks the sprite. For enemies it is shown 2 steps and hidden 2
     * from 14 down to 5, then hidden from 4. At 0 the kill score is added and groundY is set to
     * -1000, which matches no lane, so no lane test reaches it again.
     */
    private void updateHealth() {

        int i;
        for (i = 0; i < this.enemies.length; ++i) {
            if (this.enemies[i].hitPoints <= 0) {
                // Action 9 is reapplied on every step of the countdown.
                this.enemies[i].applyAction((byte) 9);
                --this.enemies[i].deathCountdown;
                if (this.enemies[i].deathCountdown == 14 || this.enemies[i].deathCountdown == 10 || this.enemies[i].deathCountdown == 6) {
                    this.enemies[i].shown = 1;
                }

                if (this.enemies[i].deathCountdown == 12 || this.enemies[i].deathCountdown == 8 || this.enemies[i].deathCountdown == 4) {
                    this.enemies[i].shown = 0;
                }

                // The countdown keeps falling below 0 on later steps, and shouldAdvance counts
                // that as gone.
                if (this.enemies[i].deathCountdown == 0) {
                    this.score += this.enemies[i].killScore;
                    this.enemies[i].groundY = -1000;
                }
            }
        }

        // On level 0 the player's hit points are refilled every step to the maximum of the current
        // settled type.
        if (this.levelIndex == 0) {
            this.player.hitPoints = this.maxEnergy[this.powerState[0]];
        }

        // shown is cleared at the start of each dying step and set only when the count becomes 48,
        // 44 or 40, so the sprite shows on those three steps alone. The countdown runs only while
        // lives remain.
        if (this.player.hitPoints <= 0) {
            this.player.shown = 0;
            if (this.livesLeft > 0) {
                if (this.player.deathCountdown > 0) {
                    --this.player.deathCountdown;
                    if (this.player.deathCountdown == 48 || this.player.deathCountdown == 44 || this.player.deathCountdown == 40) {
                        this.player.shown = 1;
                    }

                    if (this.player.deathCountdown == 46 || this.player.deathCountdown == 42 || this.player.deathCountdown == 38) {
                        this.player.shown = 0;
                    }
                }

                // At 0 the player is reset to type 0 and a life is spent. Enemies right of the
                // player's screen x move 30 pixels right, and those left of it move 30 left.
                if (this.player.deathCountdown == 0) {
                    this.player.setLevel(0);

                    for (i = 0; i < this.enemies.length; ++i) {
                        if (this.enemies[i].positionX + this.scrollX > this.player.screenX) {
                            this.enemies[i].positionX += 30;
                        } else if (this.enemies[i].positionX + this.scrollX < this.player.screenX) {
                            this.enemies[i].positionX -= 30;
                        }
                    }

                    --this.livesLeft;
                }
            }

            // gameOver is set once no lives remain, as soon as hit points are at or below 0.
            if (this.livesLeft == 0) {
                this.gameOver = true;
                System.gc();
            }
        }

    }

    /**
     * Builds a stage: platforms and pickups, cleared explosions, and any type change undone. The
     * player is then placed, sprite strips are loaded, enemies are created from the spawn tables,
     * and the first snapshot is taken. needsRedraw is cleared last, so paint sees the scene only
     * once it exists.
     */
    private void initStage() {

        this.loadPlatformData();
        int i;
        for (i = 0; i < this.explosions.length; ++i) {
            this.explosions[i][0] = 0;
            this.explosions[i][1] = 0;
            this.explosions[i][2] = 0;
            this.explosions[i][3] = 0;
        }

        if (this.powerState[0] != 0) {
            this.player.setLevel(0);
            this.powerState[0] = 0;
            this.powerState[1] = 0;
            this.powerState[2] = 0;
            this.powerState[3] = 0;
            this.powerState[4] = 0;
        }

        // The player starts 15 pixels inside the left edge, facing right, on the third lane.
        this.player.positionX = this.stageLeftEdge[this.stageIndex] + 15;
        // Level 3 stage 0 is the boss run. The player is hidden off the stage, powerState is set
        // to 100, and the sweep starts at x 10 on the third lane (169), 64 wide and 18 tall.
        if (this.levelIndex == 3 && this.stageIndex == 0) {
            this.player.shown = 0;
            this.player.positionX = -100;
            this.player.groundY = this.lanePositions[2];
            this.player.drawY = -100;
            this.powerState[0] = 100;
            this.powerState[1] = 100;
            this.powerState[4] = 0;
            this.bossArea = new int[4];
            this.bossArea[0] = 10;
            this.bossArea[1] = this.player.groundY;
            this.bossArea[2] = 64;
            this.bossArea[3] = 18;
        } else {
            this.player.shown = 1;
            this.powerState[0] = 0;
            this.powerState[1] = 0;
            this.powerState[4] = 0;
            this.player.groundY = this.lanePositions[2];
            this.player.drawY = this.lanePositions[2];
        }

        this.player.facing = 1;
        // scrollX starts at minus the left edge, which puts the left edge at screen x 0.
        this.scrollX = -this.stageLeftEdge[this.stageIndex];
        // With bonusStageMode 1 past stage 2, or mode 2 past stage 0, stageIndex is stepped back.
        // Each later advance then lands on the same index and reuses its spawn data, while the
        // platforms were built for the index before the step back.
        if (this.bonusStageMode == 1 && this.stageIndex > 2 || this.bonusStageMode == 2 && this.stageIndex > 0) {
            --this.stageIndex;
        }

        this.rightFrames = new Image[7];
        this.leftFrames = new Image[7];
        this.loadEnemyFrames(0);

        for (i = 0; i < this.extraSpriteIds.length; ++i) {
            this.loadEnemyFrames(this.extraSpriteIds[i]);
        }

        System.gc();
        this.enemies = new Enemy[this.enemySpawnTypes[this.stageIndex].length];
        // One extra row holds the player.
        this.renderQueue = new int[this.enemies.length + 1][11];

        for (i = 0; i < this.enemies.length; ++i) {
            this.enemies[i] = new Enemy();
        }

        for (i = 0; i < this.enemies.length; ++i) {
            this.enemies[i].setLevel(this.enemySpawnTypes[this.stageIndex][i]);
            this.enemies[i].positionX = this.enemyStartOffsets[this.stageIndex][i] + this.stageLeftEdge[this.stageIndex];
            // Each enemy starts at its stage offset from the left edge, on a random lane.
            this.enemies[i].groundY = this.lanePositions[Math.abs(this.random.nextInt()) % this.lanePositions.length];
        }

        this.fillRenderQueue();
        this.mainFrame = 0;
        this.needsRedraw = false;
    }

    public void tick() {
        ++this.tickCount;
        this.updateTypeChange();
        if (this.levelIndex == 0) {
            // Hints appear only on level 0, where the panel begins sliding in with hint 0 at step
            // 45. On other levels the slide distance is kept at 0.
            if (this.tickCount == 45) {
                this.hintPhase = 1;
                this.hintIndex = 0;
            }
        } else {
            this.hintSlideDistance = 0;
        }

        if (this.hintPhase == 1 && this.hintSlideDistance < 20) {
            ++this.hintSlideDistance;
        }

        if (this.hintPhase == 2 && this.hintSlideDistance > 0) {
            --this.hintSlideDistance;
        }

        // The boss run starts once the intro has finished. The sweep moves 10 pixels per step with
        // the player pinned to its lane, and the camera follows while the sweep is in the middle
        // stretch. Worked: with stageLeftEdge[0] at 0, scrolling starts when bossArea[0] reaches
        // 63.
        if (this.powerState[0] == 100 && this.introTimer == 0) {
            this.player.groundY = this.bossArea[1];
            this.bossArea[0] += 10;
            if (this.bossArea[0] >= this.stageLeftEdge[0] + (this.screenWidth >> 1) - 25 && this.bossArea[0] <= this.stageRightEdge[0] - (this.screenWidth >> 1) + 5) {
                this.scrollX -= 10;
            }
        }

        int i;
        // During a type change or an explosion, every actor is held at action 0.
        if (this.powerState[4] > 0 || this.specialActive) {
            this.player.applyAction((byte) 0);

            for (i = 0; i < this.enemies.length; ++i) {
                this.enemies[i].applyAction((byte) 0);
            }
        }

        for (i = 0; i < 5; ++i) {
            if (this.projectiles[i][0] > 0) {
                // Projectiles move 15 pixels per tick, left for direction 0 and right for 1. This
                // matches the 15-pixel windows in resolveCollisions, so a projectile cannot pass a
                // target between ticks. A projectile is removed once 40 pixels past either screen
                // edge.
                if (this.projectiles[i][5] == 0) {
                    this.projectiles[i][2] -= 15;
                } else if (this.projectiles[i][5] == 1) {
                    this.projectiles[i][2] += 15;
                }

                if (this.projectiles[i][2] + this.scrollX > this.screenWidth + 40 || this.projectiles[i][2] + this.scrollX < -40) {
                    this.projectiles[i][0] = 0;
                }
            }
        }

        for (i = 0; i < this.enemies.length; ++i) {
            // hitTimer and flashTimer are counters set on a hit. paint shows the enemy bar and the
            // hit flash while they are positive.
            if (this.enemies[i].hitTimer > 0) {
                --this.enemies[i].hitTimer;
            }

            if (this.enemies[i].flashTimer > 0) {
                --this.enemies[i].flashTimer;
            }
        }

        if (this.player.hitTimer > 0) {
            --this.player.hitTimer;
        }

        if (this.player.flashTimer > 0) {
            --this.player.flashTimer;
        }

        // Pickups expire after the 200 steps set when a platform breaks.
        for (i = 0; i < this.pickups.length; ++i) {
            if (this.pickups[i][0] > 0) {
                this.pickups[i][4]--;
                if (this.pickups[i][4] <= 0) {
                    this.pickups[i][0] = 0;
                }
            }
        }

        // y rises 6 per step until it reaches the stopping y. From then on, on even steps, the
        // stopping y takes the stage value and the stage drops by one. Each stage therefore lasts
        // two steps, until the row goes idle at 0.
        for (i = 0; i < this.explosions.length; ++i) {
            if (this.explosions[i][1] < this.explosions[i][2]) {
                this.explosions[i][1] += 6;
            }

            if (this.explosions[i][1] >= this.explosions[i][2] && this.explosions[i][3] > 0 && this.tickCount % 2 == 0) {
                this.explosions[i][2] = this.explosions[i][3];
                this.explosions[i][3]--;
            }
        }

        // Worked: at difficultyLevel 1, a score above 24000 raises the level to 2 and adds a life.
        // The next life needs a score above 48000.
        if (this.score > 24000 * this.difficultyLevel) {
            ++this.difficultyLevel;
            ++this.livesLeft;
        }

        // split the score into digits, blanking leading zeros
        for (i = 6; i >= 0; --i) {
            if (i == 6) {
                this.scoreDivisor = 1000000;
                this.scoreDigitsStarted = false;
            }

            // Worked: score 1200 leaves slots 6 to 4 at -1 and fills slots 3 to 0 with 1, 2, 0, 0,
            // drawn at x 21 to 33. A score of 0 blanks every slot, then slot 0 is forced back to 0
            // so a single 0 shows.
            this.scoreDigits[i] = this.score / this.scoreDivisor % 10;
            if (this.scoreDigits[i] > 0) {
                this.scoreDigitsStarted = true;
            }

            if (!this.scoreDigitsStarted && this.scoreDigits[i] == 0) {
                this.scoreDigits[i] = -1;
            }

            if (!this.scoreDigitsStarted && i == 0 && this.scoreDigits[0] == -1) {
                this.scoreDigits[0] = 0;
            }

            this.scoreDivisor /= 10;
        }

    }

    /**
     * Takes the level's names, time limit, stage count, stage edges, advance conditions and bonus
     * mode from a fresh LevelData, then drops the object.
     */
    private void loadLevelData() {
        this.levelData = new LevelData();
        this.messageLine1 = this.levelData.stageNames[this.levelIndex];
        this.messageLine2 = this.levelData.stageTitles[this.levelIndex];
        this.messageLine3 = this.levelData.stageSubtitles[this.levelIndex];
        this.timeLimit = this.levelData.timeLimits[this.levelIndex];
        this.finalStage = this.levelData.rowCounts[this.levelIndex];
        this.stageRightEdge = this.levelData.rowLimits[this.levelIndex];
        this.stageLeftEdge = this.levelData.rowOffsets[this.levelIndex];
        this.rowSteps = this.levelData.rowSteps[this.levelIndex];
        this.bonusStageMode = this.levelData.bonusModes[this.levelIndex];
        this.levelData = null;
        System.gc();
    }

    /**
     * Builds one platform row per shape and an empty pickup table of the same size. Lanes are
     * random: any lane in the boss run, otherwise the top or bottom lane. Width comes from
     * platformRects, and each platform takes 2 hits. Also takes the stage's extra sprite types and
     * the level's spawn tables.
     */
    private void loadPlatformData() {
        this.levelData = new LevelData();
        this.platforms = new int[this.levelData.shapes[this.levelIndex][this.stageIndex].length][6];
        this.pickups = new int[this.platforms.length][5];

        for (int i = 0; i < this.platforms.length; ++i) {
            this.platforms[i][0] = this.levelData.shapes[this.levelIndex][this.stageIndex][i];
            this.platforms[i][1] = this.levelData.shapeSlots[this.levelIndex][this.stageIndex][i];
            this.platforms[i][2] = this.levelData.shapeOffsets[this.levelIndex][this.stageIndex][i] + this.stageLeftEdge[this.stageIndex];
            if (this.levelIndex == 3 && this.stageIndex == 0) {
                this.platforms[i][3] = this.lanePositions[Math.abs(this.random.nextInt()) % this.lanePositions.length];
            } else {
                int side = Math.abs(this.random.nextInt()) % 2;
                this.platforms[i][3] = side == 0 ? this.lanePositions[0] : this.lanePositions[this.lanePositions.length - 1];
            }

            this.platforms[i][4] = this.platformRects[this.platforms[i][0]][2];
            this.platforms[i][5] = 2;
        }

        this.extraSpriteIds = this.levelData.loadedTypes[this.levelIndex][this.stageIndex];
        this.enemySpawnTypes = this.levelData.spawnTypes[this.levelIndex];
        this.enemyStartOffsets = this.levelData.spawnPositions[this.levelIndex];
        this.levelData = null;
        System.gc();
    }

    /**
     * Snapshot columns: 0 type, 1 frame, 2 facing, 3 x, 4 centre, 5 drawn y, 6 lane, 7 hitTimer, 8
     * shown, 9 flashKind, 10 flashTimer. The queue is refilled before each sort because sorting
     * reorders the rows.
     */
    public void fillRenderQueue() {
        for (int i = 0; i < this.enemies.length; ++i) {
            this.renderQueue[i][0] = this.enemies[i].type;
            this.renderQueue[i][2] = this.enemies[i].facing;
            this.renderQueue[i][1] = this.enemies[i].frame;
            this.renderQueue[i][3] = this.enemies[i].positionX;
            this.renderQueue[i][4] = this.enemies[i].bodyCentre;
            this.renderQueue[i][5] = this.enemies[i].drawY;
            this.renderQueue[i][6] = this.enemies[i].groundY;
            this.renderQueue[i][8] = this.enemies[i].shown;
            this.renderQueue[i][7] = this.enemies[i].hitTimer;
            this.renderQueue[i][9] = this.enemies[i].flashKind;
            this.renderQueue[i][10] = this.enemies[i].flashTimer;
        }

        int last = this.enemies.length;
        this.renderQueue[last][0] = this.player.type;
        this.renderQueue[last][2] = this.player.facing;
        this.renderQueue[last][1] = this.player.frame;
        this.renderQueue[last][3] = this.player.positionX;
        this.renderQueue[last][4] = this.player.bodyCentre;
        this.renderQueue[last][5] = this.player.drawY;
        this.renderQueue[last][6] = this.player.groundY;
        this.renderQueue[last][8] = this.player.shown;
        this.renderQueue[last][7] = this.player.hitTimer;
        this.renderQueue[last][9] = this.player.flashKind;
        this.renderQueue[last][10] = this.player.flashTimer;
    }

    /**
     * For each actor, bodyLeft and bodyRight are the ends of its current frame's body and
     * bodyCentre its middle. The AI, clamping and collisions compare these rather than
     * positionX.
     */
    private void updateBounds() {
        for (int i = 0; i < this.enemies.length; ++i) {
            this.enemies[i].bodyLeft = this.enemies[i].positionX;
            this.enemies[i].bodyRight = this.enemies[i].positionX + (this.leftFacingOriginX[this.enemies[i].type][this.enemies[i].frame] - this.rightFacingOriginX[this.enemies[i].type][this.enemies[i].frame]);
            // Shift binds looser than minus, so this is bodyLeft + (bodyRight - bodyLeft) / 2,
            // rounded down. Worked: positionX 100, leftFacingOriginX 20 and rightFacingOriginX 9
            // give bodyRight 111 and bodyCentre 105.
            this.enemies[i].bodyCentre = this.enemies[i].bodyLeft + (this.enemies[i].bodyRight - this.enemies[i].bodyLeft >> 1);
            // Lane snapping is skipped in states 3 and 4, where the actor is between lanes.
            // Worked: a groundY of 159 snaps to 157.
            if (this.enemies[i].state != 3 && this.enemies[i].state != 4) {
                // snap to a lane when close enough
                for (int lane = 0; lane < this.lanePositions.length; ++lane) {
                    if (this.enemies[i].groundY - this.lanePositions[lane] <= 3 && this.enemies[i].groundY - this.lanePositions[lane] >= -3) {
                        this.enemies[i].groundY = this.lanePositions[lane];
                    }
                }
            }
        }

        this.player.bodyLeft = this.player.positionX;
        this.player.bodyRight = this.player.positionX + (this.leftFacingOriginX[this.player.type][this.player.frame] - this.rightFacingOriginX[this.player.type][this.player.frame]);
        this.player.bodyCentre = this.player.bodyLeft + (this.player.bodyRight - this.player.bodyLeft >> 1);
        if (this.player.state != 3 && this.player.state != 4) {
            for (int lane = 0; lane < this.lanePositions.length; ++lane) {
                if (this.player.groundY - this.lanePositions[lane] <= 3 && this.player.groundY - this.lanePositions[lane] >= -3) {
                    this.player.groundY = this.lanePositions[lane];
                }
            }
        }
    }

    /**
     * Within a level, a passed stage sets needsRedraw, empties pickups and releases the stage's
     * arrays, which initStage rebuilds on the next update. Past the last stage in bonus mode 0,
     * advanceLevel runs each step instead. victory is set when level 4 is reached with the
     * transition finished.
     */
    private void advanceStage() {
        if (this.shouldAdvance(this.rowSteps[this.stageIndex])) {
            ++this.stageIndex;
            if (this.stageIndex != this.finalStage || this.bonusStageMode != 0) {
                this.needsRedraw = true;

                for (int i = 0; i < this.pickups.length; ++i) {
                    this.pickups[i][0] = 0;
                    this.pickups[i][3] = -1;
                }

                if (this.levelIndex == 3 && this.stageIndex == 1) {
                    this.shieldImage = null;
                }

                this.rightFrames = null;
                this.leftFrames = null;
                this.enemies = null;
                this.renderQueue = null;
                this.platforms = null;
                this.pickups = null;
                System.gc();
            } else {
                this.advanceLevel();
                if (this.levelIndex < 4 && this.transitionTimer == 0) {
                    this.loading = true;
                    this.needsRedraw = true;
                } else if (this.levelIndex == 4 && this.transitionTimer == 0) {
                    this.victory = true;
                }
            }
        }

    }

    /**
     * Runs once per step from tick. Count 20 starts a change, and the target's strips are loaded
     * then if missing. The count falls every step, and at 0 or below the target becomes the
     * settled type. Types 4 and 6 are timed: powerState[2] counts their steps, and past
     * powerState[3] a change back to type 0 starts and enemy hits are suspended until count 1.
     */
    private void updateTypeChange() {
        if (this.powerState[4] == 20 && this.rightFrames[this.powerState[1]] == null) {
            this.loadEnemyFrames(this.powerState[1]);
        }

        --this.powerState[4];
        // At count 1 the player takes the target type and its deathCountdown returns to 50.
        if (this.powerState[4] == 1) {
            this.player.setLevel(this.powerState[1]);
            this.player.deathCountdown = 50;
            this.attackAllowed = true;
        }

        if (this.powerState[4] <= 0) {
            this.powerState[0] = this.powerState[1];
            this.powerState[4] = 0;
            if (this.powerState[0] == 4 || this.powerState[0] == 6) {
                ++this.powerState[2];
                // Worked: with powerState[3] at 300, a timed type starts reverting on its 301st
                // settled step, provided the player's deathCountdown is at least 16.
                if (this.powerState[2] > this.powerState[3] && this.powerState[0] > 0 && this.player.deathCountdown >= 16) {
                    this.powerState[1] = 0;
                    this.powerState[2] = 0;
                    this.powerState[4] = 20;
                    this.attackAllowed = false;
                }
            }
        }

    }

    /**
     * A pickup on the player's lane that overlaps the body is taken. Kinds above 5 add score, and
     * kinds 3 to 5 replace the throwable with 5, 7 or 10 shots. Kinds 1 and 2 shift into the item
     * pair. Worked: the pair (2, 2) followed by kind 1 gives (2, 1).
     */
    private void collectPickups() {
        for (int i = 0; i < this.pickups.length; ++i) {
            if (this.pickups[i][0] > 0 && this.pickups[i][2] == this.player.groundY && this.pickups[i][1] <= this.player.bodyRight && this.pickups[i][1] + this.pickups[i][3] >= this.player.bodyLeft) {
                if (this.pickups[i][0] > 5) {
                    this.score += this.scorePerPickup[this.pickups[i][0] - 6];
                } else if (this.pickups[i][0] != 1 && this.pickups[i][0] != 2) {
                    if (this.pickups[i][0] == 3 || this.pickups[i][0] == 4 || this.pickups[i][0] == 5) {
                        this.playerSlots[0] = this.pickups[i][0];
                        if (this.playerSlots[0] == 3) {
                            this.playerSlots[1] = 5;
                        } else if (this.playerSlots[0] == 4) {
                            this.playerSlots[1] = 7;
                        } else if (this.playerSlots[0] == 5) {
                            this.playerSlots[1] = 10;
                        }
                    }
                } else {
                    this.playerSlots[2] = this.playerSlots[3];
                    this.playerSlots[3] = this.pickups[i][0];
                }

                this.pickups[i][0] = 0;
            }
        }

    }

    /**
     * Reads exactly sizes[id] bytes, one at a time, from the resource named /id.png, with ids 39
     * and 40 mapped to other names. It then decodes the bytes into an image. Any exception is
     * printed and null is returned. Worked: id 26 reads 6682 bytes from /26.png.
     */
    private Image loadImage(short id) {
        int[] sizes = new int[]{629, 1065, 1076, 1270, 1300, 1320, 1247, 1250, 2482, 2492, 229, 230,
                1045, 1039, 546, 1894, 1920, 614, 612, 166, 151, 201, 208, 231, 171, 634, 6682,
                241, 219, 2295, 352, 225, 179, 762, 303, 737, 1141, 156, 1569, 167, 198};
        byte[] data = new byte[sizes[id]];
        String path = "/" + id + ".png";
        if (id == 39) {
            path = "/02.png";
        }

        if (id == 40) {
            path = "/05.png";
        }

        try {
            InputStream stream = this.getClass().getResourceAsStream(path);

            // resource bytes are stored shifted up by one
            for (int i = 0; i < sizes[id]; ++i) {
                data[i] = (byte) (stream.read() - 1);
            }

            stream.close();
            Image image = Image.createImage(data, 0, sizes[id]);
            System.gc();
            Thread.yield();
            return image;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Makes a width by height image filled with ARGB 0 and draws source shifted by -x, -y, so the
     * region at x, y lands at its origin. If an exception occurs, the result may be null.
     */
    private Image cropImage(Image source, int x, int y, int width, int height) {
        Image cropped = null;

        try {
            cropped = DirectUtils.createImage(width, height, 0);
            this.scratchGraphics = cropped.getGraphics();
            this.scratchGraphics.drawImage(source, -x, -y, 4 | 16);
            this.scratchGraphics = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cropped;
    }

    /**
     * Draws the three level message lines in red, centred at y 70, 100 and 130.
     */
    private void drawMessage(Graphics g) {
        g.setColor(255, 0, 0);
        g.drawString(this.messageLine1, this.screenWidth / 2, 70, 1 | 16);
        g.drawString(this.messageLine2, this.screenWidth / 2, 100, 1 | 16);
        g.drawString(this.messageLine3, this.screenWidth / 2, 130, 1 | 16);
    }

    /**
     * Covers a square of side max(width, height), centred on the screen, with four black
     * rectangles around a central hole. On each axis the hole runs from size - edge to edge, and
     * its sides are outlined in orange. edge is held between size / 2, fully covered, and size,
     * fully open. Direction 0 grows it by 2 per frame and direction 1 shrinks it. Worked: a 176 by
     * 208 screen gives size 208 and originX -16, and intro frame 10 gives edge 108 and an 8-pixel
     * hole.
     */
    private void drawWipe(Graphics g, int width, int height, int direction, int startFrame, int frame) {
        int size = 0;
        int edge = 0;
        int originX = 0;
        int originY = 0;
        if (width >= height) {
            size = width;
            originX = 0;
            originY = -(size - height >> 1);
        } else if (width < height) {
            size = height;
            originX = -(size - width >> 1);
            originY = 0;
        }

        if (direction == 0) {
            edge = (size >> 1) + (frame - startFrame) * 2;
        } else if (direction == 1) {
            edge = size - (frame - startFrame) * 2;
        }

        if (edge > size) {
            edge = size;
        }

        if (edge < size >> 1) {
            edge = size >> 1;
        }

        // Nothing is drawn until frame passes startFrame.
        if (frame > startFrame) {
            g.setColor(0);
            g.fillRect(originX, originY, edge, size - edge);
            g.fillRect(originX + edge, originY, size - edge, edge);
            g.fillRect(originX, originY + size - edge, size - edge, edge);
            g.fillRect(originX + size - edge, originY + edge, edge, size - edge);
            g.setColor(238, 90, 48);
            g.drawLine(originX, originY + size - edge, originX + edge, originY + size - edge);
            g.drawLine(originX + edge, originY, originX + edge, originY + edge);
            g.drawLine(originX + size - edge, originY + size - edge, originX + size - edge, originY + size);
            g.drawLine(originX + size - edge, originY + edge, originX + size, originY + edge);
        }

    }

    /**
     * maxEnergy and standFrames are indexed by sprite type.
     */
    private void loadTuning() {
        EnemyStats stats = new EnemyStats();
        this.maxEnergy = stats.maxHealth;
        this.standFrames = stats.standFrames;
        System.gc();
    }

    /**
     * Returns the absolute difference, used for the 8-pixel grab distance.
     */
    public int distance(int a, int b) {
        return a >= b ? a - b : b - a;
    }

    /**
     * True only for an exact lane value, so grabs require both actors to be settled on a lane.
     */
    public boolean isLanePosition(int pos) {
        boolean found = false;

        for (int i = 0; i < this.lanePositions.length; ++i) {
            if (pos == this.lanePositions[i]) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Sets exitedLeft once the enemy's sprite is wholly left of stageLeftEdge. Its right end is
     * positionX - rightFacingOriginX + width when facing 1, and positionX + leftFacingOriginX when
     * facing 0. clampEntities acts on the flag on its next pass.
     */
    public void checkLeftExit(int index) {
        // Worked: facing 1 with positionX 10, rightFacingOriginX 9 and width 27 gives a right end
        // of 28, which is flagged when the left edge is 30.
        if (this.enemies[index].facing == 1 && this.enemies[index].positionX - this.rightFacingOriginX[this.enemies[index].type][this.enemies[index].frame] + this.spriteWidths[this.enemies[index].type][this.enemies[index].frame] < this.stageLeftEdge[this.stageIndex]) {
            this.enemies[index].exitedLeft = true;
        } else if (this.enemies[index].facing == 0 && this.enemies[index].positionX + this.leftFacingOriginX[this.enemies[index].type][this.enemies[index].frame] < this.stageLeftEdge[this.stageIndex]) {
            this.enemies[index].exitedLeft = true;
        }

    }

    /**
     * Sets exitedRight once the sprite's left end is past stageRightEdge. The left end is positionX
     * - rightFacingOriginX when facing 1, and positionX + leftFacingOriginX - width when facing 0.
     */
    public void checkRightExit(int index) {
        if (this.enemies[index].facing == 1 && this.enemies[index].positionX - this.rightFacingOriginX[this.enemies[index].type][this.enemies[index].frame] > this.stageRightEdge[this.stageIndex]) {
            this.enemies[index].exitedRight = true;
        } else if (this.enemies[index].facing == 0 && this.enemies[index].positionX + this.leftFacingOriginX[this.enemies[index].type][this.enemies[index].frame] - this.spriteWidths[this.enemies[index].type][this.enemies[index].frame] > this.stageRightEdge[this.stageIndex]) {
            this.enemies[index].exitedRight = true;
        }

    }
}
