/*
 * Builds the external signature-portal admin dashboard page. The constructor points the page at
 * its own HTML pattern. createTemplate loads that pattern and inserts the admin meta tags, the
 * external footer and the dashboard body at their placeholders. It then fills the country selects
 * and injects the brand's theme links.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.util.Collections;

public class AdminDashboardExternalPage extends SignaturePortalPage {
	
	public AdminDashboardExternalPage(SecSignWebRequest request, Connection conn) 
	{
		super(request, conn);
		this.setPatternFile("secsignid-admin-dashboard-signatureportal-external.html");
	}
	
	@Override
	protected StringBuilder createTemplate()
	{
		StringBuilder template = this.loadTemplate(this.patternFile);
		StringBuilder metaTags = this.loadTemplate("template_metatags_admin.html");
		replacePlaceholder(metaTags, template, "%template_metatags_admin%");
		StringBuilder footer = this.loadTemplate("signatureportal/signatureportal_signature_external_footer.html");
		replacePlaceholder(footer, template, "%template_footer_admin_external%");
		StringBuilder dashboardTemplate = this.loadTemplateBuilder();
		replacePlaceholder(dashboardTemplate, template, "%dashboard_template%");		
		insertCountrySelects(template);
		// The brand's text list for the current language goes into the template as JSON under the
		// themelinks key.
		StringUtil.replaceKeysWithFlag(
				template, 
				Collections.singletonMap("%themelinks%", Json.toJson(brand.getTextList(getLanguage(), connection))), 
				false);
		return template;
	}
}
