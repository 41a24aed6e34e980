/*
 * Wraps a loaded document: its name serves as pattern file, no connection is passed, and
 * getDocument returns it.
 */
package welroren.secsignersigg;

public class DocumentPage extends TemplatePage {
    private DocumentContent document;

    public DocumentPage(SecSignWebRequest request, DocumentContent document) {
        super(request, document.getName(), null);
        this.document = document;
    }

    @Override
    public DocumentContent getDocument() {
        return document;
    }
}
