/*
 * Shows page thumbnails in a scrolling panel, laid out in one row or one column with 20-pixel
 * margins and gaps, and tracks which pages are selected. loadImages copies given images
 * synchronously, while loadPdfDocument and loadImageDocument each start a daemon thread that fills
 * the shared thumbnails array and selections list and redraws as pages arrive. The inner panel
 * blits the images from a VolatileImage back buffer and then draws selection frames or shadows on
 * top. Mouse clicks are mapped to a thumbnail by walking the same layout. stopRendering or clear
 * makes a background loop end before its next page.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.awt.image.VolatileImage;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class ThumbnailViewer extends JScrollPane implements MouseListener
{
	private static final long serialVersionUID = -5576930943805601808L;

	/**
	 * Viewport content; every drawing goes through it.
	 */
	private ThumbnailPanel panel;
	
	/**
	 * True lays thumbnails left to right, false top to bottom; it is set only by the constructor
	 * and drives layout, sizing and hit testing alike.
	 */
	private boolean horizontal;

	/**
	 * One flag per page, indexed like thumbnails; painting tolerates the list being shorter than
	 * the array.
	 */
	private ArrayList<Boolean> selections = new ArrayList<>();
	private Color selectionColor = Color.darkGray;
	
	/**
	 * False makes the next paintBuffer flush the back buffer so the images are drawn again.
	 */
	private boolean rendered;
	/**
	 * Set when background loading finishes; until then paintBuffer blits images without frames or
	 * shadows.
	 */
	private boolean loaded;
	/**
	 * Polled by the background loops before each page.
	 */
	private boolean stopped = false;

	/**
	 * Entry i holds page i; null entries (not yet rendered or failed) are skipped by layout,
	 * painting and clicks, and take no space.
	 */
	private BufferedImage[] thumbnails;

	/**
	 * -1 until a document is loaded; together with pageCount it lets a repeated load of the same
	 * document return early.
	 */
	private int sourceHash = (-1);
	private ProgressReporter source;
	private int pageCount = 0;
	
	/**
	 * Panel that caches the thumbnail images in a VolatileImage and paints decorations directly.
	 */
	private class ThumbnailPanel extends JPanel
	{
		private static final long serialVersionUID = 2436204494461781180L;
		
		/**
		 * Sized from computePreferredSize; null before the first paint and after flushBuffer.
		 */
		private VolatileImage buffer;
		
		public ThumbnailPanel()
		{
		}
		
		public final void resetBuffer()
		{
			flushBuffer();
		}
		
		/**
		 * Paints with the panel's current Graphics outside the normal repaint cycle; getGraphics
		 * is null while the panel is not displayable, which paintBuffer handles.
		 */
		public final void drawPages()
		{
			paintBuffer(getGraphics());
		}

		public final void drawPagesErasing()
		{
			paintThumbnails(getGraphics(), true);
		}
		
		/**
		 * Draws only decorations, not the images. A selected page gets a two-pixel frame in
		 * selectionColor; any other page gets a two-pixel gray shadow on its right and bottom
		 * edges. Positions follow drawImages: start at (20,20) and advance by the image size plus
		 * 20, so with heights 100 and 90 the second thumbnail starts at y 140.
		 */
		private final void paintThumbnails(final Graphics graphics, final boolean erase)
		{
			if ( ThumbnailViewer.this.thumbnails == null || (graphics == null) )
			{
				return;
			}

			Graphics2D g2 = (Graphics2D)graphics;

			int posX = 20;
			int posY = 20;
			
			Color background = super.getBackground();
			int imageHeight;
			int imageWidth;
			// Ends up as the outer frame of the last selected thumbnail.
			Rectangle selectionRect = null;
			
			for (int i=0;i<ThumbnailViewer.this.thumbnails.length;i++)
			{
				if (ThumbnailViewer.this.thumbnails[i] != null)
				{
					imageWidth = ThumbnailViewer.this.thumbnails[i].getWidth();
					imageHeight = ThumbnailViewer.this.thumbnails[i].getHeight();
					if ((ThumbnailViewer.this.selections.size() > i) && (ThumbnailViewer.this.selections.get(i)))
					{
						g2.setColor(selectionColor);
						// Draws the frame at offsets 0 and 1, widening outward by one pixel each
						// pass.
						for (int b=0;b<2;b++)
						{
							selectionRect = new Rectangle(posX - b, posY - b, imageWidth + (2 * b), imageHeight + (2 * b));
							g2.drawRect(posX - b, posY - b, imageWidth + (2 * b), imageHeight + (2 * b));
						}
					}
					else
					{
						// Overdrawing the frame with the background removes the frame of a page
						// that has just been deselected.
						if (erase == true)
						{
							g2.setColor(background);
							for (int b=0;b<2;b++)
							{
								g2.drawRect(posX - b, posY - b, imageWidth + (2 * b), imageHeight + (2 * b));
							}
						}
						g2.setColor(Color.gray);
						for (int b=0; b<2; b++)
						{
							g2.drawLine(posX + imageWidth + b, posY + b, posX + imageWidth + b, posY + imageHeight + b);
							g2.drawLine(posX + b, posY + imageHeight + b, posX + imageWidth + b, posY + imageHeight + b);
						}
					}

					if (horizontal)
					{
						posX += ThumbnailViewer.this.thumbnails[i].getWidth() + 20;
					}
					else
					{
						posY += ThumbnailViewer.this.thumbnails[i].getHeight() + 20;
					}
				}
			}
			
			// Scrolling happens only on erasing paints, which follow selection changes.
			if (erase && (null != selectionRect))
			{
				scrollRectToVisible(selectionRect);
			}
		}

		@Override
		public void paintComponent(final Graphics graphics)
		{
			super.paintComponent(graphics);
			// Off the dispatch thread, the paint is deferred with the same Graphics object.
			if (SwingUtilities.isEventDispatchThread())
			{
				paintBuffer(graphics);
			}
			else
			{
				SwingUtilities.invokeLater(() -> {paintBuffer(graphics);});
			}
		}
		
		/**
		 * Recreates the buffer when missing or incompatible, fills it with the background and
		 * draws all images, repeating while the contents were lost during drawing.
		 */
		private final void renderBuffer(final int width, final int height)
		{
			do
			{
				if ( (buffer == null) || (buffer.validate(getGraphicsConfiguration()) == VolatileImage.IMAGE_INCOMPATIBLE) )
				{
					buffer = createVolatileImage(width, height);
				}
				Graphics2D g2 = buffer.createGraphics();
				g2.setColor(getBackground());
				g2.fillRect(0, 0, width, height);
				drawImages(g2);
				g2.dispose();
			} while (buffer.contentsLost());
		}
		
		/**
		 * A valid buffer is just blitted; images are redrawn only when validation reports it
		 * restored or incompatible.
		 */
		private final void paintBuffer(final Graphics graphics)
		{
			if (graphics == null)
			{
				Logger.logWarning("SecThumbnailViewer.renderInThread was called with null graphics.");
				return;
			}

			// Flushing sets buffer to null, so the loop below sees IMAGE_INCOMPATIBLE and redraws
			// the images; without it a valid buffer would keep showing old content.
			if (!rendered)
			{
				resetBuffer();
				rendered = true;
			}
			
			// Never smaller than the panel's current size.
			Dimension size = computePreferredSize();
			
			int compatibility;
			
			do
			{
				compatibility = ((null == buffer) ? VolatileImage.IMAGE_INCOMPATIBLE : buffer.validate(getGraphicsConfiguration()));
				if (compatibility == VolatileImage.IMAGE_RESTORED)
				{
					// contents must be recovered
					renderBuffer((int)size.getWidth(), (int)size.getHeight());
				}
				else if (compatibility == VolatileImage.IMAGE_INCOMPATIBLE)
				{
					// old vImg doesn't work with new GraphicsConfig; re-create it
					buffer = createVolatileImage((int)size.getWidth(), (int)size.getHeight());
					renderBuffer((int)size.getWidth(), (int)size.getHeight());
				}
				graphics.drawImage(buffer, 0, 0, this);
			} while ( (buffer == null) || (buffer.contentsLost() == true) );
			
			if (loaded)
			{
				paintThumbnails(graphics, false);
			}

			Dimension dim = getSize();
			// Grows the panel when content exceeds it so the scroll pane offers scroll bars; it
			// never shrinks here.
			if ( (size.width > dim.width) || (size.height > dim.height) )
			{
				setSize(size);
				setPreferredSize(size);
				setMinimumSize(size);
				validate();
			}
		}
		
		/**
		 * Adds each non-null image size plus 20 along the layout axis to a 20-pixel margin; the
		 * other axis stays 20. Two vertical images of height 100 give height 260, then the current
		 * size is taken if larger.
		 */
		private final Dimension computePreferredSize()
		{
			int width = 20;
			int height = 20;
			if (ThumbnailViewer.this.thumbnails != null)
			{
				for (BufferedImage img : ThumbnailViewer.this.thumbnails)
				{
					if (img != null)
					{
						if (horizontal)
						{
							width += img.getWidth() + 20;
						}
						else
						{
							height += img.getHeight() + 20;
						}
					}
				}
			}
			return (new Dimension(Math.max(width, getWidth()), Math.max(height, getHeight())));
		}

		/**
		 * Places each non-null image at the same offsets paintThumbnails uses, starting at
		 * (20,20).
		 */
		private final void drawImages(final Graphics2D g2)
		{
			if (ThumbnailViewer.this.thumbnails != null)
			{
				int y = 20;
				int x = 20;
				for (BufferedImage img : ThumbnailViewer.this.thumbnails)
				{
					if (img != null)
					{
						g2.drawImage(img, AffineTransform.getTranslateInstance(x, y), null);
						if (horizontal)
						{
							x += img.getWidth() + 20;
						}
						else
						{
							y += img.getHeight() + 20;
						}
					}
				}
			}
		}
		
		/**
		 * Releases the VolatileImage's resources and drops it so the next paint rebuilds it.
		 */
		protected void flushBuffer()
		{
			if (null != buffer)
			{
				buffer.flush();
				buffer = null;
			}
		}
	}
	
	/**
	 * Starts empty with a vertical layout.
	 */
	public ThumbnailViewer()
	{
		this(null, false);
	}
	
	/**
	 * The mouse listener sits on the scroll pane, not on the panel, so mouseClicked receives pane
	 * coordinates and adds the scroll offsets.
	 */
	public ThumbnailViewer(RenderedImage[] imgs, boolean horizontal)
	{
		super();
		panel = new ThumbnailPanel();
		this.horizontal = horizontal;
		if (imgs != null)
		{
			loadImages(imgs);
		}
		setViewportView(panel);
		addMouseListener(this);
	}

	public void setSelectionColor(Color color)
	{
		selectionColor = color;
	}
	
	/**
	 * Only sets the flag; a running thread finishes its current page first and is not joined.
	 */
	public void stopRendering()
	{
		Logger.logTrace("Stop rendering of thumbnails.");
		stopped = true;
	}

	/**
	 * Flushes and drops all thumbnails, empties selections and resets the panel to 20 by 20.
	 */
	public final void clear()
	{
		stopRendering();
		if (thumbnails != null)
		{
			for (int i=0;i<thumbnails.length;i++)
			{
				if (thumbnails[i] != null)
				{
					thumbnails[i].flush();
					thumbnails[i] = null;
				}
			}
			thumbnails = null;
		}
		pageCount = 0;
		selections.clear();
		panel.resetBuffer();
		panel.setBounds(0, 0, 20, 20);
		panel.setPreferredSize(new Dimension(20, 20));
		panel.setMinimumSize(new Dimension(20, 20));
		panel.validate();
		setViewportView(panel);
	}
	
	public final void dispose()
	{
		clear();
		removeMouseListener(this);
	}
	
	/**
	 * Copies each image at full size into a TYPE_INT_RGB image with an identity transform and
	 * appends an unselected flag per image. Null input changes nothing. loaded is not set here.
	 */
	public final void loadImages(RenderedImage[] imgs)
	{
		if (imgs != null)
		{
			thumbnails = new BufferedImage[imgs.length];
			rendered=false;
			if (panel == null)
			{
				panel = new ThumbnailPanel();
			}

			AffineTransform at = new AffineTransform();

			// The layout axis starts with the 20-pixel margin; the other axis tracks the largest
			// image.
			int height = 20;
			int width = 0;
			
			if (horizontal)
			{
				width = 20;
				height = 0;
			}

			int imgNum = imgs.length;
			
			for (int i=0;i<imgNum;i++)
			{
				if (horizontal)
				{
					// Two horizontal 150-wide images give width 20 + 170 + 170 = 360.
					width += imgs[i].getWidth() + 20;
					if (height < imgs[i].getHeight())
					{
						height = imgs[i].getHeight();
					}
				}
				else
				{
					height += imgs[i].getHeight() + 20;
					if (width < imgs[i].getWidth())
					{
						width = imgs[i].getWidth();
					}
				}

				Logger.logTrace("Create thumbnail " + (i+1) + "/" + imgNum + " whith rendered image " + imgs[i]);
				//Fill up thumbnail array for later use
				int w = imgs[i].getWidth();
				int h = imgs[i].getHeight();
				BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
				Graphics2D g2 = img.createGraphics();

				g2.drawRenderedImage(imgs[i], at);
				g2.dispose();
				thumbnails[i] = img;

				selections.add(false);
			}
			
			// Adds 40 to the cross axis, a 20-pixel margin on each side.
			if (horizontal)
			{
				height += 40;
			}
			else
			{
				width += 40;
			}
			
                        pageCount = thumbnails.length;
			panel.setSize(width, height);
			panel.setPreferredSize(new Dimension(width, height));
			panel.setMinimumSize(new Dimension(width, width));
			validate();
		}
	}

	/**
	 * Skips a null document and one whose hash and page count match what is loaded; otherwise
	 * clears selections and restarts the stop flag before starting the thread.
	 */
	public final void loadPdfDocument(PdfDocument doc)
	{
		if ( (doc == null) || ((sourceHash == doc.hashCode()) && (doc.getPageCount() == pageCount)) )
		{
			return;
		}
		source = doc;
		sourceHash = source.hashCode();
		stopped = false;
		selections.clear();
		startPdfThumbnails();
	}

	/**
	 * synchronized covers only starting the thread. The thread renders each page scaled to 70
	 * pixels wide, grows the panel as it goes, preselects the first page and sets loaded at the
	 * end.
	 */
	private final synchronized void startPdfThumbnails()
	{	        
		Thread createThumbnails = new Thread(() -> {
			
			try
			{
				pageCount = ((PdfDocument) source).getPageCount();
				int posX, posY;

				thumbnails = new BufferedImage[pageCount];
				
				// Starts at 110 wide (vertical) or 140 high (horizontal), and the panel size grows
				// by each scaled page plus 20.
				posX = 110;
				posY = 20;
				
				if (horizontal)
				{
					posX = 20;
					posY = 140;
				}
				
				PdfPageRenderer renderer = null;
				PdfDocument doc = null;
				
				if (!(source instanceof PdfDocument))
				{
					return;
				}
				else
				{
					doc = (PdfDocument)source;
				}
				
				renderer = new PdfPageRenderer(doc);

				if (panel == null)
				{
					panel = new ThumbnailPanel();
				}
				
				float scalePageWidth;
				float scaleRatio;
				float ph;
				float pw;
				PdfPageObject page;
				int pdfPageNum = doc.getPageCount();
				
                                for (int i=0;(i<pdfPageNum) && (!stopped);i++)
				{
					page = doc.getPage(i);
					ph = page.getHeight();
					pw = page.getWidth();
					scalePageWidth = 70.0f;
					// A page 595 wide and 842 high gives ratio about 0.1176 and a thumbnail about
					// 99 high, so a vertical posY grows by about 119.
					scaleRatio = scalePageWidth / pw;

					if (horizontal)
					{
						posX += pw * scaleRatio + 20.0f;
					}
					else
					{
						posY += ph * scaleRatio + 20;
					}

					if (thumbnails == null)
					{
						Logger.logError("Thumbnail array disappeared in createPDFThumbNailsInThread.");
						break;
					}
					else
					{
						Logger.logTrace("Create thumbnail " + (i+1) + "/" + pdfPageNum + " whith pdf page " + page);
						try
						{
							// A failed page leaves a null entry that layout and clicks skip.
							thumbnails[i] = renderer.renderPage(i, scaleRatio);
						}
						catch (Exception ex)
						{
							Logger.logException(ex);
							//Errors are tolerated.
						}
						
						// Only page 0 starts selected.
						selections.add(i == 0);
						panel.setSize(posX, posY);
						panel.setPreferredSize(new Dimension(posX, posY));
						panel.setMinimumSize(new Dimension(posX, posX));
						validate();
						// Redraws after every page so thumbnails appear as they arrive.
						redraw();
					}
				}
				loaded = true;
				refreshPanel();
			}
			catch (Exception ex)
			{
				Logger.logException(ex);
			}
			// Drops the document reference; sourceHash is kept for the repeat-load check.
			source = null;
		});
		
		createThumbnails.setName("CreatePDFThumbNail-Thread");
		createThumbnails.setDaemon(true);
		createThumbnails.start();
	}
	
	/**
	 * Same early-return check and reset as loadPdfDocument, for multi-image documents.
	 */
	public final void loadImageDocument(MultiImage doc)
	{
		if ( (doc == null) || ((sourceHash == doc.hashCode()) && (doc.getPageCount() == pageCount)) )
		{
			return;
		}
		source = doc;
		sourceHash = source.hashCode();
		stopped = false;
		selections.clear();
		startImageThumbnails();
	}

	/**
	 * Works in two passes: it first measures every page to size the panel once, then scales each
	 * page to 70 pixels wide. Each page is reset after use.
	 */
	private final synchronized void startImageThumbnails()
	{	        
		Thread createThumbnails = new Thread(() -> {
			
			try
			{
				pageCount = ((MultiImage) source).getPageCount();
				int posX, posY;

				posX = 70;
				posY = 20;
				
				if (horizontal)
				{
					posX = 20;
					posY = 100;
				}

				MultiImage doc = null;
				if (!(source instanceof MultiImage))
				{
					return;
				}
				else
				{
					doc = (MultiImage)source;
				}
				
				float scalePageWidth;
				float scaleRatio;
				int ph;
				int pw;
				ImageBase page;

				for (int i=0;i<doc.getPageCount();i++)
				{
					page = (ImageBase)doc.getPage(i);
					ph = page.getHeight();
					pw = page.getWidth();

					// reduce to fit thumbnail
					scalePageWidth = 70f;
					// A 1400-wide, 2000-high page gives ratio 0.05, so a vertical posY grows by
					// 100 + 20.
					scaleRatio = scalePageWidth / pw;
					if (horizontal)
					{
						posX += pw * scaleRatio + 20;
					}
					else
					{
						posY += ph * scaleRatio + 20;
					}
					
					// release resources
					page.reset();
				}
				
				if (horizontal)
				{
					posY += 40;
				}
				else
				{
					// Adds the 40-pixel margin to the cross axis, so a vertical panel ends up 110
					// wide.
					posX += 40;
				}

				if (panel == null)
				{
					panel = new ThumbnailPanel();
				}
				
				panel.setSize(posX, posY);
				panel.setPreferredSize(new Dimension(posX, posY));
				panel.setMinimumSize(new Dimension(posX, posX));
				validate();

				int docSize = doc.getPageCount();
                                // Creates one flag per page with only the first selected, before
                                // any thumbnail exists.
                                for (int i=0;(i<docSize) && (!stopped);i++)
				{
					selections.add(i == 0);
				}

				thumbnails = new BufferedImage[pageCount];

				for (int i=0;(i<docSize) && (!stopped);i++)
				{
					if (thumbnails == null)
					{
						Logger.logError("Thumbnail array disappeared in createThumbNailsInThread.");
						break;
					}
					else
					{
						page = (ImageBase)doc.getPage(i);
						Logger.logTrace("Create thumbnail " + (i+1) + "/" + docSize + " whith image page " + page);
						// Scales the page to a 70-pixel width.
						thumbnails[i] = ImageUtils.scaleToWidth(page, 70, true);
						validate();
						redraw();
						page.reset();
					}
				}
				loaded = true;
				refreshPanel();
			}
			catch (Exception ex)
			{
				Logger.logException(ex);
			}
			source = null;
		});
		
		createThumbnails.setName("CreateThumbNail-Thread");
		createThumbnails.setDaemon(true);
		createThumbnails.start();
	}

	/**
	 * Returns the first selected index, or 0 when none is selected, which looks the same as page
	 * 0.
	 */
	public int getSelectedIndex()
	{
		for (int i = 0; i < selections.size(); i++)
		{
			if (selections.get(i))
			{
				return i;
			}
		}
		return 0;
	}
	
	/**
	 * Out-of-range indexes are ignored; otherwise every other page is deselected and the frames
	 * are repainted.
	 */
	public void selectPage(int pageIndex)
	{
		if ( (pageIndex >= 0) && (pageIndex < pageCount) )
		{
			Collections.fill(selections, false);
			selections.set(pageIndex, true);
			panel.drawPagesErasing();
		}
	}
	
	/**
	 * Keeps existing selections and adds this page.
	 */
	public void addPageToSelection(int pageIndex)
	{
		if ( (pageIndex >= 0) && (pageIndex < pageCount) )
		{
			selections.set(pageIndex, true);
			panel.drawPagesErasing();
		}
	}
	
	/**
	 * True once thumbnails exist and a paint has rebuilt the buffer since the last redraw.
	 */
	public boolean isReady()
	{
		return ( (thumbnails != null) && rendered );
	}
	
	/**
	 * Clearing rendered makes paintBuffer flush the buffer and redraw every image.
	 */
	public final void redraw()
	{
		rendered = false;
		panel.drawPages();
	}
	
	public final void refreshPanel()
	{
		panel.drawPagesErasing();
	}
	
	/**
	 * Turns the click into content coordinates and walks the layout to find the thumbnail under
	 * it; the bounds are strict, so border pixels miss. With vertical heights of 100, the second
	 * thumbnail spans y 140 to 240. Only exactly Ctrl plus left button adds to the selection; any
	 * other click replaces it.
	 */
	@Override
	public void mouseClicked(MouseEvent event)
	{
		int modifier = event.getModifiers();
		int y = event.getY();
		int x = event.getX();
		
		y += getVerticalScrollBar().getValue();
		x += getHorizontalScrollBar().getValue();
		int lowerPos;
		int upperPos;
		
		if (thumbnails != null)
		{
			if (horizontal)
			{
				lowerPos = 20;
				for (int i=0;i<thumbnails.length;i++)
				{
					if (thumbnails[i] == null)
					{
						// Null entries take no space, matching drawImages.
						continue;
					}
					upperPos = lowerPos + thumbnails[i].getWidth();
					
					if ( (x > lowerPos) && (x < upperPos) && (y > 20) && (y < (thumbnails[i].getHeight() + 20)) )
					{
						if (modifier == (InputEvent.CTRL_MASK | InputEvent.BUTTON1_MASK))
						{
							addPageToSelection(i);
						}
						else
						{
							selectPage(i);
						}
						// Repaints once more after the selection method's own repaint.
						refreshPanel();
						break;
					}
					lowerPos = upperPos + 20;
				}
			}
			else
			{
				lowerPos = 20;
				for (int i=0;i<thumbnails.length;i++)
				{
					if (thumbnails[i] == null)
					{
						continue;
					}
					upperPos = lowerPos + thumbnails[i].getHeight();
					
					if ( (y > lowerPos) && (y < upperPos) && (x > 20) && (x < (thumbnails[i].getWidth() + 20)) )
					{
						if (modifier == (InputEvent.CTRL_MASK | InputEvent.BUTTON1_MASK))
						{
							addPageToSelection(i);
						}
						else
						{
							selectPage(i);
						}
						refreshPanel();
						break;
					}
					lowerPos = upperPos + 20;
				}
			}
		}
	}

	@Override
	public void mouseEntered(MouseEvent event)
	{
	}

	@Override
	public void mouseExited(MouseEvent event)
	{
	}

	@Override
	public void mousePressed(MouseEvent event)
	{
	}

	@Override
	public void mouseReleased(MouseEvent event)
	{
	}
}
