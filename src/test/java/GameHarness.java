import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Starts MainMIDlet on MicroEmulator's headless device, as the emulator does, and plays it with
 * the canvas's own key and pointer callbacks.
 */
public abstract class GameHarness {
    static GameCanvas canvas;
    static GameContext game;

    @BeforeClass
    public static void startEmulator() throws Exception {
        // The system class loader lets the tests read the game's static fields directly. The
        // memory record store keeps saves from outliving the run. The screen is 240 by 320.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320",
                "MainMIDlet"});
        // The emulator starts the MIDlet on its own thread, so both the canvas and its ticker must
        // exist before any test touches them.
        waitFor("the ticker", () -> MainMIDlet.gameLoop != null && MainMIDlet.gameLoop.ticker != null);
        canvas = MainMIDlet.gameLoop;
        game = canvas.renderer.game;
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition) throws InterruptedException {
        // Every wait fails the test after 20 seconds instead of hanging, and polls every 20 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            assertTrue("waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Lets the ticker run a few ticks. */
    static void ticks() throws InterruptedException {
        // Three tick periods give the ticker time to see an input and act on it before the next
        // assertion.
        Thread.sleep(3 * GameThread.TICK_MS);
    }

    static void press(int keyCode) throws InterruptedException {
        // Pressed and released before the ticker runs, so it must see the press through whatever
        // the key callbacks record.
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
        ticks();
    }

    static int key(int gameAction) {
        // Key codes come from the canvas, so the device's own mapping of game actions is used.
        return canvas.getKeyCode(gameAction);
    }

    /** Answers the sound question with no sound, if it is still to come, and waits for the main menu. */
    static void openMainMenu() throws InterruptedException {
        if (game.state != 100) {
            waitFor("the sound question", () -> game.state == 700 && game.optionsPage == 3);
            press(GameContext.rightSoftKey);
        }
        waitFor("the main menu", () -> game.state == 100 && game.menuState == 0);
    }

    /** Starts a new game from the main menu unless one is on, and waits for the hero to walk. */
    static void inTheWorld() throws InterruptedException {
        if (game.state != 300) {
            openMainMenu();
            select(0);
            press(key(Canvas.FIRE));
        }
        waitFor("the world", () -> game.state == 300 && game.mode == 401);
    }

    /** Stops the ticker thread in the world, so that tests can run its ticks by hand. */
    static void stopTheTickerInTheWorld() throws InterruptedException {
        inTheWorld();
        // Clearing running lets the loop end. The join waits for it, so no tick runs alongside the
        // queue the tests drive by hand.
        canvas.ticker.running = false;
        canvas.ticker.join();
    }

    static void hold(int gameAction, int ticks) throws InterruptedException {
        canvas.keyPressed(key(gameAction));
        // The key stays down for the given number of tick periods, then the release gets its own
        // ticks.
        Thread.sleep(ticks * GameThread.TICK_MS);
        canvas.keyReleased(key(gameAction));
        ticks();
    }

    /** A script of map 1 that sets variable 60 to 1 when its conditions hold. */
    static Script marker() {
        Script script = new Script();
        // The id must stay below 8, since runs indexes a table of 8 by script id.
        script.id = 0;
        script.mapId = 1;
        script.commands = new byte[] {34};
        script.shortData = new short[] {60};
        script.byteData = new byte[] {1};
        script.intData = new int[] {1};
        return script;
    }

    /**
     * Runs an empty queue once over these scripts alone, walking, with the ticker held; true when
     * the marker ran.
     */
    static boolean runs(Script... scripts) {
        // Pausing keeps a live ticker from touching the queue while it is run here.
        game.paused = true;
        game.mode = 401;
        // Cleared first, so a true result can only come from this run.
        game.variables[60] = 0;
        game.queueCount = 0;
        game.scripts = scripts;
        // Eight slots only: a script id of 8 or more throws ArrayIndexOutOfBoundsException.
        game.scriptIndex = new short[8];
        for (int i = 0; i < scripts.length; i++) {
            game.scriptIndex[scripts[i].id] = (short) i;
        }
        game.eventRunner.processQueue();
        return game.variables[60] == 1;
    }

    /** Moves the menu to an item, waiting out each slide. */
    static void select(int item) throws InterruptedException {
        // Only RIGHT is pressed, so any item is reached by the menu wrapping round. An item the
        // menu never takes would loop until the 20-second wait inside fails.
        while (game.menuSelection != item) {
            press(key(Canvas.RIGHT));
            waitFor("the slide", () -> game.menuState == 0);
        }
    }
}
