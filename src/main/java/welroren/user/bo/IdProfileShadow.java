/*
 * Holds one shadow record of a user's identity profile: the user id, the kind of shadow action,
 * who created it, for which organisation and when, the mobile number with its verified flag, the
 * e-mail address, an attached SecSignID and two export dates. Every field is a plain nullable
 * holder with a getter and setter, and nothing here checks or links the values. The attribute list
 * that defAttributes hands to the base class names every field except secSignId.
 */
package welroren.user.bo;

import java.util.Date;

import welroren.mobile.bo.SecSignID;
import welroren.secsignersigg.BusinessObject;

public class IdProfileShadow extends BusinessObject {

    private static final long serialVersionUID = 1L;

    /**
     * Each entry spells a field of this class exactly; the order differs from the field
     * declarations, and secSignId has no entry.
     */
    private static final String[] attributeNames = {
        "bbsExportDate2",
        "bbsExportDate1",
        "userIdId",
        "shadowActionType",
        "shadowCreatedBy",
        "shadowOrgId",
        "shadowDateCreated",
        "mobilPhoneNr",
        "mobilPhoneNrVerifd",
        "emailAddress",
    };

    protected Long userIdId;
    /**
     * Integer code for the action; no values are defined or checked in this class.
     */
    protected Integer shadowActionType;
    protected Long shadowCreatedBy;
    protected Long shadowOrgId;
    protected Date shadowDateCreated;
    protected SecSignID secSignId;
    protected String mobilPhoneNr;
    /**
     * Boxed Boolean, so null is a third state besides true and false.
     */
    protected Boolean mobilPhoneNrVerifd;
    protected String emailAddress;

    /**
     * Two separate export dates, each set and read on its own; nothing here orders or compares
     * them.
     */
    protected Date bbsExportDate1;

    protected Date bbsExportDate2;

    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    public Long getUserIdId() {
        return userIdId;
    }

    public void setUserIdId(Long userIdId) {
        this.userIdId = userIdId;
    }

    public Integer getShadowActionType() {
        return shadowActionType;
    }

    public void setShadowActionType(Integer shadowActionType) {
        this.shadowActionType = shadowActionType;
    }

    public Long getShadowCreatedBy() {
        return shadowCreatedBy;
    }

    public void setShadowCreatedBy(Long shadowCreatedBy) {
        this.shadowCreatedBy = shadowCreatedBy;
    }

    public Long getShadowOrgId() {
        return shadowOrgId;
    }

    public void setShadowOrgId(Long shadowOrgId) {
        this.shadowOrgId = shadowOrgId;
    }

    public Date getShadowDateCreated() {
        return shadowDateCreated;
    }

    public void setShadowDateCreated(Date shadowDateCreated) {
        this.shadowDateCreated = shadowDateCreated;
    }

    public SecSignID getSecSignId() {
        return secSignId;
    }

    public void setSecSignId(SecSignID secSignId) {
        this.secSignId = secSignId;
    }

    public String getMobilPhoneNr() {
        return mobilPhoneNr;
    }

    public void setMobilPhoneNr(String mobilPhoneNr) {
        this.mobilPhoneNr = mobilPhoneNr;
    }

    public Boolean getMobilPhoneNrVerifd() {
        return mobilPhoneNrVerifd;
    }

    public void setMobilPhoneNrVerifd(Boolean mobilPhoneNrVerifd) {
        this.mobilPhoneNrVerifd = mobilPhoneNrVerifd;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public Date getBbsExportDate1() {
        return bbsExportDate1;
    }

    public void setBbsExportDate1(Date bbsExportDate1) {
        this.bbsExportDate1 = bbsExportDate1;
    }

    public Date getBbsExportDate2() {
        return bbsExportDate2;
    }

    public void setBbsExportDate2(Date bbsExportDate2) {
        this.bbsExportDate2 = bbsExportDate2;
    }
}
