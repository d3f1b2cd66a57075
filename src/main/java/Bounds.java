/**
 * One rectangle in short coordinates, together with the frame it belongs to.
 */
public final class Bounds {
	short x;
	short y;
	short width;
	short height;
	short frame;
	short imageId;
}
