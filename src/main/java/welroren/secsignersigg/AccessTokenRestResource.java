/*
 * Serves REST requests for access tokens: GET lists or shows stored tokens, DELETE removes them by
 * id, and POST either issues a signed JWT in two steps or reports which authentication methods a
 * SecSignID offers for a service host. The first POST step checks secsignid, capabilities,
 * serviceurl and authmethod. It then starts a device confirmation, TOTP or FIDO challenge and
 * parks the request in a shared static map under a random id. The second step names that id, takes
 * the parked request out, verifies the proof, and then signs, stores and returns the token. The
 * public static checkAccessToken lets callers demand a valid token before they act on a SecSignID.
 */
package welroren.secsignersigg;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import welroren.mobile.bo.AccessToken;
import welroren.mobile.bo.SecSignID;
import welroren.pintan.bo.Pin;
import welroren.pintan.bo.PinTanAdmin;
import welroren.user.bo.UserStatus;
import welroren.user.bo.UserStatusHistory;

/**
 * Each handler fills the inherited result map, which createHtml renders afterwards; the static
 * members carry state and checks that span requests.
 */
public class AccessTokenRestResource extends RestRequest {
    /**
     * Exact, case-sensitive names that a client may list in the ';'-separated capabilities
     * parameter; any other entry fails the first POST step with 403.
     */
    private static final List<String> allowedCapabilities = Arrays.asList("SecSignIdDevice", "TOTPSecret", "FIDODevice");
    /**
     * Parked first-step requests shared by every instance and thread, keyed by the generated token
     * id. Each value holds DateCreated, Capabilities, SecSignID, ServiceURL and PinAccountId, plus
     * one marker key (authsessionid, totp or fido) that tells the second step which proof to
     * verify. The second step takes an entry out whether or not it then succeeds.
     */
    private static ConcurrentMap<String, Map<String, Object>> unfinishedRequests = new ConcurrentHashMap<>();

    @Override
    protected Set<Integer> allowedMethods() {
        // GET, POST and DELETE are accepted; the set itself comes from the base class.
        return methodsGetPostDelete;
    }

    @Override
    protected void doGet(RequestContext ctx, Connection conn) throws SQLException, SecSignerException, SecResultException {
        // Stays null for the list form; a single URL parameter turns the request into a details
        // lookup for that token id.
        Long id = null;
        if (this.isUsingRestDefaults() && this.getUrlParamCount() > 1) {
            // More than one path parameter is rejected before any database or rights work.
            throw this.wrongParameterCountError();
        } else {
            if (this.isUsingRestDefaults() && this.getUrlParamCount() == 1) {
                // A non-numeric parameter raises NumberFormatException here, before any rights
                // check runs.
                id = Long.parseLong(this.getUrlParam(0));
            }

            AccessTokenDao dao = new AccessTokenDao(ctx, this.getDbAdapter());
            // Either data process right counts as admin and allows any token to be read; without
            // it a caller can only see tokens owned by its own SecSignID.
            boolean isAdmin = this.session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetails", ctx, conn) || this.session.hasDataProcess("welroren.secsignid.rest.v2.AccessToken.getAccessToken", ctx, conn);
            // Starts true for any caller with a user identity and is cleared below only when the
            // requested token belongs to another SecSignID. Callers without an identity get false,
            // so they pass the details check only as admins.
            boolean secSignIdMatches = this.session.getUserIdentity() != null;
            if (!isAdmin && this.session.getUserIdentity() != null && id != null) {
                SecSignID secSignId = this.getSecSignId(this.session.getUserIdentity(), ctx, conn);
                AccessToken token = dao.getById(id, conn);
                // Ownership compares the token's SecSignID id with the id of the caller's
                // SecSignID; for example, token owner 7 and caller 9 clears the flag and leads to
                // the 403 in the details branch.
                if (!token.getSecSignIdId().equals(secSignId.getId())) {
                    secSignIdMatches = false;
                }
            }

            if (id == null) {
                if (isAdmin) {
                    try {
                        // Any failure while listing is logged and reported as 403, not as a server
                        // error, and the same holds for the other two lookups below.
                        this.result = dao.listAllTokens(conn);
                    } catch (Exception e) {
                        Logger.logException(e);
                        throw new SecResultException("User '" + this.session.getUserDisplayName() + "' is not allowed to get access tokens.", 403);
                    }
                } else {
                    // Without a user identity there is no SecSignID to narrow the list to, so a
                    // non-admin is refused here.
                    if (this.session.getUserIdentity() == null) {
                        throw new SecResultException("User '" + this.session.getUserDisplayName() + "' is not allowed to get access tokens.", 403);
                    }

                    SecSignID secSignId = this.getSecSignId(this.session.getUserIdentity(), ctx, conn);

                    try {
                        // A non-admin sees only rows whose owner is the SecSignID resolved from
                        // its own session identity.
                        this.result = dao.getTokensForUser(secSignId.getId(), conn);
                    } catch (Exception e) {
                        Logger.logException(e);
                        throw new SecResultException("User '" + this.session.getUserDisplayName() + "' is not allowed to get access tokens.", 403);
                    }
                }
            } else {
                // The ownership result computed above gates the details lookup for non-admins.
                if (!isAdmin && !secSignIdMatches) {
                    throw new SecResultException("User '" + this.session.getUserDisplayName() + "' is not allowed to get access tokens.", 403);
                }

                try {
                    this.result = dao.getTokenDetails(id, conn);
                } catch (Exception e) {
                    Logger.logException(e);
                    throw new SecResultException("User '" + this.session.getUserDisplayName() + "' is not allowed to get access tokens.", 403);
                }
            }

        }
    }

    @Override
    public StringBuilder createHtml() {
        // Mirrors doGet: one path parameter means result holds a single token's details, and
        // otherwise it holds a list of rows.
        if (this.isUsingRestDefaults() && this.getUrlParamCount() == 1) {
            return this.buildAccessTokenDetailsHtml();
        } else {
            return this.renderMapListView(this.result, "accesstoken", true);
        }
    }

    private final StringBuilder buildAccessTokenDetailsHtml() {
        StringBuilder sb = this.getPatternText("pattern/pattern_accesstoken_details.html");
        // Placeholders in the details pattern are filled with escaped values built from result, so
        // this page relies on doGet having filled result first.
        StringUtil.replaceKeysEscaped(sb, this.buildReplacements(this.result));
        return sb;
    }

    @Override
    protected void doDelete(RequestContext ctx, Connection conn) throws SQLException, SecSignerException, SecResultException {
        // Without the REST default parameters there is no id list, so the request is logged and
        // refused.
        if (this.isUsingRestDefaults()) {
            // The delete rights are separate from the read rights in doGet; either of these two
            // data processes counts as admin.
            boolean isAdmin = this.session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.deleteSecSignId", ctx, conn) || this.session.hasDataProcess("welroren.secsignid.rest.v2.AccessToken.deleteAccessToken", ctx, conn);
            if (!isAdmin && this.session.getUserIdentity() != null) {
                // a user without the admin right may only delete tokens of its own SecSign ID
                boolean hasRights = true;
                // The path parameter is a comma-separated id list, for example "12,15". Every id
                // is checked, and a single token owned by another SecSignID refuses the whole
                // request before anything is deleted.
                String[] tokenIdsStr = this.getUrlParam(0).split(",");
                SecSignID secSignId = this.getSecSignId(this.session.getUserIdentity(), ctx, conn);
                AccessTokenDao dao = new AccessTokenDao(ctx, this.getDbAdapter());

                for (String idStr : tokenIdsStr) {
                    AccessToken token = dao.getById(Long.parseLong(idStr), conn);
                    if (!token.getSecSignIdId().equals(secSignId.getId())) {
                        hasRights = false;
                        Logger.logError("Can't delete AccessToken with id " + token.getId() + " because it is not for SecSign ID " + secSignId.getUserName());
                        break;
                    }
                }

                // A non-admin whose ids all belong to its own SecSignID is treated as admin from
                // here on. Callers without a user identity skip this check and stay refused.
                isAdmin = hasRights;
            }

            if (!isAdmin) {
                throw new SecResultException("User '" + this.session.getUserDisplayName() + "' is not allowed to delete access tokens.", 403);
            } else if (this.getUrlParamCount() > 1) {
                // The id list must be a single path parameter; two or more are rejected even after
                // the rights check passed.
                throw this.wrongParameterCountError();
            } else if (this.getUrlParamCount() == 1) {
                // The ids are parsed again, and each token is loaded first so that its owner, PIN
                // id and expiry can be traced before it is removed.
                String[] tokenIds = this.getUrlParam(0).split(",");
                AccessTokenDao dao = new AccessTokenDao(ctx, this.getDbAdapter());

                try {
                    for (String idStr : tokenIds) {
                        AccessToken token = dao.getById(Long.parseLong(idStr), conn);
                        Logger.logTrace("Deleting AccessToken with ID " + idStr + " for SecSignIdId " + token.getSecSignIdId() + " and PinId " + token.getPinId() + " validUntil " + token.getValidUntil());
                        // Only the id is set on the object handed to deleteByBo; the other fields
                        // of the loaded token are used just for the trace line.
                        AccessToken tokenToDelete = new AccessToken();
                        tokenToDelete.setId(token.getId());
                        dao.deleteByBo(tokenToDelete, conn);
                    }

                } catch (Exception e) {
                    Logger.logException(e);
                    throw new SecResultException("User '" + this.session.getUserDisplayName() + "' is not allowed to delete access tokens.", 403);
                }
            } else {
                // With the REST defaults but no path parameter nothing is named for deletion, so
                // it is refused.
                throw new SecResultException("User '" + this.session.getUserDisplayName() + "' is not allowed to delete access tokens.", 403);
            }
        } else {
            Logger.logWarning("Called DELETE /rest/v2/AccessToken without parameters");
            throw new SecResultException("User '" + this.session.getUserDisplayName() + "' is not allowed to delete access tokens.", 403);
        }
    }

    @Override
    protected void doPost(RequestContext ctx, Connection conn) throws SecResultException {
        // Every POST form needs the requestAccessToken data process right, and this is checked
        // before any parameter is read.
        if (!this.session.hasDataProcess("welroren.secsignid.rest.v2.AccessToken.requestAccessToken", ctx, conn)) {
            Logger.logWarning("Getting an AccessToken failed because the user " + this.session.getUserDisplayName() + " is missing the correct data process right on the id server (" + "welroren.secsignid.rest.v2.AccessToken.requestAccessToken" + ")");
            throw new SecResultException("AccessToken Request Failed.", 403);
        } else if (this.isUsingRestDefaults() && this.getUrlParamCount() > 1) {
            throw this.wrongParameterCountError();
        } else if (!this.isUsingRestDefaults() || !this.getUrlParam(0).equalsIgnoreCase("Info")) {
            Pin sessionPin;
            String tokenid;
            if (this.isUsingRestDefaults()) {
                // second step: finish a started request and issue the token
                tokenid = this.getUrlParam(0);
                if (tokenid == null) {
                    Logger.logWarning("AccessToken failed because the tokenId is null");
                    throw new SecResultException("AccessToken Failed because tokenId is null.", 403);
                } else {
                    // remove, not get: the parked entry is taken out atomically, so each entry can
                    // be finished at most once. A failed proof further down means the client must
                    // start the first step again.
                    Map<String, Object> unfinishedReq = unfinishedRequests.remove(tokenid);
                    if (unfinishedReq == null) {
                        Logger.logWarning("AccessToken failed because the unfinishedReq is null");
                        throw new SecResultException("AccessToken Failed because tokenId is not valid.", 403);
                    } else {
                        // The marker key stored by the first step picks the proof: authsessionid
                        // for device confirmation, totp for a one-time code, and fido for a FIDO
                        // assertion. An entry with none of them is refused.
                        if (unfinishedReq.containsKey("authsessionid")) {
                            Long authSessionId = (Long) unfinishedReq.get("authsessionid");
                            SecSignIdManager secSignIdManager = this.getMobileAuthService();
                            TransactionStatusResponse res;
                            try {
                                // The session state is read now, so the user must have confirmed
                                // on the device before the client sends this second request.
                                res = secSignIdManager.getSessionState(authSessionId, this.getSessionOrgId());
                            } catch (Exception e) {
                                Logger.logException(e);
                                throw new SecResultException("Cannot get state of authentication session '" + authSessionId + "': " + e.getMessage(), 404, e);
                            }

                            // Only status 3 is accepted, and the log message below describes it as
                            // the authenticated state; any other state ends the flow with 403.
                            if (res.getStatus() != 3) {
                                Logger.logError("Auth session state for autSessionid " + authSessionId + " is " + TransactionStatusResponse.describeStatus(res.getStatus()) + " but should be authenticated.");
                                throw new SecResultException("AccessToken Failed because authSession is not authenticated", 403);
                            }

                            Logger.logTrace("SecSign ID AuthSession with ID " + authSessionId + " is authenticated.");
                        } else {
                            if (unfinishedReq.containsKey("totp")) {
                                // The code comes from the request parameters, while the SecSignID
                                // and service URL come from the parked request, so the second step
                                // cannot switch them.
                                String totp = this.getParameter(new String[]{"totp"});
                                if (totp == null) {
                                    Logger.logWarning("AccessToken failed because the totp is null");
                                    throw new SecResultException("AccessToken failed because totp is null.", 403);
                                }

                                InetAddress clientAddr = this.getClientAddress();
                                String clientAddressStr = clientAddr != null ? clientAddr.getHostAddress() : null;
                                String baseUrl = this.getServerBaseUrl();
                                boolean verified = false;

                                try {
                                    // An AuthSessionException is only logged and leaves verified
                                    // false, so it ends in the same 403 as a wrong code.
                                    verified = this.getMobileAuthService().verifyTotp((SecSignID) unfinishedReq.get("SecSignID"), totp, clientAddressStr, (String) unfinishedReq.get("ServiceURL"), baseUrl, this.getOrgId(), conn);
                                } catch (AuthSessionException e) {
                                    Logger.logException(e);
                                }

                                if (!verified) {
                                    Logger.logWarning("TOTP " + totp + " is not valid for SecSign ID " + ((SecSignID) unfinishedReq.get("SecSignID")).getUserName());
                                    throw new SecResultException("AccessToken Failed because the TOTP invalid", 403);
                                }

                                Logger.logTrace("TOTP is valid.");
                            } else {
                                if (!unfinishedReq.containsKey("fido")) {
                                    throw new SecResultException("AccessToken Failed because the unfinished request is invalid", 403);
                                }

                                // All four of credentialId, clientDataJSON, authenticatorData and
                                // signature must be present; userHandle may be null and is passed
                                // on as it is.
                                String credId = this.getParameter(new String[]{"credentialId"});
                                String clientDataJson = this.getParameter(new String[]{"clientDataJSON"});
                                String authData = this.getParameter(new String[]{"authenticatorData"});
                                String signature = this.getParameter(new String[]{"signature"});
                                String userHandle = this.getParameter(new String[]{"userHandle"});
                                SecSignID id = (SecSignID) unfinishedReq.get("SecSignID");
                                if (credId == null) {
                                    Logger.logWarning("AccessToken failed because the credentialId is null");
                                    throw new SecResultException("FIDO REST Request Failed.", 403);
                                }

                                if (clientDataJson == null) {
                                    Logger.logWarning("AccessToken failed because clientDataJSON is null");
                                    throw new SecResultException("FIDO REST Request Failed.", 403);
                                }

                                if (authData == null) {
                                    Logger.logWarning("AccessToken failed because the authenticatorData is null");
                                    throw new SecResultException("FIDO REST Request Failed.", 403);
                                }

                                if (signature == null) {
                                    Logger.logWarning("AccessToken failed because the signature is null");
                                    throw new SecResultException("FIDO REST Request Failed.", 403);
                                }

                                try {
                                    FidoCredentialService credentialService = new FidoCredentialService(RequestContext.getInstance(), null);
                                    // Any failure to finish the ceremony, whatever its cause,
                                    // becomes a 403 after the parameters are logged at trace
                                    // level.
                                    FidoCeremonyService.finishAuthentication(id, credId, clientDataJson, authData, signature, userHandle, credentialService, conn);
                                    Logger.logTrace("FIDO authentication finished successfully.");
                                } catch (Exception e) {
                                    Logger.logError("FIDO Authentication Finish failed: " + e);
                                    Logger.logException(e);
                                    Logger.logTrace("FIDO Finish Auth Failed with Parameters username=" + id.getUserName() + " credId=" + credId + " clientData=" + clientDataJson + " authData=" + authData + " sig=" + signature + " userHandle=" + userHandle);
                                    throw new SecResultException("AccessToken failed because FIDO authentication could not finish.", 403);
                                }
                            }
                        }

                        // Passed to JwtUtil.createToken as the lifetime; the expiry that is stored
                        // and returned is read back from the exp claim below.
                        final long lifetime = 300L;
                        // Holds the SecSignID user name, written to the secsignid claim that
                        // isAccessTokenValid later compares ignoring case.
                        final String tokenId = ((SecSignID) unfinishedReq.get("SecSignID")).getUserName();
                        final String pinAccountName = ((Pin) unfinishedReq.get("PinAccountId")).getExtAccountName();
                        final String serviceUrl = (String) unfinishedReq.get("ServiceURL");
                        // The capabilities were validated in the first step and are joined with
                        // ';' again; for example, {"TOTPSecret","FIDODevice"} becomes
                        // "TOTPSecret;FIDODevice", the form isAccessTokenValid splits.
                        String[] capsStringArr = (String[]) unfinishedReq.get("Capabilities");
                        JwtClaims claimsSet = JwtUtil.createToken(this.getResourcePath(), ctx, lifetime, this.getOrgId());
                        claimsSet.set("secsignid", tokenId);
                        claimsSet.set("pinaccount", pinAccountName);
                        claimsSet.set("serviceurl", serviceUrl);
                        String capabilitiesString = String.join(";", capsStringArr);
                        claimsSet.set("capabilities", capabilitiesString);
                        final String token = JwtUtil.createSignedToken(claimsSet);
                        // exp is treated as seconds and multiplied by 1000 for the millisecond
                        // Date constructor; for example, exp 1000 gives a Date at 1,000,000 ms.
                        Date validUntil = new Date((Long) claimsSet.get("exp") * 1000L);
                        // The sub claim is stored with the token, and isAccessTokenValid looks
                        // tokens up by it, so deleting the row makes the token fail later checks.
                        String subject = (String) claimsSet.get("sub");

                        try {
                            // The signed token is verified once before it is stored. The 500
                            // thrown inside the try is caught by the catch below and rethrown as
                            // another 500 carrying its message.
                            if (!JwtUtil.isTokenValid(token)) {
                                Logger.logError("Generated token is not valid: " + token);
                                throw new SecResultException("The generated token is not valid.", 500);
                            }
                        } catch (Exception e) {
                            Logger.logExceptionWithMessage(e, "Cannot verify the generated token: " + e.getMessage());
                            throw new SecResultException("The generated token is not valid: " + e.getMessage(), 500);
                        }

                        Logger.logTrace("Generated an AccessToken for SecSign ID " + tokenId + " and Pin Account " + pinAccountName + " and ServiceURL " + serviceUrl + " and capabilities " + capabilitiesString + " valid until " + validUntil);
                        AccessToken accessToken = new AccessToken();
                        accessToken.setSecSignIdId(((SecSignID) unfinishedReq.get("SecSignID")).getId());
                        accessToken.setPinId(((Pin) unfinishedReq.get("PinAccountId")).getId());
                        accessToken.setDateCreated(new Date());
                        accessToken.setValidUntil(validUntil);
                        accessToken.setSubClaim(subject);
                        // The token string is stored as bytes produced by String.getBytes with the
                        // platform default charset.
                        accessToken.setToken(token.getBytes());
                        AccessTokenDao dao = new AccessTokenDao(ctx, this.getDbAdapter());

                        try {
                            // If the insert fails the token is never returned, so a client cannot
                            // receive a token that has no database row.
                            dao.insert(accessToken, conn);
                        } catch (Exception e) {
                            Logger.logExceptionWithMessage(e, "Cannot save token to db: " + e.getMessage());
                            throw new SecResultException("Can't generate token.", 500);
                        }

                        // The second step answers with the signed token and its expiry Date.
                        this.result = new HashMap<>();
                        this.result.put("token", token);
                        this.result.put("validuntil", validUntil);
                    }
                }
            } else {
                // first step: start a request with the chosen authentication method
                tokenid = this.getParameter(new String[]{"secsignid"});
                // The PIN of the calling session is parked and later becomes the pinaccount claim,
                // which ties the token to the account that started the request.
                sessionPin = this.session.getUserId().getPin();
                if (tokenid == null) {
                    Logger.logWarning("AccessToken failed because the secsignid is null");
                    throw new SecResultException("AccessToken failed because secsignid is null.", 403);
                } else {
                    // The name is lower-cased before lookup, so "ABC" and "abc" reach the same
                    // SecSignID.
                    SecSignID id = this.getSecSignId(tokenid.toLowerCase(), ctx, conn);
                    String authmethod = this.getParameter(new String[]{"authmethod"});
                    if (authmethod == null) {
                        Logger.logWarning("AccessToken failed because the authmethod is null");
                        throw new SecResultException("AccessToken failed because authmethod is null.", 403);
                    } else {
                        Map<String, Object> unfinishedReq = new HashMap<>();
                        String capsString = this.getParameter(new String[]{"capabilities"});
                        String[] capabilities;
                        // A missing or empty capabilities value is refused. Each ';'-separated
                        // entry must match an allowed name exactly, so "totpsecret" fails here
                        // even though requestConfirmation compares names ignoring case.
                        if (capsString != null && !capsString.isEmpty()) {
                            capabilities = capsString.split(";");

                            for (String c : capabilities) {
                                if (!allowedCapabilities.contains(c)) {
                                    Logger.logWarning("AccessToken failed because the capabilities contains an unknown value: " + c);
                                    throw new SecResultException("AccessToken failed because capabilities contains unknown value. Allowed is \"SecSignIdDevice\", \"TOTPSecret\", \"FIDODevice\".", 403);
                                }
                            }
                        } else {
                            Logger.logWarning("AccessToken failed because the capabilities is null");
                            throw new SecResultException("AccessToken failed because capabilities is null.", 403);
                        }

                        String serviceUrl = this.getParameter(new String[]{"serviceurl"});
                        if (serviceUrl == null) {
                            Logger.logWarning("AccessToken failed because the serviceUrl is null");
                            throw new SecResultException("AccessToken failed because serviceUrl is null.", 403);
                        } else {
                            String host;
                            try {
                                // The host is parsed from the full URL before truncation; it is
                                // shown in the device confirmation text and used as the FIDO rpId.
                                host = (new URL(serviceUrl)).getHost();
                            } catch (MalformedURLException e) {
                                Logger.logException(e);
                                Logger.logWarning("AccessToken failed because the serviceUrl is malformed: " + serviceUrl);
                                throw new SecResultException("AccessToken failed because serviceUrl is malformed.", 403);
                            }

                            // Only the first 255 characters are parked, signed into the serviceurl
                            // claim and compared later; for example, a 300 character URL keeps
                            // characters 0 to 254.
                            if (serviceUrl.length() > 255) {
                                serviceUrl = serviceUrl.substring(0, 255);
                            }

                            // authmethod is compared ignoring case against SecSignID, TOTP and
                            // FIDO, and the availability check for each method runs before
                            // anything is parked.
                            if (authmethod.equalsIgnoreCase("SecSignID")) {
                                try {
                                    // Any failure in this check, including the SecResultException
                                    // thrown just below, is caught and rethrown as the same 403.
                                    if (!hasMobileDevice(id, conn)) {
                                        Logger.logWarning("AccessToken failed because there is no MobileDevice for the SecSign ID " + id.getUserName());
                                        throw new SecResultException("AccessToken failed because we can't start 2fa for the SecSign ID.", 403);
                                    }
                                } catch (Exception e) {
                                    Logger.logException(e);
                                    throw new SecResultException("AccessToken failed because we can't start 2fa for the SecSign ID.", 403);
                                }

                                // The confirmation is requested before parking, so a failed
                                // request leaves nothing in the map; the session id is returned to
                                // the client alongside the token id.
                                Long authSessionId = this.requestConfirmation(id.getUserName(), capabilities, host, conn);
                                unfinishedReq.put("authsessionid", authSessionId);
                                String tokenId = this.storeUnfinishedRequest(unfinishedReq, capabilities, id, serviceUrl, sessionPin);
                                Logger.logTrace("PIN Account " + sessionPin.getExtAccountName() + " started request for access token (" + tokenId + ") with SecSign ID authentication for SecSignID " + id.getUserName() + " and service " + serviceUrl);
                                this.result = new HashMap<>();
                                this.result.put("tokenid", tokenId);
                                this.result.put("authsessionid", authSessionId);
                            } else if (authmethod.equalsIgnoreCase("TOTP")) {
                                try {
                                    // hasTotpSecret is false whenever the licence has TOTP
                                    // disabled, even if a secret is stored for the SecSignID.
                                    if (!hasTotpSecret(id, conn)) {
                                        Logger.logWarning("AccessToken failed because there is no TOTP secret set for the SecSign ID " + id.getUserName());
                                        throw new SecResultException("AccessToken failed because TOTP is not enabled for the SecSign ID.", 403);
                                    }

                                    unfinishedReq.put("totp", true);
                                    String tokenId = this.storeUnfinishedRequest(unfinishedReq, capabilities, id, serviceUrl, sessionPin);
                                    Logger.logTrace("PIN Account " + sessionPin.getExtAccountName() + " started request for access token (" + tokenId + ") with TOTP authentication for SecSignID " + id.getUserName() + " and service " + serviceUrl);
                                    this.result = new HashMap<>();
                                    this.result.put("tokenid", tokenId);
                                } catch (Exception e) {
                                    Logger.logException(e);
                                    throw new SecResultException("AccessToken failed because TOTP is not enabled for the SecSign ID.", 403);
                                }
                            } else {
                                // An authmethod other than the three known names is refused before
                                // any FIDO work starts.
                                if (!authmethod.equalsIgnoreCase("FIDO")) {
                                    Logger.logWarning("AccessToken failed because the authmethod is not a valid value");
                                    throw new SecResultException("AccessToken failed because authmethod is not a valid value.", 403);
                                }

                                try {
                                    if (!hasFidoCredential(id, host, conn)) {
                                        Logger.logWarning("AccessToken failed because there is no FIDO device set for the SecSign ID " + id.getUserName() + " and domain " + host);
                                        throw new SecResultException("AccessToken failed because there is no FIDO device registered for the SecSign ID.", 403);
                                    }

                                    FidoCredentialService credentialService = new FidoCredentialService(RequestContext.getInstance(), null);
                                    RequestOptions fidoRequest = null;
                                    // Parent domains come nearest first; for example, host
                                    // "login.shop.example.org" gives "shop.example.org" and then
                                    // "example.org", and the host itself is tried before them.
                                    List<String> parentDomains = splitIntoParentDomains(host);
                                    // The rpId used is the most specific domain that holds a
                                    // credential for this SecSignID, and the first parent domain
                                    // that matches wins.
                                    if (credentialService.findByIdAndRpId(id.getId(), host, conn).isEmpty()) {
                                        if (parentDomains.isEmpty()) {
                                            throw new IllegalStateException("There are no fido credentials for SecSignId " + id.getUserName() + " and rpId " + host);
                                        }

                                        boolean found = false;

                                        for (String parentDomain : parentDomains) {
                                            if (!credentialService.findByIdAndRpId(id.getId(), parentDomain, conn).isEmpty()) {
                                                Logger.logTrace("Starting FIDO auth for SecSign ID " + id.getUserName() + " and rpId " + parentDomain + " (which is the top domain of " + host + ")");
                                                fidoRequest = FidoCeremonyService.createAuthenticationOptions(parentDomain, id, null, credentialService, conn);
                                                found = true;
                                                break;
                                            }
                                        }

                                        if (!found) {
                                            throw new IllegalStateException("There are no fido credentials for SecSignId " + id.getUserName() + " and rpId (and all the top domains) " + host);
                                        }
                                    } else {
                                        Logger.logTrace("Starting FIDO auth for SecSign ID " + id.getUserName() + " and rpId " + host);
                                        fidoRequest = FidoCeremonyService.createAuthenticationOptions(host, id, null, credentialService, conn);
                                    }

                                    unfinishedReq.put("fido", true);
                                    String tokenId = this.storeUnfinishedRequest(unfinishedReq, capabilities, id, serviceUrl, sessionPin);
                                    Logger.logTrace("PIN Account " + sessionPin.getExtAccountName() + " started request for access token (" + tokenId + ") with FIDO authentication for SecSignID " + id.getUserName() + " and service " + serviceUrl);
                                    this.result = new HashMap<>();
                                    this.result.put("tokenid", tokenId);
                                    // The options map is returned so that the client can run the
                                    // FIDO ceremony and send its result in the second step.
                                    this.result.put("fido", fidoRequest.toRequestMap());
                                } catch (Exception e) {
                                    // Every failure in the FIDO start path, including missing
                                    // credentials, is reported with this single 403 message.
                                    Logger.logException(e);
                                    throw new SecResultException("AccessToken failed because there is no FIDO device registered for the SecSign ID.", 403);
                                }
                            }

                        }
                    }
                }
            }
        } else {
            // Info form: reports the available auth methods for this SecSignID and service host
            // and whether access without a token is allowed, and parks nothing.
            String secSignIdName = this.getParameter(new String[]{"secsignid"});
            if (secSignIdName == null) {
                Logger.logWarning("AccessToken failed because the secsignid is null");
                throw new SecResultException("AccessToken failed because secsignid is null.", 403);
            } else {
                SecSignID secSignId = this.getSecSignId(secSignIdName.toLowerCase(), ctx, conn);
                String serviceUrl = this.getParameter(new String[]{"serviceurl"});
                if (serviceUrl == null) {
                    Logger.logWarning("AccessToken failed because the serviceurl is null");
                    throw new SecResultException("AccessToken failed because serviceurl is null.", 403);
                } else {
                    String urlHost;
                    try {
                        urlHost = (new URL(serviceUrl)).getHost();
                    } catch (MalformedURLException e) {
                        Logger.logException(e);
                        Logger.logWarning("AccessToken failed because the serviceUrl is malformed: " + serviceUrl);
                        throw new SecResultException("AccessToken failed because serviceUrl is malformed.", 403);
                    }

                    // When the setting does not require access tokens, access without a token is
                    // reported as allowed for every caller.
                    boolean accessAllowedNoToken = !ctx.getSettings().isMobileRestApiRequireAccessToken();
                    if (accessAllowedNoToken) {
                        Logger.logTrace("Not access token needed because secappserver.mobile.restapi.requireaccesstoken is not set");
                    }

                    try {
                        List<String> authMethods = getAuthMethods(secSignId, urlHost, conn);
                        if (!accessAllowedNoToken) {
                            // Otherwise it is also allowed when the session's user id equals the
                            // recorded creator and no auth method exists, the same rule
                            // isAccessTokenNeeded applies; a null creator never matches.
                            Long creatorId = getIdCreator(secSignId.getUserIdId(), conn);
                            if (this.session.getUserId().getId().equals(creatorId) && authMethods.isEmpty()) {
                                accessAllowedNoToken = true;
                            }
                        }

                        Logger.logTrace("AuthTokenInfo for SecSign ID '" + secSignId.getUserName() + "' and host '" + urlHost + "': accessAllowedWithoutToken=" + accessAllowedNoToken + " AuthMethods: " + authMethods);
                        this.result = new HashMap<>();
                        this.result.put("authmethods", authMethods);
                        this.result.put("accessAllowedWithoutToken", accessAllowedNoToken);
                    } catch (Exception e) {
                        Logger.logException(e);
                        // Lookup failures, including more than one creator record, are reported as
                        // 500 here.
                        throw new SecResultException("AccessToken failed because we cant get the data.", 500);
                    }
                }
            }
        }
    }

    // stores the request under a new random id of 32 upper case letters and digits
    private final String storeUnfinishedRequest(Map<String, Object> map, String[] capabilities, SecSignID secSignId, String serviceUrl, Pin pinAccount) {
        // The policy is built fresh on each call from the organisation's defaults and then
        // narrowed, so the generator yields ids in the required format.
        PinTanAdmin pinPolicy = PinTanAdminDao.createDefaultPolicy(-1, this.session.getUserId().getOrgId());
        pinPolicy.setMinPinLength(32);
        pinPolicy.setMinNumDigits(2);
        pinPolicy.setMinNumUpperCase(2);
        pinPolicy.setAllowDigits(Boolean.TRUE);
        pinPolicy.setAllowLowerCase(Boolean.FALSE);
        pinPolicy.setAllowUpperCase(Boolean.TRUE);
        pinPolicy.setAllowSpecialChars(Boolean.FALSE);
        // The caller's map is filled in place with the fields the second step reads; it already
        // holds the method marker.
        map.put("DateCreated", new Date());
        map.put("Capabilities", capabilities);
        map.put("SecSignID", secSignId);
        map.put("ServiceURL", serviceUrl);
        map.put("PinAccountId", pinAccount);

        String uid;
        // Generation repeats while the candidate is already a key, so a new id does not reuse one
        // that is still parked.
        do {
            uid = SecSignIdManager.generatePasswordFromPolicy(pinPolicy);
        } while (unfinishedRequests.containsKey(uid));

        unfinishedRequests.put(uid, map);
        return uid;
    }

    /**
     * Builds the device confirmation text with one line per capability, starts an auth session for
     * the SecSignID, and returns that session's id.
     */
    private final Long requestConfirmation(String secSignIdUserName, String[] capabilities, String serviceUrlHost, Connection conn) throws SecResultException {
        String title = "Confirm Changing User Data";
        String bodyLine = "Please allow " + serviceUrlHost + " to change data on the SecSign ID server for your user \"" + secSignIdUserName + "\":";
        List<String[]> lines = new ArrayList<>();

        // Names are matched ignoring case; an unmatched capability still adds a line, with an
        // empty body.
        for (String capability : capabilities) {
            String title2 = "";
            String bodyLine2 = "";
            if (capability.equalsIgnoreCase("SecSignIdDevice")) {
                bodyLine2 = "Add SecSign ID device.";
            } else if (capability.equalsIgnoreCase("TOTPSecret")) {
                bodyLine2 = "Add TOTP device.";
            } else if (capability.equalsIgnoreCase("FIDODevice")) {
                bodyLine2 = "Add FIDO device.";
            }

            lines.add(new String[]{title2, bodyLine2});
        }

        AuthMessage msg = new AuthMessage(title, bodyLine, lines);

        try {
            return this.requestAuthSession(secSignIdUserName, "SecSign ID Server", serviceUrlHost, "SecSign ID REST", "SecSign ID Server", false, true, false, msg, 0, null, null, conn).getId();
        } catch (SecResultException e) {
            // Error code 2000006 is rethrown as a "frozen" message without a code; any other
            // SecResultException passes through unchanged.
            if (e.getCode() == 2000006) {
                throw new SecResultException("SecSign ID is frozen");
            } else {
                throw e;
            }
        }
    }

    /**
     * Checks a presented token in a fixed order: signature, capability, secsignid, pinaccount,
     * serviceurl, then presence in the database by sub claim. A failed check or any exception,
     * such as a missing claim, gives false rather than an error. A null serviceUrl skips the URL
     * comparison.
     */
    private static boolean isAccessTokenValid(String authToken, SecSignID secSignId, Pin pinAccount, String serviceUrl, String capability, Connection conn) {
        try {
            JwtParser idToken = new JwtParser(authToken);
            if (!JwtUtil.verifyToken(idToken)) {
                Logger.logError("Access Token is not valid");
                return false;
            }

            String capabilitiesString = idToken.getClaim("capabilities");
            // Capability matching is exact; for example, the claim "TOTPSecret;FIDODevice" passes
            // for "FIDODevice" but not for "fidodevice".
            List<String> capabilities = Arrays.asList(capabilitiesString.split(";"));
            if (!capabilities.contains(capability)) {
                Logger.logError("Access Token does not contain needed capability (" + capability + "): " + capabilities);
                return false;
            }

            String secSignIdUsername = idToken.getClaim("secsignid");
            // The user name and the PIN account name below are compared ignoring case, unlike the
            // capabilities.
            if (!secSignIdUsername.equalsIgnoreCase(secSignId.getUserName())) {
                Logger.logError("Access Token is for SecSignId " + secSignIdUsername + " but should be for SecSign ID " + secSignId.getUserName());
                return false;
            }

            String pinAccountName = idToken.getClaim("pinaccount");
            if (!pinAccountName.equalsIgnoreCase(pinAccount.getExtAccountName())) {
                Logger.logError("Access Token is for PIN account " + pinAccountName + " but should be for PIN account " + pinAccount.getExtAccountName());
                return false;
            }

            String tokenServiceUrl = idToken.getClaim("serviceurl");
            if (serviceUrl != null && !tokenServiceUrl.equalsIgnoreCase(serviceUrl)) {
                Logger.logError("Access Token is for ServiceURL " + tokenServiceUrl + " but should be for ServiceURL " + serviceUrl);
                return false;
            }

            AccessTokenDao accessTokenDao = new AccessTokenDao(RequestContext.getInstance(), null);
            String tokenId = idToken.getClaim("sub");
            // The row is looked up by SecSignID id and sub claim, so deleting it through doDelete
            // makes an otherwise valid signed token fail here.
            AccessToken accessToken = accessTokenDao.findBySubClaim(secSignId.getId(), tokenId, conn);
            if (accessToken == null) {
                Logger.logError("Access Token is not in the db. It was probably revoked.");
                return false;
            }
        } catch (Exception e) {
            Logger.logException(e);
            Logger.logError("Access Token validation failed: " + e.getLocalizedMessage());
            return false;
        }

        Logger.logTrace("AccessToken is valid for SecSignID " + secSignId.getUserName() + " and PIN account " + pinAccount.getExtAccountName() + " and serviceURL " + serviceUrl + " and capability " + capability);
        return true;
    }

    /**
     * Decides whether a token is required: not when the setting is off, yes when the SecSignID has
     * any auth method, and otherwise only the creator PIN account may go without one.
     */
    private static boolean isAccessTokenNeeded(SecSignID secSignId, String urlHost, Long pinAccountId, Connection conn) throws SQLException {
        if (!RequestContext.getInstance().getSettings().isMobileRestApiRequireAccessToken()) {
            Logger.logTrace("No access token needed because secappserver.mobile.restapi.requireaccesstoken is not set");
            return false;
        } else {
            List<String> authMethods = getAuthMethods(secSignId, urlHost, conn);
            if (!authMethods.isEmpty()) {
                Logger.logTrace("Access Token needed because the SecSign ID has at least one auth method available:" + authMethods);
                return true;
            } else {
                Long creatorId = getIdCreator(secSignId.getUserIdId(), conn);
                // A null creator never equals the id, so with no creator record and no auth method
                // a token is required.
                if (pinAccountId.equals(creatorId)) {
                    Logger.logTrace("No access token needed because the PIN is the creator of the SecSign ID and no auth method is available.");
                    return false;
                } else {
                    Logger.logTrace("This PIN account is not the creator of the SecSign ID (" + secSignId.getUserName() + ") but the SecSign ID also has no auth method available to request an access token. So you need to use the PIN Account with the ID " + creatorId + " to access this SecSign ID or create a new one.");
                    return true;
                }
            }
        }
    }

    /**
     * Gate for other handlers: it returns normally when access may proceed and throws 401
     * otherwise. Exemptions are checked in order: setting off, session identity equal to the
     * SecSignID's user name, then a session user in the SysAdmin group. Only after these is a
     * token required and checked.
     */
    public static void checkAccessToken(SecSignID secSignId, String capability, String tokenString, ServerSession serverSession, Connection conn) throws SecResultException {
        if (!RequestContext.getInstance().getSettings().isMobileRestApiRequireAccessToken()) {
            Logger.logTrace("No access token needed because secappserver.mobile.restapi.requireaccesstoken is not set");
        } else {
            if (serverSession == null) {
                // With the setting on, a null session raises IllegalArgumentException, which stays
                // outside the 401 handling below.
                throw new IllegalArgumentException("The property secappserver.mobile.restapi.requireaccesstoken is set but the session is null so we can't check the access token.");
            }

            if (serverSession.getUserIdentity() != null && serverSession.getUserIdentity().equalsIgnoreCase(secSignId.getUserName())) {
                Logger.logTrace("No Access Token is needed because the logged in SecSign ID " + serverSession.getUserIdentity() + " just wants to access its own data");
                return;
            }

            if (serverSession.getUserId() != null) {
                try {
                    UserIdService userIdService = new UserIdService(RequestContext.getInstance(), null);
                    if (userIdService.isSysAdminUser(serverSession.getUserId(), conn)) {
                        Logger.logTrace("No Access Token is needed because the logged in user is in the SysAdmin group.");
                        return;
                    }
                } catch (Exception e) {
                    // A failed SysAdmin check is only logged, and the token check carries on.
                    Logger.logException(e);
                    Logger.logError("Can't check if user is in SysAdmin group when checking the access token: " + e);
                }
            }

            Pin sessionPin = serverSession.getUserId().getPin();
            Long pinId = serverSession.getUserId().getId();

            try {
                String serviceUrl = null;
                // The service host registered for the session's PIN serves as serviceUrl. Without
                // a PIN or a registration, the URL claim is not compared and FIDO does not count
                // as an auth method.
                if (sessionPin != null) {
                    PluginRegDao pluginRegDao = new PluginRegDao(RequestContext.getInstance(), null);
                    serviceUrl = pluginRegDao.getServiceHost(sessionPin, conn);
                }

                String urlHost = null;
                if (serviceUrl != null) {
                    urlHost = (new URL(serviceUrl)).getHost();
                }

                // A missing token and an invalid one are both thrown inside the try, so the catch
                // turns each into the same 401.
                if (isAccessTokenNeeded(secSignId, urlHost, pinId, conn)) {
                    if (tokenString == null) {
                        throw new IllegalArgumentException("An Access Token is needed but it's null");
                    }

                    if (!isAccessTokenValid(tokenString, secSignId, sessionPin, serviceUrl, capability, conn)) {
                        throw new IllegalArgumentException("The Access Token is not valid.");
                    }
                }
            } catch (Exception e) {
                Logger.logException(e);
                throw new SecResultException("An access token with the capability " + capability + " is needed.", 401);
            }
        }
    }

    // the creator is the one who wrote the initial status entry, first looked up in the history
    private static Long getIdCreator(Long secSignIdUserId, Connection conn) throws SQLException {
        // A null user id throws NullPointerException with this message instead of running a query.
        Objects.requireNonNull(secSignIdUserId, "Can't get creator of SecSignId because UserID is null");
        UserStatusHistoryDao userStatusHistoryDao = new UserStatusHistoryDao(RequestContext.getInstance(), null);
        UserStatusHistory userStatusHistory = new UserStatusHistory();
        userStatusHistory.setUserIdId(secSignIdUserId);
        userStatusHistory.setStatusDescription("Neuanlage UserID und -status");
        // Both lookups match on the user id plus the fixed creation status description. More than
        // one match throws IllegalStateException rather than picking one, and no match in either
        // table returns null.
        List<UserStatusHistory> idStatusHistories = userStatusHistoryDao.findByExample(userStatusHistory, conn);
        if (!idStatusHistories.isEmpty()) {
            if (idStatusHistories.size() > 1) {
                throw new IllegalStateException("Can't get creator of SecSignId because there is more than one entry in UserStatusHistory");
            }

            UserStatusHistory idStatusHistory = idStatusHistories.get(0);
            return idStatusHistory.getModifiedBy();
        } else {
            UserStatusDao userStatusDao = new UserStatusDao(RequestContext.getInstance(), null);
            UserStatus userStatus = new UserStatus();
            userStatus.setUserIdId(secSignIdUserId);
            userStatus.setStatusDescription("Neuanlage UserID und -status");
            List<UserStatus> idStatus = userStatusDao.findByExample(userStatus, conn);
            if (!idStatus.isEmpty()) {
                if (idStatus.size() > 1) {
                    throw new IllegalStateException("Can't get creator of SecSignId because there is more than one entry in UserStatus");
                }

                UserStatus s = idStatus.get(0);
                return s.getModifiedBy();
            } else {
                return null;
            }
        }
    }

    private static List<String> getAuthMethods(SecSignID secSignId, String urlHost, Connection conn) throws SQLException {
        // Methods are listed in a fixed order, SecSignID, TOTP, FIDO. An empty list means none is
        // available, which both no-token rules rely on.
        List<String> authMethods = new ArrayList<>(3);
        if (hasMobileDevice(secSignId, conn)) {
            authMethods.add("SecSignID");
        }

        if (hasTotpSecret(secSignId, conn)) {
            authMethods.add("TOTP");
        }

        if (hasFidoCredential(secSignId, urlHost, conn)) {
            authMethods.add("FIDO");
        }

        return authMethods;
    }

    private static boolean hasMobileDevice(SecSignID secSignId, Connection conn) throws SQLException {
        MobileDeviceDao mobileDeviceDao = new MobileDeviceDao(RequestContext.getInstance(), null);
        // A SecSignID counts as having a mobile device when at least one device row is counted for
        // its id.
        return mobileDeviceDao.countBySecSignId(secSignId.getId(), conn) > 0L;
    }

    private static boolean hasTotpSecret(SecSignID secSignId, Connection conn) {
        // A stored secret counts only while the licence enables TOTP.
        return !RequestContext.getInstance().getLicence().isTotpEnabled() ? false : secSignId.getTotpSecret() != null;
    }

    /**
     * FIDO counts only when the licence enables it and the host is known. A credential registered
     * for the host or for any parent domain below the top level qualifies; for example, one for
     * "example.org" serves "login.example.org".
     */
    private static boolean hasFidoCredential(SecSignID secSignId, String urlHost, Connection conn) throws SQLException {
        if (!RequestContext.getInstance().getLicence().isFidoEnabled()) {
            return false;
        } else if (urlHost == null) {
            return false;
        } else {
            FidoCredentialService credentialService = new FidoCredentialService(RequestContext.getInstance(), null);
            if (!credentialService.findByIdAndRpId(secSignId.getId(), urlHost, conn).isEmpty()) {
                return true;
            } else {
                for (String domain : splitIntoParentDomains(urlHost)) {
                    if (!credentialService.findByIdAndRpId(secSignId.getId(), domain, conn).isEmpty()) {
                        Logger.logTrace("Didn't find FIDO Credential for full domain '" + urlHost + "' for SecSign ID " + secSignId.getUserName() + " but for top domain '" + domain + "'");
                        return true;
                    }
                }

                return false;
            }
        }
    }

    // returns the parent domains without the bare top level domain, e.g. "a.b.c" gives "b.c"
    public static List<String> splitIntoParentDomains(String domainName) {
        // Dots are counted first; with fewer than two there is no parent to offer, so
        // "example.org" gives an empty list.
        int count = 0;

        for (int i = 0; i < domainName.length(); ++i) {
            if (domainName.charAt(i) == '.') {
                ++count;
            }
        }

        if (count > 1) {
            List<String> parts = new LinkedList<>();
            String parentDomain = domainName;

            for (; count > 1; --count) {
                parentDomain = parentDomain.substring(parentDomain.indexOf(46) + 1);
                parts.add(parentDomain);
            }

            return parts;
        } else {
            // The empty result is immutable, unlike the LinkedList returned when parents exist.
            return Collections.emptyList();
        }
    }

    public static ConcurrentMap<String, Map<String, Object>> getUnfinishedRequests() {
        // The live shared map is returned, not a copy, so a caller's changes affect which token
        // ids the second POST step accepts.
        return unfinishedRequests;
    }
}
