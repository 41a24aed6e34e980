/*
 * Carries the contents of one folder as a result-code response: a folder id, then one sequence
 * holding a list of documents and a list of messages, plus an optional list of subfolders. parse
 * reads the mandatory fields right after those the superclass consumes, and writeFields emits them
 * in the same positions, so the two must change together. The subfolder list travels as a tagged
 * optional element; applyTagged reads it and writeOptionalFields writes it. All three lists are
 * instance state: the add methods fill them before writing, and parsing clears and refills them.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.LinkedList;

import welroren.mobile.portal.bo.Folder;
import welroren.mobile.portal.bo.SdeDocument;
import welroren.mobile.portal.bo.SdeMessage;

public class FolderContentMsg extends PortalDesktopResultCodeMsg {
	private long folderId;
	private LinkedList<SdeDocument> documents = new LinkedList<SdeDocument>();
	private LinkedList<SdeMessage> messages = new LinkedList<SdeMessage>();
	private LinkedList<Folder> folders = new LinkedList<Folder>();
	
	public FolderContentMsg(int majorcomponent) {
		super(2012,1,majorcomponent);
	}
	
	@Override
	public int parse(Sequence seq) throws ParseException {
		// The superclass reads its own leading fields and returns the first index left for this
		// class. For example, a returned 3 puts folderId at element 3 and the content sequence at
		// element 4, and parse then returns 5.
		int retVal = super.parse(seq);
		int parameterIndex = retVal;
		
		Asn1Object oFolderId = seq.getElement(parameterIndex++);
		if (oFolderId instanceof AsnInteger) {
			// BigInteger.longValue keeps only the low 64 bits, so an id outside the long range is
			// accepted without error.
			folderId = ((AsnInteger) oFolderId).toBigInteger().longValue();
		}
		else {
			throw new ParseException("Parameter 'folderID' is not of type ASNInteger", 0);
		}
		
		Asn1Object oFolderContentSeq = seq.getElement(parameterIndex++);
		if (oFolderContentSeq instanceof Sequence) {
			int subIndex = 0;
			// The content sequence is read by position: element 0 holds the documents and element
			// 1 the messages, and any further elements are ignored.
			Sequence folderContentSeq = (Sequence)oFolderContentSeq;
			
			// first part => SDEDocuments
			Asn1Object oDocumentsSeq = folderContentSeq.getElement(subIndex++);
			if (oDocumentsSeq instanceof Sequence) {
				Sequence documentsSeq = (Sequence) oDocumentsSeq;
				// Cleared before filling, so parsing into a reused object replaces its earlier
				// documents instead of appending to them.
				documents.clear();
				for (int i=0;i<documentsSeq.size();i++) {
					Asn1Object oDocSeq = documentsSeq.getElement(i);
					// An entry that is not itself a sequence aborts the whole parse, and documents
					// then holds only the entries decoded before it.
					if (oDocSeq instanceof Sequence) {
						Sequence docSeq = (Sequence) oDocSeq;
						SdeDocument doc = decodeDocument(docSeq);
						documents.add(doc);
					}
					else {
						throw new ParseException("Parameter 'docSeq' is not of type ASNSequenceOrSet", 0);
					}
				}				
			}
			else {
				throw new ParseException("Parameter 'documentsSeq' is not of type ASNSequenceOrSet", 0);
			}
			
			// second part => SDEMessages
			Asn1Object oMessagesSeq = folderContentSeq.getElement(subIndex);
			if (oMessagesSeq instanceof Sequence) {
				Sequence messagesSeq = (Sequence) oMessagesSeq;
				messages.clear();
				for (int i=0;i<messagesSeq.size();i++) {
					Asn1Object oMsgSeq = messagesSeq.getElement(i);
					if (oMsgSeq instanceof Sequence) {
						Sequence msgSeq = (Sequence) oMsgSeq;
						SdeMessage msg = decodeMessage(msgSeq);
						messages.add(msg);
					}
					else {
						throw new ParseException("Parameter 'msgSeq' is not of type ASNSequenceOrSet", 0);
					}
				}				
			}
			else {
				throw new ParseException("Parameter 'messagesSeq' is not of type ASNSequenceOrSet", 0);
			}
		}
		else {
			throw new ParseException("Parameter 'folderContentSeq' is not of type ASNSequenceOrSet", 0);
		}
		
		return parameterIndex;
	}

	@Override
	public void writeFields(Sequence retVal) throws ParseException {
		super.writeFields(retVal);
		
		retVal.addElement(new AsnInteger(BigInteger.valueOf(folderId)));
				
		Sequence folderContentSeq = new Sequence(true);
		
		Sequence documentsSeq = new Sequence(true);
		folderContentSeq.addElement(documentsSeq);
		for (SdeDocument doc : documents) {
			documentsSeq.addElement(encodeDocument(doc));
		}
		
		Sequence messagesSeq = new Sequence(true);
		folderContentSeq.addElement(messagesSeq);
		for (SdeMessage msg : messages) {
			messagesSeq.addElement(encodeMessage(msg));
		}

        retVal.addElement(folderContentSeq);
	}
	
	@Override
	public void applyTagged(DERTaggedObject tagged) throws ParseException {
		// Tags 0 and 60001 are handled alike as the folder list; any other tag goes to the
		// superclass so that its optional fields are still applied.
		switch (tagged.getTagNumber()) {
		case 0:
		case 60001: {
			// 16 is the universal tag of a SEQUENCE
			Sequence folderSeq = (Sequence) tagged.asImplicit(16);
			
			folders.clear();
			for (int i=0;i<folderSeq.size();i++) {
				Asn1Object oFolderSeq = folderSeq.getElement(i);
				if (oFolderSeq instanceof Sequence) {
					Sequence sequence = (Sequence) oFolderSeq;
					Folder folder = decodeFolder(sequence);
					folders.add(folder);
				}
				else {
					throw new ParseException("Parameter 'folderSeq' is not of type ASNSequenceOrSet", 0);
				}
			}		

			break;
		}
		default: {
			super.applyTagged(tagged);
		}
											
		}
	}
	
	@Override
	public void writeOptionalFields(Sequence retVal) {
		super.writeOptionalFields(retVal);
		
		// An empty list writes no tagged element, so a reader gets no folder tag and leaves its
		// own folder list as it was.
		if (!folders.isEmpty()) {
			Sequence foldersSeq = new Sequence(true);
			for (Folder folder : folders) {
				try {
					foldersSeq.addElement(encodeFolder(folder));
				} catch (ParseException e) {
					// A folder that fails to encode is logged and skipped, so the written list can
					// be shorter than folders without the caller being told.
					Logger.logException(e);
				}
			}
			// This is written under tag 60001; applyTagged reads both that tag and tag 0, so a
			// written list is read back by this class.
			retVal.addElement(new DERTaggedObject(foldersSeq,60001,true));
		}
	}
	
	public void addDocument(SdeDocument document) {
		documents.add(document);
	}

	public void addMessage(SdeMessage msg) {
		this.messages.add(msg);
	}

	public void addFolder(Folder folder) {
		folders.add(folder);
	}

	public void setFolderId(long l) {
		this.folderId = l;
	}
}
