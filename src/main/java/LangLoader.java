import javax.microedition.lcdui.Font;

/**
 * The text renderer. Each font index has its own lcdui font and colour: 0 debug, 1 body, 2
 * overlay, 3 menu item, 4 focused item or title. The table is read from langFile.
 */
public final class LangLoader {

    static String langFile = "/fonts";

    static Font[] fonts = {
        Font.getDefaultFont(), Font.getDefaultFont(), Font.getDefaultFont(),
        Font.getDefaultFont(), Font.getDefaultFont()
    };

    static int[] colors = { 0x00FF00, 0xFFFFFF, 0xFFFFFF, 0xC0C0C0, 0xFFCC00 };

    static boolean isReady() {
        return langFile != null;
    }

    /**
     * Reads the font count, then for each font its style, size and colour.
     */
    static void load(Bundle resource) {
        int count = resource.readInt();
        fonts = new Font[count];
        colors = new int[count];
        for (int i = 0; i < count; i++) {
            int style = resource.readInt();
            int size = resource.readInt();
            fonts[i] = Font.getFont(Font.FACE_PROPORTIONAL, style, size);
            colors[i] = Integer.parseInt(resource.readString().trim(), 16);
        }
    }

    /** Draws in the font's own colour. */
    public static void drawText(int font, String text, int x, int y, int anchor) {
        GameGraphics graphics = Platform.getGraphics();
        graphics.setColor(colors[font]);
        graphics.drawString(font, text, x, y, anchor);
    }

    public static int measureText(int font, String text) {
        return fonts[font].stringWidth(text);
    }

    public static int fontHeight(int font) {
        return fonts[font].getHeight();
    }
}
