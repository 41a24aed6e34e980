package welroren.secsignersigg;

/**
 * The ArchiSafe V1.1/1.2.1 ArchiveEvidenceRequest.
 */
public class ArchiveEvidenceRequest extends ArchiSafeRequest
{
    /** The AOID of the XAIP to get evidence for. */
    private String aoid;

    /** The list of versions of the XAIP to create evidence for. May be null if not provided. */
    private String[] versionIds;

    /**
     * Creates a new ArchiSafe ArchiveEvidenceRequest.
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
    public ArchiveEvidenceRequest(boolean esor121, XmlElement request) throws ArchiSafeException
    {
        super(esor121, request, false);

        XmlElement[] a = request.getChildrenNamed("AOID");
        int n = (null == a ? 0 : a.length);
        // Exactly one AOID is required; zero and several are both parameter errors.
        if(n != 1)
            throw new ArchiSafeException(1, 5,
                "ArchiveEvidenceRequest contains " + n + " AOID nodes. It must contain exactly 1.");
        this.aoid = a[0].getTextValue();
        // VersionID is optional; with none, versionIds stays null rather than an empty array.
        a = request.getChildrenNamed("VersionID");
        n = (null == a ? 0 : a.length);
        if(n > 0)
        {
            this.versionIds = new String[n];
            for(int i = 0; i < n; i++ )
            {
                this.versionIds[i] = a[i].getTextValue();
            }
        }
    }

    @Override
    public String getRequestName()
    {
        return ("welroren.secappserver.archisafe.ArchiSafeServer.processArchiveEvidenceRequest");
    }

    /* (non-Javadoc)
     * @see welroren.secsignersigg.ArchiSafeRequest#createOperation(java.lang.String, int)
     */
    @Override
    public ArchiveResponse3 createOperation(String message, int minorCode)
    {
        // Error responses always use major code 1 and have null results.
        return new ArchiveEvidenceResponse(isEnabled(), getRequestId(), getProfile(), 1, minorCode, message, null);
    }
}
