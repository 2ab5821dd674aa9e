/*
 * A short-lived rising sprite: command 100 places it and restarts age, then each tick lifts it 8
 * units and paints frame frameBase + age until age passes 3 and id drops to 0, which hides it.
 */
import javax.microedition.lcdui.Graphics;

final class Bubble extends Sprite {
    int frameBase;
    int age;
    Sprite2 sprite;

    Bubble(Sprite2 sprite) {
        this.sprite = sprite;
    }

    public final int handleEvent(int command, int arg, int posX, int posY) {
        if (100 == command) {
            this.id = 1;
            this.baseX = posX;
            this.baseY = posY;
            this.age = 0;
        }

        return 0;
    }

    public final void tick() {
        ++this.age;
        if (0 == this.id) {
            // While hidden, age keeps counting, and past 100 ticks id becomes -1.
            if (100 < this.age) {
                this.id = -1;
            }

        } else {
            this.baseY -= 8;
            if (3 < this.age) {
                this.id = 0;
            }

        }
    }

    public final void paint(Graphics g, int offsetX, int offsetY) {
        if (0 == this.id) {
            return;
        }

        this.sprite.drawFrame(g, this.frameBase + this.age, this.baseX - offsetX, this.baseY - offsetY, Graphics.TOP | Graphics.LEFT);
    }
}
