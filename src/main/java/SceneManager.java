/*
 * Holds a list of actors that receive input events, tick and paint in list order. postEvent hands
 * each event, with code 100, to the first actor whose id is 0. When there is none, it builds a
 * Bubble from spriteSet, which this class never assigns, passes it the event and appends it. tick
 * drops actors whose id becomes -1.
 */
import javax.microedition.lcdui.Graphics;

public final class SceneManager {

    Sprite2 spriteSet;

    ActorList sceneList;

    SceneManager() {
        sceneList = new ActorList();
    }

    public final void release() {
        sceneList.clear();
        // After release the list is null, so any later call on this manager throws
        // NullPointerException.
        sceneList = null;

        spriteSet = null;
    }

    public final void clear() {
        sceneList.clear();
    }

    public final void postEvent(int eventType, int x, int y) {
        sceneList.resetToHead();
        for (; null != sceneList.cursor; sceneList.moveToNext()) {
            if (0 == sceneList.cursor.id) {
                sceneList.cursor.handleEvent(100, eventType, x, y);
                return;
            }
            if (sceneList.cursor == sceneList.tail) {
                break;
            }
        }

        // Reached only when no actor has id 0 or the list is empty.
        Bubble bubble = new Bubble(spriteSet);
        bubble.handleEvent(100, eventType, x, y);
        sceneList.add(bubble);
    }

    public final void tick() {
        sceneList.resetToHead();
        while (null != sceneList.cursor) {
            sceneList.cursor.tick();
            if (-1 == sceneList.cursor.id) {
                // removal already moves the cursor on
                sceneList.removeCurrent();
                continue;
            }
            if (sceneList.cursor == sceneList.tail) {
                return;
            }
            sceneList.moveToNext();
        }
    }

    public final void paint(Graphics g, int offsetX, int offsetY) {
        sceneList.resetToHead();
        for (; null != sceneList.cursor; sceneList.moveToNext()) {
            sceneList.cursor.paint(g, offsetX, offsetY);
            if (sceneList.cursor == sceneList.tail) {
                break;
            }
        }
    }
}
