package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/** Class represents an ASN.1 object of type TeletexString.
 * We assume the content encoding to be UTF-8 (even for ISO-8859 input).
 * Converts TeleTex umlauts to a readable representation when read.
 */
public class TeletexString extends Asn1Object implements Serializable
  {
    /** Internal constructor. */
    protected TeletexString(byte[] content)
      {
        setContent(content);
      }
    
    /** Constructor from a given string. */
    public TeletexString(String x)
      {
        // setContent is given the same array.
        content = StringUtil.toUtf8Bytes(x);
        setContent(content);
      }
    
    //--Calculating Methods------------------------------------------------------------------------------------//
    @Override
    public long getContentLength()
      { return content.length; }
    
    @Override
    public long getEncodedLength()
      {
        try
          { ByteArrayOutputStream baosJ = new ByteArrayOutputStream();
            long contentLength = getContentLength();
            // Tag 4 only sizes the header; its length matches the tag 12 header written in
            // encodeTo.
            return  contentLength + DerParser.writeDerHeader(baosJ, 4, false, false, contentLength);
          }
        catch(IOException exe)
          { throw new Error("IOException baosJ: " + exe.getMessage()); }
      }
    
    @Override
    public void encodeTo(OutputStream os) throws IOException
      {
        // Tag 12 is UTF8String; the content is written as UTF-8 bytes.
        DerParser.writeDerHeader(os, 12, false, false, getContentLength());
        os.write(content);
      }
    
    //-- Conversion Methods--------------------------------------------------------------------------------------//
    @Override
    public boolean isPrimitive()
      { return true; }
    
    /** Represents as string; a character 0xC8 followed by A, O, U, a, o or u is replaced by the umlaut. */
    @Override
    public String toIndentedString(String indent, boolean withType)
      {
        StringBuilder sb = new StringBuilder();
        if (withType)
          sb.append(indent);
        String content8 = new String(content, StandardCharsets.UTF_8);

        // Check ISO-8859 umlauts ...
        int pos;
        // 200 is 0xC8. Each pass replaces a 0xC8 and the character after it with one character, so
        // the loop ends. A trailing 0xC8 stops it and stays in the text.
        while (0 <= (pos = content8.indexOf(200)))
          if (pos < content8.length() - 1)
            {
              char umlaut;
              switch (content8.charAt(pos + 1))
                {
                  case 'A' : umlaut = 196; break; // A umlaut
                  case 'O' : umlaut = 214; break; // O umlaut
                  case 'U' : umlaut = 220; break; // U umlaut
                  case 'a' : umlaut = 228; break; // a umlaut
                  case 'o' : umlaut = 246; break; // o umlaut
                  case 'u' : umlaut = 252; break; // u umlaut
                  // Any other follower replaces the 0xC8 pair with that follower alone.
                  default  : umlaut = content8.charAt(pos + 1);
                }
              String head = content8.substring(0, pos);
              String tail = (pos < content8.length() - 2) ? content8.substring(pos + 2) : "";
              content8 = head + umlaut + tail;
            }
          else
            break;
        sb.append(content8);
        return sb.toString();
      }
  }
