/*
 * Result-code message carrying one folder. parse requires a folder sequence after the superclass
 * fields and decodes it with decodeFolder. writeFields appends the encoded folder only when one is
 * set, so a message without a folder writes nothing in that slot.
 */
package welroren.secsignersigg;

import java.text.ParseException;

import welroren.mobile.portal.bo.Folder;

public class FolderMsg extends PortalDesktopResultCodeMsg {

	private Folder folder;

	public FolderMsg(int typeId) {
		super(2014, 1, typeId);
	}
	
	@Override
	public int parse(Sequence seq) throws ParseException {
		int position = 0;
		position = super.parse(seq);

		Asn1Object obj = seq.getElement(position++);
		if (!(obj instanceof Sequence)) {
			 throw new ParseException("Parameter 'folder' is not of type ASNSequenceOrSet", 0);
		}
		this.folder = decodeFolder((Sequence) obj);
		
		return position;
	}
	
	@Override
	public void writeFields(Sequence dest) throws ParseException {
		super.writeFields(dest);

		if (folder != null) {
			dest.addElement(encodeFolder(this.folder));
		}
	}
	
	public void setFolder(Folder folder) {
		this.folder = folder;
	}
}
