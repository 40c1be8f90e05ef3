/**
 * An item that paints itself in absolute coordinates (Item types 4 and 6).
 */
public interface Widget {

    void paint(int x, int y);

    int getOffset();

    int getExtent();
}
