/*
 * Holds an org's user settings: many Boolean switches, Integer and Long values, several Long ids,
 * a change date and a modifiedBy id. Every field has an entry in attributeNames, which
 * defAttributes returns, and modifiedBy is declared apart from the rest. The accessors only store
 * and return values; they apply no defaults, no range checks and no links between fields. Every
 * field is therefore null until a caller sets it, and reading the switches needs care about that
 * null state.
 */
package welroren.user.bo;

import java.util.Date;

import welroren.secsignersigg.BusinessObject;

public class UserConfig extends BusinessObject {

    private static final long serialVersionUID = 1L;

    /**
     * Each string spells a field name exactly, so renaming a field means changing its entry here
     * too. The order differs from the declarations: modifiedBy comes first here but is declared
     * last.
     */
    private static final String[] attributeNames = {
        "modifiedBy",
        "delExtUserAftrIna",
        "delProfileAftrIna",
        "orgId",
        "activateRestoratn",
        "lockAfterInactive",
        "dltUsageHistOlder",
        "dltTransHistOlder",
        "enableUserContngnt",
        "enblPrflChngHstry",
        "initSecSignStatus",
        "trustDvcNeedForLgn",
        "showClearerErrors",
        "alwOnbrdWithtAuth",
        "fakePwLoginActive",
        "oneMobDevicePerUsr",
        "blockOnMobDevices",
        "initUserStatus",
        "secSignIdDelTypeId",
        "delBlckSecSDisRest",
        "delBlckSecSDelPass",
        "delBlckSecSResTOTP",
        "delBlckSecSMobDevs",
        "delBlckSecSFidoCrd",
        "delBlckSecSSmartCd",
        "delBlckSecSProfile",
        "delBlckSecSHistory",
        "delBlckSecSRemSigA",
        "delBlckSecSWrkflow",
        "delBlckSecSSoftkey",
        "delBlckSecSCerts",
        "delBlckSecSPlugReg",
        "delBlckSecSRemUsGr",
        "inactiveByBBS",
        "inactiveByLogin",
        "checkNullLastLogin",
        "inactiveByNoDevice",
        "sendCreatAdminMail",
        "sendCreatedMail",
        "rstrMailSendSettId",
        "rstrCodeTranChanId",
        "authSessionTimeout",
        "authSessionDispose",
        "authSessThreaSleep",
        "authSessCanclDelay",
        "secSignIdFreezeSec",
        "dateChanged",
    };

    /**
     * The Integer and Long fields take any value a caller passes, including zero, negatives and
     * null; for example, setLockAfterInactive(-5) stores -5 as it is.
     */
    protected Integer delExtUserAftrIna;
    protected Integer delProfileAftrIna;
    /**
     * Null until it is set, and nothing in this class ties it to the orgId of any other object.
     */
    protected Long orgId;
    /**
     * Each Boolean field has three states: null, true and false. The test if
     * (cfg.getActivateRestoratn()) throws NullPointerException when the value is null, so readers
     * should compare with Boolean.TRUE.
     */
    protected Boolean activateRestoratn;
    protected Integer lockAfterInactive;
    /**
     * This is a Long rather than an Integer, unlike lockAfterInactive just above, so storing it in
     * an int needs a cast that can drop the high bits.
     */
    protected Long dltUsageHistOlder;
    protected Long dltTransHistOlder;
    protected Boolean enableUserContngnt;
    protected Boolean enblPrflChngHstry;
    /**
     * Integer status values are held as given, and no set of allowed values is checked here.
     */
    protected Integer initSecSignStatus;
    protected Boolean trustDvcNeedForLgn;
    protected Boolean showClearerErrors;
    protected Boolean alwOnbrdWithtAuth;
    protected Boolean fakePwLoginActive;
    protected Boolean oneMobDevicePerUsr;
    protected Boolean blockOnMobDevices;
    protected Integer initUserStatus;
    /**
     * A Long id held as given; it is not checked against any list of types.
     */
    protected Long secSignIdDelTypeId;
    /**
     * The delBlckSecS fields form one block of Boolean switches with no link between them, so
     * setting one leaves the others unchanged.
     */
    protected Boolean delBlckSecSDisRest;
    protected Boolean delBlckSecSDelPass;
    protected Boolean delBlckSecSResTOTP;
    protected Boolean delBlckSecSMobDevs;
    protected Boolean delBlckSecSFidoCrd;
    protected Boolean delBlckSecSSmartCd;
    protected Boolean delBlckSecSProfile;
    protected Boolean delBlckSecSHistory;
    protected Boolean delBlckSecSRemSigA;
    protected Boolean delBlckSecSWrkflow;
    protected Boolean delBlckSecSSoftkey;
    protected Boolean delBlckSecSCerts;
    protected Boolean delBlckSecSPlugReg;
    protected Boolean delBlckSecSRemUsGr;
    /**
     * These are independent Boolean switches; for example, setting inactiveByLogin leaves
     * checkNullLastLogin as it was.
     */
    protected Boolean inactiveByBBS;
    protected Boolean inactiveByLogin;
    protected Boolean checkNullLastLogin;
    protected Boolean inactiveByNoDevice;
    protected Boolean sendCreatAdminMail;
    protected Boolean sendCreatedMail;
    /**
     * Long ids stored as given; nothing here checks that they point at an existing record.
     */
    protected Long rstrMailSendSettId;
    protected Long rstrCodeTranChanId;
    /**
     * Integer values for the auth session, stored with no bounds checks and no unit fixed here, so
     * a value of 0 or -1 is kept exactly.
     */
    protected Integer authSessionTimeout;
    protected Integer authSessionDispose;
    protected Integer authSessThreaSleep;
    protected Integer authSessCanclDelay;
    protected Integer secSignIdFreezeSec;
    /**
     * Stored by reference, so a caller that changes the Date after passing it in changes this
     * value too.
     */
    protected Date dateChanged;

    /**
     * Declared apart from the other fields, but still named in attributeNames, where it comes
     * first.
     */
    protected Long modifiedBy;

    /**
     * Returns the shared static array itself, not a copy, so writing into it changes the list for
     * every UserConfig.
     */
    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    /**
     * Returns the stored Integer, which may be null, so int d = cfg.getDelExtUserAftrIna() throws
     * NullPointerException while the field is unset.
     */
    public Integer getDelExtUserAftrIna() {
        return delExtUserAftrIna;
    }

    /**
     * Stores the value as given, with no check that rejects zero or negative numbers.
     */
    public void setDelExtUserAftrIna(Integer delExtUserAftrIna) {
        this.delExtUserAftrIna = delExtUserAftrIna;
    }

    public Integer getDelProfileAftrIna() {
        return delProfileAftrIna;
    }

    public void setDelProfileAftrIna(Integer delProfileAftrIna) {
        this.delProfileAftrIna = delProfileAftrIna;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Boolean getActivateRestoratn() {
        return activateRestoratn;
    }

    public void setActivateRestoratn(Boolean activateRestoratn) {
        this.activateRestoratn = activateRestoratn;
    }

    public Integer getLockAfterInactive() {
        return lockAfterInactive;
    }

    public void setLockAfterInactive(Integer lockAfterInactive) {
        this.lockAfterInactive = lockAfterInactive;
    }

    /**
     * Returns a Long, and if it is null, auto-unboxing it to a long throws NullPointerException.
     */
    public Long getDltUsageHistOlder() {
        return dltUsageHistOlder;
    }

    public void setDltUsageHistOlder(Long dltUsageHistOlder) {
        this.dltUsageHistOlder = dltUsageHistOlder;
    }

    public Long getDltTransHistOlder() {
        return dltTransHistOlder;
    }

    public void setDltTransHistOlder(Long dltTransHistOlder) {
        this.dltTransHistOlder = dltTransHistOlder;
    }

    public Boolean getEnableUserContngnt() {
        return enableUserContngnt;
    }

    public void setEnableUserContngnt(Boolean enableUserContngnt) {
        this.enableUserContngnt = enableUserContngnt;
    }

    public Boolean getEnblPrflChngHstry() {
        return enblPrflChngHstry;
    }

    public void setEnblPrflChngHstry(Boolean enblPrflChngHstry) {
        this.enblPrflChngHstry = enblPrflChngHstry;
    }

    /**
     * Returns whatever Integer was stored, without mapping it to any named state.
     */
    public Integer getInitSecSignStatus() {
        return initSecSignStatus;
    }

    public void setInitSecSignStatus(Integer initSecSignStatus) {
        this.initSecSignStatus = initSecSignStatus;
    }

    public Boolean getTrustDvcNeedForLgn() {
        return trustDvcNeedForLgn;
    }

    public void setTrustDvcNeedForLgn(Boolean trustDvcNeedForLgn) {
        this.trustDvcNeedForLgn = trustDvcNeedForLgn;
    }

    public Boolean getShowClearerErrors() {
        return showClearerErrors;
    }

    public void setShowClearerErrors(Boolean showClearerErrors) {
        this.showClearerErrors = showClearerErrors;
    }

    public Boolean getAlwOnbrdWithtAuth() {
        return alwOnbrdWithtAuth;
    }

    public void setAlwOnbrdWithtAuth(Boolean alwOnbrdWithtAuth) {
        this.alwOnbrdWithtAuth = alwOnbrdWithtAuth;
    }

    public Boolean getFakePwLoginActive() {
        return fakePwLoginActive;
    }

    public void setFakePwLoginActive(Boolean fakePwLoginActive) {
        this.fakePwLoginActive = fakePwLoginActive;
    }

    public Boolean getOneMobDevicePerUsr() {
        return oneMobDevicePerUsr;
    }

    public void setOneMobDevicePerUsr(Boolean oneMobDevicePerUsr) {
        this.oneMobDevicePerUsr = oneMobDevicePerUsr;
    }

    public Boolean getBlockOnMobDevices() {
        return blockOnMobDevices;
    }

    public void setBlockOnMobDevices(Boolean blockOnMobDevices) {
        this.blockOnMobDevices = blockOnMobDevices;
    }

    public Integer getInitUserStatus() {
        return initUserStatus;
    }

    public void setInitUserStatus(Integer initUserStatus) {
        this.initUserStatus = initUserStatus;
    }

    public Long getSecSignIdDelTypeId() {
        return secSignIdDelTypeId;
    }

    public void setSecSignIdDelTypeId(Long secSignIdDelTypeId) {
        this.secSignIdDelTypeId = secSignIdDelTypeId;
    }

    /**
     * Like every delBlckSecS getter, returns the stored Boolean or null and never falls back to
     * false.
     */
    public Boolean getDelBlckSecSDisRest() {
        return delBlckSecSDisRest;
    }

    public void setDelBlckSecSDisRest(Boolean delBlckSecSDisRest) {
        this.delBlckSecSDisRest = delBlckSecSDisRest;
    }

    public Boolean getDelBlckSecSDelPass() {
        return delBlckSecSDelPass;
    }

    public void setDelBlckSecSDelPass(Boolean delBlckSecSDelPass) {
        this.delBlckSecSDelPass = delBlckSecSDelPass;
    }

    public Boolean getDelBlckSecSResTOTP() {
        return delBlckSecSResTOTP;
    }

    public void setDelBlckSecSResTOTP(Boolean delBlckSecSResTOTP) {
        this.delBlckSecSResTOTP = delBlckSecSResTOTP;
    }

    public Boolean getDelBlckSecSMobDevs() {
        return delBlckSecSMobDevs;
    }

    public void setDelBlckSecSMobDevs(Boolean delBlckSecSMobDevs) {
        this.delBlckSecSMobDevs = delBlckSecSMobDevs;
    }

    public Boolean getDelBlckSecSFidoCrd() {
        return delBlckSecSFidoCrd;
    }

    public void setDelBlckSecSFidoCrd(Boolean delBlckSecSFidoCrd) {
        this.delBlckSecSFidoCrd = delBlckSecSFidoCrd;
    }

    public Boolean getDelBlckSecSSmartCd() {
        return delBlckSecSSmartCd;
    }

    public void setDelBlckSecSSmartCd(Boolean delBlckSecSSmartCd) {
        this.delBlckSecSSmartCd = delBlckSecSSmartCd;
    }

    public Boolean getDelBlckSecSProfile() {
        return delBlckSecSProfile;
    }

    public void setDelBlckSecSProfile(Boolean delBlckSecSProfile) {
        this.delBlckSecSProfile = delBlckSecSProfile;
    }

    public Boolean getDelBlckSecSHistory() {
        return delBlckSecSHistory;
    }

    public void setDelBlckSecSHistory(Boolean delBlckSecSHistory) {
        this.delBlckSecSHistory = delBlckSecSHistory;
    }

    public Boolean getDelBlckSecSRemSigA() {
        return delBlckSecSRemSigA;
    }

    public void setDelBlckSecSRemSigA(Boolean delBlckSecSRemSigA) {
        this.delBlckSecSRemSigA = delBlckSecSRemSigA;
    }

    public Boolean getDelBlckSecSWrkflow() {
        return delBlckSecSWrkflow;
    }

    public void setDelBlckSecSWrkflow(Boolean delBlckSecSWrkflow) {
        this.delBlckSecSWrkflow = delBlckSecSWrkflow;
    }

    public Boolean getDelBlckSecSSoftkey() {
        return delBlckSecSSoftkey;
    }

    public void setDelBlckSecSSoftkey(Boolean delBlckSecSSoftkey) {
        this.delBlckSecSSoftkey = delBlckSecSSoftkey;
    }

    public Boolean getDelBlckSecSCerts() {
        return delBlckSecSCerts;
    }

    public void setDelBlckSecSCerts(Boolean delBlckSecSCerts) {
        this.delBlckSecSCerts = delBlckSecSCerts;
    }

    public Boolean getDelBlckSecSPlugReg() {
        return delBlckSecSPlugReg;
    }

    public void setDelBlckSecSPlugReg(Boolean delBlckSecSPlugReg) {
        this.delBlckSecSPlugReg = delBlckSecSPlugReg;
    }

    /**
     * This is the last of the delBlckSecS accessors. Adding a new flag to this block needs a
     * field, a getter and setter pair, and an entry in attributeNames.
     */
    public Boolean getDelBlckSecSRemUsGr() {
        return delBlckSecSRemUsGr;
    }

    public void setDelBlckSecSRemUsGr(Boolean delBlckSecSRemUsGr) {
        this.delBlckSecSRemUsGr = delBlckSecSRemUsGr;
    }

    public Boolean getInactiveByBBS() {
        return inactiveByBBS;
    }

    public void setInactiveByBBS(Boolean inactiveByBBS) {
        this.inactiveByBBS = inactiveByBBS;
    }

    public Boolean getInactiveByLogin() {
        return inactiveByLogin;
    }

    public void setInactiveByLogin(Boolean inactiveByLogin) {
        this.inactiveByLogin = inactiveByLogin;
    }

    public Boolean getCheckNullLastLogin() {
        return checkNullLastLogin;
    }

    public void setCheckNullLastLogin(Boolean checkNullLastLogin) {
        this.checkNullLastLogin = checkNullLastLogin;
    }

    public Boolean getInactiveByNoDevice() {
        return inactiveByNoDevice;
    }

    public void setInactiveByNoDevice(Boolean inactiveByNoDevice) {
        this.inactiveByNoDevice = inactiveByNoDevice;
    }

    public Boolean getSendCreatAdminMail() {
        return sendCreatAdminMail;
    }

    public void setSendCreatAdminMail(Boolean sendCreatAdminMail) {
        this.sendCreatAdminMail = sendCreatAdminMail;
    }

    public Boolean getSendCreatedMail() {
        return sendCreatedMail;
    }

    public void setSendCreatedMail(Boolean sendCreatedMail) {
        this.sendCreatedMail = sendCreatedMail;
    }

    /**
     * May return null, and nothing substitutes a default id.
     */
    public Long getRstrMailSendSettId() {
        return rstrMailSendSettId;
    }

    public void setRstrMailSendSettId(Long rstrMailSendSettId) {
        this.rstrMailSendSettId = rstrMailSendSettId;
    }

    public Long getRstrCodeTranChanId() {
        return rstrCodeTranChanId;
    }

    public void setRstrCodeTranChanId(Long rstrCodeTranChanId) {
        this.rstrCodeTranChanId = rstrCodeTranChanId;
    }

    /**
     * Returns the stored Integer as it is, with no conversion of units.
     */
    public Integer getAuthSessionTimeout() {
        return authSessionTimeout;
    }

    public void setAuthSessionTimeout(Integer authSessionTimeout) {
        this.authSessionTimeout = authSessionTimeout;
    }

    public Integer getAuthSessionDispose() {
        return authSessionDispose;
    }

    public void setAuthSessionDispose(Integer authSessionDispose) {
        this.authSessionDispose = authSessionDispose;
    }

    public Integer getAuthSessThreaSleep() {
        return authSessThreaSleep;
    }

    public void setAuthSessThreaSleep(Integer authSessThreaSleep) {
        this.authSessThreaSleep = authSessThreaSleep;
    }

    public Integer getAuthSessCanclDelay() {
        return authSessCanclDelay;
    }

    public void setAuthSessCanclDelay(Integer authSessCanclDelay) {
        this.authSessCanclDelay = authSessCanclDelay;
    }

    public Integer getSecSignIdFreezeSec() {
        return secSignIdFreezeSec;
    }

    /**
     * Stores the value unchanged, so 0 or a negative number is kept as given.
     */
    public void setSecSignIdFreezeSec(Integer secSignIdFreezeSec) {
        this.secSignIdFreezeSec = secSignIdFreezeSec;
    }

    /**
     * Returns the stored Date itself, so a caller that changes it changes this configuration.
     */
    public Date getDateChanged() {
        return dateChanged;
    }

    /**
     * Keeps the caller's Date object, not a copy.
     */
    public void setDateChanged(Date dateChanged) {
        this.dateChanged = dateChanged;
    }

    /**
     * Null until it is set; like every getter here, it applies no default.
     */
    public Long getModifiedBy() {
        return modifiedBy;
    }

    /**
     * Stores the id as given, without checking it against any user.
     */
    public void setModifiedBy(Long modifiedBy) {
        this.modifiedBy = modifiedBy;
    }
}
