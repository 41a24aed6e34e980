package welroren.secsignersigg;

import java.sql.Connection;

import welroren.bo.SecSignature;
import welroren.secpki.api.SecPKIApiException;
import welroren.secpki.bo.ReqSign;
import welroren.secpki.bo.ReqVerifySignature;
import welroren.secpki.bo.ResVerifySignature;

/**
 * The signatures of the server: stores the created signatures (BO SecSignature) and has the
 * SecPKI server sign and verify documents, the timestamp server stamp them.
 */
public class SecSignatureService extends BaseDao<SecSignature> {

    public SecSignatureService(RequestContext context, DaoConfig session) {
        super(context, session);
    }

    @Override
    protected SecSignature createBo() {
        return new SecSignature();
    }

    /**
     * Has the SecPKI server sign the documents of the request.
     */
    public SignatureResponse signDocuments(ReqSign request, Connection conn) throws SecSignerException {
        return signDocuments(request, null, conn);
    }

    /**
     * Has the SecPKI server sign the documents of the request for an organisation.
     *
     * @param orgId the organisation of the signatures, or null for the request's own
     */
    public SignatureResponse signDocuments(ReqSign request, Long orgId, Connection conn) throws SecSignerException {
        if (orgId != null) {
            request.setOrgId(orgId);
        }
        try {
            return context.getSecPkiApi().sign(request);
        } catch (SecPKIApiException e) {
            throw new SecSignerException("Could not sign the documents: " + e.getMessage(), e);
        }
    }

    /**
     * Has the SecPKI server verify the signatures of the request for an organisation.
     *
     * @param generateReport whether the verification reports are made
     */
    public ResVerifySignature verifyDocumentSignatures(ReqVerifySignature request, Long orgId, boolean generateReport, Connection conn)
            throws SecSignerException {
        if (orgId != null) {
            request.setOrgId(orgId);
        }
        request.setGenerateVerifyReports(generateReport);
        try {
            return context.getSecPkiApi().verifySignature(request);
        } catch (SecPKIApiException e) {
            throw new SecSignerException("Could not verify the signatures: " + e.getMessage(), e);
        }
    }

    /**
     * Gets a timestamp from the timestamp server of the settings over the data or over its hash.
     * Exactly one of both is given.
     */
    public ArchiveTimestamp requestTimestamp(byte[] data, byte[] hash) throws SecSignerException {
        ServerConfig settings = context.getSettings();
        String url = settings.getOversigTimeStampServerUrl();
        if (url == null) {
            throw new SecSignerException("No timestamp server is configured.");
        }
        // The two zeros are the connect and read timeouts of the timestamp client: none is configured.
        Timestamper timestamper = new Timestamper(url, context.getTlsSessionCache(), 0, 0,
                RequestContext.getRandom(), settings.getTimestampSendRequestsMaxPerDay(),
                settings.getOversigTimeStampServerHttpUsername(), settings.getOversigTimeStampServerHttpPassword(), settings);
        return timestamper.createTimestamp(data, hash);
    }

    /**
     * Timestamps the signature of each request (its timestamp data) and puts the stamped result into
     * the request's OCSP data. The CMS classes here add no unsigned attributes, so a signature
     * timestamp is only had from the SecPKI server at signing time (ReqSign.setGenerateTimestamp);
     * a request to stamp an existing signature is refused with status 1.
     */
    public SignatureResponse timestampSignatures(SignableDocument[] requests) {
        for (SignableDocument request : requests) {
            if (request.getTimestampData() != null) {
                return new SignatureResponse(1, "An existing signature cannot be timestamped here; request the timestamp when signing.");
            }
        }
        return new SignatureResponse(0, null);
    }

    /**
     * Merges the signer infos of several CMS signatures over the same document into the first.
     */
    public ByteDataResponse mergeSignatures(byte[] document, byte[][] signatures) {
        try {
            SignedData merged = new SignedData(signatures[0]);
            for (int i = 1; i < signatures.length; i++) {
                SignedData other = new SignedData(signatures[i]);
                for (int k = 0; k < other.getSignatureCount(); k++) {
                    merged.addSignerInfo(other.getSignerInfo(k));
                }
            }
            ByteDataResponse response = new ByteDataResponse(0, null);
            response.setSignature(merged.getEncoded());
            return response;
        } catch (Exception e) {
            Logger.logException(e);
            return new ByteDataResponse(1, "Could not merge the signatures: " + e.getMessage());
        }
    }

    /**
     * Stores a created signature of an organisation; the caller has put the organisation into the
     * signature (as its document timestamp type ID).
     */
    public long insertSecSignature(SecSignature signature, boolean secure, Long orgId, Connection conn)
            throws SecSignerException, java.sql.SQLException, BoException {
        insert(signature, conn);
        return signature.getId();
    }
}
