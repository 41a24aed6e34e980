package welroren.secsignersigg;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import javax.swing.table.AbstractTableModel;

import welroren.common.GeneralOptions;

/**
 * The model of a {@link SelectableTable}: one row per object, one column per property that the
 * settings name for the table (TABLE.header.N.name, TABLE.header.N.displayname), and in a
 * checkable table a first column with the check boxes. The settings TABLE.checkfield and
 * TABLE.rowitalicsfield name the properties that check a row initially and show it as disabled.
 */
public class ObjectTableModel extends AbstractTableModel {

    private final Class<?> rowClass;
    private final boolean checkable;
    private final int offset;
    private final String[] displayNames;
    private final Method[] getters;
    private final boolean[] editable;
    private final Method checkGetter;
    private final int checkTrueValue;
    private final Method italicsGetter;
    private final int italicsTrueValue;
    private final List<Object> objects = new ArrayList<>();
    private final List<Boolean> checked = new ArrayList<>();
    /**
     * -1 means unsorted; sort() returns at once because -1 is below any offset.
     */
    private int sortColumn = -1;
    private boolean sortAscending = true;

    public ObjectTableModel(String tableName, int headerCount, Class<?> rowClass, GeneralOptions options,
            boolean checkable) throws SecSignerException {
        this.rowClass = rowClass;
        this.checkable = checkable;
        // In a checkable table the check box takes model column 0, so configured column i is model
        // column i + offset.
        this.offset = checkable ? 1 : 0;
        this.displayNames = new String[headerCount];
        this.getters = new Method[headerCount];
        this.editable = new boolean[headerCount];
        for (int i = 0; i < headerCount; i++) {
            displayNames[i] = options.getTableColumnDisplayName(tableName, i);
            // getter throws on an unknown property, so a misnamed column fails the constructor
            // instead of showing empty cells.
            getters[i] = getter(options.getTableColumnName(tableName, i));
        }
        // No configured check field gives a null getter, and rows then start unchecked.
        this.checkGetter = getter(options.getTableCheckFieldName(tableName));
        this.checkTrueValue = options.getTableCheckFieldTrueValue(tableName);
        this.italicsGetter = getter(options.getTableRowItalicsFieldName(tableName));
        this.italicsTrueValue = options.getTableRowItalicsFieldTrueValue(tableName);
    }

    @Override
    public int getRowCount() {
        return objects.size();
    }

    @Override
    public int getColumnCount() {
        return displayNames.length + offset;
    }

    @Override
    public String getColumnName(int column) {
        return column < offset ? "" : displayNames[column - offset];
    }

    @Override
    public Class<?> getColumnClass(int column) {
        return column < offset ? Boolean.class : Object.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
        if (column < offset) {
            return checked.get(row);
        }
        return invoke(getters[column - offset], objects.get(row));
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return column >= offset && editable[column - offset];
    }

    /**
     * @param column the configured column, not counting the check box column
     */
    public void setColumnEditable(int column, boolean flag) {
        // Takes the configured column index, not the model column, so no offset is subtracted.
        editable[column] = flag;
    }

    public Object getObjectAt(int row) {
        return objects.get(row);
    }

    /**
     * @return the row of the object, or -1
     */
    public int indexOf(Object object) {
        return objects.indexOf(object);
    }

    public boolean isChecked(int row) {
        // A non-checkable table always reports unchecked, even though the checked list still holds
        // a value per row.
        return checkable && checked.get(row);
    }

    public void setChecked(int row, boolean flag) {
        checked.set(row, flag);
        fireTableRowsUpdated(row, row);
    }

    /**
     * @return whether the row is shown as disabled (italics)
     */
    public boolean isRowDisabled(int row) {
        return null != italicsGetter && matches(invoke(italicsGetter, objects.get(row)), italicsTrueValue);
    }

    /**
     * Adds an object as a row, checked if its check field says so.
     *
     * @param sort whether the rows are sorted again
     * @param fire whether the table is told about the change
     */
    public void addObject(Object object, boolean sort, boolean fire) {
        objects.add(object);
        // checked must grow in step with objects, because both lists are read by the same row
        // index.
        checked.add(null != checkGetter && matches(invoke(checkGetter, object), checkTrueValue));
        if (sort) {
            sort();
        }
        if (fire) {
            // Passing fire as false lets a batch of adds fire a single change afterwards.
            fireTableDataChanged();
        }
    }

    public void removeRow(int row) {
        objects.remove(row);
        checked.remove(row);
        fireTableRowsDeleted(row, row);
    }

    /**
     * Sorts by a column; sorting by the same column again reverses the order.
     */
    public void sortByColumn(int column) {
        if (column < offset) {
            return;
        }
        // A new column starts ascending and the same column again flips the order. Clicking 2, 2,
        // 3 gives ascending, descending, ascending.
        sortAscending = column != sortColumn || !sortAscending;
        sortColumn = column;
        updateView();
    }

    public boolean isSortColumn(int column) {
        return column == sortColumn;
    }

    public boolean isSortAscending() {
        return sortAscending;
    }

    /**
     * Sorts the rows again and shows them.
     */
    public void updateView() {
        sort();
        fireTableDataChanged();
    }

    /**
     * Shows the current values of the objects.
     */
    public void refresh() {
        fireTableDataChanged();
    }

    private final void sort() {
        if (sortColumn < offset) {
            return;
        }
        Method getter = getters[sortColumn - offset];
        // Sorting a list of indexes lets objects and their check states be reordered together.
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            order.add(i);
        }
        Comparator<Integer> byValue = (a, b) -> compare(invoke(getter, objects.get(a)), invoke(getter, objects.get(b)));
        // List.sort is stable, so rows with equal values keep their previous relative order.
        order.sort(sortAscending ? byValue : byValue.reversed());
        List<Object> sortedObjects = new ArrayList<>();
        List<Boolean> sortedChecks = new ArrayList<>();
        for (int i : order) {
            sortedObjects.add(objects.get(i));
            sortedChecks.add(checked.get(i));
        }
        objects.clear();
        objects.addAll(sortedObjects);
        checked.clear();
        checked.addAll(sortedChecks);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            // Nulls sort before any value in ascending order.
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof String && b instanceof String) {
            return ((String) a).compareToIgnoreCase((String) b);
        }
        // compareTo is used only when b is an instance of a's class; mixed types fall back to
        // comparing their toString text.
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static boolean matches(Object value, int trueValue) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        // A Number is truncated by intValue, so 1.7 matches a true value of 1.
        if (value instanceof Number) {
            return ((Number) value).intValue() == trueValue;
        }
        // Any other type matches by text, e.g. the String "1" for a true value of 1.
        return null != value && Objects.equals(value.toString(), String.valueOf(trueValue));
    }

    /**
     * @return the getter of a property (getName, isName or name), or null for no name
     */
    private final Method getter(String property) throws SecSignerException {
        if (null == property) {
            return null;
        }
        // An empty property name fails here at charAt(0).
        String suffix = Character.toUpperCase(property.charAt(0)) + property.substring(1);
        // Tries getName, then isName, then the bare name; only public methods, inherited ones
        // included, are found.
        for (String name : new String[] { "get" + suffix, "is" + suffix, property }) {
            try {
                return rowClass.getMethod(name);
            } catch (NoSuchMethodException e) {
                // try the next form
            }
        }
        throw new SecSignerException("No property '" + property + "' in " + rowClass.getName());
    }

    private static Object invoke(Method getter, Object object) {
        try {
            return getter.invoke(object);
        } catch (ReflectiveOperationException e) {
            Logger.logException(e);
            // A failing getter is logged and shown as null, which also sorts first.
            return null;
        }
    }
}
