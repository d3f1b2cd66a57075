/*
 * Works the main menu items by index from menuState 0: 3 is the sound setting, 4 the help page, 2
 * the load, and 5 opens menuState 400. Other tests check the pause hook and bottom-corner taps.
 * @Before opens the menu only when the game is not already in state 100, since state stays between
 * tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class MainMenuTest extends GameHarness {
    @Before
    public void atTheMainMenu() throws Exception {
        if (game.state != 100) {
            openMainMenu();
        }
        assertEquals(0, game.menuState);
    }

    @Test
    public void soundSettingSwitchesSoundMusicAndPlayer() throws Exception {
        select(3);
        press(key(Canvas.FIRE));
        assertEquals(200, game.menuState);
        // Option 1 is off; left moves to on and fire confirms.
        assertEquals("sound starts off", 1, game.selectedOption);
        press(key(Canvas.LEFT));
        press(key(Canvas.FIRE));
        assertTrue(game.menu.soundOn && game.menu.musicOn && game.soundPlayer.enabled);
        assertEquals(0, game.menuState);
        press(key(Canvas.FIRE));
        press(key(Canvas.RIGHT));
        // Reopens the setting, moves right to off and confirms with the left soft key, which must
        // clear sound, music and player together.
        press(GameContext.leftSoftKey);
        assertFalse(game.menu.soundOn || game.menu.musicOn || game.soundPlayer.enabled);
    }

    @Test
    public void helpPageScrollsAndCloses() throws Exception {
        select(4);
        press(key(Canvas.FIRE));
        assertEquals(300, game.menuState);
        // The help text is longer than the visible lines, so scrolling down has room to move.
        assertTrue(game.textLineCount > game.visibleLines);
        press(key(Canvas.UP));
        // Up on the first line is clamped at 0.
        assertEquals("the first page stops the scroll", 0, game.firstLine);
        press(key(Canvas.DOWN));
        assertEquals(1, game.firstLine);
        press(GameContext.rightSoftKey);
        assertEquals(0, game.menuState);
    }

    @Test
    public void loadWithNoSaveShowsTheEmptySave() throws Exception {
        select(2);
        press(key(Canvas.FIRE));
        assertEquals(100, game.menuState);
        press(key(Canvas.FIRE));
        // The first fire asks whether to load (step 1); the second shows the slots (step 2).
        assertEquals("是否读取？", 1, game.saveStep);
        press(key(Canvas.FIRE));
        assertEquals(2, game.saveStep);
        // Without a saved game, slot 0 shows the empty-save label.
        assertEquals("空存档", game.saveSlots[0]);
        press(GameContext.rightSoftKey);
        // Two right soft keys back out of both steps to the menu.
        press(GameContext.rightSoftKey);
        assertEquals(0, game.menuState);
    }

    @Test
    public void pauseHoldsTheGameUntilTheRightSoftKey() throws Exception {
        // Calls the MIDlet's pauseApp through the emulator, as the platform would.
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).pauseApp();
        assertTrue(game.paused);
        int selection = game.menuSelection;
        press(key(Canvas.RIGHT));
        // While paused a right press must not move the selection.
        assertEquals(selection, game.menuSelection);
        press(GameContext.rightSoftKey);
        assertFalse(game.paused);
    }

    @Test
    public void tapsInTheBottomCornersActAsSoftKeys() throws Exception {
        select(5);
        // A tap in the screen's middle must change nothing.
        canvas.pointerPressed(120, 160);
        ticks();
        assertEquals("a tap elsewhere does nothing", 0, game.menuState);
        // A tap 10 pixels from the bottom-left corner acts as the left soft key and opens item 5.
        canvas.pointerPressed(10, game.screenHeight - 10);
        ticks();
        assertEquals(400, game.menuState);
        // The bottom-right tap acts as the right soft key and closes it.
        canvas.pointerPressed(game.screenWidth - 10, game.screenHeight - 10);
        ticks();
        assertEquals(0, game.menuState);
    }
}
