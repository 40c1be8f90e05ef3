/*
 * Starts the game and drives it. The first startApp registers this MIDlet with Platform, makes a
 * full-screen Screen, creates a MainMenu, shows the Canvas and starts a thread. That thread calls
 * GameEngine.instance.runFrame about every 50 ms while running is set; later startApp calls only
 * resume the engine. Screen passes paint, keys translated by engineKey, size changes and
 * visibility on to GameEngine.instance. pauseApp and hideNotify pause the engine, except for a
 * hide caused by the game's own Alert.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the game, shows it on a full-screen Canvas and runs the frame loop, one
 * frame every 50 ms.
 */
public class GameMIDlet extends MIDlet implements Runnable {

    /** The engine's key numbers for the lcdui key codes -1 to -8. */
    private static final int[] KEYS = { 17, 18, 19, 20, 16, 14, 15, 13 };

    Screen canvas;
    volatile boolean running;

    protected void startApp() {
        // A Canvas already exists only if the MIDlet ran before and was paused, so this call
        // resumes the engine and does not start a second frame thread.
        if (canvas != null) {
            GameEngine.instance.resume();
            return;
        }
        // Platform reaches the Canvas through this field, so it must be set before anything draws,
        // measures the screen or loads.
        Platform.midlet = this;
        canvas = new Screen();
        canvas.setFullScreenMode(true);
        GameEngine.langEnabled = true;
        new MainMenu();
        Display.getDisplay(this).setCurrent(canvas);
        // This is set before the thread starts; otherwise run would see false and return at once.
        running = true;
        new Thread(this).start();
    }

    protected void pauseApp() {
        GameEngine.instance.pause();
    }

    protected void destroyApp(boolean unconditional) {
        // The frame thread sees this volatile flag and leaves its loop after the frame under way.
        running = false;
        Sound.stop();
    }

    void exit() {
        destroyApp(true);
        notifyDestroyed();
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            GameEngine.instance.runFrame();
            // Subtracting the frame's own time keeps the pace near 50 ms: a 30 ms frame sleeps 20
            // ms, and a 60 ms frame gives -10, so the next frame starts at once.
            long wait = 50 - (System.currentTimeMillis() - start);
            if (wait > 0) {
                Platform.sleep(wait);
            }
        }
    }

    /** The engine's number for an lcdui key code, 0 for a key it has none for. */
    static int engineKey(int keyCode) {
        // Digits give 1 to 10, so '0' is 1 and '5' (code 53) is 6.
        if (keyCode >= '0' && keyCode <= '9') {
            return keyCode - '0' + 1;
        }
        if (keyCode == '*') {
            return 11;
        }
        if (keyCode == '#') {
            return 12;
        }
        // Negative codes -1 to -8 index KEYS from the start: -1 gives 17 and -5 gives KEYS[4], 16.
        // A code of -9 or lower falls through to 0.
        if (keyCode < 0 && keyCode >= -KEYS.length) {
            return KEYS[-keyCode - 1];
        }
        return 0;
    }

    class Screen extends Canvas {

        /** Set while the game's own Alert hides the Canvas, which is no interruption. */
        boolean alertShown;
        private boolean hidden;

        protected void paint(Graphics g) {
            // The one shared GameGraphics wraps the Graphics of this paint call, so engine drawing
            // is only valid while paint runs.
            Platform.getGraphics().graphics = g;
            GameEngine.instance.paint();
        }

        protected void keyPressed(int keyCode) {
            int key = engineKey(keyCode);
            // Keys with no engine number, which give 0, are dropped.
            if (key != 0) {
                GameEngine.instance.handleKey(key);
            }
        }

        protected void keyReleased(int keyCode) {
            int key = engineKey(keyCode);
            if (key != 0) {
                GameEngine.instance.handleKeyRelease(key);
            }
        }

        protected void sizeChanged(int width, int height) {
            // The null check allows a size change that arrives before any engine exists.
            if (GameEngine.instance != null) {
                GameEngine.instance.onOrientationChange(width, height);
            }
        }

        protected void hideNotify() {
            // Platform.showAlert sets alertShown before it shows the Alert, so the hide that the
            // Alert causes leaves the engine running.
            if (!alertShown) {
                hidden = true;
                GameEngine.instance.pause();
            }
        }

        protected void showNotify() {
            // The flag is cleared on every show so that a later real hide pauses again. Only a
            // hide that actually paused the engine leads to a resume here.
            alertShown = false;
            if (hidden) {
                hidden = false;
                GameEngine.instance.resume();
            }
        }
    }
}
