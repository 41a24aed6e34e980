package welroren.secsignersigg;

import java.awt.geom.Area;
import java.text.ParseException;
import java.util.Map;

/**
 * Base class of the font programs embedded in a PDF document.
 */
public abstract class EmbeddedFont {

	/** The type of the font. */
	protected FontType fontType;
	/** The font flags. */
	protected int fontFlags = 0x1;
	/** Cached names, released by {@link #releaseData()}. */
	protected String[] cachedNames = null;
	/** Mapping of integer codes to names. */
	protected Map<Integer, String> glyphMap;
	/** The name of the font. */
	protected String fontName;
	/** The byte content. */
	protected byte[] fontData;
	/** Flag for actual completion of the font initialization. */
	protected boolean loaded;
	/** Flag for an embedded font program. */
	protected boolean embedded;
	/** Flag for a symbolic font. */
	protected boolean symbolic;

	/**
	 * Creates the font for the given font type.
	 * 
	 * @param pdfFont the PDF font to initialize.
	 * @param fontType the font type read from the document.
	 * @param embedded the font program is embedded.
	 * @param fontFlags the font flags.
	 * @param symbolic the font is flagged as symbolic in the document.
	 * @param fontName the name of the font.
	 * @param fontData the raw data of the font.
	 * @return the font, or null if the font type is not supported.
	 * @throws ParseException if initializing the font failed.
	 */
	public static final EmbeddedFont create(PdfFont pdfFont, FontType fontType, boolean embedded, int fontFlags, boolean symbolic, String fontName,
		byte[] fontData) throws ParseException {
		EmbeddedFont font = null;
		switch (fontType) {
		case TYPE3:
		case OPENTYPE:
			font = new OpenTypeFont(fontType, fontName, fontData);
			break;
		case TYPE1C:
		case CIDTYPE0C:
			font = new CffFontProgram(fontType, fontName, fontData);
			break;
		case TYPE1:
			font = new Type1FontProgram(fontType, fontName, fontData);
			break;
		case CIDTYPE0:
			font = new Type1FontProgram(fontType, fontName, fontData);
			break;
		case CIDTYPE2:
			font = new TrueTypeFont(fontType, fontName, fontData);
			break;
		case TRUETYPE:
			font = new TrueTypeFont(fontType, fontName, fontData);
			break;
		default:
			break;
		}
		if (font == null) {
			Logger.logWarning("Could not read embedded font file data of type " + fontType);
		} else {
			font.embedded = embedded;
			font.symbolic = symbolic;
			font.fontFlags = fontFlags;
			font.initFont(pdfFont);
		}
		return font;
	}

	protected EmbeddedFont(FontType fontType, String fontName, byte[] fontData) {
		this.fontType = fontType;
		this.fontName = fontName;
		this.fontData = fontData;
		this.embedded = false;
		this.loaded = false;
	}

	protected void initFont(PdfFont pdfFont) throws ParseException {}

	public FontType getFontType() {
		return fontType;
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Values 7 and 8 are read as OpenType flags.
	 */
	public boolean hasOpenTypeFlags() {
		return fontFlags == 7 || fontFlags == 8;
	}

	public String getFontName() {
		return fontName;
	}

	/** Returns the outline of the glyph as an area. */
	public abstract Area getGlyphArea(int cid, String fontRef, String encoding, boolean zeroStart);

	/** Releases the cached names and the font data. */
	public void releaseData() {
		cachedNames = null;
		fontData = null;
	}
}
