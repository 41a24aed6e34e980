/*
 * Represents the ASN.1 NULL value. It has no content, so every length, encoding and text method
 * returns a fixed result without reading any instance state, and the shared INSTANCE can stand for
 * any NULL.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;

/** Class represents an ASN.1 object of type NULL.
 */
public class AsnNull extends Asn1Object implements Serializable
  {
    public static final AsnNull INSTANCE      = new AsnNull();
    /**
     * The complete encoding is a tag byte followed by a zero length byte, which is why
     * getEncodedLength reports 2 while getContentLength reports 0.
     */
    public static final byte []ENCODED_NULL   = new byte [] {0x05, 0x00};
    
    //--Calculating Methods------------------------------------------------------------------------------------//
    @Override
    public long getContentLength()
      { return 0; }
    
    @Override
    public long getEncodedLength()
      { return 2L; }
    
    @Override
    public byte [] getEncoded()
      { return ENCODED_NULL; }
    
    @Override
    public void encodeTo(OutputStream os) throws IOException
      { os.write(ENCODED_NULL); }
    
    //-- Conversion Methods--------------------------------------------------------------------------------------//
    @Override
    public byte[] getContent()
      { return new byte[0]; }
    
    /** Represents as "&lt;null&gt;". */
    @Override
    public String toIndentedString(String indent, boolean withType)
      {
        StringBuilder sb = new StringBuilder();
        // The indent is added only when withType is true, so a false withType yields exactly
        // "<null>".
        if (withType)
          sb.append(indent);
        sb.append("<null>");
        return sb.toString();
      }
  }
