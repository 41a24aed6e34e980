/*
 * Renders the eID view on top of the admin template. It inserts the HTML created by the REST
 * request, the header given to the constructor, the metatags and the external footer. It then
 * fills %themelinks% with the theme texts as JSON and logs the render time at trace level.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.util.Collections;
import java.util.Map;

/**
 * Page for the eID view.
 */
public class EidPage extends AdminPage {
    public String headerHtml;

    public EidPage(SecSignWebRequest request, String headerHtml, Connection connection) {
        super(request, "secsignid-eid.html", connection);
        this.headerHtml = headerHtml;
    }
    @Override
    protected StringBuilder createTemplate() {
        final long start = System.currentTimeMillis();
        StringBuilder result = super.createTemplate();

        // getAdminRequest casts the request, so this page needs a RestRequest.
        replacePlaceholder(getAdminRequest().createHtml(), result, "%dashboard_template%");

        // A null header still clears %headerpattern% through nonNullOrEmpty.
        replacePlaceholder(StringUtil.nonNullOrEmpty(this.headerHtml), result, "%headerpattern%");

        // AdminPage already filled the first %template_metatags_admin%. This call fills one more
        // occurrence, for example one brought in by the inserted content.
        replacePlaceholder(loadTemplate("template_metatags_admin.html"), result, "%template_metatags_admin%");
        replacePlaceholder(loadTemplate("signatureportal/signatureportal_signature_external_footer.html"), result, "%template_footer_admin_external%");

        Map<String, String> ph = Collections.singletonMap("%themelinks%", Json.toJson(brand.getTextList(getLanguage(), this.connection)));
        StringUtil.replaceKeysWithFlag(result, ph, false);

        final long finish = System.currentTimeMillis();
        Logger.logTrace("Rendering html page took " + (finish - start) + "ms.");
        return result;
    }
}
