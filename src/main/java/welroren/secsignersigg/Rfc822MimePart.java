package welroren.secsignersigg;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * A MimePart whose single child is an embedded message (rfc822). This is
 * different from a multipart which has a sequence of independent parts.
 *
 */
public class Rfc822MimePart extends MimePart {

    public Rfc822MimePart(MailPart parent) {
        super(parent);
    }

    @Override
    public void parseContent(BufferedInputStream in, HttpRequest request)
            throws IOException {
        // The embedded message has its own full header, so it is read without a top line or
        // request.
        MimePart part = MimePart.parseStream(this, in, null, null);

        this.addChild(part);
    }

    @Override
    public byte[] encodeContent() throws IOException {
        int childCount = getChildCount();
        // Exactly one child, the embedded message, is required.
        if (childCount != 1) {
            throw new IOException("This message 822 part has " + childCount
                    + " children.");
        }

        // Combine the child's header and content bytes into this part's content
        MimePart kid = (MimePart) getChildAt(0);
        byte[] kidContent = kid.getMimeBytes();
        byte[] kidHeaders = kid.getHeaderBytes();

        ByteArrayOutputStream tmpOut = new ByteArrayOutputStream();
        tmpOut.write(kidHeaders);
        tmpOut.write(kidContent);

        // The child's header and content become this part's content, so the old header bytes are
        // cleared.
        setHeaderBytes((byte[]) null);
        setDecodedContent(tmpOut.toByteArray());

        return super.encodeContent();
    }
}
