/*
 * Runs one endless side-scrolling level as a state machine: setState does the entry work of a
 * state, update advances it each frame, handleInput takes the jump key, and render draws according
 * to the state. Loading state 1007 advances loadStep once per frame to build sprites and the
 * player, and its step 9 calls startLevel, whose setState(1000) rebuilds the actor lists and lays
 * out five map segments. In play state 1001, update ticks the player and the column, platform,
 * hazard, walker and item lists, moves the camera, and appends five more segments when the player
 * nears segmentEndX. A fall or hazard contact leads to 1008, which either pays a continue and
 * rebuilds the level or lets the death play out before result state 1002.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The static player and the five ActorLists are shared by play-state update and render; loading
 * step 6 creates the player and initLevel creates the lists, so play states can't run before both.
 */
public final class GameScreen2 extends GameCanvas {

    /**
     * World offset subtracted from actor coordinates when painting; cameraY is clamped to at most
     * 0.
     */
    int cameraX;
    int cameraY;
    /**
     * World x where the laid-out map ends; new segments are placed from here, and a new batch is
     * appended once the player is within 240 px of it.
     */
    int segmentEndX;
    /**
     * Origin of the progress bar, set by layoutSegments.
     */
    int layoutStartX;
    /**
     * Selects the death test in checkDeath; initLevel sets it to 1, the only mode handled.
     */
    int checkMode;
    boolean isPlayerDead;
    /**
     * Spawn records per segment, filled by loadLevel and released by layoutSegments once the
     * objects exist.
     */
    LevelSpawn[][] spawns;
    int spawnCounts[];
    /**
     * 1 in mode 0 and 2 in other modes; it scales the distance score.
     */
    int scoreMultiplier;
    /**
     * Score banked from earlier attempts; retryLevel adds the current score before initLevel
     * zeroes it, and the HUD shows the sum.
     */
    int previousScore;
    Sprite2 columnSprite;
    Sprite2 objectSprite;
    Sprite2 platformSprite;
    ActorList columns;
    ActorList items;
    ActorList hazards;
    ActorList walkers;
    ActorList platforms;
    static Player2 player;
    /**
     * Marks a death by falling, which makes state 1008 drop the player off screen instead of
     * playing the death phases.
     */
    boolean fellOff;
    /**
     * Pixel count of background drift, grown by one per play frame.
     */
    int backgroundScroll;
    ActorList spareList;
    int resetCounter;
    /**
     * Cleared when the level counter reaches its cap of 99.
     */
    boolean hasNextLevel;

    /**
     * Starts in loading state 1007 with loadStep -2; steps -2 and -1 match no load case, so the
     * first two frames only count up before step 0 runs.
     */
    public GameScreen2(boolean fromMenu) {
        fellOff = false;
        super.fromMenu = fromMenu;
        setState(1007);
        loadStep = -2;
    }

    final void onLeave(int step) {
        releaseResources();
    }

    /**
     * After this the lists and the player are null; initLevel recreates the lists, and only
     * loading step 6 recreates the player, so a play-state update or render before those would
     * fail.
     */
    private void releaseResources() {
        columnSprite = null;
        objectSprite = null;
        platformSprite = null;
        player = null;
        System.out.println("pChar = null");
        platforms.clear();
        platforms = null;
        items.clear();
        items = null;
        columns.clear();
        columns = null;
        hazards.clear();
        hazards = null;
        walkers.clear();
        walkers = null;
    }

    final void setLevel(int newLevel) {
        // Levels above 20 are clamped to 20, and setState(1000) then rebuilds the whole level.
        if (newLevel > 20) {
            newLevel = 20;
        }
        level = newLevel;
        setState(1000);
    }

    final void retryLevel() {
        // Banks the score of the failed attempt, because the rebuild in setState(1000) resets
        // score to 0.
        previousScore += score;
        setState(1000);
        GameCanvas.invincibleTimer = 0;
        // Runs after the rebuild, so the pose is set on the freshly reset player.
        player.actor.setPose(2);
        resetHud();
        System.out.println("reTry : ");
    }

    final void startLevel() {
        // Mode 1 always starts at level 1, and other modes start at GameState.startLevel;
        // previousScore is cleared because this is a fresh run, unlike retryLevel.
        if (1 == GameState.mode) {
            level = 1;
        } else {
            level = GameState.startLevel;
        }
        System.out.println("level: " + level);
        previousScore = 0;
        setState(1000);
        Display.setSoftKeys(1, 4);
        GameCanvas.invincibleTimer = 0;
    }

    private void initLevel(int newLevel) {
        // Rebuilds the world from x 0: the new lists drop every actor of the previous attempt, and
        // loadLevel and layoutSegments then fill them with the first five segments.
        cameraX = 0;
        cameraY = 0;
        level = newLevel;
        score = 0;
        GameCanvas.coins = 0;
        layoutStartX = 0;
        segmentEndX = 0;
        isPlayerDead = false;
        items = new ActorList();
        columns = new ActorList();
        platforms = new ActorList();
        hazards = new ActorList();
        walkers = new ActorList();
        player.reset();
        checkMode = 1;
        loadLevel(level);
        layoutSegments();
        // One play tick runs under state 1001, so actors tick, the player can land on a column and
        // the camera is set before the state returns to 1000; that tick may itself call setState,
        // e.g. 1005 if the laid-out map is already short.
        state = 1001;
        update();
        state = 1000;
    }

    /**
     * Stores the state and runs its entry work; some entries change the state again, e.g. 1000
     * runs a play tick and 1008 can end in 1000 through retryLevel.
     */
    final void setState(int newState) {
        state = newState;
        switch (state) {
        case 1001:
            Display.playMusic(GameState.music);
            break;

        case 1009:
            // Counters restart so update can count 50 goal frames before the stage advances.
            stateTimer = 0;
            resetCounter = 0;
            player.win();
            Display.playSound(661, false);
            break;

        case 1008:
            // Entering 1008 first checks the continue price of 5000: when it can't be paid the
            // death plays out, otherwise the continue is paid and retryLevel rebuilds the level at
            // once, leaving the state at 1000.
            if (GameCanvas.cannotAfford(5000)) {
                Display.playSound(-1, false);
                player.startEffect(2048, 10);
                player.setFalling(fellOff);
                // A fall has already called die in checkDeath, and phase 2 means dying is under
                // way, so die is called here only for a fresh hit.
                if (player.getPhase() != 2 && !fellOff) {
                    System.out.println("1: ");
                    player.die();
                }
            } else {
                payContinue();
                retryLevel();
                resetCounter = 0;
            }
            break;

        case 1002:
            Display.playSound(659, false);
            showResult(player.actor, score + previousScore, GameCanvas.coins);
            break;

        case 1000:
            resetCounter = 0;
            fellOff = false;
            initLevel(level);
            // The multiplier is set after initLevel, so the tick run inside initLevel scores with
            // the previous multiplier, which is 0 on the first load.
            scoreMultiplier = 1;
            if (0 != GameState.mode) {
                scoreMultiplier *= 2;
            }
            stateTimer = 0;
            break;

        case 1005:
            // Entered from play when the player nears segmentEndX: the level counter rises, capped
            // at 99, and five more segments are loaded and laid out after the current ones without
            // clearing the lists.
            boolean atLastLevel = false;
            level++;
            if (99 < level) {
                level = 99;
                atLastLevel = true;
            }
            loadLevel(level);
            layoutSegments();
            announceLevel();
            if (!atLastLevel) {
                // Levels 10 and 15 get the special level-up; at the cap there is no level-up and
                // hasNextLevel is cleared.
                if (10 != level && 15 != level) {
                    player.levelUp();
                } else {
                    player.levelUpSpecial();
                }
            } else {
                hasNextLevel = false;
            }
            // Sets the state directly rather than through setState, so the music call of case 1001
            // isn't repeated.
            state = 1001;
            break;
        }
    }

    public final void update() {
        int palette = 0;
        switch (state) {
        case 1001:
            // In mode 0, reaching the coin goal switches to the goal state instead of running the
            // frame.
            if (GameState.reachedGoal(GameCanvas.coins) && 0 == GameState.mode) {
                setState(1009);
            } else {
                // Score is the distance past x 60 times the multiplier, e.g. x 560 with multiplier
                // 2 gives 1000.
                score = (player.x - 60) * scoreMultiplier;
                updateTimers();
                player.tick();
                updateColumns();
                updatePlatforms();
                updateHazards();
                updateItems();
                // Keeps the player 60 px from the left edge of the view.
                cameraX = player.drawX - 60;
                // Shift binds more loosely than +, so this is (cameraY + player.y - 150) >> 1,
                // halfway between the old offset and the target; e.g. cameraY -40 and player y 100
                // give (-40 - 50) >> 1 = -45.
                cameraY = cameraY + (player.y - 150) >> 1;
                if (cameraY > 0) {
                    cameraY = 0;
                }
                // Appends the next batch while 240 px of map still remain ahead, before the player
                // reaches the end of the laid-out world.
                if (segmentEndX < player.x + 240) {
                    setState(1005);
                }
                checkDeath();
                // Invincibility counts down by one per play frame.
                if (GameCanvas.invincibleTimer > 0) {
                    GameCanvas.invincibleTimer--;
                }
            }
            break;

        case 1009:
            updateItems();
            stateTimer++;
            if (stateTimer >= 50) {
                GameState.advanceStage(true);
            }
            break;

        case 1008:
            // A hit death keeps ticking the player and columns through phase 2 until the player
            // drops below y 300 with contact still flagged; phase 3 leads to the result state.
            if (!fellOff) {
                if (2 == player.getPhase()) {
                    player.tick();
                    updateColumns();
                    if (player.y > 300 && isPlayerDead) {
                        System.out.println("2: ");
                        player.die();
                        return;
                    }
                } else if (3 == player.getPhase()) {
                    setState(1002);
                }
            } else {
                // A fall drops the player 10 px per frame, e.g. from y 300 it passes 350 after 6
                // frames, and then the result state shows.
                player.y += 10;
                if (player.y > 350) {
                    setState(1002);
                    return;
                }
            }
            break;

        case 1000:
            break;

        case 1002:
        default:
            break;

        case 1007:
            switch (loadStep) {
            case 0:
                loadAssets();

            case 1:
                // The HUD sprites are static and are loaded only if no earlier load left them set.
                if (null == GameCanvas.hudSprite) {
                    GameCanvas.hudSprite = new Sprite2(Display.loadSpriteData(55, 7, false));
                }
                if (null == GameCanvas.iconSprite) {
                    GameCanvas.iconSprite = new Sprite2(Display.loadSpriteData(56, 7, false));
                }
                break;

            case 2:
                // platformSprite is shared by every Platform, and updatePlatforms advances its
                // animations 0 to 4 once per play frame.
                platformSprite = new Sprite2(Display.loadSpriteData(26, true));
                platformSprite.addAnimation(6, 0, 0, true);
                break;

            case 3:
                if (null == Actor.sharedSprite) {
                    Actor.sharedSprite = new Sprite2(Display.loadSpriteData(1, true));
                    Actor.sharedSprite.addAnimation(9, 0, 0, true);
                }
                break;

            case 4:
                columnSprite = new Sprite2(Display.loadSpriteData(16, false));
                // Modes other than 0 use palette 0; mode 0 uses the palette chosen in GameState.
                if (0 != GameState.mode) {
                    palette = 0;
                } else {
                    palette = GameState.palette;
                }
                columnSprite.addPalette(palette, 0, -1);
                columnSprite.data.build();
                columnSprite.setPalette(palette);
                break;

            case 5:
                objectSprite = new Sprite2(Display.loadSpriteData(17, false));
                if (0 != GameState.mode) {
                    palette = 0;
                } else {
                    palette = GameState.palette;
                }
                objectSprite.addPalette(palette, 0, -1);
                objectSprite.setPalette(palette);
                objectSprite.addAnimation(15, 0, 0, true);
                objectSprite.data.build();
                break;

            case 6:
                // startLevel at step 9 needs the player that is created here.
                player = new Player2(Display.graphics);
                initSpareList();
                break;

            case 9:
                startLevel();
                // startLevel switches to state 1000 through setState; this puts the state back to
                // loading so the remaining load steps still run.
                state = 1007;
                break;

            case 7:
                Display.clearCache();
                break;

            case 100: 
                state = 1000;
                break;
            }
            // Steps 0 to 10 each run once per frame and then advance; steps 8 and 10 do nothing.
            // Step 0 falls through into step 1 so the HUD sprites load in the same frame as
            // loadAssets. Step 100 is never reached by this counter.
            if (loadStep < 11) {
                loadStep++;
                return;
            }
            break;
        }
    }

    public final void handleInput() {
        switch (state) {
        case 1001:
            // Keys 53 and 50, the '5' and '2' digit keys in MIDP, and the codes -20 and -1 set
            // vertical velocity -20; the key is then consumed.
            if (Display.keyCode == -20 || Display.keyCode == 53 || Display.keyCode == 50 || Display.keyCode == -1) {
                player.setVelocityY(-20);
                super.consumeKey();
            }
            break;

        case 1007:
            // During loading, keys are passed on with the current step and the step total of 11.
            handleLoadingKey(loadStep, 11);
            return;
        }
    }

    final void render() {
        switch (state) {
        case 1008:
            drawBackground();
            drawColumns();
            drawHazards();
            drawPlatforms();
            drawWalkers();
            drawItems();
            // The first frame of the death state fills the screen once; after that stateTimer
            // counts frames while phase 3 or a fall is in progress.
            if (0 == stateTimer) {
                Display.fillScreen(Display.graphics);
                stateTimer++;
            }
            if (player.getPhase() == 3) {
                stateTimer++;
            } else if (fellOff) {
                stateTimer++;
            }
            player.paint(Display.graphics, cameraX, cameraY);
            super.drawStatus(level, score + previousScore);
            // Progress runs from layoutStartX to 240 px short of segmentEndX, the point at which
            // the next batch is appended.
            GameCanvas.drawProgress(player.x - layoutStartX, segmentEndX - layoutStartX - 240, 4, 27);
            super.effects.paint(Display.graphics, cameraX, cameraY);
            break;

        case 1001:
        case 1009:
            drawBackground();
            drawColumns();
            drawHazards();
            drawPlatforms();
            // The shield is drawn only while invincible in play, not on the goal screen.
            if (GameCanvas.invincibleTimer > 0 && 1001 == state) {
                super.drawShield((player.x - cameraX) - 3, (player.y - cameraY) - 30);
            }
            // While blinking, the player is drawn on even frames only.
            if (!super.isBlinking() || MainCanvas.frameCount % 2 == 0) {
                player.paint(Display.graphics, cameraX, cameraY);
            }
            drawWalkers();
            super.drawMarker((player.x - cameraX), (player.y - cameraY) - 70);
            super.drawIndicators();
            super.drawLabel((player.x - cameraX), (player.y - cameraY) - 80);
            drawItems();
            super.drawStatus(level, score + previousScore);
            player.actor.paintOverlay(Display.graphics, cameraX, cameraY);
            GameCanvas.drawProgress(player.x - layoutStartX, segmentEndX - layoutStartX - 240, 4, 27);
            super.effects.paint(Display.graphics, cameraX, cameraY);
            if (state == 1009)
            {
                super.drawGoalMessage();
            }
            break;

        case 1007:
            super.drawLoading(loadStep, 11, GameState.difficulty);
            break;
        }
    }

    private boolean checkDeath() {
        boolean died = false;
        switch (checkMode) {
        case 1:
            // Falling below y 300 counts as a death; otherwise the contact flag from updateHazards
            // ends the attempt unless the cheat flag is on.
            if (player.y > 300) {
                System.out.println("3: ");
                player.die();
                // A fall goes through the same continue check as a hit.
                fellOff = true;
                setState(1008);
                died = true;
            } else if (!CheatScreen.invincible && isPlayerDead) {
                setState(1008);
                died = true;
            }
            break;
        }
        return died;
    }

    private void updateColumns() {
        // Records whether the player touched any column this frame; with no contact the vertical
        // velocity is zeroed afterwards unless the player is in state 2.
        boolean touchedColumn = false;
        columns.resetToHead();
        while (null != columns.cursor) {
            columns.cursor.tick();
            // Contact is tested 2 px behind and 15 px below the player position.
            if (columns.cursor.contains(player.x - 2, player.y + 15)) {
                // A column top less than 35 px above the player counts as ground; a higher top is
                // a wall, handled in the else branch.
                if (columns.cursor.y - player.y > -35) {
                    touchedColumn = true;
                    if (1 == player.state) {
                        // In state 1 a column whose y is 1000 is not landed on.
                        if (1000 != columns.cursor.y) {
                            player.landAt(columns.cursor.y + 3);
                        }
                    } else if (2 == player.state) {
                        // In state 2 the surface comes from the column height at the player's draw
                        // x; a live player lands once within 25 px of it, and a dead one is pinned
                        // 3 px below it once within 20 px.
                        int surfaceY = ((TileColumn)columns.cursor).heightAt(player.drawX - 2);
                        if (isPlayerDead) {
                            if (player.y + 20 > surfaceY) {
                                System.out.println("4: ");
                                player.die();
                                player.y = surfaceY + 3;
                            }
                        } else if (player.y + 25 > surfaceY) {
                            player.landAt(surfaceY + 3);
                        }
                    }
                } else {
                    touchedColumn = true;
                    // cameraY is on both sides, so this is player.y + 15 > column y: a wall that
                    // reaches below the player's feet kills the player by falling.
                    if (player.y + 15 - cameraY > columns.cursor.y - cameraY) {
                        System.out.println("fall....  ");
                        System.out.println("fall.... pChar.crushyPos+15 = " + (player.y + 15));
                        System.out.println("fall.... MapList.currentnode.crushyPos = " + columns.cursor.y);
                        isPlayerDead = true;
                        fellOff = true;
                        System.out.println("setGameOver 5  : ");
                        player.die();
                        setState(1008);
                    }
                }
            }
            // Actors marked state -1 are removed; the walk stops at tail rather than at null and
            // doesn't advance after a removal.
            if (-1 == columns.cursor.state) {
                columns.removeCurrent();
            } else if (columns.cursor == columns.tail) {
                break;
            } else {
                columns.moveToNext();
            }
        }
        if (!touchedColumn && 2 != player.state) {
            player.setVelocityY(0);
            System.out.println("false == isupdate  ");
            System.out.println("");
        }
    }

    private void drawColumns() {
        columns.resetToHead();
        do {
            if (null == columns.cursor) {
                break;
            }
            TileColumn column = (TileColumn)columns.cursor;
            // bottomCapped is cleared on every draw and set by the gap test, while a column's
            // topCapped is decided when its predecessor is drawn, so the first column keeps its
            // earlier value.
            column.bottomCapped = false;
            if (columns.cursor != columns.tail) {
                columns.moveToNext();
                TileColumn nextColumn = (TileColumn)columns.cursor;
                columns.moveToPrevious();
                // A wide gap to the next column caps both facing edges
                if (nextColumn.baseX - column.baseX > (40 * column.segmentCount * 7) / 20) {
                    column.bottomCapped = true;
                    nextColumn.topCapped = true;
                } else {
                    nextColumn.topCapped = false;
                }
            }
            columns.cursor.paint(Display.graphics, cameraX, cameraY);
            if (columns.cursor == columns.tail) {
                break;
            }
            columns.moveToNext();
        } while (true);
    }

    private void updateHazards() {
        // The contact flag is rebuilt from scratch each play frame from hazard and walker contact.
        isPlayerDead = false;
        hazards.resetToHead();
        do {
            if (null == hazards.cursor) {
                break;
            }
            // AnimatedSprite hazards tick only when Display.hitTest passes for their x and the
            // player's x with 75, and other hazards tick every frame; walkers below use 65 in the
            // same way.
            if (!(hazards.cursor instanceof AnimatedSprite) || Display.hitTest(hazards.cursor.x, 0, player.x, 0, 75)) {
                hazards.cursor.tick();
            }
            // The contact point is 40 px above the player's y; any positive invincibleTimer
            // suppresses contact, and the cheat flag forces the flag off.
            isPlayerDead |= GameCanvas.invincibleTimer <= 0 && hazards.cursor.contains(player.x, player.y - 40);
            if (CheatScreen.invincible) {
                isPlayerDead = false;
            }
            if (-1 == hazards.cursor.state) {
                hazards.removeCurrent();
            } else if (hazards.cursor == hazards.tail) {
                break;
            } else {
                hazards.moveToNext();
            }
        } while (true);
        walkers.resetToHead();
        do {
            if (null == walkers.cursor) {
                break;
            }
            if (!(walkers.cursor instanceof Walker) || Display.hitTest(walkers.cursor.x, 0, player.x, 0, 65)) {
                walkers.cursor.tick();
            }
            isPlayerDead |= GameCanvas.invincibleTimer <= 0 && walkers.cursor.contains(player.x, player.y - 40);
            if (CheatScreen.invincible) {
                isPlayerDead = false;
            }
            if (-1 == walkers.cursor.state) {
                walkers.removeCurrent();
            } else if (walkers.cursor == walkers.tail) {
                break;
            } else {
                walkers.moveToNext();
            }
        } while (true);
    }

    private void drawHazards() {
        hazards.resetToHead();
        do {
            if (null == hazards.cursor) {
                break;
            }
            hazards.cursor.paint(Display.graphics, cameraX, cameraY);
            if (hazards.cursor == hazards.tail) {
                break;
            }
            hazards.moveToNext();
        } while (true);
    }

    private void drawWalkers() {
        walkers.resetToHead();
        do {
            if (null == walkers.cursor) {
                break;
            }
            walkers.cursor.paint(Display.graphics, cameraX, cameraY);
            if (walkers.cursor == walkers.tail) {
                break;
            }
            walkers.moveToNext();
        } while (true);
    }

    private void updateItems() {
        items.resetToHead();
        do {
            if (null == items.cursor) {
                break;
            }
            // spawnObject adds only Crusher objects to items, which this cast relies on.
            Crusher crusher = (Crusher)items.cursor;
            items.cursor.tick();
            // The pickup test uses the draw x; a triggered item grants invincibility for
            // invincibleDuration frames and a bonus, any other item adds a coin, and sound 655
            // plays in both cases.
            if (items.cursor.contains(player.drawX, player.y - 40)) {
                if (crusher.isTriggered()) {
                    GameCanvas.invincibleTimer = GameCanvas.invincibleDuration;
                    super.startBonus();
                    Display.playSound(-1, false);
                } else {
                    GameCanvas.coins++;
                }
                Display.playSound(655, false);
            }
            if (-1 == items.cursor.state) {
                items.removeCurrent();
            } else if (items.cursor == items.tail) {
                break;
            } else {
                items.moveToNext();
            }
        } while (true);
    }

    private void drawItems() {
        items.resetToHead();
        do {
            if (null == items.cursor) {
                break;
            }
            items.cursor.paint(Display.graphics, cameraX, cameraY);
            if (items.cursor == items.tail) {
                break;
            }
            items.moveToNext();
        } while (true);
    }

    private void updatePlatforms() {
        // Advances platform animations 0 to 4, matching the platform variants that spawnObject
        // builds from types 1 to 5.
        for (int i = 0; i < 5; i++) {
            platformSprite.advance(i);
        }

        platforms.resetToHead();
        do {
            if (null == platforms.cursor) {
                break;
            }
            platforms.cursor.tick();
            if (-1 == platforms.cursor.state) {
                platforms.removeCurrent();
            } else if (platforms.cursor == platforms.tail) {
                break;
            } else {
                platforms.moveToNext();
            }
        } while (true);
    }

    private void drawPlatforms() {
        platforms.resetToHead();
        do {
            if (null == platforms.cursor) {
                break;
            }
            platforms.cursor.paint(Display.graphics, cameraX, cameraY);
            if (platforms.cursor == platforms.tail) {
                break;
            }
            platforms.moveToNext();
        } while (true);
    }

    private void drawBackground() {
        System.out.println("cam_x : " + cameraX);
        // Two copies 480 px apart tile the strip; e.g. scroll 500 draws them at x -20 and 460.
        objectSprite.drawAnimation(Display.graphics, 7, -backgroundScroll % 480, 150, Graphics.TOP | Graphics.LEFT);
        objectSprite.drawAnimation(Display.graphics, 7, -backgroundScroll % 480 + 480, 150, Graphics.TOP | Graphics.LEFT);
        objectSprite.advance(7);
        // The drift grows by one pixel per frame, only in unpaused play once cameraX exceeds 22,
        // and doesn't depend on the player's speed.
        if (cameraX > 22 && 1001 == state && !paused) {
            backgroundScroll++;
        }
    }

    private void initSpareList() {
        spareList = new ActorList();
        spareList.clear();
    }

    /**
     * Key 100 picks the opening map at index 0, key 200 the closing map at 1, and any other key
     * one of the level maps at 2 plus Display.random(5); the random value is drawn for fixed keys
     * too.
     */
    private static int pickSegmentIndex(int key) {
        int mapsPerLevel = 5;
        int randomMap = Display.random(mapsPerLevel);
        switch (key) {
        case 100:
            return 0;

        case 200:
            return 1;
        }
        return 2 + randomMap;
    }

    private byte[][] loadMapData(int levelNumber) {
        int mapsPerLevel = 5;
        // The array holds the two shared maps chosen by variantIndex, then the five maps of the
        // level; e.g. level 3 reads resources 341 to 345, since 331 + (3 - 1) * 5 = 341.
        byte mapData[][] = new byte[2 + mapsPerLevel][];
        mapData[0] = Display.loadBytes(321 + variantIndex(), false);
        mapData[1] = Display.loadBytes(326 + variantIndex(), false);
        for (int map = 0; map < mapsPerLevel; map++) {
            int levelMapOffset = (levelNumber - 1) * mapsPerLevel;
            mapData[2 + map] = Display.loadBytes(331 + levelMapOffset + map, map == 4);
        }

        return mapData;
    }

    private void loadLevel(int levelNumber) {
        int mapIndices[] = new int[5];
        // Levels beyond 20 reuse the map set of level 18 + Display.random(3).
        if (levelNumber > 20) {
            levelNumber = 18 + Display.random(3);
        }
        // The speed tier is 0 for levels 0 to 9, 5 for 10 to 14 and 10 for 15 to 20.
        if (levelNumber >= 0 && levelNumber <= 9) {
            player.setSpeedLevel(0);
        } else if (levelNumber >= 10 && levelNumber <= 14) {
            player.setSpeedLevel(5);
        } else if (levelNumber >= 15 && levelNumber <= 20) {
            player.setSpeedLevel(10);
        }
        prepareSlots(5);
        byte mapData[][] = loadMapData(levelNumber);
        // A batch is five segments: a fixed opening segment, three random maps of the level,
        // and a fixed closing segment.
        mapIndices[0] = pickSegmentIndex(100);
        mapIndices[1] = pickSegmentIndex(levelNumber);
        mapIndices[2] = pickSegmentIndex(levelNumber);
        mapIndices[3] = pickSegmentIndex(levelNumber);
        mapIndices[4] = pickSegmentIndex(200);
        spawns = new LevelSpawn[5][];
        spawnCounts = new int[5];
        for (int segment = 0; segment < 5; segment++) {
            byte segmentMap[] = mapData[mapIndices[segment]];
            Display.readPos = 0;
            // Each map starts with a count byte and 49 skipped bytes before the spawn records;
            // readPos is reset first because Display keeps one shared read position.
            spawnCounts[segment] = Display.readByte(segmentMap);
            Display.readPos += 49;
            spawns[segment] = new LevelSpawn[spawnCounts[segment]];
            // Each spawn record is one byte of id followed by seven shorts, in this order; the
            // fields are also stored in declaration order.
            for (int spawn = 0; spawn < spawnCounts[segment]; spawn++) {
                spawns[segment][spawn] = new LevelSpawn();
                spawns[segment][spawn].id = Display.readByte(segmentMap);
                spawns[segment][spawn].x = Display.readShort(segmentMap);
                spawns[segment][spawn].y = Display.readShort(segmentMap);
                spawns[segment][spawn].param3 = Display.readShort(segmentMap);
                spawns[segment][spawn].kind = Display.readShort(segmentMap);
                spawns[segment][spawn].param1 = Display.readShort(segmentMap);
                spawns[segment][spawn].param2 = Display.readShort(segmentMap);
                spawns[segment][spawn].param4 = Display.readShort(segmentMap);
            }
        }

    }

    private void layoutSegments() {
        int segmentCount = 5;
        // On a fresh level the progress bar starts at the map start; on an extension it starts 240
        // px back, where the previous bar ended.
        if (state == 1000) {
            layoutStartX = segmentEndX;
        } else {
            layoutStartX = segmentEndX - 240;
        }
        for (int segment = 0; segment < segmentCount; segment++) {
            int maxX = segmentEndX;
            for (int spawn = 0; spawn < spawnCounts[segment]; spawn++) {
                // Spawn x is relative to the segment origin, while y is used as stored.
                int x = spawns[segment][spawn].x + segmentEndX;
                int y = spawns[segment][spawn].y;
                int type = spawns[segment][spawn].kind;
                if (maxX < x) {
                    // Only types 11 to 54, which spawnObject builds as TileColumn, extend the
                    // segment; types 55 and above also become columns but don't extend it.
                    if (10 < type && 55 > type) {
                        maxX = x;
                    }
                }
                spawnObject(type, x, y, spawns[segment][spawn].param1, spawns[segment][spawn].param2, spawns[segment][spawn].param3);
            }
            // Each segment ends 100 px after its right-most column, e.g. columns up to x 900 give
            // the next segment an origin of 1000. A segment without columns ends 100 px after its
            // origin.
            segmentEndX = maxX + 100;
        }

        // Spawn records are dropped; the next batch reads them again through loadLevel.
        spawns = null;
    }

    private void spawnObject(int objectType, int x, int y, int param1, int param2, int param3) {
        switch (objectType) {
        case 0:
            {
                Crusher crusher = new Crusher(this, x, y);
                items.add(crusher);
                return;
            }
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
            {
                // Types 1 to 5 become platform variants 0 to 4 that share platformSprite.
                Platform platform = new Platform(x, y, objectType - 1);
                platform.setSprite(platformSprite);
                platforms.add(platform);
                return;
            }
        case 6:
        case 7:
            {
                AnimatedSprite animatedSprite = new AnimatedSprite(x, y);
                int animId;
                // Types 6 and 7 become AnimatedSprite hazards playing animation 2, 4 or 5, chosen
                // at random.
                int roll = Display.random(3);
                if (roll == 0) {
                    animId = 2;
                } else if (roll == 1) {
                    animId = 4;
                } else {
                    animId = 5;
                }
                animatedSprite.play(objectSprite, animId);
                hazards.add(animatedSprite);
                return;
            }
        case 8:
            {
                countBlocksAt(x);
                Walker walker = new Walker(x, y, param1, param2);
                walker.setSprite(objectSprite, 0);
                walkers.add(walker); 
                return;
            }

        case 9:
            {
                countBlocksAt(x);
                Walker walker = new Walker(x, y, param1, param2);
                walker.setSprite(objectSprite, 1);
                walkers.add(walker); 
                // This break has the same effect as a return, because nothing follows the switch.
                break;
            }

        case 10:
            // Type 10 creates nothing.
            break;

        default:
            {
                // Any other type, including 11 and above, becomes a TileColumn drawn from
                // columnSprite with objectSprite tiles.
                TileColumn tileColumn = new TileColumn(x, y, param3, param1);
                tileColumn.setSheet(columnSprite);
                tileColumn.setTileSet(objectSprite);
                columns.add(tileColumn);
                return;
            }
        }

    }

    private int countBlocksAt(int x)
    {
        // Sums heightAt(x) over all columns; it moves the shared columns cursor, so it mustn't run
        // inside a walk of the columns list.
        int blockCount = 0;
        TileColumn blockColumn = null;
        columns.resetToHead();
        while (null != columns.cursor) {
            blockColumn = (TileColumn)columns.cursor;
            blockCount += blockColumn.heightAt(x);
            if (columns.cursor == columns.tail) {
                break;
            }
            columns.moveToNext();
        }

        return blockCount;
    }

}
