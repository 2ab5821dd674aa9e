import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Puts the canvas on the phone's display, and the operator link ("more games") of the mode list.
 * The link is a plain stand-in: there is no network here. It is offered only when the MIDlet
 * property "Operator-Link" is set (1 or 2 gives the link type); its page shows the address and
 * any key except the arrows closes it.
 */
final class AppStarter {

    static MIDlet midlet;
    static String linkUrl;

    static void start(MIDlet m, Canvas canvas, int width, int height) {
        midlet = m;
        javax.microedition.lcdui.Display.getDisplay(m).setCurrent(canvas);
        // setFullScreen reads DisplayHolder.display, so this must be set before it is called.
        DisplayHolder.display = canvas;
    }

    static boolean hasOperatorLink() {
        return midlet != null && midlet.getAppProperty("Operator-Link") != null;
    }

    static int linkType() {
        try {
            // A missing or non-numeric property gives 0.
            return Integer.parseInt(midlet.getAppProperty("Operator-Link").trim());
        } catch (Exception e) {
            return 0;
        }
    }

    static void requestUrl(String url, int flags) {
        // Only the address is kept; paintLink shows it.
        linkUrl = url;
    }

    /** Link commands: 25 select, 26 back, 21-24 and 32 the arrows, 0 none. True when the page is done. */
    static boolean processLinkKey(int command) {
        // The arrows and every other command keep the page open.
        return command == 25 || command == 26;
    }

    static void paintLink(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, Display.screenWidth, Display.screenHeight);
        Display.font.drawWrapped(g, linkUrl, Display.centerX, Display.centerY, Display.screenWidth - 20, Display.screenHeight, 3, false);
    }

    static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
        // Anchor 0 is taken as top-left.
        g.drawImage(image, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }
}
