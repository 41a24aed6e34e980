package welroren.secsignersigg;

import java.awt.Rectangle;

/**
 * A rectangle drawn on a PDF page, filled with the fill color and framed with the stroke color
 * where they are set.
 */
public class RectangleShape extends PageElement {

  @Override
  public void appendContent(PdfDocumentBuilder documentBuilder, PdfPage page, StringBuilder builder) {
    super.appendContent(documentBuilder, page, builder);
    // With neither color set, only the base class's content is written.
    if (fillColor == null && strokeColor == null) {
      return;
    }
    // For example, y 700 and height 50 give a lower edge at 650. The q and Q around the painting
    // keep its colors from carrying into later content. The operator is S for stroke only, f for
    // fill only and B for both.
    Rectangle rect = page.convertRectangle(getBounds());
    builder.append("q\n");
    if (fillColor != null) {
      builder.append(ColorFormat.formatRgb(fillColor)).append(" rg\n");
    }
    if (strokeColor != null) {
      builder.append(ColorFormat.formatRgb(strokeColor)).append(" RG\n");
    }
    // The converted rectangle is anchored at its top edge, as for images.
    builder.append(rect.x).append(" ").append(rect.y - rect.height).append(" ").append(rect.width).append(" ")
        .append(rect.height).append(" re ").append(fillColor == null ? "S" : strokeColor == null ? "f" : "B").append("\nQ\n");
  }
}
