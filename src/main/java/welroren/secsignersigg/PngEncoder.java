package welroren.secsignersigg;

import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Encodes images as PNG.
 */
public class PngEncoder {

	public static byte[] toPngBytes(RenderedImage image) throws IOException {
		// no image (an e-mail group without a logo, EmailHtmlBuilder) gives no bytes
		if (image == null) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// ImageIO.write returns false when no writer fits the image. Without this check an empty
		// array would be returned.
		if (!ImageIO.write(image, "png", out)) {
			throw new IOException("No PNG writer for the image.");
		}
		return out.toByteArray();
	}
}
