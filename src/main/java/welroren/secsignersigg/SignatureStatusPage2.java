/*
 * Prepares the signature status page for either a collection or a workflow portfolio, and builds
 * the paths and URLs that lead to it.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;

import welroren.workflow.bo.WorkflPortfolio;

public class SignatureStatusPage2 extends SignaturePageBase {

    public static String buildStatusPath(String collectionId, String spsession) {
        // For collection c1 and session xy this gives the SignatureStatus path with ?cid=c1&s=xy;
        // an empty or null session leaves out the s parameter.
        return "/rest/signatureportal/v1/ui/SignatureStatus"
                    + "?cid=" + collectionId
                    + (StringUtil.isNotEmpty(spsession) ? "&s=" + spsession : "");
    }

    public static String buildStatusUrl(WorkflPortfolio portfolio, Long stepId, String spsession)
    {
        return buildSignatureUrl("SignatureStatus", portfolio, stepId, null, spsession);
    }

    @Override
    protected void doGet(RequestContext requestContext, Connection connection)
            throws SQLException, SecSignerException, SecResultException
    {
        super.doGet(requestContext, connection);

        // For the portfolio, step and collection ids, a path segment wins over the query
        // parameter.
        Long portfolioId = getPathParamLong("Portfolio");
        if (portfolioId == null)
        {
            portfolioId = getParamLong("pid");
        }

        Long stepId = getPathParamLong("WorkflowStep");
        if (stepId == null)
        {
            stepId = getParamLong("sid");
        }

        String collectionId = getPathParam("Collection");
        if (collectionId == null)
        {
            collectionId = getFirstParamValue("cid");
        }

        if (collectionId == null)
        {
            // A portfolio is required only when no collection id is given; a collection request
            // skips the lookup and sets no directsignature key.
            if (portfolioId == null)
            {
                throw new SecResultException("Cannot check status of a workflow portfolio. No portfolio id given.", 400);
            }
            WorkflPortfolio portfolio = getPortfolio(portfolioId, requestContext, connection);
            if (portfolio == null)
            {
                throw new SecResultException("Cannot check status of a workflow portfolio. Portfolio with ID '" +portfolioId+ "' not found.", 400);
            }
            // directsignature follows SoapUtils.isExactlyTrue applied to the portfolio's
            // ordered-signers flag.
            result.put("directsignature", SoapUtils.isExactlyTrue(portfolio.getSignerAreOrdered()));
        }
    }

    @Override
    public StringBuilder createHtml() {
        return buildPage("signatureportal/signatureportal_signaturestatus.html");
    }
}
