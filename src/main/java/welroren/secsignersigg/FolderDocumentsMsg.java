/*
 * Describes the contents of one folder: its id as an ASN.1 integer, then a nested sequence of
 * documents and a nested sequence of subfolders, all after the base result-code fields. parse and
 * writeFields keep the order id, documents, folders, each step handling one element and advancing
 * a shared index. Documents can be added one at a time through addDocument, while setFolders
 * replaces the folder list as a whole.
 */
package welroren.secsignersigg;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import welroren.mobile.portal.bo.Folder;
import welroren.mobile.portal.bo.SdeDocument;

public class FolderDocumentsMsg extends PortalDesktopResultCodeMsg {
    /**
     * Read through BigInteger.longValue, so a wire integer wider than 64 bits keeps only its low
     * 64 bits.
     */
    private long folderId;
    private List<SdeDocument> documents = new LinkedList<SdeDocument>();
    private List<Folder> folders = new LinkedList<Folder>();

    public FolderDocumentsMsg(int sessionId) {
        super(2074, 1, sessionId);
    }

    @Override
    public int parse(Sequence root) throws ParseException {
        int i = super.parse(root);

        Asn1Object currentObj = root.getElement(i);
        if (!(currentObj instanceof AsnInteger)) {
            throw new ParseException("Parameter 'folderID' is not of type ASNInteger", 0);
        }

        i++;
        // For example a wire integer 42 yields folderId 42; i then points at the documents
        // sequence.
        this.folderId = ((AsnInteger)currentObj).toBigInteger().longValue();

        currentObj = root.getElement(i);
        if (!(currentObj instanceof Sequence)) {
            throw new ParseException("Parameter 'documentsSeq' is not of type ASNSequenceOrSet", 0);
        }

        i++;
        Sequence documentsSeq = (Sequence)currentObj;

        // Cleared before refilling so repeated parses do not accumulate documents.
        this.documents.clear();
        for (int j = 0; j < documentsSeq.size(); ++j) {
            Asn1Object currentDocumentObj = documentsSeq.getElement(j);
            if (!(currentDocumentObj instanceof Sequence)) {
                throw new ParseException("Parameter 'docSeq' is not of type ASNSequenceOrSet", 0);
            }

            Sequence docSeq = (Sequence)currentDocumentObj;
            this.documents.add(decodeDocument(docSeq));
        }

        currentObj = root.getElement(i);
        if (!(currentObj instanceof Sequence)) {
            throw new ParseException("Parameter 'folderSeq' is not of type ASNSequenceOrSet", 0);
        }

        i++;
        Sequence folderSeq = (Sequence)currentObj;

        // Same clear-then-refill rule as for documents; an empty sequence yields no folders.
        this.folders.clear();
        for (int j = 0; j < folderSeq.size(); ++j) {
            Asn1Object currentFolderObj = folderSeq.getElement(j);
            if (!(currentFolderObj instanceof Sequence)) {
                throw new ParseException("Parameter 'docSeq' is not of type ASNSequenceOrSet", 0);
            }

            Sequence folder = (Sequence)currentFolderObj;
            this.folders.add(decodeFolder(folder));
        }

        return i;
    }

    @Override
    public void writeFields(Sequence root) throws ParseException {
        super.writeFields(root);
        // Id first, matching the position parse expects right after the base fields.
        root.addElement(new AsnInteger(BigInteger.valueOf(folderId)));

        Sequence documentsSeq = new Sequence(true);
        for (SdeDocument document : documents) {
            Sequence docObject = encodeDocument(document);
            documentsSeq.addElement(docObject);
        }
        root.addElement(documentsSeq);

        Sequence foldersSeq = new Sequence(true);
        for (Folder folder : folders) {
            Sequence folderObj = encodeFolder(folder);
            foldersSeq.addElement(folderObj);
        }
        root.addElement(foldersSeq);
    }

    public void addDocument(SdeDocument document) {
        this.documents.add(document);
    }

    public void setFolders(List<Folder> folders) {
        this.folders = folders;
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller show up in the next
     * writeFields.
     */
    public List<SdeDocument> getDocuments() {
        return documents;
    }

    public void setFolderId(long folderId) {
        this.folderId = folderId;
    }
}
