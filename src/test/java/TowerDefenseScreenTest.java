/*
 * Plays mini-game 11 on the emulator with key presses and frames, using GameScreen2Test to save
 * and restore the save and to set the bank. The helpers nearest and stack act as a player: each
 * stack call either presses '5' while the walking troop nearest the top soldier's lane is within a
 * pixel window of it, or advances one frame, so each loop's count bounds the play. The tests cover
 * centred and off-centre catches and their score and gauge effects, items collected above the
 * tower, a miss that collapses the tower into results, a paid continue, level advance with a
 * narrower gauge, a story goal clearing the stage, and the setLevel cap.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Mini-game 11 (TowerDefenseScreen): the tower of walkers, driven frame by frame through
 * MainCanvas with the keys a player presses.
 */
public class TowerDefenseScreenTest {

    /**
     * The character code of '5', sent as the launch key.
     */
    static final int FIVE = '5';

    /**
     * keepSave comes first so restoreSave in tearDown puts back the save as it was before the bank
     * was emptied.
     */
    @Before
    public void setUp() throws Exception {
        GameScreen2Test.keepSave();
        GameScreen2Test.setBank(0);
    }

    @After
    public void tearDown() {
        GameScreen2Test.restoreSave();
    }

    /** The walking troop the key would launch: the one nearest the top soldier, or -1. */
    static int nearest(TowerDefenseScreen t) {
        // Looks at the 12 troop slots, alive and walking (state 0) only; scaledX is compared with
        // laneX * 100, so it holds hundredths of a pixel.
        int best = -1;
        for (int i = 0; i < 12; i++) {
            if (t.alive[i] && t.states[i] == 0 && (best < 0
                    || Math.abs(t.scaledX[i] - t.laneX[t.selected] * 100) < Math.abs(t.scaledX[best] - t.laneX[t.selected] * 100))) {
                best = i;
            }
        }
        return best;
    }

    /**
     * One step of a player who launches a walker when it passes under the top soldier, within
     * reach px of its x (a flyer is left alone).
     */
    static boolean stack(TowerDefenseScreen t, int from, int reach) {
        int i = nearest(t);
        // Launches only in play with the tower standing (phase 0) and a troop of mode 0.
        if (t.state == 1001 && t.phase == 0 && i >= 0 && t.modes[i] == 0) {
            // The window picks the case: 0 to 3 px gives a centred catch, 8 to 12 an off-centre
            // one, and 40 to 200 a miss.
            int dx = Math.abs(t.xs[i] - t.laneX[t.selected]);
            if (dx >= from && dx <= reach) {
                Emulator.press(FIVE);
                return true;
            }
        }
        Emulator.frames(1);
        return false;
    }

    @Test
    public void walkersLaunchAndStackAndAnOffCentreCatchMovesTheGauge() {
        TowerDefenseScreen t = (TowerDefenseScreen) GameScreen2Test.loadAndStart(11, 1);
        CheatScreen.invincible = true;
        assertEquals(1, t.soldierCount);
        // Invincibility keeps the try running while the tower grows from its starting soldier.
        for (int i = 0; i < 600 && t.soldierCount < 4; i++) {
            stack(t, 0, 3);
        }
        assertTrue("walkers were stacked (" + t.soldierCount + ")", t.soldierCount >= 4);
        // The tower starts with one soldier, so four soldiers mean three catches, worth 30.
        assertEquals("centred catches are worth 10 each", 10 * (t.soldierCount - 1), t.score);
        assertEquals("and leave the gauge alone", Display.centerX, t.aimPos);
        int count = t.soldierCount;
        for (int i = 0; i < 600 && t.soldierCount == count; i++) {
            stack(t, 8, 12);
        }
        assertEquals(count + 1, t.soldierCount);
        assertTrue("an off-centre catch moves the balance marker", t.aimPos != Display.centerX);
        // The off-centre catch adds 5, half a centred one.
        assertEquals(10 * (count - 1) + 5, t.score);
    }

    @Test
    public void launchedWalkersCollectTheItemsAbove() {
        TowerDefenseScreen t = (TowerDefenseScreen) Emulator.play(11, 1);
        CheatScreen.invincible = true;
        assertTrue("items are laid out above the tower", t.targetCount > 0);
        for (int i = 0; i < 1200 && GameCanvas.coins < 3; i++) {
            stack(t, 0, 3);
        }
        assertEquals(3, GameCanvas.coins);
        int hidden = 0;
        for (int i = 0; i < t.targetCount; i++) {
            hidden += t.targetVisible[i] ? 0 : 1;
        }
        assertTrue("a collected item is gone", hidden >= 3);
    }

    @Test
    public void aMissCollapsesTheTowerAndTheTryEndsInTheResults() {
        TowerDefenseScreen t = (TowerDefenseScreen) Emulator.play(11, 1);
        // A launch 40 px or more off the lane lands beside the tower, which collapses (phase 2).
        for (int i = 0; i < 300 && t.phase == 0; i++) {
            stack(t, 40, 200);
        }
        assertEquals("a walker launched away from the tower lands and the tower collapses", 2, t.phase);
        for (int i = 0; i < 100 && t.overlay == null; i++) {
            Emulator.frames(1);
        }
        assertEquals(1002, t.state);
        assertTrue(t.overlay instanceof VibrationFlags);
    }

    @Test
    public void aContinueRestartsTheLevelAndPlayGoesOn() {
        TowerDefenseScreen t = (TowerDefenseScreen) Emulator.play(11, 1);
        GameScreen2Test.setBank(5000);
        // With 5000 in the bank the miss leads to a continue instead of results, and the bank
        // reads 0 afterwards.
        for (int i = 0; i < 300 && t.state == 1001; i++) {
            stack(t, 40, 200);
        }
        assertEquals("the try restarts at the ready screen", 1000, t.state);
        assertEquals(0, GameState.getScore());
        assertEquals("the tower stands again", 0, t.phase);
        assertEquals(1, t.soldierCount);
        Emulator.press(FIVE);
        assertEquals(1001, t.state);
        for (int i = 0; i < 60; i++) {
            stack(t, 0, 3);
        }
        assertEquals("no collapse right after the continue", 0, t.phase);
        assertEquals(1001, t.state);
        assertTrue("walkers come again", nearest(t) >= 0);
    }

    @Test
    public void theLevelAdvancesAfterItsWavesAndTheGaugeNarrows() {
        TowerDefenseScreen t = (TowerDefenseScreen) Emulator.play(11, 1);
        CheatScreen.invincible = true;
        // Clearing level 1's waves narrows the gauge half-width by 5.
        int width = t.gaugeHalfWidth;
        for (int i = 0; i < 800 && t.level == 1; i++) {
            stack(t, 0, 3);
        }
        assertEquals(2, t.level);
        assertEquals(1001, t.state);
        assertEquals(width - 5, t.gaugeHalfWidth);
    }

    @Test
    public void reachingTheStoryGoalClearsTheStage() {
        // loadAndStart with mode 0 plays the story stage for game 11, whose goal count ends play
        // in state 1009.
        int row = GameScreen2Test.storyRow(11);
        TowerDefenseScreen t = (TowerDefenseScreen) GameScreen2Test.loadAndStart(11, 0);
        assertEquals("story starts at the row's level", GameState.startLevel, t.level);
        CheatScreen.invincible = true;
        for (int i = 0; i < 3000 && t.state == 1001; i++) {
            stack(t, 0, 3);
        }
        assertEquals(1009, t.state);
        assertEquals(GameState.requiredItems, GameCanvas.coins);
        for (int i = 0; i < 100 && MainCanvas.currentScene == t; i++) {
            Emulator.frames(1);
        }
        GameScreen2Test.assertStageCleared(t, row);
    }

    @Test
    public void setLevelRestartsAtThatLevel() {
        TowerDefenseScreen t = (TowerDefenseScreen) Emulator.play(11, 1);
        // 25 is over the cap, so the game restarts on the ready screen at level 20.
        t.setLevel(25);
        assertEquals(1000, t.state);
        assertEquals("the level is capped at 20", 20, t.level);
    }
}
