import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The host's interruptions and turns, through the start's MIDlet and Canvas callbacks. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InterruptTest {

    /**
     * One boot serves all three tests, run in name order; each starts on the main menu where the
     * one before left it. The left soft key turns sound on, which the music checks in c rely on.
     */
    @BeforeClass
    public static void start() throws Exception {
        Emulator.bootToMainMenu(Emulator.LEFT_SOFT);
    }

    @Test
    public void a_inTheMenusThePausedScreenShowsUntilBackThenTheMenu() {
        // Both ways out of the PAUSED screen, the right soft key and Clear, go through a full
        // pause and start cycle. Down must leave phase 6 unchanged.
        for (int key : new int[] { Emulator.RIGHT_SOFT, Emulator.CLEAR }) {
            Platform.midlet.pauseApp();
            Platform.midlet.startApp();
            Emulator.waitFor("the PAUSED screen", () -> GameEngine.phase == 6, 2000);
            Emulator.press(Emulator.DOWN);
            assertEquals(6, GameEngine.phase);
            Emulator.press(key);
            assertEquals(2, GameEngine.phase);
            assertEquals(GameEngine.gameMenu, GameEngine.currentForm);
        }
    }

    @Test
    public void b_turnedToLandscapeTheGameWaitsUntilTurnedBack() {
        // A landscape size must switch to phase 5 with the turn-back message. Down is ignored
        // there, and the portrait size returns to the main menu with Play still focused.
        Platform.midlet.canvas.sizeChanged(320, 240);
        assertEquals(5, GameEngine.phase);
        assertEquals("Orientation not supported. Please turn the phone back.", String.join(" ", GameEngine.overlayLines));
        Emulator.press(Emulator.DOWN);
        Platform.midlet.canvas.sizeChanged(240, 320);
        // The wait lets a few frames run so the engine can act on the size change.
        Platform.sleep(300);
        assertEquals(2, GameEngine.phase);
        assertEquals(GameEngine.gameMenu, GameEngine.currentForm);
        assertEquals("Play", Emulator.label(GameEngine.gameMenu.focusedItem));
    }

    @Test
    public void c_interruptedInPlayThePauseMenuShowsOnReturn() {
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("play", () -> GameEngine.state == 4 && GameEngine.screen.introPhase == 2, 5000);
        GameScreen screen = GameEngine.screen;
        Platform.midlet.canvas.hideNotify();
        // The first sleep lets the frame under way finish before gameTime is read. Over the next
        // 300 ms it must not move.
        Platform.sleep(200);
        long time = screen.gameTime;
        Platform.sleep(300);
        assertEquals("play stopped", time, screen.gameTime);
        assertNull("music stopped", Sound.player);
        Platform.midlet.canvas.showNotify();
        Emulator.waitFor("the pause menu", () -> GameEngine.currentForm == GameEngine.pauseMenu, 2000);
        assertEquals(time, screen.gameTime);
        Emulator.press(Emulator.FIRE);
        // Fire on the pause menu resumes play: gameTime moves past the frozen value and a music
        // Player exists again.
        Emulator.waitFor("play", () -> screen.gameTime > time, 2000);
        assertTrue(Sound.player != null);
    }
}
