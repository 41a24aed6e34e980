/*
 * Prepares text for PDF content: escapes strings for literal syntax, hex-encodes them through an
 * Encoding's codes or as low bytes of UTF-16, and breaks text into lines that fit a width.
 * addWrappedLines and fitFontSize both build on splitLines.
 */
package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

// Helpers for escaping, hex-encoding, wrapping and measuring text
public class TextUtils {
	public static CharSequence escapeString(String string) {
		return escapeString(string, null);
	}

	public static CharSequence escapeString(String string, Encoding forcedEncoding) {
		if(string == null)
			return "";

		char c;

		StringBuilder sb = new StringBuilder(string.length());
		int textLength = string.length();

		for(int i = 0; i < textLength; i++) {
			c = string.charAt(i);
			// With an encoding given, every character, parentheses included, becomes an unpadded
			// octal escape of its char value, e.g. 'A' (65) gives \101 and a newline (10) gives
			// \12.
			if(forcedEncoding != null)
				sb.append("\\" + Integer.toString(c, 8)); // octal with leading \

			else if(c == '(')
				sb.append("\\050");

			else if(c == ')')
				sb.append("\\051");

			else if((c < 32) || (c > 126)) {
				// Control and non-ASCII characters get a three-digit octal escape when
				// PdfDocEncodingCharset.isEncodable accepts them, e.g. tab gives \011; the others
				// are written as \x and four hex digits.
				if(PdfDocEncodingCharset.isEncodable(c))
					sb.append(String.format("\\%03o", (int)c)); // octal with leading \

				else // unicode
					sb.append("\\x").append(String.format("%04X", (int)c));

			}
			else if(c == '\\')
				sb.append("\\\\");

			else
				sb.append(c);
		}
		return sb;
	}

	public static final String toHexString(String s, Encoding encoding) {
		if(s == null)
			return "";

		if(encoding != null) { // write strings with some code
			StringBuilder sb = new StringBuilder();
			int textLength = s.length();

			for(int i = 0; i < textLength; i++) {
				char c = s.charAt(i);
				c = (char)encoding.getCode(c);
				// Each code is written as at least two uppercase hex digits; a code above 255
				// produces more.
				sb.append(String.format("%02X", (int)c));
			}
			return sb.toString();
		}
		else { // write unicode strings
			try {
				byte[] buf = s.getBytes(StandardCharsets.UTF_16BE);
				if(buf.length < 2)
					return HexUtil.toHex(buf);
				else {
					// Keeps only the low byte of each UTF-16BE unit, e.g. é (00 E9) gives E9;
					// characters above U+00FF lose their high byte.
					byte[] b = new byte[buf.length / 2];
					for(int i = 0, j = 1; i < b.length; i++, j += 2)
						b[i] = buf[j];
					return HexUtil.toHex(b);
				}
			}
			catch(Exception e) {
				byte[] buf = s.getBytes(StandardCharsets.UTF_16);
				boolean be = false;
				if(buf.length < 2)
					return HexUtil.toHex(buf);
				else {
					// The UTF-16 output starts with a byte-order mark, which is dropped; FE FF
					// selects the odd bytes as low bytes, any other mark the even ones.
					if(buf[0] == (byte)254 && buf[1] == (byte)255)
						be = true;
					byte[] b2 = new byte[buf.length - 2];
					System.arraycopy(buf, 2, b2, 0, b2.length);
					byte[] b = new byte[b2.length / 2];
					for(int i = 0, j = be ? 1 : 0; i < b.length; i++, j += 2)
						b[i] = b2[j];
					return HexUtil.toHex(b);
				}
			}
		}
	}

	public static void addWrappedLines(String text, int lineWidth, float fontSize, String fontName, boolean symbol, List<TextLine> lines) {
		addWrappedLines(text, lineWidth, fontSize, fontName, symbol, null, lines);
	}

	public static void addWrappedLines(String text, int lineWidth, float fontSize, String fontName, boolean symbol,
			Encoding encoding, List<TextLine> lines) {
		// splitLines returns null for null or empty text, so nothing is added then.
		List<String> textLines = splitLines(text, lineWidth, fontSize, symbol);

		if(textLines != null) {
			for(String textLine : textLines) {
				TextLine line = new TextLine();
				line.setText(textLine);
				line.setFontSize(fontSize);
				line.setFontName(fontName);
				line.setEncoding(encoding);
				lines.add(line);
			}
		}
	}

	// returns a list of strings, splitted by line width and font size
	public static List<String> splitLines(String text, int width, float fontSize, boolean symbol) {
		return splitLines(text, width, fontSize, false, symbol);
	}

	public static List<String> splitLines(String text, int width, float fontSize, boolean monospaced, boolean symbol) {
		// sanity check
		if(StringUtil.isNullOrEmpty(text))
			return null;

		// A width below 1 turns wrapping off and yields the whole text as one line.
		if(width < 1)
			return CollectionUtils.listOf(new String[]{text});

		List<String> lines = new ArrayList<>();

		char lineBreak;
		boolean needLineBreak;
		int lastLineBreakPos;

		String line = text;
		int textLength = line.length();

		// Loops while the remaining text is too wide; a single character is accepted even if
		// wider, which lets the loop end.
		while(line.length() > 1 && measureWidth(line, fontSize, monospaced, symbol) > width) {
			String str = line;
			lineBreak = 0;

			needLineBreak = false;
			lastLineBreakPos = textLength;

			while(str.length() > 1 && measureWidth(str, fontSize, monospaced, symbol) > width) {
				if(needLineBreak) { // no break character left, so we cut without looking
					lastLineBreakPos = str.length() - 1;
				}
				else {
					int slashpos = str.lastIndexOf('/');
					int dashpos = str.lastIndexOf('-');
					int spacepos = str.lastIndexOf(' ');
					// The candidate is cut at the last space, dash or slash; a dash or slash is
					// re-appended to the emitted line, a space is dropped.
					lastLineBreakPos = ArrayUtils.max(spacepos, dashpos, slashpos);

					if(lastLineBreakPos > spacepos) {
						if(dashpos > slashpos)
							lineBreak = '-';
						else
							lineBreak = '/';
					}
					else
						lineBreak = 0;
				}

				// With no break character left, the candidate loses one character per pass from
				// here on.
				if(lastLineBreakPos < 0) {
					lastLineBreakPos = str.length() - 1;
					needLineBreak = true;
				}
				str = str.substring(0, lastLineBreakPos);
			}
			// calc line and remainder
			if(lineBreak > 0)
				line = str + lineBreak;
			else
				line = str;

			// add line to list
			lines.add(line);

			// extract line from text
			if(needLineBreak) {// in case that line breaking is needed
				// After a forced cut the remainder starts at the emitted line's length; otherwise
				// the break character is skipped.
				text = text.substring(line.length());
				line = text;
			}
			else {
				text = text.substring(lastLineBreakPos + 1);
				line = text;
			}
		}
		lines.add(line);
		return lines;
	}

	public static float measureWidth(String text, float fontSize, boolean monospace, boolean symbolic) {
		float w = 0f;

		if(text == null) return w;
		int len = text.length();
		if(len == 0) return w;

		if(monospace) {
			// Monospaced text counts 700/1000 em per character, e.g. 10 characters at 12 pt give
			// 84.
			w = len * 700 * fontSize / 1000.0F;
		}
		else {
			int maxCharWidthIdx = CharWidths.widths.length - 1;
			char c;
			if(symbolic) {
				maxCharWidthIdx = CharWidths.altWidths.length - 1;
				for(int i = 0; i < len; i++) {
					c = text.charAt(i);
					c = (char)Math.min((int)c, maxCharWidthIdx); // any higher code point has the width of the maximum char
					w += CharWidths.altWidths[c] * fontSize;
				}
			}
			else {
				for(int i = 0; i < len; i++) {
					c = text.charAt(i);
					c = (char)Math.min((int)c, maxCharWidthIdx); // any higher code point has the width of the maximum char
					w += CharWidths.widths[c] * fontSize;
				}
			}
		}

		return w;
	}

	public static float measureWidth( float pointSize, String line, boolean monospace) {
		return PdfFontFactory.getLineHeight(pointSize, line, monospace);
	}

	/**
	 * Lowers the size by 0.33 per step until splitLines yields a single line, e.g. 12, about
	 * 11.67, about 11.34; empty text returns maxFontSize unchanged.
	 */
	public static float fitFontSize(String text, int width, boolean symbolic, float maxFontSize) {
		float fontSize = maxFontSize;
		List<String> splitted = splitLines(text, width, fontSize, symbolic);

		while(splitted != null && splitted.size() > 1) {
			fontSize -= 0.33;
			splitted = splitLines(text, width, fontSize, symbolic);
		}

		return fontSize;
	}
}
