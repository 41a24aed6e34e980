/*
 * PIN password type: reports code 0x03 and name PIN, and PasswordType holds the value.
 */
package welroren.secsignersigg;

public class PinPassword extends PasswordType
{

  public PinPassword(String value)
  {
    super(value);
  }

  @Override
  public int getCode()
  {
    return 0x03;
  }

  @Override
  public String getName()
  {
    return "PIN";
  }

}
