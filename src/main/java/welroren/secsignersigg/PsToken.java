package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;

/**
 * A token of a PostScript program, e.g. of an embedded Type 1 font.
 */
public class PsToken {

	/**
	 * The kinds of PostScript tokens.
	 */
	public enum TokenType {
		ARRAY_START, ARRAY_END, PROC_START, PROC_END, DICT_START, DICT_END,
		/** An operator or other executable name. */
		KEYWORD,
		/** A literal name, written with a leading slash. */
		NAME, INTEGER, REAL, STRING, BINARY
	}

	final TokenType type;

	/** The position of the token in the program, set by the parser. */
	int position;

	private final String text;
	private final byte[] data;

	public PsToken(String text, TokenType type) {
		this.text = text;
		this.data = null;
		this.type = type;
	}

	public PsToken(char c, TokenType type) {
		this(String.valueOf(c), type);
	}

	/**
	 * A token of binary data, e.g. an encrypted charstring.
	 */
	public PsToken(byte[] data, TokenType type) {
		this.text = null;
		this.data = data;
		this.type = type;
	}

	public TokenType getType() {
		return type;
	}

	/**
	 * @return the text of the token; binary data is read as ISO 8859-1
	 */
	public String getText() {
		// ISO 8859-1 maps each byte to one char from 0 to 255, so the text has as many chars as
		// there are bytes and the bytes can be got back.
		return null != text ? text : new String(data, StandardCharsets.ISO_8859_1);
	}

	public int getIntValue() {
		// Works only for tokens with text; a binary token has null text, and real text such as
		// "1.5" throws a NumberFormatException too.
		return Integer.parseInt(text);
	}

	@Override
	public String toString() {
		// Binary tokens show only their length, not their bytes.
		return type + " " + (null != text ? text : "<" + data.length + " bytes>");
	}
}
