/*
 * Builds the admin dashboard page by taking the base page template, splicing in the navigation
 * menu, and placing the request's own HTML at the dashboard placeholder. It then fills the page's
 * keys from org, last-login and request data. Which menu entries and page sections remain is
 * decided by applyPermissions. It runs dozens of hide checks that each add marker keys to one
 * shared set whenever a permission, licence feature, org setting or session type rules an entry
 * out. That set is cached in the session and its marked sections are stripped from the page. Flags
 * computed in the constructor and a lazily loaded workflow configuration feed those checks, while
 * the signature portal menu gets its contexts and presets from maps cached in the session.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import welroren.mobile.bo.OidcIdentityProv;
import welroren.mobile.bo.SecSignID;
import welroren.secpki.bo.RemoteSigProv;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowContext;
import welroren.workflow.bo.WorkflowPreset;

/**
 * Flags set in the constructor and the cached workflowConf stay fixed for the life of an instance,
 * so every check during one render sees the same org, contingent and workflow settings.
 */
public class AdminDashboardPage extends AdminPage {
    
    /**
     * Checked together through hasAnyDataProcess in hideSignaturePortal: holding any one of these
     * five permissions keeps the template menu entries, even when the user has no templates at
     * all.
     */
    private static String[] templateEndpoints = {
            "welroren.secsignid.rest.signatureportal.v1.SPTemplate.getWorkflowTemplateList",
            "welroren.secsignid.rest.signatureportal.v1.SPTemplate.createWorkflowTemplate",
            "welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate",
            "welroren.secsignid.rest.signatureportal.v1.SPTemplate.deleteWorkflowTemplate",
            "welroren.secsignid.rest.signatureportal.v1.SPTemplate.useWorkflowTemplate"
    };
    
    // action type id -> { permission name, menu item name }
    private static final Map<Integer, String[]> signatureTypeInfo = new HashMap<>();
    static {
        // Each menu name is wrapped in percent signs before use, so the second element is written
        // without them; for example id 18 yields the marker
        // %signatureportal-remote-simple-signature%. Every id in
        // WorkflActionTypeDao.remoteSignatureTypes must also have an entry here, because
        // hideSignaturePortal reads element 1 of the looked-up array for those ids directly.
        signatureTypeInfo.put(18, new String[] {"welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Simple.Signature", "signatureportal-remote-simple-signature"} );
        signatureTypeInfo.put(8, new String[] {"welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Advanced.Signature", "signatureportal-remote-advanced-signature"} );
        signatureTypeInfo.put(9, new String[] {"welroren.secsignid.rest.signatureportal.v1.RemoteSignature.Qualified.Signature", "signatureportal-remote-qualified-signature"} );
        signatureTypeInfo.put(17, new String[] {"welroren.secsignid.rest.signatureportal.v1.RemoteSignature.DigitalSeal.Signature", "signatureportal-remote-digitalseal-signature"} );
        signatureTypeInfo.put(2, new String[] {"welroren.secsignid.rest.signatureportal.v1.LocalSignature.Simple.Signature", "signatureportal-local-simple-signature"} );
        signatureTypeInfo.put(3, new String[] {"welroren.secsignid.rest.signatureportal.v1.LocalSignature.Advanced.Signature", "signatureportal-local-advanced-signature"} );
        signatureTypeInfo.put(4, new String[] {"welroren.secsignid.rest.signatureportal.v1.LocalSignature.Qualified.Signature", "signatureportal-local-qualified-signature"} );
        signatureTypeInfo.put(5, new String[] {"welroren.secsignid.rest.signatureportal.v1.LocalSignature.DigitalSeal.Signature", "signatureportal-local-digitalseal-signature"} );
        signatureTypeInfo.put(19, new String[] {"welroren.secsignid.rest.signatureportal.v1.TimeStamp.Signature", "signatureportal-timestamp-signature"} );
        signatureTypeInfo.put(1, new String[] {"welroren.secsignid.rest.signatureportal.v1.Signature.Verification", "signatureportal-signature-verification"} );
        signatureTypeInfo.put(21, new String[] {"welroren.secsignid.rest.signatureportal.v1.GeneralSignature.Signature", "signatureportal-general-signature"} );
    }
    
    /**
     * Loaded on the first getWorkflowConf call and reused afterwards, so the portal checks and the
     * preset menu see one configuration; subclasses reading the field directly see null until that
     * call has happened.
     */
    protected WorkflowConf workflowConf;
    
    /**
     * True only when OrgDao confirms the session org is the first org; it stays false when the
     * lookup throws, which hides server-wide entries such as schedules, properties, licence info
     * and log settings.
     */
    private boolean isFirstOrgDashboard;
    /**
     * Taken from the org's user configuration; when false the constructor skips the contingent
     * lookup and hideServerConfiguration hides all three contingent dashboard entries.
     */
    private boolean contingentsEnabled;
    /**
     * Only computed when contingents are enabled and the session has a user id; it decides whether
     * the manage entry or the personal contingent entry is kept.
     */
    private boolean hasUserContingent;
    /**
     * Read by replaceMenuTemplate, so setMenuVisible only has an effect when it is called before
     * createTemplate runs.
     */
    private boolean menuVisible = true;

    /**
     * Both lookups catch every exception and only log it, so a failing database call leaves the
     * flags at their false defaults instead of aborting page construction.
     */
    public AdminDashboardPage(SecSignWebRequest request, Connection connection) {
        super(request, "secsignid-admin-dashboard.html", connection);
        try {
            isFirstOrgDashboard = OrgDao.isFirstOrgId(getSessionOrgId(), services, connection);
        } catch (Exception ex) {
            Logger.logException(ex);
            Logger.logWarning("Can't check if dashboard page belongs to first org.");
        }

        try {
            contingentsEnabled = UserConfigDao.isEnableUserContngnt(getOrgIdOrDefault());
            if (!contingentsEnabled) {
                // The early return happens inside the try, leaving hasUserContingent at false when
                // contingents are disabled for the org.
                return;
            }
            // Both the user id object and its numeric id must be present; otherwise
            // hasUserContingent keeps its false default.
            if (session.getUserId() != null && session.getUserId().getId() != null) {
                UserContingentDao userContingentDao = new UserContingentDao(services, getAccount());
                hasUserContingent = userContingentDao.hasContingentForAdmin(session.getUserId().getId(), connection);
            }
        } catch (Exception ex) {
            Logger.logException(ex);
            Logger.logWarning("Can't check if user contingents are enabled.");
        }
    }
        
    /**
     * Assembles the markup in three steps on the base template: the menu goes in at
     * %menu_template%, the request-specific body replaces %dashboard_template%, and the country
     * selects are inserted. Because the menu lands in content before any key handling, later
     * replacement and permission filtering on content also reach the menu markup.
     */
    @Override
    protected StringBuilder createTemplate() {
        long timeStart = System.currentTimeMillis();
        StringBuilder content = super.createTemplate();
        // The body is fetched before the menu is inserted but is only placed afterwards; it is
        // null when the pattern page loader cannot be created.
        StringBuilder bbContent = loadTemplateBuilder();
        // insert menu before replace keys
        replaceMenuTemplate(content);
        replacePlaceholder(bbContent, content, "%dashboard_template%");
        insertCountrySelects(content);
        Logger.logTrace("Rendering html page took " + (System.currentTimeMillis()-timeStart) + "ms.");
        
        return content;
    }
    
    /**
     * Collects this page's keys into one map and applies it after the base class has filled its
     * own keys. Both the branch with a session and the one without end in applyPermissions, which
     * itself does nothing when there is no session.
     */
    @Override
    protected void fillPlaceholders(StringBuilder content) {
        ServerSession currentSession = getSession();
        if ((currentSession != null) && (content != null)) {
            Map<String, String> placeholderMap = new HashMap<String, String>();
            
            Long orgId = getSessionOrgId();
            // Without an org the short name key is still given an empty string, so the key always
            // has a value in the map.
            if (orgId != null) {
                placeholderMap.put("%orgshortname%", OrgDao.findShortNameByOrgId(orgId, services, connection));
            } else {
                placeholderMap.put("%orgshortname%", "");
            }
            
            // Last-login values are added first and the request's result map after them; the
            // explicit URL, class and pattern keys are put afterwards, so they overwrite any
            // same-named key those maps contributed.
            Map<String, Object> lastLoginInfo = currentSession.getLastLoginInfo(services, connection);
            DashboardRequests.fillStringMap(placeholderMap, lastLoginInfo, null);
            
            // Admin requests supply their own resource, full and start paths, while any other page
            // is rendered through PatternPageLoader and gets "/" for every URL key.
            if (isAdminRequest()) {
                RestRequest adminRequest = getAdminRequest();
                Map<String, Object> patternVars = adminRequest.getResultMap();
                DashboardRequests.fillStringMap(placeholderMap, patternVars, null);
                placeholderMap.put("%resturl%", adminRequest.getResourcePath());
                placeholderMap.put("%itemresturl%", adminRequest.getFullPath());
                placeholderMap.put("%backurl%", adminRequest.getStartPath(services, connection));
                // Lower-cased for use in the page, so a request named WorkflowEditor becomes
                // workfloweditor.
                placeholderMap.put("%classname%", adminRequest.getRequestName().toLowerCase());
                placeholderMap.put("%patternname%", "");
            } else {                
                try {
                    // If the loader cannot be created, the error is only logged and the fixed URL
                    // keys below are still set.
                    PatternPageLoader pageLoader = RestRequest.create(PatternPageLoader.class, request);
                    Map<String, Object> patternVars = pageLoader.getResultMap();
                    DashboardRequests.fillStringMap(placeholderMap, patternVars, null);
                } catch (SecResultException ex) {
                    Logger.logException(ex);
                }
                placeholderMap.put("%resturl%", "/");
                placeholderMap.put("%itemresturl%", "/");
                placeholderMap.put("%backurl%", "/");
                placeholderMap.put("%classname%", "");
                placeholderMap.put("%patternname%", "");
            }
            // The base class fills its keys here, before this page's own map is applied further
            // down.
            super.fillPlaceholders(content);
            
            // A portfolio lock is left alone on the SignatureEditor and WorkflowEditor pages.
            // Rendering any other page while the session still holds the lock attribute checks in
            // the portfolios of the user recorded as lock holder.
            String pageName = isAdminRequest() ? getAdminRequest().getRequestName() : null;
            if (!"SignatureEditor".equals(pageName) && !"WorkflowEditor".equals(pageName)) {
                Object portfolioLock = session.getAttribute("signaturePortalPortfolioLock");
                if (portfolioLock != null) {
                    try {
                        PortfolioLockService portfolioLockService = RestRequest.create(PortfolioLockService.class, request);
                        // A failed check-in is logged and the page still renders.
                        portfolioLockService.checkinUserPortfolios(((PortfolioLock)portfolioLock).getLockedBy(), services, connection);
                    } catch (SecResultException | SQLException | SecSignerException ex) {
                        Logger.logException(ex);
                    }
                }
            }

            // This page's map, which carries org names and request data, is applied with escaped
            // replacement.
            StringUtil.replaceKeysEscaped(content, placeholderMap);
        } else {
            super.fillPlaceholders(content);
        }
        
        applyPermissions(content);
    }
    
    /**
     * Call before createTemplate; with false, the menu placeholder is removed and no menu is
     * built.
     */
    public void setMenuVisible(boolean menuVisible) {
        this.menuVisible = menuVisible;
    }
    
    /**
     * Only the first %menu_template% occurrence is handled, since its position comes from a single
     * indexOf. The menu is built from the header and menu patterns, its own keys are filled here,
     * and it is then inserted where the placeholder stood.
     */
    private final void replaceMenuTemplate(StringBuilder content) {
        final String placeholder = "%menu_template%";
        int startIdx = content.indexOf(placeholder);
        if (startIdx > -1) {

            if(!menuVisible) {
                // don't show the menu
                content.replace(startIdx, startIdx + placeholder.length(), "");
                return;
            }

            // Without a session, no menu is built.
            if (session == null) {
                return;
            }
            
            // create logout Url
            String externalLogoutUrl = null;
            // The logout target depends on the session class. External-link sessions use the
            // global OIDC broker logout if one exists. SAML broker sessions use a path named after
            // their request id. The session kinds in the third branch lose the whole menu, not
            // only the logout link.
            if (session instanceof ExternalUserLinkRequest) {
                externalLogoutUrl = this.getLogoutUrl();
            } else if (session instanceof AuthSessionRequest) {
                String identityProviderName = ((AuthSessionRequest) session).getRequestId();
                // For example, a request id of idp1 gives /SamlIdentityBrokerLogout/idp1.
                externalLogoutUrl = "/SamlIdentityBrokerLogout/" + identityProviderName;
            } else if (session instanceof ExternalSession || session instanceof SmartcardRenewalServerSession) {
                // no logout link for these sessions
                content.replace(startIdx, startIdx + placeholder.length(), "");
                return;
            }
            
            StringBuilder menuContent = new StringBuilder();
            menuContent.append(request.getPatternText("pattern/pattern_menu_header.html"));
            menuContent.append(request.getPatternText("pattern/pattern_menu.html"));
            
            Map<String, String> placeholders = new HashMap<String, String>();
            // A null target falls back to the standard dashboard logout path; this includes the
            // case where getLogoutUrl finds no global provider.
            if (externalLogoutUrl != null) {
                placeholders.put("%logout_url%", externalLogoutUrl);
            } else {
                placeholders.put("%logout_url%", DashboardRequests.logoutPath());
            }
            
            String permission = "welroren.notifications.getAdminNotifications";
            // The notification count is only computed when the session may read admin
            // notifications; otherwise no count key is added to the menu map.
            boolean showNotifications = session.hasDataProcess(permission, services, connection);
            if (showNotifications) {
                NotificationDao notificationDao = new NotificationDao(services, getAccount());
                // Only the size of the visible-notification list for this user and org is used.
                int notificationCount = notificationDao.findVisibleNotifications(getSessionUserId(), getSessionOrgId(), connection).size();
                placeholders.put("%notification_count%", Long.valueOf(notificationCount).toString());
            }

            // Contexts and presets are only looked up with a signature portal licence; otherwise
            // each of the three keys gets the literal [] so the menu still receives a value.
            if (services.getLicence().isSignaturePortalEnabled()) {
                Map<String, Object> contextNames = getContextNamesForMenu();
                // Called once for workflow presets and once for direct-signature presets; each
                // result is cached in the session under its own key.
                Map<String, Object> presets = getPresetsForMenu(false);
                Map<String, Object> directPresets = getPresetsForMenu(true);
                placeholders.put("%contextnames%", Json.toJson(contextNames, false, false));
                placeholders.put("%presets%", Json.toJson(presets, false, false));
                placeholders.put("%directpresets%", Json.toJson(directPresets, false, false));
            } else {
                placeholders.put("%contextnames%", "[]");
                placeholders.put("%presets%", "[]");
                placeholders.put("%directpresets%", "[]");
            }

            // Theme link texts come from the brand in the current language and are passed to the
            // menu as JSON.
            placeholders.put("%themelinks%", Json.toJson(brand.getTextList(getLanguage(), connection)));
            
            // Fills the logout, notification, portal and theme keys in the menu text before it is
            // inserted into the page.
            StringUtil.replaceKeysWithFlag(menuContent, placeholders, false);

            // Removing the placeholder and inserting at the same index puts the menu exactly where
            // the placeholder was.
            content.replace(startIdx, startIdx + placeholder.length(), "");
            content.insert(startIdx, menuContent);
        }
    }
    
    /**
     * Returns the request-specific body: the admin request's own HTML for admin requests,
     * otherwise the pattern page loader's HTML. It returns null when the loader cannot be created.
     */
    protected StringBuilder loadTemplateBuilder() {
        StringBuilder contentBuilder = null;
        if (isAdminRequest()) {
            RestRequest adminRequest = getAdminRequest();
            contentBuilder = adminRequest.createHtml();
        } else {
            try {
                PatternPageLoader pageLoader = RestRequest.create(PatternPageLoader.class, request);
                contentBuilder = pageLoader.createHtml();
            } catch (SecResultException ex) {
                Logger.logException(ex);
            }
        }
        
        return contentBuilder;
    }
    
    /**
     * Returns the identity broker logout URL of the global OIDC login provider for the session
     * org. It returns null when there is no such provider or the lookup fails; replaceMenuTemplate
     * then falls back to the standard logout path.
     */
    private final String getLogoutUrl() {
        final OidcIdentityProviderDao preLoginIdentityProviderDao = new OidcIdentityProviderDao(services, getAccount());
        OidcIdentityProv idp = null;
        try {
            idp = preLoginIdentityProviderDao.findGlobalLoginProvider(getSessionOrgId(), connection);
        } catch (SecSignerException ex) {
            Logger.logExceptionWithMessage(ex, "Could not fetch global identity provider due to an unexpected Error.");
        }
        
        if (idp == null) {
            // no external logout required
            return null;
        } else {
             // use the global identity provider to build the identity broker logout url
            Logger.logTrace("Global Identity provider found. Resolve logout url");
            // The URL is built for the provider's own org, not the session's. For example, a
            // provider named corp gets OpenIDIdentityBrokerLogout/corp appended to the URL
            // UrlBuilder builds for that provider's org.
            String identityBrokerLogoutUrl = UrlBuilder.forOrg(idp.getOrgId())
                .appendPath("OpenIDIdentityBrokerLogout/").appendPath(idp.getName()).build();
            Logger.logTrace("Call '" + identityBrokerLogoutUrl + "' in order to process an Identity Broker logout Call");
            return identityBrokerLogoutUrl;
        }
    }
    
    /**
     * Works out which marked page sections the session may not see and removes them; external
     * sessions and pages without a session are left untouched. The set of marker keys is computed
     * once and stored in the session with an expiry, separately for own-details pages and for all
     * other pages. Later renders reuse that set until it expires, so permission or licence changes
     * show up only after expiry.
     */
    private final void applyPermissions(StringBuilder content) {
        if ((session != null) && !ServerSession.isExternalSession(session)) {
            // For example, a session identity of admin1 with a SecSignId parameter of ADMIN1
            // counts as own details because the comparison ignores case; non-admin requests never
            // count as own details.
            boolean isOwnDetails = isAdminRequest() && (StringUtil.equalsIgnoreCaseNullSafe(session.getUserIdentity(), request.getFirstParamValue("SecSignId")));
            String permKey = isOwnDetails ? "dataProcessRights-ownDetails-DeleteBracket-Set" : "dataProcessRights-DeleteBracket-Set";
            // A cached set is applied as it is, and none of the checks below run on this path.
            if (session.hasAttribute(permKey)) {
                @SuppressWarnings("unchecked")
                Iterable<String> rbSet = (Iterable<String>) session.getAttribute(permKey);
                StringUtil.removeBracketedAll(content, rbSet);
            } else {
                // Each helper only adds keys, so the final set is the union of all checks and the
                // call order does not change the result. A key added by one check cannot be
                // restored by another, and repeated additions are absorbed by the set.
                Set<String> rbSet = new HashSet<>();
                long timeStart = System.currentTimeMillis();
                
                // Process Dependencies
                hideRemoteSignatureProviders(rbSet);
                hideServerSessions(rbSet);   //  Server Session
                hideServerConfiguration(rbSet);
                hideSignatureConfiguration(rbSet);   //  Signature-Configuration
                hideSignaturePortal(rbSet);   //  Signature Portal + Signature Portal UI Dashboard
                hideSealAndSignConfig(rbSet);
                hideLongTermArchiveAccess(rbSet);   //  Long Term Archive Access Configuration
                hideOrganizations(rbSet);   //  Organization
                hideConfirmationItems(rbSet);   //  Confirmation Item
                hideMobileDevices(rbSet);   //  SecSignID Device
                hideSecSignIdStatusOperations(rbSet);   //  SecSignID State Operations
                hideSessionInfo();
                hideTimestampQuota(rbSet);   //  Timestamp Quota
                hideComInterface();
                hideEmailProcessing(rbSet);
                hideSecSignIdCreation(rbSet);   //  SecSignID Creation
                hideSecSignIdPassword(isOwnDetails, rbSet);
                hideStatistics(rbSet);
                hideSecSignIdDetails(isOwnDetails, rbSet);
                hideSecSignIdExternalData(rbSet);  //  SecSignID External Information
                hideProperties(rbSet);   //  Property Settings Page
                hideSoftSignUnits(rbSet);
                hidePinAccount(rbSet);   //  PIN Account
                hideUserGroups(isOwnDetails, rbSet);

                // Non-system-admins lose notifications here even if hideServerConfiguration kept
                // them, so the entry needs both system admin status and the notification
                // permission.
                if (!session.isSysAdmin(services, connection)) {
                    rbSet.add("%notifications%");
                }
                
                if (!session.hasDataProcess("welroren.secsignid.rest.v1.PasswordPolicy.getPasswordPolicyList", services, connection)) {
                    rbSet.add("%passwordpolicy-list%");
                }
                if (!session.hasDataProcess("welroren.secsignid.rest.v1.PasswordPolicy.getPasswordPolicyDetails", services, connection)) {
                    rbSet.add("%passwordpolicy-details%");
                }
                if (!session.hasDataProcess("welroren.secsignid.rest.v1.PasswordPolicy.updatePasswordPolicy", services, connection)) {
                    rbSet.add("%update-password-policy%");
                }                
                if (!session.hasDataProcess("welroren.secsignid.rest.v1.DataProcess.getDataProcessList", services, connection)) {
                    rbSet.add("%dataprocess%");
                }
                if (!session.hasDataProcess("welroren.secsignid.rest.v1.DataItem.getDataItemList", services, connection)) {
                    rbSet.add("%dataitem%");
                }
                if (!session.hasDataProcess("welroren.secsignid.rest.v1.DataItem.createDataItem", services, connection)) {
                    rbSet.add("%createdataitem%");
                }
                if (!session.hasDataProcess("welroren.secsignid.rest.v1.DataItem.deleteDataItem", services, connection)) {
                    rbSet.add("%deletedataitem%");
                }
                // The trusted list needs the certificate import permission, while its sign-unit
                // variant stays when either importing or setting the active soft sign unit is
                // allowed.
                if (!session.hasDataProcess("welroren.secsignid.rest.certocsp.v1.Cert.importCert", services, connection)) {
                    rbSet.add("%trustedlist%");
                }
                if (!session.hasDataProcess("welroren.secsignid.rest.certocsp.v1.Cert.importCert", services, connection)
                        && !session.hasDataProcess("welroren.secsignid.rest.v1.SoftSignUnit.setActiveSoftSignUnit", services, connection)) {
                    rbSet.add("%trustedlist-signunit%");
                }                
                hideTrustCenter(rbSet);   //  Trusted Center
                hideEvidenceRecord(rbSet);   //  Trusted Center / EvidenceRecord
                hideCertProfile(rbSet);   //  Certificate Profile
                hideSmartcard(rbSet);   //  Smartcard Profile/Smartcard
                hideRegistrationAuthority(rbSet);   //  RegistrationAuthority/RegistrationAuthorityPinLetter
                hideCertSignReq(rbSet);   //  Certificate Signing Requests (CSR)
                hideScheduleAndTasks(rbSet);   //  Scheduling & Task
                hideSaml(rbSet);  //  SAML
                hideWorkflowMailInbox(rbSet);
                hideForms(rbSet);  //  Form
                hideCustomTheme(rbSet);  //  Custom Theme
                hideSmtpConfig(rbSet);
                hideUploadDocuments(rbSet);
                hideOidcClients(rbSet);  //  OIDC Client
                hideLdapDirectories(rbSet);  //  External LDAP Directory
                hideEnrollment(rbSet);  //  Enrollment
                checkServerConnection();        //  Server Connection
                hideEmailTemplates(rbSet);   //  EMail Pattern
                hideIdentityProviders(rbSet);  //  Identity Provider
                hideOidcIdentityProviders(rbSet);  // OIDC Identity Provider
                hideSamlIdentityProviders(rbSet);  // SAML Identity Provider
                hideXs2aToken(rbSet);
                hideCertOcsp(rbSet); //  OCSP/CRL/TS
                
                Logger.logTrace("Check permissions for user " + session.getUserDisplayName() + " took "
                        + (System.currentTimeMillis() - timeStart) + "ms.");
                
                // store removable menu bits into session storage:
                int keepTime = 5 * (1000 * services.getSettings().getDataProcessPermissionCacheTimeLimit());
                // Stored under permKey, so own-details pages and other pages keep separate cached
                // sets.
                session.putExpiringAttribute(permKey, rbSet, keepTime);
                
                // remove non-available sites from content
                StringUtil.removeBracketedAll(content, rbSet);
            }
        }
    }
    
    /**
     * The first entry depends on a global right checked without the session, while the list and
     * update entries depend on the session's own permissions.
     */
    private final void hideLongTermArchiveAccess(Collection<String> set) {
        if (!ServerSession.hasGlobalRight("welroren.secsignid.rest.v1.LongTermArchiveAccess.hasLTAAccess", services)) {
            set.add("%ltaccess-allowed%");
        }
        
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.LongTermArchiveAccess.getLTAAccessList", services, connection)) {
            set.add("%signature-ltaaccess-list%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.LongTermArchiveAccess.updateLTAAccessList", services, connection)) {
            set.add("%update-signature-ltaccess%");
        }
    }
    
    /**
     * Each annotation, certificate and history entry maps to one permission. The remote signature
     * configuration group is also hidden when the licence lacks remote signatures, whatever the
     * permissions.
     */
    private final void hideSignatureConfiguration(Collection<String> set) {
        DateUtil2 caResolver = services.getLicence();
        
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationList", services, connection)) {
            set.add("%signature-annot-list%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationDetails", services, connection)) {
            set.add("%signature-annot-details%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SignatureAnnotation.updateSignatureAnnotation", services, connection)) {
            set.add("%update-signature-annot%");
        }

        if (!session.hasDataProcess("welroren.secsignid.rest.v1.CertificateConfig.getCertificateConfiguration", services, connection)) {
            set.add("%certificate-config%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.CertificateConfig.updateCertificateConfiguration", services, connection)) {
            set.add("%update-certificate-config%");
        }
        
        //remote signature signature config
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.RemoteSignatureConfiguration.getRemoteSignatureConfiguration", services, connection)) {
            set.add("%remote-signature-signature-config%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.RemoteSignatureConfiguration.updateRemoteSignatureConfiguration", services, connection)) {
            set.add("%update-remote-signature-signature-config%");
        }
        if (!caResolver.isRemoteSignatureEnabled()) {
            set.add("%remote-signature-config%");
        }
        
        // Remote Signature History configuration
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.RemoteSignatureHistoryConfiguration.getRemoteSignatureHistoryConfiguration", services, connection)) {
            set.add("%remote-signature-history-config%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.RemoteSignatureHistoryConfiguration.updateRemoteSignatureHistoryConfiguration", services, connection)) {
            set.add("%update-remote-signature-history-config%");
        }
    }
    
    /**
     * Handles the signature portal menus in two modes. With a portal licence and a non-external
     * session, each entry is checked against permissions, workflow configuration settings, remote
     * provider counts and available templates. Otherwise a fixed list of portal entries and every
     * signature type item is hidden without checks. The licence feature checks at the top apply in
     * both modes.
     */
    private final void hideSignaturePortal(Collection<String> set) {
        
        DateUtil2 caResolver = services.getLicence();
        
        if (!caResolver.isSignaturePortalEnabled()) {
            set.add("%signatureportal%");
        }
        if (!caResolver.isSecSignerWebRunEnabled()) {
            set.add("%signatureportal-secsigner-webrun%");
        }
        if (!caResolver.isArchiveEnabled()) {
            set.add("%signatureportal-archive%");
        }
        if (!caResolver.isFormsEnabled()) {
            set.add("%form-enabled%");
        }
        if (!caResolver.isEidEnabled()) {
            set.add("%signature-workflow-config-allow-eid%");
        }
        
        if (caResolver.isSignaturePortalEnabled() && (!(session instanceof ExternalSession))) {
            
            WorkflowConf workflowConf = getWorkflowConf();
            RemoteSigProvManager remoteSigProvManager = new RemoteSigProvManager(services, getAccount());
            
            // A signature type item stays only when the session holds the type's permission and
            // the workflow configuration enables the type; for example, id 2 needs the local
            // simple signature permission and an enabled type 2.
            signatureTypeInfo.forEach((actTypeId, typeInfo) -> {
                String permName = typeInfo[0];
                String menuItemName = typeInfo[1];
                if (!session.hasDataProcess(permName, services, connection) || !isActTypeEnabled(workflowConf, actTypeId)) {
                    set.add("%" + menuItemName + "%");
                }
            });
            
            // Remote signature types also need at least one provider of that type in the session
            // org. A count of zero, or a failed count, hides the item even when the loop above
            // kept it.
            for (int i = 0; i < WorkflActionTypeDao.remoteSignatureTypes.length; i++) {
                int actTypeId = WorkflActionTypeDao.remoteSignatureTypes[i];
                boolean hasRsp = false;
                try {
                    long count = remoteSigProvManager.countByType(actTypeId, getSessionOrgId(), connection);
                    hasRsp = (count > 0);
                } catch (Exception ex) {
                    Logger.logException(ex);
                }
                if (!hasRsp) {
                    String menuItemName = signatureTypeInfo.get(actTypeId)[1];
                    set.add("%" + menuItemName + "%");
                }
            }
            
            // Exactly one dashboard layout survives. With split view exactly true the single
            // dashboard entry goes; otherwise the four split-view entries go.
            if (SoapUtils.isExactlyTrue(workflowConf.getShowDashboardSplitView())) {
                set.add("%signatureportal-dashboard%");
            } else {
                set.add("%signatureportal-dashboard-use-template%");
                set.add("%signatureportal-dashboard-signer%");
                set.add("%signatureportal-dashboard-creator%");
                set.add("%signatureportal-dashboard-adhoc-workflow%");
            }
            
            // When showsignatureportalpages is off, every portal page entry is hidden; the three
            // further settings can each hide one page on their own. If reading a setting throws,
            // the settings after it in this block are not checked and their pages stay.
            try {
                if (!workflowConf.getBooleanSetting("showsignatureportalpages")) {
                    set.add("%signatureportal-dashboard%");
                    set.add("%signatureportal-dashboard-use-template%");
                    set.add("%signatureportal-dashboard-signer%");
                    set.add("%signatureportal-dashboard-creator%");
                    set.add("%signatureportal-dashboard-adhoc-workflow%");
                    set.add("%signatureportal-dashboard-archive%");
                    set.add("%signatureportal-unstarted-workflow-list%");
                    set.add("%signatureportal-dashboard-trash%");
                }
                if (!workflowConf.getBooleanSetting("showsignatureportalpage_unstarted_workflows")) {
                    set.add("%signatureportal-unstarted-workflow-list%");
                }
                if (!workflowConf.getBooleanSetting("showsignatureportalpage_deleted_workflows")) {
                    set.add("%signatureportal-dashboard-trash%");
                }
                if (!workflowConf.getBooleanSetting("showsignatureportalpage_archive")) {
                    set.add("%signatureportal-dashboard-archive%");
                }
            } catch (SecSignerException ex) {
                Logger.logExceptionWithMessage(ex, "Cannot check signature portal config setting 'showsignatureportalpages': " + ex.getMessage());
            }
            
            // These dashboard tiles depend only on their workflow configuration flags being
            // exactly true; the start-workflow check further down can still hide the workflow and
            // ad hoc tiles.
            if(!SoapUtils.isExactlyTrue(workflowConf.getShowTemplatesInDashboard())) {
                set.add("%signatureportal-dashboard-ui-template%");
            }
            if(!SoapUtils.isExactlyTrue(workflowConf.getShowWorkflowsInDashboard())) {
                set.add("%signatureportal-dashboard-ui-workflow%");
            }
            if(!SoapUtils.isExactlyTrue(workflowConf.getShowAdhocWorkflowSplit())) {
                set.add("%signatureportal-dashboard-adhoc-workflow%");
            }
            
            // Workflow configuration, statistic and protocol configuration entries each follow one
            // read or update permission.
            if (!session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPWorkflowConfig.getSignaturePortalWorkflowConfiguration", services, connection)) {
                set.add("%signature-workflow-config%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPWorkflowConfig.updateSignaturePortalWorkflowConfiguration", services, connection)) {
                set.add("%update-workflow-config%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPStatistic.getSignaturePortalStatistic", services, connection)) {
                set.add("%signature-portal-statistic%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPWorkflowProtocolConfig.getSignaturePortalWorkflowProtocolConfiguration", services, connection)) {
                set.add("%signature-workflow-prot-config%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPWorkflowProtocolConfig.updateSignaturePortalWorkflowProtocolConfiguration", services, connection)) {
                set.add("%update-workflow-prot-config%");
            }
            
            session.hasDataProcess("welroren.secsignid.rest.v1.SignatureAnnotation.getSignatureAnnotationList", services, connection);
            session.hasDataProcess("welroren.secsignid.rest.v1.LongTermArchiveAccess.getLTAAccessList", services, connection);
            // The signer pattern, document pattern, metadata type, metadata, context and preset
            // entries below each map one to one to a single permission.
            if (!session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.getSignaturePortalWorkflowSignerPatternList", services, connection)) {
                set.add("%signature-workflow-signer-pattern-list%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.getSignaturePortalWorkflowSignerPatternDetails", services, connection)) {
                set.add("%signature-workflow-signer-pattern-details%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.createSignaturePortalWorkflowSignerPattern", services, connection)) {
                set.add("%create-signature-workflow-signer-pattern%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.updateSignaturePortalWorkflowSignerPattern", services, connection)) {
                set.add("%update-signature-workflow-signer-pattern%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPWorkflowStepSignerPattern.deleteSignaturePortalWorkflowSignerPattern", services, connection)) {
                set.add("%delete-signature-workflow-signer-pattern%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.getSignaturePortalWorkflowDocumentPatternList", services, connection)) {
                set.add("%signature-workflow-document-pattern-list%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.getSignaturePortalWorkflowDocumentPatternDetails", services, connection)) {
                set.add("%signature-workflow-document-pattern-details%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.createSignaturePortalWorkflowDocumentPattern", services, connection)) {
                set.add("%create-signature-workflow-document-pattern%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.updateSignaturePortalWorkflowDocumentPattern", services, connection)) {
                set.add("%update-signature-workflow-document-pattern%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPDocumentPattern.deleteSignaturePortalWorkflowDocumentPattern", services, connection)) {
                set.add("%delete-signature-workflow-document-pattern%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.getSignaturePortalWorkflowMetaDataTypeList", services, connection)) {
                set.add("%signature-workflow-metadatatype-list%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.getSignaturePortalWorkflowMetaDataTypeDetails", services, connection)) {
                set.add("%signature-workflow-metadatatype-details%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.createSignaturePortalWorkflowMetaDataType", services, connection)) {
                set.add("%create-signature-workflow-metadatatype%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.updateSignaturePortalWorkflowMetaDataType", services, connection)) {
                set.add("%update-signature-workflow-metadatatype%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPMetaDataType.deleteSignaturePortalWorkflowMetaDataType", services, connection)) {
                set.add("%delete-signature-workflow-metadatatype%");
            }
            
            if (!session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPMetaData.getSignaturePortalPortfolioMetaDataList", services, connection)) {
                set.add("%signature-portfolio-metadata-list%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPMetaData.getSignaturePortalPortfolioMetaDataDetails", services, connection)) {
                set.add("%signature-portfolio-metadata-details%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPMetaData.createSignaturePortalPortfolioMetaData", services, connection)) {
                set.add("%create-signature-portfolio-metadata%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPMetaData.updateSignaturePortalPortfoliowMetaData", services, connection)) {
                set.add("%update-signature-portfolio-metadata%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPMetaData.deleteSignaturePortalPortfolioMetaData", services, connection)) {
                set.add("%delete-signature-portfolio-metadata%");
            }
            
            if (!session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.getSignaturePortalWorkflowContextList", services, connection)) {
                set.add("%signature-workflow-context-list%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.getSignaturePortalWorkflowContextDetails", services, connection)) {
                set.add("%signature-workflow-context-details%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.createSignaturePortalWorkflowContext", services, connection)) {
                set.add("%create-signature-workflow-context%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.updateSignaturePortalWorkflowContext", services, connection)) {
                set.add("%update-signature-workflow-context%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPWorkflowContext.deleteSignaturePortalWorkflowContext", services, connection)) {
                set.add("%delete-signature-workflow-context%");
            }
            
            if (!session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.getSignaturePortalWorkflowPresetList", services, connection)) {
                set.add("%signature-workflow-preset-list%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.getSignaturePortalWorkflowPresetDetails", services, connection)) {
                set.add("%signature-workflow-preset-details%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.createSignaturePortalWorkflowPreset", services, connection)) {
                set.add("%create-signature-workflow-preset%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.updateSignaturePortalWorkflowPreset", services, connection)) {
                set.add("%update-signature-workflow-preset%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.deleteSignaturePortalWorkflowPreset", services, connection)) {
                set.add("%delete-signature-workflow-preset%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPWorkflowPreset.updateSignaturePortalWorkflowPreset", services, connection)) {
                set.add("%make-archive-portfolio-available%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.v1.SignatureConfiguration.getSignatureConfigurationDetails", services, connection)) {
                set.add("%signature-config%");
            }
            
            // The dashboard archive needs both the archive licence and the view permission.
            if (!caResolver.isArchiveEnabled() || !session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.viewPortfolioArchive", services, connection)) {
                set.add("%signatureportal-dashboard-archive%");
            }
            
            // SMTP configuration needs both reading and updating of the mail configuration;
            // hideSmtpConfig applies the same rule to every session.
            if (!session.hasDataProcess("welroren.secsignid.rest.v1.ServerConfiguration.getMailConfigConfiguration", services, connection)
                    || !session.hasDataProcess("welroren.secsignid.rest.v1.ServerConfiguration.updateMailConfigConfiguration", services, connection)) {
                set.add("%smtp-config%");
            }
            
            // Both template lookups only log failures, so a failed lookup leaves its list null.
            List<?> accessTemplates = null;
            try {
                accessTemplates = WorkflowTemplateService.getAccessWorkflows(session.getSecSignId(), session, session.getOrgId(), services, getAccount(), connection);
            } catch (SecResultException | SQLException | SecSignerException ex) {
                Logger.logException(ex);
            }
            
            List<?> adminTemplates = null;
            try {
                adminTemplates = WorkflowTemplateService.getAdminWorkflows(session.getSecSignId(), session, session.getOrgId(), services, getAccount(), connection);
            } catch (SecResultException | SQLException | SecSignerException ex) {
                Logger.logException(ex);
            }
            
            // The template menu stays visible if the user has any accessible or admin template,
            // even without any template endpoint permission. A failed template lookup leaves a
            // null list, which CollectionUtils.size counts as empty.
            if (CollectionUtils.size(accessTemplates) < 1 && CollectionUtils.size(adminTemplates) < 1) {
                if (!session.hasAnyDataProcess(templateEndpoints, services, connection)) {
                    set.add("%signatureportal-dashboard-template%");
                    set.add("%signatureportal-dashboard-template-list%");
                    set.add("%signatureportal-dashboard-use-template%");
                }
            }
            
            // Creating templates always needs the create permission. Update and delete are kept
            // for anyone who administers at least one template, and use is kept for anyone with at
            // least one accessible template. For example, a user with two admin templates but no
            // update permission still sees the update entry.
            if (!session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPTemplate.createWorkflowTemplate", services, connection)) {
                set.add("%signatureportal-create-template%");
            }
            if (CollectionUtils.size(adminTemplates) < 1) {
                if (!session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPTemplate.updateWorkflowTemplate", services, connection)) {
                    set.add("%signatureportal-update-template%");
                }
                if (!session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPTemplate.deleteWorkflowTemplate", services, connection)) {
                    set.add("%signatureportal-delete-template%");
                }
            }
            if (CollectionUtils.size(accessTemplates) < 1) {
                if (!session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPTemplate.useWorkflowTemplate", services, connection)) {
                    set.add("%signatureportal-use-template%");
                }
            }
            
            // Without startWorkflow, the start entry, the dashboard workflow tile and the ad hoc
            // split entry all go, whatever the dashboard settings above decided.
            if (!session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflow", services, connection)) {
                set.add("%signatureportal-start-workflow%");
                set.add("%signatureportal-dashboard-ui-workflow%");
                set.add("%signatureportal-dashboard-adhoc-workflow%");
                
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPWorkflow.getUnstartedWorkflowList", services, connection)) {
                set.add("%signatureportal-unstarted-workflow-list%");
            }
            
            // The general workflow entry stays when either using templates or starting workflows
            // is allowed.
            if (!session.hasAnyDataProcess(new String[] {
                    "welroren.secsignid.rest.signatureportal.v1.SPTemplate.useWorkflowTemplate",
                    "welroren.secsignid.rest.signatureportal.v1.SPWorkflow.startWorkflow"
                }, services, connection)) {
                set.add("%signatureportal-dashboard-workflow%");
            }
            
            if (!session.isSysAdmin(services, connection)) {
                set.add("%notifications%");
            }
            
            // Procuration abbreviation and external user entries each follow one permission of the
            // signature portal interface.
            if (!session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPProcuration.getProcurationAbbreviationList", services, connection)) {
                set.add("%sp-procuractionsuppl-list%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPProcuration.getProcurationAbbreviationDetails", services, connection)) {
                set.add("%sp-procuractionsuppl-details%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPProcuration.createProcurationAbbreviation", services, connection)) {
                set.add("%create-sp-procuractionsuppl%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPProcuration.updateProcurationAbbreviation", services, connection)) {
                set.add("%update-sp-procuractionsuppl%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPProcuration.deleteProcurationAbbreviation", services, connection)) {
                set.add("%delete-sp-procuractionsuppl%");
            }
            
            if (!session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPExternalUser.getExternalUserList", services, connection)) {
                set.add("%external-user-list%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPExternalUser.getExternalUserDetails", services, connection)) {
                set.add("%external-user-details%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPExternalUser.createExternalUser", services, connection)) {
                set.add("%create-external-user%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPExternalUser.updateExternalUser", services, connection)) {
                set.add("%update-external-user%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPExternalUser.deleteExternalUserData", services, connection)) {
                set.add("%delete-external-user-data%");
            }
            
            // Auto signature position entries follow their permissions; the licence marker below
            // is hidden separately when the licence lacks the feature.
            if (!session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.getSignaturePortalAutoSigPosList", services, connection)) {
                set.add("%signature-autosigpos-list%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.getSignaturePortalAutoSigPosDetails", services, connection)) {
                set.add("%signature-autosigpos-details%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.createSignaturePortalAutoSigPos", services, connection)) {
                set.add("%create-signature-autosigpos%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.updateSignaturePortalAutoSigPos", services, connection)) {
                set.add("%update-signature-autosigpos%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPAutoSigPos.deleteSignaturePortalAutoSigPos", services, connection)) {
                set.add("%delete-signature-autosigpos%");
            }
            if (!services.getLicence().isAutoSigPosEnabled()) {
                set.add("%signature-autosigpos-licenceenabled%");
            }
        } else {
            // Reached when the portal is unlicensed or the session is external: portal dashboard,
            // template, workflow and configuration entries are hidden without any permission
            // check.
            set.add("%signatureportal-dashboard%");
            set.add("%signatureportal-dashboard-signer%");
            set.add("%signatureportal-dashboard-creator%");
            set.add("%signatureportal-dashboard-use-template%");
            set.add("%signatureportal-dashboard-archive%");
            set.add("%signatureportal-unstarted-workflow-list%");
            set.add("%signatureportal-dashboard-trash%");
            set.add("%signatureportal-dashboard-ui-signer%");
            set.add("%signatureportal-dashboard-ui-creator%");
            set.add("%signatureportal-dashboard-ui-template%");
            set.add("%signatureportal-dashboard-ui-workflow%");
            
            set.add("%sp-template-list%");
            set.add("%sp-template-details%");
            set.add("%create-sp-template%");
            set.add("%update-sp-template%");
            set.add("%delete-sp-template%");
            
            set.add("%signature-config%");
            set.add("%smtp-config%");
            
            set.add("%signatureportal-workflow%");
            set.add("%sp-workflow-list%");
            set.add("%sp-workflow-details%");
            set.add("%start-sp-workflow%");
            set.add("%signature-portal-statistic%");
            set.add("%signature-workflow-config%");
            set.add("%update-workflow-config%");
            set.add("%signature-workflow-prot-config%");
            set.add("%update-workflow-prot-config%");
            set.add("%signature-workflow-signer-pattern-list%");
            set.add("%signature-workflow-signer-document-list%");
            
            // Every signature type item goes as well; because the items are taken from
            // signatureTypeInfo, types added there are covered here too.
            for (String[] typeInfo : signatureTypeInfo.values()) {
                String menuItemName = typeInfo[1];
                set.add("%" + menuItemName + "%");
            }

            set.add("%sp-procuractionsuppl-list%");
            set.add("%sp-procuractionsuppl-details%");
            set.add("%create-sp-procuractionsuppl%");
            set.add("%update-sp-procuractionsuppl%");
            set.add("%delete-sp-procuractionsuppl%");
            
            set.add("%external-user-list%");
            set.add("%external-user-details%");
            set.add("%create-external-user%");
            set.add("%update-external-user%");
        }
    }
    
    /**
     * Seal and signature configurations follow the same pattern. List, details and delete map to
     * their permissions, and the combined update-or-create entry stays when either create or
     * update is allowed. For example, a session with only createSealConfig loses update-sealconfig
     * but keeps update-or-create-sealconfig.
     */
    private final void hideSealAndSignConfig(Collection<String> set) {
        boolean updateAvailable = false;
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SealConfig.getSealConfigList", services, connection)) {
            set.add("%sealconfig-list%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SealConfig.getSealConfigDetails", services, connection)) {
            set.add("%sealconfig-details%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SealConfig.deleteSealConfig", services, connection)) {
            set.add("%delete-sealconfig%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SealConfig.createSealConfig", services, connection)) {
            set.add("%create-sealconfig%");
        } else {
            updateAvailable = true;
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SealConfig.updateSealConfig", services, connection)) {
            set.add("%update-sealconfig%");
        } else {
            updateAvailable = true;
        }
        if (!updateAvailable) { // Only show pages update or create
            set.add("%update-or-create-sealconfig%");
        }
        
        // Signature
        updateAvailable = false;
        // updateAvailable is reset just above, so the seal result does not carry over into the
        // signature configuration check.
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SignConfig.getSignConfigList", services, connection)) {
            set.add("%signconfig-list%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SignConfig.getSignConfigDetails", services, connection)) {
            set.add("%signconfig-details%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SignConfig.deleteSignConfig", services, connection)) {
            set.add("%delete-signconfig%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SignConfig.createSignConfig", services, connection)) {
            set.add("%create-signconfig%");
        } else {
            updateAvailable = true;
        }
        
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SignConfig.updateSignConfig", services, connection)) {
            set.add("%update-signconfig%");
        } else {
            updateAvailable = true;
        }
        
        if (!updateAvailable) {
            set.add("%update-or-create-signconfig%");
        }
    }
    
    /**
     * Each cryptographic algorithm, certificate, OCSP response, replication, timestamp and CRL
     * entry maps one to one to a permission; no licence check applies here.
     */
    private final void hideCertOcsp(Collection<String> set) {
        if (!session.hasDataProcess("welroren.secsignid.rest.certocsp.v1.CryptographicAlgorithm.getCryptoAlgList", services, connection)) {
            set.add("%cryptoalglist%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.certocsp.v1.CryptographicAlgorithm.getCryptoAlgDetails", services, connection)) {
            set.add("%cryptoalg-details%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.certocsp.v1.CryptographicAlgorithm.createCryptoAlgorithm", services, connection)) {
            set.add("%createcryptoalg%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.certocsp.v1.CryptographicAlgorithm.deleteCryptoAlgorithm", services, connection)) {
            set.add("%deletecryptoalg%");
        }
        
        if (!session.hasDataProcess("welroren.secsignid.rest.certocsp.v1.CryptographicAlgorithm.updateCryptoAlgorithm", services, connection)) {
            set.add("%updatecryptoalg%");
        }
        
        if (!session.hasDataProcess("welroren.secsignid.rest.certocsp.v1.Cert.getCertOcspList", services, connection)) {
            set.add("%oscpcertlist%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.certocsp.v1.Cert.importCert", services, connection)) {
            set.add("%import-ocsp-certificate%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.certocsp.v1.Cert.exportCertOcspList", services, connection)) {
            set.add("%export-ocsp-certificates%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.certocsp.v1.Cert.exportSelectedCertificates", services, connection)) {
            set.add("%export-sel-certificates%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.certocsp.v1.Cert.importCertOcspList", services, connection)) {
            set.add("%import-certificate-list%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.certocsp.v1.OcspResp.createOcspResp", services, connection)) {
            set.add("%create-ocsp-responses%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.certocsp.v1.OcspResp.signOcspResp", services, connection)) {
            set.add("%sign-ocsp-responses%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.certocsp.v1.OcspResp.retrieveOcspResp", services, connection)) {
            set.add("%retrieve-ocsp-responses%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.certocsp.v1.Cert.deleteCertOcsp", services, connection)) {
            set.add("%delete-ocsp-certificate%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.certocsp.v1.Cert.deleteOcspRespOnly", services, connection)) {
            set.add("%delete-ocsponly-certificate%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.certocsp.v1.Cert.alterExportableCertOcspResp", services, connection)) {
            set.add("%alter-exportable-ocsp-certificate%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.certocsp.v1.Cert.reInitReplication", services, connection)) {
            set.add("%re-init-replication%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.certocsp.v1.Cert.checkReplication", services, connection)) {
            set.add("%check-replication%");
        }
        
        if (!session.hasDataProcess("welroren.secsignid.rest.certocsp.v1.Timestamp.createTimestamp", services, connection)) {
            set.add("%create-timestamp%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.certocsp.v1.CRL.createCRL", services, connection)) {
            set.add("%create-crl%");
        }
    }

    /**
     * Each trust center entry, including the certificate stack, CRL and CA certificate imports,
     * follows one permission.
     */
    private final void hideTrustCenter(Collection<String> set) {
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.TrustCenter.getTrustCenterList", services, connection)) {
            set.add("%trustcenter%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.TrustCenter.getTrustCenterDetails", services, connection)) {
            set.add("%trustcenter-details%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.TrustCenter.updateTrustCenter", services, connection)) {
            set.add("%update-trustcenter%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.TrustCenter.importCertificateStack", services, connection)) {
            set.add("%import-certstack-trustcenter%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.TrustCenter.importCRL", services, connection)) {
            set.add("%import-crl-trustcenter%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.TrustCenter.importCACert", services, connection)) {
            set.add("%import-cacert-trustcenter%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.TrustCenter.deleteCACert", services, connection)) {
            set.add("%delete-cacert-trustcenter%");
        }
    }
    
    /**
     * The hash tree entry follows the evidence record generation permission.
     */
    private final void hideEvidenceRecord(Collection<String> set) {
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.EvidenceRecord.generateEvidenceRecord", services, connection)) {
            set.add("%hashtree%");
        }
    }
    
    /**
     * Each certificate profile entry follows one permission.
     */
    private final void hideCertProfile(Collection<String> set) {
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.CertProfile.getCertProfileList", services, connection)) {
            set.add("%certprofile-list%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.CertProfile.getCertProfileDetails", services, connection)) {
            set.add("%certprofile-details%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.CertProfile.createCertProfile", services, connection)) {
            set.add("%create-certprofile%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.CertProfile.updateCertProfile", services, connection)) {
            set.add("%update-certprofile%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.CertProfile.deleteCertProfile", services, connection)) {
            set.add("%delete-certprofile%");
        }
    }

    /**
     * The smartcard profile list stays with either the all-profiles or the per-user list
     * permission. The other profile and smartcard entries each need their own permission, the
     * smartcard ones from the v2 interface.
     */
    private final void hideSmartcard(Collection<String> set) {
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SmartcardProfile.getAllSmartcardProfileList", services, connection)
                && !session.hasDataProcess("welroren.secsignid.rest.v1.SmartcardProfile.getSmartcardProfileListForUser", services, connection)) {
            set.add("%smartcardprofile-list%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SmartcardProfile.getSmartcardProfileDetails", services, connection)) {
            set.add("%smartcardprofile-details%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SmartcardProfile.createSmartcardProfile", services, connection)) {
            set.add("%create-smartcardprofile%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SmartcardProfile.updateSmartcardProfile", services, connection)) {
            set.add("%update-smartcardprofile%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SmartcardProfile.deleteSmartcardProfile", services, connection)) {
            set.add("%delete-smartcardprofile%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SmartcardProfile.initSmartcard", services, connection)) {
            set.add("%init-smartcard%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v2.Smartcard.importSmartcards", services, connection)) {
            set.add("%import-smartcards%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v2.Smartcard.deleteSmartcard", services, connection)) {
            set.add("%delete-smartcard%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v2.Smartcard.disableSmartcard", services, connection)) {
            set.add("%disable-smartcard%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v2.Smartcard.retireSmartcard", services, connection)) {
            set.add("%retire-smartcard%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v2.Smartcard.inviteRenewSmartcard", services, connection)) {
            set.add("%invite-renew-smartcard%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v2.Smartcard.offlineUnblockSmartcard", services, connection)) {
            set.add("%offline-unblock-smartcard%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v2.Smartcard.generateSmartcardReport", services, connection)) {
            set.add("%gen-smartcard-report%");
        }
    }
    
    /**
     * Registration authority entries, their four mapping pages and the PIN letter pages each
     * depend on one permission.
     */
    private final void hideRegistrationAuthority(Collection<String> set) {
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.RegistrationAuthority.getRegistrationAuthorityList", services, connection)) {
            set.add("%registration-authority-list%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.RegistrationAuthority.getRegistrationAuthorityDetails", services, connection)) {
            set.add("%registration-authority-details%");
        }
        
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.RegistrationAuthority.createRegistrationAuthority", services, connection)) {
            set.add("%create-registration-authority%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.RegistrationAuthority.updateRegistrationAuthority", services, connection)) {
            set.add("%update-registration-authority%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.RegistrationAuthority.deleteRegistrationAuthority", services, connection)) {
            set.add("%delete-registration-authority%");
        }
        
        
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.RegistrationAuthority.updateRegistrationAuthorityCertProfiles", services, connection)) {
            set.add("%update-registration-authority-cert-profiles-mapping%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.RegistrationAuthority.updateRegistrationAuthoritySmartcardProfiles", services, connection)) {
            set.add("%update-registration-authority-smartcard-profiles-mapping%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.RegistrationAuthority.updateRegistrationAuthorityExtLdap", services, connection)) {
            set.add("%update-registration-authority-ext-ldap-dir-mapping%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.RegistrationAuthority.updateRegistrationAuthorityForUsergroups", services, connection)) {
            set.add("%update-registration-authority-for-usergroups-mapping%");
        }
        
        // Registration Authority Pin Letter
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.getRegistrationAuthorityPinLetterList", services, connection)) {
            set.add("%pin-letter-registration-authority-list%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.getRegistrationAuthorityPinLetterDetails", services, connection)) {
            set.add("%pin-letter-registration-authority-details%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.createRegistrationAuthorityPinLetter", services, connection)) {
            set.add("%create-registration-authority-pin-letter%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.deleteRegistrationAuthorityPinLetter", services, connection)) {
            set.add("%delete-registration-authority-pin-letter%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.RegistrationAuthorityPinLetter.updateRegistrationAuthorityPinLetter", services, connection)) {
            set.add("%update-registration-authority-pin-letter%");
        }
    }
     
    /**
     * Each certificate signing request entry follows one permission.
     */
    private final void hideCertSignReq(Collection<String> set) {
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.CertSignReq.getCertSignReqList", services, connection)) {
            set.add("%certsignreq-list%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.CertSignReq.getCertSignReqDetails", services, connection)) {
            set.add("%certsignreq-details%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.CertSignReq.updateCertSignReq", services, connection)) {
            set.add("%update-certsignreq%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.CertSignReq.deleteCertSignReq", services, connection)) {
            set.add("%delete-certsignreq%");
        }
    }

    /**
     * The group list and details permissions are read once and reused. On own details, the
     * admin-info section needs both of them and the general group menu is left alone. On other
     * pages, a missing list permission hides the group menu and the user's group list.
     */
    private final void hideUserGroups(boolean isOwnDetails, Collection<String> set) {
        
        boolean groupList = session.hasDataProcess("welroren.secsignid.rest.v1.UserGroup.getGroupList", services, connection);
        boolean groupDetails = session.hasDataProcess("welroren.secsignid.rest.v1.UserGroup.getUserGroupDetails", services, connection);

        if (isOwnDetails) {
            if (!groupList || !groupDetails) {
                set.add("%usergroups-admin-info%");
            }
        } else if (!groupList) {
            set.add("%usergroups%");
            set.add("%user-usergroups-list%");
        }
        if (!groupDetails) {
            set.add("%usergroup-details%");
        }
        
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.UserGroup.updateUserGroupDataProcesses", services, connection)) {
            set.add("%updatedataprocessesofgroup%");
        }
        
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.UserGroup.updateIpRanges", services, connection)) {
            set.add("%updateiprangesofgroup%");
        }
        
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.UserGroup.updateUserGroupDataItems", services, connection)) {
            set.add("%updatedataitemsofgroup%");
        }
        
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.UserGroup.createUserGroup", services, connection)) {
            set.add("%createusergroup%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.UserGroup.updateUserGroup", services, connection)) {
            set.add("%updateusergroup%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.UserGroup.deleteUserGroup", services, connection)) {
            set.add("%deleteusergroup%");
        }
        
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.UserGroup.updateUserGroupUsers", services, connection)) {
            set.add("%updateuserlistofgroups%");
        }
        
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.updateUserRole", services, connection)) {
            set.add("%update-secsignid-groups%");
        }
        // A user's group list on someone else's details page needs its own permission; on own
        // details it is never hidden here.
        if (!isOwnDetails && !session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetailsUserGroups", services, connection)) {
            set.add("%secsignid-usergroups-list%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.User.updateUserRole", services, connection)) {
            set.add("%update-user-groups%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.UserGroup.updateUserGroupAttributes", services, connection)) {
            set.add("%update-user-groups-attributes%");
        }
        
        // External groups, group templates and generic groups each follow their permissions one to
        // one.
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.ExtUserGroup.getExtUserGroupList", services, connection)) {
            set.add("%extusergroup-list%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.ExtUserGroup.getExtUserGroupDetails", services, connection)) {
            set.add("%extusergroup-details%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.ExtUserGroup.deleteExtUserGroup", services, connection)) {
            set.add("%delete-extusergroup%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.ExtUserGroup.createExtUserGroup", services, connection)) {
            set.add("%create-extusergroup%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.ExtUserGroup.updateExtUserGroup", services, connection)) {
            set.add("%update-extusergroup%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.UserGroup.updateExtUserGroups", services, connection)) {
            set.add("%update-extusergroup-mapping%");
        }
        
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.GroupTemplate.getGroupTemplateList", services, connection)) {
            set.add("%grouptemplate-list%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.GroupTemplate.getGroupTemplateDetails", services, connection)) {
            set.add("%grouptemplate-details%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.GroupTemplate.deleteGroupTemplate", services, connection)) {
            set.add("%delete-grouptemplate%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.GroupTemplate.createGroupTemplate", services, connection)) {
            set.add("%create-grouptemplate%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.GroupTemplate.updateGroupTemplate", services, connection)) {
            set.add("%update-grouptemplate%");
        }
        
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.GenericUserGroup.getGenericUserGroupList", services, connection)) {
            set.add("%generic-usergroup-list%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.GenericUserGroup.getGenericUserGroupDetails", services, connection)) {
            set.add("%generic-usergroup-details%");
        }
    }

    /**
     * PIN account entries follow their permissions, while the plugin marker depends only on the
     * licence.
     */
    private final void hidePinAccount(Collection<String> set) {
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.PINAccount.getPINAccountList", services, connection)) {
            set.add("%pinaccount%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.PINAccount.getPINAccountDetails", services, connection)) {
            set.add("%pinaccount-details%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.PINAccount.createPINAccount", services, connection)) {
            set.add("%create-pin-account%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.PINAccount.updatePINAccount", services, connection)) {
            set.add("%update-pin-account%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.PINAccount.deletePINAccount", services, connection)) {
            set.add("%delete-pin-account%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.PINAccount.updatePINAccountStatus", services, connection)) {
            set.add("%update-pinaccount-status%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.PINAccount.updatePINAccountRole", services, connection)) {
            set.add("%update-pinaccount-groups%");
        }
        
        DateUtil2 caResolver = services.getLicence();
        if (!caResolver.isPinAccountPluginEnabled()) {
            set.add("%hide-plugin-pin-account%");
        }
    }

    private final void hideSessionInfo() {
    }
    
    /**
     * The create entry is governed by the put permission and the delete entry by the delete
     * permission.
     */
    private final void hideTimestampQuota(Collection<String> set) {
        if (!session.hasDataProcess("welroren.secsignid.rest.timestamp.v1.TimestmpQuota.deleteTimestampQuota", services, connection)) {
            set.add("%delete-timestampquota%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.timestamp.v1.TimestmpQuota.putTimestampQuota", services, connection)) {
            set.add("%create-timestampquota%");
        }
    }
    
    private final void hideComInterface() {
    }

    /**
     * Schedules and tasks are offered only on the first org's dashboard; for any other org all six
     * entries are hidden whatever the permissions.
     */
    private final void hideScheduleAndTasks(Collection<String> set) {
        if (!isFirstOrgDashboard) {
            set.add("%serverschedule%");
            set.add("%serverschedule-details%");
            set.add("%update-serverschedule%");
            set.add("%start-stop-serverschedule%");
            
            set.add("%tasklist%");
            set.add("%delete-task%");
        } else {
            if (!session.hasDataProcess("welroren.secsignid.rest.v1.Schedule.getServerScheduleList", services, connection)) {
                set.add("%serverschedule%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.v1.Schedule.getServerScheduleDetails", services, connection)) {
                set.add("%serverschedule-details%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.v1.Schedule.updateServerSchedule", services, connection)) {
                set.add("%update-serverschedule%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.v1.Schedule.runServerSchedule", services, connection)) {
                set.add("%start-stop-serverschedule%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.v1.Task.getTaskList", services, connection)) {
                set.add("%tasklist%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.v1.Task.deleteTask", services, connection)) {
                set.add("%delete-task%");
            }
        }
    }
    
    /**
     * Email group entries stay when either the general or the accessible-groups variant of a
     * permission is held. Template and app update message entries each need a single permission.
     */
    private final void hideEmailTemplates(Collection<String> set) {
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.EMailPattern.getEMailTemplateList", services, connection)) {
            set.add("%emailpattern-list%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.EMailPattern.getEMailTemplateDetails", services, connection)) {
            set.add("%emailpattern-details%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.EMailPattern.updateEMailTemplate", services, connection)) {
            set.add("%update-emailpattern%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.EMailPattern.createEMailTemplate", services, connection)) {
            set.add("%create-emailpattern%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.EMailPattern.deleteEMailTemplate", services, connection)) {
            set.add("%delete-emailpattern%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.EMailTemplateGroup.getEMailGroupList", services, connection) && !session.hasDataProcess("welroren.secsignid.rest.v1.EMailTemplateGroup.getAccessibleEMailGroupList", services, connection)) {
            set.add("%emailgroup-list%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.EMailTemplateGroup.getEMailGroupDetails", services, connection) && !session.hasDataProcess("welroren.secsignid.rest.v1.EMailTemplateGroup.getAccessibleEMailGroupDetails", services, connection)) {
            set.add("%emailgroup-details%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.EMailTemplateGroup.updateEMailGroup", services, connection) && !session.hasDataProcess("welroren.secsignid.rest.v1.EMailTemplateGroup.updateAccessibleEMailGroup", services, connection)) {
            set.add("%update-emailgroup%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.EMailTemplateGroup.createEMailGroup", services, connection) && !session.hasDataProcess("welroren.secsignid.rest.v1.EMailTemplateGroup.createAccessibleEMailGroup", services, connection)) {
            set.add("%create-emailgroup%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.EMailTemplateGroup.deleteEMailGroup", services, connection) && !session.hasDataProcess("welroren.secsignid.rest.v1.EMailTemplateGroup.deleteAccessibleEMailGroup", services, connection)) {
            set.add("%delete-emailgroup%");
        }
        
        // App Update Messages
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.AppUpdateMessage.getAppUpdateMessagesList", services, connection)) {
            set.add("%appupdatemsg-list%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.AppUpdateMessage.getAppUpdateMessageDetails", services, connection)) {
            set.add("%appupdatemsg-details%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.AppUpdateMessage.createAppUpdateMessage", services, connection)) {
            set.add("%create-appupdatemsg%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.AppUpdateMessage.updateAppUpdateMessage", services, connection)) {
            set.add("%update-appupdatemsg%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.AppUpdateMessage.deleteAppUpdateMessage", services, connection)) {
            set.add("%delete-appupdatemsg%");
        }
    }
    
    /**
     * Property pages, like schedules, exist only on the first org's dashboard; there each entry
     * follows its permission.
     */
    private final void hideProperties(Collection<String> set) {
        if (!isFirstOrgDashboard) {
            set.add("%properties%");
            set.add("%properties-details%");
            set.add("%update-properties%");
            set.add("%import-properties%");
        } else {
            if (!session.hasDataProcess("welroren.secsignid.rest.v1.Property.getAllProperties", services, connection)) {
                set.add("%properties%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.v1.Property.getProperty", services, connection)) {
                set.add("%properties-details%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.v1.Property.updateProperty", services, connection)) {
                set.add("%update-properties%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.v1.Property.importProperties", services, connection)) {
                set.add("%import-properties%");
            }
        }
    }
    
    /**
     * The soft sign unit list stays with either list permission; the other entries map to single
     * permissions, apart from the session type exceptions below.
     */
    private final void hideSoftSignUnits(Collection<String> set) {
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.CardReader.getCardReaderList", services, connection)) {
            set.add("%cardreader-list%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.CardReader.getCardReaderDetails", services, connection)) {
            set.add("%cardreader-details%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SoftSignUnit.getSoftSignUnitList", services, connection) 
                && !session.hasDataProcess("welroren.secsignid.rest.v1.SoftSignUnit.getCompleteSoftSignUnitList", services, connection)) {
            set.add("%softsignunit-list%");
        }
        // Session type 22 keeps the details entry even without the details permission.
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SoftSignUnit.getSoftSignUnitDetails", services, connection) && session.getSessionType() != 22) {
            set.add("%softsignunit-details%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SoftSignUnit.exportSoftSignUnitPrivKey", services, connection)) {
            set.add("%softsignunit-export-privkey%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SoftSignUnit.exportSoftSignUnitPrivCert", services, connection)) {
            set.add("%softsignunit-export-cert%");
        }
        
        // export of private key with PIN letter only for session type 22
        if (session.getSessionType() != 22) {
            set.add("%softsignunit-export-privkey-and-pinletter%");
        }
        
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SoftSignUnit.uploadSoftSignUnit", services, connection)) {
            set.add("%upload-softsignunit%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SoftSignUnit.createSoftSignUnitForCsvUserList", services, connection)) {
            set.add("%create-softsignunits-for-user-csv-list%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SoftSignUnit.createCertificateAndSoftSignUnit", services, connection)) {
            set.add("%create-cert-softsignunit%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SoftSignUnit.createCertificateAndSoftSignUnit-with-low-CSR-limits", services, connection)) {
            set.add("%create-cert-softsignunit-low-limits%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SoftSignUnit.updateSoftSignUnit", services, connection)) {
            set.add("%update-softsignunit%");
        }
        // One permission hides both delete entries.
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SoftSignUnit.deleteSoftSignUnit", services, connection)) {
            set.add("%delete-softsignunit%");
            set.add("%delete-softkey-softkey%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SoftSignUnit.genSoftSignUnitReport", services, connection)) {
            set.add("%gen-softsignunit-report%");
        }
    }

    /**
     * Decides the server configuration entries and records in isStandardPage whether any of the
     * pages counted here is available; if none is, the whole server configuration menu is hidden.
     * Entries marked not sharable are shown only on the first org's dashboard, however the
     * permissions look. The contingent entries further down use the flags set by the constructor.
     */
    private final void hideServerConfiguration(Collection<String> set) {
        boolean isStandardPage = false;
        // Foureyes Confirmation
        if (session.hasDataProcess("welroren.secsignid.rest.v1.FourEyesPrinciple.getFourEyesConfiguration", services, connection)) {
            isStandardPage = true;
        } else {
            set.add("%foureyes-config%");
        }
        // General Notification Configuration
        if (session.hasDataProcess("welroren.notifications.getAdminNotifications", services, connection)) {
            isStandardPage = true;
        } else {
            set.add("%notifications%");
        }
        
        // Foureyes Configuration update
        if (session.hasDataProcess("welroren.secsignid.rest.v1.FourEyesPrinciple.updateFourEyesConfiguration", services, connection)) {
            isStandardPage = true;
        } else {
            set.add("%update-foureyes-config%");
        }
        
        // ID Profile Configuration
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.UserProfileConfiguration.getProfileConfiguration", services, connection)) {
            set.add("%idprofile-configuration%");
        } else {
            isStandardPage = true;
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.UserProfileConfiguration.updateProfileConfiguration", services, connection)) {
            set.add("%update-idprofile-configuration%");
        } else {
            isStandardPage = true;
        }
        
        // Licencing page
        if (!isFirstOrgDashboard) {
            set.add("%licenceinfo%");
        } else if (session.hasDataProcess("welroren.secsignid.rest.v1.Licence.getLicenceInfo", services, connection)) {
            isStandardPage = true;
        } else {
            set.add("%licenceinfo%");
        }
        // Server info
        if (!isFirstOrgDashboard || !session.hasAllDataProcesses(new String[] {
                    "welroren.secsignid.rest.v1.ServerConfiguration.getCertificatesConfiguration",
                    "welroren.secsignid.rest.v1.ServerConfiguration.getMailConfigConfiguration",
                    "welroren.secsignid.rest.v1.ServerConfiguration.getLogLevelConfiguration"
                }, services, connection)) {
            set.add("%server-info%");
        }
        // Email Configuration (not sharable)
        if (!isFirstOrgDashboard) {
            set.add("%mail-server-config%");
        } else if (session.hasDataProcess("welroren.secsignid.rest.v1.ServerConfiguration.getMailConfigConfiguration", services, connection)) {
            isStandardPage = true;
        } else {
            set.add("%mail-server-config%");
        }
        // User Configuration
        if (session.hasDataProcess("welroren.secsignid.rest.v1.UserConfiguration.getUserConfiguration", services, connection)) {
            isStandardPage = true;
        } else {
            set.add("%user-config%");
        }
        // Global Login Settings
        if (session.hasDataProcess("welroren.secsignid.rest.v1.LoginConfiguration.getOidcIdentityProviderGlobalLoginName", services, connection)) {
            isStandardPage = true;
        }
        if (session.hasDataProcess("welroren.secsignid.rest.v1.LoginConfiguration.getSAMLIdentityProviderGlobalLoginName", services, connection)) {
            isStandardPage = true;
        }
        
        // EMail Template Group Configuration
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.EMailTemplateGroup.getEMailGroupList", services, connection)
                && !session.hasDataProcess("welroren.secsignid.rest.v1.EMailTemplateGroup.getAccessibleEMailGroupList", services, connection)) {
            set.add("%emailgroup-list%");
        } else {
            isStandardPage = true;
        }
        
        // Loglevel configuration (not sharable)
        if (!isFirstOrgDashboard) {
            set.add("%loglevel-server-config%");
        } else if (session.hasDataProcess("welroren.secsignid.rest.v1.ServerConfiguration.getLogLevelConfiguration", services, connection)) {
            isStandardPage = true;
        } else {
            set.add("%loglevel-server-config%");
        }
        // Organization Configuration
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.Organization.getOrganizationDetails", services, connection)
                && !session.hasDataProcess("welroren.secsignid.rest.custom.v1.DashboardSettings.getOrganizationConfiguration", services, connection)) {
            set.add("%org-config%");
        } else {
            isStandardPage = true;
        }
        // LogFile configuration (not sharable)
        if (!isFirstOrgDashboard) {
            set.add("%log-file-server-config%");
        } else if (session.hasDataProcess("welroren.secsignid.rest.v1.ServerConfiguration.getSecSignIdServerLogFile", services, connection)) {
            isStandardPage = true;
        } else {
            set.add("%log-file-server-config%");
        }
        // Certificate configuration
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.ServerConfiguration.getCertificatesConfiguration", services, connection)) {
            set.add("%certificate-server-config%");
        }

        if (!session.hasDataProcess("welroren.secsignid.rest.v1.ServerConfiguration.updateMailConfigConfiguration", services, connection)) {
            set.add("%update-mail-server-config%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.UserConfiguration.updateUserConfiguration", services, connection)) {
            set.add("%update-user-config%");
        }
        if (!isFirstOrgDashboard) {
            set.add("%update-loglevel-server-config%");
        } else if (!session.hasDataProcess("welroren.secsignid.rest.v1.ServerConfiguration.updateLogLevelConfiguration", services, connection)) {
            set.add("%update-loglevel-server-config%");
        }

        // Config script configuration (not sharable)
        if (!isFirstOrgDashboard) {
            set.add("%update-configscript-server-config%");
        } else if (session.hasDataProcess("welroren.secsignid.rest.v1.ServerConfiguration.updateConfigScriptConfiguration", services, connection)) {
            isStandardPage = true;
        } else {
            set.add("%update-configscript-server-config%");
        }
        
        // ServerSession Configuration
        if (session.hasDataProcess("welroren.secsignid.rest.v1.ServerSession.getServerSessionList", services, connection)) {
            isStandardPage = true;
        } else {
            set.add("%serversessions%");
        }
        if (session.hasDataProcess("welroren.secsignid.rest.v1.ServerSession.getServerAuthSessionList", services, connection)) {
            isStandardPage = true;
        } else {
            set.add("%serverauthsessions%");
        }
        
        // Plugin Registrations
        if (session.hasDataProcess("welroren.secsignid.rest.v2.PluginRegistration.getPluginRegs", services, connection)) {
            isStandardPage = true;
        } else {
            set.add("%pluginregistration-list%");
        }
        
        // FIDO Settings
        if (session.hasDataProcess("welroren.secsignid.rest.v2.FIDOSettings.getFidoSettings", services, connection)) {
            isStandardPage = true;
        } else {
            set.add("%fidosettings-list%");
        }
        if (session.hasDataProcess("welroren.secsignid.rest.v2.FIDOSettings.updateFidoSettings", services, connection)) {
            isStandardPage = true;
        } else {
            set.add("%update-fido-settings%");
        }
        
        // FIDO-MetaData
        if (session.hasDataProcess("welroren.secsignid.rest.v2.FIDOMetaData.getFidoMetaData", services, connection)) {
            isStandardPage = true;
        } else {
            set.add("%fido-meta-data-list%");
        }
        
        // FIDO Conformance Tests
        if (session.hasDataProcess("welroren.secsignid.rest.v2.FIDOConformanceTest.startConformanceTest", services, connection)) {
            isStandardPage = true;
        } else {
            set.add("%fido-conformance-test-list%");
        }
        // App Update Messages
        if (session.hasDataProcess("welroren.secsignid.rest.v1.AppUpdateMessage.getAppUpdateMessagesList", services, connection)) {
            isStandardPage = true;
        } else {
            set.add("%appupdatemsg-list%");
        }
        // Push notifications
        if (session.hasDataProcess("welroren.secsignid.rest.v2.PushNotificationSettings.getSettings", services, connection)) {
            isStandardPage = true;
        } else {
            set.add("%pushnotification-settings-list%");
        }

        //For SMS Provider Config
        if (session.hasDataProcess("welroren.secsignid.rest.v2.SmsProviderConfiguration.getSettings", services, connection)) {
            isStandardPage = true;
        } else {
            set.add("%smsprovider-settings-list%");
        }

        // Deleted SecSignID Block List
        if (session.hasDataProcess("welroren.secsignid.rest.v2.DeletedSecSignIdBlockList.getBlockList", services, connection)) {
            isStandardPage = true;
        } else {
            set.add("%deleted-secsignids-block-list%");
        }
        
        // Push notifications update
        if (session.hasDataProcess("welroren.secsignid.rest.v2.PushNotificationSettings.updateSettings", services, connection)) {
            isStandardPage = true;
        } else {
            set.add("%update-pushnotification-settings%");
        }
        //Modification SMS Provider Config
        if (session.hasDataProcess("welroren.secsignid.rest.v2.SmsProviderConfiguration.updateSettings", services, connection)) {
            isStandardPage = true;
        } else {
            set.add("%update-smsprovider-settings%");
        }
        // Connection Test
        if (session.hasDataProcess("welroren.secsignid.rest.v2.ConnectionTest", services, connection)) {
            isStandardPage = true;
        } else {
            set.add("%connectiontest-list%");
        }
        
        // Global login settings stay when the session can fully manage either kind of provider:
        // both update and global-login insert for OIDC, or both for SAML. For example, OIDC update
        // without the OIDC global-login insert, and no SAML pair, hides the entry.
        if (!(session.hasDataProcess("welroren.secsignid.rest.v1.OidcIdentityProvider.updateOidcIdentityProvider", services, connection)
              && session.hasDataProcess("welroren.secsignid.rest.v1.LoginConfiguration.insertOidcIdentityProviderGlobalLogin", services, connection))
            && !(session.hasDataProcess("welroren.secsignid.rest.v1.SamlIdentityProvider.updateSamlIdentityProvider", services, connection)
                    && session.hasDataProcess("welroren.secsignid.rest.v1.LoginConfiguration.insertSAMLIdentityProviderGlobalLogin", services, connection))) {
            set.add("%global-login-settings-list%");
            
        } else {
            isStandardPage = true;
        }
        
        if (!isStandardPage) {
            // none of the pages above is available, so hide the server configuration menu point
            set.add("%server-config%");
        }
        
        // User contingents
        if (!contingentsEnabled) {
            set.add("%myusercontingent-dashboard%");
            set.add("%manageusercontingent-dashboard%");
            set.add("%assignusercontingent-dashboard%");
        } else {
            if (!hasUserContingent) {
                set.add("%manageusercontingent-dashboard%");
            } else {
                set.add("%myusercontingent-dashboard%");
            }

            if (!session.hasDataProcess("welroren.secsignid.rest.v2.UserContingent.getUserContingent", services, connection)) {
                set.add("%assignusercontingent-dashboard%");
            }
        }
        
        // The update entry and the licence-based settings entry are decided whether or not
        // contingents are enabled for the org.
        if (!session.hasDataProcess("welroren.secsignid.rest.v2.UserContingent.updateUserContingent", services, connection)) {
            set.add("%update-user-contingent%");
        }
        
        if(!services.getLicence().isUserContingentEnabled()){
            set.add("%user-contingent-settings%");
        }

        // eID settings
        if (session.hasDataProcess("welroren.secsignid.rest.v2.EidConfiguration.getSettings", services, connection)) {
            isStandardPage = true;
        } else {
            set.add("%eid-settings-list%");
        }

        // Data Deletion History
        if (session.hasDataProcess("welroren.secsignid.rest.v2.DataDeletionHistory.getHistory", services, connection)) {
            isStandardPage = true;
        } else {
            set.add("%data-deletion-history%");
        }
    }

    /**
     * Organization entries follow their permissions. Multiple-org entries need both the licence
     * option and the first org's dashboard, and the first-org marker goes whenever this is another
     * org's dashboard.
     */
    private final void hideOrganizations(Collection<String> set) {
        // SecSignID Controlled Multiple Organizations
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.Organization.getOrganizationList", services, connection)) {
            set.add("%organizations%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.Organization.getOrganizationDetails", services, connection)) {
            set.add("%organization-details%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.Organization.updateOrganization", services, connection)) {
            set.add("%update-organization%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.Organization.createOrganization", services, connection)) {
            set.add("%create-organization%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.Organization.deleteOrganization", services, connection)) {
            set.add("%delete-organization%");
        }
        
        // Check if Server has org support
        if (!services.getLicence().isMultipleOrgsEnabled()) {
            set.add("%multiple-orgs%");
        }
        
        // Show these entries only if the dashboard belongs to the first org
        if (!isFirstOrgDashboard) {
            set.add("%multiple-orgs%");
            set.add("%first-org%");
        }
    }
    
    /**
     * The confirmation item list needs four-eyes confirmation enabled for the org and the read
     * permission. The session org is used, or the request's default org when the session has none,
     * and any failure while checking hides the list.
     */
    private final void hideConfirmationItems(Collection<String> set) {
        try {
            Long orgId = getSessionOrgId();
            if (orgId==null) {
                orgId = request.getOrgIdOrDefault();
            }
            FourEyesPrincipalConfDao confDao = new FourEyesPrincipalConfDao(services, getAccount());
            boolean enabled = confDao.isEnabledForOrg(orgId, connection);
            if (!enabled || !session.hasDataProcess("welroren.secsignid.rest.v1.ConfirmationItem.getConfirmationItems", services, connection)) {
                set.add("%confirmation-item-list%");
            }
        } catch (Exception ex) {
            Logger.logException(ex);
            Logger.logError(ex.getMessage());
            set.add("%confirmation-item-list%");
        }
        
        // Deletion is checked on its own, independent of the four-eyes setting.
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.ConfirmationItem.deleteConfirmationItem", services, connection)) {
            set.add("%delete-confirmation-item%");
        }
    }
    
    /**
     * Without the remote signature licence, all provider and history entries are hidden regardless
     * of permissions; with it, each entry follows its permission. Certificate service manager
     * entries follow the same rule using the CSM licence option.
     */
    private final void hideRemoteSignatureProviders(Collection<String> set) {
        DateUtil2 caResolver = services.getLicence();
        if (!caResolver.isRemoteSignatureEnabled()) {
            set.add("%remotesignature%");
            set.add("%remotesigprovider%");
            set.add("%remotesigprovider-details%");
            set.add("%create-remotesigprovider%");
            set.add("%update-remotesigprovider%");
            set.add("%delete-remotesigprovider%");
            set.add("%remote-signature-history%");
        } else {
            if (!session.hasDataProcess("welroren.secsignid.rest.v1.RemoteSignatureProvider.getRemoteSignatureProviderList", services, connection)) {
                set.add("%remotesigprovider%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.v1.RemoteSignatureProvider.getRemoteSignatureProviderDetails", services, connection)) {
                set.add("%remotesigprovider-details%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.v1.RemoteSignatureProvider.createRemoteSignatureProvider", services, connection)) {
                set.add("%create-remotesigprovider%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.v1.RemoteSignatureProvider.updateRemoteSignatureProvider", services, connection)) {
                set.add("%update-remotesigprovider%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.v1.RemoteSignatureProvider.deleteRemoteSignatureProvider", services, connection)) {
                set.add("%delete-remotesigprovider%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.v1.RemoteSignatureHistory.getRemoteSignatureHistory", services, connection)) {
                set.add("%remote-signature-history%");
            }
        }
        
        if (!caResolver.hasCsmOption()) {
            set.add("%certservicemgr%");
            set.add("%certservicemgr-details%");
            set.add("%create-certservicemgr%");
            set.add("%update-certservicemgr%");
            set.add("%delete-certservicemgr%");
        } else {
            if (!session.hasDataProcess("welroren.secsignid.rest.v1.CertificateServiceManager.getCertificateServiceManagerList", services, connection)) {
                set.add("%certservicemgr%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.v1.CertificateServiceManager.getCertificateServiceManagerDetails", services, connection)) {
                set.add("%certservicemgr-details%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.v1.CertificateServiceManager.createCertificateServiceManager", services, connection)) {
                set.add("%create-certservicemgr%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.v1.CertificateServiceManager.updateCertificateServiceManager", services, connection)) {
                set.add("%update-certservicemgr%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.v1.CertificateServiceManager.deleteCertificateServiceManager", services, connection)) {
                set.add("%delete-certservicemgr%");
            }
        }
    }
 
    /**
     * Session and auth session entries follow their list and details permissions;
     * hideServerConfiguration checks the two list permissions again for its own counting.
     */
    private final void hideServerSessions(Collection<String> set) {
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.ServerSession.getServerSessionList", services, connection)) {
            set.add("%serversessions%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.ServerSession.getServerSessionDetails", services, connection)) {
            set.add("%serversession-details%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.ServerSession.getServerAuthSessionList", services, connection)) {
            set.add("%serverauthsessions%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.ServerSession.getServerAuthSessionDetails", services, connection)) {
            set.add("%serverauthsession-details%");
        }
    }
    
    /**
     * updateMobileDevices grants both blocking and unblocking. Block stays with update or block,
     * unblock with update or unblock, and the update entry with any of the three. For example,
     * only blockMobileDevices keeps block and update but hides unblock.
     */
    private final void hideMobileDevices(Collection<String> set) {
        boolean updateLocked = session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.updateMobileDevices", services, connection);
        boolean lock = session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.blockMobileDevices", services, connection);
        boolean unlock = session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.unblockMobileDevices", services, connection);
        if (!updateLocked && !lock) {
            set.add("%block-mobile-devices%");
        }
        if (!updateLocked && !unlock) {
            set.add("%unblock-mobile-devices%");
        }
        if (!updateLocked && !unlock && !lock) {
            set.add("%update-mobile-devices%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.deleteMobileDevices", services, connection)) {
            set.add("%delete-mobile-devices%");
        }
    }
    
    private final void hideSecSignIdCreation(Collection<String> set) {
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.createSecSignId", services, connection)) {
            set.add("%create-secsignid%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.createSecSignIdAsAdmin", services, connection)) {
            set.add("%create-admin-secsignid%");
        }
        // This marker is added without any condition, so the entry is removed on every dashboard.
        set.add("%create-admin-secsignid-in-org%");
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.migrateSecSignId", services, connection)) {
            set.add("%migrate-secsignid%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.User.createUser", services, connection)) {
            set.add("%create-user%");
        }
    }

    /**
     * updateUserStatus implies both block and unblock, so the block entry is hidden only when the
     * session has neither updateUserStatus nor blockSecSignID, and the same holds for unblock.
     */
    private final void hideSecSignIdStatusOperations(Collection<String> set) {
        boolean statusUpdateAvailable = session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.updateUserStatus", services, connection);
        boolean blockAvailable = statusUpdateAvailable ? true : session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.blockSecSignID", services, connection);
        boolean unblockAvailable = statusUpdateAvailable ? true : session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.unblockSecSignID", services, connection);
        if (!statusUpdateAvailable && !blockAvailable) {
            set.add("%block-secsignid%");
        }
        if (!statusUpdateAvailable && !unblockAvailable) {
            set.add("%unblock-secsignid%");
        }
        if (!statusUpdateAvailable) {
            set.add("%update-secsignid-status%");
        }

        
        // Lock SecSignID irrevocably
        if( !session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.lockIrrevocably", services, connection)) {
            // Both spellings of the irrevocable-lock marker are hidden together.
            set.add("%lock-secsignid-irrevocably%");
            set.add("%lock-secsignid-irrecoverably%");
        }
        
        
        // Deleting needs deleteSecSignId plus whatever the org's deletion type requires. Type 5
        // allows no deletion, type 4 also needs lockIrrevocably, type 3 also needs blockSecSignID,
        // and other types need nothing more. If reading the org configuration fails, hasDelPerm
        // stays true and deleteSecSignId alone decides.
        boolean hasDelPerm = true;
        try {
            int delTypeId = new UserConfigDao(services, getAccount()).findConfig(session.getOrgId(), connection).getSecSignIdDelTypeId().intValue();
            
            // deletion type of the org decides which permission is needed for deleting
            if (delTypeId == 5) {
                hasDelPerm = false;
            } else if (delTypeId == 4) {
                if (!session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.lockIrrevocably", services, connection)) {
                    hasDelPerm = false;
                }
            } else if (delTypeId == 3) {
                if (!session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.blockSecSignID", services, connection)) {
                    hasDelPerm = false;
                }
            }
        } catch (Exception ex) {
            Logger.logException(ex);
            Logger.logError("Can't get SecSign ID Del Type from UserConfig");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.deleteSecSignId", services, connection) || !hasDelPerm) {
            set.add("%delete-secsignid%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatus", services, connection)) {
            set.add("%secsignid-details-status%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.User.updateUserStatus", services, connection)) {
            set.add("%update-user-status%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.User.deleteUser", services, connection)) {
            set.add("%delete-user%");
        }
        
        // Session type 13 skips this check, so the smartcard detail entries are not hidden here
        // for it.
        if (session.getSessionType() != 13) {
            if (!session.hasDataProcess("welroren.secsignid.rest.v2.Smartcard.getSmartcardDetails", services, connection)) {
                set.add("%smartcard-details%");
                set.add("%secsignid-smartcard-details%");
            }
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v2.Smartcard.getSmartcardList", services, connection)) {
            set.add("%smartcard-list%");
        }
    }
    
    /**
     * restricted is true only when the session lacks getUserDetails and is not viewing its own
     * details. The history, statistic, certificate, device and other detail tabs below are hidden
     * only when restricted and their specific permission is missing. For example, an admin with
     * getUserDetails sees all of them, and so does a user on their own details page.
     */
    private final void hideSecSignIdDetails(boolean isOwnDetails, Collection<String> set) {
        boolean userDetailsAvailable = session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetails", services, connection);
        boolean restricted = userDetailsAvailable ? false : !isOwnDetails;
        boolean getUserDetailsExtPersonalData = session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonalData", services, connection);
        // SecSignID Details
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserList", services, connection)
                && !session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserListForRegistAuthAdmin", services, connection)) {
            set.add("%secsignidlist%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.User.getUserList", services, connection)
                && !session.hasDataProcess("welroren.secsignid.rest.v1.User.getUserListOfRegistAuth", services, connection)) {
            set.add("%userlist%");
        }
        // The details page stays with getUserDetails or with any method listed in
        // RestMethodNames.userDetailsMethods.
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetails", services, connection)
                && !session.hasAnyDataProcess(RestMethodNames.userDetailsMethods, services, connection)) {
            set.add("%secsignid-details%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.User.getUserDetails", services, connection)) {
            set.add("%user-details%");
        }
        
        // The general external personal data permission keeps every single external field; without
        // it, each field needs its own permission.
        if (!getUserDetailsExtPersonalData) {
            set.add("%secsignid-details-ext-data%");
        }
        if (!getUserDetailsExtPersonalData && !session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtGUID", services, connection)) {
            set.add("%secsignid-details-ext-guid%");
        }
        if (!getUserDetailsExtPersonalData && !session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtUsername", services, connection)) {
            set.add("%secsignid-details-ext-username%");
        }
        if (!getUserDetailsExtPersonalData && !session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtDocuSignDSAUsername", services, connection)) {
            set.add("%secsignid-details-ext-docusigndsausername%");
        }
        if (!getUserDetailsExtPersonalData && !session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtPersonID", services, connection)) {
            set.add("%secsignid-details-ext-personid%");
        }
        if (!getUserDetailsExtPersonalData && !session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtCustomerID", services, connection)) {
            set.add("%secsignid-details-ext-customerid%");
        }
        if (!getUserDetailsExtPersonalData && !session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtShibbolethEPPN", services, connection)) {
            set.add("%secsignid-details-ext-eppn%");
        }
        if (!getUserDetailsExtPersonalData && !session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetailsExtEmployeeNumber", services, connection)) {
            set.add("%secsignid-details-ext-employeeno%");
        }
        
        // Restoration Info
        if (!userDetailsAvailable && !session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetailsRestoration", services, connection)) {
            set.add("%restoration-details%");
            set.add("%qrcode-restoration%");
        }
        if (!userDetailsAvailable && !session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetailsRestorationQrCode", services, connection)) {
            set.add("%qrcode-restoration%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.enableRestoration", services, connection)) {
            set.add("%update-enable-restoration%");
            set.add("%update-set-restoration-code%");
        }
        // SecSignID Details TOTP
        if (restricted && !session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetailsTotp", services, connection)) {
            set.add("%totp-details%");
        }
        // Get user password details
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetailsPassword", services, connection)) {
            set.add("%password-details%");
        }
        // Get user deletion grace period
        if (!session.hasDataProcess("welroren.secsignid.rest.v2.SecSignId.getDeletionGracePeriod", services, connection)) {
            set.add("%dltgraceperiod-details%");
        }
        // Update user deletion grace period
        if (!session.hasDataProcess("welroren.secsignid.rest.v2.SecSignId.updateDeletionGracePeriod", services, connection)) {
            set.add("%dltgraceperiod-change%");
        }
        // BBS: Users Data Export
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetailsBBSExport", services, connection)) {
            set.add("%bbs-data-details%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.updateBBSAndExportData", services, connection)) {
            set.add("%bbs-data-update-1%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.updateBBSAndResetPwd", services, connection)) {
            set.add("%bbs-data-update-2%");
        }

        // SecSignID History
        if (restricted && !session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getHistory", services, connection)) {
            set.add("%secsignid-history%");
        }
        // SecSignID Statistic
        if (restricted && !session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetailsStatistics", services, connection)) {
            set.add("%secsignid-statistic%");
        }
        // SecSignID Password Statistic
        if (restricted && !session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetailsPasswordStatistics", services, connection)) {
            set.add("%secsignid-password-statistic%");
        }
        // SecSignID Certificate
        if (restricted && !session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetailsCertificates", services, connection)) {
            set.add("%secsignid-certificate%");
        }
        // SecSignID Signatureimages
        if (restricted && !session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUsersSignatureImages", services, connection)) {
            set.add("%secsignid-signatureimages%");
        }
        
        if (restricted && !session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetailsFidoDevices", services, connection)) {
            set.add("%secsignid-fido-details%");
        }
        
        // SecSignID Smartcard
        if (restricted && !session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetailsSmartcards", services, connection)) {
            set.add("%secsignid-smartcard-details%");
        }
        // SecSignID TimestampQuota
        if (restricted && !session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetailsTimestampQuotas", services, connection)) {
            set.add("%secsignid-timestampquota-details%");
        }
        
        // SecSignID Remote Signature Provider Accounts
        if (restricted && !session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.getUserDetailsRemoteSignatureAccounts", services, connection)) {
            set.add("%secsignid-remsig-provider-accounts%");
        }
        
        //SecSignID Modification
        // Update SecSignID
        if (!isOwnDetails && !session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.updateUserPersonData", services, connection)) {
            set.add("%update-secsignid-person%");
        }
        // Update SecSignID ID profile
        if(!isOwnDetails && !session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.updateUserIdProfileData", services, connection)){
            set.add("%update-secsignid-idprofile%");
        }
        // Update User
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.User.updateUserPersonData", services, connection)) {
            set.add("%update-user-person%");
        }
        
        // Update User External Personal Data
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.User.updateExtPersonData", services, connection)) {
            set.add("%update-user-extpersonid%");
            set.add("%update-user-extcustomerid%");
            set.add("%update-user-exteppn%");
            set.add("%update-user-extguid%");
            set.add("%update-user-extusername%");
            set.add("%update-user-extemployeenumber%");
            set.add("%update-user-ext-data%");
        }
            
        // Update SecSignID External Personal Info
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.updateExtData", services, connection)) {
            set.add("%update-secsignid-ext-data%");
        }
        
        // Signature Annotations 
        DateUtil2 caResolver = services.getLicence();
        // Without the portal licence, the image list, drawing, updating, fixed-image updating and
        // deleting entries all go. With it, drawing is offered only on own details, while listing,
        // updating and deleting images stay on own details or with the matching permission. The
        // fixed-image entries depend only on their permissions.
        if (!caResolver.isSignaturePortalEnabled()) {
            // Signature images in SignatureAnnotation
            set.add("%secsignid-signatureimages%");
            set.add("%draw-secsignid-sigannot-image%");
            set.add("%update-secsignid-sigannot-image%");
            set.add("%update-secsignid-sigannot-fixed-image%");
            set.add("%delete-secsignid-sigannot-image%");
        } else {
            // Signature images in Signature Portal
            if(!isOwnDetails){
                set.add("%draw-secsignid-sigannot-image%");
            }
            if (!isOwnDetails && !session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.getUserSignatureAnnotImageList", services, connection)) {
                set.add("%secsignid-signatureimages%");
            }
            if (!isOwnDetails && !session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.updateUserSignatureAnnotImage", services, connection)) {
                set.add("%update-secsignid-sigannot-image%");
            }
            if (!isOwnDetails && !session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.deleteUserSignatureAnnotImage", services, connection)) {
                set.add("%delete-secsignid-sigannot-image%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.updateFixedUserSignatureAnnotImage", services, connection)) {
                set.add("%update-secsignid-sigannot-fixed-image%");
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.signatureportal.v1.SPSignatureImage.deleteFixedUserSignatureAnnotImage", services, connection)) {
                set.add("%delete-secsignid-sigannot-fixed-image%");
            }
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.confirmMailAddress", services, connection)) {
            set.add("%update-secsignid-confirmmail%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.confirmMobilePhoneNumber", services, connection)) {
            set.add("%update-secsignid-confirmmobilenr%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.confirmLandLinePhoneNumber", services, connection)) {
            set.add("%update-secsignid-confirmlandlinenr%");
        }
        
        // SecSignID softkey
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.updateSoftKeyForSecSignID", services, connection)) {
            set.add("%update-secsignid-softkey%");
        }        
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.deleteSoftKeyForSecSignID", services, connection)) {
            set.add("%delete-secsignid-softkey%");
        }
        
        //secsignid remote signature provider list and user details
        if (!services.getLicence().isRemoteSignatureEnabled()) {
            set.add("%update-remote-signature-account%");
            set.add("%update-secsignid-remsig-provider-accounts%");
            set.add("%create-remote-signature-account%");
            set.add("%create-secsignid-remsig-provider-accounts%");
            set.add("%delete-remote-signature-account%");
            set.add("%delete-secsignid-remsig-provider-accounts%");
            set.add("%remote-signature-accounts%");
            set.add("%secsignid-remsig-provider-accounts-list%");
            set.add("%remote-signature-account-details%");
            set.add("%secsignid-remsig-provider-account-details%");
        } else {
            if (!session.hasDataProcess("welroren.secsignid.rest.v1.RemoteSignatureAccount.updateUserRemoteSignatureAccounts", services, connection)) {
                set.add("%update-remote-signature-account%");                     // update user remote signature account list page
                if (!isOwnDetails) {
                    set.add("%update-secsignid-remsig-provider-accounts%");       // update secsignid remote signature account list page
                }
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.v1.RemoteSignatureAccount.createUserRemoteSignatureAccounts", services, connection)) {
                set.add("%create-remote-signature-account%");                     // create a new remote signature account page for user
                if (!isOwnDetails) {
                    set.add("%create-secsignid-remsig-provider-accounts%");       // create a new remote signature account page for secsignid
                }
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.v1.RemoteSignatureAccount.deleteRemoteSignatureAccounts", services, connection)) {
                set.add("%delete-remote-signature-account%");                     // delete user remote signature account
                if (!isOwnDetails) {
                    set.add("%delete-secsignid-remsig-provider-accounts%");       // delete secsignid remote signature account
                }
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.v1.RemoteSignatureAccount.getRemoteSignatureAccountsList", services, connection)) {
                set.add("%remote-signature-accounts%");                           // show list of all remote signature accounts
                set.add("%secsignid-remsig-provider-accounts-list%");             // show list of all user remote signature account
            }
            if (!session.hasDataProcess("welroren.secsignid.rest.v1.RemoteSignatureAccount.getRemoteSignatureAccountDetails", services, connection)) {
                set.add("%remote-signature-account-details%");                    // show remote signature account details
                set.add("%secsignid-remsig-provider-account-details%");           // show user remote signature account details
            }
        }
    }
    
    /**
     * General statistics, per-user statistics and transaction details each follow one permission.
     */
    private final void hideStatistics(Collection<String> set) {
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.Statistic.getStatistic", services, connection)) {
            set.add("%statistic%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.Statistic.getSecSignIdStatistic", services, connection)) {
            set.add("%userstatistic-details%");
        }
        // Transactions
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.Statistic.getTransactionStatistic", services, connection)) {
            set.add("%transaction-details%");
        }
    }
    
    /**
     * Each external field update and each external person data type entry follows one permission;
     * hideSecSignIdDetails checks updateExtData for the same marker as well.
     */
    private final void hideSecSignIdExternalData(Collection<String> set) {
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.updateExtLoginName", services, connection)) {
            set.add("%update-secsignid-extusername%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.updateExtGUID", services, connection)) {
            set.add("%update-secsignid-extguid%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.updateExtPersonId", services, connection)) {
            set.add("%update-secsignid-extpersonid%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.updateExtCustomerId", services, connection)) {
            set.add("%update-secsignid-extcustomerid%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.updateExtEPPNShibboleth", services, connection)) {
            set.add("%update-secsignid-exteppn%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.updateExtEmployeeNumber", services, connection)) {
            set.add("%update-secsignid-extemployeenumber%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.updateExtData", services, connection)) {
            set.add("%update-secsignid-ext-data%");
        }
        // external persondatatype
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.PersonData.getExtPersonDataTypeList", services, connection)) {
            set.add("%extpersondatatype-list%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.PersonData.getExtPersonDataTypeDetails", services, connection)) {
            set.add("%extpersondatatype-details%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.PersonData.createExtPersonDataType", services, connection)) {
            set.add("%create-extpersondatatype%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.PersonData.updateExtPersonDataType", services, connection)) {
            set.add("%update-extpersondatatype%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.PersonData.deleteExtPersonDataType", services, connection)) {
            set.add("%delete-extpersondatatype%");
        }
    }
    
    /**
     * The SAML SP marker follows the licence, and a missing setup permission hides both the setup
     * and overview pages. Service provider and response attribute entries follow their
     * permissions.
     */
    private final void hideSaml(Collection<String> set) {
        //check SAML SP enabled
        DateUtil2 caResolver = services.getLicence();
        if (!caResolver.isSamlSpEnabled()) {
            set.add("%saml-sp-enabled%");
        }
        // SAML Setup Page
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SAMLSetup.getSupportedSAMLSetups", services, connection)) {
            set.add("%saml-setup%");
            set.add("%saml-overview%");
        }
        // SAML Service Providers
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SAMLServiceProvider.getSAMLServiceProviderList", services, connection)) {
            set.add("%samlserviceprovider%");
        }
        
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SAMLServiceProvider.getSAMLServiceProviderDetails", services, connection)) {
            set.add("%samlspdetails%");
        }
        
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SAMLServiceProvider.createSAMLServiceProvider", services, connection)) {
            set.add("%createsamlsp%");
        }
        
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SAMLServiceProvider.updateSAMLServiceProvider", services, connection)) {
            set.add("%updatesamlsp%");
        }
        
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SAMLServiceProvider.deleteSAMLServiceProvider", services, connection)) {
            set.add("%deletesamlsp%");
        }
        
        // SAML Response Attributes
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SAMLResponseAttribute.getSamlResponseAttributeList", services, connection)) {
            set.add("%samlrespattr-list%");
        }
        
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SAMLResponseAttribute.getSamlResponseAttributeDetails", services, connection)) {
            set.add("%samlrespattr-details%");
        }
        
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SAMLResponseAttribute.createSAMLResponseAttribute", services, connection)) {
            set.add("%create-samlrespattr%");
        }
        
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SAMLResponseAttribute.updateSamlResponseAttribute", services, connection)) {
            set.add("%update-samlrespattr%");
        }
        
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SAMLResponseAttribute.deleteSamlResponseAttribute", services, connection)) {
            set.add("%delete-samlrespattr%");
        }
        
        //Check if allowed to create or update SAMLSP
        boolean createorUpdateSAMLSP = false;
        if (session.hasDataProcess("welroren.secsignid.rest.v1.SAMLServiceProvider.createSAMLServiceProvider", services, connection)) {
            createorUpdateSAMLSP = true;
        }
        if (!createorUpdateSAMLSP && session.hasDataProcess("welroren.secsignid.rest.v1.SAMLServiceProvider.updateSAMLServiceProvider", services, connection)) {
            createorUpdateSAMLSP = true;
        }
        if (!createorUpdateSAMLSP) {
            //SubMenu
            set.add("%create-or-update-samlsp%");
        }
        
        //IdPInitiatedSAML
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.IdPInitiatedSAML.getSAMLServiceProviderList", services, connection)) {
            set.add("%idp-saml%");
        } else {
            if (!session.isSingleSignOnAvailable(services, connection)) {
                set.add("%idp-saml%");
            }
        }
    }
    
    /** Whether the workflow configuration enables a signature type; a configuration that cannot be read enables none. */
    private static boolean isActTypeEnabled(WorkflowConf workflowConf, int actTypeId) {
        try {
            return WorkflActionTypeDao.isEnabledInConfig(actTypeId, workflowConf);
        } catch (SecSignerException ex) {
            Logger.logException(ex);
            return false;
        }
    }

    /**
     * The workflow mail inbox marker depends only on the licence.
     */
    private final void hideWorkflowMailInbox(Collection<String> set) {
        DateUtil2 caResolver = services.getLicence();
        if (!caResolver.isWorkflowMailInboxEnabled()) {
            set.add("%workflow-mail-inbox-licenceenabled%");
        }
    }
 
    /**
     * Without the forms licence, every form entry and both form markers are hidden. With it, each
     * form entry follows its permission, and the feature marker is hidden unless the org's
     * forms_feature_enabled setting parses as true.
     */
    private final void hideForms(Collection<String> set) {
        DateUtil2 caResolver = services.getLicence();
        boolean displayForms;
        if(!caResolver.isFormsEnabled()){
            set.add("%forms-licenceenabled%");
            set.add("%forms-featureenabled%");
            set.add("%get-form-list%");
            set.add("%get-form-details%");
            set.add("%create-form%");
            set.add("%update-form%");
            set.add("%delete-form%");
        }else{
            if(!session.hasDataProcess("welroren.secsignid.rest.v1.Form.getFormList", services, connection)){
                set.add("%get-form-list%");
            }
            if(!session.hasDataProcess("welroren.secsignid.rest.v1.Form.getFormDetails", services, connection)){
                set.add("%get-form-details%");
            }
            if(!session.hasDataProcess("welroren.secsignid.rest.v1.Form.createForm", services, connection)){
                set.add("%create-form%");
            }
            if(!session.hasDataProcess("welroren.secsignid.rest.v1.Form.updateForm", services, connection)){
                set.add("%update-form%");
            }
            if(!session.hasDataProcess("welroren.secsignid.rest.v1.Form.deleteForm", services, connection)){
                set.add("%delete-form%");
            }
            WorkflowSettingsDao settingsDao = new WorkflowSettingsDao(services, getAccount());
            try {
                // Boolean.parseBoolean yields true only for the text true in any letter case, so a
                // missing or different value hides the feature marker; a failure while reading is
                // logged and leaves the marker in place.
                displayForms = Boolean.parseBoolean(settingsDao.getSettingValue(
                        "forms_feature_enabled", getSessionOrgId(),
                        connection));
                if(!displayForms){
                    set.add("%forms-featureenabled%");
                }
            } catch (Throwable e) {
                Logger.logError("Error while determining if forms feature is enabled  Reason: " + e.getLocalizedMessage());
                Logger.logException(e);
            }
        }
        
    }
    
    /**
     * The custom layout marker depends on whether the brand has a custom theme; the designer and
     * each theme configuration page follow their permissions.
     */
    private final void hideCustomTheme(Collection<String> set) {
        if(!brand.hasCustomTheme()){
            set.add("%customlayoutexists%");
        }
        
        if (!session.hasDataProcess("welroren.secsignid.rest.custom.v1.Theme.getCustomThemeConfiguration", services, connection)) {
            set.add("%customlayoutdesigner%");
        }
        
        if (!session.hasDataProcess("welroren.secsignid.rest.custom.v1.DashboardSettings.getOrganizationConfiguration", services, connection)) {
            set.add("%theme-org-config%");
        }
        
        if (!session.hasDataProcess("welroren.secsignid.rest.custom.v1.LogoFont.getThemeLogosAndFonts", services, connection)) {
            set.add("%theme-logo-styles-config%");
        }
        
        if (!session.hasDataProcess("welroren.secsignid.rest.custom.v1.Text.getThemeTexts", services, connection)) {
            set.add("%theme-text-config%");
        }
        
        if (!session.hasDataProcess("welroren.secsignid.rest.custom.v1.Color.getThemeColors", services, connection)) {
            set.add("%theme-color-config%");
        }
        
        if (!session.hasDataProcess("welroren.secsignid.rest.custom.v1.EMailSettings.getEmailSettings", services, connection)) {
            set.add("%theme-email-config%");
        }
        
    }
    
    /**
     * SMTP configuration needs both reading and updating the mail configuration.
     */
    private final void hideSmtpConfig(Collection<String> set) {
        if(!session.hasDataProcess("welroren.secsignid.rest.v1.ServerConfiguration.getMailConfigConfiguration", services, connection)
                || !session.hasDataProcess("welroren.secsignid.rest.v1.ServerConfiguration.updateMailConfigConfiguration", services, connection)) {
            set.add("%smtp-config%");
        }
    }

    /**
     * The upload documents marker depends only on the licence.
     */
    private final void hideUploadDocuments(Collection<String> set) {
        DateUtil2 caResolver = services.getLicence();
        if (!caResolver.isUploadDocumentsEnabled()) {
            set.add("%uploaddocuments-licenceenabled%");
        }
    }
    
    /**
     * OIDC client and ID token claim entries follow their permissions, and the enabled marker
     * follows the licence. The create-or-update submenu stays when either create or update is
     * allowed.
     */
    private final void hideOidcClients(Collection<String> set) {
        DateUtil2 caResolver = services.getLicence();
        if (!caResolver.isOidcEnabled()) {
            set.add("%oidc-enabled%");
        }
                
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.OidcClient.getOidcClientList", services, connection)) {
                set.add("%oidc-client%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.OidcClient.getOidcClientDetails", services, connection)) {
            set.add("%oidc-client-details%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.OidcClient.createOidcClient", services, connection)) {
            set.add("%create-oidc-client%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.OidcClient.updateOidcClient", services, connection)) {
            set.add("%update-oidc-client%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.OidcClient.deleteOidcClient", services, connection)) {
            set.add("%delete-oidc-client%");
        }
        // Oidc IDTokenClaims
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.OidcIDTokenClaim.getOidcIDTokenClaimList", services, connection)) {
                set.add("%oidc-idtokenclaim-list%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.OidcIDTokenClaim.getOidcIDTokenClaimDetails", services, connection)) {
            set.add("%oidc-idtokenclaim-details%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.OidcIDTokenClaim.createOidcIDTokenClaim", services, connection)) {
            set.add("%create-oidc-idtokenclaim%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.OidcIDTokenClaim.updateOidcIDTokenClaim", services, connection)) {
            set.add("%update-oidc-idtokenclaim%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.OidcIDTokenClaim.deleteOidcIDTokenClaim", services, connection)) {
            set.add("%delete-oidc-idtokenclaim%");
        }
        // Submenu
        final boolean createOrUpdateOidcIdp = session.hasDataProcess("welroren.secsignid.rest.v1.OidcClient.createOidcClient", services, connection) 
                || session.hasDataProcess("welroren.secsignid.rest.v1.OidcClient.updateOidcClient", services, connection);
        if (!createOrUpdateOidcIdp) {
            set.add("%create-or-update-oidc-client%");
        }
    }
    
    /**
     * External LDAP directory entries and directory search each follow one permission.
     */
    private final void hideLdapDirectories(Collection<String> set) {
        //External LDAP Directories
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.LDAPDirectory.getLDAPDirectoryList", services, connection)) {
            set.add("%ldapdir%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.LDAPDirectory.getLDAPDirectoryDetails", services, connection)) {
            set.add("%ldapdirdetails%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.LDAPDirectory.createExtLdapDirectory", services, connection)) {
            set.add("%createextldapdir%");
        }        
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.LDAPDirectory.updateExtLdapDirectory", services, connection)) {
            set.add("%updateextldapdir%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.LDAPDirectory.deleteExtLdapDirectory", services, connection)) {
            set.add("%deleteextldapdir%");
        }
        //LDAPEntities
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.LDAPEntity.searchExtLdapDirectory", services, connection)) {
            set.add("%searchextldapdir%");
        }
    }
    
    /**
     * Each enrollment-related page is hidden without its permission, and enrollmentAllowed records
     * whether any of them was kept. The enrollment tree itself goes only when none of the twelve
     * permissions is held.
     */
    private final void hideEnrollment(Collection<String> set) {
        boolean enrollmentAllowed = false;
        // CSV Import Enrollments
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.Enrollment.importUserFromCSVFile", services, connection)) {
            set.add("%csv-import-enrollment%");
        } else {
            // CSV Import menu-tree allowed 
            enrollmentAllowed = true;
        }
        
        // LDAP Import Enrollments
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.Enrollment.importUserFromLDAPDirectory", services, connection)) {
            set.add("%ldap-import-enrollment%");
        } else {
            // Import from LDAP menu-tree allowed
            enrollmentAllowed = true;
        }
        
        // Duplicate Check Configuration
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.DuplicateCheck.getDuplicateCheckConfiguration", services, connection)) {
            set.add("%duplicate-check-configuration%");
        } else {
            // Enrollement menu-tree visible
            enrollmentAllowed = true;
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.DuplicateCheck.updateDuplicateCheckConfiguration", services, connection)) {
            set.add("%update-duplicate-check-configuration%");
        } else {
            // Enrollement menu-tree visible
            enrollmentAllowed = true;
        }
        
        // Auto Enrollment Configuration
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SignUp.getSignUpConfiguration", services, connection)) {
            set.add("%signup-configuration%");
        } else {
            // Enrollement menu-tree visible
            enrollmentAllowed = true;
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SignUp.updateSignUpConfiguration", services, connection)) {
            set.add("%update-signup-configuration%");
        } else {
            // Enrollement menu-tree visible
            enrollmentAllowed = true;
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SignUp.sendSignUpInvite", services, connection)) {
            set.add("%signup-invite%");
        } else {
            // Enrollement menu-tree visible
            enrollmentAllowed = true;
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SignUp.getSignUpInviteList", services, connection)) {
            set.add("%signup-invite-list%");
        } else {
            // Enrollement menu-tree visible
            enrollmentAllowed = true;
        }
        
        // Enrollement data process
        
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.PersonData.getExtPersonDataTypeList", services, connection)) {
            set.add("%extpersondatatype-configuration%");
        } else {
            // Enrollement menu-tree visible
            enrollmentAllowed = true;
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.PersonData.updateExtPersonDataType", services, connection)) {
            set.add("%update-extpersondatatype-configuration%");
        } else {
            // Enrollement menu-tree visible
            enrollmentAllowed = true;
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.PersonData.deleteExtPersonDataType", services, connection)) {
            set.add("%delete-extpersondatatype-configuration%");
        } else {
            // Enrollement menu-tree visible
            enrollmentAllowed = true;
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.PersonData.createExtPersonDataType", services, connection)) {
            set.add("%create-extpersondatatype-configuration%");
        } else {
            // Enrollement menu-tree visible
            enrollmentAllowed = true;
        }
        

        // Enrollement menu-tree
        if (!enrollmentAllowed) {
            set.add("%enrollement%");
        }
        
    }

    
    private final void checkServerConnection() {
        if(!session.hasDataProcess("welroren.secsignid.rest.v1.ServerConnection",services, connection)){
        }
    }
    
    /**
     * Own details always allow updating the password; other pages need the unverified or the
     * regular update permission. The combined reset-or-update entry stays when either update or
     * reset is available, and it is never hidden on own details.
     */
    private final void hideSecSignIdPassword(boolean isOwnDetails, Collection<String> set) {
        boolean unverifiedUpdateAvailable = session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.updateUserPasswordUnverified", services, connection);
        boolean updateAvailable = isOwnDetails ? true : unverifiedUpdateAvailable;
        updateAvailable = updateAvailable ? true : session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.updateUserPassword", services, connection);
        boolean resetAvailable = session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.resetUserPassword", services, connection);
        boolean updateAndResetAvailable = updateAvailable ? true : resetAvailable;
        if (!updateAvailable) {
            set.add("%update-secsignid-password%");
        }
        
        // The old-password form is hidden when the session may set passwords unverified. On own
        // details it is also hidden when the account has neither a stored password hash nor a
        // salt, since there is no old password to ask for. A lookup failure leaves the form shown.
        if (unverifiedUpdateAvailable) {
            set.add("%update-secsignid-password-oldpwd%");
        } else if (isOwnDetails) {
            // own details - check if a password is set
            SecSignIdBL secSignIdBL = new SecSignIdBL(services, getAccount());
            try {
                SecSignID secSignID = secSignIdBL.getSecSignIdForUsername(
                        session.getUserIdentity(), session.getOrgId(), true, connection);
                byte[] passwordHash = Base64Codec.decode(secSignID.getPassword());
                byte[] passwordSalt = Base64Codec.decode(secSignID.getSalt());
                if (passwordHash == null && passwordSalt == null) {
                    set.add("%update-secsignid-password-oldpwd%");
                }
            } catch (SQLException | SecSignerException ex) {
                Logger.logException(ex);
            }
        }
                
        if (!resetAvailable) {
            set.add("%reset-secsignid-password%");
        }
        
        // For example, an admin with only resetUserPassword on another user's page keeps
        // reset-or-update but loses update-secsignid-password.
        if (!updateAndResetAvailable && !isOwnDetails) {
            set.add("%reset-or-update-secsignid-password%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SecSignId.updateLoginType", services, connection)) {
            set.add("%update-secsignid-logintype%");
        }
    }
    
    /**
     * The CAF token entry follows the XS2A token creation permission.
     */
    private final void hideXs2aToken(Collection<String> set) {
        if(!session.hasDataProcess("welroren.secsignid.rest.xs2a.v1.XS2AToken.createCAFToken", services, connection)){
            set.add("%createcaftoken%");
        }
    }
    
    /**
     * Handles OIDC and SAML providers together: each entry stays when either provider kind has the
     * permission. The enabled marker also goes when neither licence option is set, and missing
     * create or update rights for both kinds also hide the global login settings.
     */
    private final void hideIdentityProviders(Collection<String> set) {
        if (!services.getLicence().isOidcIdpEnabled() && !services.getLicence().isSamlIdpEnabled()) {
            set.add("%idp-enabled%");
        }
                
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.OidcIdentityProvider.getOidcIdentityProviderList", services, connection)
            && !session.hasDataProcess("welroren.secsignid.rest.v1.SamlIdentityProvider.getSamlIdentityProviderList", services, connection)) {
                set.add("%idp-list%");
                set.add("%idp-enabled%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.OidcIdentityProvider.createOidcIdentityProvider", services, connection)
            && !session.hasDataProcess("welroren.secsignid.rest.v1.SamlIdentityProvider.createSamlIdentityProvider", services, connection)) {
                set.add("%create-idp%");
                set.add("%global-login-settings-list%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.OidcIdentityProvider.updateOidcIdentityProvider", services, connection)
            && !session.hasDataProcess("welroren.secsignid.rest.v1.SamlIdentityProvider.updateSamlIdentityProvider", services, connection)) {
                set.add("%update-idp%");
                set.add("%global-login-settings-list%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.OidcIdentityProvider.deleteOidcIdentityProvider", services, connection)
            && !session.hasDataProcess("welroren.secsignid.rest.v1.SamlIdentityProvider.deleteSamlIdentityProvider", services, connection)) {
                set.add("%delete-idp%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.OidcIdentityProvider.getOidcIdentityProviderDetails", services, connection)
            && !session.hasDataProcess("welroren.secsignid.rest.v1.SamlIdentityProvider.getSamlIdentityProviderDetails", services, connection)) {
                set.add("%idp-details%");
        }
    }
    
    /**
     * OIDC-specific provider entries, each tied to one permission.
     */
    private final void hideOidcIdentityProviders(Collection<String> set) {
        // IDP Access Management
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.OidcIdentityProvider.getOidcIdentityProviderDetails", services, connection)) {
            set.add("%oidc-idp-details%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.OidcIdentityProvider.createOidcIdentityProvider", services, connection)) {
            set.add("%create-oidc-idp%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.OidcIdentityProvider.updateOidcIdentityProvider", services, connection)) {
            set.add("%update-oidc-idp%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.OidcIdentityProvider.deleteOidcIdentityProvider", services, connection)) {
            set.add("%delete-oidc-idp%");
        }
    }
    
    /**
     * SAML-specific provider entries, each tied to one permission.
     */
    private final void hideSamlIdentityProviders(Collection<String> set) {
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SamlIdentityProvider.getSamlIdentityProviderDetails", services, connection)) {
            set.add("%saml-idp-details%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SamlIdentityProvider.createSamlIdentityProvider", services, connection)) {
            set.add("%create-saml-idp%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SamlIdentityProvider.updateSamlIdentityProvider", services, connection)) {
            set.add("%update-saml-idp%");
        }
        if (!session.hasDataProcess("welroren.secsignid.rest.v1.SamlIdentityProvider.deleteSamlIdentityProvider", services, connection)) {
            set.add("%delete-saml-idp%");
        }
    }
    
    /**
     * Email processing follows the email list permission of the mailbox interface.
     */
    private final void hideEmailProcessing(Collection<String> set) {
        // Email-Processing
        if (!session.hasDataProcess("welroren.secsignid.rest.mailbox.v1.Email.getEmailList", services, connection)) {
            set.add("%email-processing%");
        }
    }
    
    /**
     * Returns the workflow contexts offered in the menu, keyed by short name and cached in the
     * session; once cached, the map is never rebuilt here. Only contexts that allow user groups
     * are included, and a failing lookup is logged and cached as an empty map.
     */
    @SuppressWarnings("unchecked")
    private final Map<String, Object> getContextNamesForMenu() {
        if (session.hasAttribute("contextNamesForMenu")) {
            return (Map<String, Object>)session.getAttribute("contextNamesForMenu");
        }
        
        WorkflowContextService contextService = new WorkflowContextService(services, getAccount());
        List<WorkflowContext> contexts = null;
        try {
            contexts = contextService.findContextsForUser(getSessionUserId(), getSessionOrgId(), session, connection);
        } catch (SQLException | SecSignerException | BoException ex) {
            Logger.logExceptionWithMessage(ex, "Cannot load signature portal workflow context: " + ex.getMessage());
        }
        
        // A LinkedHashMap keeps contexts in the order the service returned them; a repeated short
        // name replaces the earlier value but keeps its position.
        Map<String, Object> contextMap = new LinkedHashMap<>();
        
        if (contexts != null) {
            for (WorkflowContext context : contexts) {
                if (context.getAllowUserGroups()) {
                    Map<String, Object> info = new HashMap<>();
                    info.put("wrkflcontextindex", context.getWrkflContextIndex());
                    info.put("menuitemlabel", context.getMenuItemLabel());
                    info.put("shortname", context.getShortNameValue());
                    contextMap.put(context.getShortNameValue(), info);
                }
            }
        }
        
        session.putAttribute("contextNamesForMenu", (Object) contextMap);
        
        return contextMap;
    }
    
    /**
     * Returns the active presets a user may start from the menu, either direct-signature or
     * workflow presets, keyed by preset id and cached in the session per kind. When the stored
     * language differs from the current one, resetPresetMenu is called before the cache lookup.
     * The current language is stored with every rebuild.
     */
    @SuppressWarnings("unchecked")
    private final Map<String, Object> getPresetsForMenu(boolean directSignature) {
        
        String presetLanguageKey = "presetsForMenu::language";
        if (session.hasAttribute(presetLanguageKey)) {
            String language = (String) session.getAttribute(presetLanguageKey);
            if (!SoapUtils.equalsNullSafe(language, getLanguage())) {
                session.resetPresetMenu();
            }
        }
        
        // For example, directSignature true reads and writes presetsForMenu::directSignature,
        // while false uses presetsForMenu::workflow.
        String presetsAttributeKey = "presetsForMenu::" + (directSignature ? "directSignature" : "workflow");
        if (session.hasAttribute(presetsAttributeKey)) {
            return (Map<String, Object>) session.getAttribute(presetsAttributeKey);
        }
        
        Long orgId = getSessionOrgId();
        
        WorkflowPresetService presetService = new WorkflowPresetService(services, getAccount());
        WorkflowConf workflowConf = getWorkflowConf();
        List<WorkflowPreset> presets = null;
        try {
            presets = presetService.findPresetsForUser(getSessionUserId(), directSignature, Boolean.TRUE, orgId, session, connection);
        } catch (SQLException | SecSignerException | BoException ex) {
            Logger.logExceptionWithMessage(ex, "Cannot load signature portal workflow preset: " + ex.getMessage());
        }
        
        // The org's remote signature providers are gathered once, so the loop can check each
        // direct-signature preset's type against the types they enable.
        RemoteSigProvManager remSigProvMgr = new RemoteSigProvManager(services, null);
        List<RemoteSigProv> rsps = null;
        try {
            rsps = remSigProvMgr.listByOrg(true, orgId, connection);
        } catch (SQLException | SecSignerException ex) {
            Logger.logExceptionWithMessage(ex, "Cannot load remote signature provider list: " + ex.getMessage());
        }
        Set<Integer> enabledTypeIds = new HashSet<>();
        if (rsps != null) {
            for (RemoteSigProv rsp : rsps) {
                enabledTypeIds.addAll(RemoteSigProvManager.getEnabledTypes(rsp));
            }
        }
        
        // Soft sign units of the user or the user's groups; a failed lookup is logged and leaves
        // the list null.
        List<?> softsignunits = null;
        SoftSignUnitDao softSignUnitDao = BlFactory.getInstance(SoftSignUnitDao.class);
        try {
            softsignunits = softSignUnitDao.findByUserIdOrGroupId(getSessionUserId(), orgId, connection);
        } catch (SQLException | SecSignerException ex) {
            Logger.logException(ex);
        }
         
        Map<String, Object> presetMap = new LinkedHashMap<>();

        if (presets != null) {
            for (WorkflowPreset preset : presets) {
                // Ad hoc presets and presets not marked active never appear in the menu.
                if (WorkflowPresetService.isAdhocPreset(preset) || SoapUtils.isNotTrue(preset.getActive())) {
                    continue;
                }
                // A preset bound to a signature type is dropped when the workflow configuration
                // disables that type, whether or not it is a direct-signature preset.
                if (preset.getAllowedActTypeId() != null && !isActTypeEnabled(workflowConf, preset.getAllowedActTypeId().intValue())) {
                    continue;
                }
                
                // Direct-signature presets need a signature type, the permission named for that
                // type, an enabled provider for remote types and at least one soft sign unit for
                // advanced types. For example, a direct preset of an advanced type is skipped for
                // a user without soft sign units.
                if (SoapUtils.isExactlyTrue(preset.getDirectSignature())) {
                    // preset is for direct signature - ensure that signature type is supported and user has permission to use it
                    Long actTypeId = preset.getAllowedActTypeId();
                    if(actTypeId == null) {
                        continue;
                    }
                    
                    String permissionName = WorkflActionTypeDao.getClassName(actTypeId.intValue());
                    if (permissionName == null || !session.hasDataProcess(permissionName, services, connection)) {
                        continue;
                    }
                    if (WorkflActionTypeDao.isRemoteSignatureType(actTypeId.intValue())) {
                        // check if there is at least one rsp of this type created and enabled for orgId
                        if (!enabledTypeIds.contains(actTypeId.intValue())) {
                            continue;
                        }
                    }
                    if (WorkflActionTypeDao.isAdvancedSignature(actTypeId.intValue())) {
                        // check if there is at least one softsignunit for this user
                        if (CollectionUtils.isEmpty(softsignunits)) {
                            continue;
                        }
                    }
                }
                
                // Label and header are formatted for the current language, which is why the cached
                // map is tied to the language.
                Map<String, Object> info = new HashMap<>();
                info.put("menuItemIndex", preset.getMenuItemIndex());
                info.put("menuItemLabel", WorkflowPresetService.formatTemplate(preset, preset.getMenuItemName(), getLanguage()));
                info.put("header", WorkflowPresetService.formatTemplate(preset, preset.getLocalizedName(), getLanguage()));
                info.put("id", preset.getId());
                info.put("directsig", preset.getDirectSignature());
                presetMap.put(preset.getId().toString(), info);
            }
        }
        
        // Storing the language with each rebuild lets the next call in another language trigger
        // the reset at the top.
        session.putAttribute(presetLanguageKey, getLanguage());
        session.putAttribute(presetsAttributeKey, (Object) presetMap);
        
        return presetMap;
    }
    
    /**
     * Loads the org's workflow configuration once per instance. When loading throws or finds
     * nothing, a default configuration for the session org is created and kept instead.
     */
    protected WorkflowConf getWorkflowConf() {
        if (workflowConf == null) {
            try {
                workflowConf = WorkflowConfService.findConfig(getSessionOrgId(), connection);
            } catch (Exception ex) {
                Logger.logException(ex);
            }
            if (workflowConf == null) {
                workflowConf = WorkflowConfService.createDefaultConfig(getSessionOrgId());
            }
        }
        
        return workflowConf;
    }
   
}
