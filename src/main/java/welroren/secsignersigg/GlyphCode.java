package welroren.secsignersigg;

/**
 * A character code read from a text string of a PDF content stream, with where it stands in the
 * stream and, once drawn, its glyph name and text run.
 */
public class GlyphCode {

	/** The code that ends a string. */
	public static final GlyphCode END = new GlyphCode(-1, 0);

	/** The character code; negative at the end of the string. */
	public int code;

	/** The number of bytes the code takes in the string. */
	public int length;

	/** The position of the code in the content stream. */
	public int offset;

	/** Whether the code stands in a hexadecimal string. */
	public boolean hex;

	/** The name of the glyph the code selects. */
	public String glyphName;

	/** The Unicode text of the code. */
	public String text;

	/** The number of the text run the glyph belongs to. */
	public int runIndex;

	/**
	 * Other fields keep their defaults (offset 0, hex false, names null) until set. END is one
	 * shared instance; setting its public fields would change it for every reader.
	 */
	public GlyphCode(int code, int length) {
		this.code = code;
		this.length = length;
	}
}
