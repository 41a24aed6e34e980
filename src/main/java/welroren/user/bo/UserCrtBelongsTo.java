/*
 * Holds a link between a certificate, given by a Long hashCertificate value, and a user account
 * (userIdId) within an organisation. It also stores a count and the date of the last inform. All
 * five values are listed in defAttributes and reached by unchecked getters and setters.
 */
package welroren.user.bo;

import java.util.Date;

import welroren.secsignersigg.BusinessObject;

public class UserCrtBelongsTo extends BusinessObject {

    private static final long serialVersionUID = 1L;

    private static final String[] attributeNames = {
        "hashCertificate",
        "userIdId",
        "informCount",
        "orgId",
        "lastInformDate",
    };

    protected Long hashCertificate;
    protected Long userIdId;
    protected Long informCount;
    protected Long orgId;
    /**
     * The setter stores the Date reference as given. informCount is a separate Long that nothing
     * here updates along with it.
     */
    protected Date lastInformDate;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    public Long getHashCertificate() {
        return hashCertificate;
    }

    public void setHashCertificate(Long hashCertificate) {
        this.hashCertificate = hashCertificate;
    }

    public Long getUserIdId() {
        return userIdId;
    }

    public void setUserIdId(Long userIdId) {
        this.userIdId = userIdId;
    }

    public Long getInformCount() {
        return informCount;
    }

    public void setInformCount(Long informCount) {
        this.informCount = informCount;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Date getLastInformDate() {
        return lastInformDate;
    }

    public void setLastInformDate(Date lastInformDate) {
        this.lastInformDate = lastInformDate;
    }
}
