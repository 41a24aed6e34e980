/*
 * Splits a byte stream into PDF-style tokens. Runs of regular characters become text tokens of
 * type -3, delimiters are returned as their own character codes, whitespace is skipped and noted
 * in hadWhitespace, comments run to the line end, and -2 marks end of input. nextToken keeps the
 * last three tokens so that unread can replay up to three of them.
 */
package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Tokenizer {
	private final ByteArrayBitInputStream source;
	private char[] tokenBuffer;
	/**
	 * Lookahead character left by the last text token or comment; Integer.MAX_VALUE means none is
	 * held.
	 */
	private int peekedChar;
	/**
	 * Character classes: bit 1 marks whitespace, bit 2 regular characters, bit 4 the comment
	 * start; 0 marks delimiters.
	 */
	private final byte[] charClasses;

	public int tokenType;
	public String tokenText;
	public boolean hadWhitespace;
	/**
	 * The source's absolute position after reading the current token's first character.
	 */
	public long tokenOffset;
	private List<Entry> history;
	private int pushbackCount;

	private class Entry {
		private int type;
		private String text;
		public Entry(int type, String text) {
			this.type = type;
			this.text = text;
		}
	}

	public Tokenizer(ByteArrayBitInputStream source) {
		tokenBuffer = new char[40];
		peekedChar = Integer.MAX_VALUE;
		this.tokenType = -1;
		this.history = new ArrayList<Entry>();
		this.source = source;
		charClasses = new byte[0xFFFF];
		Arrays.fill(charClasses, (byte)2);
		charClasses[0] = 1;
		charClasses[9] = 1;
		charClasses[10] = 1;
		charClasses[12] = 1;
		charClasses[13] = 1;
		charClasses[32] = 1;
		// '%' starts a comment, while the delimiters '[', ']', '(', ')', '/', '<' and '>' end a
		// text token and are returned as single tokens.
		charClasses[37] = 4;
		charClasses[91] = 0;
		charClasses[93] = 0;
		charClasses[40] = 0;
		charClasses[41] = 0;
		charClasses[47] = 0;
		charClasses[60] = 0;
		charClasses[62] = 0;
	}

	private final int scanToken() {
		// A stored end-of-input lookahead is treated as none, so the source is read again.
		int c = peekedChar < 0? Integer.MAX_VALUE: peekedChar;
		if (c == Integer.MAX_VALUE) {
			c = source.read();
			if (c < 0)
				return tokenType = -2;
		}
		tokenText = null;
		tokenType = c;
		peekedChar = Integer.MAX_VALUE;
		tokenOffset = source.getAbsolutePosition();
		hadWhitespace = false;
		byte cls = charClasses[c];
		
		while(0 != (cls & 1)) {
			c = source.read();
			if (c < 0)
				return tokenType = -2;
			cls = charClasses[c];
			hadWhitespace = true;
		}
		// Set again after skipping whitespace, so the offset belongs to the token's first
		// character.
		tokenOffset = source.getAbsolutePosition();
		if (0 != (cls & 2)) {
			int len = 0;
			do {
				if (len >= tokenBuffer.length)
					tokenBuffer = Arrays.copyOf(tokenBuffer, tokenBuffer.length << 1);
				tokenBuffer[len++] = (char)c;
				c = source.read();
			} while(((c < 0? (byte)1: charClasses[c]) & 2) != 0);
			peekedChar = c;
			tokenText = String.copyValueOf(tokenBuffer, 0, len);
			return tokenType = -3;
		}
		else if (0 != (cls & 4)) {
			// skip the comment up to the end of the line
			while((c = source.read()) != 10 && c != 13 && c >= 0)
				;
			peekedChar = c;
			// Recursing with the line end as lookahead treats it as whitespace before the next
			// token.
			return scanToken();
		}
		else
			return tokenType = c;
	}

	public void nextToken() {
		Tokenizer.Entry entry;
		if (pushbackCount > 0) {
			// Example: with history A, B, C and two unread calls, this returns B and then C. Only
			// type and text are restored; tokenOffset and hadWhitespace keep the values of the
			// last scan.
			entry = history.get(history.size() - pushbackCount);
			tokenText = entry.text;
			tokenType = entry.type;
			pushbackCount--;
		}
		else {
			scanToken();
			history.add(new Tokenizer.Entry(tokenType, tokenText));
			// Keeping only three scanned tokens bounds how far unread can go back.
			if (history.size() > 3)
				history.remove(0);
		}
	}

	public void unread() {
		if (pushbackCount >= history.size())
			throw new IllegalStateException("No further pushback possible");
		pushbackCount++;
	}

	public void close() {
		tokenBuffer = null;
		history.clear();
		// After close, nextToken and unread fail with NullPointerException.
		history = null;
	}
}
