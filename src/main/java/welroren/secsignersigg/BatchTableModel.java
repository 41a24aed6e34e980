package welroren.secsignersigg;

import javax.swing.table.AbstractTableModel;

class BatchTableModel extends AbstractTableModel {

    /**
     * Instance array, so writing index 3 in the constructor affects only this model.
     */
    private String columnNames[] = { CertificateMessages.getMessage(10010007), CertificateMessages.getMessage(24100007), CertificateMessages.getMessage(24100006), CertificateMessages.getMessage(24010004), CertificateMessages.getMessage(24100005), CertificateMessages.getMessage(24040004) };
    private SignedFile[] batches;
	private int requiredCount;
    private String pluralSuffix;
	private String singularSuffix;
	private String thirdColumnName;

    /**
     * Fills this table model with the batches in an array of {@link SignedFile}s.
     *
     * @param signedFiles An array of {@link SignedFile}s.
     */
    public BatchTableModel(int requiredCount, SignedFile[] signedFiles, String singularSuffix, String thirdColumnName, String pluralSuffix) {
        super();
		this.requiredCount = requiredCount;
        this.batches = signedFiles;
		this.singularSuffix = singularSuffix;
        this.thirdColumnName = thirdColumnName;
        this.pluralSuffix = pluralSuffix;
		// The caller's name replaces column 3, the record count column.
		columnNames[3] = thirdColumnName;
    }

    @Override
    public String getColumnName(int col) {
        return columnNames[col];
    }

    @Override
    public int getRowCount() {
        // Throws after clear, because batches is then null.
        return batches.length;
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

	// Valid values for column when used as an index:
	// 0 - number
	// 1 - filename
	// 2 - label
	// 3 - number of records
	// 4 - actual usage count
	// 5 - status

    @Override
    public Object getValueAt(int row, int column) {
        SignedFile recsData = batches[row];

        if (null == recsData) return "error";

		// A batch can't be required to use more records than it has
		int requiredActual = Math.min(recsData.getRecords().length, requiredCount);

        switch(column) {
            case 0:
                return Integer.valueOf(row + 1);
            case 1:
				return recsData.getFile().getName();
            case 2:
                return recsData.getLabel();
            case 3:
				return Integer.valueOf(recsData.getRecords().length);
            case 4:
				int cc = recsData.getUsedCount();
                // Example: "2 von 3 " plus pluralSuffix; the singular suffix is used only when
                // exactly 1 is required.
                return cc + " von " + requiredActual + " " + ((requiredActual == 1) ? singularSuffix : pluralSuffix);
            default:
				// Column 5 and any higher index return the status.
				return Boolean.valueOf(recsData.getUsedCount() >= requiredActual);
        }
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        switch (columnIndex) {
            case 0:
                return Integer.class;
            case 1:
            case 2:
                return String.class;
            case 3:
                return Integer.class;
            case 4:
                return String.class;
            case 5:
                return Boolean.class;
            default:
                return null;
        }
    }

    /**
     * @param row The row of the batch to return
     */
    public SignedFile getBatch(int row) {
        return batches[row];
    }

    /**
     * Returns true if every batch is complete.
     */
    public boolean allComplete() {
		for(int i = 0; i < batches.length; i++){
			if(!isBatchComplete(i))
				return false;
	    }
		return true;
    }

    public boolean isBatchComplete(int index) {
        // Indexes beyond the batch list count as complete
        if (index < batches.length) {
            SignedFile recs = batches[index];
            int cc = recs.getUsedCount();
            // A batch is complete once it reaches requiredCount or has used all its records, the
            // same rule as the status column.
            if(cc < requiredCount)
				return cc >= recs.getRecords().length;
            return true;
        }

        return true;
    }

    public void clear() {
        batches = null;
    }
}
