package welroren.secsignersigg;

import java.awt.Color;

import javax.swing.JTable;

/**
 * Ein {@link SelectableTable} mit den Farben aus {@link UiColors}.
 */
@SuppressWarnings("serial")
public class StyledLabel extends SelectableTable {
    
    public StyledLabel( final String text ) {
        // The text is passed unchanged to the superclass constructor.
        super( text );
        // The selection and grid colours come from UiColors so that they change in one place.
        setSelectedBackground( UiColors.borderColor );
        setSelectedForeground( Color.black );
        setGridColor(UiColors.accentColor);
    }

    /**
     * Makes every configured column of the loaded table editable or read-only; the check box
     * column is not one of them. Call it after load.
     */
    public void setEditable(boolean editable) {
        ObjectTableModel model = (ObjectTableModel) ((JTable) getViewport().getView()).getModel();
        // A checkable table has the check box column first, which the model shows as Boolean.
        int offset = (0 < model.getColumnCount() && Boolean.class == model.getColumnClass(0)) ? 1 : 0;
        for (int column = offset; column < model.getColumnCount(); ++column) {
            model.setColumnEditable(column - offset, editable);
        }
    }
}
