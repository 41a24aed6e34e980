package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * Cross certificate pair.
 */
public class CrossCertificatePair
	extends Asn1Object
	implements AsnMarker
{
	/**
	 * The cross certificate pair sequence.
	 */
	private Sequence pairSequence;
	
	/**
	 * The forward certificate.
	 */
	private X509Cert forward;
	
	/**
	 * The reverse certificate.
	 */
	private X509Cert reverse;
	
	/**
	 * True when not parsed yet.
	 */
	private boolean unparsed;
	
	/**
	 * @param pairSequence
	 * 		The cross certificate pair sequence.
	 */
	public CrossCertificatePair
	(
		Sequence pairSequence
	)
	{
		this.pairSequence = pairSequence;
		
		// Parsing is lazy and runs on the first getForward or getReverse call.
		unparsed = true;
	}

	/**
	 * Parse the tagged forward and reverse certificates.
	 * @throws ParseException
	 * 		If a certificate cannot be parsed.
	 */
	public void parse()
		throws ParseException
	{
		for(int i = 0; i < size(); i++)
		{
			DERTaggedObject tagged = (DERTaggedObject)pairSequence.getElement(i);
			
			// Tag 0 holds the forward certificate and tag 1 the reverse one; other tags are
			// skipped, and an element that is not tagged throws a ClassCastException.
			switch(tagged.getTagNumber())
			{
			case 0:
				forward = new X509Cert((Sequence)tagged.asExplicit());
				break;
			case 1:
				reverse = new X509Cert((Sequence)tagged.asExplicit());
				break;
			default:
				break;
			}
		}
		
		// This is only set after a full loop, so a failed parse is tried again on the next access.
		unparsed = false;
	}
	
	/**
	 * @return
	 * 		The forward certificate.
	 * @throws ParseException
	 * 		If a certificate cannot be parsed.
	 */
	public X509Cert getForward()
		throws ParseException
	{
		if(unparsed)
		{
			parse();
		}
		
		return forward;
	}
	
	/**
	 * @return
	 * 		The reverse certificate.
	 * @throws ParseException
	 * 		If a certificate cannot be parsed.
	 */
	public X509Cert getReverse()
		throws ParseException
	{
		if(unparsed)
		{
			parse();
		}
		
		return reverse;
	}
	
	/**
	 * Get the number of elements in the pair sequence.
	 * @return
	 * 		The number of elements.
	 */
	public int size()
	{
		return pairSequence.size();
	}
	
	/* (non-Javadoc)
	 * @see welroren.secsignersigg.Asn1Object#getContent()
	 */
	@Override
	public byte[] getContent()
	{
		return pairSequence.getContent();
	}
		
	/* (non-Javadoc)
	 * @see welroren.secsignersigg.Asn1Object#encodeTo(java.io.OutputStream)
	 */
	@Override
	public void encodeTo
	(
		final OutputStream strm
	)
		throws IOException
	{
		pairSequence.encodeTo(strm);
	}
	
	/* (non-Javadoc)
	 * @see welroren.secsignersigg.Asn1Object#getContentLength()
	 */
	@Override
	public long getContentLength()
	{
		return pairSequence.getContentLength();
	}
	
	/* (non-Javadoc)
	 * @see welroren.secsignersigg.Asn1Object#getEncodedLength()
	 */
	@Override
	public long getEncodedLength()
	{
		return pairSequence.getEncodedLength();
	}
	
	/* (non-Javadoc)
	 * @see welroren.secsignersigg.Asn1Object
	 * 		#toIndentedString(java.lang.String, boolean)
	 */
	@Override
	public String toIndentedString
	(
		String indentPrefix, 
		boolean prefixWithIndent
	) 
		throws ParseException
	{
		String    szIndent = indentPrefix + "    ";
		
		StringBuilder sb = new StringBuilder();
		
		if(prefixWithIndent)
		{
			sb.append(indentPrefix);
		}
		
		sb.append("{\n");
		
		// toIndentedString calls the getters, so formatting can trigger a parse and throw a
		// ParseException.
		if(getForward() != null)
		{
			sb.append(szIndent + "[forward]\n");
			
			sb.append(getForward().toIndentedString(
				szIndent, true) + '\n');
		}
		
		if(getReverse() != null)
		{
			sb.append(szIndent + "[reverse]\n");
			
			sb.append(getReverse().toIndentedString(
				szIndent, true) + '\n');
		}
		
		sb.append(indentPrefix);
		
		sb.append("}");
		
		return sb.toString();
	}
}
