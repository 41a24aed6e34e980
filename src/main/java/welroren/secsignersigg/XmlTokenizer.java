package welroren.secsignersigg;

import java.io.IOException;
import java.io.Reader;

/**
 * Splits the content of an XML tag into words and quoted values. The character classes are set
 * by ranges; a later setting overrides an earlier one for the same character. Unlike
 * java.io.StreamTokenizer, quoted values are taken literally (no backslash escapes).
 */
public class XmlTokenizer {

    /** The token type at the end of the input. */
    public static final int TT_EOF = -1;

    /** The token type of a word. */
    public static final int TT_WORD = -3;

    private static final byte ORDINARY = 0;
    private static final byte WORD = 1;
    private static final byte QUOTE = 2;
    private static final byte WHITESPACE = 3;

    /** The type of the last token: TT_EOF, TT_WORD, the quote character or an ordinary character. */
    public int ttype;

    /** The text of the last token: the word, the quoted value without quotes or the character. */
    public String sval;

    private final Reader in;
    private final byte[] classes = new byte[Character.MAX_VALUE + 1];
    private boolean skipWhitespace = true;
    private int pushedBack = -2;

    public XmlTokenizer(Reader in) {
        this.in = in;
    }

    /**
     * Makes all characters ordinary.
     */
    public void reset() {
        java.util.Arrays.fill(classes, ORDINARY);
    }

    /**
     * @param skip whether white space at the start and end of quoted values is dropped
     */
    public void setSkipWhitespace(boolean skip) {
        this.skipWhitespace = skip;
    }

    public void addWordRange(int low, int high) {
        setRange(low, high, WORD);
    }

    public void addQuote(int quote) {
        classes[quote] = QUOTE;
    }

    public void addWhitespaceRange(int low, int high) {
        setRange(low, high, WHITESPACE);
    }

    /**
     * Reads the next token; white space between tokens is skipped.
     * @return the token type
     */
    public int nextToken() throws IOException {
        int c = read();
        while (c >= 0 && classes[c] == WHITESPACE) {
            c = read();
        }
        if (c < 0) {
            sval = null;
            return ttype = TT_EOF;
        }
        StringBuilder text = new StringBuilder();
        if (classes[c] == QUOTE) {
            int d;
            while ((d = read()) >= 0 && d != c) {
                text.append((char) d);
            }
            sval = skipWhitespace ? text.toString().trim() : text.toString();
            return ttype = c;
        }
        if (classes[c] == WORD) {
            while (c >= 0 && classes[c] == WORD) {
                text.append((char) c);
                c = read();
            }
            pushedBack = c;
            sval = text.toString();
            return ttype = TT_WORD;
        }
        sval = String.valueOf((char) c);
        return ttype = c;
    }

    private final void setRange(int low, int high, byte type) {
        for (int c = Math.max(0, low); c <= Math.min(Character.MAX_VALUE, high); c++) {
            classes[c] = type;
        }
    }

    private final int read() throws IOException {
        if (pushedBack != -2) {
            int c = pushedBack;
            pushedBack = -2;
            return c;
        }
        return in.read();
    }
}
