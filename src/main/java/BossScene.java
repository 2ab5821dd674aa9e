/*
 * Runs a scene made of a tiled background and a list of actors. step ticks every actor from head
 * to tail and drops any whose state becomes -1. paint draws the background, then each actor in the
 * same order, so later-added actors are drawn over earlier ones. timer counts down from 15 and is
 * set back to 15 once it drops below zero.
 */
import javax.microedition.lcdui.Graphics;

public final class BossScene extends SceneLayer {

    ActorList sceneList;

    Sprite2 background;

    int timer;

    public BossScene() {
        sceneList = new ActorList();
        SpriteData data = Display.loadSpriteData(10, true);
        data.addPalette(GameState.palette, 0, -1, -1);
        background = new Sprite2(data);
        background.setAnimation(0, true);
    }

    private void resetTimer() {
        timer = 15;
    }

    public final void reset() {
        timer = 15;

        sceneList.clear();
    }

    public final void step() {
        timer--;

        if (0 > timer) {
            resetTimer();
        }

        sceneList.resetToHead();
        while (null != sceneList.cursor) {
            sceneList.cursor.tick();
            if (-1 == sceneList.cursor.state) {
                // removal already moves the cursor on
                sceneList.removeCurrent();
                continue;
            }
            if (sceneList.cursor == sceneList.tail) {
                return;
            }
            sceneList.moveToNext();
        }

    }

    private void drawBackground(Graphics g, int offsetY) {
        background.setPalette(GameState.palette);
        int bw = background.getFrameWidth(0);
        int bh = background.getFrameHeight(0);
        // Rows are spaced by the frame height and shifted up by offsetY % bh plus one full tile;
        // e.g. bh 32 and offsetY 40 give 11 rows, from y -40 to y 280.
        for (int j = 0; j < 300 / bh + 2; j++) {
            for (int i = 0; i < 240 / bw + 1; i++) {
                background.drawFrame(g, 0, i * bw, j * bh - offsetY % bh - bh);
            }
        }
        background.setPalette(0);
    }

    public final void paint(Graphics g, int offsetX, int offsetY) {
        drawBackground(g, offsetY);
        sceneList.resetToHead();
        for (; null != sceneList.cursor; sceneList.moveToNext()) {
            sceneList.cursor.paint(g, offsetX, offsetY);
            if (sceneList.cursor == sceneList.tail) {
                break;
            }
        }
    }
}
