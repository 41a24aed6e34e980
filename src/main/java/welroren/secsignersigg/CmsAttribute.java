package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * Defines an entry to the CmsAttributeSet.
 */
public class CmsAttribute 
	extends Asn1Object 
	implements AsnMarker
{
	/**
	 * The attribute identifier.
	 */
	private ObjectIdentifier attributeType;

	/**
	 * The attribute content set.
	 */
	private Sequence attributeValues;

	/**
	 * Working attribute value sequence.
	 */
	private Sequence attributeSequence;

	/**
	 * Creates a new attribute.
	 * @param attributeType
	 * 		The attribute type OID.
	 * @param attributeValues
	 * 		The sequence of attribute values.
	 */
	public CmsAttribute
	(
		ObjectIdentifier attributeType,
		Sequence attributeValues
	)
	{
		this.attributeType = attributeType;
		this.attributeValues = attributeValues;
		
		// Encoding and lengths come from this two-element sequence (type, then values), so the
		// fields only feed it here; it holds the same values object, so later changes to that
		// object show up in the encoding.
		attributeSequence = new Sequence(true);
		attributeSequence.addElement(this.attributeType);
		attributeSequence.addElement(this.attributeValues);
	}

	/**
	 * Creates a new attribute without values.
	 * @param attributeType
	 * 		The attribute type OID.
	 */
	protected CmsAttribute
	(
		ObjectIdentifier attributeType
	)
	{
		// The value set starts empty; a subclass fills it through getAttributeValues before the
		// attribute is encoded.
		this(attributeType, new Sequence(false));
	}
	
	/**
	 * Parses a CMS attribute from a sequence.
	 * @param seq
	 * 		The sequence.
	 * @param index
	 * 		The zero-based index of the attribute.
	 * @return
	 * 		The attribute object.
	 */
	public static CmsAttribute parse
	(
		final Sequence seq,
		final int      index
	)
		throws ParseException
	{
		// Expects element 0 to be the type OID and element 1 the value set; any other shape fails
		// with a ClassCastException, not a ParseException.
		final ObjectIdentifier attrType = (ObjectIdentifier)seq.getElement(0);
		final Sequence attrValues = (Sequence)seq.getElement(1);
		
		// The first matching OID wins, and both signing certificate OIDs map to one class, told
		// apart only by the boolean flag.
		if(attrType.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_9_16_2_12))
		{
			return new SigningCertificateV2(attrValues, false);
		}
		else if(attrType.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_9_16_2_47))
		{
			return new SigningCertificateV2(attrValues, true);
		}
		else if(attrType.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_9_16_2_18))
		{
			return new SignerAttributes(attrValues);
		}
		else if(attrType.matchesDer(ObjectIdentifier.OID_0_4_0_19122_1_1))
		{
			return new SignerAttributesV2(attrValues);
		}
		else if(attrType.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_9_6))
		{
			return new CounterSignatureAttribute(attrValues);
		}
		else if(attrType.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_9_16_2_17))
		{
			return new SignerLocation(attrValues);
		}
		else if(attrType.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_9_16_2_16))
		{
			return new CommitmentType(attrValues);
		}
		else if(attrType.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_9_16_2_15))
		{
			return new SignaturePolicyIdentifier(attrValues);
		}
		else if(attrType.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_9_16_2_20))
		{
			return new ContentTimeStamp(attrValues);
		}
		else if(attrType.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_9_16_2_14))
		{
			return new SignatureTimeStamp(attrValues);
		}
		else if(attrType.matchesDer(ObjectIdentifier.OID_ARCHIVE_TIMESTAMP))
		{
			// Only archive time stamps get the index, so that one attribute knows its position
			// within the set.
			return new ArchiveTimeStampAttribute(attrValues, index);
		}
		else if(attrType.matchesDer(ObjectIdentifier.OID_0_4_0_19122_1_5))
		{
			return new AtsHashIndexAttribute(attrValues, true);
		}
		else if(attrType.matchesDer(ObjectIdentifier.ATS_HASH_INDEX))
		{
			return new AtsHashIndexAttribute(attrValues, false);
		}
		else if(attrType.matchesDer(ObjectIdentifier.ATTR_ATTRIBUTE_CERTIFICATE))
		{
			// This aliases attrValues, so the loop below rewrites the caller's sequence in place.
			Sequence values = attrValues;
			
			// replace raw sequences by parsed attribute certificates
			for(int j = 0; j < values.size(); j++)
			{
				final Asn1Object element = values.getElement(j);
				
				final AltCertificateParser cert;
				
				// Elements already parsed earlier are kept as they are, which makes a second parse
				// of the same sequence harmless.
				if(element instanceof Sequence)
				{
					cert = new AltCertificateParser((Sequence)element);
				}
				else
				{
					cert = (AltCertificateParser)element;
				}
				
				values.setElement(cert, j);
			}
			
			return new CmsAttribute(attrType, attrValues);
		}
		else if(attrType.matchesDer(ObjectIdentifier.OID_POLICY_INFO))
		{
			return new PolicyInfo(attrValues);
		}
		else if(attrType.matchesDer(ObjectIdentifier.OID_1_2_840_113583_1_1_8))
		{
			return new RevocationInfoArchivalAttribute(attrValues);
		}
		else if(attrType.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_9_16_2_24))
		{
			return new RevocationValues(attrValues);
		}
		else
		{
			// Unknown OIDs are kept as generic attributes with the raw values, so they still
			// encode unchanged.
			return new CmsAttribute(attrType, attrValues);
		}
	}
	
	/**
	 * Get the attribute type OID.
	 * @return 
	 * 		The OID.
	 */
	public ObjectIdentifier getAttributeType()
	{
		return attributeType;
	}

	/**
	 * Get the attribute values.
	 * @return 
	 * 		The value sequence.
	 */
	protected Sequence getAttributeValues()
	{
		return attributeValues;
	}

	/**
	 * Get the attribute value(s) encoded as byte arrays.
	 * Each element of the array is a concatenation of the encoding of the attribute type
	 * followed by the encoding of one attribute value.
	 * @return 
	 * 		The array of attribute value octet arrays.
	 */
	public byte[][] toByteArrays()
	{
		// One entry per value; an empty value set gives an empty outer array.
		final byte[][] result = new byte[attributeValues.size()][];
		
		byte[] typeBytes = attributeType.getEncoded();
		
		for(int i = 0; i < attributeValues.size(); i++)
		{
			final byte[] valueBytes = attributeValues.getElement(i).getEncoded();
			// For example, a 5-byte type encoding and a 12-byte value encoding give a 17-byte
			// entry, type bytes first.
			result[i] = new byte[typeBytes.length + valueBytes.length];
			System.arraycopy(typeBytes, 0, result[i], 0, typeBytes.length);
			System.arraycopy(valueBytes, 0, result[i], typeBytes.length, valueBytes.length);
		}
		
		return result;
	}

	/**
	 * @see welroren.secsignersigg.Asn1Object#getContent()
	 */
	@Override
	public byte[] getContent()
	{
		return attributeSequence.getContent();
	}

	/**
	 * @see welroren.secsignersigg.Asn1Object#encodeTo(java.io.OutputStream)
	 */
	@Override
	public void encodeTo(OutputStream stream)
		throws IOException
	{
		attributeSequence.encodeTo(stream);
	}

	/**
	 * @see welroren.secsignersigg.Asn1Object#getContentLength()
	 */
	@Override
	public long getContentLength()
	{
		return attributeSequence.getContentLength();
	}

	/**
	 * @see welroren.secsignersigg.Asn1Object#getEncodedLength()
	 */
	@Override
	public long getEncodedLength()
	{
		return attributeSequence.getEncodedLength();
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
		String atrIndent = indentPrefix + "    ";
		
		StringBuilder sb = new StringBuilder();
		
		if(prefixWithIndent)
		{
			sb.append(indentPrefix);
		}
		
		sb.append("{\n");
		
		sb.append(getAttributeType().toIndentedString(atrIndent, true) + '\n');
		
		sb.append(atrIndent + "attribute content =\n");
		
		sb.append(attributeValues.toIndentedString(atrIndent, true) + '\n');
		
		sb.append(indentPrefix);
		
		sb.append("}");
		
		return sb.toString();
	}
}
