/*
 * Web connection bound to a SecSign ID server socket; each request it reads is handled by a new
 * PortalRequestHandler.
 */
package welroren.secsignersigg;

import java.net.Socket;

public class SecSignIdServerConnection extends WebConnection
{

	public SecSignIdServerConnection(SecSignIdServer secsignidServer, Socket socket)
	{
		super(secsignidServer, socket);
		// The thread name joins the server name and the connection ID; for example, server "main"
		// with counter 3 gives "main>SecSignID-Conn-3".
		this.connectionId = "SecSignID-Conn-" + connectionCounter;
		this.setName(secsignidServer.getName() + ">" + this.getConnectionId());
	}

	@Override
	protected WebServerRequest createRequest()
	{
		return new PortalRequestHandler(this);
	}

	public String getDescription()
	{
		return "SecSign ID Server Connection";
	}

}
