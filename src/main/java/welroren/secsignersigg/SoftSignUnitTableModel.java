/*
 * Table model over a SoftSignUnit array with five columns: active flag, password, holder, user id
 * and activation date. Only the active column is editable. setValueAt writes straight into the
 * unit object and fires a single-cell update, which the panel's listener sends to the server.
 * setUnits swaps the whole array and fires a full data-changed event.
 */
package welroren.secsignersigg;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.table.AbstractTableModel;

import welroren.secpki.bo.SoftSignUnit;

class SoftSignUnitTableModel extends AbstractTableModel {
	private static final String[] COLUMN_NAMES = {"Aktiv", "Passwort", "Inhaber", "UserID", "Aktiviert"};
	/**
	 * Starts empty, so the row count is 0 before the first setUnits.
	 */
	private SoftSignUnit[] units = new SoftSignUnit[0];
	private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

	@Override
	public String getColumnName(int col) {
		return COLUMN_NAMES[col];
	}

	@Override
	public int getRowCount() {
		return units.length;
	}

	@Override
	public int getColumnCount() {
		return COLUMN_NAMES.length;
	}

	@Override
	public Object getValueAt(int row, int col) {
		SoftSignUnit unit = getUnit(row);
		if(null == unit)
			return "error";
		switch(col) {
		case 0: // Aktiv
			return unit.getActive();
		case 1: // Passwort
			return unit.getEncrPassword();
		case 2: // Inhaber
			return unit.getHolder();
		case 3: // UserID
			return unit.getUserIdId();
		case 4: // Aktiviert
			Date activationDate =unit.getActivationDate();
			// The date is formatted here, which matches the String class reported for column 4.
			return null == activationDate ? "" : dateFormat.format(activationDate);
		}
		return "<>";
	}
	
	@Override
	public void setValueAt(Object aValue, int row, int col) {
		SoftSignUnit unit = getUnit(row);
		if(null == unit)
			return;
		switch(col) {
		case 0: // aktiv
			// Each cast expects the value type its column reports; the Boolean editor of column 0
			// supplies a Boolean.
			unit.setActive((Boolean)aValue); break;
		case 1: // pwd
			unit.setEncrPassword((String)aValue); break;
		case 2: // name
			unit.setHolder((String)aValue); break;
		case 3: // uid
			unit.setUserIdId((Long)aValue); break;
		case 4: // activation date
			unit.setActivationDate((Date)aValue); break;
		}
		fireTableCellUpdated(row, col);
	}
	
	@Override
	public boolean isCellEditable(int row, int col) {
		// allow to change the activation status:
		return col==0;
	}
	
	@Override
    public Class<?> getColumnClass(int col) {
		switch(col) {
		case 0: return Boolean.class;
		case 1: return String.class;
		case 2: return String.class;
		case 3: return Long.class;
		case 4: return String.class;
		}
		return null;
    }
	
	public SoftSignUnit getUnit(int row) {
		return units[row];
	}
	
	public void setUnits(SoftSignUnit[] units) {
		// The array is kept by reference, and the event repaints every row.
		this.units = units;
		fireTableDataChanged();
	}
}
