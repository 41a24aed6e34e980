/*
 * Request message that names a parent folder id and an ordered list of folder names. parse reads
 * the integer, then a nested sequence in which every element must be a TeletexString, and fails on
 * the first element that is not. writeFields rebuilds the nested sequence from the list, so list
 * order is kept on both sides.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class CreateFolderHierarchyMsg extends PortalRequestMessage {

	private long parentFolderId;
	private List<String> folderSeq = new LinkedList<String>();

	public CreateFolderHierarchyMsg(int typeId, int messageVersion) {
		super(typeId, messageVersion);
	}
	
	@Override
	public String getMessageName() {
		return "CreateFolderHierarchyMsg";
	}
	
	@Override
	public int parse(Sequence seq) throws ParseException {
		int position = 0;
		position = super.parse(seq);
		
		Asn1Object obj = seq.getElement(position++);
		if (!(obj instanceof AsnInteger)) {
			 throw new ParseException("Parameter 'parentFolderId' is not of type ASNInteger", 0);
		}
		// longValue keeps only the low 64 bits, so an integer outside the long range arrives
		// altered rather than rejected.
		parentFolderId = ((AsnInteger) obj).toBigInteger().longValue();
		
		obj = seq.getElement(position++);
		if (!(obj instanceof Sequence)) {
			 throw new ParseException("Parameter 'folderSeq' is not of type ASNSequenceOrSet", 0);
		}
		Sequence tempSeq = (Sequence) obj;
		// Clearing first means a repeated parse on the same object replaces the list instead of
		// appending to it; an empty nested sequence leaves the list empty.
		this.folderSeq.clear();
		for (int i =0;i < tempSeq.size(); i++) {
			obj = tempSeq.getElement(i);
			if (!(obj instanceof TeletexString)) {
				 throw new ParseException("Parameter 'folderSeqParam' is not of type ASNUTF8String", 0);
			}
			this.folderSeq.add(obj.toString());
		}
		
		return position;
	}
	
	@Override
	public void writeFields(Sequence dest) throws ParseException {
		super.writeFields(dest);
		
		dest.addElement(new AsnInteger(BigInteger.valueOf(parentFolderId)));
		Sequence seq = new Sequence(true);
		for (Iterator<String> it = folderSeq.iterator(); it.hasNext();) {
			seq.addElement(new TeletexString(it.next()));
		}
		dest.addElement(seq);
	}

	public long getParentFolderId() {
		return parentFolderId;
	}

	/**
	 * Returns the list object itself, so changes made by the caller show up in the next
	 * writeFields.
	 */
	public List<String> getFolderSeq() {
		return folderSeq;
	}
}
