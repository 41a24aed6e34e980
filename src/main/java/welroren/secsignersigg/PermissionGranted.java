/*
 * Result-code response with type code 55 that adds a single boolean permission flag after the
 * ResultCodeResponse fields.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class PermissionGranted extends ResultCodeResponse {

	private boolean granted;
	
	public PermissionGranted(int version, boolean granted)
	{
		super(version);
		setTypeCode(55);
		this.granted = granted;
	}
	
	@Override
	public int parse(Sequence requestSequence) throws ParseException
	{
		int pos = super.parse(requestSequence);
		
		// Any exception here, including the type-check ParseException, is rewrapped, so the caller
		// sees the "Could not decode required parameter" prefix followed by the inner message.
		try
        {
	        // ---- Get the permission flag.
	        Asn1Object element = requestSequence.getElement(pos++);
	
	        if (element instanceof AsnBoolean)
        	{
		        granted = ((AsnBoolean)element).getValue();
        	}
        	else
        	{
        		throw new ParseException("Parameter 'permissionGranted' is not of type ASNBoolean", 0);
        	}
        }
        catch (Exception e)
        {
        	throw new ParseException("Could not decode required parameter: " + e.getMessage(), 0);
        }
		
		return pos;
	}
	

	@Override
	public void writeFields(Sequence requestSequence)
		throws ParseException
	{
		super.writeFields(requestSequence);
		
		// The encoded value comes from the granted field, set in the constructor or by parse.
		requestSequence.addElement(AsnBoolean.valueOf(granted));
	}

}
