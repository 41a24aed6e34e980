package welroren.secsignersigg;

/*
 * Abstraction of a symmetric block cipher.
 */
public abstract class BlockCipher {
  /**
   * Returns the block size (in bytes)
   @return integer block size in bytes
   */
  public abstract int getBlockSize();

  /**
   * Encrypt a block of bytes
   @param data byte array which represents a cleartext bloc
   @return byte array which represents the ciphered block
   */
  public abstract byte[] encryptBlock( byte[] data );

  /**
   * Decrypt a block of bytes
   @param data byte array which represents a ciphered text bloc
   @return byte array which represents the clear text block
   */
  public abstract byte[] decryptBlock( byte[] data );
}
