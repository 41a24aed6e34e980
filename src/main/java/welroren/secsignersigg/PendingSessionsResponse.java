/*
 * Pending-sessions response holding session ids, a service name and a timestamp on top of
 * MobileAuthErrorResponse's error fields.
 */
package welroren.secsignersigg;

public class PendingSessionsResponse extends MobileAuthErrorResponse
{
	private static final long	serialVersionUID	= 100006L;

	private String[]							sessionIds;
	private String								serviceName;
	private long								timestamp;

	public PendingSessionsResponse()
	{
		super();
	}

	public PendingSessionsResponse(int errorCode, String errorMessage)
	{
		super(errorCode, errorMessage);
	}

	public String[] getSessionIds()
	{
		return sessionIds;
	}

	public String getServiceName()
	{
		return serviceName;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	/**
	 * Unlike sessionIds and serviceName, timestamp has a setter in this class.
	 */
	public void setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
	}
}
