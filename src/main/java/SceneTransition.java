/**
 * Runs a map change (mode 413): the fade out, the next map with the hero where the change put
 * it, and the fade in.
 */
public final class SceneTransition {
    MainMIDlet midlet;
    GameContext game;
    KeyState keys;
    // 黑屏开始的时刻，0 表示还在淡出
    private long blackSince = 0L;

    public SceneTransition(MainMIDlet midlet, GameContext game, KeyState keys) {
        this.midlet = midlet;
        this.game = game;
        this.keys = keys;
    }

    /** Starts a change to map id with the hero at (x, y). */
    public final void change(int mapId, int x, int y) {
        // The casts keep only the low 16 bits of x and y.
        game.hero.x = (short) x;
        game.hero.y = (short) y;
        game.nextMapId = mapId;
        game.mode = 413;
        game.menu.start();
        game.startFade(100, 75);
    }

    /** One tick of mode 413. */
    public final void update() {
        // Nothing happens until the fade has reached step 8.
        if (game.fadeStep < 8) {
            return;
        }
        long now = System.currentTimeMillis();
        // The first black tick only records the time.
        if (blackSince == 0L) {
            blackSince = now;
        } else if (game.mapId != game.nextMapId && now - blackSince >= game.fadeOutDelay) {
            game.loadMap(game.nextMapId);
            blackSince = now;
        } else if (game.mapId == game.nextMapId && now - blackSince >= game.fadeInDelay) {
            // Zero readies the next change; reset drops keys held across it.
            blackSince = 0L;
            keys.reset();
            game.fadeStep = 0;
            game.effects[0] = true;
            game.mode = 401;
        }
    }
}
