// Base of every screen that MainCanvas drives: the menus, the overlays and the mini-games.
abstract class BaseScreen {

    static String fpsText;

    int state;
    int stage;
    int frameTick;
    int ticks;
    int loadStep;
    int nextAction;
    boolean fromMenu;
    BaseScreen overlay;
    BaseScreen current;

    // The hooks every screen fills: leave, set state, input, tick, draw.
    abstract void onLeave(int step);

    abstract void setState(int newState);

    abstract void handleInput();

    abstract void update();

    abstract void render();

    public void processInput() {
        if (overlay != null) {
            overlay.processInput();
        } else {
            handleInput();
        }
    }

    public void renderFrame() {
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
