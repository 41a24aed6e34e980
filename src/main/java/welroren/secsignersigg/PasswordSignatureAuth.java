/*
 * Checks a signer's account password for a portfolio on POST and returns the result as pwdcorrect.
 * Portfolio and step come from the external session, which must echo its secret, or from request
 * parameters. For unordered signers the session is first marked as requiring a password for step
 * access or signature approval. A correct password clears the matching mark.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

/**
 * A password validation resource to sign a portfolio. This class can
 * authenticate the basic secsign password. <br>
 * <br>
 * The password to authenticate is read from the parameter
 * <li>authpassword or password</li>
 */
public class PasswordSignatureAuth extends WorkflowServiceBase
{

/* ------------------------------------------------------------- *\
   Webservice Methods
\* ------------------------------------------------------------- */
    @Override
    protected Set<Integer> allowedMethods() {
        return methodsGetPost;
    }

    @Override
    public StringBuilder createHtml() {
        return null;
    }

    @Override
    protected void doGet(RequestContext context, final Connection connection)
        throws SecResultException
    {
        throw methodNotAllowed();
    }

    @Override
    protected void doPost(RequestContext context, final Connection connection)
        throws SQLException, SecResultException
    {
        if (!isUsingRestDefaults()) {
            throw wrongParameterCount();
        }

        // The authpassword parameter is read first, with password as the alternative name.
        String password = getFirstParamValue("authpassword", "password");
        Long portfolioId;
        Long workflowStepId;
        if (session instanceof ExternalSession) {
            ExternalSession extSession = (ExternalSession) session;
            String secret = getFirstParamValue("secret");
            if (secret == null) {
                throw new SecResultException("The secret of the external signature portal session must be send as parameter 'secret'.", 400);
            }
            else if (!extSession.getSecret().equals(secret)) {
                throw new SecResultException("The secret of the external signature portal session is"
                    + " different than the secret from the request.", 400);
            }
            portfolioId = extSession.getPortfolioId();
            workflowStepId = extSession.getWorkflowStepId();
        }
        else {
            portfolioId = getParamLong("Portfolio");
            workflowStepId = getParamLong("WorkflowStep");
        }

        WorkflPortfolio portfolio = getPortfolio(portfolioId, context, connection);
        WorkflPfStep step = null;
        // The step is only loaded for unordered signers with a step id; otherwise it stays null.
        if (SoapUtils.isNotTrue(portfolio.getSignerAreOrdered()) && workflowStepId != null) {
            step = getPortfolioStep(workflowStepId, context, connection);
        }

        // 1 marks step access. 0 covers signature approval and also ordered signers, where no mark
        // is set and a correct password clears the signature-approval mark.
        int purpose = 0;
        if (SoapUtils.isNotTrue(portfolio.getSignerAreOrdered())) {
            if (hasAnyParam("WorkflowStepAccess")) {
                session.requiresPasswordForStepAccess(portfolio, step, context, connection);
                purpose = 1;
            }
            else if (hasAnyParam("SignatureApproval")) {
                session.requiresPasswordForSigApproval(portfolio, step, context, connection);
            }
            else {
                throw new SecResultException("Unknown password auth purpose.");
            }
        }

        String ldapServerIdParam = getFirstParamValue("ldapserverid");
        // An empty or absent ldapserverid gives null; a non-numeric value makes Long.valueOf throw
        // NumberFormatException.
        Long ldapServerId = StringUtil.isNullOrEmpty(ldapServerIdParam) ? null
            : Long.valueOf(ldapServerIdParam);

        LoginValidationResource auth = instantiate(LoginValidationResource.class, this);
        // Checks the password of the session's user identity within the session's org, optionally
        // against the given LDAP server.
        boolean pwdCorrect = auth.checkPassword(
            session.getUserIdentity(), password, getSessionOrgId(), true, true, ldapServerId, false, context, connection);
        if (pwdCorrect) {
            if (purpose != 0) {
                session.clearPasswordForStepAccess(portfolio, step, context, connection);
            }
            else {
                session.clearPasswordForSigApproval(portfolio, step, context, connection);
            }
        }
        // Reports the outcome whether or not the password matched; a wrong password is not an
        // error status.
        result.put("pwdcorrect", pwdCorrect);
    }

/* ------------------------------------------------------------- *\
   Other Operations
\* ------------------------------------------------------------- */
    @Override
    protected void doDelete(RequestContext context, Connection connection)
        throws SecResultException
    {
        throw methodNotAllowed();
    }
}
