/*
 * JTable over its default model that adds one edit switch for the whole table, helpers to add and
 * clear whole rows, and per-row font styles. Rows and columns change through the model, while one
 * shared renderer for String and Object cells applies any style stored for the row index being
 * drawn.
 */
package welroren.secsignersigg;

import java.awt.Component;
import java.awt.Font;
import java.util.HashMap;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/*******************************************************************************/
/*                                                                             */
/*					A table with some extensions                            */
/*                                                                             */
/*******************************************************************************/

public class StyledTable extends JTable {

	/**
	 * Applies to every cell, since isCellEditable ignores row and column.
	 */
	protected boolean editable = true;
	protected StyleCellRenderer cellRenderer = new StyleCellRenderer();
	/**
	 * The no-argument JTable constructor creates a DefaultTableModel, so this cast holds unless
	 * the model is replaced.
	 */
	protected DefaultTableModel tableModel = (DefaultTableModel)getModel();

	public StyledTable() {
		setDefaultRenderer(String.class, cellRenderer);
		setDefaultRenderer(Object.class, cellRenderer);
	}

	public void setEditable(boolean b) {
		editable = b;
	}

	public boolean isEditable() {
		return editable;
	}

	public boolean isCellEditable(int row, int column) {
		return isEditable();
	}

	public void addColumn(Object column) {
		tableModel.addColumn(column);
	}

	public void addColumns(Object[] columns) {
		if(columns == null)
			return;
		for(Object column : columns)
			addColumn(column);
	}

	public void clearRows()
	{
		int rows = getRowCount();
		// Removes from the last row down so the remaining indices stay valid.
		for( int i = rows-1; i >= 0; i-- )
		{
			this.removeRow(i);
		}
	}

	public void removeRow(int row) {
		tableModel.removeRow(row);
	}

	public void addRow(Object[] data) {
		if(data == null)
			return;
		// Example: a three-column table given two values throws with 2 != 3 in the message. Null
		// data is ignored.
		if(data.length != getColumnCount())
			throw new ArrayIndexOutOfBoundsException(
				"can't insert row items cause of array-length: " +
				data.length + " != " + getColumnCount());
		tableModel.addRow(data);
	}

	public void setRowStyle(int row, char[] styles) {
		cellRenderer.setStyle(row, styles);
	}
	/**
	 * On an empty table this stores a style for row -1, which no drawn row uses.
	 */
	public void setLastRowStyle(char[] styles) {
		setRowStyle(getRowCount()-1, styles);
	}
	
	// ------------------------------------------------------------------------------
	// --- StyleCellRenderer                                                       ---
	// ------------------------------------------------------------------------------

	public class StyleCellRenderer extends DefaultTableCellRenderer {
		@SuppressWarnings("rawtypes")
		private HashMap rowStyles = new HashMap();
		@SuppressWarnings("rawtypes")
		private HashMap columnStyles = new HashMap();
		
		@SuppressWarnings("all")
		@Override
		public Component getTableCellRendererComponent(JTable table,
			Object value, boolean isSelected, boolean hasFocus, int row, int col)
		{
			Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
			
			// Line based style:
			char[] styles = (char[])rowStyles.get(row);
			if(styles != null) {
				Font font = component.getFont();
				if(styles[0] == 'i')
					component.setFont(new Font(font.getName(), font.getStyle()|Font.ITALIC, font.getSize()));
				else if(styles[0] == 'b')
					component.setFont(new Font(font.getName(), font.getStyle()|Font.BOLD, font.getSize()));
			}

			return component;
		}

		public void setStyle(int row, char[] styles) {
			rowStyles.put(row, styles);
		}
	}
}
