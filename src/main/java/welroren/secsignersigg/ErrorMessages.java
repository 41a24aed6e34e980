/*
 * Maps service error specifiers to readable text through two static tables, both filled once in
 * the static initializer: one holds advice on resolving an error, the other describes it.
 * lookUpMessage prefers the advice. It falls back to the description when the advice is missing or
 * is the literal marker <DEFAULT_REPAIRTEXT>, and finally returns the specifier itself. No code
 * here changes either table after initialization, so every lookup is a plain read. Returned texts
 * are not formatted: any <infostring> marker in them comes back exactly as stored.
 */
package welroren.secsignersigg;

import java.util.HashMap;

/**
 * All members are static and nothing here creates an instance; callers reach the text only through
 * the static lookUpMessage.
 */
public class ErrorMessages {
	/**
	 * Resolution advice keyed by the full specifier string. Some values are the marker
	 * <DEFAULT_REPAIRTEXT> rather than advice. lookUpMessage treats that marker like a missing
	 * entry, so it must be spelled exactly as the literal compared there, or the marker itself
	 * would be returned as advice.
	 */
	static private HashMap<String, String> repairTexts = new HashMap<String, String>();
	/**
	 * Error descriptions under the same keys as repairTexts: each key put into one table in the
	 * static block is also put into the other. Because of this, the fallback in lookUpMessage
	 * finds a description whenever the advice for a known code is the marker.
	 */
	static private HashMap<String, String> errorTexts = new HashMap<String, String>();
	
	static {
		
		// Keys are compared as whole strings, including both segments around the slash. A caller
		// passing only the part before the slash, or a different letter case, gets no match and
		// receives its own specifier back. The blank-line groups follow the second dotted segment
		// of the key and exist only for reading; the HashMap ignores them.
		repairTexts.put("E001.000.01/040001", "Security relevant parameters like username/password or other may be wrong or the login session may be timed out.");
		repairTexts.put("E001.000.02/040002", "Please repeat the request later or contact the service provider, if the request repeatedly failed.");
		repairTexts.put("E001.000.03/040003", "Fill a correct value for the missing or empty parameter and repeat the request.");
		repairTexts.put("E001.000.04/040004", "Correct the invalid parameter value and repeat the request.");
		repairTexts.put("E001.000.05/040005", "Correct the invalid email address and repeat the request.");
		repairTexts.put("E001.000.06/040006", "Fill the email address parameter and repeat the request.");
		repairTexts.put("E001.000.07/040007", "Correct the invalid phone number format and repeat the request " +
				"(example: '+49 (199) 1234567890').");
		repairTexts.put("E001.000.08/040008", "Fill the phone number parameter and repeat the request.");
		repairTexts.put("E001.000.09/040009", "Reduce message throughput at the client.");
		
		// Because advice wins in lookUpMessage, a caller asking for E002.000.10/08000a gets this
		// format rule rather than the "wrong address format" description stored for the same key
		// in errorTexts.
		repairTexts.put("E002.000.10/08000a", "IP Addresses are allowed in numeric IPv4 or IPv6 format only.");
		repairTexts.put("E002.000.11/08000b", "IP Addresses are allowed in numeric IPv4 or IPv6 format only, start address " +
				"must be smaller than end address, allowed mask value is 0-32 for IPv4 or 0-128 for IPv6.");
		// E002.000.13 and E002.000.16 share this exact advice text, so the returned string alone
		// cannot tell the two codes apart; a caller that must know the code has to keep the
		// specifier it passed in.
		repairTexts.put("E002.000.13/08000d", "Check your configuration values.");
		repairTexts.put("E002.000.14/08000e", "Operation is not possible in this state");
		repairTexts.put("E002.000.15/08000f", "Check your parameter values.");
		repairTexts.put("E002.000.16/080010", "Check your configuration values.");
		repairTexts.put("E002.000.17/080011", "Check your authorization code values.");
		repairTexts.put("E002.000.18/080012", "Restart your transaction at the partner web site.");
		repairTexts.put("E002.000.19/080013", "Close some sessions or wait for them to expire.");
		repairTexts.put("E002.000.20/080014", "Restart your transaction at the partner web site.");
		repairTexts.put("E002.000.21/080015", "Choose different new password.");

		repairTexts.put("E002.001.04/081004", "The user must register for the the sign-me service first.");
		repairTexts.put("E002.001.08/081008", "Address/location information must be complete in order to use sign-me.");
		repairTexts.put("E002.001.09/081009", "Please contact your organization or webshop operator and report this problem.");
		// Worked example of the fallback: lookUpMessage("E002.001.10/08100a") finds this marker,
		// switches to errorTexts and returns the legal-age message there instead of the marker.
		repairTexts.put("E002.001.10/08100a", "<DEFAULT_REPAIRTEXT>");
		repairTexts.put("E002.001.13/08100d", "<DEFAULT_REPAIRTEXT>");
		repairTexts.put("E002.001.14/08100e", "<DEFAULT_REPAIRTEXT>");
		repairTexts.put("E002.001.16/081010", "You must agree to all terms and conditions in order to proceed.");
		repairTexts.put("E002.001.18/081012", "Choose a different password value.");
		// The password limits live only inside this text as literal numbers. Nothing in this class
		// checks a password against them, so changing a limit here changes only the message shown.
		repairTexts.put("E002.001.19/081013", "Overall, the following rules need to be kept for passwords: " +
				"min. length: 8, max. length: 512, min. upper chars: 1, min. lower chars: 1, min. special chars: 1, " + 
				"min. digits: 1, min. total entropy bits: 24, special characters: !+-_*$?:#&@;~%");
		repairTexts.put("E002.001.20/081014", "Probably the link which contains the process id was not completely copied from the email " +
				"or a line-feed character went in-between. Please repeat the action with the correct link.");
		// E002.001.21 through E002.001.24 all store this same advice, while their descriptions in
		// errorTexts differ. Since lookUpMessage returns advice first, all four codes yield one
		// identical message.
		repairTexts.put("E002.001.21/081015", "The activation link or activation key was possibly incorrectly pasted " + 
				"from the e-mail or accidentally shortened. " +
				"Please repeat the procedure with the original and unshortened activation link or activation key.");
		repairTexts.put("E002.001.22/081016", "The activation link or activation key was possibly incorrectly pasted " +
				"from the e-mail or accidentally shortened. " +
				"Please repeat the procedure with the original and unshortened activation link or activation key.");
		repairTexts.put("E002.001.23/081017", "The activation link or activation key was possibly incorrectly pasted " +
				"from the e-mail or accidentally shortened. " +
				"Please repeat the procedure with the original and unshortened activation link or activation key.");
		repairTexts.put("E002.001.24/081018", "The activation link or activation key was possibly incorrectly pasted " +
				"from the e-mail or accidentally shortened. " +
				"Please repeat the procedure with the original and unshortened activation link or activation key.");
		// Marker entry: lookUpMessage returns the errorTexts description for this key, which still
		// contains the literal '<infostring>' because no substitution happens in this class.
		repairTexts.put("E002.001.25/081019", "<DEFAULT_REPAIRTEXT>");
		// The same activation-link advice is stored again under E002.001.27 and under E002.003.02,
		// .05, .10 and .11. Editing the wording means changing every copy, or the codes will drift
		// apart.
		repairTexts.put("E002.001.26/08101a", "You need a new activation link. Please contact your organization " +
				"or webshop operator stating your application number (D-TRUST-Antragsnummer).");
		repairTexts.put("E002.001.27/08101b", "You need a new activation link. Please contact your organization " +
				"or webshop operator stating your application number (D-TRUST-Antragsnummer).");
		repairTexts.put("E002.001.28/08101c", "You must wait for some old security tokens to be purged before you activate new ones.");
		repairTexts.put("E002.001.29/08101d", "Use the process id of the identication verification process to get the current status.");
		repairTexts.put("E002.001.30/08101e", "The person with 'username' needs to respond to the email to complete the registration.");

		// Every key in this group has real advice, so lookUpMessage never returns the errorTexts
		// descriptions for E002.002.*; for example, "E002.002.01/082001" yields "Choose another
		// username."
		repairTexts.put("E002.002.01/082001", "Choose another username.");
		repairTexts.put("E002.002.02/082002", "Use the userId of an Identity of type 'Person' instead of 'Organization' " +
				"or other for starting the identity verification process.");
		repairTexts.put("E002.002.05/082005", "Nothing needs to be done.");
		repairTexts.put("E002.002.06/082006", "Please enter the intial password and set new password in sign-me " + 
				"or repeat the password reset.");
		repairTexts.put("E002.002.07/082007", "Nothing needs to be done.");
		repairTexts.put("E002.002.08/082008", "Please repeat the password reset.");
		repairTexts.put("E002.002.09/082009", "Please repeat the password reset.");
		repairTexts.put("E002.002.10/08200a", "Please click on the link in the email or repeat the password reset.");
		repairTexts.put("E002.002.11/08200b", "No action required or choose different identity verification " + 
				"process id, which shall be cancelled.");
		repairTexts.put("E002.002.12/08200c", "You need to click on the confirmation link sent to you via e-mail.");
		repairTexts.put("E002.002.13/08200d", "You need to perform a (video) ident session.");
		repairTexts.put("E002.002.14/08200e", "You need to perform a qualified (video) ident session.");
		
		// This group repeats text from the E002.001 group: .02, .05, .10 and .11 reuse the
		// new-activation-link advice, and .12 to .15 reuse the pasted-link advice of E002.001.21
		// to .24.
		repairTexts.put("E002.003.02/083002", "You need a new activation link. Please contact your organization " +
				"or webshop operator stating your application number (D-TRUST-Antragsnummer).");
		repairTexts.put("E002.003.03/083003", "You can now start using sign-me as your digital signing application.");
		repairTexts.put("E002.003.04/083004", "You only need to enable your certificate. Please use the activation link, " + 
				"click on the green 'Continue' button and follow the instructions.");
		repairTexts.put("E002.003.05/083005", "You need a new activation link. Please contact your organization " +
				"or webshop operator stating your application number (D-TRUST-Antragsnummer).");
		repairTexts.put("E002.003.08/083008", "<DEFAULT_REPAIRTEXT>");
		repairTexts.put("E002.003.09/083009", "You can now start using sign-me as your digital signing application.");
		repairTexts.put("E002.003.10/08300a", "You need a new activation link. Please contact your organization " +
				"or webshop operator stating your application number (D-TRUST-Antragsnummer).");
		repairTexts.put("E002.003.11/08300b", "You need a new activation link. Please contact your organization " +
				"or webshop operator stating your application number (D-TRUST-Antragsnummer).");
		repairTexts.put("E002.003.12/08300c", "The activation link or activation key was possibly incorrectly pasted " + 
				"from the e-mail or accidentally shortened. " +
				"Please repeat the procedure with the original and unshortened activation link or activation key.");
		repairTexts.put("E002.003.13/08300d", "The activation link or activation key was possibly incorrectly pasted " + 
				"from the e-mail or accidentally shortened. " +
				"Please repeat the procedure with the original and unshortened activation link or activation key.");
		repairTexts.put("E002.003.14/08300e", "The activation link or activation key was possibly incorrectly pasted " + 
				"from the e-mail or accidentally shortened. " +
				"Please repeat the procedure with the original and unshortened activation link or activation key.");
		repairTexts.put("E002.003.15/08300f", "The activation link or activation key was possibly incorrectly pasted " + 
				"from the e-mail or accidentally shortened. " +
				"Please repeat the procedure with the original and unshortened activation link or activation key.");
		
		// Eight consecutive codes, E002.004.01 to .09 without .06, hold only the marker. For all
		// of them lookUpMessage returns the description stored in errorTexts, never text from this
		// table.
		repairTexts.put("E002.004.01/084001", "<DEFAULT_REPAIRTEXT>");
		repairTexts.put("E002.004.02/084002", "<DEFAULT_REPAIRTEXT>");
		repairTexts.put("E002.004.03/084003", "<DEFAULT_REPAIRTEXT>");
		repairTexts.put("E002.004.04/084004", "<DEFAULT_REPAIRTEXT>");
		repairTexts.put("E002.004.05/084005", "<DEFAULT_REPAIRTEXT>");
		repairTexts.put("E002.004.07/084007", "<DEFAULT_REPAIRTEXT>");
		repairTexts.put("E002.004.08/084008", "<DEFAULT_REPAIRTEXT>");
		repairTexts.put("E002.004.09/084009", "<DEFAULT_REPAIRTEXT>");
		repairTexts.put("E002.004.10/08400a", "You need to activate a new signature token. As part of that, a new certificate will be createad.");
		// This advice itself contains <infostring>, and since it is real advice, lookUpMessage
		// returns it with the marker left in place rather than falling back.
		repairTexts.put("E002.004.12/08400c", "You need to indicate a signature token with capability <infostring> as parameter " +
				"in the create operation.");
		repairTexts.put("E002.004.13/08400d", "Get a new signature link.");
		repairTexts.put("E002.004.14/08400e", "Get a new signature link.");
		repairTexts.put("E002.004.15/08400f", "You need to click on the confirmation link sent to you via e-mail.");
		repairTexts.put("E002.004.16/084010", "You need to perform a video ident session.");
		repairTexts.put("E002.004.17/084011", "You need to perform a qualified video ident session.");
		// Another marker: E002.004.18 resolves to its errorTexts description about a signature
		// that cannot be cancelled.
		repairTexts.put("E002.004.18/084012", "<DEFAULT_REPAIRTEXT>");
		repairTexts.put("E002.004.31/08401f", "Please recharge your account balance with sign-me coins.");

		// The codes from here to the end of this table (E002.005, .008 and .009) all carry real
		// advice to retry. That hint exists only in the text, because this class returns plain
		// strings and exposes no retry flag.
		repairTexts.put("E002.005.01/085001", "Please repeat the request or contact the service provider if it repeatedly failed.");
		repairTexts.put("E002.005.02/085002", "Please try again in a few minutes.");
		
		repairTexts.put("E002.008.01/088001", "Please try again in a few minutes.");
		repairTexts.put("E002.008.02/088002", "Please try again in a few minutes.");
		
		repairTexts.put("E002.009.01/089001", "Please try again in a few minutes.");
		
		// The description table starts here. Since both tables share one key set, a description is
		// returned by lookUpMessage only when repairTexts holds the marker for that key.
		// Descriptions under keys with real advice are never returned by this class.
		errorTexts.put("E001.000.01/040001", "unauthorized");
		errorTexts.put("E001.000.02/040002", "internal error");
		// Not reachable through lookUpMessage, because E001.000.03 has real advice. The
		// placeholder shows where the parameter name would be, but no code here fills it in.
		errorTexts.put("E001.000.03/040003", "missing or empty parameter: '<infostring>'");
		errorTexts.put("E001.000.04/040004", "invalid value for parameter '<infostring>'; <infostring>");
		errorTexts.put("E001.000.05/040005", "<infostring> email address syntax not correct");
		errorTexts.put("E001.000.06/040006", "<infostring> email address must not be empty");
		errorTexts.put("E001.000.07/040007", "<infostring> phone number format not correct");
		errorTexts.put("E001.000.08/040008", "<infostring> phone number must not be empty");
		errorTexts.put("E001.000.09/040009", "pacing limit exceeded, reduce message throughput");
		
		errorTexts.put("E002.000.10/08000a", "wrong address format in '<infostring>' ");
		errorTexts.put("E002.000.11/08000b", "wrong range value in '<infostring>' ");
		// Identical to the E002.000.16 description below; neither is returned by lookUpMessage,
		// because both keys have real advice.
		errorTexts.put("E002.000.13/08000d", "Organization-Name/Shopname used for access ('<infostring>')" +
				" is not authorized for template ('<infostring>'); should never happen if Organization/Shop and sign-me is correctly configured!");
		errorTexts.put("E002.000.14/08000e", "person must not be lawfully verified for this operation: <infostring>");
		errorTexts.put("E002.000.15/08000f", "username/password non-existing or non-matching for: <infostring>");
		errorTexts.put("E002.000.16/080010", "Organization-Name/Shopname used for access ('<infostring>')" +
				" is not authorized for template ('<infostring>'); should never happen " +
				"if Organization/Shop and sign-me is correctly configured!");
		errorTexts.put("E002.000.17/080011", "wrong authorization code used for: <infostring>");
		errorTexts.put("E002.000.18/080012", "wrong authorization code used too often for: <infostring>");
		errorTexts.put("E002.000.19/080013", "max. active sessions reached (0) for <infostring> '<infostring>'");
		errorTexts.put("E002.000.20/080014", "too many authorization codes requested");
		errorTexts.put("E002.000.21/080015", "new password same as old for: <infostring>");
		
		errorTexts.put("E002.001.04/081004", "User not registered for the sign-me service.");
		errorTexts.put("E002.001.08/081008", "Registration for sign-me service cannot be finalized since the address/location information is not complete " + 
				"(missing: <infostring>).");
		errorTexts.put("E002.001.09/081009", "No sign-me certificate can be issued for you at the moment.");
		// Reached through the marker fallback traced above: this is the text lookUpMessage returns
		// for E002.001.10/08100a.
		errorTexts.put("E002.001.10/08100a", "You must be of legal age (18 or older) to use sign-me.");
		errorTexts.put("E002.001.13/08100d", "Process must be authorized by different identity.");
		errorTexts.put("E002.001.14/08100e", "Format of signature with name: '<infostring>");
		errorTexts.put("E002.001.16/081010", "Not all terms and conditions were accepted.");
		errorTexts.put("E002.001.18/081012", "Password must not be set to same value as before.");
		errorTexts.put("E002.001.19/081013", "Password rules violated, at least: <infostring>.");
		errorTexts.put("E002.001.20/081014", "The process id is invalid. It was probably passed as part of a link ('<infostring>').");
		errorTexts.put("E002.001.21/081015", "The certificate for this activation cannot be revoked since the reservation period " +
				"for this activation link already expired and no valid certificate was generated.");
		errorTexts.put("E002.001.22/081016", "The certificate for this activation cannot be revoked: activation was already successfully executed " +
				"but the certificate was not enabled.");
		errorTexts.put("E002.001.23/081017", "The certificate for this activation cannot be revoked: activation was successfully executed " +
				"but the certificate was not enabled during the reservation period. Revocation is unnecessary.");
		errorTexts.put("E002.001.24/081018", "The certificate for this activation cannot be revoked: activation for this activation link or activation key " +
				"has not been executed yet.");
		// Returned for E002.001.25/081019 through the marker fallback, with the quoted
		// '<infostring>' left as it is.
		errorTexts.put("E002.001.25/081019", "Signature type '<infostring>' is not for in-process verification.");
		errorTexts.put("E002.001.26/08101a", "The certificate for this activation cannot be revoked since it was already cancelled.");
		errorTexts.put("E002.001.27/08101b", "The certificate for this activation was already revoked and cannot be revoked again.");
		errorTexts.put("E002.001.28/08101c", "Maximum number of security tokens reached.");
		errorTexts.put("E002.001.29/08101d", "The verification for the username is already in process.");
		errorTexts.put("E002.001.30/08101e", "The verification is not possible, because the person with 'username' needs to respond to the email to complete the registration.");
		
		errorTexts.put("E002.002.01/082001", "The username is already in use.");
		errorTexts.put("E002.002.02/082002", "The presented username is not the username of a (natural) person.");
		errorTexts.put("E002.002.05/082005", "Person with 'username' already responded to the email to complete the registration.");
		errorTexts.put("E002.002.06/082006", "Person with 'username' already responded to the email to confirm the the password reset.");
		errorTexts.put("E002.002.07/082007", "Person with 'username' already changed the intial password to complete the the password reset.");
		errorTexts.put("E002.002.08/082008", "An error or timeout happened during password reset.");
		errorTexts.put("E002.002.09/082009", "Timeout happened during password reset.");
		errorTexts.put("E002.002.10/08200a", "Person with 'username' did not click on the link in the email to confirm the the password reset.");
		errorTexts.put("E002.002.11/08200b", "Identity verification process cannot be cancelled, because already completed in state: <infostring>");
		// The three token-creation codes name their required verification level only in this text.
		// lookUpMessage returns their advice instead, so these level names never reach a caller
		// through this class.
		errorTexts.put("E002.002.12/08200c", "Signature token cannot be created since user identity is not sufficiently verified (min: COMMUNICATION_VERIFIED) or email address is not verified.");
		errorTexts.put("E002.002.13/08200d", "Signature token cannot be created since user identity is not sufficiently verified (min: LAWFULLY_VERIFIED).");
		errorTexts.put("E002.002.14/08200e", "Signature token cannot be created since user identity is not sufficiently verified (min: LAWFULLY_VERIFIED_HIGH).");
		
		errorTexts.put("E002.003.02/083002", "The reservation period for this activation link already expired.");
		errorTexts.put("E002.003.03/083003", "Activation was already successfully executed and certificate was also successfully enabled.");
		errorTexts.put("E002.003.04/083004", "Activation was already successfully executed but the certificate was not enabled yet.");
		errorTexts.put("E002.003.05/083005", "Activation was already successfully executed but the certificate was not enabled during the reservation period.");
		errorTexts.put("E002.003.08/083008", "Activation was not succesfully executed from this link yet.");
		errorTexts.put("E002.003.09/083009", "Activation was already successfully executed and certificate was also successfully enabled.");
		errorTexts.put("E002.003.10/08300a", "Activation was already successfully executed but the certificate was not enabled during the reservation period.");
		errorTexts.put("E002.003.11/08300b", "Activation was already successfully executed but the certificate was not enabled during the reservation period.");
		errorTexts.put("E002.003.12/08300c", "Reservation cannot be cancelled since the reservation period for this activation link already expired.");
		errorTexts.put("E002.003.13/08300d", "Reservation cannot be cancelled: activation was already successfully executed from this link " +
				"and then confirmed.");
		errorTexts.put("E002.003.14/08300e", "Reservation cannot be cancelled: activation was already successfully executed from this link " +
				"but the certificate was not enabled during the reservation period.");
		errorTexts.put("E002.003.15/08300f", "Reservation cannot be cancelled: activation was already successfully executed from this link " +
				"but the certificate was not enabled during the reservation period.");
		
		// The descriptions from here through E002.004.09 are the texts actually returned for their
		// codes, because each of those keys holds the marker in repairTexts.
		errorTexts.put("E002.004.01/084001", "The signature request cannot be cancelled: the signature was already successfully executed. " +
				"Verification of the signature has not been executed yet.");
		errorTexts.put("E002.004.02/084002", "The signature request cannot be cancelled: the signature was already successfully executed and verified.");
		errorTexts.put("E002.004.03/084003", "Document signature was already successfully verified.");
		errorTexts.put("E002.004.04/084004", "Document signature cannot be verified since the signature request has timed out: <infostring>");
		errorTexts.put("E002.004.05/084005", "Document signature cannot be verified. The document is not signed yet.");
		errorTexts.put("E002.004.07/084007", "Signature request cannot be cancelled since the signing period has already expired or a fatal error occurred.");
		errorTexts.put("E002.004.08/084008", "Signature request cannot be cancelled: the signature was already successfully executed but " +
				"verification was not executed during the signature request period or a fatal error occurred.");
		errorTexts.put("E002.004.09/084009", "There is no signature key in signature process '<infostring>'. Likely reason: no keys were generated yet.");
		errorTexts.put("E002.004.10/08400a", "Your signature certificate is not valid in signature process ('<infostring>').");
		errorTexts.put("E002.004.12/08400c", "Your signature token is not allowed in signature process because it does not provide the required " +
				"capability: <infostring>.");
		errorTexts.put("E002.004.13/08400d", "Signature cannot be executed since the signature link reservation period already expired.");
		errorTexts.put("E002.004.14/08400e", "Signature cannot be executed since the signature link was cancelled.");
		errorTexts.put("E002.004.15/08400f", "Signature token cannot be applied since user identity is not sufficiently verified (min: COMMUNICATION_VERIFIED).");
		errorTexts.put("E002.004.16/084010", "Signature token cannot be applied since user identity is not sufficiently verified (min: LAWFULLY_VERIFIED).");
		errorTexts.put("E002.004.17/084011", "Signature token cannot be applied since user identity is not sufficiently verified (min: LAWFULLY_VERIFIED_HIGH).");
		// Also returned as is, because E002.004.18 maps to the marker in repairTexts.
		errorTexts.put("E002.004.18/084012", "The signature request cannot be cancelled: the signature was already successfully executed.");
		errorTexts.put("E002.004.31/08401f", "Insufficient account balance (sign-me coins) for this action.");
		
		// The remaining descriptions sit under keys with real retry advice, so lookUpMessage does
		// not return them.
		errorTexts.put("E002.005.01/085001", "Verification of the signed document could not be processed for technical reasons.");
		errorTexts.put("E002.005.02/085002", "Verification service not responding.");
		
		errorTexts.put("E002.008.01/088001", "Identity provider not responding.");
		errorTexts.put("E002.008.02/088002", "Identity provider returned invalid data.");
		
		errorTexts.put("E002.009.01/089001", "Sms gateway not responding.");
	}

	/**
	 * Resolves a specifier in up to three steps: advice, then description, then the specifier
	 * itself. A result is never the marker, because every key holding the marker has a real
	 * description. A null specifier is accepted by HashMap.get, misses in both tables and comes
	 * back as null. For example, "X" returns "X", and "E001.000.09/040009" returns its throughput
	 * advice.
	 */
	public static String lookUpMessage(final String specifier) {
		String ret = repairTexts. get(specifier);
		// The marker is matched with equals against the exact literal, so a marker with other
		// spacing or case in the table would be returned verbatim as advice.
		if (ret == null  || "<DEFAULT_REPAIRTEXT>".equals(ret)) {
			ret = errorTexts.get(specifier);
			// Returning the specifier instead of null means a non-null input always yields
			// printable text. The cost is that a caller cannot detect an unknown code by checking
			// for null; it has to compare the result with its input.
			if (ret == null) ret = specifier;
		}
		
		return ret;
	}
}
