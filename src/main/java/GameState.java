/*
 * Keeps the game's session state in static fields and its persistent progress in saveData, one int
 * per slot; readData loads it from record 1 of an RMS record store and writeData stores it back.
 * Story play goes through table 69 four rows per day: chooseNextStage picks a row among the day's
 * stages, loadGameInfo copies it into the fields, and advanceStage records the outcome. A failed
 * stage spends a chance; once all four are cleared, the day's games are opened. Each ranking group
 * keeps ten scores and packed names in fixed slots, highest first. addScore, trySpendScore,
 * saveName, saveSettings and unlockAll save at once, while setValue, insertRank and resetProgress
 * only change memory.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

final class GameState implements GameConstants {

    // the running game (scene id 0-11 = ranking group)
    static int currentStage;
    static int stage;

    // 0 story, 1 challenge
    static int mode;

    static int screen;
    static int previousScreen;

    static int pendingExit;
    static int pendingSave;

    static int menuIndex;
    static int choice;
    static int menuSelection;
    static int menuSubIndex;

    // the music track of the games
    static int music = 657;

    static int face;

    static int gameId = -1;

    static int difficulty;

    static int palette;

    static int requiredItems;

    static int startLevel;

    /**
     * Holds table 69 only while loadGameInfo or advanceStage reads it; both set it back to null
     * afterwards.
     */
    static int[][] gameTable;

    static int loopCounter;

    static int lastGameIndex;

    static int pendingCount;
    static int pendingIndex;

    static String playerName;

    static int[] scoreValues;
    static String[] rankNames;

    /**
     * Name of the RMS record store; its record 1 holds the whole save.
     */
    static String saveFileName = "RRR3_6_SaveData.dat";

    /**
     * Slots used here: 2 flags a saved name, 3 holds the score, 32 + group * 10 + rank holds the
     * ranking scores, 152 + (group * 10 + rank) * 2 holds two packed name ints per entry, 392
     * holds the packed player name, and 394 onward hold the unlock flags.
     */
    static final int[] saveData = new int[GameConstants.SAVE_SLOT_COUNT];

    /**
     * Record length in bytes, four per slot as writeData packs them.
     */
    static final int saveSize = GameConstants.SAVE_SLOT_COUNT * 4;

    /**
     * Reads one row of table 69 into the static fields; row must be a valid row index. The row
     * layout is gameId, requiredItems, startLevel, palette, difficulty.
     */
    static void loadGameInfo(int row) {
        System.out.println("etGameInfo: ");

        face = 0;

        gameTable = DataLoader.load(69);
        // Each day owns four consecutive rows, so row % 4 is the stage's place in its day; e.g.
        // row 9 is stage 1 of day 2.
        int offset = row % 4;
        setValue(GameConstants.SLOT_STAGE_INDEX, offset);
        int[] info = gameTable[row];
        gameId = info[0];
        currentStage = gameId;
        requiredItems = info[1];
        startLevel = info[2];
        palette = info[3];
        difficulty = info[4];
        // Difficulty values 2 and 3 fold onto 0 and 1; any other value is kept.
        if (difficulty == 2) {
            difficulty = 0;
        } else if (difficulty == 3) {
            difficulty = 1;
        }

        gameTable = null;
    }

    public static void resetProgress() {
        // Five chances per round, and the played and cleared flags of all four stages go back to
        // 0.
        setValue(GameConstants.SLOT_CHANCES, 5);
        for (int i = 0; i < 4; i++) {
            setValue(GameConstants.SLOT_DAY_CLEARED + i, 0);
            setValue(GameConstants.SLOT_STAGE_PLAYED + i, 0);
        }
    }

    static int chooseNextStage(boolean forceSection) {
        // Place within the day of the stage stored last, as loadGameInfo set it.
        int lastIndex = getValue(GameConstants.SLOT_STAGE_INDEX);
        if (forceSection) {
            // Forced: any of the day's four stages, whatever has been played or cleared.
            return 4 * SelectGame.selectedStoryDay + Display.random(100) % 4;
        }

        int[] played = getValues(GameConstants.SLOT_STAGE_PLAYED, 4);
        int[] cleared = getValues(GameConstants.SLOT_DAY_CLEARED, 4);
        // With all four cleared, no candidate passes any of the loops below, so this may only be
        // called while a stage is left; advanceStage checks that first.
        if (played[0] == 1 && played[1] == 1 && played[2] == 1 && played[3] == 1) {
            int count = cleared[0] + cleared[1] + cleared[2] + cleared[3];
            // With one stage left, it may be the one just failed, so lastIndex is not excluded
            // here; with two or more left, the one played last is skipped.
            if (count == 3) {
                int candidate;
                do {
                    candidate = Display.random(100) % 4;
                } while (cleared[candidate] == 1);

                // Returned as a table 69 row: e.g. candidate 1 on day 2 gives row 9.
                return candidate + 4 * SelectGame.selectedStoryDay;
            } else {
                int candidate;
                do {
                    candidate = Display.random(100) % 4;
                } while (cleared[candidate] == 1 || candidate == lastIndex);
                return candidate + 4 * SelectGame.selectedStoryDay;
            }
        } else {
            // Not every stage has been tried yet, so the pick is one that is neither played nor
            // cleared.
            int candidate;
            do {
                candidate = Display.random(100) % 4;
            } while (cleared[candidate] == 1 || played[candidate] == 1);
            return candidate + 4 * SelectGame.selectedStoryDay;
        }
    }

    /**
     * Marks the current stage played, then either clears it (goalReached) or costs one chance. At
     * zero chances progress is reset and scene 18 shown; when all four stages are cleared the
     * day's rewards are granted, otherwise the next stage is loaded.
     */
    static void advanceStage(boolean goalReached) {
        StageRunner.reset();
        // The played flag is set whether or not the goal was reached.
        setValue(GameConstants.SLOT_STAGE_PLAYED + getValue(GameConstants.SLOT_STAGE_INDEX), 1);
        if (goalReached) {
            setValue(GameConstants.SLOT_DAY_CLEARED + getValue(GameConstants.SLOT_STAGE_INDEX), 1);
        } else {
            setValue(GameConstants.SLOT_CHANCES, getValue(GameConstants.SLOT_CHANCES) - 1);
            // Out of chances: the round restarts with fresh progress, and scene 18 is shown
            // instead of a next stage.
            if (getValue(GameConstants.SLOT_CHANCES) == 0) {
                GameState.resetProgress();
                writeData(false);
                MainCanvas.setScene(18, true);
                return;
            }
        }

        // The round is done only when all four stages of the day are cleared.
        int[] cleared = getValues(GameConstants.SLOT_DAY_CLEARED, 4);
        boolean roundDone = true;
        for (int i = 0; i < 4; i++) {
            if (cleared[i] == 0) {
                roundDone = false;
            }
        }

        if (roundDone) {
            System.out.println("SelectGame.s_selectedStroyDay: " + SelectGame.selectedStoryDay);
            gameTable = DataLoader.load(69);

            for (int i = 0; i < 4; i++) {
                int[] rowInfo = gameTable[SelectGame.selectedStoryDay * 4 + i];
                // Column 0 is the game id; its flag opens that game for challenge mode, as
                // hasProgress reads it.
                if (getValue(SLOT_GAME_FLAGS + rowInfo[0]) == 0) {
                    setValue(SLOT_GAME_FLAGS + rowInfo[0], 1);
                }

                // One unlock slot per game id and difficulty parity; e.g. id 3 with column 4 equal
                // to 3 sets slot 394 + 3 * UNLOCK_STRIDE + 1. The raw column is used, and % 2
                // folds 2 and 3 onto 0 and 1, as loadGameInfo does.
                if (getValue(394 + rowInfo[0] * GameConstants.UNLOCK_STRIDE + rowInfo[4] % 2) == 0) {
                    setValue(394 + rowInfo[0] * GameConstants.UNLOCK_STRIDE + rowInfo[4] % 2, 1);
                }

                writeData(false);
            }

            gameTable = null;
            SelectGame.completeDay();
            writeData(false);
            MainCanvas.setScene(18, true);
        } else {
            // The next stage's game id is also the scene id that starts it.
            loadGameInfo(chooseNextStage(false));
            writeData(false);
            MainCanvas.setScene(gameId, false);
        }
    }

    /**
     * The story goal of the stage: requiredItems (column 1 of table 69) items.
     */
    static boolean reachedGoal(int items) {
        return items >= requiredItems;
    }

    /**
     * No bounds check: an index outside 0 to SAVE_SLOT_COUNT - 1 throws
     * ArrayIndexOutOfBoundsException.
     */
    static void setValue(int index, int value) {
        saveData[index] = value;
    }

    private static void setValues(int startIdx, int[] values) {
        for (int i = 0; i < values.length; i++) {
            saveData[startIdx + i] = values[i];
        }
    }

    static int getValue(int index) {
        return saveData[index];
    }

    /**
     * Returns a new array, so callers such as insertRank can keep reading the old values while
     * saveData changes.
     */
    static int[] getValues(int startIdx, int count) {
        int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = saveData[startIdx + i];
        }

        return values;
    }

    static boolean alwaysAllowed() {
        return true;
    }

    static void resetSave() {
        try {
            // A delete that fails, e.g. when no store exists yet, is only logged, and the reset
            // goes on.
            RecordStore.deleteRecordStore(saveFileName);
        } catch (Exception ex) {
            Display.logError("saveData ERROR" + ex);
        }

        for (int i = 0; i < GameConstants.SAVE_SLOT_COUNT; i++) {
            saveData[i] = 0;
        }
        GameState.playerName = null;
        // writeData(true) seeds the defaults and saves them; readData then reloads what was
        // written.
        writeData(true);
        readData();
        SelectGame.unlockedDay = getValue(GameConstants.SLOT_UNLOCKED_DAY);
    }

    static int getScore() {
        return getValue(3);
    }

    static void addScore(int score) {
        // Slot 3 holds the score; the new value is saved at once.
        setValue(3, getValue(3) + score);
        writeData(false);
    }

    static boolean trySpendScore(int cost) {
        // Spends only if the score stays at or above zero: a score of 100 with cost 120 gives -20,
        // so nothing changes and false is returned; cost 100 leaves 0 and returns true.
        int score = getValue(3);
        score -= cost;
        if (score > -1) {
            setValue(3, score);
            writeData(false);

            return true;
        } else {
            return false;
        }
    }

    private static void initTables() {
        for (int i = 0; i < 12; i++) {
            // Each group gets its own random order of the default name ids before its ten default
            // scores are inserted.
            Display.shuffle(GameConstants.DEFAULT_NAME_IDS, 2);

            for (int j = 0; j < 10; j++) {
                // Goes through insertRank, which places each score by value rather than by
                // insertion order.
                GameState.insertRank(i, GameConstants.DEFAULT_SCORES[i][j],
                        Display.defaultName(GameConstants.DEFAULT_NAME_IDS[j]));
            }
        }
    }

    static int findRank(int gameId, int score) {
        int[] ranks = getRankScores(gameId);

        // Ties rank above the stored entry: with scores 900, 800, and so on, a new 800 gets index
        // 1; a score below all ten gives -1.
        for (int i = 0; i < 10; i++) {
            if (score >= ranks[i]) {
                return i;
            }
        }
        return -1;
    }

    static void loadRankNames(int groupId) {
        scoreValues = getRankScores(groupId);
        GameState.rankNames = new String[10];
        int[] nameChars = getRankNameCodes(groupId);

        for (int i = 0; i < 10; i++) {
            GameState.rankNames[i] = "";

            // Each name is rebuilt from its two packed ints.
            for (int j = 0; j < 2; j++) {
                GameState.rankNames[i] = GameState.rankNames[i]
                        + new String(Display.unpackChars(nameChars[(i * 2) + j]));
            }
        }
    }

    private static int[] getRankScores(int groupId) {
        // Ten score slots per group from 32; group 11 ends at slot 151, next to the name slots at
        // 152.
        return getValues(32 + groupId * 10, 10);
    }

    private static int[] getRankNameCodes(int groupId) {
        // Twenty name slots per group from 152; group 11 ends at slot 391, next to the player name
        // at 392.
        return getValues(152 + groupId * 10 * 2, 20);
    }

    static void insertRank(int gameId, int score, String name) {
        int[] ranks = getRankScores(gameId);
        int[] nameChars = getRankNameCodes(gameId);

        // The table is highest first, so the first entry the score reaches is its place.
        for (int i = 0; i < 10; i++) {
            if (score < ranks[i]) {
                continue;
            }

            setValue(32 + gameId * 10 + i, score);
            if (name != null) {
                // With a null name, the two name slots at i are left as they were.
                setValues(152 + (gameId * 10 + i) * 2, Display.packBytes(name.getBytes()));
            }

            // shift the lower entries down by one place
            for (int j = i + 1; j < 10; j++) {
                // ranks and nameChars are copies taken before any write, so each entry moves down
                // from its old place and the tenth entry drops off.
                setValue(32 + gameId * 10 + j, ranks[j - 1]);

                for (int k = 0; k < 2; k++) {
                    setValue(152 + (gameId * 10 + j) * 2 + k, nameChars[(j * 2 - 2) + k]);
                }
            }
            break;
        }
    }

    static void saveName(String name) {
        // The normalised form is both stored in slots from 392 and kept as playerName.
        String s = Display.normalizeName(name);
        GameState.setValues(392, Display.packBytes(s.getBytes()));
        GameState.playerName = s;
        writeData(false);
    }

    /**
     * playerName is left unchanged unless slot 2 equals 1.
     */
    static void loadName() {
        if (saveData[2] == 1) {
            GameState.playerName = new String(Display.unpackBytes(GameState.getValues(392, 2)));
        }
    }

    static void readData() {
        InputStream bais;
        RecordStore rst = null;

        try {
            // false means the store is not created here, so a missing store lands in the catch.
            rst = RecordStore.openRecordStore(saveFileName, false);
            byte[] data = rst.getRecord(1);
            rst.closeRecordStore();

            bais = new ByteArrayInputStream(data);
        } catch (Exception ex) {
            // rst is still null if opening failed, and the exception that close then throws is
            // swallowed.
            try {
                rst.closeRecordStore();
            } catch (Exception closed) {
            }
            // With no readable save, defaults are seeded into saveData and written out.
            writeData(true);

            return;
        }

        try {
            // A read that fails partway only prints; slots read before the failure keep their new
            // values, and the rest keep their old ones.
            for (int i = 0; i < GameConstants.SAVE_SLOT_COUNT; i++) {
                saveData[i] = Display.readInt(bais);
            }

            bais.close();
        } catch (Exception ex) {
            System.out.println("Alex: readData readData Exception:" + ex);
        }
    }

    static void writeData(boolean reset) {
        byte[] record = new byte[saveSize];

        int offset = 0;

        try {
            // A reset clears slots 0, 1, 2, 4 and 5 and the twelve game flags, gives five chances
            // and seeds the ranking tables; other slots keep their values.
            if (reset) {
                saveData[4] = 0;

                saveData[5] = 0;

                saveData[2] = 0;

                saveData[0] = 0;

                for (int i = 0; i < 12; i++) {
                    saveData[SLOT_GAME_FLAGS + i] = 0;
                }
                saveData[1] = 0;

                saveData[GameConstants.SLOT_CHANCES] = 5;

                initTables();
            }

            for (int i = 0; i < GameConstants.SAVE_SLOT_COUNT; i++) {
                offset = Display.writeInt(saveData[i], record, offset);
            }

            // true creates the store if it is missing; the first record added to a new store gets
            // ID 1, the one readData reads.
            RecordStore rst = RecordStore.openRecordStore(saveFileName, true);
            if (rst.getNumRecords() < 1) {
                rst.addRecord(record, 0, saveSize);
            } else {
                rst.setRecord(1, record, 0, saveSize);
            }
            rst.closeRecordStore();
        } catch (Exception ex) {
            // A failed save is only logged; saveData in memory still holds the values.
            Display.logError("saveData ERROR" + ex);

            return;
        }
    }

    /**
     * Loads the save and the player's name at start-up and restores the open story day and the
     * sound setting.
     */
    static void init() {
        readData();
        loadName();
        SelectGame.unlockedDay = getValue(GameConstants.SLOT_UNLOCKED_DAY);
        Display.setSoundOn(getValue(GameConstants.SLOT_SOUND) == 1);
    }

    static void saveSettings() {
        // Stored as 1 for on and 0 for off, as init reads it back.
        setValue(GameConstants.SLOT_SOUND, Display.isSoundOn() ? 1 : 0);
        writeData(false);
    }

    /**
     * True once any game is open for challenge mode.
     */
    static boolean hasProgress() {
        for (int i = 0; i < 12; i++) {
            if (saveData[SLOT_GAME_FLAGS + i] != 0) {
                return true;
            }
        }
        return false;
    }

    static void unlockAll() {
        for (int i = 0; i < 12; i++) {
            saveData[SLOT_GAME_FLAGS + i] = 1;
        }

        // Each step of UNLOCK_STRIDE sets the four slots at its start, i + 394 to i + 397.
        for (int i = 0; i < UNLOCK_SLOT_COUNT; i += UNLOCK_STRIDE) {
            saveData[i + 394] = 1;
            saveData[i + 395] = 1;
            saveData[i + 396] = 1;
            saveData[i + 397] = 1;
        }

        SelectGame.unlockedDay = 11;
        GameState.setValue(GameConstants.SLOT_UNLOCKED_DAY, SelectGame.unlockedDay);
        GameState.writeData(false);
    }

    static boolean isAllUnlocked() {
        boolean result = true;
        for (int i = 0; i < 12; i++) {
            if (saveData[SLOT_GAME_FLAGS + i] == 0) {
                result = false;
                break;
            }
        }

        // Checks the same slots unlockAll sets; any zero makes the result false.
        for (int i = 0; i < UNLOCK_SLOT_COUNT; i += GameConstants.UNLOCK_STRIDE) {
            if (saveData[i + 394] == 0 || saveData[i + 395] == 0 ||
                    saveData[i + 396] == 0 || saveData[i + 397] == 0) {
                result = false;
                break;
            }
        }

        return result;
    }
}
