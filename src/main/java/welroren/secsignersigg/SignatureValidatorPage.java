/*
 * Shows the signature validator page to sessions that hold the Signature.Verification right.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

public class SignatureValidatorPage extends SignaturePageBase {

    @Override
    protected void doGet(RequestContext requestContext, Connection connection)
            throws SQLException, SecSignerException, SecResultException
    {
        // The right is checked before the parent loads any portfolio or archive data.
        requireRight("welroren.secsignid.rest.signatureportal.v1.Signature.Verification", requestContext, connection);

        super.doGet(requestContext, connection);
    }

    @Override
    public StringBuilder createHtml() {
        return buildPage("signatureportal/signatureportal_signaturevalidator.html");
    }
}
