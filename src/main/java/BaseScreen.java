// Base of every screen that MainCanvas drives: the menus, the overlays and the mini-games.
abstract class BaseScreen {

    static String fpsText;

    int state;
    int frameTick;
    int loadStep;
    int nextAction;
    boolean fromMenu;
    BaseScreen overlay;

    // The hooks every screen fills: leave, set state, input, tick, draw.
    abstract void onLeave(int step);

    abstract void setState(int newState);

    abstract void handleInput();

    abstract void update();

    abstract void render();

    public void processInput() {
        if (overlay != null) {
            // While an overlay is open, it takes all input and this screen gets none.
            overlay.processInput();
        } else {
            handleInput();
        }
    }

    // The per-frame tick (MainCanvas): an open overlay is ticked instead of this screen, and an
    // overlay that asks to close (nextAction 2) is dropped.
    public void tickFrame() {
        if (overlay != null) {
            overlay.tickFrame();
            // The closing overlay still finishes its last tick, and this screen resumes its
            // updates on the next frame.
            if (overlay.nextAction == 2) {
                overlay = null;
            }
        } else {
            update();
        }
    }

    public void renderFrame() {
        // The overlay is drawn after the screen, so it appears on top.
        render();
        if (overlay != null) {
            overlay.renderFrame();
        }
    }

    public void release() {
    }

    public void pause() {
    }

    void setLevel(int level) {
    }
}
