/*
 * Holds one PIN policy of an organisation for one policy type as twenty-seven boxed or String
 * fields with plain getters and setters. The fields fall into groups: length bounds for account
 * names and PINs, three lock limits, an account flag, minimum counts per character kind, allow
 * flags, explicit allowed and forbidden character strings, name and numeric rules, the app key
 * protection reference, and time limits for PIN age and one-time passwords. defAttributes returns
 * the twenty-seven names in field order. No method here checks one setting against another; the
 * object stores what it is given.
 */
package welroren.pintan.bo;

import welroren.secsignersigg.BusinessObject;

/**
 * The PIN policy of an organisation for one policy type: the lengths of account names and PINs,
 * the characters a PIN needs or must not have, the lock limits and the validity of one-time passwords.
 */
public class PinTanAdmin extends BusinessObject {

    private static final long serialVersionUID = 100102L;

    /**
     * Twenty-seven names, one per field and in the same order; a setting added as a field needs
     * its name here too, or defAttributes will not list it.
     */
    private static final String[] attributeNames = {
        "OrgId", "PolicyTypeId", "AccountMinLength", "AccountMaxLength", "MinPinLength", "MaxPinLength",
        "PinLockLimit", "PinLockLimitOver", "PinLockLimitKeyE", "AccountActFlag", "MinNumDigits",
        "MinNumLowerCase", "MinNumUpperCase", "MinNumCharacters", "AllowDigits", "AllowLowerCase",
        "AllowUpperCase", "AllowSpecialChars", "AllowedCharacters", "ForbiddenChars", "ForbidName",
        "NumericPIN", "AppKeyProtectionId", "AllowKeyProtChange", "PinMaxAgeMinutes", "OtpValiditySeconds",
        "OtpEmailRenewAlwys"
    };

    private Long orgId;
    private Long policyTypeId;
    /**
     * Length bounds are Integer, so each may be null, and nothing here compares a minimum with its
     * maximum; AccountMinLength 8 with AccountMaxLength 6 is stored as is.
     */
    private Integer accountMinLength;
    private Integer accountMaxLength;
    private Integer minPinLength;
    private Integer maxPinLength;
    /**
     * Three separate lock limits with no relation enforced between them; a null limit comes back
     * as null from its getter.
     */
    private Integer pinLockLimit;
    private Integer pinLockLimitOver;
    private Integer pinLockLimitKeyE;
    /**
     * Boxed Boolean; like every flag in this class it has three states, and unboxing a null one in
     * a condition throws NullPointerException.
     */
    private Boolean accountActFlag;
    /**
     * Minimum counts per character kind; MinNumDigits 2, MinNumLowerCase 1 and MinNumUpperCase 1
     * add up to 4, a sum this class never compares with minPinLength or maxPinLength.
     */
    private Integer minNumDigits;
    private Integer minNumLowerCase;
    private Integer minNumUpperCase;
    private Integer minNumCharacters;
    /**
     * Allow flags per character kind, separate from the minimum counts above, so allowDigits false
     * together with minNumDigits 2 is stored without complaint.
     */
    private Boolean allowDigits;
    private Boolean allowLowerCase;
    private Boolean allowUpperCase;
    private Boolean allowSpecialChars;
    /**
     * Plain Strings held as given, possibly null or empty; no parsing or overlap check between
     * allowed and forbidden characters happens here.
     */
    private String allowedCharacters;
    private String forbiddenChars;
    /**
     * forbidName and numericPIN are flags like the rest; numericPIN sits beside the per-kind allow
     * flags and does not change them in this class.
     */
    private Boolean forbidName;
    private Boolean numericPIN;
    /**
     * ID of an AppKeyProtection row; allowKeyProtChange beside it is a separate flag that its
     * setter sets alone.
     */
    private Long appKeyProtectionId;
    private Boolean allowKeyProtChange;
    /**
     * The two time limits differ in type, pinMaxAgeMinutes a Long and otpValiditySeconds an
     * Integer, and their names give different units, so comparing them needs a factor of 60: 10
     * minutes against 600 seconds.
     */
    private Long pinMaxAgeMinutes;
    private Integer otpValiditySeconds;
    /**
     * The field keeps the abbreviated spelling Alwys of its attribute name, and its accessors
     * repeat it.
     */
    private Boolean otpEmailRenewAlwys;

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

    public Long getPolicyTypeId() {
        return policyTypeId;
    }

    public void setPolicyTypeId(Long policyTypeId) {
        this.policyTypeId = policyTypeId;
    }

    public Integer getAccountMinLength() {
        return accountMinLength;
    }

    public void setAccountMinLength(Integer accountMinLength) {
        this.accountMinLength = accountMinLength;
    }

    public Integer getAccountMaxLength() {
        return accountMaxLength;
    }

    public void setAccountMaxLength(Integer accountMaxLength) {
        this.accountMaxLength = accountMaxLength;
    }

    public Integer getMinPinLength() {
        return minPinLength;
    }

    public void setMinPinLength(Integer minPinLength) {
        this.minPinLength = minPinLength;
    }

    public Integer getMaxPinLength() {
        return maxPinLength;
    }

    public void setMaxPinLength(Integer maxPinLength) {
        this.maxPinLength = maxPinLength;
    }

    public Integer getPinLockLimit() {
        return pinLockLimit;
    }

    public void setPinLockLimit(Integer pinLockLimit) {
        this.pinLockLimit = pinLockLimit;
    }

    public Integer getPinLockLimitOver() {
        return pinLockLimitOver;
    }

    public void setPinLockLimitOver(Integer pinLockLimitOver) {
        this.pinLockLimitOver = pinLockLimitOver;
    }

    public Integer getPinLockLimitKeyE() {
        return pinLockLimitKeyE;
    }

    public void setPinLockLimitKeyE(Integer pinLockLimitKeyE) {
        this.pinLockLimitKeyE = pinLockLimitKeyE;
    }

    public Boolean getAccountActFlag() {
        return accountActFlag;
    }

    public void setAccountActFlag(Boolean accountActFlag) {
        this.accountActFlag = accountActFlag;
    }

    public Integer getMinNumDigits() {
        return minNumDigits;
    }

    public void setMinNumDigits(Integer minNumDigits) {
        this.minNumDigits = minNumDigits;
    }

    public Integer getMinNumLowerCase() {
        return minNumLowerCase;
    }

    public void setMinNumLowerCase(Integer minNumLowerCase) {
        this.minNumLowerCase = minNumLowerCase;
    }

    public Integer getMinNumUpperCase() {
        return minNumUpperCase;
    }

    public void setMinNumUpperCase(Integer minNumUpperCase) {
        this.minNumUpperCase = minNumUpperCase;
    }

    public Integer getMinNumCharacters() {
        return minNumCharacters;
    }

    public void setMinNumCharacters(Integer minNumCharacters) {
        this.minNumCharacters = minNumCharacters;
    }

    public Boolean getAllowDigits() {
        return allowDigits;
    }

    public void setAllowDigits(Boolean allowDigits) {
        this.allowDigits = allowDigits;
    }

    public Boolean getAllowLowerCase() {
        return allowLowerCase;
    }

    public void setAllowLowerCase(Boolean allowLowerCase) {
        this.allowLowerCase = allowLowerCase;
    }

    public Boolean getAllowUpperCase() {
        return allowUpperCase;
    }

    public void setAllowUpperCase(Boolean allowUpperCase) {
        this.allowUpperCase = allowUpperCase;
    }

    public Boolean getAllowSpecialChars() {
        return allowSpecialChars;
    }

    public void setAllowSpecialChars(Boolean allowSpecialChars) {
        this.allowSpecialChars = allowSpecialChars;
    }

    public String getAllowedCharacters() {
        return allowedCharacters;
    }

    public void setAllowedCharacters(String allowedCharacters) {
        this.allowedCharacters = allowedCharacters;
    }

    public String getForbiddenChars() {
        return forbiddenChars;
    }

    public void setForbiddenChars(String forbiddenChars) {
        this.forbiddenChars = forbiddenChars;
    }

    public Boolean getForbidName() {
        return forbidName;
    }

    public void setForbidName(Boolean forbidName) {
        this.forbidName = forbidName;
    }

    public Boolean getNumericPIN() {
        return numericPIN;
    }

    public void setNumericPIN(Boolean numericPIN) {
        this.numericPIN = numericPIN;
    }

    public Long getAppKeyProtectionId() {
        return appKeyProtectionId;
    }

    public void setAppKeyProtectionId(Long appKeyProtectionId) {
        this.appKeyProtectionId = appKeyProtectionId;
    }

    public Boolean getAllowKeyProtChange() {
        return allowKeyProtChange;
    }

    public void setAllowKeyProtChange(Boolean allowKeyProtChange) {
        this.allowKeyProtChange = allowKeyProtChange;
    }

    /**
     * Returns the Long unchanged, null included; a caller turning it into a time span must handle
     * null first.
     */
    public Long getPinMaxAgeMinutes() {
        return pinMaxAgeMinutes;
    }

    public void setPinMaxAgeMinutes(Long pinMaxAgeMinutes) {
        this.pinMaxAgeMinutes = pinMaxAgeMinutes;
    }

    /**
     * Returns null when unset, so a caller computing an expiry time from it must check for null
     * before unboxing.
     */
    public Integer getOtpValiditySeconds() {
        return otpValiditySeconds;
    }

    public void setOtpValiditySeconds(Integer otpValiditySeconds) {
        this.otpValiditySeconds = otpValiditySeconds;
    }

    public Boolean getOtpEmailRenewAlwys() {
        return otpEmailRenewAlwys;
    }

    /**
     * Null is accepted and stored, the third state beside true and false.
     */
    public void setOtpEmailRenewAlwys(Boolean otpEmailRenewAlwys) {
        this.otpEmailRenewAlwys = otpEmailRenewAlwys;
    }
}
