/**
 * One script: the conditions that start it (each -1 when absent) and its command list, whose
 * operands come from the byte, short, int and string streams, each with its own cursor.
 */
public final class Script {
    short id;
    byte[] commands;
    byte[] byteData;
    short[] shortData;
    int[] intData;
    StringBuffer[] strings;
    /**
     * Each cursor moves only through its own stream, so every stream must hold its operands in the
     * order the commands read them.
     */
    int pc, bytePos, shortPos, intPos, stringPos;
    boolean blocked = false;
    boolean markSeen = false;

    byte requiredMode = -1;
    short areaMapId = -1;
    short areaX, areaY, areaWidth, areaHeight;
    /**
     * Counts start at -1, not 0, so an absent condition differs from an empty list.
     */
    int doneCount = -1;
    short[] requiredDone;
    int pendingCount = -1;
    short[] requiredPending;
    short mapId = -1;
    int excludedCount = -1;
    short[] excludedMaps;
    int minCounterCount = -1;
    short[] minCounterIds;
    int[] minCounterValues;
    int maxCounterCount = -1;
    short[] maxCounterIds;
    int[] maxCounterValues;
    short blockTarget = -1;
    short blockObjectId;
    short itemId = -1;
    short secondaryId = -1;
    short secondaryObjectId;
    int pendingEvent = -1;
    short talkMapId = -1;
    short talkObjectId;
    int varCheckCount = -1;
    short[] varIds;
    short[] varOps;
    int[] varValues;
    byte keyDown = -1;
    byte keyHit = -1;
}
