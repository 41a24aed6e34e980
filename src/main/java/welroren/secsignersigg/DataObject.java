/*
 * Pairs an ID and a DocumentSig, both fixed at construction, with a list of SignatureEntry items
 * that can only grow through addItem and that no method returns.
 */
package welroren.secsignersigg;

import java.util.LinkedList;

import welroren.secpki.bo.DocumentSig;

public class DataObject {
    private String id;

    private DocumentSig documentSig;

    private LinkedList<SignatureEntry> items = new LinkedList<SignatureEntry>();

    public DataObject(String pId, DocumentSig pDocumentSig) {
        this.id = pId;
        this.documentSig = pDocumentSig;
    }

    public String getId() {
        return this.id;
    }

    public DocumentSig getDocumentSig() {
        return this.documentSig;
    }

    public void addItem(SignatureEntry pMetaDataObject) {
        this.items.add(pMetaDataObject);
    }
}
