/*
 * Checks map loading, hero movement against walls and the map edge, exits between maps and a new
 * game's reset, all through held keys and the ticker. Setup enters the world and, if the hero is
 * on another map, changes back to map 1 at (120, 216), then waits for mode 401 there, so each test
 * starts on map 1. Hero placement goes through the event runner's moveObject, the call
 * ScriptsTest.placeHero wraps.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class WorldTest extends GameHarness {
    @Before
    public void onTheFirstMap() throws Exception {
        inTheWorld();
        if (game.mapId != 1) {
            game.sceneTransition.change(1, 120, 216);
            waitFor("the first map", () -> game.mode == 401 && game.mapId == 1);
        }
    }

    @Test
    public void newGameLoadsTheFirstMapAndTheCameraFollowsTheHero() throws Exception {
        assertEquals(1, game.mapId);
        assertTrue(game.mapObjects.length > 0);
        // Row-major like the collision map, so row 5, column 7 of objectGrid[2] is 5 * mapColumns
        // + 7.
        assertEquals("the house stands in the grid", 0, game.objectGrid[2][5 * game.mapColumns + 7]);
        game.eventRunner.moveObject(1, -1, 1, 0, 0, 0, 120, 216, (byte) 0);
        hold(Canvas.RIGHT, 8);
        assertTrue(game.hero.x > 140);
        assertEquals(6, game.hero.direction);
        assertEquals("the view is centred on the hero", game.hero.x - game.screenWidth / 2, game.cameraX);
        // The drawn columns must span the camera's left to right edge; with tileWidth 16, cameraX
        // 20 and a 240 wide screen that is columns 1 through 16.
        assertTrue(game.firstColumn <= game.cameraX / game.tileWidth
                && game.lastColumn >= (game.cameraX + game.screenWidth) / game.tileWidth);
    }

    @Test
    public void wallsAndTheMapEdgeStopTheHero() throws Exception {
        // below the rock at column 17, row 10
        game.eventRunner.moveObject(1, -1, 1, 0, 0, 0, 280, 200, (byte) 0);
        // Starting at y 200, UP stops at 176 below the rock rather than passing through it.
        hold(Canvas.UP, 15);
        assertEquals(2, game.hero.direction);
        assertEquals(176, game.hero.y);
        game.eventRunner.moveObject(1, -1, 1, 0, 0, 0, 12, 8, (byte) 0);
        // From x 12, LEFT stops at 4, not 0, at the map's left edge.
        hold(Canvas.LEFT, 8);
        assertEquals(4, game.hero.x);
    }

    @Test
    public void anExitChangesTheMapAndReappliesItsLoggedChanges() throws Exception {
        // a script hides the rock of map 2 while the hero is on map 1; the hut's first-visit
        // script has run already
        game.eventRunner.applyEffect(0, 1, 2, 0, 1, 23, false);
        game.scriptStates[5] = 2;
        game.eventRunner.moveObject(1, -1, 1, 0, 0, 0, 360, 204, (byte) 0);
        // The exit sets mode 413 at once; the wait then lasts until mode is 401 on map 2.
        hold(Canvas.RIGHT, 4);
        assertEquals(413, game.mode);
        waitFor("the second map", () -> game.mode == 401 && game.mapId == 2);
        assertEquals(24, game.hero.x);
        // The change logged while on map 1 is applied as map 2 loads, hiding object 0 and freeing
        // row 3, column 6, while object 1 still blocks row 8, column 9.
        assertFalse(game.mapObjects[0].visible);
        assertEquals("its cell is free", 0, game.collisionMap[3 * game.mapColumns + 6]);
        assertTrue(game.mapObjects[1].visible);
        assertEquals(1, game.collisionMap[8 * game.mapColumns + 9]);
    }

    @Test
    public void theMainMenusNewGameStartsTheStoryAgain() throws Exception {
        // the request taken, the villager's switch on, and the hut's battle on when it is lost
        game.variables[10] = 1;
        game.switches[0] = true;
        game.scriptStates[5] = 2;
        game.sceneTransition.change(2, 24, 92);
        waitFor("the hut's battle", () -> game.battleActive && game.mode == 401);
        // Losing the battle, then the right soft key leaves the defeat screen, and inTheWorld
        // begins again, which must clear switch 0.
        GameMenuTest.defeat();
        press(GameContext.rightSoftKey);
        inTheWorld();
        assertFalse(game.switches[0]);
        // Opens the in-game menu and its first entry; the first text line shows the quest set
        // through variable 10 is gone.
        press(GameContext.rightSoftKey);
        press(key(Canvas.FIRE));
        assertEquals("任务", "暂无任务", game.textLines[0]);
        press(GameContext.rightSoftKey);
        press(GameContext.rightSoftKey);
        ScriptsTest.placeHero(200, 160, 2);
        press(key(Canvas.FIRE));
        assertEquals("the villager talks", 403, game.mode);
        assertEquals(25, game.mapObjects[1].sprite.animId);
        // Starts a fresh game so the values set here do not carry into the next test's setup.
        game.startNewGame();
    }
}
