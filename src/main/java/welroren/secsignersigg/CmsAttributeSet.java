package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * Container for CMS attributes.
 */
public class CmsAttributeSet
	extends Asn1Object
	implements AsnMarker
{
	/**
	 * The underlying sequence of attributes.
	 */
	private Sequence attributes;
	
	/**
	 * Create an empty set.
	 */
	public CmsAttributeSet()
	{
		attributes = new Sequence(false);
	}
	
	/**
	 * Create an attribute set from a sequence.
	 * Elements that are not yet attributes get parsed and replaced.
	 */
	public CmsAttributeSet(Sequence atrs)
		throws ParseException
	{
		// The given sequence is used directly, not copied, and its elements are replaced in place
		// by parsed attributes.
		attributes = atrs;
		
		for(int i = 0; i < atrs.size(); i++)
		{
			Asn1Object element = atrs.getElement(i);
			
			if(!(element instanceof CmsAttribute))
			{
				// Passing the position lets index-aware attributes record where they sit in the
				// set; a non-sequence element throws a ClassCastException.
				atrs.setElement(CmsAttribute.parse((Sequence)element, i), i);
			}
		}
	}
	
	/**
	 * Adds an attribute to the set.
	 * @param attribute
	 * 		The attribute to add.
	 */
	public void add
	(
		CmsAttribute attribute
	)
	{
		// The attribute is appended to the shared sequence, so it appears in every later encoding.
		attributes.addElement(attribute);
	}
	
	/**
	 * Get an attribute from the set by index.
	 * The attributes is a zero based array.
	 * @param index
	 * 		The index of the attribute. 
	 * @return
	 * 		The requested attribute.
	 */
	public CmsAttribute get(int index)
	{
		return (CmsAttribute)attributes.getElement(index);
	}
	
	/**
	 * Get the number of attributes in the set.
	 * @return
	 * 		The number of attributes.
	 */
	public int size()
	{
		return attributes.size();
	}
	
	/* (non-Javadoc)
	 * @see welroren.secsignersigg.Asn1Object#getContent()
	 */
	@Override
	public byte[] getContent()
	{
		return attributes.getContent();
	}
	
	/**
	 * Writes the underlying attribute sequence to a stream.
	 * @see welroren.secsignersigg.Sequence
	 *      #writeTagged(java.io.OutputStream, boolean)
	 */
	public void writeTo
	(
		final OutputStream strm,
		final boolean      withLength
	)
		throws IOException
	{
		attributes.writeTagged(strm, withLength);
	}
	
	/**
	 * @see welroren.secsignersigg.Asn1Object#encodeTo(java.io.OutputStream)
	 */
	@Override
	public void encodeTo(OutputStream stream)
		throws IOException
	{
		attributes.encodeTo(stream);
	}
	
	/**
	 * @see welroren.secsignersigg.Asn1Object#getContentLength()
	 */
	@Override
	public long getContentLength()
	{
		return attributes.getContentLength();
	}
	
	/**
	 * @see welroren.secsignersigg.Asn1Object#getEncodedLength()
	 */
	@Override
	public long getEncodedLength()
	{
		return attributes.getEncodedLength();
	}
	
	/**
	 * @see welroren.secsignersigg.Asn1Object#toIndentedString(java.lang.String, boolean)
	 */
	@Override
	public String toIndentedString
	(
		final String  indentPrefix, 
		final boolean prefixWithIndent
	)
		throws ParseException
	{
		return attributes.toIndentedString(indentPrefix, prefixWithIndent);
	}
}
