package welroren.workflow.bo;

import welroren.secsignersigg.BusinessObject;

/**
 * This DTO class collects all attributes of a Workflow Action.
 */
public class WorkflowAction extends BusinessObject
{
	private static final long	serialVersionUID	= 20240130001L;
	
	/**
	 * The empty list means the base class manages no extra attributes for this type.
	 */
	private static final String[] attributeNames = {}; 
	
   @Override
	public String[] defAttributes() { return attributeNames; }

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() 
	{
		// Shows only the id, which is the only data this type carries.
		return "WorkflowAction [id=" + getId() + "]";
	}

}
