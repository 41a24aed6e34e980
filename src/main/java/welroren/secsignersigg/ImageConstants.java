/*
 * Shared constant arrays for the image code. ImageBase implements this interface, so it and its
 * subclasses use these names unqualified. Interface fields are implicitly public, static and
 * final.
 */
package welroren.secsignersigg;

public interface ImageConstants
{
    /**
     * The index arrays count up from 0 with one, three and four entries, and the BITS arrays hold
     * an 8 per entry; RGB_BITS and RGB_BITS_ALT are equal.
     */
    static final int[] SINGLE_ZERO  = {0};
    static final int[] RGB_INDICES  = {0, 1, 2};
    static final int[] RGBA_INDICES = {0, 1, 2, 3};
    static final int[] BITS_8       = {8};
    static final int[] RGB_BITS     = {8, 8, 8};
    static final int[] RGB_BITS_ALT = {8, 8, 8};
    static final int[] RGBA_BITS    = {8, 8, 8, 8};

    /**
     * Two-entry pairs of 0 and 255 in opposite orders; (byte) 255 is stored as -1.
     */
    static final byte[] BIT_PAIR_ZERO_ONE = {(byte) 0, (byte) 255};
    static final byte[] BIT_PAIR_ONE_ZERO = {(byte) 255, (byte) 0};

    /**
     * Byte sequences named per file format. Values above 127 are written as negative literals
     * because Java bytes are signed.
     */
    static final byte[] TIFF_LE_HEADER = {0x49, 0x49, 0x2A, 0x0};
    static final byte[] TIFF_BE_HEADER = {0x4D, 0x4D, 0, 0x2A};
    static final byte[] JPEG_SOI       = {-1, -40};
    static final byte[] JPEG_SOI_APP0  = {-1, -40, -1, -32};
    static final byte[] JPEG_SOI_APP14 = {-1, -40, -1, -18};
    static final byte[] JFIF_TAG       = {0x4A, 0x46, 0x49, 0x46};
    static final byte[] EXIF_TAG       = {0x45, 0x78, 0x69, 0x66};

    static final byte[] JBIG2_MAGIC     = {-105, 74, 66, 50, 13, 10, 26, 10};
    static final byte[] PNG_SIGNATURE   = {-119, 80, 78, 71};
    static final byte[] GIF_HEADER_89   = {0x47, 0x49, 0x46, 0x38, 0x39, 0x61};
    static final byte[] GIF_HEADER_87   = {0x47, 0x49, 0x46, 0x38, 0x37, 0x61};
    static final byte[] BMP_MAGIC       = {0x42, 0x4D};
    static final byte[] PSD_MAGIC       = {0x38, 0x42, 0x50, 0x53};
    static final byte[] ICO_HEADER      = {0, 0, 1, 0};
}
