import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Drives the mini-games 0, 2, 7, 8 and 10 from loading to their end in both modes. */
public class ScenesTest {

    static GameCanvas open(int id, int mode) throws Exception {
        Emulator.start();
        Emulator.toMainMenu();
        GameState.mode = mode;
        GameState.currentStage = id;
        GameState.requiredDays = 3;
        GameState.bonusLevel = 1;
        MainCanvas.setScene(id, false);
        GameCanvas game = (GameCanvas) MainCanvas.currentScene;
        for (int i = 0; i < 50 && game.state == 1007; i++) {
            Emulator.frames(1);
            if (game.loadStep >= 2 && game.loadStep < 100) {
                Emulator.press(-5);
            }
        }
        assertEquals(1000, game.state);
        Emulator.press(-5);
        assertEquals(1001, game.state);
        return game;
    }

    /** Challenge mode without input: the try ends (time, spin or a hit) in the results overlay. */
    static void endsInResults(int id) throws Exception {
        GameCanvas game = open(id, 1);
        assertTrue(Emulator.until(1002, 1500));
        assertTrue(game.overlay instanceof VibrationFlags);
    }

    @Test public void titleEnds() throws Exception { endsInResults(0); }
    @Test public void runnerEnds() throws Exception { endsInResults(2); }
    @Test public void creditsEnds() throws Exception { endsInResults(7); }
    @Test public void coinsEnd() throws Exception { endsInResults(8); }
    @Test public void ringEnds() throws Exception { endsInResults(10); }

    @Test
    public void ringCountsTurnsToTheStoryGoal() throws Exception {
        GameCanvas game = open(10, 0);
        for (int i = 0; i < 300 && game.state == 1001; i++) {
            Emulator.press(-5);
        }
        assertEquals(1009, game.state);
        assertTrue(GameCanvas.coins >= 3 && game.score > 0);
        for (int i = 0; i < 60 && MainCanvas.currentScene == game; i++) {
            Emulator.frames(1);
        }
        assertNotSame(game, MainCanvas.currentScene);
    }

    @Test
    public void runnerJumpsOnTheKey() throws Exception {
        ShopScene game = (ShopScene) open(2, 1);
        Emulator.press(-5);
        assertTrue(game.jumper.y < 255);
    }
}
