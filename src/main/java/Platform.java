import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The device under the engine: the screen of the start's Canvas, resources, JAD attributes, the
 * record store, time and leaving the MIDlet.
 */
public final class Platform {

    static GameMIDlet midlet;

    private static final GameGraphics graphics = new GameGraphics();

    /** The Graphics of the paint under way. */
    public static GameGraphics getGraphics() {
        return graphics;
    }

    public static int getWidth() {
        return midlet.canvas.getWidth();
    }

    public static int getHeight() {
        return midlet.canvas.getHeight();
    }

    public static void repaint() {
        midlet.canvas.repaint();
    }

    /** Paints now and returns when the frame is on screen. */
    public static void flushScreen() {
        midlet.canvas.repaint();
        midlet.canvas.serviceRepaints();
    }

    /** The image, or null where the resource is missing. */
    public static GameImage loadImage(int flags, String path) {
        try {
            return new GameImage(Image.createImage(path));
        } catch (IOException e) {
            return null;
        }
    }

    /** The whole resource, or null where it is missing. */
    public static Bundle openResource(String path) {
        InputStream in = Platform.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            for (int n; (n = in.read(chunk)) > 0;) {
                bytes.write(chunk, 0, n);
            }
            in.close();
            return new Bundle(bytes.toByteArray());
        } catch (IOException e) {
            log("cannot read " + path + ": " + e);
            return null;
        }
    }

    /** A JAD attribute. */
    public static String getProperty(String name) {
        return midlet.getAppProperty(name);
    }

    /** Record store "s" + id holds the setting in its record 1. */
    public static byte[] loadRecord(int id) {
        try {
            RecordStore store = RecordStore.openRecordStore("s" + id, true);
            byte[] bytes = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return bytes;
        } catch (Exception e) {
            log("cannot load record " + id + ": " + e);
            return null;
        }
    }

    public static void saveRecord(int id, byte[] bytes, int length) {
        try {
            RecordStore store = RecordStore.openRecordStore("s" + id, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, bytes, 0, length);
            } else {
                store.addRecord(bytes, 0, length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            log("cannot save record " + id + ": " + e);
        }
    }

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    public static void collectGarbage() {
        System.gc();
    }

    /** Leaves the MIDlet. */
    public static void exit() {
        midlet.exit();
    }

    /** Shows the text in an Alert, then the game again. */
    public static void showAlert(String text) {
        midlet.canvas.alertShown = true;
        Display.getDisplay(midlet).setCurrent(new Alert(null, text, null, AlertType.INFO), midlet.canvas);
    }

    public static void log(String message) {
        System.out.println(message);
    }

    /** Reports a failed check and goes on. */
    public static void check(boolean condition, String message) {
        if (!condition) {
            log("check failed: " + message);
        }
    }
}
