/*
 * Holds one request that is in flight: its raw data, the SecSign ID and mobile device it targets,
 * and the channel it came in on. The response is added later through setResponse, and the creation
 * time is recorded when the object is built.
 */
package welroren.secsignersigg;

import welroren.mobile.bo.MobileDevice;
import welroren.mobile.bo.SecSignID;

class PendingRequest {

	private SecSignID secSignId;
	private MobileDevice mobileDevice;
	private AbstractUserRequest channel;
	/**
	 * Stays null until setResponse is called, since the constructor never sets it.
	 */
	private byte[] response;
	private byte[] data;
	/**
	 * Milliseconds since the epoch, set only once, in the constructor.
	 */
	private long timestamp;




	public PendingRequest(byte[] data, SecSignID secSignId, MobileDevice mobileDevice, AbstractUserRequest channel) {
		super();
		this.data = data;
		this.mobileDevice = mobileDevice;
		this.secSignId = secSignId;
		this.channel = channel;
		// Remember when the request was created:
		timestamp = System.currentTimeMillis();
	}
	/**
	 * Returns the stored array itself, not a copy, so changes made by a caller are visible through
	 * this request.
	 */
	public byte[] getData() {
		return data;
	}

	public SecSignID getSecSignId() {
		return secSignId;
	}
	public MobileDevice getMobileDevice() {
		return mobileDevice;
	}
	public AbstractUserRequest getChannel() {
		return channel;
	}
	public byte[] getResponse() {
		return response;
	}
	public void setResponse(byte[] response) {
		this.response = response;
	}

	public long getTimestamp() {
		return timestamp;
	}

}
