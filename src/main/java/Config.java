/**
 * The play's data: the grid, the rules' numbers and the levels.
 */
public final class Config {

    /** Set from /base.png in GameScreen.loadAssets. */
    static int tileWidth = 16, tileHeight = 16, halfTileWidth = 8, halfTileHeight = 8;

    /** Portrait grid; configureScreen swaps it to 15x13 on a short screen. */
    static int cols = 13, rows = 15;
    static boolean mirrored;
    static int footerOffset = 0;
    static int margin = 10;

    static int pointsPerLife = 3000;
    /** Game time a ghost charge lasts, in ms. */
    static int ghostDuration = 3000;
    /** Half-thickness of the burst's bands, step by step. */
    static int[] glowLengths = { 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8 };
    /** Steps in 1/12 px a frame for 20 px tiles, slow and fast; scaled, each divides halfTileWidth*12. */
    static int[] speeds = { 10, 20 };

    /** The highest level unlocked. */
    static int maxLevel = 1;
    static int demoLevelLimit = 3;
    static int defaultSlots = 10;

    /**
     * Per level: unit rows {0 player / 1 opponent, direction, column, row, trail length, seconds
     * (player) or turn chance of 10, speed level}, then item rows {101, item type, column, row}.
     */
    static int[][][] levelData = {
        {
            { 0, 3, 6, 12, 8, 60, 0 },
            { 1, 1, 3, 2, 6, 3, 0 },
        },
        {
            { 0, 3, 6, 12, 8, 60, 0 },
            { 1, 1, 3, 2, 6, 3, 0 },
            { 1, 1, 9, 2, 6, 3, 0 },
            { 101, 91, 6, 8 },
        },
        {
            { 0, 3, 6, 12, 8, 70, 0 },
            { 1, 0, 2, 3, 6, 3, 0 },
            { 1, 2, 10, 5, 6, 3, 0 },
            { 101, 92, 6, 7 },
        },
        {
            { 0, 3, 6, 12, 8, 70, 0 },
            { 1, 1, 2, 2, 7, 4, 0 },
            { 1, 1, 10, 2, 7, 4, 0 },
            { 1, 0, 4, 4, 7, 4, 0 },
            { 101, 93, 6, 9 },
        },
        {
            { 0, 3, 6, 12, 9, 80, 0 },
            { 1, 1, 2, 2, 7, 4, 1 },
            { 1, 1, 10, 2, 7, 4, 1 },
            { 1, 2, 9, 5, 7, 4, 0 },
            { 101, 91, 6, 9 },
            { 101, 92, 3, 8 },
        },
        {
            { 0, 3, 6, 12, 10, 90, 0 },
            { 1, 1, 2, 2, 8, 5, 1 },
            { 1, 1, 10, 2, 8, 5, 1 },
            { 1, 0, 3, 5, 8, 5, 1 },
            { 101, 92, 6, 9 },
            { 101, 93, 8, 10 },
        },
    };

    /** {level, item type}: these levels open with the level text of the same row. */
    static int[][] levelTable = { { 2, 91 }, { 3, 92 }, { 4, 93 } };
}
