/*
 * Boots from nothing and checks the start sequence: the logo phase, the language menu with two
 * languages, and the sound question with Yes and No. After fire on Yes, the main menu shows its
 * six items and the game is still running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void loadsThroughLogoAndSplashToTheSoundQuestionAndYesReachesTheMainMenu() throws Exception {
        Emulator.boot();
        Emulator.waitFor("the logo", () -> GameEngine.phase == 1 && GameEngine.subPhase > 3, 5000);
        Emulator.waitFor("the language menu", () -> GameEngine.currentForm != null && GameEngine.state == 2, 20000);
        assertEquals("en\nes\n", Emulator.text());
        Emulator.press(Emulator.FIRE);
        Form question = GameEngine.currentForm;
        assertTrue(Emulator.text().contains("Enable sound?"));
        assertEquals("Yes", question.leftLabel);
        assertEquals("No", question.rightLabel);
        Emulator.press(Emulator.FIRE);
        assertEquals(GameEngine.gameMenu, GameEngine.currentForm);
        assertEquals("Play\nSound\nhigh score\nHelp\nAbout\nExit\n", Emulator.text());
        assertTrue(Emulator.running());
    }
}
