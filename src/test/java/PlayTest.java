/*
 * Plays a whole game through the emulator's key presses and checks the effects in GameEngine and
 * GameScreen fields. The four tests run in name order and share one session. Test a leaves the
 * player on one life, b spends it and returns to the menu, c starts a new game, and d pauses it
 * and quits, so each test starts where the last one stopped. The helpers poll engine state with
 * time limits rather than sleeping for fixed times.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The game flow from the main menu, keys sent through the start's Canvas. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.bootToMainMenu(Emulator.RIGHT_SOFT);
    }

    /**
     * Fire on the main menu starts a game, and the helper returns once state 4 with intro phase 2
     * shows that play has begun; the assertion fails early if an earlier test left another form
     * up.
     */
    private static GameScreen play() {
        assertEquals(GameEngine.gameMenu, GameEngine.currentForm);
        Emulator.press(Emulator.FIRE);
        Emulator.waitFor("play", () -> GameEngine.state == 4 && GameEngine.screen.introPhase == 2, 5000);
        return GameEngine.screen;
    }

    private static void waitForScreen(GameScreen screen, int state) {
        Emulator.waitFor("screen state " + state, () -> screen.state == state, 20000);
    }

    private static void pause() {
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.waitFor("the pause menu", () -> GameEngine.currentForm == GameEngine.pauseMenu, 2000);
    }

    /**
     * Three downs move the pause menu's cursor from Resume to Quit, its fourth item, and fire
     * opens the confirmation.
     */
    private static void quit() {
        for (int i = 0; i < 3; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
    }

    /**
     * State 2 with no screen is how the engine looks once a game has been left.
     */
    private static void backAtTheMenu() {
        Emulator.waitFor("the main menu", () -> GameEngine.state == 2 && GameEngine.screen == null, 3000);
        assertEquals(GameEngine.gameMenu, GameEngine.currentForm);
    }

    @Test
    public void a_playRunsTheCycleAndTheKeysSteerIt() {
        GameScreen screen = play();
        assertEquals(3, GameEngine.phase);
        int row = screen.units[0][3];
        // Column and row are packed into one number, column times 100 plus row, so a single
        // comparison shows that the opponent moved; this holds while rows stay under 100.
        int opponent = screen.units[1][2] * 100 + screen.units[1][3];
        // The player heads up, so up raises its speed level and down, the opposite key, lowers it
        // again.
        Emulator.press(Emulator.UP);
        assertEquals(1, screen.unitSpeedLevel[0]);
        Emulator.press(Emulator.DOWN);
        assertEquals(0, screen.unitSpeedLevel[0]);
        Emulator.press(Emulator.LEFT);
        Emulator.waitFor("the turn", () -> screen.unitMoves[0] == 2, 3000);
        assertTrue(screen.units[0][3] < row);
        assertNotEquals(opponent, screen.units[1][2] * 100 + screen.units[1][3]);
        // left from column 6 into the wall: the cycle explodes and the crashed text follows
        Emulator.waitFor("the explosion", () -> screen.explosionStep[0] != -1, 15000);
        waitForScreen(screen, 3);
        // Lives still read 2 while the crashed text shows; the fire press takes one and restarts
        // level 1 in state 1.
        assertEquals(2, screen.lives);
        Emulator.press(Emulator.FIRE);
        assertEquals(1, screen.state);
        assertEquals(1, screen.lives);
        assertEquals(1, screen.level);
    }

    @Test
    public void b_outOfChancesTheScoreGoesIntoTheHighScores() {
        GameScreen screen = GameEngine.screen;
        // Two crashes, each forced by a zero time limit; the score is set before each fire so the
        // game ends with 1500 to record.
        for (int lives = 1; lives >= 0; lives--) {
            screen.timeLimit = 0; // time running out counts as a crash
            waitForScreen(screen, 3);
            screen.score = 1500;
            Emulator.press(Emulator.FIRE);
        }
        assertEquals(4, screen.state);
        Emulator.press(Emulator.FIRE);
        backAtTheMenu();
        assertEquals(1500, GameEngine.highScores[0]);
        // Zeroing the entry and reloading the settings shows that the 1500 comes back from
        // storage.
        GameEngine.highScores[0] = 0;
        GameEngine.instance.loadSettings(1);
        assertEquals("saved in the record store", 1500, GameEngine.highScores[0]);
    }

    @Test
    public void c_aClearedLevelTalliesTheTimeAndOpensTheNextWithItsText() {
        GameScreen screen = play();
        // Starting the opponent's explosion clears the level without any play and leads to state
        // 2.
        screen.explosionStep[1] = 0; // the only opponent explodes
        waitForScreen(screen, 2);
        // The time left at the clear, in milliseconds; the tally pays 10 points per whole second,
        // so 42,300 left gives 420.
        long left = screen.timeLimit - screen.levelTimer;
        assertEquals(2, Config.maxLevel);
        Emulator.press(Emulator.FIRE);
        assertEquals(6, screen.state);
        Emulator.waitFor("some of the tally", () -> screen.score > 0, 2000);
        // A second fire ends the tally at once and adds the rest.
        Emulator.press(Emulator.FIRE);
        assertEquals(screen.timeLimit, screen.levelTimer);
        assertEquals(10 * (left / 1000), screen.score);
        Emulator.press(Emulator.FIRE);
        assertEquals(7, screen.state);
        assertEquals(2, screen.level);
        assertEquals(MainMenu.localTexts[0].substring(0, 10), screen.messageLines[0].substring(0, 10));
        Emulator.press(Emulator.FIRE);
        assertEquals(1, screen.state);
        assertNull(screen.messageLines);
        assertEquals(3, screen.units.length);
    }

    @Test
    public void d_pauseMenuResumesShowsSoundAndHelpAndQuitRecordsTheScore() {
        GameScreen screen = GameEngine.screen;
        pause();
        assertEquals("Resume\nSound\nHelp\nQuit\n", Emulator.text());
        // Game time must stay still for 300 ms while the pause menu is up.
        long time = screen.gameTime;
        Platform.sleep(300);
        assertEquals("play stopped", time, screen.gameTime);
        Emulator.press(Emulator.FIRE);
        assertEquals(4, GameEngine.state);
        Emulator.waitFor("play", () -> screen.gameTime > time, 3000);

        pause();
        // Sound is the second item, and it reads Off because the boot answered no to sound.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals("Off\n", Emulator.text());
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(GameEngine.pauseMenu, GameEngine.currentForm);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.text().startsWith("RaceOfDeath: Arcade\n"));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(GameEngine.pauseMenu, GameEngine.currentForm);
        Emulator.press(Emulator.CLEAR);
        assertEquals(4, GameEngine.state);

        pause();
        quit();
        assertTrue(Emulator.text().contains("Quit to the main menu?"));
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(GameEngine.pauseMenu, GameEngine.currentForm);
        quit();
        // The score is set just before the quit is confirmed, so 2500 ranks above the 1500
        // recorded by test b.
        screen.score = 2500;
        Emulator.press(Emulator.LEFT_SOFT);
        backAtTheMenu();
        assertEquals(2500, GameEngine.highScores[0]);
        assertEquals(1500, GameEngine.highScores[1]);
    }
}
