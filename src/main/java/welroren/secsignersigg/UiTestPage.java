package welroren.secsignersigg;

public class UiTestPage extends SignaturePageBase
{
    @Override
    public StringBuilder getTemplate()
    {
        return buildPage("signatureportal/signatureportal_uitest.html");
    }
}
