package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;

/**
 * The data service for portfolio locks. <br>
 * <br>
 * <strong>GET</strong> returns the lock state of the portfolio after the
 * document access of the requesting user has been checked. <br>
 * <strong>POST</strong> updates the portfolio lock or the portfolio step. <br>
 * <strong>DELETE</strong> unlocks the portfolio. <br>
 * <br>
 */
public class PortfolioLockService extends WorkflowPortfolioBase
{

/* ------------------------------------------------------------- *\
   Constants
\* ------------------------------------------------------------- */

    private static final String UPDATE_LOCK = "UpdateLock";

/* ------------------------------------------------------------- *\
   Webservice methods
\* ------------------------------------------------------------- */

    @Override
    protected Set<Integer> allowedMethods() {
        return methodsGetPostDelete;
    }

    @Override
    protected void doGet(RequestContext context, final Connection connection)
        throws SQLException, SecSignerException, SecResultException
    {
        // Document access is checked before the URL is parsed, so unauthorised callers fail first.
        checkDocumentAccess(context, connection);
        // Two or four URL parameters are accepted, i.e. with or without the WorkflowStep pair.
        if (getPathParamCount() != 2 && getPathParamCount() != 4) {
            throw wrongParameterCount();
        }
        WorkflPortfolio portfolio = getPortfolio(getParamLong("Portfolio"), context, connection);

        result = buildPortfolioResponse(portfolio, context, connection);
    }

    @Override
    protected void doPost(RequestContext context, final Connection connection)
        throws SQLException, SecSignerException, SecResultException
    {
        if (getPathParamCount() != 2 && getPathParamCount() != 4) {
            throw wrongParameterCount();
        }
        Long portfolioId = getParamLong("Portfolio");
        Long workflowStepId = getParamLong("WorkflowStep");
        WorkflPortfolio portfolio = getPortfolioWithFlag(portfolioId, false, context, connection);
        WorkflPfStep workflowStep = null;
        if (workflowStepId != null) {
            workflowStep = getPortfolioStep(workflowStepId, context, connection);
        }

        // UpdateLock renews the lock; any other POST advances the portfolio step instead.
        if (hasParameter(UPDATE_LOCK)) {
            lockPortfolio(portfolio, workflowStepId, context, connection);
        }
        else {
            updatePortfolioStep(portfolio, workflowStep, context, connection);
        }
        // The response is rebuilt from the portfolio object passed to the lock or step update.
        result = buildPortfolioResponse(portfolio, context, connection);
    }

    @Override
    protected void doDelete(RequestContext context, final Connection connection)
        throws SQLException, SecSignerException, SecResultException
    {
        if (getPathParamCount() != 2 && getPathParamCount() != 4) {
            throw wrongParameterCount();
        }
        // Unlock the portfolio
        Long portfolioId = getParamLong("Portfolio");
        Long workflowStepId = getParamLong("WorkflowStep");
        WorkflPortfolio portfolio = getPortfolio(portfolioId, context, connection);

        // The true flag is passed through to unlockPortfolio unchanged.
        unlockPortfolio(portfolio, workflowStepId, true, context, connection);
        result = buildPortfolioResponse(portfolio, context, connection);
    }

/* ------------------------------------------------------------- *\
   Other Operations
\* ------------------------------------------------------------- */


    /**
     * Builds a portfolio response for the caller on the current URL
     *
     * @return the response for the portfolio state. The following values are
     *         returned
     *         <li>id: The portfolioId on the response</li>
     *         <li>workflowid: The workflow id of the portfolio</li>
     *         <li>workflpfstatusid: The workflpfstatusid of the portfolio</li>
     *         <li>lockedbyuserid: The lockedby user id</li>
     * @throws SQLException
     *             in case of errors on the database level
     * @throws SecSignerException
     *             in case of a security violation
     * @throws SecResultException
     *             in case of wrong parameters
     */
    private final Map<String, Object> buildPortfolioResponse(WorkflPortfolio portfolio, RequestContext context,
        Connection connection)
        throws SQLException, SecSignerException, SecResultException
    {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("id", portfolio.getId());
        result.put("portfolioid", portfolio.getId());
        result.put("workflowid", portfolio.getWorkflowId());
        result.put("workflpfstatusid", portfolio.getWorkflPfStatusId());
        result.put("portfoliostate", portfolio.getPortfolioState());
        result.put("lockedbyuserid", portfolio.getLockedBy());
        // The check interval and lock duration come from the organisation's workflow
        // configuration, not from the portfolio.
        WorkflowConf conf = WorkflowConfService.findConfig(getSessionOrgId(), connection);
        result.put("portfoliocheckinterval", conf.getPortfolioCheckInterval());
        result.put("portfoliolockduration", conf.getPortfolioLockDuration());
        Long exthash;
        // External sessions report the hash of their secret as exthash; other sessions report
        // their user ID.
        if (session instanceof ExternalSession) {
            exthash = ((ExternalSession) session).getSecretHash();
        }
        else {
            exthash = getSessionUserIdId();
        }
        result.put("exthash", exthash);
        return result;
    }

    /**
     * Unlocks all portfolios locked by the given user and removes the portfolio
     * lock attribute from the session.
     *
     * @throws SecResultException
     *             if the user id is null
     * @throws SQLException
     *             if a database error occurs while executing the sql statement
     * @throws SecSignerException
     *             if a security violation occurred
     */
    public Map<String, Object> checkinUserPortfolios(Long userIdId,
        RequestContext context, Connection connection)
        throws SecResultException, SQLException, SecSignerException
    {
        if (userIdId == null) {
            throw new SecResultException(
                    "Cannot checkin (unlock) portfolios of user. UserIdId is null.",
                    400);
        }
        Logger.logInfo("Checking in (unlocking) all user portfolios of user with ID '"
            + userIdId + "'.");
        Map<String, Object> responses = new HashMap<String, Object>();
        // Unlock all portfolios with status 7 that are still locked by this user
        WorkflPortfolioJob job = new WorkflPortfolioJob(context,
            getIdentityProvider());
        WorkflPortfolio reference = new WorkflPortfolio();
        // Only portfolios with status 7 that this user still holds are unlocked.
        reference.setWorkflPfStatusId(Integer.valueOf(7));
        reference.setLockedBy(userIdId);

        for (WorkflPortfolio pf : job.findByExample(reference, connection)) {
            clearPortfolioLock(pf, false, context, connection);
            // Responses are keyed by portfolio ID as a string, one entry per unlocked portfolio.
            responses.put(String.valueOf(pf.getId()), buildPortfolioResponse(pf,
                context, connection));
        }
        // The lock attribute is removed even when no portfolio matched.
        session.removeAttribute("signaturePortalPortfolioLock");
        return responses;
    }

    @Override
    public StringBuilder createHtml() {
        return null;
    }
}
