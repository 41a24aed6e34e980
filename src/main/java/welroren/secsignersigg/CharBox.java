/*
 * Single-glyph box that keeps its GlyphCode run and caches the run's first character for getChar
 * and isSpace, so the run's text must not be empty.
 */
package welroren.secsignersigg;

import java.awt.geom.Rectangle2D;

public class CharBox extends BoundingBox {

	private final GlyphCode textRun;
	private final char character;
	/**
	 * Starts at 0 and changes only through setOffset.
	 */
	private int offset;

	public CharBox(Rectangle2D bounds, int level, GlyphCode code) {

		super(bounds, level);

		this.textRun = code;
		this.character = code.text.charAt(0);
		type = 2;
		this.offset = 0;
	}

	public char getChar() {
		return character;
	}

	@Override
	public String toString() {
		return textRun.text;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getOffset() {
		return this.offset;
	}

	public boolean isSpace() {
		return this.character == ' ';
	}

	public GlyphCode getStyle() {
		return this.textRun;
	}

}
