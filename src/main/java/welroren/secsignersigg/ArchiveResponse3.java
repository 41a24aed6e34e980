package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

/**
 * Base class of all ArchiSafe V1.1/1.2.1 responses.
 */
public abstract class ArchiveResponse3 extends SecPKIResponse
{
    /** The flag whether exclusively TR-ESOR V1.2.1 is used. False implies allowance of both V1.1 and V1.2.1. */
    private boolean esor121;

    /** The request ID in this response. Null if there was no meaningful request ID to take over. */
    private String requestId;

    /** The profile in this response. Null if there was no meaningful profile to take over. */
    private String profile;

    /** The result code of this response. */
    private int code;

    /** The optional minor result code of this response. May be null. */
    private Integer minorCode;

    /**
     * Creates a new archive response.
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
     */
    protected ArchiveResponse3(boolean esor121, String requestId, String profile, int code,
        Integer minorCode, String statusMsg)
    {
        this.esor121 = esor121;
        this.requestId = requestId;
        this.profile = profile;
        this.code = code;
        this.minorCode = minorCode;
        // Only a major code of 0 counts as success for the inherited status; any other code,
        // warnings included, gives -1. Example: code 2 yields status -1.
        super.setStatusCode(0 == code ? 0 : -1);
        // The message set here is the one fillResponse later reads back through getStatusMsg for
        // dss:ResultMessage.
        super.setStatusMsg(statusMsg);
    }

    /**
     * Adds the required XML namespaces to the XML tree root.
     * 
     * @param root
     *            --> the XML tree.
     */
    public void addNamespaces(XmlElement root)
    {
        // These prefixes must match the ones the response builders pass to XmlElement, such as
        // "tresor", "dss", "ec" and "tresorplus".
        root.setNamespace("soapenv", "http://schemas.xmlsoap.org/soap/envelope/");
        // The version flag chooses the tresor namespace, so a 1.2.1 response and a 1.1 response
        // share element names but differ in namespace.
        root.setNamespace("tresor",
            isEsor121() ? "http://www.bsi.bund.de/tr-esor/api/1.2" : "http://www.bsi.bund.de/tr-esor/api/1.1");
        root.setNamespace("tresorxaip", isEsor121() ? "http://www.bsi.bund.de/tr-esor/xaip/1.2"
            : "http://www.bsi.bund.de/tr-esor/xaip/1.1");
        root.setNamespace("dss", "urn:oasis:names:tc:dss:1.0:core:schema");
        root.setNamespace("tresorplus", "http://s4plus.de/tr-esor/s4plus/1.0");
        root.setNamespace("xades", "http://uri.etsi.org/01903/v1.3.2#");
        root.setNamespace("ec", "http://www.bsi.bund.de/ecard/api/1.1");
    }

    /**
     * Builds the ArchiSafe response DOM tree.
     * 
     * @return the ArchiSafe response DOM tree.
     */
    public abstract XmlElement buildResponse();

    /**
     * Builds the basic result data of a response.
     * 
     * @param root
     *            --> the current XML tree root.
     * @param content
     *            --> the content of the response except dss:Result.
     */
    protected void fillResponse(XmlElement root, XmlElement content)
    {
        // RequestID and Profile are omitted, not written empty, when no value could be taken over.
        if(null != requestId) root.setAttribute("RequestID", requestId);
        if(null != profile) root.setAttribute("Profile", profile);
        // dss:Result always comes before the content node, so the child order is attributes,
        // Result, then content.
        addResult(root, code, minorCode, getStatusMsg());
        // A null content adds nothing; subclasses pass null and append their own children
        // afterwards.
        if(null != content) root.addChild(content);
    }

    /**
     * Adds a dss:Result node to the current response DOM tree.
     * 
     * @param root
     *            --> the current XML tree root.
     * @param code
     *            --> the major result code of this response.
     * @param minorCode
     *            --> the optional minor code.
     * @param statusMsg
     *            --> the optional status message.
     */
    protected static void addResult(XmlElement root, int code, Integer minorCode, String statusMsg)
    {
        // The Result node is attached to root before it is filled, so its children appear in the
        // order they are added below.
        XmlElement r = new XmlElement("dss", "Result");
        root.addChild(r);

        XmlElement rci = new XmlElement("dss", "ResultMajor");
        r.addChild(rci);
        // The major code goes through the same mapping as the minor code, so only codes 0 to 2
        // give a major result URI.
        rci.addText(new XmlText(resultUri(code)));

        // ResultMinor appears only when a minor code is given; an absent minor code leaves just
        // ResultMajor.
        if(null != minorCode)
        {
            rci = new XmlElement("dss", "ResultMinor");
            r.addChild(rci);
            rci.addText(new XmlText(resultUri(minorCode)));
        }

        if(null != statusMsg)
        {
            XmlElement stm = new XmlElement("dss", "ResultMessage");
            r.addChild(stm);
            // The message language is always marked as English, whatever text is passed.
            stm.setAttribute("xml:lang", "EN");
            stm.addText(new XmlText(statusMsg));
        }
    }

    /**
     * Builds the URI of result = major or minor code.
     * 
     * @param code
     *            --> the result or minor code.
     */
    protected static String resultUri(int code)
    {
        // Major and minor codes share one number space: 0 to 2 are major, 3 to 5 are common minor,
        // and 6 and up are archive minor. Example: resultUri(5) gives
        // "/resultminor/al/common#parameterError".
        switch(code)
        {
            case 0 :
                return "/resultmajor#ok";
            case 1 :
                return "/resultmajor#error";
            case 2 :
                return "/resultmajor#warning";

            case 3 :
                return "/resultminor/al/common#noPermission";
            case 4 :
                return "/resultminor/al/common#internalError";
            case 5 :
                return "/resultminor/al/common#parameterError";

            case 6 :
                return "/resultminor/arl/lowSpaceWarning";
            case 7 :
                return "/resultminor/arl/noSpaceError";
            case 8 :
                return "/resultminor/arl/existingAOID";
            case 9 :
                return "/resultminor/arl/empty";
            case 10 :
                return "/resultminor/arl/unknownOptionalInfo";
            case 11 :
                return "/resultminor/arl/unknownAOID";
            case 12 :
                return "/resultminor/arl/unknownLocation";
            case 13 :
                return "/resultminor/arl/requestOnlyPartlySuccessfulWarning";
            case 14 :
                return "/resultminor/arl/missingReasonOfDeletion";
            case 18 :
                return "/resultminor/arl/XAIP_NOK";
            case 21 :
                return "/resultminor/arl/XAIP_NOK_SIG";
            case 22 :
                return "/resultminor/arl/XAIP_NOK_ER";
            // Any code outside the listed set, such as 15 or -1, becomes the literal text "illegal
            // code" rather than an exception.
            default :
                return "illegal code";
        }
    }

    /**
     * Returns the flag whether exclusively TR-ESOR V1.2.1 is used. False implies allowance of both V1.1 and V1.2.1.
     * 
     * @return the flag whether exclusively TR-ESOR V1.2.1 is used.
     */
    protected boolean isEsor121()
    {
        return esor121;
    }
}
