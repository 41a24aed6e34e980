/*
 * HTTP connection preset for time-stamp queries: the body is sent through
 * UrlConnectionHttpConnection with the application/timestamp-query content type, and the remaining
 * arguments pass through unchanged.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Map;

/**
 * HttpPost for timestamps.
 */
public class TimeStampHttpPost extends UrlConnectionHttpConnection
{
	public TimeStampHttpPost(
		String urlStr,
		int earlyGoogleReadTimeout,
		Map<String, String> httpHeaders,
		byte[] cmsSignature)
		throws MalformedURLException, IOException, SecSignerException
	{
		super(urlStr, earlyGoogleReadTimeout, httpHeaders, cmsSignature,
			"application/timestamp-query", null);
	}
}
