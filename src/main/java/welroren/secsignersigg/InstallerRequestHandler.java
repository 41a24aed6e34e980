/*
 * Serves the setup wizard: the installer's pages and files, a localized installer script, and two
 * JSON steps that first test database settings and then store them and create the first
 * organization. Posted fields whose names contain a dot are laid over the loaded configuration and
 * tested by opening one main database connection. On the setup step they are also appended to the
 * settings file, the databases are opened and the root admin request is run. The handler keeps no
 * session, sends no cookies and uses the installer index page as both start and error page.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.bo.Org;
import welroren.common.PropertyUtil;
import welroren.user.bo.Person;
import welroren.user.bo.UserId;

public class InstallerRequestHandler extends SecSignWebRequest
{
    public InstallerRequestHandler(WebConnection conn)
    {
        super(conn);
    }

    @Override
    protected void dispatch()
    {
        String path;
        HttpRequest request = getRequest();
        path = request.getPath();
        // A path containing two dots is answered with 403 and goes no further, whatever the method
        // code.
        if(path.contains("..")) {
            sendError(403, "can't access parent-directory of serverroot-directory.",
                "Requested path/document is '" + path + "'.", true);
            return;
        }

        // Code 1 serves the index page, the script or a file and logs the path; code 2 sends
        // nothing; codes 3 and 4 run the wizard steps; any other code gets 400.
        switch(request.getMethodCode()) {
        case 1:
            // An empty path, a lone slash and the index name all get the same index page.
            if(path.isEmpty() || path.equals("/") || path.equals("/installer_index.html"))
                sendPage(new JdbcDriverInfoPage(this, "installer_index.html"));
            else if(path.equals("/js/secsignid_installer.js")) {
                // replace the template tags in the installer script
                DocumentContent resp;
                try {
                    // The script is read as UTF-8 and localized, then encoded in the request's
                    // charset, so the bytes sent can differ from the stored file. A load failure
                    // is logged and thrown as an IllegalAccessError.
                    resp = WebServer.loadResource("js/secsignid_installer.js", 1L, true);
                } catch(IOException ex) {
                    Logger.logException(ex);
                    Logger.logError("Can't load js/secsignid_installer.js: " + ex.getLocalizedMessage());
                    throw new IllegalAccessError("Can't load js/secsignid_installer.js: " + ex.getLocalizedMessage());
                }
                String content = new String(resp.getContent(), StandardCharsets.UTF_8);
                StringBuilder buf = new StringBuilder(content);
                buf = LocalizationUtil.localize(buf, getLanguage(), null);
                byte[] modContent = buf.toString().getBytes(getCharset());

                resp = new DocumentContent(modContent, null, path);
                sendContent(200, resp, false, true, false);
            } else
                serveFileOptions(path, true, true);
            Logger.logInfo("Installer GET: " + path);
            break;
        case 2:
            break;
        case 3:
        case 4: {
            // Only /connectiontest and /setup are answered, both with the map from setup as JSON;
            // only /setup saves anything, and other paths get 404.
            Logger.logInfo("SetupWizard POST total:" + request.getParameterCount());
            Set<String> names = request.getParameterNames();
            Logger.logInfo("SetupWizard POST parameters:" + names);
            // the wizard's steps: the connection test, and the setup with the tested settings
            if(path.equals("/connectiontest") || path.equals("/setup"))
                sendJson(Json.toJson(setup(path.equals("/setup")), true, false));
            else
                sendError(404, "not found: " + path, null, true);
        }
        break;
        default:
            Logger.logError("BAD_REQUEST 400");
            sendError(400, "bad request: 400", null, true);
            break;
        }
    }

    /**
     * Returns the given settings with the posted ones (the fields named as settings, such as
     * secpkidb.DBType) in their place.
     */
    protected PropertyUtil getPostedSettings(PropertyUtil settings)
    {
        // Only names containing a dot count as settings, so fields such as orgname stay out; a
        // missing value is stored as an empty string. The given object is changed in place.
        for(String name : getRequest().getParameterNames()) {
            String value = getFirstParamValue(name);
            if(name.contains("."))
                settings.put(name, value == null ? "" : value);
        }
        return settings;
    }

    /**
     * Opens a connection to the main database with the given settings; the result tells whether it
     * opened, and why not.
     */
    static Map<String, Object> testConnection(PropertyUtil settings)
    {
        Map<String, Object> result = new LinkedHashMap<>();
        try {
            // Builds a ServerConfig from the settings, then opens and at once closes one
            // connection. Any SQL, IO or runtime failure gives connectionSuccess false and the
            // exception's message under error.
            AbstractSqlDatabase db = AbstractSqlDatabase.create(new ServerConfig(settings),
                RequestContext.getInstance(), SecAppServerStart.MAIN_DATABASE);
            db.closeConnection(db.openConnection());
            result.put("connectionSuccess", Boolean.TRUE);
        } catch(SQLException | IOException | RuntimeException ex) {
            Logger.logWarning("SetupWizard connection test failed: " + ex.getMessage());
            result.put("connectionSuccess", Boolean.FALSE);
            result.put("error", ex.getMessage());
        }
        return result;
    }

    /**
     * The connection test of the posted settings, and with save the setup: appends them to the
     * settings file, opens the database as the start does (creating the tables of an empty one) and
     * creates the first organization with its admin through the root admin request.
     */
    protected Map<String, Object> setup(boolean save)
    {
        Map<String, Object> result;
        try {
            PropertyUtil settings = getPostedSettings(ConfigLoader.getConfiguration());
            // With save false, or when the test fails, the test's map is the whole answer.
            result = testConnection(settings);
            if(!save || !Boolean.TRUE.equals(result.get("connectionSuccess")))
                return result;
            StringWriter out = new StringWriter();
            // Only the posted settings are written, through a fresh PropertyUtil, and appended to
            // the end of the file the configuration came from.
            getPostedSettings(new PropertyUtil()).store(out, "Written by the setup wizard");
            Files.write(Paths.get(settings.getOriginalFilePath()), out.toString().getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
            Logger.logInfo("SetupWizard: settings written to " + settings.getOriginalFilePath());
            result.put("settingsSaved", Boolean.TRUE);

            RequestContext ctx = RequestContext.getInstance();
            // The configuration is fetched again after the write and set into the context before
            // the databases are opened.
            ctx.setConfiguration(ConfigLoader.getConfiguration());
            SecAppServerStart.openDatabases(ctx, ctx.getSettings());
            result.put("tablesCreated", Boolean.TRUE);
            // The answer then holds connectionSuccess, settingsSaved, tablesCreated and the keys
            // from createFirstOrg.
            result.putAll(createFirstOrg(ctx));
        } catch(Exception ex) {
            Logger.logException(ex);
            // A failure replaces the whole map, so keys set before it, such as settingsSaved, are
            // dropped in favour of setupSuccess false and the message.
            result = new LinkedHashMap<>();
            result.put("setupSuccess", Boolean.FALSE);
            result.put("error", ex.getMessage());
        }
        return result;
    }

    /**
     * Creates the first organization and its admin from the posted fields, as the admin client's
     * root admin request does; the licence decides as for that request.
     */
    protected Map<String, Object> createFirstOrg(RequestContext ctx) throws Exception
    {
        Map<String, Object> result = new LinkedHashMap<>();
        // When the licence refuses the root admin request's name, orgCreated is false and nothing
        // is written.
        if(!ctx.getLicence().isLicensed(new RootAdminRequest().getRequestName(), false, true)) {
            result.put("orgCreated", Boolean.FALSE);
            result.put("error", "The licence does not allow to create the first organization.");
            return result;
        }
        Org org = new Org();
        org.setName(getFirstParamValue("orgname"));
        org.setShortName(getFirstParamValue("orgshortname"));
        Person person = new Person();
        person.setFirstName(getFirstParamValue("firstname"));
        person.setLastName(getFirstParamValue("lastname"));
        person.setEmail(getFirstParamValue("email"));
        UserId admin = new UserId();
        admin.setPerson(person);
        RootAdminRequest request = new RootAdminRequest();
        request.setRootOrg(org);
        request.setRootUserId(admin);
        Connection con = ctx.openConnection();
        try {
            // Insert and commit share one connection. orgCreated is true only for status code 0,
            // and the status message is added either way.
            DeleteResponse response = new UserIdService(ctx, null).insertRootAdmin(con, request);
            ctx.commit(con);
            result.put("orgCreated", Boolean.valueOf(response.getStatusCode() == 0));
            result.put("status", response.getStatusMsg());
        } catch(Exception ex) {
            // The work is rolled back and the exception rethrown to setup; the connection is
            // released on every path.
            ctx.rollback(con, ex);
            throw ex;
        } finally {
            ctx.releaseConnection(con);
        }
        return result;
    }

    protected TemplatePage getStartPage (Connection con)
    {
        return new JdbcDriverInfoPage(this, "installer_index.html");
    }

    protected TemplatePage getErrorPage(Connection con)
    {
        return new JdbcDriverInfoPage(this, "installer_index.html");
    }

    /**
     * Without a session service, a cookie name or an allowed session, the installer answers every
     * request without a session.
     */
    protected AuthSessionService getSessionService () {
        return null;
    }

    @Override
    protected String getSessionCookieName ()
    {
        return null;
    }

    protected boolean isAllowedSession (String baseUrl, Connection con)
    {
        return false;
    }

    @Override
    @NotNull
    protected List<Cookie> getCookies ()
    {
        return Collections.emptyList();
    }

    protected List<Cookie> getResponseCookies ()
    {
        return Collections.emptyList();
    }

    protected void refreshState () { }

    @Override
    protected void readBody (HttpRequest request, InputStream in) throws IOException, SecSignerException
    {
        // Only form bodies are read.
        if(!request.hasFormBody()) return;

        final String contentType = HttpMessage.stripParameters(request.getContentType());
        // The body is decoded for a missing or URL-encoded content type and for JSON, XML or
        // multipart; any other type leaves it undecoded.
        boolean comma = contentType != null && !contentType.equals("application/x-www-form-urlencoded");
        if(comma && (contentType.equals("application/json") || contentType.equals("application/xml")))
            request.decodeBody(in);
        else if(comma && contentType.equals("multipart/form-data"))
            request.decodeBody(in);
        else if(!comma)
            request.decodeBody(in);
    }
}
