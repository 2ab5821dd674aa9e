import javax.microedition.lcdui.Graphics;

// Background of SceneHost types 1 and 2 (ShopScene): sheet 20 scrolled by the camera position.
final class MapScene extends TiledScene {

    public MapScene(Graphics g) {
        // Sheet 20; ShowcaseScene passes the same second argument with sheet 25.
        super(20, 1);
        graphics = g;
    }
}
