/* Per-axis motion: pending impulses divided into a velocity, plus optional constant acceleration. */
public final class MotionState {

    int flags;
    /**
     * This accumulates impulses divided by divisor and stays until stop.
     */
    int velocityX, velocityY;
    int pendingX, pendingY;
    /**
     * Integer division truncates, so with a divisor of 10 a pending impulse of 25 adds 2 to the
     * velocity.
     */
    int divisor;
    /**
     * While flag bit 0 is set, this grows by the acceleration on each advance. stop clears it but
     * keeps the acceleration.
     */
    int speedX, speedY;
    int accelX, accelY;

    MotionState() {
    }

	MotionState(int divisor) {
		this.divisor = divisor;
	}

    public final void stop() {
        pendingX = 0;
        velocityX = 0;
        speedX = 0;
        pendingY = 0;
        velocityY = 0;
        speedY = 0;
    }

    public final int advanceX() {
        int step = 0;

        velocityX += pendingX / divisor;
        // The impulse is consumed once, so only one advance sees it.
        pendingX = 0;
        step += velocityX;

        // Bit 0 of flags enables acceleration
        if (1 == (1 & flags)) {
            speedX += accelX;
            step += speedX;
        }
        return step;
    }

    public final int advanceY() {
        int step = 0;

        velocityY += pendingY / divisor;
        pendingY = 0;
        step += velocityY;

        if (1 == (1 & flags)) {
            speedY += accelY;
            step += speedY;
        }
        return step;
    }

    public final void setAcceleration(int x, int y) {
        accelX = x;
        accelY = y;
    }

    public final void setFlags(int flags) {
        this.flags = flags;
    }

    public final void setPending(int x, int y) {

    	this.pendingX = x;
        this.pendingY = y;
    }


}
