/*
 * Runs one play session as an integer state machine. State 1007 loads assets across successive
 * update calls, setState(1000) rebuilds every pool and lays out a level, and 1001 is live play;
 * 1008, 1002, 1005 and 1009 handle a failed run, the result, the next level and a reached goal. In
 * play the player orbits a spinning sprite, launches outward on a key press while charge drains,
 * grabs a sprite within reach and reels a tether in until it lands on that sprite. Sprites, ropes,
 * particles and bursts live in fixed-size parallel arrays indexed by slot. update advances them
 * each frame, render draws them in a fixed layer order, and the camera offsets follow the climb
 * and feed progress and score.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Extends GameCanvas and reads and writes its statics (coins, elapsedTime, hudSprite, iconSprite).
 * The instance pools stay null until setState(1000) creates them.
 */
final class PlayScreen2 extends GameCanvas {

	/**
	 * Starts in the loading state with loadStep -2, so update ticks twice before the loader
	 * reaches step 0.
	 */
	public PlayScreen2(boolean fromMenu) {
		this.fromMenu = fromMenu;
		// State 1007 has no case in setState, so this only records the state and zeroes frameTick.
		// No pool exists yet, and update, handleInput and render take only their loading paths.
		this.setState(1007);
		this.loadStep = -2;
	}

	final void onLeave(int step) {
	}

	final void startLevel() {
		this.score = 0;
		// Mode 1 always begins at level 1, and any other mode starts at GameState.startLevel.
		// Score is cleared either way.
		if (1 == GameState.mode) {
			this.startLevel = 1;
		} else {
			this.startLevel = GameState.startLevel;
		}

		// setState(1000) rebuilds every pool and loads this.startLevel, so the level must be set
		// first.
		this.setState(1000);
		Display.setSoftKeys(1, 4);
	}

	final void retryLevel() {
		// level is what loadLevel last recorded, so a restart reloads the level actually
		// being played, including one past 20.
		this.startLevel = this.level;
		this.setState(1000);
		Display.setSoftKeys(1, 4);
		this.resetHud();
	}

	final void setLevel(int level) {
		// Unlike startLevel and retryLevel, this keeps the score and leaves the soft keys alone.
		this.startLevel = level;
		this.setState(1000);
	}

	/**
	 * frameTick is reset on every transition. A few states redirect themselves to 1001 after
	 * doing their one-off work.
	 */
	final void setState(int newState) {
		this.state = newState;
		this.frameTick = 0;
		switch (this.state) {
		case 1002:
			// With the cheat on, a lost life puts the player back on the last sprite and play
			// resumes instead of the results.
			if (CheatScreen.invincible) {
				this.respawnPlayer();
				this.state = 1001;
			} else {
				this.showResult(this.actor, this.score, GameCanvas.coins);
			}
			break;
		case 1001:
			Display.playMusic(GameState.music);
			break;
		case 1008:
			// If the 5000 cannot be paid, only sound 659 plays and the state stays 1008, so
			// update's 1008 branch later moves on to 1002. Otherwise the continue is paid and
			// retryLevel replaces this state with 1000.
			if (GameCanvas.cannotAfford(5000)) {
				Display.playSound(659, false);
			} else {
				this.payContinue();
				this.retryLevel();
			}
			break;
		case 1005:
			// loadLevel sets level back to the level it is given. The increment decides the
			// next level, with no cap here (update's 1005 branch caps at 20).
			this.level++;
			this.loadLevel(this.level);
			this.announceLevel();
			this.state = 1001;
			this.actor.flash(16, 40);
			break;
		case 1009:
			// update's 1009 branch counts stateTimer up from here. Once it reaches 60 it stops
			// counting, and advanceStage(true) is called on every later update while the state
			// stays 1009.
			this.stateTimer = 0;
			Display.playSound(661, false);
			break;
		case 1000:
			// Both restart at zero. baseY is overwritten again by initLevel and then by the
			// updatePlayer call at the end of this case.
			this.baseY = 0;
			GameCanvas.coins = 0;
			// The sprite and rope pools are built before loadLevel, because addSprite,
			// addMovingSprite and their rope rings fill them slot by slot.
			this.initSprites();
			this.initRopes();
			this.resetTargets(48, 16);
			this.initParticles();
			this.initBursts();
			// backdrop exists only after loader step 5, so this rebuild cannot run before that
			// step.
			this.backdrop.reset();
			// loadLevel moves levelHeight by every row, so after the call it holds the level's
			// total vertical shift, which the anchor below uses.
			this.levelHeight = 210;
			this.loadLevel(this.startLevel);
			// With fresh pools, the first sprite loadLevel adds lands in slot 0. The player starts
			// above that sprite as target 0, and updatePlayer then puts it on that sprite's orbit
			// at angle 90.
			this.initLevel(this.spriteX[0], this.spriteY[0] - this.spriteSize[0] - 8, 0, this.spriteX[0] - 50, this.spriteY[0] + this.levelHeight);
			this.stateTimer = 0;
			this.resetCamera();
			// This first updatePlayer runs while the state is still 1000, so updateHeight only
			// records baseY and the starting placement earns no score.
			this.updatePlayer();
		}

	}

	// puts the player back on the sprite it last left
	private void respawnPlayer() {
		// lastTarget was set at the last launch. The off-screen cull in updateSprites spares that
		// slot, so it can still be used here.
		this.targetIndex = this.lastTarget;
		this.aimAngle = 90;
		// Angle 90 at radius size+8 is the resting orbit point that phase 0 uses, so updatePlayer
		// carries on from here.
		this.playerX = Display.orbitX(this.spriteX[this.targetIndex], this.aimAngle, this.spriteSize[this.targetIndex] + 8);
		this.playerY = Display.orbitY(this.spriteY[this.targetIndex], this.aimAngle, this.spriteSize[this.targetIndex] + 8);
		this.anchorX = this.spriteX[this.targetIndex];
		this.anchorY = this.spriteY[this.targetIndex];
		this.setPhase(0);
		// prevX and prevY still hold the position from before the loss, so the view scrolls up
		// only if the respawn point is higher than that position.
		this.scrollCamera(this.playerX, this.playerY, this.prevX, this.prevY);
	}

	final void handleInput() {
		switch (this.state) {
		case 1001:
			this.handlePhaseInput();
			break;
		case 1007:
			this.handleLoadingKey(this.loadStep, 13);
		}

	}

	final void update() {
		// frameTick counts the updates since the last setState call.
		++this.frameTick;
		switch (this.state) {
		case 1001:
			break;
		case 1003:
		case 1004:
		case 1006:
		// States without a case here, such as 1000 and 1002, do no per-frame work.
		default:
			return;
		case 1005:
			// Levels above 20 are held at 20 here, while setState's 1005 case does not cap.
			++this.level;
			if (this.level > 20) {
				this.level = 20;
			}

			this.loadLevel(this.level);
			this.setState(1001);
			break;
		case 1007:
			// One step runs per update before loadStep advances, so loading is spread over frames.
			// Steps 3, 5 and 8 must come before step 10, because the rebuild that startLevel
			// triggers uses actor, backdrop and levelData.
			switch (this.loadStep) {
			case 0:
				GameCanvas.elapsedTime = 0;
				this.loadAssets();
				break;
			case 1:
				// hudSprite and iconSprite are static on GameCanvas, so they are built only the
				// first time and kept for later loads.
				if (GameCanvas.hudSprite == null) {
					GameCanvas.hudSprite = new Sprite2(Display.loadSpriteData(55, 7, false));
				}

				if (GameCanvas.iconSprite == null) {
					GameCanvas.iconSprite = new Sprite2(Display.loadSpriteData(56, 7, false));
				}

				Display.clearCache();
				break;
			case 2:
				// overlaySprite is kept if it already exists, while actor, sprites and backdrop
				// are rebuilt on every load.
				if (this.overlaySprite == null) {
					this.overlaySprite = new Sprite2(Display.loadSpriteData(26, true));
					this.overlaySprite.setAnimationRange(0, 4, true);
				}
				break;
			case 3:
				this.actor = new Actor(Display.graphics, GameState.difficulty);
				break;
			case 4:
				SpriteData tileSheet = Display.loadSpriteData(19, false);
				tileSheet.addPalette(0, 78, -1, -1);
				// difficulty's parity picks which pair of tiles is recoloured, giving two variants
				// of the sheet.
				if (GameState.difficulty % 2 == 0) {
					tileSheet.addPalette(0, 0, 78, -1);
					tileSheet.addPalette(1, 0, 78, -1);
				}

				if (GameState.difficulty % 2 == 1) {
					tileSheet.addPalette(2, 0, 78, -1);
					tileSheet.addPalette(3, 0, 78, -1);
				}

				// build runs after every palette is added. The finished sheet becomes the shared
				// sprites object used by the sprite, rope, particle and marker draws.
				tileSheet.build();
				this.sprites = new Sprite2(tileSheet);
				this.sprites.setAnimationRange(0, 3, true);
				break;
			case 5:
				this.backdrop = new SceneHost(Display.graphics, 3);
				break;
			case 6:
				// Actor.busy is raised only around setPose.
				Actor.busy = true;
				this.actor.setPose(128);
				Actor.busy = false;
				break;
			case 7:
			default:
				break;
			case 8:
				this.loadLevelData();
				break;
			case 9:
				Display.clearKeys();
				Display.clearCache();
				break;
			case 10:
				// startLevel switches to 1000 to build the level, then the state is forced back to
				// 1007 so the loader keeps counting up to 13.
				this.startLevel();
				this.state = 1007;
				break;
			case 100:
				this.state = 1000;
			}

			// loadStep stops at 13, which handleLoadingKey and drawLoading use as the total.
			if (this.loadStep < 13) {
				++this.loadStep;
			}
			// Once loadStep sits at 13, later updates in 1007 hit the default step and change
			// nothing.
			return;
		case 1008:
			// In 1008 the world keeps animating, but the player is not updated and no input is
			// handled, and actor.reset is applied on every frame.
			this.updateSprites();
			this.updateParticles();
			this.updateRopes();
			this.actor.reset();
			// frameTick also grows at the top of update, so it gains 2 per frame here and 1002
			// follows after about 30 frames.
			if (this.frameTick > 60) {
				this.setState(1002);
			}

			++this.frameTick;
			return;
		case 1009:
			// In 1009 the player still moves, but handleInput ignores this state, so no new launch
			// can start.
			this.updateTimers();
			this.updateBursts();
			this.updateSprites();
			this.updateParticles();
			this.updatePlayer();
			this.updateRopes();
			if (this.stateTimer >= 60) {
				GameState.advanceStage(true);
			} else {
				++this.stateTimer;
			}

			return;
		}

		// Only mode 0 ends on the goal. The check repeats after a target hit, and because
		// setState(1009) does not return, the rest of this frame's update still runs.
		if (GameState.reachedGoal(GameCanvas.coins) && GameState.mode == 0) {
			this.setState(1009);
		}

		Display.updateFrame();
		this.updateTimers();
		if (this.hitTarget(this.playerX, this.playerY, 8)) {
			this.actor.flash(256, 3);
			Display.playSound(655, false);
			if (GameState.reachedGoal(GameCanvas.coins) && GameState.mode == 0) {
				this.setState(1009);
			}
		}

		this.dropTargetsBelow(this.offsetY);
		this.updateBursts();
		this.updateSprites();
		this.updateParticles();
		this.updatePlayer();
		this.updateRopes();
	}

	final void render() {
		switch (this.state) {
		case 1001:
			this.backdrop.paint(Display.graphics, this.offsetX, this.offsetY);
			this.drawSpriteBase();
			this.drawAimMarker();
			// actor.frame picks the depth. Frames 15 to 33 draw the player beneath the sprites,
			// frames 0 to 14 above them, and any other value draws no player in this state.
			if (this.actor.frame >= 15 && this.actor.frame <= 33) {
				this.drawPlayer();
			}

			// While isBlinking is true, the sprites are drawn only on even frames, so they blink.
			if (!this.isBlinking() || MainCanvas.frameCount % 2 == 0) {
				this.drawSprites();
			}

			if (this.actor.frame >= 0 && this.actor.frame < 15) {
				this.drawPlayer();
			}

			this.drawRopes();
			this.drawTargets(this.offsetX, this.offsetY);
			this.drawParticles();
			this.drawSpriteLayer();
			this.actor.paintOverlay(Display.graphics, -this.offsetX, -this.offsetY);
			break;
		case 1007:
			this.drawLoading(this.loadStep, 13, GameState.difficulty);
			return;
		case 1008:
			// Draws the 1001 layers without the aim marker or blinking. Like 1001, it falls
			// through to the status, progress and effects painting after the switch.
			this.backdrop.paint(Display.graphics, this.offsetX, this.offsetY);
			this.drawSpriteBase();
			if (this.actor.frame >= 15 && this.actor.frame <= 33) {
				this.drawPlayer();
			}

			this.drawSprites();
			if (this.actor.frame >= 0 && this.actor.frame < 15) {
				this.drawPlayer();
			}

			this.drawRopes();
			this.drawTargets(this.offsetX, this.offsetY);
			this.drawParticles();
			this.drawSpriteLayer();
			this.actor.paintOverlay(Display.graphics, -this.offsetX, -this.offsetY);
			++this.stateTimer;
			// The flush happens only on the first drawn frame after stateTimer was last reset.
			if (this.stateTimer == 1) {
				Display.fillScreen(Display.graphics);
			}
			break;
		case 1009:
			// 1009 paints status and effects itself and returns, so no progress bar is drawn while
			// the goal message shows.
			this.backdrop.paint(Display.graphics, this.offsetX, this.offsetY);
			this.drawSpriteBase();
			this.drawAimMarker();
			if (this.actor.frame >= 15 && this.actor.frame <= 33) {
				this.drawPlayer();
			}

			this.drawSprites();
			if (this.actor.frame >= 0 && this.actor.frame < 15) {
				this.drawPlayer();
			}

			this.drawRopes();
			this.drawTargets(this.offsetX, this.offsetY);
			this.drawParticles();
			this.drawSpriteLayer();
			this.drawStatus(this.level, this.score);
			this.effects.paint(Display.graphics, -this.offsetX, 40 - this.offsetY);
			this.drawGoalMessage();
			return;
		default:
			return;
		}

		// Reached only from 1001 and 1008.
		this.drawStatus(this.level, this.score);
		GameCanvas.drawProgress(this.progress, this.progressMax, 4, 27);
		this.effects.paint(Display.graphics, -this.offsetX, 40 - this.offsetY);
	}

	private void loadLevelData() {
		this.levelData = new LevelData();
		// rowSpacing is -100. loadLevel adds it to every row height, so each row takes up 100 less
		// than its stated height.
		this.levelData.rowSpacing = -100;
		// The twenty static tables are handed over by reference, so levelData sees the same arrays
		// as this class.
		this.levelData.tileSet01 = tileSet01;
		this.levelData.tileSet02 = tileSet02;
		this.levelData.tileSet03 = tileSet03;
		this.levelData.tileSet04 = tileSet04;
		this.levelData.tileSet05 = tileSet05;
		this.levelData.tileSet06 = tileSet06;
		this.levelData.tileSet07 = tileSet07;
		this.levelData.tileSet08 = tileSet08;
		this.levelData.tileSet09 = tileSet09;
		this.levelData.tileSet10 = tileSet10;
		this.levelData.tileSet11 = tileSet11;
		this.levelData.tileSet12 = tileSet12;
		this.levelData.tileSet13 = tileSet13;
		this.levelData.tileSet14 = tileSet14;
		this.levelData.tileSet15 = tileSet15;
		this.levelData.tileSet16 = tileSet16;
		this.levelData.tileSet17 = tileSet17;
		this.levelData.tileSet18 = tileSet18;
		this.levelData.tileSet19 = tileSet19;
		this.levelData.tileSet20 = tileSet20;

	}

	/**
	 * level keeps the requested number even when a different layout is used.
	 */
	private void loadLevel(int level) {
		this.level = level;
		// past the last level a random one of the final three is used
		if (level > 20) {
			level = Display.random(3) + 18;
		}

		// load fills cells and rowHeights for the chosen layout. progress and progressMax restart
		// so the progress bar measures only this level.
		this.levelData.load(level);
		this.progress = 0;
		this.progressMax = 0;

		// Cell kinds up to 3 become static sprites, 4 a target raised 5 pixels, 5 to 9 targets
		// with frames 1 to 5, and 10 to 15 moving sprites. Any higher kind adds nothing.
		for (int row = 0; row < this.levelData.cells.length; ++row) {
			for (int cell = 0; cell < this.levelData.cells[row].length; ++cell) {
				if (this.levelData.cells[row][cell].kind <= 3) {
					// The -50 x shift matches the shift applied to the anchor in
					// setState(1000).
					this.addSprite(this.levelData.cells[row][cell].kind, this.levelData.cells[row][cell].x - 50, this.levelData.cells[row][cell].y + this.levelHeight, this.levelData.cells[row][cell].param1, this.levelData.cells[row][cell].param2, this.levelData.cells[row][cell].param3, this.levelData.cells[row][cell].param4);
				} else if (this.levelData.cells[row][cell].kind == 4) {
					this.addTarget(this.levelData.cells[row][cell].x - 50, this.levelData.cells[row][cell].y + this.levelHeight - 5, 0);
				} else {
					// For kinds 5 to 9 the frame is the kind minus 4. Any other kind leaves it 0
					// and falls through to the moving-sprite check.
					int frame = 0;
					switch (this.levelData.cells[row][cell].kind) {
						case 5: frame = 1; break;
						case 6: frame = 2; break;
						case 7: frame = 3; break;
						case 8: frame = 4; break;
						case 9: frame = 5; break;
						default: break;
					}
					if(frame!=0) this.addTarget(this.levelData.cells[row][cell].x - 50, this.levelData.cells[row][cell].y + this.levelHeight, frame);
					else if(this.levelData.cells[row][cell].kind<=15)
						this.addMovingSprite(this.levelData.cells[row][cell].kind, this.levelData.cells[row][cell].x - 50, this.levelData.cells[row][cell].y + this.levelHeight, this.levelData.cells[row][cell].param1, this.levelData.cells[row][cell].param2, this.levelData.cells[row][cell].param3, this.levelData.cells[row][cell].param4);
				}
			}

			// Row heights are negative, so levelHeight moves up by -rowHeight + 100 per row and
			// progressMax grows by the same climb. With a row height of -300, both move by 400.
			this.progressMax += -this.levelData.rowHeights[row] - this.levelData.rowSpacing;
			this.levelHeight += this.levelData.rowHeights[row] + this.levelData.rowSpacing;
		}
	}

	/**
	 * Twenty tables of four consecutive ids, handed to levelData by loadLevelData.
	 */
	static int[] tileSet01 = new int[]{157, 158, 159, 160};
	static int[] tileSet02 = new int[]{161, 162, 163, 164};
	static int[] tileSet03 = new int[]{165, 166, 167, 168};
	static int[] tileSet04 = new int[]{169, 170, 171, 172};
	static int[] tileSet05 = new int[]{173, 174, 175, 176};
	static int[] tileSet06 = new int[]{177, 178, 179, 180};
	static int[] tileSet07 = new int[]{181, 182, 183, 184};
	static int[] tileSet08 = new int[]{185, 186, 187, 188};
	static int[] tileSet09 = new int[]{189, 190, 191, 192};
	static int[] tileSet10 = new int[]{193, 194, 195, 196};
	static int[] tileSet11 = new int[]{197, 198, 199, 200};
	static int[] tileSet12 = new int[]{201, 202, 203, 204};
	static int[] tileSet13 = new int[]{205, 206, 207, 208};
	static int[] tileSet14 = new int[]{209, 210, 211, 212};
	static int[] tileSet15 = new int[]{213, 214, 215, 216};
	static int[] tileSet16 = new int[]{217, 218, 219, 220};
	static int[] tileSet17 = new int[]{221, 222, 223, 224};
	static int[] tileSet18 = new int[]{225, 226, 227, 228};
	static int[] tileSet19 = new int[]{229, 230, 231, 232};
	static int[] tileSet20 = new int[]{233, 234, 235, 236};

	Actor actor;
	Sprite2 sprites;
	Sprite2 overlaySprite;
	/**
	 * Flight energy, set to 80 at launch and capped at 80 by addCharge. The final -100 drain can
	 * take it below zero.
	 */
	int charge;
	int startLevel;
	/**
	 * Sprite pool of 60 slots in parallel arrays. A slot is free when spriteActive is false, and
	 * every other sprite array is read at the same index.
	 */
	boolean[] spriteActive;
	int[] spriteX;
	int[] spriteY;
	int[] spriteAngle;
	int[] spriteSize;
	int[] spinSpeed;
	int[] spriteHits;
	/**
	 * Stays -1 until the player lands, then holds the landing angle whose passes updateSpriteAngle
	 * counts against spriteHits.
	 */
	int[] spriteTargetAngle;
	/**
	 * 0 is a normal sprite and 1 a collapsing one. 2 and 3 come from spin values 360 and 359 and
	 * are drawn only by drawSpriteLayer; updateSprites has no case for them, and only state 0 can
	 * be grabbed.
	 */
	int[] spriteState;
	int[] spriteTimer;
	boolean[] spriteFired;
	/**
	 * Moving-sprite data: direction (0 toward smaller coordinates, 1 toward larger), step per
	 * update, range either side of spriteHome, and axis (0 for x, 1 for y).
	 */
	int[] spriteDir;
	int[] spriteStep;
	int[] spriteRange;
	int[] spriteAxis;
	int[] spriteHome;
	int[] spriteFrame;
	/**
	 * True while the flying player is tethered to a grabbed sprite.
	 */
	boolean attached;
	int playerX;
	int playerY;
	int prevX;
	int prevY;
	int tick;
	/**
	 * 0 orbits a sprite and 1 is in flight. 2 and 3 end the run, each leading to state 1008 after
	 * more than five ticks.
	 */
	int phase;
	int aimAngle;
	/**
	 * Degrees added to aimAngle per update while attached.
	 */
	int swing;
	int tetherLength;
	int arcSteps = 0;
	int arcDivisions = 0;
	/**
	 * The arcSteps value at launch. It chooses the flight frame and, once landed, the orbit's turn
	 * direction.
	 */
	int startSwing = 0;
	/**
	 * Zeroed only at launch and raised by 2 on the first flight update, so the launch frame is set
	 * once per flight.
	 */
	int releaseTimer = 0;
	int endAngle = 0;
	boolean hintShown;
	/**
	 * Slot of the orbited or grabbed sprite, and -1 during unattached flight.
	 */
	int targetIndex;
	/**
	 * The launch point that unattached flight extends from. Landing resets it to the sprite
	 * centre.
	 */
	int anchorX;
	int anchorY;
	/**
	 * Distance flown from the anchor, growing by charge/5 per update.
	 */
	int swingDist;
	/**
	 * Rope pool of 60 slots. ropeSource is the sprite slot a rope circles, ropeBase widens its hit
	 * radius, and ropeMode 1 is a short pause after contact.
	 */
	boolean[] ropeActive;
	int[] ropeX;
	int[] ropeY;
	int[] ropeSource;
	int[] ropeAngle;
	int[] ropeBase;
	int[] ropeRadius;
	int[] ropeSpeed;
	int[] ropeMode;
	int[] ropeAge;
	/**
	 * Three short white flashes left along the flight path.
	 */
	boolean[] burstActive;
	int[] burstLife;
	int[] burstX;
	int[] burstY;
	/**
	 * Ten particles, each bound to a sprite slot through particleSource.
	 */
	boolean[] particleActive;
	int[] particleScreenX;
	int[] particleScreenY;
	int[] particleMode;
	int[] particleTimer;
	int[] particleX;
	int[] particleY;
	int[] particleAngle;
	int[] particleSize;
	int[] particleMaxSize;
	int[] particleStep;
	int[] particleSource;
	/**
	 * World-to-screen offsets: screen position = world position + offset.
	 */
	int offsetY;
	int offsetX;
	/**
	 * Vertical shift added to level cell y. It is 210 before loadLevel and then moves with every
	 * row.
	 */
	int levelHeight;
	/**
	 * The sprite left on the last launch. respawnPlayer returns to it, and the off-screen cull
	 * spares it.
	 */
	int lastTarget;
	/**
	 * Smallest playerY/3 reached so far, i.e. the highest point, which score is measured against.
	 */
	int baseY;

	private void initParticles() {
		this.particleActive = new boolean[10];
		this.particleScreenX = new int[10];
		this.particleScreenY = new int[10];
		this.particleMode = new int[10];
		this.particleTimer = new int[10];
		this.particleX = new int[10];
		this.particleY = new int[10];
		this.particleAngle = new int[10];
		this.particleSize = new int[10];
		this.particleMaxSize = new int[10];
		this.particleStep = new int[10];
		this.particleSource = new int[10];
	}

	/**
	 * Takes the first free slot, and with all ten busy the particle is dropped. The step is pushed
	 * 5 further from zero, so -6 becomes -11 and 0 becomes 5.
	 */
	private void spawnParticle(int x, int y, int angle, int step, int source) {
		for (int slot = 0; slot < 10; ++slot) {
			if (!this.particleActive[slot]) {
				this.particleActive[slot] = true;
				this.particleX[slot] = x;
				this.particleY[slot] = y;
				this.particleAngle[slot] = angle;
				this.particleTimer[slot] = 0;
				this.particleMode[slot] = 0;
				this.particleSize[slot] = 5;
				// The particle's orbit grows out to the sprite's size plus 30.
				this.particleMaxSize[slot] = this.spriteSize[source] + 30;
				this.particleSource[slot] = source;
				if (step < 0) {
					step -= 5;
				} else {
					step += 5;
				}

				this.particleStep[slot] = step;
				this.particleScreenX[slot] = Display.orbitY(this.particleX[slot], this.particleAngle[slot], this.particleSize[slot]);
				this.particleScreenY[slot] = Display.orbitX(this.particleY[slot], this.particleAngle[slot], this.particleSize[slot]);
				return;
			}
		}

	}

	private void setParticleMode(int index, int mode) {
		this.particleTimer[index] = 0;
		this.particleMode[index] = mode;
	}

	private void updateParticles() {
		for (int index = 0; index < 10; ++index) {
			if (this.particleActive[index]) {
				++this.particleTimer[index];
				// Re-centred on its sprite every update, so it follows moving sprites.
				this.particleX[index] = this.spriteX[this.particleSource[index]];
				this.particleY[index] = this.spriteY[this.particleSource[index]];
				// Mode 0 grows the radius by 3 per tick from 5, and 5+3k never lands exactly on
				// 39, 43 or 48 (the maxima for sizes 9, 13 and 18). So the overshoot branch clamps
				// and restarts the timer, and more than 10 further ticks at the maximum switch to
				// mode 1. Example: for size 18 the radius goes 47, then 50, which clamps to 48.
				if (this.particleMode[index] == 0) {
					if (this.particleSize[index] < this.particleMaxSize[index]) {
						this.particleSize[index] += 3;
					} else if (this.particleSize[index] > this.particleMaxSize[index]) {
						this.particleSize[index] = this.particleMaxSize[index];
						this.particleTimer[index] = 0;
					} else if (this.particleTimer[index] > 10) {
						this.setParticleMode(index, 1);
					}
				} else {
					// Mode 1 spins the particle around its sprite. Past 40 ticks it collapses the
					// sprite into state 1 unless the cheat is on, and it also ends if its sprite
					// is gone.
					this.particleAngle[index] = Display.wrapAngle(this.particleAngle[index] + this.particleStep[index]);
					if (this.particleTimer[index] > 40 && !CheatScreen.invincible) {
						this.setSpriteState(this.particleSource[index], 1);
						this.particleActive[index] = false;
					}

					if (!this.spriteActive[this.particleSource[index]]) {
						this.particleActive[index] = false;
					}
				}

				this.particleScreenX[index] = Display.orbitY(this.particleX[index], this.particleAngle[index], this.particleSize[index]);
				this.particleScreenY[index] = Display.orbitX(this.particleY[index], this.particleAngle[index], this.particleSize[index]);
			}
		}

	}

	private void drawParticles() {
		for (int index = 0; index < 10; ++index) {
			if (this.particleActive[index]) {
				// particleTimer also advances here. In states that both update and draw particles
				// it gains 2 per frame, so the 10- and 40-tick limits arrive in about half as many
				// frames.
				++this.particleTimer[index];
				// Drawn at the source sprite's centre, using index 0 of the shared sheet.
				this.sprites.drawAnimation(Display.graphics, 0, this.particleX[index] + this.offsetX, this.particleY[index] + this.offsetY);
			}
		}

	}

	private void initBursts() {
		this.burstActive = new boolean[3];
		this.burstLife = new int[3];
		this.burstX = new int[3];
		this.burstY = new int[3];
	}

	/**
	 * The first free slot wins, and with all three busy no burst is made.
	 */
	private void spawnBurst(int x, int y) {
		for (int slot = 0; slot < 3; ++slot) {
			if (!this.burstActive[slot]) {
				this.burstActive[slot] = true;
				this.burstLife[slot] = 5;
				this.burstX[slot] = x;
				this.burstY[slot] = y;
				return;
			}
		}

	}

	private void updateBursts() {
		for (int i = 0; i < 3; ++i) {
			if (this.burstActive[i]) {
				// A burst lasts 5 updates and frees its slot when life reaches 0.
				--this.burstLife[i];
				if (this.burstLife[i] == 0) {
					this.burstActive[i] = false;
				}
			}
		}

	}

	private void drawBursts() {
		for (int i = 0; i < 3; ++i) {
			if (this.burstActive[i]) {
				Display.graphics.setColor(16777215);
				// An ellipse centred on the burst, 4×life wide and 2×life tall, that shrinks as
				// life falls. Life 5 gives a 20 by 10 oval at (x-10, y-5) before the camera
				// offset.
				Display.graphics.fillArc(this.burstX[i] + this.offsetX - this.burstLife[i] * 2, this.burstY[i] + this.offsetY - this.burstLife[i], this.burstLife[i] * 4, this.burstLife[i] * 2, 0, 360);
			}
		}

	}

	/**
	 * Only the upper bound is enforced, so negative amounts can take charge below zero.
	 */
	private void addCharge(int amount) {
		this.charge += amount;
		if (this.charge > 80) {
			this.charge = 80;
		}

	}

	private void initRopes() {
		this.ropeActive = new boolean[60];
		this.ropeX = new int[60];
		this.ropeY = new int[60];
		this.ropeSource = new int[60];
		this.ropeBase = new int[60];
		this.ropeAngle = new int[60];
		this.ropeRadius = new int[60];
		this.ropeSpeed = new int[60];
		this.ropeMode = new int[60];
		this.ropeAge = new int[60];
	}

	/**
	 * Returns the slot used, or -1 when all 60 are busy. A new rope starts in mode 0 at its orbit
	 * point around the source sprite.
	 */
	private int spawnRope(int src, int radius, int speed, int base, int angle) {
		for (int slot = 0; slot < 60; ++slot) {
			if (!this.ropeActive[slot]) {
				this.ropeActive[slot] = true;
				this.ropeSource[slot] = src;
				this.ropeRadius[slot] = radius;
				this.ropeBase[slot] = base;
				this.ropeSpeed[slot] = speed;
				this.ropeAngle[slot] = angle;
				this.ropeX[slot] = Display.orbitX(this.spriteX[src], this.ropeAngle[slot], this.ropeRadius[slot]);
				this.ropeY[slot] = Display.orbitY(this.spriteY[src], this.ropeAngle[slot], this.ropeRadius[slot]);
				this.setRopeMode(slot, 0);
				return slot;
			}
		}

		return -1;
	}

	private void spawnRopeRing(int kind, int source, int count, int speed) {
		// Ropes are spaced evenly from a random start, so count 3 gives start, start+120 and
		// start+240. addSprite calls this only with a non-zero count.
		int start = Display.random(360);
		int spacing = 360 / count;

		for (int n = 0; n < count; ++n) {
			// ropeBase 10 makes each rope's hit radius 18 in updateRopes.
			this.spawnRope(source, ropeRadiusForKind(kind), speed, 10, Display.wrapAngle(start + n * spacing));
		}

	}

	/**
	 * Ring radius per kind family, paired with spriteSizeForKind. Radii 73, 58 and 44 against
	 * sizes 18, 13 and 9 leave gaps of 55, 45 and 35.
	 */
	private static int ropeRadiusForKind(int kind) {
		switch (kind) {
		case 1:
		case 10:
		case 13:
			return 73;
		case 2:
		case 11:
		case 14:
			return 58;
		case 3:
		case 12:
		case 15:
			return 44;
		default:
			return -1;
		}
	}

	/** A removed sprite takes its ropes with it, so a later sprite in its slot does not inherit them. */
	private void removeRopes(int source) {
		for (int index = 0; index < 60; ++index) {
			if (this.ropeSource[index] == source) {
				this.ropeActive[index] = false;
			}
		}
	}

	private void setRopeMode(int index, int mode) {
		this.ropeAge[index] = 0;
		this.ropeMode[index] = mode;
	}

	private void updateRopes() {
		for (int index = 0; index < 60; ++index) {
			if (this.ropeActive[index]) {
				++this.ropeAge[index];
				switch (this.ropeMode[index]) {
				case 0:
					// Half the stored speed is applied per update. The position is recomputed from
					// the source sprite, so rings follow moving sprites.
					this.ropeAngle[index] = Display.turnAngle(this.ropeAngle[index], this.ropeSpeed[index] / 2);
					this.ropeX[index] = Display.orbitX(this.spriteX[this.ropeSource[index]], this.ropeAngle[index], this.ropeRadius[index]);
					this.ropeY[index] = Display.orbitY(this.spriteY[this.ropeSource[index]], this.ropeAngle[index], this.ropeRadius[index]);
					// Ropes only hurt in phase 1. A hit ends the run through phase 2, except with
					// the cheat on or in state 1009, and either way the rope enters mode 1.
					if (this.phase == 1 && Display.hitTest(this.ropeX[index], this.ropeY[index], this.playerX, this.playerY, 8 + this.ropeBase[index])) {
						if (!CheatScreen.invincible) {
							Display.playSound(651, false);
							if (this.state != 1009) {
								this.setPhase(2);
							}
						}

						this.setRopeMode(index, 1);
						this.actor.flash(2048, 10);
					}
					break;
				case 1:
					// In mode 1 the rope neither turns nor tests collision. On the sixth tick it
					// returns to mode 0.
					if (this.ropeAge[index] > 5) {
						this.setRopeMode(index, 0);
					}
					break;
				default:
					break;
				}
			}
		}

	}

	private void drawRopes() {
		for (int index = 0; index < 60; ++index) {
			if (this.ropeActive[index] && GameCanvas.isOnScreen(this.ropeX[index] + this.offsetX, this.ropeY[index] + this.offsetY, 30)) {
				this.sprites.drawAnimated(Display.graphics, 1, MainCanvas.frameCount, this.ropeX[index] + this.offsetX, this.ropeY[index] + this.offsetY);
			}
		}

	}

	private void resetCamera() {
		// Play starts with the world shifted 80 pixels down on screen.
		this.offsetX = 0;
		this.offsetY = 80;
	}

	/**
	 * The view scrolls vertically only when the player moves up (deltaY > 0), and progress tracks
	 * that climb.
	 */
	private void scrollCamera(int x, int y, int oldX, int oldY) {
		int deltaX = oldX - x;
		int deltaY = oldY - y;
		// Example: moving from y 300 to 290 gives deltaY 10, so offsetY and progress both rise by
		// 10. A downward move changes neither.
		if (deltaY > 0) {
			this.offsetY += deltaY;
			this.progress += deltaY;
		}

		// Between x 70 and 180 the view is pinned so that the player sits at Display.centerX.
		// Outside that band offsetX is fixed at -60 or 50.
		if (x >= 70 && x <= 180) {
			this.offsetX += deltaX;
			if (x + this.offsetX != Display.centerX) {
				this.offsetX = Display.centerX - x;
			}
		} else if (x > 180) {
			this.offsetX = -60;
		} else if (x < 70) {
			this.offsetX = 50;
		}

	}

	private void trackCamera() {
		// Eases the view 10 pixels per update until the target sprite sits at screen y 210,
		// clamping so it never overshoots. Example: a sprite at y 150 with offsetY 40 is at 190,
		// so offsetY becomes 50, and the next update reaches 60, which puts it at 210.
		if (this.spriteY[this.targetIndex] + this.offsetY < 210) {
			this.offsetY += 10;
			if (this.spriteY[this.targetIndex] + this.offsetY > 210) {
				this.offsetY = 210 - this.spriteY[this.targetIndex];
			}
		} else if (this.spriteY[this.targetIndex] + this.offsetY > 210) {
			this.offsetY -= 10;
			if (this.spriteY[this.targetIndex] + this.offsetY < 210) {
				this.offsetY = 210 - this.spriteY[this.targetIndex];
			}
		}

		// Horizontally the view eases by 10 toward 50 when the sprite is at x 70 or less, and
		// toward -60 at 180 or more, matching scrollCamera's limits. In between it stays.
		if (this.spriteX[this.targetIndex] <= 70) {
			if (this.offsetX < 50) {
				this.offsetX += 10;
				if (this.offsetX > 50) {
					this.offsetX = 50;
				}
			}
		} else if (this.spriteX[this.targetIndex] >= 180 && this.offsetX > -60) {
			this.offsetX -= 10;
			if (this.offsetX < -60) {
				this.offsetX = -60;
			}
		}

	}

	/**
	 * target is the slot the player starts on. The anchor is replaced at the first launch, when
	 * setPhase(1) copies the player position into it.
	 */
	private void initLevel(int x, int y, int target, int anchorX, int anchorY) {
		this.playerX = x;
		this.playerY = y;
		this.baseY = this.playerY - 87;
		this.tick = 0;
		this.phase = 0;
		this.aimAngle = 90;
		this.targetIndex = target;
		this.anchorX = anchorX;
		this.anchorY = anchorY;
		this.swingDist = 0;
		this.actor.setPose(128);
		this.actor.setFacing(16);
		this.actor.setVisible(false);
		this.actor.update();
		Actor.busy = true;
		Actor.busy = false;
		// -1 means no sprite is playing a pick or hit animation.
		this.pickedSprite = -1;
		this.hitSprite = -1;
		GameCanvas.elapsedTime = 0;
	}

	private void handlePhaseInput() {
		switch (this.phase) {
		case 0:
			// Only phase 0 reacts to input. Key code 53 (the MIDP number 5 key) or -20 launches
			// the player.
			if (Display.keyCode == -20 || Display.keyCode == 53) {
				this.consumeKey();
				this.setPhase(1);
				Display.playSound(653, false);
			}
		default:
		}
	}

	/**
	 * During setup (state 1000) the height is only recorded. Later, only upward moves count, and
	 * half of each rise is added to score.
	 */
	private void updateHeight(int height) {
		if (this.state == 1000) {
			this.baseY = height;
		} else {
			// Example: baseY 100 and height 94 add 3 to score and move baseY to 94. A rise of 1
			// adds nothing but still moves baseY.
			int rise = this.baseY - height;
			if (rise > 0) {
				this.score = GameCanvas.addScore(this.score, rise / 2);
				this.baseY = height;
			}
		}

	}

	private void computeArc() {
		this.endAngle = 0;
		// endAngle is aimAngle turned half a circle and folded back to at most 360, so aim 270
		// gives 90 and aim 90 gives 270.
		if (this.aimAngle + 180 > 360) {
			this.endAngle = 180 - (360 - this.aimAngle);
		} else {
			this.endAngle = this.aimAngle + 180;
		}

		this.arcDivisions = 32;
		// 360/32 is 11 in integer maths, so the divisor is 12. Aim 90 gives 270/12+1 = 23, and aim
		// 270 gives 8.
		this.arcSteps = Math.abs(this.endAngle / Math.abs(360 / this.arcDivisions + 1)) + 1;
	}

	private void updatePlayer() {
		++this.tick;
		switch (this.phase) {
		case 0: {
			this.prevX = this.playerX;
			this.prevY = this.playerY;
			int direction;
			// A startSwing between 8 and 23 makes the turn +80% of the spin's size whatever its
			// sign, and any other value makes it -80%. A spin of -10 turns by 8 inside the band
			// and by -8 outside.
			if (this.startSwing >= 8 && this.startSwing <= 23) {
				if (this.spinSpeed[this.targetIndex] < 0) {
					direction = -1;
				} else {
					direction = 1;
				}
			} else if (this.spinSpeed[this.targetIndex] > 0) {
				direction = -1;
			} else {
				direction = 1;
			}

			this.aimAngle = Display.turnAngle(this.aimAngle, this.spinSpeed[this.targetIndex] * direction * 80 / 100);
			this.playerX = Display.orbitX(this.spriteX[this.targetIndex], this.aimAngle, 8 + this.spriteSize[this.targetIndex]);
			this.playerY = Display.orbitY(this.spriteY[this.targetIndex], this.aimAngle, 8 + this.spriteSize[this.targetIndex]);
			this.trackCamera();
			// Runs on every orbiting update, keeping arcSteps current for setPhase(1) to capture
			// as startSwing.
			this.computeArc();
			if (this.spinSpeed[this.targetIndex] * direction < 0) {
				this.actor.setFacing(16);
			} else {
				this.actor.setFacing(1);
			}

			this.actor.moveTo(this.arcSteps, this.playerX, this.playerY);
			break;
		}
		case 1: {
			this.prevX = this.playerX;
			this.prevY = this.playerY;
			// Picks the flight frame 8 steps on or back from startSwing in a 32-frame cycle.
			// Example: startSwing 23 gives frame 31 when facing is 16, and 15 otherwise.
			if (this.releaseTimer <= 0) {
				if (16 != this.actor.facing) {
					this.actor.setFrame((this.startSwing + 32 - 8) % 32);
				} else {
					this.actor.setFrame((this.startSwing + 8) % 32);
				}

				this.releaseTimer += 2;
			}

			if (!this.attached) {
				// Each update moves charge/5 further out and drains half of that: 80 gives step 16
				// and leaves 72, then 72 gives 14 and leaves 65. Below 10 the half-step is 0, so
				// the -100 drain makes charge negative, and outside 1009 the next unattached
				// update sets phase 3.
				if (this.charge > 0) {
					int step = this.charge / 5;
					if (step / 2 != 0) {
						this.addCharge(-step / 2);
					} else {
						this.addCharge(-100);
					}

					this.spawnBurst(this.playerX, this.playerY);
					this.swingDist += step;
					// Unattached flight is a straight line out from the launch point along
					// aimAngle.
					this.playerX = Display.orbitX(this.anchorX, this.aimAngle, 8 + this.swingDist);
					this.playerY = Display.orbitY(this.anchorY, this.aimAngle, 8 + this.swingDist);
				} else if (this.state != 1009) {
					this.setPhase(3);
					Display.playSound(-1, false);
					this.actor.flash(4096, 10);
				}

				// look for a sprite close enough to grab
				for (int index = 0; index < 60; ++index) {
					// The sprite just left is excluded until its pick animation clears
					// pickedSprite. Only state-0 sprites qualify, and nothing is grabbed in the
					// first 2 ticks after launch.
					if (this.pickedSprite != index && this.spriteActive[index] && this.spriteState[index] == 0) {
						if (this.tick > 2) {
							int dx = this.playerX - this.spriteX[index];
							int dy = this.playerY - this.spriteY[index];
							int distSq;
							// A squared distance below 4529 means within 67 pixels. The first slot
							// in index order that qualifies is taken.
							if ((distSq = dx * dx + dy * dy) < 4529) {
								this.targetIndex = index;
								this.aimAngle = Display.angleBetween(this.spriteX[index], this.spriteY[index], this.playerX, this.playerY);
								int prevAngle = Display.angleBetween(this.spriteX[index], this.spriteY[index], this.prevX, this.prevY);
								// Twice the angle change across the last move. Angles 100 now and
								// 95 before give 10 degrees per update while attached.
								this.swing = (this.aimAngle - prevAngle) * 2;
								this.tetherLength = Display.sqrtInt(distSq);
								this.anchorX = this.spriteX[index];
								this.anchorY = this.spriteY[index];
								this.attached = true;
								break;
							}
						}
					}
				}
			} else {
				int shrink = 0;
				// Swings over 30 degrees per update reel in by charge/10, at least 2, and slower
				// ones by charge/5. Charge is not drained while attached, so this uses what was
				// left at the grab.
				if (Math.abs(this.swing) > 30) {
					shrink = this.charge / 10;
					if (shrink < 2) {
						shrink = 2;
					}
				} else {
					shrink = this.charge / 5;
				}

				this.tetherLength -= shrink;
				this.aimAngle = Display.wrapAngle(this.aimAngle + this.swing);
				this.playerX = Display.orbitX(this.spriteX[this.targetIndex], this.aimAngle, this.tetherLength);
				this.playerY = Display.orbitY(this.spriteY[this.targetIndex], this.aimAngle, this.tetherLength);
				int dx = this.playerX - this.spriteX[this.targetIndex];
				int dy = this.playerY - this.spriteY[this.targetIndex];
				int distSq = dx * dx + dy * dy;
				int landSq = (8 + this.spriteSize[this.targetIndex]) * (8 + this.spriteSize[this.targetIndex]);
				// Landing snaps the player onto the sprite's resting orbit, returns to phase 0 and
				// arms hit counting on that sprite at the landing angle.
				if (distSq <= landSq) {
					this.lastSpin = this.spinSpeed[this.targetIndex];
					this.aimAngle = Display.angleBetween(this.spriteX[this.targetIndex], this.spriteY[this.targetIndex], this.playerX, this.playerY);
					this.playerX = Display.orbitX(this.spriteX[this.targetIndex], this.aimAngle, 8 + this.spriteSize[this.targetIndex]);
					this.playerY = Display.orbitY(this.spriteY[this.targetIndex], this.aimAngle, 8 + this.spriteSize[this.targetIndex]);
					this.anchorX = this.spriteX[this.targetIndex];
					this.anchorY = this.spriteY[this.targetIndex];
					this.setPhase(0);
					this.spriteTargetAngle[this.targetIndex] = this.aimAngle;
					this.spriteAngle[this.targetIndex] = this.aimAngle;
					this.spriteFired[this.targetIndex] = true;
					this.hitSprite = this.targetIndex;
					this.hitTimer = 3;
					this.computeArc();
					this.hitFrame = angleToFrame(this.arcSteps);
					// offsetY grows as the view climbs. If levelHeight is -990, a landing with
					// offsetY above 890 moves to state 1005.
					if (-this.levelHeight - 100 < this.offsetY) {
						this.setState(1005);
					}
				}

				// For size 18, landSq is 676, so the tether lets go only past a squared distance
				// of 4676. Unattached flight then resumes on the next update.
				if (distSq > landSq + 4000) {
					this.attached = false;
				}
			}

			this.scrollCamera(this.playerX, this.playerY, this.prevX, this.prevY);
			// Leaving x -42 to 292, or dropping more than 10 pixels below the screen, ends the
			// flight with phase 3, except in state 1009.
			if ((this.playerX < -42 || this.playerX > 292 || this.playerY + this.offsetY > Display.screenHeight + 10) && this.state != 1009) {
				this.setPhase(3);
				this.actor.flash(4096, 10);
			}

			if (!this.hintShown && this.charge < 45) {
				this.hintShown = true;
			}
			break;
		}
		case 2:
		case 3:
			// Phases 2 and 3 wait more than 5 ticks, then switch to state 1008.
			if (this.tick > 5) {
				this.actor.setPosition(this.playerX, this.playerY);
				int screenX = this.actor.posX + this.offsetX;
				int screenY = this.actor.posY + this.offsetY - 5;
				if (screenX > Display.screenWidth || screenX < 0 || screenY > Display.screenHeight || screenY < 0) {
					this.setState(1008);
				} else {
					this.setState(1008);
				}
			}
		}

		this.actor.setPosition(this.playerX, this.playerY);
		// Height is playerY/3 and score gains half of each rise, so score grows by about one sixth
		// of the upward pixels.
		this.updateHeight(this.playerY / 3);
	}

	/**
	 * Maps a step in a 30-step cycle to one of 8 frames, rounding up. Step 8 gives 2 (7*8/30 is 1
	 * remainder 26), step 16 gives 4, and step 30 rounds to 8, which wraps to 0.
	 */
	private static int angleToFrame(int step) {
		int wrapped = (step - 1 + 30) % 30;
		int frame = wrapped * 8 / 30;
		if (wrapped * 8 % 30 != 0) {
			++frame;
		}

		if (frame >= 8) {
			frame = 0;
		}

		return frame;
	}

	private void setPhase(int newPhase) {
		this.phase = newPhase;
		this.tick = 0;
		switch (this.phase) {
		case 1:
			// The sprite being left stops counting hits and plays its pick animation for 10 draws,
			// starting from pickFrame.
			this.spriteFired[this.targetIndex] = false;
			this.pickedSprite = this.targetIndex;
			this.pickTimer = 10;
			this.pickFrame = angleToFrame(this.actor.frame);
			this.hitSprite = -1;
			this.lastDrawX = this.actor.posX;
			this.lastDrawY = this.actor.posY;
			// Flight starts from the current position with full charge. targetIndex becomes -1, so
			// no sprite counts as the player's until a grab.
			this.charge = 80;
			this.aimAngle = Display.wrapAngle(this.aimAngle);
			this.anchorX = this.playerX;
			this.anchorY = this.playerY;
			this.swingDist = 0;
			this.lastTarget = this.targetIndex;
			this.targetIndex = -1;
			this.attached = false;
			this.hintShown = false;
			// Keeps the arc step the orbit had at launch, for the flight frame and the turn
			// direction after landing.
			this.startSwing = this.arcSteps;
			this.releaseTimer = 0;
			switch (this.aimAngle / 90) {
			case 0:
				this.actor.setFacing(16);
				break;
			case 1:
				this.actor.setFacing(1);
				break;
			case 2:
				this.actor.setFacing(16);
				break;
			case 3:
				this.actor.setFacing(1);
			}

			if (this.actor.getDirection() == 1) {
				this.actor.setFacing(16);
			} else {
				this.actor.setFacing(1);
			}
			break;
		case 2:
			Display.playSound(651, false);
		}

	}

	private void drawAimMarker() {
		if (this.phase == 1) {
			// Frame 23 is drawn 30 pixels below the actor, only while flying.
			this.sprites.drawFrame(Display.graphics, 23, this.actor.posX + this.offsetX, this.actor.posY + this.offsetY + 30);
		}

	}

	private void drawPlayer() {
		if (this.state == 1008) {
			// The shared actor sheet switches to the difficulty palette for this frame only, then
			// resets to 0 so later draws are unaffected.
			this.actor.sprite.setPalette(GameState.difficulty % 2);
			this.actor.sprite.drawFrame(Display.graphics, this.actor.baseFrame + this.actor.frame, this.actor.posX + this.offsetX, this.actor.posY + this.offsetY, Graphics.TOP | Graphics.LEFT);
			this.actor.sprite.setPalette(0);
			this.actor.paintOverlay(Display.graphics, -this.offsetX, -this.offsetY);
		} else {
			int frame;
			if (this.phase == 1) {
				this.actor.sprite.setPalette(GameState.difficulty % 2);
				// In flight the actor is drawn at the position saved on the previous draw, one
				// frame behind. Its frame alternates between two neighbours by frameCount parity.
				this.actor.sprite.drawFrame(Display.graphics, this.actor.baseFrame + (this.actor.frame + (MainCanvas.frameCount & 1)) % 32, this.lastDrawX + this.offsetX, this.lastDrawY + this.offsetY, Graphics.TOP | Graphics.LEFT);
				this.actor.sprite.setPalette(0);
				this.drawBursts();
				if (this.hitSprite == -1) {
					// The trail frame rises with swingDist/20 up to 4, then falls. 60 gives 3, 120
					// gives 9-6 = 3, and 200 gives -1, which clamps to 0; the result is drawn as
					// frames 18 to 22.
					if ((frame = this.swingDist / 20) >= 5 && (frame = 10 - frame - 1) < 0) {
						frame = 0;
					}

					this.sprites.drawFrame(Display.graphics, 18 + frame, this.actor.posX + this.offsetX, this.actor.posY + this.offsetY);
				}

				this.lastDrawX = this.actor.posX;
				this.lastDrawY = this.actor.posY;
			} else {
				this.actor.paint(Display.graphics, -this.offsetX, -this.offsetY);
			}

			if (3 == this.phase || this.state == 1008) {
				// Animation 7 plays under the actor from tick in phase 3 or state 1008.
				this.sprites.drawAnimated(Display.graphics, 7, this.tick, this.actor.posX + this.offsetX, this.actor.posY + this.offsetY + 30);
			}

		}
	}

	private void initSprites() {
		this.spriteActive = new boolean[60];
		this.spriteX = new int[60];
		this.spriteY = new int[60];
		this.spriteAngle = new int[60];
		this.spriteSize = new int[60];
		this.spinSpeed = new int[60];
		this.spriteHits = new int[60];
		this.spriteTargetAngle = new int[60];
		this.spriteFired = new boolean[60];
		this.spriteTimer = new int[60];
		this.spriteState = new int[60];
		this.spriteDir = new int[60];
		this.spriteStep = new int[60];
		this.spriteRange = new int[60];
		this.spriteAxis = new int[60];
		this.spriteHome = new int[60];
		this.spriteFrame = new int[60];
	}

	/**
	 * Entering state 1 restarts animation 0 on the shared sheet, which the other sprite and
	 * particle draws also use.
	 */
	private void setSpriteState(int index, int newState) {
		this.spriteState[index] = newState;
		this.spriteTimer[index] = 0;
		if (newState == 1) {
			this.sprites.setAnimation(0, true);
		}

	}

	/**
	 * Kinds 1, 2 and 3 share sizes 18, 13 and 9 with moving kinds 10 to 12 and 13 to 15. Any other
	 * kind gives -1.
	 */
	private static int spriteSizeForKind(int kind) {
		int size;
		switch (kind) {
		case 1:
		case 10:
		case 13:
			size = 18;
			break;
		case 2:
		case 11:
		case 14:
			size = 13;
			break;
		case 3:
		case 12:
		case 15:
			size = 9;
			break;
		default:
			size = -1;
		}

		return size;
	}

	private int addSprite(int kind, int x, int y, int spin, int hits, int ropeCount, int ropeSpeed) {
		int size = spriteSizeForKind(kind);

		for (int slot = 0; slot < 60; ++slot) {
			if (!this.spriteActive[slot]) {
				this.spriteActive[slot] = true;
				this.spriteState[slot] = 0;
				this.spriteX[slot] = x;
				this.spriteY[slot] = y;
				this.spriteSize[slot] = size;
				this.spinSpeed[slot] = spin;
				// Spin values 360 and 359 give states 2 and 3, which updateSprites never rotates
				// or moves.
				if (spin == 360) {
					this.spriteState[slot] = 2;
				}

				if (spin == 359) {
					this.spriteState[slot] = 3;
				}

				this.spriteHits[slot] = hits;
				this.spriteAngle[slot] = 90;
				this.spriteStep[slot] = 0;
				this.spriteTargetAngle[slot] = -1;
				this.spriteFired[slot] = false;
				// The starting art frame, used until the player orbits this sprite.
				this.spriteFrame[slot] = Display.random(0, 7);
				// Rings are added only after a slot is claimed, so a full pool returns -1 with no
				// ropes.
				if (ropeCount != 0) {
					this.spawnRopeRing(kind, slot, ropeCount, ropeSpeed);
				}

				return slot;
			}
		}

		return -1;
	}

	private int addMovingSprite(int kind, int x, int y, int spin, int hits, int range, int step) {
		int size = spriteSizeForKind(kind);

		int ropeChance;
		for (int slot = 0; slot < 60; ++slot) {
			if (!this.spriteActive[slot]) {
				this.spriteActive[slot] = true;
				this.spriteState[slot] = 0;
				this.spriteX[slot] = x;
				this.spriteY[slot] = y;
				this.spriteSize[slot] = size;
				this.spinSpeed[slot] = spin;
				this.spriteHits[slot] = hits;
				this.spriteAngle[slot] = 90;
				this.spriteTargetAngle[slot] = -1;
				this.spriteFired[slot] = false;
				// A negative step starts the sprite moving toward smaller coordinates, and only
				// the step's size is stored.
				if (step < 0) {
					this.spriteDir[slot] = 0;
				} else {
					this.spriteDir[slot] = 1;
				}

				this.spriteStep[slot] = Math.abs(step);
				this.spriteRange[slot] = range;
				// Kinds up to 12 slide on x and the rest on y, each around its starting
				// coordinate.
				if (kind <= 12) {
					this.spriteAxis[slot] = 0;
					this.spriteHome[slot] = this.spriteX[slot];
				} else {
					this.spriteAxis[slot] = 1;
					this.spriteHome[slot] = this.spriteY[slot];
				}

				ropeChance = 0;
				int roll;
				// Rolls under 15 add a ring of random(2)+1 ropes with a speed that is a multiple
				// of 3. Both non-zero ropeChance values act the same.
				if ((roll = Display.random(100)) < 10) {
					ropeChance = 1;
				} else if (roll < 15) {
					ropeChance = 2;
				}

				if (ropeChance != 0) {
					this.spawnRopeRing(kind, slot, Display.random(2) + 1, (Display.random(4) + 2) * 3);
				}

				return slot;
			}
		}

		return -1;
	}

	private void updateSprites() {
		this.sprites.advance(0);

		for (int index = 0; index < 60; ++index) {
			if (this.spriteActive[index]) {
				++this.spriteTimer[index];
				switch (this.spriteState[index]) {
				case 0:
					this.updateSpriteAngle(index);
					// A sprite whose top is more than 7% of the screen height below the bottom
					// edge is culled with its ropes, unless it is lastTarget. With screenHeight
					// 320 its top must pass y 342.
					if (this.spriteY[index] + this.offsetY - this.spriteSize[index] > Display.screenHeight + Display.screenHeight * 7 / 100 && index != this.lastTarget) {
						this.spriteActive[index] = false;
						this.removeRopes(index);
					}

					// Moving sprites bounce between home - range and home + range, clamped at each
					// end. Home 100, range 30 and step 4 reach 130 and turn back.
					if (this.spriteStep[index] != 0) {
						if (this.spriteAxis[index] == 0) {
							if (this.spriteDir[index] == 0) {
								this.spriteX[index] -= this.spriteStep[index];
								if (this.spriteX[index] < this.spriteHome[index] - this.spriteRange[index]) {
									this.spriteX[index] = this.spriteHome[index] - this.spriteRange[index];
									this.spriteDir[index] = 1;
								}
							} else {
								this.spriteX[index] += this.spriteStep[index];
								if (this.spriteX[index] > this.spriteHome[index] + this.spriteRange[index]) {
									this.spriteX[index] = this.spriteHome[index] + this.spriteRange[index];
									this.spriteDir[index] = 0;
								}
							}
						} else if (this.spriteDir[index] == 0) {
							this.spriteY[index] -= this.spriteStep[index];
							if (this.spriteY[index] < this.spriteHome[index] - this.spriteRange[index]) {
								this.spriteY[index] = this.spriteHome[index] - this.spriteRange[index];
								this.spriteDir[index] = 1;
							}
						} else {
							this.spriteY[index] += this.spriteStep[index];
							if (this.spriteY[index] > this.spriteHome[index] + this.spriteRange[index]) {
								this.spriteY[index] = this.spriteHome[index] + this.spriteRange[index];
								this.spriteDir[index] = 0;
							}
						}
					}
					break;
				case 1:
					// After 14 ticks a collapsing sprite sends a player still orbiting it into
					// phase 2. After 60 ticks it disappears with its ropes, unless the player is
					// in phase 2.
					if (this.spriteTimer[index] > 14) {
						if (index == this.targetIndex && 2 != this.phase && this.state != 1009) {
							this.setPhase(2);
							this.actor.flash(2048, 10);
						}

						if (this.spriteTimer[index] > 60 && 2 != this.phase) {
							this.spriteActive[index] = false;
							this.removeRopes(index);
						}
					}
				}
			}
		}

	}

	private void updateSpriteAngle(int index) {
		int previous = this.spriteAngle[index];
		this.spriteAngle[index] = Display.turnAngle(this.spriteAngle[index], this.spinSpeed[index]);
		if (this.spriteFired[index]) {
			// counts each pass of the rotation over the target angle, allowing for wrap-around
			if (this.spinSpeed[index] > 0) {
				// If the turn wrapped, say from 350 by 20 to 10, previous becomes 10 - 20 = -10,
				// so a target of 5 still falls in (-10, 10].
				if (previous > this.spriteAngle[index]) {
					previous = this.spriteAngle[index] - this.spinSpeed[index];
				}

				if (this.spriteTargetAngle[index] > previous && this.spriteTargetAngle[index] <= this.spriteAngle[index]) {
					--this.spriteHits[index];
					// Only the pass that brings spriteHits to exactly 0 spawns the particle. Later
					// passes drive it negative without another one.
					if (this.spriteHits[index] == 0) {
						this.spawnParticle(this.spriteX[index], this.spriteY[index], this.spriteTargetAngle[index], -this.spinSpeed[index], index);
						return;
					}
				}
			} else {
				// Negative spin mirrors this with the interval [lower, previous).
				int lower = this.spriteAngle[index];
				if (previous < this.spriteAngle[index]) {
					lower = previous + this.spinSpeed[index];
				}

				if (this.spriteTargetAngle[index] < previous && this.spriteTargetAngle[index] >= lower) {
					--this.spriteHits[index];
					if (this.spriteHits[index] == 0) {
						this.spawnParticle(this.spriteX[index], this.spriteY[index], this.spriteTargetAngle[index], -this.spinSpeed[index], index);
					}
				}
			}
		}

	}

	private void drawSpriteLayer() {
		for (int index = 0; index < 60; ++index) {
			// The margin 73 matches the largest rope radius. States 2 and 3 draw animations 11 and
			// 12.
			if (this.spriteActive[index] && GameCanvas.isOnScreen(this.spriteX[index] + this.offsetX, this.spriteY[index] + this.offsetY, 73)) {
				switch (this.spriteState[index]) {
				case 2:
					this.sprites.drawAnimated(Display.graphics, 11, MainCanvas.frameCount, this.spriteX[index] + this.offsetX, this.spriteY[index] + this.offsetY);
					break;
				case 3:
					this.sprites.drawAnimated(Display.graphics, 12, MainCanvas.frameCount, this.spriteX[index] + this.offsetX, this.spriteY[index] + this.offsetY);
				}
			}
		}

	}

	private void drawSpriteBase() {
		for (int index = 0; index < 60; ++index) {
			if (this.spriteActive[index] && GameCanvas.isOnScreen(this.spriteX[index] + this.offsetX, this.spriteY[index] + this.offsetY, 73)) {
				switch (this.spriteState[index]) {
				case 0:
				case 1:
					int frame = 0;
					// All three real sizes (9, 13, 18) are under 25, so the chain gives them frame
					// 2, and the switch below then sets 2, 1 and 0. The chain decides only other
					// sizes.
					if (this.spriteSize[index] < 25) {
						frame = 2;
					} else if (this.spriteSize[index] < 35) {
						frame = 1;
					} else {
						frame = 0;
					}

					switch (this.spriteSize[index]) {
						case 9: frame = 2; break;
						case 13: frame = 1; break;
						case 18: frame = 0; break;
						default: break;
					}

					this.sprites.drawFrame(Display.graphics, frame, this.spriteX[index] + this.offsetX, this.spriteY[index] + this.offsetY);
				}
			}
		}

	}

	private void drawSprites() {
		for (int index = 0; index < 60; ++index) {
			int frame;
			// The slot index picks the art variant. index % 4 selects a column 41 frames apart and
			// one of two layers, and difficulty moves to the other layer pair.
			int variant = index % 4;
			int column = variant / 2;
			int layer = variant % 2;
			int frameBase = 41 * column;
			// Example: slot 6 has variant 2, giving column 1 (frameBase 41), layer 0 and palette 2
			// when difficulty is odd.
			this.sprites.setPalette(layer + (GameState.difficulty % 2 == 0 ? 0 : 2));
			if (this.spriteActive[index] && GameCanvas.isOnScreen(this.spriteX[index] + this.offsetX, this.spriteY[index] + this.offsetY, 73)) {
				switch (this.spriteState[index]) {
				case 0:
					if (this.state == 1008) {
						this.sprites.drawAnimated(Display.graphics, frameBase + 46 + index % 2, MainCanvas.frameCount, this.spriteX[index] + this.offsetX, this.spriteY[index] + this.offsetY);
					} else if (this.state == 1009) {
						this.sprites.drawAnimated(Display.graphics, frameBase + 48 + index % 2, MainCanvas.frameCount, this.spriteX[index] + this.offsetX, this.spriteY[index] + this.offsetY);
					} else if (this.phase == 1 && index == this.pickedSprite && this.pickTimer > 0) {
						this.sprites.drawAnimated(Display.graphics, frameBase + 29 + this.pickFrame, 10 - this.pickTimer, this.spriteX[index] + this.offsetX, this.spriteY[index] + this.offsetY);
						--this.pickTimer;
						if (this.pickTimer <= 0) {
							this.pickedSprite = -1;
						}
					} else if (index == this.hitSprite && this.hitTimer > 0) {
						// hitTimer drops before drawing, so the hit animation shows frames 1, 2
						// and 3.
						--this.hitTimer;
						if (this.hitTimer <= 0) {
							this.hitSprite = -1;
						}

						this.sprites.drawAnimated(Display.graphics, frameBase + 37 + this.hitFrame, 3 - this.hitTimer, this.spriteX[index] + this.offsetX, this.spriteY[index] + this.offsetY);
					} else {
						frame = this.spriteFrame[index];
						// The orbited sprite's art frame follows the actor's frame and is stored,
						// so the sprite keeps that look after the player leaves.
						if (index == this.targetIndex) {
							frame = angleToFrame(this.actor.frame);
							this.spriteFrame[index] = frame;
						}

						if (index == this.targetIndex && this.phase != 1) {
							this.sprites.drawAnimated(Display.graphics, frameBase + 21 + frame, MainCanvas.frameCount, this.spriteX[index] + this.offsetX, this.spriteY[index] + this.offsetY);
							this.drawLabel(this.spriteX[index] + this.offsetX, this.spriteY[index] + this.offsetY - 35);
							this.drawIndicators();
						} else {
							this.sprites.drawAnimated(Display.graphics, frameBase + 13 + frame, MainCanvas.frameCount, this.spriteX[index] + this.offsetX, this.spriteY[index] + this.offsetY);
						}
					}
					break;
				case 1:
					this.sprites.drawAnimated(Display.graphics, frameBase + 45, this.spriteTimer[index], this.spriteX[index] + this.offsetX, this.spriteY[index] + this.offsetY);
					this.sprites.drawAnimated(Display.graphics, 0, MainCanvas.frameCount, this.spriteX[index] + this.offsetX, this.spriteY[index] + this.offsetY);
				}
			}
		}

		// Resets the palette so later users of the shared sheet draw with palette 0.
		this.sprites.setPalette(0);
	}

	/**
	 * Slot showing the landing animation, or -1 for none. hitFrame and hitTimer drive it.
	 */
	public int hitSprite = -1;
	public int hitFrame;
	public int hitTimer;
	public int pickTimer;
	/**
	 * Slot showing the launch animation and barred from being grabbed, or -1 for none.
	 */
	public int pickedSprite = -1;
	public int pickFrame;
	/**
	 * Actor position from the previous flight draw, which makes drawPlayer lag one frame.
	 */
	public int lastDrawX;
	public int lastDrawY;
	int lastSpin;
	LevelData levelData;	//游戏数据

}
