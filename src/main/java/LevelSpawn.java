// One 15-byte record of a level map: one byte, then seven big-endian signed shorts, in field order.
// The screens read the records with Display's shared reader.
final class LevelSpawn {

    /**
     * The record's one byte; x through param4 read the seven shorts in this order.
     */
    int id;
    int x;
    int y;
    int param3;
    int kind;
    int param1;
    int param2;
    int param4;
}
