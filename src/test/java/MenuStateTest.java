import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Past the first run the main menu opens with New game and Continue. */
public class MenuStateTest {

    @Test
    public void newGameStartsPlay() throws Exception {
        MainMenu.menuState = 1;
        Emulator.bootToMainMenu(Emulator.RIGHT_SOFT);
        assertEquals("New game\nContinue\nSound\nhigh score\nHelp\nAbout\nExit\n", Emulator.text());
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("play", () -> GameEngine.state == 4 && GameEngine.screen.state == 1, 5000);
    }
}
