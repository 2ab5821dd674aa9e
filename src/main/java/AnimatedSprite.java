/*
 * Places an animated sprite on the map and plays one animation from a Sprite2 sheet, advancing one
 * frame per tick. Animation 2 runs once and then hands over to animation 3, which stops on its
 * last frame; any other animation loops. paint skips drawing while the sprite is far ahead of the
 * scroll position and sets state to -1 once it has scrolled far enough behind. contains tests a
 * box around the given point against a box around the sprite.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite extends Sprite {

    Sprite2 sheet;
    int animIndex;
    int frameCount;
    int frame;

    public AnimatedSprite(int x, int y) {
        this.frameCount = 0;
        this.frame = 0;
        this.baseX = x;
        this.x = this.baseX;
        // baseY and y both start 35 pixels (10 + 25) above the y that was passed in.
        this.y = this.baseY = y - 10 - 25;
    }

    @Override
    public final void reset() {
    }

    public final void play(Sprite2 spriteSheet, int animId) {
        this.sheet = spriteSheet;
        this.animIndex = animId;
        this.frameCount = this.sheet.getFrameCount(this.animIndex);
        this.frame = 0;
    }

    @Override
    public final int handleEvent(int type, int x, int y, int param) {
        return 0;
    }

    @Override
    public final void tick() {
        ++this.frame;
        if (this.frame >= this.frameCount) {
            // Example with frameCount 4: tick takes frame from 3 to 4, which ends the animation.
            // Animation 3 steps back to frame 3 and holds it, while animation 2 moves on to 3 from
            // frame 0.
            if (this.animIndex == 2) {
                ++this.animIndex;
                this.frameCount = this.sheet.getFrameCount(this.animIndex);
            } else if (this.animIndex == 3) {
                --this.frame;
                return;
            }
            this.frame = 0;
        }
    }

    @Override
    public final void paint(Graphics g, int scrollX, int scrollY) {
        // Culling uses baseX, not x, so the state check below is also skipped while the sprite is
        // more than 300 pixels ahead.
        if (scrollX + 300 < this.baseX) {
            return;
        }
        this.sheet.setFrame(this.animIndex, this.frame);
        this.sheet.drawAnimation(g, this.animIndex, this.x - scrollX, this.y - scrollY, Graphics.TOP | Graphics.LEFT);
        if (scrollX - 100 > this.x) {
            this.state = -1;
        }
    }

    @Override
    public final boolean contains(int pointX, int pointY) {
        // The point grows into a box from (pointX-19, pointY-5) to (pointX+14, pointY+29), and the
        // sprite box spans x-8..x+8 and y-10..y+5. With x = 100 and pointX = 110, the x test gives
        // 91 < 108 and 124 > 92, so the boxes overlap in x.
        final int[] pointBox = {pointX - 19,
                pointY - 5,
                pointX + 14,
                pointY + 29};
        return pointBox[0] < this.x + 8 &&
                pointBox[2] > this.x - 8 &&
                pointBox[1] < this.y + 5 &&
                pointBox[3] > this.y - 10;
    }

}
