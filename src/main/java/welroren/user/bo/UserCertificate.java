/*
 * Holds one stored certificate: its bytes as a byte[] and a Long hash of them. It also has type,
 * CA, source, profile and soft sign unit ids; the serial number and common names as Strings;
 * validity and revocation dates; two byte[] OCSP responses; and an Integer issuer hash. A UserId
 * object is kept next to the Long userIdId, but only userIdId is named in attributeNames, which
 * defAttributes returns. The accessors store and return references as given, so arrays and dates
 * are shared with the caller.
 */
package welroren.user.bo;

import java.util.Date;

import welroren.secsignersigg.BusinessObject;

public class UserCertificate extends BusinessObject {

    private static final long serialVersionUID = 1L;

    /**
     * Each entry matches a field name exactly, and userId is the one field left out.
     */
    private static final String[] attributeNames = {
        "certificate",
        "hashCertificate",
        "certificateTypeId",
        "userIdId",
        "trustedCAId",
        "serialNumber",
        "revocationDate",
        "subjectCommonName",
        "issuerCommonName",
        "validNotAfter",
        "validNotBefore",
        "userCertSourceId",
        "certProfileId",
        "ocspRespOk",
        "ocspRespRevoked",
        "ocspCertIDIssuerId",
        "hashIssuer",
        "uniqueIdentifier",
        "softSignUnitId",
    };

    /**
     * Kept as the caller's byte array; nothing in this class parses it or checks it against
     * hashCertificate.
     */
    protected byte[] certificate;
    /**
     * This is a Long, while hashIssuer is an Integer, so the two hashes do not have the same
     * width.
     */
    protected Long hashCertificate;
    protected Long certificateTypeId;
    protected Long userIdId;
    protected Long trustedCAId;
    /**
     * Held as a String, not a number, so its length or size is not limited here.
     */
    protected String serialNumber;
    /**
     * Null until it is set, and the class does not compare it with the validity dates.
     */
    protected Date revocationDate;
    protected String subjectCommonName;
    protected String issuerCommonName;
    /**
     * Date objects can be changed and are stored by reference, so a caller that changes the Date
     * it passed in moves this bound too.
     */
    protected Date validNotAfter;
    protected Date validNotBefore;
    protected Long userCertSourceId;
    protected Long certProfileId;
    /**
     * Set independently of userIdId, because neither setter touches the other field. A caller that
     * changes one therefore has to set both.
     */
    protected UserId userId;
    /**
     * Stored as the caller's array with no copy taken, so changing that array afterwards changes
     * the response held here.
     */
    protected byte[] ocspRespOk;
    protected byte[] ocspRespRevoked;
    protected Long ocspCertIDIssuerId;
    protected Integer hashIssuer;
    protected String uniqueIdentifier;
    protected Long softSignUnitId;

    /**
     * Returns the shared static array itself, so writing into it changes the list for every
     * UserCertificate.
     */
    @Override
    public String[] defAttributes() {
        return attributeNames;
    }

    public byte[] getCertificate() {
        return certificate;
    }

    public void setCertificate(byte[] certificate) {
        this.certificate = certificate;
    }

    public Long getHashCertificate() {
        return hashCertificate;
    }

    public void setHashCertificate(Long hashCertificate) {
        this.hashCertificate = hashCertificate;
    }

    public Long getCertificateTypeId() {
        return certificateTypeId;
    }

    public void setCertificateTypeId(Long certificateTypeId) {
        this.certificateTypeId = certificateTypeId;
    }

    public Long getUserIdId() {
        return userIdId;
    }

    public void setUserIdId(Long userIdId) {
        this.userIdId = userIdId;
    }

    public Long getTrustedCAId() {
        return trustedCAId;
    }

    public void setTrustedCAId(Long trustedCAId) {
        this.trustedCAId = trustedCAId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public Date getRevocationDate() {
        return revocationDate;
    }

    public void setRevocationDate(Date revocationDate) {
        this.revocationDate = revocationDate;
    }

    public String getSubjectCommonName() {
        return subjectCommonName;
    }

    public void setSubjectCommonName(String subjectCommonName) {
        this.subjectCommonName = subjectCommonName;
    }

    public String getIssuerCommonName() {
        return issuerCommonName;
    }

    public void setIssuerCommonName(String issuerCommonName) {
        this.issuerCommonName = issuerCommonName;
    }

    public Date getValidNotAfter() {
        return validNotAfter;
    }

    public void setValidNotAfter(Date validNotAfter) {
        this.validNotAfter = validNotAfter;
    }

    public Date getValidNotBefore() {
        return validNotBefore;
    }

    public void setValidNotBefore(Date validNotBefore) {
        this.validNotBefore = validNotBefore;
    }

    public Long getUserCertSourceId() {
        return userCertSourceId;
    }

    public void setUserCertSourceId(Long userCertSourceId) {
        this.userCertSourceId = userCertSourceId;
    }

    public Long getCertProfileId() {
        return certProfileId;
    }

    public void setCertProfileId(Long certProfileId) {
        this.certProfileId = certProfileId;
    }

    public UserId getUserId() {
        return userId;
    }

    public void setUserId(UserId userId) {
        this.userId = userId;
    }

    public byte[] getOcspRespOk() {
        return ocspRespOk;
    }

    public void setOcspRespOk(byte[] ocspRespOk) {
        this.ocspRespOk = ocspRespOk;
    }

    public byte[] getOcspRespRevoked() {
        return ocspRespRevoked;
    }

    public void setOcspRespRevoked(byte[] ocspRespRevoked) {
        this.ocspRespRevoked = ocspRespRevoked;
    }

    public Long getOcspCertIDIssuerId() {
        return ocspCertIDIssuerId;
    }

    public void setOcspCertIDIssuerId(Long ocspCertIDIssuerId) {
        this.ocspCertIDIssuerId = ocspCertIDIssuerId;
    }

    public Integer getHashIssuer() {
        return hashIssuer;
    }

    public void setHashIssuer(Integer hashIssuer) {
        this.hashIssuer = hashIssuer;
    }

    public String getUniqueIdentifier() {
        return uniqueIdentifier;
    }

    public void setUniqueIdentifier(String uniqueIdentifier) {
        this.uniqueIdentifier = uniqueIdentifier;
    }

    public Long getSoftSignUnitId() {
        return softSignUnitId;
    }

    public void setSoftSignUnitId(Long softSignUnitId) {
        this.softSignUnitId = softSignUnitId;
    }
}
