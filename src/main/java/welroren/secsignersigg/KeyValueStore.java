package welroren.secsignersigg;

/**
 * An interface for getting a string value connected to a string key and for setting a string value.
 */
public interface KeyValueStore {

  /**
   * Get the value connected to a key.
   * @param key
   *  the key for the value that shall be retrieved
   * @return
   *   the value connected to the key
   * @throws SignerException
   *  if the value cannot be retrieved
   */
  String getValue(String key) throws SignerException;

   /**
   * Set a value.
   * @param value
   *  the value that shall be saved
   */
  void putValue(String value);

}
