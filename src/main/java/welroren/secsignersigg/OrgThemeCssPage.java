/*
 * Renders an organization's theme stylesheet. Most stylesheets are themed: their resource is
 * loaded for the org, and fillPlaceholders injects CSS custom properties built from the org's
 * colors, text styles, logo alignments and default font, plus its text templates. Four fixed file
 * names are served plain through the request's pattern loader. StyleSheetBuilder collects the
 * properties and font faces, and its output replaces two marker strings in the template.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import welroren.bo.OrgThemeFont;
import welroren.bo.OrgThemeStyle;

public class OrgThemeCssPage extends TemplatePage {

    private boolean dynamicTheme;
    private DocumentContent compiledPattern;

    public OrgThemeCssPage(SecSignWebRequest request, String pattern, Connection connection) {
        super(request, pattern, connection);

        String fileName = EnvPathUtils.getFileName(pattern);

        // these stylesheets are not themed
        dynamicTheme = (
                !fileName.equals("secsignid_variables.css")
                        && !fileName.equals("login.css")
                        && !fileName.equals("secsignid_id.css")
                        && !fileName.equals("secsignid_dashboard_signatureportal.css")
        );
    }

    @Override
    public boolean isCacheable() {
        // Only themed stylesheets report themselves as cacheable.
        return dynamicTheme;
    }

    @Override
    protected StringBuilder loadTemplate(String patternFile) {
        if (dynamicTheme) {
            try {
                // Themed stylesheets keep the loaded resource in compiledPattern and return null.
                // A load failure is logged and leaves compiledPattern null, so getDocument tries
                // again on its next call.
                this.compiledPattern = WebServer.loadResource(patternFile, getOrgIdOrDefault(), true);
            }
            catch(Exception ex)
            {
                Logger.logExceptionWithMessage(ex, "Cannot get pattern '" + patternFile + "'");
            }
            return null;
        }
        else {
            return request.getPattern(patternFile, true);
        }
    }

    @Override
    public DocumentContent getDocument() {
        // Themed sheets are loaded lazily on the first request for the document.
        if (this.dynamicTheme && compiledPattern == null) {
            loadTemplate(this.patternFile);
        }
        return this.compiledPattern;
    }

    @Override
    protected void fillPlaceholders(StringBuilder buffer) {
        // Inherited placeholders are filled before the theme markers.
        super.fillPlaceholders(buffer);

        // the stored colors; in preview mode the session's colors are laid over them
        Map<String, String> variables = new HashMap<>(brand.getColors(connection));
        // Preview applies only when parameter v is "preview" and a session holds a colors
        // attribute. Its values replace stored colors that have the same keys. putAll runs on a
        // copy, so the brand's own map is untouched.
        if ("preview".equals(request.getFirstParamValue("v"))
                && session != null
                && session.hasAttribute("colors")) {
            variables.putAll(session.getAttribute("colors"));
        }

        StyleSheetBuilder cssBuilder = StyleSheetBuilder.create();

        for (Map.Entry<String, String> item : variables.entrySet()) {
            cssBuilder.addProperty(item.getKey(), item.getValue());
        }
        for (OrgThemeStyle theme : brand.getStyles(connection).values()) {
            // The postfix is the lowercased last space-separated word of the style name. For
            // example, "Heading Large" gives "large" and so --fs-large, --fw-large and --c-large.
            // A style whose name yields an empty postfix adds nothing.
            String postfix = StringUtil.lowerOrEmpty(StringUtil.splitToLinkedList(theme.getStyleName(), ' ').getLast());
            if (postfix.isEmpty()) {
                continue;
            }
            cssBuilder
                    .addPropertyWithPrefix("--fs-", postfix, theme.getFontSize())
                    .addPropertyWithPrefix("--fw-", postfix, theme.getFontWeight())
                    .addPropertyWithPrefix("--c-", postfix, theme.getColor());
        }
        // The service and login logo alignments are turned into horizontal alignment values.
        cssBuilder
                .addProperty("--logo-position", AlignmentTypeBl.toHorizontalAlign(brand.getOrgConfig(connection).getServiceLogoAlignm()))
                .addProperty("--logo-login-position", AlignmentTypeBl.toHorizontalAlign(brand.getOrgConfig(connection).getLoginLogoAlignm()));

        // check custom font
        if (brand.getDefaultFont(connection) != null) {

            OrgThemeFont orgThemeFont = brand.getDefaultFont(connection);
            if (orgThemeFont != null) {
                // The family is the font's name without its extension, so "Brand.woff2" gives
                // "Brand", and it is also set as --font-family. The source is the font's data URI.
                cssBuilder.addFontFace(
                        EnvPathUtils.stripExtension(orgThemeFont.getName()),
                        orgThemeFont.getFontStyle(),
                        orgThemeFont.getFontWeight(),
                        brand.getDefaultFontDataUri(connection)
                );

            }
        }

        // The property list replaces the --orgthemecssstyles:0 marker and the font faces replace
        // @orgthemefontfaces{}. No selector or style tag is set, so only bare declarations are
        // inserted.
        replacePlaceholder(cssBuilder.selectorBlockToCss(), buffer, "--orgthemecssstyles:0");
        replacePlaceholder(cssBuilder.getFontFaceCss(), buffer, "@orgthemefontfaces{}");

        // replace the placeholders with the template options
        StringUtil.replaceKeysWithFlag(buffer, MapHelper.toStringMap(brand.getTextTemplateMap(getLanguage(), connection)), false);
    }


}
