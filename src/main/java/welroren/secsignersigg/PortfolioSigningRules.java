/*
 * SigningRules backed by a workflow portfolio and one of its steps. Each answer comes from a
 * single lookup, either through a BlFactory-provided service or DAO or through the ServerSession
 * checker. All lookups use the connection given at construction, which this class neither opens
 * nor closes.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.forms.bo.FormInstance;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

public class PortfolioSigningRules implements SigningRules
{
   private WorkflPortfolio portfolio;
   private WorkflPfStep step;
   private ServerSession checker;
   private RequestContext session;
   private Connection connection;

   public PortfolioSigningRules(WorkflPortfolio portfolio, WorkflPfStep step, ServerSession checker, RequestContext session, Connection connection)
   {
      this.portfolio = portfolio;
      this.step = step;
      this.checker = checker;
      this.session = session;
      this.connection = connection;
   }

   @Override
   public List<FormInstance> getFormInstances() throws AttributeNotFoundException, DisallowedAttributeException, SQLException, BoException
   {
      try {
         // A ConfigException from this call is rewrapped as a BoException that carries the step
         // id, so callers see only the exceptions the interface declares.
         return BlFactory.getInstance(FormInstanceService.class).findInstancesByWorkflowStep(step.getId(), connection);
      }
      catch (ConfigException e) {
         throw new BoException("Cannot read the form instances of the workflow step " + step.getId() + ": " + e.getMessage());
      }
   }

   @Override
   public List<WorkflDocument> getDocuments() throws SecSignerException, SQLException
   {
      // This returns the documents of the whole portfolio, keyed by portfolio id alone, not by
      // step.
      return BlFactory.getInstance(WorkflDocumentDao.class).findByPortfolio(portfolio.getId(), true, connection);
   }

   @Override
   public boolean hasRestriction() throws SQLException, SecSignerException
   {
      // Any upload document request stored for the portfolio counts as a restriction; only an
      // empty result gives false.
      return !BlFactory.getInstance(UploadDocRequestDao.class).findByPortfolioId(portfolio.getId(), connection).isEmpty();
   }

   @Override
   public List<HistoryTo> getSteps() throws AttributeNotFoundException, DisallowedAttributeException, SQLException, BoException
   {
      // Summaries are scoped by both the portfolio id and the step id.
      return BlFactory.getInstance(WorkflPfDocCheckDao.class).findSummaries(portfolio.getId(), step.getId(), connection);
   }

   @Override
   public boolean isCompleted() throws SQLException, SecResultException
   {
      // The checker's requiresEidForSigApproval answer for this portfolio, step and session is
      // returned as is.
      return checker.requiresEidForSigApproval(portfolio, step, session, connection);
   }
}
