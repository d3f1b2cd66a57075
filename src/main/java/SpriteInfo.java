public final class SpriteInfo {
  short   id;

  byte    kind;

  byte    flags;

  byte    layer;

  short   width;

  short   height;

  short   xPos;

  short   yPos;

  short   frameX;

  short   frameY;

  SpriteAnimation animation;
  /**
   * parentId -1 means the sprite has no attached effect; the renderer draws one only for ids above
   * 0.
   */
  boolean visibleFlag = true;
  boolean mirrored = false;
  short   parentId   = -1;
}
