/*
 * Password type that reports code 0x0B and name PIN.T; PasswordType holds the value.
 */
package welroren.secsignersigg;

public class PinTerminal extends PasswordType
{

  public PinTerminal(String value)
  {
    super(value);
  }

  @Override
  public int getCode()
  {
    return 0x0B;
  }

  @Override
  public String getName()
  {
    return "PIN.T";
  }

}
