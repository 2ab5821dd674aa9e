import javax.microedition.lcdui.Graphics;

/**
 * Closed loop of 20 points 18 degrees apart, drawn as line segments.
 */
final class OrbitRing {

    int centerX;
    int radius;
    int baseY;
    Rect[] points;
    int rotation;

    public OrbitRing(int baseY, int radius, int width, int centerX) {
        this.centerX = 0;
        this.points = new Rect[20];
        this.radius = radius;
        this.baseY = baseY;
        this.centerX = centerX;
        this.rotation = 0;
        int i = 0;
        while (i < 20) {
            this.points[i] = new Rect();
            this.placePoint(i, width, 18 * i);
            ++i;
        }
    }

    final void setRadius(int radius, int width) {
        this.radius = radius;
        int i = 0;
        while (i < 20) {
            final int angle = 18 * i;
            // Adds the current rotation so that changing the radius keeps the ring's present
            // angle.
            this.placePoint(i, width, Display.wrapAngle(angle + this.rotation));
            ++i;
        }
    }

    private void placePoint(int index, int width, int angle) {
        this.points[index].top = Display.scaledLookup(RingPhysics.yTable, angle, this.radius);
        this.points[index].left = Display.scaledLookup(RingPhysics.xTable, angle, this.radius);
        this.points[index].width = width;
    }

    final void rotate() {
        RingPhysics.project(this.points);
    }

    /**
     * The last point joins back to point 0 to close the ring. Drawing reads height and depth,
     * which rotate is expected to fill from top and left.
     */
    final void draw(Graphics g) {
        int i = 0;
        while (i < 20) {
            if (i != 19) {
                g.drawLine(this.points[i].height, this.points[i].depth, this.points[i + 1].height, this.points[i + 1].depth);
            } else {
                g.drawLine(this.points[i].height, this.points[i].depth, this.points[0].height, this.points[0].depth);
            }
            ++i;
        }
    }
}
