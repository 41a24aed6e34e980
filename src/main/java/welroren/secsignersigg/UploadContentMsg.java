/*
 * Result message with fixed number 2102 and version 1 holding raw content bytes after the
 * PortalDesktopResultCodeMsg fields. It has the same layout as DocumentContentMsg and differs only
 * in message number.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.text.ParseException;

public class UploadContentMsg extends PortalDesktopResultCodeMsg {

	/** Content */
	private byte[] content;

	public UploadContentMsg(final int procId) {
		// message number and version
		super(2102, 1, procId);
	}

	@Override
	public int parse(final Sequence fixedData) throws ParseException {
		int i = super.parse(fixedData);

		final Asn1Object contentParam = fixedData.getElement(i++);
		if (contentParam instanceof OctetString) {
			try {
				this.content = ((OctetString) contentParam).getValue();
			} catch (final IOException e) {
				// The IOException from the octet string is rethrown as a ParseException at offset
				// 0, so callers of parse see a single failure type.
				throw new ParseException("Could not parse the content: " + e.getMessage(), 0);
			}
		} else {
			throw new ParseException("Parameter 'content' is not of type ASNOctetString", 0);
		}

		return i;
	}

	@Override
	public void writeFields(final Sequence vector) throws ParseException {
		super.writeFields(vector);
		vector.addElement(new OctetString(this.content));
	}

	/**
	 * @param content
	 *            the content to set
	 */
	public void setContent(final byte[] content) {
		this.content = content;
	}

}
