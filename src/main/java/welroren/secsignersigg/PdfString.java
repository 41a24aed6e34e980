/*
 * Represents a PDF literal string, keeping its bytes exactly as stored and decoding them into text
 * on demand. One constructor parses literal syntax from a stream, resolving escapes, octal codes
 * and nested parentheses, with an option to stop at the first closing parenthesis. If an
 * encryption is attached, decryption is deferred and cached per object id, and setObjectId clears
 * the cache. Text decoding sniffs a byte order mark only for unencrypted data and otherwise uses
 * the string's charset. Writing emits either hex form for UTF-16 strings or a literal, decrypting,
 * encrypting or passing the bytes through depending on which side has an encryption.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Arrays;

/**
 * The PDF string class. Text strings are converted from/to Unicode.
 */
public class PdfString extends PdfObject implements PdfTextObject
{
   /**
    * Defaults to PDFDocEncoding. Only the String constructor switches it to UTF-16BE, and that
    * choice also makes writeTo use hex form.
    */
   private Charset charset = new PdfDocEncodingCharset();
   /**
    * The bytes as they appear in the file, still encrypted when an encryption is set.
    */
   protected byte[] rawBytes;
   /**
    * Cache filled by decrypt. It stays null after a failed decryption and is cleared when the
    * object id changes.
    */
   protected byte[] decryptedBytes;
    
   /**
    * Null means rawBytes are plaintext.
    */
   protected PdfEncryption encryption;
    
   
	/** Escapes a given unicode string for PDF. Used for text objects.
	 * @param text The text to escape.
	 * @param encoding An optional Encoding (may be null).
	 */
	public static String escape(String text, Encoding encoding)
	{
		// Only parentheses get a backslash. Each char is first mapped through the encoding's
		// reverse table and truncated to a char.
		StringBuilder str = new StringBuilder().append('(');
		for (int i = 0;  i < text.length(); ++i)
		{
			char c = text.charAt(i);
			if(encoding == null)
				c = c;
			else
				c = (char)encoding.getCode(c);		
			if (c == '(' || c == ')') str.append('\\');
			str.append(c);
		}
		return str.append(')').toString();
	}
	
	/**
	 * The opening parenthesis has already been consumed, so nesting starts at 1. The loop stops
	 * when an unescaped closing parenthesis brings nesting to 0, and that parenthesis is not
	 * stored. With pdftronLogic, the first unescaped closing parenthesis ends the string
	 * regardless of nesting.
	 */
	public PdfString(InputStream in, PdfEncryption encryption, boolean pdftronLogic)
		throws ParseException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    	int ch = 0;
    	boolean escaped = false;
    	int nesting = 1;

    	while (true)
    	{
    		try
    		{
				ch = in.read();
			} catch (IOException e)
			{
				Logger.logException(e);
	    		String message = "Could not read character in literal string: "+e.getMessage();
	    		throw new ParseException(message, 0);
			}
    		// Running out of input before the string closes is a parse error.
    		if (ch < 0)
    		{
    			throw new ParseException("Found EOF in literal string", 0);
    		}
    		// Only unescaped parentheses count toward nesting. An escaped one is stored as a plain
    		// byte below.
    		if (escaped == false)
    		{
    			if (ch == 40 /*'('*/)
    			{
    				nesting++;
    			}
	            else if (ch == 41 /*')'*/)
    			{
    				if (pdftronLogic)
    				{
    					break;
    				}
    				nesting--;
    			}
    		}
    		if (nesting == 0)
    		{
    			break;
    		}

    		// Recognised escape letters each become a single control byte. Any other escaped
    		// character, including a parenthesis or backslash, is stored as itself.
    		if (escaped)
            {
            	if (ch == 114)
                {
	                bytes.write(13); // CR
                }
                else if (ch == 110)
                {
                	bytes.write(10); // LF
                }
                else if (ch == 102)
                {
                	bytes.write(12);
                }
                else if (ch == 116)
                {
                	bytes.write(9);
                }
                else if (ch == 98)
                {
                	bytes.write(8);
                }
    			else if (Character.isDigit((char)ch))
                {
                	// Reads up to three digits in total as an octal number. Values above 255 drop
                	// by 256, so octal 501 (321) is stored as 65.
                	StringBuilder octal = null;
                	try
                	{
	                    // At most 3 digits
	                    octal = new StringBuilder(3);
	                    octal.append((char)ch);
	                    boolean ready = false;
	                    for (int i = 0; !ready && i < 2; ++i)
	                    {
	                    	// A short sequence is ended by reading one character past it. That
	                    	// extra character must be handled here, because the main loop will not
	                    	// see it again.
	                    	ch = in.read();
	                        if (Character.isDigit((char)ch))
	                        {
	                            octal.append((char)ch);
	                        }
	                        else
	                        {
	                            int octalInt = Integer.parseInt(octal.toString(), 8);
	                            if (octalInt > 255)
	                            {
	                            	octalInt -= 256;
	                            }
	                            // Setting octal to null tells the check after the loop that the
	                            // value is already written.
	                            bytes.write((byte)octalInt);
	                            octal = null;
	                            // The first character after the octal sequence
	                            if (ch == 92 || ch == 40 || ch == 41) break;
	                            // Be forgiving
	                            bytes.write(ch);
	                            ready = true;
	                        }
	                    }
	                    // Still non-null only after a full three-digit sequence, whose value has
	                    // not been written yet.
	                    if (octal != null)
	                    {
                            int octalInt = Integer.parseInt(octal.toString(), 8);
                            if (octalInt > 255)
                            {
                            	octalInt -= 256;
                            }
                            bytes.write((byte)octalInt);
	                    }
	                    
	                    // The character that ended a short sequence may open or close a nesting
	                    // level, so it is counted here just like a character from the main loop.
	                    if (ch == 40 /*'('*/)
	                    {
	                    	nesting++;
	                    }
	                    else if (ch == 41 /*')'*/)
	                    {
	                		if (pdftronLogic)
	                		{
	                			break;
	                		}
	                		nesting--;
	                    }
	                	if (nesting == 0)
	                	{
	                		break;
	                	}
                	}
                	catch (IOException e)
                	{
                		Logger.logException(e);
			    		String message = "Could not read character for octal string in literal string: "+e.getMessage();
			    		throw new ParseException(message, 0);
                	}
                }
                else
                {
                    bytes.write(ch);
                }
            }
            else
            {
                // An unescaped backslash is not stored. It only switches the next character into
                // escape handling.
                if (ch != 92 /*'\\'*/)
                {
                    bytes.write(ch);
                }
            }
            // A second backslash in a row clears the flag, so a doubled backslash is stored as one
            // backslash and does not escape what follows.
            escaped = (ch == 92 /*'\\'*/ && !escaped);
        }

        // The bytes are kept as read. Decryption waits until the text or bytes are requested.
        rawBytes = bytes.toByteArray();
        
        this.encryption = encryption;
    }
	
	/**
	 * Uses PDFDocEncoding if every char fits it. Otherwise it stores UTF-16BE bytes behind the FE
	 * FF byte order mark, which decode and writeTo later rely on.
	 */
	public PdfString(String value) 
	{
		boolean isPdfDocEncoding = true;
		for(char c : value.toCharArray())
		{
			if(!PdfDocEncodingCharset.isEncodable(c))
			{
				isPdfDocEncoding = false;	
				break;
			}
		}
		if(isPdfDocEncoding)
		{
			rawBytes = value.getBytes(charset);
		}
		else
		{
			charset = StandardCharsets.UTF_16BE;
			byte[] valueBytes = value.getBytes(charset);

			rawBytes = new byte[valueBytes.length + 2];
			rawBytes[0] = -2;
			rawBytes[1] = -1;
			System.arraycopy(valueBytes, 0, rawBytes, 2, valueBytes.length);
		}
	}
	
	/**
	 * Keeps the given array itself, with the default charset and no encryption.
	 */
	public PdfString(byte[] value)
	{
		rawBytes = value;
	}
    
	private PdfString()
	{
		
	}

	/**
	 * Ignores both encryption and any byte order mark, decoding the raw bytes with the string's
	 * charset.
	 */
	public String decodeString()
	{
		return new String(rawBytes, charset);
	}
	
	@Override
	public String getText()
	{
		return decode(charset);
	}
	
	@Override
	public String decode(Charset charset)
	{
        // Byte order marks are sniffed only on unencrypted data. The four-byte UTF-32 marks are
        // checked first because the little-endian one begins with the same FF FE as UTF-16LE. Each
        // test requires more bytes than the mark itself.
        if (encryption == null)
        {
        	if (rawBytes.length > 4 && ((rawBytes[0] == (byte)0xff 
        			&& rawBytes[1] == (byte)0xfe && rawBytes[2] == 0 && rawBytes[3] == 0) || 
        		(rawBytes[0] == 0 && rawBytes[1] == 0 && rawBytes[2] == (byte)0xfe 
        			&& rawBytes[3] == (byte)0xff)))
        	{
        		try
        		{
        			if (rawBytes[0] == (byte)0xff)
        			{
        				charset = Charset.forName("UTF-32LE");
        			}
        			else
        			{
        				charset = Charset.forName("UTF-32BE");
        			}
        		} 
        		catch (Exception ex2)
        		{
        			Logger.logException(ex2);
        			charset = Charset.forName("UTF-32");
				} 
        	}
        	else if (rawBytes.length > 2 && rawBytes[0] == (byte)0xff && rawBytes[1] == (byte)0xfe)
            {
            	charset = StandardCharsets.UTF_16LE;
            }
        	else if (rawBytes.length > 2 && rawBytes[0] == (byte)0xfe && rawBytes[1] == (byte)0xff)
            {
            	charset = StandardCharsets.UTF_16BE;
            }
        	else if (rawBytes.length > 3 && rawBytes[0] == (byte)0xef && rawBytes[1] == (byte)0xbb && rawBytes[2] == (byte)0xbf)
        	{
        		charset = StandardCharsets.UTF_8;
        	}
        }
        
		// A null charset argument with no mark falls back to PDFDocEncoding.
		charset = SoapUtils.valueOrSupply(charset, () -> new PdfDocEncodingCharset());
		
        return decodeWith(charset);
	}
	
    private final String decodeWith(Charset charset)
    {
        if (encryption != null)
        {
        	// Decrypts at most once per object id. A failure leaves the cache null, which becomes
        	// empty text here.
        	decrypt();
        
	        // if decryption failed, return empty text
	        
		    if (decryptedBytes == null)
		    {	
		    	return "";
		    }
		    return new String(decryptedBytes, charset);
        }
        return new String(rawBytes, charset);
    }
    
	@Override
	public byte[] getBytes()
	{
        // May return null when decryption fails.
        if (encryption != null)
        {
        	decrypt();
        
	        return decryptedBytes;
        }
        return rawBytes;
	}

	public byte[] getRawBytes()
	{
		return rawBytes;
	}
    
    @Override
    public void setObjectId(int objectNumber, int generation)
    {
        // The decryption key depends on object number and generation, so bytes decrypted under the
        // old id are no longer valid.
        super.setObjectId(objectNumber, generation);
        // need to re-decrypt due to different object id
        decryptedBytes = null;
    }

	
    @Override
    public boolean equals(Object obj) 
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null || obj.getClass() != getClass())
        {
            return false;
        }
        PdfString pdfString = (PdfString)obj;
        // Raw bytes are compared first. Only when they differ and this string is encrypted does
        // the comparison fall back to the decoded text of both strings.
        boolean rawEquals = Arrays.equals(rawBytes, pdfString.rawBytes);
        if (!rawEquals && (encryption != null))
        {
        	if (pdfString.getText().equals(getText()))
        	{
        		rawEquals = true;
        	}
        }
        return rawEquals;
    }

    @Override
    public boolean isType(String value)
    {
        return value.equals(getText());
    }

    @Override
    public boolean startsWith(String prefix)
    {
        return getText().startsWith(prefix);
    }

    @Override
    public boolean endsWith(String prefix)
    {
        return getText().endsWith(prefix);
    }

    @Override
    public void writeTo(OutputStream out, PdfEncryption writeEncryption)
    	throws IOException
    {
        // UTF-16 strings are always written as hex from rawBytes, and the write encryption is
        // passed on to the hex writer.
        if (isUtf16(charset))
        {
        	PdfHexString hex = new PdfHexString(rawBytes);
        	hex.writeTo(out, writeEncryption);
        }
        else
        {
            out.write(PdfTokens.literalStart);
	        
	        // Read encrypted and written plain: the decrypted bytes are output, or nothing if
	        // decryption failed.
	        if ((encryption != null) && (writeEncryption == null))
	        {
		        decrypt();
		    	if (decryptedBytes != null)
		    	{
		    		out.write(decryptedBytes);	
		    	}
	        }
	        else if ((encryption == null) && (writeEncryption != null))
	        {
	        	// Read plain and written encrypted: the raw bytes are encrypted under this
	        	// object's id and then escaped.
	        	if (rawBytes != null)
	        	{
	        		try
	        		{
	        			byte[] encrypted = writeEncryption.encryptString(rawBytes, getObjectNumber(), getGeneration(), true);
	        			encrypted = PdfEncryption.escapeBytes(encrypted, true);
						out.write(encrypted);
					} 
	        		catch (ParseException e)
					{
						Logger.logException(e);
						throw new IOException("Cannot encrypt value of literal string '"+this.getObjectNumber()+"': "+e.getMessage());
					}
	        	}
	        }
	        else
	        {
	        	// No changes, i.e. no decryption/encryption
	        	out.write(PdfEncryption.escapeBytes(rawBytes, true));
	        }
	        
	        out.write(PdfTokens.literalEnd);
        }
    }

    @Override
    public String toString()
    {
    	String dS = getText();
    	// UTF-16 strings are shown in angle brackets, but the content shown is the decoded text,
    	// not hex.
    	if (isUtf16(charset))
    	{
    		return "<" + dS + ">";    		
    	}
    	return "(" + dS + ")";
    }
    
    private static boolean isUtf16(Charset charset)
    {
    	return (charset != null) && charset.name().startsWith("UTF-16");
    }

	private final void decrypt()
	{
    	// A cached result is reused until setObjectId clears it.
    	if (decryptedBytes != null)
    	{
    		return;
    	}

    	if (encryption == null)
        {
        	decryptedBytes = rawBytes;
            return;
        }
    	
	    try
        {
	        decryptedBytes = encryption
	            .decryptString(rawBytes, getObjectNumber(), getGeneration(), true);
        }
        catch (Exception e)
        {
        	// On failure decryptedBytes stays null, so the next call tries again.
        	Logger.logException(e);
        	Logger.logError("PDF literal string data could not be decrypted: "+e.getMessage());
        }
	}

    @Override
    public PdfString copy()
    {
    	// The raw bytes are copied into a new array. The copy shares this string's encryption, and
    	// the decryption cache is left empty so it is rebuilt on demand.
    	PdfString copy = new PdfString();
    	byte[] raw = new byte[this.rawBytes.length];
    	System.arraycopy(this.rawBytes, 0, raw, 0, raw.length);
    	copy.rawBytes = raw;
    	copy.objectNumber = objectNumber;
    	copy.generation = generation;
    	copy.encryption = encryption;
    	return copy;    	
    }

}
