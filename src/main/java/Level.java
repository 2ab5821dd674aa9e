import javax.microedition.lcdui.Graphics;

/**
 * The player of GameplayScreen. The keys steer a lead point (targetX, a world x, at targetY, a
 * screen row), and the character hangs below it on a tether: the Seeker actor. mode is the latched
 * steering: 0 left, 1 right, 2 straight on. A jump lifts the lead point from its floor row floorY
 * and lets it fall back.
 */
final class Level {

    Seeker actor;
    int mode;
    int targetX;
    int targetY;
    int floorY;
    int jumpSpeed;

    Level(Graphics g) {
        mode = 2;
        targetX = 120;
        floorY = 40;
        targetY = floorY;
        actor = new Seeker(g, targetX, targetY, 220);
    }

    final void setSprite(Sprite2 sprite) {
        actor.setSprite(sprite);
    }

    final void update() {
        if (0 == mode) {
            // Steering moves the lead point 4 world units per frame until the mode changes.
            targetX -= 4;
        } else if (1 == mode) {
            targetX += 4;
        }
        // Also runs with speed 0 above the floor, as after land, so the point still falls back.
        if (0 != jumpSpeed || targetY < floorY) {
            targetY -= jumpSpeed;
            jumpSpeed -= 2;
            // Snaps to the floor row and stops, so a fall never goes below it.
            if (targetY >= floorY) {
                targetY = floorY;
                jumpSpeed = 0;
            }
        }
        actor.chase(targetX, targetY);
        actor.tick();
    }

    // Jumps only from the floor row: it rises 42 rows and is back after 13 frames.
    final void jump() {
        if (targetY == floorY) {
            jumpSpeed = 12;
        }
    }

    // A pickup ends the rise, so the lead point falls back to the floor.
    final void land() {
        if (0 < jumpSpeed) {
            jumpSpeed = 0;
        }
    }

    final void advance() {
        actor.renderer.flash(16, 20);
    }

    final void startFade(int flags, int time) {
        actor.renderer.flash(flags, time);
    }

    final void paint(Graphics g, int camX, int camY) {
        actor.paint(g, camX, camY);
    }
}
