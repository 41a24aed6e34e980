package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output Stream that encodes the bytes written to it in Base64.
 */
final public class Base64OutputStream
  extends OutputStream {
  /**
   * Holds the Base64 text of the last full 3-byte group. It is reused for each group and for the
   * final partial group.
   */
  private byte[] encoded;
  private byte[] buffer = new byte[ 3 ];
  private int bufferLength;
  private OutputStream out;

  /**
   * Create a Base64 translation stream that writes to the given OutputStream.
   * @param OutputStream out the wrapped stream that receives the Base64 text
   */
  public Base64OutputStream( OutputStream out ) {
    this.out = out;
  }

  /**
   * Write a single byte into the Base64 translation stream.
   * A full buffer of three bytes is encoded and written to the wrapped
   * OutputStream before the new byte is stored.
   * @param int value the byte to write in the lowest 8 bits
   * @throws IOException
   */
  @Override
  public void write( int value )
    throws IOException {
    // A full group is encoded only when a fourth byte arrives. A full last group therefore stays
    // buffered until close.
    if ( bufferLength >= 3 ) {
      encoded = Base64Codec.encode( buffer, false );
      out.write( encoded );
      bufferLength = 0;
    }
    // Only the low 8 bits are kept, as OutputStream.write(int) requires.
    buffer[ bufferLength ] = ( byte ) ( value & 255 );
    bufferLength++;
  }
  
  /**
   * This method overrides @see OutputStream.write( byte[], int, int ) to make implementation faster.
   @param byte[] data the byte array to write
   @param int offset the offset in the array
   @param int length the length in the array
   @throws IOException
  */
  @Override
  public void write( byte[] data, int offset, int length )
    throws IOException {
    int i = offset;
    int chunk;
    int remaining = length;
    while ( remaining > 0 ) {
	    // The check comes before copying, so a group filled by the previous chunk is encoded only
	    // when more data follows.
	    if ( bufferLength >= 3) {
          encoded = Base64Codec.encode( buffer, false );
          out.write( encoded );
          bufferLength = 0;
	    }
      // Copy at most what fits in the 3-byte group. For example, with 1 byte buffered and 5
      // remaining, 2 bytes are copied.
      chunk = Math.min( remaining, 3 - bufferLength );
      System.arraycopy( data, i, buffer, bufferLength, chunk );
      i = i + chunk;
      bufferLength = bufferLength + chunk;
      remaining = remaining - chunk;
    }
  }

  /**
   * Encode the remaining buffered bytes and write them to the wrapped stream.
   @throws IOException
   */
  @Override
  public void close()
    throws IOException {
    // Encodes only the bytes actually buffered (0 to 3), so the last group may be shorter than 3
    // bytes.
    byte[] newBuffer = new byte[ bufferLength ];
    System.arraycopy( buffer, 0, newBuffer, 0, bufferLength );
    encoded = Base64Codec.encode( newBuffer, false );
    out.write( encoded );
  }
}
