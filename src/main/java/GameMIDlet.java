import javax.microedition.midlet.MIDlet;

// The program's MIDlet: builds the main canvas on the first start.
public final class GameMIDlet extends MIDlet {

    MainCanvas canvas;

    protected void startApp() {
        // startApp runs again after every pause; the check keeps a single canvas.
        if (canvas == null) {
            canvas = new MainCanvas(this);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
