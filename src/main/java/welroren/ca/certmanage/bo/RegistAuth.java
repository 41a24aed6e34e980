/*
 * Holds one registration authority: its organisation, an active flag, the administrators' user
 * group, a debtor number, the administrators' e-mail address and an e-mail group ID. Every value
 * sits in a boxed or String field with a plain accessor and no checks, and defAttributes returns
 * the seven attribute names.
 */
package welroren.ca.certmanage.bo;

import welroren.secsignersigg.BusinessObject;

/**
 * A registration authority of an organisation: its administrators' user group, e-mail address and
 * e-mail group, and its debtor number.
 */
public class RegistAuth extends BusinessObject {

    private static final long serialVersionUID = 20231114104L;

    private static final String[] attributeNames = {
        "OrgId", "Name", "Active", "AdminUserGroupId", "DebtorNumber", "AdminEMailAddr", "EMailGroupId"
    };

    private Long orgId;
    /**
     * Boxed Boolean: besides true and false it may be null, which getActive returns as is, so an
     * if on it unboxes and throws NullPointerException when unset.
     */
    private Boolean active;
    private Long adminUserGroupId;
    /**
     * A String, not a number type, so leading zeros or letters are kept exactly as set.
     */
    private String debtorNumber;
    private String adminEMailAddr;
    /**
     * The accessors getEMailGroupId and setEMailGroupId use a capital E, matching the attribute
     * name EMailGroupId, while the field itself starts with a lower-case e.
     */
    private Long eMailGroupId;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public Long getAdminUserGroupId() {
        return adminUserGroupId;
    }

    public void setAdminUserGroupId(Long adminUserGroupId) {
        this.adminUserGroupId = adminUserGroupId;
    }

    public String getDebtorNumber() {
        return debtorNumber;
    }

    public void setDebtorNumber(String debtorNumber) {
        this.debtorNumber = debtorNumber;
    }

    public String getAdminEMailAddr() {
        return adminEMailAddr;
    }

    public void setAdminEMailAddr(String adminEMailAddr) {
        this.adminEMailAddr = adminEMailAddr;
    }

    public Long getEMailGroupId() {
        return eMailGroupId;
    }

    public void setEMailGroupId(Long eMailGroupId) {
        this.eMailGroupId = eMailGroupId;
    }
}
