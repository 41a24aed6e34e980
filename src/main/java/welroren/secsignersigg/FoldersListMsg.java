/*
 * Carries a list of folders as one nested ASN.1 sequence following the base result-code fields.
 * parse rebuilds the folder list from the inner sequences and writeFields encodes each folder into
 * the outer sequence, keeping list order in both directions.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import welroren.mobile.portal.bo.Folder;

public class FoldersListMsg extends PortalDesktopResultCodeMsg {
    private List<Folder> folders = new LinkedList<Folder>();

    public FoldersListMsg(int sessionId) {
        super(2096, 1, sessionId);
    }

    @Override
    public int parse(Sequence root) throws ParseException {
        int i = super.parse(root);

        Asn1Object obj = root.getElement(i);
        if (!(obj instanceof Sequence)) {
            throw new ParseException("Parameter 'foldersSeq' is not of type ASNSequenceOrSet", 0);
        }

        i++;
        Sequence foldersSeq = (Sequence)obj;

        // Clearing first makes parse replace any earlier content; this also clears a list handed
        // in through setFolders.
        this.folders.clear();
        for (int j = 0; j < foldersSeq.size(); ++j) {
            Asn1Object currentObj = foldersSeq.getElement(j);
            if (!(currentObj instanceof Sequence)) {
                throw new ParseException("Parameter 'folderSeq' is not of type ASNSequenceOrSet", 0);
            }

            Sequence currentFolder = (Sequence)currentObj;
            Folder folder = decodeFolder(currentFolder);
            this.folders.add(folder);
        }

        return i;
    }

    @Override
    public void writeFields(Sequence root) throws ParseException {
        super.writeFields(root);

        Sequence foldersSeq = new Sequence(true);
        // The sequence is attached to root before its folders are added, so it takes the position
        // right after the base fields.
        root.addElement(foldersSeq);

        for (Folder folder : this.folders) {
            Sequence folderSeq = encodeFolder(folder);
            foldersSeq.addElement(folderSeq);
        }
    }

    public void setFolders(List<Folder> folders) {
        this.folders = folders;
    }
}
