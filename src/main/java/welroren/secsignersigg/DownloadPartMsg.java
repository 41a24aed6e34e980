/*
 * Request message naming a stored object by key, plus a part number within it. Both follow the
 * PortalRequestMessage fields, key first, in parse and writeFields alike.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;

public class DownloadPartMsg extends PortalRequestMessage {

	/** Object key */
	private String objectKey;

	/** Part no */
	private int partNo;

	public DownloadPartMsg(final int msgNumber, final int msgVersion) {
		super(msgNumber, msgVersion);
	}

	@Override
	public String getMessageName() {
		return "DownloadPartMsg";
	}

	@Override
	public int parse(final Sequence fixedData) throws ParseException {
		int i = super.parse(fixedData);

		final Asn1Object objectKeyParam = fixedData.getElement(i++);
		if (objectKeyParam instanceof TeletexString) {
			this.objectKey = objectKeyParam.toString();
		} else {
			throw new ParseException("Parameter 'objectKey' is not of type ASNUTF8String", 0);
		}

		final Asn1Object partNoParam = fixedData.getElement(i++);
		if (partNoParam instanceof AsnInteger) {
			// intValue keeps only the low 32 bits of the decoded integer, so a part number of 2^31
			// arrives as -2147483648.
			this.partNo = ((AsnInteger) partNoParam).toBigInteger().intValue();
		} else {
			throw new ParseException("Parameter 'partNo' is not of type ASNInteger", 0);
		}

		return i;
	}

	@Override
	public void writeFields(final Sequence vector) throws ParseException {
		super.writeFields(vector);

		vector.addElement(new TeletexString(this.objectKey));
		// BigInteger.valueOf widens the int part number, so the encoded integer matches what parse
		// narrows back.
		vector.addElement(new AsnInteger(BigInteger.valueOf(this.partNo)));

	}

	/**
	 * @return the objectKey
	 */
	public String getObjectKey() {
		return this.objectKey;
	}

	/**
	 * @return the partNo
	 */
	public int getPartNo() {
		return this.partNo;
	}

}
