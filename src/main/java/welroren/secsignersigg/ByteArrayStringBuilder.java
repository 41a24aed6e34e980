/*
 * Collects raw bytes in a GrowableByteBuffer and turns them into text only when a charset is given
 * explicitly.
 */
package welroren.secsignersigg;

import java.nio.charset.Charset;

public class ByteArrayStringBuilder {
  
  private GrowableByteBuffer buffer;
  
  public ByteArrayStringBuilder() {
    // Passes 32 as the default size to the buffer.
    this(32);
  }
  
  public ByteArrayStringBuilder(int size) {
    buffer = new GrowableByteBuffer(size);
  }
  
  public void appendByte(byte b) {
    buffer.write(b);
  }

  public void appendBytes(byte[] bytes, int offset, int size) {
    buffer.write(bytes, offset, size);
  }

  /**
   * Always throws, so every conversion to a string must go through decode with a chosen Charset.
   */
  public String toString() {
    throw new IllegalArgumentException("ByteArrayStringBuilder method toString must be called with an instance of CharSet.");
  }

  public String decode(Charset charset) {
    // Decodes only the first size() bytes of the array returned by getBuffer.
    return new String(buffer.getBuffer(), 0, buffer.size(), charset);
  }
}
