package welroren.secsignersigg;

import java.net.InetAddress;

/**
 * Server session of type 23, which the SecSign ID server creates for that session type.
 */
public class Type23Session extends ServerSession
{
	public Type23Session(String identifier, String identity, InetAddress clientAddress, String userAgent, Long orgId)
	{
		super(identifier, identity, clientAddress, userAgent, orgId);
	}

	@Override
	public int getSessionType()
	{
		return 23;
	}
}
