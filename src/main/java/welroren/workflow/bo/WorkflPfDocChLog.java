/*
 * Logs one check of a portfolio document on top of the audited base object, recording the check
 * id, an external user address and a user id.
 */
package welroren.workflow.bo;

import welroren.secsignersigg.AuditedBusinessObject;

public class WorkflPfDocChLog extends AuditedBusinessObject {
    private static final long serialVersionUID = 20220609001L;

    /**
     * The user id appears here as userIdId, which is matched by the getUserIdId and setUserIdId
     * accessors.
     */
    private final static String[] attributeNames = {
            "workflPfDocCheckId", "dateCreated", "extUserAddress", "userIdId"
    };

    private Long workflPfDocCheckId;
    private String extUserAddress;
    /**
     * Read and written by both getUserId/setUserId and getUserIdId/setUserIdId, so either pair
     * sees the other's value.
     */
    private Long userId;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    public Long getWorkflPfDocCheckId() {
        return workflPfDocCheckId;
    }

    public void setWorkflPfDocCheckId(Long workflPfDocCheckId) {
        this.workflPfDocCheckId = workflPfDocCheckId;
    }

    public String getExtUserAddress() {
        return extUserAddress;
    }

    public void setExtUserAddress(String extUserAddress) {
        this.extUserAddress = extUserAddress;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }


    public Long getUserIdId() {
        return userId;
    }

    public void setUserIdId(Long userId) {
        this.userId = userId;
    }
}
