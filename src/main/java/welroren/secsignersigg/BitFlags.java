package welroren.secsignersigg;

/**
 * Flags (Bits) stored in a byte array.
 * 
 * Note: Bit 0 is the least significant bit of the last byte; higher indexes move towards the first byte.
 */
public abstract class BitFlags
{

  private CertificateRequestBuilder owner;
  private byte[] flags;

  /**
   * Constructor
   * 
   * @param owner
   *          the certification request builder holding these flags
   * @param flags
   *          the flags as a byte array
   */
  protected BitFlags(CertificateRequestBuilder owner, byte[] flags)
  {
    this.owner = owner;
    this.flags = flags;
  }

  /**
   * Sets a bit to the given value.
   * 
   * @param index
   *          index of the bit to set.
   * @param value
   *          value the bit is set to.
   */
  protected void setBit(int index, boolean value)
  {
    // Bytes are counted from the end, so index 9 in a two-byte array lands in byte 0 at offset 1.
    int byteIndex = flags.length - 1 - index / 8;
    int offset = index % 8;
    if (value)
      flags[byteIndex] |= 1 << offset;
    else
      flags[byteIndex] &= 0xFF ^ (1 << offset);
  }

  public byte[] getFlags()
  {
    // Returns the live array, so later setBit calls show through to earlier callers.
    return flags;
  }

}
