// The run state every stage starts from: the story goal counter and no invincibility left.
final class StageRunner {

    /**
     * These GameCanvas counters are static, so they keep their values from one stage to the next
     * unless cleared here.
     */
    static void reset() {
        GameCanvas.coins = 0;
        GameCanvas.invincibleTimer = 0;
    }
}
