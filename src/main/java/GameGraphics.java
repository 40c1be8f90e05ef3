import javax.microedition.lcdui.Graphics;

/**
 * The lcdui Graphics of the Canvas being painted, as the engine draws on it. Text takes a font
 * index of LangLoader and is drawn in the current colour.
 */
public final class GameGraphics {

    Graphics graphics;

    public void translate(int x, int y) {
        graphics.translate(x, y);
    }

    public int getTranslateX() {
        return graphics.getTranslateX();
    }

    public int getTranslateY() {
        return graphics.getTranslateY();
    }

    public void setClip(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    public void clipRect(int x, int y, int width, int height) {
        graphics.clipRect(x, y, width, height);
    }

    public void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    public void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    public void drawImage(GameImage image, int x, int y, int anchor) {
        graphics.drawImage(image.image, x, y, anchor);
    }

    public void drawImage(GameImage image, int sourceX, int sourceY, int width, int height, int transform, int x, int y, int anchor) {
        graphics.drawRegion(image.image, sourceX, sourceY, width, height, transform, x, y, anchor);
    }

    /**
     * lcdui text has no VCENTER anchor: the text's top is moved up by half its height instead.
     */
    public void drawString(int font, String text, int x, int y, int anchor) {
        graphics.setFont(LangLoader.fonts[font]);
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= LangLoader.fontHeight(font) / 2;
            anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
        }
        graphics.drawString(text, x, y, anchor);
    }

    public void drawChars(int font, char[] chars, int offset, int length, int x, int y, int anchor) {
        drawString(font, new String(chars, offset, length), x, y, anchor);
    }
}
