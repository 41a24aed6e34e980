package welroren.secsignersigg;

/**
 * The e-mail address, the mobile phone number and the initial password with which the password
 * of a generated key is delivered, as the certificate profile asks. Each part may be null.
 */
public class CertificateCredentials extends Triple<String, String, String> {

	/**
	 * The three parts go to Triple in this order: e-mail address, phone number, password.
	 */
	public CertificateCredentials(String emailAddress, String mobilePhoneNr, String password) {
		super(emailAddress, mobilePhoneNr, password);
	}
}
