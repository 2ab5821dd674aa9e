/*
 * Goes from a fresh start to the main menu, checks that it shows the mode list (state 5) with at
 * least five modes, and that DOWN moves the cursor as Display.nextIndex computes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MainMenuTest {

    @Test
    public void startReachesTheModeList() throws Exception {
        Emulator.start();
        Emulator.toMainMenu();
        GameMenuScreen menu = (GameMenuScreen) MainCanvas.currentScene;
        assertEquals(5, menu.state);
        assertTrue(GameMenuScreen.modeCount >= 5);
        int index = GameState.menuIndex;
        Emulator.press(-2);
        assertEquals(Display.nextIndex(index, GameMenuScreen.modeCount), GameState.menuIndex);
    }
}
