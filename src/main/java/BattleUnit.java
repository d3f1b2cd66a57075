import java.util.Vector;

/**
 * A unit on the map: the hero, or a battle unit made from a unit template.
 */
public final class BattleUnit {
    GameCanvas2 game;
    short x, y;
    byte row, col;
    byte layer = 2;
    byte direction = 8;
    short kind;
    byte team;
    boolean alive = true;
    boolean entering = true;
    int[] lifeStats = new int[2];
    int[] battleStats = new int[2];
    int skillCost;
    int level = 1;
    int progress;
    int upgradeTimes;
    int[] counters = new int[4];
    short[] slotIds = new short[4];
    short idleAnim;
    short dialogId = -1;
    short effectId;
    Vector effects = new Vector();
    int targetIndex = -1;
    int state;
    int status;
    int mode;
    boolean animating;
    byte action;
    short animId;
    int frame;

    /** A unit template, filled by the world loader. */
    public BattleUnit(GameCanvas2 game) {
        this.game = game;
    }

    public BattleUnit(BattleUnit template) {
        game = template.game;
        kind = template.kind;
        lifeStats[0] = lifeStats[1] = template.lifeStats[0];
        battleStats[0] = template.battleStats[0];
        skillCost = template.skillCost;
        slotIds = template.slotIds;
        idleAnim = template.idleAnim;
    }

    public final void setup(SpawnInfo info, int setupMode, boolean visible) {
        // job: Battle
    }

    /** Draws the unit's animation frame standing on its position. */
    public final void draw(int offsetX, int offsetY) {
        game.drawAnimationFrame(animId, frame, x + offsetX, y + offsetY);
    }
}
