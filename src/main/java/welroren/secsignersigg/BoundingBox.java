/*
 * Models a rectangular region with a nesting level and its own copy of child boxes, forming a tree
 * that containsBox searches by reference. setBounds caches left, width and a shortened right edge,
 * which overlaps and findOverlap compare, so only horizontal position counts.
 */
package welroren.secsignersigg;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Provides bounds, a level and a list of children,
 * together with several helper methods.
 */
public class BoundingBox {

	private Rectangle2D bounds;
	private int level;
	protected int index;
	private List<BoundingBox> children;

	/**
	 * Kind tag overwritten by subclasses: CharBox sets 2, LineBox sets 4.
	 */
	int type = 1; // this base class kind

	double hitRight;
	double left;
	double width;

	protected BoundingBox() {
		this(null, -1);
	}

	public BoundingBox(Rectangle2D bounds, int level) {
		this(bounds, level, Collections.<BoundingBox> emptyList());
	}

	public BoundingBox(Rectangle2D bounds, int level, List<? extends BoundingBox> myChildren) {
		this.setBounds(bounds);
		this.setLevel(level);
		this.children = new ArrayList<>(myChildren);
	}

	/**
	 * Depth-first over descendants only, so a box never reports itself.
	 */
	public boolean containsBox(BoundingBox other) {
		for (BoundingBox box : this.getChildren()) {
			if (box == other) {
				return true;
			}
			// recursive
			if (box.containsBox(other)) {
				return true;
			}
		}
		return false;
	}

	protected void setBounds(Rectangle2D bounds) {
		this.bounds = bounds;
		if (bounds == null) {
			this.width = this.left = this.hitRight = 0;
		} else {
			this.left = bounds.getX();
			this.width = bounds.getWidth();
			// Example: x 10, width 50 gives left 10 and hitRight 50, ignoring the last fifth of
			// the width.
			this.hitRight = this.left + this.width - this.width / 5;
		}
	}

	protected void setLevel(int level) {
		this.level = level;
	}

	protected void setChildren(List<? extends BoundingBox> children) {
		this.children = new ArrayList<>(children);
	}

	public Rectangle2D getBounds() {
		return new Rectangle2D.Double(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight());
	}

	public double getCenterX() {
		return bounds.getCenterX();
	}

	/**
	 * Returns the first box in list order that overlaps, or null if none.
	 */
	public <RO extends BoundingBox> RO findOverlap(List<RO> boxes) {
		for (BoundingBox obj : boxes) {
			if (this.overlaps(obj)) {
				@SuppressWarnings("unchecked")
				RO res = (RO) obj;
				return res;
			}
		}
		return null;
	}

	public boolean overlaps(BoundingBox other) {
		// True when the two ranges from left to hitRight touch or intersect.
		return !(this.hitRight < other.left || this.left > other.hitRight);
	}

	public int getLevel() {
		return this.level;
	}

	final void setIndex(int index) {
		this.index = index;
	}

	public List<BoundingBox> getChildren() {
		return Collections.unmodifiableList(children);
	}

	@Override
	public String toString() {
		return String.valueOf(this.bounds);
	}

	public void clearChildren() {
		this.children.clear();
		// After this, getChildren returns an empty list and containsBox returns false.
		this.children = new ArrayList<>();
	}

}
