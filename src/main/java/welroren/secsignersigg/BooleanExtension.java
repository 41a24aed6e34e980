/*
 * Holds a certificate extension whose value is an ASN.1 BOOLEAN, keeps the decoded flag and
 * renders it as "true" or "false".
 */
package welroren.secsignersigg;

public class BooleanExtension extends CertificateExtension {

	private boolean booleanValue;

	public BooleanExtension(ObjectIdentifier oid, boolean isCritical, Asn1Object iValue) {
		this.oid = oid;
		critical = isCritical;
		value = iValue;
		// The value must be an AsnBoolean; any other type throws ClassCastException here.
		booleanValue = ((AsnBoolean) iValue).getValue();
	}

	@Override
	public ObjectIdentifier getOid() {
		return oid;
	}

	public boolean getBooleanValue() {
		return booleanValue;
	}

	@Override
	public String toIndentedString(String indent, boolean showCls) {
		StringBuilder sbuf = new StringBuilder();
		if (showCls) {
			sbuf.append(indent);
		}
		sbuf.append(booleanValue);
		return sbuf.toString();
	}
}
