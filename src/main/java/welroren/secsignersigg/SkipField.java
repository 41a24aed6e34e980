/*
 * Ignores a segment's contents by skipping getDataLength() bytes of input.
 */
package welroren.secsignersigg;

import java.io.IOException;

public class SkipField extends Segment {
  @Override
  public void parse (ByteArrayBitInputStream input, Jbig2Decoder listener)
                  throws IOException {
      input.skip (getDataLength()); }
}
