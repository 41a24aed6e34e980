/*
 * Contract for building email CSS for a group, or for the fonts of an organisation's theme.
 */
package welroren.secsignersigg;

import welroren.bo.EMailGroup;

public interface EmailGroupCssProvider {
   String buildGroupCss(EMailGroup group);

   String buildThemeCss(Long orgId, boolean includeStyleTag);
}
