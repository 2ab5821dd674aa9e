import javax.microedition.lcdui.Graphics;

/**
 * A pickup of GameplayScreen: kind 0 counts toward the goal, kind 1 is the power-up. A touch
 * counts once: contains switches it to the six-frame collect sparkle (state 15), after which it
 * marks itself finished (-1).
 */
final class Enemy2 extends Sprite {

    GameplayScreen host;
    int kind;
    int look;
    int animFrame;

    Enemy2(GameplayScreen host, int x, int y, int kind, int look) {
        this.host = host;
        baseX = x;
        this.x = x;
        baseY = y;
        this.y = y;
        this.kind = kind;
        this.look = look;
        // Only state 2 is drawn as the item and can be touched.
        state = 2;
    }

    public final void tick() {
        if (15 == state) {
            animFrame++;
            if (animFrame >= 6) {
                // animFrame reaches 6 on the sixth tick, so paint only shows sparkle frames 0 to
                // 5.
                state = -1;
            }
        }
    }

    public final void paint(Graphics g, int camX, int camY) {
        // Only x is projected; the row is the camera-relative y.
        int drawX = GameplayScreen.projectX(x - camX, y - camY);
        if (15 == state) {
            host.drawSparkle(drawX, y - camY, animFrame);
        } else if (2 == state) {
            host.drawSprite(look, drawX, y - camY, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final boolean contains(int px, int py) {
        if (2 != state) {
            return false;
        }
        // Hit radius 28 pixels (784 = 28 squared), as the other games' pickups.
        if (784 > (px - x) * (px - x) + (py - y) * (py - y)) {
            state = 15;
            return true;
        }
        return false;
    }
}
