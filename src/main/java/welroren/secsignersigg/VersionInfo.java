/*
 * ClientInfo message with one required string, the version number. It is read as a TeletexString
 * after the ClientInfo fields and written back at the same position.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class VersionInfo extends ClientInfo 
{
	private String versionNumber;

	public VersionInfo(int typeCode, int version) 
	{
		super(typeCode, version);
	}

	@Override
	public int parse(Sequence requestSequence) throws ParseException
	{
		int pos = super.parse(requestSequence);
		
		// ---- Get the Version.
		Asn1Object object = requestSequence.getElement(pos++);
		
		if (object instanceof TeletexString)
		{
			versionNumber = object.toString();
		}
		else
		{
			throw new ParseException("Parameter 'versionNumber' is not of type ASNUTF8String", 0);
		}
		
		return pos;
	}

	@Override
	public void writeFields(Sequence requestSequence) throws ParseException 
	{
		super.writeFields(requestSequence);
		// versionNumber has no setter and is filled only by parse; writing before parse passes
		// null to TeletexString.
		requestSequence.addElement(new TeletexString(versionNumber));
	}

}
