/**
 * Runs a map change (mode 413): fade out, the next map, the hero placed, fade in.
 */
public final class SceneTransition {
    MainMIDlet midlet;
    GameCanvas2 game;
    KeyState keys;

    public SceneTransition(MainMIDlet midlet, GameCanvas2 game, KeyState keys) {
        this.midlet = midlet;
        this.game = game;
        this.keys = keys;
    }
}
