/*
 * Renders each ChainVerifyResult in a list as its timestamp's signing time on the left and a
 * validity icon on the right. Valid entries get dark green text and invalid ones red. One panel
 * instance is reused for every cell, so each call resets the text, colours, icon and font.
 */
package welroren.secsignersigg;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

/**
 * Display the validity dates in a list control, aligned left and with a icon
 * which indicates the validity of the corresponding time stamp.
 */
public class ValidityListCellRenderer extends JPanel implements ListCellRenderer
{
    private ImageLabel iconPanel = new ImageLabel();
    private JLabel label = new JLabel();

    public ValidityListCellRenderer(ResourceJar resourceJar)
    {
        setLayout(new BorderLayout());
        iconPanel.setIconResolver(resourceJar);
        add(label, BorderLayout.WEST);
        add(iconPanel, BorderLayout.EAST);
    }

    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index,
    		boolean isSelected, boolean hasFocus)
    {
        // The value must be a ChainVerifyResult with a non-null timestamp, or the cast or the call
        // below throws.
        ChainVerifyResult wrapper = (ChainVerifyResult)value;
        
        // toLocaleString formats the date using the JVM's default locale.
        String s = wrapper.getTimestamp().getSigningTime().toLocaleString();
        label.setText(s);
    
        Color foreground;
        if (wrapper.isValid())
        {
            // RGB (0, 90, 0) is a dark green.
            foreground = new Color(0, 90, 0);
            iconPanel.setNormalIconPath("gfx/i_gueltig.gif");
        }
        else
        {
            foreground = Color.red;
            iconPanel.setNormalIconPath("gfx/i_nicht_gueltig.gif");
        }
        label.setForeground(foreground);

        if (isSelected)
        {
            // Both the label and the panel get the list's selection or normal background, so the
            // whole cell matches the list.
            label.setBackground(list.getSelectionBackground());
            setBackground(list.getSelectionBackground());
        }
        else
        {
            label.setBackground(list.getBackground());
            setBackground(list.getBackground());
        }
        setEnabled(list.isEnabled());
        label.setFont(list.getFont());
        
        // Opaque, so the background colour set above is actually painted.
        setOpaque(true);
        return this;
    }
}
