/*
 * Runs a catching-and-stacking level. Troops walk along a lane at y 235, a key press launches the
 * nearest walking troop upward, and a troop that falls inside the top soldier's catch box becomes
 * a new soldier placed above it. A miss, a grounded troop, a caught flyer or the gauge marker
 * leaving the gauge starts a collapse, which ends on the result state. update() first runs loading
 * steps in state 1007 and then, in 1001, advances waves, gauges, the scroll, troops and effects
 * each tick, and render() draws them. Troop data lives in parallel arrays over 12 slots and
 * soldier data in parallel arrays over 15 slots. setState(1000) needs the actors and sheets that
 * loading steps 0 to 3 create.
 */
import javax.microedition.lcdui.Graphics;

final class TowerDefenseScreen extends GameCanvas {
	/**
	 * Screen offset added to world y when drawing; every place that lowers it clamps it back to 0
	 * or above.
	 */
	int viewY;               //游戏视图Y
	/**
	 * 0 while stacking and 2 once startCollapse has run; updatePhase and drawUnits branch on it.
	 */
	int phase;               //当前游戏的阶段
	/**
	 * Per soldier slot; updatePhase clears a slot once its soldier is more than 70 px below the
	 * screen bottom.
	 */
	boolean[] active;
	/**
	 * Created in loading step 3, each linked to troops[0] so all share its sprite.
	 */
	Actor[] soldiers;
	/**
	 * World position of each soldier; laneX[selected] and laneY[selected] anchor catching, aiming
	 * and scrolling.
	 */
	int[] laneX;
	int[] laneY;
	int[] spawnDelays;
	int[] lastKinds;
	int[] sides;
	int[] types;
	/**
	 * Per-soldier sideways drift, set from Display.random(7) + 1 at collapse and added to laneX
	 * every collapse tick.
	 */
	int[] drifts;
	/**
	 * Set by aimTroop to minus twice the miss distance and passed to moveGauges as the marker
	 * shift.
	 */
	int aimOffset;
	/**
	 * addUnit always sets this to the slot it has just filled, so it is the top of the stack.
	 */
	int selected;            //当前选中的士兵指数
	/**
	 * Next free soldier slot; addUnit writes there and then increments it.
	 */
	int soldierCount;
	/**
	 * Counts ticks in phase 2 and sets the collapse timeline; startCollapse and spawnStartUnit
	 * reset it.
	 */
	int collapseTick;
	int collapseStep;
	Sprite2 towerSheet;
	Sprite2 flyerSheet;
	/**
	 * Troop slots; only troops[0] loads a sprite, and every draw goes through troops[0].sprite.
	 */
	Actor[] troops;
	boolean[] alive;
	boolean[] flipped;
	boolean[] dying;
	/**
	 * Troop x in hundredths of a pixel; xs is this divided by 100.
	 */
	int[] scaledX;
	int[] ys;
	int[] startYs;
	int[] xs;
	int[] angles;
	int[] bobYs;
	int[] steps;
	/**
	 * 0 walking, 1 launched, 2 falling after a miss or collapse.
	 */
	int[] states;
	/**
	 * 0 for a normal troop, 1 for a flyer, which must not be caught.
	 */
	int[] modes;
	int[] ticks;
	/**
	 * Static and set by the constructor to 2 or 3; only with 3 can variants % variantCount equal
	 * 2.
	 */
	public static int variantCount = 2;
	int[] variants;
	int[] counts;
	//部队沿水平面移动
	int[] moveSpeeds;
	//部队运动方向
	int[] directions;
	/**
	 * Track 0 eases the drawn gauge half width and track 1 eases the drawn marker position.
	 */
	MotionTable gauges;
	/**
	 * Cleared at the start of drawTroops and set when a flyer is drawn; render calls drawUnits
	 * before drawTroops, so drawUnits reads the value left by the previous frame.
	 */
	public static boolean flyerDrawn;
	int centerX;
	int gaugeY;        //表的Y坐标
	int gaugeHalfWidth;        //仪表宽度
	int aimPos;       //瞄准位置
	/**
	 * Grows each frame the drawn marker has not reached aimPos, so the marker sprite alternates
	 * only while it moves.
	 */
	int flipCount;
	/**
	 * Ticks in state 1001 since the level started; waves start after 24.
	 */
	int frameCount;
	int currentWave;
	/**
	 * Rows of waveTable chosen by loadLevel, played in order; currentWave is the row now running.
	 */
	int[] waveList;
	int waveLength;
	int waveIndex;
	int waveTick;
	/**
	 * Five effect slots; addEffect takes the first free one.
	 */
	boolean[] effectActive;
	int[] effectX;
	int[] effectY;
	int[] effectFrame;
	/**
	 * Allocated by startCollapse; floating being null means no collapse since the level started,
	 * which updateFloats and updateEndTimer test.
	 */
	boolean[] reached = null;
	boolean[] floating = null;
	int[] floatX = null;
	int[] floatY = null;
	int[] floatVel = null;
	int maxFloats = 5;
	int reachedCount = 0;
	int floatCount = 0;

	/**
	 * Starts in the loading state with loadStep -2, so update spends two idle ticks before loading
	 * step 0 runs.
	 */
	public TowerDefenseScreen(boolean fromMenu) {
		this.fromMenu = fromMenu;
		setState(1007);
		// While true, spawnTroop can't make a flyer, and its normal branch clears it, so the first
		// troop is always normal.
		flyerReady = true;
		// Only 2 sprite variants when difficulty is below 2, otherwise 3.
		variantCount = GameState.difficulty < 2 ? 2 : 3;
		loadStep = -2;
	}

	/**
	 * Resets frameTick and runs the entry actions of the new state; states with no case are only
	 * stored.
	 */
	final void setState(int newState) {
		state = newState;
		frameTick = 0;
		switch (state) {
		// Order matters here: initMap before drawMap, loadLevel before spawnTroop because
		// spawnTroop reads waveTable[currentWave], and allocTroops before spawnTroop; initArrays
		// needs soldiers from loading step 3.
		case 1000:
			coins = 0;
			frameCount = 0;
			phase = 0;
			resetTargets(48, 16);
			initMap();
			mapY = 244;
			loadLevel(requestedLevel);
			drawMap(1);
			initGauges(80);
			initArrays();
			initEffects();
			backdrop.reset();
			spawnStartUnit();
			resetView();
			allocTroops();
			// All slots are free after allocTroops, so this fills slot 0 from the left, moving
			// right; scaledX is then set to 3000 so this first troop starts on screen at x 30.
			spawnTroop(true, 400);
			scaledX[0] = 3000;
			xs[0] = scaledX[0] / 100;
			troops[0].setPosition(xs[0], bobYs[0]);
			// Clearing the float buffers stops updateEndTimer and updateFloats until the next
			// collapse.
			floating = null;
			floatX = null;
			floatY = null;
			stateTimer = 0;
			return;
		case 1001:
			Display.playMusic(GameState.music);
			return;
		case 1002:
			showResult(troops[0], score, coins);
			return;
		// Reached when the last wave ends: the level is capped at 99, the next waves load, and
		// state is set straight to 1001 so the music entry action doesn't run again.
		case 1005:
			level++;
			if (99 < level)
				level = 99;
			loadLevel(level);
			announceLevel();
			state = 1001;
			for (int i = 0; i < 12; i++)
				if (alive[i])
					if (modes[i] == 1)
						troops[i].flash(16, 20);
					else
						troops[i].flash(16, 40);

			// Narrows the gauge by 5 each level with the marker left in place, so a marker near an
			// end can fall outside and trigger a collapse.
			moveGauges(-5, 0);
			return;
		case 1008:
			Display.playSound(659, false);
			return;
		case 1009:
			stateTimer = 0;
			Display.playSound(661, false);
			return;
		}
	}

	final void startLevel() {
		score = 0;
		flyerDrawn = false;
		// Mode 1 always starts at level 1; other modes use GameState.startLevel.
		if (1 == GameState.mode)
			requestedLevel = 1;
		else
			requestedLevel = GameState.startLevel;
		setState(1000);
		Display.setSoftKeys(1, 4);
	}

	final void retryLevel() {
		requestedLevel = level;
		setState(1000);
		resetHud();
	}

	/**
	 * Caps at 20; loadLevel itself maps levels above 20 to random late table levels.
	 */
	final void setLevel(int levelNum) {
		if (levelNum > 20)
			levelNum = 20;
		requestedLevel = levelNum;
		setState(1000);
	}

	final void onLeave(int step) {
		flyerSheet = null;
	}

	private void initEffects() {
		effectActive = new boolean[5];
		effectX = new int[5];
		effectY = new int[5];
		effectFrame = new int[5];
	}

	/**
	 * When all five slots are busy the effect is dropped.
	 */
	private void addEffect(int x, int y) {
		int i = 0;
		do {
			if (i >= 5)
				return;
			if (!effectActive[i]) {
				effectActive[i] = true;
				effectFrame[i] = 0;
				effectX[i] = x;
				effectY[i] = y;
				return;
			}
			i++;
		} while (true);
	}

	/**
	 * An effect stays active until its frame counter reaches 5; drawEffects shows it with sheet
	 * frame effectFrame + 7.
	 */
	private void updateEffects() {
		for (int i = 0; i < 5; i++)
			if (effectActive[i]) {
				effectFrame[i]++;
				if (effectFrame[i] == 5)
					effectActive[i] = false;
			}

	}

	private void drawEffects() {
		for (int i = 0; i < 5; i++)
			if (effectActive[i])
				towerSheet.drawFrame(Display.graphics, effectFrame[i] + 8 - 1, effectX[i], effectY[i] + viewY);

	}
	
	/**
	 * Centers the gauge on the screen at y 284, with the marker starting at the center.
	 */
	private void initGauges(int halfWidth) {
		centerX = Display.centerX;
		gaugeY = 284;
		gaugeHalfWidth = halfWidth;
		aimPos = centerX;
		gauges = new MotionTable(2);
		gauges.start(0, gaugeHalfWidth, gaugeHalfWidth, 80, 80, 30);
		gauges.start(1, aimPos, aimPos, 30, 80, 90);
	}

	/**
	 * Width is clamped to 5..100, and a marker pushed past either end starts a collapse and is
	 * held at that end; for centerX 120, width 80, aimPos 120 and aimDelta -90, aimPos 30 is below
	 * 40, so the collapse starts and aimPos becomes 40.
	 */
	private void moveGauges(int widthDelta, int aimDelta) {
		gaugeHalfWidth += widthDelta;
		if (gaugeHalfWidth > 100)
			gaugeHalfWidth = 100;
		if (gaugeHalfWidth < 5)
			gaugeHalfWidth = 5;
		aimPos += aimDelta;
		if (aimPos < centerX - gaugeHalfWidth) {
			startCollapse();
			aimPos = centerX - gaugeHalfWidth;
			soldiers[selected].addFlags(8192);
		}
		if (aimPos > centerX + gaugeHalfWidth) {
			startCollapse();
			aimPos = centerX + gaugeHalfWidth;
			soldiers[selected].addFlags(8192);
		}
		// Both tracks restart from their current drawn positions, so width and marker changes ease
		// in rather than jump.
		gauges.start(0, gauges.getPosition(0), gaugeHalfWidth, 60, 50, 40);
		gauges.start(1, gauges.getPosition(1), aimPos, 30, 80, 60);
	}

	private void tickGauges() {
		gauges.advance();
	}

	private void drawGauges() {
		int halfWidth = gauges.getPosition(0);
		int left = centerX - halfWidth;
		int y = gaugeY;
		// Tiles frame 1 every 14 px; for a half width of 80, 160 / 14 + 1 = 12 tiles span 168 px
		// and the clip trims them to 160.
		int segments = (halfWidth * 2) / 14 + 1;
		Display.graphics.setClip(left, y, halfWidth * 2, 12);
		for (int segment = 0; segment < segments; segment++)
			towerSheet.drawFrame(Display.graphics, 1, left + segment * 14, y);

		// Full clip is restored before drawing the end caps and marker, which sit outside the
		// tiled span.
		Display.graphics.setClip(0, 0, Display.screenWidth, Display.screenHeight);
		towerSheet.drawFrame(Display.graphics, 0, left, y);
		towerSheet.drawFrame(Display.graphics, 2, centerX + halfWidth, y);
		int marker = gauges.getPosition(1);
		if (marker != aimPos)
			flipCount++;
		towerSheet.drawFrame(Display.graphics, 3 + flipCount % 2, marker, y);
	}
	
	private void allocTroops() {
		dying = new boolean[12];
		flipped = new boolean[12];
		alive = new boolean[12];
		scaledX = new int[12];
		ys = new int[12];
		xs = new int[12];
		startYs = new int[12];
		states = new int[12];
		variants = new int[12];
		modes = new int[12];
		ticks = new int[12];
		counts = new int[12];
		moveSpeeds = new int[12];
		directions = new int[12];
		angles = new int[12];
		bobYs = new int[12];
		steps = new int[12];
	}

	/**
	 * Chooses the walking troop whose x is nearest the top soldier's x, comparing in hundredths;
	 * other slots keep key 0xffffff and sort to the end.
	 */
	private void aimAtNearest() {
		boolean walking = false;
		int distances[] = new int[12];
		int slots[] = new int[12];
		for (int k = 0; k < 12; k++) {
			distances[k] = 0xffffff;
			if (alive[k] && states[k] == 0) {
				walking = true;
				distances[k] = Math.abs(scaledX[k] - laneX[selected] * 100);
				slots[k] = k;
			}
		}

		// The sort swaps only on a strictly greater key, so on equal distances the lower slot
		// comes first and is launched.
		sortByKey(distances, slots);
		// Only launches when some troop is walking; otherwise slots[0] would be 0 and slot 0 could
		// be launched in any state.
		if (walking) {
			Display.playSound(-1, false);
			setTroopState(slots[0], 1);
		}
	}

	/**
	 * Entering state 1 subtracts viewY from ys because launched troops are drawn at y + viewY
	 * while walking ones are not, so the troop stays where it was on screen.
	 */
	private void setTroopState(int troop, int newState) {
		states[troop] = newState;
		ticks[troop] = 0;
		if (newState == 1) {
			ys[troop] -= viewY;
			addEffect(xs[troop], ys[troop]);
			troops[troop].setPose(16);
		}
		if (newState == 2) {
			troops[troop].setPose(8);
			troops[troop].flash(64, 40);
		}
	}

	private void updateTroops() {
		for (int i = 0; i < 12; i++)
			if (alive[i]) {
				ticks[i]++;
				switch (states[i]) {
				case 0:
					if (!flipped[i]) {
						// Moves in hundredths so slow speeds still accumulate; a speed of 450
						// advances xs by 4 or 5 per tick.
						scaledX[i] -= moveSpeeds[i];
						xs[i] = scaledX[i] / 100;
						// A normal troop reaching x 15 stops there and starts falling; a flyer
						// instead walks on to x -15 and its slot is freed.
						if (modes[i] == 0 && xs[i] < 15) {
							xs[i] = 15;
							setTroopState(i, 2);
							addEffect(xs[i], ys[i]);
						} else if (modes[i] == 1 && xs[i] < -15)
							alive[i] = false;
					} else {
						scaledX[i] += moveSpeeds[i];
						xs[i] = scaledX[i] / 100;
						if (modes[i] == 0 && xs[i] > Display.screenWidth - 15) {
							xs[i] = Display.screenWidth - 15;
							setTroopState(i, 2);
							addEffect(xs[i], ys[i]);
						} else if (modes[i] == 1 && xs[i] > Display.screenWidth + 15)
							alive[i] = false;
					}
					// bobYs is ys run through Display.orbitY with the advancing angle and 6, and
					// it is what walking troops are drawn at.
					angles[i] = Display.wrapAngle(angles[i] + steps[i]);
					bobYs[i] = Display.orbitY(ys[i], angles[i], 6);
					troops[i].setPosition(xs[i], bobYs[i]);
					break;

				case 1:
					if (ticks[i] == 2)
						troops[i].addFlags(512);
					// hitTarget is tested while a normal troop is in flight, and a hit plays a
					// sound.
					if (modes[i] != 1 && hitTarget(scaledX[i] / 100, ys[i], 15))
						Display.playSound(655, false);
					// Vertical speed starts at 35 and drops by 9 each tick, so the troop rises for
					// four ticks and then falls; ys decreases while rise is positive.
					int rise = 44 - ticks[i] * 9;
					ys[i] -= rise;
					// While a normal troop rises the view scrolls up by a third of the rise, so a
					// rise of 35 adds 11 to viewY.
					if (rise > 0 && modes[i] != 1)
						viewY += rise / 3;
					else {
						// Once falling, the view follows only while the troop is still on screen,
						// and each falling tick tries a catch.
						if (ys[i] + viewY < Display.screenHeight && modes[i] != 1)
							viewY += rise / 3;
						dying[i] = true;
						tryCatch(i);
					}
					if (viewY < 0)
						viewY = 0;
					if (modes[i] != 1) {
						// Near the bottom of the map a troop below y 268 lands there and falls to
						// state 2; higher up, dropping off the screen frees it and collapses the
						// stack.
						if (viewY < 30) {
							if (ys[i] > 268) {
								ys[i] = 268;
								setTroopState(i, 2);
								Display.playSound(-1, false);
								troops[i].addFlags(4096);
							}
						} else if (ys[i] > Display.screenHeight) {
							alive[i] = false;
							Display.playSound(-1, false);
							startCollapse();
							soldiers[selected].addFlags(4096);
						}
						troops[i].setPosition(xs[i], ys[i]);
					} else if (ys[i] > Display.screenHeight)
						setTroopState(i, 2);
					break;

				case 2:
					// Moves down by 2 * ticks - 1: 1, 3, 5 px on ticks 1, 2, 3, so the fall speeds
					// up.
					ys[i] -= 1 - ticks[i] * 2;
					if (modes[i] == 1) {
						if (ys[i] > Display.screenHeight)
							alive[i] = false;
						break;
					}
					if (viewY < 30) {
						if (ys[i] > 268)
							ys[i] = 268;
						// A normal troop lying on the ground for more than 5 ticks starts the
						// collapse.
						if (ticks[i] > 5)
							startCollapse();
					} else if (ys[i] > Display.screenHeight) {
						alive[i] = false;
						startCollapse();
					}
					troops[i].setPosition(xs[i], ys[i]);
					break;
				}
			}

	}

	/**
	 * A miss under 7 px counts as centered: 10 points, direction 1 and no marker shift. Otherwise
	 * 5 points and a shift of minus twice the miss; a soldier at 120 and a troop at 130 give miss
	 * -10, direction 2 and aimOffset 20.
	 */
	private void aimTroop(int troop) {
		int miss = laneX[selected] - xs[troop];
		if (Math.abs(miss) < 7) {
			directions[troop] = 1;
			score = addScore(score, 10);
			aimOffset = 0;
		} else {
			aimOffset = -miss * 2;
			if (miss < 0)
				directions[troop] = 2;
			else
				directions[troop] = 0;
			score = addScore(score, 5);
		}
	}

	private void tryCatch(int troop) {
		// Catch box is x strictly within 16 px of the top soldier and y from 45 above to 80 below
		// its lane.
		if (xs[troop] > laneX[selected] - 16 && xs[troop] < laneX[selected] + 16 && ys[troop] > laneY[selected] - 45 && ys[troop] < laneY[selected] + 80) {
			if (modes[troop] == 1) {
				Display.playSound(651, false);
				startCollapse();
				soldiers[selected].addFlags(8192);
			} else {
				aimTroop(troop);
				int widthDelta = 0;
				int restHeight;
				// The new soldier rests 25 px above a type 1 top soldier, 22 px otherwise.
				if (types[selected] == 1)
					restHeight = 25;
				else
					restHeight = 22 ;
				if (directions[troop] == 1) {
					// soldierCount is the slot addUnit is about to fill, so the flag goes to the
					// new soldier.
					soldiers[soldierCount].addFlags(2);
				} else {
					soldiers[soldierCount].addFlags(8);
				}
				ys[troop] = laneY[selected] - restHeight;
				int flip = 0;
				if (flipped[troop])
					flip = 1;
				// The aim direction becomes the new soldier's type, and a troop moving right gives
				// side 1.
				addUnit(xs[troop], ys[troop], directions[troop], flip, Display.random(3) + 3);
				lastKinds[selected] = variants[troop];
				// widthDelta is always 0 here, so only the aim position moves, not the gauge width.
				moveGauges(widthDelta, aimOffset);
				alive[troop] = false;
				// progress takes the wave ticks counted by advanceWave, measured against
				// progressMax, the summed wave lengths.
				progress = lastCredit;
				hideOffscreen();
			}
		}
	}

	/**
	 * Advances the shared sheet animations once per frame and draws each live troop by mode and
	 * state; normal troops go through troops[0].sprite, which the other slots are linked to.
	 */
	private void drawTroops() {

		flyerDrawn = false;
		towerSheet.advance(0);
		towerSheet.advance(1);
		flyerSheet.advance(1);
		for (int i = 0; i < 12; i++)
			if (alive[i]) {
				if (modes[i] == 0) {
					switch (states[i]) {
					case 0:
						if (!flipped[i])
							towerSheet.drawAnimation(Display.graphics, 0, xs[i] + 2, bobYs[i]);
						else
							towerSheet.drawAnimation(Display.graphics, 1, xs[i], bobYs[i]);
						int frameIndex = 3 + (!flipped[i] ? 1 : 0);
						// The palette is set before each draw because the sprite is shared with
						// the soldiers.
						troops[0].sprite.setPalette(GameState.difficulty % 2);
						troops[0].sprite.drawAnimated(Display.graphics, frameIndex, MainCanvas.frameCount, xs[i], bobYs[i]);
						// The overhead marker sits 40 px above the troop, 20 px higher for variant
						// 2 of 3.
						drawMarker(xs[i], (bobYs[i] - 40) + (variants[i] % variantCount == 2 ? -20 : 0));
						break;

					case 1:
						troops[0].sprite.setPalette(GameState.difficulty % 2);
						// Launched and falling troops are drawn at posY + viewY, matching the
						// viewY subtracted in setTroopState.
						troops[0].sprite.drawAnimated(Display.graphics, 5, ticks[i], troops[i].posX, troops[i].posY + viewY);
						break;

					case 2:
						troops[0].sprite.setPalette(GameState.difficulty % 2);
						troops[0].sprite.drawAnimated(Display.graphics, 9, ticks[i], troops[i].posX, troops[i].posY + viewY);
						break;
					}
					troops[i].paintOverlay(Display.graphics, 0, 0);
				} 
				else
				if (modes[i] == 1) {
					flyerDrawn = true;
					switch (states[i]) {
					case 0:
						if (!flipped[i])
							flyerSheet.drawAnimation(Display.graphics, 1, xs[i] + 2, bobYs[i]);
						else
							flyerSheet.drawFlipped(Display.graphics, 1, xs[i], bobYs[i], 1);
						break;

					case 1:
					case 2:
						flyerSheet.advance(2);
						if (!flipped[i])
							flyerSheet.drawAnimation(Display.graphics, 2, xs[i], ys[i] + viewY);
						else
							flyerSheet.drawFlipped(Display.graphics, 2, xs[i], ys[i] + viewY, 1);
						break;
					}
				}
			}

	}

	/**
	 * spawnTroop uses this so at most one flyer is alive at a time.
	 */
	private boolean hasFlyerAlive() {
		for (int i = 0; i < 12; i++)
			if (alive[i] && modes[i] == 1)
				return true;

		return false;
	}

	/**
	 * Fills the first free of 12 slots; when all are alive nothing spawns.
	 */
	private void spawnTroop(boolean fromLeft, int speed) {
		int slot = 0;
		for (slot = 0; slot < 12; slot++) {
			if (alive[slot])
				continue;
			alive[slot] = true;
			variants[slot] = Display.random(0, 100);
			moveSpeeds[slot] = speed + Display.random(150);
			troops[slot].reset();
			troops[slot].setPose(1);
			// A flyer needs flyerReady false, more than 3 soldiers, a random roll of 15 or less
			// and no flyer alive.
			if (!flyerReady && soldierCount > 3 && Display.random(100) <= 15 && !hasFlyerAlive()) {
				modes[slot] = 1;
				flyerSheet.setAnimation(2, false);
			} else {
				modes[slot] = 0;
				flyerReady = false;
			}
			// fromLeft true enters from the left at x of minus 10 facing right; false enters from the
			// right at x 250.
			if (!fromLeft) {
				flipped[slot] = false;
				scaledX[slot] = 25000;
				troops[slot].setFacing(1);
			} else {
				flipped[slot] = true;
				scaledX[slot] = -1000;
				troops[slot].setFacing(16);
			}
			// Column 5 is passed to Display.chance to decide on extra speed and column 6 is the
			// amount; row {0, 99, 20, 310, 50, 20, 100} can add 100 to a base of 310 plus the
			// random part.
			if (Display.chance(waveTable[currentWave][5]))
				moveSpeeds[slot] += waveTable[currentWave][6];
			// Within 20 px of either gauge end, new troops get pose 8, the pose setTroopState
			// gives falling troops.
			if (aimPos < centerX - gaugeHalfWidth + 20)
				troops[slot].setPose(8);
			if (aimPos > centerX + gaugeHalfWidth - 20)
				troops[slot].setPose(8);
			ys[slot] = 235;
			startYs[slot] = 235;
			dying[slot] = false;
			ticks[slot] = 0;
			states[slot] = 0;
			// The random count range shrinks as the stack grows past 5 and 7 soldiers.
			if (soldierCount < 5)
				counts[slot] = Display.random(3) + 1;
			else
			if (soldierCount < 7)
				counts[slot] = Display.random(2) + 1;
			else
				counts[slot] = Display.random(2);
			xs[slot] = scaledX[slot] / 100;
			angles[slot] = Display.random(360);
			bobYs[slot] = Display.orbitY(ys[slot], angles[slot], 6);
			// Angle step per tick for the bob, based on Display.random(5) plus 19.
			steps[slot] = Display.random(5) + 5 + 14;
			troops[slot].setPosition(xs[slot], bobYs[slot]);
			break;
		}

	}

	private void initArrays() {
		selected = 0;
		// 15 soldier slots; the pose loop needs soldiers from loading step 3.
		active = new boolean[15];
		laneX = new int[15];
		lastKinds = new int[15];
		laneY = new int[15];
		sides = new int[15];
		types = new int[15];
		spawnDelays = new int[15];
		drifts = new int[15];
		for (int i = 0; i < 15; i++)
			soldiers[i].setPose(32);

	}

	private void spawnStartUnit() {
		soldierCount = 0;
		// Base soldier of type 1 at the screen center on y 245, with a random side.
		addUnit(Display.centerX, 245, 1, Display.random(2), 3);
		collapseTick = 0;
	}

	/**
	 * Side 0 faces 1 and any other side faces 16; the new slot becomes selected.
	 */
	private void addUnit(int x, int y, int type, int side, int delay) {
		active[soldierCount] = true;
		laneX[soldierCount] = x;
		laneY[soldierCount] = y;
		types[soldierCount] = type;
		sides[soldierCount] = side;
		spawnDelays[soldierCount] = delay;
		if (side == 0)
			soldiers[soldierCount].setFacing(1);
		else
			soldiers[soldierCount].setFacing(16);
		selected = soldierCount;
		soldierCount++;
	}

	private void startCollapse() {
		// Ignored in the ending state, with the invincible cheat, or while already collapsing, so
		// it runs once per collapse.
		if (1009 == state)
			return;
		if (CheatScreen.invincible)
			return;
		if (phase == 2)
			return;
		collapseTick = 0;
		collapseStep = 0;
		phase = 2;
		for (int i = 0; i < soldierCount; i++) {
			drifts[i] = Display.random(7) + 1;
			soldiers[i].setPose(8);
			soldiers[i].flash(64, 1000);
		}

		// Fresh float buffers; reached marks soldiers already counted at the screen bottom.
		reached = new boolean[soldiers.length];
		floating = new boolean[maxFloats];
		floatX = new int[maxFloats];
		floatY = new int[maxFloats];
		floatVel = new int[maxFloats];
		reachedCount = 0;
		floatCount = 0;
		for (int i = 0; i < floating.length; i++) {
			floating[i] = false;
			floatX[i] = 0;
			floatY[i] = 0;
		}

		// Every live troop is set falling with an effect.
		for (int j = 0; j < 12; j++)
			if (alive[j]) {
				setTroopState(j, 2);
				addEffect(xs[j], ys[j]);
			}

		Display.playSound(652, false);
		Display.playSound(659, false);
	}

	private void updatePhase() {
		switch (phase) {
		case 0:
			for (int i = 0; i < 15; i++)
				if (active[i] && laneY[i] + viewY > Display.screenHeight + 70)
					active[i] = false;

			// When the top soldier is less than 165 px down the screen, the view scrolls 10 px and
			// is pulled back so the top stays at or above 245; lane -100 with viewY 250 gives 150,
			// and viewY 260 leaves it at 160.
			if (laneY[selected] + viewY < 165) {
				Display.logError("tower viewY process ----------------------------");
				viewY += 10;
				int overshoot = 0;
				if (laneY[selected] + viewY > 245)
					overshoot = laneY[selected] + viewY - 245;
				viewY -= overshoot;
				if (viewY < 0)
					viewY = 0;
			}
			// When the top reaches slot 14, the last of 15, live soldiers are re-added from slot 0
			// in order; addUnit writes to a slot no higher than k, so each entry is read before it
			// is overwritten.
			if (selected == 14) {
				soldierCount = 0;
				for (int k = 0; k < 15; k++)
					if (active[k]) {
						addUnit(laneX[k], laneY[k], types[k], sides[k], spawnDelays[k]);
						lastKinds[selected] = lastKinds[k];
					}

			}
			break;
		case 2: 
			// When cannotAfford(5000) is false, continue is paid for and the level restarts at
			// once.
			if (!cannotAfford(5000)) {
				payContinue();
				retryLevel();
				return;
			}
			// Collapse timeline: ticks 1 to 4 move the view 2 px per tick, ticks 5 to 9 move it 5
			// px, ticks 10 to 29 drift and sink the soldiers, then the result state starts.
			collapseTick++;
			if (collapseTick < 5) {
				if (SceneBase.direction == 0)
					viewY += 2;
				else
					viewY -= 2;
				if (viewY < 0)
					viewY = 0;
			} else
			if (collapseTick < 10) {
				if (SceneBase.direction == 0)
					viewY += 5;
				else
					viewY -= 5;
				if (viewY < 0)
					viewY = 0;
			} else
			if (collapseTick < 30) {
				collapseStep++;
				for (int l = 0; l < soldierCount; l++) {
					laneX[l] += drifts[l];
					// Sinks by 2 * l + collapseStep, so higher slots fall faster; soldier 3 on
					// step 4 drops 10 px.
					laneY[l] += l * 2 + collapseStep;
					if (viewY < 27 && laneY[l] > 268)
						laneY[l] = 268;
					// Each soldier is counted once on reaching the bottom, and every second one
					// starts a rising float while fewer than maxFloats exist.
					if (laneY[l] + viewY >= Display.screenHeight && !reached[l]) {
						reached[l] = true;
						reachedCount++;
						if (floatCount < maxFloats && reachedCount % 2 == 0) {
							floating[floatCount] = true;
							floatX[floatCount] = laneX[l];
							floatY[floatCount] = laneY[l];
							floatVel[floatCount] = (Display.random(5) + 5) * -1;
							floatCount++;
						}
					}
				}

			} else {
				setState(1002);
			}
			return;
		}
	}

	private void drawUnits(Graphics g) {
		// While collapsing, soldiers draw animation 9 until collapseTick reaches 16 and then
		// disappear.
		if (2 == phase) {
			if (collapseTick < 16) {
				for (int i = 0; i < soldierCount; i++) {
					soldiers[0].sprite.setPalette(GameState.difficulty % 2);
					soldiers[i].place(types[i], laneX[i], laneY[i] + viewY - 8);
					soldiers[i].sprite.drawAnimated(g, 9, MainCanvas.frameCount, soldiers[i].posX, soldiers[i].posY);
				}

			}
		} else
		if (collapseTick < 14) {
			for (int i = 0; i < soldierCount; i++) {
				soldiers[i].place(types[i], laneX[i], laneY[i] + viewY - 8);
				soldiers[0].sprite.setPalette(GameState.difficulty % 2);
				soldiers[i].sprite.drawAnimated(g, 6 + soldiers[i].kind, MainCanvas.frameCount, soldiers[i].posX, soldiers[i].posY);
			}
			if (2 != phase) {
				for (int i = 0; i < soldierCount; i++) {
					soldiers[0].sprite.setPalette(GameState.difficulty % 2);
					soldiers[i].sprite.drawFrame(g, 110 + soldiers[i].kind, soldiers[i].posX, soldiers[i].posY, Graphics.TOP | Graphics.LEFT);
					// While a flyer was drawn, the top soldier shows frames 12 and 13 on 7 of
					// every 10 frames.
					if (MainCanvas.frameCount % 10 > 2 && flyerDrawn && i == soldierCount - 1) {
						soldiers[0].sprite.drawAnimated(g, 12, MainCanvas.frameCount, soldiers[soldierCount - 1].posX + 20, soldiers[soldierCount - 1].posY - 30, 0);
						soldiers[0].sprite.drawAnimated(g, 13, MainCanvas.frameCount, soldiers[soldierCount - 1].posX - 30, soldiers[soldierCount - 1].posY - 30, 0);
					}
					soldiers[i].paintOverlay(g, 0, 0);
				}

			}
		} else {
			for (int i = 0; i < soldierCount; i++) {
				soldiers[i].setPosition(laneX[i], laneY[i] + viewY);
				soldiers[0].sprite.setPalette(GameState.difficulty % 2);
				soldiers[i].sprite.drawAnimated(g, 6 + soldiers[i].kind, MainCanvas.frameCount, soldiers[i].posX, soldiers[i].posY);
			}

		}
	}

	final void handleInput() {
		switch (state) {
		case 1001: 
			// Only these key codes launch; 53 and 50 are the MIDP codes for keys 5 and 2.
			if (Display.keyCode != 53 && Display.keyCode != -20 && Display.keyCode != -1 && Display.keyCode != 50)
				break;
			consumeKey();
			aimAtNearest();
			break;
		case 1007: 
			handleLoadingKey(loadStep, 9);
			return;
		}
		
	}

	//按键值冒泡排序，值数组同步交换
	private static void sortByKey(int[] keys, int[] values) {
		int end = keys.length - 1;
		int pass = 0;
		// Runs length - 1 passes, each ending one place earlier because the largest key has
		// settled at the end.
		for (pass = keys.length - 1; pass > 0;) {
			for (int k = 0; k < end; k++)
				if (keys[k] > keys[k + 1]) {
					int key = keys[k];
					keys[k] = keys[k + 1];
					keys[k + 1] = key;
					int value = values[k];
					values[k] = values[k + 1];
					values[k + 1] = value;
				}

			end--;
			pass--;
		}

	}

	final void update() {
		frameTick++;
		switch (state) {
		// Each tick runs one loading step and advances loadStep, which stops at 9; nothing here
		// leaves 1007 afterwards, and only case 100 sets 1000 directly.
		case 1007: 
			switch (loadStep) {
			case 0:
				towerSheet = new Sprite2(Display.loadSpriteData(29, true));
				towerSheet.setAnimationRange(0, 2, true);
				break;

			case 1:
				flyerSheet = new Sprite2(Display.loadSpriteData(34, true));
				flyerSheet.setAnimation(1, true);
				flyerSheet.setAnimation(2, false);
				break;

			case 2:
				troops = new Actor[12];
				int i = 0;
				for (i = 0; i < 12; i++) {
					troops[i] = new Actor(Display.graphics, GameState.difficulty);
					troops[i].setVisible(false);
				}

				// Only troops[0] loads sprite 57; the rest link to it, so troops must exist before
				// the soldiers of step 3 link to it too.
				troops[0].setSprite(57);
				for (i = 1; i < 12; i++)
					troops[i].linkTo(troops[0]);
				break;

			case 3:
				soldiers = new Actor[15];
				int j = 0;
				for (j = 0; j < 15; j++) {
					soldiers[j] = new Actor(Display.graphics, GameState.difficulty);
					soldiers[j].linkTo(troops[0]);
					soldiers[j].setVisible(false);
				}

				break;

			case 4:
				 loadAssets();
				if (hudSprite == null)
					hudSprite = new Sprite2(Display.loadSpriteData(55, 7, false));
				if (iconSprite == null)
					iconSprite = new Sprite2(Display.loadSpriteData(56, 7, false));
				break;

			case 5:
				backdrop = new SceneHost(Display.graphics, 11);
				break;

			case 6:
				Display.clearCache();
				break;

			case 7:
				// startLevel sets state 1000 through setState, and the state is put back to 1007
				// so the loading screen keeps showing.
				startLevel();
				state = 1007;
				break;

			case 100: 
				state = 1000;
				break;
			}
			if (loadStep < 9)
				loadStep++;
			return;

		case 1001: 
			// Only mode 0 has a story goal; when it is reached the end screen starts.
			if (GameState.reachedGoal(coins) && GameState.mode == 0)
				setState(1009);
			frameCount++;
			// Waves begin 24 frames into the level and stop during a collapse.
			if (frameCount > 24 && phase != 2)
				advanceWave();
			tickGauges();
			updateMapScroll();
			updatePhase();
			updateTimers();
			dropTargetsBelow(viewY);
			updateActors();
			updateTroops();
			updateEffects();
			updateFloats();
			break;

		// Ending state: the scene keeps running without spawns, and after 60 ticks the stage
		// advances.
		case 1009: 
			tickGauges();
			updateMapScroll();
			updatePhase();
			updateTimers();
			updateActors();
			updateTroops();
			updateEffects();
			if (stateTimer >= 60)
				GameState.advanceStage(true);
			else
				stateTimer++;
			break;
		}
	}

	// one tick of every troop's and soldier's effects
	private void updateActors() {
		for (int i = 0; i < 12; i++)
			troops[i].update();
		for (int i = 0; i < 15; i++)
			soldiers[i].update();
	}

	private void updateFloats() {
		// Floats carry negative velocities, so they rise each tick.
		if (floating != null) {
			for (int i = 0; i < floating.length; i++)
				if (floating[i])
					floatY[i] += floatVel[i];

		}
	}

	private void hideOffscreen() {
		// Targets more than 350 px down the screen are hidden.
		for (int i = 0; i < targetCount; i++)
			if (targetY[i] + viewY > 350)
				targetVisible[i] = false;
	}

	private void resetView() {
		viewY = 0;
	}
	
	final void render() {
		if (state == 1007) {
			drawLoading(loadStep, 9, GameState.difficulty);
			return;
		}
		backdrop.paint(Display.graphics, 0, viewY);
		drawTargets(0, viewY);
		drawUnits(Display.graphics);
		// While blinking, troops are drawn only on even frames.
		if(!isBlinking()||MainCanvas.frameCount % 2 == 0)
			drawTroops();
		drawEffects();
		drawGauges();
		updateEndTimer();
		drawIndicators();
		drawStatus(level, score);
		drawProgress(progress, progressMax, 4, 27);
		effects.paint(Display.graphics, 0, -viewY + 50);
		if (state == 1009)
			drawGoalMessage();
	}

	/**
	 * Runs from render: stateTimer counts frames once a collapse has allocated floats, and on the
	 * first one the screen is filled once.
	 */
	private void updateEndTimer() {
		if (floating != null) {
			stateTimer++;
			if (stateTimer == 1)
				Display.fillScreen(Display.graphics);

		}
	}

	private void loadLevel(int levelNum) {
		level = levelNum;
		// level keeps the number asked for, but above 20 the table level is 18 plus
		// Display.random(3); the decrement matches column 0, which counts from 0.
		if (levelNum > 20)
			levelNum = 18 + Display.random(3);
		levelNum--;
		int[] rows = new int[10];
		int i = 0;
		for (i = 0; i < 10; i++)
			rows[i] = -1;

		int rowCount = 0;
		// Collects up to 10 table rows for the level; level 1 gives rows 0 to 3.
		for (int row = 0; row < waveTable.length; row++)
			if (levelNum == waveTable[row][0]) {
				rows[rowCount] = row;
				rowCount++;
			}

		waveList = new int[rowCount];
		for (i = 0; i < rowCount; i++)
			waveList[i] = rows[i];

		// Keeps 3 waves, the first and last matching rows plus one random middle one.
		waveList = pickWaves(waveList, 3, waveList[0], waveList[rowCount - 1]);
		progressMax = 0;
		progress = 0;
		lastCredit = 0;
		// progressMax is the summed wave lengths, 109 + 99 + 119 = 327 if level 1 picks row 2.
		for (i = 0; i < waveList.length; i++)
			progressMax += waveTable[waveList[i]][1];

		waveIndex = 0;
		waveLength = waveList.length;
		waveTick = 0;
		currentWave = waveList[waveIndex];
	}

	/**
	 * Spawns when waveTick % column 2 is 1, so an interval of 22 spawns on ticks 1, 23, 45 and so
	 * on; column 4 is the chance of entering from the left and column 3 the base speed.
	 */
	private void advanceWave() {
		waveTick++;
		lastCredit++;
		if (waveTick % waveTable[currentWave][2] == 1)
			spawnTroop(Display.chance(waveTable[currentWave][4]), waveTable[currentWave][3]);
		// After column 1 ticks the next wave begins; passing the last wave moves to state 1005.
		if (waveTick > waveTable[currentWave][1]) {
			waveTick = 0;
			waveIndex++;
			if (waveIndex < waveLength)
				currentWave = waveList[waveIndex];
			if (waveIndex == waveLength)
				setState(1005);
		}
	}

	//保留首尾波次，中间随机选取不重复的波次
	private static int[] pickWaves(int waves[], int count, int first, int last) {
		int available = waves.length;
		if (count > available)
			count = available;
		int picked[] = new int[count];
		for (int i = 0; i < count; i++)
			picked[i] = -1;

		// First and last are fixed and filling starts at slot 1; with count 3 and waves {0, 1, 2,
		// 3}, picked starts as {0, -1, 3} and a draw of 1 or 2 differs from all three slots, so it
		// fills slot 1.
		picked[0] = first;
		picked[count - 1] = last;
		int filled = 1;
		// Redraws until the picked value matches no slot already filled. Duplicate values in waves
		// can never satisfy this, so the loop depends on each wave row index appearing once.
		do {
			int differing = 0;
			int pick = Display.random(available);
			for (int slot = 0; slot < count; slot++)
				if (picked[slot] != waves[pick])
					differing++;

			if (differing == count) {
				picked[filled] = waves[pick];
				filled++;
			}
		} while (filled != count - 1);
		return picked;
	}

	private void initMap() {
		map = new LevelData();
		map.rowSpacing = 0;
		map.tileSet01 = tileIds;
	}

	/**
	 * Adds a target for each cell of kind 1, placed at the cell's y plus the current mapY.
	 */
	private void drawMap(int level) {
		map.load(level);
		for (int row = 0; row < map.cells.length; row++) {
			for (int col = 0; col < map.cells[row].length; col++) {
				if (map.cells[row][col].kind == 1)
					addTarget(map.cells[row][col].x, map.cells[row][col].y + mapY, 0);
			}

			// mapY moves by each row height, so the next row draws tiles further up.
			mapY += map.rowHeights[row] + map.rowSpacing;
		}

	}

	private void updateMapScroll() {
		// Loads another map chunk when viewY passes -mapY - 100.
		if (viewY > -mapY - 100)
			drawMap(0);
	}

	int mapY;
	LevelData map;
	int requestedLevel;
	int lastCredit;
	boolean flyerReady;
	int[] tileIds = {237, 238, 239, 240};
	/**
	 * Columns: 0 table level counting from 0, 1 wave length in ticks, 2 spawn interval, 3 base
	 * speed in hundredths per tick, 4 chance of entering from the left, 5 chance of bonus speed, 6
	 * bonus speed.
	 */
	int[][] waveTable = {
{ 0, 109, 22, 420, 50, 0, 100 },
{ 0, 109, 22, 420, 50, 0, 100 },
{ 0, 99, 20, 310, 50, 20, 100 },
{ 0, 119, 20, 310, 50, 20, 100 },
{ 1, 119, 15, 320, 50, 0, 120 },
{ 1, 149, 15, 320, 50, 0, 120 },
{ 1, 146, 21, 400, 50, 30, 120 },
{ 1, 146, 21, 430, 50, 30, 120 },
{ 2, 167, 21, 470, 50, 32, 150 },
{ 2, 167, 21, 470, 50, 32, 150 },
{ 2, 167, 21, 470, 50, 32, 150 },
{ 2, 188, 21, 470, 50, 32, 150 },
{ 3, 181, 14, 330, 50, 0, 180 },
{ 3, 181, 14, 330, 40, 0, 180 },
{ 3, 199, 20, 450, 60, 33, 180 },
{ 3, 199, 20, 500, 50, 33, 180 },
{ 4, 199, 20, 530, 50, 35, 210 },
{ 4, 199, 20, 530, 40, 35, 210 },
{ 4, 199, 20, 530, 60, 35, 210 },
{ 4, 219, 20, 530, 50, 35, 210 },
{ 5, 195, 14, 330, 50, 0, 180 },
{ 5, 195, 14, 330, 50, 0, 180 },
{ 5, 208, 19, 480, 50, 35, 180 },
{ 5, 208, 19, 550, 50, 35, 180 },
{ 6, 189, 19, 580, 50, 37, 190 },
{ 6, 208, 19, 580, 50, 37, 190 },
{ 6, 208, 19, 580, 50, 37, 190 },
{ 6, 208, 19, 580, 50, 37, 190 },
{ 7, 181, 13, 400, 50, 10, 200 },
{ 7, 194, 13, 400, 50, 10, 200 },
{ 7, 208, 19, 500, 50, 37, 200 },
{ 7, 208, 19, 610, 50, 37, 200 },
{ 8, 197, 18, 650, 50, 37, 210 },
{ 8, 215, 18, 650, 50, 37, 210 },
{ 8, 215, 18, 650, 50, 37, 210 },
{ 8, 197, 18, 650, 50, 37, 210 },
{ 9, 197, 18, 680, 50, 39, 230 },
{ 9, 215, 18, 680, 50, 39, 230 },
{ 9, 215, 18, 680, 50, 39, 230 },
{ 9, 197, 18, 680, 50, 39, 230 },
{ 10, 203, 17, 700, 50, 39, 230 },
{ 10, 203, 17, 700, 50, 39, 230 },
{ 10, 203, 17, 700, 50, 39, 230 },
{ 10, 203, 17, 700, 50, 39, 230 },
{ 11, 203, 17, 730, 50, 39, 240 },
{ 11, 203, 17, 730, 50, 39, 240 },
{ 11, 203, 17, 730, 50, 39, 240 },
{ 11, 203, 17, 730, 50, 39, 240 },
{ 12, 191, 12, 450, 50, 20, 240 },
{ 12, 191, 12, 450, 50, 20, 240 },
{ 12, 207, 16, 600, 50, 40, 240 },
{ 12, 207, 16, 750, 50, 40, 240 },
{ 13, 191, 16, 780, 50, 40, 250 },
{ 13, 207, 16, 780, 50, 40, 250 },
{ 13, 207, 16, 780, 50, 40, 250 },
{ 13, 207, 16, 780, 50, 40, 250 },
{ 14, 194, 15, 800, 50, 42, 250 },
{ 14, 209, 15, 800, 50, 42, 250 },
{ 14, 209, 15, 800, 50, 42, 250 },
{ 14, 209, 15, 800, 50, 42, 250 },
{ 15, 194, 15, 820, 50, 42, 250 },
{ 15, 209, 15, 820, 50, 42, 250 },
{ 15, 209, 15, 820, 50, 42, 250 },
{ 15, 209, 15, 820, 50, 42, 250 },
{ 16, 194, 15, 840, 50, 42, 260 },
{ 16, 209, 15, 840, 40, 42, 260 },
{ 16, 209, 15, 840, 60, 42, 260 },
{ 16, 209, 15, 840, 50, 42, 260 },
{ 17, 195, 14, 850, 50, 44, 260 },
{ 17, 209, 14, 850, 40, 44, 260 },
{ 17, 209, 14, 850, 60, 44, 260 },
{ 17, 209, 14, 850, 50, 44, 260 },
{ 18, 220, 13, 870, 50, 46, 300 },
{ 18, 220, 13, 870, 50, 46, 300 },
{ 18, 220, 13, 870, 50, 46, 300 },
{ 18, 220, 13, 870, 50, 46, 300 },
{ 19, 227, 12, 900, 50, 48, 300 },
{ 19, 227, 12, 900, 50, 48, 300 },
{ 19, 227, 12, 900, 60, 48, 300 },
{ 19, 227, 12, 900, 50, 48, 300 },

};
}
