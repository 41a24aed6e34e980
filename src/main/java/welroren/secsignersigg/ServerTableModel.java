package welroren.secsignersigg;

import javax.swing.table.AbstractTableModel;

import welroren.user.bo.ExtSecSignIdServ;

/**
 * Table model for associated servers
 * 
 */
class ServerTableModel extends AbstractTableModel {

	/**
	 * Fixed column order: host name, port, description; getValueAt, setValueAt and getColumnClass
	 * use the same indices 0 to 2.
	 */
	private static final String[] columnNames = { "Host name", "Port",
			"Beschreibung" };

	/**
	 * Starts as an empty array so getRowCount never meets null before setServers is called.
	 */
	private ExtSecSignIdServ[] servers = new ExtSecSignIdServ[0];

	/** * {@inheritDoc} 	 */
	@Override
	public String getColumnName(int column) {
		return columnNames[column];
	}

	/** * {@inheritDoc} 	 */
	@Override
	public int getRowCount() {
		return servers.length;
	}

	/** * {@inheritDoc} 	 */
	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	/** * {@inheritDoc} 	 */
	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		ExtSecSignIdServ server = getServerAt(rowIndex);
		if (null == server) {
			// A null entry in the array shows as the text "error" in every column.
			return "error";
		}

		switch (columnIndex) {
		case 0:
			return server.getHostName();
		case 1:
			return server.getPort();
		case 2:
			return server.getDescription();
		}

		return "<>";
	}

	/** * {@inheritDoc} 	 */
	@Override
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
		ExtSecSignIdServ server = getServerAt(rowIndex);
		if (null == server) {
			return;
		}

		switch (columnIndex) {
		case 0:
			server.setHostName(((String) aValue));
			break;
		case 1:
			// The value must be a Long, which matches getColumnClass for column 1; any other type
			// throws ClassCastException.
			server.setPort(((Long) aValue));
			break;
		case 2:
			server.setDescription(((String) aValue));
			break;
		}

		fireTableCellUpdated(rowIndex, columnIndex);
	}

	/** * {@inheritDoc} 	 */
	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		// Every cell is editable, and edits write straight into the server objects held in the
		// array.
		return true;
	}

	/** * {@inheritDoc} 	 */
	@Override
	public Class<?> getColumnClass(int columnIndex) {
		switch (columnIndex) {
		case 0:
			return String.class;
		case 1:
			return Long.class;
		case 2:
			return String.class;
		}
		return null;
	}

	/**
	 * Get an {@link ExtSecSignIdServ} for a specific row
	 * 
	 * @param index				the row index
	 * @return a server associated with the row
	 */
	public ExtSecSignIdServ getServerAt(int index) {
		// There is no bounds check; an index outside the array throws
		// ArrayIndexOutOfBoundsException.
		return servers[index];
	}

	/**
	 * Set the servers of this table model.
	 * 
	 * @param servers			the servers to display
	 */
	public void setServers(ExtSecSignIdServ[] servers) {
		// The array is stored as given, and all listeners are told the whole table changed.
		this.servers = servers;

		fireTableDataChanged();
	}

}
