/*
 * Server connection whose requests go to PortalRequestHandler2 instead of the inherited
 * PortalRequestHandler; it also has its own description text.
 */
package welroren.secsignersigg;

import java.net.Socket;

public class PortalServerConnection extends SecSignIdServerConnection
{
	public PortalServerConnection(SecSignIdServer secsignidServer, Socket socket)
	{
		super(secsignidServer, socket);
	}

	@Override
	protected WebServerRequest createRequest()
	{
		return new PortalRequestHandler2(this);
	}

	@Override
	public String getDescription()
	{
		return "SecSign Portal Server Connection";
	}
}
