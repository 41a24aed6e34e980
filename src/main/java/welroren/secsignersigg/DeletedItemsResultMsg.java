/*
 * Returns three lists of items, documents, messages and folders, each as its own nested ASN.1
 * sequence after the base result-code fields. parse reads the three sequences strictly in that
 * order, advancing one shared index past each, and writeFields emits them in the same order;
 * changing the order in one method without the other makes each list be decoded by the wrong
 * helper. Each list is cleared before it is refilled.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import welroren.mobile.portal.bo.Folder;
import welroren.mobile.portal.bo.SdeDocument;
import welroren.mobile.portal.bo.SdeMessage;

public class DeletedItemsResultMsg extends PortalDesktopResultCodeMsg {
    /**
     * The three lists are independent; each setter replaces one list object, and parse then clears
     * and refills whichever list is stored.
     */
    private List<SdeDocument> documents = new LinkedList<SdeDocument>();
    private List<SdeMessage> messages = new LinkedList<SdeMessage>();
    private List<Folder> folders = new LinkedList<Folder>();

    public DeletedItemsResultMsg(int sessionId) {
        super(2026, 1, sessionId);
    }

    @Override
    public int parse(Sequence root) throws ParseException {
        int i = super.parse(root);

        // First element after the base fields: the documents sequence.
        Asn1Object currentObj = root.getElement(i);
        if (!(currentObj instanceof Sequence)) {
            throw new ParseException("Parameter 'documentsSeq' is not of type ASNSequenceOrSet", 0);
        }

        i++;
        Sequence documentsSeq = (Sequence)currentObj;

        // Clearing here means a second parse replaces rather than appends; an empty inner sequence
        // gives an empty list.
        this.documents.clear();
        for (int j = 0; j < documentsSeq.size(); ++j) {
            Asn1Object currentDocumentObj = documentsSeq.getElement(j);
            if (!(currentDocumentObj instanceof Sequence)) {
                throw new ParseException("Parameter 'docSeq' is not of type ASNSequenceOrSet", 0);
            }

            Sequence docSeq = (Sequence)currentDocumentObj;
            this.documents.add(decodeDocument(docSeq));
        }

        // i already points past the documents sequence, so this reads the next element, the
        // messages sequence.
        currentObj = root.getElement(i);
        if (!(currentObj instanceof Sequence)) {
            throw new ParseException("Parameter 'messagesSeq' is not of type ASNSequenceOrSet", 0);
        }

        i++;
        Sequence messagesSeq = (Sequence)currentObj;

        this.messages.clear();
        for (int j = 0; j < messagesSeq.size(); ++j) {
            Asn1Object currentMessageObj = messagesSeq.getElement(j);
            if (!(currentMessageObj instanceof Sequence)) {
                throw new ParseException("Parameter 'msgSeq' is not of type ASNSequenceOrSet", 0);
            }

            Sequence msg = (Sequence)currentMessageObj;
            this.messages.add(decodeMessage(msg));
        }

        // Third and last list; the returned index ends up as the base index plus three.
        currentObj = root.getElement(i);
        if (!(currentObj instanceof Sequence)) {
            throw new ParseException("Parameter 'foldersSeq' is not of type ASNSequenceOrSet", 0);
        }

        i++;
        Sequence foldersSeq = (Sequence)currentObj;

        this.folders.clear();
        for (int j = 0; j < foldersSeq.size(); ++j) {
            Asn1Object currentFolderObj = foldersSeq.getElement(j);
            if (!(currentFolderObj instanceof Sequence)) {
                throw new ParseException("Parameter 'folderSeq' is not of type ASNSequenceOrSet", 0);
            }

            Sequence folder = (Sequence)currentFolderObj;
            this.folders.add(decodeFolder(folder));
        }

        return i;
    }

    @Override
    public void writeFields(Sequence root) throws ParseException {
        super.writeFields(root);

        // Each list is written even when empty, as an empty sequence, so parse finds three
        // sequences in their positions.
        Sequence documentsSeq = new Sequence(true);
        for (SdeDocument document : documents) {
            Sequence docObject = encodeDocument(document);
            documentsSeq.addElement(docObject);
        }
        root.addElement(documentsSeq);

        Sequence messagesSeq = new Sequence(true);
        for (SdeMessage message : messages) {
            Sequence msgObject = encodeMessage(message);
            messagesSeq.addElement(msgObject);
        }
        root.addElement(messagesSeq);

        Sequence foldersSeq = new Sequence(true);
        for (Folder folder : folders) {
            Sequence folderObj = encodeFolder(folder);
            foldersSeq.addElement(folderObj);
        }
        root.addElement(foldersSeq);
    }

    public void setDocuments(List<SdeDocument> documents) {
        this.documents = documents;
    }

    public void setMessages(List<SdeMessage> messages) {
        this.messages = messages;
    }

    public void setFolders(List<Folder> folders) {
        this.folders = folders;
    }
}
