/*
 * Holds one history row for a user contingent: a username, the creation date, the user id number,
 * the contingent id, an external signer's email and a Long for each of the signature, seal, remote
 * signature and identification fields. defAttributes lists the sixteen names, which match the
 * sixteen protected fields in the order they are declared. The row's own id is not one of these
 * fields: getUsrCntngntHistryId and setUsrCntngntHistryId pass it through to the inherited getId
 * and setId. The other accessors read and write their fields directly.
 */
package welroren.user.bo;

import java.util.Date;

import welroren.secsignersigg.BusinessObject;

public class UsrCntngntHistry extends BusinessObject {

    private static final long serialVersionUID = 1L;

    /**
     * Sixteen names, one for each protected field and in the same order; a field added below needs
     * its name here in the matching place.
     */
    private static final String[] attributeNames = {
        "username",
        "dateCreated",
        "userIdID",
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
        "extSignerEmail",
        "userContingentId",
    };

    protected String username;
    protected Date dateCreated;
    /**
     * Spelled userIdID with a capital D, as in UsrCntngntAssign; the attribute name and the
     * accessors use the same spelling.
     */
    protected Long userIdID;
    /**
     * These Longs are boxed, so a field that was never set reads as null rather than 0.
     */
    protected Long simpleSig;
    protected Long advancedSig;
    protected Long advancedSeal;
    /**
     * qualifiedSealId sits among the other Long fields and is an attribute like them, even though
     * its name alone ends in Id.
     */
    protected Long qualifiedSealId;
    protected Long qualifiedSig;
    protected Long qualifiedSeal;
    protected Long simpleRmtSig;
    protected Long advancedRmtSig;
    protected Long qualifiedRmtSig;
    protected Long qualifiedRmtSeal;
    protected Long identification;
    protected String extSignerEmail;
    protected Long userContingentId;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Long getUserIdID() {
        return userIdID;
    }

    public void setUserIdID(Long userIdID) {
        this.userIdID = userIdID;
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
     * Reads the id held by the base class, so this value and getId() are always the same.
     */
    public Long getUsrCntngntHistryId() {
        return getId();
    }

    /**
     * Writes through to setId, so setting the id under either name changes the same stored value.
     */
    public void setUsrCntngntHistryId(Long usrCntngntHistryId) {
        setId(usrCntngntHistryId);
    }

    public String getExtSignerEmail() {
        return extSignerEmail;
    }

    public void setExtSignerEmail(String extSignerEmail) {
        this.extSignerEmail = extSignerEmail;
    }

    public Long getUserContingentId() {
        return userContingentId;
    }

    public void setUserContingentId(Long userContingentId) {
        this.userContingentId = userContingentId;
    }
}
