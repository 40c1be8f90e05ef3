/*
 * Describes one menu row. Its type fixes how the row is laid out and painted, and its kind says
 * what value holds: a string (4), a message index in valueIndex (3), an image (2), a nested Item
 * (1), an Item array (5) or an int array of message indexes (6); for kinds 5 and 6, index picks
 * the entry shown. paint, getHeight and getWidth switch on the same type and kind pairs, so what
 * is drawn matches the space Form reserves for it. An optional label above the row, chosen by
 * iconIndex, adds to both height and width.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A menu item class.
 */
public final class Item {

    /**
     * Captured from GameEngine.messages at construction; an iconIndex past its length reads the
     * live GameEngine.messages array at iconIndex minus that length.
     */
    String[] labels = GameEngine.messages;

    /**
     * Types 0 and 3 take any kind, 1 is plain text, 4 an image, 6 a widget, 9 a horizontal group
     * of items and 10 a rule; isSelectable accepts only 0, 3 and 9.
     */
    final byte type;
    boolean visible = true;
    /**
     * A locked row hides the right soft key and blocks it in Form.keyPressed.
     */
    boolean locked;

    byte id;
    /**
     * Set by Form.addItem to the row's slot; for kinds 5 and 6 it is also the entry shown, which
     * Form.keyPressed cycles.
     */
    short index;

    /**
     * Vertical offset of the content inside the row, and the gap Form leaves below it.
     */
    public short padY = 2;
    short offsetX = 0;

    /**
     * -1 means the row has no label above it.
     */
    short iconIndex;
    Object value;
    int valueIndex;

    /**
     * The font actually drawn with; Form switches it between normalFont and focusFont.
     */
    byte font;
    byte normalFont;
    byte focusFont;
    /**
     * Read only by getHeight, to size the label.
     */
    byte iconFont = 3;

    byte kind;

    public Item(int type, int index) {
        this.type = (byte) type;
        this.valueIndex = index;
        this.kind = 3;
        this.iconIndex = -1;
        chooseFont(type);

    }

    public Item(int type, String text) {
        this.type = (byte) type;
        this.value = text;
        kind = 4;
        this.iconIndex = -1;
        chooseFont(type);
    }

    public Item(int type, GameImage image) {
        this.type = (byte) type;
        this.value = image;
        this.kind = 2;
        this.iconIndex = -1;
        chooseFont(type);
    }

    /**
     * Form paints this item with normalFont when unfocused and focusFont when focused.
     */
    public Item(int type, int[] indexes) {
        // The other constructors leave normalFont and focusFont at 0.
        this.type = (byte) type;
        this.value = indexes;
        this.kind = 6;
        this.iconIndex = -1;
        this.normalFont = 3;
        this.focusFont = 4;
        chooseFont(type);
    }

    /**
     * Types 0 and 3 start in font 3 and every other type in font 1; the case for 6 matches the
     * default.
     */
    private void chooseFont(int type) {
        switch (type) {
            case 0:
            case 3:
                font = 3;
                break;
            case 6:
                font = 1;
                break;
            default:
                font = 1;
                break;
        }
    }

    /**
     * Draws at the current translation: the optional label first, shifting down by its height,
     * then the content for its type, then shifting back so the caller's origin is restored.
     */
    public void paint(GameGraphics graphics, int anchor) {
        int iconHeight = 0;
        if (this.iconIndex != -1) {
            // The icon label uses font 4 on a focused row (font equal to focusFont) and 3
            // otherwise.
            int labelFont = (this.font == this.focusFont) ? 4 : 3;
            iconHeight = LangLoader.fontHeight(labelFont);
            // Example: with labels of length 40, iconIndex 42 reads GameEngine.messages[2].
            LangLoader.drawText(labelFont, (this.iconIndex >= this.labels.length) ? GameEngine.messages[this.iconIndex - this.labels.length] : this.labels[this.iconIndex], this.offsetX, this.padY, anchor);
            graphics.translate(0, iconHeight);
        }
        switch (this.type) {
            case 0:
            case 3:
                if (this.kind == 4) {
                    LangLoader.drawText(this.font, (String) this.value, this.offsetX, this.padY, anchor);
                } else if (this.kind == 3) {
                    LangLoader.drawText(this.font, this.labels[this.valueIndex], this.offsetX, this.padY, anchor);
                } else if (this.kind == 1) {
                    ((Item) this.value).paint(graphics, anchor);
                } else if (this.kind == 2) {
                    graphics.drawImage((GameImage) this.value, this.offsetX, this.padY, anchor);
                } else if (this.kind == 5) {
                    ((Item[]) this.value)[this.index].paint(graphics, anchor);
                } else if (this.kind == 6) {
                    int[] indexes = (int[]) this.value;
                    LangLoader.drawText(this.font, this.labels[indexes[this.index]], this.offsetX, this.padY, anchor);
                }
                break;
            case 1:
            {
                String text;
                if (this.kind == 4) {
                    text = (String) this.value;
                } else {
                    text = this.labels[this.valueIndex];
                }
                LangLoader.drawText(this.font, text, this.offsetX, this.padY, anchor);
            }
            break;
            case 4:
                if (this.kind == 2) {
                    graphics.drawImage((GameImage) this.value, this.offsetX, this.padY, anchor);
                }
                break;
            case 6:
                // A widget draws in absolute coordinates, so the translation is removed, added to
                // the position by hand and restored afterwards.
                Widget widget = (Widget) this.value;
                int x = graphics.getTranslateX();
                int y = graphics.getTranslateY();
                graphics.translate(-x, -y);
                widget.paint(x + this.offsetX, y + this.padY - widget.getOffset());
                graphics.translate(x, y);
                break;
            case 9:
                Item[] array = (Item[]) this.value;
                // Children are drawn side by side, each advancing x by its width; the line after
                // the loop returns x to its start.
                int startX = graphics.getTranslateX();
                for (int idx = 0; idx < array.length; idx++) {
                    Item child = array[idx];
                    child.paint(graphics, anchor);
                    graphics.translate(child.getWidth(), 0);
                }
                graphics.translate(startX - graphics.getTranslateX(), 0);
                break;
            case 10:
                // value holds the width in [0] and the colour in [1]; the rule is one pixel high
                // at y 0, ignoring padY.
                int[] dims = (int[]) this.value;
                graphics.setColor(dims[1]);
                int offset = 0;
                int w = dims[0];
                // A RIGHT anchor draws the rule ending at x, HCENTER centres it.
                if ((anchor & Graphics.RIGHT) != 0) {
                    offset -= w;
                } else if ((anchor & Graphics.HCENTER) != 0) {
                    offset -= w >> 1;
                }
                graphics.fillRect(offset, 0, w, 1);
                break;
        }
        // For type-0 rows of kind 1 or 5 with no label, iconHeight is 0, so there is no shift to
        // undo.
        if ((iconHeight == 0) && ((this.type == 0) && ((this.kind == 1) || (this.kind == 5)))) {
            return;
        }
        graphics.translate(0, -iconHeight);
    }

    public void setIndex(int index) {
        // Narrowed to short, so slots above 32767 wrap.
        this.index = (short) index;
    }

    public boolean isSelectable() {
        return visible && ((this.type == 3) || (this.type == 0) || (this.type == 9));
    }

    /**
     * Follows the same type and kind cases as paint, so Form.layout can count rows before drawing
     * them.
     */
    public int getHeight() {
        int height = 0;
        if (this.iconIndex != -1) {
            // Icon label height uses iconFont as its font, plus 3 pixels of separation.
            height = LangLoader.fontHeight(this.iconFont) + 3;
        }
        switch (type) {
            case 0:
            case 1:
            case 3:
                if (kind == 1) {
                    height += ((Item) value).getHeight();
                } else if (kind == 5) {
                    height += ((Item[]) value)[index].getHeight();
                } else if (kind == 2) {
                    // An image's height replaces the label height counted above rather than adding
                    // to it; the same holds for type 4, plus 2 pixels.
                    height = ((GameImage) this.value).getHeight();
                } else {
                    height += LangLoader.fontHeight(this.font);
                }
                break;
            case 4:
                if (this.kind == 2) {
                    height = ((GameImage) this.value).getHeight() + 2;
                    break;
                }
                // any other kind is measured as a widget
            case 6:
                Widget widget = (Widget) this.value;
                // Extent minus offset, matching paint's upward shift by getOffset.
                height += widget.getExtent() - widget.getOffset();
                break;
            case 9:
                // A group is as tall as its tallest child.
                int maxHeight = 0;
                Item[] array = (Item[]) this.value;
                for (int idx = 0; idx < array.length; idx++) {
                    int childHeight = array[idx].getHeight();
                    if (childHeight > maxHeight) {
                        maxHeight = childHeight;
                    }
                }
                height += maxHeight;
                break;
            case 10:
                height = 1;
                break;
        }
        return height;
    }

    /**
     * Returns the wider of the content and the label, with the label measured in font 4; a group's
     * width is the sum of its children's widths.
     */
    public int getWidth() {
        int width = 0;
        switch (this.type) {
            case 0:
            case 1:
            case 3:
                if (this.kind == 4) {
                    width = LangLoader.measureText(this.font, (String) this.value);
                } else if (this.kind == 1) {
                    width = ((Item) this.value).getWidth();
                } else if (this.kind == 5) {
                    width = ((Item[]) this.value)[this.index].getWidth();
                } else if (this.kind == 3) {
                    width = LangLoader.measureText(this.font, this.labels[this.valueIndex]);
                } else if (this.kind == 2) {
                    width = ((GameImage) this.value).getWidth();
                } else if (this.kind == 6) {
                    width = LangLoader.measureText(this.font, this.labels[((int[]) this.value)[this.index]]);
                }
                break;
            case 4:
                if (this.kind == 2) {
                    width += ((GameImage) this.value).getWidth();
                }
                break;
            case 9:
                Item[] array = (Item[]) this.value;
                for (int idx = 0; idx < array.length; idx++) {
                    width += array[idx].getWidth();
                }
                break;
            case 10:
                width = ((int[]) this.value)[0];
                break;
        }
        if (this.iconIndex != -1) {
            width = Math.max(width, LangLoader.measureText(4, (this.iconIndex >= this.labels.length) ? GameEngine.messages[this.iconIndex - this.labels.length] : this.labels[this.iconIndex]));
        }
        return width;
    }


}
