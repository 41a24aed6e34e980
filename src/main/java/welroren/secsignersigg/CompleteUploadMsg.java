/*
 * Request message that carries one object key after the superclass fields. parse takes the element
 * at the position super.parse returned, requires a TeletexString there and returns the advanced
 * position. writeFields appends the key in the same slot.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class CompleteUploadMsg extends PortalRequestMessage {

	private String objectKey;

	public CompleteUploadMsg(int typeId, int messageVersion) {
		super(typeId, messageVersion);
	}
	
	@Override
	public String getMessageName() {
		return "CompleteUploadMsg";
	}
	
	@Override
	public int parse(Sequence seq) throws ParseException {
		int position = 0;
		position = super.parse(seq);
		
		Asn1Object obj = seq.getElement(position++);
		if (!(obj instanceof TeletexString)) {
			 throw new ParseException("Parameter 'objectKey' is not of type ASNUTF8String", 0);
		}
		objectKey = obj.toString();
		
		return position;
	}
	
	@Override
	public void writeFields(Sequence dest) throws ParseException {
		super.writeFields(dest);

		dest.addElement(new TeletexString(objectKey));
	}

	public String getObjectKey() {
		return objectKey;
	}
}
