package welroren.secsignersigg;

import java.awt.Color;
import java.awt.Point;

/**
 * A line of text drawn on a PDF page in Helvetica, with its top left corner at the position of
 * the element.
 */
public class TextContent extends PageElement {

  private String text;

  /**
   * The defaults are size 12 in black unless the setters are called.
   */
  private int fontSize = 12;

  private Color color = Color.black;

  @Override
  public void appendContent(PdfDocumentBuilder documentBuilder, PdfPage page, StringBuilder builder) {
    super.appendContent(documentBuilder, page, builder);
    // For null or empty text, only the content of the base element is written.
    if (StringUtil.isNullOrEmpty(text)) {
      return;
    }
    // For example, a converted y of 700 with font size 12 puts the baseline at 688.
    Point location = page.convertPoint(getLocation());
    String font = page.getFontResourceName(PdfFontFactory.StandardFontType.Helvetica);
    // The baseline lies one font size below the top of the line.
    builder.append("BT\n").append(ColorFormat.formatRgb(color)).append(" rg\n")
        .append("/").append(font).append(" ").append(fontSize).append(" Tf\n")
        .append(location.x).append(" ").append(location.y - fontSize).append(" Td\n")
        .append(PdfHexString.toHexString(text, false, null)).append(" Tj\nET\n");
  }

  /**
   * The setters return this so that calls can be chained.
   */
  public TextContent setPositionX(int x) {
    setX(x);
    return this;
  }

  public TextContent setPositionY(int y) {
    setY(y);
    return this;
  }

  public TextContent setText(String text) {
    this.text = text;
    return this;
  }

  public TextContent setFontSize(int fontSize) {
    this.fontSize = fontSize;
    return this;
  }

  public TextContent setColor(Color color) {
    this.color = color;
    return this;
  }
}
