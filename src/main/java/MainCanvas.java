/*
 * The MIDP canvas that runs the game. The constructor sets up the display and game state, opens
 * scene 12 and starts a thread that calls repaint, then sleeps out the rest of frameDelayMs. Each
 * paint is one frame: it passes the pending key to currentScene, ticks the scene, applies shake
 * and FPS text, clears to black and renders. Key callbacks only record into lastKey and Display
 * flags, which paint consumes. hideNotify pauses or flags the current screen, and setScene swaps
 * scenes by numeric id.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

final class MainCanvas extends Canvas implements Config, Runnable {

    static MIDlet midlet;
    static BaseScreen currentScene;
    static int lastKey;
    static Thread gameThread;
    /**
     * Set by hideNotify. While it is set, paint draws nothing until the display is shown again.
     */
    boolean hidden;
    static int frameDelayMs;
    static long frameStart;
    public static long fpsStart;
    public static long fpsReport; // time of the last FPS text update

    public static int frameCount;
    static boolean keyHandled; // the pressed key has reached the scene at least once
    static boolean repainting;
    /**
     * Frames left in the resume delay. Each one sleeps 50 ms, and the last one (value 1) may reset
     * timers.
     */
    static int pauseFrames;

    static {
        frameDelayMs = 100;
        frameStart = 0;
        fpsStart = 0;
        fpsReport = 0;
    }

    public MainCanvas(MIDlet m) {
        setFullScreenMode(true);
        midlet = m;
        AppStarter.start(m, this, 240, 300);
        GameState.init();
        Display.setSize(240, 300);
        setScene(12, false);
        gameThread = new Thread(this);
        gameThread.start();
    }

    public final void run() {
        while (true) {
            try {
                frameStart = System.currentTimeMillis();
                repaint();
                // sleep for what is left of the frame time
                if (frameDelayMs > 0) {
                    // For example, with a 100 ms delay and 30 ms spent since frameStart, the
                    // thread sleeps 70 ms. A frame that took longer sleeps 0 ms.
                    long remaining = Math.max(0, frameDelayMs - (System.currentTimeMillis() - frameStart));
                    if (remaining >= 0) {
                        try {
                            Thread.sleep(remaining);
                        } catch (InterruptedException ie) { /* ignore */ }
                    }
                }


            } catch (Exception ex) {
                // swallow, keep loop alive

            }
        }
    }

    /**
     * Clearing keyHandled makes sure that a release arriving before the next paint does not cancel
     * the press, so the scene sees the key at least once.
     */
    protected final void keyPressed(int keyCode) {
        lastKey = keyCode;
        keyHandled = false;
        Display.keyPressed = true;
        Display.processKeys();
    }

    protected final void keyReleased(int keyCode) {
        Display.keyReleased = true;
        // A press that the scene has already seen ends here, so a short press acts only once.
        if (keyHandled) {
            Display.keyPressed = false;
        }
    }

    public final void paint(Graphics g) {
        try {
            if (pauseFrames == 1) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
                // Timers are reset only for screen ids above 12 other than 14, 15, 17 and 18.
                if (GameState.screen > 12 && GameState.screen != 15 && GameState.screen != 14 && GameState.screen != 18 && GameState.screen != 17) {
                    Display.resetTimers();
                }
                pauseFrames--;
            } else if (pauseFrames != 0) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                }
                pauseFrames--;
            }
            if (hidden) {
                // Once the display reports the canvas shown again, the screen is filled black, the
                // five-frame delay starts and hidden is cleared. Every frame while hidden returns
                // before any input, tick or render.
                if (((Displayable) DisplayHolder.display).isShown()) {
                    repainting = true;
                    pauseFrames = 5;

                    g.setColor(0);
                    g.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
                    hidden = false;
                }
                try {
                    Thread.yield();
                } catch (Exception exception) {
                }
                return;
            }
            // The key is delivered on every paint while keyPressed stays set, so a held key
            // reaches the scene once per frame.
            if (Display.keyPressed) {
                Display.keyCode = lastKey;
                currentScene.processInput();
                keyHandled = true;
            }
            // The release is handled after delivery, so a press and release within one frame still
            // reach the scene once.
            if (Display.keyReleased) {
                Display.keyReleased = false;
                Display.keyPressed = false;
            }

            currentScene.tickFrame();
            frameCount++;
            Display.graphics = g;
            // Shifts the drawing one pixel right or left in turn each frame until shakeCounter
            // reaches shakeLimit, then switches shaking off.
            if (Display.shakeEnabled) {
                if (Display.shakeCounter < Display.shakeLimit) {
                    if (Display.shakeDirection) {
                        Display.graphics.translate(1, 0);
                        Display.shakeDirection = false;
                    } else {
                        Display.graphics.translate(-1, 0);
                        Display.shakeDirection = true;
                    }
                } else {
                    Display.shakeEnabled = false;
                }
                Display.shakeCounter++;
            }
            if (Display.showFps) {
                long current = System.currentTimeMillis();

                if (fpsStart == 0) {
                    fpsStart = System.currentTimeMillis();
                } else if (current - fpsStart > 0) {
                    // 2000 / (elapsed << 1) equals 1000 / elapsed; for example, 50 ms between
                    // paints gives 20 FPS. fpsStart moves every frame, so the value reflects the
                    // last frame only, while the text changes at most every 500 ms.
                    long fps = 2000 / (current - fpsStart << 1);
                    if (current - fpsReport > 500) {
                        fpsReport = current;
                        BaseScreen.fpsText = "FPS " + fps;
                    }
                    fpsStart = current;
                }
            }

            // The placeholder art draws outlines only, so each frame starts from black.
            g.setColor(0);
            g.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
            currentScene.renderFrame();
            repainting = false;
        } catch (Exception exception) {
        }
    }

    static void exit() {
        midlet.notifyDestroyed();
    }

    /**
     * Releases the old scene only when leaving a screen below 12, and always calls its
     * onLeave(-1). Without preload, it records the previous screen, sets GameState.screen and
     * builds the scene. With preload, it hands the id to a LoadingScene and leaves
     * GameState.screen unchanged.
     */
    static void setScene(int id, boolean preload) {
        if (currentScene != null) {
            if (GameState.screen < 12) {
                currentScene.release();
            }
            currentScene.onLeave(-1);
        }
        currentScene = null;
        if (!preload) {
            GameState.previousScreen = GameState.screen;
            GameState.screen = id;
            currentScene = createScene(id);
        } else {
            currentScene = new LoadingScene(false, id);
        }
    }

    /**
     * Ids 14 and 18 build the same ListScene with the header off and on. Any id not listed returns
     * null, which leaves currentScene null.
     */
    static BaseScreen createScene(int id) {
        System.gc();
        switch (id) {
            case 0:
                return new TitleScene(false);
            case 1:
                return new GameScreen2(false);
            case 2:
                return new ShopScene(false);
            case 3:
                return new PlayScreen2(false);
            case 4:
                return new GameplayScreen(false);
            case 5:
                return new LevelScreen(false);
            case 6:
                return new GameScreen(false);
            case 7:
                return new CreditsScene(true);
            case 8:
                return new ChallengeScene(false);
            case 9:
                return new PlayScreen(false);
            case 10:
                return new RingPhysics(false);
            case 11:
                return new TowerDefenseScreen(false);
            case 12:
                return new GameMenuScreen(false);
            case 14:
                ListScene.showHeader = false;
                return new ListScene(false);
            case 17:
                return ListScene.create(false);
            case 18:
                ListScene.showHeader = true;
                return new ListScene(false);
        }
        return null;
    }

    /**
     * Drops any held key and pauses through Display. On a screen below 12 whose scene is not in
     * state 1007, it pauses the scene, or sets MainMenu.dialogChoice to 1 when an overlay is open.
     * State 1002 also sets VibrationFlags.pending. On screen 12, states 11 and 8 set a pending
     * exit or save.
     */
    protected final void hideNotify() {
        frameStart = System.currentTimeMillis();
        hidden = true;
        Display.keyCode = -1;
        Display.keyPressed = false;
        Display.keyReleased = true;
        Display.pauseAll();
        Display.releaseAudio();
        Thread.yield();

        if (GameState.screen < 12 && currentScene != null && currentScene.state != 1007) {
            if (currentScene.overlay == null) {
                currentScene.pause();
            } else {
                MainMenu.dialogChoice = 1;
            }
            if (currentScene.state == 1002) {
                VibrationFlags.pending = 1;
            }
        } else if (GameState.screen == 12 && currentScene != null) {
            if (currentScene.state == 11) {
                GameState.pendingExit = 1;
            } else if (currentScene.state == 8) {
                GameState.pendingSave = 1;
            }
        }
    }

    /**
     * Only resets timing and key state. The redraw and the resume delay happen in paint through
     * the hidden flag.
     */
    protected final void showNotify() {
        frameStart = System.currentTimeMillis();
        if (GameState.screen >= 12) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
        Display.keyCode = -1;
        Display.keyPressed = false;
        Display.keyReleased = true;

    }
}
