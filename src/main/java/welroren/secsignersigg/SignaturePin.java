package welroren.secsignersigg;

/**
 * Signature PIN with reference 0x87.
 */
public class SignaturePin extends PasswordType
{
	public SignaturePin(String password)
	{
		super(password);
	}

	/** Reference number of the password. */
	@Override
	public int getCode()
	{
		return 0x87;
	}
	
	/** Name of the password. */
	@Override
	public String getName()
	{
		return "PIN.QES";
	}
}
