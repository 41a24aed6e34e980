package welroren.secsignersigg;

import java.awt.image.DataBuffer;
import java.util.Collection;
import java.util.TreeMap;

/**
 * An image file directory (IFD) of a TIFF file: the fields of one image, kept by tag in
 * ascending order, with typed access to the baseline tags.
 * A single SHORT or LONG value is held in the field's offset, longer values in its value list.
 */
public class Ifd {

    /**
     * A TreeMap keeps the fields in ascending tag order, as a TIFF directory stores them.
     */
    private final TreeMap<Integer, TiffField> fields = new TreeMap<Integer, TiffField>();

    /** file offset of this directory */
    private long offset;

    /** file offset of the next directory, 0 for the last one */
    private long nextIfdOffset;

    public Ifd() {
    }

    /**
     * Adds a field; a field with the same tag is replaced.
     */
    public void addField(TiffField field) {
        if (field != null) {
            fields.put(field.getTag(), field);
        }
    }

    public TiffField getField(int tag) {
        return fields.get(tag);
    }

    public Collection<TiffField> getEntries() {
        return fields.values();
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public void setNextIfdOffset(long nextIfdOffset) {
        this.nextIfdOffset = nextIfdOffset;
    }

    /**
     * Ends the reading of the directory: the image size must be known.
     */
    public void complete() throws IfdException {
        // 256 is ImageWidth and 257 is ImageLength.
        if (getField(256) == null || getField(257) == null) {
            throw new IfdException("TIFF directory @" + offset + " has no image width or length");
        }
    }

    // value of a single-valued field, or the default if the field is missing
    private int getInt(int tag, int defaultValue) {
        TiffField field = getField(tag);
        if (field == null) {
            return defaultValue;
        }
        if (field.getCount() == 1 && isIntType(field.getType())) {
            // A single integer value is stored in the offset slot, not in the value list.
            return (int) field.getOffset();
        }
        int[] values = field.getIntArray();
        return values == null || values.length == 0 ? defaultValue : values[0];
    }

    // all values of a field, or an empty array if the field is missing
    private int[] getInts(int tag) {
        TiffField field = getField(tag);
        if (field == null) {
            return new int[0];
        }
        if (field.getCount() == 1 && isIntType(field.getType())) {
            return new int[] { (int) field.getOffset() };
        }
        int[] values = field.getIntArray();
        return values == null ? new int[0] : values;
    }

    // SHORT, LONG, SSHORT and SLONG values fit into the offset slot
    private static boolean isIntType(int type) {
        return type == 3 || type == 4 || type == 8 || type == 9;
    }

    public int getWidth() {
        return getInt(256, 0);
    }

    public int getHeight() {
        return getInt(257, 0);
    }

    public int getCompression() {
        // A missing Compression tag means 1, uncompressed; hasEncodedImage relies on this.
        return getInt(259, 1);
    }

    public int getPhotometric() {
        // A missing PhotometricInterpretation gives 0, which isWhiteIsZero reads as white-is-zero.
        return getInt(262, 0);
    }

    public boolean isWhiteIsZero() {
        return getPhotometric() == 0;
    }

    public int getFillOrder() {
        return getInt(266, 1);
    }

    public int getSamplesPerPixel() {
        return getInt(277, 1);
    }

    /** rows per strip; a missing tag means one strip for the whole image */
    public int getStripLength() {
        int height = getHeight();
        int rows = getInt(278, height);
        // The TIFF default RowsPerStrip of 2^32 - 1 reads as -1 after the int cast. With height
        // 100 it gives 100, as does any value above the height.
        return rows <= 0 || rows > height ? height : rows;
    }

    public int getGroup3Options() {
        return getInt(292, 0);
    }

    public int getPredictor() {
        return getInt(317, 1);
    }

    public int[] getBitsPerComponent() {
        int[] bits = getInts(258);
        int samples = getSamplesPerPixel();
        if (bits.length >= samples) {
            return bits;
        }
        // a single value stands for all samples
        int[] result = new int[samples];
        // Without the tag, each sample has 1 bit. BitsPerSample {8} with 3 samples gives {8, 8,
        // 8}.
        java.util.Arrays.fill(result, bits.length > 0 ? bits[0] : 1);
        return result;
    }

    public int getBitsPerSample() {
        return getBitsPerComponent()[0];
    }

    public int getBitsPerPixel() {
        int sum = 0;
        for (int bits : getBitsPerComponent()) {
            sum += bits;
        }
        return sum;
    }

    /** the buffer type for the samples: SampleFormat 3 with 32 bits is float */
    public int getDataType() {
        int bits = getBitsPerSample();
        if (bits == 16) {
            return DataBuffer.TYPE_USHORT;
        }
        if (bits == 32) {
            // Tag 339 is SampleFormat; 3 means IEEE floating point.
            return getInt(339, 1) == 3 ? DataBuffer.TYPE_FLOAT : DataBuffer.TYPE_INT;
        }
        return DataBuffer.TYPE_BYTE;
    }

    public boolean isTiled() {
        return getField(322) != null;
    }

    public int getTileWidth() {
        // Tag 322 is TileWidth and 323 is TileLength; untiled images use one strip width and
        // strips of RowsPerStrip.
        return isTiled() ? getInt(322, getWidth()) : getWidth();
    }

    public int getTileHeight() {
        return isTiled() ? getInt(323, getHeight()) : getStripLength();
    }

    public int getTileCountX() {
        int tileWidth = getTileWidth();
        // Rounds up: width 1000 with 256-pixel tiles gives 4 tiles.
        return tileWidth <= 0 ? 0 : (getWidth() + tileWidth - 1) / tileWidth;
    }

    public int getTileCountY() {
        int tileHeight = getTileHeight();
        return tileHeight <= 0 ? 0 : (getHeight() + tileHeight - 1) / tileHeight;
    }

    /** strip offsets, or tile offsets for a tiled image */
    public int[] getStripOffsets() {
        // Tags 324 (TileOffsets) and 273 (StripOffsets); below, 325 and 279 are the matching byte
        // counts.
        return getInts(isTiled() ? 324 : 273);
    }

    /** strip byte counts, or tile byte counts for a tiled image */
    public int[] getStripByteCounts() {
        return getInts(isTiled() ? 325 : 279);
    }

    public boolean hasEncodedImage() {
        return getCompression() != 1;
    }

    public boolean hasJpegTables() {
        // Tag 347 is JPEGTables.
        return getField(347) != null;
    }

    public byte[] getJpegTables() {
        TiffField field = getField(347);
        return field == null ? null : field.getByteArrayValue(0);
    }

    /**
     * The palette of the ColorMap field: all red values, then all green, then all blue, each of
     * 16 bits, of which the high byte is kept.
     */
    public PaletteTable getColorPalette() {
        int[] map = getInts(320);
        // ColorMap holds 3 * 2^bits values. For 8 bits that is 768: red at i, green at 256 + i,
        // blue at 512 + i.
        int count = map.length / 3;
        if (count == 0) {
            return null;
        }
        // At most 256 palette entries are kept.
        count = Math.min(count, 256);
        byte[] rgb = new byte[count * 3];
        for (int i = 0; i < count; i++) {
            // The high byte of each 16-bit value: 0xFF00 gives 0xFF.
            rgb[i * 3] = (byte) (map[i] >> 8);
            // The stride is map.length / 3, not count, so capping count does not shift green and
            // blue.
            rgb[i * 3 + 1] = (byte) (map[map.length / 3 + i] >> 8);
            rgb[i * 3 + 2] = (byte) (map[2 * (map.length / 3) + i] >> 8);
        }
        return new PaletteTable(rgb, false, false, 0, count);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("IFD @").append(offset).append(" next @").append(nextIfdOffset);
        for (TiffField field : fields.values()) {
            sb.append('\n').append(field);
        }
        return sb.toString();
    }
}
