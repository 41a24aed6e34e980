/*
 * Socket-based HTTP connection preset for time-stamp queries. The URL, session cache, timeouts,
 * headers and body pass through to SocketHttpConnection with the application/timestamp-query
 * content type; the other arguments are fixed to null, true and false.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

/** HttpRequest for TimeStamps. */
public class TimeStampHttpRequest extends SocketHttpConnection
{
	public TimeStampHttpRequest(
		String urlStr,
		TlsClientSessionCache httpClient,
		int openTimeout,
		int readTimeout,
		int googleScaleEnabled,
		Map<String, String> httpHeaders,
		byte[] cmsSignature)
		throws MalformedURLException, IOException
	{
		super(urlStr, httpClient, openTimeout, readTimeout, null, true,
			googleScaleEnabled, httpHeaders, cmsSignature, "application/timestamp-query",
			false);
	}
}
