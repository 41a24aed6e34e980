/*
 * Abstract spacing rule whose subclasses fix a minimum and maximum once through the constructor
 * and read them back through the getters when scoring.
 */
package welroren.secsignersigg;

import java.awt.geom.Rectangle2D;

public abstract class BoundedCost {
	private final float minSpacing;
	private final float maxSpacing;

	protected BoundedCost(float minSpacing, float maxSpacing) {
		this.minSpacing = minSpacing;
		this.maxSpacing = maxSpacing;
	}

	/**
	 * Scores one element against its page layout, using the image bounds if needed.
	 */
	public abstract float computeSpacing(BoundingBox ob, PdfPageLayout page, Rectangle2D imageBounds);

	public float getMinSpacing() {
		return minSpacing;
	}

	public float getMaxSpacing() {
		return maxSpacing;
	}
}
