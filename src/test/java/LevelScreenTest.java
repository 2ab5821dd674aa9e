/*
 * Plays mini-game 5, where the player runs left or right under carriers and two catchers catch
 * what falls; the tests check steering, catching and pickup counts, a round ended by a broken
 * object or a bomb, the continue paid from the bank, level timing and the story goal. drop reaches
 * the private spawnEnemy by reflection, so a test can place an object of a chosen type at a chosen
 * point. Before the call, drop reads the slot the object will land in from enemyActive. Save
 * handling is shared with GameScreen2Test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Mini-game 5 (LevelScreen): the runner whose catchers catch what the carriers drop.
 */
public class LevelScreenTest {

    @Before
    public void setUp() throws Exception {
        GameScreen2Test.keepSave();
        GameScreen2Test.setBank(0);
    }

    @After
    public void tearDown() {
        GameScreen2Test.restoreSave();
    }

    /** Puts a falling object of the given type at (x, y) through the game's own spawn. */
    static int drop(LevelScreen g, int x, int y, int type) throws Exception {
        // The six int parameters must match spawnEnemy's declaration, or getDeclaredMethod throws.
        Method spawn = LevelScreen.class.getDeclaredMethod("spawnEnemy", int.class, int.class, int.class, int.class,
                int.class, int.class);
        spawn.setAccessible(true);
        // Tests assume the object lands in the lowest inactive slot, found here before the spawn;
        // if every slot is active, the loop runs past the array and throws.
        int index = 0;
        while (g.enemyActive[index]) {
            index++;
        }
        // Only x, y and type vary; the last three arguments are always 0, -1 and 0.
        spawn.invoke(g, x, y, type, 0, -1, 0);
        return index;
    }

    static int catcherY() {
        // Objects are dropped 10 px above the ground, where the catchers catch them on the next
        // frame.
        return LevelScreen.groundY - 10;
    }

    @Test
    public void challengeRoundEndsInTheResults() {
        LevelScreen g = (LevelScreen) GameScreen2Test.loadAndStart(5, 1);
        assertEquals(1, g.level);
        boolean ended = false;
        // Up to 3000 frames for a broken object or a bomb to end the round and open the results.
        for (int i = 0; i < 3000 && g.overlay == null; i++) {
            Emulator.frames(1);
            ended |= g.state == 1008;
        }
        assertTrue("a broken object or a bomb ended the round", ended);
        assertEquals(1002, g.state);
        assertTrue(g.overlay instanceof VibrationFlags);
        assertEquals(1, g.attemptCount);
    }

    @Test
    public void directionKeysSteerAndTheCatchersCatch() throws Exception {
        LevelScreen g = (LevelScreen) Emulator.play(5, 1);
        CheatScreen.invincible = true;
        // Each row holds a key, the runMode expected and the facing expected: LEFT and '4' give
        // runMode 2 and facing 1, RIGHT and '6' give runMode 1 and facing 16.
        int[][] keys = {{-3, 2, 1}, {-4, 1, 16}, {52, 2, 1}, {54, 1, 16}};
        for (int k = 0; k < keys.length; k++) {
            Emulator.press(keys[k][0]);
            // Four frames let the turn settle; the next two measure the direction of motion.
            Emulator.frames(4);
            int x = g.playerPosX;
            Emulator.frames(2);
            assertEquals(keys[k][1], g.runMode);
            assertEquals(keys[k][2], g.player.facing);
            assertTrue("key " + keys[k][0] + " runs the right way", keys[k][1] == 1 ? g.playerPosX > x : g.playerPosX < x);
        }
        Emulator.press(-5);
        // The last key was '6' (runMode 1), so fire switches to runMode 2.
        assertEquals("fire turns around", 2, g.runMode);

        int coins = GameCanvas.coins;
        int i = drop(g, g.catcherX, catcherY(), 25);
        Emulator.frames(1);
        assertFalse("caught", g.enemyActive[i]);
        assertTrue(GameCanvas.coins > coins);
        assertTrue("10 points a catch up to level 5", g.score >= 10 && g.score % 10 == 0);
        // On level 1 the second catcher catches too.
        i = drop(g, g.secondCatcherX, catcherY(), 34);
        Emulator.frames(1);
        assertFalse("the second catcher catches on level 1", g.enemyActive[i]);
        coins = GameCanvas.coins;
        i = drop(g, g.catcherX, catcherY(), 1000);
        Emulator.frames(1);
        assertTrue("a pickup counts", GameCanvas.coins > coins);

        // setLevel goes to the ready screen, so -5 starts play again.
        g.setLevel(3);
        Emulator.press(-5);
        assertEquals(1001, g.state);
        int bonuses = 0;
        // Sixty pickups at level 3, each worth 1 to 3 coins, and at least one must be worth more
        // than 1.
        for (int n = 0; n < 60; n++) {
            coins = GameCanvas.coins;
            drop(g, g.catcherX, catcherY(), 1000);
            Emulator.frames(1);
            int counted = GameCanvas.coins - coins;
            assertTrue("a pickup counts 1 to 3 (" + counted + ")", counted >= 1 && counted <= 3);
            bonuses += counted > 1 ? 1 : 0;
        }
        assertTrue("some pickups count more than 1", bonuses > 0);
        assertFalse("and show a popup", ScenesTest.list(g.effects.sceneList).isEmpty());
        // From level 3 on the second catcher no longer catches: the object stays active and not
        // done.
        i = drop(g, g.secondCatcherX, catcherY(), 43);
        Emulator.frames(1);
        assertTrue("one catcher from level 3 on", g.enemyActive[i] && g.enemyDone[i] == 0);
        i = drop(g, g.catcherX, catcherY(), 43);
        Emulator.frames(1);
        assertFalse(g.enemyActive[i]);
    }

    @Test
    public void aBrokenObjectOrABombEndsTheRoundAndA5000BankPaysAContinue() throws Exception {
        LevelScreen g = (LevelScreen) Emulator.play(5, 1);
        Emulator.frames(2);
        // Half of a 240 px field away from the catcher (catcherX 60 gives 180), just above the
        // floor; one life and no vertical speed make it break where it is placed.
        int i = drop(g, (g.catcherX + 120) % 240, g.floorY - 1, 52);
        g.enemyLives[i] = 1;
        g.enemyVelY[i] = 0;
        for (int f = 0; f < 10 && g.state == 1001; f++) {
            Emulator.frames(1);
        }
        assertEquals("a broken object ends the round", 1008, g.state);
        // A broken object sets pendingAnim 25, while a bomb sets 24.
        assertEquals(25, g.pendingAnim);
        for (int f = 0; f < 80 && g.overlay == null; f++) {
            Emulator.frames(1);
        }
        assertTrue(g.overlay instanceof VibrationFlags);

        g = (LevelScreen) Emulator.play(5, 1);
        g.setLevel(3);
        Emulator.press(-5);
        // The score is set to 70 so the test can show that the continue keeps it.
        int score = g.score = 70;
        GameScreen2Test.setBank(5000);
        // Type 6 is the bomb, dropped straight onto the catcher.
        drop(g, g.catcherX, catcherY(), 6);
        Emulator.frames(1);
        assertEquals("a bomb ends the round, the bank pays a continue", 1000, g.state);
        assertEquals(0, GameState.getScore());
        assertEquals(3, g.level);
        assertEquals(score, g.score);

        // The bank is now 0, so the second bomb ends the round.
        Emulator.press(-5);
        drop(g, g.catcherX, catcherY(), 6);
        Emulator.frames(1);
        assertEquals(1008, g.state);
        assertEquals(24, g.pendingAnim);
    }

    @Test
    public void levelsAdvanceAndCarriersDropEverySixTicks() {
        LevelScreen g = (LevelScreen) Emulator.play(5, 1);
        CheatScreen.invincible = true;
        // Level 1 has progressMax 342; level 2 has 480.
        assertEquals(342, g.progressMax);
        int[] lastDrop = new int[5];
        boolean sixTicks = false;
        int frames = 0;
        // The frames left in level 1 are 343 minus the timer already counted.
        int levelEnd = 343 - g.levelTimer;
        while (g.level == 1 && frames < 400) {
            for (int s = 0; s < 5; s++) {
                // A carrier back at phase 0 starts a new run of drops, so its last drop is
                // forgotten; kind-0 carriers get 3 objects so they keep dropping.
                if (g.carrierUsed[s] && g.carrierPhase[s] == 0) {
                    lastDrop[s] = -1;
                    if (g.carrierKind[s] == 0) {
                        g.carrierCount[s] = 3;
                    }
                }
            }
            // A drop lowers a carrier's count, so the counts are copied before each frame and
            // compared after it.
            int[] count = g.carrierCount.clone();
            Emulator.frames(1);
            frames++;
            for (int s = 0; s < 5; s++) {
                if (g.carrierCount[s] < count[s]) {
                    if (lastDrop[s] >= 0) {
                        assertEquals("frames between two drops of one carrier", 6, frames - lastDrop[s]);
                        sixTicks = true;
                    }
                    lastDrop[s] = frames;
                }
            }
        }
        assertTrue(sixTicks);
        assertEquals("a level lasts its table time", levelEnd, frames);
        assertEquals(2, g.level);
        assertEquals(1001, g.state);
        assertEquals(480, g.progressMax);
    }

    @Test
    public void reachingTheStoryGoalClearsTheStage() {
        int row = GameScreen2Test.storyRow(5);
        LevelScreen g = (LevelScreen) GameScreen2Test.loadAndStart(5, 0);
        assertEquals(GameState.startLevel, g.level);
        CheatScreen.invincible = true;
        for (int i = 0; i < 3000 && g.state == 1001; i++) {
            Emulator.frames(1);
        }
        assertEquals(1009, g.state);
        assertTrue(GameCanvas.coins >= GameState.requiredItems);
        for (int i = 0; i < 50 && MainCanvas.currentScene == g; i++) {
            Emulator.frames(1);
        }
        GameScreen2Test.assertStageCleared(g, row);
    }
}
