import javax.microedition.lcdui.Graphics;

/**
 * A necklace of GameScreen (scene 6): state 2 waits to be collected, the host sets 15 on pickup,
 * which plays the collect animation and ends in -1 (removed). Positions are kept scaled by 1000.
 */
final class Turret extends Sprite {

    GameScreen host;
    int frame;

    Turret(GameScreen host, int x, int y) {
        this.host = host;
        baseX = x;
        this.x = x;
        baseY = y;
        this.y = y;
        state = 2;
    }

    public final void tick() {
        // the level shift moves only baseX, so the hit point follows it here
        x = baseX;
        y = baseY;
        // frame counts ticks in state 15; the necklace is removed once it reaches 6.
        if (15 == state && ++frame > 5) {
            state = -1;
        }
    }

    public final void paint(Graphics g, int camX, int camY) {
        if (15 == state) {
            // Positions are scaled by 1000: baseX 52000 and camX 2000 draw at x 50.
            host.drawSparkle((baseX - camX) / 1000, (baseY - camY) / 1000, frame);
        } else if (2 == state) {
            // Any other state draws nothing.
            host.drawSprite(0, (baseX - camX) / 1000, (baseY - camY) / 1000, Graphics.HCENTER | Graphics.VCENTER);
        }
    }
}
