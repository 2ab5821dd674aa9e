/* Per-axis motion: pending impulses divided into a velocity, plus optional constant acceleration. */
public final class MotionState {

    int flags;
    int posX, posY;
    int pendingX, pendingY;
    int divisor;
    int speedX, speedY;
    int accelX, accelY;

    /**
     * Leaves the divisor at 0, so advancing this instance divides by zero unless a divisor is set
     * first.
     */
    MotionState() {
    }

	MotionState(int divisor) {
		this.divisor = divisor;
	}

    public final void clearPending() {
        pendingX = 0;
        posX = 0;
        speedX = 0;
        pendingY = 0;
        posY = 0;
        speedY = 0;
    }

    public final int advanceX() {
        int processed = 0;

        // The impulse is consumed once and kept as a constant velocity. For example, pending 20000
        // with divisor 10 adds 2000 on every later tick.
        posX += pendingX / divisor;
        pendingX = 0;
        processed += posX;

        // Bit 0 of flags enables acceleration
        if (1 == (1 & flags)) {
            speedX += accelX;
            processed += speedX;
        }
        return processed;
    }

    public final int advanceY() {
        int processed = 0;

        posY += pendingY / divisor;
        pendingY = 0;
        processed += posY;

        if (1 == (1 & flags)) {
            speedY += accelY;
            processed += speedY;
        }
        return processed;
    }

    public final void setAcceleration(int x, int y) {
        accelX = x;
        accelY = y - 0;
    }

    public final void setFlags(int flags) {
        this.flags = flags;
    }

    public final void setPending(int x, int y) {

    	this.pendingX = x;
        this.pendingY = y;
    }


}
