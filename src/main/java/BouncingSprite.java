/*
 * Moves a looping animation sideways by speedX each tick and can bob it vertically. Only id 10
 * changes swayOffset, and only ids 9 and 5 apply it to y. For ids 9 and 5, y therefore stays at
 * baseY plus -70 / 5, which is baseY - 14. paint shifts y by camY but draws x as it is.
 */
import javax.microedition.lcdui.Graphics;

public final class BouncingSprite extends Sprite {

    int speedX, spriteId, swayStep, swayOffset;
    Sprite2 sprite;

    /**
     * Starts at the given point; the x argument is stored in baseX, which then serves as the
     * world x that tick moves by speedX each frame.
     */
    public BouncingSprite(int x, int y, int speed, int id, Sprite2 sprite, int spriteId) {
        baseX = x;
        this.x = baseX;
        baseY = y;
        this.y = baseY;
        speedX = speed;
        this.id = id;
        swayStep = 5;
        swayOffset = -70;
        this.sprite = sprite;
        this.spriteId = spriteId;
        this.sprite.setAnimation(this.spriteId, true);
    }

    public final void tick() {
        baseX += speedX;
        if (10 == id) {
            swayOffset += swayStep;
            // The offset rises by 5 until it passes 70 (at 75), then falls until it passes -70 (at
            // -75), so it swings between -75 and 75 and y moves by -15 to 15.
            if (70 < swayOffset) {
                swayStep = -5;
            }
            if (-70 > swayOffset) {
                swayStep = 5;
            }
        }
        x = baseX;
        if (9 == id || 5 == id) {
            y = baseY + swayOffset / 5;
        }
        sprite.advance(spriteId);
    }

    public final void reset() {
    }

    public final int handleEvent(int type, int posX, int posY, int param) {
        return 0;
    }

    public final void paint(Graphics g, int camX, int camY) {
        sprite.drawAnimation(g, spriteId, x, y - camY, Graphics.TOP | Graphics.LEFT);
    }
}
