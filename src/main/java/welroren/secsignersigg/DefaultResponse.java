/*
 * ClientInfo message without fields of its own. The no-argument constructor passes 56 and 1 as
 * type code and version, and parse and writeFields only delegate to ClientInfo.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class DefaultResponse extends ClientInfo {

	public DefaultResponse() 
	{
		this(56, 1);
	}
	
	public DefaultResponse(int typeCode, int version)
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
