/*
 * Walks the menus by key presses through the Emulator and checks the states, save values and
 * scenes that each key leads to. modeList brings whatever scene came before back to the mode list
 * (state 5), so tests can run in any order, including after other test classes. pick, keys and
 * playGame build on it, draw renders outside MainCanvas so that a drawing exception fails the
 * test, and statePlayers swaps the music players for proxies that only record start and stop.
 * Tests that change shared statics (sound, save, players) turn the sound off again, and the music
 * test restores its players in a finally block.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;


import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * The menus as a player reaches them by keys (MicroEmulator raw codes): the mode list, options,
 * name entry, help and about pages, sound, the pause menu and the cheat view.
 */
public class MenusTest {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT1 = -6, SOFT2 = -7, BACK = -8;
    /**
     * Typing this sequence opens the cheat view over whatever scene is current.
     */
    static final int[] CHEAT = {'*', '1', '9', '7', '3'};

    /** The mode list, from the first start (intro, sound prompt, title) or from any other scene. */
    static GameMenuScreen modeList() throws Exception {
        Emulator.start();
        if (Display.backdrop == null) {
            // another test class went straight into a game: the start-up intro loads the shared art
            GameMenuScreen.phase = 0;
            MainCanvas.setScene(12, false);
        }
        BaseScreen scene = MainCanvas.currentScene;
        // States up to 4 come before the list (intro, sound prompt, title), and toMainMenu
        // finishes them.
        if (scene instanceof GameMenuScreen && scene.state <= 4) {
            Emulator.toMainMenu();
        } else if (!(scene instanceof GameMenuScreen) || scene.state != 5) {
            // Any other scene is replaced by the menu scene at phase 1, and the loop waits up to
            // 50 frames for the list.
            GameMenuScreen.phase = 1;
            MainCanvas.setScene(12, false);
            Emulator.until(5, 50);
        }
        assertEquals(5, MainCanvas.currentScene.state);
        return (GameMenuScreen) MainCanvas.currentScene;
    }

    /** Moves the list cursor down to the mode, by keys. */
    static void pick(int mode) {
        // At most modeCount presses of DOWN, enough to visit every entry once; visibleModes maps
        // the cursor row to a mode id.
        for (int i = 0; i < GameMenuScreen.modeCount && GameMenuScreen.visibleModes[GameState.menuIndex] != mode; i++) {
            Emulator.press(DOWN);
        }
        // Fails if the mode is not listed, before SELECT could open the wrong entry.
        assertEquals(mode, GameMenuScreen.visibleModes[GameState.menuIndex]);
        Emulator.press(SELECT);
    }

    static boolean listed(int mode) {
        for (int i = 0; i < GameMenuScreen.modeCount; i++) {
            if (GameMenuScreen.visibleModes[i] == mode) {
                return true;
            }
        }
        return false;
    }

    /** Draws the current scene outside MainCanvas (whose paint swallows errors), so a draw fault fails. */
    static void draw() {
        Display.graphics = Emulator.graphics;
        MainCanvas.currentScene.renderFrame();
    }

    static void keys(int[] codes) {
        for (int i = 0; i < codes.length; i++) {
            Emulator.press(codes[i]);
        }
    }

    /** Mini-game 1 (GameScreen2) in challenge mode, through loading and the ready screen into play. */
    static GameCanvas playGame() {
        GameState.mode = 1;
        MainCanvas.setScene(1, false);
        // Waits up to 100 frames for loadStep to reach 11 before the first key.
        for (int i = 0; i < 100 && MainCanvas.currentScene.loadStep < 11; i++) {
            Emulator.frames(1);
        }
        Emulator.press(SELECT);
        assertTrue(Emulator.until(1000, 50));
        Emulator.press(SELECT);
        assertEquals(1001, MainCanvas.currentScene.state);
        return (GameCanvas) MainCanvas.currentScene;
    }

    @Test
    public void modeListEntriesLeadWhereTheCodeSays() throws Exception {
        modeList();
        assertFalse(listed(10)); // no Operator-Link property: no link mode
        // Mode 5 opens screen 18 in mode 0; mode 13 opens screen 17.
        pick(5);
        assertEquals(18, GameState.screen);
        assertEquals(0, GameState.mode);
        modeList();
        pick(13);
        assertEquals(17, GameState.screen);
        GameMenuScreen menu = modeList();
        // Options is state 8, help 16, about 18 and the exit prompt 11.
        pick(6);
        assertEquals(8, menu.state);
        Emulator.press(BACK);
        assertEquals(5, menu.state);
        pick(7);
        assertEquals(16, menu.state);
        Emulator.press(SOFT1);
        assertEquals(5, menu.state);
        pick(8);
        assertEquals(18, menu.state);
        Emulator.press(BACK);
        pick(9);
        assertEquals(11, menu.state);
        assertEquals(1, GameState.choice); // "no" preselected; "yes" calls MainCanvas.exit
        draw();
        Emulator.press(SELECT);
        assertEquals(5, menu.state);
        assertSame(menu, MainCanvas.currentScene);
    }

    @Test
    public void nameEntryFromChallengeIsSavedAndLoadedAtTheNextStart() throws Exception {
        GameMenuScreen menu = modeList();
        // refreshModes recomputes the list from the save: a new player has no mode 4, while
        // unlockAll adds it.
        GameState.resetSave(); // a new player
        GameMenuScreen.refreshModes();
        assertFalse(listed(4));
        GameState.unlockAll();
        GameMenuScreen.refreshModes();
        pick(4);
        assertEquals(20, menu.state);
        assertEquals(1, GameState.mode);
        // Two taps on 2 give B, then each single tap gives that key's first letter up to W from 9;
        // the final 2 would be a ninth character and is dropped. The 16 frames commit the last
        // letter.
        keys(new int[] {'2', '2', '3', '4', '5', '6', '7', '8', '9', '2'});
        Emulator.frames(16);
        assertEquals("BDGJMPTW", GameMenuScreen.keyBuffer); // multi-tap, at most 8 characters
        // LEFT and '*' each remove one character, taking BDGJMPTW back to BDGJMP.
        Emulator.press(LEFT);
        Emulator.press('*');
        assertEquals("BDGJMP", GameMenuScreen.keyBuffer);
        draw();
        // Leaving by BACK stores no name.
        Emulator.press(BACK);
        assertTrue(Emulator.until(5, 30));
        assertNull(GameState.playerName);
        pick(4);
        // A pause commits B; then 2 starts A, and pressing 3 commits it and starts D, giving BAD.
        keys(new int[] {'2', '2'});
        Emulator.frames(16);
        keys(new int[] {'2', '3'});
        Emulator.press(UP); // focus on OK
        Emulator.press(SOFT2);
        assertEquals(14, GameState.screen);
        assertEquals("BAD", GameState.playerName);
        GameState.playerName = null;
        GameState.init(); // the next start
        assertEquals("BAD", GameState.playerName);
        modeList();
        pick(4);
        // With a name saved, mode 4 goes straight to screen 14 and skips name entry.
        assertEquals(14, GameState.screen);
    }

    @Test
    public void optionsSwitchSoundEditTheNameAndResetTheSave() throws Exception {
        GameMenuScreen menu = modeList();
        GameState.saveName("ANN");
        GameState.setValue(2, 1);
        GameState.addScore(500);
        GameState.unlockAll();
        GameMenuScreen.refreshModes();
        pick(6);
        assertEquals(8, menu.state);
        boolean sound = Display.isSoundOn();
        Emulator.press(SELECT); // sound row
        assertEquals(!sound, Display.isSoundOn());
        assertEquals(!sound, MusicPlayer.musicEnabled);
        GameState.setValue(GameConstants.SLOT_SOUND, 7);
        GameState.init(); // the next start reads the saved setting
        assertEquals(!sound, Display.isSoundOn());
        // Sound is turned off so the rest of the test runs silent.
        Display.setSoundOn(false);
        Emulator.press(DOWN); // player name row
        Emulator.press(SELECT);
        assertEquals(20, menu.state);
        assertEquals("ANN", GameMenuScreen.keyBuffer);
        // '6' appends M to the loaded name, and SOFT2 saves ANNM.
        Emulator.press('6');
        Emulator.press(SOFT2);
        assertEquals(8, menu.state);
        assertEquals("ANNM", GameState.playerName);
        keys(new int[] {DOWN, DOWN}); // reset row
        Emulator.press(SELECT);
        assertEquals(12, menu.subMenu.state);
        assertEquals(1, GameState.menuSubIndex); // "no" preselected
        draw();
        Emulator.press(BACK);
        assertEquals(8, menu.subMenu.state);
        assertEquals("ANNM", GameState.playerName); // not erased
        Emulator.press(SELECT);
        // LEFT moves to "yes", so this SELECT resets the save and shows state 13.
        Emulator.press(LEFT);
        Emulator.press(SELECT);
        assertEquals(13, menu.subMenu.state);
        draw();
        // Reloading after the reset shows that name, score, progress and the mode 4 unlock are all
        // gone.
        GameState.init();
        assertNull(GameState.playerName);
        assertEquals(0, GameState.getScore());
        assertFalse(GameState.hasProgress());
        assertFalse(listed(4));
        assertEquals(6, GameMenuScreen.visibleModes[GameState.menuIndex]);
        Emulator.press(SELECT);
        assertEquals(8, menu.subMenu.state);
        Emulator.press(BACK);
        assertEquals(5, menu.state);
    }

    @Test
    public void helpGuideAndAboutPagesTurnAndGoBack() throws Exception {
        GameMenuScreen menu = modeList();
        pick(7);
        // Four help pages (state 16), then twelve guide pages (state 17), then back to help; at i
        // 16 the index is (16 - 4) % 12 = 0 on help page 0.
        int[] pages = {16, 16, 16, 16, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 16};
        for (int i = 0; i < pages.length; i++) {
            assertEquals(pages[i], menu.subMenu.state);
            assertEquals(i < 4 ? i : (i - 4) % 12, GameState.menuSubIndex);
            draw();
            Emulator.press(RIGHT);
        }
        // The loop's last RIGHT reached help page 1, so two LEFTs go back to help page 0 and then
        // wrap to guide page 11.
        Emulator.press(LEFT);
        Emulator.press(LEFT);
        assertEquals(17, menu.subMenu.state);
        assertEquals(11, GameState.menuSubIndex);
        Emulator.press(BACK);
        assertEquals(5, menu.state);
        pick(8);
        assertEquals(18, menu.subMenu.state);
        // The twelve about pages wrap from 11 back to 0, and LEFT goes from 0 to 11.
        for (int i = 0; i < 12; i++) {
            assertEquals(i, GameState.menuSubIndex);
            draw();
            Emulator.press(RIGHT);
        }
        assertEquals(0, GameState.menuSubIndex);
        Emulator.press(LEFT);
        assertEquals(11, GameState.menuSubIndex);
        Emulator.press(SOFT1);
        assertEquals(5, menu.state);
    }

    @Test
    public void pauseMenuOpensOverAGameAndItsRowsWork() throws Exception {
        modeList();
        GameCanvas game = playGame();
        Emulator.press(SOFT1); // the pause soft key
        assertTrue(game.overlay instanceof MainMenu);
        assertTrue(game.paused);
        MainMenu pause = (MainMenu) game.overlay;
        boolean music = Display.isMusicOn();
        // One row down is sound, which switches music and sound together.
        Emulator.press(DOWN);
        Emulator.press(SELECT); // sound on/off
        assertEquals(!music, Display.isMusicOn());
        assertEquals(!music, Display.isSoundOn());
        Emulator.press(DOWN);
        Emulator.press(SELECT); // help
        assertEquals(16, pause.overlay.state);
        Emulator.press(RIGHT);
        assertEquals(1, GameState.menuSubIndex);
        draw();
        // BACK from help returns to the pause list, state 0.
        Emulator.press(BACK);
        assertEquals(0, pause.state);
        keys(new int[] {DOWN, DOWN, DOWN, SELECT}); // exit
        assertEquals(5, pause.state);
        assertEquals(1, MainMenu.dialogChoice); // "no" preselected; "yes" calls MainCanvas.exit
        draw();
        Emulator.press(SELECT);
        assertEquals(0, pause.state);
        // The cursor stayed on the exit row, so five UPs reach resume at the top.
        keys(new int[] {UP, UP, UP, UP, UP, SELECT}); // resume
        assertNull(game.overlay);
        assertEquals(1, Display.leftSoftKey);
        // paused clears on the frame after the overlay closes.
        Emulator.frames(1);
        assertFalse(game.paused);
        Display.setSoundOn(false);

        Emulator.canvas.hideNotify(); // a call comes in
        assertTrue(game.overlay instanceof MainMenu);
        Emulator.canvas.showNotify();
        Emulator.frames(6);
        keys(new int[] {DOWN, DOWN, DOWN, SELECT, LEFT, SELECT}); // quit to the game list: yes
        Emulator.frames(6);
        assertEquals(14, GameState.screen);

        game = playGame();
        Emulator.press(SOFT1);
        // Switching to mode 0 while paused makes the same quit lead to screen 18, not 14.
        GameState.mode = 0;
        keys(new int[] {DOWN, DOWN, DOWN, SELECT, LEFT, SELECT});
        Emulator.frames(6);
        assertEquals(18, GameState.screen);

        game = playGame();
        Emulator.press(SOFT1);
        keys(new int[] {DOWN, DOWN, DOWN, DOWN, SELECT, LEFT, SELECT}); // quit to the main menu: yes
        assertTrue(Emulator.until(5, 60));
        assertEquals(12, GameState.screen);
    }

    /** This machine has no audio device, so each track is a player that only keeps its state. */
    static Player[] statePlayers(final int[] states) {
        // Twelve tracks, numbered from 651, so track t uses index t - 651.
        Player[] players = new Player[12];
        for (int i = 0; i < 12; i++) {
            final int index = i;
            // 300 and 400 are the Player PREFETCHED and STARTED state constants.
            states[i] = 300;
            players[i] = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    if (method.getName().equals("start")) {
                        states[index] = 400;
                    } else if (method.getName().equals("stop")) {
                        states[index] = 300;
                    }
                    // Int methods such as getState return the recorded state, long methods return
                    // 0, and all others return null.
                    return method.getReturnType() == int.class ? (Object) states[index] : method.getReturnType() == long.class ? (Object) 0L : null;
                }
            });
        }
        return players;
    }

    @Test
    public void gameMusicStopsWhenHiddenAndStartsAgainOnResume() throws Exception {
        modeList();
        Player[] loaded = MusicPlayer.players;
        int[] states = new int[12];
        try {
            // With no players loaded, playSound must do nothing.
            MusicPlayer.players = null;
            Display.setSoundOn(true);
            Display.playSound(651, false); // before loadAll: nothing plays, nothing throws
            MusicPlayer.players = statePlayers(states);
            GameCanvas game = playGame();
            int track = MusicPlayer.currentTrack;
            assertTrue(track >= 651);
            // The game's track is started when play begins.
            assertEquals(400, states[track - 651]);
            Emulator.canvas.hideNotify(); // a call comes in: both pause calls stop the track
            Emulator.canvas.showNotify();
            assertTrue(game.overlay instanceof MainMenu);
            assertEquals(300, states[track - 651]);
            // resume starts the stopped track again.
            MusicPlayer.resume();
            assertEquals(400, states[track - 651]);
        } finally {
            // Sound and the loaded players are restored even if an assertion fails.
            Display.setSoundOn(false);
            MusicPlayer.players = loaded;
        }
    }

    @Test
    public void cheatViewOpensOverTheCurrentScreenAndItsOptionsWork() throws Exception {
        modeList();
        GameCanvas game = playGame();
        keys(CHEAT);
        assertTrue(game.overlay instanceof CheatScreen);
        draw();
        // Option 1 then SELECT switches invincibility and closes the view; the same keys switch it
        // back off.
        Emulator.press('1');
        Emulator.press(SELECT);
        assertNull(game.overlay);
        assertTrue(CheatScreen.invincible);
        keys(CHEAT);
        keys(new int[] {'1', SELECT});
        assertFalse(CheatScreen.invincible);
        keys(CHEAT);
        // Option 2 followed by digits 1 and 2 sets level 12 and goes to the ready screen; option 3
        // adds 1000 coins.
        keys(new int[] {'2', '1', '2', SELECT});
        assertEquals(12, game.level);
        assertEquals(1000, game.state);
        int necklaces = GameCanvas.coins;
        keys(CHEAT);
        keys(new int[] {'3', SELECT});
        assertEquals(necklaces + 1000, GameCanvas.coins);

        GameState.resetSave();
        GameMenuScreen.refreshModes();
        modeList();
        assertFalse(listed(4));
        // The cheat view opens over the menu as well; option 4 unlocks every mode, which brings
        // mode 4 back into the list.
        keys(CHEAT);
        assertNotNull(MainCanvas.currentScene.overlay);
        keys(new int[] {'4', SELECT});
        assertNull(MainCanvas.currentScene.overlay);
        assertTrue(GameState.isAllUnlocked());
        assertTrue(listed(4));
    }
}
