/*
 * Carries one address book entry in a reply that builds on the result-code message. parse lets the
 * superclass read its leading fields, then decodes the next element as a nested sequence into the
 * entry. writeFields appends the encoded entry after the superclass fields, so both sides keep the
 * same order.
 */
package welroren.secsignersigg;

import java.text.ParseException;

import welroren.mobile.portal.bo.AddressBookEntry;

public class AddressBookEntryMsg extends PortalDesktopResultCodeMsg {

	private AddressBookEntry entry;
	
	public AddressBookEntryMsg(int typeId) {
		super(2082, 1, typeId);
	}
	
	@Override
	public int parse(Sequence seq) throws ParseException {
		int position = 0;
		position = super.parse(seq);

		Asn1Object obj = seq.getElement(position++);
		if (!(obj instanceof Sequence)) {
			 throw new ParseException("Parameter 'entry' is not of type ASNSequenceOrSet", 0);
		}
		this.entry = decodeAddressBookEntry((Sequence) obj);
		
		return position;
	}
	
	@Override
	public void writeFields(Sequence dest) throws ParseException {
		super.writeFields(dest);

		dest.addElement(encodeAddressBookEntry(this.entry));
	}
	
	public void setEntry(AddressBookEntry entry) {
		this.entry = entry;
	}
}
