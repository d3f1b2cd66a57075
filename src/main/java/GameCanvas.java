/**
 * The ticker thread: runs the game logic of the current state once a tick, then asks the canvas
 * for a repaint.
 */
public final class GameCanvas extends Thread {
    // 每帧毫秒数
    static final int TICK_MS = 80;
    // 白屏停留的帧数
    static final int WHITE_TICKS = 5;
    // 闪屏动画的帧数，第30帧后停在最后一张
    static final int SPLASH_TICKS = 45;

    GameCanvas3 canvas;
    GameCanvas2 game;
    KeyState keys;
    volatile boolean running = true;

    public GameCanvas(GameCanvas3 canvas, GameCanvas2 game, KeyState keys) {
        this.canvas = canvas;
        this.game = game;
        this.keys = keys;
    }

    public final void run() {
        while (running) {
            long start = System.currentTimeMillis();
            try {
                update();
            } catch (Exception e) {
                e.printStackTrace();
            }
            keys.clear();
            game.tick++;
            game.repaintNeeded = true;
            long spent = System.currentTimeMillis() - start;
            try {
                Thread.sleep(Math.max(10, TICK_MS - spent));
            } catch (InterruptedException e) {
                running = false;
            }
        }
    }

    /** One tick of the current state. */
    final void update() {
        switch (game.state) {
        case 0:
            if (game.tick >= WHITE_TICKS) {
                game.state = 700;
                game.optionsPage = 3;
            }
            break;
        case 700:
            updateOpening();
            break;
        case 100:
            updateMenu();
            break;
        }
    }

    /**
     * The sound question (page 3), whose answer makes the sound player, then the splash (page 2).
     */
    private void updateOpening() {
        if (game.optionsPage == 3) {
            if (pressed(12) || pressed(13)) {
                game.menu.setFlags(pressed(12));
                game.soundPlayer = new SoundPlayer();
                game.soundPlayer.enabled = game.menu.soundOn;
                game.optionsPage = 2;
            }
        } else if (game.optionsPage == 2) {
            game.splashTick++;
            if (game.splashTick > SPLASH_TICKS) {
                game.state = 100;
                game.menuState = 0;
                game.menuSelection = 0;
            }
        }
    }

    /** The main menu: left and right cycle the items. */
    private void updateMenu() {
        if (game.menuState == 0) {
            int count = MenuLabels.items.length;
            if (pressed(16) || pressed(4)) {
                game.menuSelection = (game.menuSelection + count - 1) % count;
            } else if (pressed(17) || pressed(6)) {
                game.menuSelection = (game.menuSelection + 1) % count;
            }
        }
    }

    private boolean pressed(int key) {
        return keys.isKeyClicked((byte) key);
    }
}
