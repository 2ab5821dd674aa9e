/*
 * The player character stands on a ground line at y 255 and jumps under constant gravity, with an
 * Actor drawn beside it. jump starts an arc that tick advances once per frame through state 0
 * (standing), 1 (airborne) and 2 (frozen). The locked and frozen flags decide whether landing
 * returns it to standing and which animation plays. tick also turns an itemStreak of three into a
 * 20-tick popup that paint counts down, and it decrements the shared GameCanvas.invincibleTimer.
 * restart puts position, animation and counters back to the start.
 */
import javax.microedition.lcdui.Graphics;

public final class Jumper extends Sprite {

    Actor renderer;
    int offsetY;
    int jumpOffset;
    int velocity;
    int initialVelocity;
    int gravity;
    int airTime;
    Sprite2 sprite;
    int animState;
    boolean locked;
    boolean frozen;
    int popupTimer;
    int itemStreak;

    public Jumper(Graphics g) {
        locked = false;
        frozen = false;
        renderer = new Actor(g, GameState.difficulty);
        if (GameState.difficulty == 0 || GameState.difficulty == 1)
            sprite = new Sprite2(Display.loadSpriteData(15, true));
        if (GameState.difficulty == 0)
            sprite.data.addPalette(0, 0, -1, -1);
        else {
            sprite.data.addPalette(1, 0, -1, -1);
            sprite.data.setPalette(1);
        }
        sprite.data.build();
        animState = 1;
        sprite.setAnimation(1, true);
        restart();
    }

    public final void reset() {
        renderer = null;
    }

    public final int handleEvent(int type, int posX, int posY, int param) {
        switch (type) {
            case 3:
                baseX = posX;
                baseY = posY;
                break;
        }
        return 0;
    }

    public final void tick() {
        if (state == 1) {
            airTime++;
            // Moves a strongly negative velocity 3 closer to zero each tick until it is -3 or
            // above; -10 becomes -7, then -4, then -1.
            if (velocity < -3)
                velocity += 3;
            // Caps the launch speed, so stacked impulses cannot make the arc rise faster than 20
            // units per tick.
            if (initialVelocity < -20)
                initialVelocity = -20;
            // height offset from start velocity and gravity over the time in the air
            offsetY = initialVelocity * airTime + (gravity * airTime * airTime) / 2;
            if (!locked) {
                // Rising animation 3 replaces take-off animation 2 only after that non-looping
                // play has finished; at or below the ground line the looping standing animation 1
                // returns.
                if (offsetY < 0 && animState == 2 && sprite.isFinished(animState))
                    setAnim(3, true);
                if (offsetY >= 0 && animState != 1)
                    setAnim(1, true);
            }
            // With initialVelocity -20 and gravity 3, offsetY is -7 at airTime 13 and +14 at
            // airTime 14, so the character lands on the 14th tick. When locked and not frozen, it
            // keeps falling past the ground in state 1.
            if (offsetY + jumpOffset > 0 && (!locked || frozen)) {
                jumpOffset = 0;
                offsetY = 0;
                if (!locked) {
                    state = 0;
                    setAnim(1, true);
                }
                if (frozen)
                    state = 2;
            }
            if (frozen && animState != 5)
                setAnim(5, true);
        } else if (state == 0) {
            velocity = 0;
            offsetY = 0;
            jumpOffset = 0;
            if (animState != 1 && (!locked || frozen))
                setAnim(1, true);
        } else if (state == 2) {
            velocity = 0;
            offsetY = 0;
            jumpOffset = 0;
            if (animState != 5)
                setAnim(5, true);
        }
        y = 255 + offsetY + jumpOffset;
        if (itemStreak >= 3) {
            popupTimer = 20;
            itemStreak = 0;
        }
        if (GameCanvas.invincibleTimer > 0)
            GameCanvas.invincibleTimer--;
    }

    public final void setAnim(int anim, boolean loop) {
        animState = anim;
        sprite.setAnimation(animState, loop);
    }

    public final void paint(Graphics g, int camX, int camY) {
        renderer.setPosition(x + camX, y);
        // Drawing and then advancing means each paint also steps the animation, so the animation
        // speed follows the paint rate.
        sprite.drawAnimation(g, animState, x, y - camY, Graphics.TOP | Graphics.LEFT);
        sprite.advance(animState);
        renderer.paint(g, camX, camY);
        if (popupTimer > 0) {
            // The popup frame runs 0 to 19 as popupTimer counts down from 20.
            GameCanvas.iconSprite.drawAnimated(g, 4, 20 - popupTimer, x + 40, y - camY - 10);
            popupTimer--;
        }
    }

    public final void jump(int impulse) {
        // A jump started in mid-air folds the current height into jumpOffset and restarts the arc
        // from there, adding the impulse to whatever velocity remains.
        jumpOffset += offsetY;
        velocity += impulse;
        airTime = 0;
        gravity = 3;
        initialVelocity = velocity;
        state = 1;
        if (!locked && animState != 2)
            setAnim(2, false);
    }

    public final void flash(int flags, int ticks) {
        renderer.flash(flags, ticks);
    }

    public final void boost() {
        renderer.flags = 256;
    }

    public final void slowDown() {
        renderer.flash(256, 20);
    }

    public final void stall() {
        renderer.flash(16, 20);
    }

    public final void restart() {
        state = 0;
        x = 45;
        baseX = 45;
        y = 255;
        baseY = 255;
        renderer.reset();
        renderer.setVisible(true);
        renderer.setFacing(16);
        renderer.setPose(8);
        locked = false;
        setAnim(1, true);
        popupTimer = 0;
        itemStreak = 0;
        // Also clears the shared invincibility timer, so a restart never keeps a shield running.
        GameCanvas.invincibleTimer = 0;
    }
}
