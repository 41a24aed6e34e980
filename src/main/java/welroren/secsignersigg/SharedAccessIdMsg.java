/*
 * Result message with fixed number 2032 and version 1 that returns one shared access ID as an
 * integer after the PortalDesktopResultCodeMsg fields. setSharedAccessId fills it for writeFields,
 * and parse reads it back.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class SharedAccessIdMsg extends PortalDesktopResultCodeMsg {

	/** ID of the shared access */
	private long sharedAccessId;

	public SharedAccessIdMsg(final int procId) {
		// message number and version
		super(2032, 1, procId);
	}

	@Override
	public int parse(final Sequence fixedData) throws ParseException {
		int i = super.parse(fixedData);

		final Asn1Object sharedAccessIdParam = fixedData.getElement(i++);
		if (sharedAccessIdParam instanceof AsnInteger) {
			// longValue keeps the low 64 bits, so an ID outside the long range wraps rather than
			// failing the parse.
			this.sharedAccessId = ((AsnInteger) sharedAccessIdParam).toBigInteger().longValue();
		} else {
			throw new ParseException("Parameter 'sharedAccessId' is not of type ASNInteger", 0);
		}

		return i;
	}

	@Override
	public void writeFields(final Sequence vector) throws ParseException {
		super.writeFields(vector);

		vector.addElement(new AsnInteger(BigInteger.valueOf(this.sharedAccessId)));

	}

	/**
	 * @param sharedAccessId
	 *            the sharedAccessId to set
	 */
	public void setSharedAccessId(final long sharedAccessId) {
		this.sharedAccessId = sharedAccessId;
	}

}
