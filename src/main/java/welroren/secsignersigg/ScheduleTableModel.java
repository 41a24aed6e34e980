package welroren.secsignersigg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.table.AbstractTableModel;

import welroren.bo.Schedule;

/**
 * A table model to show schedules.
 */
class ScheduleTableModel extends AbstractTableModel
{
    private String[] columnNames = {"Beschreibung", "Startzeiten in der Woche"};
    private ArrayList<Schedule> schedules;

    /**
     * A default table model for lists of schedules.
     */
    public ScheduleTableModel()
    {
        this.schedules = new ArrayList<Schedule>();
    }

    /**
     * Set the schedules to this table.
     *
     * @param schedules the schedules.
     */
    public void setSchedules(List<Schedule> schedules)
    {
        // Copies the given elements into the model's own list, so later changes to the caller's
        // list do not reach the table. Null empties the table.
        this.schedules.clear();
        if (null != schedules)
        {
            this.schedules.addAll(schedules);
        }
        notifyDataChanged();
    }

    /**
     * Get the schedule at a given position.
     *
     * @param index the position, 0-based.
     * @return the schedule at that position.
     */
    public Schedule getSchedule(int index)
    {
        return schedules.get(index);
    }

    private void notifyDataChanged()
    {
        fireTableDataChanged();
    }

    /**
     * Fires a row deletion only when there were rows, because the range 0..-1 would not be a valid
     * interval.
     */
    public void clearSchedules()
    {
        int count = schedules.size();
        schedules.clear();
        if (count > 0)
        {
            fireTableRowsDeleted(0, count - 1);
        }
    }

    @Override
    public String getColumnName(int column)
    {
        return columnNames[column];
    }

    @Override
    public int getRowCount()
    {
        return schedules.size();
    }

    @Override
    public int getColumnCount()
    {
        return columnNames.length;
    }

    @Override
    public Object getValueAt(int row, int column)
    {
        Schedule sche = schedules.get(row);

        switch (column)
        {
            case 0:
                return sche.getDescription();
            case 1:
                // Returns a new list on every call, so renderers may keep it without affecting the
                // model. This matches the ArrayList class reported by getColumnClass for column 1.
                return new ArrayList<>(Arrays.
                        asList(sche.getSchedulePeriods()));
        }
        // Fallback for any column index other than 0 or 1.
        return "#";
    }

    @Override
    public boolean isCellEditable(int row, int column)
    {
        return false;
    }

    @Override
    public Class<?> getColumnClass(int column)
    {
        if (column == 0)
        {
            return String.class;
        }
        else
        {
            return ArrayList.class;
        }
    }

    /**
     * Ignore this. Model is unmodifiable.
     *
     * @param value    the new value.
     * @param rowIndex the row index, 0-based.
     * @param colIndex the column index, 0-based.
     */
    @Override
    public void setValueAt(Object value, int rowIndex, int colIndex)
    {
    }

}
