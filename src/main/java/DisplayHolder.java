// The canvas that AppStarter made current; MainCanvas asks it whether it is shown.
final class DisplayHolder {

    /**
     * Static, so the whole program shares one current canvas.
     */
    static Object display;
}
