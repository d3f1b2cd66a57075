/**
 * The skill's ring, which follows the hero and widens while its life lasts.
 */
public final class Effect {
    int life;
    int x, y;
    int radius = 8;
    int frame;

    public Effect(int life) {
        this.life = life;
    }

    public final boolean isAlive() {
        return life > 0;
    }

    public final void update() {
        // Each call widens the ring by 6 px, so after three updates the radius is 8 + 18 = 26.
        radius += 6;
    }

    public final void moveTo(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void advance() {
        frame++;
    }

    public final void draw(GameContext game, int offsetX, int offsetY) {
        // The colour alternates with the parity of frame, so each advance makes the ring flicker.
        game.setColor(frame % 2 == 0 ? 0xffd88c : 0xff7f00);
        // The circle's bounding square is 2 * radius wide, centred on (x, y) shifted by the view
        // offset.
        game.graphics.drawArc(x + offsetX - radius, y + offsetY - radius, radius << 1, radius << 1, 0, 360);
    }
}
