/*
 * Replays a fixed byte buffer as the bit source for Random, consuming whole bytes in order from a
 * running read position.
 */
package welroren.secsignersigg;

import java.util.Random;

/**
 * Random number generator that delivers previously generated data. 
 */
public class PrecomputedRandom
  extends Random {
  private byte[] data;
  private int position;
  
  @Override
  protected int next( int bits ) {
    // Only 8, 16, 24 or 32 bits are accepted, and reading past the buffer end throws an Error.
    if ( bits > 32 || bits < 1 || bits % 8 != 0 ) 
      throw new IllegalArgumentException( "bits = " + bits );
    byte[] nums = new byte[ bits/8 ];
    if ( position + nums.length > data.length )
      throw new Error( "Buffer of random numbers exhausted." );
    System.arraycopy( data, position, nums, 0, nums.length );
    position = position + nums.length;
    // Bytes are combined little-endian and read as unsigned, so 0x01 then 0xFF with 16 bits give
    // 0xFF01.
    int result = 0;
    for ( int i = 0; i < nums.length; i++ ) {
      // could use Byte.toUnsignedInt
      int negaByte = nums[i];
      int absVal = (negaByte < 0) ? 256 + negaByte : negaByte;
      result = result | ( absVal << ( 8 * i ) );
    }
    return result;
  }
}
