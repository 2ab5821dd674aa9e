/*
 * A slide-in element that parks at baseX 260 while armed. After trigger it moves left 10 per tick
 * (260, 250, … 160, 150), then snaps to 155 and holds there. It draws nothing; rearm returns it to
 * waiting.
 */
import javax.microedition.lcdui.Graphics;

public final class Timer extends Sprite {

    int pendingValue;

    Timer(int x, int y) {
        baseX = x;
        baseY = y;
        pendingValue = 0;
        state = 1;
    }

    public final void reset() {
    }

    public final int handleEvent(int type, int posX, int posY, int param) {
        return 0;
    }

    public final void tick() {
        switch (state) {
            case 1:
                baseX = 260;
                return;

            case 2:
                if (155 > baseX) {
                    baseX = 155;
                    state = 3;
                } else
                    baseX -= 10;
                return;

            case 3:
                baseX = 155;
                return;
        }
    }

    public final void paint(Graphics g, int camX, int camY) {
    }

    public final void trigger(int value) {
        // Triggers are accepted only while waiting; later ones are ignored until rearm.
        if (1 == state) {
            pendingValue = value;
            state = 2;
        }
    }

    public final void rearm() {
        state = 1;
    }

}
