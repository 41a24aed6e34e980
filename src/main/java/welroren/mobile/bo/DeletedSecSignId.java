/*
 * Record of a deleted sign id, stored per organisation under a hash of the user name, with the
 * deletion date and a reason. orgId and userNameHash together form its key.
 */
package welroren.mobile.bo;

import java.util.Date;

import welroren.secsignersigg.BusinessObject;

public class DeletedSecSignId extends BusinessObject {
    private static final long serialVersionUID = 20220318001L;

    private Long orgId;

    /**
     * Only a hash of the user name is kept, not the name itself.
     */
    private String userNameHash;

    private Date dateDeleted;

    private String deleteReason;

    private static final String[] attributeNames = {"orgId", "userNameHash", "dateDeleted", "deleteReason"};

    @Override
    public String[] defAttributes() { return DeletedSecSignId.attributeNames; }

    @Override
    public  String getIdName() {
        // A comma-separated composite key, in line with isSingleKey returning false.
        return "orgId,userNameHash";
    }

    @Override
    public boolean isSingleKey() {
        return false;
    }


    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getUserNameHash() {
        return userNameHash;
    }

    public void setUserNameHash(String userNameHash) {
        this.userNameHash = userNameHash;
    }

    public Date getDateDeleted() {
        return dateDeleted;
    }

    public void setDateDeleted(Date dateDeleted) {
        this.dateDeleted = dateDeleted;
    }

    public String getDeleteReason() {
        return deleteReason;
    }

    public void setDeleteReason(String deleteReason) {
        this.deleteReason = deleteReason;
    }
}
