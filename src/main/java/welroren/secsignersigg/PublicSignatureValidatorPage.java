/*
 * Serves the public signature validator without a login. It checks the licence option and makes
 * sure the request runs in a validator session of type 10, reusing or creating that session. It
 * then fills the result map with the external session hash and a Verify page state.
 * getTemplatesForSubtask supplies the process list and validator templates for the page.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Page handler for the public signature validator.
 */
public class PublicSignatureValidatorPage extends ExternalSignaturePage2
{
    @Override
    protected void doGet(RequestContext requestContext, Connection connection)
            throws SQLException, SecSignerException, SecResultException
    {
        DateUtil2 licenceServlet = requestContext.getLicence();
        if (! licenceServlet.isPublicValidatorAllowed())
        {
            throw new SecResultException("Signature Validator Public is not allowed." +
                    " Licence option is missing. Inform the administrator.", 403);
        }

        // 10 is the session type of the public validator.
        if (this.session != null && this.session.getSessionType() != 10)
        {
            // A logged-in session of another type is refused with 400 rather than ended; an
            // anonymous one is ended and dropped so that a new validator session is created below.
            if (session.isLoggedIn())
            {
                throw new SecResultException(
                    "Could not process public signature request. Session is of wrong type.", 400);
            }
            this.session.end();
            this.session = null;
        }

        ExternalValSession externalSession;
        if (this.session == null)
        {
            externalSession = (ExternalValSession) createSession(
                null,
                null,
                10, true);
            this.session = externalSession;
        }
        else
        {
            externalSession = (ExternalValSession) this.session;
        }

        loadWorkflowConf(result, requestContext, connection);

        result.put("externalsession", true);
        result.put("externalhash", ((ExternalSession) this.session).getSecretHash());
        // Both secret keys are put as null; of the session secret only its hash goes into the
        // result map.
        result.put("externalsessionsecret", null);
        result.put("encrexternalsessionsecret", null);
        result.put("workflowactiontypeid", 1);

        String subtaskName = "Verify";
        result.put("currentpage", subtaskName);

        WorkflowSubtask verificationSignSubtask = externalSession.getDocumentState(subtaskName);
        // The Verify state is created only on the first request of a session; later requests reuse
        // the stored one.
        if (verificationSignSubtask == null)
        {
            externalSession.putDocumentState(new WorkflowSubtask(subtaskName));
        }
    }

    @Override
    protected List<String> getTemplatesForSubtask(String subtaskName)
    {
        // Returns a new list for any subtask name, with the process list template first and then
        // the validator template.
        List<String> templates = new ArrayList<>();
        templates.add("signatureportal/signatureportal_signature_external_template_processlist.html");
        templates.add("signatureportal/signatureportal_signaturevalidator.html");
        return templates;
    }
}
