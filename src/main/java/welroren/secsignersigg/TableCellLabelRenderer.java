/*
 * One opaque label is reused to paint every cell: font size and left or centered alignment are set
 * when it is built, and each call sets the colors and text for one cell and returns itself. Header
 * rows take the header's colors, selected cells the selection colors, others the table's colors.
 * Boolean values show one of two messages instead of true or false.
 */
package welroren.secsignersigg;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

class TableCellLabelRenderer extends JLabel implements TableCellRenderer {
    public TableCellLabelRenderer(boolean leftAlign, int size) {
        super();
        setOpaque(true);
        Font font = new Font("Dialog", Font.PLAIN, size);
        if (leftAlign) this.setHorizontalAlignment(LEFT);
        else this.setHorizontalAlignment(CENTER);
        this.setFont(font);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,boolean hasFocus, int row, int column) {
        // A negative row is treated as a header cell, so the same renderer can also paint the
        // table header.
        if (row < 0) {
            this.setBackground(table.getTableHeader().getBackground());
            this.setForeground(table.getTableHeader().getForeground());

        } else {
            if (isSelected) {
                this.setBackground(table.getSelectionBackground());
                this.setForeground(table.getSelectionForeground());
            } else {
                this.setBackground(table.getBackground());
                this.setForeground(table.getForeground());
            }
        }
        // For null the text is cleared, because this one label is reused for
        // every cell.
        if (value != null  ) {
            if (value instanceof Boolean) {
                if (((Boolean)value).booleanValue()) {
                    this.setText(CertificateMessages.getMessage(91000011));
                } else {
                    this.setText(CertificateMessages.getMessage(91000012));
                }
            } else {
                this.setText(value.toString());
            }
        } else {
            this.setText("");
        }
        return this;
    }
}
