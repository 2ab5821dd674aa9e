abstract class Screen {

    abstract void dispose();

    abstract void update();

    abstract void paint(javax.microedition.lcdui.Graphics g, int x, int y);
}
