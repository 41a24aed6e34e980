package welroren.secsignersigg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Loads documents from URLs and posts form parameters for the signer and verifier programs.
 */
public class HttpUtils {

	/**
	 * Loads the content of a URL.
	 *
	 * @param url
	 *            The absolute URL
	 * @param followRedirects
	 *            If <code>true</code>, HTTP redirects are followed
	 * @param accept
	 *            The Accept header to send, or <code>null</code>
	 * @param attempts
	 *            How often the URL is tried before the error is reported (at least once)
	 * @param maxLength
	 *            The largest content accepted, in bytes
	 * @param useCaches
	 *            If <code>true</code>, cached content may be returned
	 * @return The content with the file name taken from the URL path and the character set of
	 *         the response, if it names one
	 * @throws SecSignerException
	 *             If the URL cannot be read or the content is longer than <code>maxLength</code>
	 */
	public static DocumentContent fetch(String url, boolean followRedirects, String accept, int attempts, int maxLength,
			boolean useCaches) throws SecSignerException {
		IOException last = null;
		// With attempts of 0 or less the URL is still tried once.
		for(int i = 0; i < Math.max(1, attempts); i++) {
			try {
				// Every attempt opens a new connection; nothing is kept from a failed one.
				URLConnection conn = new URL(url).openConnection();
				conn.setUseCaches(useCaches);
				if(conn instanceof HttpURLConnection) {
					((HttpURLConnection) conn).setInstanceFollowRedirects(followRedirects);
				}
				if(null != accept) {
					conn.setRequestProperty("Accept", accept);
				}
				byte[] content;
				try(InputStream in = conn.getInputStream()) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					// Copying at most maxLength + 1 bytes detects content that is too long without
					// reading all of it. The long cast keeps maxLength = Integer.MAX_VALUE from
					// overflowing.
					if(StreamUtils.copyStreamExact(in, out, (long) maxLength + 1, false) > maxLength) {
						throw new SecSignerException("Content of " + url + " is longer than " + maxLength + " bytes.");
					}
					content = out.toByteArray();
				}
				// After redirects, getURL is the final URL. "/docs/a.pdf" gives "a.pdf", and a
				// path ending in '/' gives "".
				String path = conn.getURL().getPath();
				DocumentContent doc = new DocumentContent(content, path.substring(path.lastIndexOf('/') + 1));
				doc.setEncoding(getCharset(conn.getContentType()));
				return doc;
			} catch(IOException e) {
				Logger.logWarning("Loading " + url + " failed: " + e.getMessage());
				last = e;
			}
		}
		// last is set here, since the loop runs at least once and every caught failure sets it.
		throw new SecSignerException("Cannot load " + url + ": " + last.getMessage(), last);
	}

	/**
	 * Posts the parameters as an HTML form (application/x-www-form-urlencoded).
	 *
	 * @param url
	 *            The URL to post to
	 * @param params
	 *            The form values; byte arrays are sent as the characters they encode
	 * @param charSet
	 *            The character set of the form values, UTF-8 if <code>null</code>
	 * @param logResponse
	 *            If <code>true</code>, the response of the server is logged
	 * @throws IOException
	 *             If the post fails or the server answers with an HTTP error
	 */
	public static void post(String url, Map<String, Object> params, String charSet, boolean logResponse) throws IOException {
		String cs = null == charSet ? StandardCharsets.UTF_8.name() : charSet;
		StringBuilder body = new StringBuilder();
		for(Map.Entry<String, Object> e : params.entrySet()) {
			Object v = e.getValue();
			// Byte arrays are decoded with the same character set the values are URL-encoded in.
			String value = v instanceof byte[] ? new String((byte[]) v, cs) : String.valueOf(v);
			if(body.length() > 0) {
				body.append('&');
			}
			body.append(URLEncoder.encode(e.getKey(), cs)).append('=').append(URLEncoder.encode(value, cs));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=" + cs);
		try(OutputStream out = conn.getOutputStream()) {
			// A URL-encoded body holds only ASCII characters, so US-ASCII writes it byte for byte.
			out.write(body.toString().getBytes(StandardCharsets.US_ASCII));
		}
		int status = conn.getResponseCode();
		// Statuses below 400, redirects included, count as success.
		if(status >= 400) {
			throw new IOException("Post to " + url + " failed with HTTP status " + status);
		}
		try(InputStream in = conn.getInputStream()) {
			// The response is always read in full, even when it is not logged.
			byte[] response = StreamUtils.readBytes(in);
			if(logResponse) {
				Logger.logInfo("Response of " + url + ": " + new String(response, cs));
			}
		}
	}

	/**
	 * Returns the charset parameter of a content type, or <code>null</code>.
	 */
	private static String getCharset(String contentType) {
		if(null == contentType) {
			return null;
		}
		int p = contentType.toLowerCase().indexOf("charset=");
		// 8 is the length of "charset=". "text/html; charset=\"UTF-8\"; x=y" gives "UTF-8".
		return p < 0 ? null : contentType.substring(p + 8).replace("\"", "").split(";")[0].trim();
	}
}
