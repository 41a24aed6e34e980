package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;

/**
 * Create an InputStream that wraps another InputStream and decrypts the data read from it with
 * CBC mode using a given symmetric block Cipher.
 */
public final class DecryptingInputStream
  extends InputStream {
  private int blockSize;
  private byte[] decrypted;
  private byte[] encrypted;
  private byte[] chain;
  private int position;
  private InputStream in;
  BlockCipher cipher;

  /**
   * Create an InputStream that wraps another InputStream and decrypts the read data
   * with CBC mode using a given symmetric block Cipher.
   * The first block of the wrapped stream is read as init list.
   @param InputStream in     InputStream to wrap.
   @param BlockCipher cipher The block cipher with which to decrypt.
   */
  public DecryptingInputStream( InputStream in, BlockCipher cipher ) throws IOException {
    // The cipher block size fixes the size of every buffer. The first block read from the stream
    // becomes the chaining value for CBC.
    super();
    blockSize = cipher.getBlockSize();
    decrypted = new byte[ blockSize ];
    encrypted = new byte[ blockSize ];
    this.in = in;
    this.cipher = cipher;
    chain = new byte[ blockSize ];
    // Read the init list
    int j = 0;
    int k;
    // A read may return fewer bytes than asked, so the loop repeats until a full block is read.
    // End of stream at this point is an error.
    while ( j < blockSize ) {
      k = in.read( chain, j, blockSize - j );
      if ( k >= 0 ) j += k; else throw new IOException( "End of stream in CipherInputStream before reading init list" );
    }
    // A position past the block end forces the first read to fetch and decrypt a new block.
    position = Integer.MAX_VALUE;
  }


  /**
   * Read a single byte.
   @return the read int for the decrypted byte, or a negative value at the stream's end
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
        // End of stream returns -1 even if part of a block was already read.
        if ( i >= 0 ) j += i; else return i;
      }
      decrypted = decryptBlock( encrypted );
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
    int total = 0;
    int inputIndex = len;
    while ( inputIndex > 0 ) {
      // Serves bytes still left in the current decrypted block before reading the next one.
      int n = Math.min( inputIndex, blockSize - position );
      if ( n > 0 ) {
        System.arraycopy( decrypted, position, buffer, j, n );
        j = j + n;
        position = position + n;
        inputIndex = inputIndex - n;
        total = total + n;
      }
      if ( position >= blockSize ) {
        int i = 0;
        while ( i < blockSize ) {
          x = in.read( encrypted, i, blockSize - i );
          if ( x >= 0 ) {
            i += x;
          } else {
            // A partial final block means the ciphertext is not a multiple of the block size.
            if ( i != 0 )
              throw new IOException( "Read EOF on an CBC input stream to decrypt after reading only " + i + " of the final block." );
              // End of stream is reported as -1 only when nothing was copied in this call.
              // Otherwise the count copied so far is returned.
              if ( total < 1 )
                 return -1;
              return total;
          }
        }
        decrypted = decryptBlock( encrypted );
        position = 0;
      }
    }
    return total;
  }

  /**
   * CBC step: decrypts the block, XORs it with the previous ciphertext, then keeps this ciphertext
   * as the next chain value. The order matters.
   */
  private final byte[] decryptBlock( byte[] data ) {
    byte[] inputData = new byte[ blockSize ];
    byte[] decryptedData = cipher.decryptBlock( data );
    for ( int i = 0; i < blockSize; i++ ) {
      inputData[ i ] = ( byte )( decryptedData[ i ] ^ chain[ i ] );
    }
    System.arraycopy( data, 0, chain, 0, blockSize );
    return inputData;
  }

  @Override
  public int available() {
    return 0;
  }


  @Override
  public void close()
          throws IOException {
    in.close();
  }

}
