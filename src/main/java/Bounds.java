/**
 * One rectangle in short coordinates, together with how many ticks its frame lasts.
 */
public final class Bounds {
	short x;
	short y;
	short width;
	short height;
	short ticks;
	short imageId;
}
