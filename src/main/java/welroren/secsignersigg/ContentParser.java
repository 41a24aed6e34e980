/*
 * Splits a PDF content-stream byte array into ContentOperator entries. parseCommands walks the
 * bytes once and classifies each position with TokenType. Words are packed into integer codes and
 * checked by knownOperatorCode, while other tokens are kept as raw byte tokens in a pending list.
 * When a known operator appears, it takes a copy of the pending tokens as its operands and the
 * list is emptied, so operands always come before their operator. Inline image data between BI, ID
 * and EI is copied as a single ID operand, and toText renders the result back as one line per
 * operator.
 */
package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContentParser {

    /**
     * Each code packs the operator's ASCII bytes into an int with the first byte highest, the same
     * way parseCommands builds codes, so a two-byte name like Tj is ('T' << 8) + 'j'.
     */
    public final static int apostrophe = 0x27;
    public final static int doubleQuotes = 0x22;
    public final static int B = 0x42;
    public final static int F = 0x46;
    public final static int G = 0x47;
    public final static int J = 0x4A;
    public final static int K = 0x4B;
    public final static int M = 0x4D;
    public final static int Q = 0x51;
    public final static int S = 0x53;
    public final static int W = 0x57;
    public final static int WStar = 0x572A;
    public final static int b = 0x62;
    public final static int bStar = 0x622A;
    public final static int BStar = 0x422A;
    public final static int c = 0x63;
    public final static int cm = 0x636d;
    public final static int cs = 0x6373;
    public final static int d = 0x64;
    public final static int d0 = 0x6430;
    public final static int d1 = 0x6431;
    public final static int Do = 0x446f;
    public final static int f = 0x66;
    public final static int fStar = 0x662A;
    public final static int g = 0x67;
    public final static int h = 0x68;
    public final static int i = 0x69;
    public final static int j = 0x6a;
    public final static int k = 0x6b;
    public final static int l = 0x6c;
    public final static int m = 0x6d;
    public final static int n = 0x6e;
    public final static int q = 0x71;
    public final static int re = 0x7265;
    public final static int rg = 0x7267;
    public final static int RG = 0x5247;
    public final static int ri = 0x7269;
    public final static int scn = 0x73636e;
    public final static int SCN = 0x53434e;
    public final static int s = 0x73;
    public final static int sc = 0x7363;
    public final static int SC = 0x5343;
    public final static int sh = 0x7368;
    public final static int w = 0x77;
    public final static int v = 0x76;
    public final static int gs = 0x6773;
    public final static int y = 0x79;
    public final static int TStar = 0x542a;
    public final static int Tc = 0x5463;
    public final static int Td = 0x5464;
    public final static int TD = 0x5444;
    public final static int Tf = 0x5466;
    public final static int Tj = 0x546a;
    public final static int TL = 0x544c;
    public final static int Tm = 0x546d;
    public final static int Tr = 0x5472;
    public final static int Ts = 0x5473;
    public final static int Tw = 0x5477;
    public final static int Tz = 0x547a;
    public final static int TJ = 0x544a;

    public final static int CS = 0x4353;
    public final static int BT = 0x4254;
    public final static int BX = 0x4258;
    public final static int ET = 0x4554;
    public final static int EX = 0x4558;

    public final static int BI = 0x4249;
    public final static int BDC = 0x424443;
    public final static int BMC = 0x424D43;
    public final static int ID = 0x4944;
    public final static int EI = 0x4549;
    public final static int EMC = 0x454D43;
    public final static int MP = 0x4D50;
    public final static int DP = 0x4450;
    /**
     * These are parallel arrays: the opener at each index is closed by the byte at the same index
     * in closeDelimiters.
     */
    private static final byte[] openDelimiters = new byte[] { '<', '(' };
    private static final byte[] closeDelimiters = new byte[] { '>', ')' };

    /**
     * <p>returns the passed operator-code (one or more byte) if it is a known operator,
     * returns -1 otherwise</p>
     */
    public final static int knownOperatorCode(final int code) {
        switch (code) {
        case doubleQuotes:
        case apostrophe:
        case B:
        case F:
        case G:
        case J:
        case K:
        case M:
        case Q:
        case S:
        case W:
        case b:
        case c:
        case d:
        case f:
        case g:
        case h:
        case i:
        case j:
        case k:
        case l:
        case m:
        case n:
        case q:
        case s:
        case v:
        case w:
        case y:
        case BStar:
        case BI:
        case BT:
        case BX:
        case CS:
        case DP:
        case Do:
        case EI:
        case ET:
        case EX:
        case ID:
        case MP:
        case RG:
        case SC:
        case TStar:
        case TD:
        case TJ:
        case TL:
        case Tc:
        case Td:
        case Tf:
        case Tj:
        case Tm:
        case Tr:
        case Ts:
        case Tw:
        case Tz:
        case WStar:
        case bStar:
        case cm:
        case cs:
        case d0:
        case d1:
        case fStar:
        case gs:
        case re:
        case rg:
        case ri:
        case sc:
        case sh:
        case BDC:
        case BMC:
        case EMC:
        case SCN:
        case scn:
            // Every listed constant falls through to here, so a known code comes back unchanged;
            // parseCommands treats any positive result as a known operator.
            return code;
        default:
            return -1;
        }
    }

    /**
     * <p>returns the name of the passed operator-code,
     * "unknown command" if the code is not known</p>
     */
    public final static String operatorName(final int operatorCode) {
        switch (operatorCode) {
        case M:
            return "M";
        case Q:
            return "Q";
        case BDC:
            return "BDC";
        case BMC:
            return "BMC";
        case EMC:
            return "EMC";
        case cm:
            return "cm";
        case w:
            return "w";
        case J:
            return "J";
        case j:
            return "j";
        case d:
            return "d";
        case i:
            return "i";
        case ri:
            return "ri";
        case gs:
            return "gs";
        case CS:
            return "CS";
        case sc:
            return "sc";
        case cs:
            return "cs";
        case SC:
            return "SC";
        case scn:
            return "scn";
        case SCN:
            return "SCN";
        case sh:
            return "sh";
        case g:
            return "g";
        case G:
            return "G";
        case rg:
            return "rg";
        case RG:
            return "RG";
        case k:
            return "k";
        case K:
            return "K";
        case s:
            return "s";
        case S:
            return "S";
        case f:
            return "f";
        case F:
            return "F";
        case fStar:
            return "f*";
        case b:
            return "b";
        case B:
            return "B";
        case bStar:
            return "b*";
        case W:
            return "W";
        case WStar:
            return "W*";
        case n:
            return "n";
        case BT:
            return "BT";
        case BX:
            return "BX";
        case ET:
            return "ET";
        case EX:
            return "EX";
        case Tf:
            return "Tf";
        case Td:
            return "Td";
        case Tj:
            return "Tj";
        case Tz:
            return "Tz";
        case TStar:
            return "T*";
        case Tm:
            return "Tm";
        case TD:
            return "TD";
        case TL:
            return "TL";
        case Tc:
            return "Tc";
        case Tw:
            return "Tw";
        case Ts:
            return "Ts";
        case Tr:
            return "Tr";
        case Do:
            return "Do";
        case l:
            return "l";
        case c:
            return "c";
        case v:
            return "v";
        case y:
            return "y";
        case h:
            return "h";
        case re:
            return "re";
        case m:
            return "m";
        case q:
            return "q";
        case ID:
            return "ID";
        case EI:
            return "EI";
        case BI:
            return "BI";
        case d0:
            return "d0";
        case d1:
            return "d1";
        // The two quote operators get word names instead of their single symbol.
        case apostrophe:
            return "quote";
        case MP:
            return "MP";
        case DP:
            return "DP";
        case TJ:
            return "TJ";
        case doubleQuotes:
            return "DQuote";
        default:
            return "unknown command";
        }
    }

    public static void sortByOperator(final List<ContentOperator> operators) {
        CollectionUtils.forEachNonNull(operators, ContentOperator::compact);
    }

    /**
     * <p>produces a list of pdfoperators</p>
     */
    public static List<ContentOperator> parseCommands(final byte[] content) {
        // Null or empty input yields a new empty, mutable list rather than null.
        if (content == null || content.length == 0) {
            return new ArrayList<>();
        }
        int filePos = 0;
        // Holds the position just after the last BI operator; ID later copies the image bytes from
        // here, or from the start if no BI came first.
        int imageStart = 0;
        final int length = content.length;
        // Holds the operand tokens gathered since the last known operator; each known operator
        // takes a copy, and then the list is cleared.
        List<byte[]> oldTokens = new ArrayList<>(6);
        List<ContentOperator> tmpCommands = new ArrayList<>();

        while (filePos < length) {
            // skip whitespace and stop if EOF
            filePos = skipWhitespace(content, filePos);
            // skipWhitespace returns length when only whitespace remains, which ends parsing.
            if (filePos == length) {
                break;
            }

            byte ch = content[filePos];
            byte ch2 = 0;
            // classify also sees the following byte, which is 0 when the current byte is the last
            // one.
            if (filePos + 1 < length) {
                ch2 = content[filePos + 1];
            }
            TokenType tokenType = TokenType.classify(ch, ch2);
            if (tokenType == TokenType.COMMENT_DELIMITER) {
                // skip the comment
                filePos = skipToDelimiter(content, filePos);
            } else if (tokenType == TokenType.LETTER) {
                // reads something like a command
                final int pdfOperatorStart = filePos;
                // Advances to the first delimiter byte or to the end, so filePos ends one past the
                // word.
                while (++filePos != length) {
                    if (TokenType.isDelimiter(content[filePos])) {
                        break;
                    }
                }
                int pdfOperatorEnd = filePos - 1;
                // A trailing byte that TokenType counts as a name start is not part of the
                // operator.
                if (TokenType.isNameStart(content[pdfOperatorEnd])) {
                    --pdfOperatorEnd;
                }
                int operatorCode = -1;

                // dont take more then three letters for an operator-code
                if (pdfOperatorEnd - pdfOperatorStart < 3) {
                    // extracts operator-code
                    int operatorCodeIndex = 0;
                    // Packs the word from its last byte upward, shifting each earlier byte 8 bits
                    // more; for the bytes 'r' and 'e' this gives ('r' << 8) + 'e', the re
                    // constant. Words over three bytes skip this and stay at -1.
                    int shiftBits = 0;
                    for (int x = pdfOperatorEnd; x > pdfOperatorStart - 1; --x) {
                        final byte letter = content[x];
                        operatorCodeIndex = operatorCodeIndex + (letter << shiftBits);
                        shiftBits = shiftBits + 8;
                    }
                    operatorCode = knownOperatorCode(operatorCodeIndex);
                    // Remembers where the inline image dictionary begins, right after the BI word.
                    if (operatorCode == BI) {
                        imageStart = filePos;
                    } else if (operatorCode == ID) {
                        // inline image data runs up to the next " EI "
                        while (filePos < content.length) {
                            if (filePos + 3 < content.length
                                    && TokenType.isWhitespace(content[filePos]) && content[filePos + 1] == 'E'
                                    && content[filePos + 2] == 'I'
                                    && TokenType.isWhitespace(content[filePos + 3])) {
                                break;
                            }

                            ++filePos;
                        }
                        // The scan stops on the whitespace before EI. Stepping to the E and
                        // copying filePos - imageStart - 1 bytes takes everything from after BI
                        // through the image data, leaving out that whitespace. If no EI is found,
                        // filePos ends at length + 1 and the copy runs to the last byte.
                        ++filePos;
                        byte[] imageBytes = new byte[filePos - imageStart - 1];
                        System.arraycopy(content, imageStart, imageBytes, 0, imageBytes.length);
                        tmpCommands.add(new ContentOperator(ID, imageBytes));
                        oldTokens.clear();
                        // Skips the step at the loop end, so the next pass starts at the E of EI.
                        continue;
                    }
                }
                if (operatorCode > 0) {
                    // The copy is needed because oldTokens is cleared and refilled for the next
                    // operator.
                    tmpCommands.add(new ContentOperator(operatorCode, new ArrayList<>(oldTokens)));
                    oldTokens.clear();
                } else {
                    // collect unknown operator codes
                    final int unknownLen = Math.max(0, pdfOperatorEnd - pdfOperatorStart + 1);
                    // Unknown or over-long words become operand tokens for the next known
                    // operator. The Math.max above keeps the length from going negative when the
                    // name-start trim moved the end before the start.
                    byte[] op = new byte[unknownLen];
                    System.arraycopy(content, pdfOperatorStart, op, 0, unknownLen);
                    oldTokens.add(op);
                }
            } else {
                // other parameter
                int tokenStart = filePos;
                int tokenEnd = filePos;
                boolean process = false;
                // process marks that a bracketed token was read, so the later scans are skipped.
                if (tokenType == TokenType.OBJECT_DELIMITER || tokenType == TokenType.ARRAY_DELIMITER) {
                    process = true;
                    int nestingDepth = 0; // for [ ]!!!
                    byte lastCh = ' ';
                    do {
                        // A backslash pair turns lastCh into a neutral byte, so an escaped
                        // backslash does not also escape the byte after it.
                        if (lastCh == '\\' && ch == '\\') {
                            lastCh = 'x';
                        } else {
                            lastCh = ch;
                        }
                        ++filePos;
                        if (filePos >= length) {
                            break;
                        }

                        ch = content[filePos];
                        // Line breaks are treated as spaces, so they never match a delimiter test.
                        if (ch == '\n' || ch == '\r') {
                            ch = ' ';
                        }
                        // An object token ends at the second of two adjacent '>' bytes.
                        if (tokenType == TokenType.OBJECT_DELIMITER && (lastCh == '>' && ch == '>')) {
                            break;
                        } else if (tokenType == TokenType.ARRAY_DELIMITER) {
                            // Inside an array, an unescaped '(' sets depth 1 and ')' resets it, so
                            // a ']' within a string does not end the array; here depth works as a
                            // flag, not a count.
                            if (ch == '(' && lastCh != '\\') { nestingDepth = 1; }
                            else if (ch == ')' && lastCh != '\\') { nestingDepth = 0; }
                            if (nestingDepth == 0 && ch == ']' && lastCh != '\\') { break; }
                        }
                    } while (true);
                    // Drops the opening bytes from the token: two for an object, one for an array.
                    if (tokenType == TokenType.OBJECT_DELIMITER) { tokenStart += 2; }
                    if (tokenType == TokenType.ARRAY_DELIMITER) { tokenStart++; }

                    // The end is the closing byte's position and is exclusive, so for [1 2] the
                    // token is bytes 1 to 3, which is 1 2.
                    tokenEnd = filePos;
                }

                final byte[] value;
                // Otherwise, a token that opens with '<' or '(' is read up to its matching closer,
                // counting nested openers of the same kind and ignoring escaped ones.
                if (!process) {
                    byte lastCh = ' ';
                    int nestingDepth = 0;
                    for (int delimitersArrayIdx = 0; delimitersArrayIdx < openDelimiters.length; ++delimitersArrayIdx) {
                        if (ch == openDelimiters[delimitersArrayIdx]) {
                            process = true;
                            tokenStart = filePos;
                            while (true) {
                                if (lastCh == '\\' && ch == '\\') {
                                    lastCh = 'x';
                                } else {
                                    lastCh = ch;
                                }
                                if (++filePos >= length) {
                                    // Setting the index past the array ends the for loop as well
                                    // as this inner loop.
                                    delimitersArrayIdx = openDelimiters.length;
                                    break;
                                }
                                ch = content[filePos];

                                if (ch == '\n' || ch == '\r') { ch = ' '; }
                                if (ch == openDelimiters[delimitersArrayIdx] && lastCh != '\\') { ++nestingDepth; }
                                if (ch == closeDelimiters[delimitersArrayIdx] && lastCh != '\\') {
                                    // Only the closer at depth 0 ends the token; for (a(b)c) the
                                    // inner ')' lowers depth from 1 to 0, and the last ')' at
                                    // index 6 ends it.
                                    if (nestingDepth == 0) {
                                        delimitersArrayIdx = openDelimiters.length;
                                        break;
                                    }

                                    --nestingDepth;
                                }
                            }
                        }
                    }
                    // Unlike the array case, the end includes the closer, so the example above
                    // keeps all seven bytes with both parentheses.
                    tokenEnd = filePos + 1;
                }
                if (!process) {
                    // Any other token runs up to the next whitespace or delimiter start, which is
                    // excluded.
                    tokenStart = filePos;
                    while (++filePos != length) {
                        ch = content[filePos];
                        if (TokenType.isWhitespace(ch) || TokenType.isDelimiterStart(ch)) { break; }
                    }
                    tokenEnd = filePos;
                }

                // a following name or array is not part of this token
                if (tokenEnd < length && (content[tokenEnd] == '/' || content[tokenEnd] == '[')) { --tokenEnd; }
                // The length is trimmed so the copy stays inside content: an unterminated string
                // leaves filePos at length and tokenEnd at length + 1, and one byte is removed.
                int arraySize = tokenEnd - tokenStart;
                // keep the token inside the content
                while (arraySize + tokenStart > content.length) { --arraySize; }
                // A negative span becomes an empty token.
                if (arraySize < 0) { arraySize = 0; }
                value = new byte[arraySize];
                System.arraycopy(content, tokenStart, value, 0, arraySize);
                oldTokens.add(value);
            }
            // A token that ran to the end stops the loop before content[filePos] is read.
            if (filePos >= length) { break; }

            // Bytes for which isDelimiterStart holds are left for the next pass to read as a token
            // start; any other byte is stepped over.
            if (!TokenType.isDelimiterStart(content[filePos])) { ++filePos; }
        }
        return tmpCommands;
    }

    /**
     * Writes one line per operator: each operand is decoded as UTF-8 and followed by a space, then
     * comes the operator name, so operands 1 and 0 before Td give 1 0 Td. The list must not be
     * null.
     */
    public static String toText(final List<ContentOperator> operators) {
        StringBuilder builder = new StringBuilder();
        for (ContentOperator op : operators) {
            if (op.operands != null) {
                for (byte[] bs : op.operands) {
                    builder.append(new String(bs, StandardCharsets.UTF_8)).append(" ");
                }
            }
            builder.append(op.name());
            builder.append("\n");
        }
        return builder.toString();
    }

    /**
     * <p>skips to the next delimitter (line-break or whitspace)</p>
     * @param inputBytes the bytes of content
     * @param position the start position
     * @return the new position
     */
    private static int skipToDelimiter(final byte[] inputBytes, int position) {
        final int length = inputBytes.length;
        while (position < length) {
            // Arrays.binarySearch needs TokenType.WHITESPACE_BYTES sorted ascending; otherwise
            // whitespace bytes can be missed.
            if (Arrays.binarySearch(TokenType.WHITESPACE_BYTES, inputBytes[position]) >= 0) { return position; }
            position += 1;
        }
        return position;
    }

    /**
     * <p>Skips whitespaces (incl. line-breaks)</p>
     * @param inputBytes the bytes of content
     * @param position the start position
     * @return the new position
     */
    private static int skipWhitespace(final byte[] inputBytes, int position) {
        final int length = inputBytes.length;
        while (position < length) {
            if (!TokenType.isWhitespace(inputBytes[position])) { break; }
            position++;
        }
        return position;
    }
}
