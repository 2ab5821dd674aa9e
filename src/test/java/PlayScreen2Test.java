/*
 * Drives the planet-climbing mini-game through the emulator as a player would. It checks launches,
 * landings, height scoring, misses, ball hits, crumbling planets, level stacking, continues and
 * the story goal. The helpers read the game's sprite arrays to find the next planet up and to
 * measure how far the aim is from it. They then let frames pass until the aim lines up, press
 * fire, and step frames until the player stands again. Each test starts the game fresh through
 * GameScreen2Test, which the setup and teardown also use to keep and restore the save.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Mini-game 3 (PlayScreen2): the climber that launches from spinning planets to the next one up.
 */
public class PlayScreen2Test {

    @Before
    public void setUp() throws Exception {
        GameScreen2Test.keepSave();
        // A zero bank makes a miss end in the results overlay.
        // aContinueFromA5000BankRestartsTheLevel raises it to 5000 to get a restart instead.
        GameScreen2Test.setBank(0);
    }

    @After
    public void tearDown() {
        // Puts back the save kept in setUp, so bank and progress changes made by one test do not
        // reach the next.
        GameScreen2Test.restoreSave();
    }

    /** The nearest waiting planet above the one the player stands on. */
    static int above(PlayScreen2 g) {
        int t = g.targetIndex;
        int best = -1;
        int bestDist = Integer.MAX_VALUE;
        // Scans all 60 sprite slots. A candidate must be active, in state 0, and more than 20 px
        // higher than the current planet; screen y grows downward, so a positive dy means above.
        // The smallest squared distance wins: a planet 30 px right and 40 px up scores 900 + 1600
        // = 2500. The result is -1 when nothing qualifies.
        for (int k = 0; k < 60; k++) {
            int dy = g.spriteY[t] - g.spriteY[k];
            int dx = g.spriteX[k] - g.spriteX[t];
            if (k != t && g.spriteActive[k] && g.spriteState[k] == 0 && dy > 20 && dx * dx + dy * dy < bestDist) {
                bestDist = dx * dx + dy * dy;
                best = k;
            }
        }
        return best;
    }

    /** How far the player's aim is from pointing at planet k, in degrees. */
    static int aimOff(PlayScreen2 g, int k) {
        int t = g.targetIndex;
        // The y difference is taken as current minus target, so the angle counts with y pointing
        // up: a planet straight above gives 90 and one straight right gives 0.
        int want = (int) Math.round(Math.toDegrees(Math.atan2(g.spriteY[t] - g.spriteY[k], g.spriteX[k] - g.spriteX[t])));
        // Folds the difference into 0..180, with the +540 keeping the modulo positive. For aim 350
        // and want 10: 340 % 360 = 340, +540 = 880, % 360 = 160, -180 = -20, abs 20. For aim 10
        // and want 350 the same steps also give 20.
        return Math.abs(((g.aimAngle - want) % 360 + 540) % 360 - 180);
    }

    /** Whether the aim points at no other planet (within 45 degrees). */
    static boolean aimsIntoSpace(PlayScreen2 g) {
        // State is not checked here, so any active sprite within 45 degrees of the aim counts as a
        // planet in the way.
        for (int k = 0; k < 60; k++) {
            if (k != g.targetIndex && g.spriteActive[k] && aimOff(g, k) <= 45) {
                return false;
            }
        }
        return true;
    }

    /** Waits on the planet until the aim points at planet k (or at no planet), then fires. */
    static void launchAt(PlayScreen2 g, int k, boolean away) {
        // Stops after 400 frames or once phase leaves 0, the standing phase. The assert below then
        // fails if no launch happened.
        for (int i = 0; i < 400 && g.phase == 0; i++) {
            // Fires only once tick is past 3. With away set, it fires when no planet lies within
            // 45 degrees of the aim; otherwise it fires when the aim is within 5 degrees of planet
            // k.
            if (g.tick > 3 && (away ? aimsIntoSpace(g) : aimOff(g, k) <= 5)) {
                Emulator.press(-5);
            } else {
                Emulator.frames(1);
            }
        }
        assertEquals("fire launches", 1, g.phase);
    }

    /** Launches at the planet above and flies until the player stands again. */
    static int jump(PlayScreen2 g) {
        int next = above(g);
        launchAt(g, next, false);
        // Phase 1 is the flight. The player gets up to 60 frames to land and return to phase 0.
        for (int i = 0; i < 60 && g.phase == 1; i++) {
            Emulator.frames(1);
        }
        assertEquals("the planet above catches the player", 0, g.phase);
        // The landing must be on the planet aimed at, not on another one the flight passed.
        assertEquals(next, g.targetIndex);
        return next;
    }

    @Test
    public void challengeLaunchLandsAboveScoresTheHeightAndAMissEndsTheTry() {
        PlayScreen2 g = (PlayScreen2) GameScreen2Test.loadAndStart(3, 1);
        assertEquals(1, g.level);
        assertEquals("the player stands on planet 0", 0, g.targetIndex);
        int y = g.playerY;
        // Keys 54 and -1 are pressed first to check that they leave the player standing.
        Emulator.press(54);
        Emulator.press(-1);
        assertEquals("only fire and 5 launch", 0, g.phase);
        jump(g);
        assertTrue(g.playerY < y - 100);
        assertTrue("the height scores", g.score > 0);
        int score = g.score;
        jump(g);
        assertTrue(g.score > score);
        // State 1001 still holds after two landings, so the try goes on.
        assertEquals(1001, g.state);

        // Fires at empty space to force a miss.
        launchAt(g, above(g), true);
        boolean dying = false;
        for (int i = 0; i < 200 && g.overlay == null; i++) {
            Emulator.frames(1);
            // State 1008 is only passed through on the way to the results, so it is latched on
            // every frame rather than checked once at the end.
            dying |= g.state == 1008;
        }
        assertTrue("a miss ends the try", dying);
        assertEquals(1002, g.state);
        assertTrue(g.overlay instanceof VibrationFlags);
        assertEquals(1, g.attemptCount);
    }

    @Test
    public void thePlayerIsDrawnOnThePlanetBeforeTheLaunch() {
        PlayScreen2 g = (PlayScreen2) GameScreen2Test.loadAndStart(3, 1);
        Image image = Image.createImage(240, 300);
        Emulator.canvas.paint(image.getGraphics());
        assertEquals(0, g.phase);
        // the left edge of the body frame's outline, 24 x 32 above the feet, on the black sky
        int[] edge = new int[1];
        // Reads the single pixel 12 left and 16 up from the actor's position shifted by the camera
        // offset. A non-black value there shows the body was painted over the sky.
        image.getRGB(edge, 0, 1, g.actor.posX + g.offsetX - 12, g.actor.posY + g.offsetY - 16, 1, 1);
        assertNotEquals("the standing player is drawn", 0, edge[0] & 0xffffff);
    }

    @Test
    public void anOrbitingBallKnocksThePlayerOutOfTheFlight() {
        PlayScreen2 g = (PlayScreen2) GameScreen2Test.loadAndStart(3, 1);
        launchAt(g, above(g), false);
        // a ball waits 40 px further along the flight, on the planet just left
        int from = g.pickedSprite;
        // Sets rope slot 0 by hand as a ball on the planet just left. It sits at the launch angle,
        // 40 px beyond the planet's edge plus 8, so it lies on the flight line; speed 0 keeps it
        // there.
        g.ropeActive[0] = true;
        g.ropeSource[0] = from;
        g.ropeAngle[0] = g.aimAngle;
        g.ropeRadius[0] = g.spriteSize[from] + 8 + 40;
        g.ropeSpeed[0] = 0;
        g.ropeBase[0] = 10;
        g.ropeMode[0] = 0;
        // Within 10 frames the flight must reach the ball and switch to phase 2.
        for (int i = 0; i < 10 && g.phase == 1; i++) {
            Emulator.frames(1);
        }
        assertEquals("knocked off", 2, g.phase);
        for (int i = 0; i < 200 && g.overlay == null; i++) {
            Emulator.frames(1);
        }
        assertEquals(1002, g.state);
        assertTrue(g.overlay instanceof VibrationFlags);
    }

    @Test
    public void theNextLevelStacksAboveAndTheBarFillsWithTheClimb() {
        PlayScreen2 g = (PlayScreen2) GameScreen2Test.loadAndStart(3, 1);
        // Invincibility keeps a stray miss from ending the try during the climb.
        CheatScreen.invincible = true;
        int top = g.levelHeight;
        assertTrue("rows stack upward", top < 0);
        // levelHeight is negative, so the bar is longer than 210: a levelHeight of -600 gives a
        // progressMax of 810.
        assertEquals("the bar's length is the level's climb", 210 - top, g.progressMax);
        int lastProgress = 0;
        // Allows at most 12 jumps. lastProgress holds the progress read just before the jump that
        // moved to level 2.
        for (int i = 0; i < 12 && g.level == 1; i++) {
            lastProgress = g.progress;
            jump(g);
        }
        assertEquals(2, g.level);
        assertTrue("not every landing is a new level", lastProgress > g.progressMax / 2);
        assertTrue("the bar was not full before", lastProgress < g.progressMax);
        assertTrue("level 2 lies above level 1", g.levelHeight < top);
        assertEquals(1001, g.state);
    }

    @Test
    public void aPlanetThatScrollsOffBelowTakesItsRopes() {
        PlayScreen2 g = (PlayScreen2) GameScreen2Test.loadAndStart(3, 1);
        CheatScreen.invincible = true;
        // Ties a marked rope to planet 0, the starting planet. After the climb to level 2 that
        // rope must no longer be active with its marked base.
        g.ropeActive[0] = true;
        g.ropeSource[0] = 0;
        g.ropeBase[0] = 99; // spawned ropes have base 10
        for (int i = 0; i < 12 && g.level == 1; i++) {
            jump(g);
        }
        assertEquals(2, g.level);
        assertFalse(g.ropeActive[0] && g.ropeBase[0] == 99);
    }

    @Test
    public void aCrumblingPlanetThrowsTheWaitingPlayerOff() {
        PlayScreen2 g = (PlayScreen2) GameScreen2Test.loadAndStart(3, 1);
        g.setLevel(3);
        // setLevel returns to the ready screen, and fire starts the try again before the first
        // jump.
        Emulator.press(-5);
        jump(g);
        int t = g.targetIndex;
        // The planet landed on must have spriteHits above zero. Waiting on it for up to 1500
        // frames must turn it to state 1 and throw the player into phase 2.
        assertTrue(g.spriteHits[t] > 0);
        for (int i = 0; i < 1500 && g.phase == 0; i++) {
            Emulator.frames(1);
        }
        assertEquals("the planet crumbled", 1, g.spriteState[t]);
        assertEquals(2, g.phase);
        for (int i = 0; i < 200 && g.overlay == null; i++) {
            Emulator.frames(1);
        }
        assertTrue(g.overlay instanceof VibrationFlags);
    }

    @Test
    public void aContinueFromA5000BankRestartsTheLevel() {
        PlayScreen2 g = (PlayScreen2) GameScreen2Test.loadAndStart(3, 1);
        jump(g);
        // Raising the bank to 5000 after one landing makes the next miss buy a continue. State
        // then goes from 1001 back to the ready screen 1000, with the bank spent to 0, the player
        // on planet 0 and no overlay.
        GameScreen2Test.setBank(5000);
        launchAt(g, above(g), true);
        for (int i = 0; i < 100 && g.state == 1001; i++) {
            Emulator.frames(1);
        }
        assertEquals("the try restarts at the ready screen", 1000, g.state);
        assertEquals(0, GameState.getScore());
        assertEquals(0, g.targetIndex);
        assertEquals(null, g.overlay);
    }

    @Test
    public void withTheCheatAMissPutsThePlayerBackOnThePlanet() {
        PlayScreen2 g = (PlayScreen2) GameScreen2Test.loadAndStart(3, 1);
        int from = jump(g);
        // Invincibility is set only after the first jump, so the planet the player left is known;
        // the miss must return the player there.
        CheatScreen.invincible = true;
        launchAt(g, above(g), true);
        for (int i = 0; i < 100 && g.phase != 0; i++) {
            Emulator.frames(1);
        }
        assertEquals("back on the planet it left", from, g.targetIndex);
        assertEquals(1001, g.state);
        assertEquals("no results", null, g.overlay);
    }

    @Test
    public void reachingTheStoryGoalClearsTheStage() {
        // storyRow finds the table row for mini-game 3, and mode 0 plays that row as a story day.
        int row = GameScreen2Test.storyRow(3);
        PlayScreen2 g = (PlayScreen2) GameScreen2Test.loadAndStart(3, 0);
        assertEquals("story starts at the row's level", GameState.startLevel, g.level);
        CheatScreen.invincible = true;
        // Up to 40 jumps, stopping once state leaves 1001. It must reach 1009 with the coin count
        // at requiredItems.
        for (int i = 0; i < 40 && g.state == 1001; i++) {
            jump(g);
        }
        assertEquals(1009, g.state);
        assertEquals(GameState.requiredItems, GameCanvas.coins);
        // Waits for the scene to be replaced before checking that the stage is marked cleared.
        for (int i = 0; i < 80 && MainCanvas.currentScene == g; i++) {
            Emulator.frames(1);
        }
        GameScreen2Test.assertStageCleared(g, row);
        // the next stage loads before another test leaves it
        Emulator.frames(30);
    }
}
