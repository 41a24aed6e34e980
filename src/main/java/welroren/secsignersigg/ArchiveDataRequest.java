package welroren.secsignersigg;

import java.util.NavigableMap;

/**
 * The ArchiSafe V1.1/1.2.1 ArchiveDataRequest.
 */
public class ArchiveDataRequest extends ArchiSafeRequest
{
    /** The objects to retrieve. */
    private ArchiveDataRequestElement[] objects;

    /**
     * Creates a new ArchiSafe ArchiveDataRequest.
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
    public ArchiveDataRequest(boolean esor121, XmlElement request) throws ArchiSafeException
    {
        // The third argument is false here, while deletion and retrieval pass true.
        super(esor121, request, false);

        if(esor121)
        {
            // read AOID, there's neither a DataLocationSequence container nor a RequestDataSequence container in TR-ESOR V1.2.1:
            XmlElement[] a = request.getChildrenNamed("AOID");
            int n = (null == a ? 0 : a.length);
            // Only zero AOIDs is rejected; with several, the first is used even though the message
            // says exactly 1.
            if(n < 1)
                throw new ArchiSafeException(1, 5,
                    "ArchiveDataRequest V1.2.1 contains " + n
                            + " AOID nodes. It must contain exactly 1.");
            // Only the first AOID is kept.
            String aoid = a[0].getTextValue();

            // read the DataLocation elements:
            LocationData[] locations = parseDataLocations(request, "V1.2.1");

            // TR-ESOR V1.2.1 allows only one AOID:
            this.objects = new ArchiveDataRequestElement[]
            {
                new ArchiveDataRequestElement(aoid, locations) };
        }
        else
        {
            // extract RequestData sequence:
            XmlElement[] b = request.getChildrenNamed("RequestDataSequence");
            int m = (null == b ? 0 : b.length);
            // Exactly one RequestDataSequence is required in 1.1; zero and several are both
            // parameter errors.
            if(m != 1)
                throw new ArchiSafeException(1, 5,
                    "ArchiveDataRequest contains " + m
                            + " RequestDataSequence nodes. It must contain exactly 1.");
            XmlElement requestDataSequence = b[0];

            // read the requests:
            XmlElement[] a = requestDataSequence.getChildrenNamed("RequestData");
            int n = (null == a ? 0 : a.length);
            if(n < 1)
                throw new ArchiSafeException(1, 5,
                    "ArchiveDataRequest RequestDataSequence contains no RequestData nodes. It must contain at least 1.");
            // The result array keeps the order of the RequestData nodes.
            this.objects = new ArchiveDataRequestElement[n];
            for(int i = 0; i < n; i++ )
            {
                // read AOID:
                XmlElement req = a[i];
                XmlElement[] c = req.getChildrenNamed("AOID");
                int p = (null == c ? 0 : c.length);
                // Only zero AOIDs is rejected; extra ones are ignored and the first is used.
                if(p < 1)
                    throw new ArchiSafeException(1, 5,
                        "ArchiveDataRequest RequestData " + i + " contains " + p
                                + " AOID nodes. It must contain exactly 1.");
                String aoid = c[0].getTextValue();

                // read DataLocation:
                c = req.getChildrenNamed("DataLocationSequence");
                p = (null == c ? 0 : c.length);
                // Exactly one DataLocationSequence is required in each RequestData.
                if(p != 1)
                    throw new ArchiSafeException(1, 5,
                        "ArchiveDataRequest RequestData " + i + " contains " + p
                                + " DataLocationSequence nodes. It must contain exactly 1.");
                // The diagnostic label names the RequestData index, so errors point to the failing
                // entry.
                LocationData[] locations = parseDataLocations(c[0], "RequestData " + i);

                this.objects[i] = new ArchiveDataRequestElement(aoid, locations);
            }
        }
    }

    /**
     * Parses the DataLocation child nodes of the current data location node.
     * 
     * @param dataLocationSequence
     *            --> the current data location sequence node.
     * @param location
     *            --> info on the current location for diagnostics.
     * @return the DataLocation child nodes of the current data location node.
     * @throws ArchiSafeException
     *             iff some data is invalid or inconsistent.
     */
    private static LocationData[] parseDataLocations(XmlElement dataLocationSequence, String location)
        throws ArchiSafeException
    {
        XmlElement[] a = dataLocationSequence.getChildrenNamed("DataLocation");
        int n = (null == a ? 0 : a.length);
        // At least one DataLocation is required; zero yields major 1 with minor 5, the parameter
        // error.
        if(n < 1)
            throw new ArchiSafeException(1, 5,
                "ArchiveDataRequest " + location + " DataLocationSequence contains no DataLocation nodes. It must contain at least 1.");
        LocationData[] locations = new LocationData[n];
        for(int i = 0; i < n; i++ )
            // DataLocation:
        {
            XmlElement xe = a[i];

            PrefixedName q = xe.getAttributeNode("Type");

            if(null == q)
                throw new ArchiSafeException(1, 5,
                    "Type attribute missing in DataLocation of " + location
                            + " of ArchiveDataRequest.");

            // The Type attribute is taken as the text of its attribute node.
            String type = q.toString();

            String value = xe.getTextValue();
            // The element's namespace map travels with the location as its attribute map.
            NavigableMap<String, String> namespaces = xe.getNamespaces();

            locations[i] = new LocationData(type, value, namespaces);
        }
        return (locations);
    }

    @Override
    public String getRequestName()
    {
        return ("welroren.secappserver.archisafe.ArchiSafeServer.processArchiveDataRequest");
    }

    /* (non-Javadoc)
     * @see welroren.secsignersigg.ArchiSafeRequest#createOperation(java.lang.String, int)
     */
    @Override
    public ArchiveResponse3 createOperation(String message, int minorCode)
    {
        // Error responses always use major code 1 and carry no elements.
        return new ArchiveDataResponse(isEnabled(), getRequestId(), getProfile(), 1, minorCode, message, null);
    }
}
