/*
 * Holds an otp string together with a user account id, an email address, a use-case number, an
 * organisation, a creation date and a userContingentSUId reference. defAttributes lists its seven
 * names in an order that differs from the accessors. The getters and setters do no checks.
 */
package welroren.user.bo;

import java.util.Date;

import welroren.secsignersigg.BusinessObject;

public class UserIdOtp extends BusinessObject {

    private static final long serialVersionUID = 1L;

    private static final String[] attributeNames = {
        "userContingentSUId",
        "otp",
        "userIdId",
        "usecase",
        "dateCreated",
        "orgId",
        "email",
    };

    protected Long userContingentSUId;
    protected String otp;
    protected Long userIdId;
    /**
     * usecase is a Long, so the case a record belongs to is a number chosen by callers, and
     * nothing here restricts its range.
     */
    protected Long usecase;
    /**
     * The setter keeps the Date reference itself, and no expiry is derived from it here.
     */
    protected Date dateCreated;
    protected Long orgId;
    protected String email;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    public Long getUserContingentSUId() {
        return userContingentSUId;
    }

    public void setUserContingentSUId(Long userContingentSUId) {
        this.userContingentSUId = userContingentSUId;
    }

    public String getOtp() {
        return otp;
    }

    public void setOtp(String otp) {
        this.otp = otp;
    }

    public Long getUserIdId() {
        return userIdId;
    }

    public void setUserIdId(Long userIdId) {
        this.userIdId = userIdId;
    }

    public Long getUsecase() {
        return usecase;
    }

    public void setUsecase(Long usecase) {
        this.usecase = usecase;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
