/**
 * What GameCanvas.paint draws from: the game context.
 */
public final class Renderer {
    GameContext game;

    /**
     * The canvas argument is not kept; only the context is stored.
     */
    public Renderer(GameCanvas canvas, GameContext game) {
        this.game = game;
    }
}
