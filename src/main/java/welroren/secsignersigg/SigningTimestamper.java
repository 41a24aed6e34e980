/*
 * A Timestamper that, when given a ServiceRegistry, signs each encoded timestamp request as binary
 * data labelled TimestampRequest before it is sent. With a null registry, requests go out
 * unchanged.
 */
package welroren.secsignersigg;

import java.util.Random;

import welroren.common.GeneralOptions;

public class SigningTimestamper extends Timestamper {

    private ServiceRegistry signer;

    public SigningTimestamper(ServiceRegistry signer, String tspURL, TlsClientSessionCache httpClient, int hashAlgorithm, int signatureAlgorithm, Random random, int maxTimestampsPerDay, String tspUser, String tspPass, GeneralOptions options) {
        super(tspURL, httpClient, hashAlgorithm, signatureAlgorithm, random, maxTimestampsPerDay, tspUser, tspPass, options);
        this.signer = signer;
    }

    @Override
    protected byte[] prepareRequest(byte[] tsReq) throws SecSignerException {
        if (signer == null) {
            return tsReq;
        } else try {
            // The signed bytes replace the request.
            return signer.signData(tsReq, null, "TimestampRequest", SecSignerConstants.SIGNDATATYPE_BINARY, true);
        } catch (Exception ex) {
            Logger.logException(ex);
            // A signing failure aborts requestTimestamp before the daily count is taken or
            // anything is sent.
            throw new SecSignerException("Timestamp req sign failed: " + ex);
        }
    }
   
}
