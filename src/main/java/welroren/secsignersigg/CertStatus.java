package welroren.secsignersigg;

import java.text.ParseException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * This class handles a single OCSP CertStatus (cert ID, status, ...)
 */
public class CertStatus
{
    // [certRevocationInfo] CertID status RevokedInfo
    private int status;

    // revocationTime GeneralizedTime
    private Date revocationTime;

    // optional CRLReason revocationReason [0] EXPLICIT
    private Integer revocationReason;

    // [certUnknown] null
    // [certGood] null
    //
    // thisUpdate GeneralizedTime
    private AsnTime thisUpdate;

    // optional nextUpdate [0] EXPLICIT GeneralizedTime
    private AsnTime nextUpdate;

    private OcspCertId certId;

    private Hashtable<ObjectIdentifier, Asn1Object> extensions;

    // optional: signature data
    private AlgorithmIdentifier signatureAlgorithm;
    private byte[] signature;

    private Date producedAt;

    private CertificateBase certificate; // the certificate carried in an IsisReqCert extension

    // index of the value field, returned by getLastValue()
    private int lastValue;

    // hash of the certificate and its algorithm, sent in a CertHash extension
    private byte[] certHash;
    private AlgorithmIdentifier certHashAlgorithm;

    // the issuer's certificate and public key, as the responder found them in the chain
    private byte[] issuerCertificate;
    private byte[] issuerKey;

    // constructor
    public CertStatus()
    {
        extensions = new Hashtable<ObjectIdentifier, Asn1Object>();
    }

    // setStatus
    public void setStatus(int status)
    {
        this.status = status;
    }

    // getStatus
    public int getStatus()
    {
        return status;
    }

    // setRevocationTime
    public void setRevocationTime(Date revocationTime)
    {
        this.revocationTime = revocationTime;
    }

    // getRevocationTime
    public Date getRevocationTime()
    {
        return revocationTime;
    }

    // setRevocationReason
    public void setRevocationReason(Integer revocationReason)
    {
        this.revocationReason = revocationReason;
    }

    // getRevocationReason
    public Integer getRevocationReason()
    {
        return revocationReason;
    }

    // setThisUpdate
    public void setThisUpdate(AsnTime thisUpdate)
    {
        this.thisUpdate = thisUpdate;
    }

    // getThisUpdate
    public Date getThisUpdate()
    {
        // A missing thisUpdate yields null instead of throwing, so callers must handle null.
        return null == thisUpdate ? null : thisUpdate.getDate();
    }

    // setNextUpdate
    public void setNextUpdate(AsnTime nextUpdate)
    {
        this.nextUpdate = nextUpdate;
    }

    // getNextUpdate
    public Date getNextUpdate()
    {
        // nextUpdate is optional in the response, and null here means it was absent.
        return null == nextUpdate ? null : nextUpdate.getDate();
    }

    // setCertId
    public void setCertId(OcspCertId certId)
    {
        this.certId = certId;
    }

    // getCertId
    public OcspCertId getCertId()
    {
        return certId;
    }

    // putExtension
    public void putExtension(ObjectIdentifier oid, Asn1Object ext)
    {
        extensions.put(oid, ext);

        // Storing the extension under its OID first means a later call with the same OID replaces
        // the map entry. An ISIS_REQ_CERT extension must be an IsisReqCert, or the cast throws
        // ClassCastException after the map has already been updated.
        if (oid.matchesDer(ObjectIdentifier.OID_1_3_36_8_3_10)) {
            setCertificate(((IsisReqCert)ext).getPublicKeyCertificate());
        }
    }

    // getExtension
    public CertificateExtension getExtension(ObjectIdentifier oid)
    {
        // The cast succeeds only for values that are CertificateExtension. putExtension accepts
        // any Asn1Object, so storing another type makes this getter throw. An absent OID returns
        // null.
        return (CertificateExtension) extensions.get(oid);
    }

    // setSignatureAlgorithm
    public void setSignatureAlgorithm(AlgorithmIdentifier signatureAlgorithm)
    {
        this.signatureAlgorithm = signatureAlgorithm;
    }

    // getSignatureAlgorithm
    public AlgorithmIdentifier getSignatureAlgorithm()
    {
        return signatureAlgorithm;
    }

    // setSignature
    public void setSignature(byte[] signature)
    {
        this.signature = signature;
    }

    // getSignature
    public byte[] getSignature()
    {
        return signature;
    }

    /**
     * @return the producedAt
     */
    public Date getProducedAt()
    {
        return producedAt;
    }

    /**
     * @param producedAt the producedAt to set
     */
    public void setProducedAt(Date producedAt)
    {
        this.producedAt = producedAt;
    }

    /**
     * @return the certificate carried in an IsisReqCert extension
     */
    public CertificateBase getCertificate()
    {
        return certificate;
    }

    /**
     * @param certificate the certificate carried in an IsisReqCert extension
     */
    public void setCertificate(CertificateBase certificate)
    {
        this.certificate = certificate;
    }

    /**
     * @param issuerCertificate the encoded certificate of the issuer of the checked certificate
     */
    public void setIssuerCertificate(byte[] issuerCertificate)
    {
        this.issuerCertificate = issuerCertificate;
    }

    /**
     * @param issuerKey the encoded public key of the issuer of the checked certificate
     */
    public void setIssuerKey(byte[] issuerKey)
    {
        this.issuerKey = issuerKey;
    }

    public byte[] getCertHash()
    {
        return certHash;
    }

    public void setCertHash(byte[] certHash)
    {
        this.certHash = certHash;
    }

    public AlgorithmIdentifier getCertHashAlgorithm()
    {
        return certHashAlgorithm;
    }

    public void setCertHashAlgorithm(AlgorithmIdentifier certHashAlgorithm)
    {
        this.certHashAlgorithm = certHashAlgorithm;
    }

    // getLastValue()
    // returns the index of the value field
    public int getLastValue()
    {
        // lastValue is never assigned in this class, so this always returns 0.
        return lastValue;
    }

    // reasonName (static)
    public static String reasonName(int reasonCode)
    {
        // Code 7 has no name, so it falls to the default branch like any unlisted code. For
        // example, 7 yields "unknown (7)".
        switch (reasonCode) {
            default:
                return "unknown ("+reasonCode+")";

            case 0:  return "unspecified";
            case 1:  return "keyCompromise";
            case 2:  return "cACompromise";
            case 3:  return "affiliationChanged";
            case 4:  return "superseeded";
            case 5:  return "cessationOfOperation";
            case 6:  return "certificateHold";
            case 8:  return "removeFromCRL";
            case 9:  return "privilegeWithdrawn";
            case 10: return "aACompromise";
        }
    }

    // ToIndentedString
    public String toIndentedString(String indent, boolean omitFirstLeft)
    {
        // The output nests by four spaces per level, so indent2 is one level in and indent3 is two
        // levels in.
        final String indent2 = indent + "    " ;
        final String indent3 = indent + "        ";

        StringBuilder builder = new StringBuilder();

        // When omitFirstLeft is true the indent goes before the opening brace. toString passes
        // false, so no leading indent is written there.
        if (omitFirstLeft) {
            builder.append(indent);
        }
        builder.append("{\n");

        // The status codes are 0 good, 1 revoked and 2 unknown. Any other value prints only the
        // enclosing braces.
        switch (status) {
            case 0: // [good]
                builder.append(indent2+"[good]\n" );
                builder.append(indent2+"{\n");
                builder.append(indent3+"<null>\n");
                builder.append(indent2+"}\n");
                break;

            case 1: // [revoked]
                builder.append(indent2+"[revoked]\n");
                builder.append(indent2+"{\n");
                builder.append(indent3+"revocationTime = ");
                // A revoked status requires revocationTime to be set, or this line throws
                // NullPointerException.
                builder.append(revocationTime.toString()+'\n');

                if (null != revocationReason) {
                    builder.append(indent3+"[revocationReason]\n");
                    builder.append(indent3+"{\n");
                    // This is indent plus twelve spaces, one level deeper than indent3.
                    builder.append(indent+"            ");

                    builder.append(reasonName(revocationReason.intValue()));
                    builder.append("\n");

                    builder.append(indent3+"}\n");
                }

                builder.append(indent2+"}\n");

                break;

            case 2: // [unknown]
                builder.append(indent2+"[unknown]\n");
                break;
        }

        builder.append(indent);
        builder.append("}");

        return builder.toString();
    }

    // statusName
    public static String statusName(int statusCode)
    {
        switch (statusCode) {
            // Any code outside 0 to 2 maps to STATUS_ILLEGAL.
            default: return "STATUS_ILLEGAL";
            case 0: return "STATUS_OK";
            case 1: return "STATUS_REVOKED";
            case 2: return "STATUS_UNKNOWN";
        }
    }

    // toString
    public String toString()
    {
        return toIndentedString("", false);
    }

    // toIndentedExtensions
    public String toIndentedExtensions(String indent, boolean omitFirstLeft)
        throws ParseException
    {
        final String indent2 = indent + "    " ;

        StringBuilder builder = new StringBuilder();

        if (omitFirstLeft) {
            builder.append(indent);
        }
        builder.append("{\n");

        // Hashtable iteration order is unspecified, so the order of extensions in the output can
        // vary between runs.
        Iterator<Asn1Object> iterator = extensions.values().iterator();

        CertificateExtension extension;
        while (iterator.hasNext()) {
            // Each stored value must be a CertificateExtension, or this cast fails.
            extension = (CertificateExtension) iterator.next();

            builder.append(extension.getOid().toIndentedString(indent2, true));
            builder.append(" = ");
            builder.append(extension.toIndentedString(indent2, false)+'\n');
        }

        builder.append(indent);
        builder.append("}");

        return builder.toString();
    }

    // getArchiveCutoff: the date of the archive cutoff extension, or null without one
    public Date getArchiveCutoff()
    {
        CertificateExtension ext = getExtension(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_48_1_6));
        return (ext instanceof OcspArchiveCutoff) ? ((OcspArchiveCutoff) ext).getArchiveCutoff() : null;
    }
}
