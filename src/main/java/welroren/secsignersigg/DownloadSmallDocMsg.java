/*
 * Request message carrying one document ID as an integer after the PortalRequestMessage fields.
 * parse and writeFields place it at the same position.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class DownloadSmallDocMsg extends PortalRequestMessage {

	/** ID of the document to be downloaded */
	private long docId;

	public DownloadSmallDocMsg(final int msgNumber, final int msgVersion) {
		super(msgNumber, msgVersion);
	}

	@Override
	public String getMessageName() {
		return "DownloadSmallDocMsg";
	}

	@Override
	public int parse(final Sequence fixedData) throws ParseException {
		int i = super.parse(fixedData);

		final Asn1Object docIdParam = fixedData.getElement(i++);
		if (docIdParam instanceof AsnInteger) {
			// Decoded via BigInteger.longValue, which keeps the low 64 bits, so out-of-range IDs
			// wrap instead of causing a ParseException.
			this.docId = ((AsnInteger) docIdParam).toBigInteger().longValue();
		} else {
			throw new ParseException("Parameter 'docId' is not of type ASNInteger", 0);
		}

		return i;
	}

	@Override
	public void writeFields(final Sequence vector) throws ParseException {
		super.writeFields(vector);

		vector.addElement(new AsnInteger(BigInteger.valueOf(this.docId)));

	}

	/**
	 * @return the docId
	 */
	public long getDocId() {
		return this.docId;
	}

}
