/*
 * Declares one operation that applies a position and size to an AWT component.
 */
package welroren.secsignersigg;

import java.awt.Component;

interface BoundsSetter {
    void setBounds(Component com, int x, int y, int width, int height);
}
