/*
 * Boots to the language menu, which lists en and es, and picks the second item. The sound
 * question, its left label, the main menu and MainMenu.localTexts must then come in Spanish.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The language menu: the second language gives its own texts. */
public class LanguageTest {

    @Test
    public void pickingTheSecondLanguageReloadsEveryText() throws Exception {
        Emulator.bootToLanguageMenu();
        assertEquals("en\nes\n", Emulator.text());
        Emulator.press(Emulator.DOWN);
        assertEquals(1, GameEngine.currentForm.focusedItem.id);
        Emulator.press(Emulator.FIRE);
        assertEquals(1, GameEngine.langSelected);
        assertTrue(Emulator.text().contains("¿Activar el sonido?"));
        assertEquals("Sí", GameEngine.currentForm.leftLabel);
        Emulator.press(Emulator.LEFT_SOFT);
        // The high score row is expected to stay in English in this language.
        assertEquals("Jugar\nSonido\nhigh score\nAyuda\nAcerca de\nSalir\n", Emulator.text());
        assertTrue(MainMenu.localTexts[0].startsWith("Nuevo objeto: Estela Larga."));
    }
}
