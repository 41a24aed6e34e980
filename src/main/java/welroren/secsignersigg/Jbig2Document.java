/*
 * Presents a list of JBIG2 pages as one multi-page image. Most image queries first run
 * ensurePageSelected, which goes through setPage: that builds a Jbig2Image for the current index
 * and resets the previously selected one. The query is then answered by currentPageImage, which
 * builds yet another Jbig2Image from the same page. getProgress doubles as the page count, and
 * reset closes and drops all pages.
 */
package welroren.secsignersigg;

import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Jbig2Document extends ImageBase implements MultiImage {

	private List<Jbig2Page> pages = new ArrayList<Jbig2Page>();

	/// index of the selected page
	private int currentPage = 0;

	/// the currently selected page image
	Jbig2Image currentImage;

	private String sourceUri;

	/** Creates a new Jbig2Document from the given array of Jbig2Page */
	public Jbig2Document(Jbig2Page[] jbig2pages) {
		Collections.addAll(pages, jbig2pages);
	}

	private final Jbig2Image createPage(int pageno) {
		final Jbig2Page page = pages.get(pageno);
		return new Jbig2Image(page);
	}

	@Override
	public String getFormatName() {
		return "welroren.image.jbig2.JBIG2Document";
	}

	@Override
	public int getImageType() {
		return 6;
	}

	@Override
	public String getDescription() {
		return "application/jbig2";
	}

	@Override
	public int getMaximum() {
		return 7;
	}

	@Override
	public void reset() {
		// Closes each non-null page before clearing the list; currentPage and currentImage keep
		// their values.
		if (pages != null) {
			for (Jbig2Page p : pages) {
				if (p != null)
					p.close();
			}
			pages.clear();
		}
	}

	@Override
	public int getProgress() {
		return (pages == null) ? 0 : pages.size();
	}

	@Override
	public void setPage(int pageno) {
		// Out-of-range indices are ignored silently, leaving the previous selection in place.
		if (pageno >= 0 && pageno < getProgress()) {
			// Bild holen
			final RenderedImage page = getPage(pageno);
			if (!(page instanceof Jbig2Image)) {
				throw new IllegalArgumentException("page " + pageno
						+ " isn't a JBIG2Image");
			}
			if (currentImage != null) {
				currentImage.reset();
			}
			currentImage = (Jbig2Image) page;
			currentPage = pageno;
		}
	}

	/**
	 * Reselects the stored index when it is in range, and page 0 otherwise; with no pages neither
	 * call selects anything, and the following currentPageImage fails with
	 * IndexOutOfBoundsException from pages.get.
	 */
	private final void ensurePageSelected() {
		if (currentPage > -1 && currentPage < getProgress()) {
			setPage(currentPage);
		} else {
			setPage(0);
		}
	}

	@Override
	public ColorModel getColorModel() {
		ensurePageSelected();
		return currentPageImage().getColorModel();
	}

	@Override
	public SampleModel getSampleModel() {
		ensurePageSelected();
		return currentPageImage().getSampleModel();
	}

	@Override
	public WritableRaster getRaster() {
		ensurePageSelected();
		return currentPageImage().getRaster();
	}

	@Override
	public Raster getData() {
		ensurePageSelected();
		return currentPageImage().getData();
	}

	@Override
	public Raster getData(Rectangle rect) {
		ensurePageSelected();
		return currentPageImage().getData(rect);
	}

	@Override
	public RenderedImage getPage(int pageno) {
		// Builds a fresh Jbig2Image on every call; getPage itself caches nothing.
		return createPage(pageno);
	}

	/**
	 * Creates one image per page in index order; the list is empty for a document without pages.
	 */
	@Override
	public List<ImageBase> getImages() {
		List<ImageBase> images = new ArrayList<ImageBase>();
		final int pageCount = getProgress();
		for (int i = 0; i < pageCount; i++) {
			images.add(createPage(i));
		}
		return images;
	}

	@Override
	public int getPageCount() {
		// This returns the number of pages.
		return getProgress();
	}

	/**
	 * Returns a new image for the stored index, not the currentImage field.
	 */
	private final Jbig2Image currentPageImage() {
		return (Jbig2Image) getPage(currentPage);
	}

	@Override
	public int getWidth() {
		// Unlike most queries this skips ensurePageSelected, so it reads the stored index as it
		// stands.
		return (int) getPageWidth();
	}

	@Override
	public int getHeight() {
		return (int) getPageHeight();
	}

	public float getPageHeight() {
		return currentPageImage().getHeight();
	}

	public float getPageWidth() {
		return currentPageImage().getWidth();
	}

	@Override
	public int getMinX() {
		ensurePageSelected();
		return currentPageImage().getMinX();

	}

	@Override
	public int getMinY() {
		ensurePageSelected();
		return currentPageImage().getMinY();
	}

	@Override
	public Raster getTile(int tileX, int tileY) {
		ensurePageSelected();
		return currentPageImage().getTile(tileX, tileY);
	}

	@Override
	public String getMessage() {
		return sourceUri;
	}

}
