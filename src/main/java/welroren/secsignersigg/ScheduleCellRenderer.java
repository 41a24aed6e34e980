/*
 * Draws the cells of the schedule table, whose model must be a SchedulePeriodTableModel. Header
 * cells, called with a negative row, get a bevel border and a background by column group. Body
 * cells look up their period. Start columns turn red when that period overlaps the row before it.
 * End and interval columns are greyed out when the period has no interval. Booleans become check
 * or cross icons, and minute and second values are padded to two digits.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.text.DecimalFormat;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.table.TableCellRenderer;

import welroren.bo.SchedulePeriod;

/**
 * One label instance is set up and returned for every cell, so both branches reset background,
 * border, font, alignment and icon; otherwise settings from the previously drawn cell would carry
 * over.
 */
class ScheduleCellRenderer extends JLabel implements TableCellRenderer {
    /**
     * Indexed directly by column, so its 11 entries must stay in step with the model's 11 columns;
     * a column outside 0..10 throws when the tooltip is set.
     */
    private static final String tooltips[] = { "Wochentag, an dem das Intervall beginnt.", //Start day
            "Stunde, zu der das Intervall beginnt.", //Start Hour
            "Minute, zu der das Intervall beginnt.", //Start Minute
            "Ja: Prozess wird im angegebenen Takt wiederholt. Nein: Nur ein Start pro Woche.", //Loop
            "Wochentag, an dem das Intervall endet. Nur relevant bei Ausführung in einer Schleife.", //End day
            "Stunde, zu der das Intervall endet.", //End Hour
            "Minute, zu der das Intervall endet.", //End Minute
            "Tage von einem Startzeitpunkt des Prozesses bis zum nächsten Start. Nur relevant bei Ausführung in einer Schleife.", //Interval Days
            "Stunden von einem Startzeitpunkt des Prozesses bis zum nächsten Start. Nur relevant bei Ausführung in einer Schleife.", //Interval Hour
            "Minuten von einem Startzeitpunkt des Prozesses bis zum nächsten Start. Nur relevant bei Ausführung in einer Schleife.", //Interval Minute
            "Sekunden von einem Startzeitpunkt des Prozesses bis zum nächsten Start. Nur relevant bei Ausführung in einer Schleife." }; //Interval Second
    private Font font;
    private Border border = new BevelBorder(BevelBorder.RAISED);
    private BooleanIcons icons = new BooleanIcons(Color.white);

    public ScheduleCellRenderer() {
        setOpaque(true); //must do this for background to show
        font = new Font("Dialog", Font.PLAIN, 12);
    }

    public Component getTableCellRendererComponent(JTable table,
            Object value,
            boolean isSelected,
            boolean hasFocus,
            int row,
            int column) {
        // JTable header renderers are called with row -1, so this branch styles column headers
        // rather than data.
        if (row < 0) {
            // Bands the header: start columns 0-2 white, Loop and end columns 3-6 light blue,
            // interval columns 7-10 a deeper blue.
            setBackground(column < 3 ? Color.white : column < 7 ? new Color(228, 243, 247) : new Color(198, 237, 247));
            setBorder(border);
            setFont(font);
            setHorizontalAlignment(SwingConstants.CENTER);
            setIcon(null);
            setEnabled(true);
        } else {
            SchedulePeriod period = ((SchedulePeriodTableModel) table.getModel()).getPeriod(row);
            // Columns 0-3 (start and Loop) stay enabled; end and interval columns are greyed when
            // the period has no interval.
            setEnabled(period.getInterval() != null || column < 4);
            boolean b = false;
            int rows = table.getRowCount();
            if (rows > 1) {
                int prev;
                // Row 0 is compared with the last row, so the check wraps around the sorted list;
                // with a single row nothing is compared.
                if (row == 0) {
                    prev = rows - 1;
                } else {
                    prev = row - 1;
                }
                // mark the start of a period that collides with the previous one
                b = period.isOverlapping(((SchedulePeriodTableModel) table.getModel()).getPeriod(prev));
            }
            // The red marker applies only to start columns 0-2 and takes precedence over the
            // selection colour.
            setBackground(b && column < 3 ? Color.red : isSelected ? table.getSelectionBackground() : table.getBackground());
            setBorder(null);
            setFont(font);
            setHorizontalAlignment(SwingConstants.CENTER);
            setIcon(null);
        }

        String s;

        if (value instanceof Boolean) {
            s = null;
            setHorizontalAlignment(SwingConstants.CENTER);

            if (((Boolean) value).booleanValue()) {
                setIcon(icons.getCheckIcon());
            } else {
                setIcon(icons.getCrossIcon());
            }
        } else {
            if (value != null) {
                if (row >= 0) {
                    switch (column) {
                        case 2:
                        case 6: {
                            // DecimalFormat("00") pads single digits, so a minute value of 5 shows
                            // as "05".
                            s = new java.text.DecimalFormat("00").format(value);
                            break;
                        }

                        case 9:
                        case 10: {
                            s = new java.text.DecimalFormat("00").format(value);
                            break;
                        }

                        default: {
                            s = value.toString();
                            break;
                        }
                    }
                } else {
                    s = value.toString();
                }
            } else {
                // A null value shows a single space rather than empty text.
                s = " ";
            }
        }

        setText(s);
        setToolTipText(tooltips[column]);

        return this;
    }
}
