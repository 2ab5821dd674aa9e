/**
 * Runs the side-scrolling play screen as a state machine in which update, handleInput and render
 * each switch on state, and setState does the entry work for each state. While loading (1007),
 * update performs one setup step per call, indexed by loadStep. During play, update ticks the
 * player and walks the ActorList, attaching the player to an actor in reach through selectTarget
 * and detaching through releaseTarget, then moves the camera and checks the level end. Levels are
 * read from preloaded byte blobs into spawnTable, which buildWaves turns into actors laid out in
 * five consecutive waves. At a level's end, setState(1005) shifts the player, actors and scene
 * back by 2000000 and appends the next level, while passing floorY enters 1008, which either pays
 * a continue and retries or plays the fall.
 */
public final class GameScreen extends GameCanvas {
    /**
     * Set to 1 by resetGame; checkLevelEnd acts only in phase 1.
     */
    int phase;
    /**
     * Spawn entries per wave, filled by loadLevel and set to null by buildWaves after use, so
     * buildWaves must run after loadLevel.
     */
    LevelSpawn[][] spawnTable;
    /**
     * Entry count per wave, read from the first byte of each wave's blob.
     */
    int[] spawnCounts;
    /**
     * Running x at which the next wave starts; buildWaves moves it to the rightmost spawn of each
     * wave, and checkLevelEnd compares it with the player's position.
     */
    int spawnX;
    /**
     * x where the current level's waves begin, used as the zero point of the progress bar.
     */
    int originX;
    int floorY;
    /**
     * Score banked from earlier tries by retryLevel and zeroed by startLevel; the HUD shows it
     * added to score.
     */
    int carriedScore;
    /**
     * Stays 0 until setState(1000) sets it to 1, or 2 when GameState.mode is not 0.
     */
    int scoreMultiplier = 0;
    /**
     * Cleared at the start of each play update and set when an actor with id 4 is walked;
     * updateCamera then shakes the view.
     */
    boolean enemyNearby;
    boolean inReach;
    ActorList actors;
    /**
     * Actor the player is attached to, or null while free.
     */
    Sprite target;
    /**
     * Last released actor; selectTarget and lockTarget refuse it until a different actor has been
     * released.
     */
    Sprite lastTarget;
    /**
     * Actor last passed to lockTarget, which ignores the same actor again.
     */
    Sprite pendingTarget;
    GameplayScene player;
    Sprite2 playerSprite;
    Sprite2 enemySprite;
    Sprite2 bubbleSprite;
    SceneHost layer;
    /**
     * Camera left edge in the same 1000-scaled units as actor positions; divided by 1000 for pixel
     * drawing.
     */
    int scrollX;
    /**
     * Background scroll offset, advanced by updateCamera separately from scrollX.
     */
    int parallaxX;
    int cameraY;
    /**
     * Random horizontal camera offset, refreshed only while enemyNearby is set.
     */
    int jitter;
    /**
     * Text id drawn over play by render; any negative value hides it.
     */
    public static int hintTextId;
    /**
     * 111 level blobs, indexed by resource id minus 431.
     */
    byte[][] levelBytes;
    // the total shown while the fall plays
    int displayTotal;
    /**
     * Levels passed since the last reset, each adding 2000 to the distance score.
     */
    static int levelCount = 0;

    /**
     * loadStep starts at -2, so the first two loading updates do no work before step 0 runs.
     */
    public GameScreen(boolean fromMenu) {
        this.fromMenu = fromMenu;
        this.setState(1007);
        this.loadStep = -2;
    }

    private void resetGame() {
        this.score = 0;
        coins = 0;
        this.spawnX = 0;
        this.originX = 0;
        this.loadLevel(this.level);
        this.actors.clear();
        this.phase = 1;
        this.cameraY = 0;
        this.scrollX = 0;
        this.layer.reset();
        this.player.restart();
        this.player.handleEvent(3, 0, 178000, 0);
        this.updateCamera();
        // Starting enemy placed before the waves; target is cleared just before selectTarget, so
        // the player begins attached to it.
        Enemy enemy = new Enemy(0, 130000, 3448521);
        enemy.setType(0);
        enemy.setMotion(50000, 1350, 200);
        enemy.setHoldTicks(10000);
        enemy.setStartAngle(0);
        enemy.setEndAngle(0);
        enemy.attachSprite(this.enemySprite, Display.frameBase, 0);
        this.actors.add(enemy);
        this.target = null;
        this.selectTarget(enemy);
        this.player.body.showEffects();
        this.floorY = 295000;
        // setState has already set state 1000, so buildWaves keeps spawnX at 0 instead of shifting
        // it back 2000000.
        this.buildWaves();
        // One play update in state 1001 settles actors, camera and target view before the state
        // returns to 1000.
        this.state = 1001;
        this.update();
        // Set again because selectTarget or lockTarget inside that update can clear the hint.
        hintTextId = 242;
        this.paused = false;
        this.state = 1000;
    }

    /**
     * Besides the base pause, ticks the player and, for an enemy target (ids 0, 1, 2, 10), ticks
     * the enemy and turns the player opposite its heading, for example heading 270 gives (270 +
     * 180) % 360 = 90, before moving the player onto the target's x and y.
     */
    public final void pause() {
        super.pause();
        this.player.tick();
        if (null != this.target) {
            int flags = 0;
            if (0 == this.target.id || 1 == this.target.id || 2 == this.target.id || 10 == this.target.id) {
                Enemy enemy = (Enemy)this.target;
                enemy.tick();
                int angle = (enemy.motion.heading + 180) % 360;
                this.player.handleEvent(6, angle, enemy.motion.turn, flags);
            }

            this.player.handleEvent(3, this.target.x, this.target.y, flags);
        }
    }

    public final void update() {
        switch(this.state) {
            case 1000:
                this.player.tick();
                return;
            case 1001:
            case 1009:
                // Reaching the coin goal in mode 0 switches to 1009 once; the state check stops it
                // from re-entering while already in 1009.
                if (GameState.reachedGoal(coins) && GameState.mode == 0 && this.state != 1009) {
                    this.setState(1009);
                    return;
                }

                // Score only ever rises: it tracks the furthest distance reached, in units of
                // baseX/1000, plus 2000 for each level passed since the last reset, scaled by
                // scoreMultiplier.
                if (this.score < (this.player.baseX / 1000 + levelCount * 2000) * this.scoreMultiplier) {
                    this.score = (this.player.baseX / 1000 + levelCount * 2000) * this.scoreMultiplier;
                }

                this.player.tick();
                this.updateTimers();
                this.inReach = false;
                this.enemyNearby = false;
                // The walk goes from head to tail, ending explicitly at tail rather than on a null
                // cursor.
                this.actors.resetToHead();

                // Update every actor, collect coins and attach to enemies in reach
                while(true) {
                    Sprite actor = this.actors.cursor;
                    if (null == actor) {
                        break;
                    }

                    // Actors more than 100000 behind the camera's left edge are removed; continue
                    // skips the tail check below.
                    if (this.scrollX - 100000 > actor.baseX) {
                        this.actors.removeCurrent();
                        continue;
                    }

                    // State 14 on the current target drops the player and
                    // releases the target.
                    if (14 == actor.state && this.target == actor) {
                        this.letGo();
                    }

                    // Actors that set state -1 themselves are removed here.
                    if (-1 == actor.state) {
                        this.actors.removeCurrent();
                        continue;
                    }

                    // Actors are ticked only once they are within one screen width (screenWidth *
                    // 1000) ahead of the player.
                    if (this.player.baseX + Display.screenWidth * 1000 > actor.baseX) {
                        actor.tick();
                    }

                    if (4 == actor.id) {
                        this.enemyNearby = true;
                    }

                    // The player's probe point sits 25000 below baseY; a squared distance under 500
                    // means about 22 units after scaling down by 1000.
                    if (500 > distanceSq(this.player.baseX, this.player.baseY + 25000, actor.x, actor.y)) {
                        // A coin (id 3) counts only in state 2 and is moved to state 15, so it is
                        // never counted twice.
                        if (3 == actor.id) {
                            if (2 == actor.state) {
                                ++coins;
                                Display.playSound(655, false);
                                actor.state = 15;
                                this.player.startBlink();
                            }
                        } else if (5 > actor.id || 9 < actor.id) {
                            this.selectTarget(actor);
                        }
                    }

                    // For id 0 a second point 20000 above the pivot is tested, with squared radius
                    // 600 (about 24 units).
                    if (0 == actor.id) {
                        Enemy enemy = (Enemy)actor;
                        if (600 > distanceSq(this.player.baseX, this.player.baseY, enemy.pivotX, enemy.pivotY - 20000)) {
                            this.selectTarget(actor);
                        }
                    }

                    if (2 >= actor.id || actor.id == 10) {
                        Enemy enemy = (Enemy)actor;
                        if (600 > distanceSq(this.player.baseX, this.player.baseY, enemy.pivotX, enemy.pivotY) || 600 > distanceSq(this.player.baseX, this.player.baseY, enemy.pivotX, enemy.pivotY - 20000)) {
                            this.selectTarget(actor);
                        }

                        // The enemy's track point tested 50000 below the player makes lockTarget
                        // launch the player toward it.
                        if (500 > distanceSq(this.player.baseX, this.player.baseY + 50000, enemy.trackX, enemy.trackY)) {
                            this.lockTarget(actor);
                        }
                    }

                    // Stopping at the tail ends the walk even if the cursor could step further.
                    if (actor == this.actors.tail) {
                        break;
                    }

                    this.actors.moveToNext();
                }

                // selectTarget sets inReach on every call, even when it returns early; if nothing
                // came within reach this tick, the player lets go of the target.
                if (!this.inReach) {
                    this.releaseTarget();
                }

                // The camera moves first so checkLevelEnd and the target view use this tick's
                // position.
                this.updateCamera();
                this.checkLevelEnd();
                this.updateTargetView();
                this.layer.update();
                // In the goal state the player is held at or above y 230000, and the stage
                // advances after 50 play updates.
                if (this.state == 1009) {
                    ++this.stateTimer;
                    if (230000 < this.player.baseY) {
                        this.player.baseY = 230000;
                    }

                    if (this.stateTimer >= 50) {
                        GameState.advanceStage(true);
                        return;
                    }
                }
                break;
            case 1007:
                // One loading step runs per update; step 3 has no work.
                switch(this.loadStep) {
                    case 0:
                        this.loadAssets();
                        break;
                    case 1:
                        // The HUD sprites are static and loaded only when absent, so a later
                        // screen reuses them.
                        if (hudSprite == null) {
                            hudSprite = new Sprite2(Display.loadSpriteData(55, 7, false));
                        }

                        if (iconSprite == null) {
                            iconSprite = new Sprite2(Display.loadSpriteData(56, 7, false));
                        }

                        // loadLevelBytes reads every level blob, so the cache is flushed and
                        // compacted first to leave room for it.
                        Display.clearCache();
                        Display.clearCache();
                        this.loadLevelBytes();
                        break;
                    case 2:
                        this.bubbleSprite = new Sprite2(Display.loadSpriteData(26, true));
                        this.bubbleSprite.addAnimation(6, 0, 0, true);
                        break;
                    case 4:
                        this.enemySprite = new Sprite2(Display.loadSpriteData(6, false));
                        this.enemySprite.addAnimation(1, 0, 0, true);
                        break;
                    case 5:
                        this.layer = new SceneHost(Display.graphics, 6);
                        Display.clearCache();
                        break;
                    case 6:
                        this.actors = new ActorList();
                        this.actors.clear();
                        break;
                    case 7:
                        // The player is built after the layer (step 5) and the actor list (step
                        // 6).
                        this.player = new GameplayScene(Display.graphics, this);
                        this.player.overlay = this.playerSprite;
                        break;
                    case 8:
                        // startLevel calls setState(1000), which resets the game, but state is put
                        // back to 1007 so loading runs to its last step.
                        this.startLevel();
                        this.state = 1007;
                        break;
                    case 100:
                        this.state = 1000;
                        break;
                    default:
                        break;
                }

                // loadStep stops counting at 9, the step total that handleInput passes to
                // handleLoadingKey and render passes to drawLoading.
                if (this.loadStep < 9) {
                    ++this.loadStep;
                    return;
                }
                break;
            case 1008:
                // render advances stateTimer in this state, so the result appears after just over
                // 30 painted frames.
                if (this.stateTimer > 30) {
                    this.setState(1002);
                }

                this.layer.update();
                break;
            default:
                break;
        }
    }

    public final void handleInput() {
        switch(this.state) {
            case 1001:
                // Both key codes trigger a jump off. The first press changes hintTextId from 242
                // to 243; any later press hides the hint.
                if (Display.keyCode == -20 || Display.keyCode == 53) {
                    this.jumpOff();
                    if (hintTextId == 242) {
                        hintTextId = 243;
                    } else {
                        hintTextId = -1;
                        this.consumeKey();
                    }
                }
                break;
            case 1007:
                // While loading, keys are handled with the current step and the total of 9.
                this.handleLoadingKey(this.loadStep, 9);
        }

    }

    /**
     * Play painting goes back to front: scene layers 3 and 1, actors, layer 2 over them, the
     * target, then player, marker, indicators, hint and HUD.
     */
    final void render() {
        switch(this.state) {
            case 1000:
            case 1001:
                ((Scene)this.layer.scene).paintLayer(Display.graphics, this.parallaxX, this.cameraY, 3);
                ((Scene)this.layer.scene).paintLayer(Display.graphics, this.parallaxX, this.cameraY, 1);
                this.paintActors();
                ((Scene)this.layer.scene).paintLayer(Display.graphics, this.parallaxX, this.cameraY, 2);
                if (null != this.target) {
                    this.target.paint(Display.graphics, this.scrollX, this.cameraY);
                }

                // While blinking, the player is drawn only on even frames.
                if (!this.isBlinking() || MainCanvas.frameCount % 2 == 0) {
                    this.paintPlayer();
                }

                // Positions in 1000-scaled units are divided by 1000 to get pixels.
                this.drawMarker(this.player.body.posX - this.scrollX / 1000, this.player.body.posY - this.cameraY / 1000);
                this.drawIndicators();
                if (hintTextId >= 0) {
                    Display.font.drawText(Display.graphics, hintTextId, 120, 113, 17);
                }

                this.drawHud();
                return;
            case 1007:
                this.drawLoading(this.loadStep, 9, GameState.difficulty);
                return;
            case 1008:
                ((Scene)this.layer.scene).paintLayer(Display.graphics, this.parallaxX, this.cameraY, 3);
                ((Scene)this.layer.scene).paintLayer(Display.graphics, this.parallaxX, this.cameraY, 1);
                this.paintActors();
                if (null != this.target) {
                    this.target.paint(Display.graphics, this.scrollX, this.cameraY);
                }

                // On the first frame of the fall the screen is filled before layer 4; layer 2 is
                // not painted in this state.
                if (this.stateTimer == 0) {
                    Display.fillScreen(Display.graphics);
                }

                // This counter drives both the fall animation frame and update's 30-frame limit.
                ++this.stateTimer;
                ((Scene)this.layer.scene).paintLayer(Display.graphics, this.parallaxX, this.cameraY, 4);
                this.player.body.place(this.player.angle, this.player.baseX / 1000, this.player.baseY / 1000);
                this.player.body.sprite.drawAnimated(Display.graphics, 27, this.stateTimer, this.player.body.posX - this.scrollX / 1000, this.player.body.posY - this.cameraY / 1000);
                this.player.body.paint(Display.graphics, this.scrollX / 1000, this.cameraY / 1000);
                this.drawHud();
                // Kept for the total shown while the fall plays, since score and carriedScore are
                // summed here each frame.
                displayTotal = this.score + this.carriedScore;
                return;
            case 1009:
                ((Scene)this.layer.scene).paintLayer(Display.graphics, this.parallaxX, this.cameraY, 3);
                ((Scene)this.layer.scene).paintLayer(Display.graphics, this.parallaxX, this.cameraY, 1);
                this.paintActors();
                ((Scene)this.layer.scene).paintLayer(Display.graphics, this.parallaxX, this.cameraY, 2);
                if (null != this.target) {
                    this.target.paint(Display.graphics, this.scrollX, this.cameraY);
                }

                this.player.body.place(this.player.angle, this.player.baseX / 1000, this.player.baseY / 1000);
                // One animation plays while the player is above y 230000 and another once update
                // holds it at that clamp.
                if (230000 > this.player.baseY) {
                    this.player.body.sprite.drawAnimated(Display.graphics, 34, this.stateTimer, this.player.body.posX - this.scrollX / 1000, this.player.body.posY - this.cameraY / 1000);
                } else {
                    this.player.body.sprite.drawAnimated(Display.graphics, 35, this.stateTimer, this.player.body.posX - this.scrollX / 1000, this.player.body.posY - this.cameraY / 1000);
                }

                this.player.body.paint(Display.graphics, this.scrollX / 1000, this.cameraY / 1000);
                this.drawHud();
                this.drawGoalMessage();
                break;
            default:
                break;
        }
    }

    private void jumpOff() {
        this.releaseTarget();
        // Jumping off releases the target and pushes the player with an offset of 70000, -170000.
        this.player.handleEvent(5, 70000, -170000, 0);
    }

    /**
     * Releases the target with a zero push; update calls it when the current target enters state
     * 14.
     */
    private void letGo() {
        this.releaseTarget();
        this.player.handleEvent(5, 0, 0, 0);
    }

    /**
     * Sends event 16 to the candidate, records it as pending and launches the player with the jump
     * push, forcing player state 3. It does nothing while attached or when the candidate is the
     * last released or already pending actor.
     */
    private void lockTarget(Sprite candidate) {
        if (null != this.target) {
            return;
        }

        if (this.lastTarget == candidate) {
            return;
        }

        if (this.pendingTarget == candidate) {
            return;
        }

        hintTextId = -1;
        this.consumeKey();
        this.pendingTarget = candidate;
        this.pendingTarget.handleEvent(16, 0, 0, 0);
        // state is set both before and after jumpOff, so state 3 holds afterwards whatever
        // releaseTarget or handleEvent did to it.
        this.player.state = 3;
        this.jumpOff();
        this.player.state = 3;
    }

    private void selectTarget(Sprite candidate) {
        // inReach is set before the early returns so update knows an actor was in reach even
        // when it is not attached.
        this.inReach = true;
        if (this.state == 1009) {
            return;
        }

        if (null != this.target) {
            return;
        }

        if (this.lastTarget == candidate) {
            return;
        }

        // Attaching passes the player's horizontal velocity to the candidate with event 1, then
        // sends event 1 to the player.
        hintTextId = -1;
        this.consumeKey();
        candidate.handleEvent(1, this.player.motion.velocityX, 0, 0);
        this.player.handleEvent(1, 0, 0, 0);
        this.target = candidate;
    }

    private void releaseTarget() {
        if (null == this.target) {
            return;
        }

        this.target.handleEvent(2, 0, 0, 0);
        this.player.handleEvent(2, 0, 0, 0);
        // Remembering the released actor keeps selectTarget from grabbing it again on the very
        // next tick.
        this.lastTarget = this.target;
        this.target = null;
    }

    /**
     * Same turn-and-move as pause, but without ticking the player or enemy.
     */
    private void updateTargetView() {
        if (null == this.target) {
            return;
        }

        int flags = 0;
        if (0 == this.target.id || 1 == this.target.id || 2 == this.target.id || 10 == this.target.id) {
            Enemy enemy = (Enemy)this.target;
            int angle = (enemy.motion.heading + 180) % 360;
            this.player.handleEvent(6, angle, enemy.motion.turn, flags);
        }

        this.player.handleEvent(3, this.target.x, this.target.y, flags);
    }

    // Paints only the actors near the visible area
    private void paintActors() {
        this.actors.resetToTail();

        while(null != this.actors.cursor) {
            // Paints with a 30000 margin on every side of the screen; for example, scrollX 100000
            // and screen width 240 paint baseX strictly between 70000 and 370000.
            if (this.scrollX - 30000 < this.actors.cursor.baseX && this.scrollX + Display.screenWidth * 1000 + 30000 > this.actors.cursor.baseX && this.cameraY - 30000 < this.actors.cursor.baseY && this.cameraY + Display.screenHeight * 1000 + 30000 > this.actors.cursor.baseY) {
                this.actors.cursor.paint(Display.graphics, this.scrollX, this.cameraY);
            }

            // This walks with moveToPrevious() from the tail until it reaches head, unlike update, which
            // steps from resetToHead to tail.
            if (this.actors.cursor == this.actors.head) {
                return;
            }

            this.actors.moveToPrevious();
        }

    }

    private void drawHud() {
        drawStatus(this.level, this.score + this.carriedScore);
        if (GameState.mode == 1) {
            // In mode 1 the bar shows distance from originX against the level length less 240000.
            drawProgress(this.player.baseX - this.originX, this.spawnX - this.originX - 240000, 5, 24);
        }

        this.effects.paint(Display.graphics, this.scrollX / 1000, this.cameraY / 1000);
    }

    /**
     * Outside state 1000, spawnX is first moved back 2000000 to match the shift setState(1005)
     * applies to the player and actors.
     */
    private void buildWaves() {
        if (this.state == 1000) {
            this.originX = this.spawnX;
        } else {
            this.spawnX -= 2000000;
            this.originX = this.spawnX;
        }

        // Each wave's actors sit at spawnX plus x * 1000, and the next wave starts at the
        // rightmost of them; for example, spawnX 0 with entries at x 100 and 400 gives actors at
        // 100000 and 400000, and the next wave starts at 400000. An empty wave adds no length.
        for(int wave = 0; wave < 5; ++wave) {
            int waveEnd = this.spawnX;

            for(int index = 0; index < this.spawnCounts[wave]; ++index) {
                int x = this.spawnTable[wave][index].x * 1000 + this.spawnX;
                if (waveEnd < x) {
                    waveEnd = x;
                }

                int y = this.spawnTable[wave][index].y * 1000;
                Sprite actor = this.createActor(wave, index, x, y);
                if (null != actor) {
                    this.actors.add(actor);
                }
            }

            this.spawnX = waveEnd;
        }

        // The table is released here, so createActor works only inside this loop.
        this.spawnTable = null;
    }

    /**
     * Turns a spawn entry into an actor by kind. Kinds 0, 1, 2 and 10 are Enemy with param1 * 1000
     * as the first motion value, param2 * 100 and param4 * 100 as start and end angles, and sprite
     * offsets 0, 3, 6 and 9.
     */
    private Sprite createActor(int wave, int index, int x, int y) {
        Enemy enemy;
        int kind = this.spawnTable[wave][index].kind;
        switch(kind) {
            case 0:
                enemy = new Enemy(x, y, 3448521);
                enemy.setType(kind);
                enemy.setMotion(this.spawnTable[wave][index].param1 * 1000, 1000, 160);
                enemy.setHoldTicks(40);
                enemy.setStartAngle(this.spawnTable[wave][index].param2 * 100);
                enemy.setEndAngle(this.spawnTable[wave][index].param4 * 100);
                enemy.attachSprite(this.enemySprite, Display.frameBase, 0);
                return enemy;
            case 1:
                enemy = new Enemy(x, y, 3721266);
                enemy.setType(kind);
                enemy.setMotion(this.spawnTable[wave][index].param1 * 1000, 1200, 160);
                enemy.setHoldTicks(20);
                enemy.setStartAngle(this.spawnTable[wave][index].param2 * 100);
                enemy.setEndAngle(this.spawnTable[wave][index].param4 * 100);
                enemy.attachSprite(this.enemySprite, Display.frameBase, 3);
                return enemy;
            case 2:
                enemy = new Enemy(x, y, 10682368);
                enemy.setType(kind);
                enemy.setMotion(this.spawnTable[wave][index].param1 * 1000, 1000, 160);
                enemy.setHoldTicks(10);
                enemy.setStartAngle(this.spawnTable[wave][index].param2 * 100);
                enemy.setEndAngle(this.spawnTable[wave][index].param4 * 100);
                enemy.attachSprite(this.enemySprite, Display.frameBase, 6);
                return enemy;
            case 3:
                // Kind 3 is a Turret given this screen.
                Turret turret = new Turret(this, x, y);
                turret.id = kind;
                return turret;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                // Kinds 5 to 9 share bubbleSprite with index kind - 5, so 0 to 4.
                SpriteObject bubble = new SpriteObject(x, y);
                bubble.setSprite(this.bubbleSprite, kind - 5);
                bubble.id = kind;
                return bubble;
            case 10:
                enemy = new Enemy(x, y, 14509601);
                enemy.setType(kind);
                enemy.setMotion(this.spawnTable[wave][index].param1 * 1000, 1000, 160);
                enemy.setHoldTicks(30);
                enemy.setStartAngle(this.spawnTable[wave][index].param2 * 100);
                enemy.setEndAngle(this.spawnTable[wave][index].param4 * 100);
                enemy.attachSprite(this.enemySprite, Display.frameBase, 9);
                return enemy;
            // Kind 4 and any unknown kind produce null, which buildWaves leaves out.
            default:
                return null;
        }
    }

    // Squared distance with coordinates scaled down by 1000
    private static int distanceSq(int x1, int y1, int x2, int y2) {
        // Each axis is divided by 1000 before squaring, and integer division truncates; for
        // example, dx 22999 becomes 22, giving 484, which is inside the 500 radius.
        int dx = (x2 - x1) / 1000;
        int dy = (y2 - y1) / 1000;
        return dx * dx + dy * dy;
    }

    private boolean checkLevelEnd() {
        switch(this.phase) {
            case 1:
                // The level ends once the last wave's end is within one screen width ahead of the
                // player and nothing is attached.
                if (this.spawnX < this.player.baseX + Display.screenWidth * 1000 && this.target == null) {
                    this.setState(1005);
                    return true;
                }
            // Phase 1 falls through when the end condition fails, so the floor check runs as
            // well.
            default:
                switch(this.phase) {
                    case 1:
                        // Passing the floor clamps the player to it and starts the failure
                        // state; this is skipped during the ending sequence.
                        if (this.floorY < this.player.baseY && this.state != 1009) {
                            this.player.baseY = this.floorY;
                            this.setState(1008);
                            ((Scene)this.layer.scene).elapsed = 0L;
                            Display.playSound(651, false);
                            return true;
                        }
                    default:
                        return false;
                }
        }
    }

    private void paintPlayer() {
        this.player.paint(Display.graphics, this.scrollX, this.cameraY);
    }

    /**
     * Maps a level and the variant to a blob id. Level 100 gives 431 to 435 and level 200 gives
     * 436 to 440, which loadLevel uses for the first and last waves, with 0 for a variant outside
     * 0 to 4. Other levels give 441 + (level - 1) * 5 + variant; for example, level 3 with variant
     * 2 gives 453, which is blob index 22.
     */
    private int levelResourceId(int level) {
        int variant = this.variantIndex();
        switch(level) {
            case 100:
                switch(variant) {
                    case 0:
                        return 431;
                    case 1:
                        return 432;
                    case 2:
                        return 433;
                    case 3:
                        return 434;
                    case 4:
                        return 435;
                    default:
                        return 0;
                }
            case 200:
                switch(variant) {
                    case 0:
                        return 436;
                    case 1:
                        return 437;
                    case 2:
                        return 438;
                    case 3:
                        return 439;
                    case 4:
                        return 440;
                    default:
                        return 0;
                }
            default:
                return 441 + (level - 1) * 5 + variant;
        }
    }

    private void loadLevelBytes() {
        // 111 blobs cover ids 431 to 541; the highest id levelResourceId reaches is level 20,
        // variant 4, which is 540.
        this.levelBytes = new byte[111][];

        for(int i = 0; i < 111; ++i) {
            this.levelBytes[i] = Display.loadBytes(431 + i, false);
        }

        Display.clearCache();
    }

    private void loadLevel(int level) {
        // Levels past 20 are replaced by 18 plus Display.random(3).
        if (20 < level) {
            level = 18 + Display.random(3);
        }

        int wave = 0;
        byte waveCount = 5;
        int[] resourceIds = new int[waveCount];
        prepareSlots(waveCount);
        // The first and last waves always come from the fixed blobs, and waves 1 to 3 repeat the
        // level's own blob.
        resourceIds[0] = this.levelResourceId(100);
        resourceIds[1] = this.levelResourceId(level);
        resourceIds[2] = this.levelResourceId(level);
        resourceIds[3] = this.levelResourceId(level);
        resourceIds[waveCount - 1] = this.levelResourceId(200);
        this.spawnTable = null;
        this.spawnTable = new LevelSpawn[waveCount][];
        this.spawnCounts = null;
        this.spawnCounts = new int[waveCount];

        for(wave = 0; wave < waveCount; ++wave) {
            // The blob index is the resource id minus 431, matching the base used in
            // loadLevelBytes.
            byte[] data = this.levelBytes[resourceIds[wave] - 431];
            // readPos is a shared static cursor, reset for each blob.
            Display.readPos = 0;
            this.spawnCounts[wave] = Display.readByte(data);
            // After the count byte, 49 bytes are skipped before the entries, each one byte
            // followed by seven shorts.
            Display.readPos += 49;
            this.spawnTable[wave] = new LevelSpawn[this.spawnCounts[wave]];

            for(int index = 0; index < this.spawnCounts[wave]; ++index) {
                this.spawnTable[wave][index] = new LevelSpawn();
                this.spawnTable[wave][index].id = Display.readByte(data);
                this.spawnTable[wave][index].x = Display.readShort(data);
                this.spawnTable[wave][index].y = Display.readShort(data);
                this.spawnTable[wave][index].param3 = Display.readShort(data);
                this.spawnTable[wave][index].kind = Display.readShort(data);
                this.spawnTable[wave][index].param1 = Display.readShort(data);
                this.spawnTable[wave][index].param2 = Display.readShort(data);
                this.spawnTable[wave][index].param4 = Display.readShort(data);
            }
        }

    }

    // Follows the player horizontally, shaking while an enemy is close
    private void updateCamera() {
        if (this.enemyNearby) {
            this.jitter = Display.random(8000) - 4000;
            Display.random(8000);
        }

        int previousX = this.scrollX;
        // The camera's left edge trails the player by 60000, plus the jitter.
        this.scrollX = this.player.baseX - 60000 + this.jitter;
        // In player states 3 and 4 the background scrolls a fixed 30000 per call instead of
        // following the camera.
        if (this.player.state != 3 && this.player.state != 4) {
            this.parallaxX += this.scrollX - previousX;
        } else {
            this.parallaxX += 30000;
        }

        // Examples: baseY 50000 gives -50000, baseY 150000 leaves 0, and baseY -20000 is clamped
        // to -100000.
        this.cameraY = 0;
        // cameraY stays at or below 0, follows the player 100000 above baseY, and is clamped to
        // -100000.
        if (this.cameraY > this.player.baseY - 100000) {
            this.cameraY = this.player.baseY - 100000;
        }

        if (-100000 > this.cameraY) {
            this.cameraY = -100000;
        }

    }

    final void setLevel(int levelNum) {
        this.level = levelNum;
        this.setState(1000);
    }

    final void retryLevel() {
        // Banks the score and restarts the same level; resetGame then zeroes score.
        this.carriedScore += this.score;
        this.resetHud();
        this.setState(1000);
    }

    final void startLevel() {
        if (1 == GameState.mode) {
            this.level = 1;
        } else {
            this.level = GameState.startLevel;
        }

        this.carriedScore = 0;
        this.setState(1000);
        Display.setSoftKeys(1, 4);
    }

    final void setState(int newState) {
        this.state = newState;
        switch(this.state) {
            case 1000:
                // levelCount is reset before resetGame, so the update inside it scores without the
                // level bonus.
                levelCount = 0;
                this.resetGame();
                // Set after resetGame, so the update inside resetGame uses the previous
                // multiplier, which is 0 on the first start.
                this.scoreMultiplier = 1;
                if (0 != GameState.mode) {
                    this.scoreMultiplier *= 2;
                }

                this.stateTimer = 0;
                hintTextId = 242;
                return;
            case 1001:
                Display.playMusic(GameState.music);
                return;
            case 1002:
                showResult(this.player.body, this.score + this.carriedScore, coins);
                levelCount = 0;
                return;
            case 1005:
                // The level is capped at 99, though loadLevel maps anything past 20 to 18 to 20.
                ++this.level;
                if (99 < this.level) {
                    this.level = 99;
                }

                this.loadLevel(this.level);
                // The player, every actor and the scene move back by the same 2000000 that
                // buildWaves subtracts from spawnX, so their relative positions are unchanged.
                this.player.baseX -= 2000000;
                ++levelCount;
                this.updateCamera();
                this.actors.resetToHead();

                while(null != this.actors.cursor) {
                    Sprite actor = this.actors.cursor;
                    actor.baseX -= 2000000;
                    if (actor == this.actors.tail) {
                        break;
                    }

                    this.actors.moveToNext();
                }

                ((Scene)this.layer.scene).shiftBy(2000000);
                this.buildWaves();
                this.player.startFlash();
                this.announceLevel();
                this.update();
                // update is run once while the state is still 1005, and the state is then forced
                // to 1001.
                this.state = 1001;
                return;
            case 1008:
                // Without the 5000 a continue costs saved, the fall plays out; otherwise the
                // continue is paid and the same level restarts.
                if (GameCanvas.cannotAfford(5000)) {
                    this.player.fadeOut();
                    this.player.startEffect(16384, 10);
                    Display.playSound(659, false);
                    return;
                }

                this.payContinue();
                this.retryLevel();
                return;
            case 1009:
                // Entering the goal state detaches the player, restarts the 50-update timer and
                // resets levelCount.
                this.releaseTarget();
                this.stateTimer = 0;
                Display.playSound(661, false);
                levelCount = 0;
                break;
            default:
                break;
        }

    }

    final void onLeave(int step) {
    }
}
