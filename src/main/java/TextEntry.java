final class TextEntry {

 int    posX;
 int    posY;
 /**
  * Frames left to show; 10 by default.
  */
 int life = 10;
 byte   kind;
 String text;
}
