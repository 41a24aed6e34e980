/*
 * Holds one compliance finding made of a numeric code, a message, an optional value and a severity
 * of error or warning. Equality compares only the code. The display text prefers a catalogue
 * message looked up by the code offset by 20000000, and otherwise falls back to the raw message
 * plus the severity name.
 */
package welroren.secsignersigg;

public class ComplianceIssue
{
	public ComplianceIssue(int cCode, String cMessage)
	{
		this(cCode, cMessage, true);
	}
	
	public ComplianceIssue(int cCode, String cMessage, String cValue)
	{
		this(cCode, cMessage, cValue, true);
	}

	/**
	 * A null value makes hasValue false, so both the display text and toString leave the value
	 * out.
	 */
	public ComplianceIssue(int cCode, String cMessage, boolean cError)
	{
		this(cCode, cMessage, null, cError);
	}

	public ComplianceIssue(int cCode, String cMessage, String cValue, boolean cError)
	{
		code = cCode;
		message = cMessage;
		value = cValue;
		// 2 = error, 1 = warning
		severity = cError ? 2 : 1;
	}

	public String getDescription() { return message; }
	public String getValue() { return value; }
	public boolean hasValue() { return (value != null); }
	public boolean isError() { return (severity == 2); }

	private final String severityName()
	{
		if (severity == 2)
		{
			return "error";
		} 
		else if (severity == 1)
		{
			return "warning";
		}
		// Reached only when severity is neither 2 nor 1, and the constructors never set any other
		// value.
		return "info";		
	}
	
	@Override
	public boolean equals(Object other)
	{
		if (other == this)
		{
			return true;
		} 
		else if (other instanceof welroren.secsignersigg.ComplianceIssue)
		{
			// Message, value and severity are ignored, so a warning and an error with the same
			// code compare equal.
			return (((welroren.secsignersigg.ComplianceIssue)other).code == code);
		}
		else
		{
			return false;
		}
	}
	
	public String getDisplayMessage()
	{
		// Example: code 15 looks up catalogue id 20000015, and a value is appended after a colon.
		if (CertificateMessages.hasMessage(20000000 + code))
		{
			return CertificateMessages.getMessage(20000000 + code) + (hasValue() ? (": " + value) : "");
		}
		return message + " ("+ severityName() + ")";
	}
	
	@Override
	public String toString()
	{
		if (value != null)
		{
			return "code="+code+" msg="+message+" value="+value+" type="+severity + " ("+ severityName() + ")";
		} 
		return "code="+code+" msg="+message+" type="+severity + " ("+ severityName() + ")";
	}
	
	private int code;
	private String message;
	private String value;
	private int severity;
}
