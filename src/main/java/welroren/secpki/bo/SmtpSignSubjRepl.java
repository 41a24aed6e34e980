/*
 * Holds one subject replacement, an input string and its output string, tied to an SMTP signing
 * configuration by id. validate first runs the inherited checks, then requires the configuration
 * id and limits both strings to 255 characters, with null accepted for either.
 */
package welroren.secpki.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.AuditedBusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class SmtpSignSubjRepl extends AuditedBusinessObject
{
	private static final long serialVersionUID = 20241021002L;
	private final static String[] attributeNames =
	{
		"subjectReplaceIn",
		"subjectReplaceOut",
		"smtpSignConfigID",
		"dateCreated",
		"dateChanged",
		"createdBy",
		"modifiedBy"
	};
	private Long smtpSignConfigId;
	private String subjectReplaceIn;
	private String subjectReplaceOut;

	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	@Override
	public void validate() throws LengthLimitException
	{
		// The inherited checks run before the local ones, so any failure there is thrown first.
		super.validate();
		if (getSmtpSignConfigId() == null)
		{
			throw new LengthLimitException( this, "smtpSignConfigID", BoErrorType.REQUIRED );
		}
		// Length is counted in Java chars: 255 passes, while 256 throws TOO_LONG naming
		// subjectReplaceIn. The output string is checked the same way after it.
		String subjREIN = getSubjectReplaceIn();
		if ((subjREIN != null) && (subjREIN.length() > 255))
		{
			throw new LengthLimitException( this, "subjectReplaceIn", BoErrorType.TOO_LONG );
		}
		String subjREOUT = getSubjectReplaceOut();
		if ((subjREOUT != null) && (subjREOUT.length() > 255))
		{
			throw new LengthLimitException( this, "subjectReplaceOut", BoErrorType.TOO_LONG );
		}
	}

	public Long getSmtpSignConfigId()
	{
		return smtpSignConfigId;
	}

	public void setSmtpSignConfigId(Long smtpSignConfigId)
	{
		this.smtpSignConfigId = smtpSignConfigId;
	}

	public String getSubjectReplaceIn()
	{
		return subjectReplaceIn;
	}

	public void setSubjectReplaceIn(String subjectReplaceIn)
	{
		this.subjectReplaceIn = subjectReplaceIn;
	}

	public String getSubjectReplaceOut()
	{
		return subjectReplaceOut;
	}

	public void setSubjectReplaceOut(String subjectReplaceOut)
	{
		this.subjectReplaceOut = subjectReplaceOut;
	}
}
