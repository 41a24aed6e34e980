/*
 * Parses a TrueType font's table directory and the tables needed to turn a character into a glyph
 * outline Area. initFont reads each known table's offset and length into fixed slots, then builds
 * head, post, maxp, loca, glyph mapping, hhea, hmtx and, when present, cmap in that order. That
 * order holds because loca takes maxp's glyph count and head's offset format, the mapping takes
 * loca's offsets, and hmtx takes hhea's metric count. Every table class seeks the one shared
 * tableReader to its own offset. getGlyphArea resolves a glyph through cmap, then post glyph
 * names, and hands it to GlyphOutline.
 */
package welroren.secsignersigg;

import java.awt.geom.Area;
import java.util.HashMap;

public class TrueTypeFont extends EmbeddedFont {
    private HeadTable headTable;
    private PostTable postTable;
    private MaxpTable maxpTable;
    private LocaTable locaTable;
    private GlyphMapping glyphMapping;
    private HheaTable hheaTable;
    private HmtxTable hmtxTable;
    private CmapTable cmapTable;
    /**
     * Byte offset of each known table in fontData, in the slot tableIndexByTag gives its tag. 0
     * means the table is absent or its entry was rejected, and every table class tests for 0
     * before reading.
     */
    private int[] tableOffsets;
    /**
     * Length of each table by slot, clipped so offset plus length never passes the end of
     * fontData.
     */
    private int[] tableLengths;
    private FontDataReader tableReader;
    /**
     * Maps a four-character tag to its slot; directory entries whose tag is not a key are skipped.
     */
    private final static HashMap<String, Integer> tableIndexByTag = new HashMap<String, Integer>();
    
    static {
        tableIndexByTag.put("maxp", 1);
        tableIndexByTag.put("head", 0);
        tableIndexByTag.put("cmap", 2);
        tableIndexByTag.put("loca", 3);
        tableIndexByTag.put("glyf", 4);
        tableIndexByTag.put("hhea", 5);
        tableIndexByTag.put("hmtx", 6);
        tableIndexByTag.put("name", 7);
        tableIndexByTag.put("post", 8);
        tableIndexByTag.put("cvt", 9);
        tableIndexByTag.put("fpgm", 10);
        tableIndexByTag.put("hdmx", 11);
        tableIndexByTag.put("kern", 12);
        tableIndexByTag.put("prep", 13);
        tableIndexByTag.put("OS/2", 14);
    }

    public TrueTypeFont(FontType fontType, String fontName, byte[] fontData) {
        super(fontType, fontName, fontData);
    }
    
    /**
     * Reads the sfnt header at the reader's current position: a four-byte version, the table count
     * and three two-byte search fields. Then comes one 16-byte record per table holding tag,
     * checksum, offset and length.
     */
    protected void readTableDirectory(PdfFont font) {
        tableOffsets = new int[15];
        tableLengths = new int[15];
        tableReader.skip4();
        int tableCount = tableReader.readUnsignedShort();
        tableReader.skip2();
        tableReader.skip2();
        tableReader.skip2();
        for (int t = 0; t < tableCount; t++) {
            String tag = tableReader.readAscii(4);
            // The checksum is read past, not verified.
            tableReader.skip4();
            int offset = tableReader.readInt();
            int length = tableReader.readInt();
            
            Integer tableIndex = tableIndexByTag.get(tag);
            if (tableIndex != null) { //just ignore tables not mentioned
                // An entry with a zero or out-of-range offset or a negative length is logged and
                // dropped, so its slot keeps offset 0 and reads as absent.
                if (offset <= 0 || length < 0 || offset >= fontData.length) {
                    Logger.logInfo("invalid table entry " + tag + " in fontfile");
                    continue;
                }
                tableOffsets[tableIndex] = offset;
                // Clips the length to the bytes left: offset 900 with length 200 in 1000 bytes of
                // data keeps 100.
                tableLengths[tableIndex] = Math.min(length, fontData.length - offset);
            }
        }
        
        // head is built first because its indexToLocFormat decides how loca is read; when head is
        // absent the format stays 0, the short-offset layout.
        headTable = new HeadTable();
        postTable = new PostTable();
        maxpTable = new MaxpTable();
        // When maxp is absent numGlyphs is 0, so the loca, mapping and hmtx tables built here come
        // out empty.
        locaTable = new LocaTable(maxpTable.getNumGlyphs(), headTable.getIndexToLocFormat());
        glyphMapping = new GlyphMapping(maxpTable.getNumGlyphs(), locaTable.getOffsets());
        hheaTable = new HheaTable();
        hmtxTable = new HmtxTable(maxpTable.getNumGlyphs(), hheaTable.getNumberOfHMetrics());
        // Without a cmap slot, cmapTable stays null and getGlyphArea relies on post names alone.
        if (getTableOffset(2) != 0) { // cmap
            cmapTable = new CmapTable(glyphMapping);
            // Passing false for symbolic lets selectSubtable weigh the name-encoding counts and,
            // when not loaded, the platform 1 format 0 fallback.
            cmapTable.selectSubtable(font.getEncodingType(), false);
        }
    }
    
    /**
     * The directory parse also builds every table, so no other setup is done here.
     */
    @Override
    protected void initFont(PdfFont font) {
        readTableDirectory(font);
    }
    
    /**
     * Tries cmap only when a cmap exists and the font is not loaded or lacks OpenType flags, then
     * falls back to post glyph names. It returns the outline only when the glyph mapping holds
     * non-empty data for the resolved index, and null otherwise.
     */
    @Override 
    public Area getGlyphArea(int cid, String unicode, String glyphName, boolean isSymbolic) {
        if (cmapTable != null && (!isLoaded() || !hasOpenTypeFlags())) {
            cid = cmapTable.lookupGlyph(glyphName, cid, symbolic, isSymbolic);
        }
        
        // 0 and -1 both mean cmap gave no glyph, so the name decides; an unknown name gives -1 and
        // the method returns null.
        if (cid < 1) {
            cid = postTable.getGlyphIndex(glyphName);
        }
        
        if (cid != -1) {
            Logger.logTrace("Did find glyph for " + glyphName + " of character '" + unicode + "'.");
            // hasGlyph is false for ids not in the mapping and for glyphs whose loca range is
            // empty.
            if (glyphMapping.hasGlyph(cid)) {
                // Passes unitsPerEm divided by 1000, so a 2048-unit em gives 2.048.
                return new GlyphOutline(glyphName, cid, glyphMapping, hmtxTable, headTable.getUnitsPerEm() / 1000f).getArea();
            }
        }
        
        return null;
    }

    public final int getTableLength(int table) {
        return tableLengths[table];

    }
    
    public final int getTableOffset(int table) {
        return tableOffsets[table];
    }

    public int lengthOf(int table) {
        return getTableLength(table);
    }

    /**
     * Copies one table's bytes out of fontData; an absent table has offset 0 and length 0 and
     * yields an empty array.
     */
    public byte[] readTable(int tableIndex) {
        int length = lengthOf(tableIndex);
        byte[] data = new byte[length];
        System.arraycopy(fontData, getTableOffset(tableIndex), data, 0, length);
        return data;
    }
    
    /**
     * Drops the parsed tables and the directory arrays; getGlyphArea and readTable read them, so
     * neither may be called afterwards.
     */
    @Override
    public void releaseData() {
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
     * Maps glyph names to glyph indices from the post table. The version is read as a 16.16 value
     * times ten, truncated, so 0x00020000 gives 20 and 0x00030000 gives 30. Version 20 adds custom
     * names, and with no post table the map stays empty.
     */
    class PostTable {
        private HashMap<String, Integer> glyphIndexByName;
        private int count;

        public PostTable() {
            glyphIndexByName = new HashMap<>();
            int offset = getTableOffset(8); // post
            if (offset != 0) {
                tableReader.seek(offset);
                int version = (int)(tableReader.readFixed() * 10);
                tableReader.readFixed();
                // skip the remaining header fields
                tableReader.readUnsignedShort();
                tableReader.readUnsignedShort();
                tableReader.readUnsignedShort();
                tableReader.readUnsignedShort();
                tableReader.readInt();
                tableReader.readInt();
                tableReader.readInt();
                tableReader.readInt();
                // Every version but 30 starts with the first 258 standard names mapped to indices
                // 0 to 257; version 30 carries no names.
                if (version != 30) {
                    for (int i = 0; i < 258; i++) {
                        glyphIndexByName.put(CharWidths.STANDARD_GLYPH_NAMES[i], i);
                    }
                }
                if (version == 20) {
                    // Version 20 holds a name index per glyph, followed by the custom names as
                    // length-prefixed strings. These are read in order, so custom name n sits at
                    // newGlyphNames[n - 258].
                    count = tableReader.readUnsignedShort();
                    int[] glyphNameIndices = new int[count];
                    int numberNewGlyphs = 0;
                    for (int i = 0; i < count; i++) {
                        glyphNameIndices[i] = tableReader.readUnsignedShort();
                        // Only indices 258 to 32767 refer to custom names, so only those count
                        // toward how many strings follow.
                        if (glyphNameIndices[i] > 257 && glyphNameIndices[i] < 32768) {
                            numberNewGlyphs++;
                        }
                    }
                    
                    String[] newGlyphNames = new String[numberNewGlyphs];
                    for (int i = 0; i < numberNewGlyphs; i++) {
                        newGlyphNames[i] = tableReader.readPascalString();
                    }
                    
                    for (int i = 0; i < count; i++) {
                        // Glyph i is mapped under its custom name, so index 260 on glyph 5 maps
                        // newGlyphNames[2] to 5. Indices beyond the strings read are skipped, and
                        // a name used twice keeps the later glyph.
                        if (glyphNameIndices[i] > 257 && glyphNameIndices[i] < 32768
                                && glyphNameIndices[i] - 258 < newGlyphNames.length) { 
                            glyphIndexByName.put(newGlyphNames[glyphNameIndices[i] - 258], i);
                        }
                    }
                } else if (version == 25) {
                    count = tableReader.readUnsignedShort();
                    int[] offsets = new int[count];
                    for (int i = 0; i < count; i++) {
                        offsets[i] = tableReader.readByteValue();
                        int nameIndex = offsets[i] + i;
                        // Positions outside the standard name list are skipped.
                        if (nameIndex >= 0 && nameIndex < CharWidths.STANDARD_GLYPH_NAMES.length) {
                            glyphIndexByName.put(CharWidths.STANDARD_GLYPH_NAMES[nameIndex], offsets[i]);
                        }
                    }
                }
            }
        }
        
        /**
         * Returns -1 for any name not in the map, which getGlyphArea treats as no glyph.
         */
        public int getGlyphIndex(String glyphName) {
            Integer glyphIndex = glyphIndexByName.get(glyphName);
            if (glyphIndex != null) {
                return glyphIndex;
            }
            return -1;
        }
    }

    /**
     * Holds an advance width and a left side bearing per glyph, both arrays sized numGlyphs. They
     * stay all zero when hmtx is absent or lists more metrics than there are glyphs.
     */
    class HmtxTable {
        private int[] advanceWidths;
        private short[] leftSideBearings;
        
        public HmtxTable(int numGlyphs, int numberOfHMetrics) {
            numberOfHMetrics = numberOfHMetrics < 0 ? -numberOfHMetrics : numberOfHMetrics;
            int offset = getTableOffset(6); // hmtx
            int diff = numGlyphs - numberOfHMetrics;
            advanceWidths = new int[numGlyphs];
            leftSideBearings = new short[numGlyphs];
            if (offset != 0) {
                tableReader.seek(offset);
                if (diff > -1) {
                    int advance = 0;
                    for (int i = 0; i < numberOfHMetrics; i++) {
                        advance = tableReader.readUnsignedShort();
                        advanceWidths[i] = advance;
                        leftSideBearings[i] = (short)tableReader.readUnsignedShort();
                    }
                    
                    // Glyphs after the full metric pairs reuse the last advance and read only a
                    // bearing. Their count comes from the bytes after the 4-byte pairs, capped at
                    // numGlyphs. For example, 10 pairs in a 48-byte table with 20 glyphs give
                    // min(10 + 8 / 2, 20) = 14, so glyphs 14 to 19 keep zeros.
                    int leftSideBearingsCount = Math.min(numberOfHMetrics + (lengthOf(6) - (numberOfHMetrics << 2)) / 2, numGlyphs);
                    for (int i = numberOfHMetrics; i < leftSideBearingsCount; i++) {
                        advanceWidths[i] = advance;
                        leftSideBearings[i] = (short)tableReader.readUnsignedShort();
                    }
                } else {
                    Logger.logInfo("invalid Hmtx table in fontfile");
                }
            }
        }
        
        /**
         * Ids inside the array return their advance. Ids from numGlyphs up to twice numGlyphs
         * minus one return the bearing at id minus numGlyphs, and negative or larger ids return 0.
         */
        public short getAdvanceWidth(int gid) {
            if (gid >= 0 && gid < advanceWidths.length) {
                return (short)(advanceWidths[gid] & 0xffff);
            }
            if (leftSideBearings == null) {
                return 0;
            }
            gid -= advanceWidths.length;
            if (gid >= 0 && gid < leftSideBearings.length) {
                return leftSideBearings[gid];
            }
            return 0;
        }
    }
    
    /**
     * Reads only numGlyphs, the two-byte field after the version; it stays 0 when maxp is absent.
     */
    class MaxpTable {
        private int numGlyphs;
        
        public MaxpTable() {
            numGlyphs = 0;
            int offset = getTableOffset(1); // maxp
            if (offset != 0) {
                tableReader.seek(offset);
                tableReader.skip4(); //version
                numGlyphs = tableReader.readUnsignedShort();
            } 
        }

        public int getNumGlyphs() {
            return numGlyphs;
        }
    }
    
    /**
     * numberOfHMetrics lies 34 bytes into hhea, after the four-byte version and the fifteen
     * two-byte fields skipped below; it stays 0 when hhea is absent.
     */
    class HheaTable {
        private int numberOfHMetrics;
        
        public HheaTable() {
            int offset = getTableOffset(5); // hhea
            if (offset != 0) {
                tableReader.seek(offset);
                tableReader.skip4(); //version
                // skip the metric fields preceding numberOfHMetrics
                tableReader.skip2();
                tableReader.skip2();
                tableReader.skip2();
                tableReader.skip2();
                tableReader.skip2();
                tableReader.skip2();
                tableReader.skip2();
                tableReader.skip2();
                tableReader.skip2();
                tableReader.skip2();
                for (int i = 0; i < 4; i++) {
                    tableReader.skip2();
                }
                tableReader.skip2();
                numberOfHMetrics = tableReader.readUnsignedShort();
            }
        }

        public int getNumberOfHMetrics() {
            return numberOfHMetrics;
        }
        
        
    }
    
    /**
     * Maps each glyph index to the start of its data in glyf, or -1 when loca gives it zero
     * length. It also keeps a copy of glyf plus a cache of parsed glyphs that callers fill through
     * cacheGlyph. Without a loca table both maps stay empty and glyfData stays null.
     */
    class GlyphMapping {
        private HashMap<Integer, Integer> glyphRemap;
        private HashMap<Integer, GlyphOutline.GlyphData> glyphCache;
        private byte[] glyfData;

        public GlyphMapping(int numGlyphs, int[] offsets) {
            glyphRemap = new HashMap<>();
            glyphCache = new HashMap<>();
            if (getTableOffset(3) != 0) { // loca
                for (int i = 0; i < numGlyphs; i++) {
                    // Needs numGlyphs + 1 offsets. Glyph i is empty when its start equals the next
                    // start, so offsets 40 and 40 mark it -1, while 40 and 96 map it to 40.
                    if (offsets[i] == offsets[i + 1]) {
                        glyphRemap.put(i, -1);
                    } else {
                        glyphRemap.put(i, offsets[i]);
                    }
                }
                glyfData = readTable(4); // glyf
            }
        }
        
        /**
         * False for unknown ids and empty glyphs; a glyph starting at offset 0 still counts, since
         * only -1 marks empty.
         */
        public boolean hasGlyph(int cid) {
            Integer glyphId = glyphRemap.get(cid);
            if (glyphId != null) {
                return glyphId != -1;
            }
            return false;
        }

        /**
         * Returns the glyf start, -1 for an empty glyph, or the id unchanged when it has no entry.
         */
        public int mapGlyph(int cid) {
            Integer gid = glyphRemap.get(cid);
            if(gid != null) {
                return gid;
            }
            return cid;
        }
        
        public byte[] getGlyfData() {
            return glyfData;
        }
        
        public GlyphOutline.GlyphData getCachedGlyph(Integer cid) {
            return glyphCache.get(cid);
        }
        
        public void cacheGlyph(Integer cid, GlyphOutline.GlyphData glyphData) {
            glyphCache.put(cid, glyphData);
        }
    }
    
    /**
     * Holds the start of every glyph within glyf plus one end entry, so glyph i spans offsets[i]
     * to offsets[i + 1]; it stays null when loca is absent.
     */
    class LocaTable {
        private int[] offsets;
        
        public LocaTable(int numGlyphs, int indexToLocFormat) {
            int offset = getTableOffset(3); // loca
            int length = lengthOf(3);
            if (offset != 0) {
                tableReader.seek(offset);
                offsets = new int[numGlyphs + 1];
                offsets[0] = 0;
                // Format 1 stores 32-bit offsets. Any other format value reads 16-bit offsets
                // stored halved, so each is doubled and 0x0014 becomes 40.
                if (indexToLocFormat == 1) {
                    // A length mismatch is only logged; reading continues for numGlyphs entries
                    // either way.
                    if (offsets.length != length / 4) {
                        Logger.logInfo("incorrect length of glyph in LocA table");
                    }
                    for (int i = 0; i < numGlyphs; i++) {
                        offsets[i] = tableReader.readInt();
                    }
                } else {
                    if (offsets.length != length / 2) {
                        Logger.logInfo("incorrect length of glyph in LocA table");
                    }
                    for (int i = 0; i < numGlyphs; i++) {
                        offsets[i] = tableReader.readUnsignedShort() << 1;
                    }
                }
                // The final entry is not read from loca but set to the glyf length, which bounds
                // the last glyph.
                offsets[numGlyphs] = getTableLength(4); // glyf
            }
        }
        
        public int[] getOffsets() {
            return offsets;
        }
    }
    
    /**
     * Reads unitsPerEm at byte 18, the bounding box at byte 36 and indexToLocFormat at byte 50 of
     * head. When head is absent, unitsPerEm and indexToLocFormat stay 0 and boundingBox stays
     * null.
     */
    class HeadTable {
        private int unitsPerEm;
        private int indexToLocFormat;
        private int[] boundingBox;
        
        public HeadTable() {
            int offset = getTableOffset(0); // head
            if (offset != 0) {
                tableReader.seek(offset);
                tableReader.skip4(); //version
                for (int i = 0; i < 3; i++) {
                    tableReader.skip4();
                }
                tableReader.skip2(); //flags
                unitsPerEm = tableReader.readUnsignedShort();
                for (int i = 0; i < 2; i++) {
                    tableReader.skip8();
                }
                boundingBox = new int[4];
                for (int i = 0; i < 4; i++) {
                    boundingBox[i] = tableReader.readUnsignedShort();
                }
                for (int i = 0; i < 3; i++) {
                    tableReader.skip2();
                }
                indexToLocFormat = tableReader.readUnsignedShort();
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
     * Parses cmap subtables in formats 0, 4 and 6; after selectSubtable picks one, lookupGlyph
     * turns codes into glyph indices. Format 0 data is kept per subtable, but formats 4 and 6
     * share one set of fields. If several subtables use one of those formats, the last one read
     * supplies the data.
     */
    class CmapTable {
        private int[][] encodingTables;
        /**
         * Reverse of the format 0 maps, indexed by glyph id and holding the code; later subtables
         * and later codes overwrite earlier ones.
         */
        private int[] glyphToCode;
        /**
         * Records which branch of selectSubtable made the choice: 1 for platform 3 encoding 1, 2
         * or 3 for the platform 1 format 0 fallback, 2 or 6 for format 6, and 4 for format 4. Only
         * 1 and 2 make lookupGlyph rewrite the code.
         */
        int predefinedType;
        int segCount;
        int[] startCount;
        int[] endCount;
        int[] startSegment;
        int[] delta;
        int[] range;
        int[] glyphIds;
        int[] supportedCodes;
        private int[] format;
        int[] cmapPlatformId;
        private int[] cmapPlatformEncId;
        /**
         * Index of the chosen subtable, or -1 when selectSubtable found none.
         */
        private int currentCmap;
        /**
         * Table number, 0 or 2, handed to CharWidths.lookupCode; it starts at 0.
         */
        private int nameEncoint;
        private boolean symbolic;
        /**
         * Count format 0 codes with a nonzero glyph whose CharWidths flag 0 or flag 2 is set.
         * flag2Odd turns true once such a code has one flag but not the other.
         */
        private int flag2Occurrences = 0;
        private int flag0Occurrences = 0;
        private boolean flag2Odd;
        
        /**
         * Reads the subtable records, each a platform id, an encoding id and an offset from the
         * cmap start, then parses each subtable in turn.
         */
        public CmapTable(GlyphMapping glyphMapping) {
            int offset = getTableOffset(2); // cmap
            if (offset != 0) {
                tableReader.seek(offset);
                tableReader.skip2();
                int cmapNumberTables = tableReader.readUnsignedShort();
                cmapPlatformId = new int[cmapNumberTables];
                format = new int[cmapNumberTables];
                encodingTables = new int[cmapNumberTables][256];
                glyphToCode = new int[256];
                cmapPlatformEncId = new int[cmapNumberTables];
                int[] cmapOffset = new int[cmapNumberTables];
                for (int k = 0; k < cmapNumberTables; k++) {
                    cmapPlatformId[k] = tableReader.readUnsignedShort();
                    cmapPlatformEncId[k] = tableReader.readUnsignedShort();
                    cmapOffset[k] = tableReader.readInt();
                }
                for (int k = 0; k < cmapNumberTables; k++) {
                    int platformOffset = getTableOffset(2) + cmapOffset[k];
                    tableReader.seek(platformOffset);
                    format[k] = tableReader.readUnsignedShort();
                    // Formats 0, 4 and 6 each start with the format and a two-byte length; the
                    // two-byte field skipped after them is the language field.
                    int cmapLengthBytes = tableReader.readUnsignedShort();
                    tableReader.skip2();
                    // Format 0 is taken only with length 262: six header bytes plus 256 one-byte
                    // glyph ids.
                    if (format[k] == 0 && cmapLengthBytes == 262) {
                        for (int j = 0; j < 256; j++) {
                            int gid = tableReader.readByteValue();
                            encodingTables[k][j] = gid;
                            glyphToCode[gid] = j;
                            // Codes mapped to glyph 0 are left out of the flag statistics.
                            if (gid > 0) {
                                boolean ext0 = CharWidths.hasCharFlag(j, 0);
                                boolean ext2 = CharWidths.hasCharFlag(j, 2);
                                if (ext0 != ext2) {
                                    flag2Odd = true;
                                }
                                if (ext0) {
                                    flag0Occurrences++;
                                }
                                if (ext2) {
                                    flag2Occurrences++;
                                }
                            }
                        }
                    } else if (format[k] == 4) {
                        // The stored value is twice the segment count.
                        segCount = tableReader.readUnsignedShort() / 2;
                        // searchRange, entrySelector, rangeShift
                        tableReader.skip2();
                        tableReader.skip2();
                        tableReader.skip2();
                        // The array read before the reserved pad holds each segment's upper code
                        // bound and the one after it the lower bound, whatever the names say.
                        // lookupGlyph tests them that way round.
                        startCount = new int[segCount];
                        for (int j = 0; j < segCount; j++) {
                            startCount[j] = tableReader.readUnsignedShort();
                        }
                        
                        tableReader.skip2(); //reserved pad
                        endCount = new int[segCount];
                        for (int j = 0; j < segCount; j++) {
                            endCount[j] = tableReader.readUnsignedShort();
                        }
                        
                        delta = new int[segCount];
                        for (int j = 0; j < segCount; j++) {
                            // Deltas are kept unsigned; lookupGlyph wraps the sum modulo 65536.
                            delta[j] = tableReader.readUnsignedShort();
                        }
                        
                        range = new int[segCount];
                        for (int j = 0; j < segCount; j++) {
                            range[j] = tableReader.readUnsignedShort();
                        }
                        
                        // For segments with delta 0, startSegment holds the number of codes
                        // spanned by earlier delta-0 segments, so sizes 10 and 5 give 0 and 10.
                        // Other segments keep 0.
                        startSegment = new int[segCount];
                        int startSegmentValue = 0;
                        for (int j = 0; j < segCount; j++) {
                            if (delta[j] == 0) {
                                startSegment[j] = startSegmentValue;
                                startSegmentValue += startCount[j] - endCount[j] + 1;
                            }
                        }
                        
                        // The glyph id array fills the rest of the subtable: length minus 16
                        // header and pad bytes minus four 2-byte arrays per segment, halved.
                        // Length 56 with 4 segments gives (56 - 16 - 32) / 2 = 4.
                        int glyphIdsCount = (cmapLengthBytes - 16 - (segCount << 3)) / 2;
                        glyphIds = new int[glyphIdsCount];
                        for (int j = 0; j < glyphIdsCount; j++) {
                            glyphIds[j] = tableReader.readUnsignedShort();
                        }
                    } else if (format[k] == 6) {
                        int start = tableReader.readUnsignedShort();
                        int count = tableReader.readUnsignedShort();
                        // supportedCodes is indexed by code and holds the value read for it; codes
                        // below start stay 0.
                        supportedCodes = new int[start + count];
                        for (int j = 0; j < count; j++) {
                            int cid = j + start;
                            int unicode = tableReader.readUnsignedShort();
                            supportedCodes[cid] = unicode;
                        }
                    } else {
                        // Anything else, including format 0 with another length, is marked -1, and
                        // lookupGlyph returns the code itself for such a subtable.
                        format[k] = -1;
                    }
                }
            }
        }
        
        
        /**
         * Picks currentCmap in priority order: platform 3 encoding 1; then, when neither loaded
         * nor symbolic, platform 1 format 0; then format 6; and format 4, which also replaces a
         * format 6 pick. Before that it may set nameEncoint from the format 0 flag counts. With no
         * subtables, currentCmap stays -1.
         */
        public void selectSubtable(int encoding, boolean symbolic) {
            int pid;
            int cmapsLength = cmapPlatformId != null ? cmapPlatformId.length : 0;
            currentCmap = -1;
            this.symbolic = symbolic;
            // The name encoding is reconsidered only for non-symbolic calls with fewer than 207
            // flag-0 codes; otherwise nameEncoint keeps its earlier value.
            if (!symbolic && flag0Occurrences < 207) {
                if (glyphToCode != null && flag0Occurrences > 90 && !flag2Odd) {
                    //If enough supported glyphs have flag 0 set and flag 2
                    //matches them exactly, flag 0 is used.
                    nameEncoint = 0;
                } else if (glyphToCode != null && flag0Occurrences > 205 && glyphToCode[0x8a] != 0 && glyphToCode[0xe4] == 0) {
                    // Reached with more than 205 but fewer than 207 flag-0 codes, so exactly 206,
                    // when glyph 0x8a has a nonzero code and glyph 0xe4 has code 0.
                    nameEncoint = 0;
                } else {
                    // Otherwise 2 wins when flag 2 is more common and the font has subtables. It
                    // also wins for embedded fonts with encoding 2 holding over 80 flag-0 codes
                    // and at least as many flag-2 codes. Failing both, nameEncoint is unchanged.
                    if (flag2Occurrences > flag0Occurrences && cmapsLength > 0) {
                        nameEncoint = 2;
                    }
                    if (flag0Occurrences > 80 && embedded && encoding == 2 && flag2Occurrences >= flag0Occurrences) {
                        nameEncoint = 2;
                    }
                }
            }
            for (int k = 0; k < cmapsLength; k++) {
                pid = cmapPlatformId[k];
                // Platform 3 encoding 1 is taken whatever its format, with predefinedType 1.
                if (pid == 3 && cmapPlatformEncId[k] == 1) {
                    currentCmap = k;
                    predefinedType = 1;
                    break;
                }
            }
            if (currentCmap == -1  && !loaded && !symbolic) {
                for (int k = 0; k < cmapsLength; k++) {
                    pid = cmapPlatformId[k];
                    if (pid == 1 && format[k] == 0) {
                        currentCmap = k;
                        // predefinedType 2 makes lookupGlyph translate glyph names into codes,
                        // while 3 leaves the code as given.
                        if (embedded && encoding == 2) {
                            predefinedType = 2;
                        } else {
                            predefinedType = 3;
                        }
                        break;
                    }
                }
            }
            // isCmap30 records that a format 6 subtable was taken, so the format 4 search below
            // may still replace it.
            boolean isCmap30 = false;
            if (currentCmap == -1) {
                for (int k = 0; k < cmapsLength; k++) {
                    pid = format[k];
                    if (pid == 6) {
                        currentCmap = k;
                        isCmap30 = true;
                        if (!embedded && encoding == 2) {
                            predefinedType = 2;
                        } else {
                            predefinedType = 6;
                        }
                        break;
                    }
                }
            }

            if (currentCmap == -1 || isCmap30) {
                for (int k = 0; k < cmapsLength; k++) {
                    if (format[k] == 4) {
                        currentCmap = k;
                        predefinedType = format[k];
                        break;
                    }
                }
            }
        }


        /**
         * Returns the glyph index corresponding to a character code.
         *
         * @param ch the character code
         * @return the glyph index
         */
        public int lookupGlyph(String glyphName, int ch, boolean symbolic, boolean nameSymbolic) {
            // alternativeCode is a second code, from table 2, tried when format 0 maps the first
            // code to glyph 0; -1 means none.
            int alternativeCode = -1;
            // For a platform 3 encoding 1 pick, any glyph name but notdef replaces the code with
            // its standard code, or with -1 when the name has none.
            if (predefinedType == 1 && glyphName != null && !glyphName.equals("notdef")) {
                Integer code = CharWidths.lookupStandardCode(glyphName);
                if (code != null) {
                    ch = code;
                } else {
                    ch = -1;
                }
            } else if (predefinedType == 2) {
                // With nameEncoint 0, a name listed in glyphCodeStrings supplies the code as a
                // decimal string; otherwise non-symbolic names are looked up in table 0.
                if (nameEncoint == 0) {
                    String code = null;
                    if (glyphName != null) {
                        code = CharWidths.glyphCodeStrings.get(glyphName);
                    }
                    if (code == null) {
                        if (glyphName != null && !nameSymbolic) {
                            ch = CharWidths.lookupCode(glyphName, nameEncoint);
                        }
                    } else { 
                        try {
                            ch = Integer.parseInt(code);
                        } catch (Exception ex) {
                            Logger.logException(ex);
                        }
                    }
                    if (glyphName != null) {
                        alternativeCode = CharWidths.lookupCode(glyphName, 2);
                    }
                } else if (glyphName != null) {
                    ch = CharWidths.lookupCode(glyphName, nameEncoint);
                }
            }

            int glyphIndex = -1;
            // Without a chosen subtable the result is -1, and getGlyphArea falls back to post
            // names.
            if (format == null || currentCmap < 0 || currentCmap >= format.length) {
                return glyphIndex;
            }
            int usedCmapVersion = format[currentCmap];
            // Only format 4 lookups shift a symbolic code into the 0xF000 block, so 0x41 becomes
            // 0xF041.
            if (symbolic && usedCmapVersion > 0 && usedCmapVersion != 6) {
                ch += 0xf000;
            }

            switch (usedCmapVersion) {
                case 4: {
                    // Every segment is tested, so when segments overlap the last match wins. A
                    // code matches when it lies between the lower and upper bounds read in the
                    // constructor.
                    for (int k = 0; k < segCount; k++) {
                        if (startCount[k] >= ch && endCount[k] <= ch) {
                            if (range[k] == 0) {
                                // With no range offset the delta is added modulo 65536: delta
                                // 0xFFD0 and code 0x41 give (65488 + 65) % 65536 = 17.
                                glyphIndex = (delta[k] + ch) % 65536;
                            } else {
                                // Otherwise the glyph comes from glyphIds at startSegment plus the
                                // code's distance from the segment's lower bound. glyphIndex stays
                                // unchanged when that position lies outside the array.
                                int glyphPosition = startSegment[k] + (ch - endCount[k]);
                                if (glyphIds != null && glyphPosition >= 0 && glyphPosition < glyphIds.length) {
                                    glyphIndex = glyphIds[glyphPosition];
                                }
                            }
                        }
                    }
                    return glyphIndex;
                }
                case 6: {
                    // Codes outside the format 6 range give glyph 0, which getGlyphArea also sends
                    // to the post name lookup.
                    if (ch < 0 || ch >= supportedCodes.length) {
                        return 0;
                    }
                    return supportedCodes[ch];
                }
                case 0: {
                    if (ch < 0 || ch >= encodingTables[currentCmap].length) {
                        return 0;
                    }
                    glyphIndex = encodingTables[currentCmap][ch];
                    // When the code maps to glyph 0, the alternative code from the glyph name is
                    // tried instead.
                    if (glyphIndex == 0 && alternativeCode >= 0 && alternativeCode < encodingTables[currentCmap].length) {
                        return encodingTables[currentCmap][alternativeCode];
                    }
                    return glyphIndex;
                }
                default:
                    // Subtables marked -1 pass the code through as the glyph index.
                    return ch;
            }
        }
    }

}
