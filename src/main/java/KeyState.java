/**
 * The key flags the canvas callbacks write into the context: held keys in keysHeld, presses not
 * yet handled in keysPressed.
 */
public final class KeyState {
    GameContext game;

    public KeyState(GameContext game) {
        this.game = game;
    }

    public final boolean isKeyPressed(byte key) {
        // A negative or out-of-range key throws ArrayIndexOutOfBoundsException.
        return game.keysHeld[key];
    }

    public final boolean isKeyClicked(byte key) {
        // Stays true until clear runs, so a caller must clear once per tick.
        return game.keysPressed[key];
    }

    /** Marks every press as handled. */
    public final void clear() {
        for (int i = 0; i < game.keysPressed.length; i++) {
            game.keysPressed[i] = false;
        }
    }

    /** Releases every key as well. */
    public final void reset() {
        for (int i = 0; i < game.keysHeld.length; i++) {
            game.keysHeld[i] = false;
        }
        // Held keys are dropped first, then pending presses too.
        clear();
    }
}
