/*
 * Boots once with sound on; every test must end on the main menu, which atTheMainMenu checks
 * before each one. open counts rows below Play: 1 Sound, 2 high score, 3 Help, 4 About, 5 Exit.
 * The last two tests build a Form and Items by hand and paint them into mutable Images, reading
 * pixels to check the output. A mutable Image starts white.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Each screen of the main menu, opened with Enter and left with Back. */
public class MenuTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.bootToMainMenu(Emulator.LEFT_SOFT);
    }

    @Before
    public void atTheMainMenu() {
        assertEquals(GameEngine.gameMenu, GameEngine.currentForm);
    }

    /** Opens the item that many rows below Play. */
    private static void open(int row) {
        // The count starts from the focused row, so the focus must be on Play when this is called.
        for (int i = 0; i < row; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        assertNotSame(GameEngine.gameMenu, GameEngine.currentForm);
    }

    private static void back() {
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(GameEngine.gameMenu, GameEngine.currentForm);
    }

    @Test
    public void upAndDownMoveTheFocusAndTheLeftLabelFollows() {
        Form menu = GameEngine.gameMenu;
        assertEquals("Play", Emulator.label(menu.focusedItem));
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        // Two Down presses from Play reach high score. The left label reads Select here.
        assertEquals("high score", Emulator.label(menu.focusedItem));
        assertEquals("Select", menu.leftLabel);
        Emulator.press(Emulator.UP);
        assertEquals("Sound", Emulator.label(menu.focusedItem));
        menu.refresh();
    }

    @Test
    public void helpWrapsTheTextAndScrolls() {
        open(3);
        Form help = GameEngine.currentForm;
        assertTrue(Emulator.text().startsWith("RaceOfDeath: Arcade\n"));
        for (int i = 0; i < help.items.size(); i++) {
            String line = Emulator.label((Item) help.items.elementAt(i));
            // Each wrapped Help row, measured in font 1, must be narrower than the form.
            assertTrue(line, LangLoader.measureText(1, line) < help.width);
        }
        // At the top the form can only scroll down; two Down presses make upward scrolling
        // possible, and two Up presses return it to the top.
        assertTrue(help.canScrollDown());
        assertFalse(help.canScrollUp());
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        assertTrue(help.canScrollUp());
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        assertFalse(help.canScrollUp());
        back();
    }

    @Test
    public void aboutShowsTheAboutText() {
        open(4);
        assertTrue(Emulator.text().startsWith("RaceOfDeath\nVersion: 1.0.0\n"));
        back();
    }

    @Test
    public void highScoreShowsFiveRankedRows() {
        open(2);
        String[] rows = Emulator.text().split("\n");
        // The ten rows alternate, and rank rows sit at odd indices: rank 1 at rows[1] and rank 5
        // at rows[9]. Each holds the rank, a run of spaces and the score 1000.
        assertEquals(10, rows.length);
        for (int rank = 1; rank <= 5; rank++) {
            assertEquals(rank + ".               1000", rows[2 * rank - 1]);
        }
        back();
    }

    @Test
    public void soundShowsTheSettingAndEnterFlipsIt() {
        open(1);
        // The setting starts On because the boot answered the sound question with the left soft
        // key. Each Fire flips both the row text and Sound.enabled.
        assertEquals("On\n", Emulator.text());
        Emulator.press(Emulator.FIRE);
        assertEquals("Off\n", Emulator.text());
        assertFalse(Sound.enabled);
        Emulator.press(Emulator.FIRE);
        assertEquals("On\n", Emulator.text());
        assertTrue(Sound.enabled);
        back();
    }

    /**
     * Drawing through this GameGraphics goes into the Image instead of the Canvas, so the pixels
     * can be read back.
     */
    private static GameGraphics graphicsOf(Image image) {
        GameGraphics graphics = new GameGraphics();
        graphics.graphics = image.getGraphics();
        return graphics;
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte, so results compare as plain RGB.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void appendKeepsBlankLinesAndTheLeftLabelFollowsItsCommand() {
        Form form = new Form(200, 300);
        // A leading newline and a doubled newline each keep an empty row, so four rows come out:
        // blank, a, blank, b.
        form.append2("\na\n\nb");
        StringBuilder rows = new StringBuilder();
        for (Object item : form.items) {
            rows.append(Emulator.label((Item) item)).append('|');
        }
        assertEquals("|a||b|", rows.toString());

        GameImage icon = Platform.loadImage(0, "/l001.png");
        // An icon command is set and refreshed, then replaced by a text command. The pixel read
        // lies one row above the bottom-left area an icon of that height would fill, and it must
        // still be white.
        form.leftCommand = new Item(4, icon);
        form.refresh();
        form.leftCommand = new Item(1, "Go");
        form.updateLabels();
        assertEquals("Go", form.leftLabel);
        Image image = Image.createImage(GameEngine.canvasWidth, GameEngine.canvasHeight);
        form.paint(graphicsOf(image));
        assertEquals("no icon left over", 0xFFFFFF, pixel(image, 0, GameEngine.canvasHeight - icon.getHeight() - 1));
    }

    @Test
    public void itemsPaintTheRuleMeasureTheOptionAndUndoTheIconLabel() {
        Image image = Image.createImage(100, 20);
        GameGraphics graphics = graphicsOf(image);
        // After the translate, the Item's origin is image pixel (50, 5). The rule Item given {40,
        // 0xFF0000} must colour that pixel red.
        graphics.translate(50, 5);
        new Item(10, new int[] { 40, 0xFF0000 }).paint(graphics, 17);
        assertEquals("the rule is drawn", 0xFF0000, pixel(image, 50, 5));

        Item row = new Item(0, "x");
        row.kind = 5;
        row.value = new Item[] { new Item(1, "a") };
        // The row carries an icon index; after painting, the translation must be back at 5.
        row.iconIndex = 20;
        row.paint(graphics, 17);
        assertEquals("the icon label's shift is undone", 5, graphics.getTranslateY());

        // The width of an Off/On option must equal the width of the text Off.
        Item option = new Item(0, GameEngine.offOnLabels);
        assertEquals(LangLoader.measureText(option.font, "Off"), option.getWidth());
    }

    @Test
    public void exitAsksAndNoReturnsToTheMenu() {
        // Row 5 is Exit; the right soft key on its question returns to the menu, and the MIDlet
        // keeps running.
        open(5);
        assertTrue(Emulator.text().contains("Exit the game?"));
        back();
        assertTrue(Emulator.running());
    }
}
