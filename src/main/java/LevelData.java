// The rows of a level, one resource per row. Each row resource is a level map blob (a count byte,
// 49 header bytes, then 15-byte LevelSpawn records) whose header starts with the row's signed height.
final class LevelData {

    // added to every row height by the caller
    int rowGap;

    // the resource ids of level N's rows, one id per row
    int[] rowIds1;
    int[] rowIds2;
    int[] rowIds3;
    int[] rowIds4;
    int[] rowIds5;
    int[] rowIds6;
    int[] rowIds7;
    int[] rowIds8;
    int[] rowIds9;
    int[] rowIds10;
    int[] rowIds11;
    int[] rowIds12;
    int[] rowIds13;
    int[] rowIds14;
    int[] rowIds15;
    int[] rowIds16;
    int[] rowIds17;
    int[] rowIds18;
    int[] rowIds19;
    int[] rowIds20;

    // the set last picked by load
    int[] rowIds;

    // [row][record] of the rows last loaded
    LevelSpawn[][] spawns;

    // the signed height of each row: negative stacks the rows upward, positive downward
    int[] rowHeights;

    /**
     * Levels 1 to 20 pick their set; any other value loads the set last picked again.
     */
    void load(int level) {
        switch (level) {
        case 1:
            rowIds = rowIds1;
            break;
        case 2:
            rowIds = rowIds2;
            break;
        case 3:
            rowIds = rowIds3;
            break;
        case 4:
            rowIds = rowIds4;
            break;
        case 5:
            rowIds = rowIds5;
            break;
        case 6:
            rowIds = rowIds6;
            break;
        case 7:
            rowIds = rowIds7;
            break;
        case 8:
            rowIds = rowIds8;
            break;
        case 9:
            rowIds = rowIds9;
            break;
        case 10:
            rowIds = rowIds10;
            break;
        case 11:
            rowIds = rowIds11;
            break;
        case 12:
            rowIds = rowIds12;
            break;
        case 13:
            rowIds = rowIds13;
            break;
        case 14:
            rowIds = rowIds14;
            break;
        case 15:
            rowIds = rowIds15;
            break;
        case 16:
            rowIds = rowIds16;
            break;
        case 17:
            rowIds = rowIds17;
            break;
        case 18:
            rowIds = rowIds18;
            break;
        case 19:
            rowIds = rowIds19;
            break;
        case 20:
            rowIds = rowIds20;
            break;
        }

        spawns = new LevelSpawn[rowIds.length][];
        rowHeights = new int[rowIds.length];
        for (int row = 0; row < rowIds.length; row++) {
            byte[] data = Display.loadBytes(rowIds[row], row == rowIds.length - 1);
            Display.readPos = 0;
            spawns[row] = new LevelSpawn[Display.readByte(data)];
            rowHeights[row] = Display.readShort(data);
            Display.readPos = 50;
            for (int i = 0; i < spawns[row].length; i++) {
                spawns[row][i] = new LevelSpawn();
                spawns[row][i].id = Display.readByte(data);
                spawns[row][i].x = Display.readShort(data);
                spawns[row][i].y = Display.readShort(data);
                spawns[row][i].param3 = Display.readShort(data);
                spawns[row][i].kind = Display.readShort(data);
                spawns[row][i].param1 = Display.readShort(data);
                spawns[row][i].param2 = Display.readShort(data);
                spawns[row][i].param4 = Display.readShort(data);
            }
        }
    }
}
