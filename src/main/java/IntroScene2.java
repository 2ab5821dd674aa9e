/*
 * Shows one animated sprite at 120, 150, with its frame taken from the canvas frame counter. paint
 * reapplies the game palette on every call.
 */
import javax.microedition.lcdui.Graphics;

final class IntroScene2 extends Screen {

    Sprite2 introSprite;
    public IntroScene2() {


        SpriteData data = Display.loadSpriteData(28, true);
        data.addPalette(GameState.palette, 0, -1, -1);
        introSprite = new Sprite2(data);
    }

    final void reset() {}
    final void step() {}

    final void paint(Graphics g, int cx, int cy) {
        graphics = g;

        introSprite.setPalette(GameState.palette);
        introSprite.drawAnimated(g, 1, MainCanvas.frameCount, 120, 150, 0);
    }
}
