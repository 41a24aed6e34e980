/*
 * Backs a two-column Swing table of ExtSecSignId entries, showing the server and the user name.
 * setRows installs the rows and clones each one into originalRows, and setValueAt clones the row
 * again just before applying an edit. As a result, getOriginalRow returns a row's state from
 * before its latest edit. addServers fills a map from server id to server, which lets column 0
 * show the server object instead of the raw id.
 */
package welroren.secsignersigg;

import java.util.HashMap;

import javax.swing.table.AbstractTableModel;

import welroren.user.bo.ExtSecSignId;
import welroren.user.bo.ExtSecSignIdServ;

class SecSignIdTableModel extends AbstractTableModel
{
	private static final String[] columnNames = { "SecSign ID Server", "SecSign ID user name" };
	private ExtSecSignId[] rows = new ExtSecSignId[0];
	private ExtSecSignId[] originalRows;
    /**
     * Keyed by each server's getId(), so when ids repeat the server added last wins.
     */
    private HashMap<Long, ExtSecSignIdServ> serversById = new HashMap<Long, ExtSecSignIdServ>();
    
    
    /**
     * Add the list of SecSign ID servers to the table to describe for which server an ID entry.
     */
    public void addServers(ExtSecSignIdServ[] servs)
    {
    	if(null != servs)
    	{
    		for (ExtSecSignIdServ serv : servs)
			{
    			serversById.put(serv.getId(), serv);
			}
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
        return rows.length;
    }

    @Override
    public int getColumnCount()
    {
        return columnNames.length;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex)
    {
    	ExtSecSignId row = getRow(rowIndex);
    	if(null == row)
    	{
    		// getRow throws for an index out of range, so this branch is reached only when the
    		// array slot itself is null, for example after a failed clone.
    		return "error";
    	}
    	
        switch (columnIndex)
        {
            case 0:
            {
            	Long serverId = row.getExtSecSignIdServID();
            	ExtSecSignIdServ extSecSignIdServ = serversById.get(serverId);
                if(null == extSecSignIdServ)
                {
                	// Shown when the row's server id has no entry, such as before addServers has
                	// run or when a server is missing from the list passed in.
                	return "<?>";
                }
                
                return extSecSignIdServ;
            }
            case 1:
            	return row.getSecSignId();
            default:
                return "<>";
        }
    }
    
    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex)
    {
        ExtSecSignId row = getRow(rowIndex);
        if(null == row)
        {
        	return;
        }

        try {
            // Requires setRows to have run first so that originalRows exists. This overwrites the
            // snapshot taken by setRows with the state just before this edit.
            originalRows[rowIndex] = (ExtSecSignId) rows[rowIndex].clone();
        } catch (CloneNotSupportedException e) {
            Logger.logException(e);
        }

        switch (columnIndex)
        {
            case 0:
            {
            	// The editor's value is cast to BusinessObject, and only its id is stored on the
            	// row.
            	row.setExtSecSignIdServID(((BusinessObject) aValue).getId());
        		break;
            }
            case 1:
            	// Names are normalised before storing, so " Alice " becomes "alice".
            	row.setSecSignId(((String)aValue).toLowerCase().trim());
                break;
            default:
            {
            	break;
            }
        }
        
        fireTableCellUpdated(rowIndex, columnIndex);
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        return true;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex)
    {
        switch (columnIndex)
        {
            case 0:
            	return ExtSecSignId.class;
                
            case 1:
                return String.class;
        }
        return null;
    }

    public ExtSecSignId getRow(int rowIndex)
    {
        return rows[rowIndex];
    }
    
    public ExtSecSignId getOriginalRow(int rowIndex)
    {
        return originalRows[rowIndex];
    }

    public void setRows(ExtSecSignId[] rows)
    {
        this.rows = rows;
        // Keep an array of the original rows to keep track of what we have
        // changed
        this.originalRows = new ExtSecSignId[rows.length];
        // A clone that fails is only logged and leaves a null slot in originalRows for that index.
        for (int i = 0; i < rows.length; i++)
        {
            try {
                originalRows[i] = (ExtSecSignId) rows[i].clone();
            } catch (CloneNotSupportedException e) {
                Logger.logException(e);
            }
        }
        fireTableDataChanged();
    }
}
