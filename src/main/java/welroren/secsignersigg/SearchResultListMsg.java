/*
 * Carries a search result: the key words searched for plus the folders, documents and messages
 * found, each as a nested sequence after the PortalDesktopResultCodeMsg fields. writeFields
 * appends the four sequences in the order key words, folders, documents, messages, and parse reads
 * them back in the same order, so both methods must be changed together. Folder, document and
 * message entries are converted by the inherited encode and decode helpers. The setters install
 * the lists that writeFields sends and that a later parse refills.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import welroren.mobile.portal.bo.Folder;
import welroren.mobile.portal.bo.SdeDocument;
import welroren.mobile.portal.bo.SdeMessage;

/**
 * Message for sending a list of key words and the search result.<br>
 * The search result will be specified through a list of <br>
 * 1. Folders: the folders found by searching for key words<br>
 * 2. Documents: the documents found by searching for key words<br>
 * 3. Messages: the messages found by searching for key words<br>
 * Version is given with 1.
 */
public class SearchResultListMsg extends PortalDesktopResultCodeMsg
{
	/**
	 * List of search key words.
	 */
	private List<String> keyWords = new LinkedList<>();
	
	/**
	 * List of Folders found.
	 */
	private List<Folder> folders = new LinkedList<>();
	
	/**
	 * List of Documents found.
	 */
	private List<SdeDocument> documents = new LinkedList<>();
	
	/**
	 * List of Messages found.
	 */
	private List<SdeMessage> messages = new LinkedList<>();

	/**
	 * Constructor.
	 * @param sessionId session id on which this message is expected
	 */
	public SearchResultListMsg(int sessionId)
	{
		// Type code 2108 and version 1 are fixed here; only the session id varies.
		super(2108, 1, sessionId);
	}

	@Override
	public int parse(Sequence seq) throws ParseException
	{
		// The base fields come first; index then points at the key word sequence.
		int index = super.parse(seq);
		Asn1Object param;
		
    param = seq.getElement(index++);
    if (param instanceof Sequence)
    {
    	Sequence keyWordsSeq = (Sequence) param;
			// Clearing first makes parse replace rather than append, so parsing into a reused
			// message keeps no old entries; it empties whatever list a setter installed.
			this.keyWords.clear();
			// An empty inner sequence yields an empty list; any element that is not a
			// TeletexString aborts the whole parse.
			for (int i =0; i < keyWordsSeq.size(); i++)
			{
				final Asn1Object keyWordsSeqParam = keyWordsSeq.getElement(i);
				if (keyWordsSeqParam instanceof TeletexString)
				{
					this.keyWords.add(keyWordsSeqParam.toString());
				}
				else
				{
					throw new ParseException("Parameter 'keyWordsSeqParam' is not of type ASNUTF8String", 0);
				}
			}
    } 
    else
    {
    	throw new ParseException("Parameter 'keyWordsSeq' is not of type ASNSequenceOrSet", 0);
    }
		
    param = seq.getElement(index++);
    if (param instanceof Sequence)
    {
    	Sequence folderSeq = (Sequence) param;
			this.folders.clear();
			for (int i =0; i < folderSeq.size(); i++)
			{
				final Asn1Object folderSeqParam = folderSeq.getElement(i);
				if (folderSeqParam instanceof Sequence)
				{
					// Each folder entry must itself be a Sequence; decodeFolder turns it into a
					// Folder.
					final Folder folder = decodeFolder((Sequence)folderSeqParam);
					this.folders.add(folder);
				}
				else
				{
					throw new ParseException("Parameter 'folderSeqParam' is not of type ASNSequenceOrSet", 0);
				}
			}
    } 
    else
    {
    	throw new ParseException("Parameter 'folderSeq' is not of type ASNSequenceOrSet", 0);
    }
		
    param = seq.getElement(index++);
    if (param instanceof Sequence)
    {
    	Sequence docSeq = (Sequence) param;
			this.documents.clear();
			for (int i =0; i < docSeq.size(); i++)
			{
				final Asn1Object docSeqParam = docSeq.getElement(i);
				if (docSeqParam instanceof Sequence)
				{
					final SdeDocument doc = decodeDocument((Sequence)docSeqParam);
					this.documents.add(doc);
				}
				else
				{
					throw new ParseException("Parameter 'docSeqParam' is not of type ASNSequenceOrSet", 0);
				}
			}
    } 
    else
    {
    	throw new ParseException("Parameter 'docSeq' is not of type ASNSequenceOrSet", 0);
    }
		
    param = seq.getElement(index++);
    if (param instanceof Sequence)
    {
			Sequence msgSeq = (Sequence) param;
			this.messages.clear();
			for (int i =0; i < msgSeq.size(); i++)
			{
				final Asn1Object msgSeqParam = msgSeq.getElement(i);
				if (msgSeqParam instanceof Sequence)
				{
					final SdeMessage msg = decodeMessage((Sequence)msgSeqParam);
					this.messages.add(msg);
				}
				else
				{
					throw new ParseException("Parameter 'msgSeqParam' is not of type ASNSequenceOrSet", 0);
				}
			}
		} 
		else
    {
    	throw new ParseException("Parameter 'msgSeq' is not of type ASNSequenceOrSet", 0);
    }
		
    // Returns the index past the message sequence: if super.parse returned n, elements n to n+3
    // were read and n+4 comes back.
    return index;
	}

	@Override
	public void writeFields(Sequence seq) throws ParseException
	{
		super.writeFields(seq);

		// An empty keyWords list still writes an empty sequence, so the reader finds all four
		// sequences in place.
		Sequence keyWordsSeq = new Sequence(true);
    for (String keyWord : keyWords)
    {
        keyWordsSeq.addElement(new TeletexString(keyWord));
    }
    seq.addElement(keyWordsSeq);
		
		Sequence folderSeq = new Sequence(true);
    for (Folder folder : folders)
    {
        folderSeq.addElement(encodeFolder(folder));
    }
    seq.addElement(folderSeq);

		
		Sequence docSeq = new Sequence(true);
    for (SdeDocument document : documents)
    {
        docSeq.addElement(encodeDocument(document));
    }
    seq.addElement(docSeq);

		Sequence msgSeq = new Sequence(true);
    for (SdeMessage message : messages)
    {
        msgSeq.addElement(encodeMessage(message));
    }
    seq.addElement(msgSeq);
	}

	  /**
	   * Keeps the given list itself; a later writeFields reads it and a later parse clears and
	   * refills this same list.
	   */
	  public void setFolders(List<Folder> folders)
	  {
			this.folders = folders;
	  }

	  public void setDocuments(List<SdeDocument> documents)
	  {
			this.documents = documents;
	  }

	  public void setMessages(List<SdeMessage> messages)
	  {
			this.messages = messages;
	  }

	/**
	 * Like the other setters, the given list itself is kept.
	 */
	public void setKeyWords(List<String> keyWords)
	{
		this.keyWords = keyWords;
	}

}
