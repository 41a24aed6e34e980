package welroren.secsignersigg;

/**
 * The ArchiSafe V1.1/1.2.1 ArchiveDeletionRequest.
 */
public class ArchiveDeletionRequest extends ArchiSafeRequest
{
    /** The AOID of the XAIPs to delete. */
    private String[] aoids;

    /** The name of the requestor. Null if missing in the request. */
    private String requestorName;

    /** Information on the request. Null if missing in the request. */
    private String requestInfo;

    /**
     * Creates a new ArchiSafe ArchiveDeletionRequest.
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
    public ArchiveDeletionRequest(boolean esor121, XmlElement request) throws ArchiSafeException
    {
        // The third argument is true here, as in retrieval, unlike the data and evidence requests.
        super(esor121, request, true);

        XmlElement oi = getOptionalInputs();
        if(null != oi)
        {
            XmlElement[] a = oi.getChildrenNamed("ReasonOfDeletion");
            int n = (null == a ? 0 : a.length);
            // ReasonOfDeletion is optional, but when present it must occur once and hold exactly
            // one RequestorName and one RequestInfo.
            if(n > 0)
            {
                if(n > 1)
                    throw new ArchiSafeException(1, 5,
                    "ArchiveDeletionRequest contains " + n
                            + " ReasonOfDeletion nodes. It may contain 0 or 1.");

                XmlElement reason = a[0];
                a = reason.getChildrenNamed("RequestorName");
                n = (null == a ? 0 : a.length);
                if(n != 1)
                    throw new ArchiSafeException(1, 5,
                    "ArchiveDeletionRequest contains " + n
                            + " RequestorName nodes. It must contain exactly one.");
                // RequestorName is read with toString while RequestInfo is read with getTextValue.
                this.requestorName = a[0].toString();

                a = reason.getChildrenNamed("RequestInfo");
                n = (null == a ? 0 : a.length);
                if(n != 1)
                    throw new ArchiSafeException(1, 5,
                    "ArchiveDeletionRequest contains " + n
                            + " RequestInfo nodes. It must contain exactly one.");
                this.requestInfo = a[0].getTextValue();
            }
        }

        // read AOIDs:
        XmlElement[] a = request.getChildrenNamed("AOID");
        int n = (null == a ? 0 : a.length);
        // At least one AOID is required in every version.
        if(n < 1)
            throw new ArchiSafeException(1, 5,
                "ArchiveDeletionRequest contains no AOID nodes. It must contain at least 1.");

        // 1.2.1 allows a single AOID only; 1.1 allows any positive number.
        if(esor121 && n > 1)
            throw new ArchiSafeException(1, 5,
                "ArchiveDeletionRequest contains " + n
                        + " AOID nodes. In TR-ESOR 1.2.1 it must contain exactly 1.");

        // AOIDs keep their order in the request.
        this.aoids = new String[n];
        for(int i = 0; i < n; i++ )
        {
            this.aoids[i] = a[i].getTextValue();
        }
    }

    @Override
    public String getRequestName()
    {
        return ("welroren.secappserver.archisafe.ArchiSafeServer.processArchiveDeletionRequest");
    }

    /* (non-Javadoc)
     * @see welroren.secsignersigg.ArchiSafeRequest#createOperation(java.lang.String, int)
     */
    @Override
    public ArchiveResponse3 createOperation(String message, int minorCode)
    {
        // Error responses always use major code 1 and have null results.
        return new ArchiveDeletionResponse(isEnabled(), getRequestId(), getProfile(), 1, minorCode, message, null);
    }
}
