/*
 * Adapts a list of arbitrary bean objects to a Swing table. Each column's getter and optional
 * setter are resolved by reflection from the per-tab column names in GeneralOptions. Rows are
 * wrapped in RowEntry objects whose compareTo calls back into getSortGetter, so every sort follows
 * the current sortColumn. An optional leading select column of checkboxes shifts every display
 * index by one relative to the model index used for columnReaders, columnWriters and editable. A
 * row's checked state lives either in its RowEntry or in a configured bean property, and a second
 * configured property can mark rows italic.
 */
package welroren.secsignersigg;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.table.AbstractTableModel;

import welroren.common.GeneralOptions;

class BeanTableModel extends AbstractTableModel {

    /**
     * Display names in display order, with one extra blank entry first when there is a select
     * column, so the size is cols or cols + 1.
     */
    private java.util.List<String> columnNames;
    /**
     * Getters indexed by model column; there is one per configured column and the order matches
     * the GeneralOptions column indexes.
     */
    private java.util.List<Method> columnReaders;
    /**
     * Setters indexed by model column; an entry is null when the bean has no matching setter,
     * which makes setValueAt ignore that column.
     */
    private java.util.List<Method> columnWriters;
    /**
     * Editability per model column; every entry starts false until setEditable is called.
     */
    private boolean editable[];
    /**
     * Display index of the sort column, translated to a model index by getSortGetter.
     */
    private int sortColumn;
    private boolean sortReversed;
    private boolean hasSelectColumn;
    private Method checkGetter;
    private Method checkSetter;
    /**
     * Integer or Long check values equal to this count as checked, while Boolean values are used
     * directly.
     */
    private int checkTrueValue;
    private Method italicsGetter;
    private int italicsTrueValue;

    private ArrayList<RowEntry> rows =
            new ArrayList<RowEntry>();

    // Constructor:

    public BeanTableModel (final String tab, final int cols, final Class rowClass,
                           final GeneralOptions go,
                           final boolean hasSelectColumn)
            throws SecSignerException {
        columnNames =
                new ArrayList<String>(cols);
        columnReaders =
                new ArrayList<Method>(cols);
        columnWriters =
                new ArrayList<Method>(cols);
        editable =
                new boolean[cols];
        // With a select column the initial sort column is display 1, the first bean column;
        // without one it stays 0, which is also the first bean column.
        if (hasSelectColumn) {
            columnNames.add(" ");
            this.hasSelectColumn = true;
            sortColumn = 1;
        }

        // When a check field is configured, both its getter and setter must exist or construction
        // fails; without one the check state is kept in each RowEntry.
        String checkFieldName = go.getTableCheckFieldName(tab);
        if (null != checkFieldName) {
            String methodName = "get" + checkFieldName;
            try {
                checkGetter = rowClass.getMethod(methodName);
            } catch (Exception ex) {
                Logger.logException(ex);
                throw new SecSignerException("Cannot get checkfield table "
                        + "method " + methodName + ": " + ex);
            }
            methodName = "set" + checkFieldName;
            try {
                checkSetter = rowClass.getMethod(methodName, new Class[] {checkGetter.getReturnType()});
            } catch (Exception ex) {
                Logger.logException(ex);
                throw new SecSignerException("Cannot get checkfield table "
                        + "method " + methodName + ": " + ex);
            }
            checkTrueValue = go.getTableCheckFieldTrueValue(tab);
        }

        String italicsFieldName = go.getTableRowItalicsFieldName(tab);
        if (null != italicsFieldName) {
            String methodName = "get" + italicsFieldName;
            try {
                italicsGetter = rowClass.getMethod(methodName);
            } catch (Exception ex) {
                Logger.logException(ex);
                throw new SecSignerException("Cannot get row-italics "
                        + "table method " + methodName + ": " + ex);
            }
            italicsTrueValue = go.getTableRowItalicsFieldTrueValue(tab);
        }

        for (int i = 0; i < cols; i++) {

            String colName = go.getTableColumnDisplayName(tab, i);
            columnNames.add(colName);

            Method getter = null;
            String tabColName = go.getTableColumnName(tab, i);
            String methodName = "get" + tabColName;
            try {
                getter = rowClass.getMethod(methodName);
            } catch (Exception ex) {
                Logger.logException(ex);
                throw new SecSignerException("Cannot get table method "
                        + methodName + ": " + ex);
            }
            columnReaders.add(getter);

            Method setter = null;
            methodName = "set" + tabColName;
            try {
                // The setter's parameter type must equal the getter's return type, e.g. getAmount
                // returning Long needs setAmount(Long); a missing setter is only logged and stored
                // as null, so the column stays read-only.
                setter = rowClass.getMethod(methodName, new Class[] {getter.getReturnType()});
            } catch (Exception ex) {
                Logger.logException(ex);
                Logger.logInfo("Cannot get table set method "
                          + methodName + ": " + ex);
            }
            columnWriters.add(setter);
        }
    }


    // business methods

    public void setEditable(int column, boolean b) {
        // column is a model index, so it does not count the select column.
        editable[column] = b;
    }

    public void sortByColumn(int newSortColumn) {
        if (sortColumn == newSortColumn) {
            sortReversed = !sortReversed;
        } else {
            sortReversed = false;
        }
        // sortColumn must be updated before sorting because RowEntry.compareTo reads it through
        // getSortGetter.
        sortColumn = newSortColumn;
        Collections.sort(rows);
        // Descending order is produced by sorting ascending and then rebuilding the list back to
        // front, prepending each entry.
        if (sortReversed) {
            ArrayList<RowEntry> newList =
                    new ArrayList<RowEntry>();
            for (RowEntry entry : rows) {
                newList.add(0, entry);
            }
            rows = newList;
        }
        fireTableDataChanged();
    }

    final boolean isSortColumn(int column) {
        return column == sortColumn;
    }

    final boolean isAscending() {
        return !sortReversed;
    }

    final Method getSortGetter() {
        // Translates the display sort column to a model index: with a select column, display 3
        // reads columnReaders[2], while display 0 is not decremented and so maps to the first bean
        // column.
        int getterColumn = sortColumn;
        if (hasSelectColumn && sortColumn > 0) {
            getterColumn--;
        }
        return columnReaders.get(getterColumn);
    }

    public void addRow(final Object row,
                       final boolean sorted,
                       final boolean initiallyChecked) {
        rows.add(new RowEntry(row, this));
        // Without sorting, the row is appended at the end; either way a table event is fired only
        // when initiallyChecked is true.
        if (sorted) {
            Collections.sort(rows);
        }
        if (initiallyChecked) {
            fireTableDataChanged();
        }
    }

    public void refresh() {
        Collections.sort(rows);
        fireTableDataChanged();
    }

    public void clearRows() {

        // The size is taken before clearing so the deletion event can cover rows 0 to size - 1;
        // nothing is fired for an already empty list.
        int size = rows.size();
        rows.clear();
        if (size > 0) {
            fireTableRowsDeleted(0, size - 1);
        }
    }

    @Override
    public String getColumnName(int col) {
        return columnNames.get(col);
    }

    @Override
    public int getRowCount() {
        return rows.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.size();
    }

    @Override
    public Object getValueAt(int row, int dispCol) {
        Object ret = null;

        RowEntry entry =  rows.get(row);
        int modelCol = dispCol;

        // For display column 0 of a select column the value is the checked flag as a non-null
        // Boolean, which skips the getter call; other columns are shifted down by one.
        if (hasSelectColumn) {
            modelCol--;
            if (dispCol == 0) {
                ret = isRowChecked(row);
            }
        }
        if (null == ret) {
            Method method = columnReaders.get(modelCol);
            // A getter that threw shows as "***" and other reflection failures show as "###", so
            // the exception never reaches the table.
            try {
                ret = method.invoke(entry.getValue());
            } catch (java.lang.reflect.InvocationTargetException ex) {
                Logger.logException(ex.getTargetException());
                return "***";
            } catch (Exception ex) {
                Logger.logException(ex);
                return "###";
            }
        }
        // Dates become day.month.year hours:minutes text, matching getColumnClass, which reports
        // String for Date columns.
        if (ret instanceof java.util.Date) {
            ret = new SimpleDateFormat("dd.MM.yyyy HH:mm", java.util.Locale.US).format((java.util.Date) ret);
        }
        return ret;
    }

    @Override
    public void setValueAt(Object value, int row, int dispCol) {

        // Non-editable cells, including the select column, are ignored without logging.
        if (!isCellEditable(row, dispCol)) {
            return;
        }

        RowEntry entry =  rows.get(row);
        int modelCol = dispCol;
        if (hasSelectColumn) {
            modelCol--;
        }

        Method method = columnWriters.get(modelCol);
        if (null == method) {
            Logger.logInfo("No set method for row " + row + ", columnIndex " + dispCol);
            return;
        }
        try {
            method.invoke(entry.getValue(), new Object[] {value});
        } catch (java.lang.reflect.InvocationTargetException ex) {
            Logger.logException(ex.getTargetException());
        } catch (Exception ex) {
            Logger.logException(ex);
        }
    }

    @Override
    public boolean isCellEditable(int row, int dispCol) {

        int modelCol = dispCol;
        if (hasSelectColumn) {
            // The select column is never editable through the model; its state changes through
            // setRowChecked.
            if (dispCol == 0) {
                return false;
            }
            modelCol--;
        }
        return editable[modelCol];
    }

    @Override
    public Class getColumnClass(int dispCol) {

        int modelCol = dispCol;
        if (hasSelectColumn) {
            modelCol--;
            // Reporting Boolean lets a JTable render the select column as a checkbox.
            if (dispCol == 0) {
                return Boolean.class;
            }
        }
        Class clazz = columnReaders.get(modelCol).getReturnType();
        if (clazz.equals(java.util.Date.class)) {
            return String.class;
        }
        return clazz;
    }

    public Object getRowObject(int index) {
        return rows.get(index).getValue();
    }

    public void removeRow(int index) {
            // An index outside the list throws before any event is fired.
            rows.remove(index);
            fireTableRowsDeleted(index, index);
    }

    public int indexOfObject(BusinessObject o) {
        for (int i = 0; i < rows.size(); i++) {
            RowEntry entry = rows.get(i);
            // Matches with the bean's equals and returns the first matching index, or -1 when none
            // matches.
            if (entry.getValue().equals(o)) {
                return i;
            }
        }
        return -1;
    }

    public boolean isRowChecked(int row) {
        RowEntry entry =  rows.get(row);
        if (null == checkGetter) {
            return entry.isChecked();
        } else {
            try {
                // Integer and Long states are compared with checkTrueValue, using the int value of
                // a Long; any other state is cast to Boolean, and a null or non-Boolean state or a
                // failing call is logged and counts as unchecked.
                Object state = checkGetter.invoke(entry.getValue());
                if (state instanceof Integer) {
                    return ((Integer) state).intValue() == checkTrueValue;
                } else if (state instanceof Long) {
                    return ((Long) state).intValue() == checkTrueValue;
                } else {
                    return ((Boolean) state).booleanValue();
                }
            } catch (Exception ex) {
                Logger.logException(ex);
                return false;
            }
        }
    }

    public void setRowChecked(int row, boolean productChecked) {
        RowEntry entry =  rows.get(row);
        Object product = entry.getValue();
        // Without a select column the call changes nothing and fires no event.
        if (hasSelectColumn) {
            if (null == checkSetter) {
                entry.setChecked(productChecked);
            } else {
                try {
                    Object state = productChecked;
                    // For a declared Integer or Long type the flag is written as 1 or 0; any other
                    // type receives the Boolean itself.
                    if (checkGetter.getReturnType().equals(Integer.class)) {
                        state = Integer.valueOf(productChecked ? 1 : 0);
                    } else if (checkGetter.getReturnType().equals(Long.class)) {
                        state = Long.valueOf(productChecked ? 1L : 0L);
                    }
                    checkSetter.invoke(product, new Object[] {state});
                } catch (Exception ex) {
                    Logger.logException(ex);
                }
            }
            // Fired even when the setter call failed, so the row is repainted from the bean's
            // current state.
            fireTableRowsUpdated(row, row);
        }
    }

    public boolean isRowItalic(int row) {
        RowEntry entry =  rows.get(row);
        // Without a configured italics field every row is plain; otherwise the value is
        // interpreted as in isRowChecked, against italicsTrueValue.
        if (null == italicsGetter) {
            return false;
        } else {
            try {
                Object italics = italicsGetter.invoke(entry.getValue());
                if (italics instanceof Integer) {
                    return ((Integer) italics).intValue() == italicsTrueValue;
                } else if (italics instanceof Long) {
                    return ((Long) italics).intValue() == italicsTrueValue;
                } else {
                    return ((Boolean) italics).booleanValue();
                }
            } catch (Exception ex) {
                Logger.logException(ex);
                return false;
            }
        }
    }
}
