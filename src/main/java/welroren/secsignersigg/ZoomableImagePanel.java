/*
 * Shows a RenderedImage at a zoom factor. When the panel sits in a JScrollPane, it scrolls by
 * mouse drag and wheel through the scroll bars found in addNotify. setImage records the unzoomed
 * layout size, which getPreferredSize scales by zoom so the scroll pane can size itself. A
 * MultiImage with more than one page can be drawn stacked vertically with 20-pixel gaps (paged
 * layout), as two half-size pages side by side (paged preview), or one image at a time, optionally
 * from a smoothly scaled buffer. Painting runs through paintComponent, paintImage and drawImage on
 * the event dispatch thread, while setZoom, setPage and most setters redraw through refresh.
 */
package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

public class ZoomableImagePanel extends javax.swing.JPanel implements MouseWheelListener, MouseListener, MouseMotionListener {
  /**
   * When flattenPages is set at load time, this holds an RGB copy of the image. That copy is not a
   * MultiImage, so paged layout and preview stay off for it.
   */
  private RenderedImage image;
  /**
   * Holds the smoothly scaled copy for the current zoom. It is dropped on every new image and
   * every zoom change.
   */
  private BufferedImage scaledImage;
  private JScrollBar horizontalScrollBar;
  private JScrollBar verticalScrollBar;
  private JScrollPane scrollPane;

  private boolean smoothScaling;
  private boolean flattenPages;
  private boolean pagedLayout;
  private boolean pagedLayoutAllowed;
  /**
   * repaintRequested makes the next refresh repaint the whole component, background included.
   * zoomedOut makes that refresh clear only the strips the larger previous image covered. refresh
   * resets both flags.
   */
  private boolean repaintRequested;
  private boolean zoomedOut;
  /**
   * Set while drawImage runs; paintImage skips drawing while it is set.
   */
  private boolean painting;

  private float zoom = 1.0f;
  private float previousZoom = 1.0f;
  private int pageIndex;
  private boolean dragging;
  private Point dragOrigin;
  /**
   * Visible area in image coordinates, rebuilt by updateBounds before each draw. Its width and
   * height fields hold the right and bottom edges minus two, not sizes.
   */
  private Rectangle viewBounds;
  private Rectangle overviewBounds;
  /**
   * Counts smooth-scaling attempts for the current image, page and zoom. Drawing stops retrying at
   * 10, and the value 100 marks smooth scaling as switched off after an exception.
   */
  private int scaleRetries;
  /**
   * While this is set after an OutOfMemoryError, paintImage paints only the child components and
   * no image.
   */
  private boolean outOfMemory;

  /**
   * Unzoomed size of what is laid out. In paged layout the width is the widest page and the height
   * is the sum of page heights plus 20 per gap, so three 800-high pages give 2440.
   */
  private int imageWidth;
  private int imageHeight;

  public ZoomableImagePanel() {
    super();

    setBackground(new Color(224, 223, 227));
    addMouseListener(this);
    addMouseMotionListener(this);
    addMouseWheelListener(this);

    viewBounds = new Rectangle(0, 0, 0, 0);
    overviewBounds = new Rectangle(0, 0, 0, 0);
    dragging = false;
  }

  public float getImageWidth() {
    if (image == null) return 0;

    RenderedImage renderedImage = getImage();
    return renderedImage.getWidth();
  }

  /**
   * Returns the image, or null if none was set.
   */
  public final RenderedImage getImage() {
    return image;
  }

  /**
   * The forced zoom runs refresh even when startZoom equals the current zoom, so the new image
   * gets drawn.
   */
  public void setImage(RenderedImage image, float startZoom) {
    loadImage(image, false);
    setZoom(startZoom, true);
  }

  private final void loadImage(RenderedImage image, boolean repaint) {
    if (image == null) return;

    clearImage();
    scaleRetries = 0;
    this.image = image;

    if (flattenPages) {
      BufferedImage flatImage;
      flatImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
      Graphics2D g = flatImage.createGraphics();
      g.drawRenderedImage(image, new AffineTransform());
      g.dispose();
      flatImage.flush();
      this.image = flatImage;
    }

    pageIndex = 0;
    imageWidth = this.image.getWidth();
    imageHeight = this.image.getHeight();

    // isPagedLayout reads this.image, so a flattened image never reaches this branch. The sizes
    // here are computed from the original pages.
    if (isPagedLayout()) {
      imageWidth = 0;
      imageHeight = 0;

      MultiImage multiImage = (MultiImage)image;
      int page = pageIndex;


      for (int i = 0; i < multiImage.getPageCount(); i++) {
        RenderedImage p = multiImage.getPage(i);
        imageWidth = Math.max(imageWidth, p.getWidth());
        imageHeight += p.getHeight();
      }

      imageHeight += 20 * (multiImage.getPageCount() - 1);

      // Switch back to old page
      multiImage.setPage(page);
    }

    // Force rendering?
    if (repaint) {
      repaintRequested = true;
      // getGraphics returns null while the panel is not displayable, and drawImage then returns at
      // once.
      paintComponent(getGraphics());
    }
  }

  /**
   * Nothing happens when index equals the current page unless redraw is set. Only an ImageBase
   * image changes page; any other image leaves pageIndex unchanged.
   */
  public void setPage(int index, boolean redraw) {
    scaleRetries = 0;

    if (pageIndex != index || redraw) {
      // Check if more than one page has been parsed so far
      boolean paged = false;
      int progress = 1;

      // Check if paged image is available
      if (image instanceof ImageBase) {
        ImageBase imageBase = (ImageBase)image;
        imageBase.setPage(index);
        progress = imageBase.getProgress();
        // A redraw needs progress above 1; otherwise only the page and the size change.
        paged = (progress > 1);
        pageIndex = index;
        imageWidth = imageBase.getWidth();
        imageHeight = imageBase.getHeight();
      }

      // Paint if paged mode and more than one page is available
      if (paged) {
        // Set repaint flag
        repaintRequested = true;

        if (isPagedLayout()) {
          MultiImage multiImage = (MultiImage)image;

          float y = 0.0f;
          imageHeight = 0;

          // Scrolls to the zoomed top of the page, which is the heights of the pages before it
          // times zoom. For example, two 1000-high pages at zoom 0.5 put page 2 at 1000.
          for (int i = 0; i < index; i++) {
            RenderedImage page = multiImage.getPage(i);
            y += page.getHeight() * zoom;
            imageHeight += page.getHeight();
          }

          verticalScrollBar.setValue(Math.round(y));

          for (int i = index; i < progress; i++) {
            imageHeight += multiImage.getPage(i).getHeight();
          }

          repaint();
          pageIndex = index;

        } else {
          flushBuffer();
          refresh();
          imageHeight = getImage().getHeight();

        }

        imageWidth = getImage().getWidth();
      }
    }
  }

  public Dimension getPreferredSize() {
    // This size drives the scroll pane's extent. For example, an 800×600 image at zoom 1.5 asks
    // for 1200×900, truncated toward zero.
    return new Dimension((int)(zoom * imageWidth), (int)(zoom * imageHeight));
  }

  /**
   * Paged layout needs the flag, a MultiImage that is also a ProgressReporter, and progress above
   * 1. A one-page document falls back to single-image drawing.
   */
  private final boolean isPagedLayout() {
    if (pagedLayout && image instanceof MultiImage) {
      ProgressReporter imageBase = (ProgressReporter)image;
      return (imageBase.getProgress() > 1);
    } else {
      return false;
    }
  }

  private final boolean isPagedPreview() {
    if (!pagedLayout && pagedLayoutAllowed && image instanceof MultiImage) {
      ProgressReporter imageBase = (ProgressReporter)image;
      return (imageBase.getProgress() > 1);
    } else {
      return false;
    }
  }

  private final void clearImage() {
    if (image != null) {
      image = null;
    }
    flushBuffer();
  }

  private final void flushBuffer() {
    if (scaledImage != null) {
      scaledImage.flush();
      scaledImage = null;
    }
  }

  /**
   * Removes the three listeners the constructor registered, so the panel stops reacting to the
   * mouse. The bounds and scroll bar references are cleared under the panel's lock.
   */
  public final void dispose() {
    clearImage();

    removeMouseListener(this);
    removeMouseMotionListener(this);
    removeMouseWheelListener(this);

    synchronized (this) {
      viewBounds = null;
      overviewBounds = null;
      horizontalScrollBar = null;
      verticalScrollBar = null;
    }
  }

  private final void renderBuffer() {
    // Stacks all pages into one unzoomed RGB buffer with gaps of zoom × 20 pixels, for example 40
    // at zoom 2. No buffer is built for an empty layout.
    if (imageWidth <= 0 || imageHeight <= 0) return;

    // Clear existing image
    flushBuffer();

    scaledImage = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = scaledImage.createGraphics();

    g.setColor(getBackground());
    g.fillRect(0, 0, imageWidth, imageHeight);

    try {
      int y = 0;
      MultiImage multiImage = (MultiImage)image;

      for (int i = 0; i < multiImage.getPageCount(); i++) {
        RenderedImage page = multiImage.getPage(i);
        g.drawRenderedImage(page, AffineTransform.getTranslateInstance(0, y));
        y += page.getHeight() + (int)(zoom * 20);
      }

    } catch (Exception e) {
      // Drop the buffer if the pages cannot be rendered into it
      scaledImage = null;
      Logger.logInfo(e.getMessage());
      Logger.logInfo("the resolution of the buffered image might be to big: " + imageWidth + "x" + imageHeight);

    } finally {
      g.dispose();
    }
  }

  protected void paintComponent(Graphics g) {
    paintImage(g, true);
  }

  private final void paintImage(Graphics g, boolean updatePage) {
    if (updatePage && g != null) {
      super.paintComponent(g);
    }

    if (outOfMemory && g != null) {
      super.paintComponents(g);
      return;
    }

    if (painting) return;

    // Invoke later if needed
    if (SwingUtilities.isEventDispatchThread()) {
      // On the event dispatch thread the image is drawn at once. From any other thread, the same
      // work is queued onto that thread with the given Graphics.
      try {
        drawImage(g);
      } catch (OutOfMemoryError e) {
        if (Logger.getInstance().getMaxLogType() >= 50) {
          Logger.logException(e);
        }
        outOfMemory = true;
        // The Thread object serves only as a Runnable: invokeLater calls its run method on the
        // event dispatch thread, and no thread is started.
        SwingUtilities.invokeLater(new Thread(() -> {
          validate();
          getParent().repaint();
          JOptionPane.showMessageDialog(getParent(), CertificateMessages.getMessage(10600028));
        }));
      }

    } else {
      SwingUtilities.invokeLater(() -> {
        try {
          drawImage(g);
        } catch (OutOfMemoryError e) {
          if (Logger.getInstance().getMaxLogType() >= 50) {
            Logger.logException(e);
          }
          outOfMemory = true;
          SwingUtilities.invokeLater(new Thread(() -> {
            validate();
            getParent().repaint();
            JOptionPane.showMessageDialog(getParent(), CertificateMessages.getMessage(10600028));
          }));
        }
      });
    }
  }

  /**
   * Picks one of three modes on each call: paged layout, paged preview or single image. Bounds are
   * refreshed first because paged layout uses them to choose the visible pages.
   */
  private final void drawImage(Graphics g) {
    if (g == null || image == null) return;
      
    // Avoid concurrent repaints
    painting = true;
    RenderedImage p;
    updateBounds();

    Graphics2D g2 = (Graphics2D)g;
    AffineTransform at = new AffineTransform();

    try {
      if (isPagedLayout()) {
        // Render entire document in single image when in paged mode
        boolean offscreen = false;
        boolean drawBuffer = offscreen && scaledImage != null;
        at.scale(zoom, zoom);

        if (offscreen && !drawBuffer) {
          renderBuffer();
        }

        // Set rendering hints
        g2.setRenderingHint(RenderingHints.KEY_RENDERING,
                    RenderingHints.VALUE_RENDER_QUALITY);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g2.setColor(getBackground());

        MultiImage multiImage = (MultiImage)image;
        int y = 0;
        int docTop = 0;
        int docBottom = 0;
        // Paged layout reads scrollPane here, so the panel must sit in a JScrollPane for this
        // mode.
        int height = scrollPane.getHeight();
        int margin = (int)(zoom * 20);
        int index = 0;

        for (int i = 0; i < multiImage.getPageCount(); i++) {
          ImageBase imageBase = (ImageBase)multiImage.getPage(i);
          boolean onscreen = false;
          y = imageBase.getHeight();

          // Get index of page that is displayed in center of viewport
          if (overviewBounds.y + (height / 2) > docBottom) {
            // docBottom still holds the previous page's bottom at this point. So index ends as the
            // last page whose predecessor ends above overviewBounds.y plus half the scroll pane
            // height.
            index = i;
          }

          docBottom = docTop + y;

          // Check if page is visible
          if (docTop < viewBounds.y && viewBounds.y < docBottom) {
            // viewBounds.height holds the bottom edge. The three tests therefore cover a page
            // crossing the top edge, a page lying wholly inside the view, and a page crossing the
            // bottom edge.
            onscreen = true;
          } else if (viewBounds.y < docTop && viewBounds.height > docBottom) {
            onscreen = true;
          } else if (docTop < viewBounds.height && viewBounds.height < docBottom) {
            onscreen = true;
          }

          if (onscreen && !drawBuffer) {
            g2.drawRenderedImage(imageBase, at);
          }

          // Move on to the position of the next page
          if (!drawBuffer) {
            // The gap is scaled by zoom and then again by the transform. At zoom 2, a 500-high
            // page moves the next page down 2 × (500 + 40) = 1080 screen pixels.
            at.translate(0, y + margin);
          }

          docTop += y + margin;
          imageBase.reset();
        }

        if (drawBuffer) {
          g2.drawImage(scaledImage, at, null);
        }

        // Update page counter
        pageIndex = index;

      } else if (isPagedPreview()) {
        // In document preview mode, only show the current and the next page
        MultiImage multiImage = (MultiImage)image;
		    // Preview draws at half the zoom. It shows the current page and, unless that page is
		    // the last, the next page to its right.
		    float scale = zoom / 2.0f;
        int index = pageIndex;
        int lastIndex = Math.min(index + 1, multiImage.getPageCount() - 1);
        AffineTransform preview = new AffineTransform();
		    preview.scale(scale, scale);

        for (int i = index; i <= lastIndex; i++) {
          p = multiImage.getPage(i);
          g2.drawRenderedImage(p, preview);

          // The step is in unscaled units, so at zoom 1 a 600-wide page places the next page (600
          // + 20) × 0.5 = 310 pixels to the right.
          preview.translate(p.getWidth() + 20, 0);
        }

      } else {
        // When in single-page mode, only display current image
        float maxZoom = 0.8f;

        // But in preview mode draw only half size
        if (isPagedPreview()) {
          maxZoom = 0.4f;
        }

        if (image != null) {
          // Draw a smoothly scaled buffer at low zoom levels
          if (smoothScaling && !(zoom > maxZoom)) {
            // Smooth scaling applies only up to zoom 0.8. The cached buffer already has the zoomed
            // size, so it is drawn with the identity transform.
            if (scaledImage != null) {
              g2.drawImage(scaledImage, at, null);
            } else {
              // Render smoothly scaled image into buffer and zoom
              // to current factor for calculating the view bounds
              at.scale(zoom, zoom);

              // Try up to ten times, then smoothscaling is aborted
              if (scaleRetries < 10) {
                // Each attempt is followed by a recursive draw. The recursion ends once a buffer
                // exists, smooth scaling is switched off, or ten attempts are used up.
                scaleRetries++;

                // If buffer image cannot be created,
                // smooth scaling is switched off
                try {
                  scaledImage = ImageUtils.scaleImage(image, zoom, false);
                } catch (Exception e) {
                  Logger.logInfo("error while smoothscaling image for display");
                  Logger.logException(e);

                  // Disable smooth scaling
                  scaleRetries = 100;
                  smoothScaling = false;
                }

                painting = false;
                drawImage(g);
              }
            }
          } else {
            // Set rendering hints
            at.scale(zoom, zoom);
            // Above zoom 0.8, or without smooth scaling, the image is scaled by the transform with
            // bilinear interpolation.
            g2.setRenderingHint(RenderingHints.KEY_RENDERING,
                    RenderingHints.VALUE_RENDER_QUALITY);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                    RenderingHints.VALUE_INTERPOLATION_BILINEAR);

            // Buffered images are drawn as images, others are rendered directly
            if (image instanceof BufferedImage) {
              g2.drawImage((Image)image, at, null);
            } else {
              g2.drawRenderedImage(image, at);
            }
          }
        }
      }
   
    } catch (Exception e) {
      Logger.logException(e);

    } finally {
      // The flag is reset in finally so that an exception while drawing cannot block later paints.
      painting = false;
      g2.dispose();

      // Free memory
      System.gc();
    }
  }

  /**
   * Sets the current zoom level.
   */
  public void setZoom(float zoom) {
    setZoom(zoom, false);
  }

  /**
   * Sets the current zoom level.
   */
  protected void setZoom(float zoom, boolean forceZoom) {
    // Return if zoom is invalid or no image is set
    if (zoom < 0 || image == null) return;

    // Zoom always in paged mode
    if (isPagedLayout()) {
      forceZoom = true;
    }

    // A zoom of zero passes the guard above; only negative values are rejected.
    if (!forceZoom && zoom == this.zoom) return;

    previousZoom = this.zoom;
    this.zoom = zoom;
    scaleRetries = 0;
    flushBuffer();

    // Mark border areas for repaint
    if (previousZoom > this.zoom && this.zoom * imageWidth < getWidth()) {
      // For example, zooming from 1 to 0.5 on a 1000-wide image in an 800-wide panel gives 500 <
      // 800, so refresh clears the area the old image covered.
      zoomedOut = true;

      // Repaint background if zoom is directly set
      if (forceZoom) {
        repaintRequested = true;
      }
    }

    refresh();
  }

  /**
   * Returns the current page index.
   */
  public int getPageIndex() {
    return pageIndex;
  }

  /**
   * Repaints the current image.
   */
  public void refresh() {
    Graphics g = getGraphics();

    revalidate();

    if (isPagedLayout()) {
      if ((verticalScrollBar == null || !verticalScrollBar.isVisible()) &&
          (horizontalScrollBar == null || !horizontalScrollBar.isVisible())) {
        paintComponent(getGraphics());
      }
    } else if (repaintRequested || image == null) {
      paintComponent(g);
    } else {
      if (zoomedOut) {
        int width = (int)(imageWidth * previousZoom);
        int height = (int)(imageHeight * previousZoom);
        int newWidth = (int)(imageWidth * zoom);
        int newHeight = (int)(imageHeight * zoom);

        if (g != null) {
          g.setColor(getBackground());
          // Clears from the new right edge across the old width plus 10 pixels. For example, a
          // 1000-wide image going from zoom 1 to 0.5 clears x 500 to 1010, and the same is done
          // below the new bottom.
          g.fillRect(newWidth, 0, width - newWidth + 10, getHeight());

          if (newHeight < getHeight()) {
            g.fillRect(0, newHeight, width, height - newHeight + 10);
          }
        }
      }
      // false keeps the background, so the image is drawn over the strips just cleared.
      paintImage(g, false);
    }

    // Reset repaint flags
    zoomedOut = false;
    repaintRequested = false;

    if (null != scrollPane) {
      scrollPane.validate();
    }
  }

  /**
   * Computes viewBounds from the zoomed image size and overviewBounds from the scroll pane size,
   * using the image size plus 150 when there is no scroll pane. Both are mapped back to image
   * coordinates from the scroll bar positions.
   */
  private final void updateBounds() {
    if (image == null && !isPagedLayout()) return;

    if (imageWidth == 0 && imageHeight == 0) {
      viewBounds.setBounds(0, 0, 0, 0);
      overviewBounds.setBounds(0, 0, 0, 0);
      return;
    }

    // Update both view bounds and overview bounds
    int index = 0;
    Rectangle[] bounds = {viewBounds, overviewBounds};
    double scale = zoom;
    int hValue = (horizontalScrollBar == null) ? 0 : horizontalScrollBar.getValue();
    int vValue = (verticalScrollBar == null) ? 0 : verticalScrollBar.getValue();
    int viewWidth = (scrollPane != null) ? scrollPane.getWidth() : imageWidth + 150;
    int viewHeight = (scrollPane != null) ? scrollPane.getHeight() : imageHeight + 150;
    int[] dims = { imageWidth, imageHeight, viewWidth, viewHeight };

    while (index < bounds.length) {
      int w = (int)(dims[index * 2] * scale);
      int h = (int)(dims[index * 2 + 1] * scale);

      // Reduce size by scrollbar width
      if (verticalScrollBar != null && verticalScrollBar.isVisible()) {
        w -= 17;
      }
      if (horizontalScrollBar != null && horizontalScrollBar.isVisible()) {
        h -= 17;
      }

      // Scroll values are in zoomed pixels, so dividing by zoom gives image coordinates.
      int x = (int)Math.round(hValue / scale) + 1;
      int y = (int)Math.round(vValue / scale) + 1;
      int x2 = x + (int)Math.round(w / scale);
      int y2 = y + (int)Math.round(h / scale);

      // Correct if out of image bounds
      if (x2 > imageWidth) {
        x2 = imageWidth;
        x = x2 - (int)Math.round(w / scale);
      }

      if (y2 > imageHeight) {
        y2 = imageHeight;
        y = y2 - (int)Math.round(h / scale);
      }

      // Adjust border pixels
      if (x < 1) {
        x = 1;
      }
      if (y < 1) {
        y = 1;
      }

      // Width and height receive the far edges minus 2. For example, a 1000-high image at zoom 2,
      // scrolled to 400 with no scroll bars: y2 = 201 + 1000 is clamped to 1000, y falls to 0 and
      // then to 1, and height becomes 998.
      bounds[index].setBounds(x, y, x2 - 2, y2 - 2);
      index++;
    }
  }

  public void setSmoothScaling(boolean smooth) {
    if (smoothScaling != smooth) {
      smoothScaling = smooth;
      refresh();
    }
  }

  public void setFlattenPages(boolean flattenPages) {
    // Takes effect on the next loaded image; the current image is not redrawn.
    if (this.flattenPages != flattenPages) {
      this.flattenPages = flattenPages;
    }
  }

  public void setPagedLayoutAllowed (boolean allowPagedLayout) {
    if (pagedLayoutAllowed != allowPagedLayout) {
      pagedLayoutAllowed = allowPagedLayout;
      refresh();
    }
  }

  public void setPagedLayout (boolean paged) {
    if (pagedLayout != paged) {
      pagedLayout = paged;
      refresh();
    }
  }

  public void addNotify() {
    super.addNotify();

    hookScrollPane();
  }

  /**
   * Scroll support is found only when the parent is a JViewport inside a JScrollPane. Otherwise
   * the fields stay null, and drag and wheel scrolling do nothing.
   */
  protected void hookScrollPane() {
    Container parent = getParent();

    if (parent instanceof JViewport) {
      Container scrollPaneParent = parent.getParent();

      if (scrollPaneParent instanceof JScrollPane) {
        scrollPane = (JScrollPane)scrollPaneParent;
        horizontalScrollBar = scrollPane.getHorizontalScrollBar();
        verticalScrollBar = scrollPane.getVerticalScrollBar();
      }
    }
  }

  /**
   * If the panel's own listener is the only one registered, the new listener replaces it rather
   * than joining it. The motion and wheel overrides follow the same rule, so adding an outside
   * listener there ends drag or wheel scrolling.
   */
  public synchronized void addMouseListener(MouseListener l) {
    MouseListener[] listeners = getMouseListeners();

    if (listeners != null && listeners.length == 1 && listeners[0] == this) {
      removeMouseListener(this);
    }

    super.addMouseListener(l);
  }

  public synchronized void addMouseMotionListener(MouseMotionListener l) {
    MouseMotionListener[] listeners = getMouseMotionListeners();

    if (listeners != null && listeners.length == 1 && listeners[0] == this) {
      removeMouseMotionListener(this);
    }

    super.addMouseMotionListener(l);
  }

  public synchronized void addMouseWheelListener(MouseWheelListener l) {
    MouseWheelListener[] listeners = getMouseWheelListeners();

    if (listeners != null && listeners.length == 1 && listeners[0] == this) {
      removeMouseWheelListener(this);
    }

    super.addMouseWheelListener(l);
  }

  /**
   * Implementation of the MouseListener.
   */
  public void mouseClicked(MouseEvent e) {/* do nothing */}

  public void mouseEntered(MouseEvent e) {/* do nothing */}

  public void mouseExited(MouseEvent e) {/* do nothing */}

  public void mousePressed(MouseEvent e) {
    // Screen coordinates are used because the panel moves as the view scrolls, which would shift
    // positions measured on the panel.
    dragOrigin = e.getLocationOnScreen();
    dragging = true;

    if (image != null) {
      setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
    }
  }

  public void mouseReleased(MouseEvent e) {
    dragging = false;
    setCursor(Cursor.getDefaultCursor());
  }

  /**
   * Implementation of the MouseMotionListener.
   */
  public void mouseDragged(MouseEvent e) {
    // Drags and plain moves share one handler, and plain moves change nothing because dragging is
    // false.
    mouseMoved(e);
  }

  public void mouseMoved(MouseEvent e) {
    if (dragging) {
      if (dragOrigin == null) return;

      Point p = e.getLocationOnScreen();
      // The delta is origin minus current position, so dragging 30 pixels right lowers the
      // horizontal value by 30 and the content follows the pointer. The scroll bar clamps values
      // to its range.
      int newx = dragOrigin.x - p.x;
      int newy = dragOrigin.y - p.y;

      if (horizontalScrollBar != null) {
        horizontalScrollBar.setValue(horizontalScrollBar.getValue() + newx);
      }

      if (verticalScrollBar != null) {
        verticalScrollBar.setValue(verticalScrollBar.getValue() + newy);
      }

      dragOrigin = p;
    }
  }

  /**
   * Implementation of the MouseWheelListener.
   */
  public void mouseWheelMoved(MouseWheelEvent e) {
    int count = e.getWheelRotation();

    // The step scales with zoom: at zoom 1.5 each notch moves 15 units. Below zoom 0.1 the factor
    // truncates to 0 and the wheel does nothing.
    count *= (int)(zoom * 10);
    if (verticalScrollBar != null) {
      verticalScrollBar.setValue(verticalScrollBar.getValue() + count);
    }
  }
}
