/*
 * Boots with sound answered off. Clear on the main menu must ask to exit, and the left soft key
 * must end the frame loop.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExitTest {

    @Test
    public void clearOnTheMainMenuAsksAndYesLeavesTheGame() throws Exception {
        Emulator.bootToMainMenu(Emulator.RIGHT_SOFT);
        Emulator.press(Emulator.CLEAR);
        assertTrue(Emulator.text().contains("Exit the game?"));
        Emulator.press(Emulator.LEFT_SOFT);
        assertFalse(Emulator.running());
    }
}
