package welroren.secsignersigg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.ParseException;

/**
 * This class implements DER encoded
 * tagged objects.
 * The tagging of the inner object can be switched by using the
 * <code>asImplicit(int)</code> and <code>asExplicit()</code> methods.
 */
public class DERTaggedObject extends Asn1Object implements Serializable
{
	/**
	 * The Asn1Object that is tagged by the contexttag within the
	 * DERTaggedObject.
	 */
   	private Asn1Object content2;
   	
   	/** The tag number. */
   	private int tagNumber;
   	
   	/** Indicates whether Asn1Object is implicitly tagged. */
   	private boolean implicit;
   	
   	/**
   	 * This value is interpreted only if the Asn1Object is implicitly tagged.
   	 * It is necessary for the Asn1Object in order to be able to construct the 
   	 * underlying Asn1Object during the parsing.
   	 */
   	private int tagClass;       
   	
    /** Indicates whether valid underlying types are present or not. */
   	private boolean valueValid;
   	
   	/** 
   	 * Copy of the encoded content given at construction.
   	 */
   	private byte []rawValue;

    /** Length of the content when it is read from an input stream. */
    private long presetLength;

    /**
     * Length encoding flag passed to the DER header writer.
     */
    private boolean definiteLength;
    /**
     * Indicates whether the tag will be encoded as a constructed tag.
     */
    private boolean constructedFlag;
    /**
     * Flag passed to the DER header writer and used when parsing
     * implicitly tagged content.
     */
    private boolean sequenceContent;
    /**
     * Erzeugt eine DERTaggedObject.
     * @param content Der Inhalt.
     * @param tagNumber Die Tag-Nummer.
     * @param implicit Gibt an, ob implizites Taggen verwendet werden soll.
     * 
     * @see DERTaggedObject#DERTaggedObject(Asn1Object, int, boolean, boolean, boolean)
     */
    public DERTaggedObject(Asn1Object content, int tagNumber, boolean implicit)
    {
        // Defaults are indefinite-length false and constructed true; sequenceContent is then set
        // by the five-argument constructor.
        this(content, tagNumber, false, true, implicit);
    }

    /**
     * Erzeugt ein DERTaggedObject aus kodiertem Inhalt.
     * The inner object can be set later with {@link #setContent(Asn1Object)}.
     * @param tagNumber Die Tag-Nummer.
     * @param definiteLength Length encoding flag for the header.
     * @param constructed Indicates whether the tag shall be constructed or not.
     * @param sequenceContent Flag for the header and for parsing implicitly tagged content.
     * @param content Der Inhalt des Objekts in kodierter Form.
     */
    public DERTaggedObject(int tagNumber, boolean definiteLength, boolean constructed, boolean sequenceContent, byte[] content)
    {
    	super();
        setContent(content);
        // A private copy is kept so changeTagging can re-parse the original bytes after
        // parseContent sets content to null.
        rawValue = content.clone();
        this.tagNumber = tagNumber;
        this.definiteLength = definiteLength;
        this.constructedFlag = constructed;
        this.sequenceContent = sequenceContent;
    }
    /** Creates a DERTaggedObject that reads its content from an InputStream.
     * @param tagNumber The tag number.
     * @param definiteLength Length encoding flag for the header.
     * @param constructedFlag Indicates whether this tag will be encoded as a constructed tag.
     * @param sequenceContent Flag for the header and for parsing implicitly tagged content.
     * @param is An InputStream instance for reading the data.
     * @param presetLength The length of the payload part of the tag.
     */
    protected DERTaggedObject(int tagNumber, boolean definiteLength, boolean constructedFlag, boolean sequenceContent, InputStream is, long presetLength)
    {
        super();
        setInputStream(is);
        this.presetLength = presetLength;
        this.tagNumber = tagNumber;
        this.definiteLength = definiteLength;
        this.constructedFlag = constructedFlag;
        this.sequenceContent = sequenceContent;
    }
    /** Creates a DERTaggedObject.
     * @param content The payload of the tag as an ASN.1 object.
     * @param tagNumber The tag number.
     * @param definiteLength Length encoding flag for the header.
     * @param constructedFlag Indicates whether this tag will be encoded as a constructed tag.
     * @param implicit <code>true</code> means that the tag gets encoded implicity,
     * <code>false</code> means that the tag gets encoded explicitly.
     */
   public DERTaggedObject(Asn1Object content, int tagNumber, boolean definiteLength, boolean constructedFlag, boolean implicit)
    {
        // No raw bytes exist yet; content2 holds the object, and getContent produces the encoding
        // on demand.
        this.content = null;
        this.tagNumber = tagNumber;
        this.definiteLength = definiteLength;
        this.constructedFlag = constructedFlag;
        this.content2 = content;
        this.implicit = implicit;
        this.valueValid = true;
        // Explicit tagging always wraps a full inner encoding, so it is flagged as sequence
        // content. Implicit tagging takes that flag only when the inner object is an AsnMarker.
        this.sequenceContent = !implicit || content instanceof AsnMarker;
    }
    /**
     * Forces the tagged object to be encoded implicitly.
     * @param tagClass The tag class used to parse the inner object.
     * @return Returns the inner object.
     * @throws ParseException Thrown if the inner object cannot be parsed.
     */
   public synchronized Asn1Object asImplicit(int tagClass) throws ParseException
   {
   		// Set before changeTagging, because changeTagging returns false whenever valueValid is
   		// false and would skip the re-parse.
   		valueValid = true;
   		if (changeTagging(true))
   		{
   			implicit = true;   
   			this.tagClass = tagClass;
   			// Parsing happens only when the tagging really changes or no inner object exists yet,
   			// so repeated calls with the same mode are cheap.
   			parseContent();
   		}
   		return content2;
   }
   /**
    * Forces the tagged object to be encoded explicitly.
    * The implicit parameter of this will be set to false.
    * @return Returns the inner object.
    * @throws ParseException Thrown if the inner object cannot be parsed.
    */
   public synchronized Asn1Object asExplicit() throws ParseException
   {
   		valueValid = true;
   		if (changeTagging(false))
   		{
   			implicit = false;
   			parseContent();
   		}
   		return content2;
   }
   /**
    * Sets the content of a DERTaggedObject.
    * This can be used to set the content of a DERTaggedObject which was constructed without a content.
    * @param content This is the content.
    */
   public synchronized void setContent(Asn1Object content) throws ParseException
   {
   		valueValid = true;
   		if (changeTagging(true))
   		{
   			implicit = true;
   			parseContent();
   		}
   		content2 = content;
   		rawValue = null;
    	// Assigned after any parse, so the passed object replaces whatever parseContent produced.
    	sequenceContent = content instanceof AsnMarker;
   }

   public int getTagNumber()
   {
   		return tagNumber;
   }
   /**
    * Changes the current type of tagging to the desired type of tagging.
    * @param newImplicit The desired tagging.
    * @return Returns true if it was necessary to change something, that is,
    * if the desired tagging was not already valid, otherwise it returns false.
    */  
   private final boolean changeTagging(boolean newImplicit) throws ParseException
   {
		if (!valueValid)
			return false;
		// With no inner object yet, a parse is always requested, whatever mode is wanted.
		if (content2 == null)
			return true;
		boolean doParsing = newImplicit != implicit;		
		if (doParsing)
		{
			try
			{   
				if (rawValue != null)
				{
					// The raw bytes are preferred over getContent, which would re-encode content2
					// under the old tagging mode.
					content = rawValue.clone();
				}
				else
				{
					content = getContent();
				}				
			} 
			catch ( IOException ioe)
			{
				throw new ParseException("Cannot change implicit tag: " + ioe.getMessage(), 0);
			}
		}
		return doParsing;
   }
   /**
    * Parses <code>content</code> and stores the parsed value to <code>content2</code>.
    * 
    */
   private final void parseContent() throws ParseException 
   {
   		// A ParseException here stops the process before content is cleared.
   		if(!valueValid)
	 		throw new ParseException("tagTypeUnknown", 0);
        InputStream isL;
        // Stream-backed objects parse straight from the stream; otherwise the current content
        // bytes are wrapped.
        if ( null == inputStream )
            isL = new ByteArrayInputStream(content);
        else
            isL = inputStream;
            try      // Try to parse the content
            {
                if (implicit)
                {
                	content2 = DerParser.createDerPrimitive(tagClass, content, sequenceContent);
                }
                else
                {
                    content2 = DerParser.readDerObject(isL);
                }
            } 
            catch (IOException ioe)
            {
	    		// An IOException is logged and reported as a ParseException, so content is not
	    		// cleared below.
	    		Logger.logError("IOException occured when parsing ASNTaggedObject");
	    		throw new ParseException("IOException occured when parsing ASNTaggedObject: " + ioe.getMessage(), 0);
            } 
            catch (ParseException pe)
            {
                Logger.logError("DER decoder cannot parse ASN tagged object. Implicitly tagged = " + implicit);
                throw new ParseException("DER decoder cannot parse ASN tagged object. Implicitly tagged = " + implicit, 0);
            }        
        // Clearing content marks content2 as the current source; getContent rebuilds the bytes
        // from it.
        content = null;        
   }
   
   @Override
   public synchronized long getEncodedLength() 
   {   		
   		long lengthL = getContentLength();
   		try
		{   
			// The header size is measured with both flags false, which may differ from the header
			// encodeTo writes with its own flags.
			return lengthL + DerParser.writeDerHeader(new ByteArrayOutputStream(), tagNumber, false, false, lengthL);
		} 
		catch ( IOException ioe)
		{
			throw new Error("IOException in ByteArrayOutputStream: " + ioe.getMessage());
		}
   }
      /**
     * Returns the length of the TaggedObject's contents.
     * For implicit tagging this is the content length of the inner object,
     * for explicit tagging the encoded length of the inner object.
     * @return The length of the encoded contents.
     */
    @Override
    public synchronized long getContentLength()
    {
    	if (!valueValid || content2 == null)
    	{
			// Before an inner object exists, the stored raw bytes decide the length, and
			// presetLength applies only to stream-read objects.
			if (rawValue != null)
				return rawValue.length;
			return presetLength;
    	}
    	else if (implicit)
    		return content2.getContentLength();
    	else
    		return content2.getEncodedLength();
    }
    /**
     * Returns the content of the DERTagged object without the tag and length bytes.
     */
    @Override
    public synchronized byte[] getContent() throws IOException 
    {
    	try
    	{
    		// Passing the current mode parses only when no inner object exists yet.
    		if (changeTagging(implicit))
      			parseContent();
    	} catch ( Exception ple)
    	{
    		throw new IOException("taggedGetValParse " + ple);
    	}
    	if (!valueValid)
    		return content;
    	if (implicit)
    	{
    		// Under implicit tagging, an inner tagged object is still written whole with its own
    		// header, so its tag is not lost.
    		if (content2 instanceof DERTaggedObject)
    			content = content2.getEncoded();
    		else
    			content = content2.getContent();
    	}
    	else
    	{
    		content = content2.getEncoded();
    	}
    	return content;
    }
    
    @Override
    public synchronized void encodeTo(OutputStream out) throws IOException 
    {   
        // Content is refreshed first so the bytes written match the length stated in the header.
        content = getContent();
        DerParser.writeDerHeaderFull(out, tagNumber, constructedFlag, definiteLength, sequenceContent, getContentLength());
        out.write(content);
    }
    @Override
    public String toIndentedString(String indent, boolean printIndentFirst) throws ParseException
    {
        String ind2 = indent +"    ";
        StringBuilder sb = new StringBuilder();
        if (printIndentFirst)
            sb.append(indent);
        sb.append("[" + tagNumber + "] {\n");
        if(null != content2)
            sb.append(content2.toIndentedString(ind2, true));
        else
            appendHex(content, sb, ind2, true);
        sb.append('\n');
        sb.append(indent);
        sb.append("}");
        return sb.toString();
    }
}
