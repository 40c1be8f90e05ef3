/*
 * Boots with the visit-site JAD keys on and checks that the item shows fourth in the main menu
 * with its own text. Left soft then puts up an alert that holds the configured URL.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;

import org.junit.Test;

/** The visit-site item, switched on by the JAD. */
public class VisitSiteTest {

    @Test
    public void theItemShowsItsTextAndTheUrl() throws Exception {
        Emulator.boot("Visit-Disney-Enable: ON", "Visit-Disney-URL: http://localhost/site");
        Emulator.waitFor("the language menu", () -> GameEngine.state == 2, 20000);
        // Fire picks the first language, and right soft answers no to sound.
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals("Play\nSound\nhigh score\nVisit site\nHelp\nAbout\nExit\n", Emulator.text());
        for (int i = 0; i < 3; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.text().startsWith("Visit our site"));
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals("http://localhost/site", ((Alert) Display.getDisplay(Platform.midlet).getCurrent()).getString());
        // Making the canvas current again closes the alert; right soft then backs out to the main
        // menu.
        Display.getDisplay(Platform.midlet).setCurrent(Platform.midlet.canvas); // the alert's Done
        Emulator.waitFor("the game after the alert", () -> Platform.midlet.canvas.isShown(), 2000);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(GameEngine.gameMenu, GameEngine.currentForm);
    }
}
