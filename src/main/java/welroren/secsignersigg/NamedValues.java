package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;

/** A name with a list of values, encodable as an ASN.1 sequence. */
public class NamedValues {
	private String name;
	private byte[][] values;

	/**
	 * Encodes as SEQUENCE { name OCTET STRING, values }, with name converted as UTF-8 and each
	 * value as raw bytes.
	 */
	public Sequence toAsn1() {
		Sequence asn1Values = new Sequence(true);
		asn1Values.addElement(new OctetString(name.getBytes(StandardCharsets.UTF_8)));
		// The values use a sequence built with false rather than true, unlike the outer sequence.
		Sequence allValues = new Sequence(false);
		for (byte[] d : values) {
			allValues.addElement(new OctetString(d));
		}
		asn1Values.addElement(allValues);
		return asn1Values;
	}
}
