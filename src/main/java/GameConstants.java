// Save slot layout and the seed data of the rankings, shared by GameState and the list scenes.
interface GameConstants {

    // 6-17 per-game flags, 32-151 rank scores, 152-391 rank names, 392-393 player name,
    // 394-441 unlock blocks; 18-29 hold the story day progress and the sound setting.
    int SAVE_SLOT_COUNT = 442;

    /**
     * One flag per mini-game: slots 6 to 17 for the twelve games.
     */
    int SLOT_GAME_FLAGS = 6;

    int UNLOCK_STRIDE = 4;

    /**
     * Twelve blocks of UNLOCK_STRIDE 4; 394 + 48 = 442, the end of the save.
     */
    int UNLOCK_SLOT_COUNT = 48;

    int SLOT_CHANCES = 18;

    // four slots, one per stage of the day
    int SLOT_DAY_CLEARED = 19;

    // four slots, one per stage of the day
    int SLOT_STAGE_PLAYED = 23;

    int SLOT_STAGE_INDEX = 27;

    int SLOT_UNLOCKED_DAY = 28;

    int SLOT_SOUND = 29;

    // ten default entries per ranking group, high to low
    int[][] DEFAULT_SCORES = {
        {5000, 4000, 3000, 2500, 2000, 1500, 1000, 700, 500, 300},
        {5000, 4000, 3000, 2500, 2000, 1500, 1000, 700, 500, 300},
        {5000, 4000, 3000, 2500, 2000, 1500, 1000, 700, 500, 300},
        {5000, 4000, 3000, 2500, 2000, 1500, 1000, 700, 500, 300},
        {5000, 4000, 3000, 2500, 2000, 1500, 1000, 700, 500, 300},
        {5000, 4000, 3000, 2500, 2000, 1500, 1000, 700, 500, 300},
        {5000, 4000, 3000, 2500, 2000, 1500, 1000, 700, 500, 300},
        {5000, 4000, 3000, 2500, 2000, 1500, 1000, 700, 500, 300},
        {5000, 4000, 3000, 2500, 2000, 1500, 1000, 700, 500, 300},
        {5000, 4000, 3000, 2500, 2000, 1500, 1000, 700, 500, 300},
        {5000, 4000, 3000, 2500, 2000, 1500, 1000, 700, 500, 300},
        {5000, 4000, 3000, 2500, 2000, 1500, 1000, 700, 500, 300}
    };

    // text ids of the default ranking names
    int[] DEFAULT_NAME_IDS = {340, 341, 342, 343, 344, 345, 346, 347, 348, 349};
}
