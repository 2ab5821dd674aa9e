/**
 * Keeps Sprite nodes in a doubly linked list walked through one shared cursor. add appends at tail
 * and sets the new node's next to the old tail, so next points back toward head and previous
 * points forward toward tail. moveToNext therefore follows previous and moveToPrevious follows
 * next, and each stops at its end. clear puts the cursor on head and calls removeCurrent until
 * count is zero.
 */
final class ActorList {

    Sprite head;

    Sprite tail;

    Sprite cursor;

    int count;

    public ActorList() {
        count = 0;

        head = null;
        tail = null;
        cursor = null;
    }

    private void addFirst(Sprite node) {
        head = tail = cursor = node;
        count++;
    }

    public final void add(Sprite node) {
        if (null == head) {
            addFirst(node);
        } else {
            node.next = tail;
            tail.previous = node;
            tail = node;
            count++;
        }
    }

    public final void removeCurrent() {
        if (null == cursor) {
            return;
        }
        if (null != cursor.next) {
            cursor.next.previous = cursor.previous;
        } else {
            // Only head has no next, so its newer neighbour becomes head.
            head = cursor.previous;
        }
        if (null != cursor.previous) {
            cursor.previous.next = cursor.next;
        } else {
            tail = cursor.next;
        }
        // The cursor moves to the newer neighbour, or to the older one when tail is removed, so a
        // walker goes on without calling moveToNext.
        Sprite following = cursor.previous;
        if (null == following) {
            following = cursor.next;
        }

        cursor.reset();
        count--;
        cursor = following;
    }

    public final void setCursor(Sprite node) {
        cursor = node;
    }

    public final void moveToPrevious() {
        if (cursor == head) {
            return;
        }
        cursor = cursor.next;
    }

    public final void resetToHead() {
        cursor = head;
    }

    public final void resetToTail() {
        cursor = tail;
    }

    public final int size() {
        return count;
    }

    public final void moveToNext() {
        if (cursor == tail) {
            return;
        }
        cursor = cursor.previous;
    }

    public final void clear() {
        cursor = head;
        for (; 0 < count; removeCurrent()) {
        }
    }
}
