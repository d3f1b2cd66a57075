/*
 * Builds a minimal two-pixel paletted PNG in memory and checks PngPalette. decodePalette must
 * return its entries as RGB ints. recolorPng must swap one palette colour for another in the image
 * it makes while leaving the caller's byte array unchanged.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PngPaletteTest extends GameHarness {
    /**
     * A PNG chunk is its data length, the four type letters, the data, and a CRC-32 over type and
     * data only.
     */
    static void chunk(DataOutputStream out, String type, byte[] data) throws Exception {
        out.writeInt(data.length);
        byte[] typed = new byte[4 + data.length];
        System.arraycopy(type.getBytes("ASCII"), 0, typed, 0, 4);
        System.arraycopy(data, 0, typed, 4, data.length);
        out.write(typed);
        CRC32 crc = new CRC32();
        crc.update(typed);
        out.writeInt((int) crc.getValue());
    }

    /** A 2x1 paletted PNG: pixel 0 red, pixel 1 blue. */
    static byte[] palettedPng() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        // Width 2, height 1, bit depth 8, colour type 3 (paletted), and compression, filter and
        // interlace all 0.
        chunk(out, "IHDR", new byte[] {0, 0, 0, 2, 0, 0, 0, 1, 8, 3, 0, 0, 0});
        // Two palette entries of three bytes: index 0 is ff0000 and index 1 is 0000ff.
        chunk(out, "PLTE", new byte[] {(byte) 0xff, 0, 0, 0, 0, (byte) 0xff});
        Deflater deflater = new Deflater();
        // The only scanline: filter byte 0, then palette indices 0 and 1.
        deflater.setInput(new byte[] {0, 0, 1});
        deflater.finish();
        // 64 bytes is room enough for the deflated three bytes; only the first length bytes go
        // into IDAT.
        byte[] compressed = new byte[64];
        int length = deflater.deflate(compressed);
        byte[] idat = new byte[length];
        System.arraycopy(compressed, 0, idat, 0, length);
        chunk(out, "IDAT", idat);
        chunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    @Test
    public void aPaletteIsReadAndRecoloured() throws Exception {
        byte[] png = palettedPng();
        assertArrayEquals(new int[] {0xff0000, 0x0000ff}, PngPalette.decodePalette(png));
        // Maps colour 0000ff to 00ff00, so pixel 1 turns green and pixel 0 stays red.
        Image image = PngPalette.recolorPng(png, new int[] {0x0000ff}, new int[] {0x00ff00});
        int[] pixels = new int[2];
        image.getRGB(pixels, 0, 2, 0, 0, 2, 1);
        // getRGB returns ARGB, so alpha is masked off before comparing.
        assertEquals(0xff0000, pixels[0] & 0xffffff);
        assertEquals("blue became green", 0x00ff00, pixels[1] & 0xffffff);
        // Decoding the same bytes again after recolouring must still give the first palette.
        assertArrayEquals("the caller's bytes are kept", new int[] {0xff0000, 0x0000ff}, PngPalette.decodePalette(png));
    }
}
