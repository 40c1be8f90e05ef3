import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** No on the first screen reaches the main menu with the sound off: nothing plays. */
public class SoundOffTest {

    @Test
    public void noTurnsSoundOffAndNothingStarts() throws Exception {
        Emulator.bootToMainMenu(Emulator.RIGHT_SOFT);
        assertEquals("Play\nSound\nhigh score\nHelp\nAbout\nExit\n", Emulator.text());
        assertFalse(Sound.enabled);
        Platform.sleep(300);
        assertNull(Sound.player);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("play", () -> GameEngine.state == 4 && GameEngine.screen.introPhase == 2, 5000);
        Platform.sleep(300);
        assertNull(Sound.player);
    }
}
