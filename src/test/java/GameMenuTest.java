/*
 * Plays the in-world menus through the running ticker with the canvas's key callbacks. @Before
 * puts each test in the world (state 300, mode 401). The tests cover the right soft key's tab
 * screen (state 600), the system tab's sound switch and return to the main menu, saving with key
 * '0' and loading that save from the main menu, and the defeat prompt's two answers. The game
 * object persists between tests, so each test sets the hero's position it depends on with
 * moveObject.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class GameMenuTest extends GameHarness {
    @Before
    public void walking() throws Exception {
        inTheWorld();
    }

    @Test
    public void theRightSoftKeyOpensTheTabsAndEachTabItsPage() throws Exception {
        press(GameContext.rightSoftKey);
        assertEquals(600, game.state);
        // screenState -1 means only the tabs are shown, with no page open yet.
        assertEquals(-1, game.screenState);
        press(key(Canvas.FIRE));
        assertEquals("任务", 0, game.screenState);
        // The task page with no tasks shows this single line.
        assertEquals("暂无任务", game.textLines[0]);
        press(GameContext.rightSoftKey);
        press(key(Canvas.RIGHT));
        press(key(Canvas.FIRE));
        assertEquals("状态", 1, game.screenState);
        press(GameContext.rightSoftKey);
        press(key(Canvas.LEFT));
        // Two lefts from tab 1 go to 0 and then wrap to 3.
        press(key(Canvas.LEFT));
        assertEquals("the tabs wrap", 3, game.selectedTab);
        press(GameContext.rightSoftKey);
        assertEquals(300, game.state);
        short x = game.hero.x;
        ticks();
        // Some ticks after closing, the hero's x must not change, so no direction key stays held
        // from the menu.
        assertEquals("no menu key is left held", x, game.hero.x);
    }

    @Test
    public void theSystemTabSwitchesSoundAndGoesBackToTheMainMenu() throws Exception {
        press(GameContext.rightSoftKey);
        // The system tab is chosen by setting selectedTab directly instead of by keys.
        game.selectedTab = 2;
        press(key(Canvas.FIRE));
        press(key(Canvas.FIRE));
        // The first fire opens the page and the second opens its sound item, shown as subState 1.
        assertEquals(1, game.subState);
        press(key(Canvas.LEFT));
        press(key(Canvas.FIRE));
        assertTrue(game.menu.soundOn && game.soundPlayer.enabled);
        press(key(Canvas.UP));
        // From the sound item, up lands on item 2, whose fire returns to the main menu (state
        // 100).
        assertEquals(2, game.selectedMenuItem);
        press(key(Canvas.FIRE));
        assertEquals(100, game.state);
        select(0);
        // Starts a new game so the test ends back in the world.
        press(key(Canvas.FIRE));
    }

    @Test
    public void aSavedGameLoadsBackToTheSamePlaceFromTheMainMenu() throws Exception {
        // This call places the hero at (152, 200), where the load must put it back.
        game.eventRunner.moveObject(1, -1, 1, 0, 0, 0, 152, 200, (byte) 1);
        game.variables[10] = 1;
        // Hides object 9 of map 1 through the event log; the load must restore that change as
        // well.
        game.eventRunner.applyEffect(0, 1, 1, 9, 1, 23, false);
        // Key '0' is held across a tick, since the save prompt opens from the ticker's key state,
        // not from the callback itself.
        canvas.keyPressed('0');
        ticks();
        canvas.keyReleased('0');
        assertTrue(game.savePromptVisible);
        press(GameContext.leftSoftKey);
        // The left soft key saves, and slot 0 is labelled with the hero's level.
        assertEquals("保存成功！", 1, game.saveResult);
        assertEquals("等级1", game.saveSlots[0]);
        press(key(Canvas.FIRE));
        assertFalse(game.savePromptVisible);

        game.eventRunner.moveObject(1, -1, 1, 0, 0, 0, 40, 40, (byte) 1);
        game.variables[10] = 5;
        press(GameContext.rightSoftKey);
        game.selectedTab = 2;
        press(key(Canvas.FIRE));
        game.selectedMenuItem = 2;
        press(key(Canvas.FIRE));
        // Main-menu item 2 is the load; the three fires go on to the saved game.
        select(2);
        press(key(Canvas.FIRE));
        press(key(Canvas.FIRE));
        press(key(Canvas.FIRE));
        waitFor("the saved game", () -> game.state == 300);
        assertEquals(152, game.hero.x);
        assertEquals(200, game.hero.y);
        assertEquals(1, game.variables[10]);
        assertFalse("the logged change is back", game.mapObjects[9].visible);
    }

    @Test
    public void aDefeatOffersTheSavedGame() throws Exception {
        // Saves with the hero at x 100, the position each load is checked against.
        game.eventRunner.moveObject(1, -1, 1, 0, 0, 0, 100, 200, (byte) 1);
        canvas.keyPressed('0');
        ticks();
        canvas.keyReleased('0');
        press(GameContext.leftSoftKey);
        press(GameContext.leftSoftKey);
        // The right key then fire picks 否 and goes to the main menu; later a plain fire picks 是
        // and loads the save.
        defeat();
        press(key(Canvas.RIGHT));
        press(key(Canvas.FIRE));
        assertEquals("否 goes to the main menu", 100, game.state);
        inTheWorld();
        game.eventRunner.moveObject(1, -1, 1, 0, 0, 0, 40, 40, (byte) 1);
        defeat();
        press(key(Canvas.FIRE));
        assertFalse("是 loads", game.gameOver);
        assertEquals(100, game.hero.x);
    }

    /** A defeat as script command 22 raises it. */
    static void defeat() throws InterruptedException {
        // Sets the same flags that command 22 sets; the running ticker turns them into gameOver.
        game.loseFlag = true;
        game.pendingScreen = 900;
        waitFor("the defeat", () -> game.gameOver);
    }
}
