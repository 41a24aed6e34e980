/*
 * Request message carrying the id that an address book entry describes, plus a note. Both are
 * TeletexString elements that follow the superclass fields. parse and writeFields handle them in
 * the same order, id then note. parse returns the position after the note, so reading can continue
 * from there.
 */
package welroren.secsignersigg;

import java.text.ParseException;

public class CreateUpdateAddressBookEntryMsg extends PortalRequestMessage {

	private String describedSecSignId;
	private String note;

	public CreateUpdateAddressBookEntryMsg(int typeId, int messageVersion) {
		super(typeId, messageVersion);
	}
	
	@Override
	public String getMessageName() {
		return "CreateUpdateAddressBookEntryMsg";
	}
	
	@Override
	public int parse(Sequence seq) throws ParseException {
		int position = 0;
		position = super.parse(seq);
		
		Asn1Object obj = seq.getElement(position++);
		if (!(obj instanceof TeletexString)) {
			 throw new ParseException("Parameter 'describedSecSignId' is not of type ASNUTF8String", 0);
		}
		this.describedSecSignId = obj.toString();
		
		// The note is a fixed element of the layout, not an optional one: a non-string element in
		// this slot fails the whole parse rather than leaving note null.
		obj = seq.getElement(position++);
		if (!(obj instanceof TeletexString)) {
			 throw new ParseException("Parameter 'note' is not of type ASNUTF8String", 0);
		}
		this.note = obj.toString();
		
		return position;
	}
	
	@Override
	public void writeFields(Sequence dest) throws ParseException {
		super.writeFields(dest);

		dest.addElement(new TeletexString(describedSecSignId));
		dest.addElement(new TeletexString(note));
	}

	public String getDescribedSecSignId() {
		return describedSecSignId;
	}

	public String getNote() {
		return note;
	}
}
