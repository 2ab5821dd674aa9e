import javax.microedition.lcdui.Graphics;

/**
 * The arena of scene 5 around the play: a back layer under everything and a front layer over it,
 * whose crowd reacts for hitTimer ticks after a hit and catchTimer ticks after a catch. Its
 * animation 5 is the victory banner that LevelScreen draws in state 1009.
 */
final class Hud {

    /**
     * Static, so the play code sets them without holding the Hud; reset clears both.
     */
    static int hitTimer;
    static int catchTimer;

    Sprite2 sprite;

    Hud() {
        sprite = new Sprite2(Display.loadSpriteData(33, true));
    }

    void reset() {
        hitTimer = 0;
        catchTimer = 0;
    }

    /**
     * Frame 0 is the arena behind the play.
     */
    void drawBack(Graphics g, int x, int y) {
        sprite.drawFrame(g, 0, x, y);
    }

    /**
     * Frame 1 is the stand in front; its crowd plays animation 3 after a hit, 4 after a catch and
     * the idle animation 2 otherwise. Each frame drawn counts the reaction down by one.
     */
    void drawFront(Graphics g, int x, int y) {
        sprite.drawFrame(g, 1, x, y);
        // A hit reaction wins over a catch when both timers run.
        if (hitTimer > 0) {
            // The frame rises as the timer falls: a timer of 3 shows frame 8.
            sprite.drawAnimated(g, 3, 11 - hitTimer, x, y);
            hitTimer--;
        } else if (catchTimer > 0) {
            // Same scheme, one frame later: a timer of 3 shows frame 9.
            sprite.drawAnimated(g, 4, 12 - catchTimer, x, y);
            catchTimer--;
        } else {
            sprite.drawAnimation(g, 2, x, y);
            sprite.advance(2);
        }
    }
}
