/**
 * A layer that counts its painted frames from the last reset.
 */
abstract class SceneLayer extends Screen {

    /**
     * Per instance, unlike SceneBase.direction, so each layer counts on its own.
     */
    int frame;
}
