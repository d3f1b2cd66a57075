 /**
  * Holds six short values and a byte mode that starts at 2.
  */
 public final class Offsets {
	public short dx;
	public short dy; 
	public short dw; 
	public short dh; 
	public short anchor; 
	public short layer;
	byte mode = 2;
 }
