/*
 * Handles SecPKI API requests sent either as SOAP XML or as gzip-compressed serialized Java
 * objects. processRequest answers a WSDL request directly. For any other request it opens a
 * secpkidb connection in a single transaction and hands it to processSecPkiRequest. That method
 * decodes the request, checks the client address and the login certificate, lets the connection
 * object process the request and sends the response bytes. On any failure the transaction is
 * rolled back and the client gets an error response with status 200, and the connection is closed
 * in every case.
 */
package welroren.secsignersigg;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import welroren.secpki.api.SecPKIRequest;

/**
 * This class processes SecPKI API requests which arrive either as SOAP
 * requests or as serialized Java objects.
 */
public abstract class SecPkiApiRequestHandler extends SecSignWebRequest {
	protected SecPkiApiRequestHandler(WebConnection conn, HttpRequest req, RequestTarget target, Long orgId, ServerSession session) {
		super(conn, req, target, orgId, session);
	}

	protected void processRequest(boolean isXML) throws UnsupportedEncodingException, IOException {
		HttpRequest request = getRequest();

		// Check if this is a WSDL request
		if (isXML
				&& request.getMethodCode() == 1
				&& path.isSoap()) {
			/* Send the WSDL file as response */

			boolean compress = true;
			boolean cached = true;
			boolean utf8flag = false;

			// When present, the comma-separated SecAppServer parameter is split and passed to the
			// WSDL generator; otherwise null is passed.
			String[] secAppServers = null;

			if (StringUtil.isNotEmpty(request.getStringParameter("SecAppServer")))
				secAppServers = StringUtil.splitOnChar(request.getStringParameter("SecAppServer"), ',');

			// The endpoint given in the WSDL is the organisation's base URL with "SOAP" appended.
			byte[] contents = SoapHandler.generateWsdl(UrlBuilder.of(OrgConfigDao.getBaseUrl(getOrgId())).appendPath("SOAP").build(), secAppServers).getContent();
			sendBytes(200, contents);
			return;
		}

		RequestContext app = RequestContext.getInstance();

		Connection dbConn = null;
		try {
			dbConn = app.getDatabase("secpkidb").openConnection();
			// With autocommit off, all database work for one request commits together, or is
			// rolled back in the catch below.
			dbConn.setAutoCommit(false);

			processSecPkiRequest(dbConn, isXML);
			dbConn.commit();
		} catch (Exception e) {
			Logger.logException(e);
			Logger.logError("Rollback SecPKI\'s data base during a SecPKI-API request due to: "
					+ e.getMessage());
			try {
				if (dbConn != null) {
					dbConn.rollback();
				}
			} catch (SQLException e1) {
				Logger.logException(e1);
				Logger.logError("Rollback SecPKI\'s data base during a SecPKI-API request failed due to: "
						+ e1.getMessage());
			}
			try {
				// The error goes out through the same response channel as a normal answer, with
				// status 200; any failure while sending it is only logged.
				getConnection().sendError("Error processing the SecPKI API request: " + e.getMessage());
				sendBytes(200, getConnection().getResponseBytes());
			} catch (Exception e2) {
				Logger.logException(e2);
			}
		} finally {
			// Runs on both success and failure; dbConn may still be null here if opening the
			// connection failed.
			app.getDatabase("secpkidb").closeConnection(dbConn);
		}
	}

	private final void processSecPkiRequest(Connection secmobdbCon, boolean isXML) throws ParseException, IOException, SecSignerException {
		HttpRequest request = getRequest();

		SecPKIRequest apiRequest = null;
		if (isXML) {
			File requestDump = null;
			if (null != RequestContext.getInstance() && RequestContext.getInstance().getSettings().isSoapCopyToDebugDir()) {
				String debugDir = RequestContext.getInstance().getSettings().getDebugDir();
				try {
					// A missing debug dir is thrown and caught at once, so it is only logged and
					// no dump file is written.
					if (null == debugDir)
						throw new SecSignerException("No debug dir given in configuration file");

					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
					requestDump = new File(new File(debugDir), "SOAP-" + sdf.format(new Date()) + "-Request.xml");
				} catch (Exception e) {
					Logger.logError("Could not write the SOAP response to the debug directory"
							+ ((null == debugDir) ? ": " : (" \'" + debugDir + "\': "))
							+ e.getMessage());
				}
			}
			if (null != requestDump) {
				// The dump file receives the raw header first and then has the raw body appended.
				FileUtils.writeFile(requestDump, getRequest().getRawHeader());
			}
			Logger.logVerbose("SOAP HTTP request URL " + getRequest().getPath());
			if (null != requestDump) {
				FileUtils.appendFile(requestDump, request.getRawBody());
			}
			apiRequest = request.getSecPkiRequest();
		} else {
			InetAddress xFrowardedFor = null;
			String numericIp = null;
			// With this setting on, the address checked is the single X-Forwarded-For entry;
			// otherwise it is the socket's remote address. A missing, empty or multi-entry header,
			// or an address that cannot be resolved, leaves the address null.
			if (  RequestContext.getInstance().getSettings().isJavaSerializedClientReadXForwardedFor()) {
				String[] xForwardedFor = request.getForwardedFor();
				Logger.logTrace("The SecPKI API HTTP POST (application/java-serialized-object) request contains X-Forwarded-For header: "
						+ Arrays.toString(xForwardedFor));
				
				if ((null == xForwardedFor) || (xForwardedFor.length < 1)) {
					Logger.logWarning("The client is not allowed to send serialized Java objects since its HTTP request does not contain an X-Forwarded-For header or it was empty.");
				}
				else if (xForwardedFor.length > 1) {
					Logger.logWarning("The client is not allowed to send serialized Java objects since its HTTP request contains an X-Forwarded-For header with more than one address.");
				} else {
					numericIp = xForwardedFor[0];
					
					int pos = numericIp.indexOf(']');
					if ((0 < pos)) {
						// Some user agents append the port manually
						numericIp = numericIp.substring(0, pos + 1);
					} else {
						
						pos = numericIp.indexOf(':');
						if ((0 < pos) && (pos == numericIp.lastIndexOf(':'))) {
							// Some user agents append the port manually
							numericIp = numericIp.substring(0, pos);
						}
					}
					
					try {
						xFrowardedFor = InetAddress.getByName(numericIp);
					} catch (UnknownHostException e) {
						Logger.logWarning("The client is not allowed to send serialized Java objects since its HTTP request contains an X-Forwarded-For header with an invalid address \'" + xForwardedFor[0] + "\': " + e.getMessage());
						Logger.logException(e);
					}
				}
			}
			else {
				Logger.logTrace("A possible X-Forwarded-For header in the SecPKI API HTTP POST (application/java-serialized-object) request will be ignored.");
				xFrowardedFor = getRemoteAddress();
			}

			if (! RequestContext.getInstance().isSerializedClientAllowed(xFrowardedFor)) {
				throw new SecSignerException("The client " + xFrowardedFor + " is not allowed to send us serialized Java objects.");
			}
			
			Logger.logTrace("Processing a SecPKI API HTTP POST (application/java-serialized-object)");
			// The body is gunzipped and deserialized; an empty result, or any object other than a
			// SecPKIRequest, is rejected with a ParseException before any processing.
			Object requestPayload = SoapUtils.deserializeGzip(request.getRawBody());
			if (null == requestPayload) {
				throw new ParseException("The SecPKI-API request does not contain a serialized Java object.", 0);
			} else if (! (requestPayload instanceof SecPKIRequest)) {
				throw new ParseException("The SecPKI-API request is of type " + requestPayload.getClass().getName(), 0);				
			}
			apiRequest = (SecPKIRequest) requestPayload;
		}

		String requestName = apiRequest.getRequestName();
		String requestDetails = requestName;
		if (null != apiRequest.getCustomerRequestId())
			requestDetails += (" with Customer Request Id: " + apiRequest.getCustomerRequestId());

		Logger.logTrace("SecPKI-API request start: " + requestDetails);

		// Evaluate the request and save its parameters in the connection instance
		getConnection().setRequest(apiRequest, isXML);

		// Check if we are blocking the request
		if (! RequestContext.getInstance().isAddressAllowed(getRemoteAddress())) {
			// This maintenance check uses the socket address, not the forwarded one, and runs
			// after setRequest.
			throw new SecSignerException("The SecPKI server is not allowed to process SecPKI API requests from your address during maintenance mode.");
		}

		boolean bReturnErrors = false;

		if (getConnection().getUserCertificate() != null)
		{
			try {
				boolean isForcingCreation = false;
				// Only the login request name forces creation during certificate authentication.
				if ("welroren.secappserver.login".equals(requestName)) {
					isForcingCreation = true;
				}
				
				// A true result, or a SecSignerException, skips processRequest below; in the
				// exception case the error is written to the connection and still sent.
				bReturnErrors = getConnection().authenticateCertificate(apiRequest.getOrgShortName(), isForcingCreation, secmobdbCon);
			} catch (SecSignerException e) {
				bReturnErrors = true;
				String err = "Error with SecPKI API login certificate: "
						+ e.getMessage();
				getConnection().sendError(err);
				Logger.logError(err);
				Logger.logException(e);
			}
		}

		if (!bReturnErrors) {
			getConnection().processRequest(secmobdbCon);
		}

		try {
			// The response bytes are sent either way, holding either the processed answer or the
			// error.
			sendBytes(200, getConnection().getResponseBytes());
		} catch (Exception e) {
			Logger.logException(e);
			throw new IOException("Could not return the response via HTTP to the SecPKI API client.");
		}
	}

}
