/*
 * Renders the UI test template after the shared config and licence templates.
 */
package welroren.secsignersigg;

public class UiTestPage extends SignaturePageBase
{
    @Override
    public StringBuilder createHtml()
    {
        return buildPage("signatureportal/signatureportal_uitest.html");
    }
}
