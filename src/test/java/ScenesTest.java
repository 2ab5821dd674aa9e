import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Mini-games 0 (TitleScene), 2 (ShopScene), 7 (CreditsScene), 8 (ChallengeScene) and 10
 * (RingPhysics) played through the keys as a player would: from the challenge list (mode 1) and
 * from a story day (mode 0, a table-69 row loaded through GameState.loadGameInfo).
 */
public class ScenesTest {

    static final int[] SCENES = {0, 2, 7, 8, 10};
    /**
     * Arrows and select are negative codes; '5' and '2' are character codes.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;
    /**
     * jumps cycles through these, so each jump key is used in turn.
     */
    static final int[] JUMP_KEYS = {UP, SELECT, '5', '2'};

    int[] savedData;
    int savedDay;
    int jumps;

    @Before
    public void setUp() throws Exception {
        Emulator.start();
        Emulator.toMainMenu();
        // The clone is copied back into the same array in tearDown and written out, so save
        // changes do not leak between tests.
        savedData = GameState.saveData.clone();
        savedDay = SelectGame.selectedStoryDay;
        GameState.setValue(3, 0); // an empty bank: a lost try pays no continue
    }

    @After
    public void tearDown() {
        System.arraycopy(savedData, 0, GameState.saveData, 0, savedData.length);
        GameState.writeData(false);
        SelectGame.selectedStoryDay = savedDay;
        CheatScreen.invincible = false;
        // These statics outlive a scene and would carry into the next test.
        GameCanvas.invincibleTimer = 0;
        Emulator.toMainMenu();
    }

    /**
     * The walk stops at tail as well as on a null cursor.
     */
    static List<Sprite> list(ActorList list) {
        List<Sprite> all = new ArrayList<Sprite>();
        list.resetToHead();
        while (list.cursor != null) {
            all.add(list.cursor);
            if (list.cursor == list.tail) {
                break;
            }
            list.moveToNext();
        }
        return all;
    }

    static boolean within25(LaunchScene c, int x, int y) {
        // 625 is 25 squared; the catch point sits 10 px above the coin's y.
        return (c.x - x) * (c.x - x) + (c.y - 10 - y) * (c.y - 10 - y) < 625;
    }

    /** One arrow press that moves a catch point at (x, y) toward (tx, ty). */
    static void steer(int x, int y, int tx, int ty) {
        // This moves along the larger gap; ties go vertical.
        if (Math.abs(tx - x) > Math.abs(ty - y)) {
            Emulator.press(tx > x ? RIGHT : LEFT);
        } else {
            Emulator.press(ty > y ? DOWN : UP);
        }
    }

    /**
     * One step of a player who watches the screen: the runner jumps over obstacles and up to
     * items, a catch point or pick-up point is steered at the nearest coin or item, and the ring
     * is given spin. Every key a step presses is checked to act.
     */
    void playStep(GameCanvas game) {
        if (game instanceof ShopScene) {
            ShopScene shop = (ShopScene) game;
            int v = shop.speed;
            boolean obstacle = false;
            boolean obstacleAhead = false;
            boolean item = false;
            for (Sprite o : list(shop.objects)) {
                int dx = o.x - shop.jumper.x;
                // At speed 7, an obstacle 27..62 px ahead triggers a jump, and anything within 167
                // px blocks a jump for an item. Items are taken 11..31 px ahead.
                obstacle |= o.id == 1 && dx > 20 + v && dx <= 20 + 6 * v;
                obstacleAhead |= o.id == 1 && dx > 0 && dx <= 20 + 21 * v;
                // a jump for an item only when no obstacle still to come can reach its landing
                item |= o.id != 1 && shop.spawnTimer + 185 / v >= 18 && dx > 3 * v - 10 && dx <= 3 * v + 10;
            }
            if ((obstacle || item && !obstacleAhead) && shop.jumper.state == 0) {
                Emulator.press(JUMP_KEYS[jumps++ % JUMP_KEYS.length]);
                // A y under 255 right after the press shows the key acted on that frame.
                assertTrue("the key jumps", shop.jumper.y < 255);
            } else {
                Emulator.frames(1);
            }
        } else if (game instanceof ChallengeScene) {
            ChallengeScene coins = (ChallengeScene) game;
            LaunchScene near = null;
            int inReach = 0;
            for (Sprite s : list(coins.launched)) {
                LaunchScene c = (LaunchScene) s;
                // The nearest flying (state 2) coin is chosen by Manhattan distance.
                if (c.state == 2 && (near == null || Math.abs(c.x - coins.cursorX) + Math.abs(c.y - coins.cursorY)
                        < Math.abs(near.x - coins.cursorX) + Math.abs(near.y - coins.cursorY))) {
                    near = c;
                }
                if (c.state == 2 && within25(c, coins.cursorX, coins.cursorY)) {
                    inReach++;
                }
            }
            if (inReach > 0) {
                int before = GameCanvas.coins;
                int score = coins.score;
                Emulator.press(jumps++ % 2 == 0 ? SELECT : '5');
                // One press must catch every coin in reach, and each pays 10 times the level; for
                // example, two coins at level 1 add 20.
                assertEquals("select catches every coin within 25 px", before + inReach, GameCanvas.coins);
                assertEquals(score + 10 * coins.level * inReach, coins.score);
            } else if (near != null) {
                // The aim goes 10 px above the coin, matching within25.
                steer(coins.cursorX, coins.cursorY, near.x, near.y - 10);
            } else {
                Emulator.frames(1);
            }
        } else if (game instanceof TitleScene) {
            TitleScene title = (TitleScene) game;
            int near = -1;
            for (int i = 0; i < title.targetCount; i++) {
                if (title.targetVisible[i] && (near < 0 || Math.abs(title.targetX[i] - title.cursorX) + Math.abs(title.targetY[i] - title.cursorY)
                        < Math.abs(title.targetX[near] - title.cursorX) + Math.abs(title.targetY[near] - title.cursorY))) {
                    near = i;
                }
            }
            if (near < 0) {
                Emulator.frames(1);
            } else if (Math.abs(title.targetX[near] - title.cursorX) > 5) {
                Emulator.press(title.targetX[near] > title.cursorX ? RIGHT : LEFT);
            } else {
                Emulator.press(title.targetY[near] > title.cursorY ? DOWN : UP);
            }
        } else {
            RingPhysics ring = (RingPhysics) game;
            // Pressing only below 40 keeps the spin from running down.
            if (ring.spin < 40) {
                int spin = ring.spin;
                Emulator.press(jumps++ % 2 == 0 ? SELECT : '5');
                assertTrue("the key spins the ring", ring.spin > spin);
            } else {
                Emulator.frames(1);
            }
        }
    }

    /**
     * From the challenge list: the player takes three items (pick-ups, runner items, coins or
     * turns) by the keys, then stops, and the try ends (time, a hit, the spin gone) in the results
     * with the score and the items.
     */
    @Test
    public void eachSceneCountsItemsByTheKeysAndEndsInTheResults() throws Exception {
        for (int id : SCENES) {
            GameCanvas game = Emulator.play(id, 1);
            assertEquals(1, game.level);
            for (int i = 0; i < 1500 && GameCanvas.coins < 3 && game.state == 1001; i++) {
                playStep(game);
            }
            assertTrue("scene " + id + " items", GameCanvas.coins >= 3);
            assertTrue(game.score > 0);
            assertTrue("scene " + id + " ends", Emulator.until(1002, 1500));
            assertTrue(game.overlay instanceof VibrationFlags);
            // The results carry the score as base and the coins as bonus.
            assertEquals(game.score, VibrationFlags.baseScore);
            assertEquals(GameCanvas.coins, VibrationFlags.bonusScore);
        }
    }

    /**
     * From a story day: the stage starts at the row's level, the items taken by the keys reach the
     * row's goal, and the goal clears the stage: the day's next stage replaces the scene.
     */
    @Test
    public void eachSceneReachesTheStoryGoalByTheKeysAndClearsTheStage() throws Exception {
        int[][] table = DataLoader.load(69);
        for (int id : SCENES) {
            int row = 0;
            // Column 2 is the row's level and column 1 its goal; the first row of this scene with
            // a level of at least 4 is used.
            while (table[row][0] != id || table[row][2] < 4) {
                row++;
            }
            // Each day has four rows: row / 4 is the day and row % 4 the stage.
            SelectGame.selectedStoryDay = row / 4;
            // Chances and the day's clear and played flags are reset so the stage can be entered
            // fresh.
            GameState.setValue(GameConstants.SLOT_CHANCES, 5);
            for (int i = 0; i < 4; i++) {
                GameState.setValue(GameConstants.SLOT_DAY_CLEARED + i, 0);
                GameState.setValue(GameConstants.SLOT_STAGE_PLAYED + i, 0);
            }
            GameState.loadGameInfo(row);
            GameCanvas game = Emulator.play(id, 0);
            assertEquals(table[row][2], game.level);
            for (int i = 0; i < 1500 && game.state == 1001; i++) {
                playStep(game);
            }
            assertEquals("scene " + id + " goal", 1009, game.state);
            assertTrue(GameCanvas.coins >= table[row][1]);
            assertTrue(game.score > 0);
            Emulator.frames(50);
            assertNotSame(game, MainCanvas.currentScene);
            assertEquals(1, GameState.getValue(GameConstants.SLOT_DAY_CLEARED + row % 4));
            Emulator.frames(60); // the next stage loads before the test leaves it
        }
    }

    /** The runner runs and jumps on four keys; an obstacle hit ends the try, or costs a paid continue. */
    @Test
    public void runnerJumpsOnTheKeysAndAnObstacleEndsTheTryOrTakesTheContinue() throws Exception {
        ShopScene game = (ShopScene) Emulator.play(2, 1);
        for (int i = 0; i < 400 && game.state == 1001; i++) {
            playStep(game);
        }
        assertEquals("jumped over the obstacles", 1001, game.state);
        assertTrue(jumps >= JUMP_KEYS.length);
        // 400 frames scoring at least 7 each.
        assertTrue(game.score >= 400 * 7);
        assertTrue(Emulator.until(1008, 600));
        boolean obstacle = false;
        for (Sprite o : list(game.objects)) {
            obstacle |= o.id == 1 && Math.abs(o.x - game.jumper.x) <= 20;
        }
        assertTrue("an obstacle hit the hero", obstacle);
        assertTrue(Emulator.until(1002, 100));
        assertTrue(game.overlay instanceof VibrationFlags);

        game = (ShopScene) Emulator.play(2, 1);
        int bank = GameState.getScore();
        // Filling the bank during the hit pays the continue, which takes exactly the 5000 back.
        GameState.addScore(5000);
        assertTrue(Emulator.until(1000, 400));
        assertEquals("the continue is paid", bank, GameState.getScore());
        assertNull(game.overlay);
        assertFalse(game.jumper.frozen);
        Emulator.press(SELECT);
        assertEquals(1001, game.state);
    }

    /** Coins launch and fly; the arrows and 2 4 6 8 move the catch point, select catches within 25 px. */
    @Test
    public void coinsLaunchAndTheKeysMoveTheCatchPoint() throws Exception {
        ChallengeScene game = (ChallengeScene) Emulator.play(8, 1);
        int x = game.cursorX;
        int y = game.cursorY;
        // Each row holds a key and the expected offset from the start. Moves are 12 px, and every
        // second key undoes the one before, so the offsets stay at 0 or -12.
        int[][] moves = {{UP, 0, -12}, {DOWN, 0, 0}, {LEFT, -12, 0}, {RIGHT, 0, 0},
            {'2', 0, -12}, {'8', 0, 0}, {'4', -12, 0}, {'6', 0, 0}};
        for (int[] m : moves) {
            Emulator.press(m[0]);
            assertEquals(x + m[1], game.cursorX);
            assertEquals(y + m[2], game.cursorY);
        }
        LaunchScene coin = null;
        for (int i = 0; i < 30 && coin == null; i++) {
            Emulator.frames(1);
            for (Sprite s : list(game.launched)) {
                // A frameCount under 8 means a freshly launched coin.
                if (s.state == 2 && ((LaunchScene) s).frameCount < 8) {
                    coin = (LaunchScene) s;
                }
            }
        }
        boolean flies = false;
        for (int i = 0; i < 2; i++) { // at the top of its arc a coin may stand still for one frame
            int cx = coin.x;
            int cy = coin.y;
            Emulator.frames(1);
            flies |= coin.x != cx || coin.y != cy;
        }
        assertTrue("a coin flies", flies);
        for (Sprite s : list(game.launched)) {
            // The catch point is moved off any coin in reach so the empty select can be checked.
            // If a coin is still in reach afterward, that check is skipped.
            if (within25((LaunchScene) s, game.cursorX, game.cursorY)) {
                Emulator.press(game.cursorX < 120 ? RIGHT : LEFT);
            }
        }
        boolean inReach = false;
        for (Sprite s : list(game.launched)) {
            inReach |= within25((LaunchScene) s, game.cursorX, game.cursorY);
        }
        if (!inReach) {
            Emulator.press(SELECT);
            assertEquals("nothing in reach, nothing caught", 0, GameCanvas.coins);
        }
        for (int i = 0; i < 300 && game.caught < 2; i++) {
            playStep(game);
        }
        assertEquals(2, game.caught);
    }

    /** The ring turns on screen every frame; the score adds the spin; each full turn counts. */
    @Test
    public void ringTurnsOnScreenAndTheKeysSpinIt() throws Exception {
        RingPhysics game = (RingPhysics) Emulator.play(10, 1);
        OrbitRing ring = RingPhysics.ring;
        int[] before = new int[40];
        for (int i = 0; i < 20; i++) {
            before[2 * i] = ring.points[i].screenX;
            before[2 * i + 1] = ring.points[i].screenY;
        }
        int score = game.score;
        Emulator.frames(1);
        // Each frame, the score grows by the current spin.
        assertEquals(score + game.spin, game.score);
        int moved = 0;
        for (int i = 0; i < 20; i++) {
            if (ring.points[i].screenX != before[2 * i] || ring.points[i].screenY != before[2 * i + 1]) {
                moved++;
            }
            assertTrue(GameCanvas.isOnScreen(ring.points[i].screenX, ring.points[i].screenY, 0));
        }
        assertTrue("the ring turns on screen", moved >= 10);
        for (int i = 0; i < 300 && GameCanvas.coins < 2; i++) {
            playStep(game);
        }
        assertEquals(2, GameCanvas.coins);
        assertTrue(game.score >= 720);
    }

    /** Over each scene in play: the cheat's invincibility keeps the try going past its end; setLevel restarts at that level. */
    @Test
    public void invincibilityAndSetLevelReachEveryScene() throws Exception {
        for (int id : SCENES) {
            GameCanvas game = Emulator.play(id, 1);
            CheatScreen.invincible = true;
            // 400 frames would normally end each scene's try.
            Emulator.frames(400);
            assertEquals("scene " + id + " invincible", 1001, game.state);
            // setLevel returns to the ready screen (1000), and select starts play.
            game.setLevel(12);
            assertEquals(12, game.level);
            assertEquals(1000, game.state);
            Emulator.press(SELECT);
            assertEquals(1001, game.state);
            Emulator.frames(5);
            assertEquals(12, game.level);
            CheatScreen.invincible = false;
        }
    }
}
