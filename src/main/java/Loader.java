/**
 * Level loading and the game track, which plays through Config2.
 */
public final class Loader {

    static void playSound(int track, boolean loop) {
        Config2.showScreen(track, loop);
    }

    static void stopSound() {
        Config2.reset();
    }

    static void startLoad() {
        Platform.collectGarbage();
    }

    static void finishLoad() {
        Platform.collectGarbage();
    }
}
