/*
 * Renders both the header cells and the body cells of a table whose model is an ObjectTableModel,
 * using one shared label. Header cells get a raised bevel and, on the sort column, a small painted
 * ascending or descending icon. Body cells take the table's selection or normal background. Rows
 * the model marks disabled appear grey and italic, and Boolean values show a check or cross icon
 * instead of text.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

class ObjectCellRenderer extends JLabel implements TableCellRenderer {

    private Font plainFont, italicFont;
    private FontMetrics metrics;
    private Border border = new BevelBorder(BevelBorder.RAISED);
    private BooleanIcons checkBoxIcon = new BooleanIcons(Color.white);
    private ImageIcon ascendingIcon, descendingIcon;

    public ObjectCellRenderer() {
        super();

        setOpaque(true);
        plainFont = new Font("Dialog", Font.PLAIN, 12);
        italicFont = new Font("Dialog", Font.ITALIC, 12);
        setFont(plainFont);
        // Plain-font metrics are kept only to measure header text when placing the sort icon.
        metrics = getToolkit().getFontMetrics(plainFont);
        setHorizontalTextPosition(LEFT);

        BufferedImage asc = new BufferedImage(15, 9, BufferedImage.TYPE_3BYTE_BGR);
        Graphics g = asc.getGraphics();

        // The image is filled white first because a new TYPE_3BYTE_BGR image starts out black.
        g.setColor(Color.white);
        g.fillRect(0, 0, 15, 10);
        g.setColor(Color.black);
        // Five black lines at rows 0, 2, 4, 6 and 8 grow to 3, 6, 9, 12 and 15 pixels wide,
        // forming a staircase; the descending icon mirrors it vertically.
        g.drawLine(0, 0, 2, 0);
        g.drawLine(0, 2, 5, 2);
        g.drawLine(0, 4, 8, 4);
        g.drawLine(0, 6, 11, 6);
        g.drawLine(0, 8, 14, 8);
        ascendingIcon = new ImageIcon(asc);
        BufferedImage desc = new BufferedImage(15, 9, BufferedImage.TYPE_3BYTE_BGR);

        g = desc.getGraphics();
        g.setColor(Color.white);
        g.fillRect(0, 0, 15, 10);
        g.setColor(Color.black);
        g.drawLine(0, 8, 2, 8);
        g.drawLine(0, 6, 5, 6);
        g.drawLine(0, 4, 8, 4);
        g.drawLine(0, 2, 11, 2);
        g.drawLine(0, 0, 14, 0);
        descendingIcon = new ImageIcon(desc);
    }

    @Override
    public Component getTableCellRendererComponent(JTable t, Object value,
        boolean isSelected, boolean hasFocus, int row, int column)
    {
        ObjectTableModel model = (ObjectTableModel) t.getModel();
        // Header cells are rendered with row -1, so the row is checked before the model is asked
        // about it.
        boolean disabled = row >= 0 && model.isRowDisabled(row);

        setFont(disabled ? italicFont : plainFont);
        setForeground(disabled ? Color.GRAY : Color.BLACK);
        // The leading space pads the text from the cell edge; a null value renders as that single
        // space.
        String text = " ";

        if(null != value) {
            text += value.toString();
        }
        if(row < 0) { // Table header rows
            setBackground(Color.white);
            setBorder(border);
            setHorizontalAlignment(LEADING);
            // The model's sort column is a model index, while the column passed in is a view index
            // that changes when columns are dragged.
            int i = t.convertColumnIndexToModel(column);

            if(model.isSortColumn(i)) {
                if(model.isSortAscending()) {
                    setIcon(ascendingIcon);
                } else {
                    setIcon(descendingIcon);
                }
                // For a 120-pixel column and 40-pixel text, the gap is 120 - 40 - 25 = 55, which
                // pushes the icon to the right of the text toward the cell edge.
                int gap = t.getColumnModel().getColumn(column).getWidth() -
                    metrics.stringWidth(text) - 25;
                setIconTextGap(gap);
            } else {
                setIcon(null);
            }
        } else if(isSelected) {
            setBackground(t.getSelectionBackground());
            setBorder(null);
            setHorizontalAlignment(LEADING);
            setIcon(null);
        } else {
            setBackground(t.getBackground());
            setBorder(null);
            setHorizontalAlignment(LEADING);
            setIcon(null);
        }
        // This check runs after the branches above, so a Boolean value overrides their icon and
        // alignment, including in header cells.
        if(value instanceof Boolean) {
            setText(null);
            setHorizontalAlignment(CENTER);
            if(((Boolean) value).booleanValue()) {
                setIcon(checkBoxIcon.getCheckIcon());
            } else {
                setIcon(checkBoxIcon.getCrossIcon());
            }
        } else {
            setText(text);
            setToolTipText(text);
        }

        // The same label is returned for every cell, so each call must reset the border, icon and
        // alignment itself.
        return this;
    }
}
