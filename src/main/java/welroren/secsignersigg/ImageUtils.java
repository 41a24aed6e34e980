package welroren.secsignersigg;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Base64;

import javax.imageio.ImageIO;

/**
 * Helpers for images: the type of image data, data URIs and Base64, scaling, rotating and the
 * masks and color conversions of PDF images. The image types are those of
 * {@link ImageFormatDetector#detectFormat(byte[])}: 0 TIFF, 1 JPEG, 2 GIF, 3 PNG, 4 BMP, 5 PSD,
 * 6 JBIG2.
 */
public class ImageUtils {

	/**
	 * @return whether the data is an image of a known type
	 */
	public static boolean isImage(byte[] data) {
		// detectFormat returns a negative value for data of no known type.
		return null != data && ImageFormatDetector.detectFormat(data) >= 0;
	}

	/**
	 * @return whether the data is an image of one of the given types
	 */
	public static boolean isImageOfType(byte[] data, int... types) {
		if (null == data) {
			return false;
		}
		int type = ImageFormatDetector.detectFormat(data);
		for (int t : types) {
			if (t == type) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the data as data URI (data:image/png;base64,...), or null for no data
	 */
	public static String toDataUri(byte[] data) {
		if (null == data) {
			return null;
		}
		return "data:" + ImageFormatDetector.getMimeType(data) + ";base64," + Base64.getEncoder().encodeToString(data);
	}

	/**
	 * @return the data of a data URI or of plain Base64 text, or null for no text
	 */
	public static byte[] fromDataUri(String uri) {
		if (null == uri) {
			return null;
		}
		// For a data URI only the text after the first comma is decoded; the MIME decoder skips
		// line breaks.
		int comma = uri.startsWith("data:") ? uri.indexOf(',') : -1;
		return Base64.getMimeDecoder().decode(uri.substring(comma + 1));
	}

	/**
	 * @return the image as PNG data
	 */
	public static byte[] toBytes(RenderedImage image) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			// The output goes to memory, so a failure is rethrown unchecked rather than declared.
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	/**
	 * @return the image as PNG data in Base64
	 */
	public static String toBase64(RenderedImage image) {
		return Base64.getEncoder().encodeToString(toBytes(image));
	}

	/**
	 * Scales image data to a width, keeping the aspect ratio.
	 * @return the scaled image, or null if the data is no image that Java can read
	 */
	public static BufferedImage scaleToWidth(byte[] data, int width, boolean smooth) {
		try {
			// ImageIO.read returns null for data it has no reader for, which gives the null
			// result.
			BufferedImage image = null == data ? null : ImageIO.read(new ByteArrayInputStream(data));
			return null == image ? null : scaleToWidth(image, width, smooth);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Scales an image to a width, keeping the aspect ratio.
	 */
	public static BufferedImage scaleToWidth(RenderedImage image, int width, boolean smooth) {
		// For example, 200 by 100 scaled to width 50 gives factor 0.25 and a 50 by 25 result.
		return scaleImage(image, (float) width / image.getWidth(), smooth);
	}

	/**
	 * Scales an image by a factor.
	 * @param smooth whether the image is interpolated bilinearly instead of by nearest neighbor
	 */
	public static BufferedImage scaleImage(RenderedImage image, float factor, boolean smooth) {
		// Each side is at least one pixel; the transform uses the rounded sizes, so the image
		// fills the result exactly.
		int w = Math.max(1, Math.round(image.getWidth() * factor));
		int h = Math.max(1, Math.round(image.getHeight() * factor));
		return draw(image, w, h, AffineTransform.getScaleInstance((double) w / image.getWidth(),
				(double) h / image.getHeight()), smooth);
	}

	/**
	 * Resizes an image to the given size by bilinear interpolation.
	 */
	public static BufferedImage resizeBilinear(BufferedImage image, int width, int height) {
		return draw(image, width, height, AffineTransform.getScaleInstance((double) width / image.getWidth(),
				(double) height / image.getHeight()), true);
	}

	/**
	 * Rotates an image clockwise by a multiple of 90 degrees.
	 */
	public static BufferedImage rotateImage(RenderedImage image, int degrees) {
		// Degrees are truncated to whole quarters: 45 gives no rotation, and -90 gives three
		// quarters clockwise.
		int quarters = Math.floorMod(degrees / 90, 4);
		int w = image.getWidth();
		int h = image.getHeight();
		boolean swap = quarters % 2 == 1;
		AffineTransform at = new AffineTransform();
		// Read from the bottom up: the source center moves to the origin, turns, then moves to the
		// center of the result, whose sides swap for odd quarters. A 4 by 2 image turned by 90
		// degrees gives 2 by 4.
		at.translate(swap ? h / 2.0 : w / 2.0, swap ? w / 2.0 : h / 2.0);
		at.quadrantRotate(quarters);
		at.translate(-w / 2.0, -h / 2.0);
		return draw(image, swap ? h : w, swap ? w : h, at, false);
	}

	/**
	 * @return the image with its colors inverted
	 */
	public static BufferedImage invertImage(BufferedImage image) {
		BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				// The result has no alpha channel, so the alpha of the source is dropped.
				result.setRGB(x, y, ~image.getRGB(x, y) & 0xFFFFFF);
			}
		}
		return result;
	}

	/**
	 * Inverts every bit of the data in place.
	 * @return the same array
	 */
	public static byte[] invertBytes(byte[] data) {
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) ~data[i];
		}
		return data;
	}

	/**
	 * @return whether the image has one bit per pixel
	 */
	public static boolean isBilevel(RenderedImage image) {
		return image.getColorModel().getPixelSize() == 1;
	}

	/**
	 * @return the image in black and white, one bit per pixel
	 */
	public static BufferedImage toDefaultBilevel(RenderedImage image) {
		// Drawing into TYPE_BYTE_BINARY maps each color to black or white.
		return draw(image, image.getWidth(), image.getHeight(), new AffineTransform(), false,
				BufferedImage.TYPE_BYTE_BINARY);
	}

	/**
	 * @return whether the colors of the image are CMYK
	 */
	public static boolean isCmykColorSpace(RenderedImage image) {
		return image.getColorModel().getColorSpace().getType() == ColorSpace.TYPE_CMYK;
	}

	/**
	 * @return the image in linear gray
	 */
	public static BufferedImage toLinearGray(BufferedImage image) {
		// CS_GRAY is the linear gray space of Java.
		return new ColorConvertOp(ColorSpace.getInstance(ColorSpace.CS_GRAY), null).filter(image, null);
	}

	/**
	 * @return a copy of the image with RGB pixels
	 */
	public static BufferedImage copyToRgb(RenderedImage image) {
		return draw(image, image.getWidth(), image.getHeight(), new AffineTransform(), false, BufferedImage.TYPE_INT_RGB);
	}

	/**
	 * Builds a PDF image mask (ImageMask): where a bit of the data is 0, the pixel is painted with
	 * the color, elsewhere it stays transparent.
	 *
	 * @param color red, green and blue of the fill color
	 * @param data the rows of the mask, one bit per pixel, each row starting at a new byte
	 */
	public static BufferedImage buildImageFromBytes(int width, int height, byte[] color, byte[] data) {
		BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		// color must have at least three entries; painted pixels are fully opaque.
		int argb = 0xFF000000 | (color[0] & 0xFF) << 16 | (color[1] & 0xFF) << 8 | (color[2] & 0xFF);
		// Rows are padded to whole bytes: width 10 takes 2 bytes per row, and pixel (9, 1) is bit
		// 6 of byte 3, counted from the high bit.
		int bytesPerRow = (width + 7) / 8;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int index = y * bytesPerRow + x / 8;
				// Pixels past the end of the data stay transparent.
				if (index < data.length && (data[index] >> (7 - x % 8) & 1) == 0) {
					result.setRGB(x, y, argb);
				}
			}
		}
		return result;
	}

	/**
	 * Applies a stencil mask (the Mask of a PDF image): the image shows where the mask is black.
	 */
	public static BufferedImage compositeImages(BufferedImage image, BufferedImage mask) {
		BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				// The mask must be at least as large as the image; its alpha is ignored.
				boolean shown = (mask.getRGB(x, y) & 0xFFFFFF) == 0;
				// Shown pixels are made opaque, whatever alpha the image had.
				result.setRGB(x, y, shown ? image.getRGB(x, y) | 0xFF000000 : 0);
			}
		}
		return result;
	}

	/**
	 * Applies a soft mask (the SMask of a PDF image): the gray level of the mask is the opacity.
	 */
	public static BufferedImage applyAlphaMask(BufferedImage image, BufferedImage alpha) {
		BufferedImage result = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0; x < image.getWidth(); x++) {
				// Only the low byte, blue, is read; for a gray mask all channels are equal.
				int a = alpha.getRGB(x, y) & 0xFF;
				result.setRGB(x, y, a << 24 | (image.getRGB(x, y) & 0xFFFFFF));
			}
		}
		return result;
	}

	private static BufferedImage draw(RenderedImage image, int width, int height, AffineTransform at, boolean smooth) {
		// Images with alpha get ARGB, so their transparency survives the drawing.
		return draw(image, width, height, at, smooth,
				image.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
	}

	private static BufferedImage draw(RenderedImage image, int width, int height, AffineTransform at, boolean smooth,
			int type) {
		// Pixels the drawn image does not cover stay 0: transparent for ARGB, black for RGB.
		BufferedImage result = new BufferedImage(width, height, type);
		Graphics2D g = result.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, smooth ? RenderingHints.VALUE_INTERPOLATION_BILINEAR
				: RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		g.drawRenderedImage(image, at);
		g.dispose();
		return result;
	}
}
