/*
 * Runs the server side of an eID identification that uses SAML redirects. buildEidClientUrl gives
 * the browser a link that points the local eID client at the eIdSamlRequest endpoint. That
 * endpoint, handled by handleSamlRequest, moves the EidServerSession on and answers with a signed
 * AuthnRequest redirect. The identity provider's reply then arrives at eIdSamlResponse, where
 * handleSamlResponse verifies, inflates, decrypts and checks it before storing the identity data
 * in the same session. handleEidRequest is the shared entry point: it checks the licence and
 * config, dispatches on the path, and commits or rolls back one database connection around either
 * handler.
 */
package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.text.ParseException;
import java.util.Arrays;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import welroren.mobile.bo.EidConfig;

/**
 * Handles the SAML request and the SAML response of an eID identification.
 */
public class EidSamlHandler
{
    /**
     * Build the redirect URL where the eID client fetches the SAML request from.
     *
     * @param prefix the servlet URL prefix for this server
     * @param eidSessionId eID session id
     * @param switchedFromDesktop whether the user switched from the desktop browser to a mobile device
     * @return redirect URL to eID client at URL eID/eIdSamlRequest
     */
    public static String buildSamlRequestUrl(String prefix, String eidSessionId, boolean switchedFromDesktop) {
        // Concatenates the pieces without encoding them; for example prefix "P", session id "s1"
        // and a switch from desktop give "P/eIdSamlRequest?eidSessionId=s1&switchedfromdesktop".
        // handleSamlRequest reads these same two parameter names.
        return prefix + "/" + "eIdSamlRequest" +
                "?" +
                "eidSessionId" +
                "=" +
                eidSessionId +
                (switchedFromDesktop ? "&switchedfromdesktop" : "");
    }

    /**
     * Builds the link that starts the eID client: a fixed local-host eID-Client endpoint whose
     * tcTokenURL parameter carries the URL from buildSamlRequestUrl.
     */
    public static String buildEidClientUrl(boolean isEidScheme, String prefix, String eidSessionId,
                                           boolean switchedFromDesktop)
    {
        // Only the scheme changes with isEidScheme; host, port and path stay the same in both
        // forms.
        String eidSchemeOrHttp = isEidScheme ? "eid://" : "http://";
        // The request URL is UTF-8 URL-encoded as a whole, so its own '?', '=' and '&' stay inside
        // the single tcTokenURL value.
        return eidSchemeOrHttp + "127.0.0.1:24727/eID-Client?tcTokenURL=" +
                StringUtil.urlEncodeUtf8(EidSamlHandler.buildSamlRequestUrl(prefix, eidSessionId,
                        switchedFromDesktop));
    }


    /**
     * Returns an unsigned AuthnRequestBuilder; createSamlRequest signs and encodes it later
     * through SamlRedirectUrlBuilder.
     */
    private static AuthnRequestBuilder createSamlRequestBuilder(String spIdentifier,
                                                                String assertionConsumerServiceUrl,
                                                                String spProviderName,
                                                                XmlElement requestedAttribute)
    {

        AuthnRequestBuilder authnRequestBuilder = new AuthnRequestBuilder(spIdentifier);
        // Besides the consumer URL, destination and the encrypted extension, the chain passes five
        // prefix and namespace-URI pairs, such as xs with the XML Schema namespace. The
        // destination is the spProviderName argument, which createSamlRequest fills with the SAML
        // request receiver URL rather than a display name.
        authnRequestBuilder
                .setAssertionConsumerUrl(assertionConsumerServiceUrl)
                .setDestination(spProviderName)
                .addExtension(requestedAttribute)
                .addRequestedAttribute("eid", "http://bsi.bund.de/eID/")
                .addRequestedAttribute("xs", "http://www.w3.org/2001/XMLSchema")
                .addRequestedAttribute("xsi", "http://www.w3.org/2001/XMLSchema-instance")
                .addRequestedAttribute("ds", "http://www.w3.org/2000/09/xmldsig#")
                .addRequestedAttribute("xenc", "http://www.w3.org/2001/04/xmlenc#");

        return authnRequestBuilder;
    }


    /**
     * Produces the full redirect URL that carries the signed AuthnRequest. The config supplies
     * every URL and key, the IdP metadata supplies the encryption certificate, and the session's
     * client context becomes an encrypted request extension.
     */
    private static String createSamlRequest(AuthRequestBuilder clientContext, String eidSessionId,
                                            boolean switchedFromDesktop, EidConfig config, Long orgId)
            throws IOException, SamlException, SecResultException
    {
        // Relay state is "<sessionId>@switchedfromdesktop" or "<sessionId>@". It comes back in the
        // SAML response, and handleSamlResponse splits it on '@' to find the session and the
        // device case.
        String relayState = eidSessionId + "@" + (switchedFromDesktop ? "switchedfromdesktop" : "");

        String spProviderId = config.getIssuerUrl();
        // The response must be sent to the eIdSamlResponse path under the issuer URL, which
        // handleEidRequest routes to handleSamlResponse.
        String assertionConsumerUrl =  config.getIssuerUrl() + "/" + "eIdSamlResponse";
        String spProviderName = config.getSamlReqReceiverUrl();
        // The request signing key is loaded before the metadata lookup, so a missing key fails the
        // request before any metadata is fetched.
        KeyFilter signingKey = EidConfigService.loadRequestSigningKey(config);

        byte[] idpEncryptionCert;
        try {
            // Only the first encryption certificate listed in the IdP metadata is used. An empty
            // list is turned into a SecResultException rather than failing on get(0).
            SamlIdpMetadata idpMetadata = SamlMetadataCache.getMetadata(EidConfigService.getMetadataUrl(config));
            if (idpMetadata.getEncryptionCerts().isEmpty()) {
                throw new SecResultException("There are no encryption certs included in the metadata");
            }
            idpEncryptionCert = idpMetadata.getEncryptionCerts().get(0).getEncoded();
        } catch (IOException | SecSignerException | ParseException | VerificationException sse) {
            Logger.logError("Can't get encryption cert from metadata: " + sse);
            throw new SecResultException("Can't get encryption cert from metadata", sse);
        }

        // The client context is first serialized into extension content and then encrypted with
        // the IdP certificate. Only the encrypted element goes into the request, so the extension
        // content travels to the IdP encrypted.
        String clientAttributesBuilder =
                AuthnRequestExtensionBuilder.generateAuthnRequestExtension(clientContext);
        XmlElement clientSpecificParamsExtension =
                AuthnRequestExtensionBuilder.encryptAuthnRequestExtension(clientAttributesBuilder,
                        idpEncryptionCert);

        AuthnRequestBuilder requestBuilder =
                createSamlRequestBuilder(spProviderId, assertionConsumerUrl, spProviderName, clientSpecificParamsExtension);
        // "eID" is the same literal that handleSamlResponse later compares with the stored
        // request's idpName. The request is addressed to spProviderName and signed with the key
        // loaded above.
        return SamlRedirectUrlBuilder.buildAuthnRedirectUrl(requestBuilder, relayState, orgId, spProviderName, "eID",
                false, signingKey);
    }


    /**
     * Checks the transaction attestation JWT in three steps. First, its x5t#S256 header must equal
     * the SHA-256 digest of the IdP signing certificate's encoding. Next, its alg must be RS256 or
     * RS512, which picks the digest. Last, the RSA signature over the signed content must verify
     * with that certificate's public key. Every failure is reported as a ParseException with
     * offset 0, which handleSamlResponse turns into a failed session.
     */
    private static void verifyIdentityReport(String jwtString, X509Cert signingCert) throws ParseException {
        Logger.logTrace("eID response contains identification report.");
        JwtParser jwt = new JwtParser(jwtString);
        String alg = jwt.getHeader().getString("alg");
        // x5t#S256 is expected as Base64 text. It is decoded and compared byte by byte with the
        // digest of the certificate taken from SAML metadata, which ties the JWT to that
        // certificate.
        String x5tS256 = jwt.getHeader().getString("x5t#S256");
        if (x5tS256 == null) {
            throw new ParseException("eID Transaction Attestation JWT is missing the x5t#S256 key", 0);
        }
        byte[] expectedX509Hash = Base64Codec.decode(x5tS256);
        Sha256Digest sigCertDigest = new Sha256Digest();
        sigCertDigest.update(signingCert.getEncoded());
        byte[] actualX509Hash = sigCertDigest.doFinal();
        if (!Arrays.equals(expectedX509Hash, actualX509Hash)) {
            throw new ParseException("The expected cert hash " + HexUtil.toHex(expectedX509Hash) + " from the JWT doesn't match the actual signers cert hash " + HexUtil.toHex(actualX509Hash) + " loaded from the SAML metadata.", 0);
        }
        byte[] signedContent = jwt.getSignedContent();
        HashAlgorithm digest;
        // The algorithm name is compared without regard to case, so "rs256" is accepted too. Any
        // other value, such as "ES256", is rejected before any signature work.
        if (alg.equalsIgnoreCase("RS256")) {
            digest = new Sha256Digest();
        } else if (alg.equalsIgnoreCase("RS512")) {
            digest = new Sha512Digest();
        } else {
            throw new ParseException("eID Transaction Attestation JWT has alg " + alg + " but we expected RS512 or RS256", 0);
        }
        digest.update(signedContent);
        byte[] hash = digest.doFinal();
        byte[] signature1 = jwt.getSignature();
        // The public key is rebuilt from the certificate's modulus and exponent bytes. These are
        // read as signed big-endian integers by the BigInteger(byte[]) constructor.
        RsaPublicKey filter = new RsaPublicKey(new BigInteger(signingCert.getRsaModulus()),
                new BigInteger(signingCert.getRsaPublicExponent()));
        // The digest OID is passed along with the hash, so the check also depends on the algorithm
        // chosen above.
        boolean sigOk = RsaSignatureAlgorithm.verify(signature1, hash, 0, digest.getOid(), filter);
        if (!sigOk) {
            throw new ParseException("Can't verify Identity Report because the sig " + HexUtil
                    .toHex(signature1) + " doesn't match the expected hash " + HexUtil.toHex(hash), 0);
        }
    }


    /**
     * Entry point for both eID endpoints. Checks the licence, loads the org's eID config on one
     * connection, requires config type 1, and dispatches on the path prefix. It commits on normal
     * return; any exception is logged and rolled back, and the connection is released in every
     * case. Failures inside handleSamlResponse that redirect and return still count as normal
     * returns and are committed.
     */
    public static void handleEidRequest(SecSignWebRequest request) {

        RequestContext requestContext = RequestContext.getInstance();
        // Without the eID licence flag the request is only logged. No connection is opened and no
        // response is written here.
        if (!requestContext.getLicence().isEidEnabled()) {
            Logger.logError("eID is not enabled in your licence file. Please call WelroRen for a licence upgrade.");
            return;
        }
        Connection connection = null;
        try {
            connection = requestContext.openConnection();
            EidConfig config = new EidConfigService(requestContext, null).getConfig(request.getOrgIdOrDefault(), connection);
            Long configType = EidConfigService.getConfigType(config);

            // Only config type 1 is served. A null type, for example when no config exists, is
            // reported in the same exception and leads to a rollback.
            if (configType == null || configType.intValue() != 1) {
                throw new SecResultException("eID service config is not set for orgid " +
                        request.getOrgIdOrDefault() + ". The active eID config is: " + configType, 400);
            }
            // Matching is by prefix, so any path beginning with "eIdSamlRequest" or
            // "eIdSamlResponse" is dispatched. Other paths are logged and still reach the commit.
            if (request.getPath().getPath().startsWith("eIdSamlRequest")) {
                handleSamlRequest(request, config);
            }
            else if (request.getPath().getPath().startsWith("eIdSamlResponse")) {
                handleSamlResponse(request, config);
            }
            else {
                Logger.logError("Can't process eID request with path \"" + request.getPath() + "\"");
            }

            // The commit comes after the handler has already issued its redirect or error.
            requestContext.commit(connection);

        }
        catch (Exception e) {
            Logger.logException(e);
            Logger.logError("Rollback SecPKI's data base during an eID SAML request due to: " + e.getMessage());
            // The rollback receives the exception itself; the exception is not rethrown, so the
            // caller sees a normal return.
            requestContext.rollback(connection, e);
            Logger.logError("eID SAML request failed: " + e.getMessage());
        }
        finally {
            requestContext.releaseConnection(connection);
        }
    }



    /**
     * Serves the tcTokenURL call from the eID client. It looks up the session named by
     * eidSessionId for the request's org and insists it is an EidServerSession. It refuses
     * sessions already SUCCESSFUL or FAILED, then answers with a 303 redirect to the signed
     * AuthnRequest URL.
     */
    private static void handleSamlRequest(SecSignWebRequest request, EidConfig config)
            throws IOException, SamlException, SecResultException
    {
        Logger.logTrace("Received request from eID client for SAML redirect to D-Trust eID-Service");

        String eidSessionId = request.getFirstParamValue("eidSessionId");

        if (eidSessionId == null) {
            throw new SecResultException("eID TC Token URL call is missing eidSessionId parameter", 400);
        }

        ServerSession session = RequestContext.getInstance().getSessionStore().getSession(eidSessionId, request.getOrgIdOrDefault());

        if (session == null) {
            throw new SecResultException("Session " + eidSessionId + " does not exist.", 400);
        }
        if (!(session instanceof EidServerSession)) {
            throw new SecResultException("Session " + eidSessionId + " is not of type EidServerSession but " +
                    session.getClass(), 400);
        }
        EidServerSession eidServerSession = (EidServerSession) session;

        // Both terminal states are rejected, so one session allows at most one identification
        // attempt at this step.
        if (eidServerSession.getState() == EidSessionState.SUCCESSFUL) {
            String message = "eID Server Session " + eidSessionId + " was already successfully completed. Can't do " +
                    "a second identification for this eID server session of user " + eidServerSession.getLoginName();
            Logger.logError(message);
            throw new SecResultException(message, 400);
        }
        if (eidServerSession.getState() == EidSessionState.FAILED) {
            String message = "eID Server Session " + eidSessionId + " has already failed. Can't do a second " +
                    "identification for this eID server session of user " + eidServerSession.getLoginName();
            Logger.logError(message);
            throw new SecResultException(message, 400);
        }
        // The state is set before the SAML request is built. If building fails, the session has
        // already left NOT_YET_STARTED.
        eidServerSession.setState(EidSessionState.EID_CLIENT_READ_REQUEST);

        // Only the presence of the flag matters, matching the bare "&switchedfromdesktop" that
        // buildSamlRequestUrl appends.
        boolean switchedFromDesktop = request.hasParameter("switchedfromdesktop");
        // Simply redirect via the 303 to the D-Trust eID service
        String samlRequestUrl = createSamlRequest(eidServerSession.getClientContext(), eidSessionId,
                switchedFromDesktop, config, request.getOrgIdOrDefault());
        // A 303 makes the client follow the redirect with a GET to the IdP URL built above.
        request.redirect(samlRequestUrl, 303, null);
    }

    /**
     * Processes the IdP's redirect-binding response in a fixed order. It reads the four form
     * fields, finds the session from the relay state, and verifies the URL signature with the IdP
     * signing certificate. It then URL-decodes, Base64-decodes and inflates the payload, and
     * parses and decrypts it. After that it matches InResponseTo against a sent request, checks
     * IdP name and org, extracts exactly one assertion, and verifies any attestation JWT. It
     * records the licence use and finally stores the data. Most failures mark the session FAILED
     * and redirect instead of throwing.
     */
    private static void handleSamlResponse(SecSignWebRequest request, EidConfig config)
            throws SecResultException, SamlException, IOException
    {
        Logger.logTrace("Received eID SAML response from eID client");

        String samlResponse = null, sigAlg = null, signature = null, relayState = null;

        // ISO-8859-1 maps every byte to one char, so the raw body survives unchanged. Values stay
        // URL-encoded here and are decoded later where needed, because the signature check uses
        // the encoded forms.
        String postParams = new String(request.getRequest().getRawBody(), StandardCharsets.ISO_8859_1);
        String[] postParamValuePairs = postParams.split("&");
        for (String paramAndValue : postParamValuePairs) {
            // Each pair is split on '='. Repeated names keep the last value, and unknown names are
            // only traced.
            String[] splitCandidate = paramAndValue.split("=");
            switch (splitCandidate[0]) {
                case "SAMLResponse":
                    samlResponse = splitCandidate[1];
                    break;
                case "SigAlg":
                    sigAlg = splitCandidate[1];
                    break;
                case "Signature":
                    signature = splitCandidate[1];
                    break;
                case "RelayState":
                    relayState = splitCandidate[1];
                    break;
                default:
                    Logger.logTrace("Ignoring Parameter " + splitCandidate[0] + " when processing SAML response.");
                    break;
            }
        }

        // All four fields are required; a missing one throws, so handleEidRequest rolls back
        // without redirecting the user.
        if (samlResponse == null) {
            throw new SecResultException("eID response is missing SAMLResponse parameter", 400);
        }

        if (sigAlg == null) {
            throw new SecResultException("eID response is missing SigAlg parameter", 400);
        }

        if (signature == null) {
            throw new SecResultException("eID response is missing Signature parameter", 400);
        }

        if (relayState == null) {
            throw new SecResultException("eID response is missing RelayState parameter", 400);
        }

        // The relay state is URL-decoded and then split on '@'. For example,
        // "s1@switchedfromdesktop" gives ["s1","switchedfromdesktop"] and so a mobile flow. "s1@"
        // splits to ["s1"], because trailing empty strings are dropped, and so counts as a desktop
        // flow.
        String[] relayStateParts = StringUtil.urlDecode(relayState, StandardCharsets.UTF_8).split("@");
        boolean isFromDesktopBrowser = relayStateParts.length != 2 || !relayStateParts[1].equals("switchedfromdesktop");
        String eidSessionId = relayStateParts[0];

        ServerSession session = RequestContext.getInstance().getSessionStore().getSession(eidSessionId, request.getOrgIdOrDefault());
        if (session == null) {
            throw new SecResultException("Session " + eidSessionId + " does not exist.", 400);
        }
        if (!(session instanceof EidServerSession)) {
            throw new SecResultException("Session " + eidSessionId + " is not of type EidServerSession but " +
                    session.getClass(), 400);
        }
        EidServerSession eidServerSession = (EidServerSession) session;

        // Only the first signing certificate in the metadata is used, both for the URL signature
        // and for the attestation JWT. From here on, failures set FAILED and send the user to the
        // session's redirect URL.
        X509Cert idpSigningCert;
        try {
            SamlIdpMetadata idpMetadata = SamlMetadataCache.getMetadata(EidConfigService.getMetadataUrl(config));
            if (idpMetadata.getSigningCerts().isEmpty()) {
                String message = "There are no signing certs included in the metadata";
                Logger.logError(message);
                eidServerSession.setState(EidSessionState.FAILED);
                eidServerSession.setErrorMessage(message);
                request.redirect(eidServerSession.buildRedirectUrl(), 303, null);
                return;
            }
            idpSigningCert = idpMetadata.getSigningCerts().get(0);
        } catch (IOException | SecSignerException | ParseException | VerificationException sse) {
            String message = "Can't get signing cert from metadata: " + sse;
            Logger.logError(message);
            eidServerSession.setState(EidSessionState.FAILED);
            eidServerSession.setErrorMessage(message);
            request.redirect(eidServerSession.buildRedirectUrl(), 303, null);
            return;
        }

        // The signature is checked over the still-encoded SAMLResponse, RelayState and SigAlg
        // values before any decoding or inflating of the payload.
        boolean signOk = SamlUrlSigner.verifySamlUrl(null, samlResponse, relayState, sigAlg, signature,
                idpSigningCert);
        if (!signOk) {
            String message = "The signature of the eID SAML response is not valid.";
            Logger.logError(message);
            eidServerSession.setState(EidSessionState.FAILED);
            eidServerSession.setErrorMessage(message);
            request.redirect(eidServerSession.buildRedirectUrl(), 303, null);
            return;
        }

        // Decompress
        byte[] deflatedSamlResponse = Base64Codec.decode(StringUtil.urlDecode(samlResponse, StandardCharsets.UTF_8));
        // nowrap=true expects raw DEFLATE data with no zlib header or checksum, as the SAML
        // redirect binding sends it.
        Inflater inflater = new Inflater(true);
        ByteArrayOutputStream samlResponseOutStream = new ByteArrayOutputStream();
        ByteArrayInputStream bais = new ByteArrayInputStream(deflatedSamlResponse);
        InflaterInputStream deflaterStream = new InflaterInputStream(bais, inflater);

        try {
            int b;
            // Reads one byte at a time until end of stream; corrupt deflate data surfaces as an
            // IOException and fails the session.
            while ((b = deflaterStream.read()) != -1) {
                samlResponseOutStream.write(b);
            }
            deflaterStream.close();
            bais.close();
            samlResponseOutStream.close();
        } catch (IOException e) {
            String message = "Can't deflate SAML response: " + e;
            Logger.logError(message);
            eidServerSession.setState(EidSessionState.FAILED);
            eidServerSession.setErrorMessage(message);
            request.redirect(eidServerSession.buildRedirectUrl(), 303, null);
            return;
        }

        // The inflated bytes are decoded with an explicit UTF-8 charset.
        String samlResponseXml = new String(samlResponseOutStream.toByteArray(), StandardCharsets.UTF_8);

        // The expected response URL is built from getRequestUrl, not from the issuer URL used for
        // the request's consumer URL, and passed to the SamlResponse parser.
        String requestUrl = EidConfigService.getRequestUrl(config) + "/" + "eIdSamlResponse";
        SamlResponse parsedSamlResponse;
        try {
            KeyFilter descryptionKeyPair = EidConfigService.loadResponseDecryptionKey(config);
            // The parser is given the response decryption key, and getDecryptedAssertions later
            // depends on it.
            parsedSamlResponse = new SamlResponse(samlResponseXml, false,
                    requestUrl,
                    null, false,
                    descryptionKeyPair);
        }
        catch (CodedException2 e) {
            Logger.logExceptionWithMessage(e, "Can't parse eID SAML response: " + e.getMessage());
            eidServerSession.setState(EidSessionState.FAILED);
            eidServerSession.setErrorMessage(e.getMessage());
            String redirectUrl;
            // Only this branch treats the two device cases differently on failure. A switched flow
            // goes to the SwitchBackToDesktop page under the issuer URL.
            if (isFromDesktopBrowser) {
                redirectUrl = eidServerSession.buildRedirectUrl();
            }
            else {
                Logger.logTrace("User switched to mobile device for ident. Don't redirect the browser to the " +
                        "original caller, but show status page and inform him to switch back to desktop");
                redirectUrl = config.getIssuerUrl() + "/rest/v2/Eid/" + "SwitchBackToDesktop";
            }
            request.redirect(redirectUrl, 303, null);
            return;
        }

        String originalRequestId = parsedSamlResponse.getInResponseTo();
        // Without InResponseTo the response cannot be tied to a sent request, so it is refused.
        if (originalRequestId == null) {
            String message = "The SAML Response does not contain a InResponseTo request ID, which is not allowed.";
            Logger.logError(message);
            eidServerSession.setState(EidSessionState.FAILED);
            eidServerSession.setErrorMessage(message);
            request.redirect(eidServerSession.buildRedirectUrl(), 303, null);
            return;
        }

        // The sent request is looked up by the InResponseTo id; a null result, such as for an
        // unknown id, fails the session.
        SamlIdentityBroker.SentSamlRequest originalRequest = SamlIdentityBroker.removeSentRequest(originalRequestId);
        if (originalRequest == null) {
            String message = "The SAML Response is sent in response to the request id " + originalRequestId
                    + " but this request id is unknown. Maybe this response was already processed earlier or it timed out.";
            Logger.logError(message);
            eidServerSession.setState(EidSessionState.FAILED);
            eidServerSession.setErrorMessage(message);
            request.redirect(eidServerSession.buildRedirectUrl(), 303, null);
            return;
        }

        // The stored request must have been made for the IdP named "eID", the name
        // createSamlRequest passes when building the redirect.
        if (!"eID".equals(originalRequest.idpName)) {
            String message =
                    "The SAML Response with the InResponseTo ID " + originalRequest.requestId + " should be for the " +
                            "identity provider " + originalRequest.idpName + " but is for the identity provider " +
                            "eID";
            Logger.logError(message);
            eidServerSession.setState(EidSessionState.FAILED);
            eidServerSession.setErrorMessage(message);
            request.redirect(eidServerSession.buildRedirectUrl(), 303, null);
            return;
        }
        // A stored request with no context id skips this org check; otherwise it must equal the
        // current request's org id.
        if (originalRequest.contextId != null && !originalRequest.contextId.equals(request.getOrgIdOrDefault())) {
            String message = "The SAML Response with the InResponseTo ID " + originalRequest.requestId + " should be " +
                    "for the orgid " + originalRequest.contextId + " but is for the orgid " +
                    request.getOrgIdOrDefault();
            Logger.logError(message);
            eidServerSession.setState(EidSessionState.FAILED);
            eidServerSession.setErrorMessage(message);
            request.redirect(eidServerSession.buildRedirectUrl(), 303, null);
            return;
        }
        Logger.logTrace("The SAML Response is sent in response to the request id " + originalRequest.requestId +
                " which was sent on " + originalRequest.sentAt);

        SamlAssertion eidResponseAssertion;
        // Exactly one decrypted assertion is accepted. A null list, zero or two or more assertions
        // all fail with the same message.
        if (parsedSamlResponse.getDecryptedAssertions() != null && parsedSamlResponse.getDecryptedAssertions().size() == 1) {
            eidResponseAssertion = parsedSamlResponse.getDecryptedAssertions().get(0);
        }
        else {
            String message = "eID SAML response doesn't contain the required EncryptedAssertion element";
            Logger.logError(message);
            eidServerSession.setState(EidSessionState.FAILED);
            eidServerSession.setErrorMessage(message);
            request.redirect(eidServerSession.buildRedirectUrl(), 303, null);
            return;
        }

        EidData eidData;
        try {
            // Only the first attribute of the assertion is handed to EidData.
            eidData = new EidData(eidResponseAssertion.getAttributes()
                    .get(0));
            // The attestation JWT is optional. When present, it must pass verifyIdentityReport
            // with the same IdP signing certificate.
            if (eidData.getTransactionAttestationData() != null) {
                verifyIdentityReport(eidData.getTransactionAttestationData(), idpSigningCert);
            }
        }
        catch (ParseException e) {
            String message = "Can't parse the eID response attributes: " + e;
            Logger.logError(message);
            eidServerSession.setState(EidSessionState.FAILED);
            eidServerSession.setErrorMessage(message);
            request.redirect(eidServerSession.buildRedirectUrl(), 303, null);
            return;
        }

        try {
            // One identification is counted before the data is stored. If the counter refuses, any
            // stored attributes are cleared and the session fails.
            LicenceCounters.getInstance().recordEidIdentification(1);
        }
        catch (SecSignerException sse) {
            Logger.logException(sse);
            Logger.logError("Licence is exhausted for eID identity verification. Please contact the support to " +
                    "increase your licence limits");
            eidServerSession.setIdentityAttributes((EidData) null);
            eidServerSession.setState(EidSessionState.FAILED);
            eidServerSession.setErrorMessage("Server licence is exhausted for eID identifications. " +
                    "Please contact the support");
            request.redirect(eidServerSession.buildRedirectUrl(), 303, null);
            return;
        }

        // Reject the response if the session is already completed or failed
        if (eidServerSession.getState() == EidSessionState.SUCCESSFUL) {
            // Unlike the earlier failures, the terminal-state checks send a 400 error and throw.
            // handleEidRequest therefore rolls back instead of committing.
            String message = "eID Server Session " + eidServerSession.getIdentifier() + " was already successfully " +
                    "completed. Can't do a second identification for this eID server session of user " +
                    eidServerSession.getLoginName();
            Logger.logError(message);
            request.sendError(400, "The eID Server Session is in state " +
                    "successful", null, false);
            throw new SecResultException(message, 400);
        }
        if (eidServerSession.getState() == EidSessionState.FAILED) {
            String message = "eID Server Session " + eidServerSession.getIdentifier() + " has already failed. Can't " +
                    "do a second identification for this eID server session of user " +
                    eidServerSession.getLoginName();
            Logger.logError(message);
            request.sendError(400, "The eID Server Session is in state " +
                    "failed", null, false);
            throw new SecResultException(message, 400);
        }

        Logger.logVerbose("eID identification process was successful. Redirecting user to starting path and passing " +
                "the requested attributes from the eID");

        // Save eID properties in the session
        eidServerSession.setIdentityAttributes(eidData);
        // The attributes are stored before the state becomes SUCCESSFUL, so a reader that sees
        // SUCCESSFUL also finds the data.
        eidServerSession.setState(EidSessionState.SUCCESSFUL);
        // Redirect to client device
        String redirectUrl;
        // Desktop flows return to the session's redirect URL with eidSessionId appended. Switched
        // flows land on the SwitchBackToDesktop status page under the request URL.
        if (isFromDesktopBrowser) {
            redirectUrl = eidServerSession.buildRedirectUrl();
        }
        else {
            Logger.logTrace("User switched to mobile device for ident. Don't redirect the browser to the " +
                    "original caller, but show status page and inform him to switch back to desktop");
            redirectUrl = EidConfigService.getRequestUrl(config) + "/rest/v2/Eid/" +
                    "SwitchBackToDesktop";
        }
        request.redirect(redirectUrl, 303, null);
    }
}
