package welroren.secsignersigg;

import java.util.LinkedList;
import java.util.Random;

import javax.swing.table.AbstractTableModel;

/**
 * Table model that lists documents and whether each one has been viewed.
 */
class DocumentTableModel extends AbstractTableModel {
    private SignedDocument[] documents;
    private ArchiveProcess texts;

    /**
     * Fills this table model with the given documents.
     */
    public DocumentTableModel(SignedDocument[] documents, ArchiveProcess texts) {
        super();
        this.documents = documents;
        this.texts = texts;
    }

    @Override
    public String getColumnName(int col) {
        switch (col) {
            case 0:
                return "Nr.";
            case 1:
                return "Name";
            case 2:
                return texts.getText(24020022);
            default:
                return "-";
        }

    }

    @Override
    public int getRowCount() {
        return (null != documents) ? documents.length : 0;
    }

    @Override
    public int getColumnCount() {
        return 3;
    }

    @Override
    public Object getValueAt(int row, int column) {
        SignedDocument record = documents[row];

        // A null entry shows as text instead of failing.
        if (null == record) return "error";

        switch (column) {
            case 0:
                // Row numbers shown to the user start at 1.
                return Integer.valueOf(row + 1);
            case 1:
                return record.getDescription();
            case 2:
                // Autoboxed to Boolean, matching getColumnClass for column 2.
                return record.isViewed();
            default:
                return "Error";
        }
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        switch (columnIndex) {
            case 0:
                return Integer.class;
            case 1:
                return String.class;
            case 2:
                return Boolean.class;
            default:
                return null;
        }
    }

    /**
     * Returns the index of a randomly chosen document that hasn't been viewed yet,
     * or -1 if all documents have been viewed.
     */
    public int findRandomPending() {
        // create a list containing all indexes and pick them at random;
        // indexes of viewed documents are removed from the list.
        LinkedList<Integer> l = new LinkedList<Integer>();
        // Throws if the documents were cleared; call only before clear.
        for (int i = 0; i < documents.length; i++) l.add(Integer.valueOf(i));

        Random r = new Random();

        // Each pass draws from the i remaining indexes and drops a viewed one, so every index is
        // tried at most once and the loop ends after documents.length draws.
        for (int i = documents.length; i > 0; i--) {
            // nextInt(i) yields 0 to i - 1, always valid because the list holds exactly i entries
            // here.
            int index = r.nextInt(i);

            Integer num = l.get(index);

            if (!documents[num.intValue()].isViewed()) {
                return num.intValue();
            }

            l.remove(index);
        }
        return -1;
    }
	
    public void clear() {
        // Afterwards getRowCount reports 0, but findRandomPending throws.
        documents = null;
    }
}
