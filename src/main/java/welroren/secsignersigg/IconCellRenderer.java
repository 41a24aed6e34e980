/*
 * Renders the cells of a card reader table as labels, turning Boolean columns into icons and
 * marking cells of readers without a valid index. The table model supplies the CardReader for each
 * row. One label instance is set up again for every cell, so each call first resets the tooltip,
 * border, alignment and icon. Column decisions use model indices, so reordering columns in the
 * view does not change which icon a column gets.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * extends JLabel to implement the TableCellRenderer interface<br>
 */
class IconCellRenderer extends JLabel implements TableCellRenderer
{

    private Font labelFont;

    private BooleanIcons checkIcons = new BooleanIcons(Color.white);
    /**
     * These stay null when resourcebase is null or an image cannot be created, and such cells then
     * show no icon.
     */
    private ImageIcon smartCardIcon, pinIcon;

    private CardReaderTableModel rowSource;

    public IconCellRenderer(CardReaderTableModel _rs, ResourceJar resourcebase)
    {
        super();
        setOpaque(true); //MUST do this for background to show up.
        rowSource = _rs;

        labelFont = new Font("Dialog", Font.PLAIN, 12);

        setFont(labelFont);

        if (null != resourcebase)
        {
            Image img = ImageBase.createAwtImage(resourcebase.getEntryBytes(
                            "gfx/i_smartcard.gif"));
            if (img != null)
            {
                smartCardIcon = new ImageIcon(img);
            }
            img = ImageBase.createAwtImage(resourcebase.getEntryBytes("gfx/i_pin.gif"));
            if (img != null)
            {
                pinIcon = new ImageIcon(img);
            }
        }
    }

    @Override
    public Component getTableCellRendererComponent(JTable table,
                    Object value,
                    boolean isSelected,
                    boolean hasFocus,
                    int row,
                    int col)
    {
        setToolTipText(null);

        // The switch below uses the model column, not the view position.
        int modCol = table.convertColumnIndexToModel(col);

        // The leading space pads the text; a null value renders as a single space.
        String text = " ";

        if (value != null)
        {
            text += value.toString();
        }

        setBorder(null);
        setHorizontalAlignment(SwingConstants.LEADING);
        setIcon(null);

        // For a reader with a negative index, only model columns 0 to 2 render normally; columns 3
        // and above show "?" on a darker background.
        welroren.secpki.bo.CardReader cr = rowSource.getReaderAt(row);

        //valid
        boolean valid = cr.getReaderIndex() >= 0L || modCol < 3;

        //invalid cells get a darker background
        Color bgc = isSelected ? table.getSelectionBackground() : table.getBackground();
        // A selected cell keeps the selection colour, made darker when the cell is invalid.
        setBackground(valid ? bgc : bgc.darker());

        if (valid)
        {
            if (value instanceof Boolean)
            {
                // Boolean cells show no text, only a centred icon, so Boolean values in columns
                // other than 0, 3, 5 and 6 render empty.
                setText(null);
                setHorizontalAlignment(SwingConstants.CENTER);

                switch (modCol)
                {
                    // Columns 0 and 6 show a check for true and a cross for false. Columns 3 and 5
                    // show their icon only for true and nothing for false.
                    case 0:
                        if ( ( (Boolean) value).booleanValue())
                        {
                            setIcon(checkIcons.getCheckIcon());
                        }
                        else
                        {
                            setIcon(checkIcons.getCrossIcon());
                        }
                        break;
                    case 3:
                        if ( ( (Boolean) value).booleanValue())
                        {
                            setIcon(smartCardIcon);
                        }
                        else
                        {
                            setIcon(null);
                        }
                        break;
                    case 5:
                        if ( ( (Boolean) value).booleanValue())
                        {
                            setIcon(pinIcon);
                        }
                        else
                        {
                            setIcon(null);
                        }
                        break;
                    case 6:
                        if ( ( (Boolean) value).booleanValue())
                        {
                            setIcon(checkIcons.getCheckIcon());
                        }
                        else
                        {
                            setIcon(checkIcons.getCrossIcon());
                        }
                        break;
                    default:
                }
            }
            else if (value instanceof Integer)
            {
                // Integers above 1000000 are replaced by the prompt "Hier eintragen!". For
                // example, 1000001 shows that text, while 42 shows " 42".
                if ( ( (Integer) value).intValue() > 1000000)
                {
                    text = "Hier eintragen!";
                }
                setText(text);
                setToolTipText(text);
            }
            else
            {
                setText(text);
                setToolTipText(text);
            }
        }
        else
        {
            // Invalid cells show only "?" with no tooltip, since the tooltip was cleared at the
            // start of the call.
            setText("?");
            setHorizontalAlignment(SwingConstants.CENTER);
        }
        return this;
    }
}
