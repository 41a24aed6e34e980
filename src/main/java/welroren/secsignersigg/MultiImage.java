package welroren.secsignersigg;

import java.awt.image.RenderedImage;
import java.util.List;

/**
 * interface for images with more than one page.
 */
public interface MultiImage extends ProgressReporter
{
  /** returns number of pages. so each page can be handled as {@link RenderedImage} */
  int getPageCount();

  /** switch to specified page. */
  void setPage(final int number);

  /** returns the page with the given number. */
  RenderedImage getPage(final int number);

  /**
   * returns the images of all pages.
   */
  List<? extends RenderedImage> getImages();
}
