import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Helpers for reading text resources and drawing parts of images.
 */
public final class ImageUtil {

    public static char[] charBuffer = new char[16];

    private static final Random random = new Random();

    /** A count, then that many lines. */
    public static String[] readStrings(Bundle resource) {
        String[] strings = new String[resource.readInt()];
        for (int i = 0; i < strings.length; i++) {
            strings[i] = resource.readString();
        }
        return strings;
    }

    /**
     * Reads count image paths and loads each; a flag is 1 where the image loaded. The resource's
     * mark then stands past the image block.
     */
    public static void readImages(Bundle resource, GameImage[] images, byte[] flags, int count) {
        for (int i = 0; i < count; i++) {
            images[i] = Platform.loadImage(0, resource.readString());
            flags[i] = (byte) (images[i] != null ? 1 : 0);
        }
        resource.mark();
    }

    /** The height left for a form placed at top with bottom pixels kept free. */
    public static int fitHeight(int top, int bottom) {
        return GameEngine.canvasHeight - top - bottom;
    }

    public static int nextRandom(int bound) {
        return random.nextInt(bound);
    }

    /** Draws frame of an image cut into cols x rows equal cells, its top left at x, y. */
    public static void drawSprite(GameImage image, int x, int y, int cols, int rows, int frame, int transform) {
        int width = image.getWidth() / cols;
        int height = image.getHeight() / rows;
        Platform.getGraphics().drawImage(image, (frame % cols) * width, (frame / cols) * height, width, height, transform, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawRegion(GameImage image, int sourceX, int sourceY, int width, int height, int x, int y, int anchor) {
        Platform.getGraphics().drawImage(image, sourceX, sourceY, width, height, 0, x, y, anchor);
    }

    /** The soft-key strip (uiImages[2]) has a frame for Back, frame 2; other labels are text. */
    public static int findIndex(String label) {
        return label.equals(GameEngine.messages[4]) ? 2 : -1;
    }
}
