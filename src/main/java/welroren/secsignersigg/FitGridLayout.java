package welroren.secsignersigg;

import java.awt.Container;
import java.awt.GridLayout;
import java.awt.Insets;

/** A grid layout, that places the components by a FitPlacer instead of
  * stretching them to the size of the cells.
  *
  */
public class FitGridLayout extends GridLayout {
    private BoundsSetter placer = new FitPlacer ();

    // Constructor (s)
    // ---------------

    /** Builds a layout manager for a table with one row.
      */
    public FitGridLayout () {
        // Zero columns lets the one row grow by one column per component.
        this (1, 0, 0, 0);
    }

    /** Builds a table with the given number of rows and cols.
      */
    public FitGridLayout (
      final int rows, final int cols)
    {
        this (rows, cols, 0, 0);
    }

    public FitGridLayout (
      final int rows, final int cols, final int hgap, final int vgap)
    {
        super (rows, cols, hgap, vgap);
    }

    // Public methods.
    // ---------------

    public void layoutContainer (final Container parent) {
        synchronized (parent.getTreeLock ()) {
            final Insets insets = parent.getInsets ();
            final int ncomponents = parent.getComponentCount ();
            int nrows = getRows ();
            int ncols = getColumns ();
            // Avoids a division by zero.
            if (0 == ncomponents) {
                return;
            }

            int w;
            int h;
            if (nrows > 0) {
                 // With rows given, columns are derived by rounding up: 5 components in 2 rows
                 // give 3 columns. GridLayout forbids rows and columns both zero, so the else
                 // branch divides by a positive count.
                 ncols = (ncomponents + nrows - 1) / nrows;
            } else {
                 nrows = (ncomponents + ncols - 1) / ncols;
            }

            final int actualW = (parent.getWidth () - (insets.left + insets.right)),
              actualH = (parent.getHeight () - (insets.top + insets.bottom));
            // Integer division drops leftover pixels: width 100, 3 columns and hgap 4 give cells
            // of 30, leaving 2 pixels unused.
            w = (actualW - (ncols - 1) * getHgap ())/ncols;
            h = (actualH - (nrows - 1) * getVgap ())/nrows;

            for (int index = 0, c = 0, x = insets.left;
                 c < ncols;
                 c++, x += w + getHgap ())
            {
                for (int r = 0, y = insets.top; r < nrows; r++, y += h + getVgap ()) {
                    // Components fill the grid row by row, although the loops run column first.
                    index = r * ncols + c;
                    if (index < ncomponents) {
                        placer.setBounds (parent.getComponent (index), x, y, w, h);
                    }
                }
            }
        }
    }

} // FitGridLayout
