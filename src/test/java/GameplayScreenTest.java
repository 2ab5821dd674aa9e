import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class GameplayScreenTest {

    /** Challenge: the corridor scrolls, a centre pickup counts, steering left hits the wall, the results open. */
    @Test
    public void challengeScrollsCountsAndEndsAtTheWall() throws Exception {
        Emulator.start();
        GameplayScreen game = (GameplayScreen) Emulator.play(4, 1);
        assertEquals(1001, game.state);
        Emulator.frames(60);
        // The corridor climbs, so cameraY goes negative; 60 frames carry it past -600.
        assertTrue(game.cameraY < -600);
        assertTrue(GameCanvas.coins >= 1);
        Emulator.press(-3);
        assertEquals(0, game.player.mode);
        // until waits up to the given number of frames for the state: 1008 dying, then 1002 the
        // results.
        assertTrue(Emulator.until(1008, 100));
        assertTrue(Emulator.until(1002, 200));
        assertTrue(game.overlay instanceof VibrationFlags);
    }

    /** Story: the centre pickups reach the day's goal, and the goal state closes the stage. */
    @Test
    public void storyGoalClearsTheStage() throws Exception {
        Emulator.start();
        int[][] table = DataLoader.load(69);
        for (int row = 0; row < table.length; row++) {
            // The first table-69 row of game 4 sets the story goal and start level.
            if (table[row][0] == 4) {
                GameState.loadGameInfo(row);
                break;
            }
        }
        GameplayScreen game = (GameplayScreen) Emulator.play(4, 0);
        Emulator.press(-5);
        assertTrue(game.player.targetY < game.player.floorY);
        CheatScreen.invincible = true;
        assertTrue(Emulator.until(1009, 2000));
        assertTrue(GameState.reachedGoal(GameCanvas.coins));
        Emulator.frames(80);
        assertNotSame(game, MainCanvas.currentScene);
        CheatScreen.invincible = false;
    }

    /** The filled width of the HUD progress bar at (4, 27) when the scene draws a frame. */
    static int barWidth(GameCanvas game) {
        // Renders one frame into a 240x300 image and counts the 0x40FF40 pixels in x 4 to 63 on
        // row y 29. The mask drops the alpha byte before comparing.
        Image image = Image.createImage(240, 300);
        Display.graphics = image.getGraphics();
        game.render();
        int[] row = new int[60];
        image.getRGB(row, 0, 60, 4, 29, 60, 1);
        int width = 0;
        for (int i = 0; i < 60; i++) {
            width += (row[i] & 0xFFFFFF) == 0x40FF40 ? 1 : 0;
        }
        return width;
    }

    /** The corridor climbs, so the bar's numbers are both negative: it still fills, and is full at the level change. */
    @Test
    public void progressBarFillsAsThePlayerClimbs() throws Exception {
        Emulator.start();
        GameplayScreen game = (GameplayScreen) Emulator.play(4, 1);
        CheatScreen.invincible = true;
        assertTrue(barWidth(game) < 10);
        int width = 0;
        for (int i = 0; i < 3000 && game.level == 1; i++) {
            width = barWidth(game);
            Emulator.frames(1);
        }
        CheatScreen.invincible = false;
        assertEquals(2, game.level);
        // The width was last read one frame before the level changed, so 57 of 60 pixels is
        // accepted.
        assertTrue("full at the level change (" + width + ")", width >= 57);
    }
}
