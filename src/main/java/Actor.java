import javax.microedition.lcdui.Graphics;

/**
 * An animated character: a body sheet drawn at a position, a facing (1 left, 16 right), pose
 * flags that choose the body animation, and effect flags that last a number of ticks.
 */
final class Actor {

    /** The default body sheet (sheet 1), shared by every Actor whose caller keeps it. */
    static Sprite2 sharedSprite;

    /**
     * Not read or written anywhere in this class.
     */
    static boolean busy;

    Sprite2 sprite;

    Sprite2 back;

    int posX;
    int posY;
    /**
     * Added to the drawn y of the body and of the effect box; reset sets it back to 0.
     */
    int drawY;
    int kind;
    int facing;
    int pose;
    int frame;
    int baseFrame;
    int flags;
    int flagTimer;

    /** Whether paintOverlay shows the effects; paint draws the body either way. */
    boolean visible;
    boolean paused;
    boolean looping;

    Actor(Graphics g, int variant) {
        if (sharedSprite == null) {
            // The sheet is loaded once, by the first Actor built, and every later Actor shares it.
            sharedSprite = new Sprite2(Display.loadSpriteData(1, true));
        }
        sprite = sharedSprite;
        back = sharedSprite;
        // Only the flags, timer, offset, facing and switches are reset; pose, frame, kind and
        // position keep their values.
        reset();
    }

    /** PlayScreen's form: its third argument (6) is not needed to build the body. */
    Actor(Graphics g, int variant, int unused) {
        this(g, variant);
    }

    final void reset() {
        flags = 0;
        flagTimer = 0;
        drawY = 0;
        facing = 16;
        visible = true;
        paused = false;
        looping = true;
    }

    /** At a restart the effect overlay shows again. */
    final void showEffects() {
        visible = true;
    }

    /** The effect flags end with their timer. */
    final void updateFlags() {
        // A timer of 0 means the flags stay until they are cleared. flash(256, 15) clears them on
        // the 15th call.
        if (flagTimer > 0 && --flagTimer == 0) {
            flags = 0;
        }
    }

    final void setVisible(boolean visible) {
        this.visible = visible;
    }

    final void setPaused(boolean paused) {
        this.paused = paused;
    }

    final void setLooping(boolean looping) {
        this.looping = looping;
        // Restarts the current animation so the new looping setting takes effect at once.
        sprite.setAnimation(frame, looping);
    }

    final void setFacing(int facing) {
        this.facing = facing;
    }

    /** The body animation is the number of the pose's lowest flag bit: 1 gives 0, 16 gives 4. */
    final void setPose(int pose) {
        // An unchanged pose returns early, so setting it every tick does not restart the
        // animation.
        if (this.pose == pose) {
            return;
        }
        this.pose = pose;
        frame = 0;
        // Pose 0 or 1 gives frame 0. Pose 12 (8 | 4) gives 2, because only the lowest bit counts.
        while (pose > 1 && (pose & 1) == 0) {
            pose >>= 1;
            frame++;
        }
        sprite.setAnimation(frame, looping);
    }

    /** PlayScreen2's rotation frame (0 to 31 as the player turns about a planet). */
    final void setFrame(int frame) {
        // Unlike setPose, this does not restart the sheet's animation.
        this.frame = frame;
    }

    final void moveTo(int frame, int x, int y) {
        setFrame(frame);
        setPosition(x, y);
    }

    final int getDirection() {
        return facing;
    }

    /** PlayScreen's bonus pickup: the pickup effect (flag 256) for 15 ticks. */
    final void flashPickup() {
        flash(256, 15);
    }

    final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    final void place(int kind, int x, int y) {
        this.kind = kind;
        setPosition(x, y);
    }

    final void setType(int kind) {
        this.kind = kind;
    }

    final void hide() {
        setVisible(false);
    }

    final void flash(int flags, int ticks) {
        this.flags = flags;
        flagTimer = ticks;
    }

    final void addFlags(int flags) {
        this.flags |= flags;
    }

    final void clearFlags(int flags) {
        this.flags &= ~flags;
    }

    final void setSprite(int id) {
        sprite = new Sprite2(Display.loadSpriteData(id, true));
        // back follows sprite, so paint draws this sheet only once.
        back = sprite;
    }

    final void linkTo(Actor other) {
        sprite = other.sprite;
        back = other.back;
    }

    /** One tick: the effect flags end with their timer, and the body animation moves on. */
    final void update() {
        updateFlags();
        if (!paused) {
            sprite.advance(frame);
        }
    }

    final void paint(Graphics g, int camX, int camY) {
        // back is drawn first so the body sheet lies on top of it.
        if (back != sprite) {
            back.drawAnimation(g, frame, posX - camX, posY - camY + drawY);
        }
        sprite.drawAnimation(g, frame, posX - camX, posY - camY + drawY);
        paintOverlay(g, camX, camY);
    }

    /** While an effect is on, a box of the body's size marks it. */
    final void paintOverlay(Graphics g, int camX, int camY) {
        if (!visible || flags == 0) {
            return;
        }
        // The sheet frame on show is the current step of animation frame.
        int shown = sprite.data.animFrames[frame][sprite.animation.frameIndexes[frame]];
        int color = g.getColor();
        g.setColor(0xffff00);
        // The box reaches 2 px past the frame on each side: drawRect spans width + 4 pixels.
        g.drawRect(posX - camX + sprite.data.frameX[shown] - 2, posY - camY + drawY + sprite.data.frameY[shown] - 2, sprite.getFrameWidth(shown) + 3, sprite.getFrameHeight(shown) + 3);
        g.setColor(color);
    }
}
