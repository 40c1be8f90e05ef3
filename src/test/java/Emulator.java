import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.microemu.app.Headless;

/**
 * Boots the game in MicroEmulator's headless mode from a JAD, as the README's run does, and
 * drives it through the start's Canvas.
 */
final class Emulator {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8;

    interface Condition {
        boolean holds();
    }

    /** Starts the MIDlet of src/main/jad with these attributes added to its JAD. */
    static void boot(String... attributes) throws IOException {
        File jad = File.createTempFile("game", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write(new String(java.nio.file.Files.readAllBytes(new File("src/main/jad/RaceOfDeath.jad").toPath()), "UTF-8"));
        for (String attribute : attributes) {
            out.write(attribute + "\n");
        }
        out.close();
        Headless.main(new String[] { "--resizableDevice", "240", "320", "--appclassloader", "system",
            "GameMIDlet", "--propertiesjad", jad.getPath() });
    }

    /** Boots and waits for the language menu that follows the loading sequence. */
    static void bootToLanguageMenu(String... attributes) throws IOException {
        boot(attributes);
        waitFor("the language menu", () -> GameEngine.state == 2 && (GameEngine.currentForm.style & 0x800) != 0, 20000);
    }

    /** Boots, keeps English and answers the enable-sound screen with the given soft key. */
    static void bootToMainMenu(int answer) throws IOException {
        bootToLanguageMenu();
        press(FIRE);
        press(answer);
        waitFor("the main menu", () -> GameEngine.currentForm == GameEngine.gameMenu, 2000);
    }

    static void waitFor(String what, Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            Platform.sleep(20);
        }
    }

    /** Presses and releases a key on the Canvas, then lets a few frames run. */
    static void press(int keyCode) {
        Platform.midlet.canvas.keyPressed(keyCode);
        Platform.midlet.canvas.keyReleased(keyCode);
        Platform.sleep(250);
    }

    /** The texts of the shown form's rows, one a line. */
    static String text() {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < GameEngine.currentForm.items.size(); i++) {
            Item item = (Item) GameEngine.currentForm.items.elementAt(i);
            text.append(label(item)).append('\n');
        }
        return text.toString();
    }

    static String label(Item item) {
        if (item.kind == 4) {
            return (String) item.value;
        }
        if (item.kind == 6) {
            return item.labels[((int[]) item.value)[item.index]];
        }
        return item.labels[item.valueIndex];
    }

    static boolean running() {
        return Platform.midlet.running;
    }
}
