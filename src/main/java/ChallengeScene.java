/*
 * Runs a coin-catching round as a state machine: 1007 loads in steps, 1000 resets a level, 1001
 * plays, 1005 moves to the next level, 1008 is a lost try (pay 5000 to retry, or show the result
 * via 1002), and 1009 is the goal. update spawns and ticks coins and checks the catch count and
 * the time bar, handleInput moves the catch point and catches, and render draws the list, the ring
 * and the HUD. The coin list and backdrop exist only after load step 1, and setState(1000) uses
 * both.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Mini-game 8: coins (LaunchScene) pop out in bursts and fly a short arc toward the centre; the
 * player moves a catch point with the arrows or digits and catches with select. A level needs
 * 5 + level catches before its time bar runs out; running out of time ends the try.
 */
final class ChallengeScene extends GameCanvas {

    ActorList launched;
    int cursorX;
    int cursorY;
    /**
     * Catches in the current level only; reaching 5 + level moves to the next level, which sets it
     * back to 0.
     */
    int caught;
    /**
     * Ticks until the next burst; 5 at a level start, then 12 after each burst.
     */
    int launchTimer;

    ChallengeScene(boolean fromMenu) {
        this.fromMenu = fromMenu;
        setState(1007);
        // Starting at -2 gives two idle ticks before load step 0.
        loadStep = -2;
    }

    /**
     * Once the list is dropped here, setState(1000) needs load step 1 to run again.
     */
    final void onLeave(int step) {
        if (launched != null) {
            launched.clear();
        }
        launched = null;
    }

    final void setLevel(int levelNumber) {
        // Capped at 20 here, while playing on through 1005 can go up to 99.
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
            launched.clear();
            cursorX = Display.centerX;
            cursorY = Display.centerY;
            caught = 0;
            launchTimer = 5;
            progressMax = 300;
            progress = progressMax;
            backdrop.reset();
            stateTimer = 0;
            break;

        case 1001:
            Display.playMusic(GameState.music);
            break;

        // Jumps straight back to 1001 without running its case, so the music is not restarted and
        // the score and coins carry over.
        case 1005:
            level++;
            if (99 < level) {
                level = 99;
            }
            caught = 0;
            progress = progressMax;
            announceLevel();
            state = 1001;
            break;

        case 1008:
            // With too little to pay, the timer restarts and update shows the result after 21 more
            // ticks.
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
            // a burst of 1 to 4 coins from one random point every 12 ticks
            if (--launchTimer <= 0) {
                launchTimer = 12;
                int x = Display.random(20, 220);
                int y = Display.random(120, 260);
                // Burst size is min(level / 3 + 1, 4): level 1 gives 1 coin, level 7 gives 3, and
                // level 12 or above gives 4.
                for (int i = 0; i <= level / 3 && i < 4; i++) {
                    launched.add(new LaunchScene(this, x, y));
                }
            }
            updateCoins();
            // The time bar loses 1 per tick from 300, so each level lasts 300 ticks unless the
            // cheat's invincibility is on.
            if (caught >= 5 + level) {
                setState(1005);
            } else if (--progress <= 0 && !CheatScreen.invincible) {
                setState(1008);
            }
            break;

        case 1008:
        case 1009:
            updateCoins();
            stateTimer++;
            // 1008 waits 21 ticks before the result; 1009 calls advanceStage on each tick from
            // tick 50 on.
            if (state == 1008 && stateTimer > 20) {
                setState(1002);
            } else if (state == 1009 && stateTimer >= 50) {
                GameState.advanceStage(true);
            }
            break;

        case 1007:
            switch (loadStep) {
            case 0:
                loadAssets();
                break;

            case 1:
                launched = new ActorList();
                backdrop = new SceneHost(Display.graphics, 8);
                break;

            case 2:
                startLevel();
                // startLevel has already set state 1000; forcing 1007 back keeps the loading view
                // until the load steps end.
                state = 1007;
                break;

            case 100:
                state = 1000;
                break;
            }
            // loadStep stops at 3, the total passed to handleLoadingKey and drawLoading.
            if (loadStep < 3) {
                loadStep++;
            }
            break;
        }
    }

    /**
     * A coin whose state is -1 is removed without moveToNext, and the walk ends once the tail has
     * been ticked.
     */
    private void updateCoins() {
        launched.resetToHead();
        while (null != launched.cursor) {
            launched.cursor.tick();
            if (-1 == launched.cursor.state) {
                launched.removeCurrent();
            } else if (launched.cursor == launched.tail) {
                break;
            } else {
                launched.moveToNext();
            }
        }
    }

    /**
     * Select catches every flying coin within 25 px of the catch point.
     */
    private void catchAt(int x, int y) {
        launched.resetToHead();
        while (null != launched.cursor) {
            if (launched.cursor.contains(x, y)) {
                GameCanvas.coins++;
                caught++;
                // Each catch is worth 10 × level, so 30 at level 3.
                score = GameCanvas.addScore(score, 10 * level);
                Display.playSound(655, false);
                effects.postEvent(0, x, y);
            }
            if (launched.cursor == launched.tail) {
                break;
            }
            launched.moveToNext();
        }
    }

    final void handleInput() {
        switch (state) {
        case 1001:
            // Codes come from Display.processKeys, so -1 up, -6 down, -2 left, -5 right and -20
            // select. The digits 2, 8, 4, 6 and 5 do the same.
            switch (Display.keyCode) {
            case -1:
            case 50:
                // Each press moves 12 px. y stays between 40 and screenHeight - 20, and x stays
                // within the screen width.
                cursorY = Math.max(cursorY - 12, 40);
                break;
            case -6:
            case 56:
                cursorY = Math.min(cursorY + 12, Display.screenHeight - 20);
                break;
            case -2:
            case 52:
                cursorX = Math.max(cursorX - 12, 0);
                break;
            case -5:
            case 54:
                cursorX = Math.min(cursorX + 12, Display.screenWidth);
                break;
            case -20:
            case 53:
                catchAt(cursorX, cursorY);
                consumeKey();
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
        if (state == 1007) {
            drawLoading(loadStep, 3, GameState.difficulty);
            return;
        }
        backdrop.paint(g, 0, 0);
        launched.resetToHead();
        while (null != launched.cursor) {
            launched.cursor.paint(g, 0, 0);
            if (launched.cursor == launched.tail) {
                break;
            }
            launched.moveToNext();
        }
        g.setColor(0xFFFFFF);
        g.drawLine(cursorX - 8, cursorY, cursorX + 8, cursorY);
        g.drawLine(cursorX, cursorY - 8, cursorX, cursorY + 8);
        // The ring's 50 px box gives a 25 px radius, the reach of a catch.
        g.drawArc(cursorX - 25, cursorY - 25, 50, 50, 0, 360);
        drawStatus(level, score);
        drawIndicators();
        drawLabel(cursorX, cursorY - 28);
        GameCanvas.drawProgress(progress, progressMax, 4, 27);
        effects.paint(g, 0, 0);
        if (state == 1009) {
            drawGoalMessage();
        }
    }
}
