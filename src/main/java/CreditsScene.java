/**
 * Mini-game 7: the same plain round as TitleScene, over its own layer (SceneHost type 7,
 * EndingScene).
 */
final class CreditsScene extends TitleScene {

    CreditsScene(boolean fromMenu) {
        super(fromMenu, 7);
    }
}
