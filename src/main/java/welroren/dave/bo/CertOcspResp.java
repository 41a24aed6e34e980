/*
 * Carries the data stored for an OCSP response about one certificate: the certificate's serial
 * number and issuer id, which together form the identity returned by getIdName, the certificate
 * bytes and validity, algorithm ids, key-usage flags, the response with its status and times, and
 * timestamps over the certificate and the response. defAttributes gives the base class one
 * attribute name per stored field, and validate enforces required values and length limits. Three
 * transient fields let an instance serve as a search pattern, and copyFrom takes values from
 * another instance through BaseDao. isPersistent returns false.
 */
package welroren.dave.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BaseDao;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.DisallowedAttributeException;
import welroren.secsignersigg.LengthLimitException;

/**
 * Deklaration der Werte, um OCSP Responses zu speichern
 *
 */
public class CertOcspResp extends BusinessObject {

	private static final long serialVersionUID = 20211022001L;

	/**
	 * The serial number is kept as text and, with ocspCertIdIssuerId, identifies the row named by
	 * getIdName.
	 */
	private String certSerialNumber;
	private Long ocspCertIdIssuerId;
	/**
	 * Raw certificate bytes; validate requires a non-null array but accepts an empty one.
	 */
	private byte[] certificate;
	/**
	 * Validity bounds stored as mutable java.util.Date references; validate checks neither, so
	 * both may be null.
	 */
	private java.util.Date certValidNotAfter;
	private java.util.Date certValidNotBefore;
	/**
	 * Optional hex text of the public key, limited to 4000 characters by validate, far more than
	 * the 255 allowed for the serial numbers.
	 */
	private String certPubKeyHex;
	private Long certPubKeyAlgId;
	/**
	 * Required by validate, as is certHashAlgId; certPubKeyAlgId above is not required.
	 */
	private Long certSigAlgId;
	private Long certHashAlgId;
	/**
	 * Required; checked after the two algorithm ids.
	 */
	private Long trustedCaId;
	/**
	 * Required flag, the first of the boolean checks in validate.
	 */
	private Boolean isAttribCert;
	/**
	 * Key-usage flags; all but crtKuDataEnc must be non-null to pass validate.
	 */
	private Boolean crtKuDigSig;
	private Boolean crtKuNonRep;
	private Boolean crtKuKeyEnc;
	private Boolean crtKuDataEnc;
	private Boolean crtKuKeyAgr;
	private Boolean crtKuKeyCertSign;
	private Boolean crtKuCrlSign;
	private Boolean crtKuEncipherOnly;
	private Boolean crtKuDecipherOnly;
	private Boolean crtKuTspSign;
	private Boolean crtKuOcspSign;
	private Boolean crtKuTslSign;
	private Boolean crtKuTlsClientAuth;
	private Boolean crtKuEmailSig;
	/**
	 * Required flag, checked last in validate; a failure here means all earlier checks passed.
	 */
	private Boolean isRootCert;
	private Boolean isExportable;
	/**
	 * Optional serial number and issuer id of a base certificate; the number is limited to 255
	 * characters and the id is not checked.
	 */
	private String baseCertSerialNum;
	private Long baseOcspCrtIdIssId;
	/**
	 * OCSP response bytes and the status and times taken from it; none of these is checked by
	 * validate.
	 */
	private byte[] ocspResp;
	private Long ocspCertStatus;
	private java.util.Date ocspThisUpdate;
	private java.util.Date ocspNextUpdate;
	private java.util.Date ocspProducedAt;
	private java.util.Date ocspRevocationTime;
	private Long ocspSigAlgId;
	private Long ocspHashAlgId;
	private Long ocspCrtSigAlgId;
	private Long ocspCrtHashAlgId;
	/**
	 * Timestamp over the certificate with the algorithm ids used for it; the OCSP timestamp fields
	 * below follow the same pattern.
	 */
	private byte[] certTimestamp;
	private Long certTspSigAlgId;
	private Long certTspHashAlgId;
	private Long certTspMsgImpAlgId;
	private byte[] ocspTimestamp;
	private Long ocspTspSigAlgId;
	private Long ocspTspHashAlgId;
	private Long ocspTspMsgImpAlgId;
	private Long ocspRevocReason;

	/**
	 * Transient search state, left out of Java serialization and absent from attributeNames, so it
	 * is not listed among the attributes.
	 */
	private transient CertOcspResp subQuery;
	private transient CertOcspResp filter;
	private transient String filterValue;

	/**
	 * 48 names, one per non-transient field; the spellings differ in case from the field names,
	 * for example OcspCertIDIssuerId for ocspCertIdIssuerId and TrustedCAId for trustedCaId.
	 */
	private static final String[] attributeNames = { "CertSerialNumber", "OcspCertIDIssuerId", "Certificate",
			"CertValidNotAfter", "CertValidNotBefore", "CertPubKeyHex", "CertPubKeyAlgId", "CertSigAlgId",
			"CertHashAlgId", "TrustedCAId", "IsAttribCert", "crtKUDigSig", "crtKUNonRep", "crtKUKeyEnc", "crtKUDataEnc",
			"crtKUKeyAgr", "crtKUKeyCertSign", "crtKUCrlSign", "crtKUEncipherOnly", "crtKUDecipherOnly", "crtKUTspSign",
			"crtKUOcspSign", "crtKUTslSign", "crtKUTlsClientAuth", "crtKUEmailSig", "isRootCert", "BaseCertSerialNum",
			"BaseOcspCrtIDIssId", "OcspResp", "OcspCertStatus", "OcspThisUpdate", "OcspNextUpdate", "OcspProducedAt",
			"OcspRevocationTime", "OcspSigAlgId", "OcspHashAlgId", "OcspCrtSigAlgId", "OcspCrtHashAlgId", "CertTimestamp",
			"CertTspSigAlgId", "CertTspHashAlgId", "CertTspMsgImpAlgId", "OcspTimestamp", "OcspTspSigAlgId",
			"OcspTspHashAlgId", "OcspTspMsgImpAlgId", "IsExportable", "ocspRevocReason" };

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	/**
	 * Checks run in a fixed order and the first failure throws, so a caller sees only one problem
	 * per call; an empty serial number passes because only null and lengths above 255 are
	 * rejected.
	 */
	@Override
	public void validate() throws LengthLimitException {

		// Reused for each string checked below: serial number, key hex and base serial number.
		String val;
		// CertSerialNumber
		val = getCertSerialNumber();
		// Tested before the length check, since val.length() would otherwise fail on a null serial
		// number.
		if (val == null)
			throw new LengthLimitException(this, "CertSerialNumber", BoErrorType.REQUIRED);
		if (val.length() > 255)
			throw new LengthLimitException(this, "CertSerialNumber", BoErrorType.TOO_LONG);

		// OcspCertIDIssuerId
		if (getOcspCertIdIssuerId() == null)
			throw new LengthLimitException(this, "OcspCertIDIssuerId", BoErrorType.REQUIRED);

		// Certificate
		if (getCertificate() == null)
			throw new LengthLimitException(this, "Certificate", BoErrorType.REQUIRED);

		// Tx: Pub key hex
		val = getCertPubKeyHex();
		// Worked limits: a 4000-character hex string passes, 4001 characters throw TOO_LONG; null
		// passes as the key hex is optional.
		if ((val != null) && (val.length() > 4000))
			throw new LengthLimitException(this, "CertPubKeyHex", BoErrorType.TOO_LONG);

		// Long
		if (getCertSigAlgId() == null)
			throw new LengthLimitException(this, "CertSigAlgId", BoErrorType.REQUIRED);
		// certPubKeyAlgId, unlike the signature and hash algorithm ids, is not required.
		if (getCertHashAlgId() == null)
			throw new LengthLimitException(this, "CertHashAlgId", BoErrorType.REQUIRED);
		// Checked after the two algorithm ids, so a null here is reported only when both are set.
		if (getTrustedCaId() == null)
			throw new LengthLimitException(this, "TrustedCAId", BoErrorType.REQUIRED);

		// Tx BaseCertSerialNumber
		val = getBaseCertSerialNum();
		// Optional like the key hex, but capped at 255 characters like the main serial number.
		if ((val != null) && (val.length() > 255))
			throw new LengthLimitException(this, "BaseCertSerialNum", BoErrorType.TOO_LONG);

		// Bool
		if (getIsAttribCert() == null)
			throw new LengthLimitException(this, "IsAttribCert", BoErrorType.REQUIRED);
		// Each flag below must be non-null; false is accepted, only a missing value fails.
		// crtKuDataEnc and isExportable are not checked here.
		if (getCrtKuDigSig() == null)
			throw new LengthLimitException(this, "crtKUDigSig", BoErrorType.REQUIRED);
		if (getCrtKuNonRep() == null)
			throw new LengthLimitException(this, "crtKUNonRep", BoErrorType.REQUIRED);
		if (getCrtKuKeyEnc() == null)
			throw new LengthLimitException(this, "crtKUKeyEnc", BoErrorType.REQUIRED);
		if (getCrtKuKeyAgr() == null)
			throw new LengthLimitException(this, "crtKUKeyAgr", BoErrorType.REQUIRED);
		if (getCrtKuKeyCertSign() == null)
			throw new LengthLimitException(this, "crtKUKeyCertSign", BoErrorType.REQUIRED);
		if (getCrtKuCrlSign() == null)
			throw new LengthLimitException(this, "crtKUCrlSign", BoErrorType.REQUIRED);
		if (getCrtKuEncipherOnly() == null)
			throw new LengthLimitException(this, "crtKUEncipherOnly", BoErrorType.REQUIRED);
		if (getCrtKuDecipherOnly() == null)
			throw new LengthLimitException(this, "crtKUDecipherOnly", BoErrorType.REQUIRED);
		if (getCrtKuTspSign() == null)
			throw new LengthLimitException(this, "crtKUTspSign", BoErrorType.REQUIRED);
		if (getCrtKuOcspSign() == null)
			throw new LengthLimitException(this, "crtKUOcspSign", BoErrorType.REQUIRED);
		if (getCrtKuTslSign() == null)
			throw new LengthLimitException(this, "crtKUTslSign", BoErrorType.REQUIRED);
		if (getCrtKuTlsClientAuth() == null)
			throw new LengthLimitException(this, "crtKUTlsClientAuth", BoErrorType.REQUIRED);
		if (getCrtKuEmailSig() == null)
			throw new LengthLimitException(this, "crtKUEmailSig", BoErrorType.REQUIRED);
		if (getIsRootCert() == null)
			throw new LengthLimitException(this, "isRootCert", BoErrorType.REQUIRED);
	}

	/**
	 * getter certSerialNumber
	 * 
	 * @return String
	 */
	public String getCertSerialNumber() {
		return certSerialNumber;
	}

	/**
	 * setter certSerialNumber
	 * 
	 * @param certSerialNumber
	 */
	public void setCertSerialNumber(String certSerialNumber) {
		this.certSerialNumber = certSerialNumber;
	}

	/**
	 * getter OcspCertIDIssuerId
	 * 
	 * @return Long
	 */
	public Long getOcspCertIdIssuerId() {
		return ocspCertIdIssuerId;
	}

	/**
	 * setter OcspCertIDIssuerId
	 * 
	 * @param ocspCertIdIssuerId
	 */
	public void setOcspCertIdIssuerId(Long ocspCertIdIssuerId) {
		this.ocspCertIdIssuerId = ocspCertIdIssuerId;
	}

	/**
	 * getter certificate
	 * 
	 * @return byte[]
	 */
	public byte[] getCertificate() {
		// Returns the stored array itself, so changes made by the caller show in this object.
		return certificate;
	}

	/**
	 * setter certificate
	 * 
	 * @param cert byte[]
	 */
	public void setCertificate(byte[] cert) {
		// Stores the caller's array without copying it.
		this.certificate = cert;
	}

	/**
	 * getter certValidNotAfter
	 * 
	 * @return java.util.Date
	 */
	public java.util.Date getCertValidNotAfter() {
		// Returns the stored Date itself; modifying it changes this object's value.
		return certValidNotAfter;
	}

	/**
	 * setter certValidNotAfter
	 * 
	 * @param date java.util.Date
	 */
	public void setCertValidNotAfter(java.util.Date date) {
		this.certValidNotAfter = date;
	}

	/**
	 * getter certValidNotBefore
	 * 
	 * @return java.util.Date
	 */
	public java.util.Date getCertValidNotBefore() {
		return certValidNotBefore;
	}

	/**
	 * setter certValidNotBefore
	 * 
	 * @param date java.util.Date
	 */
	public void setCertValidNotBefore(java.util.Date date) {
		this.certValidNotBefore = date;
	}

	/**
	 * getter certPubKeyHex
	 * 
	 * @return String
	 */
	public String getCertPubKeyHex() {
		return certPubKeyHex;
	}

	/**
	 * setter certPubKeyHex
	 * 
	 * @param val String
	 */
	public void setCertPubKeyHex(String val) {
		certPubKeyHex = val;
	}

	/**
	 * getter certPubKeyAlgId
	 * 
	 * @return Long
	 */
	public Long getCertPubKeyAlgId() {
		return certPubKeyAlgId;
	}

	/**
	 * setter certPubKeyAlgId
	 * 
	 * @param val Long
	 */
	public void setCertPubKeyAlgId(Long val) {
		certPubKeyAlgId = val;
	}

	/**
	 * getter certSigAlgId
	 * 
	 * @return Long
	 */
	public Long getCertSigAlgId() {
		// Required by validate; a null here fails with CertSigAlgId as the attribute name.
		return certSigAlgId;
	}

	/**
	 * setter certSigAlgId
	 * 
	 * @param val Long
	 */
	public void setCertSigAlgId(Long val) {
		this.certSigAlgId = val;
	}

	/**
	 * getter certHashAlgId
	 * 
	 * @return Long
	 */
	public Long getCertHashAlgId() {
		return certHashAlgId;
	}

	/**
	 * setter certHashAlgId
	 * 
	 * @param val Long
	 */
	public void setCertHashAlgId(Long val) {
		this.certHashAlgId = val;
	}

	/**
	 * getter trustedCAId
	 * 
	 * @return Long
	 */
	public Long getTrustedCaId() {
		// Required by validate and reported as TrustedCAId when missing.
		return trustedCaId;
	}

	/**
	 * setter trustedCAId
	 * 
	 * @param trustedCaId
	 */
	public void setTrustedCaId(Long trustedCaId) {
		this.trustedCaId = trustedCaId;
	}

	/**
	 * getter isAttribCert
	 * 
	 * @return Boolean
	 */
	public Boolean getIsAttribCert() {
		// Required by validate, checked before every key-usage flag.
		return isAttribCert;
	}

	/**
	 * setter isAttribCert
	 * 
	 * @param isAttribCert
	 */
	public void setIsAttribCert(Boolean isAttribCert) {
		this.isAttribCert = isAttribCert;
	}

	/**
	 * getter crtKuDigSig
	 * 
	 * @return Boolean
	 */
	public Boolean getCrtKuDigSig() {
		return crtKuDigSig;
	}

	/**
	 * setter crtKuDigSig
	 * 
	 * @param val Boolean
	 */
	public void setCrtKuDigSig(Boolean val) {
		crtKuDigSig = val;
	}

	/**
	 * getter crtKuNonRep
	 * 
	 * @return Boolean
	 */
	public Boolean getCrtKuNonRep() {
		return crtKuNonRep;
	}

	/**
	 * setter crtKuNonRep
	 * 
	 * @param val Boolean
	 */
	public void setCrtKuNonRep(Boolean val) {
		this.crtKuNonRep = val;
	}

	/**
	 * getter crtKuKeyEnc
	 * 
	 * @return Boolean
	 */
	public Boolean getCrtKuKeyEnc() {
		return crtKuKeyEnc;
	}

	/**
	 * setter crtKuKeyEnc
	 * 
	 * @param val Boolean
	 */
	public void setCrtKuKeyEnc(Boolean val) {
		crtKuKeyEnc = val;
	}

	/**
	 * getter crtKuDataEnc
	 * 
	 * @return Boolean
	 */
	public Boolean getCrtKuDataEnc() {
		// crtKuDataEnc is the one key-usage flag that validate does not require, so this may
		// return null for a validated object.
		return crtKuDataEnc;
	}

	/**
	 * setter crtKuDataEnc
	 * 
	 * @param val Boolean
	 */
	public void setCrtKuDataEnc(Boolean val) {
		crtKuDataEnc = val;
	}

	/**
	 * getter crtKuKeyAgr
	 * 
	 * @return Boolean
	 */
	public Boolean getCrtKuKeyAgr() {
		return crtKuKeyAgr;
	}

	/**
	 * setter crtKuKeyAgr
	 * 
	 * @param val Boolean
	 */
	public void setCrtKuKeyAgr(Boolean val) {
		crtKuKeyAgr = val;
	}

	/**
	 * getter crtKuKeyCertSign
	 * 
	 * @return Boolean
	 */
	public Boolean getCrtKuKeyCertSign() {
		return crtKuKeyCertSign;
	}

	/**
	 * setter crtKuKeyCertSign
	 * 
	 * @param val Boolean
	 */
	public void setCrtKuKeyCertSign(Boolean val) {
		crtKuKeyCertSign = val;
	}

	/**
	 * getter crtKuCrlSign
	 * 
	 * @return Boolean
	 */
	public Boolean getCrtKuCrlSign() {
		return crtKuCrlSign;
	}

	/**
	 * setter crtKuCrlSign
	 * 
	 * @param val Boolean
	 */
	public void setCrtKuCrlSign(Boolean val) {
		crtKuCrlSign = val;
	}

	/**
	 * getter crtKuEncipherOnly
	 * 
	 * @return Boolean
	 */
	public Boolean getCrtKuEncipherOnly() {
		return crtKuEncipherOnly;
	}

	/**
	 * setter crtKuEncipherOnly
	 * 
	 * @param val Boolean
	 */
	public void setCrtKuEncipherOnly(Boolean val) {
		crtKuEncipherOnly = val;
	}

	/**
	 * getter crtKuDecipherOnly
	 * 
	 * @return Boolean
	 */
	public Boolean getCrtKuDecipherOnly() {
		return crtKuDecipherOnly;
	}

	/**
	 * setter crtKuDecipherOnly
	 * 
	 * @param val Boolean
	 */
	public void setCrtKuDecipherOnly(Boolean val) {
		crtKuDecipherOnly = val;
	}

	/**
	 * getter crtKuTspSign
	 * 
	 * @return Boolean
	 */
	public Boolean getCrtKuTspSign() {
		return crtKuTspSign;
	}

	/**
	 * setter crtKuTspSign
	 * 
	 * @param val Boolean
	 */
	public void setCrtKuTspSign(Boolean val) {
		crtKuTspSign = val;
	}

	/**
	 * getter crtKuOcspSign
	 * 
	 * @return Boolean
	 */
	public Boolean getCrtKuOcspSign() {
		return crtKuOcspSign;
	}

	/**
	 * setter crtKuOcspSign
	 * 
	 * @param val Boolean
	 */
	public void setCrtKuOcspSign(Boolean val) {
		crtKuOcspSign = val;
	}

	/**
	 * getter crtKuTslSign
	 * 
	 * @return Boolean
	 */
	public Boolean getCrtKuTslSign() {
		return crtKuTslSign;
	}

	/**
	 * setter crtKuTslSign
	 * 
	 * @param val Boolean
	 */
	public void setCrtKuTslSign(Boolean val) {
		crtKuTslSign = val;
	}

	/**
	 * getter crtKuTlsClientAuth
	 * 
	 * @return Boolean
	 */
	public Boolean getCrtKuTlsClientAuth() {
		return crtKuTlsClientAuth;
	}

	/**
	 * Stores the flag as given; null fails validate under crtKUTlsClientAuth.
	 */
	public void setCrtKuTlsClientAuth(Boolean val) {
		crtKuTlsClientAuth = val;
	}

	public Boolean getCrtKuEmailSig() {
		return crtKuEmailSig;
	}

	public void setCrtKuEmailSig(Boolean val) {
		crtKuEmailSig = val;
	}

	public Boolean getIsRootCert() {
		return isRootCert;
	}

	public void setIsRootCert(Boolean isRootCert) {
		this.isRootCert = isRootCert;
	}

	/**
	 * May be null; validate only limits its length to 255 characters.
	 */
	public String getBaseCertSerialNum() {
		return baseCertSerialNum;
	}

	public void setBaseCertSerialNum(String baseCertSerialNum) {
		this.baseCertSerialNum = baseCertSerialNum;
	}

	/**
	 * The matching getter is spelled getBaseOcspCrtIDIssId, following the attribute name
	 * BaseOcspCrtIDIssId.
	 */
	public void setBaseOcspCrtIdIssId(Long val) {
		baseOcspCrtIdIssId = val;
	}

	/**
	 * Returns the stored response bytes without copying; may be null since validate does not
	 * require them.
	 */
	public byte[] getOcspResp() {
		return ocspResp;
	}

	public void setOcspResp(byte[] ocspResp) {
		this.ocspResp = ocspResp;
	}

	/**
	 * Held as a plain Long with no range checked here.
	 */
	public Long getOcspCertStatus() {
		return ocspCertStatus;
	}

	public void setOcspCertStatus(Long ocspCertStatus) {
		this.ocspCertStatus = ocspCertStatus;
	}

	/**
	 * Returns the stored Date itself; validate does not require it.
	 */
	public java.util.Date getOcspThisUpdate() {
		return ocspThisUpdate;
	}

	public void setOcspThisUpdate(java.util.Date ocspThisUpdate) {
		this.ocspThisUpdate = ocspThisUpdate;
	}

	public java.util.Date getOcspNextUpdate() {
		return ocspNextUpdate;
	}

	public void setOcspNextUpdate(java.util.Date ocspNextUpdate) {
		this.ocspNextUpdate = ocspNextUpdate;
	}

	public java.util.Date getOcspProducedAt() {
		return ocspProducedAt;
	}

	public void setOcspProducedAt(java.util.Date ocspProducedAt) {
		this.ocspProducedAt = ocspProducedAt;
	}

	/**
	 * Optional like the other OCSP times; validate does not check it.
	 */
	public java.util.Date getOcspRevocationTime() {
		return ocspRevocationTime;
	}

	public void setOcspRevocationTime(java.util.Date ocspRevocationTime) {
		this.ocspRevocationTime = ocspRevocationTime;
	}

	public Long getOcspSigAlgId() {
		return ocspSigAlgId;
	}

	public void setOcspSigAlgId(Long ocspSigAlgId) {
		this.ocspSigAlgId = ocspSigAlgId;
	}

	public Long getOcspHashAlgId() {
		return ocspHashAlgId;
	}

	public void setOcspHashAlgId(Long ocspHashAlgId) {
		this.ocspHashAlgId = ocspHashAlgId;
	}

	public Long getOcspCrtSigAlgId() {
		return ocspCrtSigAlgId;
	}

	public void setOcspCrtSigAlgId(Long ocspCrtSigAlgId) {
		this.ocspCrtSigAlgId = ocspCrtSigAlgId;
	}

	public Long getOcspCrtHashAlgId() {
		return ocspCrtHashAlgId;
	}

	public void setOcspCrtHashAlgId(Long ocspCrtHashAlgId) {
		this.ocspCrtHashAlgId = ocspCrtHashAlgId;
	}

	/**
	 * Returns the stored timestamp bytes without copying, or null when none was set.
	 */
	public byte[] getCertTimestamp() {
		return certTimestamp;
	}

	public void setCertTimestamp(byte[] certTimestamp) {
		this.certTimestamp = certTimestamp;
	}

	public Long getCertTspSigAlgId() {
		return certTspSigAlgId;
	}

	public void setCertTspSigAlgId(Long certTspSigAlgId) {
		this.certTspSigAlgId = certTspSigAlgId;
	}

	public Long getCertTspHashAlgId() {
		return certTspHashAlgId;
	}

	public void setCertTspHashAlgId(Long certTspHashAlgId) {
		this.certTspHashAlgId = certTspHashAlgId;
	}

	public Long getCertTspMsgImpAlgId() {
		return certTspMsgImpAlgId;
	}

	public void setCertTspMsgImpAlgId(Long certTspMsgImpAlgId) {
		this.certTspMsgImpAlgId = certTspMsgImpAlgId;
	}

	/**
	 * Same handling as getCertTimestamp, for the timestamp over the OCSP response.
	 */
	public byte[] getOcspTimestamp() {
		return ocspTimestamp;
	}

	public void setOcspTimestamp(byte[] ocspTimestamp) {
		this.ocspTimestamp = ocspTimestamp;
	}

	public Long getOcspTspSigAlgId() {
		return ocspTspSigAlgId;
	}

	public void setOcspTspSigAlgId(Long ocspTspSigAlgId) {
		this.ocspTspSigAlgId = ocspTspSigAlgId;
	}

	public Long getOcspTspHashAlgId() {
		return ocspTspHashAlgId;
	}

	public void setOcspTspHashAlgId(Long ocspTspHashAlgId) {
		this.ocspTspHashAlgId = ocspTspHashAlgId;
	}

	public Long getOcspTspMsgImpAlgId() {
		return ocspTspMsgImpAlgId;
	}

	public void setOcspTspMsgImpAlgId(Long ocspTspMsgImpAlgId) {
		this.ocspTspMsgImpAlgId = ocspTspMsgImpAlgId;
	}

	/**
	 * Listed as IsExportable near the end of attributeNames and not checked by validate, so it may
	 * be null.
	 */
	public Boolean getIsExportable() {
		return isExportable;
	}

	public void setIsExportable(Boolean isExportable) {
		this.isExportable = isExportable;
	}

	/**
	 * Held as a plain Long with no range checked here; it sits last in attributeNames.
	 */
	public Long getOcspRevocReason() {
		return ocspRevocReason;
	}

	public void setOcspRevocReason(Long ocspRevocReason) {
		this.ocspRevocReason = ocspRevocReason;
	}

	/** The pattern whose set attributes name the columns that a search reads. */
	public void setFilter(CertOcspResp filter) {
		// Stores the pattern in a transient field, so it is lost when the object is serialized.
		this.filter = filter;
	}

	/** The free-text value that a search filters by; none by default. */
	public void setFilterValue(String filterValue) {
		// Transient like the filter; it starts as null.
		this.filterValue = filterValue;
	}

	/** Takes the search values of another pattern. */
	public void copyFrom(CertOcspResp other) throws DisallowedAttributeException {
		// Passes other as the source and this object as the target, with the flag set to true; a
		// DisallowedAttributeException from BaseDao propagates to the caller.
		BaseDao.copyValuesFlag(other, this, true);
	}

	/** The sub-query that holds the sort columns of a search. */
	public void setSubQuery(CertOcspResp subQuery) {
		// Transient like the filter and filter value, so a sub-query is not kept across
		// serialization.
		this.subQuery = subQuery;
	}

	/**
	 * Returns false for every instance, whatever its field values.
	 */
	@Override
	public boolean isPersistent() {
		return false;
	}

	/**
	 * Names the two identity fields comma-separated, matching the first two values that validate
	 * requires.
	 */
	@Override
	public String getIdName() {
		return "certSerialNumber,ocspCertIDIssuerId";
	}


	/**
	 * Reads the field written by setBaseOcspCrtIdIssId despite the differing capitalisation of ID.
	 */
	public Long getBaseOcspCrtIDIssId() {
		return baseOcspCrtIdIssId;
	}
}
