/*
 * Runs the round as a state machine on the inherited state field: setState does each state's entry
 * work, update advances it each frame, handleInput moves the cursor and render draws. It starts in
 * 1007, which loads over several frames; 1001 is play, 1005 the next level, 1008 time up, 1002 the
 * result and 1009 the reached goal. The static GameCanvas.coins counts items taken and is reset
 * here only in state 1000.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Mini-game 0 (and, through CreditsScene, 7): the shared flow's plainest round, built from
 * GameCanvas's own collectibles and time bar over the scene's layer. Each level lays out 4 + level
 * items; the player moves the pick-up point with the arrows or digits and takes every item it
 * touches. All items taken clear the level; running out of time ends the try.
 */
class TitleScene extends GameCanvas {

    int layerType;
    int cursorX;
    int cursorY;
    int itemsLeft;

    TitleScene(boolean fromMenu) {
        this(fromMenu, 0);
    }

    /** layerType: the SceneHost type, the scene id. */
    TitleScene(boolean fromMenu, int layerType) {
        this.layerType = layerType;
        this.fromMenu = fromMenu;
        setState(1007);
        // Starting at -2 gives two idle loading frames before loadAssets runs at step 0.
        loadStep = -2;
    }

    final void onLeave(int step) {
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

    private void placeItems() {
        // Level 1 gives 5 items; level 8 and above give 12.
        itemsLeft = Math.min(4 + level, 12);
        resetTargets(itemsLeft, 16);
        for (int i = 0; i < itemsLeft; i++) {
            addTarget(Display.random(20, 220), Display.random(60, 260), Display.random(4));
        }
        // Level 1 gives 210 frames of time, level 12 and above 100; update takes one per play
        // frame.
        progressMax = Math.max(100, 220 - 10 * level);
        progress = progressMax;
    }

    final void setState(int newState) {
        state = newState;
        switch (state) {
        case 1000:
            score = 0;
            GameCanvas.coins = 0;
            cursorX = Display.centerX;
            cursorY = Display.centerY;
            placeItems();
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
            placeItems();
            announceLevel();
            // Set directly rather than through setState, so returning to play does not restart the
            // music.
            state = 1001;
            break;

        case 1008:
            // Without 5000 to pay, a sound plays and update counts 20 frames to the result;
            // otherwise the continue is paid and the level restarts with score and coins reset.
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
            // In story mode the goal check comes before any pickup, so reaching it stops play at
            // once.
            if (GameState.reachedGoal(GameCanvas.coins) && GameState.mode == 0) {
                setState(1009);
                break;
            }
            updateTimers();
            int before = GameCanvas.coins;
            if (hitTarget(cursorX, cursorY, 12)) {
                Display.playSound(655, false);
                // Several items can be taken in one frame; the rise in coins gives the count.
                // Example: level 3, two items, so itemsLeft drops by 2 and score gains 60.
                itemsLeft -= GameCanvas.coins - before;
                score = GameCanvas.addScore(score, 10 * level * (GameCanvas.coins - before));
            }
            if (itemsLeft <= 0) {
                setState(1005);
            } else if (--progress <= 0 && !CheatScreen.invincible) {
                setState(1008);
            }
            break;

        case 1008:
            if (++stateTimer > 20) {
                setState(1002);
            }
            break;

        case 1009:
            if (++stateTimer >= 50) {
                GameState.advanceStage(true);
            }
            break;

        case 1007:
            switch (loadStep) {
            case 0:
                loadAssets();
                break;

            case 1:
                backdrop = new SceneHost(Display.graphics, layerType);
                break;

            case 2:
                startLevel();
                // startLevel enters 1000 for its entry work, but 1007 is restored so the loading
                // screen stays up; loadStep stops at 3.
                state = 1007;
                break;

            case 100:
                state = 1000;
                break;
            }
            if (loadStep < 3) {
                loadStep++;
            }
            break;
        }
    }

    final void handleInput() {
        switch (state) {
        case 1001:
            switch (Display.keyCode) {
            // Each direction pairs a negative key code with a digit key ('2' up, '8' down, '4'
            // left, '6' right), moving 10 pixels a press within fixed bounds.
            case -1:
            case 50:
                cursorY = Math.max(cursorY - 10, 40);
                break;
            case -6:
            case 56:
                cursorY = Math.min(cursorY + 10, Display.screenHeight - 20);
                break;
            case -2:
            case 52:
                cursorX = Math.max(cursorX - 10, 0);
                break;
            case -5:
            case 54:
                cursorX = Math.min(cursorX + 10, Display.screenWidth);
                break;
            }
            break;

        case 1007:
            handleLoadingKey(loadStep, 3);
            break;
        }
    }

    final void render() {
        Graphics g = Display.graphics;
        // The backdrop exists only from load step 1, so loading draws nothing else.
        if (state == 1007) {
            drawLoading(loadStep, 3, GameState.difficulty);
            return;
        }
        backdrop.paint(g, 0, 0);
        drawTargets(0, 0);
        g.setColor(0xFFFFFF);
        g.drawLine(cursorX - 8, cursorY, cursorX + 8, cursorY);
        g.drawLine(cursorX, cursorY - 8, cursorX, cursorY + 8);
        drawStatus(level, score);
        drawIndicators();
        drawLabel(cursorX, cursorY - 12);
        GameCanvas.drawProgress(progress, progressMax, 4, 27);
        effects.paint(g, 0, 0);
        if (state == 1009) {
            drawGoalMessage();
        }
    }
}
