package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import welroren.common.GeneralOptions;

/**
 * Checks certificates online at OCSP responders.
 */
public class OcspChecker
{
    /** OCSP Responder URLs for checking a certificate. */
    private Map<CertificateId, StringHolder> responderUrls;

    /** General options of SecSigner. */
    private final GeneralOptions options;

    /** Source of randomness for generating nonces. */
    private Random random;

    /** OCSP proxy configuration. */
    private TlsClientSessionCache proxySettings;

    /** Connection timeout for an OCSP HTTP Request. */
    private int connectTimeout;

    /** TCP Port of the HTTP Proxy for OCSP-Requests. 0=no Proxy. */
    private int proxyPort;

    /** Time frame to wait with repeated OCSP requests after a connect error to a certain OCSP URL [ms]. */
    private long connectErrorRetryMillis;

    /** The times of the last connect errors to certain OCSP URLs. */
    private static Map<String, Long> lastConnectErrorTimes = new TreeMap<String, Long>();

    /**
     * Constructor.
     * 
     * @param responderUrls OCSP Responder URLs for checking a certificate.
     * @param proxySettings OCSP proxy configuration.
     * @param connectTimeout Connection timeout for an OCSP HTTP Request.
     * @param proxyPort TCP Port of the HTTP Proxy for OCSP-Requests. 0=no Proxy.
     * @param options General options of SecSigner.
     */
    public OcspChecker(Map<CertificateId, StringHolder> responderUrls, TlsClientSessionCache proxySettings,
            int connectTimeout, int proxyPort, GeneralOptions options)
    {
        this.options = options;
        this.responderUrls = responderUrls;
        random = new SecureRandom(); // for nonces
        this.proxySettings = proxySettings;
        this.connectTimeout = connectTimeout;
        this.proxyPort = proxyPort;
        if (null != options)
        {
            connectErrorRetryMillis = options.getOcspConnectErrorRetryThresholdMillis();
            Logger.logInfo("Configured minimum time after which a new OCSP request will be sent to an "
                    + "OCSP URL to which the connection has just failed is " +  connectErrorRetryMillis + " milli seconds.");
        }
    }
    
    /**
     * Sets new responder URLs.
     * 
     * @param responderUrls New responder URLs or null if responder URLs shall be ignored.
     */
    public void setResponderUrls(Map<CertificateId, StringHolder> responderUrls) {
        this.responderUrls = responderUrls;
    }

    /**
     * Check if a certificate is still valid by contacting the certificate's issuer's OCSP server.
     * 
     * @param certificate The certificate in question
     * @param issuer The issuer's certificate or null if not available
     * @param checkNonce default true: if false, do not include a nonce
     *        in the request. default true
     * @param ocspResult The status info, output.
     * @param defaultOcspUrl A default OCSP URL which is used if the certificate or the configuration
     *        do not contain better information, may be null
     * @param defaultOcspUrlOnly If true, the default OCSP URL will be used, if it is not null. The OCSP
     *        URL in the certificate will be ignored.
     * @param validator CertificateChainValidator for validating the OCSPResponse's signing certificate.
     * @throws SecSignerException if the certificate is null, no responder URLs are set or the check fails.
     */
    public void checkCertificate(CertificateBase certificate, X509Cert issuer, boolean checkNonce,
            OcspResult ocspResult, String defaultOcspUrl, boolean defaultOcspUrlOnly,
            CertificateChainValidator validator) throws SecSignerException
    {
        Logger.logVerbose("OCSP: Checking X.509 certificate");

        if (certificate == null)
        {
            throw new SecSignerException(CertificateMessages.getMessage(61000008));
        }

        if (null != responderUrls)
        {
            // The configured URLs are looked up by issuer name only; the second key part is null,
            // so every certificate of one issuer maps to the same configured URL.
            CertificateId ocspCertId = new CertificateId(certificate.getIssuer(), null);
            StringHolder responderUrl = responderUrls.get(ocspCertId);

            /*
             * A request with nonce is sent first. If the responder answers "unauthorized",
             * the request is repeated without nonce.
             */
            
            boolean noNonce = checkNonce;
            // We make two tries.
            while (true) {
                try {
                    // The call returns normally only after the response has been fully verified,
                    // so any return from here means the certificate check passed.
                    queryOcspServer(certificate, issuer, noNonce, ocspResult, defaultOcspUrl, defaultOcspUrlOnly, responderUrl,
                            validator);
                    return; // ocsp request succeeded.
                    
                } catch(SecSignerException e) {
                    
                    // Repeat only in case that the request with nonce failed.
                    if (!noNonce || 326 != e.getStatus()) {
                        
                        throw e;
                    }
                }
                Logger.logWarning("The OCSP server replied that the OCSP request was not authorized. Will send an OCSP request without nonce.");
                // Setting this to false makes the next pass send no nonce and makes the catch
                // above rethrow, so the loop runs at most twice.
                noNonce = false;
            }

        } else
        {
            // A null map means responder URLs are ignored, and then no OCSP check is possible at
            // all.
            throw new SecSignerException(CertificateMessages.getMessage(61000009));
        }
    }

    /**
     * Finds an OCSP URL.
     * 
     * @param responderUrl URL from configuration. May be null if no entry was found in the configuration.
     * 
     * @param certificate Certificate for which an OCSP url is required.
     * @return OCSP url or null if no URL was found.
     */
    private static String findOcspUrl(StringHolder responderUrl, CertificateBase certificate)
    {
        /*
         * Preference 1: OCSP URL from Certificate.
         */
        String certificateOcspUrl = null;
        // The URL inside the certificate wins over the configured one; the configured URL is used
        // only when the certificate has no usable OCSP URL.
        CertificateExtension[] exts = certificate.getExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.AUTHORITY_INFO_ACCESS));
        if (exts != null) {
            if (exts.length > 1)
            {
                Logger.logWarning("Several OCSP URLs in the certificate to check.");
            }
            // With several Authority Info Access extensions only the first one is read.
            certificateOcspUrl = ((AuthorityInfoAccess) exts[0]).getOcspUrl();
        }
        // Blank or whitespace-only URLs count as absent, so they fall through to the configured
        // URL.
        certificateOcspUrl = StringUtil.trimToNull(certificateOcspUrl);
        if (certificateOcspUrl == null)
        {
            Logger.logWarning("No OCSP URL found in the certificate to check.");
            
        } else
        {
            return certificateOcspUrl;
        }
        
        /*
         * Preference 2: OCSP URL from configuration.
         */
        if (responderUrl != null)
        {
            certificateOcspUrl = responderUrl.getValue();
        }

        // The configured value is trimmed too, so a blank entry yields null and the caller falls
        // back to its default URL.
        return StringUtil.trimToNull(certificateOcspUrl);
    }

    /**
     * Create a client for an OCSP request.
     * 
     * @param ocspUrl OCSP URl to which the request shall be sent.
     * @param requestBytes The already DER-encoded OCSP request.
     * @param useJdkUrlConnection true - create an OCSP request by using the Java SE URL connect feature;
     *        false - create an OCSP request by using the HTTP client.
     * @throws SecSignerException If the HTTP client can not be constructed.
     * @throws IOException If writing the request to the socket fails.
     * @throws MalformedURLException If the given OCSP URL is malformed.
     */
    private final HttpClient createRequest(String ocspUrl, byte[] requestBytes, boolean useJdkUrlConnection)
            throws SecSignerException, IOException, MalformedURLException
    {
        // Unlike the other option reads, this one has no null check, so options must not be null
        // once a request is built.
        int readTimeout = options.getOcspReadTimeout();
        return useJdkUrlConnection ? new OcspPostRequest(ocspUrl, readTimeout, requestBytes) :
            new OcspHttpClient(ocspUrl, proxySettings, connectTimeout, proxyPort, readTimeout, requestBytes);
    }
    
    /**
     * Query an OCSP server to check a certificate.
     * 
     * @param certificate The certificate in question
     * @param issuer The issuer's certificate or null if not available
     * @param checkNonce default true: if false, do not include a nonce
     *        in the request. default true
     * @param ocspResult The status info, output.
     * @param defaultOcspUrl A default OCSP URL which is used if the certificate or the configuration
     *        do not contain better information, may be null
     * @param defaultOcspUrlOnly If true, the default OCSP URL will be used, if it is not null. The OCSP
     *        URL in the certificate will be ignored.
     * @param responderUrl OCSP URL from configuration. May be null if no entry was found in the configuration.
     * @param validator CertificateChainValidator for validating the OCSPResponse's signing certificate.
     * @throws SecSignerException if no OCSP URL is available, the request fails or the response is not valid.
     */
    private final void queryOcspServer(CertificateBase certificate, X509Cert issuer, boolean checkNonce,
            OcspResult ocspResult, String defaultOcspUrl, boolean defaultOcspUrlOnly, StringHolder responderUrl,
            CertificateChainValidator validator) throws SecSignerException
    {
        HttpClient client = null;
        String ocspUrl;
        // In this mode the certificate and configuration are never consulted, and a null default
        // is rejected at once rather than falling back.
        if (defaultOcspUrlOnly)
        {            
            // Just a default OCSP responder URL, no configuration and none from the certificate.
            ocspUrl = defaultOcspUrl;
            if (null == ocspUrl)
            {
                throw new SecSignerException(316,
                        "Online certificate revocation check not possible. The specified default OCSP URL " +
                        "that shall always be used is null.");                
            }

        } else
        {
            // Use the OCSP responder URL either from the configuration or from the certificate
            // and the specified OCSP default if no other OCSP URL is found.
            ocspUrl = findOcspUrl(responderUrl, certificate);
            if (ocspUrl == null)
            {
                // The default URL is the last resort after the certificate and the configuration.
                ocspUrl = defaultOcspUrl;
            }
        }
        if (null == ocspUrl)
        {
            throw new SecSignerException(316, CertificateMessages.getMessage(61000016));
        }
        byte[] requestBytes = null;
        OcspResponse response;
        byte[] nonce = null;
        try
        {
            OcspRequest request = new OcspRequest(issuer, certificate);
            // The nonce is the digest of 20 fresh random bytes and is kept in the local variable
            // so verifyResponse can compare it with the responder's reply; when this is false the
            // nonce stays null and the nonce comparison is skipped.
            if (checkNonce)
            {
                // random bytes for the nonce of this request
                byte[] randomBytes = new byte[20];
                random.nextBytes(randomBytes);
                    
                // The nonce is the digest of the random bytes.
                DigestCalculator digest = new DigestCalculator();
                digest.update(randomBytes);
                nonce = digest.doFinal();
                request.setRequestorName(new OctetString(nonce));
            }

            requestBytes = request.getEncoded();

            Logger.logInfo("OCSP: Certificate SN=" + certificate.getSerialNumber() + ", issuer="
                    + certificate.getIssuer().toDisplayString() + " will be checked at " + ocspUrl);
            
            // The check is case-insensitive and only looks at the prefix, so both http and https
            // URLs pass.
            if (!ocspUrl.toLowerCase().startsWith("http")) {
                throw new SecSignerException(316,
                        "Invalid OCSP-URL defined: " + ocspUrl);
            }

            /*
             * Create a new client for the OCSP request.
             */
            boolean useJdkUrlConnection = (null != options && options.isUseJdkUrlConnection());
            // The error times are kept in a static map, so a recent connect failure to a URL
            // blocks all checker instances for connectErrorRetryMillis; for example, with 60000
            // ms, an error 20000 ms ago makes this request fail at once without a network call.
            Long lastErrorTime = lastConnectErrorTimes.get(ocspUrl);
            if (null != lastErrorTime)
            {
                long errorAge = System.currentTimeMillis() - lastErrorTime;
                if (errorAge < connectErrorRetryMillis) {
                    
                    // This ConnectException is caught below as an IOException and becomes status
                    // 313, so a blocked URL looks the same to callers as a failed connection.
                    throw new ConnectException("Will not try to connect to the OCSP URL " + ocspUrl
                            + " since the last connect error to it was only " + errorAge + " ms ago.");
                    
                } else {
                    
                    // The entry is removed once the block time has passed, so exactly one new
                    // attempt is made; if it fails, the entry is put back.
                    lastConnectErrorTimes.remove(ocspUrl);
                }
            }

            // An SSL handshake exception will be a subclass of IOException, too.
            try {
                client = createRequest(ocspUrl, requestBytes, useJdkUrlConnection);
                client.sendRequest();
                
            } catch (ConnectException ce) {

                // If a connect fails, we do not need to block the thread, but we do not have to try
                // to connect to the same URL in a loop.
                Logger.logWarning("Connections to the OCSP responder at " + ocspUrl + 
                        " are not possible. Will not try this URL again for " + 
                        connectErrorRetryMillis + " milliseconds in order to avoid repeated timeouts: " + 
                        ce.getMessage());
                Logger.logException(ce);
                // The failure time is recorded before rethrowing, so that later requests to this
                // URL wait out the retry interval instead of running into the timeout again.
                lastConnectErrorTimes.put(ocspUrl, System.currentTimeMillis());
                throw ce;
            }

            // Read the response body; failures are logged and reported as request errors.
            byte[] asn1Response;
            try {
                asn1Response = client.getResponse(false).getContent();
            } catch(Exception ioe) {
                Logger.logException(ioe);
                throw new SecSignerException(313,
                        "OCSP HTTP Request for " + ocspUrl + " failed: " + ioe.getMessage());
            }
            
            response = new OcspResponse(asn1Response);

            if (ocspResult != null)
                ocspResult.setRequestBytes(requestBytes);
            
        } catch (MalformedURLException cuex)
        {
            Logger.logException(cuex);
            throw new SecSignerException(313,
                    "OCSP Request not possible, because server URL " + ocspUrl + " not ok.");

        } 
        catch (InterruptedIOException cuex)
        {
            Logger.logException(cuex);
            throw new SecSignerException(313,
                    "OCSP Request not possible, because read from server timed out for " + ocspUrl + ".");

        } catch (IOException cuex)
        {
            Logger.logException(cuex);
            throw new SecSignerException(313,
                    "OCSP Request not possible due to Connection error for " + ocspUrl + ".");

        } catch (ParseException cuex)
        {
            Logger.logException(cuex);
            throw new SecSignerException(314,
                    "OCSP Response from " + ocspUrl + " cannot be parsed.");
            
        } finally {
            
            if (null != client) {
                
                try {
                    client.close();
                } catch (Exception ce) {
                    Logger.logWarning("HTTP client for an OCSP request could not be closed: " + ce.getMessage());
                }
            }
        }

        // Verification runs outside the try block, so its SecSignerExceptions reach the caller
        // unchanged, including the 326 that checkCertificate uses to retry without a nonce.
        verifyResponse(certificate, issuer, response, ocspResult, validator, nonce, true);
    }
    
    /**
     * Checks the OCSPResponse for a certificate.
     * 
     * @param certificate
     *            The certificate to check for.
     * @param issuer
     *            The issuer's certificate.
     * @param response
     *            The received OCSP response.
     * @param ocspResult
     *            The ocsp result for setting results.
     * @param validator
     *            A chain validator for validating the ocsp signing certificate.
     * @param nonce Nonce used in the OCSP request or null if no nonce was sent.
     * @param allowResponseAgeCheck If true, an OCSP response whose age exceeds a configured threshold
     *        will be rejected, unless the responder returned the correct nonce. If false, no such check
     *        will be done.
     * @throws SecSignerException OCSP verification failed, message = reason.
     */
    public void verifyResponse(final CertificateBase certificate, final X509Cert issuer,
            final OcspResponse response, final OcspResult ocspResult,
            final CertificateChainValidator validator, final byte[] nonce, final boolean allowResponseAgeCheck)
            throws SecSignerException
    {
        List<String> notes = new ArrayList<String>();
        List<CertEntry> results = new ArrayList<CertEntry>();
        // The check date defaults to now, but an existing thisUpdate in the result takes
        // precedence, so revocation is judged against that date.
        Date validationTime = new Date();
        if (ocspResult != null)
        {
            ocspResult.setNotes(notes);
            if (ocspResult.getThisUpdate() != null)
            {
                validationTime = ocspResult.getThisUpdate();
            }
            results = ocspResult.getCertificates();
        }
        
        // Although ocspResult is null-checked above, this line and later ones dereference it, so
        // callers must always pass a result object.
        ocspResult.setStatus(308);

        // Status 326 must stay distinct from 318, because checkCertificate repeats the request
        // without a nonce only for 326.
        if (response.getResponseStatusCode() == OcspResponse.UNAUTHORIZED) {

            String reason = response.getResponseStatusText() + ".\n";
            notes.add(reason);
            throw new SecSignerException(326, reason);
            
        } else if (response.getResponseStatusCode() != OcspResponse.SUCCESSFUL)
        {
            String reason = response.getResponseStatusText() + ".\n";
            notes.add(reason);
            throw new SecSignerException(318, reason);
        }

        final CertStatus crtSt[] = response.getSingleResponses();
        if (null == crtSt)
        {
            Logger.logError(response.toString());
            throw new SecSignerException("No cert status in OCSP response.");
        }
        // Exactly one single response is expected; responses for several certificates are
        // rejected.
        if (crtSt.length != 1)
            throw new SecSignerException("crtSt!=1");
        final CertStatus crts = crtSt[0];

        // Check serial number, issuer name and issuer key against the response.
        OcspCertId cid = crts.getCertId();
        // The serial number is compared first because it does not depend on the hash algorithm
        // chosen by the responder.
        if (!cid.getSerialNumber().equals(certificate.getSerialNumber()))
        {
            String reason = "Received OCSP response for the wrong customer certificate.\n";
            notes.add("OCSP: " + reason);
            if (null != results)
                results.add(new CertEntry(6034));
            ocspResult.setStatus(309);
            throw new SecSignerException(309, reason);
        }

        HashAlgorithm hash = null;
        try
        {
            // The issuer name and key hashes are recomputed with the algorithm named in the
            // response's certId, so any algorithm the factory knows is accepted.
            hash = DigestFactory.forOid(cid.getHashAlgorithm().getAlgorithm());

        } catch (DetailedParseException pe2)
        {
            String reason = "OCSP: Received OCSP response with hashAlg "
                    + cid.getHashAlgorithm().getAlgorithm() + ".\n";
            notes.add(reason);
            if (null != results)
                results.add(new CertEntry(6034));
            ocspResult.setStatus(309);
            throw new SecSignerException(309, reason);
        }

        // The name and key hash checks run only for X509Cert instances; other certificates
        // pass with just the serial number check.
        if (certificate instanceof X509Cert)
        {
            try
            {
                hash.update(certificate.getIssuer().getEncoded());
                
            } catch (Exception e)
            {
                String reason = "OCSP: Cannot check tbsCert name in response: " + e + "\n";
                notes.add(reason);
                if (null != results)
                    results.add(new CertEntry(6034));
                ocspResult.setStatus(309);
                throw new SecSignerException(309, reason);
            }
            if (!Arrays.equals(hash.doFinal(), cid.getIssuerNameHash()))
            {
                String reason = "OCSP : Received OCSP response for the wrong certificate (name).\n";
                notes.add(reason);
                if (null != results)
                    results.add(new CertEntry(6034));
                ocspResult.setStatus(309);
                throw new SecSignerException(309,
                        reason);
            }
        }

        if (certificate instanceof X509Cert)
        {
            hash.reset();
            
            // The issuer must not be null here when the certificate is a X509Cert, even though
            // the method comments allow a null issuer.
            byte[] encodedKey = issuer.getEncodedPublicKey();
            hash.update(encodedKey);

            boolean issuerKeyOK = Arrays.equals(hash.doFinal(), cid.getIssuerKeyHash());
            if (!issuerKeyOK)
            {
                /*
                 * If the hash value from the response matches with a 1 Byte shifted public
                 * key, we tolerate it.
                 */
                hash.reset();
                // The shifted variant is the encoded key with one leading zero byte; for example,
                // a 270-byte key is hashed as 271 bytes.
                byte[] encodedShiftedKey = new byte[encodedKey.length + 1];
                System.arraycopy(encodedKey, 0, encodedShiftedKey, 1, encodedKey.length);
                hash.update(encodedShiftedKey);
                issuerKeyOK = Arrays.equals(hash.doFinal(), cid.getIssuerKeyHash());
                if (!issuerKeyOK)
                {
                    String reason = "OCSP: Received OCSP response for the wrong certificate (key).\n";
                    notes.add(reason);
                    ocspResult.setStatus(309);
                    if (null != results)
                        results.add(new CertEntry(6034));
                    throw new SecSignerException(309, reason);
                    
                } else {
                    
                    Logger.logWarning("OCSP responder's issuerKeyHash not OCSPv2 compliant");
                }
            }
        }

        // This entry is added at index 0 of a fresh list; in the good case, later entries are
        // inserted at indexes 1 and 2 right after it.
        if (null != results)
            results.add(new CertEntry(1004, response.getProducedAt()));

        final boolean withNonce;
        if (nonce == null){
            
            // No nonce has been sent.
            withNonce = false;
            
        } else
        { 
            // A nonce has been sent.
            StringTransformAdapter adapter = response.getNonce();
            // A missing nonce in the response is tolerated and only logged, but then withNonce is
            // false and the response age check applies.
            if (null == adapter)
            {
                Logger.logWarning("The OCSP responder did not return a nonce, although one was requested.");
                withNonce = false;
                
            } else {
                
                Asn1Object pult = adapter.getDelegate();
                if (null != pult)
                {
                    byte[] serRespNonce = null;
                    try
                    {
                        serRespNonce = pult.getContent();
                        
                    } catch (IOException io)
                    {
                        Logger.logInfo("Resp nonce encode: " + io);
                    }
                    // If the nonce content could not be read, serRespNonce stays null and the
                    // comparison fails, so the request is rejected with status 319.
                    boolean noncesEqual = Arrays.equals(nonce, serRespNonce);
                    if (!noncesEqual)
                    {
                        String reason = "OCSP responder did not return the correct nonce\n";
                        notes.add(reason);
                        if (null != results)
                            results.add(new CertEntry(6024));
                        throw new SecSignerException(319, reason);
                        
                    } else {
                        
                        String message = "OCSP responder returned the correct nonce. Check of the response time skipped.";
                        notes.add(message + "\n");
                        Logger.logTrace(message);
                    }
                    withNonce = noncesEqual;
                    
                } else {
                    
                    withNonce = false; 
                }
            }
        }

        Date thisUpdate = crts.getThisUpdate();
        Date nextUpdate = crts.getNextUpdate();
        
        Logger.logTrace("OCSP response producedAt=" + response.getProducedAt() + ", thisUpdate=" + thisUpdate
                + ", nextUpdate=" + nextUpdate + ".");

        /*
         * Check that the response is young enough, unless the correct nonce was returned.
         */
        if (!withNonce && allowResponseAgeCheck)
        {
            try
            {
                // The check date is the result's thisUpdate; if it is null, checkResponseAge
                // returns without checking.
                checkResponseAge(response.getProducedAt(), nextUpdate, ocspResult.getThisUpdate());

            } catch (SecSignerException se)
            {
                // An age failure (310) is reported to the caller as 319 with result status 2,
                // which is the same way an unknown certificate status is reported.
                if (se.getStatus() == 310)
                {
                    ocspResult.setStatus(2);
                    notes.add(se.getMessage());
                    if (null != results)
                        results.add(new CertEntry(6016));
                    throw new SecSignerException(319, se.getMessage());
                    
                } else {
                    
                    throw se;
                }
            }
        }

        /*
         * The responder's archive cut off date must not be after the expiry date of the checked certificate.
         */
        Date ocspArchiveCutOff = response.getNextUpdate();
        if (null != ocspArchiveCutOff
                && certificate.getNotAfter().before(ocspArchiveCutOff))
        {
            String reason = "OCSP responder's archive cut off date " + ocspArchiveCutOff + " is after the expiry date "
                    + certificate.getNotAfter() + " of the checked certificate. "
                    + "Therefore the answer of the OCSP responder is not reliable.";
            ocspResult.setStatus(2);
            notes.add(reason);
            if (null != results)
                results.add(new CertEntry(6033));
            throw new SecSignerException(324, reason);
        }

        boolean responseVerified = false;
        String thrownAttestMessage = "";
        try
        {
            // Any exception from signature verification counts as a failed verification; its
            // message is kept for the error text.
            responseVerified = response.verify(issuer);

        } catch (Exception e)
        {
            Logger.logException(e);
            thrownAttestMessage = e.getMessage();
        }

        if (!responseVerified)
        {
            String reason = "OCSPResponse for Client Certificate failed: verify! " + thrownAttestMessage + "\n";
            notes.add("OCSP: " + reason);
            if (null != results)
                results.add(new CertEntry(6035));
            ocspResult.setStatus(307);
            throw new SecSignerException(307, reason);
        }

        X509Cert signer = response.getResponderCert();
        
        // The signer's chain is validated at producedAt, not at the current time.
        verifySigner(signer, response.getCerts(), response.getProducedAt(), validator, notes, results);

        boolean needToSignOcsp = false;
        CertificateExtension[] exts = signer.getExtensions(ObjectIdentifier.fromDer(ObjectIdentifier.EXTENDED_KEY_USAGE));
        if (exts != null)
        {
            // Exactly one extended key usage extension is required; a certificate with none fails
            // the check below because needToSignOcsp stays false.
            if (1 != exts.length)
            {
                String reason = "Certificate of the signer of the OCSP response contains several extKeyUsage extensions" + ".\n";
                notes.add(reason);
                throw new SecSignerException(311, reason);
            }
            // The OCSP signing usage is checked by parsing the certificate again with the JDK, not
            // with the library's own extension classes.
            needToSignOcsp = hasOcspSigningUsage(signer);
        }

        if (!needToSignOcsp)
        {
            String reason = "Certificate of the signer of the OCSP response is not allowed to sign OCSP" + ".\n";
            notes.add(reason);
            if (null != results)
                results.add(new CertEntry(6036));
            throw new SecSignerException(311, reason);
        }

        // Enter information to notes
        try
        {
            // Store the encoded response.
            ocspResult.setResponseBytes(response.getEncoded());
            
            notes.add("Online check status:");
            notes.add(response.getResponseStatusText());
            
            notes.add("Online cert status:");
            for (CertStatus status2 : crtSt)
            {
                notes.add(status2.toString());
            }
            
        } catch (Exception e)
        {
            Logger.logError("encode OCSP response: " + e);
        }

        // Status 0 is good, 1 is revoked and 2 is unknown; any other value falls through to the
        // default case and is treated as success.
        switch (crts.getStatus())
        {
        case 1:
            Date revocationTime = crts.getRevocationTime();
            ocspResult.setRevocationTime(crts.getRevocationTime());
            ocspResult.setRevocationReason(crts.getRevocationReason());
            
            // The revocation time and reason are stored before this null check, so the result
            // holds them even when this branch throws.
            if (null == revocationTime)
            {
                String reason = "Certificate was revoked but the revocation date is not specified in the OCSP response.";
                Logger.logError("OCSP Response: " + reason);
                if (null != results)
                    results.add(new CertEntry(6014));
                throw new SecSignerException(308, reason);
            }
            
            /*
             * Revoked! - Distinguish between revoked before or after checkdate.
             * If the revocation time is before the check date, then the certificate was invalid
             * when the signature was created.
             */
            if (null != results)
                results.add(new CertEntry(5004, revocationTime));
            // Revocation at or after the check date is accepted as valid; only a revocation
            // strictly before the check date fails.
            if (revocationTime.before(validationTime))
            {
                ocspResult.setStatus(1);
                String reason = "Certificate was revoked on " + revocationTime + " before checkDate " + validationTime.toString();                
                Logger.logVerbose("OCSP Response: " + reason);
                if (null != results)
                    results.add(new CertEntry(6013));
                throw new SecSignerException(308, reason);
                
            } else {
                
                Logger.logVerbose("OCSP Response : Certificate was revoked on " + revocationTime + " after checkDate " + validationTime.toString());
                
                // Success, but marked as valid.
                if (null != results)
                    results.add(new CertEntry(5005));
                ocspResult.setValid(true);
            }

            break;
            
        case 2:
            /*
             * Unknown! An unknown status is treated as a failure.
             */
            ocspResult.setStatus(2);
            final String reason = "Status of certificate is unknown." + "\n";
            notes.add(reason);
            if (null != results)
                results.add(new CertEntry(6015));
            throw new SecSignerException(319, reason);
            
        case 0:
            /*
             * Good. If the response contains a cert hash, it is compared with the certificate.
             */
            CertificateExtension isExt = crts.getExtension(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_36_8_3_13));
            // A missing or unparseable cert hash only adds a warning; only a hash that is present
            // but does not match causes a failure.
            if (null == isExt)
            {
                notes.add("\nWARNING: No ISIS-MTT cert hash in OCSP response.\n");

            } else if (!(isExt instanceof CertHashExtension))
            {
                notes.add("\nWARNING: Unparseable No ISIS-MTT cert hash in OCSP response.\n");

            } else
            {
                // Cert Hash OCSP extension available.
                CertHashExtension certHash = (CertHashExtension) isExt;
                ObjectIdentifier oid = certHash.getHashAlgorithm().getAlgorithm();
                HashAlgorithm hash2 = null;
                try
                {
                    hash2 = DigestFactory.forOid(oid);

                } catch (DetailedParseException cpe)
                {
                    final String reason2 = "Unknown cert hash algorithm in OCSP response: " + oid + ": " + cpe.getMessage() + "\n";
                    notes.add("OCSP: " + reason2);
                    ocspResult.setStatus(307);
                    throw new SecSignerException(307, reason2);
                    
                }

                byte[] certBytes, supposedHash;
                try
                {
                    hash2.update(certificate.getEncoded());
                    certBytes = hash2.doFinal();
                    
                } catch (Exception e)
                {
                    final String reason2 = "Cannot get DER encoding of cert to compare OCSP hash.\n";
                    notes.add("OCSP: " + reason2);
                    ocspResult.setStatus(307);
                    throw new SecSignerException(307, reason2);
                }

                supposedHash = certHash.getCertificateHash();
                boolean certHashOK = Arrays.equals(certBytes, supposedHash);
                if (!certHashOK)
                {
                    final String reason2 = "Cert hash from OCSP responder is wrong.\n";
                    notes.add("OCSP: " + reason2);
                    ocspResult.setStatus(307);
                    throw new SecSignerException(307, reason2);
                }
            }

            if (null != results)
                results.add(1, new CertEntry(4000));
            if (null != results)
                results.add(2, new CertEntry(14));
            break; 
            
        default:
            break;
        }

        // Successful
        ocspResult.setStatus(0);
    }

    /**
     * Checks whether a certificate carries the extended key usage id-kp-OCSPSigning.
     * 
     * @param certificate Certificate of the signer of the OCSP response.
     * @return true if the certificate may sign OCSP responses.
     */
    private static boolean hasOcspSigningUsage(X509Cert certificate)
    {
        try
        {
            X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(certificate.getEncoded()));
            List<String> usages = x509.getExtendedKeyUsage();
            // This is the object identifier of the OCSP signing extended key usage; a certificate
            // without that extension yields null usages and is rejected.
            return null != usages && usages.contains("1.3.6.1.5.5.7.3.9");

        } catch (CertificateException e)
        {
            Logger.logException(e);
            return false;
        }
    }

    /**
     * Validates the certificate of the signer of an OCSP response.
     * 
     * @param certificate Certificate of the signer of the OCSP response.
     * @param certificates Certificates contained in the OCSP response.
     * @param validationTime Date for which the chain is validated.
     * @param validator Chain validator.
     * @param notes Notes, output.
     * @param results Check results, output.
     * @throws SecSignerException Exception will be thrown if CertificateChainValidator is null
     *         or if validation fails
     */
    private static void verifySigner(CertificateBase certificate, final X509Cert[] certificates,
            final Date validationTime, final CertificateChainValidator validator, List<String> notes,
            List<CertEntry> results) throws SecSignerException {

        if (validator == null)
        {
            throw new SecSignerException(311, "No chain validator!");            
        }
        
        List<CertificateBase> pathCerts = new ArrayList<CertificateBase>();
        String certSubject = "";
        // certSubject stays empty for signers that are not X509Cert, so the log and note
        // messages then omit the subject.
        if (certificate instanceof X509Cert)
        {
            DistinguishedName subject = ((X509Cert) certificate).getSubject();
            certSubject = " '" + subject.toDisplayString() + "'";
            Logger.logInfo("OCSP response signed by" + certSubject);
            
            /*
             * If the chain validator already holds a certificate equal to the signer's certificate,
             * that one is used for the validation.
             */
            X509Cert[] existingSignerCert;
            try {
                
                existingSignerCert = validator.findCandidateCertificates(subject, null);
                
            } catch (Exception e) {
                
                Logger.logException(e);
                throw new SecSignerException("Could not ask the chain validator for a certificate having "
                        + "the same subject name as the OCSP signing certificate " + certSubject + " : " + e);
            }

            // Iterate over the available certificates with this subject name and
            // find the one that is equal to this certificate.
            if (null != existingSignerCert) {
                
                // If the validator already holds a certificate with the same encoding, that
                // instance replaces the signer, so the validator works with the certificate it
                // already knows.
                for (X509Cert cert : existingSignerCert) {
                    
                    if (Arrays.equals(cert.getEncoded(), certificate.getEncoded())) {
                        
                        certificate = cert;
                    }
                }
            }
        }
        
        notes.add(CertificateMessages.getMessage(61000013) + certSubject);
        
        // Add the certificates found in the response to the chain validator.
        validator.addCaCerts(certificates);

        int returnCode = validator.validate(certificate, validationTime, notes, null, pathCerts, results, 
                true, true, false, false);
        // Only return code 1 means the chain is valid; every other value rejects the signer.
        boolean ok = (1 == returnCode);
        
        if (!ok)
        {
            Logger.logError("OCSP: untrusted signing certificate: "
                    + certificate.toString());
            throw new SecSignerException(311,
                    "Certificate chain for the signer of the OCSP response could not be validated");
        }
    }

    /**
     * Verifies that an OCSP Response is young enough or in worst case that it does not exceed
     * a threshold after the nextUpdate date. Both ways are expressed by a time threshold, which can be
     * configured. 0 or less means that no such check will be performed at all.
     * 
     * @param producedAt Date and time of response creation.
     * @param nextUpdate Due date for the next status update of the certificate. This value may be null,
     *        in which case the age of the response is checked instead.
     * @param checkDate Date on which the OCSP response should be valid. If null no
     *        responder time check will be done.
     * @throws SecSignerException 310 - response not young enough.
     */
    private final void checkResponseAge(Date producedAt, Date nextUpdate, Date checkDate) throws SecSignerException {
        
        // If the check date is null, we cannot do a check anyway, and this is also by design.
        if (checkDate == null) {

            return;
        }
        
        // Default: 30 seconds.
        int timeToleranceSeconds = 30; 

        // Overwrite with the configured options.
        if (null != options) 
        {   
            timeToleranceSeconds = options.getOcspTimeTolerance();
            
            // A tolerance of zero or less turns off the age check completely; without options the
            // default of 30 seconds is used.
            if (0 >= timeToleranceSeconds) {
                
                // If the value is 0 or below, we skip the check at all.
                Logger.logWarning("OCSP response age not checked, according to properties.");
                return; 
            }
            
            Logger.logInfo("OCSP time tolerance set to " + timeToleranceSeconds + " seconds, according to properties.");  
        }
        
        if (nextUpdate == null)
        {
            // Without next update, the age of the response at the check date is limited.
            Logger.logTrace("Maximum accepted OCSP response age at check date " + timeToleranceSeconds
                    + " seconds."); 
            long maxOcspResponseAge = timeToleranceSeconds;
            
            // The integer division truncates toward zero; for example, a response produced 30.9
            // seconds before the check date counts as 30 seconds and passes a 30-second tolerance.
            long actualResponseAge = (checkDate.getTime() - producedAt.getTime()) / 1000;
            if (actualResponseAge > maxOcspResponseAge)
            {
                String reason = "Status of certificate is unknown, because the OCSP response was produced at "
                        + producedAt + ". That is more than the accepted " + maxOcspResponseAge
                        + " seconds before the check date " + checkDate;
                Logger.logError(reason);
                throw new SecSignerException(310, reason);
            }
            
        } else {
            
            // With next update, the exceedance of the next update at the check date is limited.
            Logger
                    .logTrace("Maximum accepted exceedance of the announced next update of the OCSP response at check date "
                            + timeToleranceSeconds + " seconds.");
            long maxExceedance = timeToleranceSeconds;
            
            // A negative value means the check date lies before nextUpdate, which always passes.
            long actualExceedance = (checkDate.getTime() - nextUpdate.getTime()) / 1000;
            if (actualExceedance > maxExceedance)
            {
                String reason = "Status of certificate is unknown, because the OCSP response produced at "
                        + producedAt + " has an announced next update at " + nextUpdate + ". That is more than the accepted "
                        + maxExceedance + " seconds before the check date " + checkDate;
                Logger.logError(reason);
                throw new SecSignerException(310, reason);
            }
            
        }
    }

}
