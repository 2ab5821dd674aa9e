/*
 * Holds one Screen chosen by a numeric type and forwards reset, update and paint to it; update
 * calls the screen's step. Types 1 and 2 both build a MapScene. A type outside 0 to 11 leaves
 * scene null, and the forwarding methods then throw NullPointerException.
 */
import javax.microedition.lcdui.Graphics;

public final class SceneHost {

    int type;
    Screen scene;

    public SceneHost(Graphics g, int type) {
        this.type = type;
        scene = createScene(g, this.type);
    }

    private static Screen createScene(Graphics g, int type) {
        switch (type) {
            case 0:
                return new IntroScene();
            case 1:
                return new MapScene(g);
            case 2:
                return new MapScene(g);
            case 3:
                return new BonusScene();
            case 4:
                return new BossScene();
            case 5:
                return new ChallengeMenu();
            case 6:
                return new Scene(g);
            case 7:
                return new EndingScene();
            case 8:
                return new ShowcaseScene(g);
            case 9:
                return new RepeatingRowsScene();
            case 10:
                return new IntroScene2();
            case 11:
                return new BackdropScene();
        }
        return null;
    }

    public final void reset() {
        scene.reset();
    }

    public final void update() {
        scene.step();
    }

    public final void paint(Graphics g, int x, int y) {
        scene.paint(g, x, y);
    }
}
