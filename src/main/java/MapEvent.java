/**
 * One event-log record: the last change a script made to an object of a map.
 */
public final class MapEvent {
    short mapId;
    short objectId;
    boolean moved = false;
    /**
     * The id fields and action start at -1, visible starts true.
     */
    short destMapId = -1;
    short x, y;
    byte moveFlags;
    short dialogId = -1;
    boolean visible = true;
    short typeId = -1;
    byte action = -1;
    short animId = -1;
}
