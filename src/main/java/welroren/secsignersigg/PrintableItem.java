/*
 * A single printable document whose content object is drawn according to printType: styled text, a
 * rendered image, multi-page images, a nested item, render hints or a PDF panel. print first
 * shifts the graphics to the grid tile for the requested page. getNumberOfPages takes the count
 * from the content for the paged types.
 */
package welroren.secsignersigg;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.RenderedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;

import javax.swing.JEditorPane;

public class PrintableItem extends PageableBase implements Printable
{
   /**
    * Selects the drawing branch in print. The value -1 marks the item invalid, and values with no
    * branch draw nothing.
    */
   private int printType;
   private Object content;
   private Dimension imageSize;
   /**
    * These scale factors are used only by the styled text and single image branches.
    */
   private double scaleX, scaleY;

   public boolean isInvalid()
   {
      // Missing content, missing imageSize or type -1 each make the item invalid; print then draws
      // nothing and the page count is 0.
      return (this.content == null) || (this.imageSize == null) || (this.printType == -1);
   }

   @Override
   public int print(Graphics g, PageFormat pf, int pageIndex)
   {
      if (this.isInvalid())
      {
         return Printable.PAGE_EXISTS;
      }

      Graphics2D g2 = (Graphics2D) g;

      double wPage = pf.getImageableWidth();
      double hPage = pf.getImageableHeight();

      // The tile mapping needs a non-zero column count. With 2 columns, page 3 gives column 1 and
      // row 1, so the graphics shift left by one page width and up by one page height.
      int xSection = pageIndex % this.getColumns();
      int ySection = pageIndex / this.getColumns();
      double xOffset = xSection * wPage;
      double yOffset = ySection * hPage;

      g2.translate(-xOffset, -yOffset);

      switch (this.printType)
      {
         case 0: // styled text
            // multiple pages when text too long
            g2.translate(pf.getImageableX(), pf.getImageableY());
            g2.scale(scaleX, scaleY);

            JEditorPane text = (JEditorPane) this.content;
            boolean wasDoubleBuffered = text.isDoubleBuffered();
            text.setDoubleBuffered(false);
            text.paint(g2);
            text.setDoubleBuffered(wasDoubleBuffered);

            break;

         case 1: // rendered image
            RenderedImage image = (RenderedImage) this.content;
            AffineTransform xform = new AffineTransform();

            xform.translate(pf.getImageableX(), pf.getImageableY());
            xform.scale(scaleX, scaleY);
            g2.drawRenderedImage(image, xform);

            break;

         case 2: // multiple images
            // Undoes the vertical tile shift, because this branch and the branches for types 7 and
            // 8 pick their page by pageIndex and draw it whole.
            g2.translate(0, yOffset);

            MultiImage mi = (MultiImage)this.content;
            image = mi.getPage(pageIndex);
            double xRatio = pf.getImageableWidth() / image.getWidth();
            double yRatio = pf.getImageableHeight() / image.getHeight();

            // Both ratios become the smaller one, which keeps the aspect ratio: a 500 x 700 area
            // and a 1000 x 700 image give 0.5 for both axes. When neither ratio is below 1, each
            // axis keeps its own ratio.
            if ((xRatio < 1.0) || (yRatio < 1.0))  // print scaled down, only
            {
               yRatio = xRatio = Math.min(xRatio, yRatio);
            }

            xform = new AffineTransform();
            xform.translate(pf.getImageableX(), pf.getImageableY());
            xform.scale(xRatio, yRatio);
            g2.drawRenderedImage(image, xform);

            break;

         case 6: // nested printable item
            PrintableItem changedOffsetType = (PrintableItem)this.content;
            
            // The nested item receives the already shifted graphics and applies its own tiling on
            // top.
            changedOffsetType.print(g2, pf, pageIndex);
            break;

         case 7:
            g2.translate(0, yOffset);

            RenderHints hints = (RenderHints) content;
            hints.print(g2, pf, pageIndex);
            break;

         case 8:
            g2.translate(0, yOffset);

            PdfRendererPanel pdfRendererPanel = (PdfRendererPanel) this.content;

            pdfRendererPanel.print(g2, pf, pageIndex);
            break;

         default:
            break;
      }

      return Printable.PAGE_EXISTS;
   }

   public int getColumns()
   {
      return this.columns;
   }

   @Override
   public int getNumberOfPages()
   {
      if (this.isInvalid())
      {
         return 0;
      }

      int result = super.getNumberOfPages();

      // For type 2 the base count is multiplied by the content's getProgress value; types 7 and 8
      // replace it with the content's own page count.
      if (this.printType == 2)
      {
         result *= ((ProgressReporter)this.content).getProgress();
      }
      else if (this.printType == 7)
      {
         result = ((Pageable) this.content).getNumberOfPages();
      }
      else if (this.printType == 8)
      {
         result = ((PdfPageRenderer) this.content).getPageCount();
      }

      return result;
   }
}
