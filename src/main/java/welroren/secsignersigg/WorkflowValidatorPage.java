/*
 * Shows the workflow validator for one portfolio after checking the Signature.Verification right
 * on it.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflPortfolio;

/**
 * Page handler for the workflow validator.
 */
public class WorkflowValidatorPage extends SignaturePageBase
{
    @Override
    protected void doGet(RequestContext requestContext, Connection connection)
            throws SQLException, SecSignerException, SecResultException
    {
        // The portfolio id comes from the path, or else from pid; the step id comes only from the
        // path and may be null.
        Long portfolioId = getPathParamLong("Portfolio");
        if (portfolioId == null)
        {
            portfolioId = getParamLong("pid");
        }
        Long workflowStepId = getPathParamLong("WorkflowStep");

        WorkflPortfolio portfolio = getPortfolio(portfolioId, requestContext, connection);

        // The check runs before the base handler, with false and true in the positions
        // WorkflowPage uses for useStepDefaults and updateOnly.
        checkPortfolioAccess(portfolio, workflowStepId,
                "welroren.secsignid.rest.signatureportal.v1.Signature.Verification",
            false, true, requestContext, connection);

        super.doGet(requestContext, connection);

        result.put("pid", portfolioId);
    }

    @Override
    public StringBuilder createHtml() {
        return buildPage("signatureportal/signatureportal_workflowvalidator.html");
    }
}
