/*
 * Renders a table cell either as text or, when the value is an ArrayList, as an image of the
 * weekly schedule distribution drawn by ScheduleChartRenderer. The single label instance is
 * reconfigured for each cell and then returned. Every branch must therefore reset the icon, text,
 * alignment and tooltip, or values left over from the previous cell would show.
 */
package welroren.secsignersigg;

import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * Spezialrenderer, der entweder den Text der Zelle darstellt, oder - falls die Daten eine Liste sind -
 * die Verteilung der geplanten Starts über die Woche als Grafik anzeigt.
 * 
 */
class DistributionCellRenderer extends JLabel implements TableCellRenderer{
  /**
   * Konstruktor mit Vorbereitung der Einstellungen
   */
  public DistributionCellRenderer(){
    super();
    setOpaque(true);
    setIconTextGap(0);
    setBorder(null);
    setFont(new Font(Font.DIALOG,Font.PLAIN,12));
    setHorizontalTextPosition(JLabel.LEFT);
  }
  

  @SuppressWarnings("unchecked")
  @Override
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row,
      int column){
    setBackground(isSelected?table.getSelectionBackground():table.getBackground());
    if (value instanceof ArrayList<?>){     
      // Requires the table's model to be a ScheduleTableModel; the row's active flag, with null
      // counted as inactive, is passed on to the chart drawing.
      Boolean activeFlag= (((ScheduleTableModel)table.getModel()).getSchedule(row)).isActive();
      boolean active=(Boolean.TRUE.equals(activeFlag));
      // The image is 4 pixels narrower and 5 shorter than the cell, so a 100x20 cell gets a 96x15
      // chart with a small margin.
      int w=table.getColumnModel().getColumn(column).getWidth()-4;
      int h=table.getRowHeight(row)-5;

      setIcon(new ImageIcon(ScheduleChartRenderer.drawSchedule(w, h, (List)value, active)));
      
      setText(null);
      setHorizontalAlignment(SwingConstants.CENTER);
      setToolTipText("Verteilung der geplanten Starts über die Woche");      
    } else{
      String s=value!=null?value.toString():" ";
      setIcon(null);
      setHorizontalAlignment(SwingConstants.LEADING);
      setText(s);
      setToolTipText(s);
    }

    return this;
  }
}
