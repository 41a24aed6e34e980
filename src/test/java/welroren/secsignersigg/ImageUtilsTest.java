/*
 * Tests the image helpers used for uploads and PDF images. It checks type detection by type codes,
 * the data URI round trip, and decoding of BMP, multi-strip TIFF and planar PSD input into
 * rasters. It also covers painting an image mask from packed bits, clockwise rotation and PackBits
 * compression, comparing each against known pixels or bytes.
 */
package welroren.secsignersigg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/**
 * Uploaded logos and signature images are checked by their image type and travel as data URIs;
 * PDF image masks paint where their bits are 0.
 */
class ImageUtilsTest {

    @Test
    void typeChecksAndDataUris() {
        // toBytes writes PNG, as the data URI prefix below confirms.
        byte[] png = ImageUtils.toBytes(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB));
        byte[] gif = { 0x47, 0x49, 0x46, 0x38, 0x39, 0x61, 0, 0 };
        assertTrue(ImageUtils.isImageOfType(png, 1, 3));
        assertFalse(ImageUtils.isImageOfType(gif, 1, 3));
        // The bytes in gif pass only when type 2 is among the allowed codes, given here as an
        // array.
        assertTrue(ImageUtils.isImageOfType(gif, new int[] { 1, 3, 2 }));
        assertFalse(ImageUtils.isImage("<svg/>".getBytes()));

        String uri = ImageUtils.toDataUri(png);
        assertTrue(uri.startsWith("data:image/png;base64,"));
        assertArrayEquals(png, ImageUtils.fromDataUri(uri));
        // toBase64 on an equal image yields a value that fromDataUri turns into the same PNG
        // bytes.
        assertArrayEquals(png, ImageUtils.fromDataUri(ImageUtils.toBase64(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB))));
    }

    @Test
    void bitmapIsDecodedToItsTopRow() throws Exception {
        // BMP stores rows bottom up, so a red top-left pixel and a black bottom-left pixel check
        // that the decoder restores the row order.
        BufferedImage image = new BufferedImage(5, 20, BufferedImage.TYPE_3BYTE_BGR);
        image.setRGB(0, 0, 0xFF0000);
        java.io.ByteArrayOutputStream bmp = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "bmp", bmp);
        ImageBase decoded = ImageDecoder.readImage(bmp.toByteArray());
        assertArrayEquals(new int[] { 255, 0, 0 }, decoded.getData().getPixel(0, 0, (int[]) null));
        assertArrayEquals(new int[] { 0, 0, 0 }, decoded.getData().getPixel(0, 19, (int[]) null));
    }

    @Test
    void tiffOfSeveralStripsIsCountedAndDecodedWhole() throws Exception {
        // the JDK writer puts the 100 rows into strips of a few rows each
        BufferedImage image = new BufferedImage(300, 100, BufferedImage.TYPE_3BYTE_BGR);
        // The red pixel sits in the last row, so it is read only if every strip is decoded.
        image.setRGB(0, 99, 0xFF0000);
        java.io.ByteArrayOutputStream tiff = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "tiff", tiff);
        TiffDocument decoded = new TiffDocument();
        decoded.loadBytes(tiff.toByteArray());
        assertEquals(1, decoded.getPageCount());
        assertArrayEquals(new int[] { 255, 0, 0 }, decoded.getData().getPixel(0, 99, (int[]) null));
    }

    @Test
    void imageMaskPaintsTheZeroBits() {
        // 10 pixels wide: two bytes per row; 0x0F -> the first four pixels are painted.
        BufferedImage mask = ImageUtils.buildImageFromBytes(10, 1, new byte[] { (byte) 255, 0, 0 },
                new byte[] { 0x0F, (byte) 0xFF });
        // Opaque red where the bit is 0; an unpainted pixel reads as 0, fully transparent.
        assertEquals(0xFFFF0000, mask.getRGB(0, 0));
        assertEquals(0xFFFF0000, mask.getRGB(3, 0));
        assertEquals(0, mask.getRGB(4, 0));
        // Pixels 8 and 9 take the top bits of 0xFF, and the six padding bits after them are
        // ignored.
        assertEquals(0, mask.getRGB(9, 0));
    }

    @Test
    void rotationTurnsClockwise() {
        BufferedImage image = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 0xFFFFFF);
        // Turning clockwise moves the white left pixel to the top of the 1 x 2 result.
        BufferedImage rotated = ImageUtils.rotateImage(image, 90);
        assertEquals(1, rotated.getWidth());
        assertEquals(2, rotated.getHeight());
        // Alpha is masked out so that only the colour is compared.
        assertEquals(0xFFFFFF, rotated.getRGB(0, 0) & 0xFFFFFF);
        assertEquals(0, rotated.getRGB(0, 1) & 0xFFFFFF);
    }

    @Test
    void packBitsWritesALiteralRunAndARepeatRun() {
        // TIFF strips: 1, 2 as a literal run of two, then 3 repeated four times
        assertArrayEquals(new byte[] { 1, 1, 2, -3, 3 },
                PackBitsCompressor.encodePackBits(new byte[] { 1, 2, 3, 3, 3, 3 }));
    }

    @Test
    void planarRgbPsdIsInterleavedRowByRow() throws Exception {
        // 1 x 2 pixels, 3 channels, 8 bits, RGB, no colour data, resources or layers, raw planes R, G, B
        byte[] psd = { '8', 'B', 'P', 'S', 0, 1, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0, 2, 0, 0, 0, 1, 0, 8, 0, 3,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 10, 20, 30, 40, 50, 60 };
        ImageBase decoded = ImageDecoder.readImage(psd);
        // With two bytes per plane, pixel (0,0) takes 10, 30, 50 from the first byte of each
        // plane, and pixel (0,1) takes 20, 40, 60 from the second.
        assertArrayEquals(new int[] { 10, 30, 50 }, decoded.getData().getPixel(0, 0, (int[]) null));
        assertArrayEquals(new int[] { 20, 40, 60 }, decoded.getData().getPixel(0, 1, (int[]) null));
    }
}
