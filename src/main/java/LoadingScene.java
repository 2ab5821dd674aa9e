/**
 * Shown by MainCanvas.setScene(id, true): a loading bar for a few frames, then the scene id is
 * built; active is true while it runs.
 */
final class LoadingScene extends BaseScreen {

    static boolean active;

    static final int STEPS = 4;

    int targetId;

    LoadingScene(boolean fromMenu, int id) {
        this.fromMenu = fromMenu;
        targetId = id;
        // Cleared only in onLeave, so it stays true until the target scene replaces this one.
        active = true;
    }

    void onLeave(int step) {
        active = false;
    }

    void setState(int newState) {
        state = newState;
        frameTick = 0;
    }

    void handleInput() {
    }

    void update() {
        // the bar is drawn full once before the next scene is built
        if (frameTick >= STEPS) {
            MainCanvas.setScene(targetId, false);
            return;
        }
        frameTick++;
    }

    void render() {
        // frameTick runs from 0 to STEPS, so the last frame shows the bar full.
        Display.drawProgress(frameTick, STEPS);
    }
}
