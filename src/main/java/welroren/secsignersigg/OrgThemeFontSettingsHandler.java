/*
 * Manages the theme fonts of the session's organisation. GET returns the organisation's fonts.
 * POST either updates the name and description of the font whose ID is the first path segment, or
 * falls back to the inherited POST. DELETE removes the font given by the single path segment.
 * After every change, the organisation's cached theme is reset so later reads see the new data.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.OrgThemeFont;

/**
 * Handler für Theme-Font-Einstellungen
 */
public class OrgThemeFontSettingsHandler extends CustomThemeConfigPage {

    @Override
    protected void doGet(RequestContext secService, Connection dbConn) throws SecResultException {
        result = getThemeFonts(secService, dbConn);
    }

    @Override
    protected void doPost(RequestContext secService, Connection dbConn) throws SecSignerException, SQLException, SecResultException {
        if (isWrongParamCount()) {
            // When isWrongParamCount reports true, the first path segment is read as the font ID
            // and updated; otherwise the parent POST runs.
            updateOrgThemeFont(getPathParamLong(0), secService, dbConn);
        } else {
            super.doPost(secService, dbConn);
        }
    }

    private final void updateOrgThemeFont(Long fontId, RequestContext secService, Connection dbConn) throws SecResultException, SQLException, SecSignerException {
        Long orgId = getSessionOrgId();

        String fontName = getFirstParamValue("name");
        String fontDesc = getFirstParamValue("description");
        OrgThemeFontService orgThemeFontService = new OrgThemeFontService(secService, getIdentityProvider());
        OrgThemeFont fontData = new OrgThemeFont();
        fontData.setName(fontName);
        // Without a description parameter, the description attribute is named in the selected
        // attributes instead of being given a value.
        if (fontDesc == null) {
            fontData.setSelectedAttributes(new String[] {"description"});
        } else {
            fontData.setDescription(fontDesc);
        }
        // The stored font is loaded so the service can update it against its previous state.
        OrgThemeFont oldFont = orgThemeFontService.getById(fontId, dbConn);
        try {
            long updatedItems = orgThemeFontService.update(fontData,
                                                               oldFont,
                                                               dbConn);
            // Exactly one updated row is required: 0 rows raises not found for the ID, and more
            // than 1 raises an internal error.
            if (updatedItems == 0) {
                throw notFound("OrgThemeFont", (Object) fontId);
            } else if (updatedItems > 1) {
                throw internalError("Updated " + updatedItems + " entries in OrgThemeFont with ID '" + fontId +
                                  "'. Must be exactly 1!");
            }
        } catch (SecSignerException | SQLException | BoException e) {
            // Failures from the service, the database or the business object are wrapped as an
            // internal error.
            throw internalError("Cannot update org theme font", e);
        }
        // Refresh org cache and org settings
        secService.getOrgTheme(orgId).resetFonts(dbConn);
        // Both the font cache and the org configuration are reset, so neither keeps the old font
        // data.
        secService.getOrgTheme(orgId).resetOrgConfig(dbConn);
    }

    @Override
    protected void doDelete(RequestContext secService, Connection dbConn) throws SecSignerException, SQLException, SecResultException {
        // Deletion needs exactly one path segment, the font ID; any other count is rejected.
        if (getPathParamCount() == 1) {
            Long fontId = getPathParamLong(0);
            // Only the font cache is reset after a delete, unlike an update, which also resets the
            // org config.
            new OrgThemeFontService(secService, getIdentityProvider()).delete(fontId, getSessionOrgId(), dbConn);
            // Refresh org cache
            secService.getOrgTheme(getSessionOrgId()).resetFonts(dbConn);
            return;
        } else {
            throw wrongParameterCount();
        }
    }
}
