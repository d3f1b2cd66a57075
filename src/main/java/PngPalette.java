/*
 * Edits the palette of an indexed-colour PNG held in memory and builds an Image from it, or reads
 * that palette out as ints. Both public methods find the PLTE chunk through locatePaletteChunk,
 * which walks chunks by their big-endian length fields. recolorPng swaps matching RGB entries in a
 * copy, then recomputes that chunk's CRC-32 so the decoder accepts the changed data.
 */
import javax.microedition.lcdui.Image;

/**
 * 重新绘制png的调色板
 */
public final class PngPalette {

  /**
   * @param pngData png的二进制数据
   * @param colors 源调色板颜色
   * @param newColors 目标调色板颜色
   * @return 替换颜色后的图片，创建失败时为null
   */
  public static Image recolorPng(byte []pngData, int []colors, int []newColors){
    // Edits go to a copy, leaving the caller's array unchanged.
    byte []data = new byte[pngData.length];
    Image img = null;
    System.arraycopy(pngData, 0, data, 0, pngData.length);

    // 找到调色板地址  以及调色板结束地址
    // 0 offset   1 crcPos   2 paletLen
    int[] pos = {0, 0, 0};
    locatePaletteChunk(data, pos);

    // Each source colour maps to the target at the same index, so newColors must be at least as
    // long as colors.
    for (int changeIndex = 0; changeIndex < colors.length; changeIndex++) {
      int curColor = colors[changeIndex];
      int tarColor = newColors[changeIndex];

      // get RGB from curColor
      byte r = (byte)(curColor >> 16);
      byte g = (byte)(curColor >> 8);
      byte b = (byte)(curColor);
      // search curColor in palette
      for (int i = 0, offset = pos[0]; i < pos[2]; i++, offset += 3) {
        if (r == data[offset] && g == data[offset+1] && b == data[offset+2]) {
          // replace with tarColor
          data[offset] = (byte)(tarColor >> 16);
          data[offset+1] = (byte)(tarColor >> 8);
          data[offset+2] = (byte)(tarColor);
          // Only the first matching entry is replaced.
          break;
        }
      }
    }

    // write CRC
    // compute offset
    int offset = pos[0] - 4;
    int len = pos[2] * 3 + 4;
    int crc = 0xFFFFFFFF;
    int i = offset;


    int[] crctable = new int[256];
    int crc1;
    for (int n = 0; n < 256; n++) {
      crc1 = n;
      for (int d = 0; d < 8; d++) {
        if ((crc1 & 1) == 1) {
          crc1 = ((crc1 >>> 1) ^ 0xEDB88320);
        } else {
          crc1 = (crc1 >>> 1);
        }
      }
      crctable[n] = crc1;
    }

    while (i < offset+len) {
      crc = crctable[(crc ^ data[i]) & 0xff] ^ (crc >>> 8);
      i++;
    }

    // The final inversion completes CRC-32; the result is stored big-endian at the chunk's CRC
    // field.
    crc ^= 0xFFFFFFFF;
    data[pos[1] + 0] = (byte)(crc >>> 24);
    data[pos[1] + 1] = (byte)(crc >> 16);
    data[pos[1] + 2] = (byte)(crc >> 8);
    data[pos[1] + 3] = (byte)(crc);

    try {
      // On a decoding failure the error is printed and null returned.
      img = Image.createImage(data, 0, data.length);
    } catch (Exception e) {
      System.out.println("getPalettedImage  &&  " + e.toString());
    }
    return img;
  }


  /**
   * 把png中的调色板解析成一个int数据
   * @param data byte[]  png的二进制数据
   * @return int[]
   */
  public static int[] decodePalette(byte[] data){
    int[] palette = null;
    int[] pos = {0, 0, 0};

    locatePaletteChunk(data, pos);

    palette = new int[pos[2]];
    for (int i = 0, offset = pos[0]; i < pos[2]; i++, offset+=3) {
      palette[i] = 0x00000000;
      // Each entry packs three bytes as 0xRRGGBB, masked to avoid sign extension.
      palette[i] |= ((data[offset]  & 0xff) << 16);
      palette[i] |= ((data[offset+1]& 0xff) << 8);
      palette[i] |= (data[offset+2] & 0xff) ;
    }
    return palette;
  }


  /**
   * 定位到png的调色板(PLTE)起始地址
   * @param data byte[] png数据
   * @param crcPos int[] 返回调色板起始地址、CRC地址以及颜色数
   */
  private static void locatePaletteChunk(byte[] data, int[] crcPos){
    // Scanning starts after the 8-byte PNG signature; each chunk spans 4 length bytes, 4 type
    // bytes, its data and a 4-byte CRC.
    int scan = 8;
    while (true) {
      if ((data[scan+4] != 0x50) || (data[scan+5] != 0x4c) ||
          (data[scan+6] != 0x54) || (data[scan+7] != 0x45)) {
      int l = readBigEndianInt(data, scan);
      scan += l + 8 + 4;
      continue;
      }
      else
      break;
    }

    int paletlen = readBigEndianInt(data, scan);
    crcPos[2] = paletlen / 3;
    // Palette data follows the length and type fields, with its CRC directly after it.
    crcPos[0] = scan + 8;
    crcPos[1] = scan + 8 + paletlen;
    return;
  }


  /**
   * 读取大端序的int
   * @param array byte[]
   * @param index int
   * @return int
   */
  private static int readBigEndianInt(byte[] array, int index) {
    return ((array[index]   & 0xff) << 24) |
      ((array[index+1] & 0xff) << 16) |
      ((array[index+2] & 0xff) <<  8) |
      ( array[index+3] & 0xff);
  }

}
