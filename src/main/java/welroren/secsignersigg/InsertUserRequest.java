/*
 * Gathers what the insertUser operation takes to create a user: a Person, a UserId, certificate
 * and key backup bytes, key/value attributes, an account, a PIN and several flags. Each setter
 * stores its argument by reference and each getter returns it unchanged. getAccount and getPIN
 * override SecPKIRequest methods, so code holding the base type gets this request's own account
 * and PIN.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIRequest;
import welroren.secpki.api.SecPKIResponse;
import welroren.user.bo.Person;
import welroren.user.bo.UserId;

public class InsertUserRequest extends SecPKIRequest {
	private static final long serialVersionUID = 20151102001L;

	private Person person;
	private UserId userId;
	/**
	 * sendInitialPin starts false while active starts true, until the setters change them.
	 */
	private boolean sendInitialPin;
	/**
	 * certificate, signingCert, encryptionCert and keyBackup are separate byte arrays with no link
	 * between them; any of them may be null.
	 */
	private byte[] certificate;
	private byte[] signingCert;
	private byte[] encryptionCert;
	private byte[] keyBackup;
	/**
	 * The array is kept as given; null and an empty array are both possible.
	 */
	private KeyValuePair [] attributes;
	private String account;
	/**
	 * Stored as given; this class does not hash or clear it.
	 */
	private String pin;
	private boolean active = true;
	
	public void setUserId(UserId userId) {
		this.userId = userId;
	}

	public UserId getUserId() {
		return userId;
	}
	
	public void setPerson(Person person) {
		this.person = person;
	}

	public Person getPerson() {
		return person;
	}
	
	public void setSendInitialPin(boolean sendInitialPin) {
		this.sendInitialPin = sendInitialPin;
	}

	public boolean isSendInitialPin() {
		return sendInitialPin;
	}

	public boolean isActive() {
		return active;
	}
	
	public void setActive(boolean active) {
		this.active = active;
	}
	
	public void setCertificate(byte[] certificate) {
		this.certificate = certificate;
	}

	public byte[] getCertificate() {
		return certificate;
	}
	
	public void setSigningCert(byte[] signingCert) {
		this.signingCert = signingCert;
	}

	public byte[] getSigningCert() {
		return signingCert;
	}
	
	public void setEncryptionCert(byte[] encryptionCert) {
		this.encryptionCert = encryptionCert;
	}

	public byte[] getEncryptionCert() {
		return encryptionCert;
	}
	
	public void setKeyBackup(byte[] keyBackup) {
		this.keyBackup = keyBackup;
	}

	public byte[] getKeyBackup() {
		return keyBackup;
	}
	
	public void setAttributes(KeyValuePair[] attributes) {
		this.attributes = attributes;
	}
	
	public KeyValuePair[] getAttributes() {
		return attributes;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	@Override
	public String getAccount() {
		return account;
	}
	
	public void setPIN(String pin) {
		this.pin = pin;
	}

	@Override
	public String getPIN() {
		return pin;
	}
	
	@Override
	public String getRequestName() {
		return "welroren.secappserver.pki.PKIUserSecAppServer.insertUser";
	}

	/**
	 * Errorresponse
	 */
	@Override
	public SecPKIResponse getErrorResponse(int errorCode, String errorMessage) {
		// Failures come back as a UserPinResponse built from the code and message, as insertUser answers.
		return new UserPinResponse(errorCode, errorMessage);
	}

	/**
	 * Like checkValidity below, starts false for each new instance.
	 */
	private boolean acceptOcspUnknown;

	public boolean isAcceptOcspUnknown() {
		return acceptOcspUnknown;
	}

	public void setAcceptOcspUnknown(boolean acceptOcspUnknown) {
		this.acceptOcspUnknown = acceptOcspUnknown;
	}
	private boolean checkValidity;

	public boolean isCheckValidity() {
		return checkValidity;
	}

	public void setCheckValidity(boolean checkValidity) {
		this.checkValidity = checkValidity;
	}
	/**
	 * Null until setAttributeCertificate is called; held by reference.
	 */
	private byte[] attributeCertificate;

	public byte[] getAttributeCertificate() {
		return attributeCertificate;
	}

	public void setAttributeCertificate(byte[] attributeCertificate) {
		this.attributeCertificate = attributeCertificate;
	}
}
