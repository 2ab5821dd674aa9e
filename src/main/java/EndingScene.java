import javax.microedition.lcdui.Graphics;

/**
 * Background of SceneHost type 7 (CreditsScene): frame 0 of sheet 24 tiled over the screen and
 * scrolled by the camera position given to paint.
 */
final class EndingScene extends Screen {

    public EndingScene() {
        sprite = new Sprite2(Display.loadSpriteData(24, true));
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
        drawTiled(g, 0, x, y);
    }
}
