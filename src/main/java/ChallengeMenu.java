// Background of SceneHost type 5: sheet 22 scrolled by the camera position.
final class ChallengeMenu extends TiledScene {

    public ChallengeMenu() {
        // Sheet 22; BonusScene passes -1 where this passes 1.
        super(22, 1);
    }
}
