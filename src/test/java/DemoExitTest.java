/*
 * Checks that the right soft key on the demo text stops the MIDlet's frame loop.
 */
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class DemoExitTest {

    @Test
    public void exitOnTheDemoTextLeavesTheGame() throws Exception {
        DemoTest.bootToDemoText();
        Emulator.press(Emulator.RIGHT_SOFT);
        assertFalse(Emulator.running());
    }
}
