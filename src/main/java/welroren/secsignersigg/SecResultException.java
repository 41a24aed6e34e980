/*
 * An exception that carries a numeric result code plus optional data, message parameters and
 * flags. Every constructor chains into the six-argument one, filling unspecified parts with null
 * and flags 0, and using code 9000000 where no code is given. The code drives both the HTTP status
 * reported by getHttpStatus and the lookup of a localized message text.
 */
package welroren.secsignersigg;

public class SecResultException extends Exception
{
	private final int code;
	private final Object data;
	private final String[] params;
	private final int flags;

	public SecResultException(String message)
	{
		this(message, 9000000, (String[])(null), (Throwable)(null));
	}

	public SecResultException(String message, int code)
	{
		this(message, code, (String[])(null), (Throwable)(null));
	}

	public SecResultException(String message, int code, int flags)
	{
		this(message, code, (Object)(null), (String[])(null), (Throwable)(null), flags);
	}

	public SecResultException(String message, int code, String data)
	{
		this(message, code, (Object)(data), (String[])(null), (Throwable)(null));
	}

	public SecResultException(String message, int code, String[] params)
	{
		this(message, code, (Object)(null), params, (Throwable)(null));
	}

	public SecResultException(String message, Throwable cause)
	{
		this(message, 9000000, (Object)(null), (String[])(null), cause);
	}

	public SecResultException(String message, int code, Throwable cause)
	{
		this(message, code, (Object)(null), (String[])(null), cause);
	}

	public SecResultException(String message, int code, String[] params, Throwable cause)
	{
		this(message, code, (Object)(null), params, cause);
	}

	public SecResultException(String message, int code, Object data, String params[], Throwable cause)
	{
		this(message, code, data, params, cause, 0);
	}

	public SecResultException(String message, int code, Object data, String params[], Throwable cause, int flags)
	{
		super(message, cause);
		this.code = code;
		this.data = data;
		this.params = params;
		this.flags = flags;
	}

	/**
	 * Returns the code of the exception.
	 * 
	 * @return The code.
	 */
	public int getCode()
	{
		return code;
	}

	/**
	 * Codes from 200 to 505 are treated as HTTP status codes: they are returned as-is as the
	 * status and their message is never localized.
	 */
	private final boolean isValidCode()
	{
		return code >= 200 && code <= 505;
	}

	/**
	 * Example: code 404 gives 404, code 2000006 gives 409, and code 1234 falls outside the range
	 * and gives 500.
	 */
	public int getHttpStatus()
	{
		// there are certain status codes that have a custom mapping to HTTP status codes
		if (code == 2000006) {
			return 409;
		}

		return isValidCode() ? code : 500;
	}

	public int getResultCode()
	{
		return code;
	}

	public Object getData()
	{
		return data;
	}

	/**
	 * Returns the message without localization.
	 */
	public String getMessage()
	{
		return getLocalizedMessage(false, null);
	}
	
	/**
	 * With localize true, a code outside the HTTP range that is not the default is looked up as
	 * message number 50000000 + code (code 1234 becomes 50001234), formatted with params when
	 * present; if no text is found, the text for 59000000 is returned with the raw message in
	 * parentheses. With localize false, the raw message and the cause's message are joined as
	 * "message: cause", or the cause's message alone when the raw message is null.
	 */
	public String getLocalizedMessage(boolean localize, String languageCode)
	{
		if (localize)
		{
			if (languageCode == null) {
				languageCode = "en";
			}

			if (isValidCode()) {
				return super.getMessage();
			}
			else if (code == 9000000) {
				return super.getMessage(); // do not localize the default message code
			}

			int messageNumber = 50000000 + code;

			String localizedText = null;
			
			if (params != null) {
				localizedText = CertificateMessages.formatMessageForLanguage(languageCode, messageNumber, params);
			}
			else {
				localizedText = CertificateMessages.getMessageForLanguage(languageCode, messageNumber);
			}

			if (localizedText == null) {
				/* No message was found because the message number in combination with the given language code does not map to a message in the message table. */
				return CertificateMessages.getMessageForLanguage(languageCode, 59000000) + " (" + super.getMessage() + ")";
			}
			else {
				return localizedText;
			}
		}
		else
		{
			Throwable cause = getCause();
			if (cause != null) {
				if (super.getMessage() == null) {
					return cause.getMessage();
				}
				else {
					return super.getMessage() + ": " + cause.getMessage();
				}
			}
			else {
				return super.getMessage();
			}
		}
	}
	
	public int getFlags()
	{
		return flags;
	}
}
