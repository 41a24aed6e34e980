/*
 * Records one event of a smartcard as a set of IDs plus a comment: the card, the action type, the
 * organisation, the owner's and the triggering user's IDs. defAttributes lists these six names in
 * field order, and every field is a plain value with a getter and setter and no checks.
 */
package welroren.ca.certmanage.bo;

import welroren.secsignersigg.BusinessObject;

/**
 * An event in the life of a smartcard: what was done (the action type), to whose card, by whom.
 */
public class SmartcardHistory extends BusinessObject {

    private static final long serialVersionUID = 20231114103L;

    private static final String[] attributeNames = {
        "SmartcardId", "SmartcardActTypeId", "OrgId", "OwnerUserIdId", "TriggerUserIdId", "Comment"
    };

    private Long smartcardId;
    /**
     * Holds the ID of the event's action type only, not its description.
     */
    private Long smartcardActTypeId;
    private Long orgId;
    /**
     * ownerUserIdId and triggerUserIdId are separate fields, so the same value in both records an
     * event that the card's owner caused.
     */
    private Long ownerUserIdId;
    private Long triggerUserIdId;
    /**
     * Free text that may be null; no length check happens in this class.
     */
    private String comment;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    public Long getSmartcardId() {
        return smartcardId;
    }

    public void setSmartcardId(Long smartcardId) {
        this.smartcardId = smartcardId;
    }

    public Long getSmartcardActTypeId() {
        return smartcardActTypeId;
    }

    public void setSmartcardActTypeId(Long smartcardActTypeId) {
        this.smartcardActTypeId = smartcardActTypeId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getOwnerUserIdId() {
        return ownerUserIdId;
    }

    public void setOwnerUserIdId(Long ownerUserIdId) {
        this.ownerUserIdId = ownerUserIdId;
    }

    public Long getTriggerUserIdId() {
        return triggerUserIdId;
    }

    public void setTriggerUserIdId(Long triggerUserIdId) {
        this.triggerUserIdId = triggerUserIdId;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }
}
