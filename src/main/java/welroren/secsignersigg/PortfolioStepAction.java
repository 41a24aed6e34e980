/*
 * Mutable holder linking a workflow portfolio and one of its steps, with a sequence number, an
 * action name and a collection id, plus a lookup of the step's action type id.
 */
package welroren.secsignersigg;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import welroren.workflow.bo.WorkflPfStep;
import welroren.workflow.bo.WorkflPortfolio;

public class PortfolioStepAction
{

    private WorkflPortfolio portfolio;
    private WorkflPfStep step;
    /**
     * Primitive int, so it reads as 0 until setSequence is called.
     */
    private int sequence;
    private String actionName;

    /**
     * @return the actionName
     */
    public String getActionName()
    {
	return actionName;
    }

    /**
     * @param actionName the actionName to set
     */
    public void setActionName(String actionName)
    {
	this.actionName = actionName;
    }

    /**
     * @return the portfolio
     */
    public WorkflPortfolio getPortfolio()
    {
	return portfolio;
    }

    /**
     * @param portfolio the portfolio to set
     */
    public void setPortfolio(WorkflPortfolio portfolio)
    {
	this.portfolio = portfolio;
    }

    /**
     * Reads the action type ids for the step's action option through WflActionOptionDao on the
     * given connection. It returns null when no step is set or when the query throws SQLException;
     * the error is logged but not rethrown.
     */
    public Integer findActionTypeId(Connection conn)
    {
	if (step != null)
	{
	    List<Long> optionActionIds = null;
	    try
	    {
		optionActionIds = new WflActionOptionDao(RequestContext.getInstance(), null).getActionTypeIds(step.getActionOptionId(), conn);
	    }
	    catch (SQLException e)
	    {
		Logger.logException(e);
		Logger.logError("Can't get ActionTypeId: " + e.getMessage());
		return null;
	    }
	    // Only the first id of the list is used, and its Long value is narrowed to an int.
	    return optionActionIds.get(0).intValue();
	}

	return null;
    }

    public WorkflPfStep getStep()
    {
	return step;
    }

    public void setStep(WorkflPfStep step)
    {
	this.step = step;
    }

    public void setSequence(int sequence)
    {
	this.sequence = sequence;
    }

    public int getSequence()
    {
	return sequence;
    }

    /**
     * Plain string property with no tie to the other fields.
     */
    private String collectionId;

    public String getCollectionId() {
        return collectionId;
    }

    public void setCollectionId(String collectionId) {
        this.collectionId = collectionId;
    }
}
