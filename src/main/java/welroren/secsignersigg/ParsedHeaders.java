package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.List;

/**
 * The header values of one MIME part, collected while MimePart reads the header lines.
 */
class ParsedHeaders
{
    /**
     * Fields stay null when their header was absent. They are package-private and filled directly
     * while the header lines are read.
     */
    String contentType;
    String boundary;
    boolean boundaryQuoted;
    String charset;
    String transferEncoding;
    String name;
    String filename;
    String smimeType;
    String contentId;
    String subject;
    String to;

    /** The content-* header lines, as they were read. */
    final StringBuilder contentHeaderBuffer = new StringBuilder();

    /** All other header lines. */
    final List<String> headerLines = new ArrayList<>();
}
