/*
 * Login type business object plus static helpers that classify, name, describe and normalize login
 * type ids 1 to 7. The combined ids 3 to 6 pair a password with a second factor. Normalizing folds
 * each id onto the single-factor id whose short name it shares. Any other id gets a fallback:
 * "Login", -1 or an "Invalid" text.
 */
package welroren.mobile.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class LoginType extends BusinessObject {
	private static final long serialVersionUID = 20240716001L;

	private static final String[] attributeNames = new String[] {"Description"};

	/**
	 * Ids 3 to 6 are the combined password types; for example 4 is password plus MailOtp.
	 */
	public static boolean isCombinedLoginType(int loginTypeId) {
		return (loginTypeId == 3 || loginTypeId == 4 ||
				loginTypeId == 5 || loginTypeId == 6);
	}

	/**
	 * True for 2 to 6, meaning plain password or any combined type; false for 1 and 7.
	 */
	public static boolean isPasswordLoginType(int loginTypeId) {
		return (loginTypeId == 2 || isCombinedLoginType(loginTypeId));
	}

	/**
	 * Short name of the non-password factor: 3 gives "AccessPass" and 6 gives "FIDO", while 2
	 * alone gives "Password".
	 */
	public static String getLoginTypeName(int loginTypeId) {
		switch (loginTypeId) {
			case 2:
				return "Password";
			case 5:
				return "TOTP";
			case 4:
				return "MailOtp";
			case 1:
			case 3:
				return "AccessPass";
			case 6:
			case 7:
				return "FIDO";
			default:
				return "Login";
		}
	}

	/**
	 * Maps an id to the id whose short name it shares: 3 goes to 1 and 6 goes to 7, while 2, 4 and
	 * 5 stay the same. Any unknown id gives -1, so callers must check for it before using the
	 * result as an id.
	 */
	public static int normalizeLoginTypeId(int loginTypeId) {
		switch (loginTypeId) {
			case 2:
				return 2;
			case 5:
				return 5;
			case 4:
				return 4;
			case 1:
			case 3:
				return 1;
			case 6:
			case 7:
				return 7;
			default:
				return -1;
		}
	}

	@Override
	public String[] defAttributes() {
		return attributeNames;
	}

	@Override
	public void validate() throws LengthLimitException {
		if (getLoginTypeId() == null)
			throw new LengthLimitException(this, "LoginTypeId", BoErrorType.REQUIRED);
		String description = getDescription();
		if (description == null)
			throw new LengthLimitException(this, "Description", BoErrorType.REQUIRED);
		if (description.length() > 255)
			throw new LengthLimitException(this, "Description", BoErrorType.TOO_LONG);
	}

	public Long getLoginTypeId() {
		return getId();
	}

	public static String getLoginTypeDescription(int loginTypeId) {
		switch (loginTypeId) {
			case 1:
				return "Login with AccessPass";
			case 2:
				return "Login with Password";
			case 3:
				return "Login with Password and AccessPass";
			case 4:
				return "Login with Password and MailOtp";
			case 5:
				return "Login with Password and TOTP";
			case 6:
				return "Login with Password and Fido";
			case 7:
				return "Login with Fido";
			default:
				// An unknown id yields text such as "Invalid login type ID 9", not an exception.
				return "Invalid login type ID " + loginTypeId;
		}
	}

	@Override
	public String getIdName() {
		return "loginTypeId";
	}

	@Override
	public String toString() {
		return getLoginTypeId() + " (" + getDescription() + ")";
	}

}
