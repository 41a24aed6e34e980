/*
 * A page renderer whose lookup caches are wrapped in synchronized maps right after the parent
 * constructor runs, so each single map call from several threads is serialized; compound
 * check-then-put steps still need outside locking.
 */
package welroren.secsignersigg;

import java.text.ParseException;
import java.util.Collections;

public class SynchronizedPdfParser extends PdfPageRenderer {
  public SynchronizedPdfParser(final PdfDocument doc) {
    super(doc);
    // make caches synchronized
    imageMap = Collections.synchronizedMap(imageMap);
    objectsByName = Collections.synchronizedMap(objectsByName);
    objectsByNumber = Collections.synchronizedMap(objectsByNumber);
    imageMap = Collections.synchronizedMap(imageMap);
  }

  /**
   * Parses the bytes into a PdfDocument first, and its parse errors reach the caller.
   */
  public SynchronizedPdfParser(byte[] src) throws ParseException, PdfException {
    this(new PdfDocument(src));
  }

  @Override
  public PdfPageObject getPage(int index) {
    return super.getPage(index);
  }
}
