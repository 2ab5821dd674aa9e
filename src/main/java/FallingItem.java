import javax.microedition.lcdui.Graphics;

/**
 * Scenery of GameplayScreen, types 3 to 7 drawn as animations 0 to 4 of the player sheet. Ticked
 * once the player has passed it, it falls away and then marks itself for removal.
 */
final class FallingItem extends Sprite {

    Sprite2 sprite;
    int frameId;
    int fallSpeed;

    FallingItem(int x, int y, int type) {
        baseX = x;
        this.x = x;
        baseY = y;
        this.y = y;
        frameId = type - 3;
    }

    final void setSprite(Sprite2 sprite) {
        this.sprite = sprite;
    }

    public final void tick() {
        sprite.advance(frameId);
        // Speed grows by 2 per tick, so the drop totals 2, 6, 12, 20...; 17 ticks give 306 and
        // pass the 300 limit.
        fallSpeed += 2;
        y += fallSpeed;
        // Gone once it has fallen a screen height below its place.
        if (baseY + 300 < y) {
            state = -1;
        }
    }

    public final void paint(Graphics g, int camX, int camY) {
        sprite.drawAnimation(g, frameId, GameplayScreen.projectX(x - camX, y - camY), y - camY, Graphics.TOP | Graphics.LEFT);
    }
}
