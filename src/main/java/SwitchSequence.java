/**
 * An object whose dialog changes as its start, middle and end scripts finish (stage 0, 1, 2).
 */
public final class SwitchSequence {
    /**
     * Stays -1 until the start script finishes and moves it to stage 0.
     */
    int stage = -1;
    int startScript, middleScript, endScript;
    int mapId;
    int objectIndex;
    short startDialog, middleDialog, endDialog;
}
