/*
 * Pairs one Sprite2 with one animation index and a position in thousandths of a pixel, held in the
 * inherited baseX and baseY. tick advances that animation, and paint draws it at the position
 * minus the camera, divided by 1000. setSprite must come before tick or paint.
 */
import javax.microedition.lcdui.Graphics;

public final class SpriteObject extends Sprite
{
    Sprite2 sprite;
    int frame;
    SpriteObject()
    {
    }

    SpriteObject(int baseX, int baseY)
    {
        this.baseX = baseX;
        this.baseY = baseY;
    }

    public final void setSprite(Sprite2 sprite, int frame)
    {
        this.frame = frame;
        this.sprite = sprite;
    }

    public final void tick()
    {
        sprite.advance(frame);
    }

    public final void paint(Graphics graphics, int camX, int camY)
    {
        // Example: baseX 120000 with camX 0 draws at x 120.
        sprite.drawAnimation(graphics, frame, (baseX - camX) / 1000, (baseY - camY) / 1000, Graphics.TOP | Graphics.LEFT);
    }

    final void reset()
    {
    }
}
