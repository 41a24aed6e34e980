/*
 * Request message to create, update or delete a note. It holds a required delete flag, then up to
 * four optional context-tagged values: note id, folder id, parent id and note bytes. parse reads
 * the flag, then checks the next element once for each tag 0 to 3 in turn, advancing only on a
 * match. writeFields emits only the non-null values, under the same tags and in the same order.
 * Tags must therefore come in ascending order; an element whose tag does not match at its turn is
 * left unread by the remaining checks.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

public class CreateUpdateDeleteNoteMsg extends PortalRequestMessage {

	private boolean delete;
	/**
	 * Boxed Long so that null can mean absent; writeFields leaves a null value out entirely
	 * instead of writing a default.
	 */
	private Long noteId;
	private Long folderId;
	private Long parentId;
	private byte[] noteContent;
	
	public CreateUpdateDeleteNoteMsg(int typeId, int messageVersion) {
		super(typeId, messageVersion);
	}
	
	@Override
	public String getMessageName() {
		return "CreateUpdateDeleteNoteMsg";
	}
	
	@Override
	public int parse(Sequence seq) throws ParseException {
		int position = 0;
		position = super.parse(seq);
		
		Asn1Object obj = seq.getElement(position++);
		if (!(obj instanceof AsnBoolean)) {
			 throw new ParseException("Parameter 'delete' is not of type ASNBoolean", 0);
		}
		delete = ((AsnBoolean) obj).getValue();

		// optional fields, each present only if its tag follows in order
		if (seq.size() > position) {
			// The cast assumes every element after the flag is a DERTaggedObject; any other type
			// there raises ClassCastException, not ParseException.
			DERTaggedObject tagged = (DERTaggedObject) seq.getElement(position);
			if (tagged.getTagNumber() == 0) {
				this.noteId = ((AsnInteger) tagged.asExplicit()).toBigInteger().longValue();
				position++;
			}
		}
		// Example: for flag, [0] 7, [2] 9 the note id becomes 7, the tag-1 check sees tag 2 and
		// skips, the parent id becomes 9, and the returned position is two past the flag.
		if (seq.size() > position) {
			DERTaggedObject tagged = (DERTaggedObject) seq.getElement(position);
			if (tagged.getTagNumber() == 1) {
				this.folderId = ((AsnInteger) tagged.asExplicit()).toBigInteger().longValue();
				position++;
			}
		}
		if (seq.size() > position) {
			DERTaggedObject tagged = (DERTaggedObject) seq.getElement(position);
			if (tagged.getTagNumber() == 2) {
				this.parentId = ((AsnInteger) tagged.asExplicit()).toBigInteger().longValue();
				position++;
			}
		}
		if (seq.size() > position) {
			DERTaggedObject tagged = (DERTaggedObject) seq.getElement(position);
			if (tagged.getTagNumber() == 3) {
				try {
					this.noteContent = ((OctetString) tagged.asExplicit()).getValue();
				} catch (IOException e) {
					// A failure reading the bytes is only logged. noteContent stays null and
					// position still moves past the element, so the parse succeeds without
					// content.
					Logger.logTrace("Can't decode Note: " + e.getMessage());
				}
				position++;
			}
		}
		
		return position;
	}
	
	@Override
	public void writeFields(Sequence dest) throws ParseException {
		super.writeFields(dest);

		// The flag is always written first because parse requires it before any tagged field.
		dest.addElement(AsnBoolean.valueOf(this.delete));

		if (null != this.noteId) {
			dest.addElement(new DERTaggedObject(new AsnInteger(BigInteger.valueOf(this.noteId)), 0, false));
		}
		if (null != this.folderId) {
			dest.addElement(new DERTaggedObject(new AsnInteger(BigInteger.valueOf(this.folderId)), 1, false));
		}
		if (null != this.parentId) {
			dest.addElement(new DERTaggedObject(new AsnInteger(BigInteger.valueOf(this.parentId)), 2, false));
		}
		if (null != this.noteContent) {
			dest.addElement(new DERTaggedObject(new OctetString(this.noteContent), 3, false));
		}
	}

	public boolean getDelete() {
		return delete;
	}

	public Long getNoteId() {
		return noteId;
	}

	public Long getFolderId() {
		return folderId;
	}

	public Long getParentId() {
		return parentId;
	}

	public byte[] getNoteContent() {
		return noteContent;
	}
}
