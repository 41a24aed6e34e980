/*
 * Builds CSS for email rendering from an organisation's theme. buildGroupCss emits an optional
 * font face bound to a CSS variable for the group's font, plus a root rule of colour variables in
 * which group values override the theme defaults. buildThemeCss emits a font face for each theme
 * font, optionally wrapped in a style tag. Themes come from the injected RequestContext, and fonts
 * are read through the injected connection.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.util.Iterator;
import java.util.Objects;

import welroren.bo.EMailGroup;
import welroren.bo.OrgThemeFont;

@ServiceComponent
public class EmailGroupCssBuilder implements EmailGroupCssProvider {
   @InjectDependency
   private RequestContext daoFactory;
   @InjectDependency
   private Connection connection;

   public EmailGroupCssBuilder() {
   }

   public String buildGroupCss(EMailGroup group) {
      // The group and its org id must be non-null. A null fails with NullPointerException before
      // any theme lookup.
      Objects.requireNonNull(group, "Cannot create email group CSS snippet. EmailGroup is null.");
      Objects.requireNonNull(group.getOrgId(), "Cannot create email group CSS snippet. OrgId of EmailGroup is null.");
      StyleSheetBuilder builder = StyleSheetBuilder.create();
      OrgTheme theme = this.daoFactory.getOrgTheme(group.getOrgId());
      // A font face is added only when the group names a font and the theme resolves it. The
      // colour variables are emitted either way. The font family is the font file name with its
      // extension removed.
      if (group.getEmailFontId() != null) {
         OrgThemeFont font = theme.getGroupFont(group, this.connection);
         if (font != null) {
            builder.addFontFaceWithVariable(EnvPathUtils.stripExtension(font.getName()), font.getFontStyle(), font.getFontWeight(), theme.getGroupFontDataUri(group, this.connection), "--email-font-family");
         }
      }

      // Each colour uses the group's value when it is non-null and otherwise the theme default for
      // the same variable name. The border radius always comes from the theme.
      return builder.setSelector("root").addProperty("--email-font", StringUtil.nonNullOrDefault(group.getFontColor(), theme.getDefaultColor("--email-font"))).addProperty("--email-summary-bg", StringUtil.nonNullOrDefault(group.getSummaryBgColor(), theme.getDefaultColor("--email-summary-bg"))).addProperty("--email-bg", StringUtil.nonNullOrDefault(group.getBgColor(), theme.getDefaultColor("--email-bg"))).addProperty("--border-radius", theme.getColor("--border-radius")).toCss();
   }

   public String buildThemeCss(Long orgId, boolean includeStyleTag) {
      OrgTheme theme = this.daoFactory.getOrgTheme(orgId);
      StyleSheetBuilder builder = StyleSheetBuilder.create();
      if (includeStyleTag) {
         builder.withStyleTag();
      }

      // The raw Iterator requires casting each element to OrgThemeFont.
      Iterator iterator = theme.getFonts(this.connection).iterator();

      while(iterator.hasNext()) {
         OrgThemeFont font = (OrgThemeFont)iterator.next();
         builder.addFontFace(EnvPathUtils.stripExtension(font.getName()), font.getFontStyle(), font.getFontWeight(), theme.getFontDataUri(font));
      }

      // Only the font-face part of the builder is returned.
      return builder.getFontFaceCss();
   }
}
