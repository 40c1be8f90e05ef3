import javax.microedition.lcdui.Image;

/**
 * An lcdui Image as the engine draws it.
 */
public final class GameImage {

    final Image image;

    public GameImage(Image image) {
        this.image = image;
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }
}
