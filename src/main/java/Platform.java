import javax.microedition.lcdui.Graphics;

/**
 * Scenery of GameScreen2 on sheet 26: animation kind (0 to 4), advanced for all platforms at once
 * by the scene. It never collides and drops out once scrolled well past.
 */
final class Platform extends Sprite {

    Sprite2 sprite;
    int kind;

    Platform(int x, int y, int kind) {
        baseX = x;
        this.x = x;
        baseY = y;
        this.y = y;
        this.kind = kind;
    }

    final void setSprite(Sprite2 sprite) {
        this.sprite = sprite;
    }

    public final void paint(Graphics g, int camX, int camY) {
        // More than 300 right of the camera it is not drawn yet.
        if (camX + 300 < baseX) {
            return;
        }
        sprite.drawAnimation(g, kind, x - camX, y - camY, Graphics.TOP | Graphics.LEFT);
        // Retired only after this frame is drawn, once it is 100 left of the camera.
        if (camX - 100 > x) {
            state = -1;
        }
    }
}
