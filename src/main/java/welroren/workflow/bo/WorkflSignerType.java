/*
 * Holds a signer type whose only attribute name is the description, inherited from BusinessObject;
 * validate requires it and caps it at 255 characters.
 */
package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

/**
 * This DTO class collects all attributes of a workflow signer type.
 */
public class WorkflSignerType extends BusinessObject 
{
	private static final long serialVersionUID = 20210202001L;

   private static final String[] attributeNames = {"description"};
   
   @Override
	public String[] defAttributes() { return attributeNames; }
	
   @Override
   public boolean isSingleKey() {return false;}
   
	@Override
	public void validate() throws LengthLimitException
	{
		String description = getDescription();
		// A null description fails as REQUIRED before any length check; an empty string passes,
		// 255 characters pass and 256 fail as TOO_LONG.
		if (description == null) {
			throw new LengthLimitException(this, "Description", BoErrorType.REQUIRED);
		} else if (description.length() > 255) {
			throw new LengthLimitException(this, "Description", BoErrorType.TOO_LONG);
		}
	}	   
}
