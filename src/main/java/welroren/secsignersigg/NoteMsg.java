/*
 * Result-code message for a note operation. It holds a required delete flag, then optional
 * context-tagged fields 0 to 4: note id, folder id, parent id, a note object and raw note content.
 * parse checks the tags in ascending order and reads an element only when its tag is the one
 * expected at that turn. writeFields emits each non-null field under the same tag, so a message
 * filled through the setters parses back into the same fields. The setters must be called before
 * writeFields for the values to be written.
 */
package welroren.secsignersigg;

import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;

import welroren.mobile.portal.bo.Note;

public class NoteMsg extends PortalDesktopResultCodeMsg {

	private boolean delete;
	/**
	 * The boxed fields use null for absent; each one that is set is written under its own tag.
	 */
	private Long noteId;
	private Long folderId;
	private Long parentId;
	private Note note;
	private byte[] noteContent;

	public NoteMsg(int typeId) {
		super(2088, 1, typeId);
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
			// Every element after the flag must be a DERTaggedObject; any other type raises
			// ClassCastException rather than ParseException.
			DERTaggedObject tagged = (DERTaggedObject) seq.getElement(position);
			if (tagged.getTagNumber() == 0) {
				this.noteId = ((AsnInteger) tagged.asExplicit()).toBigInteger().longValue();
				position++;
			}
		}
		// Example: for flag, [1] 4, [4] bytes, the tag-0 check skips, the folder id becomes 4, the
		// tag-2 and tag-3 checks skip, and the content is read under tag 4.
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
				// Tag 3 must wrap a sequence, which decodeNote turns into the Note; the raw bytes
				// travel separately under tag 4.
				this.note = decodeNote((Sequence) tagged.asExplicit());
				position++;
			}
		}
		if (seq.size() > position) {
			DERTaggedObject tagged = (DERTaggedObject) seq.getElement(position);
			if (tagged.getTagNumber() == 4) {
				try {
					this.noteContent = ((OctetString) tagged.asExplicit()).getValue();
				} catch (IOException e) {
					// A decoding failure is only logged. noteContent stays null and position still
					// advances, so the parse succeeds without content.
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

		// The flag goes first because parse reads it before any tagged field.
		dest.addElement(AsnBoolean.valueOf(delete));
		
		if (null != this.noteId) {
			dest.addElement(new DERTaggedObject(new AsnInteger(BigInteger.valueOf(this.noteId)), 0, false));
		}
		if (null != this.folderId) {
			dest.addElement(new DERTaggedObject(new AsnInteger(BigInteger.valueOf(this.folderId)), 1, false));
		}
		if (null != this.parentId) {
			dest.addElement(new DERTaggedObject(new AsnInteger(BigInteger.valueOf(this.parentId)), 2, false));
		}
		if (null != this.note) {
			dest.addElement(new DERTaggedObject(encodeNote(note), 3, false));
		}
		if (null != this.noteContent) {
			dest.addElement(new DERTaggedObject(new OctetString(this.noteContent), 4, false));
		}
	}
	
	public void setDelete(boolean delete) {
		this.delete = delete;
	}

	public void setNoteId(Long noteId) {
		this.noteId = noteId;
	}

	public void setFolderId(Long folderId) {
		this.folderId = folderId;
	}

	public void setParentId(Long parentId) {
		this.parentId = parentId;
	}

	public void setNote(Note note) {
		this.note = note;
	}

	public void setNoteContent(byte[] noteContent) {
		this.noteContent = noteContent;
	}
}
