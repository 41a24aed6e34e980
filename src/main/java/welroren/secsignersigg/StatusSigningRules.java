/*
 * SigningRules for a single record id with no portfolio behind it. The list queries return empty
 * lists and hasRestriction is false, so only isCompleted reaches the database, using the
 * connection given at construction.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import welroren.forms.bo.FormInstance;
import welroren.workflow.bo.WorkflDocument;

public class StatusSigningRules implements SigningRules
{
   private Long recordId;
   private RequestContext session;
   private Connection connection;

   public StatusSigningRules(Long recordId, RequestContext session, Connection connection)
   {
      this.recordId = recordId;
      this.session = session;
      this.connection = connection;
   }

   @Override
   public List<FormInstance> getFormInstances() throws AttributeNotFoundException, DisallowedAttributeException, SQLException, BoException
   {
      // Collections.emptyList is immutable, so callers must not add to the result.
      return Collections.emptyList();
   }

   @Override
   public List<WorkflDocument> getDocuments() throws SecSignerException, SQLException
   {
      return Collections.emptyList();
   }

   @Override
   public boolean hasRestriction() throws SQLException, SecSignerException
   {
      return false;
   }

   @Override
   public List<HistoryTo> getSteps() throws AttributeNotFoundException, DisallowedAttributeException, SQLException, BoException
   {
      return Collections.emptyList();
   }

   @Override
   public boolean isCompleted() throws SQLException, SecResultException
   {
      // A missing type id gives false, and only the type ids 6 and 7 count as completed; for
      // example, 5 gives false and 7 gives true.
      Long sigApprovalTypeId = BlFactory.getInstance(WflActionOptionDao.class).getSigApprovalTypeId(recordId, connection);

      if (sigApprovalTypeId != null && (sigApprovalTypeId.intValue() == 6 || sigApprovalTypeId.intValue() == 7))
      {
         return true;
      }

      return false;
   }
}
