/*
 * Turns a PDF font dictionary, or a standard font name, into glyph outlines, advance widths and
 * Unicode text for the rest of the program. Construction reads names, the encoding, any CMap, the
 * descriptor, the embedded font bytes, Type3 procedures, widths and the ToUnicode map, in that
 * order. The embedded font program is parsed lazily by loadProgram the first time it is needed.
 * getGlyph, getWidth and getCharString each look in their cache first, then map the code through
 * the CMap or CIDToGIDMap tables, and finally fall back to a Java font. close drops the
 * dictionaries, tables and caches.
 */
package welroren.secsignersigg;

import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

// PDF FONT CLASS

public class PdfFont implements PdfMarker {
  /// PROPERTIES ////////////////////////////////////////////
  private static FontRenderContext renderContext = new FontRenderContext(null, true, true);
  /**
   * Shared by every instance and returned when no outline can be built, so a caller that changes a
   * returned area changes it for all fonts.
   */
  private static final Area emptyArea = new Area();
  // pdf specific
  private String fontName;
  /**
   * BaseFont or FontName exactly as read, including any subset prefix; fontName holds the same
   * name with that prefix removed.
   */
  private String fullBaseFont;
  /**
   * Set in loadFontDictionary: 0 for MacRoman, 1 initially and for unrecognised encodings, 2 for
   * WinAnsi, 7 for Identity or CMap encodings, and 8 for one-byte identity CMaps. It is passed to
   * CharWidths.glyphNameForCode and to EmbeddedFont.create.
   */
  private int encodingType;
  /**
   * Glyph names indexed by character code. readDifferences fills 256 slots; setDifference creates
   * 256 or 65536 slots.
   */
  private String[] differences;
  /**
   * Created on the first putGlyphShape call and kept apart from the two Area caches.
   */
  private HashMap<Integer, Shape> glyphShapes;
  /**
   * Raw stream bytes holding two big-endian bytes per CID; see getGlyphId.
   */
  private byte[] cidToGidMap;
  /**
   * Decoded Type3 glyph procedures, keyed by glyph name.
   */
  private HashMap<String, byte[]> charProcs;
  /// processing
  private FontType fontType = FontType.TRUETYPE;
  /**
   * The first of FontFile, FontFile2 and FontFile3 that is present in the descriptor.
   */
  private String fontFileKey;
  /**
   * Parsed on demand by loadProgram and kept afterwards.
   */
  private EmbeddedFont fontProgram;
  /**
   * Set after a parse exception so loadProgram does not parse the same bytes again.
   */
  private boolean programFailed;
  /**
   * Stays null when the stream is absent or cannot be decoded, and then no embedded program is
   * ever built.
   */
  private byte[] fontFileData;
  /**
   * 65536 entries filled by parseCMap, one for every two-byte code; codes the CMap does not
   * mention stay 0.
   */
  private int[] codeToCid;
  /**
   * Bit value 4 of the descriptor Flags entry.
   */
  private boolean symbolicFlag;
  /**
   * CID fallback width in text units (DW / 1000), or 1 when DW is absent.
   */
  private float defaultWidth = 1f;
  /**
   * -1 means the descriptor has no MissingWidth. The value is in glyph units and is scaled by
   * fontMatrix[0] when getWidth uses it.
   */
  private float missingWidth = -1f;
  /// encoding
  private Encoding toUnicode;
  // references
  private PdfDictionary fontDict;
  private PdfDictionary fontDescriptor;
  private PdfDictionary encodingDict;
  private PdfDictionary fontFileStream;
  /// font file
  private java.awt.Font javaFont;
  /**
   * getGlyph resets this to false on every call and sets it to true only on the Java font path,
   * whether the glyph was cached or newly built.
   */
  private boolean glyphFromCache;
  /// temporary
  private Boolean cidFlag;
  /**
   * Null until isSimpleFont first computes it.
   */
  private Boolean simpleFontFlag;
  /**
   * Default matrix mapping 1000 glyph units to one text unit. A FontMatrix entry in a font without
   * a descriptor replaces it, and setFontMatrix overwrites it in place.
   */
  private float[] fontMatrix = new float[] { 0.001f, 0f, 0f, 0.001f, 0f, 0f };
  /**
   * 256 slots when the font has a Widths array, 65536 slots otherwise. -1 marks an unknown width,
   * and getWidth writes resolved values back.
   */
  private float[] widths;
  /// caching
  protected HashMap<Integer, Area> programGlyphs;
  /**
   * Both caches are keyed by character code, not by glyph id.
   */
  protected HashMap<Integer, Area> javaGlyphs;
  /**
   * Filled by getCharString.
   */
  private Map<Integer, String> unicodeCache = new HashMap<>();

  /// CONSTRUCTORS //////////////////////////////////////////
  // default font (helvetica)
  PdfFont() {
    // Delegates to the name constructor, so a default font is Helvetica with empty glyph caches.
    this("Helvetica");
	}
	
	// build text font
  public PdfFont(String fontName) {
		// default font
    if ("Helv".equals(fontName)) {
      // Short aliases are expanded before the standard-font check, so "Times" becomes
      // "TimesNewRoman" and is kept only if CharWidths lists it as standard.
      fontName = "Helvetica";
    } else if ("ZaDb".equals(fontName)) {
      fontName = "ZapfDingbats";
    } else if ("Times".equals(fontName)) {
      fontName = "TimesNewRoman";
    }
    // check name
    if (CharWidths.isStandardFont(fontName)) {
      this.fontName = fontName;
		} else {
      // Any name that is not a standard font falls back to Helvetica, so this constructor builds
      // the Java font from a standard name only.
      this.fontName = "Helvetica";
		}
		// load font
    javaFont =  PdfFontFactory.createFont(this.fontName, 1);
		// create glyph caches
    programGlyphs = new HashMap<>(256);
    // Sized for the one-byte code range.
    javaGlyphs = new HashMap<>(256);
	}
	
	// build font from imported pdf dictionary
	public PdfFont(PdfDocumentBase doc, PdfDictionary fontDict) throws ParseException {
		// Runs the name constructor first, so the caches and a Helvetica Java font exist before
		// the dictionary is read; loadFontDictionary later replaces javaFont.
		this();
    this.fontDict = fontDict;
    String name;
    if (fontDict.hasEntry("BaseFont")) {
      name = fontDict.getEntry("BaseFont").toString();
    } else if (fontDict.hasEntry("FontName")) {
      name = fontDict.getEntry("FontName").toString();
    } else {
      // Used only for the trace message below.
      name = fontDict.toReference().toString();
    }
    // The calls below must keep their order. loadFontDictionary sets fontType, which
    // readType3CharProcs checks, and sets fontMatrix, which readWidths uses for scaling.
    Logger.logTrace("Parse PDF font '" + name + "' with object number " + fontDict.getObjectNumber());
    // read fontname, encoding and descriptor
    loadFontDictionary(doc);
    // read charprocessors
    this.readType3CharProcs();
    // read the width table
    this.readWidths(doc);
    // A broken ToUnicode map is logged and swallowed, so toUnicode stays null and text falls back
    // to glyph names and codes.
    try {
      this.readToUnicode(doc);
		} catch (Exception e) {
      Logger
          .logInfo("Cannot parse unicode map of font " + this.fontName + " from dictionary object " + fontDict.getObjectNumber());
      Logger.logException(e);
		}
	}
	
  /// FONT //////////////////////////////////////////////////
  /// read "font dictionary" from pdf file
  private final void loadFontDictionary(PdfDocumentBase doc) throws ParseException {

    // Resolves the name, the encoding, the font type, the descriptor and the embedded bytes in
    // that order. Later steps may overwrite encodingType and fontType set by earlier ones.
    String baseFont;
    PdfObjectBase obj = fontDict.resolveEntry("BaseFont");
    if (obj == null) {
      PdfName fontName = (PdfName) fontDict.getEntry("FontName");
      if (fontName == null) {
        baseFont = null;
      } else {
        baseFont = fontName.getName();
      }
    } else {
      if (obj instanceof PdfName) {
        baseFont = ((PdfName) obj).getName();
      } else {
        // A BaseFont stored as a string is read as text; any other object type fails this cast.
        baseFont = ((PdfString) obj).getText();
      }
    }

    if (baseFont != null) {
      this.fullBaseFont = baseFont;
      // Naming convention for subset fonts
      if (fullBaseFont.indexOf('+') == 6) {
        // Subset names put a six-letter tag before '+', so "ABCDEF+Arial" gives fontName "Arial",
        // while "Arial" or "AB+Arial" are kept whole.
        fontName = fullBaseFont.substring(7);
      } else {
        fontName = fullBaseFont;
      }
    } else {
      // With neither name present, the Name entry is used; String.valueOf turns a missing entry
      // into the text "null".
      fontName = String.valueOf(fontDict.getEntry("Name"));
    }

    // read encoding
    encodingType = 1;
    // encodingType starts at 1, and only the names recognised below change it, so names such as
    // StandardEncoding keep 1.
    obj = fontDict.resolveEntry("Encoding");
    if (obj != null) {
      if (obj instanceof PdfName) {
        PdfName encNameObj = (PdfName) obj;
        // A named encoding is wrapped in a new dictionary holding only Name, so getEncodingDict
        // returns a dictionary for both forms.
        encodingDict = new PdfDictionary(doc);
        encodingDict.putEntry("Name", encNameObj);
        final String encName = encNameObj.getName();
        if (encName != null) {
          if (encName.equals("WinAnsiEncoding")) {
            encodingType = 2;
          } else if (encName.equals("MacRomanEncoding")) {
            encodingType = 0;
          } else if (encName.startsWith("Identity")) {
            encodingType = 7;
          }
        }
      } else if (obj instanceof PdfDictionary) {
        encodingDict = (PdfDictionary) obj;
        PdfObjectBase baseEncoding = encodingDict.getEntry("BaseEncoding");
        if (baseEncoding instanceof PdfName) {
          final String encoding = ((PdfName) baseEncoding).getName();
          if (encoding.equals("WinAnsiEncoding")) {
            encodingType = 2;
          } else if (encoding.equals("MacRomanEncoding")) {
            encodingType = 0;
          } else if (encoding.startsWith("Identity")) {
            encodingType = 7;
          }
        }
      }
    }

    // The Differences step only finds entries in real encoding dictionaries, because wrapped names
    // hold only Name.
    if (encodingDict != null) {
      if (encodingDict.getEntry("Differences") != null) {
        readDifferences(doc);
      }
      obj = encodingDict.resolveEntry("Type");
      // An encoding stream of Type CMap is decoded into codeToCid and forces identity encoding.
      if (obj != null && obj.isType("CMap")) {
        byte[] cmapData = encodingDict.decodeStream();
        parseCMap(cmapData);
        encodingType = 7;
      }
      PdfName cmapName = encodingDict.getTyped("CMapName", PdfName.class);
      if (cmapName != null) {
        // CMapName overrides earlier choices; other CMap names leave encodingType unchanged.
        if (cmapName.getName().equals("IdentityH") || cmapName.getName().equals("IdentityV")) {
          encodingType = 7;
        } else if (cmapName.getName().equals("OneByteIdentityH") || cmapName.getName().equals("OneByteIdentityV")) {
          encodingType = 8;
        }
      }
    } else {
      // Without an Encoding entry, an Identity CIDToGIDMap on the top-level dictionary is taken to
      // mean Identity-H.
      obj = fontDict.resolveEntry("CIDToGIDMap");
      if (obj instanceof PdfName && obj.isType("Identity")) {
        Logger.logWarning("Font " + getFontName()
            + " does not contain an Encoding entry. Assuming 'Identity-H' by CIDToGIDMap value.");
        encodingDict = new PdfDictionary(doc);
        encodingDict.putEntry("Name", new PdfName("/Identity-H"));
        encodingType = 7;
      }
    }

    // Subtype is either DecendentFont in TYPE0 or actual type in TYPE1
    // read fontdescriptor
    applyCidFontType(fontDict);
    // Starts as the top-level dictionary and is replaced by each descendant dictionary; its
    // Subtype decides fontType once a descriptor is found.
    PdfDictionary cidSubtypeDict = fontDict;
    // A direct FontDescriptor takes precedence; descendants are searched only when it is absent.
    obj = fontDict.resolveEntry("FontDescriptor");
    if (obj != null) {
      if (obj instanceof PdfDictionary) {
        fontDescriptor = (PdfDictionary) obj;
      } else
        throw new ParseException("Unknown object for FontDescriptor: " + PdfObjectBase.toPdfString(obj), 0);
    } else {
      obj = fontDict.resolveEntry("DescendantFonts");
      if (obj != null) {
        if (obj instanceof PdfArray) {
          PdfArray descendants = (PdfArray) obj;
          // Every descendant is processed, so the last dictionary becomes cidSubtypeDict and the
          // last descendant with a descriptor supplies fontDescriptor.
          for (int i = 0; i < descendants.size(); i++) {
            obj = descendants.get(i);
            if (obj instanceof PdfReference) {
              // Array elements may be indirect, so they are looked up in the document by object
              // number.
              obj = doc.getObject(obj.getObjectNumber());
            }
            if (obj instanceof PdfDictionary) {
              cidSubtypeDict = (PdfDictionary) obj;
              applyCidFontType(cidSubtypeDict);
              obj = cidSubtypeDict.resolveEntry("FontDescriptor");
              if (obj != null) {
                if (obj instanceof PdfDictionary) {
                  fontDescriptor = (PdfDictionary) obj;
                } else
                  throw new ParseException("Unknown object for FontDescriptor: " + PdfObjectBase.toPdfString(obj), 0);
              }
            }
          }
        } else
          throw new ParseException("Unknown object for DescendantFonts: " + PdfObjectBase.toPdfString(obj), 0);
      }
    }

    // load PDF font
    javaFont = PdfFontFactory.createFont(fontName, 1);

    // load embedded fonts
    if (fontDescriptor != null) {
      // read flags
      obj = fontDescriptor.getEntry("Flags");
      if (obj instanceof PdfNumber) {
        final int flags = ((PdfNumber) obj).intValue();
        // Bit value 4 is the Symbolic flag of a PDF font descriptor.
        symbolicFlag = ((flags & 0x0004) == 0x0004);
      }
      // font style
      PdfNumber value = (PdfNumber) fontDescriptor.getEntry("ItalicAngle");
      // applyStyle ORs the styles together, so a font with a negative italic angle and a weight of
      // 500 or more becomes bold italic.
      if (value != null && value.intValue() < 0)
        applyStyle(Font.ITALIC);
      value = (PdfNumber) fontDescriptor.getEntry("FontWeight");
      if (value != null && value.intValue() >= 500)
        applyStyle(Font.BOLD);
      // font type
      fontType = parseFontType((PdfName) cidSubtypeDict.getEntry("Subtype"));
      // CIDFontType0 and CIDFontType0C force identity encoding whatever the Encoding entry said.
      if (fontType == FontType.CIDTYPE0 || fontType == FontType.CIDTYPE0C) {
        encodingType = 7;
      }
      // search font file
      if (fontDescriptor.getEntry("FontFile") != null) {
        // Only the first key found is used, in the order FontFile, FontFile2, FontFile3.
        fontFileKey = "FontFile";
      } else if (fontDescriptor.getEntry("FontFile2") != null) {
        fontFileKey = "FontFile2";
      } else if (fontDescriptor.getEntry("FontFile3") != null) {
        fontFileKey = "FontFile3";
      }
      // read missing width
      obj = fontDescriptor.getEntry("MissingWidth");
      if (obj instanceof PdfNumber) {
        // intValue drops any fractional part of the width.
        missingWidth = ((PdfNumber) obj).intValue();
      }
      // load embedded font definition
      if (fontFileKey != null) {
        obj = fontDescriptor.resolveEntry(fontFileKey);
        if (obj != null) {
          if (obj instanceof PdfDictionary) {
            fontFileStream = (PdfDictionary) obj;
          } else
            throw new ParseException("Unknown object for " + fontFileKey + ": " + PdfObjectBase.toPdfString(obj), 0);
        }
      }
      // The stream's own Subtype, as FontFile3 streams carry, refines fontType; an unknown subtype
      // throws through parseFontType.
      if (fontFileStream != null) {
        obj = fontFileStream.getEntry("Subtype");
        if (obj instanceof PdfName) {
          fontType = parseFontType((PdfName) obj);
        }
        // read compressed file bytes
        try {
          // Decode failures are only logged. fontFileData stays null, so glyphs come from the Java
          // font.
          fontFileData = fontFileStream.decodeStream();
        } catch (Exception e) {
          Logger.logError("PDF embedded font could not be read: " + e.getMessage());
          Logger.logException(e);
        }
      }
    }

    // no font descriptor
    else {
      // use alternative type
      fontType = detectFontType();
      // read font matrix
      obj = fontDict.resolveEntry("FontMatrix");
      // Fonts without a descriptor get their type from Subtype and may carry a FontMatrix here;
      // readWidths runs afterwards and scales by fontMatrix[0].
      if (obj != null) {
        if (obj instanceof PdfArray) {
          fontMatrix = ((PdfArray) obj).toFloatArray();
        } else
          throw new ParseException("Unknown object for Widths: " + PdfObjectBase.toPdfString(obj), 0);
      }
    }
  }

  // read cid map from cmap data
  private final void parseCMap(byte[] bs) {
    // One entry for every two-byte code; a fresh table replaces any earlier one.
    codeToCid = new int[256 * 256];
    String line;
    // InputStreamReader without a charset decodes with the platform default charset.
    BufferedReader reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bs)));
    boolean inRange = false;
    boolean inChar = false;
    // The loop ends only when readLine returns null, at end of data or after a read error.
    do {
      // read next line
      line = null;
      try {
        line = reader.readLine();
      } catch (Exception e) {
        // ignore error
      }
      if (line == null)
        return;
      // check line type
      if (line.contains("endcodespacerange") || line.contains("endcidrange") || line.contains("endcidchar")) {
        // End markers are checked before the data step, so the end line itself is never parsed as
        // data; endcodespacerange also clears both flags.
        inRange = false;
        inChar = false;
      }
      // data from range or char
      if (inRange || inChar) {
        // Splitting on spaces and angle or square brackets turns "<0041> 34" into the tokens
        // "0041" and "34".
        StringTokenizer st = new StringTokenizer(line, " <>[]");
        if (inChar) {
          if (st.countTokens() == 2) {
            final int index = Integer.parseInt(st.nextToken(), 16);
            // The destination CID of a cidchar line is read in decimal, the source code in hex.
            final int value = Integer.parseInt(st.nextToken());
            if (index >= 0 && index < codeToCid.length) {
              codeToCid[index] = value;
            }
          }
        } else {
          // A range line "<0020> <007E> 1" maps codes 0x20 to 0x7E to CIDs 1 to 95. A '[' switches
          // to reading each value from the line in hex.
          final boolean hasMap = line.indexOf('[') != -1;
          final int start = Integer.parseInt(st.nextToken(), 16);
          final int end = Integer.parseInt(st.nextToken(), 16);
          int value = Integer.parseInt(st.nextToken(), 10);
          if (start < 0 || start >= codeToCid.length) {
            // In a do-while, continue jumps to the always-true condition, so the next line is
            // read.
            continue;
          }
          if (start == end)
            codeToCid[start] = value;
          else {
            // Clamps the range end to the table, so ranges reaching past 0xFFFF are cut off.
            final int last = Math.min(end, codeToCid.length - 1);
            for (int j = 0, index = start; index <= last; index++) {
              if (hasMap) {
                value = Integer.parseInt(st.nextToken(), 16);
                codeToCid[index] = value;
              } else {
                codeToCid[index] = value + j;
                j++;
              }
            }
          }
        }
      }
      // activate reading new data
      if (line.contains("begincidrange")) {
        // Begin markers are checked after the data step, so the begin line itself is not parsed.
        // begincodespacerange never sets a flag, so codespace entries are skipped.
        inRange = true;
      } else if (!line.contains("begincodespacerange") && line.contains("begincidchar")) {
        inChar = true;
      }

    } while (true);
  }

  // cid font type
  private final void applyCidFontType(PdfDictionary subtypeDict) throws ParseException {
    // Only CID subtypes change fontType here; any other subtype leaves it as it was.
    PdfName cidType = (PdfName) subtypeDict.getEntry("Subtype");
    if (cidType != null) {
      if (cidType.isType("CIDFontType0")) {
        fontType = FontType.CIDTYPE0;
      } else if (cidType.isType("CIDFontType2")) {
        fontType = FontType.CIDTYPE2;
        PdfObject obj = subtypeDict.resolveEntry("CIDToGIDMap");
        // read cid to gid map
        if (obj != null) {
          if (obj instanceof PdfName) {
            // cid correspond gid value
            final String name = ((PdfName) obj).getName();
            // An Identity map leaves cidToGidMap null, so getGlyphId falls back to codeToCid or
            // the code itself; any other name is rejected.
            if (!"Identity".equals(name)) {
              throw new ParseException("Name value of CIDToGIDMap is " + name, 0);
            }
          } else {
            // A stream map is kept as raw bytes and read two bytes per CID in getGlyphId.
            cidToGidMap = ((PdfDictionary) obj).decodeStream();
          }
        }
      }
    }
  }

  // font type by name
  private static FontType parseFontType(PdfName type) throws ParseException {
    // Type4 is treated as Type3 and MMType1 as Type1; any name not listed throws ParseException.
    switch (type.getName()) {
      case "TrueType":
        return FontType.TRUETYPE;
      case "Type0":
        return FontType.TYPE0;
      case "Type1":
      case "MMType1":
        return FontType.TYPE1;
      case "Type1C":
        return FontType.TYPE1C;
      case "Type3":
      case "Type4":
        return FontType.TYPE3;
      case "CIDFontType0":
        return FontType.CIDTYPE0;
      case "CIDFontType0C":
        return FontType.CIDTYPE0C;
      case "CIDFontType2":
        return FontType.CIDTYPE2;
      case "OpenType":
        return FontType.OPENTYPE;
      default:
        throw new ParseException("unknown type of font: " + type, 0);
    }
  }

  // string representation of type
  public static String fontTypeName(FontType type) {
		// The inverse of parseFontType for every listed constant; other constants get a
		// descriptive fallback text.
		switch (type) {
		case TRUETYPE:
      return "TrueType";
		case TYPE0:
      return "Type0";
		case TYPE1:
      return "Type1";
		case TYPE1C:
      return "Type1C";
		case TYPE3:
      return "Type3";
		case CIDTYPE0:
      return "CIDFontType0";
		case CIDTYPE0C:
      return "CIDFontType0C";
		case CIDTYPE2:
      return "CIDFontType2";
		case OPENTYPE:
      return "OpenType";
		default:
      return "Unknown Font: " + type;
		}
	}
	
  // simple font
  public static boolean isSimpleFontType(FontType type) {
    // CIDTYPE0C and CIDTYPE2 count as simple here, while TYPE0, TYPE3, CIDTYPE0 and OPENTYPE do
    // not; isSimpleFont applies this to the embedded program's type.
    return type == FontType.TYPE1 || type == FontType.TYPE1C || type == FontType.TRUETYPE
        || type == FontType.CIDTYPE0C || type == FontType.CIDTYPE2;
	}
	
  // read difference from dictionary
  private final void readDifferences(PdfDocumentBase doc) throws ParseException {
		// get differences table
    PdfObjectBase diffObj = encodingDict.getEntry("Differences");
		// The Differences entry may be indirect and is resolved through the document.
		if (diffObj instanceof PdfReference) {
      diffObj = doc.getObject(diffObj.getObjectNumber());
		}
		// read content
    if (diffObj instanceof PdfArray) {
      final PdfArray diffs = (PdfArray) diffObj;
      final int count = diffs.size();
      // Replaces any earlier table with 256 slots.
      differences = new String[256];
      int code = 0;
      for (int i = 0; i < count; i++) {
        PdfObjectBase obj = diffs.get(i);
        if (obj instanceof PdfNumber) {
          // A number sets the current code and each following name takes it and moves it on by
          // one, so [32 /space /exclam 65 /A] gives 32=space, 33=exclam and 65=A. Codes outside 0
          // to 255 are skipped but still move the counter on.
          code = ((PdfNumber) obj).intValue();
        } else if (obj instanceof PdfName) {
          if (code >= 0 && code < differences.length) {
            differences[code] = ((PdfName) obj).getName();
          }
          code++;
        }
      }
    }
	}
	
  // read type3 processors
  private final void readType3CharProcs() throws ParseException {
    // fontType was already set by loadFontDictionary, so only Type3 fonts read procedures.
    if (fontType != FontType.TYPE3)
      return;
    PdfObject obj = fontDict.resolveEntry("CharProcs");
    if (obj != null) {
      PdfDictionary dict = (PdfDictionary) obj;
      charProcs = new HashMap<>();
      // Every procedure stream is decoded when the font is built.
      for (String key : dict.getEntries().keySet()) {
        obj = dict.resolveEntry(key);
        charProcs.put(key, ((PdfDictionary) obj).decodeStream());
      }
    }
  }

  // read widths
  private final void readWidths(PdfDocumentBase doc) throws ParseException {
    // 1.font specific width array
    int firstCharacterIndex = 1;
    // With no FirstChar the first code is 1. lastCharacterIndex is exclusive (LastChar + 1), and
    // with no LastChar it stays 1, so nothing is read.
    PdfInteger firstChar = (PdfInteger) fontDict.getEntry("FirstChar");
    if (firstChar != null) {
      firstCharacterIndex = firstChar.intValue();
    }
    int lastCharacterIndex = 1;
    PdfInteger lastChar = (PdfInteger) fontDict.getEntry("LastChar");
    if (lastChar != null) {
      lastCharacterIndex = lastChar.intValue() + 1;
    }

    PdfArray pdfWidths = null;
    PdfObjectBase obj = fontDict.resolveEntry("Widths");
    if (obj != null) {
      if (obj instanceof PdfArray) {
        pdfWidths = (PdfArray) obj;
      } else
        throw new ParseException("Unknown object for Widths: " + PdfObjectBase.toPdfString(obj), 0);
    }

    if (pdfWidths != null) {
      // read widths from pdf
      widths = new float[256];
      Arrays.fill(widths, -1);
      // scale is |1 / fontMatrix[0]|. With the default matrix, 600 becomes 0.6; a Type3 width of
      // 500 with fontMatrix[0] = 0.01 gives scale 100 and width 5.
      final float scale = Math.abs(1f / fontMatrix[0]);
      int code;
      for (code = firstCharacterIndex; code < lastCharacterIndex && code < widths.length
          && (code - firstCharacterIndex) < pdfWidths.size(); code++) {
        if (code < 0) {
          continue;
        }
        final float width = (float) ((PdfNumber) pdfWidths.get(code - firstCharacterIndex)).doubleValue();
        widths[code] = (fontType == FontType.TYPE3) ? width / scale : width * fontMatrix[0];
      }
    } else {
      // 2. descendant font
      widths = new float[65536];
      Arrays.fill(widths, -1);
      obj = fontDict.resolveEntry("DescendantFonts");
      if (obj != null) {
        if (obj instanceof PdfArray) {
          // Only the first descendant supplies DW and W.
          obj = ((PdfArray) obj).get(0);
          if (obj instanceof PdfReference) {
            obj = doc.getObject(obj.getObjectNumber());
          }
          if (!(obj instanceof PdfDictionary)) {
            throw new ParseException("wrong type of CID dictionary: " + PdfObjectBase.toPdfString(obj), 1);
          }
          PdfDictionary cid = (PdfDictionary) obj;
          // 	default width (dw)
          obj = cid.resolveEntry("DW");
          if (null != obj) {
            // DW is in thousandths, so 1000 gives 1.0.
            defaultWidth = ((PdfNumber) obj).intValue() / 1000f;
          }

          // widths
          obj = cid.resolveEntry("W");
          if (obj != null) {
            if (obj instanceof PdfArray) {
              PdfArray wArray = (PdfArray) obj;
              int i = 0;
              // W mixes two forms. In [10 [500 600] 20 30 250], codes 10 and 11 get 0.5 and 0.6,
              // and codes 20 to 30 all get 0.25.
              while (i < wArray.size()) {
                final int start = ((PdfInteger) wArray.get(i++)).intValue();
                obj = wArray.get(i++);
                if (obj instanceof PdfReference) {
                  obj = doc.getObject(obj.getObjectNumber());
                }
                // An integer second element selects the range form, which then consumes a third
                // element as the shared width.
                if (obj instanceof PdfInteger) {
                  final int end = ((PdfNumber) obj).intValue();
                  final float width = (float) (((PdfNumber) wArray.get(i++)).doubleValue() / 1000.0);
                  for (int j = Math.max(start, 0); j <= end && j < widths.length; j++) {
                    widths[j] = width;
                  }
                } else {
                  PdfArray a = (PdfArray) obj;
                  for (int j = 0; j < a.size(); j++) {
                    PdfNumber w = (PdfNumber) a.get(j);
                    if (start + j >= 0 && start + j < widths.length) {
                      widths[start + j] = (float) (w.doubleValue() / 1000.0);
                    }
                  }
                }
              }
            } else
              throw new ParseException("wrong type of W in CID dictionary: " + PdfObjectBase.toPdfString(obj), 1);
          }
        } else
          throw new ParseException("wrong type of DescendantFonts: " + PdfObjectBase.toPdfString(obj), 1);
      }
    }
  }

  // read to unicode map
  private final void readToUnicode(PdfDocumentBase doc) throws ParseException {
    // Only an indirect ToUnicode stream is accepted; a missing entry leaves toUnicode null.
    PdfObjectBase obj = fontDict.getEntry("ToUnicode");
    if (null == obj)
      return;
    if (!(obj instanceof PdfReference)) {
      Logger.logWarning("ToUnicode entry of font ignored, since it is no obj ref.");
      return;
    }
    PdfDictionary dic = (PdfDictionary) doc.getObject(((PdfReference) obj).getObjectNumber());
    byte[] buffer;
    try {
      // A stream that fails to decode silently leaves toUnicode null.
      buffer = dic.decodeStream();
    } catch (Exception e) {
      // error in file
      return;
    }
    toUnicode = new Encoding(buffer);
  }

  // check embbeded state
  public boolean isEmbedded() {
    // Calling this may parse the embedded font program as a side effect.
    return loadProgram() != null;
  }

  // check cid map
  public boolean hasCidMap() {
    return codeToCid != null;
  }

  // check to unicode map
  public boolean hasToUnicode() {
    return toUnicode != null;
  }

  // read data
  private final EmbeddedFont loadProgram() {
    // Parses at most once. After a success fontProgram is reused, and after a failure
    // programFailed blocks any retry.
    if (fontProgram == null && fontFileData != null && !programFailed) {
      Logger.logTrace("Read embedded definition for: " + getFontName() + " in " + fontFileKey + " of type "
          + fontTypeName(fontType) + " of font obj " + fontDict.getObjectNumber());
      // check for encoding entries
      boolean hasEncoding = fontDict.getEntry("Encoding") != null || fontDict.getEntry("BaseEncoding") != null;
      try {
        fontProgram = EmbeddedFont.create(this, fontType, hasEncoding, encodingType, symbolicFlag, fontFileKey,
            fontFileData);
      } catch (Exception e) {
        Logger.logError("Could not parse embedded font file of type " + fontTypeName(fontType) + ": " + e.getMessage());
        Logger.logException(e);
        programFailed = true;
      }
    }
    return fontProgram;
  }

  // get font type
  public FontType getFontType() {
    return fontType;
  }

  // font name (instance)
  public String getFontName() {
    return fontName;
  }

  // font name (pdf)
  public String getFullBaseFont() {
    return fullBaseFont;
  }

  // read object from embedded font dictionary
  public PdfObjectBase getDictValue(String key) {
    // Returns null when the font has no embedded file stream.
    if (fontFileStream == null) {
      return null;
    }
    return fontFileStream.getEntry(key);
  }

  // detect type by file key and pdf object
  private final FontType detectFontType() {
    // Recognises only three subtypes; any other keeps the current fontType, which is TRUETYPE
    // unless applyCidFontType changed it.
    final PdfName subType = (PdfName) fontDict.getEntry("Subtype");
    if (subType == null) {
      return fontType;
    }
    if (subType.isType("CIDFontType0")) {
      return FontType.CIDTYPE0;
    }
    if (subType.isType("Type0")) {
      return FontType.TYPE0;
    }
    if (subType.isType("Type3")) {
      return FontType.TYPE3;
    }
    return fontType;
  }

  // string representation
  @Override
  public String toString() {
    // Calling this may parse the embedded font program through isEmbedded.
    return fontName + " (type=" + fontTypeName(getFontType()) + " emb=" + isEmbedded() + ")";
  }

  // encoding type
  public int getEncodingType() {
    return encodingType;
  }

  // pdf glyph transformation
  public void setFontMatrix(double[] fontMatrix) {
    // Only six-element arrays are copied, into the existing array; any other length leaves the
    // matrix unchanged.
    if (fontMatrix == null || fontMatrix.length != this.fontMatrix.length) {
      return;
    }
    int length = Math.min(fontMatrix.length, 6);
    for (int i = 0; i < length; i++) {
      this.fontMatrix[i] = (float) fontMatrix[i];
    }
  }

  // font matrix info
  public float getFontMatrixEntry(int entry) {
    return fontMatrix[entry];
  }

  // font matrix other than the default 1/1000 text space scaling
  public boolean usesFontMatrix() {
    // Compares exactly against 0.001f, so any change to either scale entry counts as a custom
    // matrix.
    return fontMatrix[0] != 0.001f || fontMatrix[3] != 0.001f;
  }

  // font matrix that flips the y axis
  public boolean hasInvertedY() {
    return fontMatrix[3] < 0;
  }

  // check identity encoding mapping
  public boolean isCidFont() {
    // With an embedded program the answer is program.isLoaded(); otherwise it is true only for the
    // three CID types. The first answer is cached.
    if (cidFlag == null) {
      EmbeddedFont program = loadProgram();
      if (program != null) {
        cidFlag = program.isLoaded();
      } else
        cidFlag = (fontType == FontType.CIDTYPE0 || fontType == FontType.CIDTYPE0C || fontType == FontType.CIDTYPE2);
    }
    return cidFlag;
  }

  // indentity possible
  public boolean isIdentityEncoding() {
    return encodingType == 7;
  }

  // pdf standard
  public boolean isStandardFont() {
    return CharWidths.isStandardFont(fontName);
  }

  // get glyph area
  public synchronized Area getGlyph(int code) {
    // check cache
    glyphFromCache = false;
    // Program glyphs are checked first and leave glyphFromCache false; Java glyph hits set it to
    // true.
    Area glyph = programGlyphs.get(code);
    if (glyph != null)
      return glyph;
    glyph = javaGlyphs.get(code);
    if (glyph != null) {
      glyphFromCache = true;
      return glyph;
    }
    // get glyph name
    int glyphSelector = getGlyphId(code);
    // The glyph name is looked up by the glyph selector, not by the original code.
    String name = getGlyphName(glyphSelector);

    // get character
    String c = getCharString(code);
    if (c == null) {
      Logger.logWarning("No display character found for character with ID '" + code + "'.");
      // Without a mapped character the raw code is used as a char.
      c = Character.toString((char) code);
    }
    // get glyph from embedded program or use
    // a java font for creating the glyph
    EmbeddedFont program = loadProgram();
    if (program != null) {
      try {
        // A null result or an exception falls through to the Java font below.
        glyph = program.getGlyphArea(glyphSelector, c, name, hasDifferences());
        if (glyph != null) {
          programGlyphs.put(code, glyph);
          return glyph;
        }
      } catch (Exception e) {
        Logger.logException(e);
        Logger.logError(
            "Error creating glyph for: " + program.getFontName() + " type " + fontTypeName(
                program.getFontType()) + " for character '" + c + "'");
      }
    }
    // check space replacement
    if (program != null && !c.equals(" ")) {
      // Controls, and private-use characters from 0xF000 up, become a space. The limit is 32 for
      // TrueType programs and 127 for others, so 'A' (65) from a Type1 program is also drawn as a
      // space.
      char ch = c.charAt(0);
      if (ch <= ((program.getFontType() == FontType.TRUETYPE) ? 32 : 127) || (ch >= 0xF000)) {
        Logger.logTrace("Could not create glyph area from embedded " + fontTypeName(
            program.getFontType()) + " font with " + program.getFontName() + " for character '" + c
            + "' with glyph ID '" + glyphSelector + "'. Use space instead.");
        c = " ";
      }
    }
    // use java standard font
    if (javaFont == null) {
      // No Java font means no glyph; emptyArea is returned and nothing is cached.
      Logger.logWarning("No java font instance exists for PDF font '" + fontName + "'.");
      return emptyArea;
    } else if (javaFont.getName().equals("ZapfDingbats")) {
      // map checkmark character
      if (c.equals("4")) {
        // In the ZapfDingbats Java font, "4" is drawn as the heavy check mark U+2714.
        c = "\u2714";
      }
    }
    // use java font
    glyphFromCache = true;
    // The shared render context has an identity transform, antialiasing and fractional metrics.
    GlyphVector vec = javaFont.createGlyphVector(renderContext, c);
    if (vec == null) {
      return emptyArea;
    }
    Shape shape = vec.getOutline();
    glyph = new Area(shape);
    // correct glyph position
    double x = shape.getBounds2D().getX();
    // Shifts the outline right so its left edge is at least zero; bounds starting at x = -0.3 are
    // moved by +0.3.
    if (x < 0) {
      glyph.transform(AffineTransform.getTranslateInstance(-x, 0));
    }
    // Only Java-font glyphs go into this cache; emptyArea results are never cached.
    javaGlyphs.put(code, glyph);
    return glyph;
  }

  // font symbolic
  public boolean isSymbolic() {
    // Reads the descriptor Flags afresh through getFontFlags instead of using symbolicFlag,
    // testing the same bit.
    return (getFontFlags() & 4) == 4;
  }

  // check differences
  public boolean hasDifferences() {
    return differences != null;
  }

  // read flags from font descriptor
  private final int getFontFlags() {
    PdfDictionary fd = getFontDescriptor();
    if (fd != null) {
      PdfInteger pdfFlags = (PdfInteger) fd.getEntry("Flags");
      if (pdfFlags != null) {
        return pdfFlags.intValue();
      }
    }
    // No descriptor or no Flags entry counts as no flags.
    return 0;
  }

  // get pdf dictionary
  final PdfDictionary getFontDict() {
    return fontDict;
  }

  // get pdf encoding dictionary
  final PdfDictionary getEncodingDict() {
    return encodingDict;
  }

  // get pdf font dictionary
  public PdfDictionary getFontDictionary() {
    return fontDict;
  }

  // get pdf descriptor
  public PdfDictionary getFontDescriptor() {
    return fontDescriptor;
  }

  // get pdf specific width
  public float getWidth(int code) {
    // check code
    int glyphSelector = mapCode(code);
    if (glyphSelector < 0) {
      glyphSelector = code;
    }

    float f = -1;
    if (widths != null && glyphSelector < widths.length) {
      f = widths[glyphSelector];
    }
    // Zero counts as unknown, like -1. The lookup order is the width table, then DW for CID fonts,
    // then standard-font metrics, then MissingWidth, then 0.45.
    if (f == -1 || f == 0) {
      // check cid default
      if (isCidFont())
        return defaultWidth;
      else {
        // Standard metrics are looked up by the original code and the current Java style, and the
        // result is written back at the mapped index.
        f = PdfFontFactory.getGlyphWidth(fontName, getJavaFontStyle(), code);
        if (widths != null && glyphSelector >= 0 && glyphSelector < widths.length) {
          widths[glyphSelector] = f;
        }
        if (f == -1) {
          if (missingWidth == -1) // missing width is optional in pdf font descriptor
            return 0.45f;
          // MissingWidth 250 with the default matrix gives 0.25, stored at the original code's
          // index.
          f = missingWidth * fontMatrix[0];
          if (widths != null && code >= 0 && code < widths.length) {
            widths[code] = f;
          }
        }
      }
    }
    return f;
  }

  // get pdf conform name
  public String mapGlyphName(String name) {
    // Delegates to PdfHexString with the CID state and the ToUnicode map.
    return PdfHexString.toHexString(name, isCidFont(), toUnicode);
  }

  // get pdf conform string
  public String encodeString(String name) {
    return PdfString.escape(name, toUnicode);
  }

  // get glyph selector based on embedded font and cmap
  private final int getGlyphId(int code) {
    // cidToGidMap comes first, then codeToCid, then the code itself. Code 3 reads bytes 6 and 7,
    // so 0x01 and 0x2C give glyph 300; codes past either table give -1.
    if (null != cidToGidMap) {
      if (2 * code + 1 >= cidToGidMap.length) {
        Logger.logWarning("CID " + code + " is too large for cidToGidMap of " + cidToGidMap.length + " bytes.");
        return -1;
      }
      return ((cidToGidMap[code * 2] & 0xFF) << 8) | (cidToGidMap[code * 2 + 1] & 0xFF);
    } else if (codeToCid != null) {
      if (code < 0 || code >= codeToCid.length) {
        return -1;
      }
      return codeToCid[code];
    } else {
      return code;
    }
  }

  // PDF font mapping
  public int mapCode(int code) {
    // check code
    if (codeToCid != null) {
      if (code < 0 || code >= codeToCid.length) {
        return -1;
      }
      code = codeToCid[code];
    }
    return code;
  }

  // map character code to character
  public String getCharString(int code) {
    // check cache
    String cached = this.unicodeCache.get(code);
    if (cached != null)
      return cached;

    // read from pdf font
    if (isCidFont()) { // cid font
      // For CID fonts the order is ToUnicode, then Differences, then the CID itself as a char.
      String name = toUnicodeLookup(code);
      if (name != null) {
        this.unicodeCache.put(code, name);
        return name;
      }
      if (differences != null && code >= 0 && code < differences.length) {
        // The Differences slot is returned even when it is null; getGlyph then falls back to the
        // raw code.
        this.unicodeCache.put(code, differences[code]);
        return differences[code];
      }
      if (this.codeToCid != null && code >= 0 && code < this.codeToCid.length) {
        this.unicodeCache.put(code, String.valueOf((char) this.codeToCid[code]));
        return String.valueOf((char) this.codeToCid[code]);
      }
    } else { // 1 byte simple font
      // Simple fonts go from code to glyph name to Unicode through CharWidths.
      String name = getGlyphName(code);
      if (name != null) {
        String cFromMap = CharWidths.glyphNameToUnicode(name);
        if (cFromMap != null) {
          this.unicodeCache.put(code, cFromMap);
          return cFromMap;
        }
      }
    }
    // check code again
    if (code < 32) {
      // Codes below 32 fall back to a space; higher codes fall back to the code as a char.
      this.unicodeCache.put(code, " ");
      return " ";
    } else {
      // use code
      this.unicodeCache.put(code, String.valueOf((char) code));
      return String.valueOf((char) code);
    }
  }

  // return type3 processor
  public byte[] getCharProcBytes(int code) {
    // Type3 lookups need Differences to name the glyph; without them the result is null.
    if (differences != null && code >= 0 && code < differences.length) {
      String glyphName = differences[code];
      if (charProcs != null) {
        return charProcs.get(glyphName);
      }
    }
    return null;
  }

  // find out if type3
  public boolean hasCharProcs() {
    return charProcs != null;
  }

  // get name of code
  public final String getGlyphName(int code) {
    // Differences come first. The code is then mapped through ToUnicode before the embedded
    // program or CharWidths is asked for a name.
    if (differences != null && code >= 0 && code < differences.length) {
      String tmp = differences[code];
      if (tmp != null) {
        return tmp;
      }
    }
    if (toUnicode != null) {
      code = toUnicode.getUnicode(code);
    }
    String s = null;
    if (isEmbedded()) {
      try {
        s = getProgramGlyphName(code);
      } catch (ArrayIndexOutOfBoundsException e) {
        Logger.logException(e);
      }
      if (s == null) {
        s = CharWidths.glyphNameForCode(code, encodingType);
      }
    } else {
      s = CharWidths.glyphNameForCode(code, encodingType);
    }

    if (s == null || s.equals(".notdef")) {
      // fall back to a default glyph name
      s = "space";
      // The fallback is "space". Under WinAnsi, codes above 40 get "bullet" instead, except 173,
      // which gets "hyphen"; code 150 gives "bullet" and code 20 gives "space".
      if (code > 40 && encodingType == 2) {
        switch (code) {
        case 173:
          s = "hyphen";
          break;
        default:
          s = "bullet";
        }
      }
    }
    return s;
  }

  // set difference for font based on encoding
  public final void setDifference(int code, String name, boolean escape) {
    if (null == differences) {
      // The array is created on the first call and widened to the two-byte size when a later code
      // needs it.
      differences = new String[escape ? 256 * 256 : 256];
    } else if (code >= differences.length) {
      differences = Arrays.copyOf(differences, 256 * 256);
    }
    // set only if not existing
    if (differences[code] == null) {
      // The first name set for a code is kept; later calls for the same code are ignored.
      differences[code] = name;
    }
  }

  // get shape from code
  public Shape getGlyphShape(int code) {
    // Null until the first putGlyphShape call.
    if (glyphShapes == null) {
      return null;
    }
    return glyphShapes.get(code);
  }

  // put shape to cache
  public void putGlyphShape(int code, Shape shape) {
    if (glyphShapes == null) {
      // Created on the first call; shapes are kept apart from the Area caches.
      glyphShapes = new HashMap<>();
    }
    glyphShapes.put(code, shape);
  }

  // get toUnicode entry
  private final String toUnicodeLookup(int code) {
    // Null when the font has no ToUnicode map.
    if (toUnicode != null) {
      return toUnicode.getUnicodeString(code);
    } else {
      return null;
    }
  }

  // apply font style flag
  public void applyStyle(int flag) {
    // Only BOLD and ITALIC are applied, ORed into the current style; any other flag is ignored.
    switch (flag) {
    case Font.BOLD:
    case Font.ITALIC:
      int style = javaFont.getStyle() | flag;
      javaFont = javaFont.deriveFont(style);
      break;
    }
  }

  // font style
  public int getJavaFontStyle() {
    // Plain style (0) when there is no Java font.
    if (javaFont == null)
      return 0;
    return javaFont.getStyle();
  }

  // check glyph cache
  public boolean isLastGlyphCached() {
    // Reports the flag from the most recent getGlyph call on this instance.
    return glyphFromCache;
  }

  // get glyph name from embedded font
  public String getProgramGlyphName(int code) {
    // check programm linkage
    EmbeddedFont program = loadProgram();
    // The cachedNames array is used before glyphMap. An index outside the array throws, which
    // getGlyphName catches.
    if (program != null) {
      if (program.cachedNames != null) {
        return program.cachedNames[code];
      } else if (program.glyphMap != null) {
        return program.glyphMap.get(code);
      }
    }
    return null;
  }

  // check embedded type
  public boolean isSimpleFont() {
    if (simpleFontFlag == null) {
      EmbeddedFont program = loadProgram();
      // False when there is no embedded program; the first answer is cached.
      simpleFontFlag = (program != null && isSimpleFontType(program.getFontType()));
    }
    return simpleFontFlag;
  }

  /// RELEASE /////////////////////////////////////////
  // release data
  public void close() {
    // Releases the program data, dictionaries, tables and caches through releaseResources.
    releaseResources();
  }

  // release resources
  final void releaseResources() {
    // release font program dependencies
    if (fontProgram != null) {
      // The program is asked to free its data, but the fontProgram reference itself is kept.
      fontProgram.releaseData();
    }
    // release dictionaries
    fontDict = null;
    fontDescriptor = null;
    if (encodingDict != null) {
      // The encoding dictionary is released with its contents before the reference is dropped.
      encodingDict.releaseResources(true);
    }
    encodingDict = null;
    // release references
    charProcs = MapHelper.clearMap(charProcs);
    // Each cached Area is reset while the cache maps are drained.
    programGlyphs = MapHelper.drainValues(programGlyphs, Area::reset);
    javaGlyphs = MapHelper.drainValues(javaGlyphs, Area::reset);
    differences = null;
    widths = null;
    cidToGidMap = null;
    if (toUnicode != null) {
      toUnicode.release();
    }
    toUnicode = null;
    // release dictionaries
    fontDict = null;
    fontDescriptor = null;
    encodingDict = null;
    // unicode cache
    unicodeCache = MapHelper.clearMap(unicodeCache);
  }

}
