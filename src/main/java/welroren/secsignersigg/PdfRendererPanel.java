package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.text.ParseException;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

/**
 * Swing panel that shows a PDF document, either as one page, two pages side by side, or all pages
 * stacked vertically (continuous mode), and also serves as its own Printable and Pageable for
 * printing.
 */
public class PdfRendererPanel extends JPanel implements Printable, Pageable {

	private static final long serialVersionUID = -7144327572775943020L;

    private PdfPageRenderer		document;
    private VolatileImage		buffer;
    private BufferedImage[]		pageImages;
    private boolean				continuousMode;
    private boolean				twoPageMode;
    private CacheCleanThread	cacheThread;
    private boolean				visible;
    private boolean				annotationsHidden;

    /**
     * Enable antialiasing for rendering (default is true).
     */
    private boolean		antiAlias		= true;
    private boolean		layoutValid;
    private boolean		renderFailed;

    private int				pixelWidth;
    private int				pixelHeight;

    private float			zoom			= 1.f;

    /**
     * Default page is 0, first page.
     */
    private int				currentPage;

    /**
     * Creates an empty pdf renderer.
     * Use setDocument(PdfDocument) to assign some content.
     */
    public PdfRendererPanel() {
    	replaceDocument(null);
    }

    /**
     * Creates an pdf renderer for the passed document content.
     * @param document
     */
    public PdfRendererPanel(byte[] document) throws ParseException, PdfException {
    	replaceDocument(new PdfDocument(document));
	}

    /**
     * Internal method to prepare for setting a new pdf document. 
     * @param doc if null, then renderer is emptied.
     */
	private final void replaceDocument(PdfDocument doc) {
    	if(this.document != null) {
    		this.document.reset();
    	}
    	// A renderer is always created, even for a null document, so document is never null after
    	// construction and hasDocument checks the wrapped document instead.
    	this.document = new PdfPageRenderer(doc);
    	// The antiAlias flag is passed on as the annotations setting, so setAntiAlias switches
    	// annotations together with antialiasing.
    	this.document.setAnnotationsEnabled(antiAlias);
    	setBackground(new Color(224, 223, 227));
    }

    /**
     * Replaces current document by new parsed content.
     * Navigation is reset to first page.
     * @param doc
     */
	public void setDocument(PdfDocument doc) {
		replaceDocument(doc);
    	currentPage = 0;
    	// Goes through applyZoom with setPage so size, zoom and current page are reset together;
    	// an empty document gives showPage a page count of 0 and it throws.
    	applyZoom(currentPage, 1.0f, true);
	}

	public PdfDocument getDocumentData() {
		return document.getDocument();
	}

	/**
	 * Update the thread for cache cleaning.
	 */
	private final void updateCacheThread() {
		// The cleaner thread runs only while the panel is visible and in continuous mode; a thread
		// that has ended on its own is replaced, because a Thread cannot be started twice.
		if(visible && continuousMode) {
			if (cacheThread == null) {
				cacheThread = new CacheCleanThread();
				cacheThread.setPriority(Thread.MIN_PRIORITY);
				cacheThread.start();
			} else if (!cacheThread.isRunning()) {
				cacheThread = new CacheCleanThread();
				cacheThread.setPriority(Thread.MIN_PRIORITY);
				cacheThread.start();
			}
		} else if(cacheThread != null) {
			// Stopping only clears the running flag; the thread ends after its current sleep of up
			// to one second.
			cacheThread.stopRunning();
			cacheThread = null;
		}
	}

	/**
	 * Clear the cache.
	 * Set all pages to null and advice the GC
	 * to free the memory.
	 */
	private final void clearCache() {

    	if(buffer != null) {
    		buffer.flush();
    		buffer = null;
    	}

		if(pageImages != null) {

			// The cleaner thread is stopped before the array is dropped, because it reads and
			// writes pageImages.
			if(cacheThread != null) {
				cacheThread.stopRunning();
				cacheThread = null;
			}

			for(int i = 0; i < pageImages.length; i++) {
				if(pageImages[i] != null) {
					pageImages[i].flush();
					pageImages[i] = null;
				}
			}

			pageImages = null;
		}
	}

	/**
	 * Returns the currently visible page.
	 * Page numering starts with value 0.
	 * @return
	 */
	public int getCurrentPage() {
		return this.currentPage;
	}
    
	/**
	 * Shortcut for method showPage(int, boolean).
	 * @see #showPage(int, boolean)
	 * @param index
	 */
	public void gotoPage(int index) {
		this.showPage(index, true);
	}

	private final void showPage(int index, boolean repaint) {

    	int pageCount = this.getNumberOfPages();

    	// Valid indexes run from 0 to pageCount - 1; with no pages every index is rejected.
    	if(index < 0 || index >= pageCount) {
    		throw new IndexOutOfBoundsException("page index " + index + " is not betweeen 0 and " + (pageCount - 1));
    	}

    	if(continuousMode && pageCount > 1) {

    		//scroll current page into view
    		Container c = this.getParent();

			if(c != null && c instanceof JViewport) {
    			c = c.getParent();
    			if(c instanceof JScrollPane) {
    				JScrollPane scrollPane = (JScrollPane) c;
    				JScrollBar scrollBar = scrollPane.getVerticalScrollBar();
    				int y = 0;
    				// The scroll offset is the sum of the zoomed heights of all earlier pages plus
    				// one 20-unit gap per page, matching the layout in renderPages; for example,
    				// two pages of 842 at zoom 1 put page 2 at 842 + 842 + 40 = 1724.
    				for(int i = 0; i < index; i++) {
    					y += (int) (this.getPage(i).getHeight() * zoom);
    				}
    				int gap = (int) (index * (20 * zoom));
    				scrollBar.setValue(y + gap);
    			}
    		}
    	}

    	if(index != this.currentPage) {
    		this.currentPage = index;
    		// Switching pages drops the renderer cache, which is then rebuilt with or without
    		// annotations depending on annotationsHidden.
    		this.document.clearCache(!this.annotationsHidden);
    		this.layoutValid = false;
    		if(repaint) {
    			// getGraphics returns null while the panel is not displayable; renderPages then
    			// logs and returns.
    			this.paintComponent(this.getGraphics());
    		}
    	}
    }

    /**
     * Calculates the size of this renderer compont for the
     * specified page.
     * @param pageIndex The actual page to display.
     * @param zoom The zoom factor.
     * @param setPage Whether the page should also be shown.
     */
    private final void applyZoom(int pageIndex, float zoom, boolean setPage) {
    	this.zoom = zoom;

    	PdfPageObject page1 = this.getPage(pageIndex);

    	// A missing page falls back to page 0 so the size calculation still has a page to measure.
    	if(page1 == null) {
    		Logger.logTrace("Could not find pdf documents page no " + (pageIndex + 1));
    		page1 = this.getPage(0);
    	}

    	if(setPage) {
	    	//check if we should display another page than current
	 		this.showPage(pageIndex, false);
	 	}

    	if(this.twoPageMode && this.getNumberOfPages() > 1) {
    		// Math.min caps the index at the page count rather than at the last index, so on the
    		// last page this asks for one page too many; a null result falls back to the first
    		// page.
    		PdfPageObject page2 = this.getPage(Math.min(pageIndex + 1, this.getNumberOfPages()));
    		if(page2 == null) page2 = page1;
    		//display two pages at once
    		this.pixelWidth = (int) (((page1.getWidth() + page2.getWidth()) + 20) * this.zoom);
    		this.pixelHeight = (int) (Math.max(page1.getHeight(), page2.getHeight()) * this.zoom);

    	} else if (continuousMode && this.getNumberOfPages() > 1) {
    		int count = this.getNumberOfPages();
    		float maxWidth = 0F;
    		float height = 0F;
    		for(int i = 0; i < count; i++) {
    			PdfPageObject page = this.getPage(i);
    			// The width of continuous mode is the widest page; heights are truncated page by
    			// page, just as renderPages does, so both agree on where each page starts.
    			float width = Math.max(page.getWidth(), maxWidth);
    			maxWidth = width;
    			height += (int) (page.getHeight() * zoom);
    		}
    		height += (20 * (count -1) * this.zoom);
    		this.pixelWidth = (int) (maxWidth * this.zoom);
    		this.pixelHeight = (int) height;
    	} else {
    		//single page
    		this.pixelWidth = (int) (page1.getWidth() * this.zoom);
    		this.pixelHeight = (int) (page1.getHeight() * this.zoom);
    	}
    	this.setSize(pixelWidth, pixelHeight);
		this.setPreferredSize(new Dimension(pixelWidth, pixelHeight));
    }

    /**
     * Returns the page with specified index
     * or null, if the page could not be extracted.
     * Page numbering starts with value 0.
     * @param index Page index, starting at 0.
     * @return
     */
    public PdfPageObject getPage(int index) {
		return this.document.getPage(index);
    }

    /**
     * Returns the number of pages contained in the current pdf document.
     */
    @Override
    public int getNumberOfPages() {
    	return this.document.getPageCount();
    }

	/**
	 * Method from Pageable. Always returns an A4 page format.
	 */
	@Override
	public PageFormat getPageFormat(int pageIndex) {
		PageFormat format = new PageFormat();
		Paper paper = new Paper();
		// This is A4 in points: 210 mm x 297 mm at 72 points per inch.
		paper.setSize(595.275590551181, 841.8897637795275);
		format.setPaper(paper);
		return format;
	}

	/**
	 * Method from Pageable.
	 */
	@Override
	public Printable getPrintable(int pageIndex) {
		return this;
	}

	/**
	 * For printing, simply trigger rendering straight to provided graphics.
	 * The buffering used for interactive rendering is omitted here.
	 */
	@Override
	public int print(Graphics g, PageFormat format, int pageIndex) {
		if (pageIndex < 0 || pageIndex >= this.getNumberOfPages()) {
			return Printable.NO_SUCH_PAGE;
		}

		// update this.pixelWidth and this.pixelHeight
		this.applyZoom(pageIndex, zoom, true);

		try {
			this.document.renderPageTo((Graphics2D) g, pageIndex, zoom, true, true, true);
		} catch (ParseException e) {
			Logger.logWarning("Rendering for printing failed: " + e.getMessage());
			Logger.logException(e);
		}

		// A page that fails to render still counts as printed, so the print job goes on with the
		// next page.
		return Printable.PAGE_EXISTS;
	}

	/**
	 * Hint to help GC dispose this document instance.
	 */
	public void release() {
		this.document.reset();
		clearCache();
	}

    /**
     * Renders this renderer component into provided graphics.
     * This happens on the Swing Dispatch Thread.
     */
    @Override
    protected void paintComponent(final Graphics graphics) {

    	// Once an OutOfMemoryError has occurred, only the background is painted, so no further
    	// render attempts are made.
    	if(renderFailed) {
        	//out of memory, give up
        	super.paintComponent(graphics);
        	return;
        }

        // Rendering has to happen on the event dispatch thread; calls from other threads are
        // queued there with the same Graphics object.
        if (SwingUtilities.isEventDispatchThread()) {

        	try {
            	renderPages(graphics);
        	} catch (OutOfMemoryError e) {

	        	if(Logger.getInstance().getMaxLogType() >= 50) {
	        		Logger.logException(e);
	        	}

	        	renderFailed = true;
				// Relayout and the error dialog are deferred so the current paint call can finish
				// first; the Thread is only used as a Runnable and is never started.
				SwingUtilities.invokeLater(
					new Thread(
							() -> {
								validate();
								getParent().repaint();
								JOptionPane.showMessageDialog(getParent(), CertificateMessages.getMessage(10600028));
							}
						)
					);
			}

        } else {
            SwingUtilities.invokeLater(() -> {
            	try {
                	renderPages(graphics);
            	} catch (OutOfMemoryError e) {

            		if(Logger.getInstance().getMaxLogType() >= 50) {
	            		Logger.logException(e);
	            	}

            		renderFailed = true;

            		SwingUtilities.invokeLater(
            					new Thread(
            							() -> {
            								validate();
            								getParent().repaint();
            								JOptionPane.showMessageDialog(getParent(), CertificateMessages.getMessage(10600028));
            							}
            						)
            					);
				}
            });
        }
    }

	/**
	 * Repeats the rendering until the VolatileImage keeps its contents, as the VolatileImage
	 * contract requires; an incompatible buffer is recreated at the given size.
	 */
	private final void renderBuffer(int width, int height) {

        do {
            int valCode = buffer.validate(getGraphicsConfiguration());

            if (valCode == VolatileImage.IMAGE_INCOMPATIBLE) {
                buffer = createVolatileImage(width, height);
            }

            Graphics2D g = buffer.createGraphics();
            g.setColor(Color.white);
            g.fillRect(0, 0, width, height);

            try {
	            if(this.twoPageMode && this.getNumberOfPages() > 1) {
					boolean first = true;
	            	int currentPageRestoreIdx = this.currentPage;
	            	float pageWidth = 0;
	            	float pageHeight = 0;
	            	// In two-page mode, currentPage is temporarily moved to each of the two pages
	            	// during rendering and restored afterwards; a missing second page is filled
	            	// with the background using the previous page's size.
	            	for(int i = this.currentPage; i < currentPageRestoreIdx + 2; i++) {
						this.currentPage = i; //set this for scaling to work as intended
						PdfPageObject page = null;
						if(i > -1 && i < this.getNumberOfPages()) {
							page = this.getPage(i);
						}
		            	if(page != null) {
		            		pageWidth = page.getWidth();
		            		pageHeight = page.getHeight();
		            		// Only the first page of the pair is rendered with the first-page flag
		            		// set.
		            		this.document.renderPageTo(g, i, zoom, false, first, false);
		            		//translate
	            			g.translate(pageWidth, 0);
	        				// separate pages in buffer image with line
		        			g.setColor(this.getBackground());
		    	        	g.fillRect(0, 0, 20, (int) pageHeight);
		    	        	g.translate(20, 0);
		            	} else {
		            		//fill width white for missing page
		            		g.setColor(this.getBackground());
		            		g.fillRect(0, 0, (int) pageWidth, (int) pageHeight);
		            	}
						first = false;
	            	}
	            	this.currentPage = currentPageRestoreIdx;
	            } else {
	            	this.document.renderPageTo(g, this.currentPage, this.zoom, false, true, false);
	            }
            } catch (ParseException e) {
            	Logger.logError(e.getMessage());
            }

            g.dispose();
        } while (buffer.contentsLost());
    }

    /**
     * Renders this pdf document in current thread.
     * It may use a buffer from memory, depending on size.
     * @param graphics
     */
    protected void renderPages(Graphics graphics) {

    	if(graphics == null) {
    		Logger.logWarning("PDFRendererPanel.renderInThread was called with null graphics.");
    		return;
    	}

    	if(!this.hasDocument()) {
    		Logger.logWarning("PDFRendererPanel.renderInThread was called with null PDF-doc.");
    		return;
    	}

    	// After a page, mode or zoom change, the cached images are dropped and the parent is laid
    	// out again once before the next paint.
    	if(!layoutValid) {
    		this.clearCache();
    		this.getParent().validate();
    		layoutValid = true;
    	}

    	super.paintComponent(graphics);
    	this.removeAll();

    	graphics.setColor(this.getBackground());

    	if(!this.hasDocument()) {
    		return;
    	}

    	int pageCount = this.getNumberOfPages();

    	if(this.continuousMode && pageCount > 1) {
    		//slightly modified buffer-mode
    		//1.) create pdf buffers only if component is visible
    		//2.) clean cache handled by helper thread

    		if(pageImages == null) {
    			// The array is sized once for the current page count; the cleaner thread skips
    			// cleaning whenever the page count no longer matches.
    			pageImages = new BufferedImage[pageCount];
    		}

    		this.updateCacheThread();

    		Container parent = this.getParent();
    		int parentHeight = (int) parent.getBounds().getHeight();
    		int parentScrollY = 0;

    		if(parent instanceof JViewport) {
    			parent = parent.getParent();
    			if(parent instanceof JScrollPane) {
    				parentScrollY = ((JScrollPane) parent).getVerticalScrollBar().getValue();
    			}
    		}

    		int y = 0;
    		int compY2 = 0;
    		int pdfVisibleEndY = parentScrollY + parentHeight;
    		int visiblePage = 0;
    		for(int i = 0; i < pageCount; i++) {
    			PdfPageObject page = this.getPage(i);
    			boolean areaIntersects = false;
    			int pdfH = (int) (page.getHeight() * zoom);
    			int pdfW = (int) (page.getWidth() * zoom);
    			// The page indicator becomes the last page whose top lies above the middle of the
    			// viewport.
    			if(parentScrollY + (parentHeight / 2) > compY2) {
    				visiblePage = i;
				}

    			compY2 = y + pdfH;

    			// first visible page...current scroll position is between page top and page bottom
    			if(y <= parentScrollY && parentScrollY < compY2) {
    				areaIntersects = true;
    			// page top is between current scroll position and visible area end
    			} else if(parentScrollY < y && pdfVisibleEndY > compY2) {
    				areaIntersects = true;
    			// visible area end is between page top and page bottom
    			} else if(y < pdfVisibleEndY && pdfVisibleEndY < compY2) {
    				areaIntersects = true;
    			}

    			if(areaIntersects) {
        			if(this.pageImages[i] == null) {
        				// Page images are rendered lazily, only when the page is visible, and kept
        				// until the cleaner thread releases them.
        				this.pageImages[i] = new BufferedImage(pdfW, pdfH, BufferedImage.TYPE_INT_RGB);
        				Graphics2D g2d = this.pageImages[i].createGraphics();
        				g2d.setColor(java.awt.Color.white);
        				g2d.fillRect(0, 0, pdfW, pdfH);
        				try {
							this.document.renderPageTo(g2d, i, zoom, false, true, false);
						} catch (Exception e) {
							Logger.logWarning("couldn't render pdf page " + i);
						}
        				g2d.dispose();
        			}
        			if(this.pageImages[i] != null) {
						graphics.drawImage(this.pageImages[i], 0, y, this);
					}
        			graphics.setColor(this.getBackground());
        			graphics.fillRect(0, compY2, pdfW, (int) (20 * zoom));
    			}

    			// Ends the loop when a single page covers the whole view, since no later page can
    			// be visible.
    			if(y <= parentScrollY && pdfVisibleEndY < compY2) {
    				//quick-racing is allowed - no more visible pages
    				break;
    			} else {
    				y += pdfH + (int) (20 * zoom);
    			}
    		}

			// update page indicator
			this.currentPage = visiblePage;
    	} else {

    		// Above these sizes no VolatileImage is created, and the page is painted directly so a
    		// very large buffer is avoided.
    		if(pixelWidth >= 5000 || pixelHeight >= 6000) {
    			//large pages are rendered straight to graphics
				try {
					this.document.renderPageTo((Graphics2D) graphics, this.currentPage, zoom, false, true, false);
				} catch (Exception e) {
					Logger.logException(e);
				}
    		} else {

		        do {
		            // A missing buffer is treated as incompatible, which forces it to be created.
		            int valCode = (buffer == null) ? VolatileImage.IMAGE_INCOMPATIBLE : buffer.validate(getGraphicsConfiguration());

		            if (valCode == VolatileImage.IMAGE_RESTORED) {
		                renderBuffer(pixelWidth, pixelHeight);
		            } else if (valCode == VolatileImage.IMAGE_INCOMPATIBLE) {

		            	applyZoom(currentPage, zoom, false);

		            	// createVolatileImage cannot make an image with zero width or height.
		            	if(pixelWidth < 1 || pixelHeight < 1) {
		            		//don't paint invisible vector-image that even can't be created
		            		Logger.logWarning("Image size too small to paint.");
		            		return;
		            	}

		            	buffer = createVolatileImage(pixelWidth, pixelHeight);
		                renderBuffer(pixelWidth, pixelHeight);
		            }

		            graphics.drawImage(buffer, 0, 0, this);

		        } while (buffer.contentsLost());
    		}
    	}

        Component[] comps = getComponents();
        if (comps != null) {
            for (Component comp : comps) {
                comp.update(null);
            }
        }

    }
    
    private final boolean hasDocument() {
    	return (
    		this.document.getDocument() != null
    	);
    }

    public void setZoom(float zoom) {
    	// Zero, negative and unchanged values are ignored.
    	if(zoom != this.zoom && zoom > 0) {
    		this.zoom = zoom;
    		this.layoutValid = false;
    		this.applyZoom(currentPage, this.zoom, false);
		}
    }

    public float getZoom() {
		return zoom;
	}

    /**
     * Shows two pages next to each other in buffer
     * with an separation area of width 20.
     * @param twoPage
     */
    public void setTwoPageMode(boolean twoPage) {
    	if(this.twoPageMode != twoPage) {
    		this.twoPageMode = twoPage;
    		if(this.twoPageMode) {
    			// Two-page mode and continuous mode are mutually exclusive; turning one on turns
    			// the other off.
    			this.continuousMode = false;
			}
    		this.layoutValid = false;
    		this.paintComponent(this.getGraphics());
    	}
    }

    public void setContinuousMode(boolean continuous) {
    	if(this.continuousMode != continuous) {
    		this.continuousMode = continuous;
    		if(this.continuousMode) {
    			this.twoPageMode = false;
			}
    		// The cleaner thread is started or stopped before repainting, since continuous mode
    		// decides whether it runs.
    		this.updateCacheThread();
    		this.layoutValid = false;
    		this.paintComponent(this.getGraphics());
    	}
    }

	public void setAnnotationsHidden(boolean annotationsHidden) {
		// This only takes effect the next time the page changes, when showPage clears the cache.
		this.annotationsHidden = annotationsHidden;
	}

	/**
	 * Enables (true) or disables (false) antialiasing.
	 * Default is true, enabled.
	 * @param antiAlias
	 */
	public void setAntiAlias(boolean antiAlias) {
		this.antiAlias = antiAlias;
		this.document.setAnnotationsEnabled(antiAlias);
	}

	/**
	 * Simple thread, that cleans the image-cache from pages
	 * far away from the current page.
	 * Only runs in continuous mode.
	 * Unused pages are set to null, so that GC can do its work.
	 */
	private class CacheCleanThread extends Thread {

		private boolean running;
		private boolean started;

		public CacheCleanThread() {
			this.setName("PDFRenderer-CacheCleanThread");
		}

		@Override
		public synchronized void start() {
			if(started) {
				return;
			}
			this.running = true;
			this.started = true;
			super.start();
		}

		public void stopRunning() {
			running = false;
		}

		public boolean isRunning() {
			return running;
		}

		@Override
		public void run() {

			while(running) {

				if(continuousMode && visible) {

		    		int pageCount = PdfRendererPanel.this.getNumberOfPages();

		    		//clear cache only if pdf page count has not changed
		    		if(pageImages != null && pageCount == pageImages.length){
		    			int max = 50;

		    			// About 8 / zoom pages are kept on each side, at most 50; for example,
		    			// zoom 0.5 keeps 16 pages before and after the current one.
		    			int cachedPages = Math.min((int) (8 / zoom), max);
		    			int cacheStart = 0;
		    			int stopClearing1 = (PdfRendererPanel.this.currentPage - cachedPages);
		    			int startClearing2 = (PdfRendererPanel.this.currentPage + cachedPages);
		    			int cacheEnd = pageCount;

		    			for(int i = cacheStart; i < stopClearing1; i++) {
		    				if(pageImages[i] != null) {
		    					pageImages[i].flush();
		    					pageImages[i] = null;
		    				}
		    			}

		    			for(int i = startClearing2; i < cacheEnd; i++) {
		    				if(pageImages[i] != null) {
		    					pageImages[i].flush();
		    					pageImages[i] = null;
		    				}
		    			}
		    		}

		    		try {
						sleep(1000);
					} catch (InterruptedException e) {}
				}

				//check exit criteria: shutdown on display mode change or view invisible
				running = (running && continuousMode && visible);
			}

			started = true;
		}

	}

}
