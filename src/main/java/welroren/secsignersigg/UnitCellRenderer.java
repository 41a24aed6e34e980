/*
 * Renders every cell of the soft-key table with one reused JLabel. Boolean values in model column
 * 0 become a centered check or cross icon, and the password column is masked. Other values show as
 * text with a leading space and a matching tooltip. The background follows the table's selection
 * colors.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

class UnitCellRenderer extends JLabel implements TableCellRenderer
{
    private Font font;
    private BooleanIcons iconSet = new BooleanIcons(Color.white);
    
    public UnitCellRenderer()
    {
        setOpaque( true );
        font = new Font( "Dialog", 0, 12 );
        setFont( font );
    }
    
    // This method is called each time a cell in a column
    // using this renderer needs to be rendered.
    public Component getTableCellRendererComponent ( JTable table, Object value, boolean isSelected, boolean hasFocus, int rowIndex, int vColIndex)
    {
    	// Because the label is reused for every cell, the tooltip, border, alignment and icon are
    	// reset on each call.
    	setToolTipText(null);

    	// Uses the model index, so moving columns does not change which column is masked or shown
    	// as an icon.
    	int col = table.convertColumnIndexToModel( vColIndex );
    	
        String text = " ";

        // Der Inhalt der Zelle (aufgrund des Inhalt eines java.lang.Object)
        if (value != null)
        {
            text = text + value.toString();
        }
        setBorder(null);

        setHorizontalAlignment( JLabel.LEADING );
        setIcon( null );

        if (isSelected)
        {
            setBackground(table.getSelectionBackground());
        }
        else
        {
            setBackground(table.getBackground());
        }
        
        // A Boolean outside column 0 gives an empty centered cell.
        if(value instanceof Boolean) {
        	setText( null );
           	setHorizontalAlignment(JLabel.CENTER);
        	if(col==0) {
        		if((Boolean)value) setIcon(iconSet.getCheckIcon());
        		else setIcon(iconSet.getCrossIcon());
        	}
        } else {
        	// Column 1 always shows five asterisks, even when the password is null.
        	String wrappedText = col == 1 ? "*****" : text;
        	setText( wrappedText );
        	setToolTipText( wrappedText );
        }
        
        return this;
    }
}
