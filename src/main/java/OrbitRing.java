/*
 * Keeps a ring of 20 points spaced 18 degrees apart, all at one depth z, with x and y read from
 * RingPhysics sine and cosine style tables scaled by radius through Display.scaledLookup.
 * setRadius rebuilds every point for a new radius and adds the rotation offset to each angle.
 * rotate hands the points to RingPhysics.project, and draw then joins their screen coordinates
 * into a closed loop.
 */
import javax.microedition.lcdui.Graphics;

final class OrbitRing {

    int centerX;
    int radius;
    int baseY;
    Rect[] points;
    /**
     * Angle offset in degrees used only by setRadius; the shown code never sets it to anything but
     * 0.
     */
    int rotation;

    public OrbitRing(int baseY, int radius, int z, int centerX) {
        this.points = new Rect[20];
        this.radius = radius;
        this.baseY = baseY;
        this.centerX = centerX;
        this.rotation = 0;
        int i = 0;
        while (i < 20) {
            this.points[i] = new Rect();
            // Point i sits at 18 * i degrees; for example, i = 5 gives 90.
            this.placePoint(i, z, 18 * i);
            ++i;
        }
    }

    final void setRadius(int radius, int z) {
        this.radius = radius;
        int i = 0;
        while (i < 20) {
            final int angle = 18 * i;
            // wrapAngle is applied because angle plus rotation can run past the last table angle
            // of 342.
            this.placePoint(i, z, Display.wrapAngle(angle + this.rotation));
            ++i;
        }
    }

    private void placePoint(int index, int z, int angle) {
        this.points[index].y = Display.scaledLookup(RingPhysics.yTable, angle, this.radius);
        this.points[index].x = Display.scaledLookup(RingPhysics.xTable, angle, this.radius);
        this.points[index].z = z;
    }

    final void rotate() {
        RingPhysics.project(this.points);
    }

    /**
     * The last point joins back to point 0 to close the ring. Drawing reads screenX and screenY,
     * which rotate is expected to fill from x, y and z.
     */
    final void draw(Graphics g) {
        int i = 0;
        while (i < 20) {
            if (i != 19) {
                g.drawLine(this.points[i].screenX, this.points[i].screenY, this.points[i + 1].screenX, this.points[i + 1].screenY);
            } else {
                g.drawLine(this.points[i].screenX, this.points[i].screenY, this.points[0].screenX, this.points[0].screenY);
            }
            ++i;
        }
    }
}
