/*
 * Decides whether the current server session may perform a named data process. requireDataAccess
 * checks only the explicit right. hasDataAccess falls back to portfolio-based grants: an external
 * session bound to the portfolio and step, permission to sign the current step, or being the
 * portfolio's effective user, having a step in the organization, or owning the portfolio for read
 * calls. Positive signer and starter results are cached as session attributes so later calls skip
 * the service lookups.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

@ServiceComponent
public class SessionDataAccessChecker implements DataAccessChecker {
    @InjectDependency
    private RequestContext appContext;
    @InjectDependency
    private Connection connection;
    @InjectDependency
    private ServerSession session;
    @InjectDependency
    private WorkflowStepService stepService;
    /**
     * Supplies the organization-step and ownership checks used for the implicit starter grant.
     */
    @InjectDependency
    private PortfolioService starterChecker;

    @Override
    public void requireDataAccess(String dataProcess) throws SecResultException {
        if (!session.hasDataProcess(dataProcess, appContext, connection)) {
            // Only the display text is shortened; the right itself was checked under its full
            // name.
            String dataProcess2Show = StringUtil.removeAnyPrefix(dataProcess, "welroren.secsignid.rest.signatureportal.v1.", "welroren.secsignid.rest.v1.");
            throw new SecResultException("User '" + session.getUserDisplayName() + "' has not the data access right '" + dataProcess2Show + "'", 403);
        }
    }

    @Override
    public boolean hasDataAccess(final WorkflPortfolio portfolio, final Long stepId, final String dataProcess, final boolean implicitAllowSigner, final boolean implicitAllowStarter) throws SecResultException {
        // An inactive session is reported with 401, unlike the 403 used for every denial.
        if (session == null || !session.isActive()) {
            throw new SecResultException("Session is null or expired.", 401);
        }
        if (session.hasDataProcess(dataProcess, appContext, connection)) {
            return true;
        }

        if (portfolio != null) {
            try {
                if (session instanceof ExternalSession) {
                    // session type 10 grants access to the portfolios it has processed
                    if(session.getSessionType() == 10 && ((ExternalSession) session).isPortfolioProcessed(portfolio.getId())) {
                        return true;
                    }
                    Long portfolioIdFromSession = ((ExternalSession) session).getPortfolioId();
                    Long workflowPortfolioStepIdFromSession = ((ExternalSession) session).getWorkflowStepId();
                    if (portfolioIdFromSession == null || workflowPortfolioStepIdFromSession == null) {
                        // This exception is caught by the catch below, so it is only logged, and
                        // the request ends in the general 403 denial.
                        throw new SecResultException("Missing value in external signature portalsession: portfolioIdFromSession=" + portfolioIdFromSession + ", workflowPortfolioStepIdFromSession=" + workflowPortfolioStepIdFromSession, 403);
                    }

                    if (portfolioIdFromSession.equals(portfolio.getId()) && workflowPortfolioStepIdFromSession.equals(stepId)) {
                        return true;
                    }
                }

                Long userId = session.getUserIdValue();
                if (stepId != null) {
                    // Cache key per portfolio and step. Example: portfolio 42 and step 7 give
                    // "checkForSigner::42::7".
                    String sessionKey4Signer = "checkForSigner::" + portfolio.getId() + "::" + stepId;
                    if (session.hasAttribute(sessionKey4Signer)) {
                        // This code stores only TRUE under the key, so a present attribute
                        // normally grants access without calling the step service again.
                        if ((Boolean) session.getAttribute(sessionKey4Signer)) {
                            return true;
                        }
                    } else {
                        WorkflPfStep wps = stepService.getCurrentStep(portfolio.getId(), stepId);
                        // canSign is consulted only when implicitAllowSigner is set.
                        if (implicitAllowSigner && this.stepService.canSign(portfolio, userId, wps)) {
                            session.putAttribute(sessionKey4Signer, Boolean.TRUE);
                            return true;
                        }
                    }
                } else if (implicitAllowSigner) {
                    Logger.logTrace("Cannot check data process right '" + dataProcess + "' for starter or signer implicitely as no portfolio id and no step id were provided.");
                }

                // Starter checks run in order: cached result, effective user of the portfolio, a
                // step in the organization, then ownership, which counts only for data processes
                // containing ".get".
                if (implicitAllowStarter) {
                    String sessionKey4Starter = "checkWorkflowStarter::" + portfolio.getId();
                    if (session.hasAttribute(sessionKey4Starter)) {
                        if ((Boolean) session.getAttribute(sessionKey4Starter)) {
                            return true;
                        }
                    } else if (portfolio.getEffectiveUserId().equals(userId)) {
                        session.putAttribute(sessionKey4Starter, Boolean.TRUE);
                        return true;
                    } else if (this.starterChecker.hasStepForOrg(portfolio, userId)) {
                        session.putAttribute(sessionKey4Starter, Boolean.TRUE);
                        return true;
                    } else if (dataProcess.contains(".get") && this.starterChecker.isOwnedBy(portfolio, userId)) {
                        session.putAttribute(sessionKey4Starter, Boolean.TRUE);
                        return true;
                    }
                }
            } catch (SecSignerException | SQLException | SecResultException ex) {
                // Service and database failures are logged and fall through to the denial, so an
                // error never grants access.
                Logger.logException(ex);
            }
        } else if (implicitAllowStarter) {
            Logger.logTrace("Cannot check data process right '" + dataProcess + "' for starter implicitly as no portfolio id was provided.");
        }

        // Reached whenever no rule granted access; the message names the portfolio and step for
        // diagnosis.
        String dataProcess2Show = StringUtil.removeAnyPrefix(dataProcess, "welroren.secsignid.rest.signatureportal.v1.", "welroren.secsignid.rest.v1.");
        throw new SecResultException("User '" + session.getUserDisplayName() + "' has not the data access right '" + dataProcess2Show + "' (portfolio=" + portfolio + ", workflow portfoliostepid=" + stepId + ")", 403);
    }
}
