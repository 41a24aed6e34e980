/*
 * Captures where a browser request came from: the referring page, cookie, client IP address and
 * user agent, with the creation date listed as a further attribute. validate bounds each string
 * before the object is used further, and the remaining members are plain holders.
 */
package welroren.mobile.portal.bo;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.BusinessObject;
import welroren.secsignersigg.LengthLimitException;

public class HttpReferrer extends BusinessObject
{
	private static final long serialVersionUID = 100004L;

	private String	referrer;
	private String	cookie;
	private String	browserIpAddr;
	private String	browserUserAgent;

	private static final String[] attributeNames =
	{
		"Referrer",
		"Cookie",
		"BrowserIpAddr",
		"BrowserUserAgent",
		"DateCreated"
	};


	@Override
	public String[] defAttributes()
	{
		return attributeNames;
	}

	
	/**
	 * Referrer and cookie are required and capped at 255 characters, and the IP address is
	 * required but capped at 100. The user agent is optional with a 255 limit. Checks run in that
	 * order and the first failure throws, so a 101-character address combined with a null cookie
	 * reports cookie.
	 */
	@Override
	public void validate() throws LengthLimitException {

		String name;

		name = getReferrer();
		if (name == null) {
			throw new LengthLimitException(this, "referrer", BoErrorType.REQUIRED );
		}
		if (name.length() > 255) {
			throw new LengthLimitException(this, "referrer", BoErrorType.TOO_LONG);
		}

		name = getCookie();
		if (name == null) {
			throw new LengthLimitException(this, "cookie", BoErrorType.REQUIRED );
		}
		if (name.length() > 255) {
			throw new LengthLimitException(this, "cookie", BoErrorType.TOO_LONG);
		}

		name = getBrowserIpAddr();
		if (name == null) {
			throw new LengthLimitException(this, "BrowserIpAddr", BoErrorType.REQUIRED );
		}
		if (name.length() > 100) {
			throw new LengthLimitException(this, "BrowserIpAddr", BoErrorType.TOO_LONG);
		}
	
		name = getBrowserUserAgent();
		if (name != null && name.length() > 255) {
			throw new LengthLimitException(this, "BrowserUserAgent", BoErrorType.TOO_LONG);
		}
	
	}

	
	
	public String getReferrer()
	{
		return referrer;
	}




	public void setReferrer(String referrer)
	{
		this.referrer = referrer;
	}




	public String getCookie()
	{
		return cookie;
	}




	public void setCookie(String cookie)
	{
		this.cookie = cookie;
	}




	public String getBrowserIpAddr()
	{
		return browserIpAddr;
	}




	public void setBrowserIpAddr(String browserIpAddr)
	{
		this.browserIpAddr = browserIpAddr;
	}




	public String getBrowserUserAgent()
	{
		return browserUserAgent;
	}




	public void setBrowserUserAgent(String browserUserAgent)
	{
		this.browserUserAgent = browserUserAgent;
	}
	
}
