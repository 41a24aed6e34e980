/*
 * CAN password type: reports code 0x02 and name CAN, and PasswordType holds the value.
 */
package welroren.secsignersigg;

public class CanPassword extends PasswordType
{

  public CanPassword(String value)
  {
    super(value);
  }

  @Override
  public int getCode()
  {
    return 0x02;
  }

  @Override
  public String getName()
  {
    return "CAN";
  }

}
