/*
 * Returns a list of folders as one nested ASN.1 sequence after the base result-code fields. parse
 * decodes each inner sequence into a Folder in order, and writeFields attaches the outer sequence
 * first and then encodes each folder into it.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;

import welroren.mobile.portal.bo.Folder;

public class GetFoldersMsg extends PortalDesktopResultCodeMsg {
    private List<Folder> folders = new LinkedList<Folder>();

    public GetFoldersMsg(int sessionId) {
        super(2048, 1, sessionId);
    }

    @Override
    public int parse(Sequence seq) throws ParseException {
        int i = super.parse(seq);
        Asn1Object object = seq.getElement(i);
        if (!(object instanceof Sequence)) {
            throw new ParseException("Parameter 'foldersSeq' is not of type ASNSequenceOrSet", 0);
        }

        i++;
        Sequence foldersSeq = (Sequence) object;

        // Cleared before refilling, so a second parse replaces the list; a list set through
        // setFolders is cleared as well.
        this.folders.clear();
        for (int j = 0; j < foldersSeq.size(); ++j) {
            Asn1Object currentObject = foldersSeq.getElement(j);
            if (!(currentObject instanceof Sequence)) {
                throw new ParseException("Parameter 'folderSeq' is not of type ASNSequenceOrSet", 0);
            }
            Sequence currentSeq = (Sequence) currentObject;

            Folder folder = decodeFolder(currentSeq);
            this.folders.add(folder);
        }

        // Returns the base index plus one, the position after the folder sequence.
        return i;
    }

    @Override
    public void writeFields(Sequence root) throws ParseException {
        super.writeFields(root);
        Sequence foldersSeq = new Sequence(true);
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
