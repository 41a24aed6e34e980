/*
 * Carries a list of SdeDocument objects as one nested ASN.1 sequence placed after the fields the
 * base result-code message handles. parse rebuilds the list from a received sequence and
 * writeFields emits it in list order, so both methods must agree that the document sequence
 * follows directly after the base fields.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.LinkedList;

import welroren.mobile.portal.bo.SdeDocument;

public class AddDocumentsMsg extends PortalDesktopResultCodeMsg {
    /**
     * Filled by addDocument before writeFields, or refilled by parse; the order of this list is
     * the order on the wire.
     */
    private LinkedList<SdeDocument> documents = new LinkedList<SdeDocument>();

    public AddDocumentsMsg(int sessionId) {
        super(2104, 1, sessionId);
    }

    @Override
    public int parse(Sequence root) throws ParseException {
        int i = super.parse(root);

        // i is the index just past the base fields; the element there must be the outer sequence
        // holding one inner sequence per document.
        Asn1Object currentObj = root.getElement(i);
        if (!(currentObj instanceof Sequence)) {
            throw new ParseException("Parameter 'documentsSeq' is not of type ASNSequenceOrSet", 0);
        }

        i++;
        Sequence documentsSeq = (Sequence)currentObj;

        // Cleared first so parsing twice into the same object does not append the second batch to
        // the first; an empty outer sequence leaves the list empty.
        this.documents.clear();
        for (int j = 0; j < documentsSeq.size(); ++j) {
            Asn1Object currentDocumentObj = documentsSeq.getElement(j);
            if (!(currentDocumentObj instanceof Sequence)) {
                throw new ParseException("Parameter 'docSeq' is not of type ASNSequenceOrSet", 0);
            }

            Sequence docSeq = (Sequence)currentDocumentObj;
            this.documents.add(decodeDocument(docSeq));
        }

        return i;
    }

    @Override
    public void writeFields(Sequence root) throws ParseException {
        super.writeFields(root);

        Sequence documentsSeq = new Sequence(true);
        for (SdeDocument document : documents) {
            Sequence docObject = encodeDocument(document);
            documentsSeq.addElement(docObject);
        }
        root.addElement(documentsSeq);
    }

    public void addDocument(SdeDocument document) {
        this.documents.add(document);
    }
}
