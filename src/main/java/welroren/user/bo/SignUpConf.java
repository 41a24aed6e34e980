/*
 * Holds an org's sign-up settings: Boolean switches, a use case id, a language code, user group
 * and login type ids each held as a single String, an invite duration, a modifiedBy id, and the
 * sign-up items. Three fields hold data next to the attributes but are not named in
 * attributeNames: signUpItems and the two String arrays. defAttributes returns attributeNames. The
 * accessors store and return references as given, so lists and arrays are shared with the caller,
 * and every field is null until it is set.
 */
package welroren.user.bo;

import java.util.List;

import welroren.secsignersigg.BusinessObject;

public class SignUpConf extends BusinessObject {

    private static final long serialVersionUID = 1L;

    /**
     * Each entry matches a field name exactly, so renaming a field means changing its string here
     * too.
     */
    private static final String[] attributeNames = {
        "orgId",
        "enableIdReuse",
        "pubSignUpPage",
        "usecase",
        "twoStepSignUp",
        "enableDiffMail",
        "languageCode",
        "userGroupIds",
        "loginTypeIds",
        "modifiedBy",
        "inviteDuration",
        "eIdIdentActive",
    };

    protected Long orgId;
    /**
     * Kept as the List it was given. Each SignUpItem carries its own signUpConfId, which nothing
     * in this class fills in or checks against this object.
     */
    protected List<SignUpItem> signUpItems;
    protected Boolean enableIdReuse;
    protected String[] valueNamesOfSignUpItemsForUsername;
    protected Boolean pubSignUpPage;
    protected Long usecase;
    protected Boolean twoStepSignUp;
    protected Boolean enableDiffMail;
    protected String languageCode;
    /**
     * Held as one String, unlike the String[] fields, and nothing in this class parses it.
     */
    protected String userGroupIds;
    protected String loginTypeIds;
    protected Long modifiedBy;
    protected Long inviteDuration;
    protected Boolean eIdIdentActive;
    protected String[] mandatorySignUpItems;

    /**
     * Returns the shared static array itself, so a caller that writes into it changes it for every
     * SignUpConf.
     */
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

    public List<SignUpItem> getSignUpItems() {
        return signUpItems;
    }

    public void setSignUpItems(List<SignUpItem> signUpItems) {
        this.signUpItems = signUpItems;
    }

    public Boolean getEnableIdReuse() {
        return enableIdReuse;
    }

    public void setEnableIdReuse(Boolean enableIdReuse) {
        this.enableIdReuse = enableIdReuse;
    }

    public String[] getValueNamesOfSignUpItemsForUsername() {
        return valueNamesOfSignUpItemsForUsername;
    }

    public void setValueNamesOfSignUpItemsForUsername(String[] valueNamesOfSignUpItemsForUsername) {
        this.valueNamesOfSignUpItemsForUsername = valueNamesOfSignUpItemsForUsername;
    }

    public Boolean getPubSignUpPage() {
        return pubSignUpPage;
    }

    public void setPubSignUpPage(Boolean pubSignUpPage) {
        this.pubSignUpPage = pubSignUpPage;
    }

    public Long getUsecase() {
        return usecase;
    }

    public void setUsecase(Long usecase) {
        this.usecase = usecase;
    }

    public Boolean getTwoStepSignUp() {
        return twoStepSignUp;
    }

    public void setTwoStepSignUp(Boolean twoStepSignUp) {
        this.twoStepSignUp = twoStepSignUp;
    }

    public Boolean getEnableDiffMail() {
        return enableDiffMail;
    }

    public void setEnableDiffMail(Boolean enableDiffMail) {
        this.enableDiffMail = enableDiffMail;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public String getUserGroupIds() {
        return userGroupIds;
    }

    public void setUserGroupIds(String userGroupIds) {
        this.userGroupIds = userGroupIds;
    }

    public String getLoginTypeIds() {
        return loginTypeIds;
    }

    public void setLoginTypeIds(String loginTypeIds) {
        this.loginTypeIds = loginTypeIds;
    }

    public Long getModifiedBy() {
        return modifiedBy;
    }

    public void setModifiedBy(Long modifiedBy) {
        this.modifiedBy = modifiedBy;
    }

    public Long getInviteDuration() {
        return inviteDuration;
    }

    public void setInviteDuration(Long inviteDuration) {
        this.inviteDuration = inviteDuration;
    }

    /**
     * The lowercase e after get keeps the JavaBeans property name equal to the field name
     * eIdIdentActive. A getter named getEIdIdentActive would be read as EIdIdentActive, because a
     * name whose first two letters are capitals keeps its case.
     */
    public Boolean geteIdIdentActive() {
        return eIdIdentActive;
    }

    public void seteIdIdentActive(Boolean eIdIdentActive) {
        this.eIdIdentActive = eIdIdentActive;
    }

    public String[] getMandatorySignUpItems() {
        return mandatorySignUpItems;
    }

    /**
     * Stores the caller's array itself, so a later change to that array changes this
     * configuration.
     */
    public void setMandatorySignUpItems(String[] mandatorySignUpItems) {
        this.mandatorySignUpItems = mandatorySignUpItems;
    }
}
