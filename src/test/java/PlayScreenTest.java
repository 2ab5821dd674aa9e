/*
 * Drives the shaft-descent mini-game through the emulator. The run goes from the sliding swing
 * through the drop into a swinging glide, where each fire press moves the pivot and reverses the
 * turn. The helpers pick the nearest obstacle or collectable below the character and time presses
 * so the swing carries the character toward its x. The tests then check the backdrop, obstacle
 * hits, held keys, collectables, the bonus shield, paid continues, patrol bounds and the story
 * goal. GameScreen2Test keeps and restores the save around each test and empties the bank.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Mini-game 9 (PlayScreen): the swing, the drop and the zig-zag down the shaft.
 */
public class PlayScreenTest {

    @Before
    public void setUp() throws Exception {
        GameScreen2Test.keepSave();
        GameScreen2Test.setBank(0);
    }

    @After
    public void tearDown() {
        GameScreen2Test.restoreSave();
    }

    /** The nearest waiting entity below the character: a collectable (items) or an obstacle. */
    static int target(PlayScreen g, boolean items) {
        int best = -1;
        for (int i = 0; i < 60; i++) {
            // Skips slots that are inactive, not in state 0, or more than 10 px above the
            // character's screen y. An entityType of 4 or more counts as a collectable.
            if (!g.entityActive[i] || g.entityState[i] != 0 || g.entityY[i] < g.screenY - 10) {
                continue;
            }
            boolean item = g.entityType[i] >= 4;
            // Keeps the smallest y, which is the first entity met on the way down, or returns -1
            // if there is none.
            if (item == items && (best < 0 || g.entityY[i] < g.entityY[best])) {
                best = i;
            }
        }
        return best;
    }

    /**
     * One frame of a player steering toward x: a press on the lower half of the circle moves the
     * pivot two radii that way and reverses the turn, at the bottom straight down.
     */
    static void steer(PlayScreen g, int x) {
        if (g.phase == 2) {
            int dx = g.screenX - g.pivotX;
            int want = x - g.pivotX;
            // Fires only while the character hangs below the pivot. For a target within 12 px of
            // the pivot, it fires near the bottom, within 6 px of straight below. Otherwise it
            // fires once the character is more than 8 px out on the target's side: with pivot 100,
            // target 160 and character at 110, dx is 10 and want is 60, so it fires.
            if (g.screenY > g.pivotY && (Math.abs(want) < 12 ? Math.abs(dx) <= 6 : (dx > 8) == (want > 0) && Math.abs(dx) > 8)) {
                Emulator.press(-5);
                return;
            }
        }
        Emulator.frames(1);
    }

    static void steerTo(PlayScreen g, boolean items) {
        int t = target(g, items);
        // With no target, the character is steered toward x 120, the middle of the 240-px screen.
        steer(g, t < 0 ? 120 : g.entityX[t]);
    }

    static void dropAndGlide(PlayScreen g) {
        // Fire drops the character into phase 1, and exactly 15 frames later the game must be
        // gliding in phase 2.
        Emulator.press(-5);
        assertEquals("fire drops", 1, g.phase);
        Emulator.frames(15);
        assertEquals("it glides after 15 ticks", 2, g.phase);
    }

    /** The backdrop's rows reach the top of the screen however far the camera has gone down. */
    @Test
    public void backdropRowsFillTheTopAtAnyCameraOffset() {
        PlayScreen g = (PlayScreen) GameScreen2Test.loadAndStart(9, 1);
        Image image = Image.createImage(240, 300);
        // Paints the backdrop with a camera offset of 300 and looks for any 0x808080 pixel in the
        // top 42 rows.
        g.backdrop.paint(image.getGraphics(), 0, 300);
        int[] top = new int[240 * 42];
        image.getRGB(top, 0, 240, 0, 0, 240, 42);
        boolean drawn = false;
        for (int i = 0; i < top.length; i++) {
            drawn |= (top[i] & 0xffffff) == 0x808080;
        }
        assertTrue(drawn);
    }

    @Test
    public void challengeSwingSlidesTheDropStartsAndAnObstacleEndsTheRun() {
        PlayScreen g = (PlayScreen) GameScreen2Test.loadAndStart(9, 1);
        assertEquals(1, g.level);
        int x = g.swingX;
        // Ten frames must move the swing 10 px in either direction, and the character's x must
        // follow it.
        Emulator.frames(10);
        assertEquals("the swing slides 1 px a tick", 10, Math.abs(g.swingX - x));
        assertEquals(g.swingX, g.screenX);
        Emulator.press(-4);
        Emulator.press(52);
        assertEquals("4 and 6 do not drop", 0, g.phase);
        dropAndGlide(g);
        int flash = 0;
        for (int i = 0; i < 2000 && g.state == 1001; i++) {
            steerTo(g, false);
        }
        assertEquals("an obstacle ends the run", 1008, g.state);
        assertTrue("the camera followed the drop", g.offsetY < 0);
        // Reads the timer right after the run reaches 1008, before the frames to the results pass.
        flash = g.stateTimer;
        for (int i = 0; i < 200 && g.overlay == null; i++) {
            Emulator.frames(1);
        }
        assertTrue("the hit flash shows at once (stateTimer 1)", flash == 1 || flash == 2);
        assertEquals(1002, g.state);
        assertTrue(g.overlay instanceof VibrationFlags);
        assertEquals(1, g.attemptCount);
    }

    @Test
    public void pressesZigZagDownAndAHeldKeyFlipsOnce() {
        PlayScreen g = (PlayScreen) Emulator.play(9, 1);
        dropAndGlide(g);
        int presses = 0;
        for (int i = 0; i < 200 && presses < 6; i++) {
            int dx = g.screenX - g.pivotX;
            // Presses only near the bottom of the swing, below the pivot and within 6 px of it in
            // x, where a press moves the pivot straight down.
            if (g.screenY > g.pivotY && Math.abs(dx) <= 6) {
                boolean reversed = g.reversed;
                int pivotY = g.pivotY;
                int x = g.screenX;
                int y = g.screenY;
                Emulator.press(-5);
                presses++;
                assertNotEquals("each press reverses the turn", reversed, g.reversed);
                assertTrue("a press at the bottom moves the pivot down", g.pivotY >= pivotY + 30);
                assertTrue("without a jump", Math.abs(g.screenX - x) <= 12 && Math.abs(g.screenY - y) <= 12);
            } else {
                Emulator.frames(1);
            }
        }
        assertEquals(6, presses);
        CheatScreen.invincible = true;
        // Each of these keys is held for 6 frames and must leave the turn flipped. One flip on
        // every frame would give an even count and undo the flip.
        int[] held = {-4, -3, 54, 52};
        for (int k = 0; k < held.length; k++) {
            boolean reversed = g.reversed;
            Emulator.canvas.keyPressed(held[k]);
            Emulator.frames(6);
            Emulator.canvas.keyReleased(held[k]);
            Emulator.frames(1);
            assertNotEquals("holding " + held[k] + " flips once", reversed, g.reversed);
        }
    }

    @Test
    public void itemsCountABonusShieldsAndA5000BankPaysAContinue() {
        PlayScreen g = (PlayScreen) Emulator.play(9, 1);
        dropAndGlide(g);
        CheatScreen.invincible = true;
        // With invincibility on, steers at collectables until two are counted.
        for (int i = 0; i < 600 && GameCanvas.coins < 2 && g.state == 1001; i++) {
            steerTo(g, true);
        }
        assertEquals(1001, g.state);
        assertEquals("collectables count", 2, GameCanvas.coins);
        assertTrue(g.score > 0);

        for (int i = 0; i < 600 && GameCanvas.invincibleTimer == 0 && g.state == 1001; i++) {
            int bonus = target(g, true);
            if (bonus >= 0) {
                // On each step the nearest collectable is retyped to 5 before steering. Taking it
                // must start invincibleTimer without adding to coins.
                g.entityType[bonus] = 5;
            }
            steer(g, bonus < 0 ? 120 : g.entityX[bonus]);
        }
        assertEquals("the bonus is no collectable", 2, GameCanvas.coins);
        assertTrue(GameCanvas.invincibleTimer > 0);
        CheatScreen.invincible = false;
        boolean touched = false;
        // With invincibility off, steers into obstacles until the bonus timer runs down to 1. It
        // records whether any hit test touched an obstacle, and the state must stay 1001 the whole
        // time.
        while (GameCanvas.invincibleTimer > 1) {
            steerTo(g, false);
            for (int i = 0; i < 60; i++) {
                touched |= g.entityActive[i] && g.entityType[i] < 4
                        && Display.hitTest(g.screenX, g.screenY - 7, g.entityX[i], g.entityY[i], 12 + g.entityHitSize[i]);
            }
            assertEquals("obstacles do no harm while the bonus lasts", 1001, g.state);
        }
        assertTrue(touched);

        // A 5000 bank makes the next obstacle hit buy a continue. The run returns to the ready
        // screen at the level reached, with the bank and coins back to 0.
        GameScreen2Test.setBank(5000);
        int level = g.level;
        for (int i = 0; i < 2000 && g.state == 1001; i++) {
            // Reads the level before each step, so it holds the level in play at the moment of the
            // hit.
            level = g.level;
            steerTo(g, false);
        }
        assertEquals("the run restarts at the ready screen", 1000, g.state);
        assertEquals(0, GameState.getScore());
        assertEquals("at the level reached", level, g.level);
        assertEquals(0, GameCanvas.coins);
    }

    @Test
    public void horizontalPatrolsStayInsideTheShaft() {
        PlayScreen g = (PlayScreen) Emulator.play(9, 1);
        // setLevel(13) returns to the ready screen, and fire starts the run again.
        g.setLevel(13);
        Emulator.press(-5);
        boolean clamped = false;
        for (int f = 0; f < 120; f++) {
            for (int i = 0; i < 60; i++) {
                // Every shape 1 entity must keep its bounds within -19..259 and its x inside them
                // on each frame. clamped records a bound cut at 259.
                if (g.entityActive[i] && g.entityShape[i] == 1) {
                    assertTrue(g.maxBound[i] <= 259 && g.minBound[i] >= -19);
                    assertTrue(g.entityX[i] >= g.minBound[i] && g.entityX[i] <= g.maxBound[i]);
                    clamped |= g.maxBound[i] == 259;
                }
            }
            Emulator.frames(1);
        }
        assertTrue("level 13 has a patrol reaching past x 259", clamped);
    }

    @Test
    public void reachingTheStoryGoalClearsTheStage() {
        int row = GameScreen2Test.storyRow(9);
        PlayScreen g = (PlayScreen) GameScreen2Test.loadAndStart(9, 0);
        assertEquals(GameState.startLevel, g.level);
        CheatScreen.invincible = true;
        dropAndGlide(g);
        // Up to 3000 steps toward collectables, stopping once state leaves 1001. It must reach
        // 1009 with the coin count at requiredItems.
        for (int i = 0; i < 3000 && g.state == 1001; i++) {
            steerTo(g, true);
        }
        assertEquals(1009, g.state);
        assertEquals(GameState.requiredItems, GameCanvas.coins);
        // Waits for the scene to be replaced before checking that the stage is marked cleared.
        for (int i = 0; i < 60 && MainCanvas.currentScene == g; i++) {
            Emulator.frames(1);
        }
        GameScreen2Test.assertStageCleared(g, row);
    }
}
