package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;

/**
 * Encapsulated content with a content type OID.
 */
public class ContentInfo
	extends Asn1Object
	implements AsnMarker
{
	/**
	 * The elements of the object.
	 */
	protected Sequence contentSequence;
	
	/**
	 * The object type.
	 */
	private ObjectIdentifier contentType;
	
	/**
	 * The object content taken from the tagged second element of the sequence.
	 */
	private Asn1Object contentValue;
	
	/**
	 * The content object parsed into a type based on the contentType OID;
	 * this is the same as the contentValue for unknown contentType OIDs.
	 */
	private Asn1Object parsedContent;
	
	/**
	 * If true, the content is tagged explicitly, else implicitly.
	 */
	private boolean berEncoded;
	
	/**
	 * Create a new content info for a type and data octet stream.
	 * @param contentType
	 * 		The content type defined as an OID.
	 * @param contentValue
	 * 		The content as an object.
	 */
	public ContentInfo
	(
		ObjectIdentifier contentType,
		Asn1Object contentValue
	)
	{
		this(contentType, contentValue, true);
	}
	
	/**
	 * Create a new content info for a type and data octet stream
	 * with explicit or implicit tagging.
	 * @param contentType
	 * 		The content type defined as an OID.
	 * @param contentValue
	 * 		The content as an object.
	 * @param intern
	 * 		If true then use explicit tagging else use implicit tagging.
	 */
	private ContentInfo
	(
		ObjectIdentifier contentType,
		Asn1Object contentValue,
		boolean intern
	)
	{
		// The sequence holds the type OID and, when a value exists, the value wrapped in tag 0.
		contentSequence = new Sequence(true);
		
		this.contentType = contentType;
		
		this.contentValue = contentValue;
		
		berEncoded = intern;
		
		contentSequence.addElement(this.contentType);
		
		if(this.contentValue != null)
		{
			// The third argument is the inverse of intern, so explicit tagging passes false.
			contentSequence.addElement(
				new DERTaggedObject(this.contentValue, 0, !intern));
		}
		
		// Must run after the fields are set, because it reads contentType and contentValue.
		parseTypedContent();
	}
	
	/**
	 * Create a new content info from a sequence.
	 * Mainly for parsing, defaults to explicit tagging.
	 * @param contentInfo
	 * 		The initial content info.
	 */
	public ContentInfo(Sequence contentInfo)
		throws ParseException
	{
		initFrom(contentInfo, /*berEncoded:*/true);
	}
	
	/**
	 * Create a new content info from a sequence
	 * with explicit or implicit tagging.
	 * @param contentInfo
	 * 		The initial content info.
	 * @param berEncoded
	 * 		If true then the content is tagged explicitly else implicitly.
	 */
	protected ContentInfo
	(
		final Sequence contentInfo,
		final boolean  berEncoded
	)
		throws ParseException
	{
		initFrom(contentInfo, berEncoded);
	}
	
	/**
	 * Create a new content info object from an input stream.
	 * Defaults to explicit tagging.
	 * @param	strm	
	 * 		The data input stream.
	 * @throws 	ParseException 
	 * 		If the stream cannot be parsed as ASN.1Object representation.	
	  */
	public ContentInfo(InputStream strm)
		throws ParseException, IOException
	{
		this(strm, /*berEncoded:*/true);
	}
	

	/**
	 * Create a new content info object from an input stream
	 * with explicit or implicit tagging.
	 * @param	strm	
	 * 		The data input stream.
	 * @param	berEncoded	
	 * 		If true then the content is tagged explicitly else implicitly.
	 * @throws 	ParseException 
	 * 		If the stream cannot be parsed as ASN.1Object representation.
	 */
	private ContentInfo
	(
		final InputStream strm,
		final boolean     berEncoded
	)
		throws ParseException, IOException
	{
		Asn1Object contentInfo = DerParser.readDerObject(strm);
		if(contentInfo instanceof Sequence)
		{
			initFrom((Sequence)contentInfo, berEncoded);
		}
		else
		{
			throw new ParseException(
				"Invalid ContInfo class: " + contentInfo.getClass().getName(),
				0);
		}
	}
	
	/**
	 * Initialize this object from a content info sequence.
	 * @param contentInfo
	 * 		The sequence to parse.
	 * @param berEncoded
	 * 		If true then the content is tagged explicitly else implicitly.
	 * @throws ParseException
	 * 		If the sequence cannot be parsed.
	 */
	private final void initFrom
	(
		final Sequence contentInfo,
		final boolean  berEncoded
	)
		throws ParseException
	{
		// The parsed sequence is kept as the encoding source, so the output matches the input
		// bytes.
		contentSequence = contentInfo;
		
		this.berEncoded = berEncoded;
		
		parseContent();
	}
	
	/**
	 * Get the tagging style of this object.
	 * @return 
	 * 		True if the content is tagged explicitly, false if implicitly.
	 */
	public boolean isBerEncoded()
	{
		return berEncoded;
	}

	/**
	 * Get and parse initial content information.
	 * @throws ParseException 
	 * 		If the data cannot be interpreted as a sequence of the correct type.
	 */
	public void parseContent()
		throws ParseException
	{
		contentType = (ObjectIdentifier)contentSequence.getElement(0);
		
		// The content element is optional; when it is missing, contentValue and parsedContent stay
		// null.
		if(getElementCount() > 1)
		{
			if(berEncoded)
			{
				contentValue = 
					((DERTaggedObject)contentSequence.getElement(1)).asExplicit();
			}
			else
			{
				contentValue = 
					((DERTaggedObject)contentSequence.getElement(1))
						.asImplicit(16);
			}
		}
		
		parseTypedContent();
	}
	
	/**
	 * Parse the content value into a type based on the content type.
	 * On failure, the raw content value is used.
	 */
	private final void parseTypedContent()
	{
		if(contentValue == null)
		{
			return;
		}
		
		try
		{
			if(contentType.matchesDer(ObjectIdentifier.PKCS7_SIGNED_DATA))
			{
				if(contentValue instanceof CmsSignedData)
				{
					parsedContent = contentValue;
				}
				else if(contentValue instanceof Asn1SequenceObject)
				{
					parsedContent = contentValue;
				}
				else
				{
					parsedContent = new CmsSignedData((Sequence)contentValue, berEncoded);
					((CmsSignedData)parsedContent).parse();
				}
			}
			else if(contentType.matchesDer(ObjectIdentifier.PKCS7_ENVELOPED_DATA))
			{
				if(contentValue instanceof EnvelopedRecipientContent)
				{
					parsedContent = contentValue;
				}
				else
				{
					parsedContent = new EnvelopedRecipientContent((Sequence)contentValue);
				}
			}
			else if(contentType.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_7_6))
			{
				if(contentValue instanceof PasswordEncryptedContent)
				{
					parsedContent = contentValue;
				}
				else
				{
					parsedContent = new PasswordEncryptedContent((Sequence)contentValue);
				}
			}
			else if(contentType.matchesDer(ObjectIdentifier.OID_1_2_840_113549_1_9_16_1_4))
			{
				// TstInfo is built from the content octets of the value, not from its full
				// encoding.
				parsedContent = new TstInfo(contentValue.getContent());
			}
			else
			{
				parsedContent = contentValue;
			}
		}
		catch(Exception ex)
		{
			Logger.logException(ex);

			parsedContent = contentValue;
		}
	}
	
	/**
	 * Get the object content type.
	 * @return 
	 * 		The object identifier for the object type.
	 */
	public ObjectIdentifier getContentType()
	{
		return contentType;
	}
	
	/**
	 * Get the object content as raw ASN.1 object.
	 * @return 
	 * 		The content object, or null if there is none.
	 */
	public Asn1Object getContentValue()
	{
		return contentValue;
	}
	
	/**
	 * Get the octets from the main content of the data object.
	 * Returns null if the content has no value.
	 * If this is an OctetString, then its value is returned,
	 * otherwise the octets representing its ASN.1 contentValue.
	 * @throws IOException
	 *           If the data cannot be encoded as byte sequence.
	 * @return 
	 * 		The content octet array.
	 */
	public byte[] getContentBytes()
		throws IOException
	{
		if(contentValue == null)
		{
			return null;
		}
		
		// For an OctetString this gives the value octets, and for other types the content octets
		// without tag and length.
		if(contentValue instanceof OctetString)
		{
			return ((OctetString)contentValue).getValue();
		}
		else
		{
			return contentValue.getContent();
		}
	}
	
	/**
	 * Get the typed content.
	 * @return 
	 * 		The content parsed according to its content type,
	 * 		or the raw content object.
	 */
	public Asn1Object getParsedContent()
	{
		return parsedContent;
	}
	
	/**
	 * Get the number of elements in the object. This is the
	 * number of elements in the sequence. 
	 * @return
	 * 		The  number of content elements.
	 */
	private final int getElementCount()
	{
		return contentSequence.size();
	}
	
	/**
	 * @see welroren.secsignersigg.Asn1Object#getContent()
	 */
	@Override
	public byte[] getContent()
	{
		return contentSequence.getContent();
	}
	
	/**
	 * @see welroren.secsignersigg.Asn1Object#encodeTo(java.io.OutputStream)
	 */
	@Override
	public void encodeTo(OutputStream stream)
		throws IOException
	{
		contentSequence.encodeTo(stream);
	}
	
	/**
	 * @see welroren.secsignersigg.Asn1Object#getContentLength()
	 */
	@Override
	public long getContentLength()
	{
		return contentSequence.getContentLength();
	}
	
	/**
	 * @see welroren.secsignersigg.Asn1Object#getEncodedLength()
	 */
	@Override
	public long getEncodedLength()
	{
		return contentSequence.getEncodedLength();
	}
	
	/**
	 * @see welroren.secsignersigg.Asn1Object#toIndentedString(
	 *      java.lang.String, boolean)
	 */
	@Override
	public String toIndentedString
	(
		String  indentPrefix, 
		boolean prefixWithIndent
	)
		throws ParseException
	{
		return format(indentPrefix, prefixWithIndent, /*tableStyle=*/true);
	}
	
	/**
	 * Pretty format in various modes. 
	 * @param indentPrefix
	 * 		The indentation prefix.
	 * @param prefixWithIndent
	 * 		If true, the output starts with the indentation prefix.
	 * @param tableStyle
	 * 		Passed on to octet string and signed data content formatting.
	 */
	public String format
	(
		final String  indentPrefix, 
		final boolean prefixWithIndent,
		final boolean tableStyle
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
		
		sb.append(szIndent + "content type = " + getContentType().toString() + '\n');
		
		if(getContentValue() != null)
		{
			sb.append(szIndent + "content =\n");
			
			if(getParsedContent() instanceof OctetString)
			{
				// Octet strings are indented two levels and the other types one level, so the
				// output layout depends on the parsed type.
				String deepIndent = indentPrefix + "        ";
				
				sb.append(
					((OctetString)getParsedContent()).
						toIndentedString(deepIndent, true, tableStyle) 
						+ '\n');
			}
			else if(getParsedContent() instanceof CmsSignedData)
			{
				sb.append(
					((CmsSignedData)getParsedContent()).
						formatWithOptions(szIndent, true, tableStyle) + '\n');
			}
			else
			{
				sb.append(getParsedContent().
					toIndentedString(szIndent, true) + '\n');
			}
		}
		
		sb.append(indentPrefix);
		
		sb.append("}");
		
		return sb.toString();
	}
}
