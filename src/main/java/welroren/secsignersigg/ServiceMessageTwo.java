package welroren.secsignersigg;

public class ServiceMessageTwo  extends AbstractUserRequest
{
	/**
	 * @param typeCode Message type code.
	 */
	public ServiceMessageTwo(int typeCode, int version)
	{
		super(typeCode, version);
	}
}
