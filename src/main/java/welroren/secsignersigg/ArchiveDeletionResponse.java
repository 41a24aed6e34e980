package welroren.secsignersigg;

/**
 * The response of an ArchiSafe ArchiveDeletionRequest.
 * 
 */
public class ArchiveDeletionResponse extends ArchiveResponse3
{
    /** The result values per AOID. Null in case of an error. */
    private ArchiveDeletionElement[] results;

    /**
     * Creates a new ArchiSafe ArchiveDeletionResponse.
     * 
     * @param esor121
     *            --> the flag whether exclusively TR-ESOR V1.2.1 is used. False implies allowance of both V1.1 and
     *            V1.2.1.
     * @param requestId
     *            --> the request ID in this response. Null if there was no meaningful request ID to take over.
     * @param profile
     *            --> The profile in this response. Null if there was no meaningful profile to take over.
     * @param code
     *            --> the major result code of this response.
     * @param minorCode
     *            --> the optional minor result code of this response. May be null if not applicable or not mandatory.
     * @param statusMsg
     *            --> the message in english of this response. May be null.
     * @param results
     *            --> the result values per AOID. Null in case of an error.
     */
    public ArchiveDeletionResponse(boolean esor121, String requestId, String profile,
        int code, Integer minorCode, String statusMsg, ArchiveDeletionElement[] results)
    {
        super(esor121, requestId, profile, code, minorCode, statusMsg);
        this.results = results;
    }

    /* (non-Javadoc)
     * @see welroren.secsignersigg.ArchiveResponse3#buildResponse()
     */
    @Override
    public XmlElement buildResponse()
    {
        XmlElement root = new XmlElement("tresor", "ArchiveDeletionResponse");
        // The result comes first, then the per-AOID results.
        super.fillResponse(root, null);

        // In 1.2.1 no per-AOID results are written even when results are given.
        if(isEsor121())
        {
            // there's no DeletionResultSequence container in TR-ESOR V1.2.1
        }
        else if(null != results)
        {
            // In 1.1 the sequence is added only when results exist; on error only dss:Result
            // remains.
            XmlElement drs = new XmlElement("tresor", "DeletionResultSequence");
            root.addChild(drs);
            for(ArchiveDeletionElement dr : results)
            {
                XmlElement r = new XmlElement("tresor", "DeletionResult");
                drs.addChild(r);
                // Each DeletionResult holds its own result before its AOID.
                addResult(r, dr.getCode(), dr.getMinorCode(), dr.getMessage());
                XmlElement a = new XmlElement("tresor", "AOID");
                r.addChild(a);
                a.addText(new XmlText(dr.getAoid()));
            }
        }
        return (root);
    }
}
