package welroren.secsignersigg;

/**
 * Authentication PIN with reference 0x91.
 */
public class AuthPin extends PasswordType
{
	public AuthPin(String password)
	{
		super(password);
	}

	/** Reference number of the password. */
	@Override
	public int getCode()
	{
		return 0x91;
	}
	
	/** Name of the password. */
	@Override
	public String getName()
	{
		return "PIN.AUT";
	}
}
