/**
 * A skill effect that follows the hero while its life lasts.
 */
public final class Effect {
    int life;

    public final boolean isAlive() {
        return life > 0;
    }

    public final void update() {
        // job: Battle
    }

    public final void moveTo(int x, int y) {
        // job: Battle
    }

    public final void advance() {
        // job: Battle
    }

    public final void draw(GameCanvas2 game, int offsetX, int offsetY) {
        // job: Battle
    }
}
