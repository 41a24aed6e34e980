package welroren.secsignersigg;

import java.util.Date;

public abstract class PushMessage {

	private String id;
	private long time;
	private String host;
	private byte[] token;
	protected String expiry;
	private Long sessionType;

	protected PushMessage(final byte[] deviceToken, final String id, final String host, final long deviceIndex,
			Long sessionType) {
		this.id = id;
		this.token = deviceToken;
		this.host = host;
		// The device index is stored in the field read back by getTime.
		this.time = deviceIndex;
		this.sessionType = sessionType;
	}

	public byte[] getToken() {
		return this.token;
	}
	
	public String getHost() {
		return this.host;
	}
	
	public String getId() {
		return id;
	}

	public long getTime() {
		return time;
	}
	
	/**
	 * Sets the expiration date of the push messages.
	 * 
	 * @param expiry
	 */
	public void setExpiry(final Date expiry) {
		// Seconds since the epoch, e.g. 1700000000123 ms gives "1700000000"; the int cast wraps
		// for dates after the year 2038.
		long secondsSinceEpoch = expiry.getTime() / 1000;
		this.expiry = String.valueOf((int)secondsSinceEpoch);

	}
	
	public String getExpiry() {
		return expiry;
	}
	
	public Long getSessionType() {
		return this.sessionType;
	}

	/**
	 * Call this method to build the JSON payload containing the push message.
	 * 
	 * @return 
	 */
	public abstract String buildPayload();
}
