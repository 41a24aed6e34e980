package welroren.secsignersigg;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;

/**
 * Splits the content of an XML tag into words and quoted strings. Character classes are set with
 * the add methods after reset(); a quote character ends a word and starts a quoted string that
 * runs to the same quote character, without escape sequences.
 */
public class XmlTokenizer {
    /** Token type at the end of the input. */
    private static final int TT_EOF = -1;
    /** Token type of a word. */
    private static final int TT_WORD = -3;

    private static final byte WHITESPACE = 1;
    private static final byte WORD = 2;
    private static final byte QUOTE = 4;

    /** Type of the last token: TT_EOF, TT_WORD, the quote character or a single other character. */
    public int ttype;
    /** Text of the last token, without the quotes of a quoted string. */
    public String sval;

    private final Reader reader;
    /** Triples of first character, last character and class; a later triple wins. */
    private int[] ranges = new int[0];
    private boolean skipWhitespace = true;
    /**
     * -2 means nothing is pushed back, since -1 is the end of input.
     */
    private int peeked = -2;

    public XmlTokenizer(Reader reader) {
        this.reader = reader;
    }

    /** Clears all character classes. */
    public void reset() {
        ranges = new int[0];
    }

    /** With true, Java whitespace separates tokens besides the added whitespace ranges. */
    public void setSkipWhitespace(boolean skipWhitespace) {
        this.skipWhitespace = skipWhitespace;
    }

    public void addWordRange(int from, int to) {
        setRange(from, to, WORD);
    }

    public void addQuote(int quote) {
        setRange(quote, quote, QUOTE);
    }

    public void addWhitespaceRange(int from, int to) {
        setRange(from, to, WHITESPACE);
    }

    private void setRange(int from, int to, byte cls) {
        ranges = Arrays.copyOf(ranges, ranges.length + 3);
        ranges[ranges.length - 3] = from;
        ranges[ranges.length - 2] = to;
        ranges[ranges.length - 1] = cls;
    }

    private int classOf(int c) {
        // The search runs from the last triple back, so a later add wins for overlapping
        // characters.
        for (int i = ranges.length - 3; i >= 0; i -= 3) {
            if (c >= ranges[i] && c <= ranges[i + 1]) {
                return ranges[i + 2];
            }
        }
        // A character in no range is class 0 and becomes a token of its own.
        return skipWhitespace && Character.isWhitespace(c) ? WHITESPACE : 0;
    }

    private int read() throws IOException {
        if (peeked != -2) {
            int c = peeked;
            peeked = -2;
            return c;
        }
        return reader.read();
    }

    /** Reads the next token into ttype and sval. */
    public int nextToken() throws IOException {
        int c = read();
        while (c >= 0 && classOf(c) == WHITESPACE) {
            c = read();
        }
        sval = null;
        if (c < 0) {
            return ttype = TT_EOF;
        }
        StringBuilder sb = new StringBuilder();
        int cls = classOf(c);
        if (cls == QUOTE) {
            int quote = c;
            // An unterminated quote runs to the end of input and still returns the quote type with
            // the text read so far.
            for (c = read(); c >= 0 && c != quote; c = read()) {
                sb.append((char) c);
            }
            sval = sb.toString();
            // The quote character is positive, so it never collides with TT_WORD or TT_EOF.
            return ttype = quote;
        }
        if (cls == WORD) {
            while (c >= 0 && classOf(c) == WORD) {
                sb.append((char) c);
                c = read();
            }
            // The character after the word is pushed back for the next call.
            peeked = c;
            sval = sb.toString();
            return ttype = TT_WORD;
        }
        // E.g. with the word range 'a'-'z' and the quote '"', the input ab="x y" gives word "ab",
        // then '=' with sval "=", then '"' with sval "x y".
        sval = String.valueOf((char) c);
        return ttype = c;
    }
}
