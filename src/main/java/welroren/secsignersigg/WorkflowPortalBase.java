package welroren.secsignersigg;

/**
 * Base of the signature-portal REST resources and pages that work on workflows, templates and
 * portfolios. The request handling, parameter access and error results are those of RestRequest;
 * the portfolio handling lives in WorkflowPortfolioBase.
 */
public abstract class WorkflowPortalBase extends RestRequest {
}
