/*
 * Base of the portal pages: the template from the base class gets the meta tags, header and footer
 * templates put into its placeholders.
 */
package welroren.secsignersigg;

import java.sql.Connection;

abstract class PortalPageBase extends TemplatePage
{
    protected PortalPageBase(PortalRequestHandler2 handler, String dashboardHtmlLayoutFileName, Connection connection)
    {
        super(handler, dashboardHtmlLayoutFileName, connection);
    }

    @Override
    protected StringBuilder createTemplate()
    {
        // The page template must be built first, since the three parts are put into its
        // placeholders by name.
        StringBuilder buf = super.createTemplate();
        StringBuilder metaTags = loadTemplate("template_metatags.html", false);
        replacePlaceholder(metaTags, buf, "%template_metatags%");
        StringBuilder header = loadTemplate("template_header.html");
        replacePlaceholder(header, buf, "%template_header%");
        StringBuilder footer = loadTemplate("template_footer.html");
        replacePlaceholder(footer, buf, "%template_footer%");
        return buf;
    }
}
