/*
 * The marker moves only through chase. Each call sets the target and picks animation variant 5, 6
 * or 7 from the distance. It then nudges baseX with a clamped running velocity, while y stays
 * pinned at a fixed depth below the target. tick merely copies the base position into x and y and
 * advances the animation. paint branches on the current scene's state, drawing special forms for
 * 1008 and 1009. In other states it draws the tether, the scene's indicators and a popup that
 * consumes GameplayScreen.cooldown. It casts the current scene to GameplayScreen, so it can paint
 * only while that scene is active.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Marker that drifts toward a target point and draws a tether line to it.
 * It is the character that GameplayScreen's Level hangs below its lead point.
 */
public final class Seeker extends Sprite {

    Actor renderer;
    int targetX;
    int targetY;
    int tetherLength;
    Sprite2 sprite;
    int frameIndex;
    int frameVariant;
    int stepX = 0;

    public Seeker(Graphics g, int leadX, int leadY, int length) {
        tetherLength = length;
        // Start position is offset from (leadX, leadY) by the table value at index 0 scaled by
        // tetherLength/1000: with x read from sinTable and y from cosTable, 0 points straight down.
        baseX = leadX + (Display.sinTable[0] * tetherLength) / 1000;
        baseY = leadY + (Display.cosTable[0] * tetherLength) / 1000;
        chase(leadX, leadY);
        renderer = new Actor(g, GameState.difficulty);
        renderer.setType(11);
        initRenderer();
    }

    public final void reset() {
        renderer = null;
    }

    public final void setSprite(Sprite2 sprite2) {
        sprite = sprite2;
        // Resets animation 8 to its first frame whenever a new sprite is attached.
        sprite.setFrame(8, 0);
    }

    private void initRenderer() {
        renderer.reset();
        renderer.setFacing(16);
        renderer.setPose(1);
    }

    public final int handleEvent(int type, int newX, int newY, int param) {
        switch (type) {
            case 3:
                baseX = x = newX;
                baseY = y = newY;
                break;
        }
        return 0;
    }

    public final void tick() {
        sprite.advance(frameVariant);
        x = baseX;
        y = baseY;
        frameIndex = (frameIndex + 1) % 3;
    }

    public final void paint(Graphics g, int camX, int camY) {
        g.setColor(0);
        // Odd difficulties draw with palette 2 and even ones with palette 0. The palette is set
        // back to 0 after drawing, so later users of the same Sprite2 are untouched.
        sprite.setPalette(GameState.difficulty % 2 == 0 ? 0 : 2);
        // While the shared invincibility timer runs, a shield is drawn under the marker.
        if (GameCanvas.invincibleTimer > 0)
            ((GameplayScreen) MainCanvas.currentScene).drawShield(projectX(x - camX, y), y);
        if (MainCanvas.currentScene.state == 1008) {
            sprite.drawAnimation(g, 8, projectX(x - camX, y), y, Graphics.TOP | Graphics.LEFT);
            sprite.advance(8);
        } else if (MainCanvas.currentScene.state == 1009) {
            // Two lines one pixel apart give a two-pixel-wide tether.
            g.drawLine(projectX(x - camX, y), y, projectX(targetX - camX, targetY), targetY);
            g.drawLine(projectX(x - camX, y) + 1, y, projectX(targetX - camX, targetY) + 1, targetY);
            sprite.drawAnimated(g, 10, MainCanvas.frameCount, projectX(x - camX, y), y);
            int frame;
            int timer;
            // The HUD frame is 29 for the first 10 ticks of the scene's stateTimer, then 30. It is
            // drawn 40 pixels to each side and 40 below.
            if ((timer = ((GameplayScreen) MainCanvas.currentScene).stateTimer) < 10)
                frame = 29;
            else
                frame = 30;
            GameCanvas.hudSprite.drawAnimated(g, frame, timer, projectX(x - camX, y) - 40, y + 40);
            GameCanvas.hudSprite.drawAnimated(g, frame, timer, projectX(x - camX, y) + 40, y + 40);
        } else {
            g.drawLine(projectX(x - camX, y), y, projectX(targetX - camX, targetY), targetY);
            g.drawLine(projectX(x - camX, y) + 1, y, projectX(targetX - camX, targetY) + 1, targetY);
            sprite.drawAnimation(g, frameVariant, projectX(x - camX, y), y, Graphics.TOP | Graphics.LEFT);
            ((GameplayScreen) MainCanvas.currentScene).drawIndicators();
            ((GameplayScreen) MainCanvas.currentScene).drawLabel(projectX(x - camX, y), y - 30);
            // Each paint consumes one tick of the shared cooldown, so a cooldown of 20 plays popup
            // frames 0 to 19.
            if (GameplayScreen.cooldown > 0) {
                GameCanvas.iconSprite.drawAnimated(g, 4, 20 - GameplayScreen.cooldown, projectX(x - camX,y), y - 35);
                GameplayScreen.cooldown--;
            }
        }
        sprite.setPalette(0);
        // The Actor faces 1 when the projected tether is longer than 270 and 16 otherwise. Only
        // those two facings are switched between.
        if (270 < Display.distance(projectX(targetX - camX, targetY), targetY, projectX(x - camX, y), y)) {
            if (16 == renderer.facing)
                renderer.setFacing(1);
        } else if (1 == renderer.facing)
            renderer.setFacing(16);
        // In state 1008 the Actor is hidden; otherwise it is placed 4 pixels below the marker.
        if (MainCanvas.currentScene.state != 1008) {
            renderer.setPosition(projectX(x - camX, y + 4), y + 4 + camY);
            renderer.paint(g, 0, camY + 5);
        } else
            renderer.hide();
    }

    public final boolean contains(int px, int py) {
        return false;
    }

    public final void chase(int leadX, int leadY) {
        targetX = leadX;
        targetY = leadY;
        int dist = Display.distance(targetX, targetY, baseX, baseY);
        // Over 290 gives variant 7, over 251 to 290 gives 6, and 250 or less gives 5.
        if (290 < dist)
            frameVariant = 7;
        else if (250 < dist)
            frameVariant = 6;
        else
            frameVariant = 5;
        // Squared distance over 2500 (50 units) adds a step of 2 and over 1681 (41 units) a step
        // of 1, signed toward the lead.
        dist = distanceSq(leadX, leadY, baseX, baseY);
        int step = 0;
        if (2500 < dist)
            step = 2;
        else if (1681 < dist)
            step = 1;
        if (leadX < baseX)
            step *= -1;
        // stepX acts as a velocity clamped to ±5. Three far calls to the right give 2, 4, then 5.
        // Within 41 units the step is 0 and the velocity is kept, not reduced.
        stepX += step;
        if (5 < stepX)
            stepX = 5;
        if (-5 > stepX)
            stepX = -5;
        baseX += stepX;
        // The vertical position ignores the horizontal drift: always the target's y plus
        // cosTable[0] × tetherLength / 1000.
        baseY = targetY + (Display.cosTable[0] * tetherLength) / 1000;
        x = baseX;
        y = baseY;
    }

    private static int distanceSq(int x1, int y1, int x2, int y2) {
        return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
    }

    private static int projectX(int worldX, int worldY) {
        return GameplayScreen.projectX(worldX, worldY);
    }

}
