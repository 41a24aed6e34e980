/*
 * Parses one certificate XML element into an immutable holder: the constructor reads five child
 * elements in turn, keeping the id as text, Base64-decoding the certificate, OCSP response and CRL
 * into bytes, and parsing the OCSP production time as an XML date-time. The id and certificate are
 * required; the other three become null when absent. Any ParseException from getChild is logged
 * and rethrown as a new ParseException with error offset 0 that names the failing child and
 * includes the whole input element.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.Date;

/**
 * Wraps sign-me's certificateV2
 */
public class CertificateV2Data {
    /**
     * Text of the required certificateId child, kept as is.
     */
    private final String certificateId;
    /**
     * Decoded bytes of the required certificate child.
     */
    private final byte[] certificate;
    private final byte[] ocspResponse;
    /**
     * Decoded CRL bytes, or null when the x509CRL child is absent.
     */
    private final byte[] x509Crl;
    /**
     * Null when ocspResponseProducedAt is absent; otherwise set by DateUtils.parseXmlDateTime, and
     * nothing here catches an exception it throws.
     */
    private final Date ocspResponseProducedAt;

    public CertificateV2Data(XmlElement certificateV2Node) throws ParseException {
        XmlElement certificateIdNode;
        try {
            certificateIdNode = certificateV2Node.getChild("certificateId");
        } catch (ParseException ex) {
            Logger.logException(ex);
            throw new ParseException("Could not parse the certificateId node in sign-me's certificateV2 '" + certificateV2Node + "': " +  ex.getMessage(), 0);
        }
        // A missing id is a hard failure, unlike the optional OCSP and CRL children below.
        if(null == certificateIdNode) {
            throw new ParseException("certificateId node not found in the sign-me's certificateV2 '" + certificateV2Node + "'.", 0);
        }
        this.certificateId = certificateIdNode.getTextValue();
        
        XmlElement certificateNode;
        try {
            certificateNode = certificateV2Node.getChild("certificate");
        } catch (ParseException ex) {
            Logger.logException(ex);
            throw new ParseException("Could not parse the certificate node in sign-me's certificateV2 '" + certificateV2Node + "': " + ex.getMessage(), 0);
        }
        if(null == certificateNode) {
            throw new ParseException("certificate node not found in the sign-me's certificateV2 '" + certificateV2Node + "'.", 0);
        }
        this.certificate = Base64Codec.decode(certificateNode.getTextValue());
        
        XmlElement ocspResponseNode;
        try {
            ocspResponseNode = certificateV2Node.getChild("ocspResponse");
        } catch (ParseException ex) {
            Logger.logException(ex);
            throw new ParseException("Could not parse the ocspResponse node in sign-me's certificateV2 '" + certificateV2Node + "': " + ex.getMessage(), 0);
        }
        // Optional: null here means the element carried no OCSP response.
        this.ocspResponse = null == ocspResponseNode ? null : Base64Codec.decode(ocspResponseNode.getTextValue());
        
        XmlElement ocspResponseProducedAtNode;
        try {
            ocspResponseProducedAtNode = certificateV2Node.getChild("ocspResponseProducedAt");
        } catch (ParseException ex) {
            Logger.logException(ex);
            throw new ParseException("Could not parse the ocspResponseProducedAt node in sign-me's certificateV2 '" + certificateV2Node + "': " + ex.getMessage(), 0);
        }
        if(null != ocspResponseProducedAtNode) {
            this.ocspResponseProducedAt = DateUtils.parseXmlDateTime(ocspResponseProducedAtNode.getTextValue());
        } else {
            this.ocspResponseProducedAt = null;
        }
        
        XmlElement x509CRLNode;
        try {
            x509CRLNode = certificateV2Node.getChild("x509CRL");
        } catch (ParseException ex) {
            Logger.logException(ex);
            throw new ParseException("Could not parse the x509CRL node in sign-me's certificateV2 '" + certificateV2Node + "': " + ex.getMessage(), 0);
        }
        this.x509Crl = null == x509CRLNode ? null : Base64Codec.decode(x509CRLNode.getTextValue());
    }

    /**
     * Returns the stored array reference itself, so callers share it with this object.
     */
    public byte[] getOcspResponse() {
        return this.ocspResponse;
    }
}
