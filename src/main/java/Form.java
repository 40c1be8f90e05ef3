/*
 * Holds a vertical list of rows, tracks which row has focus and which run of rows fits on screen,
 * and draws them with two soft-key labels and scroll arrows. Callers add rows with addItem or
 * append2 and then call refresh, which resets scrolling, runs layout to count the visible rows and
 * focuses the first selectable one. After that, keyPressed either moves focus through scroll or
 * dispatches a command. firstVisible, visibleCount and focusIndex are state shared by layout,
 * scroll, paint and the canScroll methods, so layout must run again whenever firstVisible or row
 * heights change. The optional listener receives command, focus-change and row-painting callbacks.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A menu class with a table of {@link Item}s.
 */
public final class Form {

    /**
     * When set, it receives onCommand, receives bindMenuCommands after each focus move, and paints
     * each row through onMenuItem instead of Item.paint.
     */
    public GameEngine listener;
    /**
     * Soft-key commands. updateLabels derives their text, and keyPressed fires them for keys
     * 14/16/6 (left) or 13/15 (right) when the focused row has not claimed the key.
     */
    public Item leftCommand;
    public Item rightCommand;

    /**
     * Recomputed by updateLabels on every focus change; paint draws them at the bottom corners
     * only while showLabels is set.
     */
    String leftLabel;
    String rightLabel;
    private GameImage leftIcon;
    private GameImage rightIcon;

    /**
     * Anchor handed to every row's paint call, or to listener.onMenuItem.
     */
    public int itemAnchor = Graphics.TOP | Graphics.HCENTER;
    /**
     * Applied with translate before the rows are drawn, and removed again before the labels are
     * drawn.
     */
    public int viewX = 0;
    public int viewY = 0;

    /**
     * Rows in display order; focusIndex, firstVisible and endIndex are positions in this vector.
     */
    Vector items = new Vector();
    public Vector[] itemGroups;

    public int groupIndex;
    /**
     * Only passed on to GameEngine.drawScrollArrows, together with the canScroll results.
     */
    public boolean showTopArrow;
    public boolean showBottomArrow;
    public boolean showLabels = true;

    public Item focusedItem;
    /**
     * Slot of the focused row in items, or -1 when there is none; refresh and scroll move it and
     * then copy that row into focusedItem.
     */
    public int focusIndex = -1;

    /**
     * Slot of the top row drawn; visibleCount is how many rows fit from there, and it stays -1
     * until layout first runs.
     */
    protected int firstVisible;
    protected int visibleCount = -1;

    public int width;
    public int height;
    /**
     * When positive, layout uses this instead of height as its pixel budget.
     */
    public int maxHeight = -1;

    /**
     * Bit flags: 0x2 forces textFont on type 0 and 9 rows, 0x20 lets one scroll step search the
     * whole list, 0x800 picks the left label, 0x2000 suppresses focus-based left labels and key 14
     * on rows, 0x4000 disables scrolling and paints every row, 0x8000 skips type-1 rows when
     * scrolling up, and 0x10000 with 0x4000 draws black bars.
     */
    public int style;

    public int padding;

    String[] labels = GameEngine.messages;

    /**
     * When circular is set, paint stops at this slot instead of at the end of items.
     */
    public int endIndex = 0;

    public boolean circular = false;

    /**
     * Font for rows created by append2, and for type 0 and 9 rows while style bit 0x2 is set.
     */
    public int textFont = 1;

    /**
     * Static, so every form draws its text soft-key labels in the same font.
     */
    public static int font = 1;

    /**
     * Reused by every wrapText call, so its contents are copied into a new array before returning,
     * and calls must not overlap.
     */
    private static Vector splitBuffer = new Vector();


    public Form(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Sets the item's index field to its slot in items before appending it.
     */
    public Item addItem(Item item) {
        item.setIndex(items.size());
        items.addElement(item);
        return item;
    }

    /**
     * Adds text as plain type-1 rows: each newline-separated segment is wrapped to the form width
     * and every wrapped line becomes one item, with textFont stored in font. Empty text still
     * adds one blank row so the gap stays visible.
     */
    public void append2(String text) {
        int rowFont = this.textFont;
        if (text.length() == 0) {
            Item item = new Item(1, " ");
            item.font = (byte) rowFont;
            item.padY = 1;
            items.addElement(item);
            return;
        }
        // Walks the newline-separated segments, each pass taking text[start, end) and moving start
        // past the newline. For "a\nb" the segments are "a" (0..1) and "b" (2..3); start then
        // becomes 4 > end 3, which ends the loop. A trailing newline leaves a final empty segment
        // that is also passed to wrapText.
        int start = 0;
        int end = text.indexOf("\n");
        if (end < 0) {
            end = text.length();
        }
        while (start <= end) {
            // wrapText also breaks at '|', so one segment can yield several rows.
            String[] parts = Form.wrapText(text.substring(start, end), this.width, rowFont);
            for (int j = 0; j < parts.length; j++) {
                Item item = new Item(1, parts[j]);
                item.font = (byte) rowFont;
                item.padY = 1;
                // Appended directly rather than through addItem, so the row's index field is not
                // set.
                items.addElement(item);
            }
            start = end + 1;
            end = text.indexOf("\n", start);
            if (end < 0) {
                end = text.length();
            }
        }
    }

    /**
     * Resets the view to the top, returns each type-0 row to normalFont, lays out, and focuses the
     * first selectable row among the visible ones. If none of them is selectable, the search runs
     * off the end and focus falls on the last visible row. With nothing visible, focusIndex ends
     * at -1 and focusedItem keeps its old value.
     */
    public void refresh() {
        this.firstVisible = 0;
        this.focusIndex = -1;
        int count = items.size();
        for (int index = 0; index < count; index++) {
            Item item = (Item) items.elementAt(index);
            if (item.type == 0) {
                item.font = item.normalFont;
            }
        }
        this.layout();
        int min = Math.min(this.visibleCount, items.size());
        // Example: with visibleCount 4 and rows 0 and 1 of type 1, the loop stops at 2 if row 2 is
        // type 0. If rows 0 to 3 are all unselectable, it reaches 4, and the next step moves it
        // back to 3.
        while (++this.focusIndex < min && !((Item) items.elementAt(this.focusIndex)).isSelectable()) {
        }
        if (this.focusIndex == min) {
            this.focusIndex = min - 1;
        }
        // The old focus is kept so the listener can compare the old row with the new one.
        Item previous = this.focusedItem;
        if (this.focusIndex >= 0) {
            this.focusedItem = (Item) items.elementAt(this.focusIndex);
        }
        // Labels depend on focusedItem, so they can only be computed after it is set.
        this.updateLabels();
        if (this.focusedItem != null && this.listener != null) {
            this.listener.bindMenuCommands(this, previous, this.focusedItem);
        }
    }

    /**
     * Counts how many items, starting at the first visible one,
     * fit into the available height.
     */
    void layout() {
        int limit = this.height;
        if (this.maxHeight > 0) {
            limit = this.maxHeight;
        }
        int y = 0;
        int count = items.size();
        int idx = this.firstVisible;
        if (!items.isEmpty()) {
            // Adds row heights in turn; a row's padY counts only once another row follows it.
            // Example: with limit 40 and rows of height 12 with padY 2, the bottoms are 12, 26 and
            // 40 (the last still fits), and the fourth would reach 54, so three rows are visible.
            while (idx < count) {
                Item item = (Item) items.elementAt(idx);
                int next = y + item.getHeight();
                if (next > limit) {
                    break;
                }
                idx++;
                y = next + item.padY;
            }
        }
        // Becomes 0 when the first row on its own is taller than the limit.
        this.visibleCount = idx - this.firstVisible;
    }

    /**
     * Moves focus one selectable row up or down and scrolls only as far as needed to keep it on
     * screen, then refreshes the labels and notifies the listener. It returns at once on an empty
     * form or under style 0x4000.
     */
    private void scroll(boolean up) {
        System.err.println("GForm.scroll" + up);
        if (items.isEmpty()) {
            return;
        }
        if ((this.style & 0x4000) != 0) {
            return;
        }
        Item previous = this.focusedItem;
        if (up) {
            // Floor for the upward search: normally one row above the page, so focus can step at
            // most one row past the top edge.
            int top = Math.max(0, this.firstVisible - 1);
            if ((this.style & 0x20) != 0) {
                top = 0;
            }
            // Under 0x8000 the floor moves down past consecutive type-1 rows; if the scan reaches
            // the second-to-last slot without finding another type, the floor drops back to 0.
            skip: {
                if ((this.style & 0x8000) != 0) {
                    do {
                        if ((((Item) items.elementAt(top)).type != 1)) {
                            break skip;
                        }
                        top++;
                    } while (top < (items.size() - 1));
                    top = 0;
                }
            }
            // If no selectable row is found above the floor, focus stops on the floor row even
            // when that row is not selectable.
            while (this.focusIndex > top) {
                this.focusIndex--;
                if (((Item) items.elementAt(this.focusIndex)).isSelectable()) {
                    break;
                }
            }
            // Scrolls up only when focus has left the page, which puts the focused row at the top.
            if (this.focusIndex < this.firstVisible) {
                this.firstVisible = this.focusIndex;
                this.layout();
            }
        } else {
            // Example: firstVisible 2 and visibleCount 3 give last 4 and limit 5, so focus can
            // move no further than row 5, one row below the page.
            int last = this.firstVisible + this.visibleCount - 1;
            int limit = Math.min(items.size() - 1, last + 1);
            if ((this.style & 0x20) != 0) {
                limit = items.size() - 1;
            }
            while (this.focusIndex < limit) {
                this.focusIndex++;
                if (((Item) items.elementAt(this.focusIndex)).isSelectable()) {
                    break;
                }
            }
            // Advances the page one row at a time, laying out again each time because rows can
            // differ in height, until the focused row is on the page.
            while (this.focusIndex > last) {
                this.firstVisible++;
                this.layout();
                last = this.firstVisible + this.visibleCount - 1;
            }
        }
        // Requires focusIndex to be a valid slot, as set by refresh.
        this.focusedItem = (Item) items.elementAt(this.focusIndex);
        this.updateLabels();
        if (this.listener != null) {
            this.listener.bindMenuCommands(this, previous, this.focusedItem);
        }
    }

    /**
     * Recomputes the soft-key text. The left label comes first from a type-4 leftCommand (message
     * 18 plus its image), then from a type-1 leftCommand's string, then from a focused type-0 row.
     * Whatever is still null falls back to getLabel(leftCommand). The right label comes only from
     * rightCommand, and stays blank while the focused row is locked.
     */
    public void updateLabels() {
        this.leftLabel = null;
        this.rightLabel = null;
        this.leftIcon = null;
        if (this.focusedItem != null && (this.style & 0x2000) == 0) {
            if ((this.leftCommand != null) && (this.leftCommand.type == 4)) {
                this.leftLabel = GameEngine.messages[18];
                this.leftIcon = (GameImage) this.leftCommand.value;
            } else if ((this.leftCommand != null) && (this.leftCommand.type == 1)) {
                this.leftLabel = (String) this.leftCommand.value;
            } else if (this.focusedItem.type == 0) {
                // Rows of kind 4, 1 or 3 without an icon label always get message 10; other type-0
                // rows get message 10 under style 0x800 and message 11 otherwise.
                if (!((((this.focusedItem.kind == 4)
                        || (this.focusedItem.kind == 1))
                        || (this.focusedItem.kind == 3)) && (this.focusedItem.iconIndex == -1))) {
                    if ((this.style & 0x800) != 0) {
                        this.leftLabel = GameEngine.messages[10];
                    } else {
                        this.leftLabel = GameEngine.messages[11];
                    }
                } else {
                    this.leftLabel = GameEngine.messages[10];
                }
            }
        }
        if (this.leftLabel == null) {
            this.leftLabel = getLabel(this.leftCommand);
        }
        if ((this.rightLabel == null) && ((this.focusedItem == null) || (!this.focusedItem.locked))) {
            this.rightLabel = getLabel(this.rightCommand);
        }
    }

    /**
     * A type-0 kind-4 item gives its own string, and a type-0 kind-3 item or any type-3 item gives
     * the message at valueIndex. Anything else, including null, gives null, which leaves that soft
     * key blank.
     */
    private static String getLabel(Item item) {
        if (item != null) {
            if (item.type == 0) {
                if (item.kind == 4) {
                    return (String) item.value;
                }
                if (item.kind == 3) {
                    return GameEngine.messages[item.valueIndex];
                }
            } else if (item.type == 3) {
                return GameEngine.messages[item.valueIndex];
            }
        }
        return null;
    }

    /**
     * Keys 18/9 scroll down and 17/3 scroll up. On a focused type-0 row, keys 16, 6, 19, 20 and 14
     * (14 only without style 0x2000) make that row the target. Unclaimed keys fall to leftCommand
     * or rightCommand, and the target then goes to listener.onCommand.
     */
    public void keyPressed(int keyCode) {
        Item target = null;
        if ((keyCode == 18) || (keyCode == 9)) {
            this.scroll(false);
        } else if ((keyCode == 17) || (keyCode == 3)) {
            this.scroll(true);
        } else if ((this.focusedItem != null) && (this.focusedItem.type == 0)) {
            if ((keyCode == 16) | (keyCode == 6) | (keyCode == 19) | (keyCode == 20)
                    | (keyCode == 14 && ((this.style & 0x2000) == 0))) {
                target = this.focusedItem;
                if ((this.focusedItem.type == 0)
                        && ((this.focusedItem.kind == 6) || (this.focusedItem.kind == 5))) {
                    int length;
                    // Kind 6 cycles through an int array and kind 5 through an item array, with
                    // index wrapping at both ends. Example with length 3: key 20 at index 2 gives
                    // 3, which resets to 0; key 19 at 0 gives -1, which becomes 2. Keys 16, 6 and
                    // 14 also step forward.
                    if (this.focusedItem.kind == 6) {
                        length = ((int[]) this.focusedItem.value).length;
                    } else {
                        length = ((Object[]) this.focusedItem.value).length;
                    }
                    if (keyCode == 19) {
                        if (--this.focusedItem.index < 0) {
                            this.focusedItem.index = (short) (length - 1);
                        }
                    } else {
                        if (++this.focusedItem.index == length) {
                            this.focusedItem.index = 0;
                        }
                    }
                } else if ((keyCode == 19) || (keyCode == 20)) {
                    target = null;
                }
            }
        }
        if ((target == null) && ((keyCode == 14) || (keyCode == 16)
                || (keyCode == 6)) && (this.leftCommand != null)) {
            // Only when the current form's style is exactly 0x1010 does the left key turn sound
            // on; the right key below turns it off.
            if (GameEngine.currentForm.style == (0x1000 | 0x10)) {
                Sound.setEnabled(true);
            }
            target = this.leftCommand;
        }
        if ((target == null) && ((keyCode == 13) || (keyCode == 15)) && (this.rightCommand != null)
                && ((this.focusedItem == null) || (!this.focusedItem.locked))) {
            if (GameEngine.currentForm.style == (0x1000 | 0x10)) {
                Sound.setEnabled(false);
            }
            target = this.rightCommand;
        }
        if (target != null) {
            if (this.listener != null) {
                this.listener.onCommand(target, this);
            }
            // Runs after onCommand, so the listener sees the command before the new form is shown.
            if (target.type == 3) {
                GameEngine.instance.showForm((Form) target.value);
            }
        }
    }

    public void paint(GameGraphics graphics) {
        graphics.translate(this.viewX, this.viewY);
        int remaining = this.visibleCount;
        // A circular form stops at endIndex rather than at the last row.
        int limit = this.circular ? this.endIndex : items.size();
        for (int idx = this.firstVisible; idx < limit; idx++) {
            Item item = (Item) items.elementAt(idx);
            if ((item.type == 0) || (item.type == 9)) {
                // Focused rows use focusFont as font and others normalFont; style bit 0x2 forces
                // textFont on every row.
                if (idx == this.focusIndex) {
                    if ((this.style & 0x2) != 0) {
                        item.font = (byte) this.textFont;
                    } else {
                        item.font = item.focusFont;
                    }
                } else if ((this.style & 0x2) != 0) {
                    item.font = (byte) this.textFont;
                } else {
                    item.font = item.normalFont;
                }
            }
            // Reset before each row, so a clip left by one row's painting cannot hide the next.
            graphics.setClip(-graphics.getTranslateX(), -graphics.getTranslateY(), GameEngine.canvasWidth, GameEngine.canvasHeight);
            if (this.listener != null) {
                this.listener.onMenuItem(this, item, this.itemAnchor);
            } else {
                item.paint(graphics, this.itemAnchor);
            }
            // Moves down by the row's height plus padY, the same amounts layout sums, so paint and
            // layout agree on which rows fit.
            graphics.translate(0, item.padY + item.getHeight());
            // Without 0x4000 drawing stops after visibleCount rows; with it, rows continue to the
            // limit and can run past the screen.
            if ((this.style & 0x4000) == 0) {
                if (--remaining == 0) {
                    break;
                }
            }

        }
        // Undoes all accumulated translation, including viewX and viewY, so the bars and labels
        // use screen coordinates.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        graphics.setClip(0, 0, GameEngine.canvasWidth, GameEngine.canvasHeight);
        // Covers a 25-pixel strip at the top and bottom of the screen, over the rows.
        if (((this.style & 0x10000) != 0) && ((this.style & 0x4000) != 0)) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameEngine.canvasWidth, 25);
            graphics.fillRect(0, GameEngine.canvasHeight - 25, GameEngine.canvasWidth, 25);
        }
        if (this.showLabels && ((this.leftLabel != null) || (this.rightLabel != null))) {
            // The translation is zero here, so these are the left edge and the canvas width.
            int leftX = -graphics.getTranslateX();
            int rightX = graphics.getTranslateX() + GameEngine.canvasWidth;
            int leftAnchor = Graphics.BOTTOM | Graphics.LEFT;
            int rightAnchor = Graphics.BOTTOM | Graphics.RIGHT;
            if (this.leftIcon != null) {
                graphics.drawImage(this.leftIcon, leftX, GameEngine.canvasHeight - this.leftIcon.getHeight(), leftAnchor);
            } else if (this.leftLabel != null) {
                int imageIndex = ImageUtil.findIndex(this.leftLabel);
                if (imageIndex != -1) {
                    // A label matching an image index is drawn as a sprite frame from
                    // uiImages[2] instead of text.
                    ImageUtil.drawSprite(GameEngine.uiImages[2], leftX, GameEngine.canvasHeight - GameEngine.getImageHeight(2), 5, 1, imageIndex, 0);
                } else {
                    LangLoader.drawText(font, this.leftLabel, leftX, GameEngine.canvasHeight, leftAnchor);
                }
            }
            if (this.rightIcon != null) {
                graphics.drawImage(this.rightIcon, rightX, GameEngine.canvasHeight - this.rightIcon.getHeight(), rightAnchor);
            } else if (this.rightLabel != null) {
                int imageIndex = ImageUtil.findIndex(this.rightLabel);
                if (imageIndex != -1) {
                    // Shifted left by a fifth of image 2's width, matching the 5 passed to
                    // drawSprite, so the frame ends at the right edge.
                    ImageUtil.drawSprite(GameEngine.uiImages[2], rightX - GameEngine.getImageWidth(2) / 5, GameEngine.canvasHeight - GameEngine.getImageHeight(2), 5, 1, imageIndex, 0);
                } else {
                    LangLoader.drawText(font, this.rightLabel, rightX, GameEngine.canvasHeight, rightAnchor);
                }
            }
        }
        boolean canDown = this.canScrollDown();
        boolean canUp = this.canScrollUp();
        GameEngine.instance.drawScrollArrows(this, canDown, canUp, this.showTopArrow,
                this.showBottomArrow, GameEngine.canvasWidth / 2, GameEngine.canvasHeight);
    }

    public boolean canScrollUp() {
        return this.firstVisible > 0;
    }

    /**
     * Example: firstVisible 2, visibleCount 3 and 6 items give 5 < 6, so there are rows below the
     * page.
     */
    public boolean canScrollDown() {
        return (this.firstVisible + this.visibleCount) < items.size();
    }

    /**
     * Splits a string into a series of lines without breaking words.
     */
    public static String[] wrapText(String data, int maxWidth, int font) {
        // '|' serves as a second line-break marker and is turned into '\n' before splitting.
        data = data.replace('|', '\n');
        Form.splitBuffer.removeAllElements();
        int start;
        int end;
        start = 0;
        while (true) {
            end = data.indexOf("\n", start);
            if (end == -1) {
                break;
            }
            String line = data.substring(start, end);
            wrapLine(Form.splitBuffer, line, maxWidth, font);
            start = end + 1;
        }
        // The text after the last newline is always wrapped, so input with no breaks still makes
        // one wrapLine call.
        String line = data.substring(start);
        wrapLine(Form.splitBuffer, line, maxWidth, font);
        String[] parts = new String[Form.splitBuffer.size()];
        Form.splitBuffer.copyInto(parts);
        return parts;
    }

    /**
     * Splits one line into pieces near maxWidth, measured in the given font; a line that already
     * fits is added whole.
     */
    private static void wrapLine(Vector lines, String line, int maxWidth, int font) {
        if (LangLoader.measureText(font, line) > maxWidth) {
            int start = 0;
            int end = 1;
            int lastBreak = 1;
            // Grows a piece word by word: end is the next space or the line end, and lastBreak the
            // previous one. Example with 1-pixel characters, maxWidth 6 and "aa bb cc": "aa bb"
            // fits but "aa bb cc" does not, so "aa bb" is added and "cc" becomes the remainder.
            while (start < end) {
                if (LangLoader.measureText(font, line.substring(start, end)) >= maxWidth) {
                    // When even the piece up to lastBreak is too wide, lastBreak steps back one
                    // character at a time, so a single long word is cut between letters:
                    // "abcdefgh" with maxWidth 4 gives "ab", "cdef" and "gh".
                    while (LangLoader.measureText(font, line.substring(start, lastBreak)) >= maxWidth) {
                        lastBreak--;
                    }
                    // A break at a space drops the space; otherwise the character at lastBreak
                    // stays on this piece, and start then moves past it.
                    if (line.charAt(lastBreak) == ' ') {
                        lines.addElement(line.substring(start, lastBreak));
                    } else {
                        lines.addElement(line.substring(start, lastBreak + 1));
                    }
                    start = lastBreak + 1;
                } else if (end == line.length()) {
                    lines.addElement(line.substring(start, end));
                    break;
                }
                lastBreak = end;
                end = line.indexOf(' ', end + 1);
                if (end == -1) {
                    end = line.length();
                }
            }
        } else {
            lines.addElement(line);
        }
    }


}
