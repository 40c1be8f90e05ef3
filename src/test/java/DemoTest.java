/*
 * Boots with the DemoMode and DemoURL JAD attributes and plays the last demo level to its end. It
 * checks that the end-of-demo text returns play to level 1 and to the main menu. It also checks
 * that Buy, reached from Exit, shows the URL in an Alert. The game must come back unpaused after
 * the Alert and still leave on the right soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/** DemoMode: the demo text first, the level limit in play, and Buy before leaving. */
public class DemoTest {

    static final String DEMO_URL = "http://localhost/buy";

    /**
     * The boot helper shared with DemoExitTest. After DemoMode boots, Fire on the language menu
     * must lead to the demo text rather than the sound question.
     */
    static void bootToDemoText() throws Exception {
        Emulator.bootToLanguageMenu("DemoMode: ON", "DemoURL: " + DEMO_URL);
        assertTrue(GameEngine.demoEnabled);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.text().startsWith("This is a demo version"));
    }

    static Displayable shown() {
        return Display.getDisplay(Platform.midlet).getCurrent();
    }

    @Test
    public void theDemoLimitsTheLevelsAndOffersToBuy() throws Exception {
        bootToDemoText();
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue(Emulator.text().contains("Enable sound?"));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(GameEngine.gameMenu, GameEngine.currentForm);

        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("play", () -> GameEngine.state == 4 && GameEngine.screen.introPhase == 2, 5000);
        GameScreen screen = GameEngine.screen;
        // Jumps to the last level the demo allows and sets explosionStep to 0 for every opponent,
        // unit 1 onward. The wait that follows expects the level to reach state 2 from this alone.
        screen.level = Config.demoLevelLimit - 1;
        for (int unit = 1; unit < screen.units.length; unit++) {
            screen.explosionStep[unit] = 0;
        }
        Emulator.waitFor("the level cleared", () -> screen.state == 2, 5000);
        // Three Fire presses step from the cleared level to the end-of-demo text.
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.text().contains("You have reached the end of the"));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(1, screen.level);
        Emulator.waitFor("the main menu", () -> GameEngine.state == 2 && GameEngine.screen == null, 3000);
        assertEquals(GameEngine.gameMenu, GameEngine.currentForm);

        // Clear on the main menu opens the exit question, and its left soft key leads to the Buy
        // offer.
        Emulator.press(Emulator.CLEAR);
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue(Emulator.text().contains("Buy the full game"));
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(DEMO_URL, ((Alert) shown()).getString());
        // Putting the Canvas back stands in for the Alert's Done. The hideNotify that the Alert
        // caused must not have paused the game, because Platform.showAlert set alertShown.
        Display.getDisplay(Platform.midlet).setCurrent(Platform.midlet.canvas); // the alert's Done
        Emulator.waitFor("the game after the alert", () -> Platform.midlet.canvas.isShown(), 2000);
        assertNull("no interruption", GameScreen.paused ? "paused" : null);
        assertTrue(Emulator.running());
        Emulator.press(Emulator.RIGHT_SOFT);
        assertFalse(Emulator.running());
    }
}
