/*
 * Handles uploading and removing organization theme logos and fonts. GET replaces the result with
 * a map holding the theme logos and fonts. POST stores an uploaded logo file and an uploaded font
 * file; each is optional and handled independently. DELETE removes one font or logo chosen by a
 * type and an ID path parameter. Each write resets the matching part of the session organization's
 * theme cache, so the change is seen on the next read.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * REST resource for uploading, listing and deleting org theme logos and fonts.
 */
public class OrgThemeLogoFontStep extends CustomThemeConfigPage {

    @Override
    protected void doGet(RequestContext requestContext, Connection cn) throws SecResultException {
        result = getThemeConfiguration(requestContext, cn);
    }

    @Override
    protected void doPost(RequestContext requestContext, Connection cn)
            throws SecSignerException, SQLException, SecResultException {
        HttpRequest request = getRequest();
        DocumentContent logo = request.getFile("logo_file");
        if (logo != null) {
            // A logo is accepted if ImageUtils recognizes its bytes as one of the listed image
            // type codes, if its content is SVG, or if its file name maps to the icon MIME type.
            // Anything else fails with status 400 before anything is stored.
            if (!(ImageUtils.isImageOfType(logo.getContent(), new int[]{1, 3, 2})
                    || StringUtil.isSvg(logo.getContent(), null) || "image/x-icon".equals(MimeTypes.getMimeType(logo.getName())))) {
                throw new SecResultException("Uploaded base64 SAML SP login logo is of an unsupported type.", 400);
            }
            OrgThemeImageService imgSvc = new OrgThemeImageService(requestContext, getIdentityProvider());
            Long logoId = imgSvc.create(logo.getName(), null, logo.getContent(), getSessionOrgId(), cn);
            result.put("orgthemeimageid", logoId);
            String type = getFirstParamValue("type");
            // The new image is linked into the org config only when the posted type is a logo
            // type; otherwise it is just stored and its ID returned.
            if (OrgThemeImageService.isLogoType(type)) {
                OrgConfigDao orgConfigDao = new OrgConfigDao(requestContext, getIdentityProvider());
                orgConfigDao.updateImage(logoId, type, getSessionOrgId(), cn);
            }
            requestContext.getOrgTheme(getSessionOrgId()).resetImages(cn);
        }

        DocumentContent font = request.getFile("font_file");
        if (font != null) {
            // The fontValue parameter gives the name stored together with the uploaded font file.
            String name = getFirstParamValue("fontValue");
            OrgThemeFontService svc = new OrgThemeFontService(requestContext, getIdentityProvider());
            Long fontId = svc.create(font.getName(), null, font.getContent(), name, getSessionOrgId(), cn);
            result.put("orgthemefontid", fontId);
            requestContext.getOrgTheme(getSessionOrgId()).resetFonts(cn);
        }
    }

    @Override
    protected void doDelete(RequestContext requestContext, Connection cn)
            throws SecResultException, SecSignerException, SQLException {
        // Expects exactly two path parameters: the case-sensitive type Font or Logo, followed by
        // the numeric ID. For example, Logo/7 deletes image 7 and then resets the image cache.
        if (getPathParamCount() == 2) {
            String type = getPathParam(0);
            Long id = getPathParamLong(1);
            if ("Font".equals(type)) {
                OrgThemeFontService service = new OrgThemeFontService(requestContext, getIdentityProvider());
                service.delete(id, getSessionOrgId(), cn);
                requestContext.getOrgTheme(getSessionOrgId()).resetFonts(cn);
            } else if ("Logo".equals(type)) {
                OrgThemeImageService service = new OrgThemeImageService(requestContext, getIdentityProvider());
                service.delete(id, getSessionOrgId(), cn);
                requestContext.getOrgTheme(getSessionOrgId()).resetImages(cn);
            } else {
                throw unknownPostedValue("type");
            }
        } else {
            throw wrongParameterCount();
        }
    }

    /**
     * Used by GET, whose result map is replaced entirely by this map of logos and fonts.
     */
    private final Map<String, Object> getThemeConfiguration(final RequestContext lc, final Connection cn) throws SecResultException {
        Map<String, Object> data = new HashMap<>();
        data.put("logos", getThemeLogos(lc, cn));
        data.put("fonts", getThemeFonts(lc, cn));
        return data;
    }

}
