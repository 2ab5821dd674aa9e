/*
 * A fixed-position sprite that loops every frame of one animation, one frame per tick. setSprite
 * must run first because it supplies the frame count. paint skips drawing until baseX is within
 * 300 pixels right of the camera. Once the sprite is more than 100 pixels left of the camera,
 * paint sets state -1.
 */
import javax.microedition.lcdui.Graphics;

public final class Walker extends Sprite {

    boolean visible;
    Sprite2 sprite;
    int animId;
    int frameCount;
    int frame;
    int baseY2;

    public Walker(int posX, int posY, int param1, int param2) {
        frameCount = 0;
        frame = 0;
        visible = false;
        baseX = posX;
        x = baseX;
        baseY = posY;
        y = baseY;
        baseY2 = posY;
    }

    public final void setSprite(Sprite2 sprite2, int anim) {
        sprite = sprite2;
        animId = anim;
        frameCount = sprite.getFrameCount(animId);
        frame = 0;
    }

    public final void reset() {
    }

    public final int handleEvent(int type, int x, int y, int param) {
        return 0;
    }

    public final void tick() {
        frame++;
        // With a frame count of 0 or 1, frame stays at 0.
        if (frame >= frameCount)
            frame = 0;
        x = baseX;
        y = baseY;
    }

    public final void paint(Graphics g, int camX, int camY) {
        if (camX + 300 < baseX)
            return;
        visible = true;
        g.setColor(0x585858);
        // The frame tracked here is pushed into the sprite before every draw, so the sprite's own
        // animation position is overridden.
        sprite.setFrame(animId, frame);

        sprite.drawAnimation(g, animId, x - camX, y - camY, Graphics.TOP | Graphics.LEFT);
        // once scrolled far enough to the left, mark as removable
        if (camX - 100 > x)
            state = -1;
    }

    public final boolean contains(int pointX, int pointY) {
        // 784 is 28 squared, so a hit is any point strictly closer than 28 units.
        if (784 > distanceSq(x, y, pointX, pointY))
            return true;
        else
            return false;
    }

    private static int distanceSq(int x1, int y1, int x2, int y2) {
        return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
    }

}
