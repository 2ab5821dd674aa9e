/*
 * Draws a full-screen intro from sprite set 40, recoloured with the current game palette. paint
 * draws animations 0, 1 and 3, plus 2 on every call except the first after reset, all at x width /
 * 2 and y 0. The animation frame comes from MainCanvas.frameCount, so the animation follows the
 * global frame count rather than step. step lowers the three layer offsets on each call.
 */
import javax.microedition.lcdui.Graphics;

final class IntroScene extends SceneLayer {

    int layer0X;

    int layer0Y;

    int layer1X;

    int layer1Y;

    int layer2X;

    int layer2Y;

    public IntroScene() {
        super.sprite = new Sprite2(Display.loadSpriteData(40, true));

        super.sprite.data.addPalette(GameState.palette, 0, -1, -1);
        super.sprite.setPalette(GameState.palette);
        // The source is released only after addPalette has built the palette from it.
        super.sprite.data.build();

        super.width = Display.screenWidth;
        super.height = Display.screenHeight;

        Display.random(40, 80);

        Display.random(140, 190);

        Display.random(70, 130);

        Display.random(-40, 80);

        Display.random(140, 190);

        Display.random(70, 130);
    }

    final void reset() {
        // Setting frame back to 0 makes the next paint take its first-call branch again.
        frame = 0;
    }

    final void step() {
        // Layer 0 moves by 9 on both axes, layer 1 by 9 and 3, and layer 2 by 3 on both, with no
        // wrap.
        layer0X -= 9;

        layer0Y -= 9;

        layer1X -= 9;

        layer1Y -= 3;

        layer2X -= 3;

        layer2Y -= 3;
    }

    /**
     * On the first call after reset animation 2 is left out; later calls draw it between 1
     * and 3.
     */
    final void paint(Graphics g, int cx, int cy) {
        super.graphics = g;

        if (frame == 0) {
            frame++;
            super.sprite.drawAnimated(super.graphics, 0, MainCanvas.frameCount, width / 2, 0);

            super.sprite.drawAnimated(super.graphics, 1, MainCanvas.frameCount, width / 2, 0);

            super.sprite.drawAnimated(super.graphics, 3, MainCanvas.frameCount, width / 2, 0);
        } else {
            super.sprite.drawAnimated(super.graphics, 0, MainCanvas.frameCount, width / 2, 0);
            super.sprite.drawAnimated(super.graphics, 1, MainCanvas.frameCount, width / 2, 0);
            super.sprite.drawAnimated(super.graphics, 2, MainCanvas.frameCount, width / 2, 0);
            super.sprite.drawAnimated(super.graphics, 3, MainCanvas.frameCount, width / 2, 0);
        }
    }
}
