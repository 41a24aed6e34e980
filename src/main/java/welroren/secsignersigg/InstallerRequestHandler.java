package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Request handler for the installer pages; it keeps no session and sends no cookies.
 */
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
        // Any path holding ".." is refused with 403 before dispatch, so no branch below can leave
        // the served directory.
        if(path.contains("..")) {
            sendError(403, "can't access parent-directory of serverroot-directory.",
                "Requested path/document is '" + path + "'.", true);
            return;
        }

        switch(request.getMethodCode()) {
        case 1:
            // An empty path, "/" and the index name all render the same installer start page.
            if(path.isEmpty() || path.equals("/") || path.equals("installer_index.html"))
                sendPage(new JdbcDriverInfoPage(this, "installer_index.html"));
            else if(path.equals("js/secsignid_installer.js")) {
                // replace the template tags in the installer script
                DocumentContent resp;
                try {
                    // The script is loaded as a resource and its template tags are filled for the
                    // request's language before it is sent.
                    resp = WebServer.loadResource("js/secsignid_installer.js", 1L, true);
                } catch(IOException ex) {
                    Logger.logException(ex);
                    Logger.logError("Can't load js/secsignid_installer.js: " + ex.getLocalizedMessage());
                    // A failure to load the script is logged and then thrown as an error, so the
                    // request produces no response body here.
                    throw new IllegalAccessError("Can't load js/secsignid_installer.js: " + ex.getLocalizedMessage());
                }
                String content = new String(resp.getContent(), StandardCharsets.UTF_8);
                StringBuilder buf = new StringBuilder(content);
                buf = LocalizationUtil.localize(buf, getLanguage(), null);
                // The script is read as UTF-8 but written back in the request charset, so the two
                // may differ.
                byte[] modContent = buf.toString().getBytes(getCharset());

                resp = new DocumentContent(modContent, null, path);
                sendContent(200, resp, false, true, false);
            } else
                serveFileOptions(path, true, true);
            Logger.logInfo("Installer GET: " + path);
            break;
        // Method code 2 is accepted and nothing is sent.
        case 2:
            break;
        case 3:
        // Codes 3 and 4 only log the parameter count and names; no response is written.
        case 4: {
            Logger.logInfo("SetupWizard POST total:" + request.getParameterCount());
            Set<String> names = request.getParameterNames();
            Logger.logInfo("SetupWizard POST parameters:" + names);
        }
        break;
        default:
            Logger.logError("BAD_REQUEST 400");
            sendError(400, "bad request: 400", null, true);
            break;
        }
    }

    protected TemplatePage getStartPage (Connection con)
    {
        return new JdbcDriverInfoPage(this, "installer_index.html");
    }

    protected TemplatePage getErrorPage(Connection con)
    {
        return new JdbcDriverInfoPage(this, "installer_index.html");
    }

    protected AuthSessionService getSessionService () {
        // Without a session service, cookie name and allowed session, the installer never
        // establishes a session.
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
        // Requests without a form body leave the stream unread.
        if(!request.hasFormBody()) return;

        final String contentType = HttpMessage.stripParameters(request.getContentType());
        // "comma" is true for any known content type other than URL-encoded forms; a null content
        // type counts as not comma and is decoded.
        boolean comma = contentType != null && !contentType.equals("application/x-www-form-urlencoded");
        // JSON, XML, multipart and URL-encoded (or missing) types are decoded; any other type
        // leaves the body undecoded.
        if(comma && (contentType.equals("application/json") || contentType.equals("application/xml")))
            request.decodeBody(in);
        else if(comma && contentType.equals("multipart/form-data"))
            request.decodeBody(in);
        else if(!comma)
            request.decodeBody(in);
    }
}
