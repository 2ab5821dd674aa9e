import javax.microedition.lcdui.Graphics;

/**
 * Background of SceneHost type 3 (PlayScreen2): frame 0 of sheet 21 tiled over the screen. paint
 * gets the game's view offsets, which are added to world positions, so the tiles move with them.
 */
final class BonusScene extends Screen {

    public BonusScene() {
        sprite = new Sprite2(Display.loadSpriteData(21, true));
        sprite.addLayer(GameState.sceneLength, 0, -1);
        width = Display.screenWidth;
        height = Display.screenHeight;
    }

    final void reset() {
        offsetX = 0;
        offsetY = 0;
    }

    final void step() {
    }

    final void paint(Graphics g, int x, int y) {
        graphics = g;
        offsetX = x;
        offsetY = y;
        sprite.setLayer(GameState.sceneLength);
        drawTiled(g, 0, -x, -y);
    }
}
