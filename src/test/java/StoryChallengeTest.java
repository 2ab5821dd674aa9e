/*
 * Plays story mode, challenge mode, the rankings list and the loading scene on the emulator with
 * keys and frames, then checks the save slots and the statics that GameState, SelectGame and
 * VibrationFlags leave behind. freshSave resets the emulator, the save and every static the tests
 * touch, so no test depends on another's leftovers. The helpers chooseMode, intoPlay and
 * framesUntilLeft press keys or tick frames until a scene changes, each with a bound so a stuck
 * scene fails an assert instead of hanging. The rule tests call chooseNextStage, advanceStage,
 * loadGameInfo, findRank and insertRank directly and compare them against the stage table from
 * DataLoader.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/**
 * Story mode (day list, stage sequence), challenge mode (game list, results, rankings) and the
 * loading scene, through the real menus and GameState / VibrationFlags.
 */
public class StoryChallengeTest {

    /**
     * CLEARED and PLAYED are each the first of four consecutive slots, one per stage of the
     * selected day; cleared() and setDay walk them as base + 0..3.
     */
    static final int CHANCES = GameConstants.SLOT_CHANCES;
    static final int CLEARED = GameConstants.SLOT_DAY_CLEARED;
    static final int PLAYED = GameConstants.SLOT_STAGE_PLAYED;
    static final int INDEX = GameConstants.SLOT_STAGE_INDEX;

    @Before
    public void freshSave() throws Exception {
        // Statics outlive a test, so each one the tests read is put back here, and the seeded
        // Display.rng gives the same random sequence on every run.
        Emulator.start();
        GameState.resetSave();
        // Story is mode 0 and challenge mode 1, as the mode asserts after choosing each menu entry
        // show.
        GameState.mode = 0;
        GameState.currentStage = 0;
        SelectGame.selectedStoryDay = 0;
        VibrationFlags.retriesInRow = 0;
        CheatScreen.invincible = false;
        Display.rng = new Random(7);
    }

    /** Opens the main menu afresh (it lists the modes the save allows), moves down to mode modeId
     * and selects it. */
    static void chooseMode(int modeId) {
        // Scene 12 is the main menu, the screen the tests expect after backing out of a list.
        GameMenuScreen.phase = 1;
        MainCanvas.setScene(12, false);
        Emulator.toMainMenu();
        // Down is pressed at most modeCount times, so a mode the save does not offer ends the loop
        // and the following assert fails.
        for (int i = 0; i < GameMenuScreen.modeCount
                && GameMenuScreen.visibleModes[GameState.menuIndex] != modeId; i++) {
            Emulator.press(-2);
        }
        assertEquals(modeId, GameMenuScreen.visibleModes[GameState.menuIndex]);
        Emulator.press(-5);
    }

    /** Keys the current game through loading and the ready screen into play. */
    static GameCanvas intoPlay() {
        GameCanvas game = (GameCanvas) MainCanvas.currentScene;
        // Each select steps through loading and the ready screen; state 1001 is play.
        for (int i = 0; i < 100 && game.state != 1001; i++) {
            Emulator.press(-5);
        }
        assertEquals("in play", 1001, game.state);
        return game;
    }

    /** Runs frames until the current scene is no longer s, at most limit frames. */
    static void framesUntilLeft(BaseScreen s, int limit) {
        // One frame at a time, stopping at the first change, so the following asserts see the
        // scene that replaced s.
        for (int i = 0; i < limit && MainCanvas.currentScene == s; i++) {
            Emulator.frames(1);
        }
        assertNotSame("scene left", s, MainCanvas.currentScene);
    }

    /**
     * Sums the four day-cleared flags; 0 after a finished day shows they were reset.
     */
    static int cleared() {
        int n = 0;
        for (int i = 0; i < 4; i++) {
            n += GameState.getValue(CLEARED + i);
        }
        return n;
    }

    /**
     * Writes the per-stage played and cleared flags and the last stage index to set up a day for
     * the rule tests.
     */
    static void setDay(int[] played, int[] done, int last) {
        for (int i = 0; i < 4; i++) {
            GameState.setValue(PLAYED + i, played[i]);
            GameState.setValue(CLEARED + i, done[i]);
        }
        GameState.setValue(INDEX, last);
    }

    // ---- story mode ----

    @Test
    public void storyDayPickWinLoseAndCompleteByKeys() {
        // Mode starts at 1 so the later mode 0 assert shows that opening story mode sets it.
        GameState.mode = 1;
        chooseMode(5);
        ListScene days = (ListScene) MainCanvas.currentScene;
        // 18 is the day list screen.
        assertEquals("the day list", 18, GameState.screen);
        assertEquals(0, GameState.mode);
        assertFalse(days.isLocked(0));
        assertTrue("days past the unlocked one are locked", days.isLocked(1));
        Emulator.frames(2);

        // Down then select tries day 1, which is locked, so the list stays; up moves back to day 0
        // before selecting.
        Emulator.press(-2);
        Emulator.press(-5);
        assertSame("a locked day does not open", days, MainCanvas.currentScene);
        Emulator.press(-1);
        Emulator.press(-5);
        assertEquals(0, SelectGame.selectedStoryDay);
        // A mini-game runs as the scene numbered by its game id; day 0's stages use games 0 to 3.
        assertEquals("the stage's game runs", GameState.gameId, GameState.screen);
        assertTrue(GameState.gameId >= 0 && GameState.gameId < 4);
        assertEquals(GameState.gameId, GameState.currentStage);

        // win: the goal counter reaches the stage's goal during play
        GameCanvas game = intoPlay();
        // Remembers which of the day's four slots this stage was, to check its flags and that the
        // next pick differs.
        int first = GameState.getValue(INDEX);
        // Meeting the goal count is enough: play then ends by itself and the next stage loads
        // within 200 frames.
        GameCanvas.coins = GameState.requiredItems;
        framesUntilLeft(game, 200);
        assertEquals(1, GameState.getValue(CLEARED + first));
        // A win leaves the 5 chances untouched.
        assertEquals(5, GameState.getValue(CHANCES));
        assertEquals("the next stage loads", GameState.gameId, GameState.screen);
        assertTrue(MainCanvas.currentScene instanceof GameCanvas);
        assertTrue(GameState.getValue(INDEX) != first);

        // lose: the game ends short of the goal
        game = intoPlay();
        int second = GameState.getValue(INDEX);
        // Ending with zero score and bonus finishes the try short of the goal.
        game.showResult(null, 0, 0);
        assertEquals("a loss costs a chance", 4, GameState.getValue(CHANCES));
        assertEquals(1, GameState.getValue(PLAYED + second));
        assertEquals(0, GameState.getValue(CLEARED + second));
        assertEquals("the next stage loads", GameState.gameId, GameState.screen);
        assertEquals(0, GameState.mode);

        // three more wins clear the day (the lost stage comes back last)
        for (int i = 0; i < 3; i++) {
            game = intoPlay();
            GameCanvas.coins = GameState.requiredItems;
            framesUntilLeft(game, 200);
        }
        // The day's last win leaves through the loading scene, which ten frames finish.
        assertTrue(LoadingScene.active);
        Emulator.frames(10);
        assertEquals("back on the day list", 18, GameState.screen);
        assertEquals("the next day unlocks", 1, SelectGame.unlockedDay);
        assertEquals(1, GameState.getValue(GameConstants.SLOT_UNLOCKED_DAY));
        assertFalse(((ListScene) MainCanvas.currentScene).isLocked(1));
        // Slots 6 + game id are the challenge-open flags, the same layout advanceStage is checked
        // against below.
        for (int g = 0; g < 4; g++) {
            assertEquals("day 0's games open in challenge", 1, GameState.getValue(6 + g));
        }
        // Finishing the day clears the four flags and restores the chances.
        assertEquals(0, cleared());
        assertEquals(5, GameState.getValue(CHANCES));
        // Back returns to the main menu, which now rebuilds its mode list from the updated save.
        Emulator.press(-8);
        assertEquals(12, GameState.screen);
        boolean challenge = false;
        for (int i = 0; i < GameMenuScreen.modeCount; i++) {
            challenge |= GameMenuScreen.visibleModes[i] == 4;
        }
        assertTrue("the menu now offers challenge mode", challenge);
    }

    @Test
    public void chooseNextStageRules() {
        // A stage row is day * 4 + slot, so day 2 owns rows 8 to 11 and slot is row - 8.
        SelectGame.selectedStoryDay = 2;
        // Picks are random, so each case is repeated 40 times.
        for (int i = 0; i < 40; i++) {
            int row = GameState.chooseNextStage(true);
            assertTrue("a forced pick is a row of the day", row >= 8 && row < 12);
        }
        // stages left unplayed: only those are picked
        setDay(new int[] {1, 1, 0, 0}, new int[] {1, 0, 0, 0}, 1);
        for (int i = 0; i < 40; i++) {
            int slot = GameState.chooseNextStage(false) - 8;
            assertTrue(slot == 2 || slot == 3);
        }
        // all played, two uncleared: never a cleared one, never the one just played
        setDay(new int[] {1, 1, 1, 1}, new int[] {1, 0, 1, 0}, 3);
        for (int i = 0; i < 40; i++) {
            assertEquals(9, GameState.chooseNextStage(false));
        }
        // all played, one left: that one even when it was just played
        setDay(new int[] {1, 1, 1, 1}, new int[] {1, 1, 0, 1}, 2);
        for (int i = 0; i < 40; i++) {
            assertEquals(10, GameState.chooseNextStage(false));
        }
    }

    @Test
    public void advanceStageRules() {
        // In this table column 0 is the game id, 1 the goal count, 2 the start level, 3 the
        // palette and 4 the difficulty, as loadGameInfo is checked below.
        int[][] table = DataLoader.load(69);
        SelectGame.selectedStoryDay = 0;
        SelectGame.unlockedDay = 0;
        GameState.mode = 0;

        // cleared: played and cleared, the goal counter reset, another stage of the day runs
        GameState.loadGameInfo(1);
        // A nonzero counter shows advanceStage resets it.
        GameCanvas.coins = 9;
        GameState.advanceStage(true);
        assertArrayEquals(new int[] {0, 1, 0, 0}, GameState.getValues(PLAYED, 4));
        assertArrayEquals(new int[] {0, 1, 0, 0}, GameState.getValues(CLEARED, 4));
        assertEquals(0, GameCanvas.coins);
        int slot = GameState.getValue(INDEX);
        assertTrue(slot != 1);
        // On day 0 row equals slot, so the next stage's game id is column 0 of row slot.
        assertEquals(table[slot][0], GameState.gameId);
        assertEquals(GameState.gameId, GameState.screen);

        // failed: played, not cleared, one chance less
        GameState.advanceStage(false);
        assertEquals(1, GameState.getValue(PLAYED + slot));
        assertEquals(0, GameState.getValue(CLEARED + slot));
        assertEquals(4, GameState.getValue(CHANCES));

        // the last chance lost: the day starts over from the day list
        GameState.setValue(CHANCES, 1);
        GameState.advanceStage(false);
        assertEquals(5, GameState.getValue(CHANCES));
        assertArrayEquals(new int[4], GameState.getValues(PLAYED, 4));
        assertArrayEquals(new int[4], GameState.getValues(CLEARED, 4));
        assertTrue(MainCanvas.currentScene instanceof LoadingScene);
        Emulator.frames(10);
        assertEquals(18, GameState.screen);
        assertEquals(0, SelectGame.unlockedDay);

        // all four cleared on an older day: its games and variants open, the open day stays
        SelectGame.unlockedDay = 5;
        SelectGame.selectedStoryDay = 3;
        setDay(new int[] {1, 1, 1, 0}, new int[] {1, 1, 1, 0}, 0);
        GameState.loadGameInfo(15);
        GameState.advanceStage(true);
        for (int r = 12; r < 16; r++) {
            assertEquals(1, GameState.getValue(6 + table[r][0]));
            // Variant flags sit at 394 + gameId * 4 + difficulty % 2; for game 2 at difficulty 1
            // that is 394 + 8 + 1 = 403.
            assertEquals(1, GameState.getValue(394 + table[r][0] * 4 + table[r][4] % 2));
        }
        assertEquals(5, SelectGame.unlockedDay);
        assertEquals(0, cleared());
        // the same on the open day opens the next one
        SelectGame.selectedStoryDay = 5;
        setDay(new int[] {1, 1, 1, 0}, new int[] {1, 1, 1, 0}, 0);
        GameState.loadGameInfo(23);
        GameState.advanceStage(true);
        assertEquals(6, SelectGame.unlockedDay);
        assertEquals(6, GameState.getValue(GameConstants.SLOT_UNLOCKED_DAY));
        Emulator.frames(10);
        assertEquals(18, GameState.screen);
    }

    @Test
    public void loadGameInfo() {
        int[][] table = DataLoader.load(69);
        // row 29: the stage slot is row % 4 and difficulty 2 folds onto 0
        GameState.loadGameInfo(29);
        assertEquals(1, GameState.getValue(INDEX));
        assertEquals(table[29][0], GameState.gameId);
        assertEquals(GameState.gameId, GameState.currentStage);
        assertEquals(table[29][1], GameState.requiredItems);
        assertEquals(table[29][2], GameState.startLevel);
        assertEquals(table[29][3], GameState.palette);
        assertEquals(table[29][4] % 2, GameState.difficulty);
        // The goal counts as reached from the required count up; one less is not enough.
        assertFalse(GameState.reachedGoal(table[29][1] - 1));
        assertTrue(GameState.reachedGoal(table[29][1]));
    }

    // ---- rankings ----

    @Test
    public void findRankAndInsertRank() {
        // the seeded table: 5000 4000 3000 2500 2000 1500 1000 700 500 300
        assertEquals("top", 0, GameState.findRank(4, 6000));
        // findRank returns the index a new score would take: 2500 goes ahead of the stored 2500,
        // 1200 lands after 1500 at 6, and 299 is under the last entry 300.
        assertEquals("a tie ranks above", 3, GameState.findRank(4, 2500));
        assertEquals("middle", 6, GameState.findRank(4, 1200));
        assertEquals("last", 9, GameState.findRank(4, 400));
        assertEquals("below all ten", -1, GameState.findRank(4, 299));

        GameState.loadRankNames(4);
        // Keeps the seeded names so the shifts below can be checked.
        String[] before = GameState.rankNames;
        // Each insert shifts lower entries down and drops the tenth: 6000 pushes out 300, 1200
        // goes in at index 7 and pushes out 500, 800 takes index 9 from 700, and 10 ranks nowhere.
        GameState.insertRank(4, 6000, "TOP");
        GameState.insertRank(4, 1200, "MID");
        GameState.insertRank(4, 800, "LAST");
        GameState.insertRank(4, 10, "NONE");
        GameState.loadRankNames(4);
        assertArrayEquals(new int[] {6000, 5000, 4000, 3000, 2500, 2000, 1500, 1200, 1000, 800},
                GameState.scoreValues);
        // Names are compared trimmed, so padding in the stored name does not matter.
        assertEquals("TOP", GameState.rankNames[0].trim());
        assertEquals(before[0], GameState.rankNames[1]);
        assertEquals(before[5], GameState.rankNames[6]);
        assertEquals("MID", GameState.rankNames[7].trim());
        assertEquals(before[6], GameState.rankNames[8]);
        assertEquals("LAST", GameState.rankNames[9].trim());
        // Group 5 still holds the seeded top score.
        GameState.loadRankNames(5);
        assertEquals("other groups untouched", 5000, GameState.scoreValues[0]);
    }

    @Test
    public void rankingsSceneFromMenuMode13() {
        // Group 1 is the table shown once the cursor reaches game 1.
        GameState.insertRank(1, 9999, "ME");
        chooseMode(13);
        // 17 is the rankings screen, a ListScene of kind 2.
        assertEquals(17, GameState.screen);
        ListScene ranks = (ListScene) MainCanvas.currentScene;
        assertEquals(2, ranks.kind);
        assertEquals(0, ranks.cursor);
        Emulator.frames(2);
        Emulator.press(-4);
        assertEquals("right turns to the next game", 1, ranks.cursor);
        assertEquals(9999, GameState.scoreValues[0]);
        assertEquals("ME", GameState.rankNames[0].trim());
        Emulator.press(-5);
        assertSame("select plays nothing here", ranks, MainCanvas.currentScene);
        Emulator.press(-8);
        assertEquals("back to the main menu", 12, GameState.screen);
    }

    // ---- challenge mode ----

    @Test
    public void challengePickFinishRetryQuitByKeys() {
        // Only game 1's challenge flag is set, so row 0 of the list is locked and row 1 open.
        GameState.setValue(6 + 1, 1);
        chooseMode(4);
        assertEquals(1, GameState.mode);
        // a new player names himself first
        Emulator.press(50);
        Emulator.press(-5);
        assertEquals("A", GameState.playerName);
        ListScene list = (ListScene) MainCanvas.currentScene;
        // 14 is the challenge game list.
        assertEquals(14, GameState.screen);
        assertTrue(list.isLocked(0));
        assertFalse(list.isLocked(1));
        Emulator.press(-5);
        assertSame("a locked game does not open", list, MainCanvas.currentScene);
        Emulator.press(-2);
        Emulator.press(-5);
        assertEquals(1, GameState.screen);
        assertEquals(1, GameState.currentStage);

        // the game ends by itself: results with score, rank and table
        GameCanvas game = intoPlay();
        // The game is left to finish on its own; the results overlay marks the end.
        for (int i = 0; i < 2000 && game.overlay == null; i++) {
            Emulator.frames(1);
        }
        assertEquals(1002, game.state);
        VibrationFlags results = (VibrationFlags) game.overlay;
        int total = VibrationFlags.baseScore + 2 * VibrationFlags.bonusScore;
        assertEquals(total, results.currentScore);
        assertTrue(results.scoreTexts[5].startsWith("^1" + Display.formatNumber(total + "")));
        // findRank with total + 1 finds the first entry below total + 1, which is where the new
        // total was put, since ties rank above.
        assertEquals(GameState.findRank(1, total + 1), results.recordIdx);
        assertEquals(total, GameState.scoreValues[results.recordIdx]);
        assertEquals("A", GameState.rankNames[results.recordIdx].trim());
        assertFalse("first try: next and quit only", VibrationFlags.retryOffered);
        Emulator.frames(12);

        // next, then a second end offers retry
        Emulator.press(-5);
        assertEquals(null, game.overlay);
        game = intoPlay();
        // A second end of the same game offers retry.
        game.showResult(null, 100, 0);
        assertTrue(VibrationFlags.retryOffered);
        Emulator.frames(12);
        // With three options the first is retry, which puts the game back on the ready screen,
        // state 1000.
        Emulator.press(-5);
        assertEquals("retry restarts the game", null, game.overlay);
        assertSame(game, MainCanvas.currentScene);
        assertEquals(1000, game.state);
        assertEquals(1, VibrationFlags.retriesInRow);

        // quit, confirmed: back to the game list
        intoPlay();
        game.showResult(null, 100, 0);
        Emulator.frames(12);
        // Two downs reach quit; select opens the question and select again answers its default no;
        // select reopens it, the next key moves the answer to yes and select confirms.
        Emulator.press(-2);
        Emulator.press(-2);
        Emulator.press(-5);
        Emulator.press(-5);
        assertSame("the default answer is no", game, MainCanvas.currentScene);
        Emulator.press(-5);
        Emulator.press(-3);
        Emulator.press(-5);
        assertTrue(LoadingScene.active);
        Emulator.frames(10);
        assertEquals("quit returns to the list", 14, GameState.screen);
        // Leaving drops the level data and clears the retry streak.
        assertEquals(null, game.levelData);
        assertEquals(0, VibrationFlags.retriesInRow);
    }

    @Test
    public void resultsCounting() {
        // Challenge mode with game 1 set directly, skipping the menus.
        GameState.playerName = "B";
        GameState.mode = 1;
        GameState.currentStage = 1;
        MainCanvas.setScene(1, false);
        GameCanvas game = intoPlay();
        int bank = GameState.getScore();
        game.showResult(null, 1200, 150);
        VibrationFlags results = (VibrationFlags) game.overlay;
        assertEquals(1500, results.currentScore);
        assertEquals("the bonus goes to the bank", bank + 150, GameState.getScore());
        assertEquals("^1300" + Strings.get(134), results.scoreTexts[3]);
        assertEquals(1, game.attemptCount);
        assertFalse(VibrationFlags.retryOffered);

        // next keeps the count of tries, so the following end offers retry
        Emulator.frames(12);
        Emulator.press(-5);
        // Each end offers retry and select takes it, so the streak counts 1, 2, 3.
        for (int retry = 1; retry <= 3; retry++) {
            game.showResult(null, 0, 0);
            assertEquals(retry + 1, game.attemptCount);
            assertTrue("three options", VibrationFlags.retryOffered);
            Emulator.frames(12);
            Emulator.press(-5);
            assertEquals(retry, VibrationFlags.retriesInRow);
        }
        // After three retries in a row only two options remain.
        game.showResult(null, 0, 0);
        assertFalse("three retries in a row: no more retry", VibrationFlags.retryOffered);
        // its first option is then next, which clears the count
        Emulator.frames(12);
        Emulator.press(-5);
        assertEquals(0, VibrationFlags.retriesInRow);
        game.showResult(null, 0, 0);
        assertTrue(VibrationFlags.retryOffered);
        // the second option of three is next, behind a question whose default is yes
        Emulator.frames(12);
        // Down picks next, the second of three; select opens its question and select accepts the
        // default yes.
        Emulator.press(-2);
        Emulator.press(-5);
        Emulator.press(-5);
        assertEquals(null, game.overlay);
    }

    // ---- loading ----

    @Test
    public void loadingSceneShowsThenBuildsTheScene() {
        Emulator.toMainMenu();
        // The second argument routes through the loading scene, so screen stays 12 until the
        // loader finishes, within ten frames.
        MainCanvas.setScene(18, true);
        assertTrue(MainCanvas.currentScene instanceof LoadingScene);
        assertTrue(LoadingScene.active);
        assertEquals("the target is not yet current", 12, GameState.screen);
        Emulator.frames(2);
        assertTrue(LoadingScene.active);
        Emulator.frames(8);
        assertFalse(LoadingScene.active);
        assertEquals(18, GameState.screen);
        assertTrue(MainCanvas.currentScene instanceof ListScene);
    }
}
