/**
 * Values of MainMenu.menuState.
 */
public final class GameStates {

    /** The main menu offers Play (playCommand), the item that starts a game. */
    public static final byte INITIAL = 0;
}
