package welroren.secsignersigg;

import java.nio.ByteBuffer;
import java.text.ParseException;

import welroren.secsignersigg.PsToken.TokenType;

/**
 * Lexial parser of PostScript data contained in an Adobe PostScript Type 1 font file.
 */
public class PostScriptParser {
	
	private ByteBuffer buffer;
	/**
	 * One token of lookahead: the buffer position is always past the pending token.
	 */
	private PsToken nextToken;
	private PsToken currentToken;
	private PsToken previousToken;
	
	/**
	 * Creates a new <code>PostScriptParser</code> instance for the given input data in
	 * accordance with the Adobe PostScript Language Reference.
	 * @param input postscript data
	 * @throws ParseException if reading data access fails
	 */
	public PostScriptParser(byte[] input) throws ParseException {
		buffer = ByteBuffer.wrap(input);
		// The first token is parsed eagerly, and its position field is not set here.
		nextToken = parseToken(null);
	}

	/**
	 * Parse the next token from the postscript data input.
	 * @return the token parsed or <code>null</code> on end of input
	 */
	public PsToken nextToken() throws ParseException {
		previousToken = currentToken;
		currentToken = nextToken;
		// Recorded before parsing ahead, so the pending token's position is where its scan began.
		// advance() rewinds to it.
		int pos = position();
		nextToken = parseToken(currentToken);
		if (nextToken != null) nextToken.position = pos;
		return currentToken;
	}

	/**
	 * Current position within buffer containing the postscript data.
	 * @return buffer position
	 */
	public int position() {
		return buffer.position();
	}

	/**
	 * Move to given data position.
	 * @param pos position
	 */
	public void setPosition(int pos) {
		buffer.position(pos);
	}
	
	/**
	 * Get the pending next token without advancing to it.
	 * @return the pending token
	 */
	public PsToken peekToken() {
		return nextToken;
	}

	/**
	 * Parses the next token from the postscript data buffer.
	 * @param psToken previous parsed token
	 * @return parsed token
	 * @throws ParseException if data access or parsing fails
	 */
	private final PsToken parseToken(final PsToken psToken) throws ParseException {
		while (buffer.hasRemaining()) {
			char c = readChar();
			switch (c) {
			case ' ', '\n', '\r', '\t', '\0': 
				// Ignore whitespace
				break;
			case '[':
				return new PsToken(c, TokenType.ARRAY_START);
			case ']':
				return new PsToken(c, TokenType.ARRAY_END);
			case '(':
				return readString();
			case ')':
				throw new ParseException("Unexpected closing parenthesis", buffer.position());
			case '{':
				return new PsToken(c, TokenType.PROC_START);
			case '}':
				return new PsToken(c, TokenType.PROC_END);
			case '>':
				// Dictionary end '>>'
				c = readChar();
				if (c == '>')
					return new PsToken(">>", TokenType.DICT_END);
				buffer.position(buffer.position() - 1);
				return new PsToken('>', TokenType.KEYWORD);
			case '<': 
				// Dictionary start '<<'
				c = readChar();
				if (c == '<')
					return new PsToken("<<", TokenType.DICT_START);
				buffer.position(buffer.position() - 1);
				return new PsToken('<', TokenType.KEYWORD);
			case '/':
				return new PsToken(readName(), TokenType.NAME);
			case '%': 
				readComment(); // Ignore PostScript comments
				break;
			default:
				// Ignore any other whitespace
				if (Character.isWhitespace(c)) break;
				// Steps back so readNumber sees the first character.
				buffer.position(buffer.position() - 1);
				PsToken numToken = readNumber();
				// Leading digits always form a number first. For "123abc" the number ends at the
				// first non-digit, and the rest becomes the next token.
				if (numToken != null) return numToken;
				String token = readName();
				if (token == null) {
					throw new ParseException("Segment data is corrupt. Could not read name/token at position "
						+ buffer.position(), buffer.position());
				}
				// Must check for [-|] RD token here for binary data
				if (token.equals("RD") || token.equals("-|")) {
					if (psToken == null || psToken.type != TokenType.INTEGER) {
						throw new ParseException(
							"Expected integer number before token '-|' or 'RD'", buffer.position());
					}
					int length = psToken.getIntValue();
					// The length must be below the remaining bytes, leaving room for the separator
					// byte readBinary skips.
					if (length < 0 || length >= buffer.remaining()) {
						throw new ParseException(
							"Invalid binary data length " + length, buffer.position());
					}
					return readBinary(length);					
				} 
				return new PsToken(token, TokenType.KEYWORD);
			}
		}
		return null;
	}
	
	/**
	 * Read the next character from the buffer.
	 * @return character
	 */
	private final char readChar() {
		return (char)buffer.get();
	}
	
	/**
	 * Tries to parse a Postscript number from current position. On parsing 
	 * failure the buffer is reset to the position before entering this method.
	 * @return token or null if not a number
	 */
	private final PsToken readNumber() {
		// The mark lets every failure path reset to the first character.
		buffer.mark();
		boolean digits = false;
		StringBuilder number = new StringBuilder();
		StringBuilder radixBuf = null;
		char c = readChar();
		// optional +/- sign
		if (c == '+' || c == '-') {
			number.append(c);
			c = readChar();
		}
		// one or more digits
		while (Character.isDigit(c)) {
			number.append(c);
			digits = true;
			// A number at the end of the buffer is returned directly, since no terminator follows.
			if (!buffer.hasRemaining())
				return new PsToken(number.toString(), TokenType.INTEGER);
			c = readChar();
		}
		// is real number with decimal point
		if (c == '.') {
			number.append('.');
			c = readChar();
		} // or integer number radix
		else if (c == '#') {
			// In base#digits form the digits before # become the radix, e.g. 8#17 gives 15.
			radixBuf = number;
			number = new StringBuilder();
			c = readChar();
		} // otherwise an integer number if digits were read
		else {
			if (number.length() != 0 && digits) {
				// Puts back the character that ended the digits.
				buffer.position(buffer.position() - 1);
				return new PsToken(number.toString(), TokenType.INTEGER);
			}
			buffer.reset();
			return null;
		}
		// one or more digits
		if (Character.isDigit(c)) {
			number.append(c);
			c = readChar();
			while (Character.isDigit(c)) {
				number.append(c);
				c = readChar();
			}
			// optional real number exponent
			if (c == 'E') {
				number.append('E');
				c = readChar();
				if (c == '-') {
					number.append('-');
					c = readChar();
				}
				// exponent value
				if (Character.isDigit(c)) {
					number.append(c);
					c = readChar();
					while (Character.isDigit(c)) {
						number.append(c);
						c = readChar();
					}
				} else {
					buffer.reset();
					return null;
				}
			}
			// Puts back the character that ended the number.
			buffer.position(buffer.position() - 1);
			if (radixBuf != null) {
				int r = Integer.parseInt(number.toString(), 
					Integer.parseInt(radixBuf.toString()));
				return new PsToken(String.valueOf(r), TokenType.INTEGER);
			}
			return new PsToken(number.toString(), TokenType.REAL);
		}
		buffer.reset();
		return null;
	}
	
	private final String readName() {
		StringBuilder name = new StringBuilder();
		while (buffer.hasRemaining()) {
			// The mark before each character lets a delimiter be pushed back for the next token.
			buffer.mark();
			char c = readChar();
			if (Character.isWhitespace(c) || c == '(' || c == ')' || 
				c == '<' || c == '>' || c == '[' || c == ']' || 
				c == '{' || c == '}' || c == '/' || c == '%') {
				buffer.reset();
				break;
			}
			name.append(c);
		}
		String result = name.toString();
		// An empty name yields null, so the caller can report corrupt data.
		return (result.isEmpty()) ? null : result;
	}

	private final String readComment() {
		StringBuilder comment = new StringBuilder();
		while (buffer.hasRemaining()) {
			char c = readChar();
			if (c == '\r' || c == '\n')
				break;
			comment.append(c);
		}
		return comment.toString();
	}

	private final PsToken readString() throws ParseException {
		StringBuilder string = new StringBuilder();
		// Balanced parentheses are kept literally, and only an unmatched ')' ends the string:
		// (a(b)c) gives a(b)c.
		int parCount = 0;
		while (buffer.hasRemaining()) {
			char c = readChar();
			switch (c) {
			case '(':
				parCount++;
				string.append('(');
				break;
			case ')':
				if (parCount == 0)
					return new PsToken(string.toString(), TokenType.STRING);
				string.append(')');
				parCount--;
				break;
			// Raw CR and LF each become \n, so a CR LF pair gives two.
			case '\n', '\r':
				string.append("\n");
				break;
			case '\\':
				char next = readChar();
				switch (next) {
				// Both the \n and \r escapes map to a newline.
				case 'n', 'r':
					string.append("\n");
					break;
				case 't':
					string.append('\t');
					break;
				case 'b':
					string.append('\b');
					break;
				case 'f':
					string.append('\f');
					break;
				case '\\':
					string.append('\\');
					break;
				case '(':
					string.append('(');
					break;
				case ')':
					string.append(')');
					break;
				}
				// Octal escape of up to three digits, e.g. \101 gives 'A'. A leading 8 or 9 fails
				// octal parsing and surfaces as a ParseException.
				if (Character.isDigit(next)) {
					StringBuilder num = new StringBuilder().append(next);
					while (num.length() < 3 && buffer.hasRemaining()) {
						buffer.mark();
						char d = readChar();
						if (d < '0' || d > '7') {
							buffer.reset();
							break;
						}
						num.append(d);
					}
					try {
						String octal = num.toString();
						string.append((char)Integer.parseInt(octal, 8));
					} catch (NumberFormatException e) {
						throw new ParseException(e.getMessage(), buffer.position());
					}
				}
				break;
			default:
				string.append(c);
			}
		}
		// An unterminated string yields null, the same as end of input.
		return null;
	}
	
	/**
	 * Read binary data from current position.
	 * @param length number of bytes to read
	 * @return binary token
	 */
	private final PsToken readBinary(int length) {
		// One separator byte follows RD or -| before the data.
		buffer.get(); // Ignore next character before binary data block
		byte[] data = new byte[length];
		buffer.get(data);
		return new PsToken(data, TokenType.BINARY);
	}

	/**
	 * Expect next token to be of <code>type</code>. If this method returns
	 * the caller may assume to have a token with the requested type.
	 * @param type next token type
	 * @return the token
	 * @throws ParseException if retrieving the next token failed 
	 *  or its type does not match
	 */
	public PsToken expect(TokenType type) throws ParseException {
		PsToken t = nextToken();
		if (t != null && t.type == type) {
			return t;
		}
		// These errors carry offset 0, not the buffer position.
		throw new ParseException("Found " + t + 
			" but expected " + type, 0);
	}

	/**
	 * Expect next token to be of <code>type</code> and of text equal to 
	 * <code>value</code>. If this method returns, the caller may assume 
	 * to have a token with the requested type and value.
	 * @param type next token type
	 * @param value next token text
	 * @return the token
	 * @throws ParseException if retrieving the next token failed or 
	 *  its type or text do not match
	 */
	public PsToken expectValue(TokenType type, String value) 
		throws ParseException {
		PsToken t = expect(type);
		if (!t.getText().equals(value)) {
			throw new ParseException("Found " + t + " but expected "
				+ value, 0);
		}
		return t;
	}
	
	/**
	 * Matches specified token of <code>type</code> and 
	 * <code>value</code> if <code>optional</code> is 
	 * <code>false</code>. If optional is <code>true</code>
	 * the next token is retrieved if the pending token is of
	 * the specified type and value. On match the token is returned, 
	 * otherwise nothing happens and <code>null</code> is returned.
	 * @param type next token type
	 * @param value next token value
	 * @param optional the token match is optional
	 * @return the token if match was successful otherwise <code>null</code> 
	 * @throws ParseException if retrieval of the next token failed or it 
	 *  does not match the expected type and value
	 */
	public PsToken matchOptional(TokenType type, String value, boolean optional) 
		throws ParseException {
		// When not optional, a mismatch throws instead of returning null.
		if (!optional) return expectValue(type, value);
		PsToken t = peekToken();
		if (t != null && t.type == type && t.getText().equals(value)) {
			return nextToken();
		}
		return null;
	}

	/**
	 * Advance back to the previous state of the parser. Only one step back is supported!
	 * @return new pending token after moving back
	 */
	public PsToken advance() {
		// Re-parsing starts from the pending token's recorded position. Only one step back works
		// because previousToken is cleared.
		setPosition(nextToken.position);
		nextToken = currentToken;
		currentToken = previousToken;
		previousToken = null;
		return currentToken;
	}

}
