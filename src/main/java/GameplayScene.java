import javax.microedition.lcdui.Graphics;

/**
 * Scene sprite whose true position is kept in baseX and baseY, scaled by 1000; tick copies
 * them into x and y.
 */
public final class GameplayScene extends Sprite {

    Actor body;

    Sprite2 overlay;

    MotionState motion;

    GameScreen host;

    int angle;

    int phase;


    /**
     * Builds the body and back sprites by difficulty. Display.finishAssets runs last, so all sprite
     * loading has to come before it.
     */
    GameplayScene(Graphics g, GameScreen host) {
        this.host = host;

        angle = 270;

        motion = new MotionState(10);

        state = 0;
        body = new Actor(g, GameState.difficulty);

        // Difficulties other than 0 and 2 get an extra layer on each sprite
        if ((GameState.difficulty == 0) || (GameState.difficulty == 1)) body.sprite = new Sprite2(Display.loadSpriteData(7, false));
        if ((GameState.difficulty == 0) || (GameState.difficulty == 2)) body.sprite.data.addPalette(0, 0, -1, -1);
        else {
        	body.sprite.data.addPalette(1, 0, -1, -1);
        	body.sprite.data.addPalette(0, 0, -1, 1);
        }
        body.sprite.data.build();
        body.sprite.addAnimation(30, 0, 0, true);

        if ((GameState.difficulty == 0) || (GameState.difficulty == 1)) body.back = new Sprite2(Display.loadSpriteData(8, false));
        if ((GameState.difficulty == 0) || (GameState.difficulty == 2)) body.back.data.addPalette(0, 0, -1, -1);
        else {
        	body.back.data.addPalette(1, 0, -1, -1);
        	body.back.data.addPalette(0, 0, -1, 1);
        }
        body.back.data.build();
        Display.finishAssets();
    }

    /**
     * Puts the scene at rest in phase 9, with a downward acceleration of 2000 per tick and looping
     * animation, facing 16 and pose 16.
     */
    public final void restart() {
        phase = 9;

        motion.stop();
        motion.setAcceleration(0, 2000);
        motion.setFlags(1);

        body.reset();
        body.setLooping(true);

        body.setFacing(16);
        body.setPose(16);
    }

    /**
     * This drops the motion state, so tick or handleEvent after it would throw a NullPointerException
     * until motion is replaced.
     */
    public final void reset() {
        motion = null;
    }

	/**
	 * Event handler. Type 3 sets the position, 6 sets the heading, 2 starts a fall, 5 applies an
	 * impulse, and 1 sets pose 4 and state 5. It always returns 0.
	 */
	public final int handleEvent(int type, int x, int y, int param) {
		switch (type) {
		case 3:
			super.baseX = x;
			super.baseY = y;
			break;
		case 6:
            // The heading is offset by 180. For example, x of 90 gives 270, the same as the
            // constructor's start value.
            angle = x + 180;
            phase = 9;

            // A zero x leaves the facing unchanged. A nonzero x with a negative y switches to
            // phase 0 and facing 1.
            if (0 != x) {
                if (0 > y) {
                    phase = 0;
                    body.setFacing(1);
                    return 0;
                }
                body.setFacing(16);
            }
            break;
        case 2:
            motion.stop();
            motion.setAcceleration(0, 2000);
            state = 2;
            break;
        case 5:
            // A second impulse moves from state 3 to state 4. With the cheat entered the state
            // stays 3, so every later impulse is accepted.
            if (3 == state) {
                body.setFacing(16);
                body.setPose(16);
                body.addFlags(512);
                motion.stop();
                motion.setAcceleration(0, 2000);
                motion.setFlags(1);
                motion.setPending(x, y);
                Display.playSound(653, false);

                if (!CheatScreen.invincible) {
                    state = 4;

                    // Facings 1 and 16 both restart the body with animation number 28.
                    if (1 == body.facing) {
                        body.frame = 28;
                    }
                    if (16 == body.facing) {
                        body.frame = 28;
                    }

                    body.sprite.setAnimation(body.frame, false);
                }
            } else if ((2 == state) || (5 == state)) {
                body.setFacing(16);
                body.setPose(16);
                motion.stop();
                motion.setAcceleration(0, 2000);
                motion.setFlags(1);
                motion.setPending(x, y);
                state = 3;
                Display.playSound(653, false);
            }
            break;
        case 1:
            body.addFlags(2);
            body.setPose(4);
            state = 5;
            break;
        }
        return 0;

	}



    /**
     * State 0 waits for an overlay before the fall starts, and states 2 to 4 integrate motion. Any
     * other state keeps the position.
     */
    public final void tick() {
        switch (state) {
            case 0:
                restart();
                if (null != overlay) {
                    motion.stop();
                    motion.setAcceleration(0, 2000);
                    state = 2;
                }
                break;

            case 2:
                // On screen 1009 horizontal drift is held off while falling.
                if (host.state != 1009) {
                    baseX += motion.advanceX();
                }
                baseY += motion.advanceY();
                break;

            case 3:
                baseX += motion.advanceX();
                baseY += motion.advanceY();

                phase = computePhase();
                break;

            case 4:
                baseX += motion.advanceX();
                baseY += motion.advanceY();

                phase = computePhase();
                break;
        }

        x = baseX;
        y = baseY;
    }




    /* Positions and camera offsets are kept scaled by 1000. */
    public final void paint(Graphics g, int cx, int cy) {
        body.place(angle, baseX / 1000, baseY / 1000);
        body.paint(g, cx / 1000, cy / 1000);
        body.sprite.advance(body.frame);
        body.updateFlags();
    }

    /**
     * Negative velocityX gives phase 0, positive gives 9, and zero keeps the current phase.
     */
    private int computePhase() {
        if (0 > motion.velocityX) return 0;
        if (0 < motion.velocityX) return 9;
        return phase;
    }

    public final void fadeOut() {
    	body.setPose(256);
    }

    public final void startBlink() {
		body.flash(4, 20);
    }

    public final void startFlash() {
		body.flash(16, 20);
    }

    public final void startEffect(int flags, int ticks) {
		body.flash(flags, ticks);
    }
}
