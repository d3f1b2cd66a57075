import java.util.Vector;

/**
 * A unit on the map: the hero, or a battle unit made from a unit template.
 */
public final class BattleUnit {
    GameContext game;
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
    // 模板的一级生命和斗气
    int baseLife, baseEnergy;

    /** A unit template, filled by the world loader. */
    public BattleUnit(GameContext game) {
        this.game = game;
    }

    /**
     * Copies a template into a fresh battle unit. Both life entries start from the template's
     * lifeStats[0]. hurt() lowers entry [1] and setup() scales entry [0].
     */
    public BattleUnit(BattleUnit template) {
        game = template.game;
        kind = template.kind;
        baseLife = template.baseLife;
        baseEnergy = template.baseEnergy;
        lifeStats[0] = lifeStats[1] = template.lifeStats[0];
        battleStats[0] = template.battleStats[0];
        skillCost = template.skillCost;
        // This is the template's own array, not a copy, so writing an element here changes every
        // unit built from that template.
        slotIds = template.slotIds;
        idleAnim = template.idleAnim;
        animId = idleAnim;
    }

    /**
     * Places a battle unit where it enters, at its level; a leader (setup mode 2) has twice the
     * life. A unit set up hidden is out of the fight.
     */
    public final void setup(SpawnInfo info, int setupMode, boolean visible) {
        x = info.x;
        y = info.y;
        direction = info.direction;
        // Tile row and column come from integer division. For example, y 100 with 16 px tiles
        // gives row 6. The byte cast wraps past 127.
        row = (byte) (y / game.tileHeight);
        col = (byte) (x / game.tileWidth);
        game.setLevel(this, info.level);
        // Mode 1 leaves the value as it is and mode 2 doubles it, so 40 becomes 80.
        lifeStats[0] *= setupMode;
        game.refillForLevel(this, info.level);
        game.setAnimation(slotIds[GameContext.dirSlot(direction)], this);
        alive = visible;
    }

    /** The unit takes damage at (x, y): a hit spark, the number, and death at no life left. */
    public final void hurt(int damage) {
        // Life is clamped at 0, so a large hit never leaves it negative, and alive below turns
        // false exactly at 0.
        lifeStats[1] = Math.max(0, lifeStats[1] - damage);
        HitEffect hit = new HitEffect();
        hit.row = row;
        hit.col = col;
        hit.x = x - 8;
        hit.y = y - 32;
        hit.transform = game.tick % 2 == 0 ? 0 : 8192;
        effects.addElement(hit);
        game.showFloatText(damage, 0, x, y - 24, 0, 10);
        alive = lifeStats[1] > 0;
    }

    /** The damage of the unit's strike at its level. */
    public final int attackPower() {
        // Level 1 strikes for 8 and level 5 for 16.
        return 6 + 2 * level;
    }

    /** Draws the unit's animation frame standing on its position, while it lives. */
    public final void draw(int offsetX, int offsetY) {
        if (alive) {
            game.drawAnimationFrame(animId, frame, x + offsetX, y + offsetY);
        }
    }
}
