/*
 * Runs one level of a catching game on an MIDP canvas: a runner moves across a wrapping playfield
 * with one or two catchers following it, carriers fly in from the sides and drop objects that
 * bounce under fixed-point physics, and catching or missing them drives score, coins and the hit
 * sequence. update dispatches on a state code: 1007 loads assets step by step, 1001 plays, and
 * 1008 and 1009 run the hit and goal sequences, while setState performs the entry work for each
 * code. Each play frame advances timers, the runner, collisions, catchers, falling objects and
 * carriers in that order, and render draws from the same shared arrays. The levelTable row picked
 * by selectRow sets the level length, carrier spawn period, fall acceleration and bomb chances.
 * Object and carrier data are parallel arrays of 20 and 5 slots, indexed together and reallocated
 * at each level start.
 */
import javax.microedition.lcdui.Graphics;

final class LevelScreen extends GameCanvas
{

    /**
     * Stores the level number, then maps it to a zero-based levelTable row: levels 1 to 20 use row
     * level - 1, and any higher level is first replaced by 18 + Display.random(3) before the
     * decrement. For level 5 the row is 4, and progressMax becomes 717. The level clock, the tick
     * and progress all restart at zero.
     */
    private void selectRow(int levelNumber) {
        level = levelNumber;
        if (levelNumber > 20)
            levelNumber = 18 + Display.random(3);
        levelNumber--;
        // Column 1 is the level length in frames. It is both the progress bar maximum and the
        // limit after which updateTimers ends the level.
        progressMax = levelTable[levelNumber][1];
        progress = 0;
        levelTick = 0;
        levelTimer = 0;
        levelIndex = levelNumber;
    }

    /**
     * The base's per-frame tick, then the level clock.
     */
    void updateTimers() {
        super.updateTimers();
        levelTimer++;
        levelTick++;
        // A carrier is launched whenever the timer is 1 modulo column 2 of the row. With row 0's
        // period of 50 that is on frames 1, 51, 101 and so on, so the smaller periods in later
        // rows send carriers more often.
        if (levelTimer % levelTable[levelIndex][2] == 1)
            spawnCarrier(false);
        // Once the timer passes column 1 (frame 343 on row 0), it is cleared and state 1005 moves
        // play on to the next level.
        if (levelTimer > levelTable[levelIndex][1]) {
            levelTimer = 0;
            setState(1005);
        }
    }

    final void onLeave(int step) {
    }

    /**
     * The new state is stored before the switch runs its entry work. Codes without a case, such as
     * 1007, only store the value.
     */
    final void setState(int state) {
        this.state = state;
        switch (this.state) {
        // Level start clears the HUD timers, the coins and the bomb flag, places the runner,
        // selects the row for startLevel and rebuilds the object and carrier pools, so nothing in
        // flight from a previous attempt survives.
        case 1000: 
            Hud.hitTimer = 0;
            Hud.catchTimer = 0;
            Display.setSoftKeys(1, 4);
            bombSpawned = false;
            GameCanvas.coins = 0;
            // resetCatchers reads level before selectRow below updates it, so it is called again
            // after selectRow to pick up the two-catcher layout for levels 1 and 2.
            resetCatchers();
            // setRunMode(0) centres the runner and leaves it in run mode 1.
            setRunMode(0);
            // Every droppable object gets this many floor bounces before it breaks; bombs take
            // their count from column 8 of the row instead.
            enemyStartLives = 3;
            selectRow(startLevel);
            allocateArrays();
            resetCatchers();
            hud.reset();
            allocateCarriers();
            stateTimer = 0;
            comboTimer = 0;
            shakeTimer = 0;
            dizzyTimer = 0;
            return;

        // Entering play only restarts the music; the per-frame loop in update does the rest.
        case 1001: 
            Hud.hitTimer = 0;
            Display.playMusic(GameState.music);
            return;

        // Hands the runner, score and coins of this attempt to showResult.
        case 1002: 
            showResult(player, score, GameCanvas.coins);
            return;

        case 1003: 
            return;

        case 1005: 
            // The level number is capped at 99; selectRow still maps anything above 20 onto the
            // last table rows.
            level++;
            if (99 < level)
                level = 99;
            selectRow(level);
            announceLevel();
            // Play goes straight back to 1001 without running that entry case, so the music keeps
            // going and the pools and coins carry into the next level; only the row and the clocks
            // change.
            this.state = 1001;
            player.flash(16, 40);
            return;

        // Reached from onPlayerHit. Because state already holds 1008 when cannotAfford(5000) is
        // true, the hit sequence in update and render plays out. Otherwise payContinue runs and
        // the level restarts at once.
        case 1008: 
            if (GameCanvas.cannotAfford(5000)) {
                Display.playSound(659, false);
                return;
            }
            payContinue();
            retryLevel();
            // This case breaks instead of returning; retryLevel has already re-entered state
            // 1000, so nothing more is needed after the switch.
            break;

        // Goal reached: stateTimer restarts so update can count 40 frames before advancing the
        // stage.
        case 1009: 
            stateTimer = 0;
            Display.playSound(661, false);
            return;
        }
    }

    /**
     * Begins a fresh run. Score is cleared, mode 1 always starts at level 1 and other modes start
     * at GameState.startLevel, then state 1000 builds the level.
     */
    final void startLevel() {
        score = 0;
        if (1 == GameState.mode)
            startLevel = level = 1;
        else
            startLevel = level = GameState.startLevel;
        setState(1000);
        Display.setSoftKeys(1, 4);
    }

    /**
     * Restarts at the current level: startLevel takes level, so state 1000 selects the same row
     * again. Score is not cleared here, unlike startLevel().
     */
    final void retryLevel() {
        Hud.hitTimer = 0;
        startLevel = level;
        resetHud();
        setState(1000);
        comboTimer = 0;
        shakeTimer = 0;
        dizzyTimer = 0;
    }

    /**
     * Starts at a chosen level clamped to 20, so selectRow always gets a fixed row. For example,
     * 25 becomes level 20 and row 19.
     */
    final void setLevel(int level) {
        if (level > 20)
            level = 20;
        startLevel = level;
        setState(1000);
    }

    /**
     * Starts the hit sequence only once. A hit while 1008 or 1009 is already running, or while
     * CheatScreen.invincible is set, is ignored. Type 0 comes from an object that broke on the
     * floor and picks animation 25; any other type, used for bombs, picks 24. render shows
     * pendingAnim during 1008.
     */
    private void onPlayerHit(int type) {
        if (state == 1008 || state == 1009)
            return;
        if (CheatScreen.invincible)
            return;
        player.flash(2048, 10);
        setState(1008);
        // hitTimer is only started when it is not already running, so repeated hits do not extend
        // it.
        if (Hud.hitTimer <= 0)
            Hud.hitTimer = 11;
        if (type == 0)
            pendingAnim = 25;
        else
            pendingAnim = 24;
    }

    /**
     * Fills the first free slot of the 20-entry enemy pool; when all 20 are active nothing is
     * spawned. With spawnMode 0 only the chosen pool index is noted in carrierTarget for the carrier,
     * and nothing is activated; with 1 a new enemy copies the motion of that noted enemy; any
     * other value spawns a fresh enemy. Positions and velocities are in hundredths of a pixel.
     */
    private void spawnEnemy(int x, int y, int type, int variant, int spawnMode, int carrier) {
        for (int i = 0; i < 20; i++) {
            if (enemyActive[i]) {
                continue;
            }
            if (spawnMode == 0) {
                carrierTarget[carrier] = i;
            } else if (spawnMode == 1) {
                enemyX[i] = x;
                enemyY[i] = y;
                enemyDone[i] = 0;
                // Mode 1 copies the motion values from the enemy recorded in carrierTarget, so the
                // carrier's follow-up drops fly the same arc as its first one.
                enemyDrift[i] = enemyDrift[carrierTarget[carrier]];
                enemyOffsetX[i] = 0;
                enemyAccel[i] = enemyAccel[carrierTarget[carrier]];
                enemyVelY[i] = enemyVelY[carrierTarget[carrier]];
                enemyOffsetY[i] = 0;
                enemyStartX[i] = x;
                enemyStartY[i] = y;
                enemyTimer[i] = 10;
                enemyLives[i] = enemyStartLives;
                enemySpawnTick[i] = Display.screenHeight;
                enemyActive[i] = true;
                enemyMovingRight[i] = enemyMovingRight[carrierTarget[carrier]];
                enemyFalling[i] = enemyFalling[carrierTarget[carrier]];
                // The type is drawn again at random among the five droppable kinds, so only the
                // motion matches the recorded object.
                switch (Display.random(5)) {
                default:
                    break;

                case 0: 
                    enemyType[i] = 25;
                    break;

                case 1: 
                    enemyType[i] = 34;
                    break;

                case 2: 
                    enemyType[i] = 43;
                    break;

                case 3: 
                    enemyType[i] = 52;
                    break;

                case 4: 
                    enemyType[i] = 79;
                    break;
                }
                enemyVariant[i] = Display.random(5);
                enemyCount++;
                return;
            }
            // For a fresh drop, range grows with the launch height. For a carrier at y 105 the
            // drop starts at y 100 and range is 4, so the upward velocity is -200 minus
            // Display.random(800), in hundredths of a pixel per frame.
            int range = (y / 20) - 1;
            if (Display.random(2) == 0)
                enemyMovingRight[i] = true;
            else
                enemyMovingRight[i] = false;
            enemyFalling[i] = false;
            enemyVelY[i] = -(Display.random(range * 200)) - 200;
            enemyX[i] = x;
            enemyY[i] = y;
            enemyDone[i] = 0;
            // Sideways drift is at least 200, that is 2 pixels a frame, and updateEnemies applies
            // it while rising and while falling.
            enemyDrift[i] = Display.random(500) + 200;
            enemyOffsetX[i] = 0;
            enemyVariant[i] = variant;
            // Gravity is column 3 plus Display.random(50). When Display.chance of column 4
            // succeeds, column 5 is added on top, so a heavy drop on row 0 gains 35.
            enemyAccel[i] = Display.random(50) + levelTable[levelIndex][3];
            if (Display.chance(levelTable[levelIndex][4])) {
                enemyAccel[i] += levelTable[levelIndex][5];
            }
            enemyType[i] = type;
            enemyOffsetY[i] = 0;
            enemyStartX[i] = x;
            enemyStartY[i] = y;
            enemyTimer[i] = 10;
            // Bombs (type 6) take their bounce count from column 8, which is 1 on early rows and 3
            // on the last ones; every other type uses enemyStartLives.
            if (type != 6)
                enemyLives[i] = enemyStartLives;
            else
                enemyLives[i] = levelTable[levelIndex][8];
            enemySpawnTick[i] = Display.screenHeight;
            enemyActive[i] = true;
            // enemyCount counts spawns since allocateArrays last reset it. updateEnemies compares
            // against it to end its scan early.
            enemyCount++;
            return;
        }

    }

    /**
     * Only field defaults are set here. State 1007 has no entry case in setState, and a loadStep
     * of -2 gives two idle update calls before loading step 0 creates the runner. flickerLimit -3
     * makes a moving catcher bob 3 pixels up on alternate frames.
     */
    public LevelScreen(boolean fromMenu) {
        prevCatcherX = 0;
        catcherDir = 1;
        flickerPhase = 0;
        flickerTick = 0;
        flickerLimit = -3;
        showHit = false;
        hitPos = new int[2];
        hitFrame = 0;
        animClock = 0L;
        bombSpawned = false;
        this.fromMenu = fromMenu;
        setState(1007);
        loadStep = -2;
    }

    /**
     * Builds the parallel 20-slot object arrays. Making a fresh set at each level start drops
     * every object still in flight and sets enemyCount back to 0.
     */
    private void allocateArrays() {
        enemyX = new int[20];
        enemyY = new int[20];
        enemyDone = new int[20];
        enemyDrift = new int[20];
        enemyOffsetX = new int[20];
        enemyAccel = new int[20];
        enemyVelY = new int[20];
        enemyOffsetY = new int[20];
        enemyStartX = new int[20];
        enemyStartY = new int[20];
        enemyTimer = new int[20];
        enemyLives = new int[20];
        enemySpawnTick = new int[20];
        enemyCount = 0;
        enemyActive = new boolean[20];
        enemyMovingRight = new boolean[20];
        enemyFalling = new boolean[20];
        enemyType = new int[20];
        enemyVariant = new int[20];
    }

    /**
     * Steps each active object one frame in hundredths of a pixel: velocity gains gravity, the
     * offset gains velocity, and the screen position is the start plus offset / 100. A rising
     * object (enemyFalling false) turns to falling once its velocity is no longer negative. A
     * falling object may bounce on floorY, hit the runner or be collected. Objects marked done
     * linger a few frames so their break or burst can be drawn, then free their slot.
     */
    private void updateEnemies() {
        int active = 0;
        for (int i = 0; i < 20; i++) {
            if (!enemyActive[i])
                continue;
            enemyTimer[i]++;
            if (enemyDone[i] == 0) {
                enemyVelY[i] += enemyAccel[i];
                enemyOffsetY[i] += enemyVelY[i];
                if (enemyFalling[i]) {
                    if (enemyMovingRight[i]) {
                        enemyOffsetX[i] += enemyDrift[i];
                        enemyX[i] = enemyStartX[i] + (enemyOffsetX[i] / 100);
                        // Horizontal travel bounces between x 10 and x 230. On a clamp, the offset
                        // is rebuilt from the clamped x so the next steps continue from the wall.
                        // For a start at x 100, the right wall is reached when the offset hits
                        // 13000.
                        if (enemyX[i] >= 230) {
                            enemyX[i] = 230;
                            enemyOffsetX[i] = (230 - enemyStartX[i]) * 100;
                            enemyMovingRight[i] = false;
                        }
                    } else {
                        enemyOffsetX[i] -= enemyDrift[i];
                        enemyX[i] = enemyStartX[i] + (enemyOffsetX[i] / 100);
                        if (enemyX[i] <= 10) {
                            enemyX[i] = 10;
                            enemyOffsetX[i] = (10 - enemyStartX[i]) * 100;
                            enemyMovingRight[i] = true;
                        }
                    }
                    enemyY[i] = enemyStartY[i] + (enemyOffsetY[i] / 100);
                    switch (enemyType[i]) {
                    // A falling bomb that comes within 25 pixels of the runner causes a hit and
                    // starts its burst.
                    case 6:
                        if (state != 1008 && Display.hitTest(enemyX[i], enemyY[i], playerX, playerY, 25)) {
                            Display.playSound(-1, false);
                            onPlayerHit(1);
                            enemyDone[i] = 1;
                            enemyTimer[i] = 0;
                        }
                        break;

                    case 25:
                    case 34:
                    case 43:
                    case 52:
                    case 79:
                        // Floor bounce: the object is pinned to floorY and its downward speed is
                        // reversed and reduced by 260, so each bounce rises less; a drop arriving
                        // at 900 leaves at -640. Each bounce uses one life, and at zero the object
                        // breaks, which updateEnemies later counts as a miss.
                        if (enemyY[i] >= floorY) {
                            enemyY[i] = floorY;
                            enemyOffsetY[i] = (floorY - enemyStartY[i]) * 100;
                            enemyFalling[i] = false;
                            enemyVelY[i] = -enemyVelY[i] + 260;
                            enemyTimer[i] = 0;
                            enemyLives[i]--;
                            if (enemyLives[i] == 0) {
                                if (state != 1008)
                                    Display.playSound(-1, false);
                                enemyDone[i] = 1;
                                enemyTimer[i] = 0;
                                break;
                            }
                            if (shakeTimer <= 0)
                                shakeTimer = 10;
                            Display.playSound(-1, false);
                        }
                        break;

                    // Type 1000 items are collected by touching the runner. One that falls past
                    // the bottom of the screen is simply removed, with no miss.
                    case 1000: 
                        if (Display.hitTest(enemyX[i], enemyY[i], playerX, playerY, 25)) {
                            collectEnemy(i);
                            break;
                        }
                        if (enemyY[i] > Display.screenHeight) {
                            enemyActive[i] = false;
                        }
                        break;

                    default:
                        break;
                    }
                } else {
                    // While rising, objects get the same wall handling, but the type switch above
                    // is skipped until velocity reaches zero and enemyFalling is set.
                    if (enemyMovingRight[i]) {
                        enemyOffsetX[i] += enemyDrift[i];
                        enemyX[i] = enemyStartX[i] + (enemyOffsetX[i] / 100);
                        if (enemyX[i] >= 230) {
                            enemyX[i] = 230;
                            enemyOffsetX[i] = (230 - enemyStartX[i]) * 100;
                            enemyMovingRight[i] = false;
                        }
                    } else {
                        enemyOffsetX[i] -= enemyDrift[i];
                        enemyX[i] = enemyStartX[i] + (enemyOffsetX[i] / 100);
                        if (enemyX[i] <= 10) {
                            enemyX[i] = 10;
                            enemyOffsetX[i] = (10 - enemyStartX[i]) * 100;
                            enemyMovingRight[i] = true;
                        }
                    }
                    enemyY[i] = enemyStartY[i] + (enemyOffsetY[i] / 100);
                    if (enemyVelY[i] >= 0)
                        enemyFalling[i] = true;
                }
                // Bombs are checked here whether rising or falling. A bomb bounces on the floor
                // like other objects, and when it uses its last bounce bombSpawned is cleared so
                // spawnCarrier may send another.
                if (enemyType[i] == 6) {
                    if (state != 1008 && Display.hitTest(enemyX[i], enemyY[i], playerX, playerY, 25)) {
                        Display.playSound(-1, false);
                        onPlayerHit(1);
                        enemyDone[i] = 1;
                        enemyTimer[i] = 0;
                    } else
                    if (enemyY[i] >= floorY) {
                        enemyY[i] = floorY;
                        enemyOffsetY[i] = (floorY - enemyStartY[i]) * 100;
                        enemyFalling[i] = false;
                        enemyVelY[i] = -enemyVelY[i] + 260;
                        enemyTimer[i] = 0;
                        enemyLives[i]--;
                        if (enemyLives[i] == 0) {
                            Display.playSound(-1, false);
                            enemyDone[i] = 1;
                            enemyTimer[i] = 0;
                            bombSpawned = false;
                        }
                    }
                }
                // The scan ends once it has stepped as many live objects as enemyCount, skipping
                // the rest of the pool.
                active++;
                if (active == enemyCount)
                    return;
            } else if (enemyTimer[i] > 4) {
                enemyActive[i] = false;
                if (enemyType[i] == 25 || enemyType[i] == 34 || enemyType[i] == 43 || enemyType[i] == 52 || enemyType[i] == 79) {
                    onPlayerHit(0);
                    if (state != 1009)
                        player.flash(16384, 10);
                }
            } else {
                player.clearFlags(64);
            }
        }

    }

    /**
     * Mode 0 is a reset. It centres the runner at groundY - 8, sets acceleration 700 and top speed
     * 1220 in hundredths, then recurses into mode 1, so play always begins moving toward larger x.
     * Modes 1 and 2 only reset tick and the pose; updateRun reads runMode each frame.
     */
    private void setRunMode(int mode) {
        tick = 0;
        runMode = mode;
        if (runMode == 0) {
            playerX = Display.centerX;
            playerY = groundY - 8;
            catcherX = playerX;
            runAccel = 700;
            runMaxSpeed = 1220;
            runPos = playerX * 100;
            runSpeed = 0;
            setRunMode(1);
            player.setPose(2);
            player.setFacing(16);
            player.setPaused(false);
            player.setVisible(true);
            player.setPosition(playerX, playerY);
            return;
        }
        player.setPose(2);
    }

    /**
     * Puts the main catcher 30 pixels left of centre, and on levels 1 and 2 a second catcher 42
     * pixels further left. On level 3 and up the second catcher's fields keep their old values,
     * but they are neither drawn nor tested.
     */
    private void resetCatchers() {
        catcherTarget = Display.centerX - 30;
        catcherX = catcherTarget;
        catcherDir = 1;
        if (level < 3) {
            secondCatcherTarget = (Display.centerX - 30) - 42;
            secondCatcherX = secondCatcherTarget;
        }
    }

    /**
     * Picks the catch animation frame from the object's remaining bounces, using the same
     * three-frames-per-stage layout as drawEnemies: 1 life adds 6, 2 lives add 3, and anything
     * else uses baseFrame. Catching a type 43 object with 2 lives gives frame 46.
     */
    private void setAnim(int mode, int lives, int baseFrame) {
        animMode = mode;
        animFrame = 0;
        animTimer = 0;
        if (lives == 1)
            animIndex = baseFrame + 6;
        else
        if (lives == 2)
            animIndex = baseFrame + 3;
        else
            animIndex = baseFrame;
    }

    /**
     * Runs before updateCatchers in the play frame, so it tests the catcher positions from the
     * previous frame. Each live object within 35 pixels of a catcher point at groundY - 4 is
     * caught, collected, stuns the runner or, for a bomb, counts as a hit. The second catcher
     * counts only below level 3.
     */
    private void checkCollisions() {
        for (int i = 0; i < 20; i++) {
            if (!enemyActive[i] || enemyDone[i] != 0)
                continue;
            if (Display.hitTest(catcherX, groundY - 4, enemyX[i], enemyY[i], 35) || (Display.hitTest(secondCatcherX, groundY - 4, enemyX[i], enemyY[i], 35) && level < 3)) {
                if (enemyType[i] == 25 || enemyType[i] == 34 || enemyType[i] == 43 || enemyType[i] == 52 || enemyType[i] == 79) {
                    enemyActive[i] = false;
                    setAnim(1, enemyLives[i], enemyType[i]);
                    // Score per catch rises by 10 every five levels: levels 1 to 5 give 10, levels
                    // 6 to 10 give 20, and level 12 gives 30.
                    score = GameCanvas.addScore(score, 10 * (1 + (level - 1) / 5));
                    // Progress records the level clock at the latest catch, and the mode 1
                    // progress bar shows it against progressMax.
                    progress = levelTick;
                    Display.playSound(-1, false);
                    player.flash(32768, 15);
                    showHit = true;
                    hitPos[0] = enemyX[i];
                    hitPos[1] = enemyY[i];
                    hitFrame = 0;
                    // After a catch, Display.random(100) below 30 starts the dizzy animation,
                    // unless one is already running.
                    if (dizzyTimer <= 0 && Display.random(100) < 30)
                        dizzyTimer = 11;
                    if (Hud.catchTimer <= 0)
                        Hud.catchTimer = 12;
                    // Catching a type 43 object starts the 50-frame combo animation that render
                    // plays.
                    if (enemyType[i] == 43) {
                        comboTimer = 50;
                        Display.playSound(-1, false);
                    }
                    GameCanvas.coins++;
                    continue;
                }
                if (enemyType[i] == 1000) {
                    // Item variants below 5 are collected; any higher variant stuns the runner for
                    // 120 frames instead.
                    if (enemyVariant[i] < 5) {
                        collectEnemy(i);
                        continue;
                    }
                    stunTimer = 120;
                    onStunned();
                    Display.playSound(-1, false);
                    continue;
                }
                if (enemyType[i] == 6) {
                    Display.playSound(-1, false);
                    // A bomb caught while the runner is stunned bursts without causing a hit.
                    if (stunTimer == 0)
                        onPlayerHit(1);
                    enemyDone[i] = 1;
                    enemyTimer[i] = 0;
                }
            }
        }

    }

    /**
     * Ignored during the hit sequence. Marking the item done lets updateEnemies remove it a few
     * frames later.
     */
    private void collectEnemy(int index) {
        if (state == 1008)
            return;
        // The bonus adds directly to coins; popups only appear for bonuses of 2 or more, and
        // the popup index is the bonus minus 2.
        int bonus = GameCanvas.rollBonus();
        GameCanvas.coins += bonus;
        if (bonus > 1)
            effects.postEvent(bonus - 2, enemyX[index], enemyY[index]);
        Display.playSound(655, false);
        player.flash(256, 15);
        enemyDone[index] = 1;
        enemyTimer[index] = 0;
    }

    /**
     * The catcher target follows x with a 30 pixel dead zone, moving forward when not reversing and
     * back when reversing. On levels 1 and 2 the back limit is 42 pixels further out so both
     * catchers fit.
     */
    private void updateCatchers(int x, boolean reversing) {
        if (!reversing) {
            // With a target of 90, an x of 125 passes 120, giving a main target of 95 and a second
            // target of 53.
            if (x > catcherTarget + 30) {
                catcherTarget = x - 30;
                secondCatcherTarget = (x - 30) - 42;
                catcherDir = 1;
            }
        } else
        if ((x < catcherTarget - 30 && level >= 3) || (x < (catcherTarget - 30) - 42 && level < 3)) {
            if (x < catcherTarget - 30 && level >= 3) {
                catcherTarget = x + 30;
            } else {
                catcherTarget = (x + 30) + 42;
            }
            secondCatcherTarget = x + 30;
            catcherDir = 0;
        }
        // animFrame is reset through setAnim each time it passes 8, which also ends a catch
        // animation.
        animFrame++;
        animTimer++;
        // prevCatcherX lets drawCatcher tell whether the catcher moved this frame.
        prevCatcherX = catcherX;
        flickerTick++;
        // The flicker flips between 0 and flickerLimit on every call.
        if (flickerPhase == flickerLimit)
            flickerPhase = 0;
        else
            flickerPhase = flickerLimit;
        // wrap positions into the 240 pixel wide playfield
        catcherX = (catcherTarget + 2400000) % 240;
        // 2400000 is 10000 times 240, so the offset never changes the result for a non-negative
        // target but keeps a negative one positive: a target of -10 gives 230.
        secondCatcherX = (secondCatcherTarget + 2400000) % 240;
        if (animFrame > 8)
            setAnim(0, 0, 6);
    }

    /**
     * Mode 1 accelerates toward positive speed and mode 2 toward negative speed, both capped at
     * runMaxSpeed. With 700 and 1220 the runner reaches top speed, 12.2 pixels a frame, on the
     * second frame. Turning from full speed takes four frames: 1220, 520, -180, -880, then -1220.
     */
    private void updateRun() {
        tick++;
        switch (runMode) {
        default:
            break;

        case 1:
            runSpeed += runAccel;
            if (runSpeed > runMaxSpeed)
                runSpeed = runMaxSpeed;
            runPos += runSpeed;
            // runPos is in hundredths; the screen position wraps by screen width. Java's %
            // keeps the sign of the dividend, so negative positions get one width added back.
            playerPosX = runPos / 100;
            // For a runPos of -500, playerPosX is -5 and playerX is 235 on a 240-wide screen.
            if (playerPosX < 0)
                playerX = (playerPosX % Display.screenWidth) + Display.screenWidth;
            else
                playerX = playerPosX % Display.screenWidth;
            player.setFacing(16);
            break;

        case 2:
            runSpeed -= runAccel;
            if (runSpeed < -runMaxSpeed)
                runSpeed = -runMaxSpeed;
            runPos += runSpeed;
            playerPosX = runPos / 100;
            if (playerPosX < 0)
                playerX = (playerPosX % Display.screenWidth) + Display.screenWidth;
            else
                playerX = playerPosX % Display.screenWidth;
            player.setFacing(1);
            break;
        }
        player.setPosition(playerX, playerY);
    }

    /**
     * During loading the key goes to handleLoadingKey with 9 as the last step; otherwise it flips
     * between run modes 1 and 2.
     */
    private void toggleDirection() {
        if (state == 1007) {
            handleLoadingKey(loadStep, 9);
            return;
        }
        if (runMode == 1) {
            setRunMode(2);
            return;
        } else {
            setRunMode(1);
            return;
        }
    }

    /**
     * Key codes 52, 53 and 54 are the MIDP number keys 4, 5 and 6, each paired with a negative
     * device code. Key 5 toggles direction, key 4 selects mode 2 and key 6 selects mode 1. A key
     * is consumed only when it changed the mode, or for key 5 while playing.
     */
    final void handleInput() {
        switch (Display.keyCode) {
        default:
            break;

        case -20: 
        case 53:
            toggleDirection();
            if (state == 1001)
                consumeKey();
            break;

        case -5: 
        case 54:
            if (runMode == 2) {
                setRunMode(1);
                consumeKey();
            }
            break;

        case -2: 
        case 52:
            if (runMode == 1) {
                setRunMode(2);
                consumeKey();
            }
            break;
        }
    }

    /**
     * Advances one frame of the current state; render draws the same state.
     */
    final void update() {
        switch (state) {
        default:
            break;

        case 1007:
            // Loading does one piece of work per call. Step 0 builds the runner and its palettes,
            // 1 the HUD and item sprites, 3 the catcher and object sheet, 4 other assets and 5 the
            // HUD, 6 clears the cache and 7 starts the level. Steps -2, -1, 2, 8 and 9 only count.
            switch (loadStep) {
            case 0:
                player = new Actor(Display.graphics, GameState.difficulty);
                if (GameState.difficulty == 0 || GameState.difficulty == 1) {
                    player.sprite = new Sprite2(Display.loadSpriteData(35, true));
                }
                // Difficulty values other than 0 and 2 get a second palette.
                if (GameState.difficulty != 0 && GameState.difficulty != 2) {
                    player.sprite.data.addPalette(2, 0, -1, -1);
                    player.sprite.data.addPalette(0, 0, -1, 2);
                } else {
                    player.sprite.data.addPalette(0, 0, -1, -1);
                }
                player.sprite.data.build();
                player.sprite.addAnimation(24, 0, 0, true);
                break;

            case 1:
                // These two sprites are kept if they are already loaded.
                if (hudSprite == null) {
                    hudSprite = new Sprite2(Display.loadSpriteData(55, 7, false));
                }
                if (iconSprite == null) {
                    iconSprite = new Sprite2(Display.loadSpriteData(56, 7, false));
                }
                break;

            case 3:
                spriteSheet = new Sprite2(Display.loadSpriteData(32, true));
                spriteSheet.setAnimationRange(0, 2, true);
                break;

            case 4:
                loadAssets();
                break;

            case 5:
                hud = new Hud();
                break;

            case 6:
                Display.clearCache();
                break;

            case 7:
                startLevel();
                // startLevel switches to state 1000; the state is put back to 1007 so loading can
                // finish counting its last steps.
                state = 1007;
                break;

            case 100: 
                state = 1000;
                break;
            }
            // loadStep stops at 9. From there the loading screen waits for toggleDirection to pass
            // a key to handleLoadingKey.
            if (loadStep < 9) {
                loadStep++;
                return;
            } else {
                return;
            }

        case 1001: 
            // In mode 0, reaching the coin goal switches to the goal sequence, yet the rest of
            // this frame still runs.
            if (GameState.reachedGoal(GameCanvas.coins) && GameState.mode == 0) {
                setState(1009);
            }
            updateTimers();
            updateRun();
            checkCollisions();
            // runMode 2 moves toward lower x, which updateCatchers treats as reversing.
            if (runMode == 2)
                updateCatchers(playerPosX, true);
            else
                updateCatchers(playerPosX, false);
            updateEnemies();
            updateCarriers();
            iconSprite.advance(0);
            // stunTimer counts down only here; states 1008 and 1009 zero it.
            if (stunTimer > 0) {
                stunTimer--;
                return;
            }
            break;

        case 1008: 
            // During the hit sequence the runner stops and no catches are tested, but objects,
            // carriers and catchers keep animating.
            stunTimer = 0;
            if (runMode == 2)
                updateCatchers(playerPosX, true);
            else
                updateCatchers(playerPosX, false);
            updateEnemies();
            updateCarriers();
            iconSprite.advance(0);
            player.update();
            // stateTimer is increased in render during 1008, so the result screen appears about 50
            // drawn frames after the hit.
            if (stateTimer > 50) {
                setState(1002);
                return;
            }
            break;

        case 1009: 
            stunTimer = 0;
            if (runMode == 2)
                updateCatchers(playerPosX, true);
            else
                updateCatchers(playerPosX, false);
            updateEnemies();
            updateCarriers();
            iconSprite.advance(0);
            player.update();
            // After 40 frames the stage is advanced, and this repeats on every remaining frame of
            // this state.
            stateTimer++;
            if (stateTimer >= 40)
                GameState.advanceStage(true);
            break;
        }
    }

    /**
     * Draws the back HUD layer and the carriers, then one of several state scenes, then the status
     * line, the effects and the front HUD layer.
     */
    final void render() {
        animClock++;
        if (state == 1007) {
            drawLoading(loadStep, 9, GameState.difficulty);
            return;
        }
        hud.drawBack(Display.graphics, 0, -8);
        drawCarriers();
        // The hit sequence draws pendingAnim on the runner. stateTimer counts drawn frames here,
        // and the screen is filled once, on the first frame.
        if (state == 1008) {
            drawEnemies(Display.graphics);
            stateTimer++;
            if (stateTimer == 1)
                Display.fillScreen(Display.graphics);
            drawCatcher(Display.graphics);
            if (player.facing == 16)
                player.sprite.drawAnimated(Display.graphics, pendingAnim, MainCanvas.frameCount, player.posX, player.posY);
            else
                player.sprite.drawAnimated(Display.graphics, pendingAnim, MainCanvas.frameCount, player.posX, player.posY, 1);
            player.paintOverlay(Display.graphics, 0, 0);
        } else
        if (stateTimer >= 40) {
            drawEnemies(Display.graphics);
            stateTimer++;
        } else
        if (state == 1001) {
            drawCatcher(Display.graphics);
            // While isBlinking is true, the runner and its overlays show only on even frames.
            if (!isBlinking() || MainCanvas.frameCount % 2 == 0) {
                player.sprite.setPalette(0);
                if (stunTimer > 0)
                    drawStun(player.posX + 5, player.posY - 25);
                // shakeTimer, dizzyTimer and comboTimer each count down by one per drawn frame.
                // Each animation frame is the time since it started, for example 10 - shakeTimer.
                if (shakeTimer > 0) {
                    if (player.facing == 16)
                        player.sprite.drawAnimated(Display.graphics, 27, 10 - shakeTimer, player.posX, player.posY, 1);
                    else
                        player.sprite.drawAnimated(Display.graphics, 27, 10 - shakeTimer, player.posX, player.posY);
                    shakeTimer--;
                }
                if (dizzyTimer > 0) {
                    player.sprite.drawAnimated(Display.graphics, 26, 11 - dizzyTimer, player.posX, player.posY);
                    dizzyTimer--;
                }
                if (comboTimer == 0) {
                    player.paint(Display.graphics, 0, 0);
                    player.sprite.advance(player.frame);
                } else {
                    if (player.facing == 16)
                        player.sprite.drawAnimated(Display.graphics, 30, 50 - comboTimer, player.posX, player.posY);
                    else
                        player.sprite.drawAnimated(Display.graphics, 29, 50 - comboTimer, player.posX, player.posY);
                    player.paintOverlay(Display.graphics, 0, 0);
                    comboTimer--;
                }
                drawMarker(player.posX, player.posY - 70);
                drawIndicators();
            }
            if (player.facing == 16)
                drawLabel(player.posX + 10, player.posY - 55);
            else
                drawLabel(player.posX - 10, player.posY - 55);
            drawEnemies(Display.graphics);
        } else
        if (state == 1009) {
            hud.sprite.drawAnimated(Display.graphics, 5, stateTimer, Display.screenWidth / 2, Display.screenHeight / 2 - 8);
            drawCatcher(Display.graphics);
            player.sprite.setPalette(0);
            if (player.facing == 16)
                player.sprite.drawAnimated(Display.graphics, 32, MainCanvas.frameCount, player.posX, player.posY, 1);
            else
                player.sprite.drawAnimated(Display.graphics, 32, MainCanvas.frameCount, player.posX, player.posY);
            player.paintOverlay(Display.graphics, 0, 0);
            drawEnemies(Display.graphics);
            drawGoalMessage();
        }
        drawStatus(level, score);
        // Mode 1 shows progress, the clock value at the last catch, against the level length.
        if (GameState.mode == 1)
            GameCanvas.drawProgress(progress, progressMax, 4, 27);
        shownScore = score;
        effects.paint(Display.graphics, 0, 35);
        hud.drawFront(Display.graphics, 0, -8);
    }

    /**
     * Draws three short smoke columns 4 pixels apart above a badly damaged object, with the middle
     * one 5 pixels higher. Each column climbs 1 pixel a frame over a 10-frame cycle, and its
     * middle dash sways by -1, 0 or 1.
     */
    private void drawFumes(Graphics g, int index, int timer) {
        int rise = timer % 10;
        int sway = (timer % 3) - 1;
        g.setColor(4352);
        int dx = -4;
        for (int wisp = 0; wisp < 3; wisp++) {
            int wispY = ((wisp % 2) * -5) + enemyY[index];
            g.drawLine(dx + enemyX[index], (wispY - 8) - rise, dx + enemyX[index], (wispY - 10) - rise);
            g.drawLine(dx + enemyX[index] + sway, (wispY - 5) - rise, dx + enemyX[index] + sway, (wispY - 7) - rise);
            g.drawLine(dx + enemyX[index], (wispY - 2) - rise, dx + enemyX[index], (wispY - 4) - rise);
            dx += 4;
        }

    }

    /**
     * A broken object in the given frame (0 to 4): two pairs of shards flying apart from it.
     */
    private void drawBreak(int x, int y, int frame) {
        Graphics g = Display.graphics;
        g.setColor(0xC0C0C0);
        // Sides -1 and 1 mirror each shard. At frame 2 the upper shard spans 8 to 10 pixels out
        // and rises from 4 to 6 pixels up.
        for (int side = -1; side <= 1; side += 2) {
            g.drawLine(x + side * (2 + frame * 3), y - frame * 2, x + side * (4 + frame * 3), y - frame * 2 - 2);
            g.drawLine(x + side * (2 + frame * 2), y + frame, x + side * (4 + frame * 2), y + frame + 2);
        }
    }

    /**
     * An explosion or a catch burst in the given frame: a ring that grows 6 pixels a frame.
     */
    private void drawBurst(int x, int y, int frame) {
        // Frame 0 gives a radius of 6 and frame 3 a radius of 24.
        int radius = 6 + frame * 6;
        Display.graphics.setColor(0xFFA000);
        Display.graphics.drawArc(x - radius, y - radius, radius * 2, radius * 2, 0, 360);
    }

    /**
     * The blast of a bomb hurts in frames 1 to 3 and widens 8 pixels a frame.
     */
    private int burstRadius(int frame) {
        return frame > 0 && frame < 4 ? frame * 8 : 0;
    }

    /**
     * Three stars circling above the runner while stunned.
     */
    private void drawStun(int x, int y) {
        Display.graphics.setColor(0xFFFF00);
        for (int i = 0; i < 3; i++) {
            // The stars move 1 pixel per frame as stunTimer counts down and wrap over a 21 pixel
            // span, spaced 7 pixels apart.
            int starX = x - 10 + (stunTimer + i * 7) % 21;
            Display.graphics.drawLine(starX - 2, y, starX + 2, y);
            Display.graphics.drawLine(starX, y - 2, starX, y + 2);
        }
    }

    private void onStunned() {
        player.flash(64, stunTimer);
    }

    /**
     * Mode 0 draws the running catcher. If it moved since the last frame, frames 0 and 1 (moving
     * toward lower x) or frames 2 and 3 alternate and bob by flickerPhase; otherwise frame 2
     * stands still. Mode 1 draws the caught object's animIndex 8 pixels higher for the first 3
     * frames, over the pose from Display.cycle(4, animFrame). Below level 3 the second catcher
     * mirrors every draw.
     */
    private void drawCatcher(Graphics g) {
        switch (animMode) {
        case 0:
            if (prevCatcherX != catcherX) {
                if (runMode == 2) {
                    spriteSheet.drawFlipped(g, animFrame % 2, catcherX, (groundY - 8) + flickerPhase, catcherDir);
                    if (level < 3)
                        spriteSheet.drawFlipped(g, animFrame % 2, secondCatcherX, (groundY - 8) + flickerPhase, catcherDir);
                } else {
                    spriteSheet.drawFlipped(g, 2 + (animFrame % 2), catcherX, (groundY - 8) + flickerPhase, catcherDir);
                    if (level < 3)
                        spriteSheet.drawFlipped(g, 2 + (animFrame % 2), secondCatcherX, (groundY - 8) + flickerPhase, catcherDir);
                }
            } else {
                spriteSheet.drawFlipped(g, 2, catcherX, groundY - 8, catcherDir);
                if (level < 3)
                    spriteSheet.drawFlipped(g, 2, secondCatcherX, groundY - 8, catcherDir);
            }
            break;

        case 1:
            if (animFrame < 3) {
                spriteSheet.drawFlipped(g, animIndex, catcherX, groundY - 16, catcherDir);
                if (level < 3)
                    spriteSheet.drawFlipped(g, animIndex, secondCatcherX, groundY - 16, catcherDir);
            }
            spriteSheet.drawFlipped(g, Display.cycle(4, animFrame), catcherX, groundY - 8, catcherDir);
            if (level < 3)
                spriteSheet.drawFlipped(g, Display.cycle(4, animFrame), secondCatcherX, groundY - 8, catcherDir);
            break;
        }
    }

    /**
     * A live object shows three frames per damage stage, cycling on enemyTimer: more than 2 lives
     * use type + 0 to 2, 2 lives type + 3 to 5, and 1 life type + 6 to 8, with fumes on the last
     * stage except for bombs. A done object draws a break, a burst or, for items, a sparkle.
     */
    private void drawEnemies(Graphics g) {
        for (int i = 0; i < 20; i++)
            if (enemyActive[i]) {
                if (enemyDone[i] == 0) {
                    if (enemyType[i] == 25 || enemyType[i] == 34 || enemyType[i] == 43 || enemyType[i] == 6 || enemyType[i] == 52 || enemyType[i] == 79) {
                        if (enemyLives[i] > 2) {
                            spriteSheet.drawFrame(g, enemyType[i] + (enemyTimer[i] % 3), enemyX[i], enemyY[i]);
                        } else
                        if (enemyLives[i] == 2) {
                            spriteSheet.drawFrame(g, enemyType[i] + 3 + (enemyTimer[i] % 3), enemyX[i], enemyY[i]);
                        } else {
                            spriteSheet.drawFrame(g, enemyType[i] + 6 + (enemyTimer[i] % 3), enemyX[i], enemyY[i]);
                            if (enemyType[i] != 6)
                                drawFumes(g, i, enemyTimer[i]);
                        }
                    } else
                    if (enemyType[i] == 1000)
                        iconSprite.drawAnimated(g, enemyVariant[i], animClock, enemyX[i], enemyY[i]);
                } else
                if (enemyType[i] == 25 || enemyType[i] == 34 || enemyType[i] == 43 || enemyType[i] == 52 || enemyType[i] == 79)
                    drawBreak(enemyX[i], enemyY[i], enemyTimer[i]);
                else
                if (enemyType[i] == 6) {
                    drawBurst(enemyX[i], enemyY[i], enemyTimer[i]);
                    int radius;
                    // A bursting bomb also deals damage here in frames 1 to 3: to the runner
                    // within 12 plus the blast radius, and to either catcher point within 22 plus
                    // the radius. At frame 2 the runner is hit within 28 pixels.
                    if ((radius = burstRadius(enemyTimer[i])) > 0 && (Display.hitTest(enemyX[i], enemyY[i], playerX, playerY, 12 + radius) || Display.hitTest(catcherX, groundY - 4, enemyX[i], enemyY[i], 22 + radius) || (Display.hitTest(secondCatcherX, groundY - 4, enemyX[i], enemyY[i], 22 + radius) && level < 3)))
                        onPlayerHit(1);
                } else
                    drawSparkle(enemyX[i], enemyY[i], enemyTimer[i]);
            }

        // The catch burst set by checkCollisions runs four frames, 0 to 3, at the catch spot.
        if (showHit) {
            drawBurst(hitPos[0], hitPos[1], hitFrame);
            hitFrame++;
            if (hitFrame >= 4) {
                showHit = false;
                hitFrame = 0;
            }
        }
    }

    /**
     * Builds five parallel carrier slots, rebuilt at each level start.
     */
    private void allocateCarriers() {
        carrierUsed = new boolean[5];
        carrierFlip = new boolean[5];
        carrierX = new int[5];
        carrierY = new int[5];
        carrierPhase = new int[5];
        carrierPhaseTimer = new int[5];
        carrierKind = new int[5];
        carrierType = new int[5];
        carrierFrame = new int[5];
        carrierVariant = new int[5];
        carrierCount = new int[5];
        carrierTarget = new int[5];
    }

    /**
     * Takes the first free carrier of five, alternating the side it enters from. When all five are
     * busy nothing spawns. A non-bomb carrier may also call this again with bomb true to send one
     * bomb carrier, only from level 3 on and only while no bomb is out.
     */
    private void spawnCarrier(boolean bomb) {
        for (int i = 0; i < 5; i++) {
            if (carrierUsed[i]) {
                continue;
            }
            carrierUsed[i] = true;
            // nextFromRight is shared by all carriers, so successive spawns alternate sides: from
            // the left at x -20, or from the right at screenWidth + 20 with the sprite flipped.
            if (!nextFromRight) {
                carrierX[i] = -20;
                carrierFlip[i] = false;
                nextFromRight = true;
            } else if (nextFromRight) {
                carrierX[i] = Display.screenWidth + 20;
                carrierFlip[i] = true;
                nextFromRight = false;
            }
            carrierFrame[i] = 0;
            // Carriers fly at one of two heights, y 105 or y 162.
            carrierY[i] = Display.random(2) == 0 ? 105 : 162;
            // -1 means no drop slot has been recorded yet.
            carrierTarget[i] = -1;
            carrierPhase[i] = 0;
            carrierPhaseTimer[i] = 0;
            carrierCount[i] = 1;
            if (bomb) {
                bombSpawned = true;
                carrierKind[i] = 1;
                carrierType[i] = 6;
            } else {
                carrierKind[i] = 0;
                // Column 6 sets the chance of an item carrier (type 1000) instead of one of the
                // five droppable kinds.
                if (Display.chance(levelTable[levelIndex][6])) {
                    carrierType[i] = 1000;
                    carrierVariant[i] = Display.random(5);
                } else
                switch (Display.random(5)) {
                default:
                    break;

                case 0:
                    carrierType[i] = 25;
                    break;

                case 1:
                    carrierType[i] = 34;
                    break;

                case 2:
                    carrierType[i] = 43;
                    break;

                case 3:
                    carrierType[i] = 52;
                    break;

                case 4:
                    carrierType[i] = 79;
                    break;
                }
                // When Display.random(100) is below 20, the carrier makes three drops instead of
                // one.
                if (Display.random(100) < 20)
                    carrierCount[i] = 3;
                // Column 7 sets the bomb chance. The recursive call needs another free slot, so a
                // bomb carrier appears only if one of the five slots is still free.
                if (!bombSpawned && Display.chance(levelTable[levelIndex][7]) && level >= 3) {
                    spawnCarrier(true);
                    return;
                }
            }
            return;
        }

    }

    private void setCarrierPhase(int index, int phase) {
        carrierPhaseTimer[index] = 0;
        carrierPhase[index] = phase;
    }

    /**
     * Phase 0 flies in 10 pixels a frame toward a stop point, phase 1 hovers and drops, and phase
     * 2 flies back out the side it came from, freeing the slot past x -20 or x 260. A carrier from
     * the left stops at 90 minus jitter and one from the right at 150 plus jitter, with jitter
     * redrawn every frame.
     */
    private void updateCarriers() {
        for (int i = 0; i < 5; i++) {
            if (!carrierUsed[i])
                continue;
            int jitter = Display.random(40);
            switch (carrierPhase[i]) {
            default:
                break;

            case 0:
                if (carrierKind[i] == 0) {
                    if (!carrierFlip[i]) {
                        carrierX[i] += 10;
                        if (carrierX[i] > 90 - jitter) {
                            carrierX[i] = 90 - jitter;
                            setCarrierPhase(i, 1);
                        }
                    } else {
                        carrierX[i] -= 10;
                        if (carrierX[i] < 150 + jitter) {
                            carrierX[i] = 150 + jitter;
                            setCarrierPhase(i, 1);
                        }
                    }
                } else
                if (carrierKind[i] == 1)
                    if (!carrierFlip[i]) {
                        carrierX[i] += 10;
                        if (carrierX[i] > 90 - jitter)
                            setCarrierPhase(i, 1);
                    } else {
                        carrierX[i] -= 10;
                        if (carrierX[i] < 150 + jitter)
                            setCarrierPhase(i, 1);
                    }
                break;

            case 1:
                if (carrierFrame[i] == 0) {
                    if (carrierKind[i] == 0) {
                        // With three drops pending, the first call uses spawnMode 0 and later ones
                        // use spawnMode 1 once carrierTarget is set; a single-drop carrier gets a
                        // fresh drop.
                        if (carrierCount[i] == 3)
                            spawnEnemy(carrierX[i], carrierY[i] - 5, carrierType[i], carrierVariant[i], 0, i);
                        else
                        if (carrierTarget[i] != -1)
                            spawnEnemy(carrierX[i], carrierY[i] - 5, carrierType[i], carrierVariant[i], 1, i);
                        else
                            spawnEnemy(carrierX[i], carrierY[i] - 5, carrierType[i], carrierVariant[i], -1, i);
                    } else {
                        // A bomb leaves 20 pixels to the right of the carrier and 30 pixels above
                        // it.
                        spawnEnemy(carrierX[i] + 20, carrierY[i] - 30, carrierType[i], carrierVariant[i], -1, i);
                    }
                    // Each drop happens when carrierFrame wraps to 0, so drops come every 6 frames
                    // until the count runs out. Then the carrier leaves.
                    carrierCount[i]--;
                }
                carrierFrame[i]++;
                if (carrierFrame[i] > 5)
                    carrierFrame[i] = 0;
                if (carrierCount[i] == 0)
                    setCarrierPhase(i, 2);
                break;

            case 2:
                if (carrierKind[i] == 0) {
                    if (!carrierFlip[i]) {
                        carrierX[i] -= 10;
                        if (carrierX[i] < -20)
                            carrierUsed[i] = false;
                    } else {
                        carrierX[i] += 10;
                        // 260 is 20 pixels past the 240-pixel playfield, the same margin used on
                        // the left.
                        if (carrierX[i] > 260)
                            carrierUsed[i] = false;
                    }
                } else
                if (carrierKind[i] == 1)
                    if (!carrierFlip[i]) {
                        carrierX[i] -= 10;
                        if (carrierX[i] < -20)
                            carrierUsed[i] = false;
                    } else {
                        carrierX[i] += 10;
                        if (carrierX[i] > 260)
                            carrierUsed[i] = false;
                    }
                break;
            }
        }

    }

    /**
     * flipFrame is 1 whenever the carrier moves toward lower x, that is, while entering from the
     * right or while leaving after entering from the left.
     */
    private void drawCarriers() {
        for (int i = 0; i < 5; i++) {
            if (!carrierUsed[i])
                continue;
            // Only frames 0 to 2 are shown, so the 0 to 5 drop counter is folded back in range
            // for drawing, leaving the counter itself alone.
            int frame = carrierFrame[i] > 2 ? 0 : carrierFrame[i];
            int flipFrame = 0;
            if ((carrierPhase[i] == 0 && carrierFlip[i]) || (carrierPhase[i] == 2 && !carrierFlip[i]))
                flipFrame = 1;
            // Regular carriers use frames 61 to 63 and bomb carriers 65 to 67; only the hovering
            // phase animates.
            int baseFrame = 61;
            if (carrierKind[i] == 1)
                baseFrame = 65;
            if (carrierPhase[i] == 0 || carrierPhase[i] == 2)
                spriteSheet.drawFlipped(Display.graphics, baseFrame, carrierX[i], carrierY[i], flipFrame);
            else
                spriteSheet.drawFlipped(Display.graphics, baseFrame + frame, carrierX[i], carrierY[i], flipFrame);
            // The load is drawn 15 pixels above the carrier until it starts to leave.
            if (carrierPhase[i] != 2)
                switch (carrierType[i]) {
                case 25:
                case 34:
                case 43:
                case 52:
                    spriteSheet.drawFrame(Display.graphics, carrierType[i], carrierX[i], carrierY[i] - 15);
                    break;

                case 1000: 
                    iconSprite.drawAnimated(Display.graphics, carrierVariant[i], animClock, carrierX[i], carrierY[i] - 15);
                    break;

                case 79: 
                    spriteSheet.drawFrame(Display.graphics, carrierType[i], carrierX[i], carrierY[i] - 15);
                    break;

                // The carried bomb shows the damage stage that matches its bounce count: column 8
                // of 1 gives frame 12 and 3 gives frame 6, the same frames drawEnemies uses. It
                // sits 25 pixels to one side, depending on flipFrame.
                case 6:
                    if (flipFrame == 0)
                        spriteSheet.drawFrame(Display.graphics, carrierType[i] + ((3 - levelTable[levelIndex][8]) * 3), carrierX[i] + 25, carrierY[i] - 20);
                    else
                        spriteSheet.drawFrame(Display.graphics, carrierType[i] + ((3 - levelTable[levelIndex][8]) * 3), carrierX[i] - 25, carrierY[i] - 20);
                    break;
                }
        }

    }

    Hud hud;
    Actor player;
    int levelTick;
    int shownScore;
    /**
     * The ground line for the runner and catchers, 31 pixels above the screen bottom.
     */
    static final int groundY;
    /**
     * Objects bounce 6 pixels above groundY.
     */
    final int floorY = groundY - 6;
    /**
     * Object state lives in parallel 20-slot arrays indexed together. Positions are in pixels;
     * offsets, velocities and drift are in hundredths of a pixel.
     */
    int enemyX[];
    int enemyY[];
    /**
     * Nonzero once an object broke, burst or was collected; from then on it only animates until
     * updateEnemies frees its slot.
     */
    int enemyDone[];
    int enemyDrift[];
    int enemyOffsetX[];
    int enemyAccel[];
    int enemyVelY[];
    int enemyOffsetY[];
    int enemyStartX[];
    int enemyStartY[];
    int enemyTimer[];
    int enemyLives[];
    int enemySpawnTick[];
    int enemyVariant[];
    int enemyType[];
    int enemyCount;
    boolean enemyActive[];
    boolean enemyMovingRight[];
    boolean enemyFalling[];
    /**
     * Screen x of each catcher after wrapping; the targets below are unwrapped.
     */
    int catcherX;
    int secondCatcherX;
    int prevCatcherX;
    int catcherTarget;
    int secondCatcherTarget;
    int catcherDir;
    int animMode;
    int animFrame;
    int animTimer;
    int animIndex;
    /**
     * flickerPhase alternates between 0 and flickerLimit and gives the vertical bob of a moving
     * catcher.
     */
    int flickerPhase;
    int flickerTick;
    int flickerLimit;
    /**
     * playerX is the wrapped screen x, and playerPosX is the unwrapped runPos / 100 that the
     * catchers follow.
     */
    int playerX;
    int playerPosX;
    int playerY;
    int tick;
    int runMode;
    int runAccel;
    int runMaxSpeed;
    /**
     * runPos and runSpeed are in hundredths of a pixel.
     */
    int runPos;
    int runSpeed;
    /**
     * Frames of stun left; while this is nonzero, caught bombs do not count as hits.
     */
    int stunTimer;
    int enemyStartLives;
    Sprite2 spriteSheet;
    /**
     * The zero-based levelTable row chosen by selectRow.
     */
    int levelIndex;
    int levelTimer;
    int startLevel;
    boolean showHit;
    int hitPos[];
    int hitFrame;
    int pendingAnim;
    /**
     * One row for each level from 1 to 20, with the row index in column 0. As read here, the
     * columns are: 1 level length in frames, 2 carrier spawn period, 3 base gravity, 4 heavy drop
     * chance, 5 extra gravity, 6 item carrier chance, 7 bomb chance and 8 bomb bounces.
     */
    int levelTable[][] = {
        {
            0, 342, 50, 50, 8, 35, 25, 16, 1
        }, {
            1, 480, 47, 52, 10, 40, 32, 17, 1
        }, {
            2, 594, 44, 54, 12, 45, 32, 18, 1
        }, {
            3, 627, 41, 56, 15, 50, 34, 19, 1
        }, {
            4, 717, 38, 58, 17, 55, 30, 22, 1
        }, {
            5, 717, 36, 60, 19, 65, 29, 23, 1
        }, {
            6, 711, 34, 63, 20, 70, 27, 23, 1
        }, {
            7, 717, 32, 66, 20, 70, 27, 24, 1
        }, {
            8, 717, 30, 69, 20, 70, 27, 25, 2
        }, {
            9, 711, 29, 72, 22, 72, 30, 24, 2
        }, {
            10, 711, 28, 75, 22, 72, 30, 24, 2
        }, {
            11, 711, 27, 78, 22, 74, 30, 24, 2
        }, {
            12, 699, 26, 81, 25, 74, 30, 24, 2
        }, {
            13, 699, 25, 84, 25, 70, 30, 25, 2
        }, {
            14, 699, 24, 87, 25, 75, 30, 25, 2
        }, {
            15, 711, 23, 90, 27, 76, 30, 28, 3
        }, {
            16, 717, 22, 93, 30, 80, 30, 28, 3
        }, {
            17, 753, 21, 96, 33, 85, 30, 30, 3
        }, {
            18, 855, 20, 99, 35, 90, 30, 33, 3
        }, {
            19, 867, 20, 100, 38, 100, 30, 35, 3
        }
    };
    /**
     * Static, so it is shared by every instance; it is set to 0 at each level start and retry.
     */
    public static int comboTimer = 0;
    /**
     * Counts render calls; item icons animate from it.
     */
    long animClock;
    int shakeTimer;
    int dizzyTimer;
    boolean nextFromRight;
    boolean carrierUsed[];
    boolean carrierFlip[];
    int carrierX[];
    int carrierY[];
    int carrierPhase[];
    int carrierPhaseTimer[];
    /**
     * 1 marks a bomb carrier and 0 a regular one.
     */
    int carrierKind[];
    int carrierType[];
    int carrierVariant[];
    int carrierFrame[];
    /**
     * Drops left to make; carrierFrame cycles from 0 to 5 and a drop happens at 0.
     */
    int carrierCount[];
    /**
     * The pool index recorded by spawnMode 0, or -1 when none is recorded.
     */
    int carrierTarget[];
    /**
     * True while a bomb is carried or in flight. spawnCarrier sets it, and it is cleared when a
     * bomb uses its last bounce or at level start.
     */
    boolean bombSpawned;

    static 
    {
        // groundY depends on the screen height, so Display.screenHeight must be set before this
        // class loads.
        groundY = Display.screenHeight - 31;
    }
}
