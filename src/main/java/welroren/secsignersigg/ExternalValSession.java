package welroren.secsignersigg;

import java.net.InetAddress;

/**
 * Session of a visitor of the public signature validation (type 10); it has no identity.
 */
public class ExternalValSession extends ExternalSession
{
	public ExternalValSession(String identifier, InetAddress clientAddress, String userAgent, Long orgId)
	{
		// A validation visitor has no link, so the identity is null.
		super(identifier, null, clientAddress, userAgent, orgId);
	}

	@Override
	public int getSessionType()
	{
		return 10;
	}
}
