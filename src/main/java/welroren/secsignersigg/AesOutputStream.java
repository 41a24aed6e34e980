package welroren.secsignersigg;

import java.io.IOException;
import java.io.OutputStream;

/**
  * Output Stream that decrypts the data written to it in Cipher Block Chaining (CBC) mode
  * with a given block Cipher and writes the cleartext to a wrapped stream.
  * The first block written is used as init list.
  */
public class AesOutputStream extends OutputStream {
  private int blockSize;
  private byte[] plain;
  private byte[] block;
  private byte[] chain;
  private int position;
  private OutputStream out;
  private BlockCipher cipher;
  /**
   * False until the first full block has been taken as the chaining value. That block produces no
   * output.
   */
  private boolean primed;
  private DigestCalculator digest;
  private boolean isoPadding;
  private int fixedPadCount;

  /**
   * Create an <tt>OutputStream</tt> that wraps a given <tt>OutputStream</tt>,
   * and decrypts the data written in Cipher Block Chaining (CBC) mode with a given block Cipher.
   @param toWrap the <tt>OutputStream</tt> to wrap
   @param cipher the block cipher to use
   @param computeDigest boolean indicating whether a digest should be computed
   @param isoPadding boolean indicating whether iso style padding should be used during CBC decryption
   */

  public AesOutputStream( OutputStream toWrap, BlockCipher cipher, boolean computeDigest, boolean isoPadding ) {
    this( toWrap, cipher, computeDigest, isoPadding, -1 );
  }

  /**
   * Create an <tt>CBCDecrytOutputStream</tt> that wraps a given <tt>OutputStream</tt>,
   * and decrypts the data written in Cipher Block Chaining (CBC) mode with a given block Cipher.
   @param toWrap the <tt>OutputStream</tt> to wrap
   @param cipher the block cipher to use
   @param computeDigest boolean indicating whether a digest should be computed
   @param isoPadding boolean indicating whether iso style padding should be used during CBC decryption
   @param fixedPaddingXY the number of padding bytes in the last block, or -1 if read from the last byte
   */

  protected AesOutputStream( OutputStream toWrap, BlockCipher cipher, boolean computeDigest,
      boolean isoPadding, int fixedPaddingXY ) {
    out = toWrap;
    this.cipher = cipher;
    blockSize = cipher.getBlockSize();
    this.isoPadding = isoPadding;
    fixedPadCount = fixedPaddingXY;
    plain = new byte[ blockSize ];
    block = new byte[ blockSize ];
    chain = new byte[ blockSize ];
    position = 0;
    if ( computeDigest ) {
      digest = new DigestCalculator();
    }
  }

  /**
   * Write a single byte into the decrypting stream.
   * A full pending block is processed before the byte is stored.
   @param value the byte to write in the lowest 8 bits @throws IOException
   */
  @Override
  public void write( int value )
    throws IOException {
    // The pending full block is processed before a new byte is stored. The last block therefore
    // stays buffered until close or finish.
    flush();
    block[position] = ( byte ) ( value & 255 );
    position++;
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
    int remaining = length;
    int chunk;
    while ( remaining > 0 ) {
      // Flushing at the top of the loop keeps the final full block buffered for padding handling.
      flush();
      chunk = Math.min( remaining, blockSize - position );
      System.arraycopy( data, i, block, position, chunk );
      i = i + chunk;
      position = position + chunk;
      remaining = remaining - chunk;
    }
  }
  
  /**
   Finish the decryption of the final block of data and optionally check and remove the padding.
   @param removePadding true in order to remove the padding from the last block, if false, then write the whole block.
   @throws IOException
   */
  private final void finishBlock( boolean removePadding )
    throws IOException {
        int padCount;
    int outputLen = blockSize;
    // Output must end on a full block. A buffered partial block, or an empty buffer right after a
    // flush, is rejected here.
    if ( position != blockSize ) {
      throw new IOException( "CBCDecrytOutputStream can only be closed after a multiple of blockSize has been written." );
    } else {
      // Perform the decryption
      plain = decryptBlock( block );
      if ( removePadding ) {
        if ( isoPadding ) {
          // Un-ISO + write
          int i = blockSize - 1;
          // ISO padding is scanned from the end. Zero bytes are skipped until the 0x80 marker,
          // whose index becomes the output length. Any other byte is an error.
          while ( i >= 0 ) { // not going below zero
            if ( plain[i] == ( byte )0x80 ) {
              outputLen = i;
              break;
            } else if ( plain[i] != 0 ) {
              throw new IOException( "Illegal byte in ISO padding = " + plain[i] + ". Incorrect key/password?" );
            }
            i--;
          }
        } else {
          // Un-PKCS + write
          if ( fixedPadCount >= 0) {
            padCount = fixedPadCount;
          } else {
            // The last byte gives the pad count, for example 4 on a 16-byte block leaves 12 bytes.
            // Counts up to blockSize are accepted, including 0.
            padCount = plain[blockSize-1] & 0xFF;
          }
          if ( padCount > blockSize ) {
            throw new IOException( "Illegal CBC pad count = " + padCount + ". Incorrect key/password?" );
          }
          outputLen = blockSize - padCount;
        }
      }
      // Output and digest see the same bytes, so the digest covers exactly the unpadded cleartext.
      out.write( plain, 0, outputLen );
	  if ( null != digest ) {
        digest.update( plain, 0, outputLen );
	  }
    }
  }

  /**
   Finish the decryption of the final block of data and do the padding check.
   @throws IOException
   */
  @Override
  public void close()
    throws IOException {
    finishBlock( true );
  }

  /**
   Finish the decryption of the final block of data without padding check, i.e. the padding is copied to the decrypted stream.
   @throws IOException
   */
  public void finish()
    throws IOException {
    finishBlock( false );
  }

  /**
   * CBC step: plaintext is the cipher output XOR the previous ciphertext, and this ciphertext then
   * becomes the chain value.
   */
  private final byte[] decryptBlock( byte[] data ) {
    byte[] inputData = new byte[ blockSize ];
    byte[] decryptedData = cipher.decryptBlock( data );
    for ( int i = 0; i < blockSize; i++ ) {
      inputData[ i ] = ( byte ) ( decryptedData[ i ] ^ chain[ i ] );
    }
    System.arraycopy( data, 0, chain, 0, blockSize );
    return inputData;
  }

  /**
   Process a full pending block: the first block becomes the init list,
   later blocks are decrypted and written.
   @throws IOException
   */
  @Override
  public void flush()
    throws IOException {
    if ( position >= blockSize ) {
      if ( !primed ) {
        // The first full block is stored as the chaining value rather than decrypted.
        System.arraycopy( block, 0, chain, 0, blockSize );
        primed = true;
      } else {
        plain = decryptBlock( block );
        out.write( plain );
	    if ( null != digest ) {
          digest.update( plain );
	    }
      }
      // Resetting position marks the block as consumed, so later calls do nothing until another
      // full block arrives.
      position = 0;
    }
  }

}
