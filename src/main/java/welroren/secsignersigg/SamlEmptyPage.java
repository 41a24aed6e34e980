/*
 * Adds nothing to SamlBasePage and renders exactly as that base page does.
 */
package welroren.secsignersigg;

public class SamlEmptyPage extends SamlBasePage
{
}
