/*
 * Result message with fixed number 2057 and version 1 that carries an object key and an upload
 * flag after the PortalDesktopResultCodeMsg fields. This is the same pair that CancelTransferMsg
 * holds. Setters fill it for writeFields, and parse reads the key, then the flag.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class ObjectUploadMsg extends PortalDesktopResultCodeMsg {

	/** Object key */
	private String objectKey;

	/** Upload flag */
	private boolean upload;

	public ObjectUploadMsg(final int procId) {
		// message number and version
		super(2057, 1, procId);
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

		// The key is written as a TeletexString because parse only accepts that type at this
		// position. Another string type would fail on read-back.
		vector.addElement(new TeletexString(this.objectKey));
		vector.addElement(AsnBoolean.valueOf(this.upload));

	}

	/**
	 * @param objectKey
	 *            the objectKey to set
	 */
	public void setObjectKey(final String objectKey) {
		this.objectKey = objectKey;
	}

	/**
	 * @param upload
	 *            the upload to set
	 */
	public void setUpload(final boolean upload) {
		this.upload = upload;
	}

}
