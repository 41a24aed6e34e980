/*
 * Request message that names a shared access link to delete by a single integer ID, placed after
 * the PortalRequestMessage fields.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class DeleteSharedAccessLinkMsg extends PortalRequestMessage {

	/** Shared access ID */
	private long sharedAccessId;

	public DeleteSharedAccessLinkMsg(final int msgNumber, final int msgVersion) {
		super(msgNumber, msgVersion);
	}

	@Override
	public String getMessageName() {
		return "DeleteSharedAccessLinkMsg";
	}

	@Override
	public int parse(final Sequence fixedData) throws ParseException {
		int i = super.parse(fixedData);

		final Asn1Object sharedAccessIdParam = fixedData.getElement(i++);
		if (sharedAccessIdParam instanceof AsnInteger) {
			// The decoded integer is narrowed with longValue, which keeps only its low 64 bits, so
			// an out-of-range ID wraps instead of failing the parse.
			this.sharedAccessId = ((AsnInteger) sharedAccessIdParam).toBigInteger().longValue();
		} else {
			throw new ParseException("Parameter 'sharedAccessId' is not of type ASNInteger", 0);
		}

		return i;
	}

	@Override
	public void writeFields(final Sequence vector) throws ParseException {
		super.writeFields(vector);

		// Written at the same position parse reads it from.
		vector.addElement(new AsnInteger(BigInteger.valueOf(this.sharedAccessId)));

	}

	/**
	 * @return the sharedAccessId
	 */
	public long getSharedAccessId() {
		return this.sharedAccessId;
	}

}
