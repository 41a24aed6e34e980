/*
 * Handles one HTTP exchange on a WebConnection, from parsing the request to writing the response
 * bytes. readRequest must run first: it parses the request, looks up the organisation id from the
 * Host header, decodes the target path and reads any body, and nearly every later method relies on
 * the request and path it sets. dispatch then routes by method code to the file-serving methods,
 * which load a DocumentContent and pass it to sendContent; sendContent writes headers built by
 * ResponseBuilder, then a plain, gzipped or zipped body. Errors and redirects write their own
 * complete responses to the same connection. close drops the parsed request and path, after which
 * isClosed is true and getWebServer throws.
 */
package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jetbrains.annotations.NotNull;

/**
 * abstracts a single web server request and its response.
 */
@SuppressWarnings("WeakerAccess")
public class WebServerRequest implements Utf8Constants {
	/**
	 * Holds -1 until getResponseType first runs detectResponseType; any other value is kept and
	 * reused on later calls.
	 */
	protected int responseType = -1;
	private boolean closed;
	/**
	 * Filled by readRequest from the Host header and may be null; getOrgId falls back to 1 in that
	 * case.
	 */
	protected Long orgId;
	protected HttpRequest request;
	protected RequestTarget path;
	private WebConnection connection;
	/**
	 * Set by logRequestStart and read by logRequestEnd to work out the request's duration.
	 */
	protected long startTime;
	/**
	 * Caches the result of getParams, so the first call decides whether JSON body keys or form
	 * parameters are returned.
	 */
	private Map<String, Object> fParams;


	public WebServerRequest(WebConnection connection) {
		super();
		this.connection = connection;
	}
	
	/** Hands the connection to a request that was created without one. */
	protected void setConnection(WebConnection connection) {
		this.connection = connection;
	}

	/**
	 * Only the parsed request and path are dropped; the connection reference stays, so
	 * getConnection still returns it, but getWebServer throws from now on because isClosed reports
	 * true.
	 */
	public void close() {
		closed = true;
		request = null;
		path = null;
	}
	
	/**
	 * Parses the request line and headers from the stream, then reads the body from the same
	 * stream, so the header parse must come first to leave the stream positioned at the body.
	 */
	protected void readRequest(InputStream is) throws IOException, SecSignerException {
		request = new HttpRequest(is);
		// Looked up before the path is decoded, so orgId is set even when decoding then fails.
		orgId=OrgConfigDao.getOrgIdByHostname(request.getHost());

		try { 
			path = new RequestTarget(request);
		}
		catch (IllegalArgumentException e) {
			Logger.logExceptionWithMessage(e, "Cannot decode path in url " + request.getPath());
			throw new IOException("Cannot decode path in url " + request.getPath(), e);
		}

		Logger.logTrace("HTTP requested path: " + StringUtil.truncateWithEllipsis(request.getPath(), 2048));
		Logger.logTrace("HTTP client User-Agent: " + StringUtil.truncateWithEllipsis(request.getUserAgent(), 2048));
		if (request.hasAuthorization()) {
			String username = request.getUserName();
			// The user name is added to the trace only when the authorization header yields one.
			Logger.logTrace("HTTP auth: " + request.getAuthSchemes() + (username == null ? "" : " for user '" + request.getUserName() + "'"));
		}
		else {
			Logger.logTrace("HTTP no auth in header");
		}
		
		readBody(request, is);

		// Header and parameter dumps run only after readBody, so parameters that come from a
		// decoded form body are included.
		boolean verbose = RequestContext.getInstance().getSettings().isVerboseLogging();
		if(verbose) {
			logHeaders();
			logParameters();	
		}
	}
	
	/**
	 * Prints each parameter name with its value, which may include form fields from the body.
	 */
	private final void logParameters() {
		Logger.logVerbose("Request parameters (begin):");
		for (String name : request.getParameterNames()) {
			Object value = request.getParameter(name);
			Logger.logVerbose(name + ": " + value);
		}
		Logger.logVerbose("Request parameters (end)");
	}

	/**
	 * Returns without printing anything when the request has no form body, so header lines are
	 * dumped only for form submissions.
	 */
	private final void logHeaders() {
		if (!request.hasFormBody()) {
			return;
		}
		Logger.logVerbose("Request header lines (begin):");
		String[] lines = request.getHeaders();
		for (String line : lines) {
			Logger.logVerbose(line);
		}
		Logger.logVerbose("Request header lines (end)");
	}
	
	/**
	 * Only form bodies and PATCH requests are decoded here; the stream is left unread for any
	 * other request.
	 */
	protected void readBody(HttpRequest request, InputStream is) throws IOException, SecSignerException {
		if (request.hasFormBody() || request.isPatch()) {
			request.decodeBody(is);
		}
	}

	public HttpRequest getRequest() {
		return request;
	}
	
	public UserAgentMatcher getUserAgent() {
		return new UserAgentMatcher(request.getUserAgent());
	}
	
	public RequestTarget getPath() {
		return path;
	}
	
	/**
	 * The first call decides the source: a JSON body is turned into a map, otherwise all request
	 * parameters are taken, since a null prefix is passed to getParametersWithPrefix. Later calls
	 * return the same cached map even if the request changes.
	 */
	public Map<String, Object> getParams() {
		if (fParams != null) {
			return fParams;
		}
		HttpRequest req = getRequest();
		JsonObject json = req.getJsonBody();
		if (json != null) {
			fParams = json.toMap();
		} else {
			fParams = req.getParametersWithPrefix(null);
		}
		return fParams;
	}
	
	/**
	 * Calculates the ETag for the document
	 */
	@NotNull
	private static String etagFor(DocumentContent doc) {
		// The name is hex-encoded as UTF-8 bytes so the tag holds no quotes or other special
		// characters; for a name "a.txt" this part becomes "612e747874".
		String docPart = "no-filename-specified";
		if (doc.getName() != null) {
			docPart=HexUtil.toHex(doc.getName().getBytes(StandardCharsets.UTF_8));
		}
		
		// Calculating a md5 digest has its price, and if there is a date,
		// then use it. If date is null, use size only and not date for md5
		int maxEtagMd5Sumsize = 4*1024*1024; // 4mb 

		String etagPart;
		byte[] content = doc.getContent();
		long size = doc.getLength();
		Long date = doc.getDate();
		
		// With a date of 255 and a size of 4096 the tag part is "ff-1000", so the whole ETag for
		// "a.txt" is "612e747874-ff-1000".
		if (null != date) {
			etagPart = Long.toHexString(date) + "-" + Long.toHexString(size);
		} else if (content != null && size < maxEtagMd5Sumsize) { 
			MD5Digest digest = new MD5Digest();
			digest.update(content);
			etagPart = Base64Codec.encode(digest.doFinal());
		}
		else {
			etagPart = Long.toHexString(size); // no date, just size for etag
		}
		return docPart + "-" + etagPart; 
	}
	
	/**
	 * Get the associated client's IP address for further checking.
	 * <p>
	 * This method checks if the request contains a X-Forwarded-For header to get the remote address.
	 * These headers are set by some caching mechanisms to pass the address of the original client
	 * to the server. If such a header is present, then the address in it is used, otherwise the
	 * address of the associated client is returned.
	 * 
	 * @return the remote client address
	 */
	public final InetAddress getClientAddress() {
		String[] forwardedFor = getRequest().getForwardedFor();
		if (null != forwardedFor) {
			Logger.logTrace("Request contains X-Forwarded-For header: " + Arrays.toString(forwardedFor));
		}
		// An empty header array is treated the same as no header, and the connection's own peer
		// address is used.
		if(forwardedFor != null && forwardedFor.length > 0) {
			if(forwardedFor.length <= 1) { // only a single forwarded address is accepted
				String address = forwardedFor[0];
				// For "[::1]:8080" the index of ']' is 4, so the address becomes "[::1]" and the
				// port is dropped; the bracket must sit after the first character for this branch
				// to apply.
				int from = address.indexOf(']'); // the address might be <IPv6 address>:port
				if(0 < from) {
					address = address.substring(0, from+1);
				}
				else { // no ] found. could be <IPv4 address>:port
					int portIndex = address.indexOf(':');
					if(0 < portIndex && portIndex == address.lastIndexOf(':')) {
						address = address.substring(0, portIndex);
					}
				}
				try {
					return InetAddress.getByName(address);
				} catch (UnknownHostException ex) {
					// An address that cannot be resolved is logged, and the code falls through to
					// the connection's remote address instead of failing.
					Logger.logWarning("The HTTP request contains an X-Forwarded-For header with an invalid address '" + forwardedFor[0] + "': " + ex.getMessage());
					Logger.logException(ex);
				}
			}
			else {
				Logger.logWarning("The HTTP request contains an X-Forwarded-For header with more than one address.");
			}
		}
		Logger.logTrace("X-Forwarded-For header not read from request. Using client address.");
		return getRemoteAddress();
	}
	
	/**
	 * Returns null rather than throwing when no connection is set, so callers such as sendError,
	 * which puts the client address into its log text, still work.
	 */
	protected InetAddress getRemoteAddress() {
		WebConnection conn = getConnection();
		if(conn == null) {
			Logger.logWarning("Underlying webserver connection was already closed. Cannot get client address.");
			return null;
		}
		return conn.getRemoteAddress();
	}
	
	protected InetAddress getLocalAddress() {
		WebConnection conn = getConnection();
		if(conn == null) {
			Logger.logWarning("Underlying webserver connection was already closed. Cannot get local address.");
			return null;
		}
		return conn.getLocalAddress();
	}
	
	/**
	 * Requires readRequest to have set path and request; a path ending in "/" is refused with 403
	 * before the method is looked at.
	 */
	protected void dispatch() throws IOException {
		String decodedPath = path.getPath();
		if(decodedPath.endsWith("/")) {
			Logger.logInfo("Requested file '" + decodedPath + "' is a path which cannot be requested directly.");
			sendError(403, decodedPath, null, false);
			return;
		}
		
		switch (request.getMethodCode()) {
		case 1: // GET
			// GET uses the cache checks and sends the body.
			serveFileOptions(decodedPath, true, true);
			break;
		case 2: // HEADER
			// Sends the same headers as GET but no body, because serveFileNoCache passes
			// forResponseBody as false.
			serveFileNoCache(decodedPath);
			break;
		case 3: // POST
		case 4: // PUT
			serveFile(decodedPath, true);
			break;

		default:
			Logger.logError("BAD_REQUEST 400");
			// Any method code not listed above, including 6 and 9, ends here with a 400 logged as
			// fatal.
			sendError(400, "bad request: " + 400, null, true);
			break;
		}
	}

	/**
	 * Files with a script extension are refused with 403 before any loading is attempted;
	 * otherwise the file is sent with a body and a 404 if it cannot be loaded.
	 */
	protected void serveFile(String relFilePath, boolean useCache) {
		if (EnvPathUtils.hasScriptExtension(relFilePath)) {
			sendError(403, "requesting scripts are not allowed.", null, true);
		}
		else {
			tryServeFile(relFilePath, useCache, true, false, true);
		}
	}

	/**
	 * Writes a full redirect response and then closes the connection, so nothing else can be sent
	 * on it afterwards. Any type other than 301, 303 or 307 is sent as 302.
	 */
	public void redirect(String toUri, int type, List<Cookie> cookies) throws IOException {
		String statusLine = null;
		switch (type) {
		case 301:
			statusLine = "HTTP/1.1 301 Moved Permanently";
			break;
		case 303:
			statusLine = "HTTP/1.1 303 See Other";
			break;
		case 307:
			statusLine = "HTTP/1.1 307 Temporary Redirect";
			break;
		case 302: // intentional default fall through
		default:
			statusLine = "HTTP/1.1 302 Found";
			break;
		}
		Logger.logTrace("Web server redirects to '" + toUri + "' with " + statusLine);
		
		String text = "<html><head></head><body>"+statusLine+"</body></html>";
		byte[] bytes = text.getBytes(WebServerRequest.getCharset());
		
		StringBuilder header = new StringBuilder(statusLine);
		header.append("\r\n");
		// getWebServer throws once the request is closed, so calling redirect after close fails
		// here with an IllegalStateException rather than reaching the null check.
		if (this.getWebServer() != null) {
			header.append("Server: ");
			header.append(StringUtil.stripLineBreaks(getWebServer().getServerName()));
		} else {
			Logger.logTrace("WebServerRequest.getWebServer() returned null");
		}
		header.append("\r\n");
		
		if (CollectionUtils.isNotEmpty(cookies)) {
			for (Cookie cookie : cookies) {
				// Line breaks are stripped from each cookie, from the server name and from the
				// target URI, so every value stays on its own header line and cannot start a new
				// one.
				header.append("Set-Cookie:").append(StringUtil.stripLineBreaks(cookie.toHeaderString()));
				header.append("\r\n");
				Logger.logTrace((cookie.isDeleted() ? "Deleting" : "Setting") + " cookie: " + cookie.toHeaderString());
			}
		}
		
		header.append("Location: ");
		header.append(StringUtil.stripLineBreaks(toUri));
		header.append("\r\n");
		header.append("Content-Type: ").append("text/html");
		header.append("\r\n");
		header.append("Content-Length: ").append(bytes.length);
		header.append("\r\n");
		header.append("\r\n");
		
		String headerStr = header.toString();
		// The header is flushed before the body bytes are written; Content-Length equals the UTF-8
		// length of the small HTML body.
		connection.writeBytesAndFlush(headerStr.getBytes(getCharset()), false);
		connection.writeBytes(bytes);
		connection.close();
	}
	
	protected void serveFileOptions(String relFilePath, boolean useCache, boolean forResponseBody) {
		if (EnvPathUtils.hasScriptExtension(relFilePath)) {
			sendError(403, "requesting scripts are not allowed.", null, true);
		}
		else {
			tryServeFile(relFilePath, useCache, forResponseBody, false, true);
		}
	}

	protected void serveFileNoCache(String relFilePath) {
		serveFileOptions(relFilePath, true, false);
	}
	
	/**
	 * Try to serve a file.
	 * 
	 * @return true if the file was found and sent, false otherwise
	 */
	protected boolean tryServeFile(String relFilePath, boolean useCache, boolean forResponseBody, boolean cacheable, boolean sendNotFound) {
		try {
			DocumentContent doc = WebServer.loadResource(relFilePath, orgId, true);
			sendContent(200, doc, useCache, forResponseBody, cacheable);
			return true;
		}
		catch (Exception e) {
			Logger.logWarning("Could not load file '" + relFilePath + "' requested by HTTP client: " + e.getMessage());
			if (sendNotFound) {
				sendError(404, "file/resource '"+relFilePath+"' could not be found.", null, false);
			}
			return false;
		}
	}
	
	/**
	 * Builds the response header from the document and writes the header and, if forResponseBody
	 * is set, the body. It answers 304 when the client's ETag or If-Modified-Since still matches.
	 * Failures are logged and never thrown.
	 */
	protected void sendContent(int returnCode, DocumentContent doc, boolean useCache, boolean forResponseBody, boolean cacheable)
	{
		if (getConnection().isOutputClosed()) {
			Logger.logTrace("The output of the connection was already shut down. Cannot send any content.");
			return;
		}

		ResponseBuilder builder = ResponseBuilder.of(doc)
			.status(returnCode)
			.serverName(getServerName())
			.csp(getCspDirectives())
			.cookies(getCookies())
			.headers(this::getFilters);

		// If the client asked for text/xml, but we map text/xml to application/xml, then return what they want
		String contentType = builder.contentType();
		// When the document maps to an XML type, the request's own Content-Type is echoed back if
		// it is text/xml or application/xml; any other request type keeps the builder's choice.
		if(contentType != null && contentType.endsWith("/xml")) {
			if("text/xml".equals(getRequest().getContentType())) {
				builder.contentType("text/xml");
			}
			else if("application/xml".equals(getRequest().getContentType())) {
				builder.contentType("application/xml");
			}
		}
		
		if (!builder.isFile()) {
			Logger.logTrace("Sending data to HTTP client as MIME type " + builder.contentType());
		}
		else {
			Logger.logTrace("Sending file '" + builder.fileName() + "' to HTTP client as MIME type " + builder.contentType());
		}
		
		HttpRequest req = getRequest(); 
		
		try {
			if (useCache && isCacheable(doc, builder)) {
				
				String etag = etagFor(doc);
				builder.etag(etag).revalidate(true);
				
				// A request that carries an ETag is judged only by that tag; If-Modified-Since is
				// looked at only when no ETag is present.
				if (req.hasEtag()) {
					if(etag.equals(req.getEtag())) {
						String noModified = builder.status(304).build();
						Logger.logTrace("Sending 304 'not modified' for '" + builder.fileName() + "' with ETag '" + etag + "'.");
						writeString(noModified);
						return;
					}
				}
				else if(req.hasIfModifiedSince()) {
					if (null != doc.getDate()) {
						//noinspection ConstantConditions
						if (new Date(doc.getDate()).compareTo(req.getIfModifiedSince()) <= 0) {
							String noModified = builder.status(304).build();
							Logger.logTrace("Sending 304 'not modified' for '" + builder.fileName() + "' with Last-Modified-Scince '" + builder.lastModified() + "'.");
							writeString(noModified);
							return;
						}
					}
				}
			}
			
			byte[] bytes = doc.getContent();
			boolean gzip = req.acceptsGzip();
			// Streamed and dirty documents are never gzipped, since streams are copied straight to
			// the socket and dirty documents are zipped below instead.
			if(doc instanceof StreamDocument || doc.isDirty()) {
				gzip = false;
			}
			
			if(doc.isDirty()) {
				// A length of -1 leaves out Content-Length for dirty documents, because the zipped
				// size is not known until it is written; the connection is closed at the end to
				// mark where the body ends.
				builder.length(-1);
			}

			if (gzip) {
				ByteArrayOutputStream gzout = new ByteArrayOutputStream();
				try {
					GZIPOutputStream gz = new GZIPOutputStream(gzout);
					gz.write(bytes);
					gz.close();
					bytes = gzout.toByteArray();
					// After compression the length is reset to the gzipped size; if compression
					// throws, the original bytes and length are kept and sent unencoded.
					builder.encoding("gzip").length(bytes.length);				
				}
				catch (Exception e) {
					Logger.logWarning("Could not gzip the file " + builder.fileName() + " for the HTTP response: " + e.getMessage());
					Logger.logException(e);
				}
			}

			String header = builder.cacheable(cacheable).build();
			
			long sentTime = System.currentTimeMillis();
			OutputStream os = connection.getOutputStream();
			// Header text is encoded as ISO-8859-1, the byte form HTTP headers use, which differs
			// from the UTF-8 used by writeString.
			os.write(header.getBytes(StandardCharsets.ISO_8859_1));
			
			if (forResponseBody) {
				if (doc instanceof StreamDocument) {
					InputStream stream = ((StreamDocument) doc).getStream();
					
					long slen;
					try {
					if(doc.isDirty()) {
						ZipOutputStream zos = new ZipOutputStream(os);
						zos.setLevel(Deflater.BEST_SPEED);
						ZipEntry entry = new ZipEntry(doc.getName());
						zos.putNextEntry(entry);
						// A dirty streamed document is wrapped as one zip entry named after the
						// document, and at most doc.getLength() bytes are copied from the stream
						// into it.
						slen = StreamUtils.copyStreamLimited(stream, zos, doc.getLength());
						zos.closeEntry();
						zos.flush();
						zos.close();
					}
					else {
						// A plain stream is copied up to the header's length, so the body matches
						// the Content-Length sent to the client.
						slen = StreamUtils.copyStreamLimited(stream, os, builder.length());
					}
					}
					finally {
						// The source stream is closed even when the copy fails, before the
						// exception reaches the outer catch.
						stream.close();
					}
					Logger.logTrace("Streamed a file of " + slen + " bytes to the client during the HTTP download  in " + (System.currentTimeMillis() - sentTime) + "ms.");
				}
				else {
					if(doc.isDirty()) {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						ZipOutputStream zos = new ZipOutputStream(baos);
						ZipEntry entry = new ZipEntry(doc.getName());
						zos.putNextEntry(entry);
						zos.write(bytes);
						zos.closeEntry();
						zos.flush();
						zos.close();
						// A dirty in-memory document is zipped into a buffer first and then
						// written in one call, so the zip's size is never announced in the header.
						os.write(baos.toByteArray());
					}
					else {					
						os.write(bytes);
					}
					Logger.logTrace("Sent " + bytes.length + " bytes to the client in " + (System.currentTimeMillis() - sentTime) + "ms.");
				}
			}
			
			// A streamed dirty document is not flushed here, because closing the ZipOutputStream
			// has already flushed and closed the socket stream it wraps.
			if(!(doc instanceof StreamDocument) || !doc.isDirty()) {
				os.flush(); // writes content immediately
			}

			Logger.logDump("HTTP response content written into the socket stream completely.");
			if(builder.length() < 0) {
				connection.close();
			}
		}
		catch (Exception e) {
			String msg = e.getMessage();
			// A client that hangs up mid-transfer is only logged as a warning; every other failure
			// is logged as an error with its stack trace.
			if(msg != null && (msg.startsWith("Broken pipe") || msg.startsWith("Software caused connection abort"))) { // connection closed by the client
				Logger.logWarning("Web server send content failed: " + e.getMessage());
			}
			else {
				Logger.logError("Web server send content failed: " + e.getMessage());
				Logger.logException(e);
			}
		}
	}

	/**
	 * Returns null while the request is open and the connection has no server; once the request is
	 * closed, getWebServer throws instead.
	 */
	private final String getServerName() {
		WebServer server = getWebServer();
		if(server == null) {
			return null;
		}
		return server.getServerName();
	}

	private final void writeString(String str) throws IOException {
		connection.writeBytes(str.getBytes(WebServerRequest.getCharset()));
	}
	
	/**
	 * Streamed documents and JSON responses are never cached; the remaining checks compare the
	 * extension of the document name, and one of them also depends on whether the client is
	 * mobile.
	 */
	private final boolean isCacheable(DocumentContent doc, ResponseBuilder builder) {
		if(doc instanceof StreamDocument) {
			return false; // don't cache streamed documents
		}
		
		String mtype = builder.contentType();
		if( mtype.equalsIgnoreCase("application/json") ) {
			return false;
		}
		
		String ext = EnvPathUtils.getExtensionWithDot(doc.getName());
		if("css".equalsIgnoreCase(ext) && getRequest().isMobile()) {
			return false;
		}

		if("jar".equalsIgnoreCase(ext) ||
		   "jnlp".equalsIgnoreCase(ext) ||
		   "properties".equalsIgnoreCase(ext)) {
			return false; // don't cache these
		}
		return true;
	}

	/**
	 * Constructs a new CSP for the response.
	 * @return the new CSP builder
	 */
	protected ContentSecurityPolicyBuilder buildCsp() {
		return new ContentSecurityPolicyBuilder()
			.addSource("default-src", "'none'")
			.addSelf("script-src")
			.addSources("script-src", "'unsafe-inline'", "'unsafe-eval'")
			.addSelf("object-src").addSource("object-src", "data:")
			.addSelf("style-src").addSource("style-src", "'unsafe-inline'")
			.addSelf("img-src").addSource("img-src", "data:")
			.addSelf("frame-src")
			.addSelf("form-action")
			.addSelf("media-src")
			.addSelf("font-src").addSource("font-src", "data:")
			.addSelf("connect-src");
	}


	protected List<NamedSet> getCspDirectives() {
		return buildCsp().getDirectives();
	}
	
	
	/**
	 * The base class adds no extra headers; sendContent passes this method to the builder, so
	 * overriding it adds headers to file responses.
	 */
	protected List<HttpHeader> getFilters() {
		return Collections.emptyList();
	}
	
	@NotNull
	protected List<Cookie> getCookies() {
		return new ArrayList<>();
	}
	
	public boolean isClosed() {
		// A request created without a connection counts as closed, even if close was never called.
		return closed || connection == null;
	}

	public String getConnectionName() {
		WebConnection conn = getConnection();
		if (conn == null) {
			// Without a connection the current thread's name stands in as the connection name, so
			// log lines still have a label.
			return Thread.currentThread().getName();
		}
		
		return conn.getConnectionId();
	}
	
	public String getPeerName() {
		return getConnectionName();
	}
	

	
	/**
	 * Throws IllegalStateException once the request is closed or has no connection, so callers
	 * must check isClosed first when either can happen.
	 */
	public WebServer getWebServer() {
		if (isClosed()) {
			throw new IllegalStateException("Cannot access webserver. Underlying webserver connection already lost due to closed request.");
		}
		return connection.getServer();
	}

	public WebConnection getConnection() {
		return connection;
	}
	
	public static Charset getCharset() {
		return UTF8;
	}
	
	/**
	 * The "lang" cookie wins, then the Accept-Language header, then the configured language, then
	 * "en". The result is cut to its first two characters, so "de-DE,de;q=0.9" becomes
	 * "de-de,de;q=0.9" and then "de".
	 */
	public String getLanguage() {
		String lang = RequestContext.getInstance().getSettings().getLanguage();
		if (StringUtil.isNullOrEmpty(lang)) {
			lang = "en";
		}
		
		String q = null;
		if (request != null) {
			q = request.getCookie("lang");
			if (StringUtil.isNullOrEmpty(q)) {
				q = request.getAcceptLanguage();
			}
		}

		String locale;
		if (StringUtil.isNullOrEmpty(q)) {
			locale = lang;
		}
		else {
			// Only values taken from the request are lowercased; the configured language is used
			// as it is.
			locale = q.toLowerCase();
		}

		if (StringUtil.lengthOrZero(locale) > 2) {
			locale = locale.substring(0, 2);
		}
		
		return locale;
	}
	
	public Locale getLocale() {
		try {
			String lang = getLanguage();
			if (lang != null && !lang.isEmpty()) {
				return Locale.forLanguageTag(lang);
			}
		} catch (Exception e) {
		}
		// Falls back to English when the language is empty or building the locale throws.
		return Locale.ENGLISH;
	}

	public int getResponseType() {
		if(responseType == -1) {
			detectResponseType();
		}
		return responseType;
	}
	
	// response types: 0 HTML, 1 JSON, 2 XML, 4 SOAP, 5 plain text, 6 gzip, 7 serialized object
	protected void detectResponseType() {
		// Starts from JSON for REST paths and HTML otherwise. Only an exact Content-Type match
		// below overrides this, so a value with a parameter such as "application/json;
		// charset=utf-8" keeps the default.
		responseType = (path.isRestPath() ? 1 : 0);
		
		String contentType = request.getContentType();
		// a browser's request without a body names the type it accepts
		if(contentType == null && "text/html".equals(request.getAccept())) {
			contentType = "text/html";
		}
		if(contentType != null) {
			if(contentType.equals("application/json") || contentType.equals("text/javascript")) {
				responseType = 1;
			}
			else if(contentType.equals("application/xml") || contentType.equals("text/xml")) {
				responseType = 2;
			}
			else if(contentType.equals("application/soap+xml")) {
				responseType = 4;
			}
			else if(contentType.equals("text/html")) {
				responseType = 0;
			}
			else if(contentType.equals("application/java-serialized-object")) {
				responseType = 7;
			}
			else if(contentType.replace(" ", "").equals("application/gzip;secsignmobile=v1")) {
				responseType = 6;
			}
		}
	}
	
	public boolean isHtml() {
		return getResponseType() == 0;
	}
	
	public boolean isXml() {
		return getResponseType() == 2;
	}
	
	public boolean isJson() {
		return getResponseType() == 1;
	}
	
	public boolean isPlainText() {
		return getResponseType() == 5;
	}
	
	public boolean isGzip() {
		return getResponseType() == 6;
	}
	
	public boolean isSerialized() {
		return getResponseType() == 7;
	}
	
	public boolean isSoap() {
		return getResponseType() == 4;
	}
	
	protected boolean isGet() {
		return (getRequest().getMethodCode() == 1);
	}

	protected boolean isOptions() {
		return (getRequest().getMethodCode() == 6);
	}
	
	protected boolean isPostOrPut() {
		return getRequest().getMethodCode() == 3 ||
			   getRequest().getMethodCode() == 4;
	}
	
	protected boolean isConnect() {
		return getRequest().getMethodCode() == 9;
	}
	
	/**
	 * Creates and sends the given error page message.
	 * @param returnCode http return code
	 * @param message error page response body
	 * @param statusMessage message passed to the response builder
	 */
	public void sendErrorPage(int returnCode, String message, String statusMessage) {
		byte[] bytes = null;
		if(null != message) {
			bytes = message.getBytes(StandardCharsets.UTF_8);
		}
		
		final boolean gzip = false; // deactivated
		
		ResponseBuilder builder = new ResponseBuilder().status(returnCode).serverName(getServerName()).csp(getCspDirectives()).message(statusMessage);
		if(gzip && bytes != null) {
			ByteArrayOutputStream gzout = new ByteArrayOutputStream();
			try {
				GZIPOutputStream gz = new GZIPOutputStream(gzout);
				gz.write(bytes);
				gz.close();
				bytes = gzout.toByteArray();
				builder.encoding("gzip");
			}
			catch(Exception ex) {
				Logger.logWarning("Could not gzip the error message for the HTTP response: " + ex.getMessage());
				Logger.logException(ex);
			}
		}
		String mimeType;
		if(isXml()) {
			if("text/xml".equals(getRequest().getContentType())) {
				mimeType = "text/xml";
			}
			else {
				mimeType = "application/xml";
			}
		}
		else if(isJson()) {
			mimeType = "application/json";
		}
		else if(isPlainText()) {
			mimeType = "text/plain";
		}
		else {
			mimeType = "text/html";
		}
		// A null message gives a Content-Length of zero, as long as ArrayUtils.length returns 0
		// for null.
		String header = builder.contentType(mimeType).length(ArrayUtils.length(bytes)).build();

		try {
			connection.writeBytesAndFlush(header.getBytes(getCharset()), false);
			connection.writeBytes(bytes);
		}
		catch(Exception e) {
			Logger.logExceptionWithMessage(e, "Cannot send error message");
		}
	}
	
	/** Creates and sends a http error page with the given code and message **/
	protected void sendError(int code, String message, String description, boolean fatal) {
		String escapedMsg = (message != null) ? StringUtil.escapeXmlAttribute(message) : "null";

		String msg;
		switch (code) {
		case 400:
			msg = "<HTML><BODY><BR><H1>Bad Request HTTP/1.1 400</H1><br/>The server could not understand this request.<P class='errormsg'>" + escapedMsg + "<P></BODY></HTML>";
			break;
		case 401:
			msg = "<HTML><BODY><BR><H1>Unauthorized HTTP/1.1 401</H1><br/>Access is not allowed.<P class='errormsg'>" + escapedMsg + "<P></BODY></HTML>";
			break;
		case 403:
			msg = "<HTML><BODY><BR><H1>Forbidden HTTP/1.1 403</H1><br/>Access is not allowed.<P class='errormsg'>" + escapedMsg + "<P></BODY></HTML>";
			break;
		case 404:
			msg = "<HTML><BODY><BR><H1>Not Found HTTP/1.1 404</H1><br/>The server could not find this file or directory.<P class='errormsg'>" + escapedMsg + "<P></BODY></HTML>";
			break;
		case 405:
			msg = "<HTML><BODY><BR><H1>Bad Method HTTP/1.1 405</H1><br/>The server could not understand this request.<P class='errormsg'>" + escapedMsg + "<P></BODY></HTML>";
			break;
		case 500: // intentional fall through for default
		default:
			msg = "<HTML><BODY><BR><H1>Internal Server Error HTTP/1.1 500</H1><br/>Can't execute request.<P class='errormsg'>" + escapedMsg + "<P></BODY></HTML>";
			break;
		}

		// getClientAddress is resolved here for the log text, so a forwarded-address lookup can
		// happen even while an error is being sent.
		String info = "Process error: " + message + " (sending status '" + code + "' to client " + getClientAddress() + ")";
		if (description != null) {
			info += " " + description;
		}
		if(fatal) {
			Logger.logError(info);
		}
		else {
			Logger.logWarning(info);
		}

		// It is still possible that send fails. Hence the try catch!
		try {
			sendErrorPage(code, msg, null);
		}
		catch (Exception e) {
			Logger.logError("Web server connection process error failed: " + e.getMessage());
			Logger.logException(e);
		}
	}

	@NotNull
	public Long getOrgId() {
		// Callers always get a value: an organisation that could not be found from the host
		// becomes 1.
		return orgId != null ? orgId : 1l;
	}
	
	protected void logRequestStart() {
		// The start time is stored before the closed check, so logRequestEnd still measures a
		// duration for requests that are already closed.
		startTime = System.currentTimeMillis();
		
		if (isClosed()) {
			Logger.logInfo("Cannot log request start time. The request is closed already.");
			return;
		}
		
		// Encoded paths are logged only at trace level and only when the logger's maximum level is
		// at least 50; other paths are always logged at info level.
		if(path.isEncodedPath()) {
			int maxLogLevel = Logger.getInstance().getMaxLogType();
			if(maxLogLevel >= 50) {
				Logger.logTrace("HTTP " + request.getMethodName() + ": " + StringUtil.truncateWithEllipsis(path.toString(), 2048)
						+ " params:" + request.getParameterNames() 
						+ ", json:" + request.getJsonKeys() 
						+ ", accept:" + request.getContentType()
						+ ", acceptedlanguage:" + request.getAcceptLanguage()
						+ ", orgFromHost: " + getOrgId()
				);
			}
		}
		else {
			Logger.logInfo("HTTP " + request.getMethodName() + ": " + StringUtil.truncateWithEllipsis(path.toString(), 2048) 
					+ " params:" + request.getParameterNames() 
					+ ", json:" + request.getJsonKeys() 
					+ ", accept:" + request.getContentType()
					+ ", acceptedlanguage:" + request.getAcceptLanguage()
					+ ", orgFromHost: " + getOrgId()
			);
		}
	}
	
	protected void logRequestEnd() {
		// The request context is finished first, even for closed requests that return early below.
		RequestContext.finishRequest();
		
		long endTime = System.currentTimeMillis();
		long time = endTime - startTime;
		if (isClosed()) {
			Logger.logInfo("Request (already closed) processed in " + time + "ms. Cannot add time to metrics");
			return;
		}
		
		Logger.logInfo("Request '" + StringUtil.truncateWithEllipsis(path.toString(), 2048) + "' processed in " + time + "ms.");
		// Metrics are recorded under the decoded path and the method name, and only for requests
		// that are still open.
		RequestContext.getInstance().getMetrics().record(path.getPath(), request.getMethodName(), time);
	}
}
