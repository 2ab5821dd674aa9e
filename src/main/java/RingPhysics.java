import javax.microedition.lcdui.Graphics;

/**
 * Mini-game 10: a ring (OrbitRing) spins about its upright axis in front of the layer. Each press
 * of select or 5 gives it spin; friction takes spin away, faster on later levels. Every full turn
 * counts as an item, the degrees turned are the score, and ten turns clear a level. When the spin
 * is gone the ring topples and the try ends.
 */
final class RingPhysics extends GameCanvas {

    /** The angle tables OrbitRing places its points with: sin and cos x 1000. */
    static int[] yTable = Display.sinTable;
    static int[] xTable = Display.cosTable;

    /** The ring project reads: its rotation, centerX and baseY place the points on screen. */
    static OrbitRing ring;

    int spin;
    int turned;

    RingPhysics(boolean fromMenu) {
        this.fromMenu = fromMenu;
        // Starts in the loading state; loadStep -2 gives two frames before step 0 runs.
        setState(1007);
        loadStep = -2;
    }

    /**
     * Turns each point (x, y, z) about the upright axis by the ring's rotation and projects it with
     * perspective around (centerX, baseY) into (screenX, screenY).
     */
    static void project(Rect[] points) {
        // Angles go through wrapAngle before indexing the tables, so any rotation value is
        // accepted.
        int cos = Display.cosTable[Display.wrapAngle(ring.rotation)];
        int sin = Display.sinTable[Display.wrapAngle(ring.rotation)];
        for (int i = 0; i < points.length; i++) {
            // depth must stay above 0: with z 0 that holds while |x| < 256. At rotation 0 (sin 0,
            // cos 1000) a point with x 120 and z 0 lands 120 right of centerX.
            int depth = 256 + points[i].x * sin / 1000 + points[i].z;
            points[i].screenX = ring.centerX + points[i].x * cos / 1000 * 256 / depth;
            points[i].screenY = ring.baseY + points[i].y * 256 / depth;
        }
    }

    final void onLeave(int step) {
        ring = null;
    }

    final void setLevel(int levelNumber) {
        if (levelNumber > 20) {
            levelNumber = 20;
        }
        level = levelNumber;
        setState(1000);
    }

    final void retryLevel() {
        setState(1000);
        resetHud();
    }

    final void startLevel() {
        if (1 == GameState.mode) {
            level = 1;
        } else {
            level = GameState.startLevel;
        }
        setState(1000);
        Display.setSoftKeys(1, 4);
        GameCanvas.invincibleTimer = 0;
    }

    final void setState(int newState) {
        state = newState;
        switch (state) {
        case 1000:
            score = 0;
            GameCanvas.coins = 0;
            // Each try starts with 20 degrees a tick.
            spin = 20;
            turned = 0;
            progress = 0;
            progressMax = 10;
            ring.rotation = 0;
            ring.baseY = 150;
            ring.rotate();
            backdrop.reset();
            stateTimer = 0;
            break;

        case 1001:
            Display.playMusic(GameState.music);
            break;

        case 1005:
            level++;
            if (99 < level) {
                level = 99;
            }
            progress = 0;
            announceLevel();
            // Set directly, not through setState, so the music is not restarted.
            state = 1001;
            break;

        case 1008:
            // Without 5000 for a continue the ring drops in state 1008; otherwise the level
            // restarts.
            if (GameCanvas.cannotAfford(5000)) {
                Display.playSound(-1, false);
                stateTimer = 0;
            } else {
                payContinue();
                retryLevel();
            }
            break;

        case 1009:
            stateTimer = 0;
            Display.playSound(661, false);
            break;

        case 1002:
            showResult(null, score, GameCanvas.coins);
            break;
        }
    }

    final void update() {
        switch (state) {
        case 1001:
            if (GameState.reachedGoal(GameCanvas.coins) && GameState.mode == 0) {
                setState(1009);
                break;
            }
            updateTimers();
            // friction: 1 degree per tick every other tick, plus 1 every five levels
            if (MainCanvas.frameCount % 2 == 0) {
                // Levels 1 to 4 lose 1 every other tick, level 5 loses 2, level 10 loses 3.
                spin -= 1 + level / 5;
            }
            // With the cheat the spin floors at 1, so the ring never topples.
            if (spin <= 0 && CheatScreen.invincible) {
                spin = 1;
            }
            if (spin <= 0) {
                setState(1008);
                break;
            }
            ring.rotation = Display.wrapAngle(ring.rotation + spin);
            ring.rotate();
            score += spin;
            turned += spin;
            // spin is at most 45, so one tick finishes at most one turn and the remainder carries
            // over.
            if (turned >= 360) {
                turned -= 360;
                GameCanvas.coins++;
                Display.playSound(655, false);
                if (++progress >= progressMax) {
                    setState(1005);
                }
            }
            break;

        case 1008:
            // the ring topples and drops out of view
            ring.baseY += 10;
            ring.rotate();
            if (ring.baseY > 350) {
                setState(1002);
            }
            break;

        case 1009:
            ring.rotation = Display.wrapAngle(ring.rotation + spin);
            ring.rotate();
            stateTimer++;
            if (stateTimer >= 50) {
                GameState.advanceStage(true);
            }
            break;

        case 1007:
            switch (loadStep) {
            case 0:
                loadAssets();
                break;

            case 1:
                ring = new OrbitRing(150, 70, 0, 120);
                backdrop = new SceneHost(Display.graphics, 10);
                break;

            case 2:
                startLevel();
                // startLevel moved to 1000; loading is kept as the state until its last step.
                state = 1007;
                break;

            case 100:
                state = 1000;
                break;
            }
            // The counter stops at 3, the step count handleLoadingKey and drawLoading are given.
            if (loadStep < 3) {
                loadStep++;
            }
            break;
        }
    }

    final void handleInput() {
        switch (state) {
        case 1001:
            if (Display.keyCode == -20 || Display.keyCode == 53) {
                // Each press adds 6, capped at 45 degrees a tick.
                spin = Math.min(spin + 6, 45);
                consumeKey();
            }
            break;

        case 1007:
            handleLoadingKey(loadStep, 3);
            break;
        }
    }

    final void render() {
        Graphics g = Display.graphics;
        if (state == 1007) {
            drawLoading(loadStep, 3, GameState.difficulty);
            return;
        }
        backdrop.paint(g, 0, 0);
        g.setColor(0xFFFF00);
        ring.draw(g);
        drawStatus(level, score);
        drawIndicators();
        drawLabel(ring.centerX, ring.baseY - 80);
        GameCanvas.drawProgress(progress, progressMax, 4, 27);
        effects.paint(g, 0, 0);
        if (state == 1009) {
            drawGoalMessage();
        }
    }
}
