import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts MainMIDlet on MicroEmulator's headless device, as the emulator does, and plays it with
 * the canvas's own key and pointer callbacks.
 */
public abstract class GameHarness {
    static GameCanvas3 canvas;
    static GameCanvas2 game;

    @BeforeClass
    public static void startEmulator() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320",
                "MainMIDlet"});
        waitFor("the ticker", () -> MainMIDlet.gameLoop != null && MainMIDlet.gameLoop.ticker != null);
        canvas = MainMIDlet.gameLoop;
        game = canvas.renderer.game;
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            assertTrue("waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Lets the ticker run a few ticks. */
    static void ticks() throws InterruptedException {
        Thread.sleep(3 * GameCanvas.TICK_MS);
    }

    static void press(int keyCode) throws InterruptedException {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        ticks();
    }

    static int key(int gameAction) {
        return canvas.getKeyCode(gameAction);
    }

    /** Answers the sound question with no sound, if it is still to come, and waits for the main menu. */
    static void openMainMenu() throws InterruptedException {
        if (game.state != 100) {
            waitFor("the sound question", () -> game.state == 700 && game.optionsPage == 3);
            press(GameCanvas2.rightSoftKey);
        }
        waitFor("the main menu", () -> game.state == 100 && game.menuState == 0);
    }

    /** Moves the menu to an item, waiting out each slide. */
    static void select(int item) throws InterruptedException {
        while (game.menuSelection != item) {
            press(key(Canvas.RIGHT));
            waitFor("the slide", () -> game.menuState == 0);
        }
    }
}
