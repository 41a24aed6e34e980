/*
 * Parses an ArchiveListRequest node into optional meta data search patterns and an optional date
 * interval from a single ArchiveEntry node. Any malformed part, or a request with neither
 * criterion, is rejected with ArchiSafeException(1, 5). The base constructor always gets the
 * V1.2.1 flag as false, so this request is never handled as V1.2.1-only. createOperation pairs it
 * with an ArchiveListResponse2 carrying the error.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.Date;

public class ArchiveListRequest extends ArchiSafeRequest
{
    /** The list of meta data search patterns to apply. Null if missing. */
    private MetaDataEntry[] metaData;

    /** The lower bound of the archive entry interval. Null if missing. */
    private Date after;

    /** The upper bound of the archive entry interval. Null if missing. */
    private Date before;

    /**
     * Creates a new ArchiSafe ArchiveListRequest.
     * 
     * @param request
     *            --> the request node.
     * 
     * @throws ArchiSafeException
     *             iff the request contains invalid or inconsistent data.
     */
    public ArchiveListRequest(XmlElement request) throws ArchiSafeException
    {
        // TR-ESOR V1.2.1 does not support this call:
        super(false, request, false);

        XmlElement[] a = request.getChildrenNamed("MetaData");
        // When getChildrenNamed returns null, metaData stays null, which the final check counts as
        // no meta data given.
        if(null != a)
        {
            int n = a.length;
            this.metaData = new MetaDataEntry[n];
            for(int i = 0; i < n; i++ )
            {
                XmlElement xe = a[i];
                // Each MetaData node must carry a category attribute; its PrefixedName is stored
                // through toString.
                PrefixedName q = xe.getAttributeNode("category");
            
                if(null == q)
                    throw new ArchiSafeException(1, 5,
                        "ArchiveListRequest contains no category attribute in the MetaData node " + i + ".");
                String category = q.toString();
                String value = xe.getTextValue();
                // A value of only whitespace, such as "  ", counts as empty, but an accepted value
                // is stored untrimmed.
                if(null == value || value.trim().isEmpty())
                    throw new ArchiSafeException(1, 5,
                        "ArchiveListRequest contains an empty meta data value in the MetaData node " + i + ".");
                this.metaData[i] = new MetaDataEntry(category, value);
            }
        }

        // get ArchiveEntry:
        a = request.getChildrenNamed("ArchiveEntry");
        int n = (null == a ? 0 : a.length);
        // Two or more ArchiveEntry nodes fail here; zero skips the interval block entirely.
        if(n > 1)
            throw new ArchiSafeException(1, 5,
                "ArchiveListRequest contains " + n
                        + " ArchiveEntry. It may contain at most one.");
        if(n > 0)
        {
            XmlElement e = a[0];
            PrefixedName q = e.getAttributeNode("after");
            if(null != q)
            {
                String s = q.toString();

                try
                {
                    // A ParseException is rethrown as ArchiSafeException so the reply shows the
                    // rejected text and the parser's message.
                    this.after = DateUtils.parseXmlDateTime(s);
                }
                catch(ParseException ex)
                {
                    throw new ArchiSafeException(1, 5,
                        "ArchiveListRequest ArchiveEntry.after \"" + s + "\" is no valid dateTime: " + ex.getMessage());
                }
            }
            // The same q is reused for the before attribute, parsed the same way as after.
            q = e.getAttributeNode("before");
            if(null != q)
            {
                String s = q.toString();
                try
                {
                    this.before = DateUtils.parseXmlDateTime(s);
                }
                catch(ParseException ex)
                {
                    throw new ArchiSafeException(1, 5,
                        "ArchiveListRequest ArchiveEntry.before \"" + s
                                + "\" is no valid dateTime: " + ex.getMessage());
                }
            }
            // An ArchiveEntry node must carry at least one bound; either one alone is accepted.
            if(null == this.after && null == this.before)
                throw new ArchiSafeException(1, 5,
                    "ArchiveListRequest contains neither a \"before\" nor an \"after\" attribute in the ArchiveEntry node.");
        }

        // At least one criterion must be set: meta data, a lower bound or an upper bound.
        if(null == this.metaData && null == after && null == before) throw new ArchiSafeException(1, 5,
            "ArchiveListRequest contains neither meta data to look for nor an archive entry interval.");
    }

    @Override
    public String getRequestName()
    {
        return ("welroren.secappserver.archisafe.ArchiSafeServer.processArchiveListRequest");
    }

    /* (non-Javadoc)
     * @see welroren.secsignersigg.ArchiSafeRequest#createOperation(java.lang.String, int)
     */
    @Override
    public ArchiveResponse3 createOperation(String message, int minorCode)
    {
        // The response takes no V1.2.1 flag because ArchiveListResponse2 always passes false;
        // major code 1 and null entries mark an error.
        return new ArchiveListResponse2(getRequestId(), getProfile(), 1, minorCode, message, null);
    }
}
