import javax.microedition.lcdui.Graphics;

public final class LaunchScene extends Sprite {

    ChallengeScene scene;
    MotionState motion;
    int frameCount;
    int variant;

    /**
     * Horizontal speed is random in -10000 to 4999 and vertical in -15999 to -6000, scaled by
     * 1000, with gravity of 3000.
     */
    LaunchScene(ChallengeScene source, int startX, int startY) {
        scene = source;
        baseX = startX;
        x = startX;
        baseY = startY;
        y = startY;
        state = 2;
        frameCount = 0;
        variant = Display.random(0, 4);
        motion = new MotionState(1);
        motion.stop();
        int vx = -10000 + Display.random(15000);
        // Launch away from the left half toward the centre
        if (120 > startX) vx = vx * -1;
        motion.setPending(vx, -6000 - Display.random(10000));
        motion.setAcceleration(0, 3000);
        motion.setFlags(1);
    }

    final void reset() {
    }

    public final void tick() {
        if (15 == state) {
            frameCount++;
            if (3 < frameCount) {
                state = -1;
                return;
            }
        }else if (2 == state) {
            frameCount++;
            // Divisor 1 means the full impulse is the per-tick velocity, and dividing by 1000
            // converts it to pixels.
            x += motion.advanceX() / 1000;
            y += motion.advanceY() / 1000;

            // Flies for 10 ticks, then flashes in state 15, and is marked finished (-1) after four
            // more ticks.
            if (9 < frameCount) {
                frameCount = 0;
                state = 15;
                Display.playSound(655, false);
            }
        }
    }

    public final void paint(Graphics g, int cx, int cy) {
        if (15 == state) {
            scene.drawSparkle(x - cx, y - cy, frameCount);
            return;
        }
        if (2 == state) scene.drawSprite(variant, x - cx, y - cy, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Hit test: true when the point lies within 25 pixels while still flying.
     **/
    public final boolean contains(int fx, int fy) {
        if (2 != state) {
            return false;
        }

        // 625 is 25 squared, measured from a point 10 pixels above y. A hit also switches the
        // sprite straight to the flash state, which then counts its four ticks from 0.
        if (625 > distanceSquared(x, y - 10, fx, fy)) {
            frameCount = 0;
            state = 15;
            return true;
        }
        return false;
    }

    private static int distanceSquared(int x1, int y1, int x2, int y2) {
        return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
    }
}
