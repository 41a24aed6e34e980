/*
 * Serves the theme colour settings. GET adds the organisation's current theme colours to the
 * response map. POST saves the request parameters as colours, and DELETE resets them. The page is
 * the preview pattern followed by the colour editor pattern.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Handler für Theme-Farb-Einstellungen
 */
public class CustomColorsHandler extends CustomThemeConfigPage {
    @Override
    protected void doGet(RequestContext secService, Connection dbConn) throws SecResultException {
        // putAll adds the colours to whatever the result map already holds instead of replacing
        // it.
        result.putAll(getThemeColors(secService, dbConn));
    }

    @Override
    protected void doPost(RequestContext secService, Connection dbConn) throws SecSignerException, SQLException {
        // The parameters are flattened to a string map before being saved as colours.
        saveColors(MapHelper.toStringMap(getParams()), secService, dbConn);
    }

    @Override
    protected void doDelete(RequestContext secService, Connection dbConn) throws SecSignerException, SQLException {
        resetColors(secService, dbConn);
    }

    @Override
    public StringBuilder createHtml() {
      return getPatternText("pattern/pattern_custom_preview.html")
          .append(getPatternText("pattern/pattern_custom_colors.html"));
    }
}
