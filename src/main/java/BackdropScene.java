/*
 * Draws a vertically scrolling backdrop: a solid fill, then five bands of alternating colour with
 * slanted edges, then a sprite frame that moves at a third of the camera speed with a particle
 * layer, and finally two foreground frames. reset must run before paint, because buildLayout
 * creates the particle system that paint updates. paint stores the Graphics in a shared field that
 * every drawing helper reads. It draws the ground before the scene so the sprites overlay the
 * bands.
 */
import javax.microedition.lcdui.Graphics;

final class BackdropScene extends SceneBase {

    int backdropY;

    ParticleSystem particles;

    public BackdropScene() {
        SpriteData data = Display.loadSpriteData(30, true);
        data.addPalette(GameState.palette, 0, -1, -1);
        sprite = new Sprite2(data);
        width = Display.screenWidth;
        height = Display.screenHeight;
    }

    final void reset() {
        offsetX = 0;
        offsetY = 0;
        buildLayout();
    }

    final void step() {
    }

    final void paint(Graphics g, int cx, int cy) {
        graphics = g;
        offsetY = cy;
        // The backdrop and the particles move at a third of the camera offset, so a cy of 90
        // places them at 30.
        backdropY = cy / 3;
        particles.update(0, cy / 3);
        sprite.setPalette(GameState.palette);
        // The shake direction flips on every painted frame.
        direction = 1 - direction;
        graphics.setColor(0xd0);
        graphics.fillRect(0, 0, 240, 300);
        drawGround();
        drawScene();
    }

    private void drawScene() {
        int bg = backdropY;
        // The backdrop frame stops at 320 however far the camera moves.
        if (bg >= 320) bg = 320;
        sprite.drawFrame(graphics, 10, 0, bg);
        particles.render(graphics);

        sprite.drawFrame(graphics, 13, 120, offsetY + 245);
        sprite.drawFrame(graphics, 14, 220, offsetY + 300 - 55);
    }

    private void buildLayout() {
        int[] spriteFrames = {6, 4};
        int[] altFrames = {7, 5};
        int[] spriteOffsets = {-1, -1};
        int[] basePositions = {66, 53};
        int[] layerIds = {0, 1};
        int[] layers = {1, 2};
        particles = new ParticleSystem(5, 2, true, layers, 1);
        particles.setSprites(sprite, spriteFrames, altFrames, spriteOffsets, basePositions, layerIds);
        particles.setSpawnArea(26, 20, 211, 200);
        particles.setRespawnArea(26, 20, 211, 270);
        particles.setCollisionBounds(26, 0, 211, height);
        particles.spawnAll();
    }

    private void drawGround() {
        graphics.setColor(0x5fe9ff);
        final int LIGHT_ROW = 0x00eed6;
        final int DARK_ROW = 0x5fffe7;
        // In each band, entry 0 is the band's height, entry 1 is the height of the triangle on its
        // top edge and entry 3 the one on its bottom edge; the other entries are not read here.
        // The heights add up to 345.
        int[][] bands = {{64, 0, 0, 0, 1}, {44, 10, 0, 0, 0}, {68, -6, 0, 0, 1}, {79, -8, 0, 0, 0}, {90, -23, 0, 0, 1}};
        // The bands scroll at a quarter of the camera speed, wrapped by the screen height. With a
        // height of 300, an offsetY of 1300 gives 325 % 300 = 25.
        int scroll = (offsetY / 4) % height;
        drawBands(scroll, bands, LIGHT_ROW, DARK_ROW);
        drawBandEdges(scroll, bands, LIGHT_ROW, DARK_ROW);
        // A second copy above fills the gap once the bands have scrolled
        if (offsetY != 0) {
            drawBands(scroll - height, bands, LIGHT_ROW, DARK_ROW);
            drawBandEdges(scroll - height, bands, LIGHT_ROW, DARK_ROW);
        }
    }

    private void drawBands(int y, int[][] bands, int colorA, int colorB) {
        int cy = y;
        for (int band = 0; band < 5; band++) {
            if (band % 2 == 0) graphics.setColor(colorA);
            else graphics.setColor(colorB);
            graphics.fillRect(0, cy, width, bands[band][0]);
            cy += bands[band][0];
        }
    }

    private void drawBandEdges(int y, int[][] bands, int colorA, int colorB) {
        int cy = y;
        for (int band = 0; band < 5; band++) {
            if (band % 2 == 0) graphics.setColor(colorA);
            else graphics.setColor(colorB);
            // The edge triangles shift by a quarter of offsetX, which is 0 after reset.
            if (bands[band][1] != 0) drawTriangle(22 + offsetX / 4, cy, 189, bands[band][1]);
            cy += bands[band][0];
            if (bands[band][3] != 0) drawTriangle(22 + offsetX / 4, cy, 189, bands[band][3]);
        }
    }

    private void drawTriangle(int x, int y, int w, int h) {
        // This is a right triangle with its vertical side at x + w. A negative h points it upward.
        graphics.fillTriangle(x, y, x + w, y, x + w, y + h);
    }
}
