/*
 * Plays battles in a world whose ticker thread is stopped, so each tick() is one ticker update run
 * on the test thread. startBattle installs one pending script: its command 9 places monsters at x
 * offsets from the hero, and its command 34 then sets variable 60. One tick starts that script. A
 * key is pressed for one tick by setting its keysPressed slot first; in these tests slot 18
 * strikes and slot 12 uses the skill or confirms the defeat prompt. The game object is static and
 * shared, so @Before rebuilds the hero and clears the queue, variable 60 and script 0's state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Battles started by script command 9, with the ticker thread stopped and its ticks run by hand.
 */
public class BattleTest extends GameHarness {
    /**
     * Runs once for the class, so no ticker thread races the hand-run ticks in any test.
     */
    @BeforeClass
    public static void withTheTickerStopped() throws Exception {
        stopTheTickerInTheWorld();
    }

    @Before
    public void aFreshHero() {
        // A new unit from template 0 for each test, so an earlier test's changes to life, level or
        // experience stay on the old unit.
        game.hero = new BattleUnit(game.unitTemplates[0]);
        game.hero.x = 120;
        game.hero.y = 216;
        // Pixel position and row and column are set together; startBattle reads x and y to place
        // the monsters.
        game.hero.row = 13;
        game.hero.col = 7;
        game.gameOver = false;
        game.queueCount = 0;
        game.variables[60] = 0;
        // State 0 is what the script's requiredPending entry for id 0 needs, so each test's battle
        // script can start again.
        game.scriptStates[0] = 0;
    }

    /** A one-time script that starts a battle with monsters at these x offsets from the hero. */
    static void startBattle(int... offsets) {
        Script script = new Script();
        script.pendingCount = 1;
        script.requiredPending = new short[] {0};
        script.commands = new byte[] {9, 34};
        // Four leading shorts, three per monster and one for command 34; bytes hold the count,
        // three per monster and one for command 34. For startBattle(40) that is 8 shorts and 5
        // bytes, with the monster at x 120 + 40 = 160.
        short[] shorts = new short[4 + 3 * offsets.length + 1];
        byte[] bytes = new byte[1 + 3 * offsets.length + 1];
        shorts[2] = 384;
        shorts[3] = 416;
        bytes[0] = (byte) offsets.length;
        for (int i = 0; i < offsets.length; i++) {
            shorts[4 + 3 * i] = 1;
            shorts[5 + 3 * i] = (short) (game.hero.x + offsets[i]);
            shorts[6 + 3 * i] = game.hero.y;
            bytes[1 + 3 * i] = 1;
            bytes[2 + 3 * i] = 4;
        }
        // Command 34's operands match marker(): variable 60, byte 1 and int 1.
        shorts[shorts.length - 1] = 60;
        bytes[bytes.length - 1] = 1;
        script.shortData = shorts;
        script.byteData = bytes;
        script.intData = new int[] {1};
        game.scripts = new Script[] {script};
        // A one-entry index whose default 0 maps script id 0 to slot 0.
        game.scriptIndex = new short[1];
        tick();
    }

    static void tick() {
        canvas.ticker.update();
        canvas.keyHandler.clear();
    }

    static void tick(int keySlot) {
        game.keysPressed[keySlot] = true;
        tick();
    }

    @Test
    public void enemiesCloseInAndStrikeUntilTheHeroBeatsThemAndTheScriptGoesOn() throws Exception {
        // One monster 40 pixels to the right; after 40 ticks it must be within 18 pixels and must
        // have struck at least once.
        startBattle(40);
        assertTrue(game.battleActive);
        BattleUnit monster = game.battleUnits[0];
        assertEquals(-2, monster.team);
        for (int i = 0; i < 40; i++) {
            tick();
        }
        assertTrue("it came up", monster.x - game.hero.x <= 18);
        assertTrue("it struck", game.hero.lifeStats[1] < game.hero.lifeStats[0]);
        assertEquals("its bar", 0, game.attackerIds[0]);
        tick(18);
        assertFalse("a hit spark", monster.effects.isEmpty());
        assertEquals(monster.lifeStats[0] - game.hero.attackPower(), monster.lifeStats[1]);
        while (monster.alive) {
            tick(18);
        }
        assertEquals(0, game.selectedMonster);
        assertTrue(game.floatingTexts.size() > 0);
        assertFalse(game.battleActive);
        assertEquals("experience", 5, game.hero.counters[1]);
        // One more tick lets the script that waited on the battle reach command 34.
        tick();
        assertEquals("the script went on", 1, game.variables[60]);
    }

    @Test
    public void theSkillStrikesEveryEnemyNearForItsEnergy() throws Exception {
        // Monsters at +30 and -30 are within the skill's reach on both sides; the one at +200 is
        // not.
        startBattle(30, -30, 200);
        // Energy equal to skillCost is just enough, and the next tick must show the ready aura as
        // effectId 1.
        game.hero.battleStats[1] = game.hero.skillCost;
        tick();
        assertEquals("the aura shows it is ready", 1, game.hero.effectId);
        tick(12);
        assertEquals(0, game.hero.battleStats[1]);
        assertEquals(1, game.effectList.size());
        assertTrue(game.battleUnits[0].lifeStats[1] < game.battleUnits[0].lifeStats[0]);
        assertTrue(game.battleUnits[1].lifeStats[1] < game.battleUnits[1].lifeStats[0]);
        assertEquals("out of reach", game.battleUnits[2].lifeStats[0], game.battleUnits[2].lifeStats[1]);
        // A second press with energy 0; the expected life is full less twice attackPower, summed
        // over both presses.
        tick(12);
        assertEquals("no energy, no skill", game.battleUnits[0].lifeStats[0] - 2 * game.hero.attackPower(),
                game.battleUnits[0].lifeStats[1]);
        // Ends the battle by hand so the two live monsters do not carry into the next test.
        game.battleActive = false;
    }

    @Test
    public void aHeroWhoFallsEndsTheBattleInDefeat() throws Exception {
        startBattle(16);
        // At life 1 any strike from the monster 16 pixels away ends the hero, and life must stop
        // at 0, not go below.
        game.hero.lifeStats[1] = 1;
        while (game.hero.alive) {
            tick();
        }
        assertEquals(0, game.hero.lifeStats[1]);
        assertTrue(game.gameOver);
        assertFalse(game.battleActive);
    }

    @Test
    public void aLoadAfterADefeatAndANewGameAfterABattleBeginWithNoMonsterBar() throws Exception {
        // A save comes first, so confirming the defeat prompt has a game to load.
        game.saveGame();
        startBattle(16);
        game.hero.lifeStats[1] = 1;
        // One strike sets selectedMonster, so a monster bar is showing before the defeat.
        tick(18);
        while (game.hero.alive) {
            tick();
        }
        assertEquals("the struck monster's bar", 0, game.selectedMonster);
        assertEquals("the attacker's bar", 0, game.attackerIds[0]);
        tick(12);
        assertFalse("确定 loads the save", game.gameOver);
        // The bar ids are checked after a paint of the loaded game.
        canvas.paint(Image.createImage(game.screenWidth, game.screenHeight).getGraphics());
        assertEquals(-1, game.selectedMonster);
        assertEquals(-1, game.attackerIds[0]);

        startBattle(16);
        tick(18);
        game.battleActive = false;
        // A new game started right after a fight must also drop the struck monster's bar.
        game.startNewGame();
        assertEquals(-1, game.selectedMonster);
    }

    @Test
    public void experienceRaisesTheLevelAndItsLife() throws Exception {
        // 9 experience plus one kill; the first test shows such a monster gives 5, and the
        // level-up leaves the counter at 0.
        game.hero.counters[1] = 9;
        startBattle(16);
        // Life 1 lets a single strike kill it.
        game.battleUnits[0].lifeStats[1] = 1;
        tick(18);
        assertEquals(2, game.hero.level);
        assertEquals(132, game.hero.lifeStats[0]);
        assertEquals(132, game.hero.lifeStats[1]);
        assertEquals(0, game.hero.counters[1]);
    }

    @Test
    public void anAttackersBarDropsInBouncesAndLeavesAfterThirtyFrames() throws Exception {
        // A monster at +200 never reaches the hero; with the battle off and attackerIds[0] forced
        // to 0, only the attacker bar's motion is left to check.
        startBattle(200);
        game.battleActive = false;
        game.selectedMonster = -1;
        game.attackerIds[0] = 0;
        // updateAndDrawHud draws as well as moves, so it needs a graphics context.
        game.graphics = Image.createImage(game.screenWidth, game.screenHeight).getGraphics();
        // The bar enters from above, overshoots to 12 and swings in shrinking steps to rest at 7.
        int[] expected = {-6, 12, 12, 3, 10, 5, 8, 7, 7};
        for (int i = 0; i < expected.length; i++) {
            game.hud.updateAndDrawHud();
            assertEquals("frame " + i, expected[i], game.barY[0]);
        }
        for (int i = expected.length; i < 30; i++) {
            game.hud.updateAndDrawHud();
        }
        assertEquals(-1, game.attackerIds[0]);
        // After 30 updates the attacker is dropped and the bar is back up at -26.
        assertEquals(-26, game.barY[0]);
    }
}
