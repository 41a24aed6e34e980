package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;

public final class PaddedDecryptingInputStream extends InputStream {
  private int blockSize;
  private byte[] encrypted;
  private byte[] decrypted;
  private byte[] chain;
  private int position;
  private InputStream in;
  BlockCipher cipher;
  private boolean endReached;

  /**
   * Read a single byte.
   @return the read int for the encrypted byte, or a negative value at the stream's end
   @throws IOException
   */

  @Override
  public int read()
    throws IOException {
    int i;
    int j;
    if ( position >= blockSize ) {
      // Read the next block
      j = 0;
      while ( j < blockSize) {
        i = in.read( encrypted, j, blockSize - j );
        // Unlike the array read, this method does no padding at end of stream and returns -1.
        if ( i >= 0 ) j += i; else return i;
      }
      // The encrypted block is also the chain value for the next block, as CBC requires.
      chain = encryptBlock( encrypted );
      System.arraycopy( chain, 0, decrypted, 0, blockSize );
      position = 0;
    }
    int result = decrypted[ position ] & 255;
    position++;
    return result;
  }

  @Override
  public int read( byte[] buffer, int off, int len )
    throws IOException {
    int j = off;
    int x;
    int n;
    int inputIndex = len;
    while ( inputIndex > 0 ) {
      if ( position >= blockSize ) {
        int i = 0;
        while ( i < blockSize ) {
          x = in.read( encrypted, i, blockSize - i );
          if ( x < 0 ) {
            // A second end-of-stream after the padding block ends the stream.
            if ( endReached ) 
              return j > off ? j - off : x;
            // need to append padding here
            int padding = blockSize - i;
            if (padding > 255)
              throw new RuntimeException("This padding method works only up to 255 padding bytes");
            while ( i < blockSize ) {
              encrypted[ i ] = ( byte ) padding;
              i++;
            }
            endReached = true;
          } else {
            i += x;
          }
        } 
        // Here is the input block filled, now we encrypt and get a cipher block 
        chain = encryptBlock( encrypted );
        // Now we copy the block to the output buffer
        System.arraycopy( chain, 0, decrypted, 0, blockSize );
        // Then we set position to the first byte to return
        position = 0;
      }
      n = Math.min( inputIndex, blockSize - position );
      System.arraycopy( decrypted, position, buffer, j, n );
      j = j + n;
      position = position + n;
      inputIndex = inputIndex - n;
    }
    // The full requested length is returned even if padding was produced in this call.
    return len;
  }

  /**
   * CBC encryption: XORs the previous ciphertext (or the initial chain) into the plaintext before
   * encrypting.
   */
  private final byte[] encryptBlock( byte[] data ) {
    byte[] inputData = new byte[ blockSize ];
    for ( int i = 0; i < blockSize; i++ ) {
      inputData[ i ] = ( byte ) ( chain[ i ] ^ data[ i ] );
    }
    return cipher.encryptBlock( inputData );
  }

  @Override
  public int available() {
    return 0;
  }
}
