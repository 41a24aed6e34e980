/*
 * Parses its value the way CRLDistributionPoints does, but getOid always reports CERT_TEMPLATE,
 * whatever identifier was passed in.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class PolicyExtension extends CRLDistributionPoints {

	public PolicyExtension(ObjectIdentifier oid, boolean isCritical, Asn1Object value) throws ParseException {
		super(oid, isCritical, value);
	}

	@Override
	public ObjectIdentifier getOid() {
		return ObjectIdentifier.fromDer(ObjectIdentifier.CERT_TEMPLATE);
	}
}
