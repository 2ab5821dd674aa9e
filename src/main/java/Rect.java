/**
 * A point of OrbitRing: x, y and z set directly by callers, and the screen position that
 * RingPhysics.project fills in.
 */
final class Rect {

    int x;
    int y;
    int z;
    int screenX;
    int screenY;

    Rect() {
    }

}
