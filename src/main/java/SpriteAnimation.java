/**
 * An animation: the image id of its sheet (animId), the frame shown, and for map objects their
 * kind and footprint.
 */
public class SpriteAnimation {
    short kindId;
    short footprintId;
    /**
     * animId is the sheet's image id, so it indexes the context's images.
     */
    short animId;
    int frame;
    Bounds[] frames;
}
