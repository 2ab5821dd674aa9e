import javax.microedition.lcdui.Graphics;

/**
 * A background layer that is frame 0 of one sheet tiled over the screen in the stage's palette,
 * scrolled by the position given to paint (direction -1 when paint gets view offsets rather than a
 * camera position).
 */
abstract class TiledScene extends Screen {

    int direction;

    TiledScene(int sheet, int direction) {
        this.direction = direction;
        sprite = new Sprite2(Display.loadSpriteData(sheet, true));
        // The stage palette is built once, over every module of the sheet.
        sprite.addPalette(GameState.palette, 0, -1);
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
        sprite.setPalette(GameState.palette);
        // direction turns the position into a tile offset: x 30 with direction -1 draws the tiles
        // shifted by -30.
        drawTiled(g, 0, direction * x, direction * y);
    }
}
