/*
 * Reads the attributes and children that every ArchiSafe request element shares: the RequestID and
 * Profile attributes as strings, and at most one OptionalInputs child. A subclass says in its
 * constructor call whether OptionalInputs are allowed, and it supplies createOperation, through
 * which getErrorResponse also builds its answer.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;

public abstract class ArchiSafeRequest extends SecPKIRequest {
    private String requestId;
    private String profile;
    private XmlElement optionalInputs;
    private boolean enabled;

    /**
     * The enabled flag is stored as given and only returned by isEnabled; nothing in this class
     * reads it.
     */
    protected ArchiSafeRequest(boolean enabled, XmlElement requestNode, boolean optionalInputsAllowed) throws ArchiSafeException {
        this.enabled = enabled;
        // --- RequestID
        PrefixedName requestIdAttr = requestNode.getAttributeNode("RequestID");
        // A missing attribute leaves the field null, so getRequestId and getProfile can return
        // null.
        if (null != requestIdAttr) {
            this.requestId = requestIdAttr.toString();
        }

        // --- Profile
        PrefixedName profileAttr = requestNode.getAttributeNode("Profile");
        if (null != profileAttr) {
            this.profile = profileAttr.toString();
        }

        // --- OptionalInputs
        XmlElement[] optionalInputNodes = requestNode.getChildrenNamed("OptionalInputs");
        // A null result from getChildrenNamed counts as zero children, so a request without
        // OptionalInputs passes both checks below.
        int countOptionalInputs = (null == optionalInputNodes ? 0 : optionalInputNodes.length);
        // Two or more OptionalInputs children are always rejected, whether or not they are
        // allowed, and the message gives the count found.
        if (countOptionalInputs > 1) {
            throw new ArchiSafeException(1, 5,
                    "ArchiSafe request contains " + countOptionalInputs +
                    " OptionalInputs nodes. It must contain at most one.");
        } else if (countOptionalInputs > 0) {
            this.optionalInputs = optionalInputNodes[0];
            // The single node is stored first, but when OptionalInputs are not allowed the
            // exception ends construction, so no object exists to expose it.
            if (!optionalInputsAllowed) {
                throw new ArchiSafeException(1, 10,
                        "OptionalInputs are not supported in this ArchiSafe request.");
            }
        }
    }

    public String getRequestId() {
        return this.requestId;
    }

    public String getProfile() {
        return this.profile;
    }

    protected XmlElement getOptionalInputs() {
        return this.optionalInputs;
    }

    public abstract ArchiveResponse3 createOperation(String message, int resultMajor);

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * errorMajor is not passed on: errorMinor becomes the message and the result major is fixed at
     * 4.
     */
    @Override
    public SecPKIResponse getErrorResponse(int errorMajor, String errorMinor) {
        return createOperation(errorMinor, 4);
    }
}
