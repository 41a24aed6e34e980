package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;

/**
 * Superclass for password types (PIN, CAN, ...).
 */
public abstract class PasswordType
{

  private String value;

  protected PasswordType(String value)
  {
    this.value = value;
  }

  public byte[] getEncoded()
  {
    // A null value stays null rather than becoming an empty array.
    if (null == value)
      return null;
    // ISO-8859-1 maps each character to one byte; characters outside it become '?'.
    return value.getBytes(StandardCharsets.ISO_8859_1);
  }
  
  /**
   * Gets the numeric code of the password type.
   * 
   * @return code of the password type
   */
  public abstract int getCode();
  
  /**
   * Gets the textual name of the password type.
   * 
   * @return the password type name as a string
   */
  public abstract String getName();

}
