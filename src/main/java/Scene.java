import javax.microedition.lcdui.Graphics;

/**
 * Background of SceneHost type 6 (GameScreen), drawn in depth layers between the game's actors:
 * layer 3 is the farthest, 1 the middle, 2 in front of the actors, each frame n of sheet 23 laid
 * side by side and scrolled by the game's parallax x at a speed that falls with depth; layer 4 is
 * the fall, animation 4 played on elapsed. Positions come scaled by 1000.
 */
final class Scene extends Screen {

    /** Ticks since the last reset; the game zeroes it when the fall starts. */
    long elapsed;

    /** World shift added back to the parallax x, so the layers do not jump when the game shifts its world. */
    int shift;

    public Scene(Graphics g) {
        graphics = g;
        sprite = new Sprite2(Display.loadSpriteData(23, true));
        sprite.addPalette(GameState.palette, 0, -1);
        width = Display.screenWidth;
        height = Display.screenHeight;
    }

    final void reset() {
        elapsed = 0;
        shift = 0;
    }

    final void step() {
        elapsed++;
    }

    /**
     * Layer 4 is left out of paint and needs its own paintLayer call.
     */
    final void paint(Graphics g, int x, int y) {
        paintLayer(g, x, y, 3);
        paintLayer(g, x, y, 1);
        paintLayer(g, x, y, 2);
    }

    final void shiftBy(int dx) {
        shift += dx;
    }

    final void paintLayer(Graphics g, int parallaxX, int cameraY, int layer) {
        graphics = g;
        sprite.setPalette(GameState.palette);
        if (layer == 4) {
            // The fall ignores scrolling: its frame comes from elapsed and it sits at the screen
            // centre.
            sprite.drawAnimated(g, 4, elapsed, width / 2, height / 2);
            return;
        }
        // Layer 3 moves at a quarter, 1 at a half, 2 at full speed: parallax 8000 gives x 2, 4 and
        // 8.
        int speed = layer == 3 ? 4 : (layer == 1 ? 2 : 1);
        int x = (parallaxX + shift) / 1000 / speed;
        int y = -cameraY / 1000 / speed;
        int w = sprite.getFrameWidth(layer);
        // The start wraps into (-w, 0] for negative x too: x -5 with w 40 gives left -35.
        for (int left = -((x % w + w) % w); left < width; left += w) {
            sprite.drawFrame(g, layer, left, y);
        }
    }
}
