// The rows of a level, one resource per row. Each row resource is a level map blob (a count byte,
// 49 header bytes, then 15-byte LevelSpawn records) whose header starts with the row's signed height.
final class LevelData {

    // added to every row height by the caller
    int rowSpacing;

    // the resource ids of level N's rows, one id per row
    int[] tileSet01;
    int[] tileSet02;
    int[] tileSet03;
    int[] tileSet04;
    int[] tileSet05;
    int[] tileSet06;
    int[] tileSet07;
    int[] tileSet08;
    int[] tileSet09;
    int[] tileSet10;
    int[] tileSet11;
    int[] tileSet12;
    int[] tileSet13;
    int[] tileSet14;
    int[] tileSet15;
    int[] tileSet16;
    int[] tileSet17;
    int[] tileSet18;
    int[] tileSet19;
    int[] tileSet20;

    // the set last picked by load
    int[] tileSet;

    // [row][record] of the rows last loaded
    LevelSpawn[][] cells;

    // the signed height of each row: negative stacks the rows upward, positive downward
    int[] rowHeights;

    /**
     * Levels 1 to 20 pick their set; any other value loads the set last picked again.
     */
    void load(int level) {
        // No default: a level outside 1 to 20 needs an earlier load to have picked a set.
        switch (level) {
        case 1:
            tileSet = tileSet01;
            break;
        case 2:
            tileSet = tileSet02;
            break;
        case 3:
            tileSet = tileSet03;
            break;
        case 4:
            tileSet = tileSet04;
            break;
        case 5:
            tileSet = tileSet05;
            break;
        case 6:
            tileSet = tileSet06;
            break;
        case 7:
            tileSet = tileSet07;
            break;
        case 8:
            tileSet = tileSet08;
            break;
        case 9:
            tileSet = tileSet09;
            break;
        case 10:
            tileSet = tileSet10;
            break;
        case 11:
            tileSet = tileSet11;
            break;
        case 12:
            tileSet = tileSet12;
            break;
        case 13:
            tileSet = tileSet13;
            break;
        case 14:
            tileSet = tileSet14;
            break;
        case 15:
            tileSet = tileSet15;
            break;
        case 16:
            tileSet = tileSet16;
            break;
        case 17:
            tileSet = tileSet17;
            break;
        case 18:
            tileSet = tileSet18;
            break;
        case 19:
            tileSet = tileSet19;
            break;
        case 20:
            tileSet = tileSet20;
            break;
        }

        cells = new LevelSpawn[tileSet.length][];
        rowHeights = new int[tileSet.length];
        for (int row = 0; row < tileSet.length; row++) {
            byte[] data = Display.loadBytes(tileSet[row], row == tileSet.length - 1);
            // readPos is a shared cursor that every read moves, so each row starts again from 0.
            Display.readPos = 0;
            // The count byte comes first and sizes the row; the height follows as a short.
            cells[row] = new LevelSpawn[Display.readByte(data)];
            rowHeights[row] = Display.readShort(data);
            // Skips the rest of the header: 1 count byte plus 49 header bytes put the first record
            // at 50.
            Display.readPos = 50;
            // Each record is 15 bytes, one byte and seven shorts; a count of 3 reads up to byte
            // 95.
            for (int i = 0; i < cells[row].length; i++) {
                cells[row][i] = new LevelSpawn();
                // This read order fixes the record layout, whatever the fields are named.
                cells[row][i].id = Display.readByte(data);
                cells[row][i].x = Display.readShort(data);
                cells[row][i].y = Display.readShort(data);
                cells[row][i].param3 = Display.readShort(data);
                cells[row][i].kind = Display.readShort(data);
                cells[row][i].param1 = Display.readShort(data);
                cells[row][i].param2 = Display.readShort(data);
                cells[row][i].param4 = Display.readShort(data);
            }
        }
    }
}
