/*
 * Pageable that reports a fixed page count and hands out one shared page format and one shared
 * Printable for every page index; subclasses fill these fields. OffsetPrintable wraps another
 * Printable and shifts drawing so that a chosen point of its content lands at the page origin.
 */
package welroren.secsignersigg;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;

public class PageableBase implements Pageable
{
   protected int columns;
   protected int pageCount;
   protected Printable printable;
   protected PageFormat pageFormat;

   protected void setPageFormat(PageFormat pageFormat)
   {
      this.pageFormat = pageFormat;
   }

   protected void setPrintable(Printable printable)
   {
      this.printable = printable;
   }

   @Override
   public int getNumberOfPages()
   {
      return pageCount;
   }

   protected PageFormat getFormat()
   {
      return pageFormat;
   }

   @Override
   public PageFormat getPageFormat(int pageIndex) throws IndexOutOfBoundsException
   {
      // pageCount starts at zero, so until a subclass sets it every index from zero up is
      // rejected.
      if (pageIndex >= pageCount)
      {
         throw new IndexOutOfBoundsException();
      }

      return getFormat();
   }

   @Override
   public Printable getPrintable(int pageIndex)
   {
      // pageIndex is ignored; the Printable itself must map the index to content.
      return printable;
   }

   public static final class OffsetPrintable implements Printable
   {
      private Printable printable;
      private Point2D origin;

      public OffsetPrintable(Printable printable, Point2D origin)
      {
         this.printable = printable;
         this.origin = origin;
      }

      @Override
      public int print(Graphics g, PageFormat pf, int pageIndex) throws PrinterException
      {
         // move origin left or up

         Graphics2D g2 = (Graphics2D) g;

         // This translates the passed Graphics itself, and the shift stays on g after the call.
         // For example, origin (100, 50) makes the content point at (100, 50) draw at the page's
         // (0, 0).
         g2.translate(-origin.getX(), -origin.getY());
         return printable.print(g2, pf, pageIndex);
      }
   }
}
