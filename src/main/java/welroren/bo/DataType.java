/*
 * Data type lookup with a description. setTypeIdFromString sets the id from a type string through
 * DataTypeBl. setDescriptionFromId sets the description from a numeric id through a fixed mapping
 * for ids 1 to 6.
 */
package welroren.bo;

import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.DataTypeBl;
import welroren.secsignersigg.Logger;
import welroren.secsignersigg.SecSignerException;

public class DataType extends BusinessObject {

	private static final long serialVersionUID = 20221228001L;

	private static final String[] attributeNames = {
			"description",
		};

	public DataType() { }
	
    @Override
    public String[] defAttributes() {
		return attributeNames;
	}
    
    public void setTypeIdFromString(String s) throws SecSignerException {
    	// A SecSignerException from DataTypeBl.getDataTypeId is passed on, and the id is left
    	// unchanged in that case.
    	setId(Long.valueOf(DataTypeBl.getDataTypeId(s)));
    }

    public void setDescriptionFromId(Long id) {
    	// Unboxes id, so null throws NullPointerException. Example: 4 gives "Date", while 7 logs
    	// an error and leaves the description unchanged.
    	switch (id.intValue()) {
    		case 1:
    			setDescription("String");
    			break;
    		case 2:
    			setDescription("Boolean");
    			break;
    		case 3:
    			setDescription("Numeric");
    			break;
    		case 4:
    			setDescription("Date");
    			break;
    		case 5:
    			setDescription("User");
    			break;
    		case 6:
    			setDescription("multilinestring");
    			break;
			default:
				Logger.logError("Error while processing unknown datatype id " + id);
				break;
    	}
    }
}
