/**
 * The collision cells an object covers, rows x cols ending at its tile, and its tile offset.
 */
public final class Footprint {
    int offsetX, offsetY;
    int rows, cols;
    int[][] cells;
}
