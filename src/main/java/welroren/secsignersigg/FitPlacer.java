package welroren.secsignersigg;

import java.awt.Component;
import java.awt.Dimension;

/** Sets bounds for the components to fit into a cell of a row/column.
  *
  */
class FitPlacer implements BoundsSetter {

    // Places the component in the cell at the size given by fitSize.
    public void setBounds (
       final Component component,
       final int       x,
       final int       y,
       final int       w,
       final int       h)
    {
        final Dimension maxDim = new Dimension (w, h);
        final Dimension actDim = fitSize (
          component.getPreferredSize (), maxDim
        );
        // The component is placed at the cell's top-left corner, not centred, and may be smaller
        // than the cell.
        component.setBounds (x, y, actDim.width, actDim.height);
    }

    /** Chooses between the preferred size of a component and the size of
      * the cell.
      *
      * @param prefDim This preferred size is the natural display
      * size of a component. It will not be changed.
      * @param maxDim This dimension represents the size of the cell.
      * @return prefDim, if its width or its height is smaller than that of
      * maxDim, maxDim otherwise.
      */
    public static Dimension fitSize (
       final Dimension prefDim,
       final Dimension maxDim)
    {
        // One smaller side is enough to keep the whole preferred size: preferred 80x30 in a 100x20
        // cell yields 80x30, taller than the cell.
        if (prefDim.width < maxDim.width) {
            return (prefDim);
        }
        if (prefDim.height < maxDim.height) {
            return (prefDim);
        }
        return (maxDim);
    }

} // FitPlacer
