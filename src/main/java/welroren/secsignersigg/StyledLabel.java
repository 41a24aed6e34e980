package welroren.secsignersigg;

import java.awt.Color;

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
}
