/*
 * Registered mobile device of a SecSign ID, holding its device id hash, public key parts, push and
 * auth tokens, failure counters and descriptive data. defAttributes exposes 26 attribute names.
 * validate checks the required fields one at a time and throws a LengthLimitException for the
 * first one missing or too long. The linked SecSignID object sits next to its id and is not an
 * attribute.
 */
package welroren.mobile.bo;

import java.util.Date;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.ByteKey;
import welroren.secsignersigg.LengthLimitException;

public class MobileDevice extends BusinessObject {
	private static final long serialVersionUID = 100009L;

	/**
	 * Names use the spelling of their accessors, so authTokenUpdatDate matches the alias accessors
	 * at the end of the class.
	 */
	private static final String[] attributeNames = new String[] {

	"dateCreated",

			"active", "DeviceIdHash", "deviceIndex",

			"deviceName",

			"MobileDeviceTypeId",

			"SecSignIdId",

			"PublicExponent", "Modulus",

			"KeyId", "deviceToken", "tokenUpdateDate",

			"createdFromIp",

			"ConsecAuthFails", "OverallAuthFails", "KeyChngAuthFails",

			"publicKeyTypeId", "eccPublicKey",

			"savedInTEE", "deviceModel", "osVersion", "authToken", "authTokenUpdatDate",

			"createdByApp", "languageId", "appBuild"

	};

	private ByteKey deviceIdHash;
	private Boolean active;
	private Long mobileDeviceTypeId;
	private Long secSignIdId;
	private byte[] publicExponent;
	private byte[] modulus;
	private Long keyId;
	private ByteKey deviceToken;
	private Date tokenUpdateDate;
	/**
	 * Loaded SecSignID object for secSignIdId; it is not among the attribute names.
	 */
	private SecSignID secSignId;
	private String createdFromIp;
	private Long deviceIndex;
	private String deviceName;
	/**
	 * The three failure counters are required by validate, so a new device must set them, for
	 * example to 0, before it validates.
	 */
	private Integer consecAuthFails;
	private Integer overallAuthFails;
	private Integer keyChngAuthFails;
	private byte[] eccPublicKey;
	private Long publicKeyTypeId;
	private Boolean savedInTEE;
	private String deviceModel;
	private String osVersion;
	private ByteKey authToken;
	private Date authTokenUpdateDate;
	private Date dateCreated;
	private String createdByApp;
	private Long languageId;
	private Long appBuild;

	@Override
	public void validate() throws LengthLimitException {

		ByteKey hash = getDeviceIdHash();
		// A ByteKey with null bytes counts as missing, the same as a null ByteKey.
		if (hash == null || hash.getBytes() == null)
			throw new LengthLimitException(this, "DeviceIdHash", BoErrorType.REQUIRED);
		// An 80-byte hash fails with TOO_LONG before any other field is looked at.
		if (hash.getBytes().length > 75)
			throw new LengthLimitException(this, "DeviceIdHash", BoErrorType.TOO_LONG);

		if (getMobileDeviceTypeId() == null)
			throw new LengthLimitException(this, "MobileDeviceTypeId", BoErrorType.REQUIRED);

		if (getSecSignIdId() == null)
			throw new LengthLimitException(this, "SecSignIdId", BoErrorType.REQUIRED);

		if (getKeyId() == null)
			throw new LengthLimitException(this, "KeyId", BoErrorType.REQUIRED);

		String ip = getCreatedFromIp();
		if (ip == null)
			throw new LengthLimitException(this, "CreatedFromIp", BoErrorType.REQUIRED);
		if (ip.length() > 100)
			throw new LengthLimitException(this, "CreatedFromIp", BoErrorType.TOO_LONG);

		if (getDeviceIndex() == null)
			throw new LengthLimitException(this, "deviceIndex", BoErrorType.REQUIRED);
		if (getDeviceName() == null)
			throw new LengthLimitException(this, "deviceName", BoErrorType.REQUIRED);

		if (getConsecAuthFails() == null)
			throw new LengthLimitException(this, "ConsecAuthFails", BoErrorType.REQUIRED);
		if (getOverallAuthFails() == null)
			throw new LengthLimitException(this, "OverallAuthFails", BoErrorType.REQUIRED);
		if (getKeyChngAuthFails() == null)
			throw new LengthLimitException(this, "KeyChngAuthFails", BoErrorType.REQUIRED);
		if (getPublicKeyTypeId() == null)
			throw new LengthLimitException(this, "PublicKeyTypeId", BoErrorType.REQUIRED);
		if (getSavedInTEE() == null)
			throw new LengthLimitException(this, "savedInTEE", BoErrorType.REQUIRED);
	}

	public ByteKey getDeviceIdHash() {
		return deviceIdHash;
	}

	public void setDeviceIdHash(ByteKey hash) {
		this.deviceIdHash = hash;
	}

	public Long getMobileDeviceTypeId() {
		return mobileDeviceTypeId;
	}

	public void setMobileDeviceTypeId(Long mobileDeviceTypeId) {
		this.mobileDeviceTypeId = mobileDeviceTypeId;
	}

	public Long getDeviceIndex() {
		return deviceIndex;
	}

	public void setDeviceIndex(Long deviceIndex) {
		this.deviceIndex = deviceIndex;
	}

	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public Long getSecSignIdId() {
		return secSignIdId;
	}

	public void setSecSignIdId(Long secSignIdId) {
		this.secSignIdId = secSignIdId;
	}

	public SecSignID getSecSignId() {
		return secSignId;
	}

	public void setSecSignId(SecSignID secSignId) {
		this.secSignId = secSignId;
	}

	public byte[] getPublicExponent() {
		return publicExponent;
	}

	public void setPublicExponent(byte[] publicExponent) {
		this.publicExponent = publicExponent;
	}

	public byte[] getModulus() {
		return modulus;
	}

	public void setModulus(byte[] modulus) {
		this.modulus = modulus;
	}

	public Long getKeyId() {
		return keyId;
	}

	public void setKeyId(Long keyId) {
		this.keyId = keyId;
	}

	public ByteKey getDeviceToken() {
		return deviceToken;
	}

	public void setDeviceToken(ByteKey deviceToken) {
		this.deviceToken = deviceToken;
	}

	public void setTokenUpdateDate(Date tokenUpdateDate) {
		this.tokenUpdateDate = tokenUpdateDate;
	}

	public String getCreatedFromIp() {
		return createdFromIp;
	}

	public void setCreatedFromIp(String createdFromIp) {
		this.createdFromIp = createdFromIp;
	}

	public Integer getConsecAuthFails() {
		return consecAuthFails;
	}

	public void setConsecAuthFails(Integer consecAuthFails) {
		this.consecAuthFails = consecAuthFails;
	}

	public Integer getOverallAuthFails() {
		return overallAuthFails;
	}

	public void setOverallAuthFails(Integer overallAuthFails) {
		this.overallAuthFails = overallAuthFails;
	}

	public Integer getKeyChngAuthFails() {
		return keyChngAuthFails;
	}

	public void setKeyChngAuthFails(Integer keyChngAuthFails) {
		this.keyChngAuthFails = keyChngAuthFails;
	}

	public byte[] getEccPublicKey() {
		return eccPublicKey;
	}

	public void setEccPublicKey(byte[] eccPublicKey) {
		this.eccPublicKey = eccPublicKey;
	}

	public Long getPublicKeyTypeId() {
		return publicKeyTypeId;
	}

	public void setPublicKeyTypeId(Long publicKeyTypeId) {
		this.publicKeyTypeId = publicKeyTypeId;
	}

	public Boolean getSavedInTEE() {
		return savedInTEE;
	}

	public void setSavedInTEE(Boolean savedInTEE) {
		this.savedInTEE = savedInTEE;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public void setDeviceModel(String deviceModel) {
		this.deviceModel = deviceModel;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	public ByteKey getAuthToken() {
		return authToken;
	}

	public void setAuthToken(ByteKey authToken) {
		this.authToken = authToken;
	}

	public Date getAuthTokenUpdateDate() {
		return authTokenUpdateDate;
	}

	public void setAuthTokenUpdateDate(Date authTokenUpdateDate) {
		this.authTokenUpdateDate = authTokenUpdateDate;
	}

	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	public String getCreatedByApp() {
		return createdByApp;
	}

	public void setCreatedByApp(String createdByApp) {
		this.createdByApp = createdByApp;
	}

	public Long getLanguageId() {
		return languageId;
	}

	public void setLanguageId(Long languageId) {
		this.languageId = languageId;
	}

	public Long getAppBuild() {
		return appBuild;
	}

	public void setAppBuild(Long appBuild) {
		this.appBuild = appBuild;
	}

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}


	public Date getTokenUpdateDate() {
		return tokenUpdateDate;
	}

	/**
	 * Alias accessors that share the authTokenUpdateDate field with getAuthTokenUpdateDate; the
	 * attribute name authTokenUpdatDate refers to this pair.
	 */
	public Date getAuthTokenUpdatDate() {
		return authTokenUpdateDate;
	}

	public void setAuthTokenUpdatDate(Date authTokenUpdateDate) {
		this.authTokenUpdateDate = authTokenUpdateDate;
	}
}
