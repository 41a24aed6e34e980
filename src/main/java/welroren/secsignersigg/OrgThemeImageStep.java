/*
 * Manages single organization theme images by ID, building on the logo and font step. GET replaces
 * the result with the theme logos. POST on a REST-default path renames one image and re-links its
 * types, and otherwise falls back to the parent's upload handling. DELETE removes one image by ID.
 * After each change the theme image cache of the session organization is reset, so later reads see
 * the new data.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.bo.OrgThemeImage;

/**
 * REST resource for reading, updating and deleting org theme images.
 */
public class OrgThemeImageStep extends OrgThemeLogoFontStep {

    @Override
    protected void doGet(RequestContext requestContext, Connection cn) throws SecResultException {
        result = getThemeLogos(requestContext, cn);
    }

    @Override
    protected void doPost(RequestContext requestContext, Connection cn)
            throws SecSignerException, SQLException, SecResultException {
        // On a REST-default path, path parameter 0 is the ID of the image to update; any other
        // POST is handled as an upload by the parent step.
        if (isUsingRestDefaults()) {
            updateOrgThemeImage(getPathParamLong(0), requestContext, cn);
        } else {
            super.doPost(requestContext, cn);
        }
    }

    /**
     * Updates the name and description of one image, then assigns the image to each posted type,
     * and finally resets both the images and the org config of the cached theme. A missing
     * description is marked as a selected attribute rather than set, the same pattern
     * updateTotpSecret uses to remove a value.
     */
    private final void updateOrgThemeImage(final Long id, final RequestContext lc, final Connection cn)
            throws SecResultException {
        final Long orgId = getSessionOrgId();
        final String name = getFirstParamValue("name");
        final String description = getFirstParamValue("description");
        OrgThemeImageService imageSvc = new OrgThemeImageService(lc, getIdentityProvider());
        final OrgThemeImage orgThemeImage = new OrgThemeImage();
        orgThemeImage.setName(name);
        if (description == null) {
            orgThemeImage.setSelectedAttributes(new String[] {"description"});
        } else {
            orgThemeImage.setDescription(description);
        }
        try {
            final OrgThemeImage existingImage = imageSvc.getById(id, cn);
            long updated = imageSvc.update(orgThemeImage, existingImage, cn);
            // Zero updated rows means no image matched the ID, which is reported as not found.
            // More than one updated row is an internal error, because the ID must match exactly
            // one row.
            if (updated == 0) {
                throw notFound("OrgThemeImage", (Object) id);
            } else if (updated > 1) {
                throw internalError("Updated " + updated + " entries in OrgThemeImage with ID '" + id
                        + "'. Must be exactly 1!");
            }
        } catch (SecSignerException | SQLException | BoException e) {
            throw internalError("Cannot update org theme image", e);
        }

        if (hasParameter("types")) {
            OrgConfigDao orgConfigDao = new OrgConfigDao(lc, getIdentityProvider());
            for (String type : MapHelper.getStringList(getParams(), "types")) {
                try {
                    orgConfigDao.updateImage(id, type, orgId, cn);
                } catch (SecSignerException | SQLException e) {
                    throw internalError("Cannot update type of org theme image", e);
                }
            }
        }
        // Both caches are reset because the image row and possibly its type links in the org
        // config changed.
        lc.getOrgTheme(orgId).resetImages(cn);
        lc.getOrgTheme(orgId).resetOrgConfig(cn);
    }

    @Override
    protected void doDelete(RequestContext requestContext, Connection cn)
            throws SecResultException, SecSignerException, SQLException {
        // Exactly one path parameter, the image ID, is accepted; any other count is rejected.
        if (getPathParamCount() == 1) {
            Long id = getPathParamLong(0);

            final OrgThemeImageService service = new OrgThemeImageService(requestContext, getIdentityProvider());
            service.delete(id, getSessionOrgId(), cn);
            requestContext.getOrgTheme(getSessionOrgId()).resetImages(cn);
        } else {
            throw wrongParameterCount();
        }
    }

}
