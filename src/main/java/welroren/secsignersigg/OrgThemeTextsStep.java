/*
 * Serves the organization theme texts. GET copies the theme texts into the result, and POST saves
 * the posted parameters as texts after a permission check. DELETE either removes one language from
 * a group of texts or, when there are no path parameters, calls saveTexts on the cached org theme.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

import welroren.bo.OrgThemeText;

/**
 * REST resource for reading, saving and deleting the org theme texts.
 */
public class OrgThemeTextsStep extends CustomThemeConfigPage {

    @Override
    protected void doGet(RequestContext requestContext, Connection cn) throws SecResultException {
        result.putAll(getThemeTexts(requestContext, cn));
    }

    @Override
    protected void doPost(RequestContext requestContext, Connection cn) throws SecSignerException, SQLException, SecResultException {
        // check access right before storing the theme texts
        if (!permissionChecker.hasPermission("welroren.secsignid.rest.custom.v1.Text.getThemeTexts", requestContext, cn)) {
            // Without the checked permission the caller gets status 403, and saveTexts is not
            // called.
            throw new SecResultException("User '" + permissionChecker.getUserName() + "' is not allowed to change theme text configuration.", 403);
        }
        saveTexts(getParams(), requestContext, cn);
    }

    @Override
    protected void doDelete(RequestContext requestContext, Connection cn)
            throws SecResultException, SecSignerException, SQLException {
        // With two path parameters, the first selects a text group and the second names the
        // language to remove. For type meta or link, only texts whose key starts with that word
        // are affected. For any other type, every text whose key starts with neither meta nor link
        // is affected. For example, meta/en touches only keys beginning with meta, while body/en
        // touches all the rest.
        if (getPathParamCount() == 2) {
            String type = getPathParam(0);
            String language = getPathParam(1);
            boolean isMetaOrLink = false;
            if ("meta".equals(type) || "link".equals(type)) {
                isMetaOrLink = true;
            }
            TranslationDao translationDao = new TranslationDao(requestContext, DaoConfig.create());
            OrgTheme orgTheme = requestContext.getOrgTheme(getSessionOrgId());
            for (Map.Entry<String, OrgThemeText> entry : orgTheme.getTexts(cn).entrySet()) {
                if (isMetaOrLink) {
                    if (entry.getKey().startsWith(type)) {
                        deleteTextLanguage(entry.getValue(), language, translationDao, cn);
                    }
                } else if (!entry.getKey().startsWith("meta") && !entry.getKey().startsWith("link")) {
                    deleteTextLanguage(entry.getValue(), language, translationDao, cn);
                }
            }
            // Reset after the loop, so the cached texts are reloaded without the deleted
            // translations.
            orgTheme.resetTexts(cn);
        } else if (getPathParamCount() == 0) {
            // With no path parameters, the delete request calls saveTexts on the cached theme
            // instead of deleting anything.
            requestContext.getOrgTheme(getSessionOrgId()).saveTexts(cn);
        } else {
            throw wrongParameterCount();
        }
    }

    /**
     * Removes this language's translation for both the text and its link text, skipping whichever
     * ID is null; only the count for the main text is logged.
     */
    private final void deleteTextLanguage(OrgThemeText text, String language, TranslationDao dao, Connection cn)
            throws SecSignerException, SQLException {
        if (text.getTextId() != null) {
            long deleted = dao.deleteTranslation(text.getTextId(), language, cn);
            Logger.logTrace("Deleted " + deleted + " entries for language " + language + "' for org theme text '"
                    + text.getTextName() + "'");
        }
        if (text.getLinkTextId() != null) {
            dao.deleteTranslation(text.getLinkTextId(), language, cn);
        }
    }

    @Override
    public StringBuilder createHtml() {
        return getPatternText("pattern/pattern_custom_preview.html")
                .append(getPatternText("pattern/pattern_custom_texts.html"));
    }

}
