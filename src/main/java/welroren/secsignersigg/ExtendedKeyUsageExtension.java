/*
 * Maps a sequence of purpose OIDs onto one boolean per known purpose and keeps any other OIDs in a
 * list. One constructor reads an existing Sequence, the other builds the Sequence from flags; in
 * both, seq and value refer to the same Sequence, which toIndentedString walks. No method of the
 * class changes the flags, the list or seq after construction.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ExtendedKeyUsageExtension extends CertificateExtension {

	private Sequence seq;
	private boolean serverAuth;
	private boolean clientAuth;
	private boolean codeSigning;
	private boolean emailProtection;
	private boolean timeStamping;
	private boolean ocspSigning;
	private boolean ipsecEndSystem;
	private boolean ipsecTunnel;
	private boolean ipsecUser;
	private boolean anyExtendedKeyUsage;
	private boolean smartcardLogon;
	/**
	 * Purpose OIDs that matched none of the named flags, in sequence order with duplicates kept;
	 * empty for instances built from flags.
	 */
	private List<ObjectIdentifier> purposeOids = new ArrayList<ObjectIdentifier>();

	public ExtendedKeyUsageExtension(ObjectIdentifier _oid, boolean _isCritical, Asn1Object _extV) {
		oid = _oid;
		critical = _isCritical;
		value = _extV;
		seq = (Sequence) _extV;
		// Each element must be an ObjectIdentifier, else ClassCastException. It is compared with
		// equals against freshly decoded constants, first match wins, so a known OID never lands
		// in purposeOids and a repeated one just sets its flag again.
		for (int i = 0; i < seq.size(); i++) {
			ObjectIdentifier purposeOid = (ObjectIdentifier) seq.getElement(i);
			if (purposeOid.equals(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_3_1))) {
				serverAuth = true;
			}
			else if (purposeOid.equals(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_3_2))) {
				clientAuth = true;
			}
			else if (purposeOid.equals(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_3_3))) {
				codeSigning = true;
			}
			else if (purposeOid.equals(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_3_8))) {
				timeStamping = true;
			}
			else if (purposeOid.equals(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_3_4))) {
				emailProtection = true;
			}
			else if (purposeOid.equals(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_3_9))) {
				ocspSigning = true;
			}
			else if (purposeOid.equals(ObjectIdentifier.fromDer(ObjectIdentifier.KP_IPSEC_TUNNEL))) {
				ipsecTunnel = true;
			}
			else if (purposeOid.equals(ObjectIdentifier.fromDer(ObjectIdentifier.IPSEC_END_SYSTEM))) {
				ipsecEndSystem = true;
			}
			else if (purposeOid.equals(ObjectIdentifier.fromDer(ObjectIdentifier.IPSEC_USER))) {
				ipsecUser = true;
			}
			else if (purposeOid.equals(ObjectIdentifier.fromDer(ObjectIdentifier.ANY_EXTENDED_KEY_USAGE))) {
				anyExtendedKeyUsage = true;
			}
			else if (purposeOid.equals(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_6_1_4_1_311_20_2_2))) {
				this.smartcardLogon = true;
			}
			else {
				purposeOids.add(purposeOid);
			}
		}
	}

	/**
	 * Creates an extended key usage extension from the specified boolean values.
	 */
	public ExtendedKeyUsageExtension(boolean serverAuth, boolean clientAuth, boolean codeSign, boolean emailProt, boolean timeStamp, boolean ocspSign,
			boolean ipsecEndSys, boolean ipsecUser, boolean anyExtKeyUsage, boolean smartcardLogon) {
		// Uses the OID constant that createExtension maps to this class, so decoding the encoded
		// form yields this class again; the extension is always marked critical.
		oid = ObjectIdentifier.fromDer(ObjectIdentifier.SUBJECT_INFO_ACCESS);
		critical = true;
		// There is no parameter for ipsecTunnel, so it stays false and its OID is never written by
		// this constructor.
		this.serverAuth = serverAuth;
		this.clientAuth = clientAuth;
		this.codeSigning = codeSign;
		this.timeStamping = timeStamp;
		this.emailProtection = emailProt;
		this.ocspSigning = ocspSign;
		this.ipsecEndSystem = ipsecEndSys;
		this.ipsecUser = ipsecUser;
		this.anyExtendedKeyUsage = anyExtKeyUsage;
		this.smartcardLogon = smartcardLogon;
		// OIDs are appended in a fixed order, not argument order: with emailProt and timeStamp
		// both true, the timeStamp OID comes before the emailProt OID.
		seq = new Sequence(true);
		if (serverAuth) {
			seq.addElement(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_3_1));
		}
		if (clientAuth) {
			seq.addElement(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_3_2));
		}
		if (codeSign) {
			seq.addElement(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_3_3));
		}
		if (timeStamp) {
			seq.addElement(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_3_8));
		}
		if (emailProt) {
			seq.addElement(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_3_4));
		}
		if (ocspSign) {
			seq.addElement(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_6_1_5_5_7_3_9));
		}
		if (ipsecEndSys) {
			seq.addElement(ObjectIdentifier.fromDer(ObjectIdentifier.IPSEC_END_SYSTEM));
		}
		if (ipsecUser) {
			seq.addElement(ObjectIdentifier.fromDer(ObjectIdentifier.IPSEC_USER));
		}
		if (anyExtKeyUsage) {
			seq.addElement(ObjectIdentifier.fromDer(ObjectIdentifier.ANY_EXTENDED_KEY_USAGE));
		}
		if (smartcardLogon) {
			seq.addElement(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_3_6_1_4_1_311_20_2_2));
		}
		// value is the very Sequence held in seq, so encoding and toIndentedString see the same
		// elements.
		this.value = seq;
	}

	/** Whether the key may sign trust service status lists (id-tsl-kp-tslSigning, 0.4.0.2231.3.0). */
	public boolean isTslSigning() {
		// Searches only purposeOids, because the first constructor files this OID there when no
		// named flag matches it; an instance built from flags therefore always returns false.
		for (ObjectIdentifier purpose : getPurposeOids()) {
			if (purpose.matchesDer(ObjectIdentifier.OID_0_4_0_2231_3_0)) {
				return true;
			}
		}
		return false;
	}

	public boolean isServerAuth() {
		return serverAuth;
	}

	public boolean isClientAuth() {
		return clientAuth;
	}

	public boolean isCodeSigning() {
		return codeSigning;
	}

	public boolean isEmailProtection() {
		return emailProtection;
	}

	public boolean isTimeStamping() {
		return timeStamping;
	}

	public boolean isOcspSigning() {
		return ocspSigning;
	}

	public boolean isIpsecEndSystem() {
		return ipsecEndSystem;
	}

	public boolean isIpsecTunnel() {
		return ipsecTunnel;
	}

	public boolean isIpsecUser() {
		return ipsecUser;
	}

	public boolean isAnyExtendedKeyUsage() {
		return anyExtendedKeyUsage;
	}

	public boolean isSmartcardLogon() {
		return smartcardLogon;
	}

	public List<ObjectIdentifier> getPurposeOids() {
		// Read-only view over the list this object holds; callers cannot add or remove entries
		// through it.
		return Collections.unmodifiableList(purposeOids);
	}

	@Override
	public String toIndentedString(String indent, boolean showCls) throws ParseException {
		StringBuilder sbuf = new StringBuilder();
		String deeperIndent = indent + "    ";
		if (showCls) {
			sbuf.append(indent);
		}
		// Renders from seq rather than the flags, so unrecognized OIDs appear too; each element
		// starts on a new line at deeperIndent.
		for (int i = 0; i < seq.size(); i++) {
			sbuf.append('\n');
			Asn1Object obj = seq.getElement(i);
			sbuf.append(obj.toIndentedString(deeperIndent, true));
		}
		return sbuf.toString();
	}
}
