/**
 * What GameCanvas3.paint draws from: the game context.
 */
public final class Renderer {
    GameCanvas2 game;

    public Renderer(GameCanvas3 canvas, GameCanvas2 game) {
        this.game = game;
    }
}
