package welroren.secsignersigg;

/**
 * The response of an ArchiSafe ArchiveEvidenceRequest.
 * 
 */
public class ArchiveEvidenceResponse extends ArchiveResponse3
{
    /** The result values per AOID. Null in case of an error. */
    private ArchiveEvidenceElement[] results;

    /**
     * Creates a new ArchiSafe ArchiveEvidenceResponse.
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
    public ArchiveEvidenceResponse(boolean esor121, String requestId, String profile,
        int code, Integer minorCode, String statusMsg, ArchiveEvidenceElement[] results)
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
        XmlElement root = new XmlElement("tresor", "ArchiveEvidenceResponse");
        // The overall result comes first, then the evidence per AOID.
        super.fillResponse(root, null);

        if(null != results)
        {
            XmlElement ers = null;
            // The sequence container exists only for 1.1; in 1.2.1 evidence records go directly
            // under the root.
            if(!isEsor121())
            {
                ers = new XmlElement("tresor", "EvidenceResultSequence");
                root.addChild(ers);
            }
            for(ArchiveEvidenceElement er : results)
            {
                XmlElement r = null, er2 = null;
                // In 1.2.1 the xaip evidenceRecord node carries AOID and VersionID as attributes
                // and no per-entry result.
                if(isEsor121())
                {
                    // TR-ESOR V1.2.1 core API doesn't add the result at all!
                    er2 = new XmlElement("tresorxaip", "evidenceRecord");
                    root.addChild(er2);
                    er2.setAttribute("AOID", er.getAoid());
                    String s = er.getVersionId();
                    if(null != s) er2.setAttribute("VersionID", s);
                }
                else
                {
                    r = new XmlElement("tresor", "EvidenceResult");
                    ers.addChild(r);
                    addResult(r, er.getCode(), er.getMinorCode(), er.getMessage());
                    XmlElement a = new XmlElement("tresor", "AOID");
                    r.addChild(a);
                    a.addText(new XmlText(er.getAoid()));
                    String s = er.getVersionId();
                    if(null != s)
                    {
                        a = new XmlElement("tresor", "VersionID");
                        r.addChild(a);
                        a.addText(new XmlText(s));
                    }
                }

                // add ERS:
                String evidence;
                // Without an evidence record, an entry keeps only its result and identifiers.
                if(null != (evidence = er.getEvidenceRecord()))
                {
                    // outside TR-ESOR V1.2.1, the evidence record is wrapped in a tresor:evidenceRecord node:
                    if(!isEsor121())
                    {
                        er2 = new XmlElement("tresor", "evidenceRecord");
                        r.addChild(er2);
                    }
                    // r is reused for the asn1EvidenceRecord node, which is the one that holds the
                    // evidence text.
                    r = new XmlElement("ec", "asn1EvidenceRecord");
                    er2.addChild(r);
                    r.addText(new XmlText(evidence));
                }
            }
        }
        return (root);
    }
}
