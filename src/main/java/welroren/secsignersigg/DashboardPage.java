/*
 * Renders the external admin dashboard from its own pattern file, bypassing the AdminDashboardPage
 * template. It splices in the admin metatags, the external signature portal footer and the builder
 * from loadTemplateBuilder(), then fills %themelinks% with the theme's text list as JSON.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.util.Collections;
import java.util.Map;

/**
 * Page for the external admin dashboard.
 */
public class DashboardPage extends AdminDashboardPage {
    public DashboardPage(SecSignWebRequest request, Connection connection) {
        super(request, connection);
        // Replaces the pattern file set by the parent constructor, before any rendering.
        setPatternFile("secsignid-admin-dashboard-external.html");
    }
    @Override
    protected StringBuilder createTemplate() {
        StringBuilder result;

        result = loadTemplate(this.patternFile);
        replacePlaceholder(loadTemplate("template_metatags_admin.html"), result, "%template_metatags_admin%");
        replacePlaceholder(loadTemplate("signatureportal/signatureportal_signature_external_footer.html"),
                result, "%template_footer_admin_external%");
        replacePlaceholder(loadTemplateBuilder(), result, "%dashboard_template%");

        Map<String, String> ph = Collections.singletonMap("%themelinks%", Json.toJson(brand.getTextList(getLanguage(), this.connection)));
        StringUtil.replaceKeysWithFlag(result, ph, false);
        return result;
    }
}
