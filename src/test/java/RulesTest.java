/*
 * Checks the game's rules by calling GameScreen methods directly on a screen built for each test,
 * apart from GameEngine.screen and with no key events through the canvas. The level helper loads a
 * level and takes the opponents out; runTo and step drive movement by advancing game time 50 ms a
 * frame through updateUnits, and the assertions read the screen's arrays. Two tests write shared
 * statics, Config.maxLevel and GameEngine.highScores.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of play, on a level of its own beside the running game. */
public class RulesTest {

    private GameScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        Emulator.bootToLanguageMenu();
    }

    /** The level with its opponents removed, the player heading up from column 6, row 12. */
    private GameScreen level(int level) {
        screen = new GameScreen();
        screen.loadAssets();
        screen.level = level;
        screen.resetLevel();
        screen.introPhase = 2;
        // A first entry of -1 takes a unit out of play; unit 0, the player, is kept.
        for (int unit = 1; unit < screen.units.length; unit++) {
            screen.units[unit][0] = -1;
        }
        return screen;
    }

    /** Frames of movement until the player stands on the row. */
    private void runTo(int row) {
        // Capped at 500 frames so that a row never reached fails the assertion instead of looping
        // forever.
        for (int frame = 0; frame < 500 && screen.units[0][3] != row; frame++) {
            step();
        }
        assertEquals(row, screen.units[0][3]);
    }

    private void step() {
        screen.gameTime += 50;
        screen.updateUnits();
    }

    @Test
    public void aWallOrATrailExplodesTheCycleAndEndsTheLife() {
        level(1);
        // Puts unit 1's trail in column 6, row 10, two rows ahead of the player's start at row 12.
        screen.cellOccupants[6][10][0] = 1;
        runTo(10);
        assertEquals(0, screen.explosionStep[0]);
        // Ten more frames let the explosion run out into state 3.
        for (int frame = 0; frame < 10; frame++) {
            step();
        }
        assertEquals(3, screen.state);

        level(1);
        // With no trail in the way, the cycle rides up to row 0 and explodes there.
        runTo(0);
        assertEquals(0, screen.explosionStep[0]);
    }

    @Test
    public void aGhostCyclePassesATrailUntilGhostFormEnds() {
        level(1);
        screen.startGhost(0);
        screen.cellOccupants[6][10][0] = 1;
        runTo(10);
        assertEquals(-1, screen.explosionStep[0]);
        // In ghost form the player joins the trail's owner in the cell instead of exploding.
        assertArrayEquals(new int[] { 0, 1 }, screen.cellOccupants[6][10]);
        long ghostEnd = screen.gameTime + Config.ghostDuration;
        while (screen.gameTime <= ghostEnd) {
            step();
        }
        assertFalse(screen.ghosted[0]);
        screen.level = 2;
        screen.resetLevel();
        assertArrayEquals("the next level starts from one-entry cells", new int[] { -1 }, screen.cellOccupants[6][10]);
    }

    @Test
    public void levelSelectCyclesThroughTheUnlockedLevels() {
        screen = new GameScreen();
        screen.loadAssets();
        Config.maxLevel = 2;
        // With the maximum at 2, key 18 takes level 1 to 2 and back to 1, and key 17 takes it to 2
        // again.
        screen.handleKeyPress(18);
        assertEquals(2, screen.level);
        screen.handleKeyPress(18);
        assertEquals(1, screen.level);
        screen.handleKeyPress(17);
        assertEquals(2, screen.level);
        // Puts the maximum back to 1 for the other tests.
        Config.maxLevel = 1;
    }

    @Test
    public void theLongerTrailDoublesTheTrail() {
        level(2);
        runTo(8);
        assertTrue(screen.extended[0]);
        assertEquals(2 * screen.units[0][4], screen.pathSegments[0].length);
        assertEquals(100, screen.score);
        assertEquals(90, screen.items[0][1]);
    }

    @Test
    public void theBurstIsStoredAndFiredAlongTheRowAndColumn() {
        level(3);
        runTo(7);
        assertEquals(1, screen.storedBursts.length);
        assertEquals(100, screen.score);
        // Places an opponent at column 6, row 2, in line with the player, for the burst to hit.
        screen.units[1][0] = 1; // an opponent in the player's column
        screen.units[1][2] = 6;
        screen.units[1][3] = 2;
        screen.handleKeyPress(16);
        assertNull(screen.storedBursts);
        for (int frame = 0; frame < 20; frame++) {
            step();
            // drawItemHighlights reads glowLengths[step] while the effect is active
            assertTrue(screen.itemEffects[0][0] == 0 || screen.itemEffects[0][4] < Config.glowLengths.length);
        }
        // After 20 frames the effect is over, the opponent is gone and the player has not
        // exploded.
        assertEquals(0, screen.itemEffects[0][0]);
        assertEquals(-1, screen.units[1][0]);
        assertEquals(-1, screen.explosionStep[0]);
    }

    @Test
    public void theGhostChargeIsSpentWithFire() {
        level(4);
        runTo(9);
        assertEquals(1, screen.ghostCharges);
        assertFalse(screen.ghosted[0]);
        screen.handleKeyPress(16);
        assertEquals(0, screen.ghostCharges);
        assertTrue(screen.ghosted[0]);
    }

    @Test
    public void ownDirectionSpeedsUpOppositeSlowsDownSideKeyTurns() {
        level(1);
        // Key 17 is the player's heading, up, and raises the speed level; key 18 is the opposite
        // and lowers it.
        screen.handleKeyPress(17);
        screen.handleKeyPress(17);
        assertEquals(1, screen.unitSpeedLevel[0]);
        screen.handleKeyPress(18);
        screen.handleKeyPress(18);
        assertEquals(0, screen.unitSpeedLevel[0]);
        // Besides lowering the speed, the opposite key leaves direction 3 pending; key 20 replaces
        // it with 0, and the next frame records no move.
        assertEquals(3, screen.pendingDirection);
        screen.handleKeyPress(20);
        assertEquals(0, screen.pendingDirection);
        step();
        assertEquals(0, screen.unitMoves[0]);
    }

    @Test
    public void theTimeBonusTalliesTenASecondAndFireTakesTheRest() {
        level(1);
        screen.state = 6;
        // 3500 ms are left: one loop pass pays 10, and fire pays the other 20, because 3500 / 1000
        // gives 3 whole seconds and the half second is dropped; the last loop adds nothing.
        screen.levelTimer = screen.timeLimit - 3500;
        screen.gameLoop();
        assertEquals(10, screen.score);
        screen.handleKeyPress(16);
        assertEquals(30, screen.score);
        assertEquals(screen.timeLimit, screen.levelTimer);
        screen.gameLoop();
        assertEquals(30, screen.score);
    }

    @Test
    public void scoreEarnsLivesAndTheLastChanceEndsTheGame() {
        level(1);
        // On 0 lives a crash still resumes play and drops lives to -1; the crash after that ends
        // the game in state 4.
        screen.lives = 0;
        screen.score = Config.pointsPerLife;
        screen.state = 3;
        screen.handleKeyPress(16);
        assertEquals(1, screen.state);
        assertEquals(-1, screen.lives);
        screen.state = 3;
        screen.handleKeyPress(16);
        assertEquals(4, screen.state);
    }

    @Test
    public void insertHighScoreRanksAndDrops() {
        screen = new GameScreen();
        GameEngine.highScores = new int[] { 500, 400, 300, 200, 100 };
        // An equal score goes below the 300 already there and 100 drops off; 600 goes on top and
        // pushes 200 out; a third 300 does not beat the last 300 and changes nothing.
        screen.insertHighScore(300);
        assertArrayEquals(new int[] { 500, 400, 300, 300, 200 }, GameEngine.highScores);
        screen.insertHighScore(600);
        assertArrayEquals(new int[] { 600, 500, 400, 300, 300 }, GameEngine.highScores);
        screen.insertHighScore(300);
        assertArrayEquals(new int[] { 600, 500, 400, 300, 300 }, GameEngine.highScores);
    }
}
