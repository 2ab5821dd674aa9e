/**
 * A joint of one of GameplayScreen's two wall lines, at world x baseX and world y baseY.
 */
final class WallPoint extends Sprite {

    /**
     * Only baseX and baseY are set; x and y are left as Sprite has them.
     */
    WallPoint(int x, int y) {
        baseX = x;
        baseY = y;
    }
}
