/*
 * Holds an extension whose value is a single ASN.1 INTEGER and renders it as "SkipCerts = n",
 * ignoring the indent arguments.
 */
package welroren.secsignersigg;

import java.math.BigInteger;

public class InhibitAnyPolicyExtension extends CertificateExtension {

	private BigInteger skipCerts;

	public InhibitAnyPolicyExtension(ObjectIdentifier _oid, boolean _isCritical, Asn1Object _val) {
		oid = _oid;
		critical = _isCritical;
		value = _val;
		skipCerts = ((AsnInteger) _val).toBigInteger();
	}

	@Override
	public String toIndentedString(String indent, boolean showCls) {
		return "SkipCerts = " + skipCerts;
	}
}
