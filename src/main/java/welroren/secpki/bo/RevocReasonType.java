/*
 * Business object listing RevocReasonTypeId, Type and Description. The type id is the inherited id
 * under another name, and Type is the only field of its own.
 */
package welroren.secpki.bo;

import welroren.secsignersigg.BusinessObject;

public class RevocReasonType extends BusinessObject {
    private static final long serialVersionUID = 20230417001L; 
    
    private static final String[]attributeNames = { 
        "RevocReasonTypeId",
        "Type",
        "Description"
    };
    
    public RevocReasonType() {
        super();
    }

    @Override
    public boolean isSingleKey() {
        return false;
    }
    
    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    private String type;

    /**
     * RevocReasonTypeId has no field: both accessors go through the inherited id, so setting
     * either one changes both.
     */
    public Long getRevocReasonTypeId() {
        return getId();
    }

    public void setRevocReasonTypeId(Long revocReasonTypeId) {
        setId(revocReasonTypeId);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
