/*
 * Data holder: per-frame coordinates, sizes, loop counts, cells, offsets and images.
 */
import javax.microedition.lcdui.Image;

public final class FrameData {
    short[] xs;
    short[] ys;
    short[] widths;
    short[] heights;
    byte[] loops;
    short[][] cells;
    
    short[] offsetsX;
    short[] offsetsY;

    Image[][] images;
}
