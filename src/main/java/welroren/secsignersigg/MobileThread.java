/*
 * Serves one client connection as a loop of GZIP-compressed DER requests. run reads a request,
 * parseRequest checks its header and hands the body to the subclass's handleMessage, and the
 * resulting message goes to processRequest until that returns true or no request is read. Replies
 * go out through writeResult, which gzips the DER encoding of a result message onto the socket's
 * output stream. Subclasses supply message handling, request processing and cleanUp, which run
 * calls before closing the socket in every case.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.text.ParseException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public abstract class MobileThread extends SecAppServerThread
{
	protected String clientName = "mobile device";

	protected MobileThread(Socket socket, String threadName)
	{
		super(socket, threadName);
	}
	
	/**
	 * Returning null here makes run treat the request as end of stream and close the connection.
	 */
	abstract public AsnMessage handleMessage(int typeId, int version, Sequence messageBody) throws ParseException;
	/**
	 * Returning true ends the read loop in run.
	 */
	abstract public boolean processRequest(AsnMessage request) throws SecSignerException;
	abstract public void cleanUp();

	/**
	 * Expects a header sequence holding an enumerated type id and an integer version, followed by
	 * a body sequence; any wrong type throws a ParseException at offset 0, which
	 * readRequestMessage answers with result code 1.
	 */
	public AsnMessage parseRequest(Sequence messageSequence)
	throws ParseException
	{
		Asn1Object header = messageSequence.getElement(0);
		if (!(header instanceof Sequence)) {
			throw new ParseException("Message header is not an ASNSequence", 0);
		}
		Sequence headerSequence = (Sequence)header;
		Asn1Object messageTypeIdObject = headerSequence.getElement(0);
		if (!(messageTypeIdObject instanceof AsnEnumerated)) {
			throw new ParseException("Message type id is not of type ASNEnumerated", 0);
		}
		int messageTypeId = ((AsnEnumerated)messageTypeIdObject).intValue();
		Asn1Object versionObject = headerSequence.getElement(1);
		if (!(versionObject instanceof AsnInteger)) {
			throw new ParseException("Message version is not of type ASNInteger", 0);
		}
		int version = ((AsnInteger)versionObject).toBigInteger().intValue();
		Asn1Object body = messageSequence.getElement(1);
		if (!(body instanceof Sequence)) {
			throw new ParseException("Message body is not an ASNSequence", 0);
		}
		Sequence messageBodySequence = (Sequence)body;
		return handleMessage(messageTypeId, version, messageBodySequence);
	}

	public AsnMessage readRequestMessage()
	throws IOException
	{
		InputStream inputStream = getInputStream();
		try {
			boolean isGZIPCompressed = true;
			try
			{
				// Peeks at two bytes and then resets, so the GZIP reader still sees them; on a
				// stream without mark support reset throws, and the catch returns null.
				inputStream.mark(2);
				int b0 = inputStream.read();
				int b1 = inputStream.read();
				inputStream.reset();
				// 31 and 139 are the GZIP magic bytes; an empty stream reads -1 here, takes the
				// uncompressed branch and yields null, which run logs as EOF.
				if (b0 != 31 || b1 != 139)
					isGZIPCompressed = false;
			}
			catch (Exception e)
			{
				Logger.logError((new StringBuilder("SecMobileThread could not read the first two bytes of the incoming request: ")).append(e.getMessage()).toString());
				Logger.logException(e);
				return null;
			}
			if (isGZIPCompressed)
			{
				inputStream = new GZIPInputStream(inputStream);
				Asn1Object asn1Request = DerParser.readDerObject(inputStream);
				// invoking a read on the input stream may read the rest of bytes which gets us the checksum and the like at the end of the stream
				inputStream.read();
				// A top-level object that is not a sequence falls through to the final null, and
				// no result code is sent.
				if (asn1Request instanceof Sequence)
					return parseRequest((Sequence)asn1Request);
			} else
			{
				Logger.logWarning("The incoming request at the old mobile request port contains no GZIP compressed data.");
				try
				{
					byte firstBytes[] = new byte[28];
					int num = inputStream.read(firstBytes);
					if (num == -1) {
						Logger.logTrace("No Bytes could be read");
					} else {
						String output = null;
						try {
							output = new String(firstBytes);
						} catch (Exception e) {
							;
						}
						Logger.logTrace("First 28 bytes from stream: " + HexUtil.toHex(firstBytes) + (output != null ? " (" + output + ")" : ""));
					}
				}
				catch (Exception e1) {
					;
				}
				return null;
			}
		}
		catch (Exception e)
		{
			// Decoding failures, including parse errors, send result code 1 before returning null,
			// which ends the loop in run.
			Logger.logError((new StringBuilder("Could not decode incoming message, due to: ")).append(e.getMessage()).toString());
			Logger.logException(e);
			sendResultCode(1);
			return null;
		}
		return null;
	}
	
	/**
	 * All result helpers funnel into sendResult with message type 0; sendErrorResult uses the
	 * exception's text localized for the default language.
	 */
	protected boolean sendResultCode(int resultCode)
	{
		return sendResult(resultCode, null, 0);
	}
	
	protected boolean sendResultMessage(int resultCode, String serverMessage)
	{
		return sendResult(resultCode, serverMessage, 0);
	}
	
	protected boolean sendErrorResult(int resultCode, SecResultException e) {
		return sendResult(resultCode, e.getLocalizedMessage(true, null), 0);
	}

	/**
	 * A failed write is logged and reported as false rather than thrown.
	 */
	protected boolean sendResult(int resultCode, String serverMessage, int serverMessageType)
	{
		try
		{
			ResultCodeResponse resultResponse = new ResultCodeResponse(resultCode);
			resultResponse.setServerMessage(serverMessage);
			resultResponse.setServerMessageType(serverMessageType);
			writeResult(resultResponse);
			return true;
		}
		catch (AuthSessionException e)
		{
			Logger.logException(e);
			Logger.logError((new StringBuilder("Could not return result code to client. ")).append(e.getMessage()).toString());
		}
		return false;
	}

	protected void writeResult(AsnMessage resultMessage)
	throws AuthSessionException
	{
		try
		{
			// A new GZIP stream is made for each reply; finish writes the trailer without closing
			// the socket stream, so later replies can use the same connection.
			GZIPOutputStream out = new GZIPOutputStream(getOutputStream());
			byte encoded[] = resultMessage.toAsn().getEncoded();
			out.write(encoded);
			out.finish();
			if (resultMessage.getTypeCode() != 2061 && resultMessage.getTypeCode() != 2052)
				Logger.logTrace((new StringBuilder()).append(Integer.valueOf(encoded.length)).append(" bytes written into stream.").toString());
		}
		catch (Exception e)
		{
			Logger.logException(e);
			Logger.logError("Could not send result message: " + e.getMessage());
			throw new AuthSessionException("Could not send result message: " + e.getMessage(), 12);
		}
	}
	
	public void run()
	{
		try
		{
			try
			{
				boolean done = false;
				// Loops until processRequest returns true or readRequestMessage yields null.
				while (!done)
				{
					AsnMessage request = readRequestMessage();
					if (request == null)
					{
						Logger.logInfo("EOF Received, will close Socket.");
						break;
					}
					done = processRequest(request);
				}
			}
			catch (SecSignerException e)
			{
				Logger.logError((new StringBuilder("Mobile TrustHub error: ")).append(e).toString());
				Logger.logException(e);
			}
			catch (ThreadDeath td) {
				throw td;
			}
			catch (Throwable e)
			{
				Logger.logError((new StringBuilder("Mobile TrustHub system error: "))
						.append(e).toString());
				Logger.logException(e);
			}
		}
		finally
		{
			cleanUp();
			try
			{
				socket.close();
				Logger.logTrace((new StringBuilder("Socket to ")).append(clientName).append(" closed.").toString());
			}
			catch (Exception e)
			{
				Logger.logWarning((new StringBuilder("Socket could not be closed: ")).append(e).toString());
				Logger.logException(e);
			}
		}
	}
}
