/*
 * Result-code response with type code 57 that carries a list of CA certificates as byte arrays.
 * The list is encoded as one nested sequence of octet strings after the fields ResultCodeResponse
 * handles.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class CaCertificateList extends ResultCodeResponse {
	private byte[][] certificates;

	public CaCertificateList(int version, byte[][] certificates) {
		super(version);
		// The type code is set after the super call because this ResultCodeResponse constructor
		// takes only a version.
		setTypeCode(57);
		this.certificates = certificates;
	}

	@Override
	public int parse(Sequence requestSequence) throws ParseException
	{
		int pos = super.parse(requestSequence);
		
		// Every failure in this block is rewrapped with the prefix "Could not decode required
		// parameter". This covers its own ParseException for a non-sequence and a
		// ClassCastException from an entry that is not an octet string.
		try
        {
	        // ---- Get the CA certificate list.
	        Asn1Object element = requestSequence.getElement(pos++);
	
	        if (element instanceof Sequence)
        	{
        		Sequence certSequence = (Sequence)element;
        		// The array is sized from the nested sequence, so an empty sequence gives an empty
        		// list, not null.
        		certificates = new byte[certSequence.size()][];
        		
        		for (int i = 0; i < certificates.length; i++)
        		{
        			certificates[i] = ((OctetString)certSequence.getElement(i)).getValue();
        		}
        	}
        	else
        	{
        		throw new ParseException("Parameter 'caList' is not of type ASNSequenceOrSet", 0);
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
		
		Sequence caList = new Sequence(true);
		
		// certificates must be non-null here, since the loop iterates it directly.
		for (byte[] cert : certificates)
			caList.addElement(new OctetString(cert));
		
		requestSequence.addElement(caList);
	}
}
