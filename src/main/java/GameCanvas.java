// Base of the twelve mini-games: the shared flow of loading (1007), ready (1000), play (1001),
// next level (1005), dying (1008), story goal (1009) and end (1002), with the HUD, the continue
// check, the pause menu and the results.
abstract class GameCanvas extends BaseScreen {

    // The hooks each mini-game fills beside BaseScreen's.
    abstract void startLevel();

    abstract void retryLevel();

    abstract void setLevel(int level);
}
