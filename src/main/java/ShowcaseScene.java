import javax.microedition.lcdui.Graphics;

// Background of SceneHost type 8 (ChallengeScene): sheet 25 scrolled by the camera position.
final class ShowcaseScene extends TiledScene {

    public ShowcaseScene(Graphics g) {
        // Sheet 25; MapScene passes the same second argument with sheet 20.
        super(25, 1);
        graphics = g;
    }
}
