/*
 * Builds HTML pages from pattern files. render() gets the text from createTemplate(), which by
 * default loads the file named by patternFile through the request. It then runs fillPlaceholders()
 * to swap %name% keys for session, organisation and theme values, and @{...} keys for favicon
 * data. The constructor reads the session and the organisation theme. It stores the connection and
 * session, when present, as attributes on the shared RequestContext instance. Subclasses splice
 * further files in through replacePlaceholder and extend fillPlaceholders with their own keys.
 * replacePatterns is a separate pass that maps form field and request names into a pattern and
 * needs a session.
 */
package welroren.secsignersigg;

import java.net.MalformedURLException;
import java.sql.Connection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import welroren.bo.OrgConfig;
import welroren.http.TCPHostPort;

/**
 * the abstract class relevant to all pattern templates
 *
 */
public abstract class TemplatePage {

    /**
     * Source of session, language, pattern files, messages and redirect target. The constructor
     * rejects null, so it is always set.
     */
    protected SecSignWebRequest request;
    /**
     * pattern template file
     */
    protected String patternFile;

    /**
     * session
     */
    protected ServerSession session;

    /**
     * portal flag, taken from the server mode
     */
    protected boolean portal;
    /**
     * Shared RequestContext instance taken in the constructor. It provides settings and
     * organisation themes and receives the connection and session as attributes.
     */
    protected RequestContext services;
    /**
     * Theme of the organisation found by getOrgIdOrDefault at construction. fillPlaceholders reads
     * texts, logos and the favicon from it and may hand it favicon bytes.
     */
    protected OrgTheme brand;

    /**
     * May be null, as DocumentPage and SwaggerPage pass it. It is handed to the theme lookups and
     * only stored on services when not null.
     */
    protected Connection connection;

    protected TemplatePage(SecSignWebRequest request, String patternFileName, Connection connection) {
        Objects.requireNonNull(request, "request object is null");
        // The instance is fetched first because the theme lookup and the attribute calls below use
        // it.
        this.services = RequestContext.getInstance();
        this.connection = connection;
        this.request = request;
        this.session = request.getSession();
        this.portal = false;
        // Runs after request and session are assigned, since getOrgIdOrDefault reads the session
        // first and then falls back to the request.
        this.brand = services.getOrgTheme(getOrgIdOrDefault());
        if (connection != null) {
            services.setAttribute(Connection.class, connection);
        }
        if (this.session != null) {
            services.setAttribute(ServerSession.class, this.session);
        }

        // portal stays false unless the request's web server is a SecSignIdServer, in which case
        // the server-wide setting decides.
        if (this.request.getWebServer() instanceof SecSignIdServer) {
            portal = SecSignIdServer.usesPortalConnections();
        }
        // Rejects a null name with a NullPointerException. Subclasses such as DashboardPage call
        // it again to swap the file.
        setPatternFile(patternFileName);
    }

    protected void setPatternFile(String patternFileName) {
        Objects.requireNonNull(patternFileName, "HTML pattern filename is null.");
        this.patternFile = patternFileName;
    }

    protected String getPatternFile() {
        return patternFile;
    }

    /**
     * returns true if the template can be cached, otherwise false is returned
     *
     * @return true if the template can be cached, otherwise false
     */
    public boolean isCacheable() {
        // Base pages are never cached; a subclass has to override this to allow it.
        return false;
    }

    protected boolean isAdminRequest() {
        // True only for REST requests. ErrorPage checks it before calling getAdminRequest.
        return request instanceof RestRequest;
    }

    protected RestRequest getAdminRequest() {
        // Unchecked cast: callers need isAdminRequest() to be true, or a ClassCastException
        // follows.
        return (RestRequest) request;
    }

    protected ServerSession getSession() {
        return session;
    }

    /**
     * Builds the AuthSession authentication string.
     *
     * @param authSession the auth session
     * @return the auth session string
     */
    protected String buildAuthSessionString(AuthSession authSession) {
        ServerConfig appSettings = RequestContext.getInstance().getSettings();
        // Same organisation resolution as the theme lookup in the constructor: session, then
        // identity provider thread, then request default.
        Long orgId = getOrgIdOrDefault();
        TCPHostPort port;
        try {
            // The mobile host port is configured per organisation. A MalformedURLException becomes
            // an IllegalArgumentException that carries its message.
            port = appSettings.getMobileHostPort(orgId);
        } catch (MalformedURLException ex) {
            throw new IllegalArgumentException("Could not create "
                    + "the auth session string because the mobile host port is not set: " + ex.getMessage());
        }
        // Values are joined without encoding and the string ends with &. For identity u1,
        // identifier r7 and auth session 5 in state 2, the result starts with
        // secsignid=u1&requestid=r7&authsessionid=5&authsessionstate=2&idserverurl=, followed by
        // the port's string form and a final &. The session must be set.
        return "secsignid=" + session.getUserIdentity()
                + "&requestid=" + session.getIdentifier()
                + "&authsessionid=" + authSession.getId()
                + "&authsessionstate=" + authSession.getState()
                + "&idserverurl=" + port
                + "&";
    }

    protected HttpRequest getRequestContext() {
        // The request's own HTTP request object, not the RequestContext held in services.
        return request.getRequest();
    }

    protected String getLanguage() {
        // The request's language selects language-specific pattern files and the theme texts used
        // in fillPlaceholders.
        return request.getLanguage();
    }

    protected SecAppServerThread getAccount() {
        return request.getIdentityProvider();
    }

    protected Long getSessionOrgId() {
        // Lookup order: the session's organisation first, then the organisation of the request's
        // identity provider thread, else null.
        if (session != null) {
            return session.getOrgId();
        }

        SecAppServerThread thread = getAccount();
        if (thread != null) {
            return thread.getSessionOrgId();
        }

        return null;
    }

    protected Long getOrgIdOrDefault() {
        Long orgId = getSessionOrgId();
        if (orgId == null) {
            // The request default is used only when neither session nor thread gives an id, so
            // pages without a login still get a theme.
            return request.getOrgIdOrDefault();
        }

        return orgId;
    }

    protected Long getSessionUserId() {
        // Null when there is no session or the session has no user id, whether or not the session
        // is active.
        if (session != null && session.getUserId() != null) {
            return session.getUserId().getId();
        }
        return null;
    }

    /**
     * Renders the template and fills in its placeholders.
     * @return the rendered html
     */
    public final StringBuilder render() {
        StringBuilder html = createTemplate();
        // A null template yields an empty builder, and placeholder filling is skipped.
        if (html == null) {
            return new StringBuilder();
        }

        try {
            // Any exception while filling is logged and swallowed. The caller then gets html with
            // the replacements made before the failure.
            fillPlaceholders(html);
        } catch (Exception ex) {
            Logger.logExceptionWithMessage(ex,
                    "Cannot replace site values in html template: " + ex.getMessage());
        }

        return html;
    }


    /**
     * loads the pattern template
     */
    protected StringBuilder createTemplate() {
        // Subclasses override this to splice more files in. Base placeholders are filled later in
        // render.
        return loadTemplate(patternFile);
    }

    /**
     * replaces the first occurrence of the placeholder with the given content
     */
    protected static void replacePlaceholder(CharSequence html, StringBuilder mainTemplate, String placeholder) {
        // Only the first occurrence is replaced, and an absent placeholder is a no-op. For
        // mainTemplate a%p%b%p%, placeholder %p% and html X, the result is aXb%p%. A second call
        // would fill the second occurrence.
        int pos = mainTemplate.indexOf(placeholder);
        if (pos > -1) {
            mainTemplate.replace(pos, (pos + placeholder.length()), "");
            mainTemplate.insert(pos, html);
        }
    }

    /**
     * loads a pattern file
     */
    protected StringBuilder loadTemplate(String pattern) {
        // Delegates with fromDefaultLanguage set to true. Callers such as AdminPage treat a null
        // result as a missing file.
        return loadTemplate(pattern, true);
    }

    protected StringBuilder loadTemplate(String pattern, boolean fromDefaultLanguage) {
        // Resolution of the file and any language fallback happen in the request.
        return request.getPattern(pattern, fromDefaultLanguage);
    }

    public DocumentContent getDocument() {
        // Only DocumentPage returns a document. All other pages here yield null.
        return null;
    }

    /**
     * fills the placeholders of the template with session, organisation and theme values
     */
    protected void fillPlaceholders(StringBuilder html) {
        // Same guard as in render, for subclasses that call this directly.
        if (html == null) {
            return;
        }

        /***** get session data ************************************************ */
        String csrfToken = null;
        String secSignId = null;
        // Token and identity come from any session, active or not. User id and display name come
        // below only from an active session.
        if (session != null) {
            csrfToken = session.getToken();
            secSignId = session.getUserIdentity();
        }
        Long userId = null;
        String displayedId = null;
        if (session != null && session.isActive()) {
            // An active session without a user id leaves userId null, which later empties
            // %loggedinuserid%.
            userId = session.getUserId() != null ? session.getUserId().getId() : null;
            displayedId = session.getUserDisplayName();
        }

        /************* render html *************************************** */
        Map<String, String> ph = new HashMap<>();
        // Collect the error messages
        StringBuilder errors = new StringBuilder();
        // The messages are joined with single spaces, each HTML-escaped after double quotes become
        // single quotes. For example, the messages a"b and c give a'b c, escaped as a&#39;b c. A
        // null message is skipped. If the last message is null, a trailing space can remain.
        Iterator<String> messages = request.messageIterator();
        while (messages.hasNext()) {
            String errorMessage = messages.next();
            if (errorMessage != null) {
                errors.append(escapeHtml(errorMessage.replaceAll("\"", "'")));
                if (messages.hasNext()) {
                    errors.append(" ");
                }
            }
        }
        ph.put("%errormessage%", errors.toString());
        // Missing values become empty strings here and below so their placeholders are still
        // replaced.
        Long sessionOrgId = getSessionOrgId();
        if (sessionOrgId == null) {
            ph.put("%sessionorgid%", "");
        } else {
            ph.put("%sessionorgid%", String.valueOf(sessionOrgId));
        }
        if (secSignId == null) {
            ph.put("%secsignid%", "");
        } else {
            ph.put("%secsignid%", escapeHtml(secSignId));
        }
        if (displayedId == null) {
            ph.put("%loggedinsecsignid%", "");
            ph.put("%loggedinsecsignidurlencoded%", "");
        } else {
            ph.put("%loggedinsecsignid%", escapeHtml(displayedId));
            // The display name goes in twice: HTML-escaped for page text and URL-encoded for
            // links.
            ph.put("%loggedinsecsignidurlencoded%", StringUtil.urlEncodeUtf8(displayedId));
        }
        if (userId == null) {
            ph.put("%loggedinuserid%", "");
        } else {
            ph.put("%loggedinuserid%", userId.toString());
        }

        ph.put("%csrf-token%", csrfToken);
        ph.put("%isportal%", Boolean.toString(portal));

        // Every field of the organisation's config becomes a placeholder. putAll overwrites equal
        // keys, so a config entry beats an earlier one of the same key, and later puts beat it in
        // turn.
        OrgConfig config = brand.getOrgConfig(connection);
        ph.putAll(DashboardRequests.toStringMap(BaseDao.getBoAsMap(config)));

        final String lang = getLanguage();
        ph.put("%lang%", lang);
        ph.put("%serverlang%", brand.getDefaultLanguage(connection));
        ph.put("%serverurl%", brand.getOrgIdText());
        // Both %secsignidserverversion% here and the custom include URLs use the same server
        // version.
        ph.put("%secsignidserverversion%", SecSignIdServer.getVersion());

        // This local variable shadows the field. Text names, logos and texts come from the preview
        // renderer for preview requests that carry "texts" data. The favicon logic further down
        // keeps using this.brand. The preview check dereferences the session, so a preview's page
        // needs a session. The extra placeholders of a preview's page come from its preview.
        final OrgTheme brand;
        final SecSignWebRequest handler = request.getPath() instanceof PreviewRequest.PreviewState
                ? ((PreviewRequest.PreviewState) request.getPath()).getPreview() : request;
        if (handler instanceof PreviewRequest && this.session.hasAttribute("texts")) {
            // Render brand based on preview data
            brand = ((PreviewRequest) handler).createRenderer(session.getAttribute("texts"), config);
        } else {
            brand = this.brand;
        }
        // Server name and service name receive the same text.
        ph.put("%secsignidservername%", brand.getTextOrDefault(lang, connection));
        ph.put("%servicename%", brand.getTextOrDefault(lang, connection));
        ph.put("%dashboardname%", brand.getDashboardName(lang, connection));
        ph.put("%signatureportalname%", brand.getSignaturePortalName(lang, connection));
        ph.put("%spdashboardname%", brand.getSignaturePortalDashboardName(lang, connection));
        // Logo data URIs, text templates and the two meta texts come after the fixed names, so a
        // shared key from these maps overrides them.
        ph.putAll(DashboardRequests.toStringMap(brand.getLogoDataUris(connection)));
        ph.putAll(DashboardRequests.toStringMap(brand.getTextTemplateMap(lang, connection)));
        ph.putAll(DashboardRequests.toStringMap(brand.getTextsByKeys(lang, connection,
                "metaKeywords", "metaDescription")));
        // The redirect is URL-encoded by getRedirectUrl when needed and then escaped for HTML.
        ph.put("%redirect%", escapeHtml(getRedirectUrl()));

        // Added last among the % keys, so the handler's extra entries override any earlier key of
        // the same name.
        ph.putAll(handler.getExtraResponseHeaders());

        // Custom CSS and JS includes are only added for .html pattern files; other files do not
        // get those keys filled here.
        if (this.patternFile.endsWith(".html")) {
            addCustomIncludes(ph);
        }

        Set<String> usedKeys = new HashSet<>();
        // The tracking set is filled during replacement and drives the message clearing below.
        StringUtil.replaceKeysTracked(html, ph, usedKeys, false);

        // Clearing depends on the page actually containing %errormessage%, so a page without it
        // leaves the messages on the request.
        if (usedKeys.contains("%errormessage%")) {
            // If the error message is given, clear it.
            request.clearMessages();
        }

        // Favicon keys use the @{...} form and get their own pass after the % keys. They are
        // always decided by the field this.brand, never by a preview theme.
        Map<String, String> fm = new HashMap<>();

        // With a custom theme or no app logo id in the org config, the favicon comes from the
        // theme's custom logo or from the metatags template. Otherwise the org config's favicon is
        // used.
        if (this.brand.hasCustomTheme() || this.brand.getOrgConfig(connection).getSecSignAppLogoId() == null) {
            if (this.brand.getCustomLogoDataUri() != null) {
                // Fill pre-defined favicon into the metatags.html div
                fm.put("@{favicon}", this.brand.getCustomLogoDataUri());
                fm.put("@{faviconmimetype}", StringUtil.nonNullOrEmpty(this.brand.getCustomLogoHash()));
            } else {
                // Empty values are set first so the keys are cleared even when loading below fails
                // or finds no file.
                fm.put("@{favicon}", "");
                fm.put("@{faviconmimetype}", "");

                // Load it if necessary
                try {
                    // Loads the organisation's metatags template, reads the favicon link from it,
                    // then loads that file. The bytes become a data URI, their MIME type is
                    // detected, and the bytes are handed to the theme with setCustomLogo.
                    DocumentContent metaTags = WebServer.loadResource("template_metatags_admin.html", this.brand.getOrgId(), true);
                    if (metaTags != null && metaTags.getContent() != null) {
                        String faviconPath = CustomLayout.readFaviconHref(metaTags.getContent());
                        DocumentContent favicon = WebServer.loadResource(faviconPath, this.brand.getOrgId(), true);
                        if (favicon != null && favicon.getContent() != null) {
                            // Fill pre-defined favicon into the metatags.html div
                            fm.put("@{favicon}", StringUtil.nonNullOrEmpty(ImageUtils.toDataUri(favicon.getContent())));
                            fm.put("@{faviconmimetype}", StringUtil.nonNullOrEmpty(ImageFormatDetector.getMimeType(favicon.getContent())));
                            this.brand.setCustomLogo(favicon.getContent());
                        }
                    }
                } catch (Exception ex) {
                    // A failure only costs the favicon: it is logged, and the empty values set
                    // above stay in place.
                    Logger.logError("Cannot get favicon from metatags template: "+ex.getMessage());
                    Logger.logException(ex);
                }
            }
        } else {
            // No custom theme and a logo is set in the org config: take the favicon from there
            fm.put("@{favicon}", StringUtil.nonNullOrEmpty(this.brand.getFaviconDataUri(connection)));
            fm.put("@{faviconmimetype}", StringUtil.nonNullOrEmpty(this.brand.getFaviconHash(connection)));
        }
        // Plain replaceKeys here, with no tracking; the @{...} keys do not touch the message
        // handling.
        StringUtil.replaceKeys(html, fm);
    }

    /**
     * Escapes the five HTML-significant characters. For example, <a href='x'> becomes &lt;a
     * href=&#39;x&#39;&gt;. Null passes through as null.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder out = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * Includes are filled as empty strings without a custom theme. The version query value makes
     * the include URLs change with each server version.
     */
    private final void addCustomIncludes(Map<String, String> ph) {
        // Add custom.css and custom.js includes if a custom theme is set
        if (this.brand.hasCustomTheme()) {
            ph.put("%css_cust_include%",
                    "<link rel='stylesheet' href='/custom.css?v=" + SecSignIdServer.getVersion() + "' type='text/css' />");
            ph.put("%js_cust_include%",
                    "<script type='text/javascript' src='/custom.js?v=" + SecSignIdServer.getVersion() + "'></script>");
        } else {
            ph.put("%css_cust_include%", "");
            ph.put("%js_cust_include%", "");
        }
    }

    /**
     * replaces pattern html elements with request parameter names, request ids and current session values
     */
    protected void replacePatterns(StringBuilder pattern) {
        // Without a session nothing is replaced, so every %..._mapped%, %..._encr% and
        // %secsignid_encr% key stays in the pattern.
        ServerSession session = this.getSession();
        if(session == null) {
            return;
        }

        String[] elements;

        final long start = System.currentTimeMillis();

        // Placeholder list matched by position with the request array below. For example,
        // %message_mapped% sits opposite textnote and %checktime_mapped% opposite time, so an
        // entry added here needs its partner at the same index.
        elements = new String[]{
                "%secsignid_mapped%",
                "%request_mapped%",
                "%authsessionid_mapped%",
                "%receiver_mapped%",
                "%to_mapped%",
                "%cc_mapped%",
                "%bcc_mapped%",
                "%subject_mapped%",
                "%message_mapped%",
                "%secsignidtocheck_mapped%",
                "%name_mapped%",
                "%pwd_mapped%",
                "%grpname_mapped%",
                "%grpmbr_mapped%",
                "%grpid_mapped%",
                "%keyword_mapped%",
                "%label_mapped%",
                "%highlight_mapped%",
                "%expandpath_mapped%",
                "%position_mapped%",
                "%type_mapped%",
                "%filter_mapped%",
                "%actions_mapped%",
                "%firstname_mapped%",
                "%middlename_mapped%",
                "%familyname_mapped%",
                "%company_mapped%",
                "%emailaddress_mapped%",
                "%city_mapped%",
                "%statename_mapped%",
                "%zipcode_mapped%",
                "%country_mapped%",
                "%firstname_visibility_mapped%",
                "%middlename_visibility_mapped%",
                "%familyname_visibility_mapped%",
                "%company_visibility_mapped%",
                "%emailaddress_visibility_mapped%",
                "%city_visibility_mapped%",
                "%state_visibility_mapped%",
                "%zipcode_visibility_mapped%",
                "%country_visibility_mapped%",
                "%msgrcv_mapped%",
                "%shareinv_mapped%",
                "%writeshare_mapped%",
                "%invaccepted_mapped%",
                "%showhelp_mapped%",
                "%emptyfolderhelp_mapped%",
                "%contenthelp_mapped%",
                "%mobilehelp_mapped%",
                "%ipadhelp_mapped%",
                "%iphonehelp_mapped%",
                "%signuploads_mapped%",
                "%storeorigdoc_mapped%",
                "%newsletter_mapped%",
                "%language_mapped%",
                "%checktime_mapped%",
                "%folderid_mapped%",
                "%parentfolderid_mapped%",
                "%sorttype_mapped%",
                "%sortorder_mapped%",
                "%msgid_mapped%",
                "%draftid_mapped%",
                "%noteid_mapped%",
                "%delattach_mapped%",
                "%markdel_mapped%",
                "%isread_mapped%",
                "%sharedaccesslnkid_mapped%",
                "%sharedaccesssecret_mapped%",
                "%sharedaccessmail_mapped%",
                "%sharedaccesspwd_mapped%",
                "%sharedaccesslink_mapped%",
                "%retentionperiod_mapped%",
                "%sharedaccesscanread_mapped%",
                "%sharedaccesscanwrite_mapped%",
                "%sharedaccesscandel_mapped%",
                "%sharedaccesscanshare_mapped%",
                "%ispublic_mapped%",
                "%invstate_mapped%",
                "%id_mapped%",
                "%fileid_mapped%",
                "%filesize_mapped%",
                "%allversions_mapped%",
                "%view_mapped%",
                "%surveyres_mapped%"};

        // This local array shadows the request field inside the method. pwd appears twice, so
        // %pwd_mapped% and %sharedaccesspwd_mapped% both get pwd.
        String[] request = new String[]{
                "secsignid",
                "request",
                "authsessionid",
                "receiver",
                "to",
                "cc",
                "bcc",
                "subject",
                "textnote",
                "secsignidtocheck",
                "name",
                "pwd",
                "grpname",
                "grpmembers",
                "grpid",
                "keywords",
                "label",
                "highlight",
                "expandpath",
                "position",
                "type",
                "filter",
                "actions",
                "firstname",
                "middlename",
                "familyname",
                "company",
                "email",
                "city",
                "statename",
                "zipcode",
                "country",
                "firstname_visibility",
                "middlename_visibility",
                "familyname_visibility",
                "company_visibility",
                "email_visibility",
                "city_visibility",
                "statename_visibility",
                "zipcode_visibility",
                "country_visibility",
                "msgrcv",
                "shareinv",
                "writeshare",
                "invaccepted",
                "showhelp",
                "emptyfolderhelp",
                "contenthelp",
                "mobilehelp",
                "ipadhelp",
                "iphonehelp",
                "signuploads",
                "storeorigdoc",
                "newsletter",
                "language",
                "time",
                "folderid",
                "parentfolderid",
                "sorttype",
                "sortorder",
                "msgid",
                "draftid",
                "noteid",
                "deleteattach",
                "markasdeleted",
                "markasread",
                "sharedaccesslnkid",
                "secret",
                "mailsharedaccess",
                "pwd",
                "sharedaccesslink",
                "retentionperiod",
                "canread",
                "canwrite",
                "candelete",
                "canshare",
                "ispublic",
                "invstate",
                "id",
                "fileid",
                "filesize",
                "allversions",
                "view",
                "surveyresult"
        };

        // First pass: form field placeholders become the request parameter names.
        StringUtil.replaceKeysWithFlag(pattern, MapHelper.fromArrays(elements, request), false);

        // Second pass: each %..._encr% key pairs by position with the value at the same index of
        // the reassigned request array.
        elements = new String[]{
                "%checksecsignid_encr%",
                "%checkquota_encr%",
                "%sendmsgconfirm_encr%",
                "%fileuploadconfirm_encr%",
                "%getfolderlist_encr%",
                "%getfolderandparentslist_encr%",
                "%getdatainfolderlist_encr%",
                "%getdeleteditemslist_encr%",
                "%getgrouplist_encr%",
                "%getappfolderlist_encr%",
                "%gethistorylist_encr%",
                "%getfolderhistory_encr%",
                "%getdochistory_encr%",
                "%getaddressbook_encr%",
                "%addaddressentry_encr%",
                "%deleteaddressentry_encr%",
                "%searchprofile_encr%",
                "%updateprofile_encr%",
                "%updateoptions_encr%",
                "%uploadcert_encr%",
                "%delcert_encr%",
                "%createcert_encr%",
                "%search_encr%",
                "%creategroup_encr%",
                "%deletegroup_encr%",
                "%updategroup_encr%",
                "%addgrpmbrs_encr%",
                "%deletegrpmbrs_encr%",
                "%getdraftlist_encr%",
                "%getdraft_encr%",
                "%savedraft_encr%",
                "%deletedraft_encr%",
                "%labelitem_encr%",
                "%createfolder_encr%",
                "%deletefolder_encr%",
                "%movefolder_encr%",
                "%copyfolder_encr%",
                "%renamefolder_encr%",
                "%restorefolder_encr%",
                "%movemsg_encr%",
                "%copymsg_encr%",
                "%movefile_encr%",
                "%copyfile_encr%",
                "%signfile_encr%",
                "%deletefile_encr%",
                "%restorefile_encr%",
                "%downloadfile_encr%",
                "%renamefile_encr%",
                "%getdocversions_encr%",
                "%getitemdata_encr%",
                "%getnotelist_encr%",
                "%createnote_encr%",
                "%updatenote_encr%",
                "%deletenote_encr%",
                "%createaccesslink_encr%",
                "%sendaccesslink_encr%",
                "%delsharedaccesslnk_encr%",
                "%createupdatefolderaccess_encr%",
                "%createglobalfolderaccess_encr%",
                "%getsharedfolderlist_encr%",
                "%setsharedfolderstatus_encr%",
                "%delsharedfolder_encr%",
                "%numofinv_encr%",
                "%deletemsg_encr%",
                "%restoremsg_encr%",
                "%getmsg_encr%",
                "%checkinbox_encr%",
                "%updmsgstatus_encr%",
                "%numofunreadmsg_encr%",
                "%sendconfirmmail_encr%",
                "%sortorderupdate_encr%",
                "%sessiondataupdate_encr%",
                "%getsessiondata_encr%",
                "%getusageinfodata_encr%",
                "%accounttypes_encr%",
                "%logout_encr%",
                "%typemessage_encr%",
                "%typedocument_encr%",
                "%typemsgdraft_encr%",
                "%typesharedaccesslnk_encr%",
                "%typecontactsentry_encr%",
                "%typehistoryentry_encr%",
                "%typegroup_encr%",
                "%typenull_encr%",
                "%sendintrosurvey_encr%"
        };

        // Opposite the %type..._encr% keys stand numbers turned into strings instead of request
        // names; %typenull_encr% gets 0.
        request = new String[]{
                "reqCheckSecSignId",
                "reqCheckQuota",
                "reqSendMessage",
                "reqUploadDocument",
                "reqGetFolderList",
                "reqGetFolderAndParentsList",
                "reqGetFolderDataAsList",
                "reqGetDeletedItemsAsList",
                "reqGetGroupList",
                "reqGetAppFolderList",
                "reqGetHistoryList",
                "reqGetFolderHistoryList",
                "reqGetDocumentHistoryList",
                "reqGetContactList",
                "reqAddContact",
                "reqDelContact",
                "reqSearchProfile",
                "reqUpdateProfile",
                "reqUpdateOptions",
                "reqUploadCertificate",
                "reqDeleteCertificate",
                "reqCreateCertificate",
                "reqSearch",
                "reqCreateGroup",
                "reqDeleteGroup",
                "reqUpdateGroup",
                "reqAddGroupMembers",
                "reqDeleteGroupMembers",
                "reqGetDraftList",
                "reqGetDraft",
                "reqSaveDraft",
                "reqDeleteDraft",
                "reqLabelItem",
                "reqCreateFolder",
                "reqDeleteFolder",
                "reqMoveFolder",
                "reqCopyFolder",
                "reqRenameFolder",
                "reqRestoreFolder",
                "reqMoveMessage",
                "reqCopyMessage",
                "reqMoveDocument",
                "reqCopyDocument",
                "reqSignDocument",
                "reqDeleteDocument",
                "reqRestoreDocument",
                "reqDownloadDocument",
                "reqRenameDocument",
                "reqGetDocumentVersion",
                "reqGetItemData",
                "reqGetNoteList",
                "reqCreateNote",
                "reqUpdateNote",
                "reqDeleteNote",
                "reqCreateSharedAccessLink",
                "reqSendSharedAccessLink",
                "reqDeleteSharedAccessLink",
                "reqCreateAndUpdateFolderAccess",
                "reqCreateGlobalFolderAccess",
                "reqGetSharedFolderList",
                "reqSetSharedFolderStatus",
                "reqDeleteSharedFolder",
                "reqNumberOfInvitations",
                "reqDeleteMessage",
                "reqRestoreMessage",
                "reqGetMessage",
                "reqCheckInbox",
                "reqUpdateMsgStatus",
                "reqGetNumberOfUnreadMsg",
                "reqSendConfirmEMail",
                "reqUpdateSortType",
                "reqUpdateUserSession",
                "reqGetUserSessionData",
                "reqGetUserUsageInfoData",
                "reqAccountTypes",
                "reqLogout",
                String.valueOf(200),
                String.valueOf(201),
                String.valueOf(202),
                String.valueOf(203),
                String.valueOf(301),
                String.valueOf(400),
                String.valueOf(302),
                String.valueOf(0),
                "reqSendSurveyResult"
        };

        StringUtil.replaceKeysWithFlag(pattern, MapHelper.fromArrays(elements, request), false);

        Map<String, String> identity = new HashMap<>();
        // Last pass: the session's user identity replaces %secsignid_encr%.
        identity.put("%secsignid_encr%", session.getUserIdentity());

        StringUtil.replaceKeysWithFlag(pattern, identity, false);

        final long finish = System.currentTimeMillis();
        // The timing covers all three passes and is logged at dump level.
        Logger.logDump("Pattern replacement in " + (finish - start) + " milliseconds processed.");

    }

    protected String getRedirectUrl() {
        String redirect = request.getRedirectTarget();
        // Encodes only when URL-decoding leaves the target unchanged. A target /x?y=1 decodes to
        // itself and gets encoded, while one containing %2F decodes differently and is kept as
        // given. Null passes through.
        if (redirect != null && redirect.equals(StringUtil.urlDecodeUtf8(redirect))) {
            // Re-encode only if nobody else has encoded it before
            redirect = StringUtil.urlEncodeUtf8(redirect);
        }
        return redirect;
    }
}
