/*
 * SecPKIResponse reporting a transaction's numeric status and free status text, with a static
 * helper that turns a status code into a short name.
 */
package welroren.secsignersigg;

import welroren.secpki.api.SecPKIResponse;

public class TransactionStatusResponse extends SecPKIResponse
{
	private static final long serialVersionUID = 20200313001L;

	/**
	 * A numeric code understood by describeStatus; 0 is the default until set.
	 */
	private int		status;
	private String	statusText;

	public TransactionStatusResponse()
	{
		super();
	}

	public TransactionStatusResponse(final int errorCode, final String errorMessage)
	{
		super(errorCode, errorMessage);
	}

	public int getStatus()
	{
		return status;
	}

	public void setStatus(final int status)
	{
		this.status = status;
	}

	public String getStatusText()
	{
		return statusText;
	}

	public void setStatusText(final String statusText)
	{
		this.statusText = statusText;
	}

	/**
	 * Maps a transaction status code to its name.
	 */
	public static String describeStatus(final int status)
	{
		// Codes 0 to 8 map to fixed names. Any other value, including negatives, yields
		// "undefined", so getStatus() can be passed without a range check. For example, 3 gives
		// "accepted".
		switch (status)
		{
			case 0:
				return "none";
			case 1:
				return "pending";
			case 2:
				return "expired";
			case 3:
				return "accepted";
			case 4:
				return "denied";
			case 5:
				return "suspended";
			case 6:
				return "canceled";
			case 7:
				return "fetched";
			case 8:
				return "invalid";
			default:
				return "undefined";
		}
	}
}
