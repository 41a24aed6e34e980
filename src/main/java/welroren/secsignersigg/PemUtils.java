package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads PEM text: each "-----BEGIN label-----" ... "-----END label-----" block becomes one
 * document whose content is the Base64-decoded DER data and whose title is the label.
 */
public class PemUtils {

    private static final String BEGIN = "-----BEGIN ";
    private static final String END = "-----END ";
    private static final String DASHES = "-----";

    /**
     * Parses all PEM blocks of the given bytes.
     *
     * @return the blocks in their order, or null if the data holds no PEM block
     * @throws ParseException if a block is not closed or its Base64 text is invalid
     */
    public static DocumentContent[] parsePem(byte[] data) throws ParseException {
        return null == data ? null : parsePemString(new String(data, StandardCharsets.US_ASCII));
    }

    /**
     * Parses all PEM blocks of the given text.
     *
     * @return the blocks in their order, or null if the text holds no PEM block
     * @throws ParseException if a block is not closed or its Base64 text is invalid
     */
    public static DocumentContent[] parsePemString(String text) throws ParseException {
        List<DocumentContent> blocks = new ArrayList<>();
        int pos = text.indexOf(BEGIN);
        while (pos >= 0) {
            int labelEnd = text.indexOf(DASHES, pos + BEGIN.length());
            if (labelEnd < 0) {
                throw new ParseException("PEM header without closing dashes", pos);
            }
            String label = text.substring(pos + BEGIN.length(), labelEnd);
            String footer = END + label + DASHES;
            int bodyStart = labelEnd + DASHES.length();
            int bodyEnd = text.indexOf(footer, bodyStart);
            if (bodyEnd < 0) {
                throw new ParseException("PEM block '" + label + "' is not closed by " + footer, pos);
            }
            byte[] der;
            try {
                der = Base64Codec.decode(text.substring(bodyStart, bodyEnd));
            } catch (IllegalArgumentException e) {
                throw new ParseException("PEM block '" + label + "' holds invalid Base64 text: " + e.getMessage(), bodyStart);
            }
            blocks.add(new DocumentContent(der, label, null));
            pos = text.indexOf(BEGIN, bodyEnd + footer.length());
        }
        return blocks.isEmpty() ? null : blocks.toArray(new DocumentContent[0]);
    }
}
