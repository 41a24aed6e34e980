package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Objects;

import welroren.secpki.api.SecPKIResponse;

/**
 * Connection that can buffer a SecPKI response as bytes instead of writing it straight to the
 * socket.
 */
public class SecSignIdServerConnection extends WebConnection
{

	private byte[] responseBytes;

	public SecSignIdServerConnection(SecSignIdServer secsignidServer, Socket socket)
	{
		super(secsignidServer, socket);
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

	/**
	 * Serializes the response into memory so it can later be sent as an HTTP body through
	 * getResponseBytes.
	 */
	@Override
	public void sendObjects(SecPKIResponse secPkiApiResponse) throws SecSignerException
	{
		OutputStream baos = new ByteArrayOutputStream();
		try
		{
			this.writeResponse(secPkiApiResponse, false, baos);
			this.responseBytes = ((ByteArrayOutputStream)baos).toByteArray();
		}
		catch(Exception ex)
		{
			Logger.logException(ex);
			throw new SecSignerException(
				"Could not write the SecPKI API response into a byte array for HTTP: " + ex.getMessage());
		}

	}

	/**
	 * Throws NullPointerException if sendObjects has not yet stored a response.
	 */
	public byte[] getResponseBytes()
	{
		Objects.requireNonNull(responseBytes, "There is no SecPKI API response to sent via HTTP.");
		return responseBytes;
	}

}
