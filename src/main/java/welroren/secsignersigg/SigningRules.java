/*
 * Contract through which signing checks query a signing context: its form instances, documents and
 * step summaries, whether a restriction applies, and a completion flag. PortfolioSigningRules and
 * StatusSigningRules implement it.
 */
package welroren.secsignersigg;

import java.sql.SQLException;
import java.util.List;

import welroren.forms.bo.FormInstance;
import welroren.workflow.bo.WorkflDocument;

public interface SigningRules
{
   
   List<FormInstance> getFormInstances() throws AttributeNotFoundException, DisallowedAttributeException, SQLException, BoException;
   
   List<WorkflDocument> getDocuments() throws SecSignerException, SQLException;
   
   boolean hasRestriction() throws SQLException, SecSignerException;
   
   List<HistoryTo> getSteps() throws AttributeNotFoundException, DisallowedAttributeException, SQLException, BoException;
   
   boolean isCompleted() throws SQLException, SecResultException;

}
