final class Camera {

    int camX = 0;
    int camY = 0;
    int focusX;
    int focusY;
    int minX;
    int maxX;
    int minY;
    int maxY;
    int marginLeft;
    int marginRight;
    int marginBottom;
    int marginTop;

    /**
     * Bounds are shrunk inward by insetL, insetR, insetT and insetB, so e.g. minX 0 with insetL 20
     * makes 20 the leftmost camera x.
     */
    public Camera(int focusX, int focusY, int minX, int maxX, int minY, int maxY, int insetL, int insetR, int insetT, int insetB, int marginL, int marginR, int marginB, int marginT) {
        this.focusX = focusX;
        this.focusY = focusY;
        this.minX = minX + insetL;
        this.maxX = maxX - insetR;
        this.minY = minY + insetT;
        this.maxY = maxY - insetB;
        marginLeft = marginL;
        marginRight = marginR;
        marginBottom = marginB;
        marginTop = marginT;
    }

    /**
     * Moves from the view's corner to its focus point (the caller moves back after), then snaps so
     * the target stays within the margin window, then clamps to the bounds; the clamp is last so
     * bounds always win over tracking.
     */
    final void follow(int worldX, int worldY) {
        camX += focusX;
        camY += focusY;
        if (worldX >  camX + marginRight) {
            camX = worldX  - marginRight;
        }
        if (worldX  < camX - marginLeft) {
            camX = worldX + marginLeft;
        }
        // The top margin is applied above camY and the bottom margin below it, so y grows upward
        // in this window.
        if (worldY > camY + marginTop) {
            camY = worldY - marginTop;
        }
        if (worldY < camY - marginBottom) {
            camY = worldY + marginBottom;
        }
        if (camX < minX) {
            camX = minX;
        }
        if (camX > maxX) {
            camX = maxX;
        }
        if (camY < minY) {
            camY = minY;
        }
        if (camY > maxY) {
            camY = maxY;
        }
    }
}
