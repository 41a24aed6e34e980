/*
 * Groups TextBlocks into a line whose bounds, level and children come from those blocks, and which
 * prints as the given text.
 */
package welroren.secsignersigg;

import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.List;

public class LineBox extends BoundingBox {

	private final String text;

	/**
	 * Constructor for single element linebox.
	 */
	public LineBox(String text, TextBlock textBlock) {
		super();
		this.text = text;
		this.type = 4;
		this.setBounds(textBlock.getBounds());
		this.setLevel(textBlock.getLevel());
		this.setChildren(Collections.singletonList(textBlock));
	}

	/**
	 * Generic constructor for all other cases.
	 */
	public LineBox(String text, List<TextBlock> textBlocks) {
		super();
		this.text = text;
		this.type = 4;
		// combining values from multiple boxes
		Rectangle2D bounds = null;
		int level = -1;
		for(TextBlock box : textBlocks) {
			// init
			if(bounds == null) {
				bounds = box.getBounds();
			}
			if(box.getLevel() > level) {
				level = box.getLevel();
			}
			// bounds collects the union of every block's rectangle and level keeps the highest
			// child level; an empty list leaves bounds null and level -1.
			Rectangle2D.union(bounds, box.getBounds(), bounds);
		}
		this.setBounds(bounds);
		this.setLevel(level);
		this.setChildren(textBlocks);
	}

	@Override
	public String toString() {
		return this.text;
	}

}
