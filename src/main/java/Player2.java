import javax.microedition.lcdui.Graphics;

/**
 * The runner of GameScreen2: it runs right by itself at its speed tier, jumps from the ground,
 * falls under gravity and is set down on the columns by the scene. (x, y) is the feet point;
 * state 1 is on the ground, 2 in the air. Phase 0 runs, 1 has won, 2 is dying and 3 is dead.
 * The character itself is drawn by actor, which the results screen shows as well.
 */
final class Player2 extends Sprite {

    Actor actor;
    int drawX;
    int velocityY;
    int speedLevel;
    int phase;
    int phaseTimer;
    boolean falling;

    Player2(Graphics g) {
        actor = new Actor(g, GameState.difficulty);
        reset();
    }

    /** Back to the start: standing at x 60 on the ground, running. */
    final void reset() {
        x = 60;
        drawX = x;
        y = 240;
        state = 1;
        velocityY = 0;
        phase = 0;
        phaseTimer = 0;
        falling = false;
        actor.reset();
        actor.setPose(2);
    }

    public final void tick() {
        if (0 == phase) {
            // Tiers 0, 5 and 10 run at 6, 8 and 11 pixels a tick.
            x += 6 + speedLevel / 2;
        }
        // Gravity stops once won; below 20 it adds 2, so the fall speed tops out at 20 or 21.
        if (2 == state && 1 != phase) {
            y += velocityY;
            if (velocityY < 20) {
                velocityY += 2;
            }
        }
        // Dying lasts 30 ticks of phase 2 before phase 3.
        if (2 == phase && ++phaseTimer >= 30) {
            phase = 3;
        }
        // Poses follow the ground state only while running; win and die keep theirs.
        if (0 == phase) {
            actor.setPose(1 == state ? 2 : 4);
        }
        drawX = x;
        actor.update();
    }

    /** A negative speed is a jump, taken only from the ground; 0 drops off an edge. */
    final void setVelocityY(int v) {
        // A jump from the air is ignored, but 0 always starts a fall.
        if (v < 0 && 1 != state) {
            return;
        }
        velocityY = v;
        state = 2;
    }

    /** Puts the feet on a surface, unless still rising from a jump. */
    final void landAt(int y) {
        // Keeps a jump from being cut short by a surface it is rising through.
        if (velocityY < 0) {
            return;
        }
        this.y = y;
        state = 1;
        velocityY = 0;
    }

    final void setSpeedLevel(int level) {
        speedLevel = level;
    }

    final void levelUp() {
        actor.flash(16, 40);
    }

    /** The level-up that also brings a faster speed tier (levels 10 and 15). */
    final void levelUpSpecial() {
        actor.flash(32, 60);
    }

    final void win() {
        phase = 1;
        actor.setPose(32);
    }

    /** Starts the death: a hop, then a fall; a second call while dying changes nothing. */
    final void die() {
        // Phases 2 and 3 return here, so the hop and the timer start only once.
        if (phase >= 2) {
            return;
        }
        phase = 2;
        phaseTimer = 0;
        // The death hop rises at 12 a tick before gravity pulls it down.
        velocityY = -12;
        state = 2;
        actor.setPose(falling ? 16 : 8);
    }

    final int getPhase() {
        return phase;
    }

    final void setFalling(boolean falling) {
        this.falling = falling;
        // While running or won the flag is only stored.
        if (phase >= 2) {
            actor.setPose(falling ? 16 : 8);
        }
    }

    final void startEffect(int flags, int ticks) {
        actor.flash(flags, ticks);
    }

    public final void paint(Graphics g, int camX, int camY) {
        actor.setPosition(drawX, y);
        actor.paint(g, camX, camY);
    }
}
