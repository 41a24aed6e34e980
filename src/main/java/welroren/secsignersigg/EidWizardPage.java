/*
 * Serves a GET-only endpoint for an eID identification wizard that works on a server session
 * looked up by its identifier. doGet branches on request parameters: SwitchBackToDesktop copies
 * the result codes, Status reports session state (and a redirect URL once finished), Abort marks
 * the session failed, and any other request builds the client URL and a switch-to-mobile QR code
 * for the start page. doGet fills the shared result map and renderedPage, which createHtml and
 * createPage read afterwards. The static createEidSession prepares the session the wizard later
 * finds, and getTcTokenUrl builds the client URL for config type 1 or 2.
 */
package welroren.secsignersigg;

import java.awt.image.BufferedImage;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.mobile.bo.EidConfig;

/**
 * RestRequest to start and intercept the eID Wizard.
 */
public class EidWizardPage extends RestRequest {
    /**
     * Holds the translated error detail, or an empty string, for createPage to hand to EidPage. It
     * is set only on the start-page path, so after an early return in doGet it keeps whatever
     * value it had before.
     */
    public String renderedPage;

    @Override
    protected Set<Integer> allowedMethods() {
        // doPost and doDelete also throw, so only GET requests reach real logic.
        return getOnlyMethods;
    }

    @Override
    protected List<NamedSet> getCspDirectives() {
        ContentSecurityPolicyBuilder cspBuilder = buildCsp();
        // Adds the loopback address and port 24727 to connect-src, on top of the directives
        // buildCsp returns.
        cspBuilder.addSource("connect-src", "http://127.0.0.1:24727");
        return cspBuilder.getDirectives();
    }

    @Override
    protected List<HttpHeader> getFilters() {
        return Collections.singletonList(HttpHeader.of("Access-Control-Allow-Origin", "*"));
    }

    @Override
    protected void doGet(RequestContext requestCtx, Connection con) throws SQLException, SecSignerException, SecResultException {
        // Checked before any parameter handling, so every branch, including SwitchBackToDesktop,
        // answers 503 when eID is not licensed.
        if (!requestCtx.getLicence().isEidEnabled()) {
            Logger.logError("eID is not enabled in your licence file. Please call WelroRen for a licence upgrade.");
            throw new SecResultException("eID not enabled on the server.", 503);
        }

        // This branch runs before the session lookup, so it needs no eidSessionId. A missing
        // ResultMajor becomes "ok", while ResultMinor is stored even when null.
        if (hasAnyParam("SwitchBackToDesktop")) {
            String resultMajor = getFirstParamValue("ResultMajor");
            if (resultMajor == null) {
                resultMajor = "ok";
            }
            result.put("resultmajor", resultMajor);
            result.put("resultminor", getFirstParamValue("ResultMinor"));

            // Rendered page is a different one
            return;
        }

        // Every branch below needs an existing session of type EidServerSession. A missing id, an
        // unknown session or a session of another type each give a 400.
        String eidSessionId = getFirstParamValue("eidSessionId");
        if (eidSessionId == null) {
            throw new SecResultException("Parameters eidSessionId is not set", 400);
        }

        ServerSession session = requestCtx.getSessionStore().getSession(eidSessionId, getOrgId());
        if (session == null) {
            throw new SecResultException("Session " + eidSessionId + " does not exist.", 400);
        }
        if (!(session instanceof EidServerSession)) {
            throw new SecResultException("Session " + eidSessionId + " is not of type EidServerSession but " + session.getClass(), 400);
        }
        EidServerSession eidSession = (EidServerSession) session;
        // Recorded before the Status and Abort checks, so those responses carry the config type
        // too.
        result.put("activeeidconfigtype", eidSession.getConfigId());

        // This is the polling branch. createHtml returns null for it, so only the result values
        // are sent back.
        if (hasAnyParam("Status")) {
            String status = eidSession.getState().toString();
            boolean isLocked = eidSession.isLocked();
            result.put("status", status);
            result.put("switchedtomobile", isLocked);

            Logger.logTrace("The Status of eID Session " + eidSessionId + " is " + status + (isLocked ? ". User switched to mobile browser." : ". User didn't switch to mobile browser yet."));

            // A redirect is added only in the terminal states SUCCESSFUL and FAILED. While the
            // wizard is still running, the caller gets just the status and the lock flag.
            if (eidSession.getState() == EidSessionState.SUCCESSFUL || eidSession.getState() == EidSessionState.FAILED) {
                String redirectUrl = eidSession.buildRedirectUrl();
                result.put("redirect", redirectUrl);
                Logger.logTrace("Also sending redirect URL " + redirectUrl);
            }
            return;
        }

        // Abort clears the identity data and sets FAILED with a message. The next Status poll
        // therefore sees FAILED and receives the redirect URL.
        if (hasAnyParam("Abort")) {
            Logger.logTrace("The user clicked on the abort button in the eID wizard.");
            eidSession.setIdentityAttributes((EidData) null);
            eidSession.setState(EidSessionState.FAILED);
            eidSession.setErrorMessage("The user aborted the eID process.");
            return;
        }

        EidConfig eidConfig = (new EidConfigService(requestCtx, null)).getConfig(getOrgId(), con);
        // Opening the start page always moves the session to USER_OPENED_STARTING_PAGE, including
        // when it is opened again.
        eidSession.setState(EidSessionState.USER_OPENED_STARTING_PAGE);
        // switchedfromdesktop is the parameter carried by the QR code from createSwitchQrCode.
        // Locking the session is what Status later reports as switchedtomobile.
        boolean switchedFromDesktop = this.hasParameter("switchedfromdesktop");
        if (switchedFromDesktop) {
            eidSession.lock();
        }
        // A desktop browser that arrives through the QR link is treated as mobile, even if device
        // detection says otherwise.
        boolean isMobileClient = getDeviceInfo().isMobileDevice() || switchedFromDesktop;
        String serviceProviderUrl;
        // The chosen base URL is reused below for the QR code. Type 1 uses the request URL, type 2
        // uses the response URL, and any other type gives a 400.
        if (eidSession.getConfigId().intValue() == 1) {
            serviceProviderUrl = EidConfigService.getRequestUrl(eidConfig);
            result.put("tctokenurl", EidSamlHandler.buildEidClientUrl(isMobileClient, serviceProviderUrl, eidSession.getIdentifier(), switchedFromDesktop));
        } else {
            if (eidSession.getConfigId().intValue() != 2) {
                throw new SecResultException("Active eID Config Type " + eidSession.getConfigId().intValue() + " is unknown.", 400);
            }
            serviceProviderUrl = EidConfigService.getResponseUrl(eidConfig);
            // For identifier "abc" this gives "abc@switchedfromdesktop", or "abc@" without the
            // switch. getTcTokenUrl passes the bare identifier instead.
            String state = eidSession.getIdentifier() + "@" + (switchedFromDesktop ? "switchedfromdesktop" : "");
            result.put("tctokenurl", EidOidcClient.buildAuthRequestUrl(eidConfig, eidSession.getClientContext(), true, state, eidSession.getStatusMessage()));
        }
        result.put("backurl", eidSession.getRedirectPath());
        result.put("ismobile", isMobileClient);
        result.put("de", getLanguage().equals("de"));
        result.put("qrcode", createSwitchQrCode(serviceProviderUrl, eidSession.getIdentifier()));

        // Only the error detail reaches renderedPage; the other page values travel through result.
        if (eidSession.getErrorDetail() != null) {
            renderedPage = translate(eidSession.getErrorDetail(), getLanguage());
        } else {
            renderedPage = "";
        }
    }

    @Override
    protected void doPost(RequestContext requestCtx, Connection con) throws SecResultException {
        throw methodNotAllowed();
    }

    @Override
    protected void doDelete(RequestContext requestCtx, Connection con) throws SecResultException {
        throw methodNotAllowed();
    }

    @Override
    public StringBuilder createHtml() {
        // The checks must follow the same parameter order as doGet, so that each template matches
        // the result values doGet filled.
        if (hasAnyParam("SwitchBackToDesktop")) {
            StringBuilder pageBuf = getPatternText("pattern/pattern_eid_switch_back_to_desktop.html");
            StringUtil.replaceKeysEscaped(pageBuf, toReplaceValues(result));
            return pageBuf;
        }
        if (hasAnyParam("Status")) {
            // The Status will just return a status in JSON, not a HTML page.
            return null;
        }
        StringBuilder pageBuf = getPatternText("pattern/pattern_eid.html");
        StringUtil.replaceKeysWithFlag(pageBuf, toReplaceValues(result), false);
        return pageBuf;
    }

    @Override
    public TemplatePage createPage(RequestContext requestCtx, Connection con) {
        return new EidPage(this, renderedPage, con);
    }

    /**
     * Creates the {@link EidServerSession} for the given request.
     *
     * @param request           The web request.
     * @param userIdentifier    The (optional) WelroRen user identifier.
     * @param authRequest       Additional parameters for the auth request.
     * @param redirectPath      A path appended to the service provider URL of the eID config. Must start with a slash.
     * @param errorDetail       The (optional) error detail to show if the eID process fails.
     * @param con               The DB connection.
     * @return An {@link EidServerSession}.
     */
    @NotNull
    public static EidServerSession createEidSession(@NotNull SecSignWebRequest request, @Nullable String userIdentifier, @NotNull AuthRequestBuilder authRequest, @NotNull String redirectPath, @Nullable String errorDetail, @NotNull Connection con)
            throws SecResultException {

        // This repeats the licence check from doGet, reading the licence from the RequestContext
        // singleton because no context is passed in.
        if (!RequestContext.getInstance().getLicence().isEidEnabled()) {
            Logger.logError("eID is not enabled in your licence file. Please call WelroRen for a licence upgrade.");
            throw new SecResultException("eID not enabled on the server.", 503);
        }

        // Checked at runtime because the @NotNull annotation does not enforce anything. For
        // example "/done" is accepted and "done" is rejected with a 400.
        if (redirectPath == null || !redirectPath.startsWith("/")) {
            throw new SecResultException("RedirectPath must start with a slash", 400);
        }
        EidConfigService eidConfigService = new EidConfigService(RequestContext.getInstance(), null);
        EidConfig eidConfig;
        try {
            eidConfig = eidConfigService.getConfig(request.getOrgIdOrDefault(), con);
        } catch (SecSignerException | SQLException e) {
            Logger.logException(e);
            throw new SecResultException("Can't get eID config", 400, e);
        }

        // A null type means the organisation has no eID config, and no session is started.
        Long eidConfigTypeId = EidConfigService.getConfigType(eidConfig);
        if(eidConfigTypeId == null){
            throw new SecResultException("eID config is not set for orgid " + request.getOrgIdOrDefault(), 400);
        }

        try {
            // The licence counter is checked for one identification before the session is created.
            // A SecSignerException from it becomes a 400 that keeps the cause.
            LicenceCounters.getInstance().checkEidIdentification(1);
        } catch (SecSignerException ex) {
            Logger.logException(ex);
            throw new SecResultException("Licence is exhausted for eID identity verification. Please contact the support to increase your licence limits", 400, ex);
        }

        try {
            EidServerSession eidServerSession = (EidServerSession) request.startSession(null, userIdentifier, 21, false);
            eidServerSession.setClientContext(authRequest);
            eidServerSession.setConfigId(eidConfigTypeId);
            eidServerSession.setErrorDetail(errorDetail);

            if(eidConfigTypeId.intValue() == 1) {
                eidServerSession.setRedirectPath(EidConfigService.getRequestUrl(eidConfig) + redirectPath);
            }
            else if(eidConfigTypeId.intValue() == 2) {
                eidServerSession.setRedirectPath(EidConfigService.getResponseUrl(eidConfig) + redirectPath);
                eidServerSession.setStatusMessage(EidOidcClient.generateRandomToken());
            }
            Logger.logTrace("Started eID server session for the identification flow (" + EidConfigTypeService.getTypeName(eidConfigTypeId.intValue()) + ") of user " + userIdentifier + ". RequestAttributes: " + authRequest + ". RedirectURL: " + eidServerSession.getRedirectPath());
            return eidServerSession;

        } catch (SecResultException ex) {
            Logger.logException(ex);
            throw new SecResultException("Can't create eID server session", 500);
        }
    }

    /**
     * Generates the AusweisApp2 authorization URL.
     *
     * @param eidServerSession The {@link EidServerSession} which belongs to a plugin request. Must not be null.
     * @param eidConfigTypeId         The ID used to look up the eID config. Must not be null.
     * @param con               The DB connection.
     * @return the tcTokenURL.
     */
    public static String getTcTokenUrl(@NotNull EidServerSession eidServerSession, @NotNull Long eidConfigTypeId, @NotNull Connection con) throws SecResultException {
        EidConfigService eidConfigService = new EidConfigService(RequestContext.getInstance(), null);
        EidConfig eidConfig;
        try {
            // The config is looked up with eidConfigTypeId as the key, while the branch below is
            // chosen by the session's own config id.
            eidConfig = eidConfigService.getConfig(eidConfigTypeId, con);
        } catch (SecSignerException | SQLException e) {
            Logger.logException(e);
            throw new SecResultException("Can't get tcTokenURL for eID flow.", 500);
        }
        // Unlike the start page in doGet, type 1 builds a SAML request URL here, and type 2 passes
        // false and a state with no "@" suffix. Other types give a 503.
        if (eidServerSession.getConfigId().intValue() == 1) {
            String serviceProviderUrl = EidConfigService.getRequestUrl(eidConfig);
            return EidSamlHandler.buildSamlRequestUrl(serviceProviderUrl, eidServerSession.getIdentifier(), false);
        } else if (eidServerSession.getConfigId().intValue() == 2) {
            String state = eidServerSession.getIdentifier();
            return EidOidcClient.buildAuthRequestUrl(eidConfig, eidServerSession.getClientContext(), false, state, eidServerSession.getStatusMessage());
        } else {
            throw new SecResultException("Active eID config type is not supported: " + eidServerSession.getConfigId(), 503);
        }
    }

    private static String createSwitchQrCode(String serviceProviderUrl, String eidSessionId) throws SecResultException {
        String qrCodeData = serviceProviderUrl + "/rest/v2/Eid?" + "eidSessionId" + "=" + eidSessionId + "&" + "switchedfromdesktop" + "#intro"; // Jump directly to intro page.
        Logger.logTrace("Generating eID switch to mobile device QR code for " + qrCodeData);
        BufferedImage qrCodeImage = QrCodeGenerator.createImage(qrCodeData);
        try {
            // The image is turned into a data URI so the page can embed it. Any failure here is
            // logged and rethrown as a SecResultException without the cause.
            return ImageUtils.toDataUri(ImageWriter.encodeRaw(qrCodeImage));
        } catch (Exception ex) {
            Logger.logExceptionWithMessage(ex, "Could not convert QR code to base64.");
            throw new SecResultException("Failed to create QR code");
        }
    }
}
