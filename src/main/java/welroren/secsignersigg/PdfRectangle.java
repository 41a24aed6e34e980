/*
 * Immutable axis-aligned rectangle in PDF terms. It stores the lower-left corner plus the width
 * and height inherited from FloatSize, with the upper-right corner derived from them. Factories
 * build it from an AWT Rectangle, from a PDF array, or from four floats given in either corner
 * order.
 */
package welroren.secsignersigg;

import java.awt.Rectangle;
import java.text.ParseException;

public class PdfRectangle extends FloatSize
{
	public final float llx;
	public final float lly;
	/** upper right corner */
	public final float urx;
	public final float ury;

	public PdfRectangle(float llx, float lly, float width, float height)
	{
		super(width, height);

		this.llx = llx;
		this.lly = lly;
		// urx and ury are computed once here as llx + width and lly + height.
		this.urx = llx + width;
		this.ury = lly + height;
	}

	public static PdfRectangle fromRectangle(Rectangle box)
	{
		return new PdfRectangle(box.x, box.y, box.width, box.height);
	}

	public static PdfRectangle of(float llx, float lly, float width, float height)
	{
		return new PdfRectangle(llx, lly, width, height);
	}

	public static PdfRectangle fromArray(PdfArray array) throws ParseException
	{
		if (array == null) {
			throw new ParseException("PDF rect array is null.", 0);
		}
		return PdfRectangle.fromFloats(array.toFloatArray());
	}

	public static PdfRectangle fromFloats(float[] floats) throws ParseException
	{
		PdfRectangle r = null;

		if (floats == null)
		{
			throw new ParseException("PDF rectangle has no float coordinates. Array is null.", 0);
		}

		if (floats.length != 4)
		{
			throw new ParseException("PDF rectangle has " + floats.length + " float coordinates instead of 4.", 0);
		}

		// Corners may come in either order and are normalised: [10, 50, 0, 20] gives x 0, y 20,
		// width 10, height 30.
		float x = Math.min(floats[0], floats[2]);
		float y = Math.min(floats[1], floats[3]);
		float w = floats[0] > floats[2] ? floats[0] - floats[2] : floats[2] - floats[0];
		float h = floats[1] > floats[3] ? floats[1] - floats[3] : floats[3] - floats[1];

		r = new PdfRectangle(x, y, w, h);

		return r;
	}

	public float[] toFloatArray()
	{
		// Returns [llx, lly, urx, ury], which fromFloats turns back into the same rectangle.
		return new float[] { this.llx, this.lly, (this.llx + this.width), (this.lly + this.height) };
	}

	@Override
	public String toString()
	{
		return "PDFRectangle[x=" + this.llx + ",y=" + this.lly + ",width=" + this.width + ",height=" + this.height + ']';
	}

	public boolean isNonNegative()
	{
		// Checks only the lower-left corner.
		return (this.llx >= 0.0F) && (this.lly >= 0.0F);
	}

	public Rectangle toRectangle() {
		// The int casts truncate toward zero, so 10.7 becomes 10 and -0.5 becomes 0.
		return new Rectangle((int)this.llx, (int)this.lly, (int)this.width, (int)this.height);
	}
}
