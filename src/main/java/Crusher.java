/*
 * A collectible placed at a fixed point. It waits in state 2 and becomes a six-frame sparkle
 * (state 15) when contains reports a hit. After that, or once the camera passes it, it sets state
 * to -1. The static spawnCounter counts the first seven items of the class. After that, each new
 * item becomes the triggered kind if a Display.random(0, 2) result is 1. A triggered item is drawn
 * with look 5 and restarts the count.
 */
import javax.microedition.lcdui.Graphics;

public final class Crusher extends Sprite {

    GameScreen2 scene;
    int animFrame, look, triggered;
    static int spawnCounter = 0;

    Crusher(GameScreen2 scene, int x, int y) {
        this.scene = scene;
        baseX = x;
        this.x = baseX;
        baseY = y;
        this.y = baseY;
        state = 2;
        animFrame = 0;
        look = Display.random(0, 4);
        triggered = 0;
        if (spawnCounter < 7) {
            spawnCounter++;
        } else if (Display.random(0, 2) == 1) {
            triggered = 1;
            spawnCounter = 0;
        }
        if (triggered == 1) {
            look = 5;
        }

    }

    final boolean isTriggered() {
        if (triggered == 1) {
            return true;
        }
        return false;
    }

    final void reset() {
    }

    public final void tick() {
        if (15 == state) {
            animFrame++;
            if (animFrame >= 6) {
                state = -1;
            }
        }
    }

    public final void paint(Graphics g, int camX, int camY) {
        // Items more than 300 pixels ahead of the camera are neither drawn nor checked for
        // removal.
        if (camX + 300 < baseX) {
            return;
        }
        if (15 == state) {
            scene.drawSparkle(x - camX, y - camY, animFrame);
        } else if (2 == state) {
            scene.drawSprite(look, x - camX, y - camY, Graphics.TOP | Graphics.LEFT);
        }
        // An item left uncollected is dropped once the camera is 100 pixels past it.
        if (camX - 100 > x) {
            state = -1;
        }
    }

    public final boolean contains(int x, int y) {
        if (2 != state) {
            return false;
        }
        // 784 is 28 squared, so a hit is any point closer than 28 pixels to a spot 6 pixels above
        // the item. For example, dx 20 and dy 19 give 761, which is a hit. A hit also switches the
        // item to the sparkle state.
        if (784 > distanceSquared(this.x, this.y - 6, x, y)) {
            state = 15;
            System.out.println("lengthSq(crushxPos, crushyPos - COLL_OFF, x, y): " + distanceSquared(this.x, this.y - 6, x, y));
            return true;
        }
        return false;
    }

    private static int distanceSquared(int x0, int y0, int x1, int y1) {
        int distanceSq = (x1 - x0) * (x1 - x0) + (y1 - y0) * (y1 - y0);
        // A negative sum can only come from int overflow. The result is then set to 785, one past
        // the hit limit, so it counts as a miss.
        if (distanceSq < 0) {
            distanceSq = 785;
            System.out.println("rtnSq < 0!!!!!!!!!!!");
        }
        return distanceSq;
    }
}
