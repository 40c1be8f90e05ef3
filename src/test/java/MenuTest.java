import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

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
            assertTrue(line, LangLoader.measureText(1, line) < help.width);
        }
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
        assertEquals(10, rows.length);
        for (int rank = 1; rank <= 5; rank++) {
            assertEquals(rank + ".               1000", rows[2 * rank - 1]);
        }
        back();
    }

    @Test
    public void soundShowsTheSettingAndEnterFlipsIt() {
        open(1);
        assertEquals("On\n", Emulator.text());
        Emulator.press(Emulator.FIRE);
        assertEquals("Off\n", Emulator.text());
        assertFalse(Config2.soundEnabled);
        Emulator.press(Emulator.FIRE);
        assertEquals("On\n", Emulator.text());
        assertTrue(Config2.soundEnabled);
        back();
    }

    @Test
    public void exitAsksAndNoReturnsToTheMenu() {
        open(5);
        assertTrue(Emulator.text().contains("Exit the game?"));
        back();
        assertTrue(Emulator.running());
    }
}
