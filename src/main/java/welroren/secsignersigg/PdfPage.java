package welroren.secsignersigg;

import java.awt.Point;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * One output page: collects elements and writes their XObjects, content stream and extra objects
 * through the attached writer.
 */
public class PdfPage {

  // Page options

  private final int pageIndex;

  private final int pageHeight;

  private final int pageWidth;

  // Elements on this page

  private final List<PageElement> elements;

  // Objects relating to this page

  private PdfDocumentWriter writer;

  private PdfDictionary pageDict;

  private PdfDictionary contentsDict;

  private PdfDictionary xObjectDict;

  private int nameCounter;

  public PdfPage(int index, int height, int width) {
    // Page layout options
    this.pageIndex = index;
    this.pageHeight = height;
    this.pageWidth = width;

    // Element management
    this.elements = new ArrayList<PageElement>();
  }

  public <T extends PageElement> T addElement(T element) {
    elements.add(element);
    return element;
  }

  /**
   * Must be called before writePage, because page, contents and XObject dictionaries are looked up
   * here.
   */
  public void attachWriter(PdfDocumentWriter writer) {
    // Attach the writer
    this.writer = writer;

    // Create the page in the document
    this.pageDict = this.writer.addPage(this.pageIndex, this.pageHeight);

    // Now we can get all the objects
    try {
      this.contentsDict = this.writer.getEntry(this.pageDict, "Contents", PdfDictionary.class);
      PdfDictionary resourcesDict = this.writer.getEntry(this.pageDict, "Resources", PdfDictionary.class);
      this.xObjectDict = this.writer.getEntry(resourcesDict, "XObject", PdfDictionary.class);
    } catch (ParseException ignored) {
    }
  }

  /**
   * The order matters: XObjects are registered first so content can reference them by name, then
   * content is written, then per-element objects such as form fields.
   */
  public void writePage(PdfDocumentBuilder documentBuilder) {
    // Add all the elements as XObject entries on the Page's XObject entry
    for (PageElement element : elements) {
      if (element.isXObject()) {
        PdfDictionary elementDict = new PdfDictionary(writer.getDocument());
        element.populateDictionary(elementDict);

        // Counter-based names are unique within this page only.
        if (element.getName() == null) {
          element.setName(String.valueOf(this.nameCounter++));
        }
        this.writer.createEntry((PdfObject) elementDict);
        this.xObjectDict.putEntry(element.getName(), elementDict.toReference());
      }
    }

    // Calculate the contents for all the elements
    StringBuilder content = new StringBuilder();
    for (PageElement element : elements) {
      // Each element is wrapped in save/restore so its graphics state and transforms don't leak
      // into the next element.
      content.append("q\n");
      element.appendContent(documentBuilder, this, content);
      content.append("Q\n");
    }
    try {
      this.contentsDict.setStreamData(content.toString().getBytes(StandardCharsets.UTF_8), true);
    } catch (ParseException e) {
      Logger.logError("Cannot create ContentDictionary of PDFCreatorPage!");
    }

    // Last step is to write all the elements that we have created
    for (PageElement element : elements) {
      // A failing element is logged and skipped so the other elements are still written.
      try {
        element.writeObjects(documentBuilder, this, writer);
      } catch (Exception e) {
        Logger.logError("Cannot write object to document!");
        Logger.logException(e);
      }
    }
  }

  /**
   * Converts coordinates in PDFCreator (top-left starting) to PDF (bottom-left starting) logic.
   */
  public Point convertPoint(Point point) {
    Point result = new Point(point);
    // The y axis is flipped; e.g. with page height 800, y=100 becomes 700. Only the point is
    // mapped, not the height.
    result.y = this.pageHeight - point.y;
    return result;
  }

  public java.awt.Rectangle convertRectangle(java.awt.Rectangle rect) {
    java.awt.Rectangle result = new java.awt.Rectangle(rect);

    Point resultStartingPoint = convertPoint(result.getLocation());

    // Set the preset Location
    result.setLocation(resultStartingPoint);

    return result;
  }

  public String getFontResourceName(PdfFontFactory.StandardFontType fontType) {
    try {
      PdfDictionary resourceDict = this.writer.getEntry(this.pageDict, "Resources", PdfDictionary.class);
      PdfDictionary fontDict = this.writer.getEntry(resourceDict, "Font", PdfDictionary.class);
      return this.writer.addFont(fontDict, fontType);
    } catch (ParseException e) {
      Logger.logException(e);
    }
    return null;
  }

  public int getPageWidth() {
    return this.pageWidth;
  }

}
