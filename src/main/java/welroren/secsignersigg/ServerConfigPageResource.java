/*
 * Serves the server configuration page as HTML and carries no REST data of its own. A GET that
 * uses the default REST path parameters and every POST are rejected as a wrong parameter count,
 * and DELETE is refused as not allowed.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

/**
 * Displays the server configuration page.
 */
public class ServerConfigPageResource extends RestRequest {

    @Override
    protected Set<Integer> allowedMethods() {
        return methodsGetPost;
    }

    @Override
    protected void doGet(RequestContext reqinit, Connection dbc) throws SQLException, SecSignerException, SecResultException {
        if(isUsingRestDefaults()) {
            throw wrongParameterCount();
        }
    }

    @Override
    protected void doPost(RequestContext reqinit, Connection dbc)
            throws SQLException, SecSignerException, SecResultException {
        throw wrongParameterCount();
    }

    @Override
    protected void doDelete(RequestContext reqinit, Connection dbc) throws SQLException, SecSignerException, SecResultException {
        throw methodNotAllowed();
    }

    
    @Override
    public StringBuilder createHtml() {
        // The checks fragment comes first, followed in this order by the four SMTP dialog
        // fragments and the details fragment. Placeholders in all six are then filled from the
        // result map in a single pass.
        final StringBuilder page = getPatternText("pattern/pattern_serverconfig_checks.html");
        page.append(   getPatternText("pattern/pattern_smtpconfig_adminconfig_dialog.html"));
        page.append(   getPatternText("pattern/pattern_smtpconfig_signconfig_dialog.html"));
        page.append(   getPatternText("pattern/pattern_smtpconfig_verifyconfig_dialog.html"));
        page.append(   getPatternText("pattern/pattern_smtpconfig_inboxconfig_dialog.html"));
        page.append(   getPatternText("pattern/pattern_smtpconfig_details.html"));
        StringUtil.replaceKeys(page, toReplacementMap(result));
        return page;
    }

}
