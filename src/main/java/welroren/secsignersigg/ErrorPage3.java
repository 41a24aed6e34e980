package welroren.secsignersigg;

/**
 * Basic layout page for error messages.
 */
public class ErrorPage3 extends SignaturePageBase {

    @Override
    public StringBuilder createHtml() {
        return buildPage("signatureportal/signatureportal_error.html");
    }
}
