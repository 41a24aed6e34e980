/*
 * Enumerates the login methods with the integer ids that LoginType uses, and converts ids back to
 * constants. Each method also maps to an authentication method code. Capability checks, fallback,
 * title and description are delegated to LoginType by id.
 */
package welroren.secsignersigg;

import welroren.mobile.bo.LoginType;

/**
 * Holds a unique login type
 */
public enum LoginMethod
{
	TWO_FACTOR(1),
	
	PASSWORD(2),
	
	TWO_STEP(3),

	MAIL_OTP_WITH_PW(4),
	
	TOTP_WITH_PW(5),
	
	FIDO_WITH_PW(6),
	
	FIDO(7);

	private final int value;

	LoginMethod(int value)
	{
		this.value = value;
	}

	public int getValue()
	{
		return this.value;
	}
	
	/**
	 * Linear scan over all constants. Null input, or an id with no constant, gives null; for
	 * example, 4 gives MAIL_OTP_WITH_PW and 8 gives null.
	 */
	public static LoginMethod fromValue(final Integer value)
	{
		if (value == null) return null;
		for (LoginMethod state : values())
		{
			if (value == state.getValue())
			{
				return state;
			}
		}
		return null;
	}

	/**
	 * The long is narrowed with intValue, so a value beyond int range wraps before the lookup.
	 */
	public static LoginMethod fromLongValue(final Long value)
	{
		if (value == null) return null;
		return fromValue(value.intValue());
	}

	public boolean supportsLogin()
	{
		return LoginType.isCombinedLoginType(this.value);
	}
	
	public boolean supportsEnrollment()
	{
		return LoginType.isPasswordLoginType(this.value);
	}
	
	/**
	 * Normalizes the id through LoginType and maps it back; the result is null if the normalized
	 * id has no constant.
	 */
	public LoginMethod getFallback() {
		return LoginMethod.fromValue(LoginType.normalizeLoginTypeId(getValue()));
	}

	// maps the login method to its authentication method code
	public Integer getCode()
	{
		// Some ids share a code: 1 and 3 both give 3, and 6 and 7 both give 46.
		switch (this.value)
		{
			case 1:
			case 3:
				return 3;
			case 2:
				return 28;
			case 4:
				return 31;
			case 5:
				return 35;
			case 6:
			case 7:
				return 46;
			default: 
				return null;
		}
	}
	
	public String getTitle()
	{
		return LoginType.getLoginTypeDescription(this.value);
	}
	
	public String getDescription()
	{
		return LoginType.getLoginTypeName(this.value);
	}
}
