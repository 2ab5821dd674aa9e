import javax.microedition.lcdui.Graphics;

/**
 * A cloud of GameplayScreen: a hazard from the level data (kinds 0 to 10) or a drifting one (19 to
 * 24). It draws animation kind of the cloud sheet in perspective at baseX and baseY, which
 * GameplayScreen moves for the drifting ones.
 */
final class Obstacle extends Sprite {

    Sprite2 sprite;
    int kind;

    /**
     * speedX and speedY are not kept; GameplayScreen moves baseX and baseY itself.
     */
    Obstacle(int x, int y, Sprite2 sprite, int speedX, int speedY, int kind) {
        baseX = x;
        this.x = x;
        baseY = y;
        this.y = y;
        this.sprite = sprite;
        this.kind = kind;
    }

    public final void tick() {
        sprite.advance(kind);
    }

    public final void paint(Graphics g, int camX, int camY) {
        // Only the owner's list removes it, so it retires itself 350 below the camera, as sparks are.
        if (camY + 350 < baseY) {
            state = -1;
        }
        // Only x gets the perspective from projectX; y is the plain camera offset.
        sprite.drawAnimation(g, kind, GameplayScreen.projectX(baseX - camX, baseY - camY), baseY - camY, Graphics.TOP | Graphics.LEFT);
    }
}
