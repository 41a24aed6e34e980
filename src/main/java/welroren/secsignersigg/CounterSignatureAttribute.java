package welroren.secsignersigg;

import java.text.ParseException;

/**
 * The counter signature attribute (RFC 5652, 11.4): unsigned attribute whose values are
 * SignerInfos that sign the signature value of the signer.
 */
public class CounterSignatureAttribute extends CmsAttribute {

	private final CmsSignerInfo[] counterSignatures;

	protected CounterSignatureAttribute(Sequence values) throws ParseException {
		super(ObjectIdentifier.fromDer(ObjectIdentifier.OID_1_2_840_113549_1_9_6), values);
		// One SignerInfo per attribute value. Each value must be a Sequence, otherwise the cast
		// throws ClassCastException. An empty value set gives an empty array.
		counterSignatures = new CmsSignerInfo[values.size()];
		for (int i = 0; i < counterSignatures.length; i++) {
			// counter signatures have no archive digest of their own; the signer hands it on
			counterSignatures[i] = new CmsSignerInfo((Sequence) values.getElement(i), false);
		}
	}

	/**
	 * @return the counter signatures
	 */
	public CmsSignerInfo[] getCounterSignatures() {
		return counterSignatures;
	}
}
