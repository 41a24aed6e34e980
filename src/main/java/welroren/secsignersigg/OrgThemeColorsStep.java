/*
 * Serves the organization's theme colors. GET copies the stored theme styles into the result, POST
 * saves the posted parameters as styles after a permission check, and DELETE resets the styles.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * REST resource for reading, saving and resetting the org theme colors.
 */
public class OrgThemeColorsStep extends CustomThemeConfigPage {

    @Override
    protected void doGet(RequestContext requestContext, Connection cn) throws SecResultException {
        result.putAll(getThemeStyles(requestContext, cn));
    }

    @Override
    protected void doPost(RequestContext requestContext, Connection cn) throws SecSignerException, SQLException, SecResultException {
        // check access right before storing the theme styles
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.custom.v1.LogoFont.getThemeLogosAndFonts", requestContext, cn)) {
            // A caller who lacks the permission named by the literal key above gets status 403,
            // and saveStyles is never reached.
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to change theme styles configuration.", 403);
        }
        saveStyles(getParams(), requestContext, cn);
    }

    @Override
    protected void doDelete(RequestContext requestContext, Connection cn) throws SecSignerException, SQLException {
        // Resets the styles without reading any path parameter and without the permission check
        // that POST applies.
        resetStyles(requestContext, cn);
    }

    @Override
    public StringBuilder createHtml() {
        return getPatternText("pattern/pattern_custom_colors.html");
    }

}
