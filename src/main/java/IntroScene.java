import javax.microedition.lcdui.Graphics;

final class IntroScene extends SceneLayer {

    int offsetX;

    int offsetY;

    int layerX;

    int layerY;

    int layer2X;

    int layer2Y;

    public IntroScene() {
        super.sprite = new Sprite2(GameUtil.loadTileMap(40, true));

        super.sprite.tileMap.prepare(GameState.sceneLength, 0, -1, -1);
        super.sprite.loadFrames(GameState.sceneLength);
        // The source is released only after loadFrames has built the frames from it.
        super.sprite.tileMap.releaseSource();

        super.width = GameUtil.screenWidth;
        super.height = GameUtil.screenHeight;

        GameUtil.randomRange(40, 80);

        GameUtil.randomRange(140, 190);

        GameUtil.randomRange(70, 130);

        GameUtil.randomRange(-40, 80);

        GameUtil.randomRange(140, 190);

        GameUtil.randomRange(70, 130);
    }

    final void resetFrame() {
        frame = 0;
    }

    final void scroll() {
        offsetX -= 9;

        offsetY -= 9;

        layerX -= 9;

        layerY -= 3;

        layer2X -= 3;

        layer2Y -= 3;
    }

    /**
     * On the first call after resetFrame animation 2 is left out; later calls draw it between 1
     * and 3.
     */
    final void paint(Graphics g, int i, int j) {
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
