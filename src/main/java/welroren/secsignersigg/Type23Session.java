package welroren.secsignersigg;

import java.net.InetAddress;

/**
 * Server session of type 23, which the SecSign ID server creates for that session type: the SAML
 * log-in session that the SAML request handlers start.
 */
public class Type23Session extends SamlSession
{
	public Type23Session(String identifier, String identity, InetAddress clientAddress, String userAgent, Long orgId)
	{
		super(identifier, identity, clientAddress, userAgent, orgId);
	}

	@Override
	public int getSessionType()
	{
		// This must match the type 23 under which the server creates this session.
		return 23;
	}
}
