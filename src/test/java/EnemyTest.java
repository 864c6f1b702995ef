/*
 * Tests Enemy's animation state machine on bare Enemy objects, without the emulator. Each test
 * builds an actor of a given type at x 100 on ground 169, puts it in a state with setState, and
 * then drives it with applyAction or advance. The checks cover remaining, state, positionX, facing
 * and the lift of drawY above groundY.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Enemy's state machine: setState, applyAction and advance. */
public class EnemyTest {

    /**
     * In these tests type 0 plays the player and types 1 and 2 play foes. The fixed groundY and
     * positionX let moves be checked as absolute numbers.
     */
    private static Enemy actor(int type) {
        Enemy actor = new Enemy();
        actor.setLevel(type);
        actor.groundY = 169;
        actor.positionX = 100;
        return actor;
    }

    @Test
    public void setStateCountsAdvancesPerTableEntryAndFrame() {
        Enemy foe = actor(1);
        foe.setState(foe.stopState);
        assertEquals(2, foe.remaining);
        foe.setState(foe.leftState);
        assertEquals(4, foe.remaining);
        foe.setState(foe.backState);
        assertEquals(8, foe.remaining);
        // Setting sequenceIndex to 3 beforehand shows that setState resets it to 0, besides
        // setting remaining to 9.
        foe.sequenceIndex = 3;
        foe.setState(foe.thrownState);
        assertEquals(9, foe.remaining);
        assertEquals(0, foe.sequenceIndex);
    }

    @Test
    public void applyActionPlaysOutCutsInOrDropsAWalk() {
        Enemy player = actor(0);
        player.setState(player.leftState);
        // A first action 5 during a left walk lets the walk play on. A second action 5 cuts in
        // with attackState.
        player.applyAction((byte) 5);
        assertEquals(player.leftState, player.state);
        player.applyAction((byte) 5);
        assertEquals(player.attackState, player.state);

        // Action 9 forces knockdownState, and a following action 7 cannot displace it.
        player.applyAction((byte) 9);
        assertEquals(player.knockdownState, player.state);
        player.applyAction((byte) 7);
        assertEquals(player.knockdownState, player.state);

        Enemy foe = actor(1);
        foe.setState(foe.backState);
        // For a type 1 foe, action 1 replaces backState with leftState. The type 0 player keeps
        // backState on the same action.
        foe.applyAction((byte) 1);
        assertEquals(foe.leftState, foe.state);
        player.setState(player.backState);
        player.applyAction((byte) 1);
        assertEquals(player.backState, player.state);

        foe.facing = 0;
        // The state value itself is passed as the action. Counting this call, nine calls pass
        // before the foe leaves thrownState, which matches remaining 9. With facing 0 the throw
        // ends at x 140, 40 to the right.
        foe.applyAction(foe.thrownState);
        int steps = 1;
        while (foe.state == foe.thrownState) {
            foe.applyAction((byte) 0);
            steps++;
        }
        assertEquals(9, steps);
        assertEquals(140, foe.positionX);
    }

    @Test
    public void walkingAndLaneChangesMoveOnlyOnNewFrames() {
        Enemy foe = actor(1);
        foe.setState(foe.leftState);
        // A left walk moves 6 pixels only on advances that start a new frame. The first advance
        // goes from 100 to 94, the second leaves 94, and the third reaches 88. It also sets facing
        // 0.
        foe.advance();
        assertEquals(94, foe.positionX);
        foe.advance();
        assertEquals(94, foe.positionX);
        foe.advance();
        assertEquals(88, foe.positionX);
        assertEquals(0, foe.facing);

        Enemy player = actor(0);
        // Four advances in backState raise groundY from 169 to 157, which is 12 pixels. rightState
        // then moves 6 right to 106 and sets facing 1.
        player.setState(player.backState);
        for (int i = 0; i < 4; i++) {
            player.advance();
        }
        assertEquals(157, player.groundY);
        player.setState(player.rightState);
        player.advance();
        assertEquals(106, player.positionX);
        assertEquals(1, player.facing);
    }

    @Test
    public void airborneStatesLiftTheDrawnPosition() {
        Enemy player = actor(0);
        // drawY minus groundY gives the lift after each advance. A jump kick peaks at -18 and is
        // back at 0 on the fifth advance.
        player.setState(player.jumpKickState);
        int[] lift = new int[5];
        for (int i = 0; i < 5; i++) {
            player.advance();
            lift[i] = player.drawY - player.groundY;
        }
        assertArrayEquals(new int[] {0, -16, -18, -16, 0}, lift);

        player.facing = 1;
        player.sequenceIndex = 0;
        // After three advances, a flying kick with facing 1 is 12 pixels up and has moved 24 to
        // the right.
        player.setState(player.flyingKickState);
        for (int i = 0; i < 3; i++) {
            player.advance();
        }
        assertEquals(-12, player.drawY - player.groundY);
        assertEquals(124, player.positionX);

        Enemy foe = actor(1);
        foe.facing = 0;
        // The thrown arc peaks at -18, is grounded from the sixth advance, and ends at x 140, as
        // in the applyAction case.
        foe.setState(foe.thrownState);
        int[] arc = new int[7];
        for (int i = 0; i < 7; i++) {
            foe.advance();
            arc[i] = foe.drawY - foe.groundY;
        }
        assertArrayEquals(new int[] {-10, -16, -18, -16, -10, 0, 0}, arc);
        assertEquals(140, foe.positionX);

        Enemy lunger = actor(2);
        // A type 2 jump kick reaches -36 within eight advances, twice the type 0 peak.
        lunger.setState(lunger.jumpKickState);
        int deepest = 0;
        for (int i = 0; i < 8; i++) {
            lunger.advance();
            deepest = Math.min(deepest, lunger.drawY - lunger.groundY);
        }
        assertEquals(-36, deepest);
    }
}
