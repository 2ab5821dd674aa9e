import javax.microedition.lcdui.Graphics;

/**
 * Base for list-linked sprites; the defaults do nothing, handle no event and contain no point.
 */
public class Sprite {

    int id;
    int baseX;
    int baseY;
    int x;
    int y;
    int state;
    Sprite next;
    Sprite previous;

    void reset() {
    }

    public final int getState() {
        return this.state;
    }

    public void tick() {
    }

    public void paint(Graphics g, int mapX, int mapY) {
    }

    public int handleEvent(int type, int x, int y, int param) {
        return 0;
    }

    public boolean contains(int x, int y) {
        return false;
    }
}
