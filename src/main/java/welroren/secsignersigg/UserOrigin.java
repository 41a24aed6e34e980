package welroren.secsignersigg;

/**
 * Where a new SecSign ID comes from: the kind of session that creates it and, for one created by
 * the app, the type of the mobile device.
 */
public class UserOrigin {

	private final SessionOrigin origin;
	private final int deviceType;

	public UserOrigin(SessionOrigin origin, int deviceType) {
		this.origin = origin;
		// The origin is not checked here; a null origin makes getOriginTypeId throw.
		this.deviceType = deviceType;
	}

	public SessionOrigin getOrigin() {
		return origin;
	}

	/** Returns the ID of the origin type that the SecSign ID stores. */
	public Long getOriginTypeId() {
		return origin.getId();
	}

	public int getDeviceType() {
		return deviceType;
	}
}
