package welroren.secsignersigg;

/**
 * PUK with reference 4.
 */
public class PukPin extends PasswordType
{
	public PukPin(String password)
	{
		super(password);
	}


	/** Reference number of the password. */
	@Override
	public int getCode()
	{
		return 4;
	}
	
	/** Name of the password. */
	@Override
	public String getName()
	{
		return "PUK.CH";
	}
}
