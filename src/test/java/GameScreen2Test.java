/*
 * Drives mini-game 1 frame by frame through the Emulator and checks its runner rules: which keys
 * jump, necklace and power-up pickups, continues paid from the bank, level advance by map
 * segments, random maps whose pit edges are capped, and the story goal. keepSave and restoreSave
 * bracket every test here and in the other mini-game test classes, so save slots, the story day,
 * the spawn counter and the cheat flag are put back afterwards. loadAndStart walks a scene through
 * its loading, ready and play states, and storyRow prepares a story day before it. columnAt,
 * runJumpingPits, item and trap work on the live scene's actor lists, so a test can build a
 * situation directly instead of waiting for it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Mini-game 1 (GameScreen2): the auto-runner over ground columns, driven frame by frame. The static
 * helpers here are shared by LevelScreenTest and PlayScreenTest.
 */
public class GameScreen2Test {

    /**
     * Static so the other mini-game test classes can call the same helpers; there is one set of
     * saved values, so each keepSave must be paired with restoreSave within one test.
     */
    static int[] savedData;
    static int savedDay;
    static int savedSpawns;

    /**
     * Keeps the save slots (the bank in slot 3, the story slots) and the power-up counter to put
     * back after the test.
     */
    static void keepSave() throws Exception {
        // The emulator is started before the save is read, so the copy is taken from the running
        // game's state.
        Emulator.start();
        // A clone, so setValue calls made during the test change only the live array and not the
        // copy.
        savedData = GameState.saveData.clone();
        savedDay = SelectGame.selectedStoryDay;
        savedSpawns = Crusher.spawnCounter;
        // Cleared so that no test begins with invincibility left on by an earlier one.
        CheatScreen.invincible = false;
    }

    static void restoreSave() {
        // Copies into the existing array instead of replacing it, so any reference to
        // GameState.saveData sees the restored values; writeData then stores them.
        System.arraycopy(savedData, 0, GameState.saveData, 0, savedData.length);
        GameState.writeData(false);
        SelectGame.selectedStoryDay = savedDay;
        Crusher.spawnCounter = savedSpawns;
        // A power-up test can end while the timer is still running, so it is zeroed here.
        GameCanvas.invincibleTimer = 0;
        CheatScreen.invincible = false;
    }

    /** The saved necklace bank that pays a continue. */
    static void setBank(int value) {
        // Tests set 0 so that a death ends the try, or 5000 so that the bank pays for a continue.
        GameState.setValue(3, value);
    }

    /**
     * Opens mini-game id in the given mode as a player would: it loads and waits for a key, the key
     * shows the ready screen, which waits too, and a second key starts play.
     */
    static GameCanvas loadAndStart(int id, int mode) {
        // Seeding with the game id makes the random map choices repeat from run to run for each
        // mini-game.
        Display.rng.setSeed(id);
        GameState.mode = mode;
        GameState.currentStage = id;
        MainCanvas.setScene(id, false);
        GameCanvas game = (GameCanvas) MainCanvas.currentScene;
        // Thirty frames give loading time to finish before the state is checked.
        Emulator.frames(30);
        assertEquals("loaded and waiting for a key", 1007, game.state);
        // Emulator.press delivers the key and the game reacts to it at once, as the check after
        // the second press shows.
        Emulator.press(-5);
        Emulator.frames(5);
        assertEquals("ready screen waits", 1000, game.state);
        Emulator.press(-5);
        assertEquals("a key starts play", 1001, game.state);
        return game;
    }

    /**
     * Story mode on the first table-69 row of game id that starts above level 1: its day's stages are
     * made fresh, so clearing this one loads another stage of the day. Returns the row.
     */
    static int storyRow(int id) {
        // Column 0 of a table-69 row is the game id and column 2 is the level the row starts on.
        int[][] table = DataLoader.load(69);
        int row = 0;
        // There is no bound: if no row matches, indexing past the table throws.
        while (table[row][0] != id || table[row][2] < 2) {
            row++;
        }
        // A day has four rows, so row / 4 is the day and row % 4 its stage; for example row 9 is
        // day 2, stage 1.
        SelectGame.selectedStoryDay = row / 4;
        GameState.setValue(GameConstants.SLOT_CHANCES, 5);
        // Clearing the four cleared and played flags makes every stage of the day fresh.
        for (int i = 0; i < 4; i++) {
            GameState.setValue(GameConstants.SLOT_DAY_CLEARED + i, 0);
            GameState.setValue(GameConstants.SLOT_STAGE_PLAYED + i, 0);
        }
        // Loading the row sets GameState.startLevel and requiredItems, which the story tests check
        // later.
        GameState.loadGameInfo(row);
        return row;
    }

    /** The story goal cleared the stage through GameState.advanceStage: the day's next stage runs. */
    static void assertStageCleared(GameCanvas game, int row) {
        assertNotSame("the next stage replaced the game", game, MainCanvas.currentScene);
        // row % 4 selects the flag of this row's stage within its day.
        assertEquals(1, GameState.getValue(GameConstants.SLOT_DAY_CLEARED + row % 4));
        assertEquals(GameState.gameId, GameState.screen);
    }

    @Before
    public void setUp() throws Exception {
        keepSave();
        // An empty bank makes a death end the try, unless a test refills it.
        setBank(0);
    }

    @After
    public void tearDown() {
        restoreSave();
    }

    static Player2 player() {
        return GameScreen2.player;
    }

    /**
     * Walks from the head and stops at null or at the tail, whichever comes first.
     */
    static boolean holds(ActorList list, Sprite s) {
        list.resetToHead();
        while (list.cursor != null) {
            if (list.cursor == s) {
                return true;
            }
            if (list.cursor == list.tail) {
                break;
            }
            list.moveToNext();
        }
        return false;
    }

    static TileColumn columnAt(GameScreen2 g, int bucket) {
        ActorList list = g.columns;
        list.resetToHead();
        while (list.cursor != null) {
            // Columns are grouped by baseX / 100, so baseX 350 falls in bucket 3; a missing bucket
            // is a pit, for which null is returned.
            if (list.cursor.baseX / 100 == bucket) {
                return (TileColumn) list.cursor;
            }
            if (list.cursor == list.tail) {
                break;
            }
            list.moveToNext();
        }
        return null;
    }

    /** One frame of a player who jumps (up key) just before every pit. */
    static void runJumpingPits(GameScreen2 g) {
        // State 1 is the player standing on the ground; looking 18 px ahead, x 282 checks bucket
        // (282 + 18) / 100 = 3. Either branch moves the game one frame.
        if (player().state == 1 && columnAt(g, (player().x + 18) / 100) == null) {
            Emulator.press(-1);
        } else {
            Emulator.frames(1);
        }
    }

    static Crusher item(GameScreen2 g, int x, int y, boolean powerUp) {
        Crusher c = new Crusher(g, x, y);
        // Sets the two fields to 1 and 5 for a power-up, or to 0 and 0 for a necklace.
        c.triggered = powerUp ? 1 : 0;
        c.look = powerUp ? 5 : 0;
        g.items.add(c);
        return c;
    }

    static AnimatedSprite trap(GameScreen2 g, int x) {
        // Starts on animation 2 of the object sprite; the power-up test expects animation 3 once
        // the trap springs near the player.
        AnimatedSprite t = new AnimatedSprite(x, 240);
        t.play(g.objectSprite, 2);
        g.hazards.add(t);
        return t;
    }

    @Test
    public void challengeTryEndsInTheResults() {
        GameScreen2 g = (GameScreen2) loadAndStart(1, 1);
        assertEquals(1, g.level);
        boolean dying = false;
        // Runs for up to 600 frames, until the results overlay opens.
        for (int i = 0; i < 600 && g.overlay == null; i++) {
            Emulator.frames(1);
            // State 1008 passes before the results appear, so it is noted on the frame it happens.
            dying |= g.state == 1008;
        }
        assertTrue("a pit or a hazard ended the try (state " + g.state + ", overlay " + g.overlay + ")", dying);
        assertEquals(1002, g.state);
        assertTrue(g.overlay instanceof VibrationFlags);
        assertEquals(1, g.attemptCount);
        assertTrue(g.score > 0);
    }

    @Test
    public void upFiveTwoAndFireJumpOtherKeysDoNot() {
        GameScreen2 g = (GameScreen2) Emulator.play(1, 1);
        int[] jumpKeys = {-5, 53, 50, -1};
        for (int i = 0; i < jumpKeys.length; i++) {
            // setLevel returns to the ready screen, so the press of -5 that follows restarts play
            // for each key.
            g.setLevel(1);
            Emulator.press(-5);
            Emulator.frames(2);
            int ground = player().y;
            Emulator.press(jumpKeys[i]);
            // A jump must already lift the player more than 20 px on the frame of the key press.
            assertTrue("key " + jumpKeys[i] + " jumps", player().y < ground - 20);
            for (int f = 0; f < 30 && player().state != 1; f++) {
                Emulator.frames(1);
            }
            assertEquals("lands again", ground, player().y);
        }
        int ground = player().y;
        // Key 54 (the '6' key) and DOWN must leave the player standing on the ground.
        Emulator.press(54);
        Emulator.press(-2);
        assertEquals(ground, player().y);
        assertEquals(1, player().state);
    }

    @Test
    public void necklacesCountAndAPowerUpGivesInvincibilityForAWhile() {
        GameScreen2 g = (GameScreen2) Emulator.play(1, 1);
        // The missed necklace sits high at y 40; the second one is 36 px ahead at the player's
        // jump-free height, so the run alone collects it.
        Crusher missed = item(g, player().x + 36, 40, false);
        Crusher necklace = item(g, player().x + 36, player().y - 34, false);
        Emulator.frames(8);
        assertEquals(1, GameCanvas.coins);
        assertEquals(0, GameCanvas.invincibleTimer);

        int start = MainCanvas.frameCount;
        item(g, player().x + 36, player().y - 34, true);
        AnimatedSprite t = trap(g, player().x + 70);
        Emulator.frames(8);
        assertEquals("a power-up is no necklace", 1, GameCanvas.coins);
        // The timer counts down one per frame, so eight frames after pickup it is still above
        // invincibleDuration - 8.
        assertTrue(GameCanvas.invincibleTimer > GameCanvas.invincibleDuration - 8);
        Emulator.frames(20);
        assertEquals("the trap cannot hurt an invincible player", 1001, g.state);
        assertEquals("a trap near the player springs open", 3, t.animIndex);
        assertFalse("a collected necklace is removed", holds(g.items, necklace));

        // Pits are jumped so the run lasts until the timer runs out, without a fall ending it
        // first.
        while (GameCanvas.invincibleTimer > 0 && g.state == 1001) {
            runJumpingPits(g);
        }
        assertEquals(1001, g.state);
        assertTrue("invincible for invincibleDuration frames", MainCanvas.frameCount - start >= GameCanvas.invincibleDuration);
        assertFalse("a necklace left behind is removed", holds(g.items, missed));
        trap(g, player().x + 40);
        for (int i = 0; i < 100 && g.overlay == null; i++) {
            Emulator.frames(1);
        }
        assertTrue("then a hazard ends the try", g.overlay instanceof VibrationFlags);
    }

    @Test
    public void aContinueIsPaidFromA5000BankForAHazardOrAPit() {
        GameScreen2 g = (GameScreen2) Emulator.play(1, 1);
        setBank(5000);
        Emulator.frames(3);
        trap(g, player().x + 40);
        for (int i = 0; i < 20 && g.state == 1001; i++) {
            Emulator.frames(1);
        }
        assertEquals("the try restarts at the ready screen", 1000, g.state);
        // The continue spends the 5000 in the bank, leaving 0.
        assertEquals(0, GameState.getScore());
        assertTrue("the distance run so far is kept", g.previousScore > 0);
        assertEquals(null, g.overlay);

        setBank(5000);
        Emulator.press(-5);
        Emulator.frames(3);
        // Setting state -1 on the next column turns it into a pit just ahead of the player.
        columnAt(g, player().x / 100 + 1).state = -1;
        for (int i = 0; i < 40 && g.state == 1001; i++) {
            Emulator.frames(1);
        }
        assertEquals("a pit offers the same continue", 1000, g.state);
        assertEquals(0, GameState.getScore());

        // The bank is not refilled this time, so this pit ends the try.
        Emulator.press(-5);
        Emulator.frames(3);
        columnAt(g, player().x / 100 + 1).state = -1;
        for (int i = 0; i < 100 && g.overlay == null; i++) {
            Emulator.frames(1);
        }
        assertTrue("without the bank a pit ends the try", g.overlay instanceof VibrationFlags);
    }

    @Test
    public void theLevelAdvancesEveryFiveMapSegments() {
        GameScreen2 g = (GameScreen2) Emulator.play(1, 1);
        CheatScreen.invincible = true;
        int end = g.segmentEndX;
        assertEquals("five segments of 500 px", 5 * 500, end);
        for (int level = 2; level <= 3; level++) {
            int lastX = player().x;
            for (int i = 0; i < 600 && g.level < level; i++) {
                lastX = player().x;
                runJumpingPits(g);
            }
            assertEquals(level, g.level);
            assertEquals(1001, g.state);
            // The level rises on the first frame when x + 240 passes the end; with end 2500, lastX
            // is at most 2260 and the current x is above it.
            assertTrue("not before the end of the five segments", lastX + 240 <= end);
            assertTrue(player().x + 240 > end);
            assertEquals("the next five segments are laid out", end + 5 * 500, g.segmentEndX);
            end = g.segmentEndX;
        }
    }

    @Test
    public void middleSegmentsAreRandomMapsAndOnlyPitEdgesAreCapped() {
        GameScreen2 g = (GameScreen2) Emulator.play(1, 1);
        Set<Integer> platforms = new HashSet<Integer>();
        boolean pit = false;
        // Up to 20 fresh layouts, stopping once a pit and two different platform counts have been
        // seen.
        for (int k = 0; k < 20 && !(pit && platforms.size() > 1); k++) {
            // setLevel(1) lays out the map again with new random choices.
            g.setLevel(1);
            Emulator.press(-5);
            int n = 0;
            ActorList list = g.platforms;
            for (list.resetToHead(); list.cursor != null; list.moveToNext()) {
                n++;
                if (list.cursor == list.tail) {
                    break;
                }
            }
            platforms.add(n);
            list = g.columns;
            list.resetToHead();
            while (list.cursor != list.tail) {
                TileColumn left = (TileColumn) list.cursor;
                list.moveToNext();
                TileColumn right = (TileColumn) list.cursor;
                // Adjacent columns are 100 px apart, so a larger step means a missing column,
                // which is a pit.
                boolean gap = right.baseX - left.baseX > 100;
                pit |= gap;
                // The left column is capped at its bottom, and the right column at its top,
                // exactly when a pit lies between them.
                assertEquals("edge before x " + right.baseX, gap, left.bottomCapped);
                assertEquals("edge at x " + right.baseX, gap, right.topCapped);
            }
        }
        assertTrue("a pit was laid out", pit);
        assertTrue("the three middle maps vary (only map 6 has platforms)", platforms.size() > 1);
    }

    @Test
    public void reachingTheStoryGoalClearsTheStage() {
        int row = storyRow(1);
        GameScreen2 g = (GameScreen2) loadAndStart(1, 0);
        assertEquals("story starts at the row's level", GameState.startLevel, g.level);
        CheatScreen.invincible = true;
        for (int i = 0; i < 900 && g.state == 1001; i++) {
            runJumpingPits(g);
        }
        assertEquals(1009, g.state);
        // Play stops exactly when coins reach the goal, so the two numbers are equal, not merely
        // at least equal.
        assertEquals(GameState.requiredItems, GameCanvas.coins);
        // Waits up to 60 frames for the next stage to replace this scene.
        for (int i = 0; i < 60 && MainCanvas.currentScene == g; i++) {
            Emulator.frames(1);
        }
        assertStageCleared(g, row);
    }
}
