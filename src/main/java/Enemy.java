import javax.microedition.lcdui.Graphics;

/**
 * A rope of GameScreen (scene 6): it hangs from its anchor (baseX, baseY) and swings between
 * two angles; the player holds its end (x, y = pivotX, pivotY) and can bounce on the creature at
 * the anchor (trackX, trackY). Positions are kept scaled by 1000, angles in hundredths of a degree.
 */
final class Enemy extends Sprite {

    // Scalars the host reads: heading is the rope's heading in degrees (270 hangs straight down),
    // turn its signed change per tick (negative swings left).
    static final class Motion {
        int heading;
        int turn;
    }

    Motion motion = new Motion();
    int color;
    int length;
    int speed;
    int maxSwing;
    int holdTicks;
    int startAngle;
    int endAngle;
    int swing;
    int phase;
    int held;
    int bounced;
    int pivotX;
    int pivotY;
    int trackX;
    int trackY;
    Sprite2 sheet;
    int frame;

    Enemy(int x, int y, int color) {
        baseX = x;
        baseY = y;
        this.color = color;
        motion.heading = 270;
        place();
    }

    final void setType(int type) {
        id = type;
    }

    // length of the rope, phase step per tick (hundredths of a degree) and the widest swing a
    // push can give, in degrees
    final void setMotion(int length, int speed, int maxSwing) {
        this.length = length;
        this.speed = speed;
        this.maxSwing = maxSwing;
        place();
    }

    // ticks the rope holds the player before it shakes him off (state 14)
    final void setHoldTicks(int ticks) {
        holdTicks = ticks;
    }

    final void setStartAngle(int angle) {
        startAngle = angle;
        // Half the range in hundredths of a degree, so the sine sweeps mid - swing to mid + swing.
        swing = (endAngle - startAngle) / 2;
        // Sine index 270 reads -1000, so place starts at the start angle: start 0 and end 6000
        // give mid 3000, swing 3000, angle 3000 - 3000 = 0.
        phase = 27000;
        place();
    }

    final void setEndAngle(int angle) {
        endAngle = angle;
        swing = (endAngle - startAngle) / 2;
        phase = 27000;
        place();
    }

    final void attachSprite(Sprite2 sheet, int base, int frame) {
        this.sheet = sheet;
        this.frame = base + frame;
    }

    // The swing is a sine between the start and end angles, measured from straight down; it
    // starts at the start angle.
    private void place() {
        int angle = (startAngle + endAngle) / 2 + swing * Display.sinTable[(phase / 100) % 360] / 1000;
        // Adds 27000 so angle 0 hangs down (heading 270), and 36000 so angles down to -63000 still
        // index the table with a non-negative value; angle -9000 gives 54000 / 100 % 360 = 180.
        int heading = (27000 + angle + 36000) / 100 % 360;
        motion.turn = heading - motion.heading;
        // Wraps the step into -180..180 so crossing 0/360 counts as a small turn: 359 to 1 gives
        // -358 + 360 = 2.
        if (motion.turn > 180) {
            motion.turn -= 360;
        } else if (motion.turn < -180) {
            motion.turn += 360;
        }
        motion.heading = heading;
        trackX = baseX;
        trackY = baseY;
        pivotX = baseX + length * Display.cosTable[heading] / 1000;
        // Screen y grows downward, so sine is subtracted: heading 270 puts the end length below
        // the anchor.
        pivotY = baseY - length * Display.sinTable[heading] / 1000;
        x = pivotX;
        y = pivotY;
    }

    public final void tick() {
        // 36000 hundredths is one full cycle of the sine.
        phase = (phase + speed) % 36000;
        place();
        if (bounced > 0) {
            bounced--;
        }
        // held counts only while held (state 5); after holdTicks ticks the rope switches to 14.
        if (5 == state && ++held >= holdTicks) {
            state = 14;
        }
    }

    public final void paint(Graphics g, int camX, int camY) {
        int ax = (baseX - camX) / 1000;
        int ay = (baseY - camY) / 1000;
        g.setColor(color);
        g.drawLine(ax, ay, (x - camX) / 1000, (y - camY) / 1000);
        if (null != sheet) {
            // creature frames: base idle, +1 while held, +2 just after a bounce
            sheet.drawFrame(g, frame + (bounced > 0 ? 2 : (5 == state ? 1 : 0)), ax, ay, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * 1 = grabbed (x is the player's horizontal speed, which widens the swing), 2 = let go,
     * 16 = bounced on.
     */
    public final int handleEvent(int type, int x, int y, int param) {
        switch (type) {
            case 1:
                state = 5;
                held = 0;
                // A push adds a tenth of the player's speed in the swing's current sign; a swing
                // of 0 grows positive.
                swing += (swing < 0 ? -Math.abs(x) : Math.abs(x)) / 10;
                // swing is half the sweep, so capping it at maxSwing * 50 hundredths keeps the
                // full sweep within maxSwing degrees; maxSwing 60 caps at 3000.
                if (Math.abs(swing) > maxSwing * 50) {
                    swing = swing < 0 ? -maxSwing * 50 : maxSwing * 50;
                }
                break;
            case 2:
                state = 0;
                break;
            case 16:
                // Shows frame +2 for the next five ticks.
                bounced = 5;
                break;
        }
        return 0;
    }
}
