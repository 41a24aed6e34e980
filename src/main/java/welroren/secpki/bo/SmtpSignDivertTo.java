/*
 * Holds one inbound and one outbound divert-to string linked to an SMTP signing configuration by
 * its id. validate requires that id and caps both strings at 255 characters, and lets null through
 * for either string.
 */
package welroren.secpki.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.AuditedBusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class SmtpSignDivertTo extends AuditedBusinessObject
{
	private static final long serialVersionUID = 20241021003L;
	private final static String[] attributeNames =
	{
		"smtpSignConfigID",
		"divertToIn",
		"divertToOut",
		"dateCreated",
		"dateChanged",
		"createdBy",
		"modifiedBy"
	};
	private Long	smtpSignConfigId;
	private String	divertToIn;
	private String	divertToOut;
	
	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}
	
	@Override
	public void validate() throws LengthLimitException
	{
		// Checks stop at the first failure, so a missing config id is reported even when a string
		// is also too long. A missing id is thrown as a LengthLimitException of type REQUIRED.
		if (getSmtpSignConfigId() == null)
			throw new LengthLimitException(this, "smtpSignConfigID", BoErrorType.REQUIRED);
		String val = getDivertToIn();
		// A 255-character value passes, and 256 characters throw TOO_LONG.
		if ((val != null) && (val.length() > 255))
			throw new LengthLimitException(this, "divertToIn", BoErrorType.TOO_LONG);
		val = getDivertToOut();
		if ((val != null) && (val.length() > 255))
			throw new LengthLimitException(this, "divertToOut", BoErrorType.TOO_LONG);
	}
	
	public Long getSmtpSignConfigId()
	{
		return smtpSignConfigId;
	}
	
	public void setSmtpSignConfigId(Long smtpSignConfigId)
	{
		this.smtpSignConfigId = smtpSignConfigId;
	}
	
	public String getDivertToIn()
	{
		return divertToIn;
	}
	
	public void setDivertToIn(String divertToIn)
	{
		this.divertToIn = divertToIn;
	}
	
	public String getDivertToOut()
	{
		return divertToOut;
	}
	
	public void setDivertToOut(String divertToOut)
	{
		this.divertToOut = divertToOut;
	}
	
}
