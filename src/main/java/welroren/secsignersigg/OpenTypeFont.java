/*
 * Reads an embedded TrueType or CFF-flavoured OpenType font from the inherited fontData bytes and
 * turns a requested character into a java.awt Area outline. parseTables walks the table directory,
 * records where sixteen known tables sit, then builds readers for the tables it uses, each seeking
 * the shared position cursor to its table before reading. Construction order matters: loca needs
 * counts from head and maxp, hmtx needs hhea, and every reader must finish before fontData is
 * swapped for the glyf bytes. getGlyphArea then maps a code or glyph name through cmap, falling
 * back to post names, and hands the result to the CFF charstring path or to GlyphShape.
 */
package welroren.secsignersigg;

import java.awt.Point;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Members used but not declared here, such as fontData, loaded, embedded, symbolic, isLoaded and
 * hasOpenTypeFlags, are inherited; every read helper at the bottom of this class consumes fontData
 * through the single position cursor, so the nested readers must run one after another.
 */
public class OpenTypeFont extends EmbeddedFont {
    /**
     * Byte index into fontData; each read helper advances it by the bytes consumed. Before the
     * glyf swap it indexes the whole font, afterwards only the glyf data, so its meaning depends
     * on whether parseTables has finished.
     */
    protected int position;

    private HeadTable headTable;
    private PostTable postTable;
    private MaxpTable maxpTable;
    private LocaTable locaTable;
    /**
     * Also handed to GlyphShape, which needs it to find component glyphs of composite outlines.
     */
    private GlyphMapping glyphMapping;
    private HheaTable hheaTable;
    private HmtxTable hmtxTable;
    private CmapTable cmapTable;
    private CffTable cffTable;
    /**
     * Slot i holds the directory offset of the table that parseTables maps to index i (0 head, 1
     * maxp, 2 cmap, 3 loca, 4 glyf, 5 hhea, 6 hmtx, 8 post, 15 CFF, and so on). A table missing
     * from the directory keeps offset 0, which every reader treats as absent.
     */
    private int[] tableOffsets;
    private int[] tableLengths;

    public OpenTypeFont(FontType fontType, String name, byte[] fontStream) {
        super(fontType, name, fontStream);
    }

    /**
     * Table parsing is the whole initialisation; exceptions thrown while parsing, such as the
     * UnsupportedOperationException raised for unsupported CFF data, propagate out of here.
     */
    @Override
    protected void initFont(PdfFont pdfFont) {
        parseTables(pdfFont);
    }

    protected void parseTables(PdfFont pdfFont) {
        // Fresh arrays on each parse, so slots from an earlier font do not survive; 16 entries
        // match the 16 tags recognised below.
        tableOffsets = new int[16];
        tableLengths = new int[16];

        // Reading starts at the current position, which must be the start of the sfnt header: a
        // 4-byte version, the table count, then three binary-search fields that are not needed
        // because the directory is scanned linearly.
        skipInt();                       // Version
        int numTables = readUnsignedShort();
        skipShort();                     // searchRange
        skipShort();                     // entrySelector
        skipShort();                     // rangeShift

        // Each directory record is 16 bytes (tag, checksum, offset, length) and all of them are
        // consumed even for unknown tags, keeping the cursor aligned on the next record. If a tag
        // appears twice, the later record overwrites the slot.
        for (int i = 0; i < numTables; i++) {
            String tag = readTag(4);
            int tableIndex = -1;

            skipInt();                   // checksum (ignored)
            int offset = readInt();
            int length = readInt();

            switch (tag) {
                case "head" -> tableIndex = 0;
                case "maxp" -> tableIndex = 1;
                case "cmap" -> tableIndex = 2;
                case "loca" -> tableIndex = 3;
                case "glyf" -> tableIndex = 4;
                case "hhea" -> tableIndex = 5;
                case "hmtx" -> tableIndex = 6;
                case "name" -> tableIndex = 7;
                case "post" -> tableIndex = 8;
                case "cvt" -> tableIndex = 9;
                case "fpgm" -> tableIndex = 10;
                case "hdmx" -> tableIndex = 11;
                case "kern" -> tableIndex = 12;
                case "OS/2" -> tableIndex = 13;
                case "prep" -> tableIndex = 14;
                case "CFF " -> tableIndex = 15;
            }
            if (tableIndex != -1) {
                tableOffsets[tableIndex] = offset;
                tableLengths[tableIndex] = length;
            }
        }
        // Order matters: loca needs numGlyphs from maxp and indexToLocFormat from head,
        // GlyphMapping needs the loca offsets, and hmtx needs numberOfHMetrics from hhea. Each
        // constructor seeks its own table, so the cursor left by one reader does not affect the
        // next.
        headTable = new HeadTable();
        postTable = new PostTable();
        maxpTable = new MaxpTable();
        locaTable = new LocaTable(maxpTable.getNumGlyphs(), headTable.getIndexToLocFormat());
        glyphMapping = new GlyphMapping(maxpTable.getNumGlyphs(), locaTable.getOffsets());
        cffTable = new CffTable();
        hheaTable = new HheaTable();
        hmtxTable = new HmtxTable(maxpTable.getNumGlyphs(), hheaTable.getNumberOfHMetrics());
        // The cmap reader is built and a subtable chosen only for fonts not yet loaded; otherwise
        // cmapTable keeps its previous value, and getGlyphArea checks it for null before use.
        if (!loaded) {
            cmapTable = new CmapTable();
            cmapTable.selectSubtable(pdfFont.getEncodingType(), false, loaded);
        }
        // Must come after all readers: from here on fontData holds only the glyf table copy, so
        // positions taken from loca, which are relative to glyf, address glyph records directly,
        // while the directory offsets in tableOffsets no longer fit fontData.
        if (glyphMapping.getData() != null) {
            fontData = glyphMapping.getData();
        }
    }

    /**
     * Reads three values of head at fixed offsets: unitsPerEm at byte 18, the four bounding-box
     * values at byte 36 and indexToLocFormat at byte 50. When head is absent the ints stay 0 and
     * bounds stays null.
     */
    private class HeadTable {
        private int unitsPerEm;
        private int indexToLocFormat;
        private int[] bounds;

        public HeadTable () {
            if (seekTable(0) != 0) {
                // Skips the version; the three ints after it are fontRevision, checksumAdjustment
                // and magicNumber, and the following skipShort passes the flags field, leaving the
                // cursor on unitsPerEm.
                skipInt();
                // 3 longs not needed
                for (int c = 0; c < 3; c++) skipInt();
                skipShort();
                unitsPerEm = readUnsignedShort();
                // Timestamps not needed
                for (int c = 0; c < 2; c++) skipTimestamp();
                // Bounds are read unsigned, so a negative xMin or yMin appears as 65536 plus its
                // value, for example -5 as 65531.
                bounds = new int[]{ readUnsignedShort(), readUnsignedShort(), readUnsignedShort(), readUnsignedShort()};
                for (int c = 0; c < 3; c++) skipShort();
                // Reached after skipping macStyle, lowestRecPPEM and fontDirectionHint; 0 selects
                // 16-bit loca entries and 1 selects 32-bit entries in LocaTable.
                indexToLocFormat = readUnsignedShort();
            }
        }

        public int getIndexToLocFormat() {
            return indexToLocFormat;
        }

        public int getUnitsPerEm() {
            return unitsPerEm;
        }
    }

    /**
     * Only numGlyphs is read, right after the 4-byte version; it stays 0 when maxp is absent,
     * which leaves loca with a single entry and hmtx with no extra bearings.
     */
    private class MaxpTable {
        private int numGlyphs;

        public MaxpTable () {
            if (seekTable(1) != 0) {
                skipInt();
                numGlyphs = readUnsignedShort();
            }
        }

        public int getNumGlyphs() {
            return numGlyphs;
        }
    }

    /**
     * Builds numGlyphs + 1 glyph offsets relative to the start of glyf; glyph g spans offsets[g]
     * up to offsets[g + 1]. The final slot is set to the glyf table length rather than read. When
     * loca is absent the array stays null.
     */
    private class LocaTable {
        private int[] offsets;

        public LocaTable (int numGlyphs, int indexToLocFormat) {
            int locaOffset = seekTable(3);
            int locaLength = getTableLength(3);
            int length = 0;
            if (locaOffset != 0) {
                length = numGlyphs + 1;
                offsets = new int[length];
                offsets[0] = 0;
                // Format 1 stores 32-bit offsets, so the table should hold (numGlyphs + 1) * 4
                // bytes; a mismatch is only logged and parsing continues. Example: 100 glyphs
                // expect 404 bytes, and 404 / 4 equals the array length 101.
                if (indexToLocFormat == 1) {
                    if (length != locaLength / 4)
                        Logger.logInfo("incorrect length of glyph in LocA table");
                    for (int c = 0; c < numGlyphs; c++) {
                        offsets[c] = readInt();
                    }
                }
                else {
                    if (length != locaLength / 2)
                        Logger.logInfo("incorrect length of glyph in LocA table");
                    for (int c = 0; c < numGlyphs; c++) {
                        // The short format stores half the real offset, so the value is doubled: a
                        // stored 0x0123 (291) becomes byte offset 582.
                        offsets[c] = readUnsignedShort() << 1;
                    }
                }
                // Closing sentinel: the last glyph ends at the end of glyf, so its extent is
                // derived like every other slot.
                offsets[numGlyphs] = getTableLength(4);
            }
        }

        public int[] getOffsets() {
            return offsets;
        }

        }

    /**
     * Maps post-table glyph names to glyph indices, used by getGlyphArea when cmap gives no usable
     * glyph. The version is read as Fixed and multiplied by 10 before truncation, so 0x00020000
     * gives 20 and 0x00030000 gives 30.
     */
    private class PostTable {
        private HashMap<String, Integer> glyphNames;
        private int numGlyphNames;

        public PostTable () {
            glyphNames = new HashMap<>();
            if (seekTable(8) != 0) {
                int formatType = (int)(10 * readFixed());
                // ItalicAngle, then four shorts (underlinePosition, underlineThickness and the two
                // halves of isFixedPitch) and four ints of memory hints, ending at byte 32 where
                // the format-specific data starts.
                readFixed();
                skipShort();
                skipShort();
                skipShort();
                skipShort();
                skipInt();
                skipInt();
                skipInt();
                skipInt();

                // Every version other than 2.0 and 3.0 starts from the 258 standard Macintosh
                // names mapped to indices 0..257; version 3.0 leaves the map empty, so
                // getGlyphIndex then always returns -1.
                if (formatType != 30 && formatType != 20) {
                    for (int i = 0; i < 258; i++) {
                        glyphNames.put(CharWidths.macGlyphNames[i], i);
                    }
                }
                // Version 2.0: one name index per glyph, then Pascal strings for the custom names.
                // Indices 0..257 select standard names, 258..32767 select custom string index -
                // 258, and higher values are ignored. The first pass counts the custom references
                // to decide how many strings to read; an index of 260 uses the third string.
                if (formatType == 20) {
                    numGlyphNames = readUnsignedShort();
                    int[] glyphNameIndex = new int[numGlyphNames];
                    int numberNewGlyphs = 0;
                    for (int i = 0; i < numGlyphNames; i++) {
                        glyphNameIndex[i] = readUnsignedShort();
                        if (glyphNameIndex[i] > 257 && glyphNameIndex[i] < 32768) {
                            numberNewGlyphs++;
                        }
                    }
                    String[] nameArray = new String[numberNewGlyphs];
                    for (int i = 0; i < numberNewGlyphs; i++) {
                        nameArray[i] = readPascalString();
                    }
                    for (int i = 0; i < numGlyphNames; i++) {
                        if (glyphNameIndex[i] > 257 && glyphNameIndex[i] < 32768) {
                            // A name shared by several glyphs keeps the last glyph index, since
                            // put overwrites.
                            glyphNames.put(nameArray[glyphNameIndex[i] - 258], i);
                        } else if (glyphNameIndex[i] < 258) {
                            glyphNames.put(CharWidths.macGlyphNames[glyphNameIndex[i]], i);
                        }
                    }
                }
                else if (formatType == 25) {
                    // Reads one unsigned byte per glyph, keys the standard name at position i plus
                    // that byte, and stores the byte itself as the value.
                    numGlyphNames = readUnsignedShort();
                    int[] offset = new int[numGlyphNames];
                    for (int i = 0; i < numGlyphNames; i++) {
                        offset[i] = readUnsignedByte();
                        glyphNames.put(CharWidths.macGlyphNames[i + offset[i]], offset[i]);
                    }
                }
            }
        }

        /**
         * Exact name match gives the stored glyph index; a name with no entry gives -1.
         */
        public int getGlyphIndex(String unicodeString) {
            Integer index = glyphNames.get(unicodeString);
            return (index != null ? index : -1);
        }
    }

    /**
     * Turns glyph ids into byte offsets within the glyf data and owns the copy of that data.
     * Glyphs whose loca start equals the next start have no outline and map to -1; ids with no
     * entry, such as ids at or beyond numGlyphs, pass through unchanged.
     */
    private class GlyphMapping {
        private byte[] data;
        private HashMap<Integer, Integer> overrides;

        public GlyphMapping (int numGlyphs, int[] offsets) {
            overrides = new HashMap<>();
            if (seekTable(3) != 0) {
                for (int i = 0; i < numGlyphs; i++) {
                    int offset = offsets[i];
                    int offset1 = offsets[i + 1];
                    // Example: loca offsets [0, 0, 120] make glyph 0 an empty glyph (-1) and glyph
                    // 1 start at byte 0.
                    if (offset == offset1) {
                        overrides.put(i, -1);
                    }
                    else {
                        overrides.put(i, offsets[i]);
                    }
                }
                // Copies glyf out of the still-unswapped fontData; this must happen before
                // parseTables replaces fontData, or the directory offset of table 4 would index
                // the wrong buffer. If glyf is missing, offset and length are both 0 and the copy
                // is empty.
                data = getGlyphData(4);
            }
        }

        /**
         * Result is an offset for known ids, -1 for empty outlines, or the id itself for unknown
         * ids.
         */
        public int mapGlyph(int glyphId) {
            Integer mapping = overrides.get(glyphId);
            return(mapping != null ? mapping : glyphId);
            }

        public byte[] getData() {
            return data;
        }
    }

    /**
     * numberOfHMetrics is the last field of hhea, at byte 34: the 4-byte version, fifteen 2-byte
     * fields (ascender through metricDataFormat), then this count. It stays 0 when hhea is absent.
     */
    private class HheaTable {
        private int numberOfHMetrics;

        public HheaTable () {
            if (seekTable(5) != 0) {
                skipInt();
                skipShort();
                skipShort();
                skipShort();
                skipShort();
                skipShort();
                skipShort();
                skipShort();
                skipShort();
                skipShort();
                skipShort();
                for (int c = 0; c < 4; c++) {
                    skipShort();
                }
                skipShort();
                numberOfHMetrics = readUnsignedShort();
            }
        }

        public int getNumberOfHMetrics() {
            return numberOfHMetrics;
        }
    }

    /**
     * Reads the metrics in two parts: numberOfHMetrics pairs of advance width and left side
     * bearing, then one bearing for each remaining glyph. Example: 100 glyphs with 60 metrics read
     * 240 bytes of pairs and up to 40 extra bearings, stopping early once the bytes consumed reach
     * the table length.
     */
    private class HmtxTable {
        private int[] advanceWidths;
        private short[] leftSideBearings;
        private short[] extraLeftSideBearings;

        public HmtxTable (int numGlyphs, int numberOfHMetrics) {
            if (numberOfHMetrics < 0) {
                numberOfHMetrics = -numberOfHMetrics;
            }
            int hmtxOffset = seekTable(6);
            // Arrays are allocated before the presence check, so they exist with zero values even
            // when hmtx is absent; extraLeftSideBearings stays null in that case.
            advanceWidths = new int[numberOfHMetrics];
            leftSideBearings = new short[numberOfHMetrics];
            if (hmtxOffset != 0) {
                int numAdvanceLsbRead = 0;
                int numberOfGlyphsDeclared = -1;

                for (int i = 0; i < numberOfHMetrics; i++) {
                    advanceWidths[i] = readUnsignedShort();
                    // Bearings are signed in the font; casting the unsigned read to short restores
                    // the sign, so 65526 becomes -10.
                    leftSideBearings[i] = (short)readUnsignedShort();
                    numAdvanceLsbRead += 4;
                }

                // If hhea claims more metrics than there are glyphs the difference is negative,
                // and the count falls back to numGlyphs.
                numberOfGlyphsDeclared = numGlyphs - numberOfHMetrics;
                if (numberOfGlyphsDeclared < 0) {
                    numberOfGlyphsDeclared = numGlyphs;
                }
                extraLeftSideBearings = new short[numberOfGlyphsDeclared];
                // Table length from the directory; numAdvanceLsbRead tracks bytes consumed so the
                // extra reads stop at the declared hmtx size.
                int tableLength = getGlyphLength(6);
                if (numAdvanceLsbRead < tableLength) {
                    for (int i = 0; i < numberOfGlyphsDeclared; i++) {
                        if (numAdvanceLsbRead < tableLength) {
                            extraLeftSideBearings[i] = (short)readUnsignedShort();
                            numAdvanceLsbRead += 2;
                        }
                    }
                }
            }
        }
    }

    /**
     * Parses every encoding record and keeps the data of formats 0, 4 and 6; other formats are
     * marked -1. Format 0 data is kept per subtable, while the format 4 and format 6 arrays hold
     * only the last subtable of that format read. Statistics gathered from format 0 maps steer
     * selectSubtable, and lookup then answers queries against the chosen subtable.
     */
    private class CmapTable {
        private int[][] format0Maps;
        /**
         * Glyph id to code for format 0 subtables, one array shared by all of them, so when
         * several codes map to the same glyph the last one written wins.
         */
        private int[] format0Reverse;
        private int mode;
        private int segmentCount;
        private int[] startCodes;
        private int[] endCodes;
        private int[] glyphIndexBase;
        private int[] idDeltas;
        private int[] idRangeOffsets;
        private int[] glyphIdArray;
        private int[] format6Glyphs;
        private int[] subtableTypes;
        private int[] platformIds;
        private int[] encodingIds;
        private int selectedIndex;
        private int encodingVariant;
        private boolean symbolic;
        /**
         * flag0Count and flag2Count count nonzero format 0 mappings whose code
         * CharWidths.isEncoded reports for variant 0 and variant 2 respectively; mismatchFound
         * records any code reported for only one of the two.
         */
        private int flag2Count;
        private int flag0Count;
        private boolean mismatchFound = false;

        public CmapTable () {
            if (seekTable(2) != 0) {
                skipShort();
                int numberOfSubtables = readUnsignedShort();
                platformIds = new int[numberOfSubtables];
                subtableTypes = new int[numberOfSubtables];
                format0Maps = new int[numberOfSubtables][256];
                format0Reverse = new int[256];
                encodingIds = new int[numberOfSubtables];
                int[] subtableOffsets = new int[numberOfSubtables];
                // Each encoding record holds a platform id, an encoding id and a 32-bit offset
                // measured from the start of cmap.
                for (int i = 0; i < numberOfSubtables; i++) {
                    platformIds[i] = readUnsignedShort();
                    encodingIds[i] = readUnsignedShort();
                    subtableOffsets[i] = readInt();
                }
                for (int s = 0; s < numberOfSubtables; s++) {
                    // Re-seeks cmap for every subtable because the offsets are relative to its
                    // start and the previous subtable's reads moved the cursor.
                    seekTable(2);
                    position += subtableOffsets[s];
                    subtableTypes[s] = readUnsignedShort();
                    int subtableLength;

                    // Formats below 8 have a 16-bit length and a 16-bit language field; formats 8
                    // and up start with a reserved short, then a 32-bit length and a 32-bit
                    // language. Either way the cursor ends at the format's own data.
                    if (subtableTypes[s] < 8) {
                        subtableLength = readUnsignedShort();
                        skipShort();
                    }
                    else {
                        skipShort();
                        subtableLength = readInt();
                        skipInt();
                    }
                    switch (subtableTypes[s]) {
                        case 0 -> {
                            // Format 0: 256 one-byte glyph ids, where code i maps to glyph g.
                            // Codes mapped to glyph 0 are left out of the statistics.
                            for (int i = 0; i < 256; i++) {
                                int g = readUnsignedByte();
                                format0Maps[s][i] = g;
                                format0Reverse[g] = i;
                                if (g > 0) {
                                    boolean inFlag0 = CharWidths.isEncoded(i, 0);
                                    boolean inFlag2 = CharWidths.isEncoded(i, 2);
                                    // Check for mismatch between the two flags
                                    if (inFlag0 != inFlag2)
                                        mismatchFound = true;
                                    if (inFlag0)
                                        flag0Count++;
                                    if (inFlag2)
                                        flag2Count++;
                                }
                            }
                        }
                        case 4 -> {
                            // segCountX2 is stored, so halving gives the segment count; a stored 8
                            // means 4 segments.
                            segmentCount = readUnsignedShort() / 2;
                            // searchRange not used
                            skipShort();
                            // entrySelector not used
                            skipShort();
                            // rangeShift not used
                            skipShort();
                            endCodes = new int[segmentCount];
                            for (int i = 0; i < segmentCount; i++) {
                                endCodes[i] = readUnsignedShort();
                            }
                            // ReservedPad sits between endCode and startCode; a nonzero value only
                            // warns, and the following reads still step over its two bytes.
                            if (readUnsignedShort() != 0) {
                                Logger.logWarning("Reserved padding after endCode in CMAP format 4 is not 0.");
                            }
                            startCodes = new int[segmentCount];
                            for (int i = 0; i < segmentCount; i++) {
                                startCodes[i] = readUnsignedShort();
                            }
                            idDeltas = new int[segmentCount];
                            for (int i = 0; i < segmentCount; i++) {
                                // Deltas are kept unsigned; lookup adds them modulo 65536, which
                                // equals a signed add: delta 65533 (-3) with code 65 gives (65533
                                // + 65) % 65536 = 62.
                                idDeltas[i] = readUnsignedShort();
                            }
                            idRangeOffsets = new int[segmentCount];
                            for (int i = 0; i < segmentCount; i++) {
                                idRangeOffsets[i] = readUnsignedShort();
                            }
                            // Calculate the base index for each segment
                            glyphIndexBase = new int[segmentCount];
                            // glyphIndexBase accumulates code counts across zero-delta segments
                            // only, and a one-code segment with zero range offset adds nothing.
                            // Example: zero-delta segments 0x20..0x7E then 0xA0..0xFF get bases 0
                            // and 95.
                            int glyphIndex = 0;
                            for (int i = 0; i < segmentCount; i++) {
                                if (idDeltas[i] == 0) {
                                    glyphIndexBase[i] = glyphIndex;
                                        int glyphCount = 1 + endCodes[i] - startCodes[i];
                                    if (startCodes[i] == endCodes[i] && idRangeOffsets[i] == 0) {
                                        glyphCount = 0; // mapping logic will use idDeltas
                                    }
                                    glyphIndex += glyphCount;
                                    }
                                }
                            // Bytes after the four segment arrays belong to glyphIdArray: length
                            // minus the 16 fixed bytes (seven header shorts plus reservedPad)
                            // minus 8 per segment. Example: length 64 with 4 segments leaves 16
                            // bytes, or 8 glyph ids.
                            int remainingBytes = subtableLength - 16 - (segmentCount << 3);
                            glyphIdArray = new int[remainingBytes / 2];
                            for (int i = 0; i < remainingBytes / 2; i++) {
                                glyphIdArray[i] = readUnsignedShort();
                            }
                        }
                        case 6 -> {
                            int firstCode = readUnsignedShort();
                            int entryCount = readUnsignedShort();
                            // Sized firstCode + entryCount so a code indexes the array directly;
                            // codes below firstCode read glyph 0. Example: firstCode 32 with 3
                            // entries fills slots 32..34 of a 35-slot array.
                            format6Glyphs = new int[firstCode + entryCount];
                            for (int j = 0; j < entryCount; j++) {
                                format6Glyphs[j + firstCode] = readUnsignedShort();
                            }
                        }
                        default -> {
                            // Unsupported formats become -1, which the format 0, 6 and 4 searches
                            // skip and which sends lookup to its default branch, returning the
                            // code unchanged.
                            subtableTypes[s] = -1;
                        }
                    }
                }
            }
        }

        /**
         * Makes two separate choices: encodingVariant, from the format 0 statistics, and the
         * subtable with its lookup mode. Subtables are tried in priority order: the first (3,1)
         * record gives mode 1; otherwise, when neither loaded nor symbolic, the first platform 1
         * format 0 subtable gives mode 2 or 3; otherwise the first format 6 gives mode 2 or 6. A
         * format 4 subtable replaces the choice when nothing was found or when format 6 was taken.
         */
        public void selectSubtable(int encodingType, boolean isOtherReader, boolean isLoaded) {
            int numberOfSubtables = platformIds.length;
            selectedIndex = -1;
            symbolic = isOtherReader;
            // When symbolic, or with 207 or more variant 0 hits, encodingVariant keeps whatever
            // value it already holds.
            if (symbolic || flag0Count >= 207) {
                // keep the current encoding variant
            }
            else if (format0Reverse != null && flag0Count > 90 && !mismatchFound) {
                // More than 90 variant 0 hits and no disagreement between the two variants select
                // variant 0.
                encodingVariant = 0;
            }
            else if (format0Reverse != null && flag0Count > 205 && 
                format0Reverse[0x8A] != 0 && format0Reverse[0xE4] == 0) {
                // Only reachable with flag0Count exactly 206 and a mismatch: 207 and up took the
                // first branch, and 206 without a mismatch took the second. It further needs a
                // nonzero entry at one reverse-map position and a zero at another.
                encodingVariant = 0;
            } else {
                if (flag2Count > flag0Count && numberOfSubtables > 0) {
                    encodingVariant = 2;
                }
                // Unlike the test above, a tie with flag2Count also selects variant 2 here, but
                // only for embedded fonts with encodingType 2 and more than 80 variant 0 hits.
                if (flag0Count > 80 && embedded && encodingType == 2 && flag2Count >= flag0Count) {
                    encodingVariant = 2;
                }

            }
            // Search for a (3,1) subtable first
            for (int s = 0; s < numberOfSubtables; s++) {
                // The first (3,1) record wins whatever its format; mode 1 makes lookup translate
                // the glyph name to a Unicode value.
                if (platformIds[s] == 3 && encodingIds[s] == 1) {
                    selectedIndex = s;
                    mode = 1;
                    break;
                }
            }
            // Fall back to a subtable of platform 1 with format 0
            if (selectedIndex == -1 && !isLoaded && !symbolic) {
                // Runs only for fonts that are neither loaded nor symbolic; embedded fonts with
                // encodingType 2 get mode 2, which maps glyph names to codes, and all others mode
                // 3, which uses the code as given.
                for (int s = 0; s < numberOfSubtables; s++) {
                    if (platformIds[s] == 1 && subtableTypes[s] == 0) {
                        selectedIndex = s;
                        if (embedded && encodingType == 2) {
                            mode = 2;
                        } else {
                            mode = 3;
                        }
                        break;
                    }
                }
            }
            boolean triedFor6 = false;
            if (selectedIndex == -1) {
                for (int s = 0; s < numberOfSubtables; s++) {
                    if (subtableTypes[s] == 6) {
                        triedFor6 = true;
                        selectedIndex = s;
                        // Here mode 2 requires a font that is not embedded, the reverse of the
                        // format 0 case above.
                        if (!embedded && encodingType == 2) {
                            mode = 2;
                        } else {
                            mode = 6;
                        }
                        break;
                    }
                }
            }

            // Fall back to a format 4 subtable
            if (selectedIndex == -1 || triedFor6) {
                // Because triedFor6 also opens this search, a font with both a format 6 and a
                // format 4 subtable ends up on format 4. The mode equals the format, and lookup
                // does not translate names for mode 4.
                for (int s = 0; s < numberOfSubtables; s++) {
                    if (subtableTypes[s] == 4) {
                        selectedIndex = s;
                        mode = subtableTypes[s];
                        break;
                    }
                }
            }
            // Tie-break when variant 2 stands with equal counts: the selected subtable's format 0
            // map is probed at fixed codes, and a zero at one paired with a nonzero at another
            // restores variant 0. Subtables of other formats have all-zero maps, so both probes
            // fail and variant 2 stays.
            if (encodingVariant == 2 && flag0Count == flag2Count) {
                if (format0Maps[selectedIndex][0x92] == 0 && 
                    format0Maps[selectedIndex][0xD5] != 0 || 
                    format0Maps[selectedIndex][0xE4] == 0 && 
                    format0Maps[selectedIndex][0x8A] != 0) {

                    encodingVariant = 0;
                }
            }
        }

        /**
         * Returns the glyph id for a code or glyph name from the selected subtable, or -1 when a
         * format 4 table has no segment covering the code. Modes 1 and 2 may first replace
         * codePoint with a value derived from glyfName; the symbol offset is then applied, and the
         * subtable format picks the table consulted.
         */
        public int lookup(String glyfName, int codePoint, boolean symbolOffset, boolean isEmbedded) {
            int altCode = -1;

            if (mode == 1 && glyfName != null && !glyfName.equals("notdef")) {
                // Unicode cmap
                Integer uniMap = CharWidths.getUnicode(glyfName);
                // An unknown name gives -1; without the symbol offset this matches no format 4
                // segment, so lookup returns -1.
                codePoint = (uniMap != null ? uniMap : -1);

            } else if (mode == 2) {
                if (encodingVariant == 0) {
                    String macEncoding = null;
                    if (glyfName != null) {
                        // Variant 0 first tries the MacRoman code table, whose values are decimal
                        // strings parsed below; names missing from it fall back to
                        // CharWidths.getCode only for non-embedded fonts, otherwise codePoint
                        // stays as passed in.
                        macEncoding = CharWidths.macRomanCodes.get(glyfName);
                    }
                    if (macEncoding == null) {
                        if (glyfName != null && !isEmbedded) {
                            codePoint = CharWidths.getCode(glyfName, encodingVariant);
                        }
                    } else {
                        try {
                            // A value that does not parse is logged and codePoint keeps the
                            // caller's value.
                            codePoint = Integer.parseInt(macEncoding);
                        } catch (Exception e) {
                            Logger.logException(e);
                        }
                    }
                    // code of the glyph name in encoding variant 2
                    if (glyfName != null) altCode = CharWidths.getCode(glyfName, 2);
                } else if (glyfName != null) {
                    codePoint = CharWidths.getCode(glyfName, encodingVariant);
                }
            }
            int gOffset = -1;
            int cmapFormat = subtableTypes[selectedIndex];
            // Only format 4 qualifies, since format 0, format 6 and -1 all fail these tests; the
            // code moves into the 0xF000 private-use block, so 0x41 becomes 0xF041.
            if (symbolOffset && cmapFormat > 0 && cmapFormat != 6) {
                codePoint += 0xf000;
            }

            switch(cmapFormat) {
                case 6 -> {
                    // Codes past the end of the format 6 array give glyph 0.
                    if (codePoint >= format6Glyphs.length) gOffset = 0;
                    else {
                        gOffset = format6Glyphs[codePoint];
                    }
                }
                case 0 -> {
                    // Direct index into the selected 256-entry map; a zero result gets a second
                    // try with altCode, the code of the name in variant 2, when mode 2 computed
                    // one.
                    gOffset = format0Maps[selectedIndex][codePoint];
                    if (gOffset == 0 && altCode != -1) {
                        gOffset = format0Maps[selectedIndex][altCode];
                    }
                }
                case 4 -> {
                    for (int i = 0; i < segmentCount; i++) {
                        // Linear scan; the first segment whose start..end range holds the code
                        // decides, and if none does gOffset stays -1.
                        if (endCodes[i] >= codePoint && startCodes[i] <= codePoint) {
                            if (idRangeOffsets[i] == 0) {
                                // Zero range offset: the glyph is code + delta modulo 65536.
                                gOffset = (idDeltas[i] + codePoint) % 65536;
                            } else {
                                // Calculate mapping using the range offset into glyphIdArray
                                int glyphIndexAddress = idRangeOffsets[i] / 2 + (codePoint - startCodes[i]) - (segmentCount - i);
                                // idRangeOffset is a byte distance from segment i's own slot in
                                // the idRangeOffset array; halving it counts entries, and
                                // subtracting (segmentCount - i) converts from that slot to an
                                // index into glyphIdArray, which follows the array. Example: 4
                                // segments, i = 1, idRangeOffset 8, code startCode + 2 gives 4 + 2
                                // - 3 = 3.
                                gOffset = glyphIdArray[glyphIndexAddress];
                                // Glyph 0 stays 0 as the missing glyph; other values get the delta
                                // added modulo 65536.
                                if (gOffset != 0) gOffset = (gOffset + idDeltas[i]) % 65536;
                            }
                            break;
                        }
                    }
                }
                default -> {
                    // Subtables marked -1 return the code itself as the glyph id.
                    gOffset = codePoint;
                }
            }
            return gOffset;
        }
    }

    /**
     * Parses a CFF table into what the charstring interpreter needs: glyph names mapped to
     * charstring bytes, local and global subroutine maps, and the font matrix. The header, Name
     * INDEX, Top DICT INDEX, String INDEX and Global Subr INDEX are read back to back, each
     * starting where the previous ended; the Private DICT, local Subrs, CharStrings and charset
     * are reached through offsets found in the Top DICT.
     */
    private class CffTable {
        private final Integer charsetKey = 0x000F;
        private final Integer defaultCharsetOffset = 0x0;
        private final Integer encodingKey = 0x0010;
        private final Integer defaultEncodingOffset = 0x0;
        private final Integer privateKey = 0x0012;
        /**
         * Escaped two-byte operators are keyed as (12 << 8) | second byte, so 12 6 is 0xC06 and 12
         * 7 is 0xC07.
         */
        private final Integer cidFontTypeKey = 0xC06;
        private final Integer expectedCidFontType = 2;
        private final Integer fontMatrixKey = 0xC07;
        private final Double[] defaultFontMatrix = { 0.001, 0.0, 0.0, 0.001, 0.0, 0.0 };
        private final Integer charStringsKey  = 0x0011;
        private final Integer subrsKey = 0x0013;

        private final CffDict topDict;
        private final CffDict privateDict;
        private final CffIndex stringIndex;
        private final CffIndex globalSubrIndex;
        private final CffIndex localSubrs;
        private final CffIndex charStrings;
        private final Map<Integer, String> stringsById;
        private final Map<Integer, byte[]> globalSubrs;
        private final Map<Integer, byte[]> localSubrMap;
        private final double[] fontMatrix;
        private final int[] encoding;
        private final String[] charsetNames;
        private final byte[][] charStringBytes;
        private final Map<String, byte[]> charStringsByName;

        /**
         * Offset of CFF in the font, 0 when absent; every CFF-relative offset is added to it
         * before seeking.
         */
        private final int cffTableOffset;

        public CffTable () {
            cffTableOffset = seekTable(15);

            // Without a CFF table every field is set to null in the else branch; getGlyphArea
            // checks cffTableOffset before using this reader.
            if (cffTableOffset != 0) {
                // Header
                skipHeader();
                // Name INDEX: we do not use it
                readNameIndex();
                // Top DICT
                topDict = readTopDict();
                // String INDEX
                stringIndex = readStringIndex();
                // Global Subr INDEX
                globalSubrIndex = readGlobalSubrIndex();
                globalSubrs = buildGlobalSubrMap();
                stringsById = new HashMap<>();
                buildStringMap();
                // Only the default value of this entry is supported
                if (!Objects.equals(
                    (Integer)topDict.entries.getOrDefault(cidFontTypeKey, expectedCidFontType),
                    expectedCidFontType)) {
                        // Any value other than the default 2 aborts construction, and with it
                        // parseTables.
                        throw new UnsupportedOperationException();
                }
                // CharStrings INDEX
                Integer charStringOffset = (Integer)topDict.entries.getOrDefault(charStringsKey, null);

                // Encoding Offset (defaulted)
                Integer encodingOffset = (Integer)topDict.entries.getOrDefault(
                    encodingKey,
                    defaultEncodingOffset);

                // Charset Offset (defaulted)
                Integer charsetOffset = (Integer)topDict.entries.getOrDefault(
                    charsetKey,
                    defaultCharsetOffset);

                // Font Matrix (defaulted)
                Object[] tempFontMatrix = (Object[])topDict.entries.getOrDefault(
                    fontMatrixKey,
                    defaultFontMatrix);
                // Operands arrive as Integer or Double, or as an Object[] when several precede one
                // operator, so each is normalised through Number. The default matrix scales 1000
                // units to 1.
                fontMatrix = new double[tempFontMatrix.length];
                for (int i = 0; i < tempFontMatrix.length; i++) {
                    fontMatrix[i] = ((Number)tempFontMatrix[i]).doubleValue();
                }
                // Private DICT
                Object[] privateDictInfo = (Object[])topDict.entries.getOrDefault(privateKey, null);
                // The Private operator carries two operands, size first and offset second.
                int privateDictLength = (Integer)privateDictInfo[0];
                int privateDictOffset = (Integer)privateDictInfo[1];

                privateDict = readPrivateDict(privateDictOffset, privateDictLength);
                Integer subrsOffset = (Integer)privateDict.entries.getOrDefault(subrsKey, null);
                // The Subrs offset is relative to the Private DICT itself, hence the added
                // privateDictOffset.
                localSubrs = subrsOffset != null ? readIndexAt(privateDictOffset + subrsOffset) : null;
                localSubrMap = buildLocalSubrMap();
                // CharStrings is read before the charset because the charset needs the glyph count
                // from this INDEX.
                charStrings = readCharStrings(charStringOffset);
                int glyphCount = charStrings.count;

                // -------- Parse encoding, charset, and CharStrings --------

                encoding = readEncoding(encodingOffset);
                charsetNames = readCharset(charsetOffset, glyphCount);
                charStringBytes = getCharStringBytes();
                // Needs both charsetNames and charStringBytes, so it runs last.
                charStringsByName = buildCharStringsByName();
            } else {
                topDict = null;
                privateDict = null;
                stringIndex = null;
                globalSubrIndex = null;
                charStrings = null;
                fontMatrix = null;
                localSubrMap = null;
                globalSubrs = null;
                stringsById = null;
                localSubrs = null;
                encoding = null;
                charsetNames = null;
                charStringBytes = null;
                charStringsByName = null;
            }
        }

        /**
         * Loaded fonts look the glyph name up in the charset by gid; others use the name given.
         * The charstring for that name is interpreted with both subroutine maps and the font
         * matrix, and a ParseException is logged and turned into null.
         */
        public Area getOutline(int gid, String name) {
            try {
                String glyphName = name;
                if (loaded) glyphName = charsetNames[gid];
                CffCharStringParser interpreter = new CffCharStringParser(
                    charStringsByName.get(glyphName),
                    charStringsByName,
                    localSubrMap,
                    globalSubrs);

                return interpreter.toArea(loaded, fontMatrix);
            } catch (ParseException e) {
                Logger.logError("Could not parse glyph using CFF with GID " + gid);
            }
            return null;
        }

        /**
         * Reads one CFF INDEX at the current position: a 2-byte count, an offset size of 1 to 4
         * bytes, count + 1 offsets and the data. Only differences between offsets are used, and
         * each element is copied in order, leaving the cursor just past the INDEX. Example: count
         * 2, offSize 1, offsets 1, 4, 9 give elements of 3 and 5 bytes.
         */
        private class CffIndex {
            private final int startOffset;

            private final int count;
            private final int offSize;
            private final int[] offsets;
            private final byte[][] data;

            public CffIndex() {
                startOffset = getPosition();
                count = OpenTypeFont.this.readUnsignedShort();
                offSize = OpenTypeFont.this.readUnsignedByte();
                // One more offset than elements, because the last one marks where the final
                // element ends.
                offsets = new int[count + 1];
                for (int i = 0; i < offsets.length; i++) {
                    switch(offSize) {
                        case 1 -> offsets[i] = OpenTypeFont.this.readUnsignedByte();
                        case 2 -> offsets[i] = OpenTypeFont.this.readUnsignedShort();
                        case 3 -> offsets[i] = OpenTypeFont.this.readUInt24();
                        // offSize 4, and any value outside 1..3, is read as a 32-bit offset.
                        default -> offsets[i] = OpenTypeFont.this.readInt();
                    }
                }
                data = new byte[offsets.length - 1][];
                for (int i = 1; i < offsets.length; i++) {
                    int start = offsets[i - 1];
                    int length = offsets[i] - start;
                    data[i - 1] = OpenTypeFont.this.readBytes(length);
                }
            }

            /**
             * First byte after the offset array: 2 count bytes, 1 offSize byte, then (count + 1)
             * offsets. Example: count 1 and offSize 1 give startOffset + 5; element 0 starts here
             * when its offset is 1.
             */
            private final int dataStart() {
                return startOffset + 2 + 1 + offSize * (count + 1);
            }
        }

        /**
         * Holds one DICT as operator to operands; a repeated operator keeps its last operands.
         */
        private class CffDict {
            private Map<Integer, Object> entries;

            public CffDict(int dictLength) {
                entries = new HashMap<>();
                int start = OpenTypeFont.this.getPosition();
                // Reads entries until dictLength bytes from the starting position are consumed; an
                // entry that crosses the end is still read whole.
                while (OpenTypeFont.this.getPosition() < start + dictLength) {
                    readEntry();
                }
            }

            private final void readEntry() {
                Object operands = readOperands();
                int operator = OpenTypeFont.this.readUnsignedByte();
                // Operator 12 is an escape, so the next byte is folded in: 12 followed by 6
                // becomes 0xC06.
                if (operator == 12) {  // escaped
                    operator = (operator << 8) | OpenTypeFont.this.readUnsignedByte();
                }
                entries.put(operator, operands);
            }

            /**
             * Returns a bare operand when only one precedes the operator, or an Object[] when
             * several do, so callers must handle both shapes. The first byte that operandType
             * classes as -1 is left for readEntry as the operator.
             */
            private final Object readOperands() {
                Object firstOperand = readOperand();

                // Check if more operands are present (multiple operands series)
                if (operandType(OpenTypeFont.this.peekUnsignedByte()) != -1) {
                    List<Object> operandList = new ArrayList<>();
                    operandList.add(firstOperand);

                    // Keep reading operands until no valid operand type is found
                    while (operandType(OpenTypeFont.this.peekUnsignedByte()) != -1) {
                        operandList.add(readOperand());
                    }
                    return operandList.toArray();
                }

                // Return single operand if no series detected
                return firstOperand;
            }

            private final Object readOperand() {
                int b0 = OpenTypeFont.this.readUnsignedByte();
                
                // Decoding by leading byte: 32..246 is b0 - 139 (range -107..107); 247..250 is (b0
                // - 247) * 256 + b1 + 108; 251..254 is the negative counterpart; 28 and 29 are 2-
                // and 4-byte integers; 30 starts a real. Example: 247 0 gives 108 and 251 0 gives
                // -108.
                switch(operandType(b0)) {
                    case 0 -> {
                        return b0 - 139;
                    }
                    case 1 -> {
                        return ((b0 - 247) << 8) + 
                            (OpenTypeFont.this.readUnsignedByte() & 0xff) + 108;
                    }
                    case 2 -> {
                        return -((b0 - 251) << 8) -
                        (OpenTypeFont.this.readUnsignedByte() & 0xff) - 108;
                    }
                    case 3 -> {
                        // Read unsigned, so a 28-prefixed operand here ranges 0..65535.
                        return OpenTypeFont.this.readUnsignedShort();
                    }
                    case 4 -> {
                        return OpenTypeFont.this.readInt();
                    }
                    case 5 -> {
                        return readReal();
                    }
                    default -> {
                        return null;
                    }
                }
            }

            /**
             * Real numbers are packed two nibbles per byte: 0-9 digits, A '.', B 'E', C 'E-', D
             * ignored, E '-', F end. Example: bytes E2 A2 5F spell -2.25. Text that
             * Double.parseDouble rejects becomes 0.0.
             */
            private final double readReal() {
                StringBuilder sb = new StringBuilder();
                boolean end = false;
                while (!end) {
                    int b = OpenTypeFont.this.readUnsignedByte();
                    // The high nibble is handled before the low one; break only leaves this inner
                    // loop, and the end flag then stops the outer loop after the current byte.
                    for (int nibble : new int[] { b >> 4, b & 0x0F }) {
                        if (nibble == 0x0F) {
                            end = true;
                            break;
                        }
                        switch (nibble) {
                            case 0x0A -> sb.append('.');
                            case 0x0B -> sb.append('E');
                            case 0x0C -> sb.append("E-");
                            case 0x0D -> { }
                            case 0x0E -> sb.append('-');
                            default -> sb.append((char)('0' + nibble));
                        }
                    }
                }
                try {
                    return Double.parseDouble(sb.toString());
                } catch (NumberFormatException e) {
                    return 0.0;
                }
            }

            /**
             * Classifies a byte as the start of operand kind 0..5, or -1 for operators and for
             * bytes this parser does not handle.
             */
            private final int operandType(int b0) {
                if (b0 >= 32 && b0 <= 246) {
                    return 0;
                } else if (b0 >= 247 && b0 <= 250) {
                    return 1;
                } else if(b0 >= 251 && b0 <= 254) {
                    return 2;
                } else {
                    switch(b0) {
                        case 28 -> {
                            return 3;
                        }
                        case 29 -> {
                            return 4;
                        }
                        case 30 -> {
                            return 5;
                        }
                        default -> {
                            return -1;
                        }
                    }
                }
            }
        }   

        private final void skipHeader() {
            // Skips exactly four header bytes without consulting the header size stored in them.
            OpenTypeFont.this.skipBytes(4);
        }

        private final CffIndex readNameIndex() {
            // Parsed only to move the cursor past the Name INDEX.
            return new CffIndex();
        }

        private final CffIndex readCharStrings(int offset) {
            setPosition(cffTableOffset + offset);
            return new CffIndex();
        }    

        private final CffIndex readIndexAt(int absOffset) {
            setPosition(cffTableOffset + absOffset);
            return new CffIndex();
        }

        private final CffDict readPrivateDict(int contentOffset, int contentLength) {
            setPosition(cffTableOffset + contentOffset);
            return new CffDict(contentLength);    
        }  

        private final CffDict readTopDict() {
            // Read the Top DICT INDEX 
            CffIndex topDictIndex = new CffIndex();

            // Jump to the start of the first Top DICT data
            int dictDataStart = topDictIndex.dataStart();
            // The whole INDEX was read above; this rewinds to its first element and parses it,
            // leaving the cursor at that element's end. With a single Top DICT that is also the
            // end of the INDEX, where readStringIndex continues; the rewind assumes the first
            // offset is 1.
            setPosition(dictDataStart);

            // Parse the first Top DICT 
            return new CffDict(topDictIndex.data[0].length);
        }

        private final CffIndex readStringIndex() {
            return new CffIndex();
        }

        private final CffIndex readGlobalSubrIndex() {
            return new CffIndex();
        }

        private final Map<Integer, byte[]> buildGlobalSubrMap() {
            Map<Integer, byte[]> map = new HashMap<>();
            // Subroutine numbers are the INDEX positions, starting at 0.
            for (int i = 0; i < globalSubrIndex.count; i++) {
                map.put(i, globalSubrIndex.data[i]);
            }
            return map;
        }

        private final Map<Integer, byte[]> buildLocalSubrMap() {
            Map<Integer, byte[]> map = new HashMap<>();
            // The null check makes a font without Subrs produce an empty map.
            for (int i = 0; localSubrs != null && i < localSubrs.count; i++) {
                map.put(i, localSubrs.data[i]);
            }
            return map;
        }

        private final byte[][] getCharStringBytes() {
            return charStrings.data;
        }

        private final Map<String, byte[]> buildCharStringsByName() {
            Map<String, byte[]> map = new HashMap<>();
            for (int i = 0; i < charStrings.count; i++) {
               // Keyed by glyph name, so a duplicate name keeps the last glyph and glyphs without
               // a charset name share the null key.
               map.put(charsetNames[i], charStringBytes[i]);
            }
            return map;
        }

        private final void buildStringMap() {
            // SIDs below the length of CharWidths.standardStrings name standard strings; String
            // INDEX entry k gets SID k plus that length, so with N standard strings entry 0 is SID
            // N.
            for (int i = 0; i < CharWidths.standardStrings.length; i++) {
                stringsById.put(i, CharWidths.standardStrings[i]);
            }
            for (int i = 0; i < stringIndex.data.length; i++) {
                String s = new String(stringIndex.data[i], StandardCharsets.US_ASCII);
                int sid = i + CharWidths.standardStrings.length;
                stringsById.put(sid, s);
            }
        }

        private final String getStringName(int id) {
            return stringsById.getOrDefault(id, null);
        }

        /**
         * Fills names by glyph index. Offset 0 returns an all-null array; format 1 is decoded,
         * formats 0 and 2 throw, and any other format only logs and also returns nulls.
         */
        private final String[] readCharset(int charsetOffset, int glyphCount) {
            String[] names = new String[glyphCount];
            if (charsetOffset == 0) return names;
            setPosition(cffTableOffset + charsetOffset);

            int format = OpenTypeFont.this.readUnsignedByte();
            switch (format) {
                case 0, 2 -> {
                    Logger.logTrace("Not supported charset formatType: " + format);
                    throw new UnsupportedOperationException();
                }
                case 1 -> {
                    names[0] = ".notdef";
                    int i = 1;
                    while (i < glyphCount) {
                        int first = OpenTypeFont.this.readUnsignedShort();
                        int nLeft = OpenTypeFont.this.readUnsignedByte();
                        // A format 1 range gives a first SID and nLeft and covers nLeft + 1
                        // glyphs. Example: first 400 and nLeft 2 name the next three glyphs with
                        // SIDs 400, 401 and 402.
                        for (int j = 0; j < nLeft + 1; j++) {
                            names[i] = getStringName(first + j);
                            i++;
                        }
                    }
                }
                default -> {
                    Logger.logTrace("Not supported charset formatType: " + format);   
                }
            }
            return names;
        }

        private final int[] readEncoding(int encodingOffset) {
            if (encodingOffset == 0) {
                // Offset 0 selects the standard encoding array held by CharWidths; every other
                // offset, including 1, throws.
                return CharWidths.standardEncoding;
            } else if (encodingOffset == 1) {
                throw new UnsupportedOperationException();
            } else {
                throw new UnsupportedOperationException();
            }
        }
    }

    /**
     * Resolves a character to a glyph id and returns its outline, or null. Without cmap, or for
     * loaded fonts with OpenType flags, the character is used as the id; otherwise cmap lookup
     * runs, with a retry when it yields glyph 0. An id below 1 then falls back to the post table
     * name. CFF fonts go through the charstring path; TrueType fonts convert the id to a glyf
     * offset and decode it with GlyphShape.
     */
    @Override
    public Area getGlyphArea(int character,
                             String code,
                             String name,
                             boolean isSymbolic) {
        int gid = character;
        if ((!isLoaded() || !hasOpenTypeFlags()) && cmapTable != null) {
            gid = cmapTable.lookup(name, character, symbolic, isSymbolic);
            // Glyph 0 is the missing glyph. When a (1,0) record exists the code is replaced by the
            // name's variant 0 code before the second lookup; without one, the same lookup is
            // repeated.
            if (gid == 0) {
                // With a (1,0) subtable, retry with the code of the glyph name
                for (int i = 0; i < cmapTable.platformIds.length; i++) {
                    if (cmapTable.platformIds[i] == 1 && cmapTable.encodingIds[i] == 0) {
                        character = CharWidths.getCode(name, 0);
                        break;
                    }
                }
                gid = cmapTable.lookup(name, character, symbolic, isSymbolic);
            }
        }
        // Fall back to the glyph names of the post table
        if (gid < 1) {
            // Covers both 0 and -1 from cmap, and a raw character of 0 when cmap is skipped; this
            // can itself yield -1.
            gid = postTable.getGlyphIndex(name);
        }
        // The CFF path receives the character code, possibly rewritten above, and the name, not
        // the gid computed here.
        if (cffTable.cffTableOffset != 0) return cffTable.getOutline(character, name);
        if (gid != -1) {
            // From here gid is a byte offset into the glyf data now held in fontData; -1 marks an
            // empty outline.
            gid = glyphMapping.mapGlyph(gid);
            if (gid != -1) {
                // GlyphShape reads from the cursor, so it is positioned on the glyph record first.
                // The scale divides coordinates by unitsPerEm / 1000: 2048 units per em give
                // 2.048, so a coordinate of 2048 becomes 1000.
                setPosition(gid);
                return new GlyphShape(
                    glyphMapping,
                    headTable.getUnitsPerEm() / 1000f).toArea();
            }
        }
        return null;
    }

    public final int getPosition() {
        return position;
    }

    private final void setPosition(int pos) {
        position = pos;
    }

    /**
     * Moves the cursor to a table and returns its offset; 0 means the table is absent, since the
     * table directory itself occupies offset 0.
     */
    public final int seekTable(int index) {
        position = this.tableOffsets[index];
        return position;
    }

    public final int getTableLength(int index) {
        return this.tableLengths[index];
    }

    public final int getTableOffset(int index) {
        return this.tableOffsets[index];
    }

    public int getGlyphLength(int tableIndex) {
        return getTableLength(tableIndex);
        }

    /**
     * Copies from the current fontData, so it yields table bytes only while fontData still holds
     * the whole font.
     */
    public byte[] getGlyphData(int tableIndex) {
        int length = getGlyphLength(tableIndex);
        byte[] data = new byte[length];
        System.arraycopy(fontData, getTableOffset(tableIndex), data, 0, length);
        return data;
        }

    private final void skipTimestamp() {
        position += 8;
    }

    /**
     * Big-endian 32-bit read; values of 2^31 and above come back negative.
     */
    private final int readInt() {
        return ((fontData[position++] & 0xFF) << 24) +
               ((fontData[position++] & 0xFF) << 16) +
               ((fontData[position++] & 0xFF) << 8) +
               (fontData[position++] & 0xFF);
    }

    private final void skipInt() {
        position += 4;
    }

    /**
     * Big-endian 24-bit read for CFF offset size 3, range 0..16777215.
     */
    private final int readUInt24 () {
        return ((fontData[position++] & 0xFF) << 16) +
              ((fontData[position++] & 0xFF) << 8) +
              (fontData[position++] & 0xFF);
    }

    /**
     * Big-endian 16-bit read, range 0..65535; callers cast to short where the field is signed.
     */
    private final int readUnsignedShort() {
        return ((fontData[position++] & 0xFF) << 8) +
               (fontData[position++] & 0xFF);
    }

    private final void skipShort() {
        position += 2;
    }

    private final int readUnsignedByte() {
        return fontData[position++] & 0xFF;
    }

    /**
     * Looks at the next byte without moving the cursor, letting readOperands stop before an
     * operator.
     */
    private final int peekUnsignedByte() {
        return fontData[position] & 0xFF;
    }

    private final void skipBytes(int offset) {
        position += offset;
    }

    /**
     * The copy end is computed by advancing position inside the call, so the cursor ends right
     * after the copied bytes.
     */
    private final byte[] readBytes(int count) {
        byte[] result = Arrays.copyOfRange(fontData, position, (position += count));
        return result;
    }

    /**
     * Each byte becomes one char, which suits the ASCII tags of the table directory.
     */
    private final String readTag(int lenght) {
        StringBuilder sb = new StringBuilder(lenght);
        for (int i = 0; i < lenght; i++) {
            sb.append((char)fontData[position++]);
        }
        return sb.toString();
    }

    /**
     * Length-prefixed string: one length byte (0..255), then that many bytes, each taken as a char
     * in 0..255.
     */
    private final String readPascalString() {
        int lenght = fontData[position++] & 0xFF;
        StringBuilder sb = new StringBuilder(lenght);
        for (int i = 0; i < lenght; i++) {
            sb.append((char)(fontData[position++] & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Same unsigned 0..65535 result as readUnsignedShort; it reads both bytes before advancing.
     */
    private final int readShort() {
        int result = ((fontData[position] & 0xFF) << 8) +
                     (fontData[position + 1] & 0xFF);
        position += 2;
        return result;
    }

    /**
     * 16.16 fixed: signed integer part plus fraction. Example: 0xFFFF8000 gives -1 + 0.5 = -0.5,
     * and 0x00020000 gives 2.0.
     */
    private final float readFixed() {
        int x = readShort();
        int y = readShort();
        if (x > 32768) x -= 65536;
        return x + y / 65536f;
    }

    /**
     * 2.14 fixed: the raw value treated as signed and divided by 16384. Example: 0x2000 gives 0.5
     * and 0xE000 gives (57344 - 65536) / 16384 = -0.5; 0xC000 and 0x4000 return -1 and 1 directly.
     */
    private final float readF2Dot14() {
        int value = readShort();
        if (value == 0xC000) return -1f;
        if (value == 0x4000) return 1f;
        if ((value & 0x8000) == 0x8000) return (value - 65536) / 16384f;

        return value / 16384f;
    }

    private final int readByteValue() {
        return fontData[position++] & 0xFF;
    }

    @Override
    public void releaseData() {
        // Clears the per-font table state held here before the superclass release.
        tableOffsets = null;
        tableLengths = null;
        headTable = null;
        postTable = null;
        maxpTable = null;
        locaTable = null;
        glyphMapping = null;
        hheaTable = null;
        hmtxTable = null;
        cmapTable = null;
        super.releaseData();
    }

    /**
     * Decodes the glyf record at the current cursor into point lists and turns them into
     * GeneralPath contours. A simple glyph yields one entry per list; a composite yields one entry
     * per component, each with its own offset and 2x2 matrix, read recursively through
     * GlyphMapping. The constructor does all the work; toArea then joins the paths.
     */
    private class GlyphShape {
        private float scale;
        private int contourCount;
        private short xMin;
        private short yMin;
        private short xMax;
        private short yMax;
        private int anchorPoint1;
        private int anchorPoint2;
        private int anchorX1;
        private int anchorX2;
        private int anchorY1;
        private int anchorY2;
        private int offsetX;
        private int offsetY;
        private int baseX;
        private int baseY;
        private double scaleXX;
        private double scaleXY;
        private double scaleYX;
        private double scaleYY;
        /**
         * Number of entries the constructor processes; starts at 1 for the first glyph and grows
         * with each further composite component, at any nesting depth.
         */
        private int contourIndex;
        private boolean isComposite;
        private List<int[]> xCoords;
        private List<int[]> yCoords;
        private List<boolean[]> onCurveFlags;
        private List<boolean[]> contourEndFlags;
        private List<Integer> contourPointCounts;
        private List<Integer> offsetXs;
        private List<Integer> offsetYs;
        private List<Double> scaleXXs;
        private List<Double> scaleYYs;
        private List<Double> scaleYXs;
        private List<Double> scaleXYs;
        private List<GeneralPath> paths;
        // glyph data offsets of the components that are currently being read
        private final Set<Integer> activeComponents = new HashSet<>();

        /**
         * Reads the 10-byte glyph header: numberOfContours, then xMin, yMin, xMax, yMax.
         * numberOfContours is read unsigned, so -1 for a composite appears as 65535.
         */
        public GlyphShape(GlyphMapping glyphMapping, float scale) {
            isComposite = false;
            anchorX1 = -1;
            anchorX2 = -1;
            anchorY1 = -1;
            anchorY2 = -1;
            contourIndex = 1;
            this.scale = scale;
            contourCount = readUnsignedShort();
            xMin = (short)readUnsignedShort();
            yMin = (short)readUnsignedShort();
            xMax = (short)readUnsignedShort();
            yMax = (short)readUnsignedShort();
            paths = new ArrayList<>();
            xCoords = new ArrayList<>();
            yCoords = new ArrayList<>();
            onCurveFlags = new ArrayList<>();
            contourEndFlags = new ArrayList<>();
            contourPointCounts = new ArrayList<>();
            offsetXs = new ArrayList<>();
            offsetYs = new ArrayList<>();
            scaleXXs = new ArrayList<>();
            scaleYYs = new ArrayList<>();
            scaleYXs = new ArrayList<>();
            scaleXYs = new ArrayList<>();
            baseX = 0;
            baseY = 0;

            // 0xFFFF marks a composite glyph
            if (contourCount != 65535) {
                readSimpleGlyph(null);
            }
            else {
                readCompositeGlyph(glyphMapping);
            }
            // For each stored entry, loads that component's offset and matrix into the fields
            // transformX and transformY read, aligns anchored components, then builds its path;
            // the fields must be set before buildPath runs.
            for (int c = 0; c < contourIndex; c++) {
                int xValues[] = xCoords.get(c);
                int yValues[] = yCoords.get(c);
                boolean onCurve[] = onCurveFlags.get(c);
                boolean endPoint[] = contourEndFlags.get(c);
                int numberVertices = contourPointCounts.get(c);
                if (isComposite) {
                    offsetX = offsetXs.get(c);
                    offsetY = offsetYs.get(c);
                    scaleXX = scaleXXs.get(c);
                    scaleYY = scaleYYs.get(c);
                    scaleYX = scaleYXs.get(c);
                    scaleXY = scaleXYs.get(c);
                    // Point-matched components: the first pass records the parent anchor, the next
                    // shifts its points so point anchorPoint2 lands on it. Example: an anchor at
                    // (100, 50) and a matched point at (40, 10) shift every point by (60, 40).
                    if (anchorPoint1 != -1 && anchorPoint2 != -1) {
                        if (anchorX1 == -1 && anchorX2 == -1 && anchorY1 == -1 && anchorY2 == -1) {
                            anchorX1 = xValues[anchorPoint1];
                            anchorY1 = yValues[anchorPoint1];
                        }
                        else {
                            anchorX2 = xValues[anchorPoint2];
                            anchorY2 = yValues[anchorPoint2];
                            int dX = anchorX1 - anchorX2;
                            int dY = anchorY1 - anchorY2;
                            int n = xValues.length;
                            for (int i = 0; i < n; i++) {
                                xValues[i] += dX;
                                yValues[i] += dY;
                            }
                            // Reset so the next pair of entries starts a new match.
                            anchorX1 = anchorX2 = anchorY1 = anchorY2 = -1;
                        }
                    }
                }
                buildPath(xValues, yValues, onCurve, endPoint, numberVertices);
            }
        }

        /**
         * Simple glyphs only divide by scale; composites first apply x * xx + y * xy + offsetX.
         * Example: x 100, y 0, xx 1, offsetX 20, scale 2 gives 60.
         */
        private final int transformX(int x, int y) {
            if (!isComposite) return (int)(x / scale);
            return (int)((x * scaleXX + y * scaleXY + offsetX) / scale);
        }

        private final int transformY(int x, int y) {
            if (!isComposite) return (int)(y / scale);
            // Composite y values also get 30 added after scaling.
            return (int)((x * scaleYX + y * scaleYY + offsetY) / scale + 30);
        }

        /**
         * Reads contour end indices, skips instructions, expands repeated flags, decodes x and y
         * deltas, and stores absolute points in the shared lists. A non-null anchor adds one
         * on-curve point at the anchor coordinates ahead of the glyph's own points.
         */
        private final void readSimpleGlyph (Point anchorPoint) {
            GrowableNumberArray flags = new GrowableNumberArray(50);
            GrowableNumberArray endPtsOfContours = new GrowableNumberArray(50);
            GrowableNumberArray x = new GrowableNumberArray(50);
            GrowableNumberArray y = new GrowableNumberArray(50);
            int xyCounter = 1;

            if (anchorPoint != null) {
                flags.addInt(1);
                x.addShort((short)anchorPoint.x);
                y.addShort((short)anchorPoint.y);
            }
            int lastEndPoint = 0;
            int instructionLength = 0;
            // endPtsOfContours are read in order and the last one fixes the point count: ends 3
            // and 9 give 10 points.
            for (int i = 0; i < contourCount; i++) {
                lastEndPoint = readUnsignedShort();
                if (instructionLength != 0) ++lastEndPoint;
                    endPtsOfContours.addInt(lastEndPoint);
                }
            // Instruction bytes are read only to move the cursor on to the flags.
            int[] instructions = new int[readUnsignedShort()];
            Arrays.setAll(instructions, index -> readByteValue());
            int pointCount = lastEndPoint + 1;

            // Read flags
            for (int i = 0; i < pointCount; i++) {
                // Bit 3 (8) repeats a flag: flag 0x09 followed by 3 adds four copies and advances
                // i by 3 more, so exactly pointCount flags are consumed. xyCounter tracks how many
                // flags were stored.
                int flag = readByteValue();
                flags.addInt(flag);
                xyCounter++;
                // bit 3 set means next flag byte indicates how many
                // additional times to repeat the flag's value
                if ((flag & 8) == 8) {
                    int repeat = readByteValue();
                    for (int j = 1; j <= repeat; j++) {
                        flags.addInt(flag);
                        xyCounter++;
                    }
                    // Skip the repeated flags
                    i += repeat;
                }
            }
            // Read X-coordinates
            for (int i = 0; i < pointCount; i++) {
                // Bit 1 (2) means a one-byte delta whose sign comes from bit 4 (16): set is
                // positive, clear negative. Without bit 1, bit 4 set repeats the previous x (delta
                // 0) and clear reads a signed 16-bit delta. Example: 0x12 with byte 5 gives +5,
                // 0x02 gives -5, 0x10 gives 0.
                int flag = flags.getInt(i);
                boolean is8bit = (flag & 2) != 0;
                boolean isShort = (flag & 16) != 0;

                if (isShort) {
                    if (is8bit) {
                        x.addShort((short)readByteValue());
                    } 
                    else {
                        x.addShort((short)0);
                    }
                }
                else {
                    if (is8bit) {
                        x.addShort((short)(-1 * readByteValue()));
                    }    
                    else {
                        x.addShort((short)readUnsignedShort());
                    }    
                }
            }

            // Read Y-coordinates
            for (int i = 0; i < pointCount; i++) {
                // Same scheme for y, using bit 2 (4) for one-byte deltas and bit 5 (32) for sign
                // or repeat.
                int flag = flags.getInt(i);
                boolean is8bit = (flag & 4) != 0;
                boolean isShort = (flag & 32) != 0;
                
                if (isShort) {
                    if (is8bit) {
                        y.addShort((short)readByteValue());
                    } 
                    else {
                        y.addShort((short)0);
                    }
                }
                else {
                    if (is8bit) {
                        y.addShort((short)(-1 * readByteValue()));
                    }    
                    else {
                        y.addShort((short)readUnsignedShort());
                    }    
                }
            }
            int contourCounter = 0;
            int numberVertices = 0;
            int sumX = 0;
            int sumY = 0;

            // Convert delta coordinates to absolute coordinates
            int[] flagsArray = flags.toIntArray();
            // Arrays have room for at least 50 points plus two spare slots.
            int[] endPtsArray = endPtsOfContours.toIntArray();
            short[] xArray = x.toShortArray();
            short[] yArray = y.toShortArray();
            int xSize = Math.max(xArray.length, 50);
            int[] xValues = new int[xSize + 2];
            int[] yValues = new int[xSize + 2];
            boolean[] onCurve = new boolean[xSize + 2];
            boolean[] endPoint = new boolean[xSize + 2];

            for (int i = 0; i < xSize; i++) {
                boolean isEndPoint = endPtsArray[contourCounter] == i;
                if (isEndPoint) {
                    contourCounter++;
                    numberVertices = i + 1;
                }

                // Running sums turn deltas into absolute coordinates: deltas 10, 5, -3 give 10,
                // 15, 12.
                sumX += xArray[i];
                sumY += yArray[i];

                xValues[i] = sumX; 
                yValues[i] = sumY;
                // Bit 0 (1) marks an on-curve point; positions at or past xyCounter count as
                // off-curve.
                onCurve[i] = i < xyCounter && (flagsArray[i] & 1) != 0;
                endPoint[i] = isEndPoint;
            }
            // Each call appends one entry to every parallel list, so list index matches the order
            // in which simple glyphs are read.
            xCoords.add(xValues);
            yCoords.add(yValues);
            onCurveFlags.add(onCurve);
            contourEndFlags.add(endPoint);
            contourPointCounts.add(numberVertices);
        }
    

        /**
         * Reads component records until one lacks bit 5 (0x20, more components). Each record gives
         * a flag word, a glyph id, either an x/y offset or two point numbers, and an optional
         * scale; offsets and matrix are stored per component, the component's glyph is read
         * recursively at its own glyf offset, and the cursor then returns to the record stream.
         */
        private final void readCompositeGlyph(GlyphMapping glyphMapping) {
            isComposite = true;
            anchorPoint1 = -1;
            anchorPoint2 = -1;
            Point anchorPonit = null;
            while (true) {
                int flag = readUnsignedShort();
                int gid = readUnsignedShort();
                // Flag bits: 1 word-sized arguments, 2 arguments are x/y offsets, 4 round to grid,
                // 8 one scale, 64 separate x and y scales, 128 full 2x2 matrix.
                boolean arg1and2Words = (flag & 1) == 1;
                boolean argsAreXYValues = (flag & 2) == 2;
                boolean doRound = (flag & 4) == 4;

                boolean haveScale = (flag & 8) == 8;
                boolean haveScaleXY = (flag & 64) == 64;
                boolean haveTwoByTwo = (flag & 128) == 128;

                if (arg1and2Words && argsAreXYValues) {
                    // Offsets are signed: word arguments are cast to short and byte arguments to
                    // byte, so byte 0xF6 gives -10.
                    offsetX = (short)readUnsignedShort();
                    offsetY = (short)readUnsignedShort();
                } else if (!arg1and2Words && argsAreXYValues) {
                    offsetX = (byte)readUnsignedByte();
                    offsetY = (byte)readUnsignedByte();
                } else if (arg1and2Words && !argsAreXYValues) {
                    anchorPoint1 = readUnsignedShort();
                    anchorPoint2 = readUnsignedShort();
                    offsetX = 0;
                    offsetY = 0;
                    // Only the word-sized point form passes an anchor Point on to the simple glyph
                    // read.
                    anchorPonit = new Point(anchorPoint1, anchorPoint2);
                } else if (!arg1and2Words && !argsAreXYValues) {
                    anchorPoint1 = readUnsignedByte();
                    anchorPoint2 = readUnsignedByte();
                    offsetX = 0;
                    offsetY = 0;    
                }
                // The matrix starts at identity for each component; F2Dot14 values replace it
                // according to the flags.
                scaleXX = 1;
                scaleYX = 0;
                scaleYY = 1;
                scaleXY = 0;
                if (!haveScale && !haveScaleXY && !haveTwoByTwo) {
                    scaleYX = 0;
                    scaleXY = 0;
                } else if (haveScale && !haveScaleXY && !haveTwoByTwo) {
                    scaleXX = readF2Dot14();
                    scaleYX = 0;
                    scaleYY = scaleXX;
                    scaleXY = 0;
                } else if (!haveScale && haveScaleXY && !haveTwoByTwo) {
                    scaleXX = readF2Dot14();
                    scaleYX = 0;
                    scaleYY = readF2Dot14();
                    scaleXY = 0;
                } else if (!haveScale && !haveScaleXY && haveTwoByTwo) {
                    // Full matrix values are stored in the order xx, yx, xy, yy, as assigned to
                    // the four fields.
                    scaleXX = readF2Dot14();
                    scaleYX = readF2Dot14();
                    scaleXY = readF2Dot14();
                    scaleYY = readF2Dot14();
                }
                // With bit 2 set, offsets above the current xMax or yMax are clamped to them.
                if (doRound) {
                    if (offsetX > xMax) offsetX = xMax;
                    if (offsetY > yMax) offsetY = yMax;
                }
                // baseX and baseY carry the accumulated offset of enclosing composites: a
                // component's stored offset is its own plus the base, and a nested read uses that
                // sum as its base. Example: base 0 and offset 50 store 50; inside, the base is 50,
                // and after the nested read it returns to 50 - 50 = 0.
                int oldOffsetX = offsetX;
                int oldOffsetY = offsetY;
                offsetX += baseX;
                offsetY += baseY;
                offsetXs.add(offsetX);
                offsetYs.add(offsetY);
                scaleXXs.add(scaleXX);
                scaleYYs.add(scaleYY);
                scaleYXs.add(scaleYX);
                scaleXYs.add(scaleXY);
                // Saved so the cursor can return to the next component record after reading this
                // component's glyph elsewhere in the glyf data.
                int pos = OpenTypeFont.this.getPosition();
                int offsetData = glyphMapping.mapGlyph(gid);
                if (offsetData != -1) {
                    // Offsets other than -1 are made non-negative.
                    if (offsetData < 0)
                        offsetData = -offsetData;
                }
                // add fails when this glyph offset is already being read higher up the chain, so a
                // component referring back to a glyph still in progress is logged and skipped
                // instead of recursing.
                if (offsetData != -1 && activeComponents.add(offsetData)) {
                    OpenTypeFont.this.setPosition(offsetData);
                    baseX = offsetX;
                    baseY = offsetY;
                    // The component's header overwrites contourCount and the bounding box, so
                    // later clamping and the simple glyph read use the component's values.
                    contourCount = readUnsignedShort();
                    xMin = (short)readUnsignedShort();
                    yMin = (short)readUnsignedShort();
                    xMax = (short)readUnsignedShort();
                    yMax = (short)readUnsignedShort();
                    if (contourCount != 65535)
                        readSimpleGlyph(anchorPonit);
                    else
                        readCompositeGlyph(glyphMapping);
                    // Subtract the initial offset from the transformed value to get the raw transformation
                    baseX -= oldOffsetX;
                    // Restores the base for the next sibling component; removing the offset from
                    // activeComponents lets the same glyph appear again as a sibling.
                    baseY -= oldOffsetY;
                    activeComponents.remove(offsetData);
                } else {
                    Logger.logInfo("wrong value " + offsetData + " in complex glyph");
                }
                OpenTypeFont.this.setPosition(pos);
                // stop unless more components follow
                if ((flag & 0x20) == 0) {
                    return;
                }
                // Another component follows, adding one more entry.
                contourIndex++;
            }
        }

        /**
         * Integer midpoint computed from a, rounding toward a: (3, 8) gives 5 and (8, 3) gives 6,
         * and a + b is never formed.
         */
        private final int midpoint(int a, int b) {
            return (a + (b - a) / 2);
        }    

        /**
         * Emits one GeneralPath for a point set. The first pass rotates each contour so it begins
         * at its first on-curve point when its start or end point is off-curve; the second walks
         * the points, drawing lines between on-curve pairs and curves around off-curve points,
         * with a moveTo at each contour change.
         */
        private final void buildPath(int[] contourXValues,
                                     int[] contourYValues,
                                     boolean[] onCurve,
                                     boolean[] endPoint,
                                     int numberVertices) {
            if (endPoint == null) {
                return;
            }

            int numberPoints = contourXValues.length;
            int numberVerticesInContour = endPoint.length;
            int start = 0;
            int startWithOnCurve = -1;

            // Rotate each contour so that it starts with an on-curve point
            for (int i = 0; i < numberVerticesInContour; i++) {
                if (endPoint[i]) {
                    if (startWithOnCurve != -1 && 
                    (!onCurve[start] || !onCurve[i])) {
                            // Rotation example: contour 0..3 with on-curve flags F, T, T, F has
                            // startWithOnCurve 1, so positions 0..3 take old points 1, 2, 3 and 0;
                            // the wrap subtracts the contour length.
                            int change = startWithOnCurve - start;
                            int[] x = new int[numberPoints];
                            System.arraycopy(contourXValues, 0, x, 0, numberPoints);
                            int[] y = new int[numberPoints];
                            System.arraycopy(contourYValues, 0, y, 0, numberPoints);
                            boolean [] onCurveTemp = new boolean[numberPoints];
                            System.arraycopy(onCurve, 0, onCurveTemp, 0, numberPoints);

                            for (int j = start; j < i + 1; j++) {
                                int pos = j + change;
                                if (pos > i) pos = pos - (i - start) - 1;
                                contourXValues[j] = x[pos];
                                contourYValues[j] = y[pos];
                                onCurve[j] = onCurveTemp[pos];
                            }
                    }
                    // The next contour starts after this end point, and the on-curve search
                    // restarts.
                    start = i + 1;
                    startWithOnCurve = -1;
                }
                else if (onCurve[i] && startWithOnCurve == -1) {
                    startWithOnCurve = i;
                    }
            }
            GeneralPath contourPath = new GeneralPath(GeneralPath.WIND_NON_ZERO);

            int numberPointsInContour = contourXValues.length;
            // endPointInContour is one past the end of the current contour, which is also the
            // first index of the next.
            int endPointInContour = findContourEnd(-1, 0, numberPointsInContour, endPoint);
            boolean moveTo = false;
            int x0 = transformX(contourXValues[0], contourYValues[0]);
            int y0 = transformY(contourXValues[0], contourYValues[0]);
            int x1 = 0;
            int y1 = 0;
            int x2 = 0;
            int y2 = 0;
            int moveX = 0;
            int moveY = 0;
            contourPath.moveTo(x0, y0);
            // Starting vertex of this contour
            int firstIndex = 0;
            for (int index = 0; index < numberVertices; index++) {
                // current, next, second next and previous point of the contour
                int first = index % endPointInContour;
                // Neighbour indices wrap modulo one past the contour end, and for index 0 prev is
                // the contour's last point. When a wrap falls below the contour start, adding
                // firstIndex lifts it back into the contour.
                int last = (index + 1) % endPointInContour;
                int next1 = (index + 2) % endPointInContour;
                int prev = (index - 1) % endPointInContour;
                if (index == 0) {
                    prev = endPointInContour - 1;
                }
                if (last < firstIndex) {
                    last += firstIndex;
                }
                if (next1 < firstIndex) next1 += firstIndex;

                // At a contour end, queue a move to the next contour's first point, make that the
                // new start, and find the next contour end.
                if (endPoint[index]) {
                    moveTo = true;
                    moveX = transformX(contourXValues[endPointInContour], contourYValues[endPointInContour]);
                    moveY = transformY(contourXValues[endPointInContour], contourYValues[endPointInContour]);
                    // Start of this vertex is end of the previous one
                    firstIndex = endPointInContour;
                    endPointInContour = findContourEnd(endPointInContour, index + 1, numberPointsInContour, endPoint);
                }
                // findContourEnd returns its start argument when no end flag remains, making
                // firstIndex equal endPointInContour; reaching an on-curve point then pushes index
                // past the limit to finish.
                if (firstIndex == endPointInContour && onCurve[first]) {
                    index = numberPointsInContour; // Exit loop
                    } 
                else {
                    // Two on-curve points in a row give a straight segment.
                    if (onCurve[first] && onCurve[last]) {
                        // Draw line to the next point
                        x2 = transformX(contourXValues[last], contourYValues[last]);
                        y2 = transformY(contourXValues[last], contourYValues[last]);
                        contourPath.lineTo(x2, y2);
                    }
                    else if (index < numberPointsInContour - 3) {
                        // Curves are only drawn for index below the array length minus 3, and for
                        // contours of at least two points or once no further end was found. Each
                        // case passes start point, off-curve control and end point to curveTo,
                        // using midpoints between consecutive off-curve points as implied on-curve
                        // points.
                        if ((endPointInContour - firstIndex) > 1 || endPointInContour == firstIndex) {
                            boolean advance = false; // set when the end point check is repeated after the curve
                            // first is on-curve, last is off-curve and next1 is on-curve
                            if (onCurve[first] && !onCurve[last] && onCurve[next1]) {
                                // Curve from first over last to next1
                                x0 = transformX(contourXValues[first], contourYValues[first]);
                                y0 = transformY(contourXValues[first], contourYValues[first]);
                                x1 = transformX(contourXValues[last], contourYValues[last]);
                                y1 = transformY(contourXValues[last], contourYValues[last]);
                                x2 = transformX(contourXValues[next1], contourYValues[next1]);
                                y2 = transformY(contourXValues[next1], contourYValues[next1]);
                                index++;
                                advance = true;
                            }
                            else { 
                                if (onCurve[first] && !onCurve[last] && !onCurve[next1]) {
                                // first is on-curve, last and next1 are off-curve
                                // Curve from first over last to the midpoint between last and next1
                                x0 = transformX(contourXValues[first], contourYValues[first]);
                                y0 = transformY(contourXValues[first], contourYValues[first]);
                                x1 = transformX(contourXValues[last], contourYValues[last]);
                                y1 = transformY(contourXValues[last], contourYValues[last]);
                                x2 = transformX(midpoint(contourXValues[last], contourXValues[next1]), midpoint(contourYValues[last], contourYValues[next1]));
                                y2 = transformY(midpoint(contourXValues[last], contourXValues[next1]), midpoint(contourYValues[last], contourYValues[next1]));
                                index++;
                                }
                                else {
                                    if (!onCurve[first] && !onCurve[last] && !endPoint[next1]) {
                                    // first and last are off-curve, next1 does not end the contour
                                    // Curve from the midpoint between prev and first over first
                                    // to the midpoint between first and last
                                    x0 = transformX(midpoint(contourXValues[prev], contourXValues[first]), midpoint(contourYValues[prev], contourYValues[first]));
                                    y0 = transformY(midpoint(contourXValues[prev], contourXValues[first]), midpoint(contourYValues[prev], contourYValues[first]));
                                    x1 = transformX(contourXValues[first], contourYValues[first]);
                                    y1 = transformY(contourXValues[first], contourYValues[first]);
                                    x2 = transformX(midpoint(contourXValues[first], contourXValues[last]), midpoint(contourYValues[first], contourYValues[last]));
                                    y2 = transformY(midpoint(contourXValues[first], contourXValues[last]), midpoint(contourYValues[first], contourYValues[last]));
                                    }
                                    else {
                                        if (!onCurve[first] && onCurve[last]) {
                                        // First is off-curve and last is on-curve
                                        // Curve from the midpoint between prev and first over first to last
                                        x0 = transformX(midpoint(contourXValues[prev], contourXValues[first]), midpoint(contourYValues[prev], contourYValues[first]));
                                        y0 = transformY(midpoint(contourXValues[prev], contourXValues[first]), midpoint(contourYValues[prev], contourYValues[first]));
                                        x1 = transformX(contourXValues[first], contourYValues[first]);
                                        y1 = transformY(contourXValues[first], contourYValues[first]);
                                        x2 = transformX(contourXValues[last], contourYValues[last]);
                                        y2 = transformY(contourXValues[last], contourYValues[last]);
                                        }
                                    }
                                }
                            }
                            // Draw the curve
                            contourPath.curveTo(x0, y0, x1, y1, x2, y2);
                            // Check if the skipped point ends the contour
                            if (advance && endPoint[index]) {
                                // When the curve consumed an end point through index++, the
                                // contour switch done at the top of the loop happens here instead.
                                moveTo = true;
                                moveX = transformX(contourXValues[endPointInContour], contourYValues[endPointInContour]);
                                moveY = transformY(contourXValues[endPointInContour], contourYValues[endPointInContour]);
                                // Start of this vertex is end of the previous one
                                firstIndex = endPointInContour;
                                endPointInContour = findContourEnd(endPointInContour, index + 1, numberPointsInContour, endPoint);
                            }
                        }
                    }
                    // The queued move comes after the segment closing the contour, so the next
                    // contour starts at its own first point.
                    if (moveTo) {
                        contourPath.moveTo(moveX, moveY);
                        moveTo = false;
                    }
                }
            }
            paths.add(contourPath);
        }

        /**
         * Returns one past the first end flag at or after offset, or start when there is none.
         * Example: end flags at 3 and 9 give 4 from offset 0 and 10 from offset 4.
         */
        private final int findContourEnd(int start,
                                         int offset,
                                         int length,
                                         boolean[] endPtsOfContours) {
            for (int i = offset; i < length; i++) {
                if (endPtsOfContours[i]) return i + 1;
            }
            return start;
        }  
        
        /**
         * Appends every later path into the first stored path without connecting them, then builds
         * an Area using that path's non-zero winding rule. The first path is modified in place, so
         * each further call appends again.
         */
        public Area toArea() {
            GeneralPath path = paths.get(0);
            for (int i = 1; i < paths.size(); i++) {
                GeneralPath current = paths.get(i);
                path.append(current, false);
            }
            return new Area(path);
        }
    }  
}
