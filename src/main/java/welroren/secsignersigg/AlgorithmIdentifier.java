/*
 * Wraps an ASN.1 AlgorithmIdentifier: an algorithm OID plus optional parameters, stored in a
 * backing Sequence. One constructor builds the Sequence from the two values. The other takes an
 * already decoded Sequence and fills the fields through parse. All encoding and length methods
 * delegate to the Sequence, so what gets encoded is always its elements.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

public class AlgorithmIdentifier extends Asn1Object
	implements AsnMarker
{
	private Sequence sequence;

	private ObjectIdentifier algorithm;
	private Asn1Object parameters;

	public AlgorithmIdentifier(
		ObjectIdentifier algorithm,
		Asn1Object parameters)
	{
		sequence = new Sequence(true);

		this.algorithm = algorithm;
		this.parameters = parameters;

		sequence.addElement(this.algorithm);
		// A null parameters value leaves a one-element sequence, so getElementCount returns 1 and
		// a later parse leaves parameters null.
		if (this.parameters != null)
			sequence.addElement(this.parameters);
	}

	public AlgorithmIdentifier(Sequence sequence)
		throws ParseException
	{
		this.sequence = sequence;
		parse();
	}

	public void parse()
		throws ParseException
	{
		// Both fields are reset first, so a failed OID check leaves them null instead of keeping
		// values from an earlier parse.
		algorithm = null;
		parameters = null;

		Asn1Object obj1 = sequence.getElement(0);
		if (! (obj1 instanceof ObjectIdentifier))
			throw new ParseException(
				"Algorithm must be object identifier, not "
				+ obj1 + " in " + sequence, 0);
		algorithm = (ObjectIdentifier) obj1;

       	// Only element 1 is read as parameters; any further elements stay in the sequence but have
       	// no getter.
       	if (getElementCount() > 1)
			parameters = sequence.getElement(1);
	}

	public ObjectIdentifier getAlgorithm()
	{
		return algorithm;
	}

	public Asn1Object getParameters()
	{
		return parameters;
	}

	public int getElementCount()
	{
		return sequence.size();
	}

    // --------------
    // From ASNObject
    // --------------
    @Override
    public byte[] getContent()
    {
    	return sequence.getContent();
    }

	@Override
	public void encodeTo(OutputStream out)
		throws IOException
	{
		sequence.encodeTo(out);
	}

	@Override
	public long getContentLength()
	{
		return sequence.getContentLength();
	}

	@Override
	public long getEncodedLength()
	{
		return sequence.getEncodedLength();
	}

	// ---------------------
	// Debugging and Testing
	// ---------------------

	@Override
	public String toIndentedString(String indent, boolean isStart)
		throws ParseException
	{
		String indent2 = indent + "    ";
		String indent3 = indent + "        ";
		StringBuilder retVal = new StringBuilder();
		if (isStart)
			retVal.append(indent);
		retVal.append("{\n");
		retVal.append(indent2 + "algorithm =\n");
		retVal.append(getAlgorithm().toIndentedString(indent3, true) + '\n');
		if (getParameters() != null)
		{
			retVal.append(indent2 + "parameters =\n");
			retVal.append(getParameters().toIndentedString(indent3, true) + '\n');
		}
		retVal.append(indent);
		retVal.append("}");
		return retVal.toString();
	}
}
