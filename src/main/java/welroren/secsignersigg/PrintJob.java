/*
 * Chains several PrintableItem documents into one continuous page sequence and acts as its own
 * Printable. It maps each global page index to the item at the head of the list and drops head
 * items once printing passes them. Pages must therefore be requested in ascending order, and
 * printed items do not survive a print run.
 */
package welroren.secsignersigg;

import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.util.ArrayList;
import java.util.List;

public class PrintJob extends PageableBase implements Printable // collection of PrintableItem objects
{
   private List<PrintableItem> items = new ArrayList<>();
   private boolean active;
   private int pageOffset;
   private int documentIndex;

   public PrintJob()
   {
      setPageFormat(createDefaultFormat());
      setPrintable(this);
   }

   public static PageFormat createDefaultFormat()
   {
      PageFormat printFormat = new PageFormat();
      Paper letter = new Paper();
      letter.setSize(595.275590551181, 841.8897637795275); // A4 in points
      // The imageable area is the whole sheet, so there are no margins.
      letter.setImageableArea(0, 0, letter.getWidth(), letter.getHeight());
      printFormat.setPaper(letter);

      return printFormat;
   }

   public synchronized boolean removeItem(int index)
   {
      if ((index < 0) || (index >= items.size()))
      {
         return false;
      }

      Object removed = items.remove(index);

      if (isEmpty())
      {
         this.active = false;
      }

      return (null != removed);
   }

   public boolean isEmpty()
   {
      return items.isEmpty();
   }

   @Override
   public int print(Graphics g, PageFormat pf, int pageIndex)
   {
      if (this.isEmpty() || (pageIndex==getNumberOfPages()))
      {
         return NO_SUCH_PAGE;
      }

      PrintableItem current = items.get(0);
      int pages = current.getNumberOfPages();

      // Example with items of 3 and 2 pages and pageIndex 3: 0 + 3 <= 3, so pageOffset becomes 3
      // and the first item is removed. Then 3 + 2 > 3 ends the loop, and local page 0 of the
      // second item is printed.
      while (pageOffset + pages <= pageIndex)
      {
         pageOffset += pages;
         ++documentIndex;
         removeItem(0);

         if (!isEmpty())
         {
            current = items.get(0);
            pages = current.getNumberOfPages();
         }
      }

      pageIndex -= pageOffset;

      Logger.logTrace("Printing page " + (pageOffset + pageIndex + 1) + "/" + getNumberOfPages() + " (document " + (documentIndex + 1) + ", page " + (pageIndex + 1) + ")");

      return current.print(g, pf, pageIndex);
   }

}
