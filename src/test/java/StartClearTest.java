/*
 * Clear on the sound question, reached by fire from the language menu, stops the emulator.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartClearTest {

    @Test
    public void clearOnTheSoundQuestionLeavesTheGame() throws Exception {
        Emulator.bootToLanguageMenu();
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.CLEAR);
        assertFalse(Emulator.running());
    }
}
