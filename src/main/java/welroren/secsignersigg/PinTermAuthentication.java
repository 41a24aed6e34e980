/*
 * Password type that reports code 0x0C and name PIN.T.AUT; PasswordType holds the value.
 */
package welroren.secsignersigg;

public class PinTermAuthentication extends PasswordType
{

  public PinTermAuthentication(String value)
  {
    super(value);
  }

  @Override
  public int getCode()
  {
    return 0x0C;
  }

  @Override
  public String getName()
  {
    return "PIN.T.AUT";
  }

}
