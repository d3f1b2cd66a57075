/**
 * Plain mutable record with no methods; visible starts true, mirrored and triggered false,
 * parentId and dialogId -1.
 */
public final class SpriteInfo {
  short   id;

  byte    kind;

  byte    flags;

  byte    layer;

  short   x;

  short   y;

  short   width;

  short   height;

  short   left;

  short   top;

  SpriteAnimation sprite;
  boolean visible = true;
  boolean mirrored = false;
  short   parentId   = -1;
  byte    row;
  byte    col;
  short   dialogId   = -1;
  boolean triggered  = false;
}
