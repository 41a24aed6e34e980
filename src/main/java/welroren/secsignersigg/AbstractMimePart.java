package welroren.secsignersigg;

import java.io.BufferedInputStream;
import java.io.IOException;

/**
 * Base class for MIME parts whose content is provided by subclasses.
 *
 */
public abstract class AbstractMimePart extends MimePart {
    private static final long serialVersionUID = 4575806833570522622L;

    /**
     * Stores the original MIME content.
     */
    protected byte[] rawContent;

    /**
     * Handler for the MIME content of this part.
     */
    protected HashAlgorithm contentHandler;

    protected AbstractMimePart(MailPart parent) {
        super(parent);
    }

    /**
     * Parses from the given input stream, information about the MIME part, the
     * children and the actual content in the message.
     *
     * @param in
     *            The input stream, positioned at the beginning of the message.
     * @param request The HTTP-request which led to the call to this method. Null if
     *     this is not called in the context of a HTTP-request.
     *
     * @throws IOException
     */
    @Override
    public abstract void parseContent(BufferedInputStream in,
            HttpRequest request) throws IOException;

    /**
     * Subclasses provide the content as a data source or as raw bytes.
     */
    public abstract DocumentContent getDataSource();

    public abstract byte[] getContentBytes();
}
