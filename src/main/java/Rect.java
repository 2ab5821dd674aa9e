/**
 * Plain box with a depth value; the fields are set directly by callers.
 */
final class Rect {

    int left;
    int top;
    int width;
    int height;
    int depth;

    Rect() {
    }

}
