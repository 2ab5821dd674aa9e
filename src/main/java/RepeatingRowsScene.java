import javax.microedition.lcdui.Graphics;

final class RepeatingRowsScene extends Screen {

    Sprite2 rowSprite;

    public RepeatingRowsScene() {
        rowSprite = new Sprite2(Display.loadSpriteData(37, false));
        int layer = 0;
        // Only mode 0 follows the theme. Every other mode uses layer 0.
        if (GameState.mode == 0) layer = GameState.palette;
        rowSprite.addPalette(layer, 0, -1);
        rowSprite.setPalette(layer);
        width = Display.screenWidth;
        height = Display.screenHeight;
    }

    final void reset() {
        offsetX = 0;
        offsetY = 0;
    }

    final void step() {
    }

    final void paint(Graphics g, int cx, int cy) {
        graphics = g;
        offsetX = cx;
        offsetY = cy;
        // Starts one 42-pixel row above the top so the rows tile down to 300 as the camera moves,
        // two pixels for each pixel of cy. For example, cy of 50 starts at 58 % 42 - 42 = -26.
        for (int row = (cy + cy % 42) % 42 - 42; row <= 300; row += 42)
            rowSprite.drawFrame(g, 1, 120 + cx, row);
        rowSprite.drawFrame(g, 0, 120 + cx, 5 + cy);
    }
}
