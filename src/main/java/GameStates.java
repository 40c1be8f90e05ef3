/**
 * Values of MainMenu.menuState.
 */
public final class GameStates {

    /** The main menu offers Play (enableSoundCommand), the item that starts a game. */
    public static final byte INITIAL = 0;
}
