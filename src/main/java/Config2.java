import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's sound: the setting, and the one track that plays (track n is the resource /mn.mid).
 */
public final class Config2 {

    static boolean soundEnabled;

    static Player player;
    static int track;

    /** The answer to the first screen: left soft key on, right soft key off. */
    static void setSoftKeyFeedback(boolean enabled) {
        soundEnabled = enabled;
    }

    /** Starts the track unless sound is off or the track already plays. */
    static void showScreen(int newTrack, boolean loop) {
        if (!soundEnabled || (player != null && track == newTrack)) {
            return;
        }
        reset();
        try {
            player = Manager.createPlayer(Config2.class.getResourceAsStream("/m" + newTrack + ".mid"), "audio/midi");
            track = newTrack;
            player.setLoopCount(loop ? -1 : 1);
            player.start();
        } catch (Exception e) {
            Platform.log("sound: " + e);
        }
    }

    /** Stops the music. */
    static void reset() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
