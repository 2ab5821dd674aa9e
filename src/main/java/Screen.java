import javax.microedition.lcdui.Graphics;

/**
 * A background layer that SceneHost drives: reset at each level start, step once a tick, and
 * paint with the camera offsets the game passes.
 */
abstract class Screen {

    Graphics graphics;

    int width;

    int height;

    int offsetX;

    int offsetY;

    Sprite2 sprite;

    abstract void reset();

    abstract void step();

    abstract void paint(Graphics g, int x, int y);

    /**
     * Tiles the frame over the screen, shifted left by x and up by y and wrapped at the frame's
     * size.
     */
    final void drawTiled(Graphics g, int frame, int x, int y) {
        // Frame sizes must be above 0, or the modulo below divides by zero.
        int w = sprite.getFrameWidth(frame);
        int h = sprite.getFrameHeight(frame);
        // Rows start within (-h, 0] for any y, as the columns do: y -10 with h 64 gives top -54.
        for (int top = -((y % h + h) % h); top < height; top += h) {
            for (int left = -((x % w + w) % w); left < width; left += w) {
                sprite.drawFrame(g, frame, left, top, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
