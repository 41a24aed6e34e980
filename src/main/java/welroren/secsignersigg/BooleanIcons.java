/*
 * Draws two 12×12 pixel icons at construction, a check mark and a cross. Each sits on a square
 * filled with the caller's background color, and the getters return the same two instances every
 * time.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

public class BooleanIcons {

    private ImageIcon checkIcon;
    private ImageIcon crossIcon;

    public BooleanIcons(Color background) {
        // create the check icon
        BufferedImage checkImage =
                new BufferedImage(12, 12,
                                  BufferedImage.TYPE_3BYTE_BGR);
        java.awt.Graphics g = checkImage.getGraphics();
        // The background fill comes first so pixels outside the strokes take the given color
        // instead of the image's initial black.
        g.setColor(background);
        g.fillRect(0, 0, 12, 12);
        g.setColor(new Color(0x00, 0x5F, 0x66));
        // Each arm is drawn as three parallel one-pixel lines offset by one row, giving a
        // three-pixel-thick check in the fixed RGB color.
        g.drawLine(1, 4, 4, 7);
        g.drawLine(1, 5, 4, 8);
        g.drawLine(1, 6, 4, 9);
        g.drawLine(5, 6, 10, 1);
        g.drawLine(5, 7, 10, 2);
        g.drawLine(5, 8, 10, 3);

        checkIcon = new ImageIcon(checkImage);

        // create the cross icon
        BufferedImage crossImage =
                new BufferedImage(12, 12,
                                  BufferedImage.TYPE_3BYTE_BGR);
        g = crossImage.getGraphics();
        g.setColor(background);
        g.fillRect(0, 0, 12, 12);
        g.setColor(java.awt.Color.red);
        // The cross is built from seven red segments; the short pieces thicken the two diagonals.
        g.drawLine(1, 2, 5, 6);
        g.drawLine(2, 2, 9, 9);
        g.drawLine(1, 9, 4, 6);
        g.drawLine(2, 9, 4, 7);
        g.drawLine(7, 4, 9, 2);
        g.drawLine(10, 9, 6, 5);
        g.drawLine(7, 5, 10, 2);

        crossIcon = new ImageIcon(crossImage);

    }

    public ImageIcon getCheckIcon() {
         return checkIcon;
    }

    public ImageIcon getCrossIcon() {
        return crossIcon;
    }
}
