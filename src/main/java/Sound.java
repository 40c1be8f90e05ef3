import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's sound: the setting, and the one track that plays (track n is the resource /mn.mid).
 */
public final class Sound {

    static boolean enabled;

    static Player player;
    static int track;

    /** The answer to the first screen: left soft key on, right soft key off. */
    static void setEnabled(boolean on) {
        enabled = on;
    }

    /** Starts the track unless sound is off or the track already plays. */
    static void play(int newTrack, boolean loop) {
        if (!enabled || (player != null && track == newTrack)) {
            return;
        }
        stop();
        try {
            player = Manager.createPlayer(Sound.class.getResourceAsStream("/m" + newTrack + ".mid"), "audio/midi");
            track = newTrack;
            player.setLoopCount(loop ? -1 : 1);
            player.start();
        } catch (Exception e) {
            Platform.log("sound: " + e);
        }
    }

    /** Stops the music. */
    static void stop() {
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
