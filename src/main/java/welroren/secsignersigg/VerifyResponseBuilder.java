/*
 * Builds a DSS VerifyResponse. The base class fills the result into the response and its
 * OptionalOutputs element, to which this class then appends a fixed signature policy identifier.
 * When an XAIP source is given, a re-parsed copy of its root follows inside Document/InlineXML,
 * and a ValidatedSignaturesCount element is added when a count is given.
 */
package welroren.secsignersigg;

import java.util.HashMap;

public class VerifyResponseBuilder extends ArchiveResponse3 {
    private XaipPackage xaipSource;

    private Integer validatedCount;

    public VerifyResponseBuilder(String requestId, String profile,
                                 int resultMajor, Integer resultMinor,
                                 String resultMessage, XaipPackage source, Integer validatedCount) {
        super(false, requestId, profile, resultMajor, resultMinor, resultMessage);
        this.xaipSource = source;
        this.validatedCount = validatedCount;
    }

    @Override
    public XmlElement buildResponse() {
        XmlElement verifyResponse = new XmlElement("dss", "VerifyResponse");
        XmlElement optionalOutputs = new XmlElement("dss", "OptionalOutputs");

        // The base class fills both elements; the policy, document and count are appended to
        // optionalOutputs only after that call.
        super.fillResponse(verifyResponse, optionalOutputs);

        XmlElement verifiedUnderSignaturePolicy = new XmlElement("dss", "VerifiedUnderSignaturePolicy");
        optionalOutputs.addChild(verifiedUnderSignaturePolicy);

        XmlElement defaultPolicy = new XmlElement("dss", "DefaultPolicy");
        verifiedUnderSignaturePolicy.addChild(defaultPolicy);

        XmlElement signaturePolicyIdentifier = new XmlElement("dss", "SignaturePolicyIdentifier");
        defaultPolicy.addChild(signaturePolicyIdentifier);

        signaturePolicyIdentifier.addText(new XmlText("http://www.bsi.bund.de/tr-esor/sigpolicy/verify-xaip"));

        // Updated XAIP-Container
        XmlElement updatedXaip = null;
        if (null != xaipSource) {
            XmlElement xaipRoot = xaipSource.getRootNode();

            try {
                // The root is encoded to text and parsed back, so the element added below is the
                // parse result rather than xaipRoot itself.
                String xaipEncoded = xaipRoot.encode(null, new HashMap<String, String>(), 3);
                updatedXaip = XmlParser.parseDecoded(xaipEncoded, null, null, false);
            } catch (Exception e) {
                Logger.logError("Cannot add the updated XAIP container to the VerifyResponse: " + e.getMessage());
                Logger.logException(e);
            }
        }

        if (null != updatedXaip) {
            XmlElement document = new XmlElement("dss", "Document");
            optionalOutputs.addChild(document);

            XmlElement inlineXML = new XmlElement("dss", "InlineXML");
            document.addChild(inlineXML);

            inlineXML.addChild(updatedXaip);
        }

        // A null count leaves the element out, while 0 is still written as "0".
        if (null != validatedCount) {
            XmlElement validatedSignaturesCount = new XmlElement("tresorplus", "ValidatedSignaturesCount");
            optionalOutputs.addChild(validatedSignaturesCount);
            validatedSignaturesCount.addText(new XmlText(validatedCount.toString()));
        }

        return verifyResponse;
    }
}
