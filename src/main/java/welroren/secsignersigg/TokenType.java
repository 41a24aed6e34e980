/*
 * Classifies single input bytes for tokenizing: static predicates test membership in fixed byte
 * sets, and classify maps a byte plus one byte of lookahead to a token category. Java bytes are
 * signed, so values of 128 and above arrive negative and match none of the cases.
 */
package welroren.secsignersigg;

public enum TokenType {
    REGULAR,
    OBJECT_DELIMITER,
    ARRAY_DELIMITER,
    LETTER,
    WHITE_SPACE,
    COMMENT_DELIMITER;

    public static final byte[] WHITESPACE_BYTES = new byte[]{0,10,12,13};

    public static boolean isWhitespace(byte b) {
        switch (b) {
            case 32:
            case 13:
            case 10:
            case 12:
            case 9:
            case 0:
                return true;
            default:
                return false;
        }
    }

    public static boolean isDelimiter(byte b) {
        switch (b) {
            case 32:
            case 13:
            case 10:
            case 60: // <
            case 91: // [
            case 40: // (
            case 47: // /
                return true;
            default:
                return false;
        }
    }

    public static boolean isNameStart(byte b) {
        switch (b) {
            case 60: // <
            case 91: // [
            case 47: // /
                return true;
            default:
                return false;
        }
    }

    public static boolean isDelimiterStart(byte b) {
        switch (b) {
            case 91: // [
            case 47: // /
            case 60: // <
            case 40: // (
                return true;
            default:
                return false;
        }
    }


    /**
     * The double '<' check runs first and needs the lookahead byte; a single '<' falls through to
     * REGULAR. Quote characters count as LETTER, and only byte 32 maps to WHITE_SPACE, so the
     * other bytes that isWhitespace accepts classify as REGULAR.
     */
    static TokenType classify(byte input, byte next) {
        if (input == 60 /*<*/ && next == 60 /*<*/) {
            return OBJECT_DELIMITER;
        }

        if (65 <= input && input <= 90 || 97 <= input && input <= 122) {
            return LETTER;
        }

        switch (input) {
            case 34: // "
            case 39: // '
                return LETTER;
            case 32:
                return WHITE_SPACE;
            case 37: // %
                return COMMENT_DELIMITER;
            case 91: // [
                return ARRAY_DELIMITER;
        }

        return REGULAR;
    }

}
