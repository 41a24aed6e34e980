/*
 * Request message carrying an object key and an upload flag, read from and written to a Sequence
 * after the fields handled by PortalRequestMessage. parse and writeFields use the same order, key
 * then flag, so what one side writes the other reads back field by field.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class CancelTransferMsg extends PortalRequestMessage {

	/** Object key */
	private String objectKey;

	/** Upload flag */
	private boolean upload;

	public CancelTransferMsg(final int msgNumber, final int msgVersion) {
		super(msgNumber, msgVersion);
	}

	@Override
	public String getMessageName() {
		return "CancelTransferMsg";
	}

	@Override
	public int parse(final Sequence fixedData) throws ParseException {
		// Reading starts at the index the superclass returns after its own fields. Each field
		// advances it by one, and the final index is returned to the caller.
		int i = super.parse(fixedData);

		final Asn1Object objectKeyParam = fixedData.getElement(i++);
		if (objectKeyParam instanceof TeletexString) {
			this.objectKey = objectKeyParam.toString();
		} else {
			throw new ParseException("Parameter 'objectKey' is not of type ASNUTF8String", 0);
		}

		final Asn1Object uploadParam = fixedData.getElement(i++);
		if (uploadParam instanceof AsnBoolean) {
			this.upload = ((AsnBoolean) uploadParam).getValue();
		} else {
			throw new ParseException("Parameter 'upload' is not of type ASNBoolean", 0);
		}

		return i;
	}

	@Override
	public void writeFields(final Sequence vector) throws ParseException {
		super.writeFields(vector);

		vector.addElement(new TeletexString(this.objectKey));
		vector.addElement(AsnBoolean.valueOf(this.upload));

	}

	/**
	 * @return the objectKey
	 */
	public String getObjectKey() {
		return this.objectKey;
	}

	/**
	 * @return the upload
	 */
	public boolean isUpload() {
		return this.upload;
	}

}
