import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/**
 * Starts MainMIDlet on MicroEmulator's headless device, as the emulator does, and plays the
 * opening with the canvas's own key callbacks.
 */
public class GameStartTest {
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

    static void press(int keyCode) throws InterruptedException {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        Thread.sleep(3 * GameCanvas.TICK_MS);
    }

    @Test
    public void openingReachesTheMainMenuWhereLeftAndRightChangeTheItem() throws Exception {
        waitFor("the sound question", () -> game.state == 700 && game.optionsPage == 3);
        press(GameCanvas2.leftSoftKey);
        assertTrue(game.menu.soundOn && game.menu.musicOn);
        assertEquals(2, game.optionsPage);
        waitFor("the main menu", () -> game.state == 100);
        assertEquals(0, game.menuState);
        assertEquals(0, game.menuSelection);
        press(canvas.getKeyCode(Canvas.RIGHT));
        assertEquals(1, game.menuSelection);
        press(canvas.getKeyCode(Canvas.LEFT));
        assertEquals(0, game.menuSelection);
        assertTrue("the menu is painted", game.frameCounter > 0 && !game.painting);
    }
}
