/*
 * Runs one play screen, driven by numeric state codes that setState, update, handleInput and
 * render all switch on: 1007 steps through loading, 1000 builds a level, 1001 plays, 1008 follows
 * a hit, 1009 follows reaching the goal and 1005 appends the next level. While playing, the player
 * first rides swingX from side to side (phase 0), then drops on a key press (phase 1), and then
 * travels down along circular arcs whose turning direction the keys flip (phase 2). Obstacles,
 * collectables and the bonus live in 60 slots of parallel arrays, filled by loadLevel from the
 * level map and moved by updateEntities. followCamera turns the player position into
 * offsetX/offsetY, and every draw adds these to world coordinates.
 */
import javax.microedition.lcdui.Graphics;

final class PlayScreen extends GameCanvas
{
    /**
     * X of the waiting position. updateSwing keeps it between Display.centerX - swingRange and
     * Display.centerX + swingRange.
     */
    int swingX;    
    /**
     * Set to 101 by initSwing. Phase 0 places the player 8 pixels above it.
     */
    int baseY;    
    int swingStep;    // pixels per frame horizontal movement
    int swingDir;      // 0=moving left, 1=moving right
    int swingRange;    // half-range in pixels from centre
    /**
     * Recomputed each gliding tick as -offsetY + 102, so after the offset is added the player is
     * never drawn above screen row 102.
     */
    int groundY = 97;
    Actor actor;
    Camera camera;
    /**
     * Set by setPhase. updateFlight and paintCharacter do nothing while it is false.
     */
    boolean active;
    int phase;         // 0=waiting, 1=dropping, 2=gliding    
    int pivotX;          // physics X    
    int pivotY;          // physics Y    
    int radius;        // arc radius (pixels)    
    int angle;         // 0-359 degrees    
    int angleStep;     // rotation step in degrees per tick    
    int frameCount;    // ticks in current phase    
    /**
     * False makes the glide decrease angle each tick and true makes it increase. Only reverseArc
     * flips it.
     */
    boolean reversed;    
    /**
     * Player position in world coordinates. followCamera tracks it, and drawing adds the offsets.
     */
    int screenX;    
    int screenY;    
    /**
     * Where drawPlayer draws frame 8. resetPlayer sets it to Display.random(238) plus 1.
     */
    int startX;    
    int startY;    
    /**
     * drawPlayer draws only while this is 0.
     */
    int hidden;    
    /**
     * Deepest screenY reached so far while gliding, measured by updateHeight.
     */
    int lastY;    
    /**
     * The negated camera position that followCamera writes. World coordinates plus offset give
     * screen coordinates.
     */
    int offsetX;    
    int offsetY;    
    /**
     * Level that setState(1000) loads.
     */
    int startLevel;    
    /**
     * World Y where loadLevel places the next row's spawns. After loading it is the track end that
     * checkGoal compares against.
     */
    int levelLength;    
    int tickCount;
    /**
     * Loaded in load step 0. It supplies the entity animations, frames 8, 9, 33 and 34, and is
     * advanced in updateEntities.
     */
    Sprite2 spriteSheet;    
    /**
     * Twenty groups of four consecutive ids from 241 to 320. initLevelMap hands each array to the
     * level map by reference.
     */
    int[] tileSet01 = {
        241, 242, 243, 244
    };    
    int[] tileSet02 = {
        245, 246, 247, 248
    };    
    int[] tileSet03 = {
        249, 250, 251, 252
    };    
    int[] tileSet04 = {
        253, 254, 255, 256
    };    
    int[] tileSet05 = {
        257, 258, 259, 260
    };    
    int[] tileSet06 = {
        261, 262, 263, 264
    };    
    int[] tileSet07 = {
        265, 266, 267, 268
    };    
    int[] tileSet08 = {
        269, 270, 271, 272
    };    
    int[] tileSet09 = {
        273, 274, 275, 276
    };    
    int[] tileSet10 = {
        277, 278, 279, 280
    };    
    int[] tileSet11 = {
        281, 282, 283, 284
    };    
    int[] tileSet12 = {
        285, 286, 287, 288
    };    
    int[] tileSet13 = {
        289, 290, 291, 292
    };    
    int[] tileSet14 = {
        293, 294, 295, 296
    };    
    int[] tileSet15 = {
        297, 298, 299, 300
    };    
    int[] tileSet16 = {
        301, 302, 303, 304
    };    
    int[] tileSet17 = {
        305, 306, 307, 308
    };    
    int[] tileSet18 = {
        309, 310, 311, 312
    };    
    int[] tileSet19 = {
        313, 314, 315, 316
    };    
    int[] tileSet20 = {
        317, 318, 319, 320
    };    
    /**
     * Created in load step 2. loadLevel reads its cells, rowHeights and rowSpacing.
     */
    LevelData levelMap;    
    /**
     * The arrays from here down are parallel and indexed by slot 0 to 59. allocArrays replaces all
     * of them on each setState(1000), which frees every slot.
     */
    boolean[] entityActive;    // slot is in use    
    int[] entityType;    // entity kind, as returned by mapTypeIndex    
    int[] entityState;   // 0=active, 1=collected, 2=waiting, 3=pushed aside
     
    int[] entityShape;   // motion pattern: 0=arc, 1=horizontal, 2=vertical, 3=fixed
     
    /**
     * 0 and 1 mean arc with falling and rising angle, 2 and 3 mean left and right, 4 and 5 mean up
     * and down, and 6 means fixed. updateEntities moves only values 0 to 5.
     */
    int[] entityMotion;  // current movement direction
     
    int[] entityX;    
    int[] entityY;    
    int[] entityAge;    // frames since spawned or since state change    
    /**
     * Turning points of the oscillation: X limits for shapes 1 and 3, Y limits for shape 2.
     */
    int[] minBound;   
    int[] maxBound;   
    int[] originX;    // arc motion pivot    
    int[] originY;    
    /**
     * Arc angle in degrees. It starts at 90 and is kept in range by Display.wrapAngle.
     */
    int[] entityAngle;   
     
    int[] entityRadius;    // arc radius (pixels)    
    /**
     * Absolute value of the spawn direction, in pixels or degrees per tick. It becomes ±20 when an
     * obstacle is pushed aside.
     */
    int[] entitySpeed;   
     
    int[] entityHitSize;    // collision size added to the player's    
    /**
     * Frame for type 4 collectables only, chosen by Display.random(0, 4) at spawn.
     */
    int[] entitySprite;  
public PlayScreen(boolean fromMenu)
	{
		this.fromMenu = fromMenu;
		// 1007 has no case in setState, so this only records the loading state.
		setState(1007);
		// update raises loadStep by one per tick up to 9. Starting at -2 gives two idle ticks
		// before step 0 loads the sprite sheet.
		loadStep = -2;
	}

	final void onLeave(int step)
	{
	}

	/**
	 * Puts the waiting position at the screen centre, moving left by 1 pixel per tick within 100
	 * pixels on each side.
	 */
	private void initSwing()
	{
		swingStep = 1;
		swingX = Display.centerX;
		baseY = 101;
		swingDir = 0;
		swingRange = 100;
	}

	/**
	 * Bounces between the two limits. With step 1, swingX reaching centerX - 101 is clamped to
	 * centerX - 100 and the direction turns right. Any swingDir other than 0 or 1 stops the
	 * motion.
	 */
	private void updateSwing()
	{
		if (swingDir == 0)
		{
			swingX -= swingStep;
			if (swingX < Display.centerX - swingRange)
			{
				swingX = Display.centerX - swingRange;
				swingDir = 1;
			}
		} else if (swingDir == 1)
		{
			swingX += swingStep;
			if (swingX > Display.centerX + swingRange)
			{
				swingX = Display.centerX + swingRange;
				swingDir = 0;
			}
		}
	}

	private void resetPlayer()
	{
		hidden = 0;
		startX = Display.random(238) - 19 + 20;
		startY = 9999970;
	}

	/**
	 * Draws frame 8 at the start point, shifted by the camera offset, unless hidden is set.
	 */
	private void drawPlayer()
	{
		if (hidden == 0)
		{
			spriteSheet.drawFrame(Display.graphics, 8, startX + offsetX, startY + offsetY);
		}
	}

	/**
	 * Records the new state before acting on it, so code run from the switch sees the new
	 * state; some cases overwrite it again.
	 */
	final void setState(int newState)
	{
		state = newState;
		switch (state)
		{
		// Order matters here. allocArrays must run before loadLevel, which spawns into the slots,
		// and initSwing before setPhase(0), which copies swingX and baseY into the player
		// position. actor and levelMap must already exist from load steps 1 and 2.
		case 1000:
			GameCanvas.coins = 0;
			resetTargets(30, 10);
			allocArrays();
			// loadLevel adds each row's height plus spacing to this, so the first row's spawns sit
			// 127 pixels down the track.
			levelLength = 127;
			loadLevel(startLevel);
			initSwing();
			resetPlayer();
			setPhase(0);
			backdrop.reset();
			camera = new Camera(120, 97, -63, 303, 97, 10000000, 120, 120, 0, 195, 50, 50, 0, 93);
			resetOffset();
			actor.sprite.addAnimation(24, 0, 0, true);
			actor.sprite.setAnimation(8, false);
			actor.reset();
			actor.setVisible(true);
			stateTimer = -52;
			break;
		case 1001:
			Display.playMusic(GameState.music);
			break;
		case 1002:
			showResult(actor, score, GameCanvas.coins);
			break;
		case 1005:
			// No allocArrays and no reset of levelLength, so the next level's rows are appended
			// below the current track and existing slots keep running. checkGoal's threshold moves
			// down with levelLength.
			level++;
			loadLevel(level);
			announceLevel();
			// Overwrites 1005 so that play continues at once in the following update.
			state = 1001;
			actor.flash(16, 40);
			break;
		case 1008:
			// Depends on whether the 5000 continue cannot be afforded: either plays the end sound and
			// motion, or pays the continue and restarts the level.
			stateTimer = 0;
			if (GameCanvas.cannotAfford(5000))
			{
				Display.playSound(-1, false);
				Display.playSound(659, false);
				actor.flash(2048, 10);
			} else
			{
				// retryLevel calls setState(1000), which replaces the 1008 state recorded above.
				payContinue();
				retryLevel();
			}
			break;
		case 1009:
			stateTimer = 0;
			Display.playSound(661, false);
			break;
		}
	}

	/**
	 * Mode 1 always starts from level 1. Other modes start from GameState.startLevel.
	 */
	final void startLevel()
	{
		score = 0;
		if (1 == GameState.mode)
		{
			level = 1;
			startLevel = 1;
		} else
		{
			startLevel = GameState.startLevel;
			level = startLevel;
		}
		setState(1000);
		GameCanvas.invincibleTimer = 0;
		Display.setSoftKeys(1, 4);
	}

	/**
	 * Rebuilds the current level from scratch, keeping the level number.
	 */
	final void retryLevel()
	{
		startLevel = level;
		setState(1000);
		GameCanvas.invincibleTimer = 0;
		resetHud();
	}

	/**
	 * Caps the level at 20 and rebuilds from there.
	 */
	final void setLevel(int level)
	{
		if (level > 20)
		{
			level = 20;
		}
		this.startLevel = level;
		setState(1000);
	}

	/**
	 * Switches the arc to the opposite turning direction without moving the player. It steps the
	 * angle, moves the pivot 2*radius along that direction (table values are divided by 1000), then
	 * turns the angle 180 degrees. The player stays at the same point but now circles the new
	 * pivot the other way. Each call flips reversed, so two calls restore the original direction.
	 */
	private void reverseArc()
	{
		if (reversed)
		{
			rotateAngle(-angleStep);
			// If sinTable[angle] is 1000 and radius is 20, pivotX moves 40. This places the new
			// pivot on the far side of the player.
			pivotX = Display.sinTable[angle] * radius * 2 / 1000 + pivotX;
			pivotY = Display.cosTable[angle] * radius * 2 / 1000 + pivotY;
			rotateAngle(180 - angleStep);
			reversed = false;
		} else
		{
			rotateAngle(angleStep);
			pivotX = Display.sinTable[angle] * radius * 2 / 1000 + pivotX;
			pivotY = Display.cosTable[angle] * radius * 2 / 1000 + pivotY;
			rotateAngle(-180 + angleStep);
			reversed = true;
		}
	}

	/**
	 * Only downward gains count: progress grows by how far screenY passes the deepest point so
	 * far, and moving back up adds nothing. Example: lastY 150, height 158 adds 8 to progress and
	 * moves score toward 4.
	 */
	private void updateHeight(int height)
	{
        int diff;
		if ((diff = height - lastY) > 0)
		{
			progress = progress + diff;
			// diff / 2 drops odd remainders. A gain of 1 moves lastY and progress but adds no
			// score.
			score = GameCanvas.addScore(score, diff / 2);
			lastY = height;
		}
	}

	private void updateFlight()
	{
		if (!active)
		{
			return;
		}
		// setPhase resets this, so in phase 1 it counts ticks since the drop began.
		frameCount++;
		switch (phase)
		{
		case 0:
			screenX = swingX;
			screenY = 100;
			break;
		case 1:
			// The position does not change during the 15 drop ticks. setPhase(2) then moves it 32
			// pixels down.
			if (frameCount == 15)
			{
				setPhase(2);
			}
			break;
		case 2:
			// Not reversed means a falling angle, so the arc turns one way. reverseArc moves the
			// pivot so the path flips without a jump.
			if (reversed)
			{
				rotateAngle(angleStep);
			} else
			{
				rotateAngle(-angleStep);
			}
			// Position is pivot plus radius times the table value over 1000, the same scale
			// reverseArc uses.
			screenX = Display.sinTable[angle] * radius / 1000 + pivotX;
			screenY = Display.cosTable[angle] * radius / 1000 + pivotY;
			// Past either side edge the player is held at -8 or 248, and the pivot moves 6 pixels
			// inward each such tick, so the arc drifts back onto the screen.
			if (screenX < -8)
			{
				screenX = -8;
				pivotX = pivotX + 6;
			} else if (screenX > 248)
			{
				screenX = 248;
				pivotX = pivotX - 6;
			}
			groundY = -offsetY + 97 + 5;
			// Rising above groundY is blocked the same way, by pushing the pivot 6 pixels down.
			if (screenY < groundY)
			{
				screenY = groundY;
				pivotY = pivotY + 6;
			}
			// Facing follows which half of the circle the angle is in, with the halves swapped
			// when reversed.
			if (!reversed)
			{
				if (angle < 180 || angle >= 360)
				{
					actor.setFacing(16);
				} else
				{
					actor.setFacing(1);
				}
			} else
			{
				if (angle >= 180 && angle < 360)
				{
					actor.setFacing(16);
				} else
				{
					actor.setFacing(1);
				}
			}
			// Only the glide counts toward progress and score.
			updateHeight(screenY);
			break;
		}
		// Runs in every phase, so the actor follows screenX and screenY even while dropping.
		actor.setPosition(screenX, screenY);
	}

	/**
	 * Wraps into 0 to 359 for steps smaller than 360. Example: 10 plus -15 gives -5, which becomes
	 * 355, and 350 plus 15 gives 365, which becomes 5.
	 */
	private void rotateAngle(int delta)
	{
		angle += delta;
		if (delta < 0)
		{
			if (angle < 0)
			{
				angle += 360;
			}
		} else if (angle > 359)
		{
			angle -= 360;
		}
	}

	private void resetOffset()
	{
		offsetX = 0;
		offsetY = 0;
	}

	final void handleInput()
	{
		switch (state)
		{
		case 1001:
			// raw key codes
			switch (Display.keyCode)
			{
			// Only these two codes start the drop from phase 0. All six codes flip the arc in
			// phase 2, and in phase 1 keys are consumed with no effect.
			case -20:
			case 53:
				consumeKey();
				switch (phase)
				{
				case 0:
					setPhase(1);
					Display.playSound(653, false);
					break;
				case 2:
					reverseArc();
					break;
				}
				break;
			case -5:
			case -2:
			case 52:
			case 54:
				consumeKey();
				switch (phase)
				{
				case 2:
					reverseArc();
					break;
				}
				break;
			}
			return;
		case 1007:
			// Any other state ignores input.
			handleLoadingKey(loadStep, 9);
			return;
		}
	}

	/**
	 * Each phase change restarts frameCount and sets active, which enables updateFlight and
	 * paintCharacter.
	 */
	private void setPhase(int newPhase)
	{
		frameCount = 0;
		phase = newPhase;
		active = true;
		switch (newPhase)
		{
		case 0:
			// With baseY 101 the player starts at y 93.
			screenX = swingX;
			screenY = baseY - 8;
			actor.setPose(1);
			actor.setFacing(1);
			actor.setPosition(screenX, screenY);
			break;
		case 1:
			actor.setPose(16);
			actor.setFacing(1);
			break;
		case 2:
			// Gliding starts 32 pixels below where the drop began. The pivot sits radius pixels
			// further down, so the arc starts with that radius.
			screenY += 32;
			lastY = screenY;
			radius = 20;
			angleStep = 15;
			angle = 90;
			pivotX = screenX;
			pivotY = screenY + radius;
			actor.setPose(8);
			break;
		}
	}

	final void update()
	{
		tickCount++;
		switch (state)
		{
		case 1007:
			// Step 6 must come last among the work steps. Its setState(1000) uses the actor from
			// step 1, levelMap from step 2 and backdrop from step 4.
			switch (loadStep)
			{
			case 0:
				spriteSheet = new Sprite2(Display.loadSpriteData(36, true));
				spriteSheet.setAnimationRange(0, 11, true);
				spriteSheet.setAnimationRange(39, 11, true);
				spriteSheet.advance(39);
				break;
			case 1:
				actor = new Actor(Display.graphics, GameState.difficulty, 6);
				if (GameState.difficulty == 0 || GameState.difficulty == 1)
				{
					actor.sprite = new Sprite2(Display.loadSpriteData(38, false));
				}
				if (GameState.difficulty == 0 || GameState.difficulty == 2)
				{
					actor.sprite.addPalette(0, 0, -1);
				} else
				{
					actor.sprite.addPalette(1, 0, -1);
				}
				actor.sprite.addAnimation(24, 0, 0, true);
				break;
			case 2:
				initLevelMap();
				break;
			case 3:
				loadAssets();
				if (hudSprite == null)
				{
					hudSprite = new Sprite2(Display.loadSpriteData(55, 7, false));
				}
				if (iconSprite == null)
				{
					iconSprite = new Sprite2(Display.loadSpriteData(56, 7, false));
				}
				break;
			case 4:
				backdrop = new SceneHost(Display.graphics, 9);
				break;
			case 5:
				Display.clearCache();
				break;
			case 6:
				startLevel();
				// startLevel has just set the state to 1000. The loading state is put back so the
				// remaining load steps and the loading screen still run.
				state = 1007;
				break;
			case 100:
				state = 1000;
				break;
			}
			// loadStep stops at 9, the total that drawLoading and handleLoadingKey are given.
			if (loadStep < 9)
			{
				loadStep++;
			}
			break;
		case 1001:
			// Reaching the goal in mode 0 skips all movement for this tick.
			if (GameState.reachedGoal(GameCanvas.coins) && GameState.mode == 0)
			{
				setState(1009);
				break;
			}
			updateTimers();
			// The camera follows the position from the previous tick, before updateFlight moves
			// the player. checkGoal then sees the new offset.
			followCamera(screenX, screenY);
			updateSwing();
			checkGoal();
			updateFlight();
			if (GameCanvas.invincibleTimer > 0)
			{
				GameCanvas.invincibleTimer--;
			}
			// Runs after updateFlight, so collisions test the position moved this tick.
			updateEntities();
			break;
		case 1008:
			// The world keeps moving while the player stays at the last position. When animation 7
			// ends, setState(1002) shows the result.
			updateTimers();
			followCamera(screenX, screenY);
			updateSwing();
			checkGoal();
			actor.setPosition(screenX, screenY);
			updateEntities();
			if (actor.sprite.isFinished(7))
			{
				setState(1002);
			}
			break;
		case 1009:
			// setState(1009) zeroed stateTimer. From the 50th tick onward, advanceStage(true) is
			// called on each update.
			stateTimer++;
			if (stateTimer >= 50)
			{
				GameState.advanceStage(true);
			}
			break;
		}
	}

	final void render()
	{
		switch (state)
		{
		case 1007:
			drawLoading(loadStep, 9, GameState.difficulty);
			return;
		case 1008:
			backdrop.paint(Display.graphics, offsetX, offsetY);
			drawPlayer();
			paintEntities();
			paintBackground();
			// In the hit state stateTimer advances here, once per drawn frame, not in update.
			stateTimer++;
			drawStatus(level, score);
			if (GameState.mode == 1)
			{
				GameCanvas.drawProgress(progress, progressMax, 4, 27);
			}
			effects.paint(Display.graphics, -offsetX, -offsetY + 55);
			// setState(1008) zeroed stateTimer, so Display.fillScreen runs only on the first frame
			// drawn after the hit.
			if (stateTimer == 1)
			{
				Display.fillScreen(Display.graphics);
			}
			break;
		case 1001:
		case 1009:
			backdrop.paint(Display.graphics, offsetX, offsetY);
			drawPlayer();
			paintEntities();
			paintBackground();
			drawStatus(level, score);
			if (GameState.mode == 1)
			{
				GameCanvas.drawProgress(progress, progressMax, 4, 27);
			}
			effects.paint(Display.graphics, -offsetX, -offsetY + 55);
			if (state == 1009)
			{
				drawGoalMessage();
			}
			break;
		}
	}

	/**
	 * Draws the character in the form that fits the current state and phase. Blinking shows it
	 * only on even frames. The shield appears while invincibleTimer is positive.
	 */
	private void paintCharacter()
	{
		// Uses the same palette rule by difficulty as load step 1.
		if (GameState.difficulty == 0 || GameState.difficulty == 2)
		{
			actor.sprite.setPalette(0);
		} else
		{
			actor.sprite.setPalette(1);
		}
		if (state == 1008)
		{
			actor.sprite.drawAnimation(Display.graphics, 7, actor.posX + offsetX, actor.posY + offsetY);
			actor.sprite.advance(7);
			actor.paintOverlay(Display.graphics, -offsetX, -offsetY);
		} else if (state == 1009)
		{
			actor.sprite.drawAnimation(Display.graphics, 8, actor.posX + offsetX, actor.posY + offsetY);
			actor.sprite.advance(8);
		} else if (actor.sprite.isFinished(7))
		{
			actor.sprite.drawAnimation(Display.graphics, 7, actor.posX + offsetX, actor.posY + offsetY);
		} else
		{
			if (!active)
			{
				return;
			}
			if (phase == 2 || phase == 0)
			{
				if (GameCanvas.invincibleTimer > 0)
				{
					drawShield(actor.posX + offsetX, actor.posY + offsetY - 16);
				}
				if (!isBlinking() || MainCanvas.frameCount % 2 == 0)
				{
					actor.paint(Display.graphics, -offsetX, -offsetY);
				}
			} else if (phase == 1)
			{
				if (GameCanvas.invincibleTimer > 0)
				{
					drawShield(actor.posX + offsetX, actor.posY + offsetY - 16);
				}
				if (!isBlinking() || MainCanvas.frameCount % 2 == 0)
				{
					actor.sprite.drawAnimation(Display.graphics, 3, actor.posX + offsetX, actor.posY + offsetY);
					actor.sprite.advance(3);
				}
			}
			// Label, indicators and marker are drawn even on frames where blinking hides the
			// character.
			drawLabel(actor.posX + offsetX, actor.posY + offsetY - 30);
			drawIndicators();
			drawMarker(actor.posX + offsetX, actor.posY + offsetY - 60);
		}
	}

	/**
	 * The bonus item is frame 9 of the sprite sheet.
	 */
	private void drawBonusItem(int x, int y)
	{
		spriteSheet.drawFrame(Display.graphics, 9, x, y);
	}

	/**
	 * Frame 33 sits once at the top, and frame 34 repeats every 302 pixels down to y 600. Java's %
	 * keeps the dividend's sign: offsetY -400 gives -98, so drawing starts at -198, then 104, then
	 * 406.
	 */
	private void paintBackground()
	{
		spriteSheet.drawFrame(Display.graphics, 33, 120 + offsetX, 5 + offsetY);
		for (int y = offsetY + offsetY % 302 + 300; y <= 600; y += 302)
		{
			spriteSheet.drawFrame(Display.graphics, 34, 120 + offsetX, y);
		}
	}

	/**
	 * Moves the camera toward (x, y). Inside the 97..147 band it lifts camY by 5, but never below
	 * focusY. The offsets are the negated camera position, so world coordinates plus offset give
	 * screen coordinates.
	 */
	private void followCamera(int x, int y)
	{
		camera.follow(x, y);
		if (y > 97 && y < 147)
		{
			camera.camY -= 5;
			if (camera.camY < camera.focusY)
			{
				camera.camY = camera.focusY;
			}
		}
		camera.camX -= camera.focusX;
		camera.camY -= camera.focusY;
		offsetX = -camera.camX;
		offsetY = -camera.camY;
	}

    // -------------------------------------------------------------------------
    // LEVEL DATA
    // -------------------------------------------------------------------------

    private void initLevelMap()
    {
        // Shares the tile set arrays by reference; LevelData sees this class's arrays, and rows are
        // spaced 70 pixels apart.
        levelMap = new LevelData();
        levelMap.rowSpacing = 70;
        levelMap.tileSet01 = tileSet01;
        levelMap.tileSet02 = tileSet02;
        levelMap.tileSet03 = tileSet03;
        levelMap.tileSet04 = tileSet04;
        levelMap.tileSet05 = tileSet05;
        levelMap.tileSet06 = tileSet06;
        levelMap.tileSet07 = tileSet07;
        levelMap.tileSet08 = tileSet08;
        levelMap.tileSet09 = tileSet09;
        levelMap.tileSet10 = tileSet10;
        levelMap.tileSet11 = tileSet11;
        levelMap.tileSet12 = tileSet12;
        levelMap.tileSet13 = tileSet13;
        levelMap.tileSet14 = tileSet14;
        levelMap.tileSet15 = tileSet15;
        levelMap.tileSet16 = tileSet16;
        levelMap.tileSet17 = tileSet17;
        levelMap.tileSet18 = tileSet18;
        levelMap.tileSet19 = tileSet19;
        levelMap.tileSet20 = tileSet20;
    }

    private void loadLevel(int levelNumber)
    {
        // this.level is set before clamping, so the level number keeps counting past 20 while the
        // layout repeats.
        this.level = levelNumber; 
        if (levelNumber > 20)
        {
            // Levels past 20 reuse one of the layouts from 18 upward, chosen by Display.random(3).
            levelNumber = 18 + Display.random(3);
        }
        levelMap.load(levelNumber);
        progress = 0;
        progressMax = 0;
        // Allows at most one kind-5 spawn per level to become the kind-11 bonus item. Each
        // candidate has a chance when Display.random(9) returns 0.
        int bonusPlaced = 0;

        // Each row's spawns are offset by levelLength as it stands when the row begins. Cells
        // whose kind is not 1 to 5 or 11 spawn nothing.
        for (int row = 0; row < levelMap.cells.length; row++)
        {
            for (int col = 0; col < levelMap.cells[row].length; col++)
            {
                switch (levelMap.cells[row][col].kind)
                {
                case 11: 
                case 5: 
                case 1: 
                case 2: 
                case 3: 
                case 4: 
                    if (5 == levelMap.cells[row][col].kind && bonusPlaced == 0 && Display.random(9) == 0)
                    {
                        bonusPlaced = 1;
                        levelMap.cells[row][col].kind = 11;
                    }
                    spawnEntity(levelMap.cells[row][col], levelLength);
                    break;
                }
            }
            // Example: a row height of 50 plus spacing 70 adds 120 to both progressMax and
            // levelLength.
            progressMax = progressMax + (levelMap.rowHeights[row] + levelMap.rowSpacing);
            levelLength += levelMap.rowHeights[row] + levelMap.rowSpacing;
        }

        // This runs on the number after clamping, so only level 1 gets it. A levelLength of 1000
        // becomes 1200, which delays checkGoal.
        if (levelNumber == 1)
        {
            levelLength += levelLength * 20 / 100;
        }
    }

    // -------------------------------------------------------------------------
    // GAME LOGIC
    // -------------------------------------------------------------------------

    private void checkGoal()
    {
        // -offsetY is the camera's world Y. With levelLength 1200, the state changes once it
        // passes 800.
        if (-offsetY > levelLength - 400)
        {
            setState(1005);
        }
    }

    private void allocArrays()
    {
        // Fresh arrays are all false and zero, so every slot starts inactive. The loops elsewhere
        // also assume exactly 60.
        int slots = 60;
        entityActive = new boolean[slots];
        entityType = new int[slots];
        entityState = new int[slots];
        entityShape = new int[slots];
        entityMotion = new int[slots];
        entityX = new int[slots];
        entityY = new int[slots];
        entityAge = new int[slots];
        maxBound = new int[slots];
        minBound = new int[slots];
        entitySprite = new int[slots];
        entityHitSize = new int[slots];
        originX = new int[slots];
        originY = new int[slots];
        entityAngle = new int[slots];
        entityRadius = new int[slots];
        entitySpeed = new int[slots];
    }

    private void setEntityState(int state, int index)
    {
        entityState[index] = state;
        // Zeroing age lets each state time itself from the change.
        entityAge[index] = 0;
    }

    private void spawnEntity(LevelSpawn spawn, int offset)
    {
        int type = mapTypeIndex(spawn.kind);
        int origX = spawn.x;
        // The spawn's y is used as the Y position, shifted by the row's offset along the
        // track.
        int origY = spawn.y + offset;   // track Y offset
        int shape = spawn.param3;
        int direction = spawn.param1;
        int range = spawn.param2;

        // Takes the first free slot. When all 60 are in use, the spawn is dropped.
        for (int index = 0; index < 60; index++)
        {
            if (entityActive[index])
            {
                continue;
            }

            entityActive[index] = true;
            entityX[index] = origX;
            entityY[index] = origY;
            entityType[index] = type;
            entityState[index] = 0; // active
            entityShape[index] = shape;

            // The hit size is added to the player's 12 in updateEntities' hitTest.
            switch (entityType[index])
            {
            case 0: 
                entityHitSize[index] = 15;
                break;
            case 1: 
                entityHitSize[index] = 17;
                break;
            case 2: 
                entityHitSize[index] = 14;
                break;
            case 3: 
                entityHitSize[index] = 24;
                break;
            case 4: 
                entityHitSize[index] = 10;
                entitySprite[index] = Display.random(0, 4);
                break;
            case 5: 
                entityHitSize[index] = 10;
                break;
            }

            switch (entityShape[index])
            {
            case 0: // arc around the spawn point
                originX[index] = origX;
                originY[index] = origY;
                entityRadius[index] = range;
                entityAngle[index] = 90;
                entityX[index] = Display.orbitX(originX[index], 90, range);
                entityY[index] = Display.orbitY(originY[index], 90, range);
                // A negative direction turns the arc with a falling angle (motion 0), and a
                // positive or zero one with a rising angle (motion 1). Speed is the magnitude
                // either way.
                entityMotion[index] = (direction < 0) ? 0 : 1; 
                entitySpeed[index] = Math.abs(direction);
                return;

            case 1: // horizontal oscillation
                entityMotion[index] = (direction < 0) ? 2 : 3; 
                entitySpeed[index] = Math.abs(direction);
                minBound[index] = origX - range;
                // Horizontal limits are clamped to -19 to 259.
                if (minBound[index] < -19)
                {
                    minBound[index] = -19;
                }
                maxBound[index] = origX + range;
                if (maxBound[index] > 259)
                {
                    maxBound[index] = 259;
                }
                return;

            case 2: // vertical oscillation
                entityMotion[index] = (direction < 0) ? 4 : 5; 
                entitySpeed[index] = Math.abs(direction);
                minBound[index] = origY - range;
                // The upper limit is clamped at 97, the ground line of the camera set up in
                // setState(1000).
                if (minBound[index] < 97)
                {
                    minBound[index] = 97;
                }
                maxBound[index] = origY + range;
                if (maxBound[index] > 10000000)
                {
                    maxBound[index] = 10000000;
                }
                return;

            case 3: // fixed in place
                entityMotion[index] = (direction < 0) ? 2 : 3; 
                entitySpeed[index] = 0;
                minBound[index] = origX - range;
                if (minBound[index] < -19)
                {
                    minBound[index] = -19;
                }
                maxBound[index] = origX + range;
                if (maxBound[index] > 259)
                {
                    maxBound[index] = 259;
                }
                // The motion set above is replaced by 6, which updateEntities never moves and
                // paintEntities draws with altFrame.
                entityMotion[index] = 6; 
                originX[index] = origX;
                originY[index] = origY;
                entityRadius[index] = range;
                return;
            }

            return;
        }
    }

    /**
     * Kinds 2 and 3 cross over: kind 3 becomes type 1, the obstacle that is pushed aside while
     * invincible. Unlisted kinds give -1.
     */
    private static int mapTypeIndex(int kind)
    {
        switch (kind)
        {
        case 1: return 0;
        case 2: return 2;
        case 3: return 1;
        case 4: return 3;
        case 5: return 4;
        case 11: return 5;
        default: return -1;
        }
    }

    private void updateEntities()
    {
        // Advances the 11 shared animations once per tick. All entities of a type therefore
        // animate in step.
        for (int animation = 0; animation < 11; animation++)
        {
            spriteSheet.advance(animation);
        }

        for (int index = 0; index < 60; index++)
        {
            if (!entityActive[index])
            {
                continue;
            }

            // Deactivate entity if it scrolled off the top of the screen
            if (entityY[index] + offsetY < -10)
            {
                entityActive[index] = false;
            }

            entityAge[index]++;

            switch (entityState[index])
            {
            case 1: // collected — removed after a few frames
                // Age reaches 8 on the eighth tick after collection, so the sparkle shows for
                // seven updates before the slot frees.
                if (entityAge[index] > 7)
                {
                    entityActive[index] = false;
                }
                break;

            case 2: // waits, then becomes active again
                if (entityAge[index] > 6)
                {
                    setEntityState(0, index);
                }
                break;

            case 3: // pushed aside horizontally
                entityX[index] += entitySpeed[index];
                break;

            case 0: 
                // Movement update
                switch (entityMotion[index])
                {
                case 0: // arc — angle decreasing
                    entityAngle[index] = Display.wrapAngle(entityAngle[index] - entitySpeed[index]);
                    entityX[index] = Display.orbitX(originX[index], entityAngle[index], entityRadius[index]);
                    entityY[index] = Display.orbitY(originY[index], entityAngle[index], entityRadius[index]);
                    break;

                case 1: // arc — angle increasing
                    entityAngle[index] = Display.wrapAngle(entityAngle[index] + entitySpeed[index]);
                    entityX[index] = Display.orbitX(originX[index], entityAngle[index], entityRadius[index]);
                    entityY[index] = Display.orbitY(originY[index], entityAngle[index], entityRadius[index]);
                    break;

                case 2: // horizontal — leftward
                    entityX[index] -= entitySpeed[index];
                    if (entityX[index] <= minBound[index])
                    {
                        entityX[index] = minBound[index];
                        entityMotion[index] = 3;
                    }
                    break;

                case 3: // horizontal — rightward
                    entityX[index] += entitySpeed[index];
                    if (entityX[index] >= maxBound[index])
                    {
                        entityX[index] = maxBound[index];
                        entityMotion[index] = 2;
                    }
                    break;

                case 4: // vertical — upward
                    entityY[index] -= entitySpeed[index];
                    if (entityY[index] <= minBound[index])
                    {
                        entityY[index] = minBound[index];
                        entityMotion[index] = 5;
                    }
                    break;

                case 5: // vertical — downward
                    entityY[index] += entitySpeed[index];
                    if (entityY[index] >= maxBound[index])
                    {
                        entityY[index] = maxBound[index];
                        entityMotion[index] = 4;
                    }
                    break;

                default:
                    break;
                }

                // Collision with player
                if (state == 1008 || !Display.hitTest(screenX, screenY - 7, entityX[index], entityY[index], 12 + entityHitSize[index]))
                {
                    // no hit — skip
                    break;
                }

                if (entityType[index] == 4)
                {
                    // Collectable
                    setEntityState(1, index); // collected state
                    int points = GameCanvas.rollBonus();
                    GameCanvas.coins += points;
                    // Example: 3 points posts effect event 1. A single point posts nothing.
                    if (points > 1)
                    {
                        effects.postEvent(points - 2, screenX, screenY);
                    }
                    Display.playSound(655, false);
                    // Plays the pickup motion only while no invincibility is running.
                    if (invincibleTimer <= 0)
                    {
                        actor.flash(2, 5);
                    }
                } else if (entityType[index] == 5)
                {
                    // Bonus
                    setEntityState(1, index);
                    GameCanvas.invincibleTimer = GameCanvas.invincibleDuration;
                    startBonus();
                    Display.playSound(-1, false);
                    actor.flashPickup();
                } else if (GameCanvas.invincibleTimer > 0)
                {
                    // Obstacles do no harm while the bonus is active
                    if (entityType[index] == 1) // pushed off towards the nearer side
                    {
                        if (entityX[index] + offsetX < 120)
                        {
                            entitySpeed[index] = -20;
                        } else
                        {
                            entitySpeed[index] = 20;
                        }
                        setEntityState(3, index);
                    }
                } else
                {
                    // With the cheat flag set, the hit animation still starts but the state stays
                    // in play.
                    if (!CheatScreen.invincible)
                    {
                        setState(1008);
                    }
                    actor.sprite.setAnimation(7, false);
                }
                break;

            default:
                break;
            }
        }
    }

    private void paintEntities()
    {
        // Pass 1 – draw items that are always below the player
        for (int index = 0; index < 60; index++)
        {
            if (!entityActive[index])
            {
                continue;
            }

            switch (entityType[index])
            {
            case 4: // collectable
                if (entityState[index] == 0)
                {
                    drawSprite(entitySprite[index], entityX[index] + offsetX, entityY[index] + offsetY, Graphics.TOP | Graphics.LEFT);
                } else
                {
                    drawSparkle(entityX[index] + offsetX, entityY[index] + offsetY, entityAge[index]);
                }
                break;

            case 5: // bonus item
                if (entityState[index] == 0)
                {
                    drawBonusItem(entityX[index] + offsetX, entityY[index] + offsetY);
                } else
                {
                    drawSparkle(entityX[index] + offsetX, entityY[index] + offsetY, entityAge[index]);
                }
                break;
            default:
                break;
            }
        }

        // Pass 2 – interleave player and obstacles by depth
        boolean playerDrawn = false;

        for (int entity = 0; entity < 60; entity++)
        {
            if (!entityActive[entity])
            {
                continue;
            }

            // Draw the player just before the entity that is lower on screen
            if (!playerDrawn && (actor.posY < entityY[entity] + 16 || state == 1008))
            {
                playerDrawn = true;
                paintCharacter();
            }

            int baseFrame = 0;
            int altFrame = 0;
            int frame = 0;

            switch (entityType[entity])
            {
            case 0:
                baseFrame = 0;
                altFrame = 1;
                break;
            case 1:
                baseFrame = 4;
                altFrame = 5;
                break;
            case 2:
                baseFrame = 2;
                altFrame = 3;
                break;
            case 3:
                baseFrame = 6;
                altFrame = 7;
                break;
            case 4: 
            case 5: 
                continue;
            default:
                break;
            }

            // Example: motion 0 with angle 200 picks baseFrame, and with angle 100 picks altFrame.
            switch (entityMotion[entity])
            {
            case 0: // arc, angle decreasing
                frame = (entityAngle[entity] >= 180 && entityAngle[entity] < 360) ? baseFrame : altFrame;
                break;
            case 1: // arc, angle increasing
                frame = (entityAngle[entity] >= 180 && entityAngle[entity] < 360) ? altFrame : baseFrame;
                break;
            case 2: // horizontal — leftward
                frame = baseFrame;
                break;
            case 3: // horizontal — rightward
                frame = altFrame;
                break;
            case 4: 
                frame = baseFrame;
                break;
            case 5: 
                frame = altFrame;
                break;
            case 6: 
                frame = altFrame;
                break;
            default:
                break;
            }

            spriteSheet.drawAnimation(Display.graphics, frame, entityX[entity] + offsetX, entityY[entity] + offsetY);
        }

        // If no slot triggered it, the character is drawn last, on top of every obstacle.
        if (!playerDrawn)
        {
            paintCharacter();
        }

        if (state == 1008)
        {
            actor.paintOverlay(Display.graphics, -offsetX, -offsetY);
        }
    }
}
