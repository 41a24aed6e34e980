package welroren.secsignersigg;

import java.awt.geom.Area;
import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Base of the embedded font programs that are written in PostScript (Type 1 and CID fonts): the
 * clear text header, the encrypted body and the reading of the PostScript definitions.
 */
public abstract class AbstractFontProgram extends EmbeddedFont {

	/** The clear text part of the font program. */
	protected byte[] headerBytes;

	/** The part of the font program that follows the clear text. */
	protected byte[] bodyBytes;

	protected AbstractFontProgram(FontType fontType, String fontName, byte[] fontData) {
		super(fontType, fontName, fontData);
	}

	/**
	 * The program gives no outline here; the caller draws the glyph with a Java font.
	 */
	@Override
	public Area getGlyphArea(int cid, String unicode, String glyphName, boolean isSymbolic) {
		return null;
	}

	/**
	 * @return whether the encrypted part is binary; it is hexadecimal text if its first 4 bytes
	 *         are hexadecimal digits (Type 1 font format, 7.2)
	 */
	protected static boolean isBinaryData(byte[] data) {
		// Data too short to hold four digits is taken as binary rather than checked.
		if (data.length < 4) {
			return true;
		}
		for (int i = 0; i < 4; i++) {
			// A byte of 0x80 or above is negative here and is never a hex digit, so it marks the
			// data as binary.
			if (Character.digit(data[i], 16) < 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Converts hexadecimal text to bytes; white space is skipped.
	 */
	protected static byte[] hexToBinary(byte[] hex) {
		ByteArrayOutputStream out = new ByteArrayOutputStream(hex.length / 2);
		int high = -1;
		// Every byte that is not a hex digit is skipped, white space or not. A last digit without
		// a partner is dropped, so "4A5" gives one byte, 0x4A.
		for (byte b : hex) {
			int digit = Character.digit(b, 16);
			if (digit < 0) {
				continue;
			}
			// high holds the first digit of a pair until its second digit arrives.
			if (high < 0) {
				high = digit;
			} else {
				out.write(high << 4 | digit);
				high = -1;
			}
		}
		return out.toByteArray();
	}

	/**
	 * Decrypts data of a Type 1 font (Type 1 font format, 7.1): key 55665 for the eexec part,
	 * 4330 for charstrings.
	 *
	 * @param data the encrypted bytes
	 * @param key the initial key
	 * @param skip the number of random leading bytes to drop
	 * @return the plain bytes
	 */
	protected static byte[] decrypt(byte[] data, int key, int skip) {
		int r = key;
		byte[] plain = new byte[data.length];
		for (int i = 0; i < data.length; i++) {
			int c = data[i] & 0xFF;
			// The key's high byte masks the byte. The next key is built from the cipher byte c,
			// not the plain byte, so decryption must run from the first byte in order.
			plain[i] = (byte) (c ^ (r >> 8));
			// The mask keeps the key within 16 bits.
			r = ((c + r) * 52845 + 22719) & 0xFFFF;
		}
		// A skip larger than the data gives an empty array instead of an exception.
		return Arrays.copyOfRange(plain, Math.min(skip, plain.length), plain.length);
	}

	/**
	 * Reads the value of a definition and the access keywords after it; the keyword that ends
	 * the definition (def, put, dict, array) is left to the caller.
	 */
	protected List<PsToken> readValues(PostScriptParser parser) throws ParseException {
		List<PsToken> values = readValueTokens(parser);
		skipDefinitionEnd(parser);
		return values;
	}

	/**
	 * Reads the tokens of a value up to the next operator; arrays, procedures and dictionaries
	 * are read whole, and the operators true, false and null count as values.
	 */
	protected List<PsToken> readValueTokens(PostScriptParser parser) throws ParseException {
		List<PsToken> values = new ArrayList<>();
		int depth = 0;
		PsToken token;
		// The parser only peeks, so the operator that ends the value stays unread for the caller.
		while ((token = parser.peekToken()) != null) {
			PsToken.TokenType type = token.getType();
			if (type == PsToken.TokenType.ARRAY_START || type == PsToken.TokenType.PROC_START
					|| type == PsToken.TokenType.DICT_START) {
				depth++;
			} else if (type == PsToken.TokenType.ARRAY_END || type == PsToken.TokenType.PROC_END
					|| type == PsToken.TokenType.DICT_END) {
				// Opening and closing tokens are consumed with the value. A keyword ends it only
				// at depth 0, so operators inside a procedure stay part of the value.
				depth--;
			} else if (depth == 0 && type == PsToken.TokenType.KEYWORD && !isLiteral(token.getText())) {
				break;
			}
			values.add(parser.nextToken());
		}
		return values;
	}

	/**
	 * Skips the access keywords (readonly, noaccess, executeonly) after a value.
	 */
	protected void skipDefinitionEnd(PostScriptParser parser) throws ParseException {
		PsToken token;
		// Only these three keywords are consumed; the first other token stays for the caller.
		while ((token = parser.peekToken()) != null && token.getType() == PsToken.TokenType.KEYWORD
				&& ("readonly".equals(token.getText()) || "noaccess".equals(token.getText())
						|| "executeonly".equals(token.getText()))) {
			parser.nextToken();
		}
	}

	private static boolean isLiteral(String keyword) {
		return "true".equals(keyword) || "false".equals(keyword) || "null".equals(keyword);
	}
}
