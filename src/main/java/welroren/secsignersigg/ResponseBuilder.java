package welroren.secsignersigg;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Supplier;

/**
 * Builds the status line and the header lines of an HTTP response of the web server; the body
 * follows them.
 */
public class ResponseBuilder
{
	private int status = 200;
	private String message;
	private String serverName;
	private String contentType;
	private String fileName;
	private long length = -1;
	private Long lastModified;
	private String encoding;
	private String etag;
	private boolean revalidate;
	private boolean cacheable;
	private List<NamedSet> csp;
	private List<Cookie> cookies;
	private Supplier<List<HttpHeader>> headers;

	/** Starts the response that sends a document: its type, name, length and date. */
	public static ResponseBuilder of(DocumentContent doc)
	{
		ResponseBuilder builder = new ResponseBuilder();
		builder.fileName = doc.getName();
		// The type comes from the document first, then from a guess by file name, and is
		// application/octet-stream when neither is known.
		builder.contentType = doc.getType() != null ? doc.getType()
			: doc.getName() != null ? MimeTypes.getMimeType(doc.getName()) : "application/octet-stream";
		// Without content in memory the length stays -1, so build() sends no Content-Length.
		builder.length = doc.getContent() != null ? doc.getContent().length : -1;
		builder.lastModified = doc.getDate();
		return builder;
	}

	/** Starts the response that sends these bytes. */
	public static ResponseBuilder fromBytes(byte[] body)
	{
		// A null body counts as empty, so Content-Length: 0 is sent.
		return new ResponseBuilder().length(body == null ? 0 : body.length);
	}

	public ResponseBuilder status(int status)
	{
		this.status = status;
		return this;
	}

	/** Sets the text of the status line; without one the standard text of the status is used. */
	public ResponseBuilder message(String message)
	{
		this.message = message;
		return this;
	}

	public ResponseBuilder serverName(String serverName)
	{
		this.serverName = serverName;
		return this;
	}

	public ResponseBuilder contentType(String contentType)
	{
		this.contentType = contentType;
		return this;
	}

	public String contentType()
	{
		return contentType;
	}

	/** Returns whether the response sends a named document rather than generated data. */
	public boolean isFile()
	{
		return fileName != null;
	}

	public String fileName()
	{
		return fileName;
	}

	/** Sets the length of the body; -1 when it is not known, then no Content-Length is sent. */
	public ResponseBuilder length(long length)
	{
		this.length = length;
		return this;
	}

	public long length()
	{
		return length;
	}

	/** Returns the date of the document as it is sent in Last-Modified, or {@code null}. */
	public String lastModified()
	{
		return lastModified == null ? null : httpDate(lastModified);
	}

	public ResponseBuilder encoding(String encoding)
	{
		this.encoding = encoding;
		return this;
	}

	public ResponseBuilder etag(String etag)
	{
		this.etag = etag;
		return this;
	}

	/** Makes the client check a cached copy with the server before it uses it. */
	public ResponseBuilder revalidate(boolean revalidate)
	{
		this.revalidate = revalidate;
		return this;
	}

	public ResponseBuilder cacheable(boolean cacheable)
	{
		this.cacheable = cacheable;
		return this;
	}

	public ResponseBuilder csp(List<NamedSet> directives)
	{
		this.csp = directives;
		return this;
	}

	public ResponseBuilder cookies(List<Cookie> cookies)
	{
		this.cookies = cookies;
		return this;
	}

	public ResponseBuilder headers(Supplier<List<HttpHeader>> headers)
	{
		this.headers = headers;
		return this;
	}

	/** Returns the status line and the header lines, ending with the empty line before the body. */
	public String build()
	{
		StringBuilder header = new StringBuilder("HTTP/1.1 ").append(status).append(' ');
		// Line breaks are stripped so that a message cannot end the status line and add header
		// lines of its own.
		header.append(StringUtil.stripLineBreaks(message != null ? message : reason(status))).append("\r\n");
		if (serverName != null) {
			line(header, "Server", serverName);
		}
		// A 304 response has no body, so its content headers are left out; ETag and Last-Modified
		// are still sent so the client can match its cached copy.
		if (status != 304 && contentType != null) {
			line(header, "Content-Type", contentType);
		}
		if (status != 304 && length >= 0) {
			line(header, "Content-Length", String.valueOf(length));
		}
		if (status != 304 && encoding != null) {
			line(header, "Content-Encoding", encoding);
		}
		if (etag != null) {
			// The tag is given without quotes; the quotes are added here.
			line(header, "ETag", "\"" + etag + "\"");
		}
		if (lastModified != null) {
			line(header, "Last-Modified", httpDate(lastModified));
		}
		// Cache-Control is always sent. Not cacheable gives no-store, cacheable with revalidate
		// gives no-cache, otherwise private. So revalidate matters only when cacheable is set.
		line(header, "Cache-Control", !cacheable ? "no-store" : revalidate ? "no-cache" : "private");
		if (csp != null && !csp.isEmpty()) {
			List<String> directives = new ArrayList<>();
			for (NamedSet directive : csp) {
				directives.add(directive.toString());
			}
			line(header, "Content-Security-Policy", String.join("; ", directives));
		}
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				line(header, "Set-Cookie", cookie.toHeaderString());
			}
		}
		// Extra headers come last and are written exactly as their toString gives them.
		if (headers != null && headers.get() != null) {
			for (HttpHeader h : headers.get()) {
				header.append(h.toString()).append("\r\n");
			}
		}
		// The empty line ends the header; the body follows it.
		return header.append("\r\n").toString();
	}

	private static void line(StringBuilder header, String name, String value)
	{
		header.append(name).append(": ").append(StringUtil.stripLineBreaks(value)).append("\r\n");
	}

	private static String httpDate(long time)
	{
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe.
		// Locale.US keeps day and month names in English, e.g. time 0 gives "Thu, 01 Jan 1970
		// 00:00:00 GMT".
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(time));
	}

	private static String reason(int status)
	{
		switch (status) {
			case 200: return "OK";
			case 204: return "No Content";
			case 301: return "Moved Permanently";
			case 302: return "Found";
			case 303: return "See Other";
			case 304: return "Not Modified";
			case 307: return "Temporary Redirect";
			case 400: return "Bad Request";
			case 401: return "Unauthorized";
			case 403: return "Forbidden";
			case 404: return "Not Found";
			case 405: return "Method Not Allowed";
			case 409: return "Conflict";
			case 500: return "Internal Server Error";
			case 503: return "Service Unavailable";
			// A status without a known text gets a generic one, e.g. 418 gives "Status 418".
			default: return "Status " + status;
		}
	}
}
