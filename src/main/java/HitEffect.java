/**
 * One hit spark, drawn from the effect sheet in the map cell it belongs to while its state is
 * -100.
 */
public final class HitEffect {
    /**
     * Starts at -100, the state in which the spark is drawn.
     */
    int state = -100;
    int row, col;
    int frame;
    int transform;
    int x, y;
}
