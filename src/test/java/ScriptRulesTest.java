/*
 * Checks script start conditions and command operands with the ticker stopped. Each case builds
 * scripts, mostly from marker(), which sets variable 60 when it runs. runs() then puts the game in
 * walking mode, empties the queue and runs processQueue once; the test reads variable 60 or the
 * fields a command changed. Further processQueue calls go on with blocked scripts. Hero position,
 * script states and the event log live on the shared game, so a test sets up whatever it reads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;


import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The script rules: the ticker is stopped in the world, and the queue is run by hand over
 * scripts made here.
 */
public class ScriptRulesTest extends GameHarness {
    @BeforeClass
    public static void withTheTickerStopped() throws Exception {
        stopTheTickerInTheWorld();
    }

    @Test
    public void conditionsHoldOnlyWhenEveryCriterionDoes() throws Exception {
        // Puts the hero at (232, 208), inside the 32-pixel area starting at (232, 200).
        game.eventRunner.moveObject(1, -1, 1, 0, 0, 0, 232, 208, (byte) 0);
        // Fresh script states, so done and pending checks do not depend on earlier tests.
        game.scriptStates = new byte[8];
        Script script = marker();
        script.areaMapId = 1;
        script.areaX = 232;
        script.areaY = 200;
        script.areaWidth = 32;
        script.areaHeight = 32;
        assertTrue(runs(script));
        script.areaY = 192;
        // Moving the area up 8 pixels to y 192 must fail the check, as the test message says the
        // edge counts as outside.
        assertFalse("the area's edge is outside", runs(script));
        // Each criterion is put back to its absent value after its case, so only one is tested at
        // a time.
        script.areaMapId = -1;

        script.requiredMode = 2;
        assertFalse("dialog mode only", runs(script));
        // requiredMode 0 stays set and later cases still pass, so 0 matches the walking mode that
        // runs() sets.
        script.requiredMode = 0;

        script.doneCount = 1;
        script.requiredDone = new short[] {5};
        game.scriptStates[5] = 1;
        // State 1 is running and 2 is done; only 2 satisfies requiredDone.
        assertFalse("a running script is not done", runs(script));
        game.scriptStates[5] = 2;
        assertTrue(runs(script));
        script.doneCount = -1;

        script.excludedCount = 1;
        script.excludedMaps = new short[] {1};
        // The marker's own map 1 is excluded, so it must not run.
        assertFalse(runs(script));
        script.excludedCount = -1;

        script.varCheckCount = 1;
        script.varIds = new short[] {61};
        script.varOps = new short[] {0};
        script.varValues = new int[] {3};
        game.variables[61] = 3;
        // With variable 61 at 3 and value 3, only op 1 (equal) holds; op 0 needs below and op 2
        // needs above.
        assertFalse("op 0 is below", runs(script));
        script.varOps[0] = 1;
        assertTrue("op 1 is equal", runs(script));
        script.varOps[0] = 2;
        assertFalse("op 2 is above", runs(script));
        script.varCheckCount = -1;

        script.maxCounterCount = 1;
        script.maxCounterIds = new short[] {2};
        script.maxCounterValues = new int[] {4};
        game.hero.counters[2] = 4;
        // A counter must be strictly below its maximum: 4 fails at limit 4 and 3 passes.
        assertFalse("a counter at its limit", runs(script));
        game.hero.counters[2] = 3;
        assertTrue(runs(script));
        script.maxCounterCount = -1;

        script.keyHit = 5;
        assertFalse(runs(script));
        game.keysPressed[18] = true;
        assertTrue("fire counts as key 5", runs(script));
        // Meeting a keyHit condition consumes the pressed key.
        assertFalse("the press is used up", game.keysPressed[18]);
    }

    @Test
    public void aScriptFoundWhileTheHeadIsBlockedRunsInFrontOfIt() throws Exception {
        Script talk = marker();
        talk.id = 1;
        talk.requiredMode = 0;
        talk.pendingCount = 1;
        talk.requiredPending = new short[] {1};
        // a one-line dialog, then the marker
        talk.commands = new byte[] {0, 34};
        // Dialog operands, with the one-character text in strings; the last short, 60, is for the
        // marker command.
        talk.byteData = new byte[] {2, 0, 0, 0, 1};
        talk.shortData = new short[] {1, 0, 60};
        talk.strings = new StringBuffer[] {new StringBuffer("x")};
        Script key = marker();
        key.id = 2;
        // Mode 2 is the dialog mode 403 that the talk script enters, and its key command acts on
        // the open dialog.
        key.requiredMode = 2;
        key.keyHit = 5;
        key.commands = new byte[] {5};
        assertFalse(runs(talk, key));
        assertEquals(403, game.mode);
        // The talk script stays queued, blocked in its dialog, before reaching command 34.
        assertEquals(1, game.queueCount);
        game.keysPressed[5] = true;
        game.eventRunner.processQueue();
        // visibleChars 1 is the whole one-character text.
        assertEquals("the first press shows the whole page", 1, game.dialog.visibleChars);
        game.keysPressed[5] = true;
        game.eventRunner.processQueue();
        assertEquals("the page turn closed the dialog", 401, game.mode);
        // With the dialog closed, the blocked talk script goes on to command 34 and leaves the
        // queue.
        game.eventRunner.processQueue();
        assertEquals("the dialog script went on", 1, game.variables[60]);
        assertEquals(0, game.queueCount);
    }

    @Test
    public void switchesMenuFlagsAndTheOverlayFollowTheirCommands() throws Exception {
        Script script = marker();
        // switch 1 on then off; menu flags 12 and 13 (13 wins), which pause the script; overlay on
        script.commands = new byte[] {27, 26, 20, 31};
        // Switch 1 is stored at switches[0]; command 20 takes a count of 2 and then ids 12 and 13;
        // the overlay takes 5, 6, 7 and 8, and the third of them becomes its width. Its colour is
        // the int operand.
        script.shortData = new short[] {1, 1, 2, 12, 13, 5, 6, 7, 8};
        script.byteData = new byte[] {1};
        script.intData = new int[] {0xff0000};
        runs(script);
        assertFalse("paused by the menu flags", game.overlayEnabled);
        // A second pass runs the commands left after the menu-flag pause.
        game.eventRunner.processQueue();
        assertFalse(game.switches[0]);
        assertTrue(game.menuFlags[13]);
        assertFalse("13 excludes 12", game.menuFlags[12]);
        assertTrue(game.overlayEnabled && game.overlayWidth == 7 && game.overlayColor == 0xff0000);
    }

    @Test
    public void theEventLogKeepsOneRecordAnObjectWithItsLatestChanges() throws Exception {
        int before = game.eventLog.size();
        // Four changes to the same object, a move among them, must leave one record holding the
        // latest of each.
        game.eventRunner.applyEffect(0, 0, 2, 1, 1, 20, false);
        game.eventRunner.moveObject(2, 1, 2, 0, 0, 0, 40, 50, (byte) 0);
        game.eventRunner.applyEffect(0, 1, 2, 1, 3, 21, false);
        game.eventRunner.applyEffect(0, 0, 2, -5, 1, 20, false);
        assertEquals(before + 1, game.eventLog.size());
        MapEvent event = (MapEvent) game.eventLog.lastElement();
        assertTrue("the move is kept", event.moved && event.x == 40 && event.y == 50);
        assertEquals(21, event.animId);
        assertEquals(2, event.action);
        assertFalse(event.visible);
        // The last call's -5 argument must not become the record's objectId.
        assertNotEquals(-5, event.objectId);
    }

    @Test
    public void aTypeChangeAndThenADialogChangeBothComeBackWithTheMap() throws Exception {
        // command 33: the villager takes object template 5; command 30: his dialog id becomes 2
        Script change = marker();
        change.commands = new byte[] {33, 30, 34};
        // Map 1 object 1 takes template 5, then the same object takes dialog 2; 60 is for the
        // marker command.
        change.shortData = new short[] {1, 1, 5, 1, 1, 2, 60};
        change.byteData = new byte[] {0, 1};
        assertTrue(runs(change));
        // Reloading the map must apply both logged changes: the animation id that template 5
        // gives, and dialog 2.
        game.loadMap(1);
        assertEquals("his type", 26, game.mapObjects[1].sprite.animId);
        assertEquals(2, game.mapObjects[1].dialogId);
    }

    @Test
    public void changesToAnObjectOnAnotherMapLogItVisible() throws Exception {
        // object 2 of map 1 is hidden; object 2 of map 2 takes dialog 3 (command 30), then moves
        game.eventRunner.applyEffect(0, 1, 1, 2, 1, 20, true);
        Script change = marker();
        change.commands = new byte[] {30, 34};
        change.shortData = new short[] {2, 2, 3, 60};
        change.byteData = new byte[] {0, 1};
        assertTrue(runs(change));
        game.eventRunner.moveObject(2, 2, 2, 0, 0, 0, 40, 50, (byte) 0);
        MapEvent logged = null;
        // Keeps the last record for map 2 object 2, which holds the change it must show.
        for (int i = 0; i < game.eventLog.size(); i++) {
            MapEvent event = (MapEvent) game.eventLog.elementAt(i);
            if (event.mapId == 2 && event.objectId == 2) {
                logged = event;
            }
        }
        // The record for map 2 must be visible; the hiding of map 1's object 2 does not carry over
        // to it.
        assertTrue(logged.dialogId == 3 && logged.moved && logged.visible);
    }

    @Test
    public void moveCommandsMoveObjectsAndTurnTheHero() throws Exception {
        // command 3, move type 0: the rock at column 17, row 10 two tiles right, stepped
        Script move = marker();
        move.commands = new byte[] {3, 2, 34};
        move.byteData = new byte[] {1, 0, 1, 0, 0, 0, 0, 0, 1, 0, 1};
        move.shortData = new short[] {1, 9, 1, -2, 0, 32, 0, 0, 0, 12, 60};
        int before = game.eventLog.size();
        assertTrue(runs(move));
        // The 32 in its operands moves the rock two columns, from 17 to 19, and its x ends at 312.
        assertEquals(312, game.mapObjects[9].x);
        // Collision cells are indexed by row times mapColumns plus column; the cell at column 19
        // is now set and the one at column 17 is cleared.
        assertEquals("its collision moved", 1, game.collisionMap[10 * game.mapColumns + 19]);
        assertEquals(0, game.collisionMap[10 * game.mapColumns + 17]);
        // The move adds a single record to the event log.
        assertEquals(before + 1, game.eventLog.size());
        // command 2 with the hero's left-facing animation turns the hero left
        assertEquals(4, game.hero.direction);
    }

    @Test
    public void aPlatformRequestLetsTheScriptGoOn() throws Exception {
        Script request = marker();
        request.commands = new byte[] {25, 34};
        request.strings = new StringBuffer[] {new StringBuffer("tel:10086")};
        // The marker after command 25 still runs, so the platform request does not hold the
        // script.
        assertTrue(runs(request));
    }
}
