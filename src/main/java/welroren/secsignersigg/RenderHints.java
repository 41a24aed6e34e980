/*
 * Prints a text component onto A4 pages, acting as both the Printable and its own Pageable. print
 * lays the component out at page width, wraps lines or scales the content down when it is too
 * wide, and walks the view tree through paintView to paint only what falls on the current page.
 * The fields currentPage, pageOffset and pageHeight carry state between calls, so each new page
 * starts where the previous one ended. paintView can shorten a page so that a view cut at its
 * bottom moves whole to the next page, and all state is reset once a page past the end is
 * requested.
 */
package welroren.secsignersigg;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;

import javax.swing.JEditorPane;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;
import javax.swing.text.View;

/**
 * Prints the content of a text component page by page.
 */
public class RenderHints implements Printable, Pageable {

  private JTextComponent editor;

  private PageFormat pageFormat;

  private int pageCount;

  /**
   * Index of the page whose offset and height are current; -1 before the first page.
   */
  private int currentPage;

  /**
   * Distance from the top of the document to the top of the current page.
   */
  private double pageOffset;

  /**
   * Height of the current page, taken from the clip height and lowered by paintView to the top of
   * the first view that would be cut off.
   */
  private double pageHeight;


  public RenderHints ()
  {
    super();

    Paper paper = new Paper();
    paper.setSize(595.275590551181, 841.8897637795275); // DIN A4 points
    // The imageable area spans the whole sheet, so pages have no margins.
    paper.setImageableArea(0, 0, paper.getWidth(), paper.getHeight());
    this.pageFormat = new PageFormat();
    this.pageFormat.setPaper(paper);
    this.editor = new JEditorPane();

    this.currentPage = -1;
    this.pageCount = Pageable.UNKNOWN_NUMBER_OF_PAGES;
    this.pageOffset = 0.0;
    this.pageHeight = 0.0;

  }/* ----- end of method RenderHints::RenderHints() ----- */



  /** Printable */
  @Override
  public int print(Graphics g, PageFormat pg, int pi) {
    double factor = 1.00;
    Graphics2D graphics = (Graphics2D) g;

    // Gives the component the page width and an unbounded height so it lays out its whole content
    // in one column.
    editor.setSize((int) pg.getImageableWidth(), Integer.MAX_VALUE);
    editor.setPreferredSize(new Dimension((int) pg.getImageableWidth(), Integer.MAX_VALUE));
    editor.validate();

    View viewRoot = editor.getUI().getRootView(editor);

    if (editor.getMinimumSize().getWidth() > pg.getImageableWidth()) {

      if (isTextArea()) {
        JTextArea txte = (JTextArea) editor;
        try {
          txte.setEditable(false);
          graphics.setFont(txte.getFont());
          graphics.setRenderingHints(RenderHints.createRenderingHints());
          txte.setLineWrap(true);
          txte.setWrapStyleWord(true);
          txte.revalidate();
        } catch (Exception e) {
          Logger.logInfo("Cannot check line length: " + e.getMessage());
        }
      } else {
        // Example: an imageable width of 500 and a minimum width of 625 give a factor of 0.8, and
        // the clip below is divided by 0.8 so that in scaled space it covers the full 625 units.
        factor = pg.getImageableWidth() / editor.getMinimumSize().getWidth();
        graphics.scale(factor, factor);
      }

    }

    graphics.setClip((int) (pg.getImageableX() / factor),
                     (int) (pg.getImageableY() / factor),
                     (int) (pg.getImageableWidth() / factor),
                     (int) (pg.getImageableHeight() / factor));

    // A repeated call for the same page index does not advance the state, so the same page offset
    // is painted again.
    if (pi > currentPage) {
      currentPage++;
      pageOffset += pageHeight;
      pageHeight = graphics.getClipBounds().getHeight();
      if (pi > currentPage) {
        // render skipped pages off-screen to advance the page offset
        while (pi > currentPage) {
          BufferedImage bi = new BufferedImage(100, 100, BufferedImage.TYPE_BYTE_BINARY);
          Graphics2D gg = bi.createGraphics();
          gg.scale(factor, factor);
          gg.setClip(graphics.getClip());
          gg.translate(gg.getClipBounds().getX(), gg.getClipBounds().getY());

          paintView(gg, new Rectangle(0, (int) -pageOffset, getMinWidth(), getPageHeight(pg)), viewRoot);
          currentPage++;

          pageOffset += pageHeight;
          pageHeight = gg.getClipBounds().getHeight();
          gg.dispose();
          bi.flush();
        }
      }
    }
    // Moving the origin to the clip corner makes the clip start at page-relative zero, which the
    // pageHeight comparison in paintView relies on.
    graphics.translate(graphics.getClipBounds().getX(), graphics.getClipBounds().getY());

    boolean exists = paintView(graphics, new Rectangle(0, (int) -pageOffset, getMinWidth(), getPageHeight(pg)), viewRoot);

    // No leaf reached the top of this page, so the document has ended; the reset lets the next
    // print run start again from page 0.
    if (!exists) {
      Logger.logInfo("DocumentRenderer: can't print/render page " + pi);
      pageOffset = 0.0;
      pageHeight = 0.0;
      currentPage = -1;

      return NO_SUCH_PAGE;
    } else {
      return PAGE_EXISTS;
    }
  }/* ----- end of method RenderHints::print() ----- */



  private final boolean isTextArea ()
  {
    return (editor instanceof JTextArea);
  }/* ----- end of method RenderHints::isTextArea() ----- */



  private final int getMinWidth ()
  {
    Dimension dim = editor.getMinimumSize();
    if (dim == null) {
      dim = new Dimension();
    }
    return dim.width;
  }/* ----- end of method RenderHints::getMinWidth() ----- */



  private final int getPageHeight (PageFormat pageformat)
  {
    Dimension dim = null;
    try {
      dim = editor.getPreferredSize();
    } catch (NullPointerException x) {
      /*
        editor.getPreferredSize() may throw a NPE,
        dim stays null then and the page format is used
      */
    }
    if (dim == null) {
      dim = new Dimension((int) pageformat.getImageableWidth(), (int) pageformat.getImageableHeight());
    }
    return dim.height;
  }/* ----- end of method RenderHints::getPageHeight() ----- */



  protected boolean paintView (Graphics2D g, Shape allocation, View view)
  {
    boolean exists = false;
    Rectangle clipRect = g.getClipBounds();

    // Elements named "td" are treated as leaves, so a table cell is painted as a whole rather than
    // split into its children.
    if (view.getViewCount() > 0 && view.getElement().getName().equalsIgnoreCase("td") == false) {
      for (int i = 0; i < view.getViewCount(); i++) {
        Shape a = view.getChildAllocation(i, allocation);
        if (a != null) {
          if (paintView(g, a, view.getView(i))) {
            exists = true;
          }
        }
      }
    } else {
      if (allocation.getBounds().getMaxY() >= clipRect.getY()) {
        exists = true;
        // A leaf taller than the page is painted anyway, since it could never fit on a single
        // page.
        if (allocation.getBounds().getHeight() > clipRect.getHeight() && allocation.intersects(clipRect)) {
          view.paint(g, allocation);
        } else {
          if (allocation.getBounds().getY() >= clipRect.getY()) {
            if (allocation.getBounds().getMaxY() <= clipRect.getMaxY()) {
              view.paint(g, allocation);
            } else {
              // The leaf starts on this page but ends below it, so it is not painted and the page
              // is cut at its top, which makes the next page begin with it.
              if (allocation.getBounds().getY() < pageHeight) {
                pageHeight = allocation.getBounds().getY();
              }
            }
          }
        }
      }
    }
    return exists;
  }/* ----- end of method RenderHints::paintView() ----- */



  /** Pageable */
  @Override
  public int getNumberOfPages() {
    // pageCount is set only in the constructor, so this always reports an unknown number of pages.
    return pageCount;
  }/* ----- end of method RenderHints::getNumberOfPages() ----- */



  @Override
  public PageFormat getPageFormat(int pageIndex) {
    return pageFormat;
  }/* ----- end of method RenderHints::getPageFormat() ----- */



  @Override
  public Printable getPrintable(int pageIndex) {
    // The same object serves every page index; which part gets printed depends on the state that
    // print keeps.
    return (Printable) this;
  }/* ----- end of method RenderHints::getPrintable() ----- */



  /**
   * Quality-oriented hints, applied in print when a text area is switched to line wrapping.
   */
  public static RenderingHints createRenderingHints ()
  {
    RenderingHints hints = new RenderingHints(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    hints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    hints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    hints.put(RenderingHints.KEY_DITHERING, RenderingHints.VALUE_DITHER_ENABLE);
    hints.put(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
    hints.put(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    return hints;
  }/* ----- end of method RenderHints::createRenderingHints() ----- */


}/* ----- end of class RenderHints ----- */
