/*
 * Mobile-auth request that gathers the data for one user record: identity and address strings,
 * certificate, public key and signature bytes, a timestamp, attribute ids and ten Boolean status
 * flags. Each of these private fields is written only through its own setter and keeps whatever
 * value was last passed in. The class supplies a constant request name and reports errors as an
 * ExtendedStatusResponse built from the given code and message.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class SetUserRequest extends MobileAuthRequest {

	/**
	 * Numbered option codes whose values equal their suffixes; the run goes from 1 to 20, then
	 * jumps to 23 and then to 100 and 101. They are public static but not declared final, so any
	 * code can reassign them at run time and every reader then sees the new value.
	 */
	public static int
		OPTION_1 = 1,
		OPTION_2 = 2,
		OPTION_3 = 3,
		OPTION_4 = 4,
		OPTION_5 = 5,
		OPTION_6 = 6,
		OPTION_7 = 7,
		OPTION_8 = 8,
		OPTION_9 = 9,
		OPTION_10 = 10,
		OPTION_11 = 11,
		OPTION_12 = 12,
		OPTION_13 = 13,
		OPTION_14 = 14,
		OPTION_15 = 15,
		OPTION_16 = 16,
		OPTION_17 = 17,
		OPTION_18 = 18,
		OPTION_19 = 19,
		OPTION_20 = 20,
		OPTION_23 = 23,
		OPTION_100 = 100,
		OPTION_101 = 101;

	/**
	 * Serialization version id; Java deserialization rejects a stream written under a different
	 * value.
	 */
	private static final long serialVersionUID = 20171218001L;

	private String userId;

	private String firstName;
	private String lastName;
	private String email;
	private String phone;
	private String organization;
	private String department;
	private String street;
	private String city;
	private String zipCode;
	private String country;

	/**
	 * The three byte arrays are stored by reference, not copied, so changing the caller's array
	 * afterwards changes this request.
	 */
	private byte[] certificate;
	private byte[] publicKey;
	private byte[] signature;
	/**
	 * Boxed Long, so null marks a timestamp that was never set.
	 */
	private Long timestamp;

	private int[] attributeIds;

	/**
	 * Ten boxed Boolean flags, each null until set, so null, true and false are three distinct
	 * states for every flag.
	 */
	private Boolean enabled;
	private Boolean locked;
	private Boolean admin;
	private Boolean mobileEnabled;
	private Boolean notify;
	private Boolean active;
	private Boolean verified;
	private Boolean expired;
	private Boolean deleted;
	private Boolean temporary;


	public String getRequestName() {
		return "welroren.secappserver.mobile.PKIMobileAuthSecAppServer.setUser";
	}

	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		return new ExtendedStatusResponse(errorCode, errorMessage);
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}

	public void setDepartment(String department) {
		this.department = department;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setZipCode(String zipCode) {
		this.zipCode = zipCode;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setAttributeIds(int[] attributeIds) {
		this.attributeIds = attributeIds;
	}

	public void setSignature(byte[] signature) {
		this.signature = signature;
	}

	public void setPublicKey(byte[] publicKey) {
		this.publicKey = publicKey;
	}

	public void setTimestamp(Long timestamp) {
		this.timestamp = timestamp;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}

	public void setLocked(Boolean locked) {
		this.locked = locked;
	}

	public void setAdmin(Boolean admin) {
		this.admin = admin;
	}

	public void setMobileEnabled(Boolean mobileEnabled) {
		this.mobileEnabled = mobileEnabled;
	}

	public void setNotify(Boolean notify) {
		this.notify = notify;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}

	public void setVerified(Boolean verified) {
		this.verified = verified;
	}

	public void setExpired(Boolean expired) {
		this.expired = expired;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}

	public void setTemporary(Boolean temporary) {
		this.temporary = temporary;
	}

	public void setCertificate(byte[] certificate) {
		this.certificate = certificate;
	}
}
