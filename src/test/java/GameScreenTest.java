/*
 * Plays mini-game 6 by keys: the player hangs from a rope, lets go with 5 and can jump once more
 * in the air, and the tests check rope catching, a rope's hold time, the appending of levels,
 * continues and the story goal. nextRope and swing form a scripted player that reads rope pivots
 * and swing direction from the live scene on each call. setUp and tearDown reuse GameScreen2Test's
 * save handling, so each test starts with an empty bank and leaves the save as it was.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Mini-game 6 (GameScreen): the rope swing, driven frame by frame through MainCanvas with the keys
 * a player presses.
 */
public class GameScreenTest {

    /**
     * The key code of the '5' digit key is its character code.
     */
    static final int FIVE = '5';

    @Before
    public void setUp() throws Exception {
        GameScreen2Test.keepSave();
        GameScreen2Test.setBank(0);
    }

    @After
    public void tearDown() {
        GameScreen2Test.restoreSave();
    }

    /** The nearest rope ahead of the one held, or null. */
    static Enemy nextRope(GameScreen g) {
        Enemy next = null;
        for (Sprite s : ScenesTest.list(g.actors)) {
            // Ropes are the Enemy actors; the one kept is the held rope's nearest neighbour with a
            // larger baseX.
            if (s instanceof Enemy && s != g.target && s.baseX > g.target.baseX
                    && (next == null || s.baseX < next.baseX)) {
                next = (Enemy) s;
            }
        }
        return next;
    }

    /**
     * One step of a player who lets go when the next rope's end swings back toward him 95 to 125 px
     * ahead, and jumps again in the air when he drops below the height he left from.
     */
    static void swing(GameScreen g) {
        if (g.target != null) {
            Enemy next = nextRope(g);
            // Positions are scaled by 1000, so pivotX 520000 with the player at 410000 gives dx
            // 110, inside the window; with no rope ahead dx is 0.
            int dx = next == null ? 0 : (next.pivotX - g.player.baseX) / 1000;
            // With dx 0 the first test fails, so next.motion is never read while next is null.
            if (dx > 95 && dx < 125 && next.motion.turn <= 0) {
                Emulator.press(FIVE);
                return;
            }
        } else if (g.player.state == 3 && g.player.baseY > 185000) {
            Emulator.press(FIVE);
            return;
        }
        Emulator.frames(1);
    }

    @Test
    public void theKeyLetsGoAndJumpsTwiceAndAFallEndsTheTryInTheResults() {
        GameScreen g = (GameScreen) GameScreen2Test.loadAndStart(6, 1);
        assertEquals(1, g.level);
        assertNotNull("the player hangs from the first rope", g.target);
        // State 5 is hanging from a rope.
        assertEquals(5, g.player.state);
        Emulator.frames(20);
        assertEquals("the first rope holds him", 5, g.player.state);
        int y = g.player.baseY;
        Emulator.press(FIVE);
        assertNull("5 lets go", g.target);
        assertEquals(3, g.player.state);
        assertTrue("and jumps", g.player.baseY < y);
        Emulator.frames(3);
        Emulator.press(-5);
        // State 4 marks the second jump; after it, 5 has no effect.
        assertEquals("fire jumps again in the air", 4, g.player.state);
        Emulator.press(FIVE);
        assertEquals("no third jump", 4, g.player.state);
        boolean dying = false;
        // Up to 200 frames for the fall to end the try and open the results.
        for (int i = 0; i < 200 && g.overlay == null; i++) {
            Emulator.frames(1);
            dying |= g.state == 1008;
        }
        assertTrue("falling below y 295 ends the try", dying);
        assertEquals(1002, g.state);
        assertTrue(g.overlay instanceof VibrationFlags);
        assertTrue("the distance is the score", g.score > 0);
    }

    @Test
    public void ropesSwingAreCaughtAndNecklacesCount() {
        GameScreen g = (GameScreen) Emulator.play(6, 1);
        Sprite first = g.target;
        Enemy next = nextRope(g);
        // The heading is read before three frames pass, so a change shows that the rope swings.
        int pos = next.motion.heading;
        Emulator.frames(3);
        assertTrue("a rope ahead swings", pos != next.motion.heading);
        int caught = 0;
        Sprite held = first;
        // Stops after 400 steps, when play ends, or once four catches and two necklaces have both
        // happened.
        for (int i = 0; i < 400 && g.state == 1001 && (caught < 4 || GameCanvas.coins < 2); i++) {
            swing(g);
            // Any newly held target counts as one catch.
            if (g.target != null && g.target != held) {
                held = g.target;
                caught++;
                assertEquals("the player hangs from the rope's end", g.target.x, g.player.baseX);
                assertEquals(5, g.player.state);
            }
        }
        assertTrue("ropes were caught (" + caught + ")", caught >= 4);
        assertTrue("necklaces were collected (" + GameCanvas.coins + ")", GameCanvas.coins >= 2);
        assertTrue("the distance is the score", g.score > 2 * 200);
    }

    @Test
    public void aRopeShakesThePlayerOffAfterItsTime() {
        GameScreen g = (GameScreen) Emulator.play(6, 1);
        // Swings until a rope with nonzero baseX is held, so the first rope at baseX 0 is skipped.
        for (int i = 0; i < 200 && (g.target == null || g.target.baseX == 0); i++) {
            swing(g);
        }
        Enemy rope = (Enemy) g.target;
        assertEquals("a level rope", 0, rope.id);
        int frames = 0;
        // Counts frames until the rope drops him, giving up after 100.
        while (g.target == rope && frames < 100) {
            Emulator.frames(1);
            frames++;
        }
        assertNull(g.target);
        assertTrue("held about 40 frames (" + frames + ")", frames >= 35 && frames <= 42);
        assertEquals("he drops", 3, g.player.state);
    }

    @Test
    public void levelsAreAppendedAsThePlayerMovesOn() {
        GameScreen g = (GameScreen) Emulator.play(6, 1);
        CheatScreen.invincible = true;
        // Up to 1200 steps, until level 3 is reached or play ends.
        for (int i = 0; i < 1200 && g.level < 3 && g.state == 1001; i++) {
            swing(g);
        }
        assertEquals("two levels were appended", 3, g.level);
        assertEquals(1001, g.state);
        assertTrue("the world was shifted back", g.player.baseX < 1000000);
        assertTrue("and the score carries the distance", g.score >= 2 * 2000);
        // Measures the appended level, then rebuilds level 3 from scratch to compare the two
        // lengths.
        int length = g.spawnX - g.originX;
        g.setLevel(3);
        assertEquals("an appended level is as long as one started afresh", g.spawnX - g.originX, length);
    }

    @Test
    public void aContinueIsPaidFromA5000BankAndTheTryStartsAgain() {
        GameScreen g = (GameScreen) Emulator.play(6, 1);
        GameScreen2Test.setBank(5000);
        // Letting go at once drops him without a rope to catch, so the fall ends the try.
        Emulator.press(FIVE);
        for (int i = 0; i < 100 && g.state == 1001; i++) {
            Emulator.frames(1);
        }
        assertEquals("the try restarts at the ready screen", 1000, g.state);
        assertEquals(0, GameState.getScore());
        assertTrue("the distance so far is kept", g.carriedScore > 0);
        assertNull(g.overlay);
        // After the continue, the player hangs from the first rope again.
        assertNotNull("on the first rope again", g.target);
        Emulator.press(FIVE);
        assertEquals(1001, g.state);
    }

    @Test
    public void reachingTheStoryGoalClearsTheStage() {
        int row = GameScreen2Test.storyRow(6);
        GameScreen g = (GameScreen) GameScreen2Test.loadAndStart(6, 0);
        assertEquals("story starts at the row's level", GameState.startLevel, g.level);
        CheatScreen.invincible = true;
        for (int i = 0; i < 1500 && g.state == 1001; i++) {
            swing(g);
        }
        assertEquals(1009, g.state);
        assertEquals(GameState.requiredItems, GameCanvas.coins);
        for (int i = 0; i < 200 && MainCanvas.currentScene == g; i++) {
            Emulator.frames(1);
        }
        GameScreen2Test.assertStageCleared(g, row);
    }

    @Test
    public void setLevelRestartsAtThatLevel() {
        GameScreen g = (GameScreen) Emulator.play(6, 1);
        g.setLevel(7);
        assertEquals(1000, g.state);
        assertEquals(7, g.level);
        // The held rope is the first entry in the actor list.
        assertSame(g.target, ScenesTest.list(g.actors).get(0));
    }
}
