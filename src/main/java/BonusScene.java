// Background of SceneHost type 3 (PlayScreen2): sheet 21. paint gets the game's view offsets, which
// are added to world positions, so the tiles move with them.
final class BonusScene extends TiledScene {

    public BonusScene() {
        // Sheet 21; ChallengeMenu passes 1 where this passes -1.
        super(21, -1);
    }
}
