/*
 * Shadow copy of a mobile device that records who made the copy, when, in which organization and
 * for which action. It extends MobileDevice, so it carries every device attribute, and its key is
 * the mobileDeviceId of the device it shadows. validate runs the device checks first and then
 * requires the five shadow fields. defAttributes builds the combined name list once and caches it
 * in a static field.
 */
package welroren.mobile.bo;

import java.util.Arrays;
import java.util.Date;
import java.util.stream.Stream;

import welroren.bo.BoErrorType;
import welroren.secsignersigg.LengthLimitException;

public class MobDeviceShadow extends MobileDevice {
	private static final long serialVersionUID = 20230505001L;

	private static final String[] ownAttributeNames = new String[] { "shadowCreatedBy", "shadowDateCreated",
			"shadowOrgId", "shadowActionType", "mobileDeviceId" };
	/**
	 * Shared by all instances and filled on the first call to defAttributes.
	 */
	private static String[] cachedAttributeNames;

	private Long mobileDeviceId;
	private Integer shadowActionType;
	private Long shadowCreatedBy;
	private Long shadowOrgId;
	private Date shadowDateCreated;

	@Override
	public boolean isSingleKey() {
		return false;
	}

	@Override
	public String getIdName() {
		return "mobileDeviceId";
	}

	@Override
	public void validate() throws LengthLimitException {
		// The device rules run first, so a shadow with a bad device hash fails before its own
		// fields are checked.
		super.validate();
		if (getMobileDeviceId() == null)
			throw new LengthLimitException(this, "mobileDeviceId", BoErrorType.REQUIRED);
		if (getShadowActionType() == null)
			throw new LengthLimitException(this, "shadowActionType", BoErrorType.REQUIRED);
		if (getShadowCreatedBy() == null)
			throw new LengthLimitException(this, "shadowCreatedBy", BoErrorType.REQUIRED);
		if (getShadowDateCreated() == null)
			throw new LengthLimitException(this, "shadowDateCreated", BoErrorType.REQUIRED);
		if (getShadowOrgId() == null)
			throw new LengthLimitException(this, "shadowOrgId", BoErrorType.REQUIRED);
	}

	@Override
	public String[] defAttributes() {
		// The five shadow names come first, followed by the 26 inherited device names, 31 in
		// total. A change to either list is not picked up once the cache is filled.
		if (cachedAttributeNames == null) {
			cachedAttributeNames = Stream
					.concat(Arrays.stream(ownAttributeNames), Arrays.stream(super.defAttributes()))
					.toArray(String[]::new);
		}
		return cachedAttributeNames;
	}

	public Long getMobileDeviceId() {
		return mobileDeviceId;
	}

	public void setMobileDeviceId(Long mobileDeviceId) {
		this.mobileDeviceId = mobileDeviceId;
	}

	public Integer getShadowActionType() {
		return shadowActionType;
	}

	public void setShadowActionType(Integer shadowActionType) {
		this.shadowActionType = shadowActionType;
	}

	public Long getShadowCreatedBy() {
		return shadowCreatedBy;
	}

	public void setShadowCreatedBy(Long shadowCreatedBy) {
		this.shadowCreatedBy = shadowCreatedBy;
	}

	public Date getShadowDateCreated() {
		return shadowDateCreated;
	}

	public void setShadowDateCreated(Date shadowDateCreated) {
		this.shadowDateCreated = shadowDateCreated;
	}

	public Long getShadowOrgId() {
		return shadowOrgId;
	}

	public void setShadowOrgId(Long shadowOrgId) {
		this.shadowOrgId = shadowOrgId;
	}
}
