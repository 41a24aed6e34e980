/*
 * Holds one SecSignID account: its user name, password and salt, one-time-password secret and
 * clock drift, login type, freeze and cancel counters with their dates, restore codes and
 * transaction, organization, origin, and deletion grace period. Its fields are exposed through
 * attributeNames, and validate enforces length limits and required values. The grace period
 * duration is stored once as a Long and offered both as a Long and as text under the attribute
 * name dltGracePeriodDura. toString shows the user name when one is set.
 */
package welroren.mobile.bo;

import java.util.Date;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.AuditedBusinessObject;
import welroren.secsignersigg.LengthLimitException;

/**
 * Business object of a SecSignID.
 */
public class SecSignID extends AuditedBusinessObject {    
    
    private static final long serialVersionUID = 20240322001L;

    /**
     *  Attribute names for SecSignID BOs
     */
    private static final String [] attributeNames = 
        new String [] {"UserName", "dateCreated", "PriorityCode", "UserIdId", "Password", "Salt",
                       "resetPassword", "totpSecret", "totpClockDrift", "loginTypeId", "isTestAccount", "isTempAccount",
                       "importedFrom", "FreezeCount", "lastFreezeDate", "PassIconIndex", "FrozenIconIndex", "cancelCount",
                       "lastCancelDate", "userOriginTypeId", "userOriginDetail", "restoreCode", "resetRestoreCode",
                       "ephemrlRestoreCode", "restoreTransactId", "restoreStartDate", "pwdTknInvalidDate", "orgId",
                       "dltGracePeriodDate", "dltGracePeriodDura"};
    private String userName;
    /**
     * Kept as plain text next to salt, and validate puts no limit on either.
     */
    private String password;
    private String salt;
    /**
     * Boxed flags such as this one stay null until set; of the three flags, only isTestAccount is
     * required by validate.
     */
    private Boolean resetPassword;
    private String totpSecret;
    private Long loginTypeId;
    private Integer totpClockDrift;
    private String priorityCode;
    private Long userIdId;
    private Boolean isTestAccount;
    private String importedFrom;
    /**
     * The counters are Integer, so null means not set; validate requires freezeCount,
     * passIconIndex and cancelCount but not frozenIconIndex.
     */
    private Integer freezeCount;
    private Date lastFreezeDate;
    private Integer passIconIndex;
    private Integer frozenIconIndex;
    private Integer cancelCount;
    private Date lastCancelDate;
    
    private String restoreCode;
    private Boolean isTempAccount;    
    private String ephemrlRestoreCode;
    private String restoreTransactId;
    
    private Date restoreStartDate;
    private Date pwdTknInvalidDate;
    
    private Long orgId;
    private Date dltGracePeriodDate;
    /**
     * A single stored value behind two accessor pairs: the Long getter and setter, and the text
     * pair named after the attribute.
     */
    private Long dltGracePeriodDuration;
    private Long userOriginTypeId;
    private String userOriginDetail;
    
    /**
     * UserName and PriorityCode are passed to the inherited helper checkRequiredMaxLength and the
     * three restore fields to checkMaxLength, each with a limit of 100. After that, six values
     * must be non-null: UserIdId, isTestAccount, FreezeCount, PassIconIndex, CancelCount and
     * orgId. Example: a null freeze count fails with REQUIRED on FreezeCount even if cancelCount
     * is also null. The password, salt, TOTP data and all dates are not checked.
     */
    @Override
    public void validate () throws LengthLimitException {
        checkRequiredMaxLength ("UserName", getUserName (), 100);
        checkRequiredMaxLength ("PriorityCode", getPriorityCode (), 100);
        checkMaxLength ("RestoreCode", getRestoreCode (), 100);
        checkMaxLength ("EphemrlRestoreCode", getEphemrlRestoreCode (), 100);
        checkMaxLength ("RestoreTransactId", getRestoreTransactId (), 100);
        if  (getUserIdId () == null)
            throw new LengthLimitException (this, "UserIdId", BoErrorType.REQUIRED);
        if  (getIsTestAccount () == null)
            throw new LengthLimitException (this, "isTestAccount", BoErrorType.REQUIRED);
        if  (getFreezeCount () == null)
            throw new LengthLimitException (this, "FreezeCount", BoErrorType.REQUIRED);
        if  (getPassIconIndex () == null)
            throw new LengthLimitException (this, "PassIconIndex", BoErrorType.REQUIRED);
        if  (getCancelCount () == null)
            throw new LengthLimitException (this, "CancelCount", BoErrorType.REQUIRED);
        if(getOrgId() == null)
            throw new LengthLimitException (this, "orgId", BoErrorType.REQUIRED);
    }
    
    public String getUserName () {
        return userName;
    }
    /**
     * The parameter has a different name, but this sets the user name that toString prints.
     */
    public void setUserName (String identity) {
        this.userName = identity;
    }
    public String getPassword () {
        return password;
    }
    public void setPassword (String password) {
        this.password = password;
    }
    public String getSalt () {
        return salt;
    }
    public void setSalt (String salt) {
        this.salt = salt;
    }
    public Boolean getResetPassword () {
        return resetPassword;
    }
    public void setResetPassword (Boolean resetPassword) {
        this.resetPassword = resetPassword;
    }
    public String getTotpSecret () {
        return totpSecret;
    }
    public void setTotpSecret (String totpSecret) {
        this.totpSecret = totpSecret;
    }

    public Long getLoginTypeId () {
        return loginTypeId;
    }

    public void setLoginTypeId (Long loginTypeId) {
        this.loginTypeId = loginTypeId;
    }

    public String getPriorityCode () {
        return priorityCode;
    }

    public void setPriorityCode (String priorityCode) {
        this.priorityCode = priorityCode;
    }

    public Long getUserIdId () {
        return userIdId;
    }

    public void setUserIdId (Long userIdId) {
        this.userIdId = userIdId;
    }

    public Integer getTotpClockDrift () {
        return totpClockDrift;
    }

    public void setTotpClockDrift (Integer totpClockDrift) {
        this.totpClockDrift = totpClockDrift;
    }

    public Boolean getIsTestAccount () {
        return isTestAccount;
    }

    public void setIsTestAccount (Boolean isTestAccount) {
        this.isTestAccount = isTestAccount;
    }

    public void setImportedFrom (String importedFrom) {
        this.importedFrom = importedFrom;
    }

    public Integer getFreezeCount () {
        return freezeCount;
    }

    public void setFreezeCount (Integer freezeCount) {
        this.freezeCount = freezeCount;
    }

    public Integer getPassIconIndex () {
        return passIconIndex;
    }

    public void setPassIconIndex (Integer passIconIndex) {
        this.passIconIndex = passIconIndex;
    }
    
    public Integer getFrozenIconIndex () {
        return frozenIconIndex;
    }
    
    public void setFrozenIconIndex (Integer frozenIconIndex) {
        this.frozenIconIndex = frozenIconIndex;
    }

    public Date getLastFreezeDate () {
        return lastFreezeDate;
    }

    public void setLastFreezeDate (Date lastFreezeDate) {
        this.lastFreezeDate = lastFreezeDate;
    }

    public Integer getCancelCount () {
        return cancelCount;
    }

    public void setCancelCount (Integer cancelCount) {
        this.cancelCount = cancelCount;
    }

    public Date getLastCancelDate () {
        return lastCancelDate;
    }

    public void setLastCancelDate (Date lastCancelDate) {
        this.lastCancelDate = lastCancelDate;
    }

    public String getRestoreCode () {
        return restoreCode;
    }

    public void setRestoreCode (String restoreCode) {
        this.restoreCode = restoreCode;
    }

    public Boolean getIsTempAccount () {
        return isTempAccount;
    }

    public void setIsTempAccount (Boolean isTempAccount) {
        this.isTempAccount = isTempAccount;
    }

    public String getRestoreTransactId () {
        return restoreTransactId;
    }

    public void setRestoreTransactId (String restoreTransactId) {
        this.restoreTransactId = restoreTransactId;
    }

    public String getEphemrlRestoreCode () {
        return ephemrlRestoreCode;
    }

    public void setEphemrlRestoreCode (String ephemrlRestoreCode) {
        this.ephemrlRestoreCode = ephemrlRestoreCode;
    }

    public Date getRestoreStartDate () {
        return restoreStartDate;
    }

    public void setRestoreStartDate (Date restoreStartDate) {
        this.restoreStartDate = restoreStartDate;
    }

    public Date getPwdTknInvalidDate () {
        return pwdTknInvalidDate;
    }

    public void setPwdTknInvalidDate (Date pwdTknInvalidDate) {
        this.pwdTknInvalidDate = pwdTknInvalidDate;
    }

    public Long getOrgId () {
        return orgId;
    }

    public void setOrgId (Long orgId) {
        this.orgId = orgId;
    }

    public Date getDltGracePeriodDate () {
        return dltGracePeriodDate;
    }
    
    public void setDltGracePeriodDate (Date dltGracePeriodDate) {
        this.dltGracePeriodDate = dltGracePeriodDate;
    }
    
    /**
     * The same value as getDltGracePeriodDura, returned as a Long instead of text.
     */
    public Long getDltGracePeriodDuration() {
        return dltGracePeriodDuration;
    }
    /**
     * Writing here also changes what getDltGracePeriodDura returns, since both accessors use one
     * field.
     */
    public void setDltGracePeriodDuration(Long duration) {
        this.dltGracePeriodDuration = duration;
    }
    public Long getUserOriginTypeId () {
        return userOriginTypeId;
    }

    public void setUserOriginTypeId (Long userOriginTypeId) {
        this.userOriginTypeId = userOriginTypeId;
    }
    
    public void setUserOriginDetail(String s) {
        this.userOriginDetail = s;
    }

    /**
     * Returns the thirty names declared above. dateCreated, listed second, has no field or
     * accessor in this class, and dltGracePeriodDura matches the text accessors by name rather
     * than the Long ones.
     */
    @Override
    public String [] defAttributes () {
        return SecSignID.attributeNames;
    }
    
    /**
     * Falls back to the base class text only while the user name is null.
     */
    @Override
    public String toString () {
        if (this.userName != null)
            return this.userName;
        return super.toString ();
    }

    /** The grace period in days under its attribute name, as the table column "dltGracePeriodDura" holds it (text). */
    public String getDltGracePeriodDura () {
        // Example: a stored 30 becomes the string "30", and null stays null rather than becoming
        // the text "null".
        return dltGracePeriodDuration == null ? null : dltGracePeriodDuration.toString ();
    }

    /**
     * Parses the text into the same Long field that the Long setter writes, trimming first, so "
     * 30 " stores 30. Null clears the field. Text that is not a whole number makes Long.valueOf
     * throw NumberFormatException before the assignment, leaving the field unchanged.
     */
    public void setDltGracePeriodDura (String duration) {
        this.dltGracePeriodDuration = duration == null ? null : Long.valueOf (duration.trim ());
    }

    /**
     * Declared among the methods but listed in attributeNames like the other fields;
     * SecSignIDShadow hides it with a field of its own.
     */
    private String resetRestoreCode;

    public String getImportedFrom() {
        return importedFrom;
    }

    public String getUserOriginDetail() {
        return userOriginDetail;
    }

    public String getResetRestoreCode() {
        return resetRestoreCode;
    }

    public void setResetRestoreCode(String resetRestoreCode) {
        this.resetRestoreCode = resetRestoreCode;
    }
}
