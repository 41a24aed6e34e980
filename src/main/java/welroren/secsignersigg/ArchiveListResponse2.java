package welroren.secsignersigg;

/**
 *  The response of an ArchiSafe ArchiveListRequest.
 */
public class ArchiveListResponse2 extends ArchiveResponse3
{
    /** The result values per AOID. Null in case of an error. */
    private ArchiveListEntry[] entries;

    /**
     * Creates a new ArchiSafe ArchiveListResponse.
     * 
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
     * @param entries
     *            --> the result values per AOID. Null in case of an error.
     */
    public ArchiveListResponse2(String requestId, String profile, int code, Integer minorCode,
        String statusMsg, ArchiveListEntry[] entries)
    {
        // TR-ESOR V1.2.1 does not support this call:
        super(false, requestId, profile, code, minorCode, statusMsg);
        // The entries array is stored as passed.
        this.entries = entries;
    }

    /* (non-Javadoc)
     * @see welroren.secsignersigg.ArchiveResponse3#buildResponse()
     */
    @Override
    public XmlElement buildResponse()
    {
        // This response uses the tresorplus namespace, not tresor.
        XmlElement root = new XmlElement("tresorplus", "ArchiveListResponse");
        super.fillResponse(root, null);

        if(null != entries)
        {
            // AOID and VersionID nodes sit flat under the root, each AOID followed by its
            // versions.
            for(ArchiveListEntry entry : entries)
            {
                // add AOID:
                XmlElement a = new XmlElement("tresorplus", "AOID");
                root.addChild(a);
                a.addText(new XmlText(entry.getAoid()));

                // add VersionID:
                String[] versionIds = entry.getVersionIds();
                if(null != versionIds)
                {
                    for(String versionId : versionIds)
                    {
                        // add the VersionID node:
                        XmlElement vid = new XmlElement("tresorplus", "VersionID");
                        root.addChild(vid);
                        vid.addText(new XmlText(versionId));
                    }
                }
            }
        }
        return (root);
    }
}
