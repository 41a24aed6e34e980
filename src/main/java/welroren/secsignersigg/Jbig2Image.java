package welroren.secsignersigg;

import java.awt.image.BufferedImage;

/**
 * One page of a JBIG2 document as image.
 */
public class Jbig2Image extends Jbig2Page {

	private BufferedImage image;

	public Jbig2Image(Jbig2Page page) {
		super(page);
	}

	/** the page as bi-level image, built on first use */
	public BufferedImage getImage() {
		// The bitmap is shared with the page, so pixel changes made after the first call show only
		// after reset.
		if (null == image) {
			image = toImage();
		}
		return image;
	}

	/** drops the image built by getImage */
	public void reset() {
		image = null;
	}
}
