package welroren.secsignersigg;

import java.io.Serializable;

/**
 * A map from user defined unique name strings to byte arrays. IT uses
 * linear search and is intended for small numbers of entries only.
 */
public class NamedBlobMap
  implements
    Serializable
{
  private static final long serialVersionUID = 100003L;

  /**
   * Unique keys to byte arrays.
   */
  private String[] keys;

  /**
   * Byte arrays for unique keys.
   */
  private byte[][] values;

  /**
   * Creates a new empty map without any entries.
   */
  public NamedBlobMap (
  ) {
  }

  /**
   * Returns the byte array stored for the given unique name key.
   * @param key The unique name key of the requested entry.
   * @return The requested entry or null if not key is passed in
   * or not value exists for the given key.
   */
  public byte[] getBlob (String key) {

    if (null == key)
      return null;
    
    // A map that has never been written to has null arrays and is treated as empty.
    int keyCount = null == this.keys? 0: this.keys.length;

    for (int ki = 0; ki < keyCount; ++ ki) {

      // A null key stored through putBlob would make this throw for later lookups.
      if (keys [ki].equals (key))
        return this.values [ki];
    }

    return null;
  }

  /**
   * Adds a new entry to this map.
   * @param key The unique name key of the new entry. If the key already exists,
   * the whole new entry is ignored.
   * @param value The value of the new entry to store in this map.
   */
  public void putBlob (
    String key,
    byte[] value
  ) {
    // Each insert copies both arrays, so adding n entries costs quadratic time; the map is meant
    // only for small sizes.
    int keyCount = null == this.keys? 0: this.keys.length;

    if (0 != keyCount) {
      boolean keyExists = false;

      for (int ki = 0; ki < keyCount; ++ ki)
        if (keys [ki].equals (key)) {
          keyExists = true;
          break;
        }
      // The first value stored under a key is kept; a later put with the same key is ignored.
      if (keyExists)
        return;

      String[] newKeys = new String [keyCount + 1];
      System.arraycopy (keys, 0, newKeys, 0, keyCount);
      keys = newKeys;

      byte[][] newValues = new byte [keyCount + 1][];
      System.arraycopy (values, 0, newValues, 0, keyCount);
      values = newValues;
    } else {
      keys = new String [1];
      values = new byte [1][];
    }

    keys [keyCount] = key;
    values [keyCount] = value;
  }

  /**
   * Returns the byte array stored under the name of the given blob.
   */
  public byte[] getBytes (NamedBlob blob) {
    return getBlob (blob.getName ());
  }
}
