package welroren.secsignersigg;

import java.awt.geom.Rectangle2D;
import java.util.List;

public class BaselineSpacingRule extends BoundedCost {

	public BaselineSpacingRule() {
		// Cost ranges from 0, when no nearby underline is found, up to 500.
		super(0, 500);
	}

	@Override
	public float computeSpacing(BoundingBox ob, PdfPageLayout page, Rectangle2D imageBounds) {
		List<BoundingBox> elements = page.getElements();

		Rectangle2D bounds = ob.getBounds();

		for (BoundingBox other : elements) {
			// Only look for underscores
			if (other instanceof TextBlock) {
				TextBlock tb = (TextBlock) other;

				// An empty text would pass the underscore loop below, so it is skipped explicitly.
				if (tb.getText().isEmpty())
					continue;

				boolean isUnderscore = true;
				for (char c : tb.getText().toCharArray()) {
					if (c != '_') {
						isUnderscore = false;
						break;
					}
				}

				if (!isUnderscore)
					continue;
			} else if (!other.getClass().equals(BoundingBox.class))
				continue;

			Rectangle2D otherBounds = other.getBounds();

			// Only look at underscores and elements above the current element
			if ((otherBounds.getHeight() <= 5) && (otherBounds.getMaxY() <= bounds.getMinY()))
				if (bounds.intersectsLine(otherBounds.getMinX(), bounds.getCenterY(), otherBounds.getMaxX(), bounds.getCenterY())) {
					// Dont look for underscores that are further than 25 points from our element
					double dist = Math.abs(bounds.getMinY() - otherBounds.getMaxY());

					// The result shrinks linearly with distance: 0 points gives 500, 12.5 gives 250
					// and 25 gives 0. The first qualifying element wins.
					if (dist <= 25)
						return (float) Math.min(((1 - (dist / 25)) * getMaxSpacing()), getMaxSpacing());
				}
		}

		return getMinSpacing();
	}
}
