/*
 * Shows signature jobs in a read-only two-column Swing table: the creation time, formatted as
 * day.month.year hours:minutes:seconds followed by " Uhr", and the number of signatures in the
 * job. Each row is read from the jobs array by its index.
 */
package welroren.secsignersigg;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.table.AbstractTableModel;

import welroren.secpki.bo.DocumentSig;

class SignatureJobTableModel extends AbstractTableModel {
	private static final String[] COLUMN_NAMES = {
		"Signaturauftrag erstellt am",
		"Anzahl Dokumente",
	};
	/**
	 * Starts empty, so the table reports zero rows until the array holds jobs.
	 */
	private SignatureBundle[] jobs = new SignatureBundle[0];
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

	@Override
	public String getColumnName(int col) {
		return COLUMN_NAMES[col];
	}

	@Override
	public int getRowCount() {
		return jobs.length;
	}

	@Override
	public int getColumnCount() {
		return COLUMN_NAMES.length;
	}

	@Override
	public Object getValueAt(int row, int col) {
		SignatureBundle job = getJob(row);
		if(null == job)
			return "error";
		switch(col) {
		case 0:
			Date timestamp = job.getTimestamp();
			// A missing timestamp becomes an empty cell instead of reaching the formatter.
			return null == timestamp ? "" : dateFormat.format(timestamp) + " Uhr";
		case 1:
			DocumentSig[] signatures = job.getSignatures();
			// A null signature array gives a null cell rather than 0.
			return signatures == null ? null : Integer.valueOf(signatures.length); 
		}
		// Column indexes other than 0 and 1 fall through to this placeholder.
		return "<>";
	}
	
	@Override
	public boolean isCellEditable(int row, int col) {
		return false;
	}
	
	@Override
    public Class<?> getColumnClass(int col) {
		switch(col) {
		case 0: return String.class;
		case 1: return Integer.class;
		}
		// Unknown columns report no class.
		return null;
    }
	
	public SignatureBundle getJob(int row) {
		return jobs[row];
	}
}
