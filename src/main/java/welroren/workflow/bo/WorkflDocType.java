/*
 * Holds a workflow document type as a business object whose only own value is a description, which
 * validate requires and caps at 255 characters.
 */
package welroren.workflow.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class WorkflDocType extends BusinessObject {
    private static final long serialVersionUID = 20240829001L;
    private String description;
    private final static String[] attributeNames = { "description" };

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    @Override
    public void validate() throws LengthLimitException {
        var s = getDescription();
        if (s != null && s.length() > 255)
            throw new LengthLimitException(this, "reason", BoErrorType.TOO_LONG, 255);
        if (s == null)
            throw new LengthLimitException(this, "typeName", BoErrorType.REQUIRED);
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public String getIdName() {
        return "workflDocTypeID";
    }

    @Override
    public boolean isSingleKey() {
        return false;
    }
}
