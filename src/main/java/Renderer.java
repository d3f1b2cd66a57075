/**
 * What GameCanvas3.paint draws from: the game context.
 */
public final class Renderer {
    GameContext game;

    public Renderer(GameCanvas3 canvas, GameContext game) {
        this.game = game;
    }
}
