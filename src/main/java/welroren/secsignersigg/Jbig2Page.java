package welroren.secsignersigg;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;

/**
 * A decoded JBIG2 page (or region): a bi-level bitmap stored row by row, eight pixels a byte with
 * the leftmost pixel in the highest bit, where a set bit is a black pixel.
 */
public class Jbig2Page extends ImageBase {

	/** combination operators of JBIG2 */
	public static final int OP_OR = 0;
	public static final int OP_AND = 1;
	public static final int OP_XOR = 2;
	public static final int OP_XNOR = 3;
	public static final int OP_REPLACE = 4;

	protected byte[] bits;
	protected int stride;
	protected int defaultPixel;

	public Jbig2Page(int width, int height, int defaultPixel) {
		super(width, height);
		// Rows are padded to whole bytes: a width of 10 gives a stride of 2, and the last 6 bits
		// of each row are unused.
		this.stride = (width + 7) / 8;
		this.defaultPixel = defaultPixel;
		// A negative height gives an empty bitmap instead of an exception.
		this.bits = new byte[stride * Math.max(0, height)];
		if (defaultPixel != 0) {
			// Whole bytes are filled, padding bits included, so every pixel starts as 1.
			java.util.Arrays.fill(bits, (byte) 0xFF);
		}
	}

	/** a view of the same bitmap */
	protected Jbig2Page(Jbig2Page page) {
		super(page.width, page.height);
		// The array is shared, not copied: pixel changes through either object are seen by both,
		// until ensureHeight or close gives one of them a new array.
		this.bits = page.bits;
		this.stride = page.stride;
		this.defaultPixel = page.defaultPixel;
		if (null != bits) {
			setSource(toImage());
		}
	}

	public int getPixel(int x, int y) {
		if (x < 0 || y < 0 || x >= width || y >= height) {
			// Pixels outside the page read as 0 whatever the default pixel is.
			return 0;
		}
		// For x = 10 this is byte 1 of the row, shifted right by 7 - 2 = 5.
		return (bits[y * stride + (x >> 3)] >> (7 - (x & 7))) & 1;
	}

	public void setPixel(int x, int y, int value) {
		if (x < 0 || y < 0 || x >= width || y >= height) {
			return;
		}
		int index = y * stride + (x >> 3);
		int mask = 0x80 >> (x & 7);
		if (value != 0) {
			bits[index] |= mask;
		} else {
			bits[index] &= ~mask;
		}
	}

	/** copies row from to row to */
	void copyRow(int from, int to) {
		System.arraycopy(bits, from * stride, bits, to * stride, stride);
	}

	/** grows a page of unknown height (striped) so that it has at least the given height */
	void ensureHeight(int newHeight) {
		if (newHeight <= height) {
			return;
		}
		byte[] grown = new byte[stride * newHeight];
		// The stride is unchanged, so the old rows keep their offsets; only the added rows take
		// the default pixel.
		System.arraycopy(bits, 0, grown, 0, bits.length);
		if (defaultPixel != 0) {
			java.util.Arrays.fill(grown, bits.length, grown.length, (byte) 0xFF);
		}
		bits = grown;
		height = newHeight;
	}

	/** combines a region bitmap into this one at x, y with a JBIG2 combination operator */
	public void compose(Jbig2Page region, int x, int y, int operator) {
		for (int ry = 0; ry < region.height; ry++) {
			int py = y + ry;
			// Region rows and columns outside this page are dropped, not wrapped.
			if (py < 0 || py >= height) {
				continue;
			}
			for (int rx = 0; rx < region.width; rx++) {
				int px = x + rx;
				if (px < 0 || px >= width) {
					continue;
				}
				int s = region.getPixel(rx, ry);
				int d = getPixel(px, py);
				int r;
				switch (operator) {
					case OP_AND: r = d & s; break;
					case OP_XOR: r = d ^ s; break;
					// Uses 1 ^ rather than ~ so that the result stays 0 or 1.
					case OP_XNOR: r = 1 ^ (d ^ s); break;
					case OP_REPLACE: r = s; break;
					// Any unknown operator acts as OR.
					default: r = d | s; break;
				}
				setPixel(px, py, r);
			}
		}
	}

	/** the page as bi-level image, black where a bit is set */
	public BufferedImage toImage() {
		// BufferedImage rejects a zero width or height, so an empty page becomes a 1 by 1 image.
		BufferedImage image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_BYTE_BINARY);
		byte[] target = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
		// TYPE_BYTE_BINARY has 0 for black, so the bits are inverted
		for (int i = 0; i < bits.length && i < target.length; i++) {
			target[i] = (byte) ~bits[i];
		}
		return image;
	}

	/**
	 * The page as stencil: black pixels in the given RGB color, all others transparent.
	 */
	public BufferedImage toImage(byte[] maskColor) {
		BufferedImage image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
		// Alpha is always opaque; maskColor needs at least three entries, read as red, green,
		// blue.
		int argb = 0xFF000000 | (maskColor[0] & 0xFF) << 16 | (maskColor[1] & 0xFF) << 8 | (maskColor[2] & 0xFF);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if (getPixel(x, y) != 0) {
					image.setRGB(x, y, argb);
				}
			}
		}
		return image;
	}

	/** fills the image fields once the page is decoded */
	void complete() {
		setSource(toImage());
	}

	/** releases the bitmap */
	public void close() {
		bits = new byte[0];
		raster = null;
		colorModel = null;
		sampleModel = null;
	}

	@Override
	public String getFormatName() {
		return "welroren.image.jbig2.JBIG2Page";
	}

	@Override
	public int getImageType() {
		return 6;
	}

	@Override
	public String getDescription() {
		return "image/jbig2";
	}
}
