/*
 * AbstractUserRequest without fields of its own. The no-argument constructor passes 54 and 1 as
 * type code and version, and parse and writeFields only delegate.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class SigningPermissionRequest extends AbstractUserRequest 
{
	public SigningPermissionRequest() 
	{
		this(54, 1);
	}
	
	public SigningPermissionRequest(int typeCode, int version)
	{
		super(typeCode, version);
	}

	@Override
	public int parse(Sequence sequence) throws ParseException
	{
		return super.parse(sequence);
	}
	
	@Override
	public void writeFields(Sequence sequence) throws ParseException
	{
		super.writeFields(sequence);
	}
}
