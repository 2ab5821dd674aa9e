/**
 * Runs one vertically scrolling play session as a state machine: setState enters a state and does
 * its one-time work, and update, handleInput and render act each frame on the current state. The
 * loading steps build the sprites that the level builder needs, then startLevel creates the first
 * level. buildSegments reads five byte patterns into spawn entries, and layoutWalls stacks those
 * entries upward as wall polylines, pickups, sparks, falling items and hazards held in ActorLists.
 * In each running frame the camera climbs, entities tick and updateEntities sets collided. On the
 * next frame checkTriggers uses that flag to advance the level or enter the crash state. Update
 * and drawing share the lists and the cameraX/cameraY offsets.
 */
public final class GameplayScreen extends GameCanvas
{
    /**
     * Sprites shared by many actors; they are created during the loading steps and must exist
     * before initLevel and spawnFromSegment hand them to actors.
     */
    Sprite2 cloudSprite,
            birdSprite,
            itemSprite;
    /**
     * initLevel replaces this object, so anything set on the player before a restart is lost
     * unless it is set again afterwards.
     */
    Level player;
    /**
     * cameraX and cameraY are subtracted from every actor position when painting; in the running
     * state cameraY drops by 12 each frame, so the view climbs toward smaller y. baseY is where
     * the next segment's first entry lands and, after layout, the top of the level; lowerBound is
     * the bottom reference for the progress bar; previousScore carries points across retries;
     * phase is only ever set to 1 here.
     */
    int cameraX,
            cameraY,
            baseY = 300,
            lowerBound = 300,
            scorePerTick,
            previousScore,
            phase;
    /**
     * Recomputed from scratch in updateEntities and read by checkTriggers at the start of the next
     * update.
     */
    boolean collided;
    /**
     * Spawn entries per segment, filled by buildSegments and dropped at the end of layoutWalls, so
     * the two always run as a pair.
     */
    LevelSpawn segments[][];
    /**
     * spawnBudget grows by 25000 with each buildSegments call.
     */
    int segmentCounts[],
            spawnBudget;
    /**
     * redLines and greenLines are polylines of WallPoint in the order points were added; a fresh
     * level starts one at x 0 and the other at x 240. sparkList items count as a hit unless
     * invincibleTimer is running, and pickups hold Enemy2 objects.
     */
    ActorList redLines,
            greenLines,
            fallingItems,
            sparkList,
            pickups;
    SceneHost background;
    /**
     * hazards come from level data and are painted in two passes around the player; obstacles are
     * spawned at random, at most three at a time, and cross the screen sideways.
     */
    ActorList hazards,
            obstacles;
    /**
     * cycleTimer is counted by tickCycle; timeHistory and historyIndex form the three-entry ring
     * used by recordTime.
     */
    int cycleTimer,
            timeHistory[] = new int[6],
            historyIndex;

    /**
     * Entering the loading state through setState only stores it, because that state has no case
     * there. loadStep starts at -2, so update spends two idle frames before the first load step at
     * 0.
     */
    public GameplayScreen( boolean fromMenu )
    {
        this.fromMenu = fromMenu;
        setState(1007);
        invincibleTimer = 0;
        cooldown = 0;
        loadStep = -2;
    }

    final void onLeave(int step)
    {
    }

    /**
     * Re-entering state 1000 rebuilds the whole level at levelNumber, discarding the current
     * actors and score while keeping previousScore.
     */
    final void setLevel(int levelNumber)
    {
        level = levelNumber;
        setState(1000);
    }

    /**
     * score is added to previousScore before setState zeroes score, so the total shown by render
     * survives the retry. player.mode is set afterwards because initLevel replaces the player
     * object.
     */
    final void retryLevel()
    {
        previousScore += score;
        setState(1000);
        resetHud();
        this.player.mode = 2;
    }

    /**
     * Mode 1 always begins at level 1, and other modes begin at GameState.startLevel. Unlike
     * retryLevel, this clears the carried score.
     */
    final void startLevel()
    {
        if(1 == GameState.mode)
            level = 1;
        else
            level = GameState.startLevel;
        previousScore = 0;
        setState(1000);
        Display.setSoftKeys(1, 4);
    }

    /**
     * Resets per-level counters and replaces every actor list and the player, then builds and lays
     * out the first set of segments. The lists and sprites must exist before buildSegments and
     * layoutWalls run, since spawnFromSegment adds to the lists and gives actors sprites.
     */
    private void initLevel(int levelNumber)
    {
        level = levelNumber;
        score = 0;
        coins = 0;
        cameraY = 0;
        cameraX = 0;
        phase = 1;
        collided = false;
        redLines = null;
        greenLines = null;
        sparkList = null;
        fallingItems = null;
        pickups = null;
        player = null;
        redLines = new ActorList();
        greenLines = new ActorList();
        sparkList = new ActorList();
        fallingItems = new ActorList();
        pickups = new ActorList();
        player = new Level(Display.graphics);
        // clearHazards followed by initHazards leaves empty hazard and obstacle lists and
        // cycleTimer at 15.
        clearHazards();
        initHazards();
        player.setSprite(birdSprite);
        invincibleTimer = 0;
        buildSegments(level);
        layoutWalls(true);
    }

    final void setState(int newState)
    {
        // state is set before the switch, so an unknown newState still changes state.
        switch(state = newState)
        {
            default:
                return;

            case 1000:
                initLevel(level);
                // Points per running frame: 1 in mode 0, 2 in any other mode.
                scorePerTick = 1;
                if(0 != GameState.mode)
                    scorePerTick *= 2;
                // The crash state's render counts stateTimer up from whatever value it holds,
                // starting from this one when nothing else changed it.
                stateTimer = -40;
                return;

            case 1001:
                // Only entering the running state through setState starts the music; the
                // level-advance path sets state directly and keeps the current track.
                Display.playMusic(GameState.music);
                return;

            case 1002:
                // The result shows the total across retries, not only the current attempt.
                showResult(player.actor.renderer, score + previousScore, coins);
                return;

            case 1005:
                // Capped at 99; buildSegments further remaps levels above 20.
                level++;
                if(99 < level)
                    level = 99;
                buildSegments(level);
                // With false, layoutWalls keeps the existing wall lines and stacks the new
                // segments on top of the current baseY, so play continues without a reset.
                layoutWalls(false);
                player.advance();
                announceLevel();
                // Setting state directly, not through setState, skips the playMusic call of case
                // 1001.
                state = 1001;
                return;

            case 1009:
                // update counts this up to 60 frames before advancing the stage.
                stateTimer = 0;
                Display.playSound(661, false);
                return;

            case 1008:
                // When the bank is short, this is the end with a fade instead of a paid continue.
                if(GameCanvas.cannotAfford(5000))
                {
                    invincibleTimer = 0;
                    Display.playSound(651, false);
                    Display.playSound(-1, false);
                    Display.playSound(659, false);
                    player.startFade(2048, 10);
                    return;
                }
                // Paying for the continue sends play straight into a fresh attempt at the same
                // level, with the score carried into previousScore.
                payContinue();
                retryLevel();
                return;
        }
    }

    /**
     * Advances one frame of the current state; only the loading, goal, running and crash states do
     * work here.
     */
    public final void update()
    {
        switch(state)
        {
            default:
                return;

            case 1007:
                // Loading runs one step per frame. The order matters: the item, cloud and bird
                // sprites and the hazard lists must exist by step 7, where startLevel builds the
                // level and hands these sprites to actors.
                switch(loadStep)
                {
                default:
                    break;

                case 100:
                    state = 1000;
                    break;

                case 0:
                    itemSprite = new Sprite2(Display.loadSpriteData(26, true));
                    itemSprite.addAnimation(5, 0, 0, true);
                    break;

                case 1:
                    cloudSprite = new Sprite2(Display.loadSpriteData(11, true));
                    cloudSprite.addPalette(0, 0, -1);
                    cloudSprite.addAnimation(50, 0, 0, true);
                    break;

                case 3:
                    // hudSprite and iconSprite persist across scenes and are loaded only when
                    // missing.
                    loadAssets();
                    if(hudSprite == null)
                        hudSprite = new Sprite2(Display.loadSpriteData(55, 7, false));
                    if(iconSprite == null)
                        iconSprite = new Sprite2(Display.loadSpriteData(56, 7, false));
                    break;

                case 2:
                    background = new SceneHost(Display.graphics, 4);
                    background.reset();
                    initHazards();
                    break;

                case 4:
                    // Each scene is new, so later worlds load the sheet too.
                    if(GameState.difficulty < 2 || birdSprite == null)
                        birdSprite = new Sprite2(Display.loadSpriteData(12, true));
                    // Even difficulty uses palette 0 and odd difficulty palette 2; the palette and
                    // animation are added even when the sheet is reused.
                    birdSprite.addPalette(GameState.difficulty % 2 == 0 ? 0 : 2, 0, -1);
                    birdSprite.addAnimation(50, 0, 0, true);
                    System.gc();
                    break;

                case 6:
                    MusicPlayer.stopMusic();
                    break;

                case 7:
                    // startLevel goes through setState into state 1000 and builds the level; state
                    // is then put back to loading so the remaining steps and the loading screen
                    // continue.
                    startLevel();
                    state = 1007;
                    break;
                }
                // loadStep stops at 9, the same total passed to handleLoadingKey and drawLoading.
                if(loadStep < 9)
                {
                    loadStep++;
                    return;
                } else
                {
                    return;
                }

            case 1009:
                // In the goal state the camera still follows sideways, but it no longer climbs,
                // the player is not updated and no score is added.
                if(cameraX > player.targetX - 100)
                    cameraX = player.targetX - 100;
                if(cameraX + Display.screenWidth < player.targetX + 100)
                    cameraX = player.targetX + 100 - Display.screenWidth;
                checkTriggers();
                background.update();
                updateHazards();
                updateObstacles();
                updateEntities();
                updateTimers();
                // stateTimer was zeroed by setState(1009), so the stage advances after 60 frames.
                if(stateTimer >= 60)
                {
                    GameState.advanceStage(true);
                    return;
                } else
                {
                    stateTimer++;
                    return;
                }

            case 1001:
                // A bonus only ends the level in mode 0.
                if(GameState.reachedGoal(coins) && GameState.mode == 0)
                {
                    setState(1009);
                    invincibleTimer = 0;
                    return;
                }
                if(invincibleTimer > 0)
                    invincibleTimer--;
                // Points accrue per frame; coins come only from recordTime.
                score += scorePerTick;
                cameraY -= 12;
                // Keeps the player's targetX at least 100 pixels inside each screen edge. For
                // example, with a 240-wide screen, cameraX 0 and targetX 300, the second test sees
                // 240 < 400 and moves cameraX to 160.
                if(cameraX > player.targetX - 100)
                    cameraX = player.targetX - 100;
                if(cameraX + Display.screenWidth < player.targetX + 100)
                    cameraX = player.targetX + 100 - Display.screenWidth;
                // checkTriggers runs before updateEntities, so it reads collided as the previous
                // frame left it.
                checkTriggers();
                background.update();
                updateHazards();
                updateObstacles();
                // The player moves before updateEntities tests walls, sparks and pickups against
                // its new position.
                player.update();
                updateEntities();
                updateTimers();
                return;

            case 1008:
                // In this state stateTimer is advanced by render, not here; once it reaches 20 the
                // result screen is entered.
                if(stateTimer >= 20)
                    setState(1002);
                break;
            }
    }

    /**
     * In the running state each of three pairs of key codes triggers one action: a jump, player
     * mode 0 or player mode 1. Each test calls consumeKey before acting.
     */
    public final void handleInput()
    {
        switch(state)
        {
            default:
                return;

            case 1007:
                // During loading, keys are handled with the current step and the total of 9.
                handleLoadingKey(loadStep, 9);
                return;

            case 1001:
                if(Display.keyCode == -20 || Display.keyCode == 53)
                {
                    consumeKey();
                    player.jump();
                }
                if(Display.keyCode == 52 || Display.keyCode == -2)
                {
                    consumeKey();
                    player.mode = 0;
                }
                if(Display.keyCode == 54 || Display.keyCode == -5)
                {
                    consumeKey();
                    player.mode = 1;
                }
                return;
            }
    }

    /**
     * Draws back to front: background, wall shadows, rear hazards, walls with falling items,
     * player, front hazards and pickups. The running and crash states break to the shared status
     * line, progress bar and effects after the switch, while the goal state draws its own copy and
     * returns.
     */
    final void render()
    {
        switch(state)
        {
            default:
                return;

            case 1001:
                background.paint(Display.graphics, cameraX, cameraY);
                drawWallShadows();
                drawHazards(false);
                drawWalls();
                // While isBlinking is true the player is drawn only on even frames.
                if(!isBlinking() || MainCanvas.frameCount % 2 == 0)
                    drawPlayer();
                drawHazards(true);
                drawPickups();
                // Random obstacles are drawn only in the running state, over everything except the
                // status line, progress bar and effects.
                drawObstacles();
                break;

            case 1008:
            {
                background.paint(Display.graphics, cameraX, cameraY);
                drawWallShadows();
                drawHazards(false);
                drawWalls();
                drawPlayer();
                drawHazards(true);
                drawPickups();
                // Once positive, stateTimer gains two per frame here, and only one while at or
                // below zero. The screen fill happens only on the frame it equals -39.
                if(stateTimer > 0)
                    stateTimer++;
                if(stateTimer == -39)
                    Display.fillScreen(Display.graphics);
                stateTimer++;
                if(state == 1008)
                {
                    // Each crash frame the player's sprite drops 3 pixels and the clip ends 75
                    // pixels below the actor, so the sprite sinks out of view.
                    player.actor.renderer.drawY += 3;
                    Display.graphics.setClip(0, 0, Display.screenWidth, player.actor.y + 75);
                }
                break;
            }

            case 1009:
                background.paint(Display.graphics, cameraX, cameraY);
                drawWallShadows();
                drawHazards(false);
                drawWalls();
                drawPlayer();
                drawHazards(true);
                drawPickups();
                drawStatus(level, score + previousScore);
                drawGoalMessage();
                // Here the progress bar appears only in mode 1, while the running and crash states
                // draw it after the switch in every mode.
                if(GameState.mode == 1)
                    GameCanvas.drawProgress(cameraY + player.targetY - lowerBound, (baseY - lowerBound) + Display.screenHeight, 4, 27);
                super.effects.paint(Display.graphics, cameraX, cameraY);
                return;

            case 1007:
                drawLoading(loadStep, 9, GameState.difficulty);
                return;
        }
        drawStatus(level, score + previousScore);
        // The first argument is the player's row measured from lowerBound, and the second is the
        // span from lowerBound to baseY plus one screen height.
        GameCanvas.drawProgress(cameraY + player.targetY - lowerBound, (baseY - lowerBound) + Display.screenHeight, 4, 27);
        super.effects.paint(Display.graphics, cameraX, cameraY);
    }

    /**
     * Level completion is tested before the crash, so on a frame where both hold the level
     * advances and the crash state is not entered. The level ends once the player's world row,
     * cameraY + targetY, rises above baseY + 300; with baseY at -3000 that is any row below -2700.
     * CheatScreen.invincible skips the crash test entirely.
     */
    private boolean checkTriggers()
    {
        switch(phase)
        {
        case 1:
            if(baseY + 300 > cameraY + player.targetY)
            {
                setState(1005);
                return true;
            }
            break;
        }
        switch(phase)
        {
        case 1:
            if(!CheatScreen.invincible && collided)
            {
                setState(1008);
                return true;
            }
            break;
        }
        return false;
    }

    private void drawPlayer()
    {
        player.paint(Display.graphics, cameraX, cameraY);
    }

    /**
     * Creates new, empty hazard and obstacle lists and restarts cycleTimer at 15.
     */
    private void initHazards()
    {
        hazards = new ActorList();
        hazards.clear();
        cycleTimer = 15;
        obstacles = new ActorList();
        obstacles.clear();
    }

    /**
     * Both lists end up null, so initHazards must follow before any update or draw touches them.
     */
    private void clearHazards()
    {
        if(null != hazards)
        {
            hazards.clear();
            hazards = null;
        }
        if(null != obstacles)
        {
            obstacles.clear();
            obstacles = null;
        }
    }

    /**
     * Starting from 15, the first refill to 30 comes on the 15th call and then every 30th call.
     */
    private void tickCycle()
    {
        cycleTimer--;
        if(0 < cycleTimer)
            return;
        cycleTimer = 30;
    }

    /**
     * Ticks each hazard and removes those whose state turns -1. The loop does not step after
     * removeCurrent, so where removeCurrent leaves the cursor decides the next node visited; the
     * loop ends at tail or at a null cursor.
     */
    private void updateHazards()
    {
        tickCycle();
        hazards.resetToHead();
        do
        {
            if(null == hazards.cursor)
                break;
            hazards.cursor.tick();
            if(-1 == hazards.cursor.state)
                hazards.removeCurrent();
            else
            if(hazards.cursor == hazards.tail)
                break;
            else
                hazards.moveToNext();
        } while(true);
    }

    /**
     * Called every frame from updateObstacles, so a new obstacle appears whenever fewer than three
     * exist.
     */
    private void spawnObstacle()
    {
        if(obstacles.size() >= 3)
            return;
        boolean fromLeft = Display.random(100) < 50;
        // Left spawns use even kinds 20, 22 or 24 and right spawns use odd kinds 19, 21 or 23,
        // matching the parity test in updateObstacles.
        int kind = (fromLeft ? 20 : 19) + Display.random(3) * 2;
        // spawnY is offset below the camera top by Display.random(150, 300); spawnX is the left
        // edge or cameraX + 240.
        int spawnY = cameraY + Display.random(150, 300);
        int spawnX = fromLeft ? cameraX : cameraX + 240;
        obstacles.add(new Obstacle(spawnX, spawnY, cloudSprite, 0, 0, kind));
    }

    /**
     * Each obstacle moves 10 up and 10 sideways per frame, even kinds right and odd kinds left,
     * and is removed 10 units past the far edge. For example, kind 20 spawned at cameraX with a
     * still camera reaches cameraX + 250 on its 25th frame and is removed then.
     */
    private void updateObstacles()
    {
        spawnObstacle();
        obstacles.resetToHead();
        do
        {
            if(null == obstacles.cursor)
                break;
            obstacles.cursor.tick();
            obstacles.cursor.baseY -= 10;
            boolean movingRight = (1 & ((Obstacle)obstacles.cursor).kind) == 0;
            obstacles.cursor.baseX += movingRight ? 10 : -10;
            if((!movingRight && obstacles.cursor.baseX <= cameraX - 10) || (movingRight && obstacles.cursor.baseX >= cameraX + 240 + 10))
                obstacles.removeCurrent();
            else
            if(obstacles.cursor == obstacles.tail)
                break;
            else
                obstacles.moveToNext();
        } while(true);
    }

    /**
     * Hazards of kind 0 or 1 are painted in the foreground pass, after the player; every other
     * kind is painted in the background pass. render calls this once with false and once with
     * true.
     */
    private void drawHazards(boolean foreground)
    {
        hazards.resetToHead();
        do
        {
            if(null == hazards.cursor)
                break;
            if(((Obstacle)hazards.cursor).kind == 0 || ((Obstacle)hazards.cursor).kind == 1)
            {
                if(foreground)
                    hazards.cursor.paint(Display.graphics, cameraX, cameraY);
            } else
            if(!foreground)
                hazards.cursor.paint(Display.graphics, cameraX, cameraY);
            if(hazards.cursor == hazards.tail)
                break;
            hazards.moveToNext();
        } while(true);
    }

    private void drawObstacles()
    {
        obstacles.resetToHead();
        do
        {
            if(null == obstacles.cursor)
                break;
            obstacles.cursor.paint(Display.graphics, cameraX, cameraY);
            if(obstacles.cursor == obstacles.tail)
                break;
            obstacles.moveToNext();
        } while(true);
    }

    /**
     * The random draw happens before the switch, so every call consumes one value, even for 100
     * and 200. Other values give 2 plus that draw, one of the level's own patterns.
     */
    private static int pickPattern(int levelNumber)
    {
        int offset = Display.random(5);
        switch(levelNumber)
        {
        case 100:
            return 0;
        case 200:
            return 1;
        default:
            return 2 + offset;
        }
    }

    /**
     * Slots 0 and 1 come from resources offset by variantIndex; slots 2 to 6 are the five patterns
     * of levelNumber at 551 + (levelNumber - 1) * 5 + idx, so level 3 loads 561 to 565. The second
     * loadBytes argument is true only on the last load.
     */
    private byte[][] loadPatterns(int levelNumber)
    {
        byte[][] patterns = new byte[7][];
        patterns[0] = Display.loadBytes(541 + variantIndex(), false);
        patterns[1] = Display.loadBytes(546 + variantIndex(), false);
        for(int idx = 0; idx < 5; idx++)
            patterns[2 + idx] = Display.loadBytes(551 + (levelNumber - 1) * 5 + idx, idx == 4);
        return patterns;
    }

    /**
     * Builds five segments from a fixed first pattern, three random level patterns and a fixed
     * last pattern, then parses each into LevelSpawn entries. The same pattern can be picked
     * twice, so readPos is reset for every segment.
     */
    private void buildSegments(int levelNumber)
    {
        int[] order = new int[5];
        // Above 20, levels reuse the data of level 18 + Display.random(3).
        if(20 < levelNumber)
            levelNumber = 18 + Display.random(3);
        prepareSlots(5);
        byte[][] patterns = loadPatterns(levelNumber);
        order[0] = pickPattern(100);
        order[1] = pickPattern(levelNumber);
        order[2] = pickPattern(levelNumber);
        order[3] = pickPattern(levelNumber);
        order[4] = pickPattern(200);
        spawnBudget += 25000;
        segments = null;
        segments = new LevelSpawn[5][];
        segmentCounts = null;
        segmentCounts = new int[5];
        for(int seg = 0; seg < 5; seg++)
        {
            byte[] data = patterns[order[seg]];
            Display.readPos = 0;
            // The first byte of a pattern is its entry count.
            segmentCounts[seg] = Display.readByte(data);
            // skip the segment header
            Display.readPos += 49;
            segments[seg] = new LevelSpawn[segmentCounts[seg]];
            for(int idx = 0; idx < segmentCounts[seg]; idx++)
            {
                segments[seg][idx] = new LevelSpawn();
                // Each entry is one id byte followed by seven shorts in this exact read order;
                // changing the order of these reads would misread every later field.
                segments[seg][idx].id = Display.readByte(data);
                segments[seg][idx].x = Display.readShort(data);
                segments[seg][idx].y = Display.readShort(data);
                segments[seg][idx].param3 = Display.readShort(data);
                segments[seg][idx].kind = Display.readShort(data);
                segments[seg][idx].param1 = Display.readShort(data);
                segments[seg][idx].param2 = Display.readShort(data);
                segments[seg][idx].param4 = Display.readShort(data);
            }
        }
    }

    /**
     * Turns the parsed segments into actors, stacking them upward. Each entry's y is moved so the
     * segment's first entry lands on baseY, and after each segment baseY becomes the smallest y so
     * far. For example, with baseY 0 and entry rows 500, 400 and 200, the rows become 0, -100 and
     * -300, and the next segment starts at -300.
     */
    private void layoutWalls(boolean reset)
    {
        if(reset)
        {
            // On a fresh level each wall polyline gets a starting point at row 300.
            redLines.add(new WallPoint(0, 300));
            greenLines.add(new WallPoint(240, 300));
            baseY = 0;
            lowerBound = baseY;
        } else
        {
            // When advancing, lowerBound keeps the previous level's top plus 300; the drawProgress
            // calls in render measure against it.
            lowerBound = baseY + 300;
        }
        int topY = 0;
        for(int seg = 0; seg < 5; seg++)
        {
            for(int idx = 0; idx < segmentCounts[seg]; idx++)
            {
                int x = segments[seg][idx].x;
                int y = segments[seg][idx].y - segments[seg][0].y + baseY;
                spawnFromSegment(seg, idx, x, y);
                if(topY > y)
                    topY = y;
            }
            baseY = topY;
        }
        // The parsed entries are released here, so buildSegments must run again before the next
        // layout.
        segments = null;
    }

    /**
     * Creates the actor for one entry by its kind: 0 and 1 extend the two wall polylines, 2 and 15
     * make pickups, 3 to 7 falling items, 8 to 11 sparks and 12 to 14 hazards; any other kind adds
     * nothing. Entries arrive in data order, so wall points join the polylines in that order.
     */
    private void spawnFromSegment(int seg, int idx, int x, int y)
    {
        int type;
        switch(type = segments[seg][idx].kind)
        {
        case 0:
            redLines.add(new WallPoint(x, y));
            return;

        case 1:
            greenLines.add(new WallPoint(x, y));
            return;

        case 2:
            // Pickups of kind 0 award a coin on contact in updateEntities.
            pickups.add(new Enemy2(this, x, y, 0, Display.random(0, 4)));
            return;

        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        {
            FallingItem item = new FallingItem(x, y, type);
            item.setSprite(itemSprite);
            fallingItems.add(item);
            return;
        }

        case 8:
        case 9:
        case 10:
        case 11:
        {
            Item spark = new Item(x, y, type);
            spark.setSprite(cloudSprite);
            sparkList.add(spark);
            return;
        }

        case 12:
        {
            int variant = Display.random(5);
            // Kind 12 yields an even hazard kind from 0 to 8 and kind 13 an odd one from 1 to 9;
            // only hazard kinds 0 and 1 are drawn in front of the player.
            hazards.add(new Obstacle(x, y, cloudSprite, 0, 0, variant * 2));
            return;
        }

        case 13:
        {
            int variant = Display.random(5);
            hazards.add(new Obstacle(x, y, cloudSprite, 0, 0, 1 + variant * 2));
            return;
        }

        case 14:
            hazards.add(new Obstacle(x, y, cloudSprite, 0, 0, 10));
            return;

        case 15:
            // Type 15 pickups only appear from level 2 on.
            if(level > 1)
                pickups.add(new Enemy2(this, x, y, 1, 0));
            break;

        default:
            break;
        }
    }

    /**
     * Rebuilds collided from the wall lines and sparks, handles pickup contact and ticks falling
     * items. In each wall list, lineStartX at 400 marks that no earlier point has been seen, so
     * each later point forms a segment with the one before it, tested in camera-relative
     * coordinates by checkLineHit.
     */
    private void updateEntities()
    {
        int lineStartX = 400,
                lineStartY = 0;
        collided = false;
        Display.graphics.setColor(0xff0000);
        redLines.resetToHead();
        do
        {
            if(null == redLines.cursor)
                break;
            if(400 == lineStartX)
            {
                lineStartX = redLines.cursor.baseX - cameraX;
                lineStartY = redLines.cursor.baseY - cameraY;
            } else
            {
                int lineEndX = redLines.cursor.baseX - cameraX,
                        lineEndY = redLines.cursor.baseY - cameraY;
                collided |= checkLineHit(lineStartX, lineStartY, lineEndX, lineEndY);
                lineStartX = lineEndX;
                lineStartY = lineEndY;
            }
            // Wall points more than 1000 below the camera top are dropped; sparks and pickups use
            // a 350 margin instead.
            if(cameraY + 1000 < redLines.cursor.baseY)
                redLines.cursor.state = -1;
            if(-1 == redLines.cursor.state)
                redLines.removeCurrent();
            else
            if(redLines.cursor == redLines.tail)
                break;
            else
                redLines.moveToNext();
        } while(true);
        lineStartX = 400;
        lineStartY = 0;
        Display.graphics.setColor(0xff00);
        greenLines.resetToHead();
        do
        {
            if(null == greenLines.cursor)
                break;
            if(400 == lineStartX)
            {
                lineStartX = greenLines.cursor.baseX - cameraX;
                lineStartY = greenLines.cursor.baseY - cameraY;
            } else
            {
                int lineEndX = greenLines.cursor.baseX - cameraX,
                        lineEndY = greenLines.cursor.baseY - cameraY;
                collided |= checkLineHit(lineStartX, lineStartY, lineEndX, lineEndY);
                lineStartX = lineEndX;
                lineStartY = lineEndY;
            }
            if(cameraY + 1000 < greenLines.cursor.baseY)
                greenLines.cursor.state = -1;
            if(-1 == greenLines.cursor.state)
                greenLines.removeCurrent();
            else
            if(greenLines.cursor == greenLines.tail)
                break;
            else
                greenLines.moveToNext();
        } while(true);
        sparkList.resetToHead();
        do
        {
            if(null == sparkList.cursor)
                break;
            sparkList.cursor.tick();
            // Sparks hit only while invincibleTimer has run out; the wall tests above apply
            // regardless of it.
            if(invincibleTimer <= 0)
                collided |= sparkList.cursor.contains(player.actor.x, player.actor.y + cameraY);
            if(cameraY + 350 < sparkList.cursor.baseY)
                sparkList.cursor.state = -1;
            if(-1 == sparkList.cursor.state)
                sparkList.removeCurrent();
            else
            if(sparkList.cursor == sparkList.tail)
                break;
            else
                sparkList.moveToNext();
        } while(true);
        pickups.resetToHead();
        do
        {
            if(null == pickups.cursor)
                break;
            pickups.cursor.tick();
            // Pickup contact is tested 10 units below the actor, the same row the second test in
            // checkLineHit uses.
            if(pickups.cursor.contains(player.actor.x, player.actor.y + 10 + cameraY))
            {
                Enemy2 pickup = (Enemy2)pickups.cursor;
                if(pickup.kind == 0)
                {
                    recordTime(1);
                    Display.playSound(655, false);
                    player.land();
                }
                if(pickup.kind == 1)
                {
                    // 120 frames of invincibility; update counts this down once per running frame.
                    invincibleTimer = 120;
                    startBonus();
                    Display.playSound(-1, false);
                }
            }
            if(cameraY + 350 < pickups.cursor.baseY)
                pickups.cursor.state = -1;
            if(-1 == pickups.cursor.state)
                pickups.removeCurrent();
            else
            if(pickups.cursor == pickups.tail)
                break;
            else
                pickups.moveToNext();
        } while(true);
        fallingItems.resetToHead();
        do
        {
            if(null == fallingItems.cursor)
                break;
            // Falling items tick only once their world row is below player.floorY + cameraY, so
            // items ahead of the player stay put.
            if(fallingItems.cursor.baseY > player.floorY + cameraY)
                fallingItems.cursor.tick();
            if(-1 == fallingItems.cursor.state)
                fallingItems.removeCurrent();
            else
            if(fallingItems.cursor == fallingItems.tail)
                break;
            else
                fallingItems.moveToNext();
        } while(true);
    }

    /**
     * Adds points to coins, which update compares with GameState.reachedGoal, and logs the new
     * total with the current frame number.
     */
    private void recordTime(int points)
    {
        coins += points;
        // timeHistory holds three (coins, frame) pairs; slot is the even index of the coins half.
        // A count of 0 in the oldest slot means the slot is empty, so the check below fails until
        // three entries exist.
        int slot = historyIndex % 3 * 2;
        timeHistory[slot] = coins;
        timeHistory[slot + 1] = MainCanvas.frameCount;
        // This is the slot the next call will overwrite, so it holds the oldest of the last three
        // entries. For example, historyIndex 4 writes slot 1 (index 2) and compares against slot 2
        // (index 4).
        int oldest = (historyIndex + 1) % 3 * 2;
        // three pickups within 100 frames set the cooldown and clear the history
        if(timeHistory[oldest] != 0 && timeHistory[slot + 1] - timeHistory[oldest + 1] < 100)
        {
            // For example, pickups on frames 10, 50 and 90 from an empty history: the third call
            // writes index 4 and compares with index 0, and 90 - 10 = 80 < 100, so this branch
            // runs.
            cooldown = 20;
            // Only the count halves are cleared, and that is enough to mark the slots empty. The
            // stale frame halves are overwritten before they are read again.
            for(int idx = 0; idx < 3; idx++)
                timeHistory[idx * 2] = 0;
            historyIndex = 0;
            return;
        }
        historyIndex++;
    }

    /**
     * Paints every pickup and removes the ones whose state is -1.
     */
    private void drawPickups()
    {
        pickups.resetToHead();
        do
        {
            if(null == pickups.cursor)
                break;
            pickups.cursor.paint(Display.graphics, cameraX, cameraY);
            if(-1 == pickups.cursor.state)
                pickups.removeCurrent();
            else
            if(pickups.cursor == pickups.tail)
                break;
            else
                pickups.moveToNext();
        } while(true);
    }

    /**
     * Draws sparks, then the falling items at or above the camera top, then the two wall
     * polylines, and finally the remaining falling items over the walls.
     */
    private void drawWalls()
    {
        sparkList.resetToHead();
        do
        {
            if(null == sparkList.cursor)
                break;
            sparkList.cursor.paint(Display.graphics, cameraX, cameraY);
            if(sparkList.cursor == sparkList.tail)
                break;
            sparkList.moveToNext();
        } while(true);
        fallingItems.resetToHead();
        do
        {
            if(null == fallingItems.cursor)
                break;
            // Items on screen are painted after the walls below.
            if(fallingItems.cursor.baseY <= cameraY)
                fallingItems.cursor.paint(Display.graphics, cameraX, cameraY);
            if(-1 == fallingItems.cursor.state)
                fallingItems.removeCurrent();
            else
            if(fallingItems.cursor == fallingItems.tail)
                break;
            else
                fallingItems.moveToNext();
        } while(true);
        int lineX = 400,
                lineY = 0;
        // Walls are walked from tail to head, and each point joins the one visited before it. A
        // segment is drawn when it overlaps rows 0 to 300, or 0 to 320 for the second list.
        redLines.resetToTail();
        do
        {
            if(null == redLines.cursor)
                break;
            if(400 == lineX)
            {
                lineX = redLines.cursor.baseX - cameraX;
                lineY = redLines.cursor.baseY - cameraY;
            } else
            {
                int lineX2 = redLines.cursor.baseX - cameraX,
                        lineY2 = redLines.cursor.baseY - cameraY;
                if((0 <= lineY || 0 <= lineY2) && (300 >= lineY || 300 >= lineY2))
                {
                    // Each segment is a colored line one pixel to each side of a white center
                    // line, all passed through projectX, plus a cloud frame at its end chosen by
                    // abs(baseY % 3), so 0 to 2.
                    Display.graphics.setColor(3461618);
                    Display.graphics.drawLine(projectX(lineX, lineY) - 1, lineY, projectX(lineX2, lineY2) - 1, lineY2);
                    Display.graphics.drawLine(projectX(lineX, lineY) + 1, lineY, projectX(lineX2, lineY2) + 1, lineY2);
                    Display.graphics.setColor(0xffffff);
                    Display.graphics.drawLine(projectX(lineX, lineY), lineY, projectX(lineX2, lineY2), lineY2);
                    cloudSprite.drawFrame(Display.graphics, Math.abs(redLines.cursor.baseY % 3), projectX(lineX2, lineY2), lineY2);
                }
                lineX = lineX2;
                lineY = lineY2;
            }
            if(-1 == redLines.cursor.state)
                redLines.removeCurrent();
            else
            if(redLines.cursor == redLines.head)
                break;
            else
                redLines.moveToPrevious();
        } while(true);
        lineX = 400;
        lineY = 0;
        greenLines.resetToTail();
        do
        {
            if(null == greenLines.cursor)
                break;
            if(400 == lineX)
            {
                lineX = greenLines.cursor.baseX - cameraX;
                lineY = greenLines.cursor.baseY - cameraY;
            } else
            {
                int lineX2 = greenLines.cursor.baseX - cameraX,
                        lineY2 = greenLines.cursor.baseY - cameraY;
                if((0 <= lineY || 0 <= lineY2) && (320 >= lineY || 320 >= lineY2))
                {
                    Display.graphics.setColor(3461618);
                    Display.graphics.drawLine(projectX(lineX, lineY) - 1, lineY, projectX(lineX2, lineY2) - 1, lineY2);
                    Display.graphics.drawLine(projectX(lineX, lineY) + 1, lineY, projectX(lineX2, lineY2) + 1, lineY2);
                    Display.graphics.setColor(0xffffff);
                    Display.graphics.drawLine(projectX(lineX, lineY), lineY, projectX(lineX2, lineY2), lineY2);
                    cloudSprite.drawFrame(Display.graphics, Math.abs(greenLines.cursor.baseY % 3), projectX(lineX2, lineY2), lineY2);
                }
                lineX = lineX2;
                lineY = lineY2;
            }
            if(-1 == greenLines.cursor.state)
                greenLines.removeCurrent();
            else
            if(greenLines.cursor == greenLines.head)
                break;
            else
                greenLines.moveToPrevious();
        } while(true);
        fallingItems.resetToHead();
        do
        {
            if(null == fallingItems.cursor)
                break;
            if(fallingItems.cursor.baseY > cameraY)
                fallingItems.cursor.paint(Display.graphics, cameraX, cameraY);
            if(fallingItems.cursor == fallingItems.tail)
                break;
            fallingItems.moveToNext();
        } while(true);
    }

    /**
     * Walks the walls the same way as drawWalls, but each segment becomes three lines shifted 4 to
     * 6 pixels right in one color. render calls this before drawWalls, so the shadow lies beneath
     * the walls.
     */
    private void drawWallShadows()
    {
        int lineX = 400,
                lineY = 0;
        redLines.resetToTail();
        do
        {
            if(null == redLines.cursor)
                break;
            if(400 == lineX)
            {
                lineX = redLines.cursor.baseX - cameraX;
                lineY = redLines.cursor.baseY - cameraY;
            } else
            {
                int lineX2 = redLines.cursor.baseX - cameraX,
                        lineY2 = redLines.cursor.baseY - cameraY;
                if((0 <= lineY || 0 <= lineY2) && (300 >= lineY || 300 >= lineY2))
                {
                    Display.graphics.setColor(41177);
                    Display.graphics.drawLine((projectX(lineX, lineY) - 1) + 5, lineY, (projectX(lineX2, lineY2) - 1) + 5, lineY2);
                    Display.graphics.drawLine(projectX(lineX, lineY) + 5, lineY, projectX(lineX2, lineY2) + 5, lineY2);
                    Display.graphics.drawLine(projectX(lineX, lineY) + 1 + 5, lineY, projectX(lineX2, lineY2) + 1 + 5, lineY2);
                }
                lineX = lineX2;
                lineY = lineY2;
            }
            if(-1 == redLines.cursor.state)
                redLines.removeCurrent();
            else
            if(redLines.cursor == redLines.head)
                break;
            else
                redLines.moveToPrevious();
        } while(true);
        lineX = 400;
        lineY = 0;
        greenLines.resetToTail();
        do
        {
            if(null == greenLines.cursor)
                break;
            if(400 == lineX)
            {
                lineX = greenLines.cursor.baseX - cameraX;
                lineY = greenLines.cursor.baseY - cameraY;
            } else
            {
                int lineX2 = greenLines.cursor.baseX - cameraX,
                        lineY2 = greenLines.cursor.baseY - cameraY;
                if((0 <= lineY || 0 <= lineY2) && (320 >= lineY || 320 >= lineY2))
                {
                    Display.graphics.setColor(41177);
                    Display.graphics.drawLine((projectX(lineX, lineY) - 1) + 5, lineY, (projectX(lineX2, lineY2) - 1) + 5, lineY2);
                    Display.graphics.drawLine(projectX(lineX, lineY) + 5, lineY, projectX(lineX2, lineY2) + 5, lineY2);
                    Display.graphics.drawLine(projectX(lineX, lineY) + 1 + 5, lineY, projectX(lineX2, lineY2) + 1 + 5, lineY2);
                }
                lineX = lineX2;
                lineY = lineY2;
            }
            if(-1 == greenLines.cursor.state)
                greenLines.removeCurrent();
            else
            if(greenLines.cursor == greenLines.head)
                break;
            else
                greenLines.moveToPrevious();
        } while(true);
    }

    /**
     * Tests one wall segment against two points: the player's target and the actor's row plus 10.
     * A point hits when the segment spans its row, start at or below and end at or above, and the
     * squared horizontal gap is under 500; a gap of 22 hits (484) and 23 misses (529). The test
     * uses unprojected positions, since projectX applies only when drawing.
     */
    private boolean checkLineHit(int startX, int startY, int endX, int endY)
    {
        if(startY >= player.targetY && endY <= player.targetY && 0 != endY - startY)
        {
            // Interpolates the wall segment's x at the row player.targetY, using integer division,
            // so the result truncates toward zero. The guard above keeps the divisor non-zero, and
            // horizontal segments are never tested.
            int projectedX = startX + (endX - startX) * (player.targetY - startY) / (endY - startY);
            if(500 > (player.targetX - cameraX - projectedX) * (player.targetX - cameraX - projectedX))
                return true;
        }
        if(0 != endY - startY)
        {
            // The second test uses the actor's row, y + 10, the same offset used for pickup
            // contact in updateEntities.
            if(startY < player.actor.y + 10 || endY > player.actor.y + 10)
                return false;
            int projectedX = startX + (endX - startX) * ((player.actor.y + 10) - startY) / (endY - startY);
            if(500 > (player.actor.x - cameraX - projectedX) * (player.actor.x - cameraX - projectedX))
                return true;
        }
        return false;
    }

    /**
     * Scales x about 120 by a percentage that grows with the row, 140 * (worldY + 302) / 600. At
     * row 0 that is 70, so x 240 maps to 204; at row 298 it is 140, so x 240 maps to 288. Callers
     * pass camera-relative values despite the parameter names.
     */
    static int projectX(int worldX, int worldY)
    {
        return 120 + (worldX - 120) * (140 * (worldY + 302) / 600) / 100;
    }

    /**
     * Static, so every instance shares it; the constructor zeroes it and recordTime sets it to 20.
     */
    static int cooldown;
}
