/**
 * Base class with empty key and visibility callbacks; register pushes a listener onto a static
 * linked list, newest first, and hideAll calls hide on each registered listener.
 */
public abstract class Listener {

    private static Listener head;
    private Listener next;

    public void keyPressed(int key) {
    }

    public void keyReleased(int key) {
    }

    public void show() {
    }

    public void hide() {
    }

    static void register(Listener listener) {
        listener.next = Listener.head;
        head = listener;
    }

    static void hideAll() {
        for (Listener listener = head; listener != null; listener = listener.next) {
            listener.hide();
        }
    }


}
