/*
 * Result-code message carrying a list of folders as one nested sequence of per-folder sequences.
 * parse decodes each inner sequence through decodeFolder, in order. writeFields encodes each
 * folder back the same way, so list order survives a round trip.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import welroren.mobile.portal.bo.Folder;

public class FolderListMsg extends PortalDesktopResultCodeMsg {

	private List<Folder> folders= new LinkedList<Folder>();

	public FolderListMsg(int typeId) {
		super(2076, 1, typeId);
	}
	
	@Override
	public int parse(Sequence seq) throws ParseException {
		int position = 0;
		position = super.parse(seq);

		Asn1Object obj = seq.getElement(position++);
		if (!(obj instanceof Sequence)) {
			 throw new ParseException("Parameter 'folderSeq' is not of type ASNSequenceOrSet", 0);
		}
		Sequence folderSeq= (Sequence) obj;
		// Clearing keeps a repeated parse from appending to earlier results; an empty outer
		// sequence gives an empty list.
		this.folders.clear();
		for (int i =0;i < folderSeq.size(); i++) {
			obj = folderSeq.getElement(i);
			if (!(obj instanceof Sequence)) {
				 throw new ParseException("Parameter 'folderSeqParam' is not of type ASNSequenceOrSet", 0);
			}
			Sequence tempSeq = (Sequence) obj;
			this.folders.add(decodeFolder(tempSeq));
		}
		
		return position;
	}
	
	@Override
	public void writeFields(Sequence dest) throws ParseException {
		super.writeFields(dest);

		Sequence folderSeq = new Sequence(true);
		for (Folder folder : this.folders) {
			folderSeq.addElement(encodeFolder(folder));
		}
		dest.addElement(folderSeq);
	}
	
	/**
	 * Stores the caller's list, not a copy; it must be non-null for writeFields to iterate it.
	 */
	public void setFolders(List<Folder> folders) {
		this.folders = folders;
	}
}
