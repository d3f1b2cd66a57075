/**
 * Where and how a battle unit enters.
 */
public final class SpawnInfo {
    /**
     * Every field starts at zero until set.
     */
    short mapId;
    short typeId;
    short level;
    short x, y;
    byte direction;
    int timer;
}
