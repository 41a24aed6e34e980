/*
 * Serializable transfer object carrying a user's session details: user id, name, organisation,
 * email, a last login value and an active flag. The constructors fill different subsets, either
 * ids with the active flag or email with the org, and leave the other fields null and active false
 * until setters are called.
 */
package welroren.secsignersigg;

public class SessionInfo extends TransferObject {
    private static final long serialVersionUID = 20231208001L;

    private Long userId;
    private String userName;
    private Long orgId;
    private String email;
    /**
     * Stored as a Long with no unit fixed here, so callers must agree on its meaning.
     */
    private Long lastLogin;
    private boolean active;

    public SessionInfo() {
    }

    public SessionInfo(Long userId, Long orgId, boolean active) {
        this.userId = userId;
        this.orgId = orgId;
        this.active = active;
    }


    public SessionInfo(String email, Long orgId) {
        this.email = email;
        this.orgId = orgId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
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

    public Long getLastLogin() {
        return lastLogin;
    }

    public void setLastLogin(Long lastLogin) {
        this.lastLogin = lastLogin;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
