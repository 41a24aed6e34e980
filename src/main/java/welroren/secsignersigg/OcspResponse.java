/*
 * Builds, parses, prints and checks DER-encoded OCSP responses, keeping both the ASN.1 tree
 * (ocspResponse and its nested sequences) and decoded fields such as producedAt, the responder
 * name or key hash, per-certificate statuses, extensions, the digest and the signature. A
 * successful response is built in two steps: the first constructor assembles the status, the
 * response type and an unsigned basic response, and setSignature then inserts the signature and
 * wraps the encoded basic response in an octet string. The parsing constructors take a byte array,
 * a stream or an existing Sequence and run parse. parse walks the tree by position, maps the
 * signature algorithm OID to a digest, hashes tbsResponseData and picks the responder certificate
 * from the embedded list. verify checks the signature against that hash with ECDSA (DER or plain r
 * and s) or RSA, and on success records the certificate it used.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

/**
 * OCSP response.
 */
public class OcspResponse extends Asn1Object implements AsnMarker {

    /**
     * Outer OCSPResponse sequence: element 0 is responseStatus and element 1, present only for a
     * successful response, is the [0]-tagged responseBytes. Every encoding method of this class
     * delegates to it.
     */
    private Sequence ocspResponse;
    /**
     * Fields for parts of an OcspResponse.
     */
    private Sequence tbsResponseData;
    /**
     * Set only when the responder ID is by name (tag 1). parse matches it against each embedded
     * certificate's subject to find the responder certificate.
     */
    private DistinguishedName responderName;
    private AsnTime producedAt;
    /**
     * May be null if the response does not contain the signing certificate.
     */
    private X509Cert responderCert;
    private ObjectIdentifier sigAlgOid;
    private byte[] signature;
    private HashAlgorithm digest;
    /**
     * The parameters of the PSS signature. Only set when a PSS signed response is parsed.
     */
    private PssParameters pssParams;
    /**
     * Hash of the encoded tbsResponseData under digest. It is computed at the end of parse and is
     * what verify checks the signature against. The building constructor does not set it.
     */
    private byte[] tbsHash;
    private AsnEnumerated responseStatus;

    /**
     * Status values as encoded in responseStatus. getResponseStatusText maps the same numbers with
     * literals, and 4 has no constant here, so it prints as "unknown".
     */
    public static int SUCCESSFUL = 0;
    public static int MALFORMED_REQUEST = 1;
    public static int INTERNAL_ERROR = 2;
    public static int TRY_LATER = 3;
    public static int SIG_REQUIRED = 5;
    public static int UNAUTHORIZED = 6;
    private ObjectIdentifier responseType;
    private Sequence responseBytes;
    /**
     * One-based version number: parse stores the encoded [0] value plus one, or 1 when the field
     * is absent.
     */
    private int version;
    /**
     * Tag of the ResponderID choice: 1 for by name, 2 for by key hash. Built responses always use
     * 1.
     */
    private int responderIdType;
    private OctetString responderKeyHash;
    /**
     * In a built response this holds only the extra certificates passed in; the responder
     * certificate is encoded ahead of them but is not kept here. After parsing it holds every
     * certificate in the list, or stays null if the list is absent.
     */
    private X509Cert[] certs;
    private Sequence responses;
    /**
     * Response-level extensions keyed by OID. Building adds only the nonce; parsing adds each
     * decoded responseExtension. getNonce and getExtension read from this table.
     */
    private Hashtable<ObjectIdentifier, Asn1Object> extensions = new Hashtable<ObjectIdentifier, Asn1Object>();
    private Sequence basicResponse;
    /**
     * Decoded statuses, index-aligned with the elements of responses; toIndentedString relies on
     * that alignment.
     */
    private CertStatus[] singleResponses;

    /**
     * Create a basic OCSP response with successful status. Call {@link #setSignature(byte[])} next.
     */
    public OcspResponse(X509Cert responderCert, boolean usePss, Date producedAt, X509Cert[] certs, CertStatus[] statusList, Asn1Object nonce, HashAlgorithm digest) throws ParseException {
        this.responderCert = responderCert;
        ocspResponse = new Sequence(true);

        // The status is fixed to SUCCESSFUL because this path always produces a basic response
        // body.
        responseStatus = new AsnEnumerated(BigInteger.valueOf(SUCCESSFUL));
        ocspResponse.addElement(responseStatus);
        responseBytes = new Sequence(true);
        // responseBytes sits under a [0] tag. Here it gets only the type OID; its octet-string
        // content is appended later by setSignature.
        ocspResponse.addElement(new DERTaggedObject(responseBytes,0,false));
        responseType = ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_48_1_1);
        responseBytes.addElement(responseType);
        // basicResponse holds tbsResponseData at 0, the signature algorithm at 1 and the
        // certificate list next. tbsResponseData and digest are now set, so computeTbsHash can
        // supply the hash to sign before setSignature is called.
        basicResponse = buildBasicResponse(responderCert, usePss, producedAt, certs, statusList, nonce, digest);
    }

    /**
     * Create an erroneous OCSP response with the given status code.
     */
    public OcspResponse(int errorStatus) {
        // Only the status is encoded. responseBytes, basicResponse, producedAt and the other
        // parsed fields stay null, so only the status getters and toIndentedString suit such an
        // object.
        ocspResponse = new Sequence(true);

        responseStatus = new AsnEnumerated(BigInteger.valueOf(errorStatus));
        ocspResponse.addElement(responseStatus);
    }

    /**
     * As side effects this sets digest, sigAlgOid and certs. Element order in the result is
     * tbsResponseData (0), algorithm (1) and certificates (2), and the certificates move to 3 once
     * setSignature inserts the signature.
     */
    private Sequence buildBasicResponse(X509Cert responderCert, boolean usePss, Date producedAt, X509Cert[] certs, CertStatus[] statusList, Asn1Object nonce, HashAlgorithm digest) throws ParseException {
        Sequence resp = new Sequence(true);
        resp.addElement(buildTbsResponseData(responderCert, producedAt, statusList, nonce));
        this.digest = digest;
        AlgorithmIdentifier sigAlgId;
        if (usePss) {
            sigAlgOid = ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_2_840_113549_1_1_10);

            // The PSS parameters carry the digest's OID and its output length in bytes, for
            // example 32 for a 32-byte digest.
            int hashLen = digest.getDigestLength();
            sigAlgId = new AlgorithmIdentifier(sigAlgOid, new PssParameters(digest.getOid(), hashLen));
        } else {
            // For non-PSS signing the digest supplies the combined signature OID, and the
            // algorithm parameters are NULL.
            sigAlgOid = digest.getSignatureOid();
            sigAlgId = new AlgorithmIdentifier(sigAlgOid, AsnNull.INSTANCE);
        }
        resp.addElement(sigAlgId);

        Sequence certsSeq = new Sequence(true);
        // The certificate list is wrapped in a [0] tag. The responder certificate is always
        // included, so a parser can match it to the by-name responder ID.
        resp.addElement(new DERTaggedObject(certsSeq, 0, false));
        // The responder's certificate comes first.
        certsSeq.addElement(responderCert);
        this.certs = certs;
        // A null certs array is allowed and yields a list holding only the responder certificate.
        if (null != certs) {
            for (X509Cert cert : certs) {
                certsSeq.addElement(cert);
            }
        }
        return resp;
    }

    /**
     * Requires the successful-response constructor; the error constructor leaves basicResponse and
     * responseBytes null. Index 2 places the signature between the algorithm and the certificate
     * list. basicResponse is encoded only at this point, so call this once and after all other
     * changes. A second call would insert another signature and append a second octet string.
     */
    public void setSignature(byte[] sig) {
        basicResponse.insertElement(new AsnOctetStringWithTag((byte)0, sig), 2);
        responseBytes.addElement(new OctetString(basicResponse.getEncoded()));
        this.signature = sig;
    }

    /**
     * Builds the tbsResponseData of the basic response.
     */
    private final Sequence buildTbsResponseData(X509Cert responderCert, Date producedAt, CertStatus[] statusList, Asn1Object nonce) throws ParseException {
        // Stored in the field so that computeTbsHash hashes exactly this sequence.
        tbsResponseData = new Sequence(true);
        // Version v1 is the default and is therefore not encoded.
        version = 1;
        responderName = responderCert.getSubject();
        // Tag 1 selects the by-name choice. The name is the responder certificate's subject.
        responderIdType = 1;
        tbsResponseData.addElement(new DERTaggedObject(responderName, responderIdType, false));

        this.producedAt = new AsnTime(producedAt, true);
        tbsResponseData.addElement(this.producedAt);

        responses = new Sequence(true);
        tbsResponseData.addElement(responses);
        // The caller's array reference is stored as is; toIndentedString reads it by index
        // alongside responses.
        singleResponses = statusList;
        // statusList must not be null, since the for-each would throw a NullPointerException. An
        // empty array gives an empty responses sequence.
        for (CertStatus certStat: statusList) {
            responses.addElement(buildSingleResponse(certStat));
        }
        // The [1] extensions element is added only when a nonce is given, and it then follows
        // responses.
        if (null != nonce) {
            // Nonce as response extension
            Sequence extensionsSeq = new Sequence(true);
            tbsResponseData.addElement(new DERTaggedObject(extensionsSeq,1,false));
            StringTransformAdapter ext = new StringTransformAdapter(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_48_1_2), false, nonce);
            extensionsSeq.addElement(ext);
            // The nonce is keyed by its own OID, which is the key getNonce looks up.
            extensions.put(ext.getOid(), ext);
        }
        return tbsResponseData;
    }

    /**
     * Builds one SingleResponse. A status other than 0, 1 or 2 raises a ParseException.
     */
    private static Sequence buildSingleResponse(CertStatus certStat) throws ParseException {
        /*SingleResponse ::= SEQUENCE {
	       certID                       CertID,
	       certStatus                   CertStatus,
	       thisUpdate                   GeneralizedTime,
	       nextUpdate         [0]       EXPLICIT GeneralizedTime OPTIONAL,
	       singleExtensions   [1]       EXPLICIT Extensions OPTIONAL }*/
        Sequence singleResp = new Sequence(true);

        /*CertID ::= SEQUENCE {
	       hashAlgorithm            AlgorithmIdentifier,
	       issuerNameHash     OCTET STRING, -- Hash of Issuer's DN
	       issuerKeyHash      OCTET STRING, -- Hash of Issuer's public key
	       serialNumber       CertificateSerialNumber }*/
        Sequence certIdSeq = new Sequence(true);
        singleResp.addElement(certIdSeq);
        OcspCertId certId = certStat.getCertId();
        certIdSeq.addElement(certId.getHashAlgorithm());
        certIdSeq.addElement(new OctetString(certId.getIssuerNameHash()));
        certIdSeq.addElement(new OctetString(certId.getIssuerKeyHash()));
        certIdSeq.addElement(new AsnInteger(certId.getSerialNumber()));
        /*CertStatus ::= CHOICE {
	       good    [0]     IMPLICIT NULL,
	       revoked [1]     IMPLICIT RevokedInfo,
	       unknown [2]     IMPLICIT UnknownInfo }*/
        final Asn1Object certStatObj;
        // The status number doubles as the context tag of the CertStatus choice: 0 (good) and 2
        // (unknown) carry NULL, and 1 (revoked) carries RevokedInfo. For example, a revoked status
        // with reason 1 gives [1] { time, [0] { ENUMERATED 1 } }.
        final int status = certStat.getStatus();
        switch (status) {
        case 0:
        case 2:
            certStatObj = AsnNull.INSTANCE;
            break;
        case 1:
            Sequence revokedSeq = new Sequence(true);
            revokedSeq.addElement(new AsnTime(certStat.getRevocationTime(), true));
            final Integer reason = certStat.getRevocationReason();
            if (null != reason) {
                // RevokedInfo ::= SEQUENCE {
                //     revocationTime        GeneralizedTime,
                //     revocationReason[0]   EXPLICIT CRLReason OPTIONAL }
                revokedSeq.addElement(new DERTaggedObject(new AsnEnumerated(BigInteger.valueOf(reason.intValue())), 0, false));
            }
            certStatObj = revokedSeq;
            break;
        default:
            // For example, status 3 fails with the message "certStat 3".
            throw new ParseException("certStat " + status, 0);
        }
        // The flag here differs from the one on the other tagged fields, matching the IMPLICIT
        // tagging of CertStatus in the definition above.
        singleResp.addElement(new DERTaggedObject(certStatObj, status, true));
        singleResp.addElement(new AsnTime(certStat.getThisUpdate(), true));
        final Date nextUpdate = certStat.getNextUpdate();
        // nextUpdate is optional and is encoded only when the status has one.
        if (null != nextUpdate) {
            singleResp.addElement(new DERTaggedObject(new AsnTime(nextUpdate, true), 0, false));
        }
        {// explicit singleExtensions tag [1]
            Sequence extensionsSeq = new Sequence(true);
            // The singleExtensions [1] wrapper is always encoded, even when none of the extensions
            // below apply and it stays empty.
            singleResp.addElement(new DERTaggedObject(extensionsSeq, 1, false));

            byte[] certHash;
            if (null != (certHash = certStat.getCertHash())) {
                extensionsSeq.addElement(new CertHashExtension(certStat.getCertHashAlgorithm(), certHash));
            }
            final Asn1Object requestedCert;
            // A certificate takes precedence over getLastValue, and a last value of 0 means no
            // requested-certificate extension is added.
            if (null != certStat.getCertificate()) {
                requestedCert = new IsisReqCert(certStat.getCertificate());
            } else if (0 != certStat.getLastValue()) {
                requestedCert = new IsisReqCert(certStat.getLastValue());
            } else {
                requestedCert = null;
            }
            if (null != requestedCert) {
                extensionsSeq.addElement(requestedCert);
            }
            // The archive cutoff extension is added only when the status carries a cutoff.
            if (null != certStat.getArchiveCutoff()) {
                extensionsSeq.addElement(new OcspArchiveCutoff(certStat.getArchiveCutoff()));
            }
        }
        return singleResp;
    }

    public OcspResponse(byte[] resp) throws ParseException, IOException {
        this(new ByteArrayInputStream(resp));
    }

    public OcspResponse(InputStream respStream) throws ParseException, IOException {
        // Reads a single DER object from the stream; a top level that is not a Sequence is
        // rejected.
        Asn1Object resp = DerParser.readDerObject(respStream);
        if (resp instanceof Sequence) {
            ocspResponse = (Sequence)resp;
        } else {
            throw new ParseException("Invalid OCSP resp class: " + resp.getClass().getName(), 0);
        }
        // false makes parse decode the outer response as well, not just the basic response.
        parse(false);
    }

    /**
     * If buildingResp is true, obj is a basic response that is wrapped into a new successful OCSP response.
     * Otherwise obj is a complete OCSP response.
     */
    public OcspResponse(Sequence obj, boolean buildingResp) throws ParseException {
        // Wraps an existing basic response into a new successful response, with the same layout as
        // the first constructor. The octet string is added at once because obj is taken as
        // complete, signature included.
        if (buildingResp) {
            ocspResponse = new Sequence(true);

            responseStatus = new AsnEnumerated(BigInteger.valueOf(SUCCESSFUL));
            ocspResponse.addElement(responseStatus);
            responseBytes = new Sequence(true);
            ocspResponse.addElement(new DERTaggedObject(responseBytes,0,false));
            responseType = ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_48_1_1);
            responseBytes.addElement(responseType);
            basicResponse = obj;
            responseBytes.addElement(new OctetString(basicResponse.getEncoded()));
        } else {
            ocspResponse = obj;
        }
        // With true, parse skips the outer layers it has just built and starts at basicResponse.
        parse(buildingResp);
    }

    /**
     * Decoding is by fixed positions and casts, so an element of an unexpected type ends in a
     * ClassCastException rather than a ParseException.
     */
    private final void parse(boolean buildingResp) throws ParseException, SignatureDefectException {
        if (!buildingResp) {
            // Decode OCSP response.
            responseBytes = null;
            responseStatus = (AsnEnumerated)ocspResponse.getElement(0);
            // For a non-successful status only responseStatus is decoded. The early return leaves
            // responseBytes null, which toIndentedString uses to print just the status.
            if (responseStatus.toBigInteger().intValue() != 0) {
                return;
            }
            responseBytes = (Sequence)((DERTaggedObject)ocspResponse.getElement(1)).asExplicit();
            responseType = (ObjectIdentifier)responseBytes.getElement(0);
            // Only the basic response type is accepted; any other type OID aborts parsing.
            if (!responseType.matchesDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_48_1_1)) {
                throw new ParseException("OCSP response type must be basic, but is: " + responseType.toString(), 0);
            }
            OctetString respOctets = (OctetString)responseBytes.getElement(1);
            basicResponse = null;
            try {
                // The octet string's content is itself DER and is parsed into basicResponse.
                // IOException is converted to ParseException so that callers see a single error
                // type.
                Asn1Object resp = DerParser.readDerObject(new ByteArrayInputStream(respOctets.getContent()));
                if (resp instanceof Sequence) {
                    basicResponse = (Sequence)resp;
                } else {
                    throw new ParseException("Invalid basic OCSP resp class: " + resp.getClass().getName(), 0);
                }
            } catch (IOException e) {
                throw new ParseException("OCSP response: error reading basic response: " + e.getMessage(), 0);
            }
        }

        // tbsIdx tracks the position because the version field is optional: when [0] is present,
        // every later element shifts by one.
        tbsResponseData = (Sequence)basicResponse.getElement(0);
        int tbsIdx = 0;

        /*     ResponseData ::= SEQUENCE {
               version              [0] EXPLICIT Version DEFAULT v1,
                    responderID             ResponderID,
                    producedAt              GeneralizedTime,
                    responses               SEQUENCE OF SingleResponse,
                    responseExtensions      [1] EXPLICIT Extensions OPTIONAL }

                  ResponderID ::= CHOICE {
                    byName               [1] Name,
                    byKey                [2] KeyHash }

     KeyHash ::= OCTET STRING
     */
        // tbsResponseData data - Default version is 1.
        DERTaggedObject elem = (DERTaggedObject)tbsResponseData.getElement(tbsIdx);
        if (elem.getTagNumber() == 0) {// Optional version field is present.
            // For example, an encoded 0 gives version 1 and an encoded 1 gives version 2.
            version = ((AsnInteger)elem.asExplicit()).toBigInteger().intValue() + 1;
            ++tbsIdx;
        } else {
            version = 1;
        }

        // responderID
        elem = (DERTaggedObject)tbsResponseData.getElement(tbsIdx++);
        // The tag picks the ResponderID choice: 1 fills responderName and 2 fills
        // responderKeyHash, and exactly one of them is set for the certificate matching below.
        responderIdType = elem.getTagNumber();
        switch (responderIdType) {
        case 1:
            setResponderName(elem);
            break;
        case 2:
            responderKeyHash = (OctetString)elem.asExplicit();
            break;
        default:
            throw new ParseException("OCSP responderID has unknown tag: " + elem.getTagNumber(), 0);
        }

        // producedAt
        producedAt = (AsnTime)tbsResponseData.getElement(tbsIdx++);

        responses = (Sequence)tbsResponseData.getElement(tbsIdx++);
        // The array is sized to the number of SingleResponses, so index i here matches element i
        // of responses.
        singleResponses = new CertStatus[responses.size()];
        // singleResponses
        for (int i = 0; i < responses.size(); i++) {
            CertStatus certStatus = new CertStatus();
            singleResponses[i] = certStatus;
            /*SingleResponse ::= SEQUENCE {
    certID                       CertID,
    certStatus                   CertStatus,
    thisUpdate                   GeneralizedTime,
    nextUpdate          [0]      EXPLICIT GeneralizedTime OPTIONAL,
    singleExtensions    [1]      EXPLICIT Extensions OPTIONAL }*/

            Sequence singleResponse = (Sequence)responses.getElement(i);

            /* CertID ::= SEQUENCE {
        hashAlgorithm       AlgorithmIdentifier,
        issuerNameHash      OCTET STRING, -- Hash of Issuer's DN
        issuerKeyHash       OCTET STRING, -- Hash of Issuer's public key
        serialNumber        CertificateSerialNumber }*/
            Sequence certID = (Sequence)singleResponse.getElement(0);
            // CertID fields are read by position: algorithm, issuer name hash, issuer key hash,
            // serial number.
            AlgorithmIdentifier hashAlg = new AlgorithmIdentifier((Sequence)certID.getElement(0));
            OctetString issuerNameHash = (OctetString)certID.getElement(1);
            OctetString issuerKeyHash = (OctetString)certID.getElement(2);
            AsnInteger serialNumber = (AsnInteger)certID.getElement(3);
            try {
                certStatus.setCertId(new OcspCertId(hashAlg, issuerNameHash.getContent(), issuerKeyHash.getContent(), serialNumber.toBigInteger()));
            } catch (IOException e) {
                throw new ParseException("Cannot read OCSP-CertID " + e, 0);
            }

            /*CertStatus ::= CHOICE {
        good        [0]     IMPLICIT NULL,
        revoked     [1]     IMPLICIT RevokedInfo,
        unknown     [2]     IMPLICIT UnknownInfo }*/

            elem = (DERTaggedObject)singleResponse.getElement(1);
            int certStatusType = elem.getTagNumber();
            // The status is stored as the raw tag number, the same numbering that
            // buildSingleResponse uses when building.
            certStatus.setStatus(certStatusType);
            switch (certStatusType) {
            case 0:
                // implicit NULL
                elem.asImplicit(5);
                break;
            case 1:
                // implicit SEQUENCE
                Sequence revSeq = (Sequence)elem.asImplicit(16);
                certStatus.setRevocationTime(((AsnTime)revSeq.getElement(0)).getDate());
                // A missing reason is set to null explicitly, so the CertStatus has no reason.
                if (revSeq.size() > 1) {
                    certStatus.setRevocationReason(Integer.valueOf(((AsnInteger)((DERTaggedObject)revSeq.getElement(1)).asExplicit()).toBigInteger().intValue()));
                } else {
                    certStatus.setRevocationReason((Integer)null);
                }
                break;
            case 2:
                // implicit NULL
                elem.asImplicit(5);
                break;
            default:
                throw new ParseException("OCSP response has unknown status: " + certStatusType, 0);
            }

            certStatus.setThisUpdate((AsnTime)singleResponse.getElement(2));
            // Elements after thisUpdate are optional and are dispatched by tag, so nextUpdate [0]
            // and singleExtensions [1] are each handled wherever they appear. Any other tag
            // aborts, with the response index i as the error offset.
            int singleResponseElemIdx = 3;
            // Optional nextUpdate [0] and singleExtensions [1].
            while (singleResponse.size() > singleResponseElemIdx) {
                elem = (DERTaggedObject)singleResponse.getElement(singleResponseElemIdx);
                final int nextElemTag = elem.getTagNumber();
                final Asn1Object nextElemTaggedObj = elem.asExplicit();
                switch (nextElemTag) {
                case 0:
                    certStatus.setNextUpdate((AsnTime)nextElemTaggedObj);
                    break;
                case 1:
                    Sequence singleExtensions = (Sequence)nextElemTaggedObj;
                    int extPos = 0;
                    try {
                        for (; extPos < singleExtensions.size(); ++extPos) {
                            // Each extension is decoded and stored on the CertStatus under its
                            // OID. On an IOException the error offset is the failing extension's
                            // position.
                            CertificateExtension ext = CertificateExtension.decodeExtension((Sequence)singleExtensions.getElement(extPos));
                            certStatus.putExtension(ext.getOid(), ext);
                        }
                    } catch (IOException e) {
                        throw new ParseException("Cannot parse single OCSP response extension: " + " " + e.getMessage(), extPos);
                    }
                    break;
                default:
                    throw new ParseException("Unknown tag in single response: " + nextElemTag, i);
                }
                singleResponseElemIdx++;
            }
        }

        // responseExtensions
        if (tbsIdx < tbsResponseData.size()) {
            Sequence responseExtensions = (Sequence)((DERTaggedObject)tbsResponseData.getElement(tbsIdx)).asExplicit();
            int extPos = 0;
            try {
                for (; extPos < responseExtensions.size(); ++extPos) {
                    Sequence extSeq = (Sequence)responseExtensions.getElement(extPos);
                    CertificateExtension ext = CertificateExtension.decodeExtension(extSeq);
                    // Because extensions is a Hashtable keyed by OID, a repeated OID keeps only
                    // the last occurrence.
                    extensions.put(ext.getOid(), ext);
                }
            } catch (Exception e) {
                throw new ParseException("Cannot parse OCSP response extension:  " + e.getMessage(), extPos);
            }
        }

        // signatureAlgorithm
        AlgorithmIdentifier sigAlg = new AlgorithmIdentifier((Sequence)basicResponse.getElement(1));
        // The signature algorithm OID decides the digest. For PSS it comes from the parameters;
        // otherwise it comes from the fixed table below, and an OID not in the table stops
        // parsing, so no object is created for it.
        sigAlgOid = sigAlg.getAlgorithm();
        if (sigAlgOid.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_1_10)) {
            pssParams = new PssParameters((Sequence)sigAlg.getParameters(), null);
            digest = DigestFactory.forOid(pssParams.getHashAlgorithm());
        } else {
            // PKCS #1 signature algorithms
            if (sigAlgOid.matchesDer(ObjectIdentifier.SHA1_WITH_RSA)) {
                // DigestCalculator is also the class used below to hash certificate public keys
                // against the responder key hash.
                digest = new DigestCalculator();
            } else if (sigAlgOid.matchesDer(ObjectIdentifier.SHA256_WITH_RSA)) {
                digest = new Sha256Digest();
            } else if (sigAlgOid.matchesDer(ObjectIdentifier.SHA384_WITH_RSA)) {
                digest = new Sha384Digest();
            } else if (sigAlgOid.matchesDer(ObjectIdentifier.SHA512_WITH_RSA)) {
                digest = new Sha512Digest();
            } else if (sigAlgOid.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_1_14)) {
                digest = new Sha224Digest();
            } else if (sigAlgOid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_14)) {
                digest = new Sha3256Digest();
            } else if (sigAlgOid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_15)) {
                digest = new Sha3384Digest();
            } else if (sigAlgOid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_16)) {
                digest = new Sha3512Digest();
            } else if (sigAlgOid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_13)) {
                digest = new Sha3224Digest();
            } else if (sigAlgOid.matchesDer(ObjectIdentifier.OID_1_3_36_3_3_1_2)) {
                digest = new Ripemd160Digest();
            } else if (sigAlgOid.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_1_4)) {
                digest = new MD5Digest();
            }  else if (sigAlgOid.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_1_2)) {
                digest = new Md2Digest();
            } else if (sigAlgOid.matchesDer(ObjectIdentifier.SHA512_256_WITH_RSA)) {
                digest = new Sha512256Digest();
                // ECDSA (X9.62)
            } else if (sigAlgOid.matchesDer(ObjectIdentifier.OID_1_2_840_10045_4_1)) {
                digest = new DigestCalculator();
            } else if (sigAlgOid.matchesDer(ObjectIdentifier.OID_1_2_840_10045_4_3_1)) {
                digest = new Sha224Digest();
            } else if (sigAlgOid.matchesDer(ObjectIdentifier.OID_1_2_840_10045_4_3_2)) {
                digest = new Sha256Digest();
            } else if (sigAlgOid.matchesDer(ObjectIdentifier.OID_1_2_840_10045_4_3_3)) {
                digest = new Sha384Digest();
            } else if (sigAlgOid.matchesDer(ObjectIdentifier.OID_1_2_840_10045_4_3_4)) {
                digest = new Sha512Digest();
            } else if (sigAlgOid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_9)) {
                digest = new Sha3224Digest();
            } else if (sigAlgOid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_10)) {
                digest = new Sha3256Digest();
            } else if (sigAlgOid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_11)) {
                digest = new Sha3384Digest();
            } else if (sigAlgOid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_12)) {
                digest = new Sha3512Digest();
            } else {
                throw new ParseException("Unknown hash algorithm used by this OCSP response: " + sigAlg, 0);
            }
        }
        // signature
        tbsHash = computeTbsHash();
        // The signature is always element 2 of the basic response, read as the octets of a bit
        // string.
        signature = ((AsnOctetStringWithTag)basicResponse.getElement(2)).getBitOctets();

        // certs
        if (basicResponse.size() > 3) {
            Sequence certList = (Sequence)((DERTaggedObject)basicResponse.getElement(3)).asExplicit();
            // The field is reset so that only a certificate from this list can be chosen. When
            // several certificates match, the last one wins.
            responderCert = null;
            LinkedList<X509Cert> memCertList = new LinkedList<X509Cert>();
            for (int i = 0; i < certList.size(); i++) {
                X509Cert cert = new X509Cert((Sequence)certList.getElement(i));
                memCertList.add(cert);
                if (responderName != null) {
                    if (cert.getSubject().equals(responderName)) {
                        responderCert = cert;
                    }
                } else if (responderKeyHash != null) {
                    // Pick the certificate whose public key hash matches.
                    DigestCalculator sha1 = new DigestCalculator();
                    sha1.update(cert.getEncodedPublicKey());
                    try {
                        if (Arrays.equals(responderKeyHash.getContent(), sha1.doFinal())) {
                            responderCert = cert;
                        }
                    } catch (Exception e) {
                        Logger.logWarning("OCSPKeyHashComp " + e);
                    }
                } else {// neither responder name nor key hash
                    if (isResponderCert(cert)) {
                        responderCert = cert;
                    }
                }
            }
            // Unlike in a built response, certs here includes the responder certificate.
            certs = memCertList.toArray(new X509Cert[0]);
        }

        // A missing responder certificate is not an error here; verify then requires the caller to
        // supply a certificate.
        if (null == responderCert) {
            Logger.logTrace("This OCSP response does not contain the signing certificate of this OCSP response.");
        }
    }

    /**
     * Throws for every certificate, so reaching it ends parsing with "OCSPNoRespId".
     */
    protected static boolean isResponderCert(X509Cert cert) throws ParseException {
        throw new ParseException("OCSPNoRespId", 0);
    }

    /**
     * @return The hash of the encoded tbsResponseData, computed with the response's digest algorithm.
     */
    public byte[] computeTbsHash() {
        // Hashes the whole DER encoding of tbsResponseData (tag, length and content), not just its
        // content.
        byte[] bytes = tbsResponseData.getEncoded();
        // Updates and finalizes the object returned by copy() rather than the digest field, which
        // parse, verify and getHashAlgOid keep using afterwards.
        final HashAlgorithm digest2 = digest.copy();
        digest2.update(bytes);
        return digest2.doFinal();
    }

    /**
     * Called when the responder ID tag has index 1.
     */
    final void setResponderName(DERTaggedObject elem) throws ParseException {
        // The by-name responder ID is explicitly tagged, and its content is the Name sequence.
        Sequence seq = (Sequence)elem.asExplicit();
        responderName = new DistinguishedName(seq);
    }

    /**
     * The encoding methods all delegate to the outer sequence, so this object encodes as the
     * complete OCSPResponse, status included.
     */
    @Override
    public byte[] getContent() {
        return ocspResponse.getContent();
    }

    @Override
    public void encodeTo(OutputStream stream) throws IOException {
        ocspResponse.encodeTo(stream);
    }

    @Override
    public byte[] getEncoded() {
        return ocspResponse.getEncoded();
    }

    @Override
    public long getContentLength() {
        return ocspResponse.getContentLength();
    }

    @Override
    public long getEncodedLength() {
        return ocspResponse.getEncodedLength();
    }

    /**
     * producedAt is null for error responses and for parsed non-successful ones, so call this only
     * on successful responses.
     */
    public Date getProducedAt() {
        return producedAt.getDate();
    }

    public Date getNextUpdate() {
        final ObjectIdentifier oidKey = ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_48_1_6);
        final OcspArchiveCutoff ext = (OcspArchiveCutoff)getExtension(oidKey);
        return  null != ext ? ext.getArchiveCutoff() : null;
    }

    public DistinguishedName getResponderName() {
        return responderName;
    }

    /**
     * After a successful verify this returns the certificate that verified the signature, which
     * may be the one the caller passed in.
     */
    public X509Cert getResponderCert() {
    	return responderCert;
    }

    public X509Cert[] getCerts() {
        return certs;
    }

    public CertStatus[] getSingleResponses() {
        return singleResponses;
    }

    /**
     * Returns null when the response carries no nonce extension.
     */
    public StringTransformAdapter getNonce() {
        return (StringTransformAdapter)extensions.get(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_48_1_2));
    }

    public CertificateExtension getExtension(ObjectIdentifier key) {
        return (CertificateExtension)extensions.get(key);
    }

    public ObjectIdentifier getSigAlgOid() {
        return sigAlgOid;
    }

    /**
     * For PSS the OID comes from the hash named in the parsed PSS parameters; otherwise it comes
     * from the digest picked for the signature OID.
     */
    public ObjectIdentifier getHashAlgOid() {
        return digest.getOid();
    }

    /**
     * Verify OCSP response using the certificate of the responder stored in the OCSP response or, if absent, the
     * given certificate.
     */
    public boolean verify(X509Cert cert) throws ParseException, VerificationException, SignatureDefectException {
    	final X509Cert certToUse;
    	// The embedded responder certificate is preferred, and the caller's certificate is used
    	// only when none was found.
    	if (null == responderCert) {
            Logger.logTrace("The OCSP response does not contain the OCSP responder's certificate. Will try to validate this OCSP response with the issuer certificate of the certificate to be verified.");
            if (null == cert) {
                throw new ParseException("The OCSP response does not contain the OCSP responder's certificate and the caller of this verification did not supply the issuer certificate of the certificate to be verified. Thus, no chance to verify this OCSP response's signature.", 0);
            }
            certToUse = cert;
        } else {
            certToUse = responderCert;
        }
        final SignatureAlgorithm encr;
        SignatureAlgorithm memarepr;
        boolean valid;

        // The padding scheme is RsaPssAlgorithm for PSS. It is replaced by Pkcs1v15Algorithm for
        // the RSA OIDs listed next and stays null for ECDSA, and it is used only in the date
        // checks at the end.
        memarepr = sigAlgOid.matchesDer(
                ObjectIdentifier.OID_1_2_840_113549_1_1_10) ? (SignatureAlgorithm)new RsaPssAlgorithm() : null;

        if (sigAlgOid.matchesDer(ObjectIdentifier.RSA_ENCRYPTION) || sigAlgOid.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_1_2) || sigAlgOid.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_1_4) || sigAlgOid.matchesDer(ObjectIdentifier.SHA1_WITH_RSA) || sigAlgOid.matchesDer(ObjectIdentifier.OID_1_3_14_3_2_29) || sigAlgOid.matchesDer(ObjectIdentifier.SHA256_WITH_RSA) || sigAlgOid.matchesDer(ObjectIdentifier.SHA384_WITH_RSA) || sigAlgOid.matchesDer(ObjectIdentifier.SHA512_WITH_RSA) || sigAlgOid.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_1_14) || sigAlgOid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_13) || sigAlgOid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_14) || sigAlgOid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_15) || sigAlgOid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_16) || sigAlgOid.matchesDer(ObjectIdentifier.SHA512_256_WITH_RSA) || sigAlgOid.matchesDer(ObjectIdentifier.OID_1_3_36_3_3_1_2)) {
            memarepr = new Pkcs1v15Algorithm();
        }

        int sigBits;
        int keyBits;
        // X9.62 ECDSA: the signature is a DER SEQUENCE of r and s. sigBits is the group order's
        // bit length and keyBits the field prime's bit length, and both feed the date check.
        if (sigAlgOid.matchesDer(ObjectIdentifier.OID_1_2_840_10045_4_1) || sigAlgOid.matchesDer(ObjectIdentifier.OID_1_2_840_10045_4_3_1) || sigAlgOid.matchesDer(ObjectIdentifier.OID_1_2_840_10045_4_3_2) || sigAlgOid.matchesDer(ObjectIdentifier.OID_1_2_840_10045_4_3_3) || sigAlgOid.matchesDer(ObjectIdentifier.OID_1_2_840_10045_4_3_4) || sigAlgOid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_9) || sigAlgOid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_10) || sigAlgOid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_11) || sigAlgOid.matchesDer(ObjectIdentifier.OID_2_16_840_1_101_3_4_3_12)) {
            Sequence x962Sig = (Sequence)DerParser.parseDer(signature);
            EcParameters ecParams = certToUse.getEcPublicKey();
            sigBits = ecParams.getOrderBitLength();
            keyBits = ecParams.getCurve().getPrime().bitLength();
            try {
                EcdsaVerifier verifier = new EcdsaVerifier(ecParams.getCurve());
                encr = verifier;
                valid = verifier.verify(x962Sig, tbsHash, ecParams);
            } catch (Exception e) {
                // Any failure inside the verifier becomes a ParseException instead of a false
                // result.
                throw new ParseException("ECDSA X9.62 OCSP response verify: " + e, 0);
            }
        } else if (sigAlgOid.matchesDer(ObjectIdentifier.OID_0_4_0_127_0_7_1_1_4_1_1) || sigAlgOid.matchesDer(ObjectIdentifier.OID_0_4_0_127_0_7_1_1_4_1_2) || sigAlgOid.matchesDer(ObjectIdentifier.OID_0_4_0_127_0_7_1_1_4_1_3) || sigAlgOid.matchesDer(ObjectIdentifier.OID_0_4_0_127_0_7_1_1_4_1_4) || sigAlgOid.matchesDer(ObjectIdentifier.OID_0_4_0_127_0_7_1_1_4_1_5) || sigAlgOid.matchesDer(ObjectIdentifier.OID_0_4_0_127_0_7_1_1_4_1_8) || sigAlgOid.matchesDer(ObjectIdentifier.OID_0_4_0_127_0_7_1_1_4_1_9) || sigAlgOid.matchesDer(ObjectIdentifier.OID_0_4_0_127_0_7_1_1_4_1_10) || sigAlgOid.matchesDer(ObjectIdentifier.OID_0_4_0_127_0_7_1_1_4_1_11) || sigAlgOid.matchesDer(ObjectIdentifier.OID_0_4_0_127_0_7_1_1_4_1_6)) {
            EcParameters ecParams = certToUse.getEcPublicKey();
            sigBits = ecParams.getOrderBitLength();
            keyBits = ecParams.getCurve().getPrime().bitLength();
            // Plain signature: r and s concatenated.
            int parLen = (sigBits + 7) / 8;
            // A plain signature holds r and s, each of order-bits/8 bytes rounded up. For a 256-bit order
            // that is 64 bytes in total, split into 32 and 32.
            if (2 * parLen != signature.length) {
                throw new ParseException("Plain ECDSA OCSP response signature has wrong length " + HexUtil.toHex(signature), 0);
            }
            BigInteger r;
            BigInteger s;
            byte[] r2 = new byte[parLen];
            System.arraycopy(signature, 0, r2, 0, parLen);
            // Signum 1 reads r and s as unsigned, so a leading byte of 0x80 or more does not make
            // the value negative.
            r = new BigInteger(1, r2);
            byte[] s2 = new byte[parLen];
            System.arraycopy(signature, parLen, s2, 0, parLen);
            s = new BigInteger(1, s2);
            try {
                EcdsaVerifier verifier = new EcdsaVerifier(ecParams.getCurve());
                encr = verifier;
                valid = verifier.verifyRaw(r, s, tbsHash, ecParams);
            } catch (Exception e) {
                throw new ParseException("ECDSA plain OCSP response verify: " + e, 0);
            }
        } else {
            // The RSA path is taken for PSS and for any OID that set memarepr to Pkcs1v15Algorithm
            // above.
            if (sigAlgOid.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_1_10) || memarepr != null) {
                int saltLen = 0;
                if (sigAlgOid.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_1_10)) {
                    // The salt length comes from the parsed PSS parameters; for PKCS#1 v1.5 it
                    // stays 0.
                    saltLen = pssParams.getSaltLength();
                    Logger.logTrace("Validating a RSA PSS OCSP response signature with hash alg=" + digest.getDigestName() + " and salt length=" + saltLen + ".");
                }

                encr = new RsaSignatureAlgorithm();
                RsaPublicKey rsaKey = new RsaPublicKey(new BigInteger(1, certToUse.getRsaModulus()), new BigInteger(1, certToUse.getRsaPublicExponent()));
                // The modulus length in bytes times 8, for example 256 bytes gives 2048 bits.
                // sigBits is set to -1 for RSA.
                keyBits = certToUse.getRsaModulusLength() << 3;
                sigBits = -1;
                valid = RsaSignatureAlgorithm.verify(signature, tbsHash, saltLen, digest.getOid(), rsaKey);
            } else {
                // Unsupported signature algorithm
                final String algDesc = sigAlgOid.toString();
                // Any other OID is rejected with a SignatureDefectException that carries the OID
                // text.
                throw new SignatureDefectException("Unsupported signature alg: " + algDesc, algDesc);
            }
        }
        // On failure the signature, hash and public key are logged in hex to help with diagnosis.
        if (!valid) {
            Logger.logVerbose("OCSP response verify failed. " + "Sig=" + HexUtil.toHex(signature) + ", tbsRespHash=" + HexUtil.toHex(tbsHash) + ", pub key=" + HexUtil.toHex(certToUse.getEncodedPublicKey()));
        }
        Date from = null;
        List warnings = null;
        Date at = producedAt.getDate();
        boolean allowNoFips = false;
        // The date checks run whether or not the signature was valid, at the producedAt time, with
        // no start date, no warnings list and non-FIPS algorithms disallowed. Key and signature
        // sizes go only to encr, while the digest and padding checks get -1 for both.
        digest.checkAgainstDates(from, at, -1, -1, allowNoFips, warnings);
        if (null != memarepr) {
            memarepr.checkAgainstDates(from, at, -1, -1, allowNoFips, warnings);
        }
        encr.checkAgainstDates(from, at, keyBits, sigBits, allowNoFips, warnings);
        // On success responderCert is replaced by the certificate used, so a caller-supplied
        // certificate becomes what getResponderCert returns.
        if (valid) {
            responderCert = certToUse;
        }
        return valid;
    }

    @Override
    public String toIndentedString(String indentation, boolean showIdentifier) throws ParseException {
        // Each nesting level adds four spaces to the given indentation; the longer indent strings
        // below are fixed multiples of that step.
        final String myIndent = indentation + "    ";
        StringBuilder sb = new StringBuilder();
        if (showIdentifier) {
            sb.append(indentation);
        }
        sb.append("{\n");
        sb.append(myIndent + "responseStatus = ");
        sb.append(getResponseStatusText() + "\n");
        // responseBytes is null for error responses and for parsed non-successful ones, and then
        // only the status is printed.
        if (responseBytes != null) {
            sb.append(myIndent + "[responseBytes]\n");
            sb.append(myIndent + "{\n");
            {//    response = basic OCSPResponse...:
                final String respIndent = indentation + "        ";
                sb.append(respIndent + "responseType = ");
                sb.append(responseType.toString() + '\n');
                sb.append(respIndent + "response =\n");
                sb.append(respIndent + "{\n");
                {
                    final String tbsIndent = indentation + "            ";
                    sb.append(tbsIndent + "tbsResponseData =\n");
                    sb.append(tbsIndent + "{\n");
                    final String deepestIndent = indentation + "                ";
                    sb.append(deepestIndent + "version = " + version + '\n');
                    sb.append(deepestIndent + "[responderID ");
                    final String nameIndent = indentation + "                    ";
                    // Responder ID types other than 1 and 2 print only the opening label.
                    switch (responderIdType) {
                        case 1:
                            sb.append("(name)]\n");
                            sb.append(deepestIndent + "{\n");
                            sb.append(printResponderName(nameIndent, true) + '\n');
                            sb.append(deepestIndent + "}\n");
                            break;
                        case 2:
                            sb.append("(key)]\n");
                            sb.append(deepestIndent + "{\n");
                            sb.append(responderKeyHash.toIndentedString(nameIndent, true) + '\n');
                            sb.append(deepestIndent + "}\n");
                            break;
                        default:
                            break;
                    }
                    sb.append(deepestIndent + "producedAt = ");
                    sb.append(producedAt.toString() + '\n');
                    sb.append(deepestIndent + "responses =\n");
                    sb.append(deepestIndent + "{\n");
                    {
                        final String firstOctetHashIndent = indentation + "                                ";
                        final String secondOctetHashIndent = indentation + "                            ";
                        final String singleHashIndent = indentation + "                        ";
                        for (int i = 0; i < responses.size(); i++) {
                            sb.append(nameIndent + "{\n");
                            Sequence singleResponse = (Sequence)responses.getElement(i);
                            {
                                Sequence certId = (Sequence)singleResponse.getElement(0);
                                sb.append(singleHashIndent + "certID =\n");
                                sb.append(singleHashIndent + "{\n");
                                sb.append(secondOctetHashIndent + "hashAlgorithm =\n");
                                sb.append(new AlgorithmIdentifier((Sequence)certId.getElement(0)).toIndentedString(secondOctetHashIndent, true) + '\n');
                                sb.append(secondOctetHashIndent + "issuerNameHash=\n");
                                sb.append(certId.getElement(1).toIndentedString(firstOctetHashIndent, true) + '\n');
                                sb.append(secondOctetHashIndent + "issuerKeyHash=\n");
                                sb.append(certId.getElement(2).toIndentedString(firstOctetHashIndent, true) + '\n');
                                sb.append(secondOctetHashIndent + "serialNumber=\n");
                                sb.append(certId.getElement(3).toIndentedString(firstOctetHashIndent, true) + '\n');
                                sb.append(singleHashIndent + "}\n");
                                sb.append(singleHashIndent + "certStatus =\n");
                                // singleResponses is filled by parse() or, for a response built with
                                // the first constructor, from the given status list.
                                sb.append(singleResponses[i].toIndentedString(singleHashIndent, true));
                                sb.append(singleHashIndent + '\n');
                                AsnTime thisUpdate = (AsnTime)singleResponse.getElement(2);
                                sb.append(singleHashIndent + "thisUpdate = ");
                                sb.append(thisUpdate.toString() + '\n');
                                // Only nextUpdate is printed here, and only when element 3 carries
                                // tag 0. The extensions are printed from the matching CertStatus
                                // instead.
                                if (singleResponse.size() > 3) {
                                    DERTaggedObject derTaggedObj = (DERTaggedObject)singleResponse.getElement(3);
                                    if (derTaggedObj.getTagNumber() == 0) {
                                        AsnTime nextUpdate = (AsnTime)derTaggedObj.asExplicit();
                                        sb.append(singleHashIndent + "nextUpdate = ");
                                        sb.append(nextUpdate.toString() + '\n');
                                    }
                                }
                                sb.append(singleHashIndent + "singleExtensions =\n");
                                sb.append(singleResponses[i].toIndentedExtensions(singleHashIndent, true) + '\n');
                                sb.append(nameIndent + "}\n");
                            }
                        }
                        // EO SingleResponses
                        sb.append(deepestIndent + "}\n");
                        // Extensions come out in Hashtable iteration order, which need not match
                        // their encoded order.
                        if (!extensions.isEmpty()) {
                            sb.append(deepestIndent + "[responseExtensions]\n");
                            sb.append(deepestIndent + "{\n");
                            for (Asn1Object obj : extensions.values()) {
                                CertificateExtension ext = (CertificateExtension)obj;
                                sb.append(ext.getOid().toIndentedString(nameIndent, true));
                                sb.append(" = ");
                                sb.append(ext.toIndentedString(nameIndent, false) + '\n');
                            }
                            sb.append(deepestIndent + "}\n");
                        }
                    }
                    // EO TBSResponseData
                    sb.append(tbsIndent + "}\n");
                    sb.append(tbsIndent + "signatureAlgorithm =\n");
                    sb.append(new AlgorithmIdentifier((Sequence)basicResponse.getElement(1)).toIndentedString(tbsIndent, true) + '\n');
                    sb.append(tbsIndent + "signature =\n");
                    sb.append(tbsIndent + "{\n");
                    sb.append(((AsnOctetStringWithTag)basicResponse.getElement(2)).toIndentedString(deepestIndent, true) + '\n');
                    sb.append(tbsIndent + "}\n");
                    // certs is null when a parsed response had no certificate list; a built
                    // response lists only the extra certificates here.
                    if (certs != null) {
                        sb.append(tbsIndent + "[certs]\n");
                        sb.append(tbsIndent + "{\n");
                        for (X509Cert cert : certs) {
                            sb.append(cert.toIndentedString(deepestIndent, true) + '\n');
                        }
                        sb.append(tbsIndent + "}\n");
                    }
                }
                // EO Response
                sb.append(respIndent + "}\n");
                // EO ResponseBytes
                sb.append(myIndent + "}\n");
            }
        }
        sb.append(indentation);
        sb.append("}");
        return sb.toString();
    }
    
    public String printResponderName(String indentation, boolean showIdentifier) throws ParseException {
        // Relies on responderName, which is set only for the by-name responder ID;
        // toIndentedString calls it only in that case.
        return getResponderName().toIndentedString(indentation, showIdentifier);
    }

    public int getResponseStatusCode() {
        // Returns the raw encoded status, which may be a value outside the class constants.
        return responseStatus.toBigInteger().intValue();
    }

    public String getResponseStatusText() {
        // Uses the same numbers as the status constants, and any other value, 4 included, prints
        // as "unknown".
        switch (responseStatus.toBigInteger().intValue()) {
        case 0:
            return "successful";
        case 1:
            return "malformed request";
        case 2:
            return "internal error in issuer";
        case 3:
            return "try again later";
        case 5:
            return "must sign the request";
        case 6:
            return "request unauthorized";
        default:
            return "unknown";
        }
    }

}
