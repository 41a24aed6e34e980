/*
 * Records a vector path as three parallel arrays (opcodes, x and y) and replays them into
 * java.awt.geom shapes. The builder methods append one entry per point, and each entry uses the
 * same index in all three arrays. A curve takes three entries: the first carries the curve opcode
 * and the rest carry 0 or 2. toShape replays the entries into a GeneralPath, can union closed
 * subpaths into an Area, applies a 3x3 matrix and caches the result for getShape; getSubpaths
 * splits the entries into one path per close.
 */
package welroren.secsignersigg;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PathBuilder implements Cloneable
{
	/**
	 * ops, xs and ys are filled in lockstep, so opCount, xCount and yCount stay equal and one
	 * index names one point in all three.
	 */
	private int[] ops;
	private int opCount;
	private float[] xs;
	private int xCount;
	private float[] ys;
	private int yCount;
	/**
	 * 1 is GeneralPath's non-zero rule and 0 is even-odd; 1 is the default.
	 */
	private int windingRule = 1;
	private boolean closed;
	private float yShift;
	private Shape cachedShape;

	public PathBuilder()
	{
		this.ops = new int[64];
		this.opCount = 0;

		this.xs = new float[64];
		this.xCount = 0;

		this.ys = new float[64];
		this.yCount = 0;
	}

	private final void addOp(int op) {
		// Grows by 64 slots only when full, so 64 entries fit before the first copy and 128 before
		// the second; addX and addY follow the same rule.
		if (this.opCount + 1 > this.ops.length) {
			int[] temp = this.ops;
			this.ops = Arrays.copyOf(temp, temp.length + 64);
		}

		this.ops[(this.opCount++)] = op;
	}

	private final void addX(float x) {
		if (this.xCount + 1 > this.xs.length) {
			float[] temp = this.xs;
			this.xs = Arrays.copyOf(temp, temp.length + 64);
		}

		this.xs[(this.xCount++)] = x;
	}

	private final void addY(float y) {
		if (this.yCount + 1 > this.ys.length) {
			float[] temp = this.ys;
			this.ys = Arrays.copyOf(temp, temp.length + 64);
		}

		this.ys[(this.yCount++)] = y;
	}

	public void moveTo(float x, float y) {
		addOp(1);
		addX(x);
		addY(y);
	}

	public void lineTo(float x, float y)
	{
		addOp(2);
		addX(x);
		addY(y);
	}

	/**
	 * Writes three entries: a 101 marker whose coordinates toShape ignores, then the two points as
	 * op 2 entries. toShape draws a cubic with the current point as first control, (x1,y1) as
	 * second control and (x2,y2) as end, and skips the two op 2 entries.
	 */
	public void curveToInitial(float x1, float y1, float x2, float y2)
	{
		addOp(101);
		addX(200.0F);
		addY(200.0F);
		addOp(2);
		addX(x1);
		addY(y1);
		addOp(2);
		addX(x2);
		addY(y2);
	}

	/**
	 * toShape reads (x1,y1) as the first control and (x2,y2) as both second control and end point,
	 * and skips the zero middle entry.
	 */
	public void curveToFinal(float x1, float y1, float x2, float y2)
	{
		addOp(103);
		addX(x1);
		addY(y1);
		addOp(0);
		addX(0.0F);
		addY(0.0F);
		addOp(0);
		addX(x2);
		addY(y2);
	}

	/**
	 * Stores both controls and the end point as three entries; only the first is tagged 100.
	 */
	public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3)
	{
		addOp(100);
		addX(x1);
		addY(y1);
		addOp(0);
		addX(x2);
		addY(y2);
		addOp(0);
		addX(x3);
		addY(y3);
	}

	/**
	 * Returns to the start with an explicit lineTo before closing, so the closing segment has zero
	 * length.
	 */
	public void addRect(float x, float y, float width, float height) {
		moveTo(x, y);
		lineTo(x + width, y);
		lineTo(x + width, y + height);
		lineTo(x, y + height);
		lineTo(x, y);
		closePath();
	}

	public void setWindingRule(int rule) {
		// Any value other than 0 or 1 falls back to 1.
		if ((rule == 0) || (rule == 1))
		{
			this.windingRule = rule;
		}
		else
		{
			this.windingRule = 1;
		}
	}

	public boolean isClosed() {
		return this.closed;
	}

	public void setClosed(boolean closed) {
		this.closed = closed;
	}

	public void closePath()
	{
		// Close is stored as opcode 1000 with zero coordinates so the three arrays stay aligned.
		addOp(1000);
		addX(0.0F);
		addY(0.0F);
	}

	public void reset() {
		// Only the counters are reset: the arrays keep their grown capacity, later appends
		// overwrite old values, and getShape still returns the last built shape.
		this.opCount = 0;
		this.xCount = 0;
		this.yCount = 0;
		setWindingRule(1);
		setClosed(false);
	}

	@Override
	public Object clone() {
		try {
			// Object.clone copies the fields one by one, so the clone shares the ops, xs and ys
			// arrays with this builder; null is returned if cloning throws.
			return super.clone();
		} catch (Exception e) {
		}
		return null;
	}

	public List<GeneralPath> getSubpaths() {
		// Each op 1000 closes the current path and starts a new one already moved to (0,0);
		// entries after the last close are not returned. yShift is subtracted from every y, and
		// opcodes other than 1, 2, 100 and 1000 add nothing here.
		List subpaths = new ArrayList(200);

		GeneralPath path = new GeneralPath(1);
		path.moveTo(0.0F, 0.0F);

		for (int offset = 0; offset < this.opCount; offset++)
		{
			float x = this.xs[offset];
			float y = this.ys[offset];

			switch (this.ops[offset]) {
			case 1000:
				path.closePath();
				subpaths.add(path);

				path = new GeneralPath(1);
				path.moveTo(0.0F, 0.0F);
				break;
			case 1:
				path.moveTo(x, y - this.yShift);
				break;
			case 2:
				path.lineTo(x, y - this.yShift);
				break;
			case 100:
				float x1 = this.xs[(offset + 1)];
				float y1 = this.ys[(offset + 1)];
				float x2 = this.xs[(offset + 2)];
				float y2 = this.ys[(offset + 2)];
				path.curveTo(x, y - this.yShift, x1, y1 - this.yShift, x2, y2 - this.yShift);
				// Skips the two control entries consumed above.
				offset += 2;
			}

		}

		return subpaths;
	}

	public Shape toShape(double[][] transform, boolean singleShapes)
	{
		// The path is created at the first entry and moved to that entry's point, whatever its
		// opcode. In singleShapes mode each op 1000 turns the closed path into an Area, unions it
		// into the running area, and drops the path so the next entry starts a new one.
		GeneralPath path = null;

		Area area = null;
		for (int offset = 0; offset < this.opCount; offset++)
		{
			float x = this.xs[offset];
			float y = this.ys[offset];

			if (path == null)
			{
				path = new GeneralPath(this.windingRule);

				path.moveTo(x, y);
			}

			if (this.ops[offset] == 2)
			{
				path.lineTo(x, y);
			}

			if (this.ops[offset] == 1000)
			{
				path.closePath();
				if (singleShapes)
				{
					if (area == null)
					{
						area = new Area(path);

						// If the first subpath encloses no width or height, its bounding box is
						// used as the starting area instead.
						if ((area.getBounds2D().getWidth() <= 0.0D) || (area.getBounds2D().getHeight() <= 0.0D))
						{
							area = new Area(path.getBounds2D());
						}
					}
					else
					{
						area.add(new Area(path));
					}

					path = null;
				}
			}

			if (this.ops[offset] == 1)
			{
				path.moveTo(x, y);
			}

			if (this.ops[offset] == 100)
			{
				path.curveTo(x, y, this.xs[(offset + 1)], this.ys[(offset + 1)], this.xs[(offset + 2)], this.ys[(offset + 2)]);

				offset += 2;
			}
			else if (this.ops[offset] == 101) {
				// Uses the current point as the first control; the next two entries supply the
				// second control and the end.
				path.curveTo((float)path.getCurrentPoint().getX(), (float)path.getCurrentPoint().getY(), this.xs[(offset + 1)], this.ys[(offset + 1)], this.xs[(offset + 2)], this.ys[(offset + 2)]);

				offset += 2;
			}
			else if (this.ops[offset] == 103) {
				float xEnd = this.xs[(offset + 2)];
				float yEnd = this.ys[(offset + 2)];

				path.curveTo(x, y, xEnd, yEnd, xEnd, yEnd);

				offset += 2;
			}

		}

		// A path with zero bounding height or width gets an extra move to (0,1) or (1,0).
		if ((path != null) && (path.getBounds().getHeight() == 0.0D)) {
			path.moveTo(0, 1);
		}

		if ((path != null) && (path.getBounds().getWidth() == 0.0D)) {
			path.moveTo(1, 0);
		}

		// The matrix is read PDF-style: [0][0], [0][1], [1][0] and [1][1] are a, b, c and d, and
		// row 2 holds the translation e, f. Only the leftover path is transformed when one exists;
		// otherwise the area is.
		if (!Matrix.matricesEqual(transform, Matrix.identity)) {
			AffineTransform t = new AffineTransform(transform[0][0], transform[0][1], transform[1][0], transform[1][1], transform[2][0], transform[2][1]);
			if (path != null)
				path.transform(t);
			else if (area != null) {
				area.transform(t);
			}
		}

		Shape shape = null;
		// area is only set in singleShapes mode, so otherwise the whole path is returned. In
		// singleShapes mode the area is returned, and any leftover unclosed path is not part of
		// the result.
		if (!singleShapes) {
			if (area == null)
				shape = path;
			else
				shape = area;
		}
		else {
			shape = area;
		}

		this.cachedShape = shape;
		return shape;
	}

	public Shape getShape()
	{
		// Returns the shape from the last toShape call, or null if there was none.
		return this.cachedShape;
	}
}
