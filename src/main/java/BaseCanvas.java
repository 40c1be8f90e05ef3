/**
 * The base of GameEngine and GameScreen. The lcdui Canvas that shows them is GameMIDlet.Screen.
 */
public abstract class BaseCanvas {
}
