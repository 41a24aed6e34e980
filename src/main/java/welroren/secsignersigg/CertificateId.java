/*
 * Identifies a certificate by issuer name plus optional serial number for use as a hash key. The
 * hash is fixed in the constructor, and two ids are equal only when the issuers match and both
 * serials are absent or both equal.
 */
package welroren.secsignersigg;

import java.util.Objects;

public class CertificateId {
	private DistinguishedName issuer;
	private ByteArray serial;
	private int hash;

	public CertificateId(DistinguishedName issuer, byte[] serial) {
		Objects.requireNonNull(issuer, "Issuer null");
		this.issuer = issuer;
		this.hash = issuer.hashCode();
		if (null != serial) {
			this.serial = new ByteArray(serial);
			// The serial hash is XORed in. An issuer hash of 6 and a serial hash of 3 give 6 ^ 3 =
			// 5.
			this.hash ^= this.serial.hashCode();
		}
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CertificateId)) {
			return false;
		}
		CertificateId ci = (CertificateId) o;
		if (!ci.issuer.equals(issuer)) {
			return false;
		}
		if ((ci.serial == null) != (serial == null)) {
			return false;
		}
		if (null != serial) {
			return serial.equals(ci.serial);
		}

		return true;
	}

	@Override
	public int hashCode() {
		return hash;
	}
}
