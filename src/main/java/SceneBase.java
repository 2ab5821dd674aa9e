/**
 * A layer whose painting also drives the screen shake: direction flips between 0 and 1 on every
 * painted frame, and TowerDefenseScreen moves its view by it while the tower collapses.
 */
abstract class SceneBase extends Screen {

    /**
     * Static, so every such layer flips and reads one shared value.
     */
    static int direction;
}
