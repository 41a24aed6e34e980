package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import welroren.common.GeneralOptions;

/**
* This class defines a scrollable table that can be loaded with any class
* and which can be flagged as a checkable table. In the latter case the first
* column holds a checkbox for each row.
*/
public class SelectableTable extends JScrollPane {

    private boolean checkable, checkEnabled;
    private GeneralOptions options;
    private String tableName;
    private Frame owner;
    private Class rowClass;
    private JTable table = new JTable();
    private HeaderClickListener headerListener = new HeaderClickListener();
    private CheckColumnListener checkListener = new CheckColumnListener();
    private ObjectTableModel tableModel;
    private ObjectCellRenderer cellRenderer;
    private Color gridColor;

    /**
    * Creates the table with the given table name.
    */
    public SelectableTable(String title) {
        getViewport().add(table);
        tableName = title;
    }
/**
*  Resets table name and loads the table.
*/
    public void setTableName(String title) throws SecSignerException {
        tableName = title;
        // Reloads with the settings from the last load call, but with a null owner frame. Before
        // the first load, options is null and this fails.
        load(options, rowClass, null, checkable);
    }

  /**
  * Loads the table with the passed settings.
  *
  */
    public void load(GeneralOptions options, Class rowClass, Frame o)
        throws SecSignerException {
        load(options, rowClass, o, false);
    }

    /**
    * Selects the type of object this table will display.
    *
    * @param options   The options to be taken from.
    * @param rowClass  The type of object this table will display.
    * @param owner     The owner frame.
    * @param checkable Whether the rows can be checked.
    */
    public void load(GeneralOptions options, Class rowClass, Frame owner, boolean checkable)
        throws SecSignerException {
        this.options = options;
        this.rowClass = rowClass;
        this.owner = owner;
        this.checkable = checkable;
        // Load the table model
        int headerCount = options.getTableHeaderCount(tableName);
        tableModel = new ObjectTableModel(tableName, headerCount, rowClass, options, checkable);
        table.setModel(tableModel);
        table.setColumnSelectionAllowed(false);
        if(null != gridColor) {
            table.setGridColor(gridColor);
        }
        // The header listener is registered only once, even when the table is reloaded.
        table.getTableHeader().removeMouseListener(headerListener);
        table.getTableHeader().addMouseListener(headerListener);
        int offset = 0;

        if(checkable) {
            // The first column of a checkable table holds the checkboxes and
            // is not part of the configured columns
            ++offset;
            // The width of 18 pixels fits only the checkbox icon.
            table.getColumnModel().getColumn(0).setMaxWidth(18);
            table.removeMouseListener(checkListener);
            table.addMouseListener(checkListener);
        }
        // Load the header widths and the columns' editability
        for(int i = 0; i < headerCount; ++i) {
            TableColumn column = table.getColumnModel().getColumn(i + offset);
            int width = options.getTableHeaderWidth(tableName, i);

            // A negative width means that no width is configured, and the default is kept.
            if(0 <= width) {
                column.setPreferredWidth(width);
            }
            boolean editable = options.getTableHeaderEditable(tableName, i);

            // The model is indexed without the checkbox offset, unlike the view column above.
            tableModel.setColumnEditable(i, editable);
        }
        // Load the cell renderer used by all columns in this table
        cellRenderer = new ObjectCellRenderer();
        for(int i = 0; i < tableModel.getColumnCount(); ++i) {
            table.getColumnModel().getColumn(i).setCellRenderer(cellRenderer);
        }
        // The same renderer draws the header, which ObjectCellRenderer detects by a negative row
        // index.
        table.getTableHeader().setDefaultRenderer(cellRenderer);
    }

    /**
    * Adds a mouse listener to the object table view.
    */
    public void addTableMouseListener(MouseListener l) {
        table.addMouseListener(l);
    }

    /**
    * Adds a selection listener to the object table view.
    */
    public void addSelectionListener(ListSelectionListener l) {
        table.getSelectionModel().addListSelectionListener(l);
    }

    /**
    * Refreshes the table.
    */
    public void refresh() {
        if(null != tableModel) {
            tableModel.refresh();
        }
    }

    /**
    * Gets the number of rows in the underlying table model.
    */
    public int getRowCount() {
        return tableModel.getRowCount();
    }

    /**
    * Gets the number of selected rows in the table.
    */
    public int getSelectedCount() {
        return table.getSelectedRowCount();
    }

    /**
    * Gets the object selected in the table.
    *
    * @return The object selected in the table or null, if no object is selected.
    */
    public Object getSelectedObject() {
        int row = table.getSelectedRow();
        // Converts the view row directly into a model row. This assumes that the view is not
        // sorted or filtered separately from the model.
        return row < 0 ? null : tableModel.getObjectAt(row);
    }

    /**
    * Marks the row of an object as checked.
    */
    public void selectObject(Object o) {
        // Throws a ClassCastException if o is not a BusinessObject. If the object is not found,
        // the index passed on is not checked here.
        int row = tableModel.indexOf((BusinessObject) o);
        tableModel.setChecked(row, true);
    }

    /**
    * Gets the all checked rows of the table.
    *
    * @return The checked rows as objects.
    */
    public List getCheckedRows() {
        List rows = new ArrayList();
        for(int i = 0; i < tableModel.getRowCount(); ++i) {
            if(tableModel.isChecked(i)) {
                rows.add(tableModel.getObjectAt(i));
            }
        }
        return rows;
    }

    /**
    * Gets the all unchecked rows of the table.
    *
    * @return The unchecked rows as objects.
    */
    public List getUncheckedRows() {
        List rows = new ArrayList();
        for(int i = 0; i < tableModel.getRowCount(); ++i) {
            if(!tableModel.isChecked(i)) {
                rows.add(tableModel.getObjectAt(i));
            }
        }
        return rows;
    }

    /**
    * Gets the selected rows of the table.
    *
    * @return The selected rows as objects.
    */
    public List getSelectedRows() {
        List rows = new ArrayList();
        for(int i = 0; i < tableModel.getRowCount(); ++i) {
            if(table.isRowSelected(i)) {
                rows.add(tableModel.getObjectAt(i));
            }
        }
        return rows;
    }

    /**
    * Marks all rows of the underlying table model as checked.
    */
    public void checkAll() {
        for(int i = 0; i < tableModel.getRowCount(); ++i) {
            tableModel.setChecked(i, true);
        }
    }

    /**
    * Removes an object from the table.
    *
    * @param object   Object to remove.
    */
    public void removeObject(BusinessObject object) {
        int row = tableModel.indexOf(object);

        if(row >= 0) {
            tableModel.removeRow(row);
        }
    }

    /**
    * Removes all objects from the table.
    */
    public void clear() {
        for (int row = tableModel.getRowCount() - 1; row >= 0; --row) {
            tableModel.removeRow(row);
        }
    }

    /**
    * Adds an object to the table.
    *
    * @param bo   Object to add.
    */
    public void addObject(Object bo) {
        tableModel.addObject(bo, true, true);
    }

    /**
    * Adds a collection of objects to the table and updates the visual components.
    *
    * @param objects  List of objects to add.
    */
    public void addObjects(Collection objects) {
        addObjects(objects, true);
    }

    /**
    * Adds a collection of objects to the table and refreshes the screen.
    *
    * @param objects  List of objects to add.
    * @param refresh  Whether to update the model's view rather than just
    * firing a data change.
    */
    public void addObjects(Collection objects, boolean refresh) {
        if(null != objects) {
            Iterator i = objects.iterator();

            while(i.hasNext()) {
                // Adds each object without updating, so the view is refreshed only once, after the
                // loop.
                tableModel.addObject(i.next(), false, false);
            }
        }
        if(refresh) {
            tableModel.updateView();
        } else {
            tableModel.fireTableDataChanged();
        }
    }

    /**
    * Adds an array of objects to the table and refreshes the screen.
    *
    * @param objects  Array of objects to add.
    */
    public void addObjects(Object[] objects) {
        if(null != objects) {
            for(int i = 0; i < objects.length; ++i) {
                tableModel.addObject(objects[i], false, false);
            }
        }
        tableModel.updateView();
    }

    /**
    * Gets an object from the table.
    *
    * @param index    Row index of the object to get.
    *
    * @return         The object requested.
    */
    public Object getObject(int index) {
        return tableModel.getObjectAt(index);
    }

    /**
    * Sets the table selection mode.
    *
    * @param mode The selection mode to set. Valid modes are:
    * <br><code>ListSelectionModel.SINGLE_SELECTION</code>
    * <br><code>ListSelectionModel.SINGLE_INTERVAL_SELECTION</code>
    * <br><code>ListSelectionModel.MULTIPLE_INTERVAL_SELECTION</code>
    */
    public void setTableSelectionMode(int mode) {
        table.setSelectionMode(mode);
    }

    /**
    * Sets whether rows can be selected.
    *
    * @param flag Whether row selection is allowed.
    */
    public void setRowSelection(boolean flag) {
        table.setRowSelectionAllowed(flag);
    }

    /**
    * Selects a certain row and scrolls to it.
    *
    * @param row Row number to select.
    */
    public void scrollToRow(int row) {
        // Throws an IllegalArgumentException if the row is outside the table.
        table.setRowSelectionInterval(row, row);
        Rectangle cellRect = table.getCellRect(row, 0, true);

        getViewport().setViewPosition(cellRect.getLocation());
    }

    /**
    * Enables or disables both the table and the scrollpane.
    */
    @Override
    public void setEnabled(boolean flag) {
        table.setEnabled(flag);
        super.setEnabled(flag);
    }

    /**
    * Controls whether rows can be checked by clicking the checkbox column.
    */
    public void setCheckEnabled(boolean flag) {
        checkEnabled = flag;
    }

    /**
    * Sets the grid color used within the table.
    */
    public void setGridColor(Color c) {
        gridColor = c;
    }

    /**
    * Sets the foreground color of a selected items.
    */
    public void setSelectedForeground(Color c) {
        table.setSelectionForeground(c);
    }

    /**
    * Sets the background color of a selected items.
    */
    public void setSelectedBackground(Color c) {
        table.setSelectionBackground(c);
    }

    /**
    * Clears the table's selection.
    */
    public void clearSelection() {
        table.clearSelection();
    }

    /**
    * Toggles the sorting of the table by a certain column.
    *
    * @param column      Column number.
    */
    public void sortByColumn(int column) {
        tableModel.sortByColumn(column);
    }

    /**
    * Enables the user to click on checkboxes to invert a row's check state.
    * Only clicks in the first column are handled.
    */
    class CheckColumnListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            if(checkEnabled) {
                // Uses the selected row, not the row under the pointer. This relies on the click
                // having already selected the row, and it gives -1 when row selection is off.
                int row = table.getSelectedRow();
                TableColumnModel columnModel = table.getColumnModel();
                int viewColumn = columnModel.getColumnIndexAtX(e.getX());
                int column = table.convertColumnIndexToModel(viewColumn);

                // Model column 0 is the checkbox column only in checkable tables. This listener is
                // registered only for those.
                if(e.getClickCount() == 1 && column == 0) {
                    boolean flag = tableModel.isChecked(row);

                    tableModel.setChecked(row, !flag);
                }
            }
        }
    }

    /**
    * Detects a column click of the table header and sorts by that column.
    */
    class HeaderClickListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            TableColumnModel columnModel = table.getColumnModel();
            int viewColumn = columnModel.getColumnIndexAtX(e.getX());
            int column = table.convertColumnIndexToModel(viewColumn);

            // getColumnIndexAtX returns -1 for a click beyond the last column. Such clicks are
            // ignored.
            if(e.getClickCount() == 1 && column != -1) {
                tableModel.sortByColumn(column);
            }
        }
    }

    /**
    * Gets the index of the first selected row, or -1 if no row is selected.
    */
    public int getSelectedRow() {
        return table.getSelectedRow();
    }
}
