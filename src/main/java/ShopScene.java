/*
 * Loads its assets over several updates in state 1007, then plays in state 1001. Each play tick
 * moves the hero, advances the scroll, score and progress by speed, spawns objects and resolves
 * their collisions. A hit on an obstacle goes to 1008, which either pays a continue and restarts
 * the level or plays a frozen hop before the result state 1002. Reaching the story goal goes to
 * 1009, which advances the stage after 50 ticks. jumper, objectSprite and objects are built during
 * loading and dropped in onLeave.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Mini-game 2: the runner. The Jumper hero stays at x 45 on the ground line y 255 and jumps on the
 * keys; BouncingSprite objects come in from the right at their own speed in raw screen x: id 1
 * obstacles end the try, id 2 items count, id 3 power-ups give the shared invincibility. The score
 * is the distance run; every progressMax pixels the next level runs faster.
 */
final class ShopScene extends GameCanvas {

    Jumper jumper;
    Sprite2 objectSprite;
    ActorList objects;
    /**
     * Passed to the backdrop as its scroll position; it is reset only at a level start, so it
     * keeps growing across level-ups.
     */
    int scrollX;
    /**
     * Pixels per tick, 6 + level: 7 on level 1, and 26 at the level 20 that setLevel clamps to.
     */
    int speed;
    /**
     * Ticks until the next spawn, counted down by spawnObjects.
     */
    int spawnTimer;

    ShopScene(boolean fromMenu) {
        this.fromMenu = fromMenu;
        setState(1007);
        // Starting at -2 gives two updates that show only the loading screen before step 0 loads
        // assets.
        loadStep = -2;
    }

    final void onLeave(int step) {
        if (objects != null) {
            objects.clear();
        }
        objects = null;
        objectSprite = null;
        jumper = null;
    }

    final void setLevel(int levelNumber) {
        // Levels above 20 are clamped to 20 before the restart.
        if (levelNumber > 20) {
            levelNumber = 20;
        }
        level = levelNumber;
        setState(1000);
    }

    final void retryLevel() {
        setState(1000);
        GameCanvas.invincibleTimer = 0;
        resetHud();
    }

    final void startLevel() {
        // Challenge mode always starts at level 1; story mode starts at the level GameState gives.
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
        // This case uses objects, jumper and backdrop, so it only works once loading steps 1 to 3
        // have built them; step 4 is the first call.
        case 1000:
            score = 0;
            GameCanvas.coins = 0;
            scrollX = 0;
            progress = 0;
            progressMax = 1500;
            // At level 1 a level lasts 1500 / 7, about 215 ticks; later levels end sooner because
            // progress grows by speed.
            speed = 6 + level;
            spawnTimer = 20;
            objects.clear();
            jumper.frozen = false;
            jumper.restart();
            backdrop.reset();
            stateTimer = 0;
            break;

        case 1001:
            Display.playMusic(GameState.music);
            break;

        // Sets state 1001 directly rather than through setState, so the music is not restarted on
        // a level-up.
        case 1005:
            level++;
            if (99 < level) {
                level = 99;
            }
            speed = 6 + level;
            progress = 0;
            announceLevel();
            state = 1001;
            break;

        case 1008:
            // Without the money for a continue the hero freezes in a last hop; otherwise the
            // continue is paid and the level starts again.
            if (GameCanvas.cannotAfford(5000)) {
                Display.playSound(-1, false);
                stateTimer = 0;
                jumper.locked = true;
                jumper.frozen = true;
                jumper.jump(-10);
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
            showResult(jumper.renderer, score, GameCanvas.coins);
            break;
        }
    }

    final void update() {
        switch (state) {
        case 1001:
            // In story mode the goal check runs first, before the hero or any object moves.
            if (GameState.reachedGoal(GameCanvas.coins) && GameState.mode == 0) {
                setState(1009);
                break;
            }
            updateTimers();
            jumper.tick();
            scrollX += speed;
            score += speed;
            progress += speed;
            spawnObjects();
            updateObjects();
            // updateObjects may already have switched to 1008 on a hit; the state check keeps a
            // level-up from overwriting it.
            if (state == 1001 && progress >= progressMax) {
                setState(1005);
            }
            break;

        case 1008:
            // The result waits until the hop has spent more than 20 ticks in jumper state 2.
            jumper.tick();
            if (2 == jumper.state) {
                stateTimer++;
            }
            if (stateTimer > 20) {
                setState(1002);
            }
            break;

        case 1009:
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
                objectSprite = new Sprite2(Display.loadSpriteData(14, true));
                objects = new ActorList();
                break;

            case 2:
                jumper = new Jumper(Display.graphics);
                break;

            case 3:
                backdrop = new SceneHost(Display.graphics, 2);
                break;

            case 4:
                startLevel();
                // startLevel moved to 1000, so the state is put back to 1007 and the loading
                // screen stays up after the level is set up.
                state = 1007;
                break;

            case 100:
                state = 1000;
                break;
            }
            if (loadStep < 5) {
                loadStep++;
            }
            break;
        }
    }

    /**
     * Every 12 to 29 ticks one object comes in at the right edge: one in ten a power-up, four in
     * ten an item at jump height, the rest an obstacle on the ground.
     */
    private void spawnObjects() {
        // Pre-decrement: with spawnTimer at 1 an object comes this tick. A kind of 0 gives id 3, 1
        // to 4 give id 2, and 5 to 9 give id 1.
        if (--spawnTimer > 0) {
            return;
        }
        spawnTimer = Display.random(12, 30);
        int kind = Display.random(10);
        int id = kind == 0 ? 3 : kind < 5 ? 2 : 1;
        objects.add(new BouncingSprite(250, id == 1 ? 255 : 205, -speed, id, objectSprite, id));
    }

    private void updateObjects() {
        objects.resetToHead();
        while (null != objects.cursor) {
            BouncingSprite object = (BouncingSprite) objects.cursor;
            object.tick();
            // A hit is any object within the hitTest range of 20 around the hero's point.
            if (Display.hitTest(jumper.x, jumper.y, object.x, object.y, 20)) {
                if (1 == object.id) {
                    // With invincibility or the cheat, the obstacle is neither a hit nor removed,
                    // and passes through.
                    if (GameCanvas.invincibleTimer <= 0 && !CheatScreen.invincible) {
                        setState(1008);
                        // The walk stops here, so the objects after this one are not ticked this
                        // frame.
                        return;
                    }
                } else {
                    if (3 == object.id) {
                        GameCanvas.invincibleTimer = GameCanvas.invincibleDuration;
                        startBonus();
                    } else {
                        GameCanvas.coins++;
                        // three items in a row show Jumper's popup
                        jumper.itemStreak++;
                        Display.playSound(655, false);
                    }
                    effects.postEvent(0, object.x, object.y);
                    object.state = -1;
                }
            } else if (object.x < -20) {
                if (2 == object.id) {
                    jumper.itemStreak = 0;
                }
                object.state = -1;
            }
            // After removeCurrent the loop carries on from wherever the list's cursor now is,
            // without moveToNext; the walk ends once the tail has been handled.
            if (-1 == object.state) {
                objects.removeCurrent();
            } else if (objects.cursor == objects.tail) {
                break;
            } else {
                objects.moveToNext();
            }
        }
    }

    final void handleInput() {
        switch (state) {
        case 1001:
            // a jump starts from the ground only
            if ((Display.keyCode == -20 || Display.keyCode == 53 || Display.keyCode == 50 || Display.keyCode == -1) && 0 == jumper.state) {
                // consumeKey keeps the same press from being read again.
                jumper.jump(-20);
                consumeKey();
            }
            break;

        case 1007:
            handleLoadingKey(loadStep, 5);
            break;
        }
    }

    final void render() {
        Graphics g = Display.graphics;
        if (state == 1007) {
            drawLoading(loadStep, 5, GameState.difficulty);
            return;
        }
        // Only the backdrop scrolls; objects and hero are drawn in raw screen coordinates with a
        // zero camera.
        backdrop.paint(g, scrollX, 0);
        objects.resetToHead();
        while (null != objects.cursor) {
            objects.cursor.paint(g, 0, 0);
            if (objects.cursor == objects.tail) {
                break;
            }
            objects.moveToNext();
        }
        // The shield shows only while playing, not during the continue hop or the goal message.
        if (GameCanvas.invincibleTimer > 0 && state == 1001) {
            drawShield(jumper.x, jumper.y - 16);
        }
        // While blinking, the hero is drawn only on even frames, so it flickers.
        if (!isBlinking() || MainCanvas.frameCount % 2 == 0) {
            jumper.paint(g, 0, 0);
        }
        drawStatus(level, score);
        drawIndicators();
        // The label is placed 40 pixels above the hero's point.
        drawLabel(jumper.x, jumper.y - 40);
        GameCanvas.drawProgress(progress, progressMax, 4, 27);
        effects.paint(g, 0, 0);
        if (state == 1009) {
            drawGoalMessage();
        }
    }
}
