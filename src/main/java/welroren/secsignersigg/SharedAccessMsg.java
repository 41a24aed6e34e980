/*
 * Result-code message carrying one shared access record, encoded as a nested sequence after the
 * superclass fields. parse decodes it with decodeSharedAccess, and writeFields appends what
 * encodeSharedAccess returns in the same slot.
 */
package welroren.secsignersigg;

import java.text.ParseException;

import welroren.mobile.portal.bo.SharedAccess;

public class SharedAccessMsg extends PortalDesktopResultCodeMsg {

	private SharedAccess sharedAccess;
	
	public SharedAccessMsg(int typeId) {
		super(2030, 1, typeId);
	}
	
	@Override
	public int parse(Sequence seq) throws ParseException {
		int position = 0;
		position = super.parse(seq);

		Asn1Object obj = seq.getElement(position++);
		if (!(obj instanceof Sequence)) {
			 throw new ParseException("Parameter 'sharedAccess' is not of type ASNSequenceOrSet", 0);
		}
		// Any exception from decoding, checked or unchecked, becomes a ParseException carrying its
		// message, so callers see a single failure type.
		try {
			sharedAccess = decodeSharedAccess((Sequence) obj);
		} catch (Exception e) {
			throw new ParseException("Could not decode a donored shared access: " + e.getMessage(), 0);
		}
		
		return position;
	}
	
	@Override
	public void writeFields(Sequence dest) throws ParseException {
		super.writeFields(dest);

		dest.addElement(encodeSharedAccess(sharedAccess));
	}
	
	public void setSharedAccess(SharedAccess sharedAccess) {
		this.sharedAccess = sharedAccess;
	}
}
