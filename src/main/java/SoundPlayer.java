import javax.microedition.media.Player;

/**
 * The game's music through MMAPI; it plays only while enabled.
 */
public final class SoundPlayer {
    boolean enabled = false;
    private Player player;

    /** Stops and frees the music. */
    public final void stop() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            player.close();
            player = null;
        }
    }
}
