/*
 * Drives the shipped story through key presses and ticks of the running game, then swaps in
 * hand-built scripts with the ticker paused to check single commands. Each test starts from
 * inTheWorld. The first setup stores the story's script table and index in static fields, and
 * resume puts them back and unpauses, so later tests see the real story again. placeHero, also
 * used by WorldTest, stands the hero at a spot facing a direction before a key press.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/**
 * The shipped story through the ticker and keys, then the script rules with the game paused and
 * the queue run by hand.
 */
public class ScriptsTest extends GameHarness {
    /**
     * Filled from the first setup only; null means nothing has been stored yet.
     */
    static Script[] storyScripts;
    static short[] storyIndex;

    @Before
    public void theStory() throws Exception {
        inTheWorld();
        // Copies only once, so the stored table is the one the game held before any rule test
        // swapped in its own.
        if (storyScripts == null) {
            storyScripts = game.scripts;
            storyIndex = game.scriptIndex;
        }
    }

    /**
     * The tests pair direction 2 with pressing Canvas.UP and direction 6 with Canvas.RIGHT, the
     * same facings WorldTest sees after holding those keys.
     */
    static void placeHero(int x, int y, int direction) {
        game.eventRunner.moveObject(game.mapId, -1, game.mapId, 0, 0, 0, x, y, (byte) 1);
        game.hero.direction = (byte) direction;
    }

    @Test
    public void talkingOpensADialogWhoseChoiceRunsItsOwnScript() throws Exception {
        // Facing up at (200, 160), so the fire press reaches the villager and queues its talk
        // script.
        placeHero(200, 160, 2);
        press(key(Canvas.FIRE));
        assertEquals(403, game.mode);
        assertEquals("the villager talks", 25, game.mapObjects[1].sprite.animId);
        assertEquals("#FF0000 is drawn in the dialog's red", "ff6f2a", game.dialog.colorCodes[0].toString());
        // The first fire press after the page opens completes the typed-out text instead of
        // turning the page.
        press(key(Canvas.FIRE));
        assertEquals("fire first shows the whole page", game.dialog.totalChars, game.dialog.visibleChars);
        assertEquals("the blocked talk script stays at the head", 1, game.scriptQueue[game.queueHead]);
        press(key(Canvas.FIRE));
        assertEquals("the question page", 411, game.mode);
        assertEquals("its options show at once", game.dialog.totalChars, game.dialog.visibleChars);
        // DOWN moves the choice from 1 to 2, the refusal, whose own script opens another dialog.
        press(key(Canvas.DOWN));
        assertEquals(2, game.dialog.selectedChoice);
        press(key(Canvas.FIRE));
        waitFor("the refusal's dialog", () -> game.mode == 403 && game.dialog.texts != null);
        press(key(Canvas.FIRE));
        press(key(Canvas.FIRE));
        waitFor("the refusal to close", () -> game.mode == 401 && game.queueCount == 0);
        assertEquals("refused, the request is not taken", 0, game.variables[10]);

        // Three fire presses talk to the villager again and page through to the same question.
        press(key(Canvas.FIRE));
        press(key(Canvas.FIRE));
        press(key(Canvas.FIRE));
        assertEquals("asked again", 411, game.mode);
        press(key(Canvas.UP));
        assertEquals(1, game.dialog.selectedChoice);
        press(key(Canvas.FIRE));
        waitFor("the answer's dialog", () -> game.mode == 403 && game.dialog.texts != null);
        press(key(Canvas.FIRE));
        press(key(Canvas.FIRE));
        waitFor("the story to go on", () -> game.mode == 401 && game.queueCount == 0);
        // State 2 for script 1, together with the checks below, shows each effect of the accepted
        // answer: the sprite change, object 12 hidden with its cell cleared, the new dialog id,
        // switch 0 set and hero counter 1 raised.
        assertEquals("the talk script went on after its dialog", 2, game.scriptStates[1]);
        assertEquals(1, game.variables[10]);
        assertEquals("the villager's type changed", 26, game.mapObjects[1].sprite.animId);
        assertFalse(game.mapObjects[12].visible);
        // The collision map is row-major, so row 12, column 21 sits at 12 * mapColumns + 21.
        assertEquals("the path is open", 0, game.collisionMap[12 * game.mapColumns + 21]);
        assertEquals("the switch sequence's dialog", 2, game.mapObjects[1].dialogId);
        assertTrue(game.switches[0]);
        assertEquals(1, game.hero.counters[1]);

        // Talking again after the switch is set still opens a dialog, and the dialog id stays 2
        // once it closes.
        press(key(Canvas.FIRE));
        assertEquals("the villager's event runs its script", 403, game.mode);
        press(key(Canvas.FIRE));
        press(key(Canvas.FIRE));
        waitFor("the dialog to close", () -> game.mode == 401 && game.queueCount == 0);
        assertEquals(2, game.mapObjects[1].dialogId);
    }

    @Test
    public void anAreaRunsItsCameraTrackThenItsTextScreenOnce() throws Exception {
        // From (200, 208) facing right, six held RIGHT ticks walk the hero into the area that
        // starts the camera track.
        placeHero(200, 208, 6);
        hold(Canvas.RIGHT, 6);
        assertEquals(412, game.mode);
        assertTrue(game.overlayEnabled);
        int cameraX = game.cameraX;
        ticks();
        assertTrue("the camera pans to the house", game.cameraX < cameraX);
        waitFor("the text screen", () -> game.mode == 415);
        assertFalse(game.overlayEnabled);
        // Centred means cameraX = hero.x - screenWidth / 2; a hero at x 232 on a 240 wide screen
        // gives 112.
        assertEquals("the camera is back on the hero", game.hero.x - game.screenWidth / 2, game.cameraX);
        int textY = game.textY;
        ticks();
        assertTrue("the text scrolls", game.textY < textY);
        press(GameContext.rightSoftKey);
        assertEquals(401, game.mode);
        assertEquals(2, game.scriptStates[4]);
        // Leaving and re-entering the area keeps mode 401, because script 4's state is already 2.
        hold(Canvas.LEFT, 2);
        hold(Canvas.RIGHT, 2);
        assertEquals("it does not run again", 401, game.mode);
    }

    // ---- rules, with the ticker paused ----

    /** Gives the story its scripts back and lets the ticker run them. */
    static void resume() {
        game.scripts = storyScripts;
        game.scriptIndex = storyIndex;
        game.paused = false;
    }

    @Test
    public void aWaitHoldsTheQueue() throws Exception {
        Script script = marker();
        script.commands = new byte[] {21, 34};
        script.shortData = new short[] {300, 60};
        // Run by hand, the script does not report finishing, since its first command waits.
        assertFalse(runs(script));
        game.paused = false;
        ticks();
        // After a tick it is still the one queued entry, and variable 60, set by the command after
        // the wait, is still 0.
        assertEquals(1, game.queueCount);
        assertEquals(0, game.variables[60]);
        waitFor("the wait to end", () -> game.variables[60] == 1);
        resume();
    }

    @Test
    public void screenCommandsOpenTheMenuTheDefeatAndTheEnding() throws Exception {
        // One marker script is reused with its command bytes replaced before each run; resume
        // after each run lets the ticker carry the command out.
        Script script = marker();
        script.commands = new byte[] {22};
        runs(script);
        resume();
        waitFor("the defeat", () -> game.gameOver);
        // Cleared by hand so the next command starts from a game that is not over.
        game.gameOver = false;
        script.commands = new byte[] {14};
        runs(script);
        resume();
        waitFor("the in-game menu", () -> game.state == 600);
        assertEquals(-2, game.screenState);
        // Put back by hand from the menu state before the ending command runs.
        game.state = 300;
        script.commands = new byte[] {23};
        runs(script);
        resume();
        waitFor("the ending", () -> game.state == 100 && game.menuState == 1000);
        assertTrue(game.endingImage != null);
        press(key(Canvas.FIRE));
        assertEquals("back to the main menu", 0, game.menuState);
        assertEquals(null, game.endingImage);
    }

}
