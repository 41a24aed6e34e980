/*
 * A certificate extension that wraps an Asn1Object as its value and renders itself by delegating
 * toIndentedString to that object. The one-argument constructor fixes the OID to
 * ObjectIdentifier.DEFAULT_ADAPTER_OID and marks the extension non-critical; the three-argument
 * one takes both values from the caller.
 */
package welroren.secsignersigg;

import java.text.ParseException;

/**
 * 
 * Non-critical certificate extension that delegates its indented string form to a wrapped object.
 */
public class StringTransformAdapter extends CertificateExtension {

	public StringTransformAdapter(Asn1Object delegate) {
		oid = ObjectIdentifier.fromDer(ObjectIdentifier.DEFAULT_ADAPTER_OID);
		critical = false;
		this.value = delegate;
	}

	public StringTransformAdapter(final ObjectIdentifier oid, final boolean critical, Asn1Object delegate) {
		this.oid = oid;
		this.critical = critical;
		this.value = delegate;
	}

	public Asn1Object getDelegate() {
		return value;
	}

	@Override
	public String toIndentedString(final String indentation, final boolean skip_first_indentation) throws ParseException {
		return value.toIndentedString(indentation, skip_first_indentation);
	}
}
