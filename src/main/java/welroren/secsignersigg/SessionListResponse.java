/*
 * SecPKIResponse holding a list of LongValue entries. setEntries stores the caller's list
 * reference, so getEntries returns that same list, or null while unset.
 */
package welroren.secsignersigg;

import java.util.List;

import welroren.secpki.api.SecPKIResponse;

public class SessionListResponse extends SecPKIResponse
{
	private static final long	serialVersionUID	= 100009L;

	private List<LongValue>		entries;

	public SessionListResponse()
	{
		super();
	}

	public SessionListResponse(int errorCode, String errorMessage)
	{
		super(errorCode, errorMessage);
	}

	public List<LongValue> getEntries()
	{
		return entries;
	}

	public void setEntries(List<LongValue> entries)
	{
		this.entries = entries;
	}
}
