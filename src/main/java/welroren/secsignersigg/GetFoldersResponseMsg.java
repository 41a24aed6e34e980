/*
 * Answers a folder request with two mandatory lists after the superclass fields: folders first,
 * then shared accesses. parse decodes each list entry by entry, and writeFields emits them in the
 * same positions. writeFields writes both sequences even when they are empty, and parse accepts an
 * empty one as zero entries. Both lists are instance state: addFolder and addSharedAccess fill
 * them before writing, and parse clears them before refilling.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import welroren.mobile.portal.bo.Folder;
import welroren.mobile.portal.bo.SharedAccess;

public class GetFoldersResponseMsg extends PortalDesktopResultCodeMsg {
	private List<Folder> folders = new LinkedList<Folder>();
	private List<SharedAccess> sharedAccesses = new LinkedList<SharedAccess>();
	
	public GetFoldersResponseMsg(int majorcomponent) {
		super(2010,1,majorcomponent);
	}
	
	@Override
	public int parse(Sequence seq) throws ParseException {
		int retVal = super.parse(seq);
		int parameterIndex = retVal;
		
		Asn1Object oSequenceOfFolders = seq.getElement(parameterIndex++);
		if (oSequenceOfFolders instanceof Sequence) {
			Sequence foldersSequence = (Sequence) oSequenceOfFolders;
			// Cleared first, so parsing into a reused object replaces its folders rather than
			// adding to them.
			folders.clear();
			for (int i=0;i<foldersSequence.size();i++) {
				Asn1Object oFolderSequence = foldersSequence.getElement(i);
				// A non-sequence entry aborts the parse, leaving folders with only the entries
				// decoded before it.
				if (oFolderSequence instanceof Sequence) {
					Sequence sequence = (Sequence) oFolderSequence;
					Folder folder = decodeFolder(sequence);
					folders.add(folder);
				}
				else {
					throw new ParseException("Parameter 'folderSeq' is not of type ASNSequenceOrSet", 0);
				}
			}		
		}
		else {
			throw new ParseException("Parameter 'foldersSeq' is not of type ASNSequenceOrSet", 0);
		}
		
		Asn1Object oSequenceOfDonoredSharedAccesses = seq.getElement(parameterIndex++);
		if (oSequenceOfDonoredSharedAccesses instanceof Sequence) {
			Sequence donoredSharedAccessSequence = (Sequence) oSequenceOfDonoredSharedAccesses;
			sharedAccesses.clear();
			for (int i=0;i<donoredSharedAccessSequence.size();i++) {
				Asn1Object oDonoredSharedAccessSequence = donoredSharedAccessSequence.getElement(i);
				if (oDonoredSharedAccessSequence instanceof Sequence) {
					Sequence sequence = (Sequence) oDonoredSharedAccessSequence;
					// Any exception from decodeSharedAccess, checked or unchecked, becomes a
					// ParseException carrying its message, so callers handle only ParseException
					// for this list.
					try {
						SharedAccess sharedaccess = decodeSharedAccess(sequence);
						sharedAccesses.add(sharedaccess);
					} catch (Exception e) {
						throw new ParseException("Could not decode a donored shared access: "+e.getMessage(), 0);
					}
				}
				else {
					throw new ParseException("Parameter 'donoredSharedAccessSeqParam' is not of type ASNSequenceOrSet", 0);
				}
			}		
		}
		else {
			throw new ParseException("Parameter 'donoredSharedAccessSeq' is not of type ASNSequenceOrSet", 0);
		}
		
		
		// Two elements past the superclass fields, for example 5 when the superclass returned 3.
		return parameterIndex;
	}

	@Override
	public void writeFields(Sequence retVal) throws ParseException {
		super.writeFields(retVal);
		
		Sequence foldersSequence = new Sequence(true);
		retVal.addElement(foldersSequence);
		for (Folder folder : folders) {
			foldersSequence.addElement(encodeFolder(folder));
		}
		
		Sequence donoredSharedAccessSequence = new Sequence(true);
		retVal.addElement(donoredSharedAccessSequence);
		for (SharedAccess sharedAccess : sharedAccesses) {
			donoredSharedAccessSequence.addElement(encodeSharedAccess(sharedAccess));
		}		
	}

	public void addFolder(Folder folder) {
		this.folders.add(folder);
	}

	public void addSharedAccess(SharedAccess sa) {
		this.sharedAccesses.add(sa);
	}
}
