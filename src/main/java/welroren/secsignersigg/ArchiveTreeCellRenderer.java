/*
 * Draws hash tree nodes in monospaced text: a HashTreeNode shows its label and, for orderings 1 to
 * 4, a matching color in bold, while any other ordering or value stays plain black.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

public class ArchiveTreeCellRenderer extends DefaultTreeCellRenderer {

	protected static final Color level1Color = new Color( 236, 7, 114 ); 
	protected static final Color level2Color = new Color( 127, 10, 236 );
	protected static final Color level3Color = new Color( 233, 149, 24 );
	protected static final Color level4Color = new Color( 124, 131, 0 );
	
	private static final Font plainFont = new Font( "Monospaced", Font.PLAIN, 12 );
	private static final Font boldFont = new Font( "Monospaced", Font.BOLD, 12 );

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean sel, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {
        // Default rendering runs first, so selection colors and icons are set before text, color
        // and font are overridden.
        super.getTreeCellRendererComponent(
                        tree, value, sel,
                        expanded, leaf, row,
                        hasFocus);
		Font f = plainFont;
		Color c = Color.black;
        
        if (value instanceof HashTreeNode) {
			final HashTreeNode node = (HashTreeNode)value;
			setText( node.getLabel() );
			// Ordering 0 or a value above 4 falls through and keeps the plain black defaults.
			switch (node.getOrdering()) {
				case 1: { c = level1Color; f = boldFont; break; }
				case 2: { c = level2Color; f = boldFont; break; }
				case 3: { c = level3Color; f = boldFont; break; }
				case 4: { c = level4Color; f = boldFont; break; }
			}
		}
        setForeground( c );
        setFont(f);
        
        // The same label instance is returned for every cell, so its font and color are reset on
        // each call.
        return this;
    }    	

	

}
