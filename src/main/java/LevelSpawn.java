// One 15-byte record of a level map: one byte, then seven big-endian signed shorts, in field order.
final class LevelSpawn {

    int id;
    int x;
    int y;
    int param3;
    int kind;
    int param1;
    int param2;
    int param4;

    // A level blob is one unsigned count byte, 49 header bytes, then count records.
    static LevelSpawn[] parse(byte[] data) {
        LevelSpawn[] records = new LevelSpawn[data[0] & 0xff];
        int pos = 50;
        for (int i = 0; i < records.length; i++) {
            LevelSpawn spawn = new LevelSpawn();
            spawn.id = data[pos++] & 0xff;
            spawn.x = readShort(data, pos);
            spawn.y = readShort(data, pos + 2);
            spawn.param3 = readShort(data, pos + 4);
            spawn.kind = readShort(data, pos + 6);
            spawn.param1 = readShort(data, pos + 8);
            spawn.param2 = readShort(data, pos + 10);
            spawn.param4 = readShort(data, pos + 12);
            pos += 14;
            records[i] = spawn;
        }
        return records;
    }

    private static int readShort(byte[] data, int pos) {
        return (short) ((data[pos] << 8) | (data[pos + 1] & 0xff));
    }
}
