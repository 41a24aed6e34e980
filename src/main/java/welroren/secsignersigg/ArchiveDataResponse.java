package welroren.secsignersigg;

/**
 * The response of an ArchiSafe ArchiveDataRequest.
 */
public class ArchiveDataResponse extends ArchiveResponse3
{
    /** The single results of this response. */
    private ArchiveDataElement[] elements;

    /**
     * Creates a new ArchiSafe ArchiveDataResponse.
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
     * @param elements
     *            --> the single elements of this response. May be null.
     */
    public ArchiveDataResponse(boolean esor121, String requestId, String profile, int code,
        Integer minorCode, String statusMsg, ArchiveDataElement[] elements)
    {
        super(esor121, requestId, profile, code, minorCode, statusMsg);
        this.elements = elements;
    }

    /* (non-Javadoc)
     * @see welroren.secsignersigg.ArchiveResponse3#buildResponse()
     */
    @Override
    public XmlElement buildResponse()
    {
        XmlElement root = new XmlElement("tresor", "ArchiveDataResponse");
        // The result comes first, then the per-object data.
        super.fillResponse(root, null);

        if(null != elements)
        {
            if(isEsor121())
            {
                // 1.2.1 permits at most one element; more is a programming error, not a request
                // error.
                if(elements.length > 1)
                    throw new IllegalStateException(
                        "TR-ESOR 1.2.1 ArchiveDataResponse has " + elements.length + " single responses.");
                // An empty array writes no data, and the XAIPData nodes go straight under the
                // root.
                if(elements.length == 1)
                    addXaipData(elements[0], root);
            }
            else
            {
                // add ResponseDataElementSequence:
                XmlElement rdes = new XmlElement("tresor", "ResponseDataElementSequence");
                root.addChild(rdes);

                // In 1.1 each element gets its own result, AOID and data sequence, in array order.
                for(ArchiveDataElement element : elements)
                {
                    // add ResponseDataElement:
                    XmlElement rde = new XmlElement("tresor", "ResponseDataElement");
                    rdes.addChild(rde);

                    // add result:
                    addResult(rde, element.getCode(), element.getMinorCode(), element.getMessage());

                    // add AOID:
                    XmlElement aoid = new XmlElement("tresor", "AOID");
                    rde.addChild(aoid);
                    aoid.addText(new XmlText(element.getAoid()));

                    // add XAIPDataSequence with data:
                    XmlElement xds = new XmlElement("tresor", "XAIPDataSequence");
                    rde.addChild(xds);
                    addXaipData(element, xds);
                }
            }
        }
        return (root);
    }

    /**
     * Adds the XAIP locations of the current element to be answered.
     * 
     * @param element
     *            --> the current element to be answered.
     * @param parent
     *            --> the parent XAIPDataSequence node.
     */
    private static void addXaipData(ArchiveDataElement element, XmlElement parent)
    {
        LocationData[] dloc = element.getLocations();
        // A null location array adds no XAIPData nodes.
        if(null != dloc)
        {
            for(LocationData location : dloc)
            {
                XmlElement xdata = new XmlElement("tresor", "XAIPData");
                parent.addChild(xdata);
                addResult(xdata, location.getCode(), location.getMinorCode(), location.getMessage());

                // add DataLocation:
                XmlElement xdloc = new XmlElement("tresor", "DataLocation");
                xdata.addChild(xdloc);
                xdloc.addText(new XmlText(location.getValue()));
                // The attribute is set after the text child; only the node tree order matters
                // here.
                xdloc.setAttribute("Type", location.getType());

                // Only successful locations get a Value; failed ones report just their result and
                // location.
                if(location.getCode() == 0)
                {
                    XmlElement val = new XmlElement("tresor", "Value");
                    xdata.addChild(val);
                    // The node is cloned and reparented so the stored node is not moved into this
                    // tree.
                    XmlElement node = location.getNode().clone();
                    node.setParent(val);
                    val.addChild(node);
                }
            }
        }
    }
}
