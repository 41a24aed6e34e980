package welroren.secsignersigg;

/**
 * Holds one byte array without copying it; callers share the same array.
 */
public class BinaryPayload extends TlsDefaults {
  private byte[] data;

  /**
   * Returns the raw byte content of this payload.
   *
   * @return the bytes, or null if not yet set
   */
  public byte[] getData() {
    return data;
  }

  /**
   * Sets the raw byte content of this payload.
   *
   * @param data the byte array to store
   */
  public void setData(byte[] data) {
    this.data = data;
  }
}
