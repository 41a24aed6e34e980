/*
 * Scores a candidate rectangle for a box: sums the share of its area covered by other placed boxes
 * and subtracts that share, scaled, from the maximum.
 */
package welroren.secsignersigg;

import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * Cost that decreases with the share of the area covered by other boxes of the same or a higher level.
 */
public class OverlapPenalty extends BoundedCost {
  public OverlapPenalty() {
    super(0f, 1000f);
  }

  @Override
  public float computeSpacing(BoundingBox current, PdfPageLayout page, Rectangle2D rect) {
    List<BoundingBox> placed = page.getElements();
    float overlapRatio = 0;

    for (BoundingBox other : placed) {
      // Only other boxes at the same or a higher level count, and never ones the current box
      // contains.
      if (current.equals(other) || current.containsBox(other) || other.getLevel() < current.getLevel())
        continue;

      Rectangle2D bounds = other.getBounds();
      if (rect.intersects(bounds)) {
        Rectangle2D intersection = rect.createIntersection(bounds);
        double paperSize = rect.getWidth() * rect.getHeight();
        double overlapValue = intersection.getWidth() * intersection.getHeight();
        double overlapPercentage = overlapValue / paperSize;
        // Shares are summed, so stacked boxes can push the ratio above 1.
        overlapRatio += overlapPercentage;
      }
    }

    // With a maximum of 1000 and ratio 0.25 this gives 1000 - 250 = 750.
    return getMaxSpacing() - Math.min(getMaxSpacing() * overlapRatio, 1000f);

  }
}
