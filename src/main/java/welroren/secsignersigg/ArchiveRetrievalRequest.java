package welroren.secsignersigg;

import java.util.LinkedList;

/**
 * The ArchiSafe V1.1/1.2.1 ArchiveRetrievalRequest.
 */
public class ArchiveRetrievalRequest extends ArchiSafeRequest
{
    /** The list of AOIDs and associated versions to retrieve. */
    private NamedStringArray[] entries;

    /** Flag whether the evidence records shall be included. */
    private boolean includeErs;

    /**
     * Creates a new ArchiSafe ArchiveRetrievalRequest.
     * 
     * @param esor121
     *            --> the flag whether exclusively TR-ESOR V1.2.1 is used. False implies allowance of both V1.1 and
     *            V1.2.1.
     * @param request
     *            --> the request node.
     * 
     * @throws ArchiSafeException
     *             iff the request contains invalid or inconsistent data.
     */
    public ArchiveRetrievalRequest(boolean esor121, XmlElement request) throws ArchiSafeException
    {
        // The third argument is true here, as in deletion.
        super(esor121, request, true);

        // All children are read, so an AOID and the VersionID nodes after it are grouped by
        // document order. Other elements are ignored.
        XmlElement[] a = request.getChildrenNamed(null); // permits AOID and VersionID in random order

        LinkedList<NamedStringArray> list = new LinkedList<NamedStringArray>();

        String aoid = null;
        LinkedList<String> versionIds = null;
        for(XmlElement xe : a)
        {
            String either = xe.getTextValue();
            String localName = xe.getLocalName();
            if(localName.equalsIgnoreCase("AOID"))
            {
                // A new AOID closes the previous group, with null versions if it had none.
                if(null != aoid)
                    list.add(new NamedStringArray(aoid,
                        (versionIds == null ? null : versionIds.toArray(new String[0]))));
                aoid = either;
                versionIds = null;
            }
            else if(localName.equalsIgnoreCase("VersionID"))
            {
                // A VersionID before any AOID cannot be grouped and is rejected.
                if(null == aoid)
                    throw new ArchiSafeException(1, 5,
                        "ArchiveRetrievalRequest contains a VersionID node before a AOID node.");
                if(null == versionIds) versionIds = new LinkedList<String>();
                versionIds.add(either);
            }
        }
        if(null == aoid)
            throw new ArchiSafeException(1, 5,
                "ArchiveRetrievalRequest contains no AOID nodes. It must contain at least 1.");
        // The last group is added after the loop, since no later AOID closes it.
        list.add(new NamedStringArray(aoid, (versionIds == null ? null
            : versionIds.toArray(new String[0]))));

        this.entries = list.toArray(new NamedStringArray[0]);

        XmlElement oi = getOptionalInputs();
        if(null != oi)
        {
            a = oi.getChildrenNamed("IncludeERS");
            // IncludeERS only needs to be present; its content is not read.
            this.includeErs = (null == a ? 0 : a.length) > 0;
        }
    }

    @Override
    public String getRequestName()
    {
        return ("welroren.secappserver.archisafe.ArchiSafeServer.processArchiveRetrievalRequest");
    }

    /* (non-Javadoc)
     * @see welroren.secsignersigg.ArchiSafeRequest#createOperation(java.lang.String, int)
     */
    @Override
    public ArchiveResponse3 createOperation(String message, int minorCode)
    {
        // Error responses always use major code 1 and have null entries.
        return new ArchiveRetrievalResponse(isEnabled(), getRequestId(), getProfile(), 1, minorCode, message, null);
    }
}
