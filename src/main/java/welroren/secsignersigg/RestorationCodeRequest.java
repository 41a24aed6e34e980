/*
 * Result-code response with type code 43 that holds one restoration code string. It is read as a
 * TeletexString after the ResultCodeResponse fields and written back at the same position.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class RestorationCodeRequest extends ResultCodeResponse
{
	private String restorationCode;
	
	public RestorationCodeRequest(int version, String restorationCode)
	{
		super(version);
		setTypeCode(43);
		this.restorationCode = restorationCode;
	}
	
	@Override
	public int parse(Sequence requestSequence) throws ParseException
	{
		int pos = super.parse(requestSequence);
		
		// ---- Get the restoration code.
		Asn1Object object = requestSequence.getElement(pos++);
		
		// An element of any other type ends parsing with a ParseException, so the code is a
		// required field.
		if (object instanceof TeletexString)
		{
			restorationCode = object.toString();
		}
		else
		{
			throw new ParseException("Parameter 'restorationCode' is not of type ASNUTF8String", 0);
		}
			
		// Returns the index after the code, so any later elements go to parseOptional.
		return pos;
	}
	
	@Override
	public void writeFields(Sequence requestSequence)
		throws ParseException
	{
		super.writeFields(requestSequence);
		
		// No null substitution here, unlike PortalProfileResponse; restorationCode is passed as is.
		requestSequence.addElement(new TeletexString(restorationCode));
	}
}
