import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts GameMIDlet in MicroEmulator without a window, with the record store in memory, and
 * drives MainCanvas one frame at a time: the frame delay is raised so that the game thread
 * sleeps after its first frame and the tests run every frame themselves.
 */
final class Emulator {

    static MainCanvas canvas;
    static Graphics graphics;

    static synchronized void start() throws Exception {
        if (canvas != null) {
            return;
        }
        // Must be set before the MIDlet starts: the game thread then sleeps for an hour after its
        // first frame, leaving every frame to the tests.
        MainCanvas.frameDelayMs = 3600000;
        Headless headless = new Headless();
        // The emulator in Headless is private, so it is read by reflection to pass these
        // parameters.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common emulator = (Common) field.get(headless);
        List<String> params = new ArrayList<String>();
        // The record store lives in memory, so saved data lasts only for this test process.
        params.add("--rms");
        params.add("memory");
        params.add("--appclassloader");
        params.add("system");
        params.add("--propertiesjad");
        params.add("game.jad");
        params.add("GameMIDlet");
        emulator.initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        // Waits up to 100 x 50 ms = 5 s for the canvas, then 200 ms more for its first frame.
        for (int i = 0; i < 100 && DisplayHolder.display == null; i++) {
            Thread.sleep(50);
        }
        Thread.sleep(200);
        canvas = (MainCanvas) DisplayHolder.display;
        // A 240x300 offscreen image receives every frame the tests run.
        graphics = Image.createImage(240, 300).getGraphics();
        toMainMenu();
    }

    /** Runs n frames of the real loop. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            canvas.paint(graphics);
        }
    }

    /** Presses and releases one key (a raw MIDP code), then runs the frame that handles it. */
    static void press(int rawKey) {
        canvas.keyPressed(rawKey);
        frames(1);
        // The key is released only after a frame has handled the press.
        canvas.keyReleased(rawKey);
        frames(1);
    }

    /** Runs frames until the current screen is in the given state, at most limit frames. */
    static boolean until(int state, int limit) {
        for (int i = 0; i < limit; i++) {
            // The state is checked before each frame, so a screen already in that state returns at
            // once.
            if (MainCanvas.currentScene != null && MainCanvas.currentScene.state == state) {
                return true;
            }
            frames(1);
        }
        return false;
    }

    /** From the start, or from any menu page, to the mode list: sound prompt (off), title, loading. */
    static void toMainMenu() {
        if (!(MainCanvas.currentScene instanceof GameMenuScreen)) {
            GameMenuScreen.phase = 1;
            MainCanvas.setScene(12, false);
        }
        // If the sound prompt does not appear within 300 frames, the presses are skipped and only
        // the wait for the mode list remains.
        if (until(3, 300)) {
            press(-5);
            until(4, 10);
            press(-5);
        }
        until(5, 300);
    }

    /**
     * Starts mini-game id in challenge mode (mode 1) or story mode (mode 0) and keys it through
     * loading (1007) and the ready screen (1000) into play (1001). The random numbers start from
     * the same seed for each game, so that a run does not depend on the tests before it.
     */
    static GameCanvas play(int id, int mode) {
        // Seeding by id makes each game's random numbers the same whatever ran before.
        Display.rng.setSeed(id);
        GameState.mode = mode;
        GameState.currentStage = id;
        CheatScreen.invincible = false;
        MainCanvas.setScene(id, false);
        GameCanvas game = (GameCanvas) MainCanvas.currentScene;
        // At most 100 presses, each taking two frames.
        for (int i = 0; i < 100 && game.state != 1001; i++) {
            press(-5);
        }
        return game;
    }
}
