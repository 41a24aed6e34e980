/*
 * Holds the values of a PKCS#11 CK_TOKEN_INFO structure. The constructor takes every field once in
 * declaration order, and each getter returns one of them unchanged, with no setters and no checks
 * or conversions.
 */
package welroren.smartcard.pkcs11;

/**
 * This holds the information about a token in a slot (CK_TOKEN_INFO), as the native library
 * returns it.
 */
public class Pkcs11TokenInfo {

	private String label;
	private String manufacturerID;
	private String model;
	private byte[] serialNumber;
	/**
	 * Raw bit mask of the token's CKF_ flags as defined by PKCS#11.
	 */
	private long flags;
	/**
	 * In PKCS#11 the session counts may hold the special values CK_EFFECTIVELY_INFINITE or
	 * CK_UNAVAILABLE_INFORMATION; they are kept exactly as passed.
	 */
	private long ulMaxSessionCount;
	private long ulSessionCount;
	private long ulMaxRwSessionCount;
	private long ulRwSessionCount;
	private long ulMaxPinLen;
	private long ulMinPinLen;
	/**
	 * Memory sizes may also be CK_UNAVAILABLE_INFORMATION under PKCS#11 and are not interpreted
	 * here.
	 */
	private long ulTotalPublicMemory;
	private long ulFreePublicMemory;
	private long ulTotalPrivateMemory;
	private long ulFreePrivateMemory;
	/**
	 * Major and minor parts of the PKCS#11 CK_VERSION values, held as separate ints.
	 */
	private int hardwareVersionMajor;
	private int hardwareVersionMinor;
	private int firmwareVersionMajor;
	private int firmwareVersionMinor;
	/**
	 * Under PKCS#11 this time string is meaningful only for tokens that report a clock through the
	 * CKF_CLOCK_ON_TOKEN flag.
	 */
	private String utcTime;

	public Pkcs11TokenInfo(final String label, final String manufacturerID, final String model,
			final byte[] serialNumber, final long flags, final long ulMaxSessionCount, final long ulSessionCount,
			final long ulMaxRwSessionCount, final long ulRwSessionCount, final long ulMaxPinLen,
			final long ulMinPinLen, final long ulTotalPublicMemory, final long ulFreePublicMemory,
			final long ulTotalPrivateMemory, final long ulFreePrivateMemory, final int hardwareVersionMajor,
			final int hardwareVersionMinor, final int firmwareVersionMajor, final int firmwareVersionMinor,
			final String utcTime) {
		this.label = label;
		this.manufacturerID = manufacturerID;
		this.model = model;
		// The array reference is stored as given, so later changes made by the caller to that
		// array show up here.
		this.serialNumber = serialNumber;
		this.flags = flags;
		this.ulMaxSessionCount = ulMaxSessionCount;
		this.ulSessionCount = ulSessionCount;
		this.ulMaxRwSessionCount = ulMaxRwSessionCount;
		this.ulRwSessionCount = ulRwSessionCount;
		this.ulMaxPinLen = ulMaxPinLen;
		this.ulMinPinLen = ulMinPinLen;
		this.ulTotalPublicMemory = ulTotalPublicMemory;
		this.ulFreePublicMemory = ulFreePublicMemory;
		this.ulTotalPrivateMemory = ulTotalPrivateMemory;
		this.ulFreePrivateMemory = ulFreePrivateMemory;
		this.hardwareVersionMajor = hardwareVersionMajor;
		this.hardwareVersionMinor = hardwareVersionMinor;
		this.firmwareVersionMajor = firmwareVersionMajor;
		this.firmwareVersionMinor = firmwareVersionMinor;
		this.utcTime = utcTime;
	}

	public String getLabel() {
		return label;
	}

	public String getManufacturerID() {
		return manufacturerID;
	}

	public String getModel() {
		return model;
	}

	/**
	 * Returns the stored array itself, so a caller that modifies it changes this object's serial
	 * number too.
	 */
	public byte[] getSerialNumber() {
		return serialNumber;
	}

	public long getFlags() {
		return flags;
	}

	public long getUlMaxSessionCount() {
		return ulMaxSessionCount;
	}

	public long getUlSessionCount() {
		return ulSessionCount;
	}

	public long getUlMaxRwSessionCount() {
		return ulMaxRwSessionCount;
	}

	public long getUlRwSessionCount() {
		return ulRwSessionCount;
	}

	public long getUlMaxPinLen() {
		return ulMaxPinLen;
	}

	public long getUlMinPinLen() {
		return ulMinPinLen;
	}

	public long getUlTotalPublicMemory() {
		return ulTotalPublicMemory;
	}

	public long getUlFreePublicMemory() {
		return ulFreePublicMemory;
	}

	public long getUlTotalPrivateMemory() {
		return ulTotalPrivateMemory;
	}

	public long getUlFreePrivateMemory() {
		return ulFreePrivateMemory;
	}

	public int getHardwareVersionMajor() {
		return hardwareVersionMajor;
	}

	public int getHardwareVersionMinor() {
		return hardwareVersionMinor;
	}

	public int getFirmwareVersionMajor() {
		return firmwareVersionMajor;
	}

	public int getFirmwareVersionMinor() {
		return firmwareVersionMinor;
	}

	public String getUtcTime() {
		return utcTime;
	}
}
