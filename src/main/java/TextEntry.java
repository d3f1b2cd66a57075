final class TextEntry {

 int    posX;
 int    posY;
 /**
  * Entries default to a maximum of 10 characters.
  */
 int maxLength = 10;
 byte   align;
 String text;
}
