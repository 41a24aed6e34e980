/*
 * Holds a record tied to an organisation and its creator. It carries an admin id, an invite code
 * and one Long value for each kind of signature and seal (simple, advanced, qualified, and their
 * Rmt forms), plus an identification value, a confirmation flag and a creation date. The record's
 * own id lives in BusinessObject and is reached through getId and setId. The attribute names are
 * fixed in a static array that defAttributes hands out. Every other member is a plain getter or
 * setter with no checks, so any field may be null.
 */
package welroren.user.bo;

import java.util.Date;

import welroren.secsignersigg.BusinessObject;

public class UserContingent extends BusinessObject {

    private static final long serialVersionUID = 1L;

    /**
     * The order here differs from the field declarations below, since createdBy comes before
     * orgId. Any code that walks this array sees this order, so reordering it changes that walk.
     * Each name matches a field and its accessor spelling, for example invitecode with
     * getInvitecode.
     */
    private static final String[] attributeNames = {
        "createdBy",
        "orgId",
        "admin",
        "invitecode",
        "simpleSig",
        "advancedSig",
        "advancedSeal",
        "qualifiedSealId",
        "qualifiedSig",
        "qualifiedSeal",
        "simpleRmtSig",
        "advancedRmtSig",
        "qualifiedRmtSig",
        "qualifiedRmtSeal",
        "identification",
        "confirmRequired",
        "dateCreated",
    };

    /**
     * All fields are boxed types, so an unset value is null rather than zero or false.
     */
    protected Long orgId;
    protected Long createdBy;
    protected Long admin;
    protected String invitecode;
    protected Long simpleSig;
    protected Long advancedSig;
    protected Long advancedSeal;
    protected Long qualifiedSealId;
    protected Long qualifiedSig;
    protected Long qualifiedSeal;
    protected Long simpleRmtSig;
    protected Long advancedRmtSig;
    protected Long qualifiedRmtSig;
    protected Long qualifiedRmtSeal;
    protected Long identification;
    protected Boolean confirmRequired;
    protected Date dateCreated;

    @Override
    public String[] defAttributes() {
        // Returns the one shared static array, not a copy, so all instances report the same names.
        return attributeNames;
    }

    /**
     * Alias for the inherited id, named after this class; setUserContingentId writes the same
     * value.
     */
    public Long getUserContingentId() {
        return getId();
    }

    public void setUserContingentId(Long userContingentId) {
        setId(userContingentId);
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getAdmin() {
        return admin;
    }

    public void setAdmin(Long admin) {
        this.admin = admin;
    }

    public String getInvitecode() {
        return invitecode;
    }

    public void setInvitecode(String invitecode) {
        this.invitecode = invitecode;
    }

    public Long getSimpleSig() {
        return simpleSig;
    }

    public void setSimpleSig(Long simpleSig) {
        this.simpleSig = simpleSig;
    }

    public Long getAdvancedSig() {
        return advancedSig;
    }

    public void setAdvancedSig(Long advancedSig) {
        this.advancedSig = advancedSig;
    }

    public Long getAdvancedSeal() {
        return advancedSeal;
    }

    public void setAdvancedSeal(Long advancedSeal) {
        this.advancedSeal = advancedSeal;
    }

    public Long getQualifiedSealId() {
        return qualifiedSealId;
    }

    public void setQualifiedSealId(Long qualifiedSealId) {
        this.qualifiedSealId = qualifiedSealId;
    }

    public Long getQualifiedSig() {
        return qualifiedSig;
    }

    public void setQualifiedSig(Long qualifiedSig) {
        this.qualifiedSig = qualifiedSig;
    }

    public Long getQualifiedSeal() {
        return qualifiedSeal;
    }

    public void setQualifiedSeal(Long qualifiedSeal) {
        this.qualifiedSeal = qualifiedSeal;
    }

    public Long getSimpleRmtSig() {
        return simpleRmtSig;
    }

    public void setSimpleRmtSig(Long simpleRmtSig) {
        this.simpleRmtSig = simpleRmtSig;
    }

    public Long getAdvancedRmtSig() {
        return advancedRmtSig;
    }

    public void setAdvancedRmtSig(Long advancedRmtSig) {
        this.advancedRmtSig = advancedRmtSig;
    }

    public Long getQualifiedRmtSig() {
        return qualifiedRmtSig;
    }

    public void setQualifiedRmtSig(Long qualifiedRmtSig) {
        this.qualifiedRmtSig = qualifiedRmtSig;
    }

    public Long getQualifiedRmtSeal() {
        return qualifiedRmtSeal;
    }

    public void setQualifiedRmtSeal(Long qualifiedRmtSeal) {
        this.qualifiedRmtSeal = qualifiedRmtSeal;
    }

    public Long getIdentification() {
        return identification;
    }

    public void setIdentification(Long identification) {
        this.identification = identification;
    }

    /**
     * Boxed Boolean, so it has three states: true, false, and null when never set.
     */
    public Boolean getConfirmRequired() {
        return confirmRequired;
    }

    public void setConfirmRequired(Boolean confirmRequired) {
        this.confirmRequired = confirmRequired;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    /**
     * Stores the given Date reference itself, so changing that Date later also changes this
     * record's value.
     */
    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Long getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(Long createdBy) {
        this.createdBy = createdBy;
    }
}
