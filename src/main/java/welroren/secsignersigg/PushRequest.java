/*
 * Base class for queued push requests: it holds the target SecSignID and mobile device index,
 * which ApsQueueThread uses to find the device, and a mutable state.
 */
package welroren.secsignersigg;

import welroren.mobile.bo.SecSignID;

public abstract class PushRequest {

	private SecSignID secSignId;
	private long mobileDeviceIndex;
	/**
	 * The state is 0 unless setState is called; ApsQueueThread passes it on as the message's
	 * authSessionType.
	 */
	private int state;
	
	protected PushRequest(SecSignID secSignId, long mobileDeviceIndex) {
		this.secSignId = secSignId;
		this.mobileDeviceIndex = mobileDeviceIndex;
	}

	public SecSignID getSecSignId() {
		return secSignId;
	}

	public long getMobileDeviceIndex() {
		return mobileDeviceIndex;
	}
	
	public int getState() {
		return state;
	}
	
	public void setState(final int state) {
		this.state = state;
	}
}
