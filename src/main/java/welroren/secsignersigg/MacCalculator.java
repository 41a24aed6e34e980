package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;

/**
 * The CMAC message digest.
 */

public final class MacCalculator extends Digest {
  /**
   * Fixed byte sequences.
   */
  private static final byte[] bytesA = { 0x2b, 0x7e, 0x15, 0x16,  0x28, ( byte ) 0xae, ( byte ) 0xd2, ( byte ) 0xa6, ( byte ) 0xab, ( byte ) 0xf7,  0x15,  ( byte ) 0x88, 0x09,( byte ) 0xcf, 0x4f, 0x3c };
  private static final byte[] bytesB = { ( byte ) 0x8e, 0x73, ( byte ) 0xb0, ( byte ) 0xf7, ( byte ) 0xda, 0x0e, 0x64, 0x52,( byte ) 0xc8, 0x10, ( byte ) 0xf3,  0x2b, ( byte ) 0x80, ( byte ) 0x90, 0x79, ( byte ) 0xe5, 0x62, ( byte ) 0xf8, ( byte ) 0xea, ( byte ) 0xd2,  0x52,  0x2c, 0x6b,  0x7b };
  private static final byte[] bytesC = { 0x60, 0x3d,( byte ) 0xeb, 0x10, 0x15, ( byte ) 0xca,0x71,( byte ) 0xbe, 0x2b, 0x73, ( byte ) 0xae, ( byte ) 0xf0, ( byte )  0x85, 0x7d, 0x77,  ( byte ) 0x81,( byte ) 0x1f, 0x35, 0x2c, 0x07,  0x3b,  0x61,  0x08, ( byte ) 0xd7, 0x2d, ( byte ) 0x98, 0x10, ( byte ) 0xa3, 0x09, 0x14, ( byte ) 0xdf, ( byte ) 0xf4 };
  private static final byte[] bytesEmpty = { };
  private static final byte[] bytesE = { 0x6b, ( byte ) 0xc1, ( byte ) 0xbe, ( byte ) 0xe2, 0x2e,  0x40, ( byte ) 0x9f,  ( byte ) 0x96, ( byte ) 0xe9, 0x3d, 0x7e, 0x11, 0x73,  ( byte ) 0x93, 0x17, 0x2a };
  private static final byte[] bytesF = { 0x6b, ( byte ) 0xc1, ( byte ) 0xbe, ( byte ) 0xe2, 0x2e,  0x40, ( byte ) 0x9f,  ( byte ) 0x96, ( byte ) 0xe9, 0x3d, 0x7e,  0x11, 0x73, ( byte ) 0x93, 0x17, 0x2a,( byte ) 0xae, 0x2d,( byte ) 0x8a, 0x57,  0x1e,  0x03, ( byte ) 0xac, ( byte ) 0x9c, ( byte ) 0x9e, ( byte ) 0xb7, 0x6f,( byte ) 0xac, 0x45, ( byte ) 0xaf, ( byte ) 0x8e, 0x51, 0x30, ( byte ) 0xc8, 0x1c, 0x46,( byte ) 0xa3, 0x5c, ( byte ) 0xe4,  0x11 };
  private static final byte[] bytesG = { 0x6b, ( byte ) 0xc1, ( byte ) 0xbe, ( byte ) 0xe2, 0x2e, 0x40, ( byte ) 0x9f, ( byte ) 0x96,( byte ) 0xe9, 0x3d,  0x7e,  0x11, 0x73,( byte ) 0x93, 0x17, 0x2a,( byte ) 0xae, 0x2d,( byte ) 0x8a, 0x57,  0x1e, 0x03,( byte ) 0xac, ( byte ) 0x9c,( byte )  0x9e, ( byte ) 0xb7, 0x6f, ( byte ) 0xac, 0x45,( byte ) 0xaf, ( byte ) 0x8e, 0x51,  0x30, ( byte ) 0xc8, 0x1c,  0x46,( byte ) 0xa3, 0x5c, ( byte ) 0xe4, 0x11,( byte ) 0xe5, ( byte ) 0xfb, ( byte ) 0xc1, 0x19,  0x1a,  0x0a, 0x52, ( byte ) 0xef, ( byte ) 0xf6, ( byte ) 0x9f, 0x24, 0x45, ( byte ) 0xdf,  0x4f, ( byte ) 0x9b,  0x17, ( byte ) 0xad,  0x2b, 0x41,  0x7b, ( byte ) 0xe6,  0x6c,  0x37,  0x10 };
  private static final byte[] bytesH = { ( byte ) 0xbb, 0x1d, 0x69,  0x29, ( byte ) 0xe9, 0x59, 0x37,  0x28,  0x7f, ( byte ) 0xa3, 0x7d, 0x12, ( byte ) 0x9b, 0x75, 0x67,  0x46 };
  private static final byte[] bytesI = { 0x07, 0x0a, 0x16, ( byte ) 0xb4,  0x6b, 0x4d, 0x41, 0x44,  ( byte ) 0xf7, ( byte ) 0x9b, ( byte ) 0xdd, ( byte ) 0x9d, ( byte ) 0xd0, 0x4a, 0x28, 0x7c };
  private static final byte[] bytesJ = { (byte) 0xdf,(byte) 0xa6,(byte) 0x67,(byte) 0x47,(byte) 0xde,(byte) 0x9a,(byte) 0xe6, 0x30,  0x30,(byte) 0xca, 0x32, 0x61, 0x14,(byte) 0x97,(byte) 0xc8, 0x27 };
  private static final byte[] bytesK = { 0x51,(byte) 0xf0,(byte) 0xbe,(byte) 0xbf, 0x7e, 0x3b,(byte) 0x9d,(byte) 0x92,(byte) 0xfc, 0x49, 0x74, 0x17, 0x79, 0x36, 0x3c,(byte) 0xfe };
  private static final byte[] bytesL = { ( byte ) 0xd1, 0x7d,( byte ) 0xdf, 0x46, ( byte ) 0xad, ( byte ) 0xaa,( byte ) 0xcd,( byte ) 0xe5, 0x31,( byte ) 0xca,( byte ) 0xc4,( byte ) 0x83,( byte ) 0xde, 0x7a,( byte ) 0x93, 0x67 };
  private static final byte[] bytesM = { ( byte ) 0x9e,( byte ) 0x99,( byte ) 0xa7,( byte ) 0xbf, 0x31,( byte ) 0xe7, 0x10, ( byte ) 0x90, 0x06, 0x62,( byte ) 0xf6, 0x5e, 0x61, 0x7c, 0x51,( byte ) 0x84 };
  private static final byte[] bytesN = { ( byte ) 0x8a, 0x1d,( byte ) 0xe5,( byte ) 0xbe, 0x2e,( byte ) 0xb3, 0x1a,( byte ) 0xad, 0x08,( byte ) 0x9a,( byte ) 0x82,( byte ) 0xe6,( byte ) 0xee,( byte ) 0x90,( byte ) 0x8b, 0x0e };
  private static final byte[] bytesO = { ( byte ) 0xa1,( byte ) 0xd5,( byte ) 0xdf, 0x0e,( byte ) 0xed, 0x79, 0x0f, 0x79, 0x4d, 0x77, 0x58,( byte ) 0x96, 0x59,( byte ) 0xf3,( byte ) 0x9a, 0x11 };
  private static final byte[] bytesP = { 0x02,( byte ) 0x89, 0x62,( byte ) 0xf6, 0x1b, 0x7b,( byte ) 0xf8,( byte ) 0x9e,( byte ) 0xfc, 0x6b, 0x55, 0x1f, 0x46, 0x67,( byte ) 0xd9,( byte ) 0x83 };
  private static final byte[] bytesQ = { 0x28,( byte ) 0xa7, 0x02, 0x3f, 0x45, 0x2e,( byte ) 0x8f,( byte ) 0x82,( byte ) 0xbd, 0x4b,( byte ) 0xf2,( byte ) 0x8d,( byte ) 0x8c, 0x37,( byte ) 0xc3, 0x5c };
  private static final byte[] bytesR = { ( byte ) 0xaa,( byte ) 0xf3,( byte ) 0xd8,( byte ) 0xf1,( byte ) 0xde, 0x56, 0x40,( byte ) 0xc2, 0x32,( byte ) 0xf5,( byte ) 0xb1, 0x69,( byte ) 0xb9,( byte ) 0xc9, 0x11,( byte ) 0xe6 };
  private static final byte[] bytesS = { ( byte ) 0xe1,( byte ) 0x99, 0x21,( byte ) 0x90, 0x54,( byte ) 0x9f, 0x6e,( byte ) 0xd5, 0x69, 0x6a, 0x2c, 0x05, 0x6c, 0x31, 0x54, 0x10 };
  /**
   * CMAC reduction constants, XORed in when the left shift of a subkey carries out a 1 bit, for
   * 64- and 128-bit blocks.
   */
  private static final byte[] RB_64  = { 0, 0, 0, 0, 0, 0, 0, 0x1b };
  private static final byte[] RB_128 = { 0, 0, 0, 0, 0, 0, 0, 0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,( byte ) 0x87 };

  private BlockCipher cipher;
  /**
   * All input is buffered, and the MAC is computed over the whole message only when output is
   * requested.
   */
  private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
  private int blockSize;
  private byte[] rb;
  private byte[] subkey1;
  private byte[] subkey2;

  /**
   * Construct a <b>CMAC</b> with a specific block size.
   * The <b>CMAC</b> can only have a block size of either 64 or 128 bits, i.e. 8 or 16 bytes.
   * @param cipher  The symmetric cipher to use to create the CMAC, cannot be changed afterwards
   * @throws SecSignerCheckException if the given cipher block size
   *   is not 8 or 16 bytes.
   */
  public MacCalculator( BlockCipher cipher ) throws SecSignerCheckException {
    super();
    this.cipher = cipher;
    blockSize = cipher.getBlockSize();
    // Only 8- and 16-byte blocks have a reduction constant. Any other size is rejected before
    // subkeys are derived.
    if ( blockSize == 8 ) {
      rb = RB_64;
    } else {
      if ( blockSize == 16 ) {
        rb = RB_128;
      } else {
        throw new SecSignerCheckException( "CMAC is only defined for a block length of either 64 or 128 bits." );
      }
    }
    generateSubkeys();
  }

  /**
   * Generate the subkeys for the CMAC message digest.
   */
  private final void generateSubkeys() {
    // CMAC subkeys: L is the encryption of a zero block. K1 is L shifted left one bit, and K2 is
    // K1 shifted again, each XORed with rb when the top bit was set.
    byte[] l = cipher.encryptBlock( new byte[ blockSize ] );
    subkey1 = ArrayUtils.shiftLeft( l, 1 );
    if ( ( l[ 0 ] & 128 ) != 0 ) {
      subkey1 = ArrayUtils.xor( subkey1, rb );
    }
    subkey2 = ArrayUtils.shiftLeft( subkey1, 1 );
    if ( ( subkey1[ 0 ] & 128 ) != 0 ) {
      subkey2 = ArrayUtils.xor( subkey2, rb );
    }
  }

  /**
   * Compute the output for a given input message
   @param message the message to compute the CMAC digest for
   @param outputLength the  length (in bytes) of the computed digest
   @return the computed cmac digest
   */
  public byte[] computeMac( byte[] message, int outputLength ) {
    int n; // iteration count, no of independently treated blocks
    // The block count rounds up, for example 33 bytes with 16-byte blocks gives 3. An empty
    // message still counts as one block.
    n = ( message.length + blockSize - 1 ) / blockSize;
    if ( n == 0 ) n++; // if the bytes[] length is zero, still one iteration is done
    byte[] blockM = new byte[ blockSize ];
    byte[] blockK;
    // Copies the last, possibly partial, block into a zeroed buffer.
    System.arraycopy( message, ( n - 1 ) * blockSize, blockM, 0, message.length - ( n - 1 ) * blockSize );
    int r = message.length % blockSize;
    // A complete last block is masked with K1. A partial or empty last block gets a 0x80 marker
    // after its data and is masked with K2.
    if ( r == 0 && message.length > 0 ) {
      blockK = ArrayUtils.xor( subkey1, blockM );
    } else {
      blockM[ r ] = ( byte ) 0x80;
      blockK = ArrayUtils.xor( subkey2, blockM );
    }
    byte[] s = new byte[ blockSize ];
    // Runs CBC over every block except the last, starting from a zero chain.
    for ( int i = 1; i < n; i++ ) {
      byte[] b = new byte[ blockSize ];
      System.arraycopy( message, ( i - 1 ) * blockSize, b, 0, blockSize );
      s = cipher.encryptBlock( ArrayUtils.xor( s, b ) );
    }
    byte[] t = cipher.encryptBlock( ArrayUtils.xor( s, blockK ) );
    // A shorter output length keeps the leading bytes of the tag. It must not exceed blockSize.
    if ( outputLength == blockSize ) {
      return t;
    } else {
      byte[] macBytes = new byte[ outputLength ];
      System.arraycopy( t, 0, macBytes, 0, outputLength );
      return macBytes;
    }
  }

  /**
   * Update the input bytes with a single byte.
   * Just pushes the given byte to a ByteArrayOutputStream
   @param value The byte to input, only the lower 8 bit will be used
   */
  @Override
  public void updateByte( int value ) {
    buffer.write( value );
  }

  /**
   * Update the input buffer with the given byte array.
   * Just pushes the byte to a ByteArrayOutputStream
   @param input the buffer
   */
  @Override
  public void update( byte[] input ) {
    buffer.write( input, 0, input.length );
  }

  /**
   * Update the input buffer with the given byte array.
   * Just pushes the byte to a ByteArrayOutputStream
   @param input The buffer
   @param offset the offset within the buffer
   @param length the length within the buffer
   */
  @Override
  public void update( byte[] input, int offset, int length ) {
    buffer.write( input, offset, length );
  }

  /**
   * Return the final CMAC digest of a given message.
   * Retrieve the data that have been written to the message
   * obtained from the ByteArrayOutputStream with toByteArray()
   @param outputLength the length (in bytes) of the computed digest
   @return the cmac.
   */
  @Override
  public byte[] getOutput( int outputLength ) {
    // padding
    reset();
    byte[] mac = computeMac( buffer.toByteArray(), outputLength );
    // clear the input, so that a new message can be input
    buffer.reset();
    return mac;
  }

  /**
   * Pad the buffered data with 0x80 and zero bytes up to the end of the last block.
   */
  @Override
  public void reset() {
    int size = buffer.size(); // the message size, not bounded buffer
    int len = cipher.getBlockSize();
    // Data already on a block boundary is left unchanged.
    int rem = size % len; // the rest of such a complete block
    if ( rem == 0 ) {
      return;
    }
    buffer.write( 0x80 ); 
    int j = rem;
    // Writes zeros up to the block end after the 0x80 byte. For example, 5 bytes in a 16-byte
    // block gives 0x80 plus 10 zeros, 16 bytes in total.
    while ( j < len - 1 ) {
      buffer.write( 0 );
      j += 1;
      rem += 1;
    }
  }

}
