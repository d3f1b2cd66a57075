/**
 * Per-frame arrays indexed in parallel; cells holds the cell list of each frame.
 */
public final class FrameData {
    short[] xs;
    short[] ys;
    short[] widths;
    byte[] flags;
    short[][] cells;
    
    short[] offsetsX;
    short[] offsetsY;
}
