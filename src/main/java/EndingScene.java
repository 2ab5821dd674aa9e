// Background of SceneHost type 7 (CreditsScene): sheet 24 scrolled by the camera position.
final class EndingScene extends TiledScene {

    public EndingScene() {
        // Sheet 24 is the credits background; TiledScene receives the 1 unchanged.
        super(24, 1);
    }
}
