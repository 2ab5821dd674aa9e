/*
 * A stationary pickup drawn through GameplayScreen's projection and hit-tested by distance.
 * setSprite must run before tick or paint, because both use the sprite and the frame chosen there.
 */
import javax.microedition.lcdui.Graphics;

public final class Item extends Sprite {

    int frameId;
    int kind;
    Sprite2 sprite;

    public Item(int startX, int startY, int type) {
        baseX = startX;
        x = baseX;
        baseY = startY;
        y = baseY;
        kind = type;
    }

    public final void reset() {
    }

    public final void setSprite(Sprite2 sprite2) {
        sprite = sprite2;
        // Kinds 8 to 11 map to frames 15 to 18 in order; any other kind leaves frameId at 0.
        switch (kind) {
            case 8:
                frameId = 15;
                break;

            case 9:
                frameId = 16;
                break;

            case 10:
                frameId = 17;
                break;

            case 11:
                frameId = 18;
                break;
        }
    }

    public final int handleEvent(int type, int x, int y, int param) {
        return 0;
    }

    public final void tick() {
        sprite.advance(frameId);
    }

    public final void paint(Graphics g, int camX, int camY) {
        // Only the x coordinate goes through the projection, which takes the camera-relative y;
        // the drawn y is camera-relative and unprojected.
        sprite.drawAnimation(g, frameId, toScreen(x - camX, y - camY), y - camY, Graphics.TOP | Graphics.LEFT);
    }

    public final boolean contains(int px, int py) {
        // Comparing squared distance against 300 avoids a square root. A point 10 across and 14
        // down gives 296, a hit; 10 and 15 gives 325, a miss.
        if (300 > distanceSq(x, y, px, py))
            return true;
        else
            return false;
    }

    private static int distanceSq(int x1, int y1, int x2, int y2) {
        return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
    }

    private static int toScreen(int worldX, int worldY) {
        return GameplayScreen.projectX(worldX, worldY);
    }

}
