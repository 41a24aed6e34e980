/*
 * Record of a status change made on behalf of an organisation, holding the user id number, the
 * shadow organisation and creator ids, the status type id, the creation date, a description and an
 * action type number. It also carries two SecSignID objects. defAttributes lists seven names,
 * matching seven of the nine fields; the two SecSignID fields are not among them. All accessors
 * read and write their fields directly.
 */
package welroren.user.bo;

import java.util.Date;

import welroren.mobile.bo.SecSignID;
import welroren.secsignersigg.BusinessObject;

public class UserStatusShadow extends BusinessObject {

    private static final long serialVersionUID = 1L;

    /**
     * The order here follows the scalar fields as they are declared, skipping affectedSecSignId
     * and secSignId.
     */
    private static final String[] attributeNames = {
        "userIdId",
        "shadowOrgId",
        "shadowCreatedBy",
        "userStatusTypeId",
        "shadowDateCreated",
        "statusDescription",
        "shadowActionType",
    };

    protected Long userIdId;
    protected Long shadowOrgId;
    protected Long shadowCreatedBy;
    /**
     * Not in attributeNames; it is only set and read through its accessors.
     */
    protected SecSignID affectedSecSignId;
    protected Long userStatusTypeId;
    protected Date shadowDateCreated;
    protected String statusDescription;
    /**
     * A second SecSignID, kept separate from affectedSecSignId; setting one leaves the other
     * unchanged, and it is also absent from the attribute names.
     */
    protected SecSignID secSignId;
    /**
     * Boxed Integer, so an unset action type reads as null.
     */
    protected Integer shadowActionType;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    public Long getUserIdId() {
        return userIdId;
    }

    public void setUserIdId(Long userIdId) {
        this.userIdId = userIdId;
    }

    public Long getShadowOrgId() {
        return shadowOrgId;
    }

    public void setShadowOrgId(Long shadowOrgId) {
        this.shadowOrgId = shadowOrgId;
    }

    public Long getShadowCreatedBy() {
        return shadowCreatedBy;
    }

    public void setShadowCreatedBy(Long shadowCreatedBy) {
        this.shadowCreatedBy = shadowCreatedBy;
    }

    public SecSignID getAffectedSecSignId() {
        return affectedSecSignId;
    }

    public void setAffectedSecSignId(SecSignID affectedSecSignId) {
        this.affectedSecSignId = affectedSecSignId;
    }

    public Long getUserStatusTypeId() {
        return userStatusTypeId;
    }

    public void setUserStatusTypeId(Long userStatusTypeId) {
        this.userStatusTypeId = userStatusTypeId;
    }

    public Date getShadowDateCreated() {
        return shadowDateCreated;
    }

    public void setShadowDateCreated(Date shadowDateCreated) {
        this.shadowDateCreated = shadowDateCreated;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    public void setStatusDescription(String statusDescription) {
        this.statusDescription = statusDescription;
    }

    public SecSignID getSecSignId() {
        return secSignId;
    }

    public void setSecSignId(SecSignID secSignId) {
        this.secSignId = secSignId;
    }

    public Integer getShadowActionType() {
        return shadowActionType;
    }

    public void setShadowActionType(Integer shadowActionType) {
        this.shadowActionType = shadowActionType;
    }
}
