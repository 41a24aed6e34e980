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
	public Asn1Sequence toAsn1() {
		Asn1Sequence asn1Values = new Asn1Sequence(true);
		asn1Values.addElement(new Asn1OctetString(name.getBytes(StandardCharsets.UTF_8)));
		// The values use a sequence built with false rather than true, unlike the outer sequence.
		Asn1Sequence allValues = new Asn1Sequence(false);
		for (byte[] d : values) {
			allValues.addElement(new Asn1OctetString(d));
		}
		asn1Values.addElement(allValues);
		return asn1Values;
	}
}
