/*
 * Holds a list of AlgorithmIdentifier entries in a backing Sequence and delegates encoding and
 * lengths to it. When built from a decoded Sequence, each nested Sequence element is replaced in
 * place by an AlgorithmIdentifier parsed from it, which lets getAlgorithmIdentifier cast every
 * converted index. A parse failure in any entry aborts construction.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

public class AlgorithmIdentifierSequence extends Asn1Object
	implements AsnMarker
{
	private Sequence sequence;

	public AlgorithmIdentifierSequence()
	{
		sequence = new Sequence(false);
	}

	public AlgorithmIdentifierSequence(Sequence sequence)
		throws ParseException
	{
		this.sequence = sequence;
		// Only Sequence elements are converted; other elements stay unchanged at their index.
		for (int i = 0; i < sequence.size(); i++)
		{
			Asn1Object element = sequence.getElement(i);
			if (element instanceof Sequence)
			{
				// setElement replaces at the same index, so element order and size() are unchanged
				// by the conversion.
				sequence.setElement(new AlgorithmIdentifier(
					(Sequence)element), i);
			}
		}
	}

	public void addAlgorithmIdentifier(AlgorithmIdentifier algorithmIdentifier)
	{
		sequence.addElement(algorithmIdentifier);
	}

	public AlgorithmIdentifier getAlgorithmIdentifier(int i)
	{
		return (AlgorithmIdentifier)sequence.getElement(i);
	}

	public int size()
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

	// -------
	// Testing
	// -------

	@Override
	public String toIndentedString(String indent, boolean isStart)
		throws ParseException
	{
		String indent2 = indent + "    ";
		StringBuilder sb = new StringBuilder();

		if (isStart)
			sb.append(indent);
		sb.append("{\n");

		// Each entry is printed one indentation level deeper, one entry per line.
		for(int i = 0; i < size(); i++)
			sb.append(getAlgorithmIdentifier(i).toIndentedString(indent2, true) + '\n');

		sb.append(indent + "}"); // No newline after last line
		return sb.toString();
	}
}
