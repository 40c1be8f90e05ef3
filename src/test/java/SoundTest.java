/*
 * Boots with sound on and follows Sound.player and Sound.track through the menus, play, the pause
 * menu and the sound toggle. The helper waits for the wanted track and checks that its player has
 * started. assertSame after a 300 ms wait shows that the same player stayed, so the screen did not
 * restart its track. Each change of screen closes the player before.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** Yes on the first screen: the menu track loops in the menus, the game track in play. */
public class SoundTest {

    private static Player playing(int track) {
        Emulator.waitFor("track " + track, () -> Sound.player != null && Sound.track == track, 5000);
        assertEquals(Player.STARTED, Sound.player.getState());
        return Sound.player;
    }

    @Test
    public void yesTurnsSoundOnAndEachScreenPlaysItsTrackOnce() throws Exception {
        Emulator.bootToMainMenu(Emulator.LEFT_SOFT);
        assertTrue(Sound.enabled);
        Player menu = playing(1);
        Platform.sleep(300);
        assertSame("started once", menu, Sound.player);

        Emulator.press(Emulator.FIRE);
        Player game = playing(2);
        assertEquals(Player.CLOSED, menu.getState());
        Platform.sleep(300);
        assertSame("started once", game, Sound.player);

        // Pausing closes the game track and starts nothing; resuming starts track 2 again.
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor("the pause menu", () -> GameEngine.currentForm == GameEngine.pauseMenu, 2000);
        assertNull(Sound.player);
        assertEquals(Player.CLOSED, game.getState());
        Emulator.press(Emulator.FIRE);
        playing(2);

        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor("the pause menu", () -> GameEngine.currentForm == GameEngine.pauseMenu, 2000);
        // Three downs and fire pick Quit, and left soft confirms it.
        for (int i = 0; i < 3; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor("the main menu", () -> GameEngine.state == 2 && GameEngine.screen == null, 3000);
        menu = playing(1);

        // Sound is the main menu's second item; each fire toggles it, closing the player when off
        // and starting track 1 when on.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals("On\n", Emulator.text());
        Emulator.press(Emulator.FIRE);
        assertEquals("Off\n", Emulator.text());
        assertNull(Sound.player);
        assertEquals(Player.CLOSED, menu.getState());
        Emulator.press(Emulator.FIRE);
        assertEquals("On\n", Emulator.text());
        playing(1);
    }
}
