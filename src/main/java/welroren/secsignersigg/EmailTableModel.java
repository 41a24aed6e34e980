/*
 * Read-only Swing table model over an array of Email objects with six columns: sender, subject,
 * signed flag, received time, time of last failure and failure count. setEmails replaces the array
 * and fires a full data-changed event so an attached table reloads. The model starts with an empty
 * array, so it has zero rows until setEmails is called.
 */
package welroren.secsignersigg;

import java.text.SimpleDateFormat;

import javax.swing.table.AbstractTableModel;

import welroren.secpki.bo.Email;

class EmailTableModel extends AbstractTableModel
{
    private static final String COLUMN_NAMES[] = {
        "Von", "Betreff", "Signiert", "Empfangen", "Letzter Fehler", "Fehleranzahl"
    };
    private Email emails[];
    /**
     * Shared by the two date columns: day.month.year, then 24-hour time with seconds.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

    public EmailTableModel()
    {
        emails = new Email[0];
    }

    public String getColumnName(int columnIndex)
    {
        return COLUMN_NAMES[columnIndex];
    }

    public int getRowCount()
    {
        return emails.length;
    }

    public int getColumnCount()
    {
        return COLUMN_NAMES.length;
    }

    public Object getValueAt(int row, int col)
    {
        Email email = getEmailAt(row);
        // A null slot in the array shows the text "error" in every column instead of throwing.
        if(null == email)
            return "error";
        switch(col)
        {
        case 0:
            return email.getMailfrom();

        case 1:
            return email.getSubject();

        case 2:
            return email.getSigned();

        case 3:
            {
                java.util.Date dtReceived = email.getDateCreated();
                // A missing date is shown as an empty string.
                if(null == dtReceived)
                    return "";
                else
                    return (new StringBuilder()).append(dateFormat.format(dtReceived)).append(" Uhr").toString();
            }

        // The column headed as last error shows the time of the last failure, formatted like the
        // received date, e.g. "05.03.2021 14:07:09 Uhr".
        case 4:
            {
                java.util.Date dtCreated = email.getLastFailure();
                if(null == dtCreated)
                    return "";
                else
                    return (new StringBuilder()).append(dateFormat.format(dtCreated)).append(" Uhr").toString();
            }

        case 5:
            {
                return email.getFailureCount();
            }
        }
        // Reached only for a column outside 0 to 5.
        return "<>";
    }

    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        return false;
    }

    public Class getColumnClass(int columnIndex)
    {
        switch(columnIndex)
        {
        case 0:
            return String.class;

        case 1:
            return String.class;

        // With Boolean for column 2, JTable's default renderer draws the signed flag as a check
        // box; with Integer for column 5 the count is right-aligned.
        case 2:
            return java.lang.Boolean.class;

        case 3:
            return String.class;

        case 4:
            return String.class;

        case 5:
            return java.lang.Integer.class;
        }
        return null;
    }

    public Email getEmailAt(int index)
    {
        // No bounds check: an index outside the array throws ArrayIndexOutOfBoundsException.
        return emails[index];
    }

    public void setEmails(Email emails[])
    {
        // The given array is stored as the model's data, so later changes to its elements show up
        // without a new event.
        this.emails = emails;
        fireTableDataChanged();
    }
}
