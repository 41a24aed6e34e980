package welroren.secsignersigg;

public class ServiceMessageOne  extends AbstractUserRequest
{
	/**
	 * @param typeCode Message type code.
	 */
	public ServiceMessageOne(int typeCode, int version)
	{
		super(typeCode, version);
	}
}
