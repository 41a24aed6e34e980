package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/** Class represents an ASN.1 character string of a given universal tag
 * (e.g. 18 NumericString, 22 IA5String, 26 VisibleString, 27 GeneralString).
 * The content octets are kept as they are and shown as ISO-8859-1 text.
 */
public class AsnTaggedString extends Asn1Object implements Serializable
  {
    /** Universal tag written by encodeTo. */
    protected byte tag;

    /** Constructor from the content octets and the universal tag. */
    public AsnTaggedString(byte[] content, byte tag)
      {
        setContent(content);
        // The tag is a byte, which holds all universal string tags up to 30.
        this.tag = tag;
      }

    //--Calculating Methods------------------------------------------------------------------------------------//
    @Override
    public long getContentLength()
      { return content.length; }

    @Override
    public long getEncodedLength()
      {
        try
          {
            long contentLength = getContentLength();
            // The header is written into a scratch buffer only to count its octets, long-form
            // length included.
            return contentLength + DerParser.writeDerHeader(new ByteArrayOutputStream(), tag, false, false, contentLength);
          }
        catch(IOException exe)
          { throw new Error("IOException in ByteArrayOutputStream: " + exe.getMessage()); }
      }

    @Override
    public void encodeTo(OutputStream os) throws IOException
      {
        // The tag field supplies the subclass's universal tag, e.g. 19 or 30.
        DerParser.writeDerHeader(os, tag, false, false, getContentLength());
        os.write(content);
      }

    //-- Conversion Methods--------------------------------------------------------------------------------------//
    @Override
    public boolean isPrimitive()
      { return true; }

    /** Get the text of the content octets. */
    protected String getText()
      { return new String(content, StandardCharsets.ISO_8859_1); }

    @Override
    public String toIndentedString(String indent, boolean withType)
      {
        StringBuilder sb = new StringBuilder();
        if (withType)
          sb.append(indent);
        // getText is overridable; ISO-8859-1 maps every octet to one char, so any content prints
        // without a decoding error.
        sb.append(getText());
        return sb.toString();
      }
  }
