/*
 * Runs the eID login over OpenID Connect with an authorization code. buildAuthRequestUrl sends the
 * browser to the provider. handleEidRequest takes the redirect back and hands it to
 * processIdentResponse. That method finds the session named in state, swaps the code for tokens,
 * and checks the id token and the userinfo JWT against the provider's JWKS. It then marks the
 * session SUCCESSFUL or FAILED and redirects the browser. Each endpoint is read from the discovery
 * document, which the static cache keeps for three minutes per URL.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.EidConfig;

public class EidOidcClient {

    // downloaded OpenID configurations together with their download time
    private static Map<String, Pair<JsonObject, Date>> cache = new HashMap<String, Pair<JsonObject, Date>>(1);

    /**
     * Lock-free fast path: returns the cached document only if it was stored less than three
     * minutes ago. For example, a copy stored two minutes ago is returned, while one stored four
     * minutes ago goes to the synchronized fetchOpenIdConfiguration, which checks the cache again
     * under the lock.
     */
    @NotNull
    public static JsonObject getOpenIdConfiguration(@NotNull String openIdConfigUrl) throws JsonParseException, IOException, ServiceException {
        Pair<JsonObject, Date> entry = cache.get(openIdConfigUrl);
        if (entry != null && entry.getValue().after(DateUtils.minutesFromNow(-3))) {
            Logger.logTrace("Open ID Configuration found in cache for " + openIdConfigUrl);
            return entry.getKey();
        } else {
            return fetchOpenIdConfiguration(openIdConfigUrl, false);
        }
    }

    /**
     * Synchronized, so only one thread at a time checks, downloads or replaces entries. An expired
     * entry is removed from the map before downloading. If the download then throws, the map holds
     * no copy for that URL, and the next call tries again.
     */
    @NotNull
    public static synchronized JsonObject fetchOpenIdConfiguration(@NotNull String openIdConfigUrl, boolean forceDownload) throws JsonParseException, IOException, ServiceException {
        Pair<JsonObject, Date> entry = cache.get(openIdConfigUrl);
        if (entry != null) {
            Logger.logTrace("Open ID Configuration found in cache for " + openIdConfigUrl);

            if (entry.getValue().before(DateUtils.minutesFromNow(-3))) {
                Logger.logTrace("Open ID Configuration has expired -> removing cached version");
                entry = null;
                cache.remove(openIdConfigUrl);
            } else if (forceDownload) {
                Logger.logTrace("A fresh copy of the Open ID Configuration was requested -> removing cached version");
                entry = null;
            }
        }

        if (entry == null) {
            Logger.logTrace("Downloading Open ID Configuration from " + openIdConfigUrl);
            // Throws on a network or parse error, or when a required key is missing, so a bad
            // document is never stored.
            JsonObject json = downloadOpenIdConfiguration(openIdConfigUrl);
            entry = new Pair<JsonObject, Date>(json, new Date());
            cache.put(openIdConfigUrl, entry);
            Logger.logTrace("Successfully downloaded Open ID Configuration from " + openIdConfigUrl);
        }

        return entry.getKey();
    }

    @NotNull
    private static JsonObject downloadOpenIdConfiguration(@NotNull String openIdConfigUrl) throws JsonParseException, IOException, ServiceException {
        RequestContext ctx = RequestContext.getInstance();
        // the HTTP clients take the proxy of the server from its proxy settings
        DocumentContent response;
        try {
            response = HttpClient.httpRequest(openIdConfigUrl, "GET", null, null, null, true,
                ctx.getSettings().isUseJdkUrlConnection(), ctx.getTlsSessionCache(), ctx.getMinVersion(), ctx.getMaxVersion(), null, false);
        } catch (SecSignerException e) {
            // Transport errors become ServiceException with the URL in the message. The callers
            // outside this class turn that into a RestException with status 500.
            throw new ServiceException("Could not download the OpenID configuration from '" + openIdConfigUrl + "': " + e.getMessage(), e);
        }

        JsonObject open_id_cfg = JsonParser.parse(response.getContent());

        // These four keys are checked because buildAuthRequestUrl, fetchJwks, requestAccessToken
        // and fetchUserInfo each read one of them. Checking before the document is cached keeps an
        // incomplete document out of the cache.
        if (!open_id_cfg.hasKey("authorization_endpoint")) {
            throw new ServiceException("Open ID Configuration is missing the 'authorization_endpoint' key.");
        }
        if (!open_id_cfg.hasKey("token_endpoint")) {
            throw new ServiceException("Open ID Configuration is missing the 'token_endpoint' key.");
        }
        if (!open_id_cfg.hasKey("userinfo_endpoint")) {
            throw new ServiceException("Open ID Configuration is missing the 'userinfo_endpoint' key.");
        }
        if (!open_id_cfg.hasKey("jwks_uri")) {
            throw new ServiceException("Open ID Configuration is missing the 'jwks_uri' key.");
        }

        return open_id_cfg;
    }

    /**
     * Entry point for eID OIDC callbacks. It returns quietly if the licence lacks eID. Otherwise
     * it runs the work in one database connection, commits on success and rolls back on any
     * exception. It logs errors and never rethrows them, and the finally block always releases the
     * connection.
     */
    public static void handleEidRequest(@NotNull SecSignWebRequest request) {
        RequestContext ctx = RequestContext.getInstance();
        if (!ctx.getLicence().isEidEnabled()) {
            Logger.logError("eID is not enabled in your licence file. Please call WelroRen for a licence upgrade.");
            return;
        }


        Connection conn = null;
        try {
            conn = ctx.openConnection();
            EidConfigService svc = new EidConfigService(ctx, null);
            long orgId = request.getOrgIdOrDefault();
            EidConfig config = svc.getConfig(orgId, conn);

            Long configType = EidConfigService.getConfigType(config);
            // Only config type 2 is served here. A missing type (null) or any other value throws,
            // which leads to the rollback below.
            if (configType == null || configType.intValue() != 2) {
                throw new RestException("eID service config is not set for orgid " + orgId + ". The active eID config is: " + configType, 400);
            }

            // Paths that do not start with this prefix are only logged, and the transaction is
            // still committed.
            if (request.getPath().getPath().startsWith("eIdOidcResponse")) {
                // AusweisIDent OIDC Response Handling
                processIdentResponse(request, config);
            } else {
                Logger.logError("Can't process eID request with path \"" + request.getPath() + "\"");
            }

            ctx.commit(conn);
        } catch (Exception e) {
            Logger.logException(e);
            Logger.logError("Rollback SecPKI's data base during an eID OIDC request due to: " + e.getMessage());
            ctx.rollback(conn, e);
            Logger.logError("eID OIDC request failed: " + e.getMessage());
        } finally {
            ctx.releaseConnection(conn);
        }
    }

    /**
     * The code parameter takes precedence: when both code and error are present, the success path
     * runs. The session is known only if state was sent.
     */
    private static void processIdentResponse(@NotNull SecSignWebRequest request, @NotNull EidConfig config) throws RestException, ParseException, TokenException, UnsupportedEncodingException, IOException {
        String code = request.getFirstParamValue("code");

        boolean switchedFromDesktop = false;
        EidServerSession eID_session = null;
        {
            String state = request.getFirstParamValue("state");
            if (state != null) {
                // State is either "<sessionId>" or "<sessionId>@switchedfromdesktop". For example,
                // "abc@switchedfromdesktop" gives session abc with the flag set. "abc" gives the
                // same session with the flag cleared, and "a@b@c" splits into three parts, so it
                // gives session a with the flag cleared.
                state = StringUtil.urlDecode(state, StandardCharsets.UTF_8);
                String[] str_parts = state.split("@");
                switchedFromDesktop = (str_parts.length == 2 && str_parts[1].equals("switchedfromdesktop"));
                ServerSession session = RequestContext.getInstance().getSessionStore().getSession(str_parts[0], request.getOrgIdOrDefault());
                // The unknown-session and wrong-type errors are thrown before eID_session is set,
                // so no failure redirect can be made for them.
                if (session == null) {
                    throw new RestException("Session " + str_parts[0] + " does not exist.", 400);
                }
                if (session instanceof EidServerSession) {
                    eID_session = (EidServerSession) session;
                } else {
                    throw new RestException("Session " + str_parts[0] + " is not of type EidServerSession but " + session.getClass(), 400);
                }
            }
        }

        String error = request.getFirstParamValue("error");
        String error_description = request.getFirstParamValue("error_description");

        if (code != null) {
            // success
            try {
                Logger.logTrace("Received Success eID AusweisIDent redirect call");

                // Without state, the catch below calls redirectWithFailure with a null session,
                // which only logs. The browser is not redirected.
                if (eID_session == null) {
                    throw new RestException("eID response is missing state parameter", 400);
                }

                // step 1: fetch JWKs
                JsonObject jwks = fetchJwks(config);

                // step 2: get the access token
                JsonObject token = requestAccessToken(config, code, EidConfigService.getOidcResponseUrl(config));
                // step 3: validate the id token
                {
                    // The id token signature must verify with RS256, RS384 or RS512 against the
                    // keys of the JWKS fetched in step 1.
                    JwtParser id_token = new JwtParser(token.getString("id_token"));
                    if (!id_token.verify(Arrays.asList("RS256", "RS384", "RS512"), jwks.getArray("keys"))) {
                        throw new RestException("id token in access token reply is not valid", 400);
                    }
                    // check nonce
                    String expected_nonce = eID_session.getStatusMessage();
                    // The expected nonce is the session's status message, compared with the
                    // token's nonce claim.
                    String actual_nonce = id_token.getClaim("nonce");
                    if (!expected_nonce.equals(actual_nonce)) {
                        throw new RestException("id token contains the nonce " + actual_nonce + " but we expected " + expected_nonce, 400);
                    }
                    // check aud
                    String aud = id_token.getClaim("aud");
                    // Equality is tested on the config's value, so a missing aud claim (null)
                    // fails the check instead of throwing.
                    if (!config.getOidcClientId().equals(aud)) {
                        throw new RestException("id token contains the aud " + aud + " but we expected " + config.getOidcClientId(), 400);
                    }
                    // check azp
                    String azp = id_token.getClaim("azp");
                    if (!config.getOidcClientId().equals(azp)) {
                        throw new RestException("id token contains the azp " + azp + " but we expected " + config.getOidcClientId(), 400);
                    }
                    // check iss
                    String iss = id_token.getClaim("iss");
                    // Compared with the configured issuer URL itself, not with the issuer in the
                    // discovery document.
                    if (!config.getIssuerUrl().equals(iss)) {
                        throw new RestException("id token contains the iss " + iss + " but we expected " + config.getIssuerUrl(), 400);
                    }
                }

                // step 4: get the user info
                DocumentContent userinfo_res = fetchUserInfo(config, token.getString("access_token"));
                String encoding = userinfo_res.getEncoding();
                if (encoding == null) {
                    // "UTF8" is the Java charset alias used to decode the body when the response
                    // names no encoding.
                    encoding = "UTF8";
                }
                String contentType = userinfo_res.getType();
                EidData eID_data;
                // A JSON userinfo body carries no signature, so only a JWT is accepted. Any other
                // type is logged, the session is marked failed and the request aborts.
                if (!contentType.startsWith("application/jwt")) {
                    String tokenReceived = new String(userinfo_res.getContent(), encoding);
                    Logger.logError("Result from UserInfo Endpoint is not of contentType application/jwt but " + contentType);
                    Logger.logWarning("UserInfo Token Received: " + tokenReceived);
                    redirectWithFailure("The User Info endpoint returned an error. Please check the logs.", eID_session, request, switchedFromDesktop, config);
                    throw new RestException("userinfo endpoint returned an error", 400);
                }
                JwtParser userinfo_token = new JwtParser(new String(userinfo_res.getContent(), encoding));
                // Verified with the same algorithms and keys as the id token. Only aud and iss are
                // checked below, not nonce or azp.
                if (!userinfo_token.verify(Arrays.asList("RS256", "RS384", "RS512"), jwks.getArray("keys"))) {
                    throw new RestException("userinfo token JWT is not valid", 400);
                }
                {
                    // check aud
                    String aud = userinfo_token.getClaim("aud");
                    if (!config.getOidcClientId().equals(aud)) {
                        throw new RestException("userinfo token contains the aud " + aud + " but we expected " + config.getOidcClientId(), 400);
                    }
                    // check iss
                    String iss = userinfo_token.getClaim("iss");
                    if (!config.getIssuerUrl().equals(iss)) {
                        throw new RestException("userinfo token contains the iss " + iss + " but we expected " + config.getIssuerUrl(), 400);
                    }
                }

                try {
                    // A ParseException from the attribute claims fails the session instead of
                    // storing partial data.
                    eID_data = new EidData(userinfo_token);
                } catch (ParseException pe) {
                    redirectWithFailure("Can't parse the eID response attributes: " + pe, eID_session, request, switchedFromDesktop, config);
                    throw new RestException("parsing the AusweisIDent response attributes returned an error", 400);
                }

                // check licence before marking session as ok.
                try {
                    // The count is recorded before the session-state checks below. A later
                    // rejection, such as a repeated callback, therefore does not undo it.
                    LicenceCounters.getInstance().recordEidIdentification(1);
                } catch (ServiceException e) {
                    Logger.logException(e);
                    Logger.logError("Licence is exhausted for eID identity verification. Please contact the support to increase your licence limits");
                    // Clears any identity data on the session before it is marked failed.
                    eID_session.setIdentityAttributes((EidData)null);
                    redirectWithFailure("Server licence is exhausted for eID identifications. Please contact the support", eID_session, request, switchedFromDesktop, config);
                    throw new RestException("eID licence error", 400);
                }

                // SUCCESSFUL and FAILED are final here, so a second callback for the same session
                // is refused. It also marks the session FAILED through redirectWithFailure.
                if (eID_session.getState() == EidSessionState.SUCCESSFUL) {
                    String msg = "eID Server Session " + eID_session.getIdentifier() + " was already successfully completed. Can't do a second identification for this eID server session of user " + eID_session.getLoginName();
                    redirectWithFailure(msg, eID_session, request, switchedFromDesktop, config);
                    throw new RestException(msg, 400);
                }
                if (eID_session.getState() == EidSessionState.FAILED) {
                    String msg = "eID Server Session " + eID_session.getIdentifier() + " has already failed. Can't do a second identification for this eID server session of user " + eID_session.getLoginName();
                    redirectWithFailure(msg, eID_session, request, switchedFromDesktop, config);
                    throw new RestException(msg, 400);
                }

                Logger.logVerbose("eID identification process (AusweisIDent) was successful. Redirecting user to starting path and passing the requested attributes from the eID");
                // Attributes and state are set on the shared session before the redirect, so the
                // session has its final state before the browser is sent on.
                eID_session.setIdentityAttributes(eID_data);
                eID_session.setState(EidSessionState.SUCCESSFUL);

                String redirect_url;
                // After a switch to mobile, the browser goes to a fixed status page under the
                // response URL. Otherwise it goes back to the caller through the session's own
                // redirect URL.
                if (switchedFromDesktop) {
                    Logger.logTrace("User switched to mobile device for ident. Don't redirect the browser to the original caller, but show status page and inform him to switch back to desktop");
                    redirect_url = EidConfigService.getResponseUrl(config) + "/rest/v2/Eid/" + "SwitchBackToDesktop";
                } else {
                    redirect_url = eID_session.buildRedirectUrl();
                }
                // Status 303 makes the browser follow the redirect with a GET.
                request.redirect(redirect_url, 303, null);
            } catch (Exception e) {
                // Any failure in the success path fails the session and redirects, then rethrows
                // so handleEidRequest rolls back.
                redirectWithFailure(e.getMessage(), eID_session, request, switchedFromDesktop, config);
                throw e;
            }
        } else if (error != null) {
            String msg = "Received Error in eID AusweisIDent redirect call. error=" + error + " errorDescription=" + error_description;
            Logger.logError(msg);
            redirectWithFailure(msg, eID_session, request, switchedFromDesktop, config);
        } else {
            String msg = "Received eID AusweisIDent redirect call with unknown parameters";
            Logger.logWarning(msg);
            redirectWithFailure(msg, eID_session, request, switchedFromDesktop, config);
        }
    }

    /**
     * With a null session this only logs. Otherwise the session is set to FAILED with the message
     * before the browser is redirected. Encoding or redirect I/O errors become RestException with
     * status 400.
     */
    private static void redirectWithFailure(@NotNull String msg, @Nullable EidServerSession session, @NotNull SecSignWebRequest request, boolean switchedFromDesktop, @NotNull EidConfig config) throws RestException {
        Logger.logError("Redirecting with failed eID server session because there was an error when processing the AusweisIDent OIDC response: " + msg);
        if (session != null) {
            session.setState(EidSessionState.FAILED);
            session.setErrorMessage(msg);
            String redirect_url;
            if (switchedFromDesktop) {
                Logger.logTrace("User switched to mobile device for ident. Don't redirect the browser to the original caller, but show status page and inform him to switch back to desktop");
                try {
                    // The message is URL-encoded as form data, so a space becomes "+". For
                    // example, "bad token" gives ResultMinor=bad+token.
                    redirect_url = EidConfigService.getResponseUrl(config) + "/rest/v2/Eid/" + "SwitchBackToDesktop" + "?ResultMajor=error&ResultMinor=" + URLEncoder.encode(msg, StandardCharsets.UTF_8.name());
                } catch (UnsupportedEncodingException e) {
                    Logger.logException(e);
                    throw new RestException("Can't redirect because of an encoding error", 400);
                }
            } else {
                redirect_url = session.buildRedirectUrl();
            }
            try {
                request.redirect(redirect_url, 303, null);
            } catch (IOException e) {
                Logger.logException(e);
                throw new RestException("Can't redirect to " + redirect_url, 400);
            }
        }
    }

    /**
     * Builds the provider's authorization URL from the discovered authorization_endpoint. The
     * redirect URI is the same one requestAccessToken sends later, as OIDC requires the two to
     * match.
     */
    @NotNull
    public static String buildAuthRequestUrl(@NotNull EidConfig config, @NotNull AuthRequestBuilder authRequest, boolean onSame, @Nullable String state, @Nullable String nonce) throws RestException {
        String auth_url;
        try {
            auth_url = getOpenIdConfiguration(config.getIssuerUrl() + "/.well-known/openid-configuration").getString("authorization_endpoint");
        } catch (JsonParseException | IOException | ServiceException e) {
            Logger.logException(e);
            throw new RestException("Can't generate auth request because the auth endpoint can't be received", 500, e);
        }


        String redirectUrl;
        try {
            redirectUrl = URLEncoder.encode(EidConfigService.getOidcResponseUrl(config), StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            Logger.logException(e);
            throw new RestException("Can't url encode the OIDC redirect url.", 500, e);
        }

        String stateStr = "";
        if (state != null) {
            try {
                // State is URL-encoded here, and processIdentResponse decodes it again before
                // splitting on "@".
                stateStr = "&state=" + URLEncoder.encode(state, StandardCharsets.UTF_8.name());
            } catch (UnsupportedEncodingException e) {
                Logger.logException(e);
                throw new RestException("Can't url encode the OIDC state.", 500, e);
            }
        }

        String clientIdStr;
        try {
            clientIdStr = "&client_id=" + URLEncoder.encode(config.getOidcClientId(), StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            Logger.logException(e);
            throw new RestException("Can't url encode the OIDC client id.", 500, e);
        }

        String acrParam;
        // onSame selects acr_values=browser; otherwise acr_values=integrated is sent.
        if (onSame) {
            acrParam = "&acr_values=browser";
        } else {
            acrParam = "&acr_values=integrated";
        }

        String noncePara = "";
        if (nonce != null) {
            // The nonce is appended without encoding, so it must already be URL-safe, as the
            // output of generateRandomToken is.
            noncePara = "&nonce=" + nonce;
        }

        // The scope string comes first after "?". For example, with authorization endpoint E,
        // scope string S, onSame true, state s1 and nonce n1, the result is
        // "E?S&response_type=code&redirect_uri=<encoded>&state=s1&client_id=<encoded>&acr_values=browser&nonce=n1".
        return auth_url + "?" + authRequest.buildScopeString() +
            "&response_type=code" +
            "&redirect_uri=" + redirectUrl +
            stateStr +
            clientIdStr +
            acrParam +
            noncePara;
    }

    /**
     * Draws 32 random bytes and hashes them with SHA-256, which gives 32 bytes again. Those bytes
     * are encoded as URL-safe Base64, so the token can go into query strings unescaped.
     */
    @NotNull
    public static String generateRandomToken() {
        byte[] input = new byte[32]; // 32 bytes = 256 bit
        RequestContext.getRandom().nextBytes(input);

        Sha256Digest digester = new Sha256Digest();
        digester.update(input);
        byte[] output = digester.doFinal();

        return Base64Codec.encodeUrlSafe(output);
    }

    /**
     * Finds jwks_uri through the cached discovery document. The key set itself is downloaded again
     * on every call and is not cached. A document without "keys" is rejected, because both token
     * checks read that array.
     */
    @NotNull
    private static JsonObject fetchJwks(@NotNull EidConfig config) throws RestException {
        String jwks_url;
        try {
            jwks_url = getOpenIdConfiguration(config.getIssuerUrl() + "/.well-known/openid-configuration").getString("jwks_uri");
        } catch (JsonParseException | IOException | ServiceException e) {
            Logger.logException(e);
            throw new RestException("Can't get jwks because the discovery endpoint can't be received", 500, e);
        }

        RequestContext ctx = RequestContext.getInstance();
        JsonObject json;
        try {
            DocumentContent response = HttpClient.httpRequest(jwks_url, "GET", null, null, null, true,
                ctx.getSettings().isUseJdkUrlConnection(), ctx.getTlsSessionCache(), ctx.getMinVersion(), ctx.getMaxVersion(), null, false);
            json = JsonParser.parse(response.getContent());
            if (!json.hasKey("keys")) {
                throw new ServiceException("JWKS is missing the 'keys' key.");
            }
        } catch (IOException | SecSignerException | JsonParseException e) {
            Logger.logException(e);
            throw new RestException("Can't get jwks because the jwks endpoint can't be received", 500, e);
        }

        return json;
    }

    /**
     * Looks up the token endpoint through discovery and exchanges the code using the configured
     * client id and secret in basic auth. No client keystore is passed.
     */
    @NotNull
    private static JsonObject requestAccessToken(@NotNull EidConfig config, @NotNull String code, @NotNull String redirectUrl) throws RestException {
        String token_endpoint;
        try {
            token_endpoint = getOpenIdConfiguration(config.getIssuerUrl() + "/.well-known/openid-configuration").getString("token_endpoint");
        } catch (JsonParseException | IOException | ServiceException e) {
            Logger.logException(e);
            throw new RestException("Can't get token_endpoint because the discovery endpoint can't be received", 500, e);
        }

        // The TLS session cache of the request context is passed to AccessTokenRequest for its
        // HTTPS connection.
        TlsClientSessionCache httpClient = RequestContext.getInstance().getTlsSessionCache();
        AccessTokenRequest tokenRequest = new AccessTokenRequest(
            token_endpoint, httpClient, (KeyStoreWithPassword) null,
            config.getOidcClientId(), config.getOidcClientSecret(),
            null, null,
            RequestContext.getInstance().getSettings().isUseJdkUrlConnection()
        );
        try {
            return tokenRequest.exchangeAuthorizationCodeWithBasicAuth(code, redirectUrl);
        } catch (ServiceException e) {
            Logger.logException(e);
            throw new RestException("Can't get accesstoken because of an error when connecting to the token endpoint:" + e.getMessage(), 500, e);
        }
    }

    /**
     * Sends the access token as a Bearer header to the discovered userinfo endpoint. It returns
     * the raw response, so the caller can check the content type and verify the JWT.
     */
    @NotNull
    private static DocumentContent fetchUserInfo(@NotNull EidConfig config, @NotNull String access_token) throws RestException {
        String userinfo_endpoint;
        try {
            userinfo_endpoint = getOpenIdConfiguration(config.getIssuerUrl() + "/.well-known/openid-configuration").getString("userinfo_endpoint");
        } catch (JsonParseException | IOException | ServiceException e) {
            Logger.logException(e);
            throw new RestException("Can't get userinfo_endpoint because the discovery endpoint can't be received", 500, e);
        }

        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", "Bearer " + access_token);
        headers.put("Accept", "application/jwt, application/json"); // we accept jwt or json, but json will actually become problematic since there is no signed body then...

        try {
            DocumentContent response = HttpClient.httpRequest(userinfo_endpoint, "GET", headers, null, null, true,
                RequestContext.getInstance().getSettings().isUseJdkUrlConnection(),
                RequestContext.getInstance().getTlsSessionCache(), RequestContext.getInstance().getMinVersion(),
                RequestContext.getInstance().getMaxVersion(), null, false);
            // A null response is turned into an error here instead of failing later when the
            // caller reads the content.
            if (response == null) {
                throw new ServiceException("Result from User Info Endpoint is null");
            }
            return response;
        } catch (IOException | SecSignerException e) {
            Logger.logException(e);
            throw new RestException("Can't get result from userinfo endpoint: " + e.getMessage(), 500, e);
        }
    }
}
