package welroren.secsignersigg;

import java.awt.geom.Area;

/**
 * Stub class for representations of embedded fonts.
 */
public class EmbeddedFontStub extends EmbeddedFont {

	/**
	 * Creates a new instance with given <code>fontType</code>, 
	 * name and font program data.
	 * @param fontType embedded font type
	 * @param name optional name
	 * @param font program data
	 */
	public EmbeddedFontStub(FontType fontType, String name, byte[] font) {
		super(fontType, name, font);
	}

	@Override
	public Area getGlyphArea(final int uChar, final String baseFont, final String border,
			final boolean lookupException) {
		// Returns null for every character, so callers get no outline from this class.
		return null;
	}

}
