import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's music through MMAPI; it plays only while enabled.
 */
public final class SoundPlayer {
    /**
     * Off by default, so play does nothing until this is set.
     */
    boolean enabled = false;
    private Player player;

    /** Starts the music, looping, when sound is on and it is not playing yet. */
    public final void play() {
        // A non-null player means the music is on, so a second one is never started.
        if (!enabled || player != null) {
            return;
        }
        try {
            player = Manager.createPlayer(getClass().getResourceAsStream("/sound/music.wav"), "audio/x-wav");
            // In MMAPI a loop count of -1 repeats without end.
            player.setLoopCount(-1);
            player.start();
        } catch (Exception e) {
            System.out.println("no music " + e);
            // A failure leaves player null, so a later play tries again.
            player = null;
        }
    }

    /** Stops and frees the music. */
    public final void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // close runs even if stop threw, so the player is freed.
            player.close();
            player = null;
        }
    }
}
