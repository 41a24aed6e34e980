/*
 * Shows a rendered PDF page with a coloured rectangle for a signature annotation that the user
 * drags inside the visible page. The rectangle's top-left corner is kept in panel pixels.
 * updateLayout fits the current page into the view and converts the position to percentages and
 * back, so the position carries over to a new page. encodePosition packs page and position into
 * one integer.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.text.ParseException;

import welroren.pdf.PDFAnnotationDataItem;

public class SignaturePreviewPane extends PdfRendererPanel {

	private static final long serialVersionUID = 2703498316017798095L;

	private class DragHandler implements MouseMotionListener, MouseListener {

		/**
		 * Pointer position of the last applied move; it advances on an axis only when that axis
		 * moved.
		 */
		private int lastX, lastY;

		@Override
		public void mouseClicked(MouseEvent e) {
		}

		@Override
		public void mouseEntered(MouseEvent e) {
		}

		@Override
		public void mouseExited(MouseEvent e) {
		}

		@Override
		public void mousePressed(MouseEvent e) {
			lastX = e.getX();
			lastY = e.getY();
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			// Applies the same bounded move as mouseDragged for the final pointer position.
			int x = e.getX();
			int y = e.getY();
			float newOriginX = offsetX + (x - lastX);
			float newOriginY = offsetY + (y - lastY);
			int dx = 0;
			int dy = 0;
			float zoom = getZoom();
			float imgWidth = zoom * width;
			float imgHeight = zoom * height;
			if ((newOriginX > 0) && ((newOriginX + imgWidth) < pageWidth)) {
				dx = x - lastX;
				lastX = x;
			}
			if ((newOriginY > 0) && ((newOriginY + imgHeight) < pageHeight)) {
				dy = y - lastY;
				lastY = y;
			}
			renderBuffer(dx, dy);
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			int x = e.getX();
			int y = e.getY();
			float newOriginX = offsetX + (x - lastX);
			float newOriginY = offsetY + (y - lastY);
			int dx = 0;
			int dy = 0;
			float zoom = getZoom();
			float imgWidth = zoom * width;
			float imgHeight = zoom * height;
			// An axis moves only if the rectangle stays strictly inside the visible page. On a
			// blocked axis lastX/lastY stay put, so the delta keeps growing and is applied in full
			// once the target is in range again.
			if ((newOriginX > 0) && ((newOriginX + imgWidth) < pageWidth)) {
				dx = x - lastX;
				lastX = x;
			}
			if ((newOriginY > 0) && ((newOriginY + imgHeight) < pageHeight)) {
				dy = y - lastY;
				lastY = y;
			}
			renderBuffer(dx, dy);
		}

		@Override
		public void mouseMoved(MouseEvent e) {
		}

	}

	private float offsetX = 10;

	private float offsetY = 10;

	/**
	 * Annotation size in page units including padding on both sides; multiplied by zoom when
	 * drawn.
	 */
	private float width, height;

	private float viewWidth, viewHeight;

	private float pageWidth, pageHeight;

	private float scale;

	public SignaturePreviewPane(byte data[], int viewWidth, int viewHeight, int width, int height, int offset)
			throws ParseException, PdfException {
		super(data);
		setBackground(Color.DARK_GRAY);
		DragHandler dragHandler = new DragHandler();
		addMouseListener(dragHandler);
		addMouseMotionListener(dragHandler);
		// Negative padding counts as 0; padding is added on both sides, so width 100 with offset 5
		// becomes 110.
		offset = Math.max(offset, 0);
		int[] offsets = { offset, offset, offset, offset };
		this.width = width + offsets[0] + offsets[2];
		this.height = height + offsets[1] + offsets[3];
		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		if (this.width < 1 || this.height < 1) {
			throw new ParseException("Width or height missing for annotation.", 0);
		}
		updateLayout();
	}

	private final void updateLayout() {
		PdfPageObject page = getPage(getCurrentPage());
		float pageWidth = page.getWidth();
		float pageHeight = page.getHeight();
		float area = pageWidth * pageHeight;
		if (area == 0) {
			return;
		}
		// compute zoom
		scale = Math.min(viewWidth / pageWidth, viewHeight / pageHeight);
		setZoom(scale);
		pageWidth *= scale;
		pageHeight *= scale;
		// keep the relative position of the annotation measured against the previous page size
		int pos0 = Math.min(99, Math.round(100.0f * offsetX / this.pageWidth));
		int pos1 = Math.min(99, Math.round(100.0f * offsetY / this.pageHeight));
		this.pageWidth = Math.min(viewWidth, pageWidth);
		this.pageHeight = Math.min(viewHeight, pageHeight);
		setOffsetPercent(pos0, pos1);
		repaint();
	}

	@Override
	public void setContinuousMode(boolean isContinuous) {
		if (isContinuous) {
			return;
		}
		Logger.error("Continuous viewing not supported for annotation positioning.");
	}

	@Override
	protected void renderPages(Graphics graphics) {
		super.renderPages(graphics);
		if (graphics == null) {
			return;
		}
		float zoom = getZoom();
		int w = (int) (zoom * width);
		int h = (int) (zoom * height);
		float[] color = PDFAnnotationDataItem.SIG_ANNOTATION_DEFAULT_BACKGROUNDCOLOR;
		Color color0 = new Color(color[0], color[1], color[2]);
		graphics.setColor(color0);
		graphics.fillRect((int) offsetX, (int) offsetY, w, h);
		graphics.setColor(color0.darker());
		graphics.drawRect((int) offsetX, (int) offsetY, w, h);
	}

	protected void renderBuffer(int dx, int dy) {
		offsetX += dx;
		offsetY += dy;
		repaint();
	}

	/**
	 * Page 2 with x at 77% and y at 40% gives 27740; each percentage is capped at 99 so it stays
	 * in two digits.
	 */
	public int encodePosition(int pageNumber) {
		return pageNumber * 10000 + Math.min(99, Math.round(100.0f * offsetX / pageWidth)) * 100
				+ Math.min(99, Math.round(100.0f * offsetY / pageHeight));
	}

	public void setOffsetPercent(int pos0, int pos1) {
		pos0 = Math.max(0, Math.min(99, pos0));
		pos1 = Math.max(0, Math.min(99, pos1));
		offsetX = pageWidth * pos0 / 100.0f;
		offsetY = pageHeight * pos1 / 100.0f;
		// Pulls the rectangle back inside with a 10-pixel margin, truncated to int. Example:
		// pageWidth 225, pos 90 and scaled width 41.25 give 202.5, then (int)(225 - 51.25) = 173.
		if ((offsetX + scale * width) > pageWidth) {
			offsetX = (int) (pageWidth - (scale * width + 10));
		}
		if ((offsetY + scale * height) > pageHeight) {
			offsetY = (int) (pageHeight - (scale * height + 10));
		}
	}

	// goes to the first page
	public int updateCacheThread() {
		gotoPage(0);
		updateLayout();
		return getCurrentPage();
	}

	// goes to the previous page, if any
	public int clearCache() {
		int currentPage = getCurrentPage();
		if (currentPage > 0) {
			gotoPage(currentPage - 1);
			updateLayout();
		}
		return getCurrentPage();
	}

	// goes to the next page, if any
	public int hasDocument() {
		int currentPage = getCurrentPage();
		if (currentPage < (getNumberOfPages() - 1)) {
			gotoPage(currentPage + 1);
			updateLayout();
		}
		return getCurrentPage();
	}

	public int lastPage() {
		gotoPage(getNumberOfPages() - 1);
		updateLayout();
		return getCurrentPage();
	}

	/**
	 * Out-of-range numbers go to the first or last page; the clamped branches run updateLayout
	 * twice.
	 */
	public int gotoClampedPage(int pageNumber) {
		if (pageNumber < 0) {
			updateCacheThread();
		} else if (pageNumber > (getNumberOfPages() - 1)) {
			lastPage();
		} else {
			gotoPage(pageNumber);
		}
		updateLayout();
		return getCurrentPage();
	}

}
