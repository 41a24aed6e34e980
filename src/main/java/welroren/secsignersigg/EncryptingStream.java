package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Create an OutputStream that wraps another OutputStream
 * and encrypts the written data with CBC mode using a given symmetric block Cipher.
 */
public class EncryptingStream extends OutputStream {
  private int blockSize;
  private byte[] buffer;
  private byte[] chain;
  private int position;
  private OutputStream out;
  private BlockCipher cipher;
  private boolean headerWritten;
  private boolean isoPadding;
  private byte[] randomPadding;
  private int padLength;

  /**
   * Create an OutputStream that wraps another OutputStream
   * and encrypts the written data with CBC mode using a given symmetric block Cipher.
   @param out The output stream to wrap
   @param cipher The block cipher to use
   @param initList IVL byte array to use as initialisation list.
   @param append boolean indicating whether to write the init list before the encrypted data.
   @param isoPaddding boolean indicating whether to use ISO or standard padding of the cleartext. 
   @throws SecSignerCheckException if the init list does not have the cipher's block length
   */
  public EncryptingStream( OutputStream out, BlockCipher cipher, byte[] initList, boolean append, boolean isoPadding ) 
    throws SecSignerCheckException {
    this( out, cipher, initList, append, isoPadding, null );
  }
  
  /**
   * Create an OutputStream that wraps another OutputStream
   * and encrypts the written data with CBC mode using a given symmetric block Cipher.
   @param out Output stream to wrap
   @param cipher The block cipher to use
   @param initList IVL byte array to use as initialisation list.
   @param append boolean indicating whether to write the init list before the encrypted data.
   @param isoPaddding boolean indicating whether to use ISO or standard padding of the cleartext
   @param randomPadding the random padding to use, if null then standard padding of the cleartext is used. 
   The random padding must be at least one block long. Only the first block is used!
   @throws SecSignerCheckException if the init list or the random padding has a wrong length
   */
  protected EncryptingStream( OutputStream out, BlockCipher cipher, byte[] initList, boolean append, boolean isoPadding, byte[] randomPadding ) 
    throws SecSignerCheckException {
    super();
    this.out = out;
    this.cipher = cipher;
    blockSize = cipher.getBlockSize();
    this.isoPadding = isoPadding;
    buffer = new byte[ blockSize ];
    // Set the first block, IVL and counter
    if ( initList.length != blockSize ) {
      throw new SecSignerCheckException("Wrong init list len: " + initList.length + ". Use " + blockSize + "." );
    }
    // The init list array is used as the first chain value, and later replaced by each ciphertext
    // block.
    chain = initList;
    // When append is false, the init list is never written to the output.
    headerWritten = !append;
    //If some padding is given, then it must be at least one block long.
    if ( null != randomPadding ) {
      if ( randomPadding.length < blockSize ) {
        throw new SecSignerCheckException("Not enough random padding bytes given: " + randomPadding.length + ". Need " + blockSize + "." );
      }
    }
    this.randomPadding = randomPadding;
  }
  
  
  /**
   * Set the output stream. Useful if you want to change the wrapped stream.
   @param out Output stream to be wrapped
   */
  public void setOutputStream( OutputStream out ) {
    this.out = out;
  }

  /**
   * Encrypt a single byte and write into the
   * encrypting stream.
   * The stream writes the encrypted block as soon as a full block has been collected.
   @param value the byte to write in the lowest 8 bits
   @throws IOException
   */
  @Override
  public void write( int value )
    throws IOException {
    // have we written the header to the underlying stream ?
    if ( !headerWritten ) {
      // write the IVL
      headerWritten = true;
      out.write( chain );
    }
    buffer[ position ] = ( byte ) ( value & 255 );
    position++;
    if ( position >= blockSize ) {
      // Perform the encryption
      chain = encryptBlock( buffer );
      // Has to be in succession!!
      out.write( chain );
      position = 0;
    }
  }

  /**
   * This method overrides {@link OutputStream#write( byte[], int, int )} to make implementation faster.
   * It uses {@link System#arraycopy( Object, int, Object, int, int )} to copy each chunk
   * into an internal buffer. 
   * Then it calls the method encryptBlock().
   @param data the byte array to write (really to encrypt)
   @param offset the offset in the array
   @param length the length in the array
   @throws IOException
   */
  @Override
  public void write( byte[] data, int offset, int length )
    throws IOException {
    // have we written the header to the underlying stream ?
    if ( !headerWritten ) {
      // write the IVL
      headerWritten = true;
      out.write( chain );
    }
    int i = offset;
    int chunk;
    int remaining = length;
    while ( remaining > 0 ) {
      // Fills the block buffer from the chunk and encrypts each block as soon as it is full.
      chunk = Math.min( remaining, blockSize - position );
      System.arraycopy( data, i, buffer, position, chunk );
      i = i + chunk;
      position = position + chunk;
      remaining = remaining - chunk;
      if ( position >= blockSize) {
        // Perform the encryption
        chain = encryptBlock( buffer );
        // have to be in succession!
        out.write( chain );
        position = 0;
      }
    }
  }

  /**
   * Add padding to the remaining bytes, perform the encryption,
   * and write the remains in the encrypting stream.
   @throws IOException
   */
  @Override
  public void close()
    throws IOException {
    // have we written the header to the underlying stream ?
    if ( !headerWritten ) {
      // write the IVL
      headerWritten = true;
      out.write( chain );
    }
    // Append the padding to the buffer to complete the last block
    if ( isoPadding ) {
      buffer[ position ] = ( byte ) 0x80;
      position++;
      while ( position < blockSize ) {
        buffer[ position ] = ( byte ) 0x00;
        position++;
      }
    } else { // use standard PKCS instead of ISO padding
	  // The pad length is 1 to blockSize. A block-aligned message gets a whole block of padding.
	  padLength = blockSize - position;
      if (padLength > 255)
	    throw new RuntimeException("This padding method works only up to 255 padding bytes");
	  if ( null != randomPadding ) {
	    // With random padding, the bytes come from the start of the given array. Position is not
	    // advanced because the whole buffer is encrypted next.
	    System.arraycopy( randomPadding, 0, buffer, position, blockSize-position ); 
	    buffer[ blockSize - 1 ] = ( byte ) padLength;
	  } else {
        while ( position < blockSize ) {
          buffer[ position ] = ( byte ) padLength;
          position++;
        }
	  }
    }
    // Perform the final encryption
    out.write( encryptBlock( buffer ) );
  }

  /**
   * The block is XORed with the current chain before encryption. The caller stores the result as
   * the new chain.
   */
  private final byte[] encryptBlock( byte[] data ) {
    byte[] inputData = new byte[ blockSize ];
    for ( int i = 0; i < blockSize; i++ ) {
      inputData[ i ] = ( byte ) ( chain[ i ] ^ data[ i ] );
    }
    return cipher.encryptBlock( inputData );
  }

}
